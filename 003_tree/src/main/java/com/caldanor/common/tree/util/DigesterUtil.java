package com.caldanor.common.tree.util;

import com.caldanor.common.tree.conifg.SubTreeObj;
import com.caldanor.common.tree.conifg.TreeObj;

import java.net.URL;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.digester.Digester;
import org.apache.commons.digester.Rule;
import org.xml.sax.Attributes;

/**
 * Reads a tree configuration: the root treeConfig into the given class, each tree into a TreeObj
 * (addTree) and each subTree, at any depth, into a SubTreeObj handed to its parent's setSubTree;
 * attributes as properties.
 */
public class DigesterUtil {

	public static Object parseFromURL(Class clazz, URL url) throws Exception {
		// Sets one attribute at a time: the populate of addSetProperties prints the bean at debug
		// level, and a TreeObj cannot be printed before its subTree is set.
		Rule setProperties = new Rule() {
			// Peeks the object the matching ObjectCreate just pushed, so this rule must be added
			// after it for the same pattern.
			public void begin(String namespace, String name, Attributes attributes) throws Exception {
				for (int i = 0; i < attributes.getLength(); i++) {
					BeanUtils.setProperty(getDigester().peek(), attributes.getQName(i), attributes.getValue(i));
				}
			}
		};
		Digester digester = new Digester();
		digester.setValidating(false);
		// The root object stays on the stack and is what parse returns.
		digester.addObjectCreate("treeConfig", clazz);
		digester.addRule("treeConfig", setProperties);
		digester.addObjectCreate("treeConfig/tree", TreeObj.class);
		digester.addRule("treeConfig/tree", setProperties);
		digester.addSetNext("treeConfig/tree", "addTree");
		// The wildcard matches subTree at any depth; each is handed to the object just below it, a
		// TreeObj or an outer SubTreeObj.
		digester.addObjectCreate("*/subTree", SubTreeObj.class);
		digester.addRule("*/subTree", setProperties);
		digester.addSetNext("*/subTree", "setSubTree");
		return digester.parse(url);
	}
}
