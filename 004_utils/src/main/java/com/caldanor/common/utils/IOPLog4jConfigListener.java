/*
 * Extends Spring's log4j config listener so that the log4j file named by the log4jConfigLocation
 * context parameter is kept in ZooKeeper. On startup it resolves that file and reads its app.conf
 * key. With the shared client from ZooKeeperUtil, it then does one of two things: on first run it
 * seeds the config node from the local file; otherwise it overwrites the local file with the
 * node's content and keeps a watch that rewrites the file on each later event. It also registers
 * an ephemeral instance node, then hands off to Log4jWebConfigurer, which reads the file as it
 * then stands. location is set in contextInitialized and reused by writeFile, so no write can come
 * before it.
 */
package com.caldanor.common.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.springframework.util.ResourceUtils;
import org.springframework.util.SystemPropertyUtils;
import org.springframework.web.util.Log4jConfigListener;
import org.springframework.web.util.Log4jWebConfigurer;
import org.springframework.web.util.WebUtils;

/**
 * 获取log4j配置，并监听zookeeper
 */
public class IOPLog4jConfigListener extends Log4jConfigListener{
	
	/**
	 * Resolved file system path of the log4j file; also the file writeFile overwrites.
	 */
	private String location;
	
	private ZooKeeper zk = null;
	//log4j配置在zookeeper中的节点路径
	private String log4jconfpath;
	
	/**
	 * Spring's log4j shutdown runs first; closing the shared client then ends its session, which
	 * also removes the ephemeral instance node.
	 */
	@Override
	public void contextDestroyed(ServletContextEvent event)
	  {
	    super.contextDestroyed(event);
	    
	    ZooKeeperUtil.closeZookeeper();
	  }

	  /**
	   * Without the log4jConfigLocation parameter nothing happens, not even log4j initialisation.
	   */
	  public void contextInitialized(ServletContextEvent event)
	  {
	    ServletContext servletContext = event.getServletContext();
	    
	    this.location = servletContext.getInitParameter("log4jConfigLocation");
	    if (this.location != null)
	    {
	      try
	      {
	        // Plain paths get ${...} placeholders filled from system properties and are then
	        // mapped to the web app's real path; URLs only get the placeholders filled.
	        if (!ResourceUtils.isUrl(this.location)) {
	          this.location = SystemPropertyUtils.resolvePlaceholders(location);
	          this.location = WebUtils.getRealPath(servletContext, location);
	        }
	        else {
	          this.location = SystemPropertyUtils.resolvePlaceholders(location);
	        }
	        
	        File file = ResourceUtils.getFile(this.location);
	        
	        if (!file.exists()) {
	          throw new FileNotFoundException("Log4j config file [" + this.location + "] not found");
	        }
	        
	        // Null when iopzookeeper.properties is absent or connecting failed; the local file is
	        // then used unchanged.
	        zk = ZooKeeperUtil.getZookeeper();
	        
	        Properties p = new Properties();
	        FileReader reader = new FileReader(file);
	        p.load(reader);
	        reader.close();
	        
	        // E.g. app.conf "shop/log4j" with root "/iop" leads to /iop, /iop/apps, /iop/apps/shop
	        // and the config node /iop/apps/shop/log4j.
	        String appconf = p.getProperty("app.conf");
	        if(zk != null && appconf != null){
	        	String rootPath = ZooKeeperUtil.getRootPath();
	        	// Each parent is created separately because ZooKeeper's create does not make
	        	// missing ancestors.
	        	if(zk.exists(rootPath, false)==null){
	        		zk.create(rootPath, null, ZooDefs.Ids.CREATOR_ALL_ACL, CreateMode.PERSISTENT);
	        	}
	        	if(zk.exists(rootPath+"/apps", false)==null){
	        		zk.create(rootPath+"/apps", null, ZooDefs.Ids.CREATOR_ALL_ACL, CreateMode.PERSISTENT);
	        	}
	        	
	        	String[] args = appconf.split("/");
	        	//创建appname节点
	    		String appPath=rootPath+"/apps"+"/"+args[0];
	    		if(zk.exists(appPath, null)==null){
	    			zk.create(appPath, null, ZooDefs.Ids.CREATOR_ALL_ACL, CreateMode.PERSISTENT);
	    		}
	    		
	    		//1、如果不存在log4j配置文件路径，则创建
	    		//2、如果已存在，则用zookeeper中的配置覆盖本地文件，并监听变化
	    		log4jconfpath = rootPath+"/apps/"+appconf;
	    		
	    		// On first start the local file seeds the node. Lines are joined with "\n", so
	    		// original line endings are not kept; read and stored as ISO-8859-1, the node keeps
	    		// the file's bytes in whatever encoding it has.
	    		if(zk.exists(log4jconfpath, null)==null){
	    			StringBuffer sb = new StringBuffer();
	    			String line;
	    			BufferedReader bufread = new BufferedReader(new InputStreamReader(new FileInputStream(file), "iso-8859-1"));
		            while((line = bufread.readLine()) != null){
		            	sb.append(line+"\n");
		            }
		            bufread.close();
	    			
	    			zk.create(log4jconfpath, sb.toString().getBytes("iso-8859-1"), ZooDefs.Ids.CREATOR_ALL_ACL, CreateMode.PERSISTENT);
	    		}else{
	    			// ZooKeeper watches fire once, so the callback re-reads the node with a fresh
	    			// watcher each time.
	    			byte[] data = zk.getData(log4jconfpath, new Watcher(){
	        			public void process(WatchedEvent event) {
	        				IOPLog4jConfigListener.this.log4jprocess(event);
	        			}
	    			}, null);
	    			// Node bytes replace the local file before initLogging reads it.
	    			writeFile(data);
	    		}
	    		
		    	if(appconf != null && appconf.length() != 0){
		    		String appName = appconf.split("/")[0];
					String instancePath = rootPath+"/apps/"+appName+"/instances";
					if(zk.exists(instancePath, false)==null){
			    		zk.create(instancePath, null, ZooDefs.Ids.CREATOR_ALL_ACL, CreateMode.PERSISTENT);
			    	}
					//创建临时时序节点
					String date = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
					// ZooKeeper appends a zero-padded counter, so every start gets its own node,
					// and the node goes away when the session ends.
					zk.create(instancePath+"/activeserver"+date, null, ZooDefs.Ids.CREATOR_ALL_ACL, CreateMode.EPHEMERAL_SEQUENTIAL);
		    	}
		    	
	        	System.out.println("------ load zookeeper config ------");
	        }else{
				System.out.println("------ load local config ------");
			}
	      }
	      catch (FileNotFoundException ex)
	      {
	        // A missing file aborts startup; any other failure is only printed, and initLogging
	        // still runs on the local file.
	        throw new IllegalArgumentException("Invalid 'log4jConfigLocation' parameter: " + ex.getMessage());
	      }
	      catch(Exception e){
	    	  System.out.println("------ load zookeeper config failed ------"+",Error Message:"+e.getMessage());
	    	  System.out.println("------ load local config ------");
	      }
	      
	      Log4jWebConfigurer.initLogging(servletContext);
	    }
	  }
	  
	/**
	 * Runs for any event on the watched node: it re-reads the node's data, arming a new watch, and
	 * rewrites the local file. If the read fails, for example because the node was deleted, the
	 * error is printed and no further watch is set.
	 */
	private void log4jprocess(WatchedEvent event) {
		try {
			byte[] data =  zk.getData(event.getPath(), new Watcher(){
				public void process(WatchedEvent event) {
					IOPLog4jConfigListener.this.log4jprocess(event);
				}
			}, null);
			writeFile(data);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	/**
	 * Truncates the file at location and writes all bytes; write errors are printed, not thrown;
	 * only failing to resolve location throws.
	 */
	private void writeFile(byte[] data) throws FileNotFoundException {
		FileOutputStream fos = null;
		File file = ResourceUtils.getFile(location);
		try {
			fos = new FileOutputStream(file);
			fos.write(data);
			fos.flush();
		} catch (Exception e) {	
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
