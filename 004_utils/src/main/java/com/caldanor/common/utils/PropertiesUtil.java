/*
 * Loads a properties file as UTF-8. When ZooKeeper is available and app.conf is set, it mirrors
 * each key into ZooKeeper and, where a node already exists, takes the stored value over the
 * file's. Common keys live under rootPath/common and are watched by commonProcess, which updates
 * props when a node's data changes; other keys live under rootPath/apps/<app.conf>. The Properties
 * object is also registered with ZooKeeperUtil under the second segment of app.conf. getInstance
 * caches one loaded instance per file name and returns its live Properties, so later watch updates
 * reach callers.
 */
package com.caldanor.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

/**
 * Java代码获取properties配置文件工具类
 */
public class PropertiesUtil {
	private Properties props = new Properties();
	/**
	 * Replaced by ZooKeeperUtil.getRootPath() once ZooKeeper is used.
	 */
	private  String rootPath = "IOPCluster";
	//被视为公共配置的键
	private  String comm="";

	private ZooKeeper zk = null;
	private String appconf;
	private String[] args;

	/**
	 * Only affects a later load, since keys are classified there; getInstance never calls it, so
	 * cached instances see an empty comm.
	 */
	public void setComm(String common){
		this.comm=common;				
	}
	
	public void load(InputStream input) throws IOException {
	     InputStreamReader isr = new InputStreamReader(input,"UTF-8");   
	     props.load(isr);
	     // Null means values stay as read from the file.
	     zk = ZooKeeperUtil.getZookeeper();//获取zk client
	     
	     appconf = props.getProperty("app.conf");
	     
	     if(zk != null && appconf != null){
	    	try{ 
	    		// app.conf needs two segments, e.g. "shop/server1"; with one segment args[1]
	    		// throws, and the catch below leaves only local values.
	    		args = appconf.split("/");
	    		ZooKeeperUtil.register(args[1], this.props);//注册配置
	        	//获取zookeeper信息
	        	rootPath = ZooKeeperUtil.getRootPath();
	        	if(zk.exists(rootPath, false)==null){
	        		zk.create(rootPath, null, ZooDefs.Ids.CREATOR_ALL_ACL, CreateMode.PERSISTENT);
	        	}
	        	
	        	if(zk.exists(rootPath+"/apps", false)==null){
	        		zk.create(rootPath+"/apps", null, ZooDefs.Ids.CREATOR_ALL_ACL, CreateMode.PERSISTENT);
	        	}
	        	String commonconfpath = rootPath+"/common";
	        	if(zk.exists(commonconfpath, false)==null){
	        		zk.create(commonconfpath, null, ZooDefs.Ids.CREATOR_ALL_ACL, CreateMode.PERSISTENT);
	        	}
	        	
	        	// setProperty below only replaces values of keys already present, which a
	        	// Hashtable key iterator tolerates.
	        	Iterator it = props.keySet().iterator(); 
	    		//args[0]为应用名,args[1]为应用的server名
	    		//创建appname节点
	    		String appPath=rootPath+"/apps"+"/"+args[0];
	    		if(zk.exists(appPath, null)==null){
	    			zk.create(appPath, null, ZooDefs.Ids.CREATOR_ALL_ACL, CreateMode.PERSISTENT);
	    		}
	    		//创建properties配置目录
	    		String appconfpath=rootPath+"/apps"+"/"+appconf;
	    		if(zk.exists(appconfpath, false)==null){
	    			zk.create(appconfpath, null, ZooDefs.Ids.CREATOR_ALL_ACL, CreateMode.PERSISTENT);
	    		}
	    		
	    		while(it.hasNext()){
	    			String tempkey= (String)it.next();
	    			//app.conf,app.conf.comp,global.beanDepRel
	    			String path=appconfpath+"/"+tempkey;
	    			// A key counts as common if it starts with "global." or, when comm is set, is
	    			// one of its comma-separated keys; e.g. comm "a.b,c" matches "a.b" and "c", not "a".
	    			boolean iscommon=tempkey.startsWith("global.")||(!"".equals(comm)&&(","+comm+",").contains(","+tempkey+","));
	    			if(iscommon){
	    				path=commonconfpath+"/"+tempkey;
	    			}
	    			
	    			//1、如果不存在此目录，则先创建节点,然后设置监听,默认值为载入的值
		    		//2、节点已存在，取出节点值，以zookeeper中的节点值为准
		    			//1) 如果为全局配置，且zookeeper中的节点值与properties不一致，则打印警告
		    		
	    			if(zk.exists(path, false)==null){
	    				// Written as UTF-8, the encoding every node is read back with.
	    				zk.create(path, props.getProperty(tempkey).getBytes("utf-8"), ZooDefs.Ids.CREATOR_ALL_ACL, CreateMode.PERSISTENT);
	    				if(iscommon){
	    					zk.getData(path, new Watcher(){
			        			public void process(WatchedEvent event) {
			        				commonProcess(event);
			        			}
			    			}, null);
		    			}else{
		    				// true arms the default watcher given when the shared client was
		    				// built, not commonProcess.
		    				zk.getData(path, true, null);
		    			}
	    			}else{		
	    				String zkval=null;
	    				byte[] data=null;
	    				if(iscommon){
	    					data=zk.getData(path, new Watcher(){
			        			public void process(WatchedEvent event) {
			        				commonProcess(event);
			        			}
			    			}, null);
	    					zkval = new String(data,"utf-8");
	    					String propval=props.getProperty(tempkey);
	    					// A common mismatch only warns; the ZooKeeper value still wins below.
	    					if(!zkval.equals(propval)){
	    						StringBuffer sbuf = new StringBuffer();
	    						sbuf.append("------ Warning:");
	    						sbuf.append(path);
	    						sbuf.append(" already exists,but value is not the same, in zookeeper the value is ");
	    						sbuf.append(zkval);
	    						sbuf.append(",in properties the value is ");
	    						sbuf.append(propval);
	    						sbuf.append(" ------");
	    						System.out.println(sbuf.toString());
	    					}
	    				}else{	    					
	    					data=zk.getData(path, true, null);
	    				}
	    				// Existing nodes override the file value; newly created nodes keep it.
	    				props.setProperty(tempkey, new String(data,"utf-8"));
	    			}	
	    		}
	    		System.out.println("------ load zookeeper config success ------"+appconf);
	    	}catch(Exception ex){
	    		ex.printStackTrace();
	    		System.out.println("------ load zookeeper config"+appconf+" failed ------"+",Error Message:"+ex.getMessage());
	    		System.out.println("------ load local config ------");
	    	}
	    }else{
	    	System.out.println("------ load local config ------");
	    }
	}
	
	/**
	 * Only NodeDataChanged re-reads and re-arms; after any other event the one-shot watch is gone.
	 * The key is the last path segment, e.g. /iop/common/global.x updates global.x.
	 */
	protected void commonProcess(WatchedEvent event) {
		if(event.getType().equals(Watcher.Event.EventType.NodeDataChanged)){
			System.out.println("------ common znode:"+event.getPath()+" data change ------");
			try {
				byte[] data=ZooKeeperUtil.getZookeeper().getData(event.getPath(), new Watcher(){
					public void process(WatchedEvent event) {
						commonProcess(event);
		    		}
				}, null);
				// ISO-8859-1 maps bytes to chars one to one, so these two steps equal decoding the
				// bytes as UTF-8.
				String val = new String(data,"iso-8859-1");
				val = new String(val.getBytes("ISO-8859-1"),"utf-8");
				String[] args=event.getPath().split("/");
				props.setProperty(args[args.length-1], val);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
 
	/**
	 * Re-encodes each value's chars as ISO-8859-1 bytes and decodes them as UTF-8, turning a UTF-8
	 * file read as Latin-1 back into the right text; chars above U+00FF become '?'.
	 */
	private void TransCode(){
		 Iterator iter = props.keySet().iterator();   
		  while (iter.hasNext()) 
		  {   
			  String key = (String) iter.next();   
			  String newValue = null; 
			  try{
				  String propertiesFileEncode = "utf-8"; 
				  newValue = new String(props.getProperty(key).getBytes("ISO-8859-1"),propertiesFileEncode);
			  }
			  catch(UnsupportedEncodingException e){
				  newValue = props.getProperty(key);
			  }
			  props.setProperty(key, newValue);
		  }   
	}
	
	/**
	 * Live object: watch updates and setProperty calls show through to holders.
	 */
	public Properties getProps(){
		return props;
	}
	
	public String getProperty(String key){
		return props.getProperty(key);
	}
	
	public void setProperty(String key, String value){
		props.setProperty(key, value);
	}
	public Set<Object> getKeys(){
		return props.keySet();
	}
	
	/**
	 * Cache keyed by file name; getInstance is synchronized, so concurrent first calls load each
	 * file once.
	 */
	private static Map<String, PropertiesUtil> propMap = null;
	
	/**
	 * If the resource is absent, load gets a null stream and throws NullPointerException, which
	 * escapes here and caches nothing.
	 */
	public static synchronized Properties getInstance(String filename){
		
		if(propMap == null){
			propMap = new HashMap<String, PropertiesUtil>();
		}
		
		if(propMap.get(filename) == null){
			 PropertiesUtil propsUtil = new PropertiesUtil();
			 InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(filename);
		        try{
		        	// An IOException is only printed; the partly loaded instance is still cached,
		        	// so that file is never retried.
		        	propsUtil.load(is); 
		        }catch (IOException e) {
		        	System.out.println("读取配置文件"+filename+"出错！" + e.getMessage()); 
				}finally{
					try{
						if(is != null){
							is.close();
						}
					}catch (IOException e){
						System.out.println("配置文件"+filename+"资源关闭出错！" + e.getMessage());
					}
				}	
			 propMap.put(filename, propsUtil);
			}
		return propMap.get(filename).getProps();
	}
	

	
	public static String getValue(String filename, String key){
		return getInstance(filename).getProperty(key);
	}
	
	/**
	 * The default applies only to absent keys; an empty value is returned as is.
	 */
	public static String getValue(String filename, String key, String defaultValue){
		String str = getInstance(filename).getProperty(key);
		return str == null?defaultValue:str;
	}
}
