/*
 * Top-level settings of one tree: its name, display name, table name, flags, and the first
 * SubTreeObj level. Setting the subtree also points that level back at this object, which is how
 * every level later reaches the leaf-count flag.
 */
package com.caldanor.common.tree.conifg;

public class BaseTreeObj {
	protected String name = "";
	protected String showName = "";
	protected SubTreeObj subTree;
	protected boolean isOneTableTree = false;
	protected String tableName = "";
	/**
	 * Read by every level through SubTreeObj.isShowLeafCount.
	 */
	protected boolean showLeafCount = false;//下层叶子节点数目显示

	public boolean isShowLeafCount() {
		return showLeafCount;
	}

	public void setShowLeafCount(boolean showLeafCount) {
		this.showLeafCount = showLeafCount;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getShowName() {
		return showName;
	}

	public void setShowName(String showName) {
		this.showName = showName;
	}

	public SubTreeObj getSubTree() {
		return subTree;
	}

	/**
	 * The argument must not be null, because the back-link is set on it at once.
	 */
	public void setSubTree(SubTreeObj subTree) {
		this.subTree = subTree;
		this.subTree.setBaseTreeObj(this);
	}

	public boolean isOneTableTree() {
		return isOneTableTree;
	}

	public void setOneTableTree(boolean isOneTableTree) {
		this.isOneTableTree = isOneTableTree;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

}
