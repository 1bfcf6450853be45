/*
 * Holds the settings for one level of a tree built from table rows: the table, the key, value,
 * parent, icon and url column names, a filter, an ordering, and lists of keys to include or
 * exclude. Every field starts as an empty string rather than null. The include and except key
 * lists are stored as given and only quoted when read back, so a getter does not return what its
 * setter received.
 */
package com.caldanor.common.tree.conifg;

public class BaseSubTreeObj {
	protected String name = "";
	protected String table = "";
	protected String keyCol = "";
	protected String valueCol = "";
	protected String toParentCol = "";
	protected String iconCol = "";
	protected String urlCol = "";
	protected String filter = "";
	/**
	 * Raw comma-separated keys; the quoting is added only by getIncludeKeyValue.
	 */
	protected String includeKeyValue = "";
	protected String exceptKeyValue = "";
	/**
	 * Unlike the two key lists, this value is returned exactly as set, with no quoting.
	 */
	protected String includeNameValue = "";
	protected String orderBy = "";
	public String getName() {
		return name;
	}
	public String getTable() {
		return table;
	}
	
	public String getKeyCol() {
		return keyCol;
	}
	public void setKeyCol(String keyCol) {
		this.keyCol = keyCol;
	}
	public String getValueCol() {
		return valueCol;
	}
	public void setValueCol(String valueCol) {
		this.valueCol = valueCol;
	}
	public String getToParentCol() {
		return toParentCol;
	}
	public void setToParentCol(String toParentCol) {
		this.toParentCol = toParentCol;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setTable(String table) {
		this.table = table;
	}

	public String getFilter() {
		return filter;
	}
	
	public void setFilter(String filter) {
		this.filter = filter;
	}

	public String getUrlCol() {
		return urlCol;
	}

	public void setUrlCol(String urlCol) {
		this.urlCol = urlCol;
	}

	public String getIncludeKeyValue() {
		// Null or empty input skips the quoting, so callers get back the same null or empty
		// string.
		if(null!=includeKeyValue&&!"".equalsIgnoreCase(includeKeyValue)){
			// Each comma becomes quote-comma-quote and the whole is wrapped in quotes, so "a,b"
			// becomes 'a','b'; spaces stay inside the quotes, so "a, b" gives 'a',' b'.
			return new StringBuilder("'").append(includeKeyValue.replaceAll(",", "','")).append("'").toString();
		}
		return includeKeyValue;
	}

	public void setIncludeKeyValue(String includeKeyValue) {
		this.includeKeyValue = includeKeyValue;
	}
	

	public String getExceptKeyValue() {
		if(null!=exceptKeyValue&&!"".equalsIgnoreCase(exceptKeyValue)){
			// Same quoting as getIncludeKeyValue: "x,y,z" comes back as 'x','y','z'.
			return new StringBuilder("'").append(exceptKeyValue.replaceAll(",", "','")).append("'").toString();
		}
		return exceptKeyValue;
	}

	public void setExceptKeyValue(String exceptKeyValue) {
		this.exceptKeyValue = exceptKeyValue;
	}
	
	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public String getIconCol() {
		return iconCol;
	}

	public void setIconCol(String iconCol) {
		this.iconCol = iconCol;
	}
	public String toString() {
		// Leaves out urlCol, so two objects that differ only there print the same text.
		StringBuffer sb = new StringBuffer();
		sb.append("name:").append(name);
		sb.append("|table:").append(table);
		sb.append("|keyCol:").append(keyCol);
		sb.append("|valueCol:").append(valueCol);
		sb.append("|iconCol:").append(iconCol);
		sb.append("|toParentCol:").append(toParentCol);
		sb.append("|filter:").append(filter);
		// Appends the raw fields, not the quoted getter results.
		sb.append("|includeKeyValue:").append(includeKeyValue);
		sb.append("|exceptKeyValue:").append(exceptKeyValue);
		sb.append("|includeNameValue:").append(includeNameValue);
		sb.append("|orderBy:").append(orderBy);
		return sb.toString();
	}

	public String getIncludeNameValue() {
		return includeNameValue;
	}

	public void setIncludeNameValue(String includeNameValue) {
		this.includeNameValue = includeNameValue;
	}
	
}
