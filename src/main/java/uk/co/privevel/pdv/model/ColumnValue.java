package uk.co.privevel.pdv.model;

import java.util.HashMap;
import java.util.List;

/**
 * One filter condition (column, operator, value), or a group whose children are joined by the
 * operator as the junction.
 */
public class ColumnValue {
	public String column;
	public Object value;
	public String operator = "=";
	/**
	 * list of sub column values
	 */
	public List<ColumnValue> childElements; 
	
	/**
	 * Used to define a set of children
	 * @param metaColumn
	 * @param parentOf
	 * @param junction an AND OR or other valid operator for the parentOf set of elements
	 */
	public ColumnValue(String metaColumn, List<ColumnValue> parentOf, String junction){
		column = metaColumn;
		childElements = parentOf;
		operator = junction;
	}
	
	public ColumnValue(String column, Object value){
		this.column = column;
		this.value = value;
	}
	
	public ColumnValue(String column, Object value, String operator){
		this.column = column;
		this.value = value;
		this.operator = operator;
	}
	
	@Override
	public String toString(){
		if (this.childElements != null){
			StringBuffer toString = new StringBuffer("{ ");
			boolean appendop = false;
			for (ColumnValue child: this.childElements){
				// The operator goes in front of every child except the first, e.g. children a, b
				// with OR give "{   a = 1  OR b = 2}".
				toString.append(new StringBuilder(" ").append(appendop?this.operator:"").append(" ").append(child.toString()).toString());
				if (!appendop){
					appendop = true;
				}
			}
			toString.append("}");
			return toString.toString();
		} else {
			// String.valueOf keeps a null column from throwing, so it prints as "null".
			return new StringBuilder(String.valueOf(this.column)).append(" ").append(this.operator).append(" ").append(this.value).toString();
		}
	}
	/**
	 * Return a SQL string representation of the parameter definition. A child is made up of the junction, top level of other children or this parameter.
	 * @param fieldMap The set of fields and their SQL names
	 * @param valueListToFill A list to put parameter objects in place of ?'s in the SQL. Values are appended to it, in a correct order where this object is contained by another ColumnValue object.
	 * @param junction if multiple objects are implicated, an AND, OR or other junction must be used.
	 * @param junctionNeeded True if there are parameter objects before this string.
	 * @return a valid SQL string, including surrounding parameter if required.
	 */
	public String toSQLString(HashMap<String, String> fieldMap, List<Object> valueListToFill, String junction, boolean junctionNeeded){
		String junctionString = junctionNeeded ? junction : "";

		boolean childJunctionNeeded = false;
		StringBuffer sqlString = new StringBuffer();
		if (this.childElements != null){
			// The group's own junction goes before the opening bracket, and its children are
			// joined by this.operator inside it.
			sqlString.append(new StringBuilder(" ").append(junctionString).append(" (").toString());
			for (ColumnValue values: this.childElements){
				// The first child gets no junction and every later child is prefixed with it, so
				// the values are appended in the same order as the ?s.
				sqlString.append(values.toSQLString(fieldMap, valueListToFill, this.operator, childJunctionNeeded));
				if (!childJunctionNeeded){
					childJunctionNeeded = true;
				}
			}
			return new StringBuilder(sqlString.toString()).append(")").toString();
		} else {
			// Column names are matched in upper case, so the fieldMap keys must be upper case too.
			String sqlFieldName = fieldMap.get(this.column.toUpperCase());
			if (sqlFieldName == null){
				// XMLDATA is the one name allowed outside the map; any other unmapped column
				// throws.
				if(this.column.toUpperCase().equals("XMLDATA")){
					sqlFieldName = "NOTICE_DATA.XMLDATA";
				} else {
					throw new IllegalArgumentException(new StringBuilder("no field ").append(this.column.toUpperCase()).toString());
				}
			}
			if (this.operator.equals(LIKE)){
				// LIKE wraps the value in % on both sides and compares in upper case, e.g. "smith"
				// becomes "%smith%" against UPPER(field).
				valueListToFill.add(new StringBuilder("%").append(this.value).append("%").toString());
				return new StringBuilder(" ").append(junctionString).append(" UPPER(").append(sqlFieldName).append(") ").append(this.operator).append(" UPPER(?)").toString();
			} else {
				valueListToFill.add(this.value);
				// There is no space between the operator and the ?, e.g. " AND NOTICE.TYPE =?".
				return new StringBuilder(" ").append(junctionString).append(" ").append(sqlFieldName).append(" ").append(this.operator).append("?").toString();
			}
		}
	}
	private static final String LIKE = "LIKE";
}
