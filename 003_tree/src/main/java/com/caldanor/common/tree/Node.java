/*
 * Tree node holding string fields k, v, m, u and i, a child list, and a link to its parent, which
 * addCh sets as it appends. getFullKey and getFullValue walk up through parent, joining each
 * ancestor's m with its k or v. toXml recurses down the children to nest one element per node.
 * setShowLeafCount pushes its flag down the same way, so getV can append each subtree's leaf
 * count.
 */
package com.caldanor.common.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Node implements Comparable<Node>,Serializable{
	private String k;
	private String v;
	private int l;
	private String m="";
	private String u="";
	private String i="";
	private List<Node> ch=new ArrayList<Node>();
	private boolean showLeafCount=false;
	private boolean leaf=false;
	private Node parent=null;
	
	public boolean isLeaf() {
		return leaf;
	}
	public void setLeaf(boolean leaf) {
		this.leaf = leaf;
	}
	public String getK() {
		return k;
	}
	public void setK(String k) {
		this.k = k;
	}
	public String getV() {
		// With the flag on and at least one child, v gets the leaf count of the subtree appended;
		// e.g. v "Sales" over three leaves returns "Sales[3]", and toXml prints this form.
		if(ch!=null && ch.size()>0 && this.showLeafCount)
			return v+"["+this.getLeafCount()+"]";
		return v;
	}
	private int getLeafCount(){
		// A node marked leaf counts as 1 whatever lies below it; an unmarked node with no children
		// counts 0.
		if(this.leaf)
			return 1;
		int count=0;
		for(int i=0;i<ch.size();i++){
			count+=ch.get(i).getLeafCount();
		}
		return count;
	}
	public void setV(String v) {
		this.v = v;
	}
	public String toXml(){
		StringBuffer sb=new StringBuffer();
		sb.append( "<node k=\""
+ escape(k)
+ "\" v=\""
+ escape(this.getV())
+ "\" level=\""
+ l
+"\"  mark=\""
+escape(m)
+"\"  icon=\""
+escape(this.i)
+"\" fullKey=\""
+escape(this.getFullKey())
+"\">");
		for(int i=0;i<ch.size();i++){
			Node subNode=ch.get(i);
			sb.append(subNode.toXml());
		}
		sb.append("</node>\n");
		return sb.toString();
	}
	/**
	 * Escapes the characters that cannot stand as they are in a double-quoted XML attribute; null
	 * prints as "null", as before.
	 */
	private static String escape(String value){
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	public int compareTo(Node another) {
		// Orders by v alone and case-sensitively, so nodes with different k but equal v compare as
		// 0.
		return this.v.compareTo(another.v);
	}
	public int getL() {
		return l;
	}
	public void setL(int l) {
		this.l = l;
	}
	public String getM() {
		return m;
	}
	public void setM(String m) {
		this.m = m;
	}
	public String getU() {
		return u;
	}
	public void setU(String u) {
		this.u = u;
	}
	public String getI() {
		return i;
	}
	public void setI(String i) {
		this.i = i;
	}
	public List<Node> getCh() {
		return ch;
	}
	public void setCh(List<Node> ch) {
		this.ch = ch;
	}
	
	public Node getParent() {
		return parent;
	}
	public void setParent(Node parent) {
		this.parent = parent;
	}
	public boolean isShowLeafCount() {
		return showLeafCount;
	}
	public void setShowLeafCount(boolean showLeafCount) {
		this.showLeafCount = showLeafCount;
		// Only children present now get the flag; nodes attached later keep their own value.
		for(int i=0;i<ch.size();i++){
			ch.get(i).setShowLeafCount(showLeafCount);
		}
	}
	public Node addCh(Node node){
		node.setParent(this);
		this.ch.add(node);
		return node;
	}
	public Node addChForOneTableTree(Node node){
		// Scans children from the last one back for a case-insensitive k match and returns that
		// child instead of adding the new node, so repeated keys merge into one branch; a node
		// whose k is null is always appended.
		for(int i=ch.size()-1;i>=0;i--){
			if(node.k!=null && node.k.equalsIgnoreCase(ch.get(i).k)){
				return ch.get(i);
			}
		}
		return addCh(node);
	}
	
	public String getFullKey(){
		// Example: a root with m "dept", k "10" over a child with m "emp", k "7" gives
		// "dept=10,emp=7" for the child.
		String part=m+"="+k;
		if(parent!=null){
			return parent.getFullKey()+","+part;//父级的加上自己的
		}
		else{
			return part;
		}
		
	}
	
	public String getFullValue(){
		String part=m+"="+v;
		if(parent!=null){
			return parent.getFullValue()+","+part;//父级的加上自己的
		}
		else{
			return part;
		}
	}
	public List<Node> getChildrenNestedByNodeFullKey(String fullKey){
		return getChildrenNestedByNodeFullKey(this,fullKey);
	}
	private List<Node> getChildrenNestedByNodeFullKey(Node node,String fullKey){
		// Depth-first: the first node whose full key matches, ignoring case, returns its live
		// child list; a match with no children yields an empty list, so the search goes on to
		// later siblings, and no match returns a new empty list.
		List<Node> result=new ArrayList<Node>();
		if(node.getFullKey().equalsIgnoreCase(fullKey)){//找到了
			return node.getCh();
		}
		else{
			for(int i=0;i<node.getCh().size();i++){
				result=getChildrenNestedByNodeFullKey(node.getCh().get(i),fullKey);
				if(result!=null && result.size()>0)
					return result;
			}
		}
		return result;
	}
}
