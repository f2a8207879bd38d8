/*
 * Supplies, for a given notice set, the values a search field offers and its default value. Each
 * value item is either a single search value or a named group of values, each with text to
 * display.
 */
package uk.co.privevel.pdv.model.helper;

import java.util.List;

public interface SearchFieldList {
	public List<SearchFieldValueItem> getValueList(NoticeCategory.NoticeSet noticeSet);

	public String getDefaultValue();
	
	public class SearchFieldValueItem {
		private String valueForSearch;
		private boolean group = false;
		private List<String> groupValues;
		private String valueToDisplay;
		
		public boolean isGroup(){
			return group;
		}
		
		public List<String> getGroupValues(){
			return groupValues;
		}
		
		public String getValueForSearch() {
			return valueForSearch;
		}

		public String getValueToDisplay() {
			return valueToDisplay;
		}

		/**
		 * The group form sets group to true and leaves valueForSearch null, so toString prints the
		 * display text followed by "- null".
		 */
		public SearchFieldValueItem(List<String> valueForSearch, String valueToDisplay) {
			this.groupValues = valueForSearch;
			this.group = true;
			this.valueToDisplay = valueToDisplay;
		}
		/**
		 * The single-value form leaves groupValues null and group false, so callers should check
		 * isGroup() before choosing a getter.
		 */
		public SearchFieldValueItem(String valueForSearch, String valueToDisplay) {
			this.valueForSearch = valueForSearch;
			this.valueToDisplay = valueToDisplay;
		}
		
		public String toString(){
			return valueToDisplay + " - " + valueForSearch;
		}
		
	}
}
