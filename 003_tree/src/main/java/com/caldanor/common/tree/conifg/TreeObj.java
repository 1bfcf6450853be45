/*
 * Adds name-based editing of the level chain to the tree settings: each setter finds the level by
 * name and changes one field, doing nothing when no level matches. Equality and hashing both go
 * through the text form, so they follow whatever toString prints.
 */
package com.caldanor.common.tree.conifg;

import com.caldanor.common.tree.Node;

public class TreeObj extends BaseTreeObj{
	
	
	
	public SubTreeObj getSubTreeNestedByName(String subTreeName){
		// Requires a subtree to be set; the search starts at the first level.
		return subTree.getSubTreeNestedByName(subTreeName);
	}
	
	public void setSubTreeFilterNested(String subTreeName,String filter){
		// An unknown level name is ignored silently instead of raising an error.
		SubTreeObj subTreeObj = this.getSubTreeNestedByName(subTreeName);
		if(subTreeObj!=null){
			subTreeObj.setFilter(filter);
		}
	}
	
	public void setSubTreeIncludeKeyValueNested(String subTreeName,String includeKeyValue){
		SubTreeObj subTreeObj = this.getSubTreeNestedByName(subTreeName);
		if(subTreeObj!=null){
			subTreeObj.setIncludeKeyValue(includeKeyValue);
		}
	}
	
	public void setSubTreeExceptKeyValueNested(String subTreeName,String exceptKeyValue){
		SubTreeObj subTreeObj = this.getSubTreeNestedByName(subTreeName);
		if(subTreeObj!=null){
			subTreeObj.setExceptKeyValue(exceptKeyValue);
		}
	}
	
	public void setSubTreeIncludeNameValueNested(String subTreeName,String includeNameValue){
		SubTreeObj subTreeObj = this.getSubTreeNestedByName(subTreeName);
		if(subTreeObj!=null){
			subTreeObj.setIncludeNameValue(includeNameValue);
		}
	}
	
	
	/**
	 * 带根节点树根节点
	 */
	public Node getRootNode(){
		// Returns a new Node on each call, filled from fixed values and this tree's showName and
		// name.
		Node rootNode = new Node();
		rootNode.setL(0);
		rootNode.setK("");
		rootNode.setV(showName);
		rootNode.setM(name);
		return rootNode;
	}
	
	public boolean equals(Object obj) {
		if(!(obj instanceof TreeObj)){
			return false;
		}
		TreeObj other = (TreeObj) obj;
		// Compares printed text, so fields left out of toString (urlCol, tableName,
		// isOneTableTree, showLeafCount) do not affect equality.
		return this.toString().equals(other.toString());
	}

	
	public int hashCode(){
		// The hash follows the printed fields, so it changes when a filter or key list is set;
		// change these only while the object is not a key in a hash collection.
		return this.toString().hashCode();
	}
	
	
	public void onlyToSubTree(String subTreeName){
		SubTreeObj subtree = this.getSubTreeNestedByName(subTreeName);
		if(subtree!=null){
			// Drops every level below the named one, so the tree ends at that level.
			subtree.setSubTree(null);
		}
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("name = "+name+",showName = "+showName+"\n");
		// Throws if no subtree has been set.
		sb.append(subTree.toString());
		return sb.toString();
	}


}
