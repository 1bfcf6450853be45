/*
 * Holds the parsed dictionary and relation lists and answers lookups by linear search, returning
 * the first match in list order.
 */
package com.caldanor.common.dictionary.config;

import com.caldanor.common.dictionary.pojo.Dict;
import com.caldanor.common.dictionary.pojo.DictRelation;
import com.caldanor.common.dictionary.util.DigesterUtil;

import java.util.ArrayList;
import java.util.List;

public class DictConfig {

	private String version;
	
	private List<Dict> dictList = new ArrayList<Dict>();
	
	private List<DictRelation> dictRelationList = new ArrayList<DictRelation>();
	
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public List<Dict> getDictList() {
		return dictList;
	}

	public void setDictList(List<Dict> dictList) {
		this.dictList = dictList;
	}

	public List<DictRelation> getDictRelationList() {
		return dictRelationList;
	}

	public void setDictRelationList(List<DictRelation> dictRelationList) {
		this.dictRelationList = dictRelationList;
	}	
	
	public void addDict(Dict dict){
		this.dictList.add(dict);
	}
	
	public void addDictRelation(DictRelation relation){
		this.dictRelationList.add(relation);
	}
	
	/**
	 * Matches the dictionary name ignoring case or the show name exactly, and returns a shallow
	 * copy so callers can add filters or default the order column without altering the configured
	 * entry.
	 */
	public Dict getDictByName(String name){
		for (int i = 0; i < dictList.size(); i++) {
			Dict dict = dictList.get(i);
			if(name.equalsIgnoreCase(dict.getDictName()) || name.equals(dict.getDictShowName())){
				return (Dict)dict.clone();
			}
		}
		return null;
	}
	
	/**
	 * Table names compare ignoring case; as with names, a copy is returned.
	 */
	public Dict getDictByTablename(String tablename){
		for (int i = 0; i < dictList.size(); i++) {
			Dict dict = dictList.get(i);
			if(tablename.equalsIgnoreCase(dict.getDictTable())){
				return (Dict)dict.clone();
			}
		}
		return null;
	}
	
	/**
	 * Both names compare ignoring case; the stored relation itself is returned, not a copy.
	 */
	public DictRelation getDictRelation(String fromDict,String toDict){
		for (int i = 0; i < dictRelationList.size(); i++) {
			DictRelation relation = dictRelationList.get(i);
			if(fromDict.equalsIgnoreCase(relation.getFromDict()) && toDict.equalsIgnoreCase(relation.getToDict())){
				return relation;
			}
		}
		return null;
	}
	
	public static void main(String[] args) {
		try {
			DigesterUtil.parseByClzz(DictConfig.class);
			System.out.println();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
