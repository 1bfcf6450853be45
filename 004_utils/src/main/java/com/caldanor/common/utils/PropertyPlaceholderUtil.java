/*
 * Spring placeholder configurer whose loadProperties reads each resource like the base class. When
 * ZooKeeper is reachable and the resource defines app.conf, it also writes each of that resource's
 * keys to ZooKeeper, or takes the stored value instead. Keys starting with "global." go under
 * rootPath/common; the others go under rootPath/apps/<app.conf>. No watches are set, so values are
 * fixed once placeholders are resolved. The setters override the base class's and keep their
 * values in this class's fields, which this loadProperties reads.
 */
package com.caldanor.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Properties;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.core.io.Resource;
import org.springframework.util.DefaultPropertiesPersister;
import org.springframework.util.PropertiesPersister;

/**
 * Spring properties配置文件载入工具
 */
public class PropertyPlaceholderUtil extends PropertyPlaceholderConfigurer {
	
	/**
	 * Overwritten from ZooKeeperUtil on each load.
	 */
	private  String rootPath = "IOPCluster";
	private PropertiesPersister propertiesPersister = new DefaultPropertiesPersister();
	
	/**
	 * When true, an IOException for one resource is logged and the loop goes on with the next.
	 */
	private boolean ignoreResourceNotFound = false;

	private String fileEncoding;


	private Resource[] locations;
	
	public void setLocation(Resource location) {
		this.locations = new Resource[] {location};
	}

	public void setLocations(Resource[] locations) {
		this.locations = locations;
	}

	/**
	 * Null restores the default persister.
	 */
	public void setPropertiesPersister(PropertiesPersister propertiesPersister) {
		this.propertiesPersister =
				(propertiesPersister != null ? propertiesPersister : new DefaultPropertiesPersister());
	}

	public void setFileEncoding(String encoding) {
		this.fileEncoding = encoding;
	}

	public void setIgnoreResourceNotFound(boolean ignoreResourceNotFound) {
		this.ignoreResourceNotFound = ignoreResourceNotFound;
	}

	/**
	 * props accumulates across locations, so a later resource overwrites an earlier one's keys.
	 */
	@Override
	protected void loadProperties(Properties props) throws IOException {
		String appconf = null;
		ZooKeeper zk = ZooKeeperUtil.getZookeeper();
		rootPath = ZooKeeperUtil.getRootPath();
		// Nodes hold the file's own bytes: values read with fileEncoding go back into it, values
		// read as ISO-8859-1 (Spring's default) give back the bytes they were read from.
		String encoding = this.fileEncoding != null ? this.fileEncoding : "iso-8859-1";
		if (locations != null) {
			for (int i = 0; i < locations.length; i++) {
				Resource location = locations[i];

				if (logger.isInfoEnabled()) {
					logger.info("Loading properties file from " + location);
				}

				InputStream is = null;
				try {
					is = location.getInputStream();
					
					// XML resources go through the persister's XML loader; fileEncoding does not
					// apply to them.
					if (location.getFilename().endsWith(".xml")) {
						this.propertiesPersister.loadFromXml(props, is);
					}
					else {
						if (this.fileEncoding != null) {
							this.propertiesPersister.load(props, new InputStreamReader(is, this.fileEncoding));
						}
						else {
							this.propertiesPersister.load(props, is);
						}	
					}
						
						// The resource is read a second time into p, with Properties' own parsing,
						// only to get app.conf and this resource's own key set; values still come
						// from props.
						Properties p = new Properties();
			            //load到zookeeper
			            is.close();
			            is = location.getInputStream();
			            p.load(is);
			            appconf = p.getProperty("app.conf");
			            
			            if(zk != null && appconf != null){
				            try{        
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
				            	Iterator it = p.keySet().iterator();
				            	
				            	//创建appname节点
				            	String[] args = appconf.split("/");
				        		// E.g. app.conf "shop/web" gives rootPath/apps/shop, then
				        		// rootPath/apps/shop/web.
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
				            		String tempkey = (String)it.next();
				            		//app.conf,app.conf.comp,global.beanDepRel
					    			String path=appconfpath+"/"+tempkey;
					    			// Only the "global." prefix marks a common key here; there is
					    			// no extra key list.
					    			boolean iscommon=tempkey.startsWith("global.");
					    			if(iscommon){
					    				path=commonconfpath+"/"+tempkey;
					    			}
									
									if(zk.exists(path, false)==null){
										// The value comes from props, decoded with fileEncoding if
										// set, and is stored in the same encoding.
										zk.create(path, props.getProperty(tempkey).getBytes(encoding), ZooDefs.Ids.CREATOR_ALL_ACL, CreateMode.PERSISTENT);
									}else{
										// false: nothing is watched, so later node changes don't
										// reach this configurer.
										byte[] data = zk.getData(path, false, null);	
										String val = new String(data,encoding);
										
										if(iscommon){
											String propval = props.getProperty(tempkey);
		    								if(!val.equals(propval)){
		    									StringBuffer sbuf = new StringBuffer();
		    									sbuf.append("------ Warning(SrpingConfig):");
		    									sbuf.append(path);
		    									sbuf.append(" already exists,but value is not the same, in zookeeper the value is ");
		    									sbuf.append(val);
		    									sbuf.append(",in properties the value is ");
		    									sbuf.append(propval);
		    									sbuf.append(" ------");
		    									System.out.println(sbuf.toString());
		    								}
										}
										// The stored value wins for common and app keys alike.
										props.setProperty(tempkey, val);
									}
					    		}
				            	
				            	System.out.println("------ load zookeeper config ------");
				            }catch(Exception ex){
				            	System.out.println("------ load zookeeper config failed ------"+",Error Message:"+ex.getMessage());
				            	// Closes the shared client through ZooKeeperUtil, so the next
				            	// caller gets a new session; later locations load locally.
				            	ZooKeeperUtil.closeZookeeper();
				            	// With zk null, later resources in this loop skip ZooKeeper.
				            	zk = null;
				            	System.out.println("------ load local config ------");
				            }  
			            }else{
			    			System.out.println("------ load local config ------");
			    		}
			            appconf = null;
				} catch (IOException ex) {
					if (this.ignoreResourceNotFound) {
						if (logger.isWarnEnabled()) {
							logger.warn("Could not load properties from " + location + ": " + ex.getMessage());
						}
					}
					else {
						// Rethrown after the finally block closes the stream.
						throw ex;
					}
				} finally {
					if (is != null) {
						is.close();
					}
				}
			}
		 }
	   }
}
