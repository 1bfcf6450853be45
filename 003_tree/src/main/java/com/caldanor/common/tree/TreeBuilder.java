/*
 * Builds Node trees from database rows described by the tree.xml configuration on the classpath,
 * through one lazily created shared instance. buildTree takes a TreeObj and opens a connection. It
 * then either fills the configured root level by level, running one prepared query per level and
 * recursing on each row's key (buildSubTree), or, for a one-table tree, runs a single query and
 * merges each row's column path into the tree (buildSubTreeFromOneTable). Finished roots are kept
 * in a static cache keyed by TreeObj. The daemon WatchDog thread empties that cache every
 * cacheInterval seconds, and clearTreeCache empties it on demand.
 */
package com.caldanor.common.tree;

import com.caldanor.common.tree.conifg.SubTreeObj;
import com.caldanor.common.tree.conifg.TreeConfigObj;
import com.caldanor.common.tree.conifg.TreeObj;
import com.caldanor.common.tree.util.DigesterUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class TreeBuilder {
	static TreeBuilder instance=null;
	final static String TREE_CONFIG_FILE="tree.xml";
	/**
	 * Static, so every instance and the WatchDog share it; Hashtable synchronizes each single get,
	 * put and clear.
	 */
	static Map<TreeObj, Node> treeCache=new Hashtable<TreeObj, Node>();
	/**
	 * In seconds: WatchDog multiplies the interval by 1000, so 60*60*24 = 86400 s, one day.
	 */
	public final static long DEFAULT_INTERVAL=60*60*24;
	private long cacheInterval=DEFAULT_INTERVAL;//清空间隔
	Logger log=Logger.getLogger(TreeBuilder.class);
	/**
	 * Every new instance starts its own clearing thread, which loops forever; it is a daemon
	 * thread, so it does not keep the JVM running once the program has ended.
	 */
	private TreeBuilder(){
		WatchDog wd=new WatchDog();
		wd.setDaemon(true);
		wd.start();//启动清除cache的线程
	}
	/**
	 * Synchronized lazy init, so concurrent first calls share one instance and one clearing thread.
	 */
	public static synchronized TreeBuilder getInstance(){
		if(instance==null)
			instance=new TreeBuilder();
		return instance;
	}
	public TreeObj getTreeObjByName(String treeName){
		TreeObj treeObj=null;
		try{
			// The configuration file is parsed anew on every call; any failure is logged and
			// leaves treeObj null, which buildTree turns into a null result.
			TreeConfigObj treeConfig=(TreeConfigObj)DigesterUtil.parseFromURL(TreeConfigObj.class, Thread.currentThread().getContextClassLoader().getResource(TREE_CONFIG_FILE));
			treeObj=treeConfig.getTreeByName(treeName);
		}catch(Exception e){
			log.error(e.getMessage(),e);
		}
		if(treeObj==null){
			log.error("获取"+treeName+"树的配置信息出错,请检查classpath下的"+TREE_CONFIG_FILE);
		}
		return treeObj;
	}
	/**
	 * 生成树
	 * @param treeObj 树的对象
	 * @param dataSource 数据库连接的datasource对象
	 * @return 返回构建好的树根节点; null if treeObj is null or reading the database fails
	 */
	public Node buildTree(TreeObj treeObj,DataSource dataSource,boolean useCache){
		long beginTime=System.currentTimeMillis();
		if(treeObj==null){
			
			log.error("treeObj为null,构造树失败");
			return null;
		}
		Node rootNode=treeObj.getRootNode();
		if(dataSource==null){
			log.error("数据库连接为null,构造树失败");
			// Without a data source the configured root comes back as it is, with no rows from the
			// database.
			return rootNode;
		}
		Connection conn=null;
		try{
			conn=dataSource.getConnection();
			// The cache key is the TreeObj itself, so hits depend on its equals and hashCode. One get,
			// so a clearing in between cannot turn a hit into null.
			Node cachedNode=useCache?treeCache.get(treeObj):null;
			if(cachedNode!=null)//如果使用缓存，并且缓存中有值
			{
				log.info("从缓存中取树:"+treeObj.toString());
				rootNode=cachedNode;
			}
			else{
				// A one-table tree reads all levels in one query; otherwise each level is its own
				// table, queried once per parent row.
				if(treeObj.isOneTableTree()){
					buildSubTreeFromOneTable(conn,rootNode,treeObj);
				}
				else{
					// One prepared statement per level name, reused for every parent row at that
					// level so the SQL is prepared once per level, and closed with its result set
					// when the build ends or fails.
					Map<String,PreparedStatement> map=new HashMap<String,PreparedStatement>();
					try{
						buildSubTree(conn,rootNode,treeObj.getSubTree(),null,map);
					}finally{
						for(PreparedStatement pstmt:map.values())
							pstmt.close();
					}
				}
					
				// Only a freshly built tree is stored; a cache hit is not put back, and a build
				// that threw never reaches here, so failures are not cached.
				if(useCache){
					treeCache.put(treeObj, rootNode);
					log.info("向缓存中放树:"+treeObj.toString());
				}
			}
		}catch(Exception e){
			log.error(e.getMessage(),e);
			// Any exception from connecting or building makes the result null rather than the
			// partly filled root.
			rootNode=null;
		}
		
		finally{
			if(conn!=null)
				try{
				conn.close();//主线程在一次次递归中统一关闭连接
				}catch(Exception e){
					//ignore
				}
		}		
		log.info("构造树"+treeObj.getName()+"耗时"+(System.currentTimeMillis()-beginTime)+"ms");
		return rootNode;
	}
	/**
	 * These overloads differ only in caching: this one and buildTreeUseCache use the cache,
	 * buildTreeNotUseCache always queries, and the name-based ones look up the configuration
	 * first.
	 */
	public Node buildTree(TreeObj treeObj,DataSource dataSource){
		return buildTree(treeObj,dataSource,true);
	}
	public Node buildTree(String treeName,DataSource dataSource,boolean useCache){
		TreeObj tree=getTreeObjByName(treeName);
		return buildTree(tree, dataSource,useCache);
	}
	public Node buildTreeUseCache(String treeName,DataSource dataSource){
		TreeObj tree=getTreeObjByName(treeName);
		return buildTree(tree, dataSource,true);
	}
	public Node buildTreeNotUseCache(String treeName,DataSource dataSource){
		TreeObj tree=getTreeObjByName(treeName);
		return buildTree(tree, dataSource,false);
	}
	private void buildSubTree(Connection conn, Node parentNode, SubTreeObj subTree,String parentId,Map<String,PreparedStatement> map)throws Exception{
		if(subTree==null)
			return;
		String subTreeName=subTree.getName();
		String keyCol=subTree.getKeyCol();
		String valueCol=subTree.getValueCol();
		String iconCol=subTree.getIconCol();
		String urlCol=subTree.getUrlCol();
		String filter=subTree.getFilter();
		String includeKeyValue=subTree.getIncludeKeyValue();
		String exceptKeyValue=subTree.getExceptKeyValue();
		String includeNameValue=subTree.getIncludeNameValue();
		String orderBy=subTree.getOrderBy();
		// With no order-by configured, rows sort by the value column expression.
		if(orderBy==null || "".equals(orderBy))
			orderBy=valueCol;
		PreparedStatement pstmt=null;
		if(map.containsKey(subTreeName)){
			pstmt=map.get(subTreeName);
		}
		else{
			
			StringBuffer sql=new StringBuffer();
			
			String cols=keyCol;
			// Value, icon and url columns are appended only when their text does not already occur
			// in the select list, so a column shared with the key is selected once.
			if(cols.indexOf(valueCol)==-1)
				cols+=", "+valueCol;
			if(!iconCol.equals("") && cols.indexOf(iconCol)==-1 )
			{
				cols+=", "+iconCol;
			}
			if(!urlCol.equals("") && cols.indexOf(urlCol)==-1)
			{
				cols+=", "+urlCol;
			}
			sql.append(" select "+cols+" from ");
			sql.append(subTree.getTable());
			// "1=1" lets every optional condition below begin with " and ".
			sql.append(" where 1=1 ");
			if(filter!=null && !"".equals(filter))
				sql.append(" and "+filter);
			if(includeKeyValue!=null && !"".equals(includeKeyValue))
				sql.append(" and "+keyCol+" in (").append(includeKeyValue).append(") ");
			if(exceptKeyValue!=null && !"".equals(exceptKeyValue))
				sql.append(" and "+keyCol+" not in (").append(exceptKeyValue).append(") ");
			// The placeholder is added only when the first preparation for this level has a parent
			// id; the statement is then cached under the level name and reused for every later
			// parent row.
			if(parentId!=null && !"".equals(parentId))
				sql.append(" and ").append(subTree.getToParentCol()).append("=?");
			if(includeNameValue!=null && !"".equals(includeNameValue)){
				sql.append(" and "+getRealCol(valueCol)+" like '%"+includeNameValue+"%' ");
			}
			if(orderBy==null || "".equals(orderBy))
				orderBy=valueCol;
			if(orderBy!=null && !"".equals(orderBy))
				sql.append(" order by "+orderBy);
			log.info(subTree.getName()+":"+sql);
			pstmt=conn.prepareStatement(sql.toString());
			map.put(subTreeName, pstmt);
		}
		// Each parent row rebinds the single parameter before running the shared statement again.
		if(parentId!=null && !"".equals(parentId))
			pstmt.setString(1, parentId);
		ResultSet rst=pstmt.executeQuery();
		while(rst.next()){
			Node node=new Node();
			if(keyCol!=null && !"".equals(keyCol)){
			 	// Columns are read by alias, e.g. "dept_name as name" is read as "name"; the
			 	// reassignment leaves later rows unchanged because an alias holds no space.
			 	keyCol=getAliasCol(keyCol);
			 	node.setK(rst.getString(keyCol));
			}
			if(valueCol!=null && !"".equals(valueCol)){
				valueCol=getAliasCol(valueCol);
				node.setV(rst.getString(valueCol));
			}
			if(iconCol!=null && !iconCol.equals("")){
				node.setI(rst.getString(iconCol));
			}
			if(urlCol!=null && !urlCol.equals("")){
				node.setU(rst.getString(urlCol));
			}
			node.setM(subTreeName);
			node.setL(parentNode.getL()+1);
			node.setShowLeafCount(subTree.isShowLeafCount());
			// A level with no deeper subtree marks its nodes as leaves, and the recursion below
			// returns at once for them because subTree is null.
			if(subTree.getSubTree()==null)
				node.setLeaf(true);
			// Children load with this row's k as parent id before the node is attached to
			// parentNode.
			buildSubTree(conn,node,subTree.getSubTree(),node.getK(),map);
			parentNode.addCh(node);
		}
		rst.close();
	}
	/**
	 * 单表树的生成
	 * @param conn
	 * @param rootNode
	 * @param tree
	 * @throws Exception
	 */
	private void buildSubTreeFromOneTable(Connection conn, Node rootNode, TreeObj tree)throws Exception {
		if(tree==null)
			return;
		int treeLevel=0;
		List<String> subTreeNames=new ArrayList<String>();
		List<String> keyCols=new ArrayList<String>();
		List<String> valueCols=new ArrayList<String>();
		List<String> iconCols=new ArrayList<String>();
		List<String> urlCols=new ArrayList<String>();
		List<String> marks=new ArrayList<String>();
		String cols="";
		String filter="";
		String orderBy="";
		// Walks the nested levels, collecting per-level column names into parallel lists indexed
		// by depth minus one, and builds one select list, filter and order-by covering all levels.
		for(SubTreeObj subTree=tree.getSubTree();subTree!=null;subTree=subTree.getSubTree()){
			treeLevel++;
			String subTreeName=subTree.getName();
			subTreeNames.add(subTreeName);
			String keyCol=subTree.getKeyCol();
			keyCols.add(keyCol);
			String valueCol=subTree.getValueCol();
			valueCols.add(valueCol);
			String iconCol=subTree.getIconCol();
			iconCols.add(iconCol);
			String urlCol=subTree.getUrlCol();
			urlCols.add(urlCol);
			String markCol=subTree.getName();
			marks.add(markCol);
			String subOrderBy=subTree.getOrderBy();
			
			cols+=","+keyCol;
			if(cols.indexOf(valueCol)==-1)
				cols+=", "+valueCol;
			if(!iconCol.equals("") && cols.indexOf(iconCol)==-1 )
			{
				cols+=", "+iconCol;
			}
			if(!urlCol.equals("") && cols.indexOf(urlCol)==-1)
			{
				cols+=", "+urlCol;
			}
			
			String subFilter=subTree.getFilter();
			String includeKeyValue=subTree.getIncludeKeyValue();
			String exceptKeyValue=subTree.getExceptKeyValue();
			String includeNameValue=subTree.getIncludeNameValue();
			if(subFilter!=null && !"".equals(subFilter))
				filter+=" and "+subFilter;
			if(includeKeyValue!=null && !"".equals(includeKeyValue))
				filter+=" and "+keyCol+" in ("+includeKeyValue+") ";
			if(exceptKeyValue!=null && !"".equals(exceptKeyValue))
				filter+=" and "+keyCol+" not in ("+exceptKeyValue+") ";
			if(includeNameValue!=null && !"".equals(includeNameValue)){
				filter+=" and "+this.getRealCol(valueCol)+" like '%"+includeNameValue+"%' ";
			}
			if(subOrderBy!=null && !"".equals(subOrderBy))
				orderBy+=","+subOrderBy;
			else
				orderBy+=","+valueCol;
		}

		// Each piece was collected with a leading separator that replaceFirst strips; e.g. levels
		// dept_id/dept_name and emp_id/emp_name give "select dept_id, dept_name,emp_id, emp_name
		// from ... order by dept_name,emp_name".
		StringBuffer sql=new StringBuffer();
		sql.append("select ");
		if(cols!=null && !"".equals(cols))
			sql.append(cols.replaceFirst(",", ""));
		sql.append(" from ");
		sql.append(tree.getTableName());
		// The filter always begins with " and ", so removing the first "and" leaves just a
		// condition after where.
		if(filter!=null && !"".equals(filter))
			sql.append(" where "+filter.replaceFirst("and", ""));
		if(orderBy!=null && !"".equals(orderBy))
			sql.append(" order by "+orderBy.replaceFirst(",",""));
		log.info(tree.getName()+":"+sql);
		// nodes is the current path: nodes[0] is the root and nodes[i] the node at depth i for the
		// row being read.
		Node[] nodes=new Node[treeLevel+1];
		nodes[0]=rootNode;
		ResultSet rst= conn.createStatement().executeQuery(sql.toString());
		while(rst.next()){
			for(int i=1;i<nodes.length;i++){
				nodes[i]=new Node();
				int j=i-1;
				if(keyCols.get(j)!=null && !"".equals(keyCols.get(j))){
				 	String keyCol=getAliasCol(keyCols.get(j));
				 	nodes[i].setK(rst.getString(keyCol));
				}
				if(valueCols.get(j)!=null && !"".equals(valueCols.get(j))){
					String valueCol=getAliasCol(valueCols.get(j));
					nodes[i].setV(rst.getString(valueCol));
				}
				
				if(iconCols.get(j)!=null && !"".equalsIgnoreCase(iconCols.get(j))){
					nodes[i].setI(rst.getString(iconCols.get(j)));
				}
				if(urlCols.get(j)!=null && !"".equalsIgnoreCase(urlCols.get(j))){
					nodes[i].setU(rst.getString(urlCols.get(j)));
				}
				nodes[i].setM(marks.get(j));
				// nodes[i] sits at level i, as in buildSubTree where a child is its parent's level
				// plus one.
				nodes[i].setL(i);
				// Unlike buildSubTree, the leaf-count flag here comes from the tree as a whole,
				// not from each level.
				nodes[i].setShowLeafCount(tree.isShowLeafCount());
				if(i==subTreeNames.size())
					nodes[i].setLeaf(true);
				// The path entry becomes the existing sibling when one with the same k is found,
				// so the next depth attaches under the merged node and rows sharing leading keys
				// share branches.
				nodes[i]=nodes[i-1].addChForOneTableTree(nodes[i]);
			}
			
		}
		// Closes the statement and the connection itself; buildTree closes the connection again in
		// its finally block.
		rst.getStatement().close();
		conn.close();
	}
	private String getAliasCol(String colExpression){
		// Text after the last space is taken as the alias: "d.name as dname" gives "dname", while
		// "name" stays "name".
		colExpression=colExpression.trim();
		int lastSpaceIndex=colExpression.lastIndexOf(" ");
		if(lastSpaceIndex>0 )//有空格，alias列名
			colExpression=colExpression.substring(lastSpaceIndex+1,colExpression.length());
		return colExpression;
	}
	private String getRealCol(String colExpression){
		// Drops the alias: "d.name as dname" is cut to "d.name as" and then loses " as", giving
		// "d.name"; used in like conditions, where an alias cannot stand.
		colExpression=colExpression.trim();
		int lastSpaceIndex=colExpression.lastIndexOf(" ");
		if(lastSpaceIndex>0 )//有空格，alias列名
			colExpression=colExpression.substring(0,lastSpaceIndex).replaceAll(" as", "").replaceAll(" AS", "");
		return colExpression;
	}
	/**
	 * 清除缓存
	 */
	public void clearTreeCache(){
		treeCache.clear();
	}
	public long getCacheInterval() {
		return cacheInterval;
	}
	public void setCacheInterval(long cacheInterval) {
		this.cacheInterval = cacheInterval;
	}
	/**
	 * Returns the live static map, so callers see, and can change, what buildTree serves.
	 */
	public Map<TreeObj, Node> getTreeCache() {
		return treeCache;
	}
	class WatchDog extends Thread{
		public void run(){
			// Checks once a second whether cacheInterval seconds have passed since the last
			// clearing; e.g. with 60 the cache empties after at least 60000 ms. Exceptions,
			// interruption included, are swallowed, so the loop ends only with the JVM.
			long startTime=System.currentTimeMillis();
			for(;;){
				try{
					sleep(1000);
					if(System.currentTimeMillis()-startTime>=1000*cacheInterval){
						log.debug("watch dog clear tree cache");
						clearTreeCache();
						startTime=System.currentTimeMillis();
					}
				}catch(Exception e){
					//ignore
				}
			}
		}
	}
}
