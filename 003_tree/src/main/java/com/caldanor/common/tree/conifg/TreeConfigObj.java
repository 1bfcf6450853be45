/*
 * Holds a version string and a list of tree settings; trees are appended with addTree and found
 * again by name.
 */
package com.caldanor.common.tree.conifg;

import java.util.ArrayList;
import java.util.List;

public class TreeConfigObj {
	private String version;
	private List<TreeObj> trees = new ArrayList<TreeObj>();

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public List<TreeObj> getTrees() {
		return trees;
	}

	public void setTrees(List<TreeObj> trees) {
		this.trees = trees;
	}
	
	public void addTree(TreeObj tree){
		trees.add(tree);
	}
	public TreeObj getTreeByName(String name){
		for(int i=0;i<trees.size();i++){
			TreeObj tree = trees.get(i);
			// Case-insensitive; the first match in list order wins, later trees with the same name
			// are never reached, and null comes back if none match.
			if(name.equalsIgnoreCase(tree.getName())){
				return tree;
			}
		}
		return null;
	}
	
}
