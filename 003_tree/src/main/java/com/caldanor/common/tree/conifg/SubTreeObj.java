/*
 * One level in a chain of tree levels, each linked to the next below and the one above. Only the
 * top level stores the owning BaseTreeObj, and lower levels reach it by walking their parent links
 * upward. Lookups by name walk the chain downward.
 */
package com.caldanor.common.tree.conifg;

public class SubTreeObj extends BaseSubTreeObj {

	private BaseTreeObj baseTreeObj;
	
	protected SubTreeObj parentTree;
	protected SubTreeObj subTree;
	
	public void setSubTree(SubTreeObj subTree) {
		this.subTree = subTree;
		// A null argument just cuts off the levels below; the back-link is set only for a real
		// child.
		if(null!=this.subTree){
			this.subTree.setParentTree(this);
		}
		
	}


	public SubTreeObj getParentTree() {
		return parentTree;
	}

	public void setParentTree(SubTreeObj parentTree) {
		this.parentTree = parentTree;
	}

	public SubTreeObj getSubTree() {
		return subTree;
	}
	
	public SubTreeObj getSubTreeNestedByName(String name){
		// Case-insensitive, and checks this level before descending; the name must not be null.
		if(name.equalsIgnoreCase(this.name)){
			return this;
		}else if(subTree!=null){
			return subTree.getSubTreeNestedByName(name);
		}
		return null;
	}

	
	public boolean isShowLeafCount(){
		// Works only once the chain's top level has been attached through BaseTreeObj.setSubTree.
		return getBaseTreeObj().isShowLeafCount();
	}

	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append(super.toString());
		if(subTree!=null){
			sb.append("\n,subTree:").append(subTree.toString());
		}
		return sb.toString();
	}

	public BaseTreeObj getBaseTreeObj() {
		// Lower levels never have baseTreeObj set directly, so the lookup climbs to the top level,
		// whose copy BaseTreeObj.setSubTree filled in.
		if(this.parentTree!=null){
			return this.parentTree.getBaseTreeObj();
		}
		return baseTreeObj;
	}

	public void setBaseTreeObj(BaseTreeObj baseTreeObj) {
		this.baseTreeObj = baseTreeObj;
	}



	
}
