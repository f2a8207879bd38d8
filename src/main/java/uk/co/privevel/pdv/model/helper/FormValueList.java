/*
 * Builds the value list for a notice set's form search field. Each form without a group becomes
 * its own item, with its form type as both value and label. Grouped forms are gathered by group
 * name and added after all ungrouped items as one item per group, labelled with the group's
 * display name, in HashMap order.
 */
package uk.co.privevel.pdv.model.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FormValueList implements SearchFieldList
{

	@Override
	public List<SearchFieldValueItem> getValueList(NoticeCategory.NoticeSet noticeSet)
	{
		List<SearchFieldValueItem> valueList = new ArrayList<SearchFieldValueItem>();
		HashMap<String, List<String>> groupMap = new HashMap<String, List<String>>();
		for(String formType :NoticeCategory.getInstance().getNoticeSetForms(noticeSet.getName())){
			NoticeCategory.NoticeForm form = NoticeCategory.getInstance().getNoticeForm(formType);
			if (form.getGroup() == null) {
				valueList.add(new SearchFieldValueItem(formType, formType));
			} else {
				List<String> formList = groupMap.get(form.getGroup());
				if (formList == null) {
					formList = new ArrayList<String>();
					groupMap.put(form.getGroup(), formList);
				}
				// Group entries collect the form's name, not its form type.
				formList.add(form.getName());
			}
		}
		Iterator<Map.Entry<String,List<String>>> i = groupMap.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry<String,List<String>> groupEntry = i.next();
			NoticeCategory.NoticeFormGroup formGroup = NoticeCategory.getInstance().getNoticeFormGroup(groupEntry.getKey());
			valueList.add(new SearchFieldValueItem(groupEntry.getValue(), formGroup.getDisplayName()));
		}
		return valueList;
	}

	@Override
	public String getDefaultValue() {
		// This field offers no default selection.
		return null;
	}
}
