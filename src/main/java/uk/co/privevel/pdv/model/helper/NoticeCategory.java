/*
 * Loads a notice configuration XML file once into a lazily created singleton and indexes it for
 * lookup by name. getInstance builds the instance. Its constructor reads the file named by the
 * application config option from the config jar path, then parses it twice. The first pass turns
 * NoticeSet elements into NoticeSet objects that nest NoticeType, NoticeForm, NoticeFormGroup and
 * NoticeField entries. The second turns NoticeProcessor entries into ElementProcessor instances
 * keyed by their filter attribute. initialize then flattens the tree into maps keyed by set, type,
 * form and group name, and each lookup method returns null for an unknown name.
 */
package uk.co.privevel.pdv.model.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;

import uk.co.privevel.pdv.config.ApplicationConfigOptions;
import uk.co.privevel.pdv.config.ConfigOption;
import uk.co.privevel.pdv.config.ConfigurationLoader;
import uk.co.privevel.pdv.config.ConfigurationSetupException;
import uk.co.privevel.pdv.controller.filter.DefaultFilterHandler;
import uk.co.privevel.pdv.controller.filter.FilterDisplayHandler;
import uk.co.privevel.pdv.util.ConfigUtil;
import uk.co.privevel.pdv.xml.elementdisplay.ElementProcessor;
import uk.co.privevel.resources.Resources;
import uk.co.privevel.util.Util;
import uk.co.privevel.util.XMLUtil;

/**
 * Holds the parsed configuration; the getters hand out the internal lists themselves, so anything
 * a caller adds or removes changes what every later caller of getInstance sees.
 */
public class NoticeCategory {
	
	/**
	 * Element names compared with String.equals against each element's local name, so matching is
	 * case-sensitive and ignores any namespace prefix.
	 */
	private static final String NOTICE_SET = "NoticeSet";
	private static final String NOTICE_TYPE = "NoticeType";
	private static final String NAME = "Name";
	private static final String GROUP = "Group";
	private static final String FORM = "Form";
	private static final String FORM_GROUP = "FormGroup";
	private static final String SEARCH_FIELDS = "SearchFields";
	private static final String DISPLAY_COLUMNS = "DisplayColumns";
	private static final String FIELD = "Field";
	private static final String NOTICE_PROCESSOR = "NoticeProcessor";
	private static final String ELEMENT = "Element";
	
	/**
	 * The only notice set names accepted: parseNoticeSetXML rejects a NoticeSet whose Name text
	 * does not equal one of these strings exactly.
	 */
	public enum NoticeSetName {
		TAX("Tax"),
		STUDENT("Student"),
		EMPLOYER("Employer"),
		RTI("RTI"),
		RTIGEN("RTIGEN"),
		POSTGRAD("Postgraduate");
		
		private final String name;
		
		NoticeSetName(String name) {
			this.name = name;
		}
		public String getName() {
			return name;
		}
		public String getDisplayName() {
			// Builds a resource key from the XML name, e.g. POSTGRAD looks up
			// "summaryscreen.noticeset.Postgraduate".
			return Resources.getString("summaryscreen.noticeset."+getName());
		}
		/**
		 * Returns resource text rather than the enum constant or XML name, e.g. RTI gives the
		 * string under "searchscreen.noticeType.RTI.text".
		 */
		@Override
		public String toString() {
			return Resources.getString("searchscreen.noticeType."+getName()+".text");
		}
	}
	
	/**
	 * Type name to type across all sets; if two sets declare a type with the same name, the set
	 * parsed later wins.
	 */
	private HashMap<String, NoticeType> noticeTypeMap = new HashMap<String, NoticeType>();
	
	/**
	 * Keyed by the set's XML name string (NoticeSetName.getName), not the enum constant.
	 */
	private HashMap<String, NoticeSet> noticeSetMap = new HashMap<String, NoticeSet>();
	
	/**
	 * Set name to the form names of all its types, appended type by type in document order.
	 */
	private HashMap<String,List<String>> noticeSetFormMap = new HashMap<String,List<String>>();
	
	/**
	 * Group name to group; a name repeated in another type is overwritten by the later one.
	 */
	private HashMap<String,NoticeFormGroup> formGroupMap = new HashMap<String,NoticeFormGroup>();
	
	/**
	 * Type name to that type's form names; the value is the same list instance built in
	 * initialize.
	 */
	private HashMap<String,List<String>> noticeTypeFormMap = new HashMap<String,List<String>>();
	
	/**
	 * Form name to the set that declares it.
	 */
	private HashMap<String,NoticeSet> noticeFormTypeNoticeSetMap = new HashMap<String,NoticeSet>();
	
	/**
	 * Type names in parse order; a name declared in two sets appears twice here but only once in
	 * noticeTypeMap.
	 */
	private List<String> noticeTypes = new ArrayList<String>();
	
	/**
	 * Replaced wholesale in initialize by the list parsed from the XML.
	 */
	private List<NoticeSet> noticeSets = new ArrayList<NoticeSet>();
	
	public List<NoticeSet> getNoticeSets() {
		return noticeSets;
	}

	/**
	 * Set name to the set's own search field list object, not a copy made here.
	 */
	private HashMap<String,List<NoticeField>> noticeSetSearchFieldMap = new HashMap<String,List<NoticeField>>();
	
	/**
	 * Set name to the set's own display column list object.
	 */
	private HashMap<String,List<NoticeField>> noticeSetDisplayColumnMap = new HashMap<String,List<NoticeField>>();
	
	/**
	 * Form name to form across all sets and types; duplicate names keep the last one parsed.
	 */
	private HashMap<String,NoticeForm> formMap = new HashMap<String,NoticeForm>();
	
	/**
	 * Filter attribute value to processor instance; assigned only in initialize.
	 */
	private HashMap<String,ElementProcessor> noticeElementFilterMap;

	/**
	 * Private so instances come only through getInstance, which runs the whole load here.
	 */
	private NoticeCategory() {
		initialize();
	}

	private void initialize() {
		// The file text is parsed twice, once for the category tree and once for the processors,
		// so both passes see the same document.
		String xmlConfigFromFile = Util.loadFileToString(ConfigUtil.getConfigJarPath()+ConfigOption.get(ConfigurationLoader.ConfigType.APPLICATION_CONFIGURATION, ApplicationConfigOptions.App.notice_category_tree));
		noticeSets = parseNoticeCategoryXML(xmlConfigFromFile);
		noticeElementFilterMap = parseNoticeProcessorXML(xmlConfigFromFile);

		// Sets are indexed in the order they appear in the XML, which decides which entry wins on
		// duplicate names.
		for (NoticeSet noticeSet : noticeSets) {
			String noticeSetName = noticeSet.getName();
			
			noticeSetMap.put(noticeSetName, noticeSet);
			
			for (NoticeType noticeType : noticeSet.getNoticeTypes()) {
				noticeTypeMap.put(noticeType.getName(), noticeType);
				noticeTypes.add(noticeType.getName());
				// The set's form list is created when its first type is seen and then reused for
				// the rest of that set's types.
				List<String> noticeSetForms = noticeSetFormMap.get(noticeSetName);
				
				if (noticeSetForms == null) {
					noticeSetForms = new ArrayList<String>();
					noticeSetFormMap.put(noticeSetName, noticeSetForms);
				}
				
				// A fresh list per type, stored as this type's forms and also appended to the
				// set's accumulated list.
				List<String> formList = new ArrayList<String>();
				
				for (NoticeForm form : noticeType.getForms()) {
					formMap.put(form.getName(), form);
					formList.add(form.getName());
				}
				
				for (NoticeFormGroup group: noticeType.getGroups()) {
					formGroupMap.put(group.getName(), group);
				}
				
				noticeSetForms.addAll(formList);
				
				noticeTypeFormMap.put(noticeType.getName(), formList);
				
				// Walks the set's whole accumulated list, not just this type's forms, so earlier
				// forms are mapped again to the same set; a form name shared by two sets ends
				// mapped to the set processed last.
				for (String formType : noticeSetForms) {
					noticeFormTypeNoticeSetMap.put(formType, noticeSet);
				}
			}
			
			// Stored after all the set's types so the search and display lists are keyed by the
			// same set name.
			noticeSetSearchFieldMap.put(noticeSetName, noticeSet.getSearchFields());
			
			noticeSetDisplayColumnMap.put(noticeSetName, noticeSet.getDisplayColumns());
			
		}
	}

	/**
	 * Reads only direct children named NoticeProcessor and, under them, Element children. Each
	 * Element's text is a class name that is loaded and instantiated with its no-argument
	 * constructor, so each entry gets its own processor object keyed by the filter attribute. A
	 * missing class, a failed construction or a class that is not an ElementProcessor is rethrown
	 * as IllegalArgumentException.
	 */
	private HashMap<String, ElementProcessor> parseNoticeProcessorXML(String xmlConfigFromFile) {
		HashMap<String, ElementProcessor> elementProcessorMap = new HashMap<String, ElementProcessor>();
		try {
			OMElement documentElement = XMLUtil.createDocumentFromString(xmlConfigFromFile).getOMDocumentElement();

			for (Iterator<OMElement> i = documentElement.getChildElements(); i.hasNext();)  {
				OMElement elementToParse = i.next();
				if (elementToParse.getLocalName().equals(NOTICE_PROCESSOR)) {
					for (Iterator<OMElement> j = elementToParse.getChildElements(); j.hasNext();)  {
						OMElement elementProcessor = j.next();
						if (elementProcessor.getLocalName().equals(ELEMENT)) {
							elementProcessorMap.put(
									elementProcessor.getAttributeValue(new QName("filter")),
									(ElementProcessor) Class.forName(XMLUtil.getElementText(elementProcessor)).newInstance());
						}
					}
				}
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("unable to parse the xml for notice config", e);
		}

		return elementProcessorMap;
	}
	
	/**
	 * Returns null for a form name that no set declares.
	 */
	public NoticeSet getNoticeSetOfFormType(String formType) {
		return noticeFormTypeNoticeSetMap.get(formType);
	}
	
	public NoticeSet getNoticeSet(String noticeSet) {
		return noticeSetMap.get(noticeSet);
	}
	
	public NoticeForm getNoticeForm(String noticeForm) {
		return formMap.get(noticeForm);
	}
	
	public NoticeFormGroup getNoticeFormGroup(String group) {
		return formGroupMap.get(group);
	}
	
	public NoticeType getNoticeType(String notice) {
		return noticeTypeMap.get(notice);
	}
	
	public List<String> getNoticeSetForms(String noticeSet) {
		return noticeSetFormMap.get(noticeSet);
	}
	
	public List<NoticeField> getNoticeSetSearchFields(String noticeSet) {
		return noticeSetSearchFieldMap.get(noticeSet);
	}
	
	public List<NoticeField> getNoticeSetDisplayColumns(String noticeSet) {
		return noticeSetDisplayColumnMap.get(noticeSet);
	}
	
	public List<String> getNoticeTypes() {
		return noticeTypes;
	}

	public List<String> getNoticeTypeForms(String notice) {
		return noticeTypeFormMap.get(notice);
	}
	
	/**
	 * Only direct children named NoticeSet are parsed; other top-level elements, such as
	 * NoticeProcessor, are skipped here. Any exception from the nested parsers, including the
	 * unknown-name check and ConfigurationSetupException, is rewrapped as
	 * IllegalArgumentException.
	 */
	private static List<NoticeSet> parseNoticeCategoryXML(String xml) {

		List<NoticeSet> noticeSets = new ArrayList<NoticeSet>();
		
		try {
			OMElement documentElement = XMLUtil.createDocumentFromString(xml).getOMDocumentElement();
			for (Iterator<OMElement> i = documentElement.getChildElements(); i.hasNext();)  {
				OMElement elementToParse = i.next();
				if (elementToParse.getLocalName().equals(NOTICE_SET)) {
					NoticeSet noticeSet = NoticeSet.parseNoticeSetXML(elementToParse);
					noticeSets.add(noticeSet);
				}
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("unable to parse the xml for notice config", e);
		}
		
		return noticeSets;
	}

	private static NoticeCategory instance;
	
	/**
	 * Synchronized so concurrent first callers build only one instance; if the constructor throws,
	 * instance stays null and the next call tries the whole load again.
	 */
	public static synchronized NoticeCategory getInstance() {
		if (instance == null) {
			instance = new NoticeCategory();
		}

		return instance;
	}

	/**
	 * One notice set with its types and its search and display field definitions, plus name-keyed
	 * maps over those fields.
	 */
	public static class NoticeSet {
		private NoticeSetName name = null;
		private List<NoticeType> noticeTypes = new ArrayList<NoticeType>();
		private List<NoticeField> searchFields = new ArrayList<NoticeField>();
		private List<NoticeField> displayColumns = new ArrayList<NoticeField>();
		private HashMap<String, NoticeField> displayFieldMap  = new HashMap<String, NoticeField>();
		private HashMap<String, NoticeField> searchFieldMap  = new HashMap<String, NoticeField>();

		/**
		 * Makes separate passes over the children so the Name is resolved no matter where it sits
		 * among its siblings. Types are parsed next, then SearchFields and DisplayColumns. A set
		 * with no Name child keeps a null name, and getName would then fail when initialize
		 * indexes it.
		 */
		public static NoticeSet parseNoticeSetXML(OMElement element) {
			NoticeSet noticeSet = new NoticeSet();
			HashMap<String, NoticeField> displayFieldMap  = new HashMap<String, NoticeField>();
			HashMap<String, NoticeField> searchFieldMap  = new HashMap<String, NoticeField>();

			for (Iterator<OMElement> i = element.getChildElements(); i.hasNext();) {
				OMElement elementToParse = i.next();
				if (elementToParse.getLocalName().equals(NAME)) {
					// Compared without trimming, so surrounding whitespace in the Name text makes
					// the match fail.
					String xmlName = elementToParse.getText();

					for (NoticeSetName nsn : NoticeSetName.values()) {
						if (nsn.getName().equals(xmlName)) {
							noticeSet.setNoticeSetName(nsn);
							break;
						}
					}
					
					// Reached only when a Name element was seen, so the check rejects unknown
					// names but not an absent Name.
					if (noticeSet.getNoticeSetName() == null) {
						throw new IllegalArgumentException("Unable to parse the xml for notice config: Unknown notice set name.");
					}
				}
			}
			
			for (Iterator<OMElement> i = element.getChildElements(); i.hasNext();) {
				OMElement elementToParse = i.next();
				if (elementToParse.getLocalName().equals(NOTICE_TYPE)) {
					noticeSet.getNoticeTypes().add(NoticeType.parseNoticeTypeXML(elementToParse));
				}
			}

			// If several SearchFields elements are present each one replaces the list, so only the
			// last is kept.
			for (Iterator<OMElement> i = element.getChildrenWithName(new QName(SEARCH_FIELDS)); i.hasNext();) {
				OMElement elementToParse = i.next();
				noticeSet.setSearchFields(NoticeField.parseNoticeFieldsXML(elementToParse));
			}
			
			for (Iterator<OMElement> i = element.getChildrenWithName(new QName(DISPLAY_COLUMNS)); i.hasNext();) {
				OMElement elementToParse = i.next();
				noticeSet.setDisplayColumns(NoticeField.parseNoticeFieldsXML(elementToParse));
			}
			
			// The maps are built from the final lists, so a field name repeated in a list keeps
			// its last definition.
			for (NoticeField field : noticeSet.getDisplayColumns()) {
				displayFieldMap.put(field.getName(), field);
			}
			
			noticeSet.setDisplayFieldMap(displayFieldMap);
			
			for (NoticeField field : noticeSet.getSearchFields()) {
				searchFieldMap.put(field.getName(), field);
			}
			
			noticeSet.setSearchFieldMap(searchFieldMap);
			
			return noticeSet;
		}
		
		public HashMap<String, NoticeField> getDisplayFieldMap() {
			return displayFieldMap;
		}

		public void setDisplayFieldMap(HashMap<String, NoticeField> displayFieldMap) {
			this.displayFieldMap = displayFieldMap;
		}

		public HashMap<String, NoticeField> getSearchFieldMap() {
			return searchFieldMap;
		}

		public void setSearchFieldMap(HashMap<String, NoticeField> searchFieldMap) {
			this.searchFieldMap = searchFieldMap;
		}

		public NoticeSetName getNoticeSetName() {
			return name;
		}

		public void setNoticeSetName(NoticeSetName name) {
			this.name = name;
		}
		
		public String getName() {
			return getNoticeSetName().getName();
		}

		public String getDisplayName() {
			return getNoticeSetName().getDisplayName();
		}

		public List<NoticeType> getNoticeTypes() {
			return noticeTypes;
		}

		public void setNoticeTypes(List<NoticeType> noticeTypes) {
			this.noticeTypes = noticeTypes;
		}

		public List<NoticeField> getSearchFields() {
			return searchFields;
		}

		public void setSearchFields(List<NoticeField> searchFields) {
			this.searchFields = searchFields;
		}

		public List<NoticeField> getDisplayColumns() {
			return displayColumns;
		}

		public void setDisplayColumns(List<NoticeField> displayColumns) {
			this.displayColumns = displayColumns;
		}
		
		/**
		 * Looks the column up by its field name in the display map, not by the KeyField attribute.
		 */
		public NoticeField getDisplayColumn(String keyField) {
			return displayFieldMap.get(keyField);
		}
	}
	
	/**
	 * One notice type with its forms and form groups, as read from a NoticeType element.
	 */
	public static class NoticeType {
		private String name;
		private List<NoticeForm> forms = new ArrayList<NoticeForm>();
		private List<NoticeFormGroup> groups = new ArrayList<NoticeFormGroup>();

		
		public List<NoticeFormGroup> getGroups() {
			return groups;
		}

		/**
		 * Reads Name, Form and FormGroup children and ignores any others. The FormGroup check is a
		 * separate if, but since the names differ only one branch runs per element.
		 */
		public static NoticeType parseNoticeTypeXML(OMElement element) {
			NoticeType noticeType = new NoticeType();

			for (Iterator<OMElement> i = element.getChildElements(); i.hasNext();)  {
				OMElement elementToParse = i.next();
				if (elementToParse.getLocalName().equals(NAME)) {
					noticeType.setName(elementToParse.getText());
				} else if (elementToParse.getLocalName().equals(FORM)) {
					noticeType.getForms().add(NoticeForm.parseFormTypeXML(elementToParse));
				}  
				if (elementToParse.getLocalName().equals(FORM_GROUP)) {
					noticeType.getGroups().add(NoticeFormGroup.parseFormTypeXML(elementToParse));
				}
			}

			return noticeType;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public List<NoticeForm> getForms() {
			return forms;
		}

		public void setForms(List<NoticeForm> forms) {
			this.forms = forms;
		}
	}

	/**
	 * A named form group read from a FormGroup element; fields stay null when their child elements
	 * are absent.
	 */
	public static class NoticeFormGroup {
		private static final String DISPLAY_NAME = "DisplayName";
		
		private String name;
		private String displayName;
		
		public String getName() {
			return name;
		}
		
		public void setName(String name) {
			this.name = name;
		}
		
		public String getDisplayName() {
			return displayName;
		}
		
		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		}
		
		public static NoticeFormGroup parseFormTypeXML(OMElement element) {
			NoticeFormGroup noticeFormGroup = new NoticeFormGroup();
			
			for (Iterator<OMElement> i = element.getChildElements(); i.hasNext();)  {
				OMElement elementToParse = i.next();
				String elementName = elementToParse.getLocalName();
				if (elementName.equals(NAME)) {
					noticeFormGroup.setName(elementToParse.getText());
				} else if (elementName.equals(DISPLAY_NAME)) {
					noticeFormGroup.setDisplayName(elementToParse.getText());
				}
			}
			
			return noticeFormGroup;
		}
	}

	/**
	 * One form definition; csvExportFields stays an empty list when no CSVExportFields element is
	 * present.
	 */
	public static class NoticeForm {
		private static final String CSVEXPORTFIELDS = "CSVExportFields";
		private static final String DISPLAY_SCHEME = "DisplayScheme";
		
		private String name;
		private List<NoticeField> csvExportFields = new ArrayList<NoticeField>();
		private String displayScheme;
		private String group;

		public String getGroup() {
			return group;
		}

		public void setGroup(String group) {
			this.group = group;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		/**
		 * A repeated child element overwrites the earlier value, so the last Name, DisplayScheme
		 * or Group wins.
		 */
		public static NoticeForm parseFormTypeXML(OMElement element) {
			NoticeForm noticeForm = new NoticeForm();

			for (Iterator<OMElement> i = element.getChildElements(); i.hasNext();)  {
				OMElement elementToParse = i.next();
				String elementName = elementToParse.getLocalName();
				if (elementName.equals(NAME)) {
					noticeForm.setName(elementToParse.getText());
				} else if (elementName.equals(CSVEXPORTFIELDS)) {
					noticeForm.setCsvExportFields(NoticeField.parseNoticeFieldsXML(elementToParse));
				} else if (elementName.equals(DISPLAY_SCHEME)) {
					noticeForm.setDisplayScheme(elementToParse.getText());
				} else if (elementName.equals(GROUP)) {
					noticeForm.setGroup(elementToParse.getText());
				}
			}

			return noticeForm;
		}

		public List<NoticeField> getCsvExportFields() {
			return csvExportFields;
		}

		public void setCsvExportFields(List<NoticeField> csvExportFields) {
			this.csvExportFields = csvExportFields;
		}

		public String getDisplayScheme() {
			return displayScheme;
		}

		public void setDisplayScheme(String displayScheme) {
			this.displayScheme = displayScheme;
		}
	}
	
	/**
	 * One configured field, read from a Field element's attributes or text, used in search,
	 * display and CSV export lists.
	 */
	public static class NoticeField {
		private static final String DATE_RANGE = "DateRange";
		private static final String AGENT_ONLY = "AgentOnly";		
		private static final String TEXT_FIELD_LIKE = "like";
		private static final String KEY_FIELD = "KeyField";

		private static final String LIST_FIELD_CLASS = "ListFieldClass";
		
		private static final String PATTERN = "Pattern";
		private static final String SORT = "sort";
		private static final String NAME_NOTICE_FIELD = "name";
		private static final String OPERATOR = "operator";
		private static final String FILTER_HANDLER = "filterhandler";
		private static final String LINKED = "linked";
		private static final String ALIAS = "alias";
		
		private String name;
		private boolean agentOnly = false;
		private boolean dateRange = false;
		private boolean textFieldLike = false;
		private String alias = null;
		private List<NoticeField> operatorFields = null;
		private String operator;
		
		/**
		 * A field counts as an operator field exactly when an operator attribute was read for it.
		 */
		public boolean isOperatorField() {
			if (this.operator != null) {
				return true;
			}
			
			return false;
		}
		
		public String getOperator() {
			return operator;
		}

		public void setOperator(String operator) {
			this.operator = operator;
		}

		public List<NoticeField> getOperatorFields() {
			return operatorFields;
		}

		public void setOperatorFields(List<NoticeField> operatorFields) {
			this.operatorFields = operatorFields;
		}

		private String keyField = null;
		private Class<SearchFieldList> listFieldClass = null;

		/**
		 * Used whenever the Field element has no filterhandler attribute.
		 */
		private Class<? extends FilterDisplayHandler> filterHandler = DefaultFilterHandler.class;
		
		private String sort = null;
		private String pattern = null;
		private boolean linked;
		
		public void setLinked(boolean linked) {
			this.linked = linked;
		}

		public String getSort() {
			return sort;
		}

		public String getPattern() {
			return pattern;
		}

		public Class<? extends FilterDisplayHandler> getFilterHandler() {
			return filterHandler;
		}
		
		public void setListFieldClass(Class<SearchFieldList> listFieldClass) {
			this.listFieldClass = listFieldClass;
		}
		
		public Class<SearchFieldList> getListFieldClass() {
			return listFieldClass;
		}
		
		public boolean isListFieldClass() {
			if (listFieldClass != null) {
				return true;
			}
			
			return false;
		}

		public String getKeyField() {
			return keyField;
		}
		
		public void setKeyField(String keyField) {
			this.keyField = keyField;
		}

		/**
		 * Parses the Field children of the element, recursing into a field that has both name and
		 * operator attributes. For example, Field name="x" operator="or" containing Field a and
		 * Field b gives field x with operator "or" and two sub-fields named a and b. A field
		 * without a name attribute takes its element text as its name and never gets an operator.
		 */
		public static List<NoticeField> parseNoticeFieldsXML(OMElement element) {
			List<NoticeField> noticeFields = new ArrayList<NoticeField>();

			for (Iterator<OMElement> i = element.getChildrenWithName(new QName(FIELD)); i.hasNext();)  {
				OMElement elementToParse = i.next();
				NoticeField noticeField = new NoticeField();
				// With the name attribute set, the element's children are nested fields, so its
				// text is not used as the name.
				String name = elementToParse.getAttributeValue(new QName(NAME_NOTICE_FIELD));
				
				if (name == null) {
					name = XMLUtil.getElementText(elementToParse);
				} else {
					String operator = elementToParse.getAttributeValue(new QName(OPERATOR));
					if (operator != null) {
						noticeField.setOperator(operator);
						noticeField.setOperatorFields(parseNoticeFieldsXML(elementToParse));
					}
				}
				
				noticeField.setName(name);
				
				String pattern = elementToParse.getAttributeValue(new QName(PATTERN));
				noticeField.setPattern(pattern);
				
				String sort = elementToParse.getAttributeValue(new QName(SORT));
				noticeField.setSort(sort);
				
				String alias = elementToParse.getAttributeValue(new QName(ALIAS));
				noticeField.setAlias(alias);
				
				String agentOnly = elementToParse.getAttributeValue(new QName(AGENT_ONLY));
				// Boolean.parseBoolean is true only for "true" in any letter case; any other value
				// leaves the flag false.
				noticeField.setAgentOnly(agentOnly != null && Boolean.parseBoolean(agentOnly));
				String textFieldLike =  elementToParse.getAttributeValue(new QName(TEXT_FIELD_LIKE));
				noticeField.setTextFieldLike(textFieldLike != null && Boolean.parseBoolean(textFieldLike));
				String linked = elementToParse.getAttributeValue(new QName(LINKED));
				noticeField.setLinked(linked != null && Boolean.parseBoolean(linked));
				String dateRange =  elementToParse.getAttributeValue(new QName(DATE_RANGE));
				noticeField.setDateRange(dateRange != null && Boolean.parseBoolean(dateRange));

				noticeField.setKeyField(elementToParse.getAttributeValue(new QName(KEY_FIELD)));
				
				// The cast is unchecked, so loading only proves the class exists; a class that is
				// not a SearchFieldList is not rejected here.
				String className = elementToParse.getAttributeValue(new QName(LIST_FIELD_CLASS));
				if (className != null) {
					try {
						@SuppressWarnings("unchecked")
						Class<SearchFieldList> listFieldClass = (Class<SearchFieldList>) Class.forName(className);
						noticeField.setListFieldClass(listFieldClass);
					} catch (Exception e) {
				    	// Stops the parse at the first class that cannot be loaded, so one bad
				    	// entry fails the whole configuration.
				    	throw new ConfigurationSetupException(e);
					}
				}
				
				String filterClassName = elementToParse.getAttributeValue(new QName(FILTER_HANDLER));
				if (filterClassName != null) {
					try {
						@SuppressWarnings("unchecked")
						Class<FilterDisplayHandler> filterHandler = (Class<FilterDisplayHandler>) Class.forName(filterClassName);
						noticeField.setFilterHandler(filterHandler);
					} catch (Exception e) {
				    	throw new ConfigurationSetupException(e);
					}
				}
				
				noticeFields.add(noticeField);
			}

			return noticeFields;
		}

		public void setFilterHandler(Class<? extends FilterDisplayHandler> filterHandler) {
			this.filterHandler = filterHandler;
		}
		
		/**
		 * True when a sort attribute is present, whatever its value.
		 */
		public boolean isSort() {
			if (sort != null) {
				return true;
			}
			
			return false;
		}

		/**
		 * True when a Pattern attribute is present, whatever its value.
		 */
		public boolean isPattern() {
			if (pattern != null) {
				return true;
			}

			return false;
		}

		public void setSort(String sort) {
			this.sort = sort;
		}

		public void setPattern(String pattern) {
			this.pattern = pattern;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
		
		public boolean isAgentOnly() {
			return agentOnly;
		}

		public void setAgentOnly(boolean agentOnly) {
			this.agentOnly = agentOnly;
		}

		public boolean isDateRange() {
			return dateRange;
		}
		public void setDateRange(boolean dateRange) {
			this.dateRange = dateRange;
		}

		/**
		 * True when a KeyField attribute is present; getKeyField holds its value.
		 */
		public boolean isKeyField() {
			if (keyField != null) {
				return true;
			}
			
			return false;
		}

		public boolean isTextFieldLike() {
			return textFieldLike;
		}

		public void setTextFieldLike(boolean textFieldLike) {
			this.textFieldLike = textFieldLike;
		}

		public boolean isLinked() {
			return linked;
		}

		public void setAlias(String alias) {
			this.alias = alias;
		}

		public String getAlias() {
			return alias;
		}
	}

	/**
	 * Tries the full property first, then its last "/" segment. For example "a/b/c" falls back to
	 * "c", "a/b/" to "b" because split drops trailing empty strings, and "/x" to "x". A property
	 * with no slash gets no fallback, and null is returned when neither lookup matches.
	 */
	public ElementProcessor getElementProcessor(String property) {
		ElementProcessor processor = noticeElementFilterMap.get(property);
		if (processor == null) {
			// fall back to the last path segment of the property
			String[] propertySplit = property.split("/");
			
			if (propertySplit.length > 1) {
				processor = noticeElementFilterMap.get(propertySplit[propertySplit.length-1]);
			}
		
		}
		return processor;
	}
}
