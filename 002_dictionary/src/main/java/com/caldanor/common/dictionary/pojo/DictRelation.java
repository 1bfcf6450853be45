/*
 * Links a source dictionary to a target one by name, with fromDictCol naming the target-table
 * column filtered by keys selected in the source.
 */
package com.caldanor.common.dictionary.pojo;

public class DictRelation {

	private String fromDict;
	private String toDict;
	private String fromDictCol;
	
	public String getFromDict() {
		return fromDict;
	}
	public void setFromDict(String fromDict) {
		this.fromDict = fromDict;
	}
	public String getToDict() {
		return toDict;
	}
	public void setToDict(String toDict) {
		this.toDict = toDict;
	}
	public String getFromDictCol() {
		return fromDictCol;
	}
	public void setFromDictCol(String fromDictCol) {
		this.fromDictCol = fromDictCol;
	}
	
}
