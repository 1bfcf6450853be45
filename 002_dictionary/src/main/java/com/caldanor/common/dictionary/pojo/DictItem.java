/*
 * Holds one dictionary entry as sequence number sn, key k and value v, with Lombok-generated
 * accessors.
 */
package com.caldanor.common.dictionary.pojo;

import lombok.Getter;
import lombok.Setter;

/** 
 * 字典条目管理对象
 */  
@Getter
@Setter
public class DictItem {
	public DictItem(){
	}
	
	public DictItem (int sn, String key, String value) {
		this.sn = sn;
		this.k = key;
		this.v = value;
	}
	
    private int sn;
    private String k;
    private String v;

    /**
     * Joins key and value only when the key is non-empty and differs from v; k="01", v="Yes" gives
     * "01 - Yes", but null k gives just v.
     */
    public String getKV() {
    	return k != null && k.length() > 0 && !k.equals(v)  ? k + " - " + v : v;
    }
    
	public String toString() {
		return k + ":" + v;
	}    
}
