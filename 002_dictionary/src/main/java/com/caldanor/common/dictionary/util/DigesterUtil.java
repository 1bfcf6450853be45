package com.caldanor.common.dictionary.util;

import com.caldanor.common.dictionary.pojo.Dict;
import com.caldanor.common.dictionary.pojo.DictRelation;

import java.io.File;

import org.apache.commons.digester.Digester;

/**
 * Reads a dictionary configuration: the root dictConfig into the given class, each dict into a
 * Dict (addDict) and each dictRelation into a DictRelation (addDictRelation), attributes as
 * properties.
 */
public class DigesterUtil {

	/**
	 * filePath is a file system path, not a classpath name; a missing file makes parse throw.
	 */
	public static Object parseFromXmlFile(Class clazz, String filePath) throws Exception {
		return createDigester(clazz).parse(new File(filePath));
	}

	/**
	 * Reads the classpath resource named after the class, e.g. DictConfig.class gives DictConfig.xml.
	 */
	public static Object parseByClzz(Class clazz) throws Exception {
		// The leading slash looks the name up at the classpath root, not in the class's package.
		return createDigester(clazz).parse(clazz.getResource("/" + clazz.getSimpleName() + ".xml"));
	}

	private static Digester createDigester(Class clazz) {
		Digester digester = new Digester();
		digester.setValidating(false);
		digester.addObjectCreate("dictConfig", clazz);
		digester.addSetProperties("dictConfig");
		digester.addObjectCreate("dictConfig/dict", Dict.class);
		digester.addSetProperties("dictConfig/dict");
		// SetNext fires at the element's end, so each Dict reaches addDict with its attributes
		// already set.
		digester.addSetNext("dictConfig/dict", "addDict");
		digester.addObjectCreate("dictConfig/dictRelation", DictRelation.class);
		digester.addSetProperties("dictConfig/dictRelation");
		digester.addSetNext("dictConfig/dictRelation", "addDictRelation");
		return digester;
	}
}
