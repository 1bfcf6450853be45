/*
 * Loads dictionary definitions once from a classpath XML file into a static config, then turns a
 * named dictionary into key/value items. Items come from fixed values in the config or from the
 * SQL the dictionary builds, run against a caller-supplied DataSource. Each lookup works on a copy
 * of the configured dictionary, so filters added per call never stick to the config. A static
 * per-name cache is filled only by getDictValueByDictKeyFromDb, and the cache readers depend on
 * that call having run first.
 */
package com.caldanor.common.dictionary;

import com.caldanor.common.dictionary.config.DictConfig;
import com.caldanor.common.dictionary.pojo.Dict;
import com.caldanor.common.dictionary.pojo.DictItem;
import com.caldanor.common.dictionary.pojo.DictRelation;
import com.caldanor.common.dictionary.util.DigesterUtil;

import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class Dictionary {

	public static final String CONFIG_FILE_NAME = "DictConfig.xml";
	private Logger log = Logger.getLogger(this.getClass());
	private static DictConfig dictConfig = null;
	
	/**
	 * Maps a dictionary name to its key-to-value map and is shared by all instances; entries stay
	 * until a clearCache method removes them.
	 */
	private static Map<String,HashMap<String,String>> dictItemsMap = new HashMap<String,HashMap<String,String>>();
	
	public Dictionary(){
		try {
			if(dictConfig==null){
				URL configFileUrl = Thread.currentThread().getContextClassLoader().getResource(CONFIG_FILE_NAME);
				// toURI decodes the path, so a folder name with spaces or non-ASCII characters is found
				dictConfig = (DictConfig)DigesterUtil.parseFromXmlFile(DictConfig.class,configFileUrl.toURI().getPath());
			}
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			// A missing resource gives a null URL whose NullPointerException is caught here too,
			// so any load failure ends construction with this exception.
			throw new IllegalStateException("Cannot load "+CONFIG_FILE_NAME+" from the classpath", e);
		}
	}
	
	public List<DictItem> getDictItemsByDictName(String dictName,boolean addItemForAll,DataSource ds){
		return getDictItemsByDictName(dictName,addItemForAll,ds,null);
	}
	
	public List<DictItem> getDictItemsByDictName(String dictName,boolean addItemForAll,DataSource ds,String dbfilter){
		Dict dict = dictConfig.getDictByName(dictName);
		if(dict!=null){
			// The dict is a copy, so this filter lasts only for this call; a null or empty filter
			// is ignored.
			dict.addFileter(dbfilter);
		}
		return getDictItemsByDict(dict,addItemForAll,ds);
	}
	
	/**
	 * Returns an empty list for a null dict and null if reading or querying fails; the statement
	 * and connection are closed in every case.
	 */
	public List<DictItem> getDictItemsByDict(Dict dict,boolean addItemForAll,DataSource ds){
		List<DictItem> items = new ArrayList<DictItem>();
		Connection conn = null;
		Statement stmt = null;
		try {
			if(dict!=null){
				if(addItemForAll){
					items.add(new DictItem(-1,"","--全部--"));
				}
				
				// fixed values from the config take the place of a database query
				if(dict.getValues()!=null){
					// Entries split on comma or semicolon: "a=Apple;b" gives (a,Apple) and (b,b),
					// while "=x" has '=' at index 0 and becomes key and value "=x".
					String[] ss = dict.getValues().split(",|;");
					for (int i = 0; i < ss.length; i++) {
						DictItem item = new DictItem();
						String value = ss[i];
						if(value.indexOf("=")>0){
							String[] kv = value.split("=");
							item.setK(kv[0]);
							item.setV(kv[1]);
						}else{
							item.setK(value);
							item.setV(value);
						}
						items.add(item);
					}
				}else{
					String sql = dict.getSql();
					log.info("dictionary sql :"+sql);
					conn = ds.getConnection();
					stmt = conn.createStatement();
					ResultSet rst = stmt.executeQuery(sql);
					while(rst.next()){
						DictItem item = new DictItem();
						// columns are read by their alias (the text after the last space)
						item.setK(rst.getString(dict.getDictKeyColAs()));
						item.setV(rst.getString(dict.getDictValueColAs()));
						items.add(item);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// null tells a failure apart from a dictionary without items
			items = null;
		}finally{
			if(stmt!=null){
				try {
					stmt.close();
				} catch (SQLException e) {}
			}
			if(conn!=null){
				try {
					conn.close();
				} catch (SQLException e) {}
			}
		}
		return items;
	}
	
	public List<DictItem> getDictItemsFromTo(String fromDictName,String toDictName,String fromDictKey,boolean addItemForAll,DataSource ds){
		return getDictItemsFromTo(fromDictName,toDictName,fromDictKey,addItemForAll,ds,null);
	}
	
	/**
	 * Keeps rows of the target dictionary whose relation column is among the selected source keys;
	 * an unknown relation or target returns an empty list without touching the database.
	 */
	public List<DictItem> getDictItemsFromTo(String fromDictName,String toDictName,String fromDictKey,boolean addItemForAll,DataSource ds,String dbFilter){
		List<DictItem> items = new ArrayList<DictItem>();
		
		DictRelation relation = dictConfig.getDictRelation(fromDictName, toDictName);
		Dict dict = relation==null?null:dictConfig.getDictByName(relation.getToDict());
		if(dict==null){
			return items;
		}
		if(dbFilter!=null && dbFilter.trim().length()>0){
			dict.addFileter(dbFilter);
		}
		// Joined after any dbFilter, so keys "multi:3|5" on column province_id add "province_id in
		// ('3','5')"; blank keys still add the filter, with ''.
		String filter = relation.getFromDictCol()+" in ("+getKeyListFromMultiSelect(fromDictKey)+")";
		dict.addFileter(filter);
		
		items = getDictItemsByDict(dict,addItemForAll,ds);
		
		return items;
	}

	/**
	 * Strips the first "multi:", splits on comma, semicolon or pipe, drops blank pieces and quotes
	 * the rest with single quotes doubled: "multi:1,o'k;" gives "'1','o''k'".
	 */
	private String getKeyListFromMultiSelect(String keysWithMulti){
		if(keysWithMulti==null || keysWithMulti.trim().length()==0){
			return "''";
		}
		String listString = keysWithMulti.replaceFirst("multi:", "");
		List<String> stringList = new ArrayList<String>();
		String[] temp = listString.split(",|;|\\|");
		for (int i = 0; i < temp.length; i++) {
			if(temp[i].trim().length()>0){
				stringList.add(temp[i]);
			}
		}
		if (stringList == null || stringList.size() == 0)
			return "";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < stringList.size(); i++) {
			sb.append("'");
			sb.append(stringList.get(i).replace("'", "''"));
			sb.append("'");
			if (i != stringList.size() - 1)
				sb.append(",");
		}
		return sb.toString();
	}
	
	public List<Dict> getAllDictionaries(){
		return dictConfig.getDictList();
	}
	
	/**
	 * Reads the whole dictionary on every call, replaces its cached map, then looks up the trimmed
	 * key; a missing key or failed read returns the key itself, so an unmatched " 7 " gives "7".
	 */
	public String getDictValueByDictKeyFromDb(String dictName,String key,DataSource ds){
		String value="";
		
		Connection conn = null;
		try{
			if(key==null || key.trim().length()==0){
				return "";
			}
			key = key.trim();
			List<DictItem> items= new ArrayList<DictItem>();
			if(value==null || value.length()==0){
				Dict dict = dictConfig.getDictByName(dictName);
				items = getDictItemsByDict(dict, false, ds);
				HashMap<String,String> dictKVMap = new HashMap<String,String>();
				if(items!=null){
					for (int i = 0; i < items.size(); i++) {
						DictItem item = items.get(i);
						dictKVMap.put(item.getK(), item.getV());
					}
					dictItemsMap.put(dictName, dictKVMap);
				}
				value = dictKVMap.get(key);
			}
	    }finally{
	    	try {
				if(conn!=null){
					conn.close();
				}
			} catch (SQLException e) {}
	    }
		if(value==null || value.length()==0){
			value = key;
		}
		return value;
	}
	
	/**
	 * Never queries: a blank key or an uncached dictionary gives "", and a cached dictionary
	 * lacking the key gives null.
	 */
	public String getDictValueByDictKeyFromCache(String dictName,String key){
		String value="";
		
		Connection conn = null;
		try{
			if(key==null || key.trim().length()==0){
				return "";
			}
			key = key.trim();
			if(dictItemsMap.containsKey(dictName)){
				value = dictItemsMap.get(dictName).get(key);
			}
	    }finally{
	    	try {
				if(conn!=null){
					conn.close();
				}
			} catch (SQLException e) {}
	    }
		return value;
	}
	
	public Dict getDictByName(String dictName){
		return dictConfig.getDictByName(dictName);
	}
	
	public Dict getDictByTablename(String tableName){
		return dictConfig.getDictByTablename(tableName);
	}
	
	//not used
	private String getValueByKey(String key,List<DictItem> items){
		for (int i = 0; i < items.size(); i++) {
			DictItem item = items.get(i);
			if(item.getK().equalsIgnoreCase(key)){
				return item.getV();
			}
		}
		return "";
	}
	
	public void clearCache(){
		dictItemsMap.clear();
	}
	
	public void clearCache(String dictName){
		dictItemsMap.remove(dictName);
	}
	
	/**
	 * The table name matches ignoring case; unknown tables are ignored.
	 */
	public void clearCacheByTablename(String tableName){
		Dict dict = getDictByTablename(tableName);
		if(dict!=null){
			dictItemsMap.remove(dict.getDictName());
		}
	}
	
	public static void main(String[] args) {
		
	}

}
