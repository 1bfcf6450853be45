/*
 * Holds one process-wide ZooKeeper client built from the classpath file iopzookeeper.properties,
 * which gives rootPath, sessionTimeout, connectString and id. It also holds the root path read
 * there and a name-keyed registry of Properties. Every method except getProps and getRootPath is
 * synchronized on the class. closeZookeeper drops both the client and the registry; the next
 * getZookeeper connects afresh.
 */
package com.caldanor.common.utils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.ZooKeeper;

/**
 * Zookeeper配置文件载入工具
 */
public class ZooKeeperUtil {
	private static String rootPath = "";
	private static ZooKeeper zk = null;
	//按名称登记的配置
	private static Map propsMap = null;
	
	/**
	 * Synchronized like getZookeeper; a later getZookeeper call opens a new session.
	 */
	public static synchronized void closeZookeeper(){
		propsMap = null;
		if (zk != null) {
			try {
				zk.close();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		zk = null;
	}
	
	public static synchronized ZooKeeper getZookeeper(){
		
		// Opened once and shared. If setup fails, zk stays null and the next call tries again; on
		// a late failure the half-made client is closed and dropped.
		if(zk == null){
			   
			 InputStream zookeeperIns = Thread.currentThread().getContextClassLoader().getResourceAsStream("iopzookeeper.properties");
			 if(zookeeperIns != null){
			   
			try{
				Properties config = new Properties();
			    	config.load(zookeeperIns);
			    	zookeeperIns.close();
			    	rootPath = config.getProperty("rootPath");
			    	int sessionTimeout = Integer.parseInt(config.getProperty("sessionTimeout"));
			    	CountDownLatch connectedLatch = new CountDownLatch(1);
			    	zk = new ZooKeeper(config.getProperty("connectString"), sessionTimeout,new ZooKeeperWatcherImpl(connectedLatch)); 
			    	// Adds digest credentials from id, so nodes made with CREATOR_ALL_ACL belong
			    	// to that identity.
			    	zk.addAuthInfo("digest", config.getProperty("id").getBytes());
			    	// Waits at most 10 seconds for the latch given to the watcher; on timeout the
			    	// client is returned still connecting.
			    	if(ZooKeeper.States.CONNECTING==zk.getState()){
			    		try {
			    			connectedLatch.await(10, TimeUnit.SECONDS);
			    		} catch (InterruptedException e) {
			    			// Becomes an IllegalStateException, which the catch below handles by
			    			// closing the client.
			    			throw new IllegalStateException(e);
			    		}
			    	}
			    }catch(Exception ex){
			    	ex.printStackTrace();
			    	// rootPath keeps the value already read.
			    	closeZookeeper();
			    	System.out.println("------ create zookeeper connection failed ------");
			    }
			   }else{
				   System.out.println("------ not config iopzookeeper.properties ------");
			   }
		}
		return zk;
	}
	
	public  static synchronized Map register(String pname,Properties p) {
		if(propsMap == null){
			propsMap = new HashMap();
		}
		propsMap.put(pname, p);
		return propsMap;
	}
	
	/**
	 * Not synchronized; before the first register, or after closeZookeeper, propsMap is null and
	 * this throws NullPointerException.
	 */
	public static Properties getProps(String pname){
		return (Properties)propsMap.get(pname);
	}
	
	public static String getRootPath()
	{
		return rootPath;
	}
}
