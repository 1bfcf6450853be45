/*
 * Describes one dictionary: either a fixed list of values or a table with key, value and order
 * columns plus an optional filter, from which getSql builds a select statement. The filter grows
 * through addFileter, which joins conditions with " and ".
 */
package com.caldanor.common.dictionary.pojo;

public class Dict implements Cloneable{

	private String dictName;
	private String dictShowName;
	private String dictTable;
	private String dictKeyCol;
	private String dictValueCol;
	private String dictOrderByCol;
	private String filter;
	private String values;
	private String dbName;
	
	public String getDbName() {
		return dbName;
	}
	public void setDbName(String dbName) {
		this.dbName = dbName;
	}
	public String getValues() {
		return values;
	}
	public void setValues(String values) {
		this.values = values;
	}
	public String getFilter() {
		return filter;
	}
	public void setFilter(String filter) {
		this.filter = filter;
	}
	/**
	 * A null or empty input leaves the filter unchanged; adding "a=1" then "b=2" gives "a=1 and
	 * b=2".
	 */
	public void addFileter(String otherFilter){
		if (otherFilter == null || "".equalsIgnoreCase(otherFilter))
			return;
		if (this.filter != null && !"".equalsIgnoreCase(this.filter)){
			this.filter += " and ";
		}else{
			this.filter = "";
		}
		this.filter += otherFilter;
	}

	public String getDictName() {
		return dictName;
	}
	public void setDictName(String dictName) {
		this.dictName = dictName;
	}
	public String getDictShowName() {
		return dictShowName;
	}
	public void setDictShowName(String dictShowName) {
		this.dictShowName = dictShowName;
	}
	public String getDictTable() {
		return dictTable;
	}
	public void setDictTable(String dictTable) {
		this.dictTable = dictTable;
	}
	public String getDictKeyCol() {
		return dictKeyCol;
	}
	/**
	 * The result-set column name is the text after the last space: "u.id as user_id" gives
	 * "user_id", while a plain "id" stays "id".
	 */
	public String getDictKeyColAs(){
		if(this.dictKeyCol.indexOf(" ")>=0){
			return dictKeyCol.substring(dictKeyCol.lastIndexOf(" ")+1, dictKeyCol.length());
		}else{
			return dictKeyCol;
		}
	}
	public void setDictKeyCol(String dictKeyCol) {
		this.dictKeyCol = dictKeyCol;
	}
	public String getDictValueCol() {
		return dictValueCol;
	}
	public String getDictValueColAs(){
		if(this.dictValueCol.indexOf(" ")>=0){
			return dictValueCol.substring(dictValueCol.lastIndexOf(" ")+1, dictValueCol.length());
		}else{
			return dictValueCol;
		}
	}
	public void setDictValueCol(String dictValueCol) {
		this.dictValueCol = dictValueCol;
	}
	public String getDictOrderByCol() {
		return dictOrderByCol;
	}
	public void setDictOrderByCol(String dictOrderByCol) {
		this.dictOrderByCol = dictOrderByCol;
	}
	/**
	 * Key id, value name, table city, filter "state=1" and no order column give "select id,name
	 * from city where state=1 order by name"; an empty order column is replaced by the value
	 * column and stays replaced.
	 */
	public String getSql(){
		StringBuffer sql = new StringBuffer();
		sql.append("select ").append(this.dictKeyCol).append(",");
		sql.append(this.dictValueCol).append(" from ").append(this.dictTable);
		if(this.filter!=null && !"".equals(this.filter)){
			sql.append(" where ").append(this.filter);
		}
		if(this.dictOrderByCol==null || "".equals(this.dictOrderByCol)){
			this.dictOrderByCol = this.dictValueCol;
		}
		sql.append(" order by ").append(this.dictOrderByCol);
		return sql.toString();
	}
	
	/**
	 * Shallow copy through Object.clone; String fields are replaced, not changed, so appending a
	 * filter to a copy leaves the original as it was.
	 */
	@Override
	public Object clone(){
		try {
			return super.clone();
		} catch (Exception e) {
			return null;
		}
	}
	
}
