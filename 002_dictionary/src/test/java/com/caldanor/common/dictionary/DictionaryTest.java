/*
 * Exercises Dictionary and the dictionary DigesterUtil against an in-memory H2 database filled
 * once for all tests: finding configured dictionaries, reloading the configuration, item lists
 * from fixed values and from tables, cascading lists, and the value cache and how it is cleared.
 */
package com.caldanor.common.dictionary;

import static org.junit.Assert.assertEquals;

import com.caldanor.common.dictionary.config.DictConfig;
import com.caldanor.common.dictionary.pojo.DictItem;
import com.caldanor.common.dictionary.util.DigesterUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.List;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.BeforeClass;
import org.junit.Test;

public class DictionaryTest {

	private static JdbcDataSource ds = new JdbcDataSource();
	private Dictionary dictionary = new Dictionary();

	@BeforeClass
	public static void createTables() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after this connection closes,
		// so later connections still see the tables.
		ds.setURL("jdbc:h2:mem:dict;DB_CLOSE_DELAY=-1");
		try (Connection conn = ds.getConnection()) {
			// Rows go in out of key order, so the expected lists show the dictionary sorts them by
			// code; province 44 never appears in them.
			conn.createStatement().execute("create table t_province(code varchar(10), title varchar(50), enabled int);"
					+ "insert into t_province values('31','Shanghai',1),('11','Beijing',1),('44','Guangdong',0);"
					+ "create table t_city(code varchar(10), name varchar(50), province_code varchar(10));"
					+ "insert into t_city values('1102','Xicheng','11'),('1101','Dongcheng','11'),('3101','Huangpu','31')");
		}
	}

	private static String text(List<DictItem> items) {
		StringBuilder sb = new StringBuilder();
		for (DictItem item : items) {
			sb.append(item.getKV()).append(';');
		}
		return sb.toString();
	}

	@Test
	public void findsDictionariesByNameShowNameAndTable() throws Exception {
		assertEquals(3, dictionary.getAllDictionaries().size());
		assertEquals("gender", dictionary.getDictByName("GENDER").getDictName());
		assertEquals("gender", dictionary.getDictByName("Sex").getDictName());
		assertEquals("city", dictionary.getDictByTablename("T_CITY").getDictName());

		// The space in the directory name makes the resource URL percent-encoded, so loading must
		// still find the file through that URL.
		File dir = new File(Files.createTempDirectory("dict").toFile(), "my conf");
		dir.mkdir();
		Files.copy(getClass().getResourceAsStream("/DictConfig.xml"), new File(dir, "DictConfig.xml").toPath());
		Field config = Dictionary.class.getDeclaredField("dictConfig");
		config.setAccessible(true);
		Object loaded = config.get(null);
		Thread thread = Thread.currentThread();
		ClassLoader loader = thread.getContextClassLoader();
		// A parent of null hides the test classpath, so the configuration can only come from the
		// copy; clearing the static field forces the new Dictionary to load it again.
		thread.setContextClassLoader(new URLClassLoader(new URL[] { dir.toURI().toURL() }, null));
		try {
			config.set(null, null);
			assertEquals(3, new Dictionary().getAllDictionaries().size());
		} finally {
			// Puts the loaded configuration back so the other tests see it unchanged.
			config.set(null, loaded);
			thread.setContextClassLoader(loader);
		}
	}

	@Test
	public void listsItemsFromValuesAndFromTable() {
		// Passing true puts an extra entry before the configured values.
		assertEquals("--全部--;M - Male;F - Female;", text(dictionary.getDictItemsByDictName("gender", true, ds)));
		assertEquals("11 - Beijing;31 - Shanghai;", text(dictionary.getDictItemsByDictName("province", false, ds)));
		// The extra argument is an SQL condition that narrows the table rows.
		assertEquals("31 - Shanghai;", text(dictionary.getDictItemsByDictName("province", false, ds, "code<>'11'")));
	}

	@Test
	public void listsCascadingItemsForOneOrManyKeys() {
		assertEquals("1101 - Dongcheng;1102 - Xicheng;", text(dictionary.getDictItemsFromTo("province", "city", "11", false, ds)));
		// The multi: prefix takes a comma-separated key list and joins the results: two Beijing
		// cities plus one Shanghai city give 3.
		assertEquals(3, dictionary.getDictItemsFromTo("province", "city", "multi:11,31", false, ds).size());
	}

	@Test
	public void cachesValuesUntilCleared() {
		assertEquals("Dongcheng", dictionary.getDictValueByDictKeyFromDb("city", "1101", ds));
		// An unknown key comes back as itself and a blank key as an empty string.
		assertEquals("9999", dictionary.getDictValueByDictKeyFromDb("city", "9999", ds));
		assertEquals("", dictionary.getDictValueByDictKeyFromDb("city", " ", ds));
		// Key 1102 was never asked for, yet the cache answers, so one database lookup fills the
		// cache with more than the requested key.
		assertEquals("Xicheng", dictionary.getDictValueByDictKeyFromCache("city", "1102"));
		dictionary.clearCache("city");
		// After clearing, the cache answers with an empty string rather than the key.
		assertEquals("", dictionary.getDictValueByDictKeyFromCache("city", "1102"));
		dictionary.getDictValueByDictKeyFromDb("city", "1101", ds);
		dictionary.clearCacheByTablename("t_city");
		assertEquals("", dictionary.getDictValueByDictKeyFromCache("city", "1102"));
		dictionary.getDictValueByDictKeyFromDb("city", "1101", ds);
		dictionary.clearCache();
		assertEquals("", dictionary.getDictValueByDictKeyFromCache("city", "1102"));
	}

	@Test
	public void parsesConfigurationNamedAfterItsClass() throws Exception {
		DictConfig config = (DictConfig) DigesterUtil.parseByClzz(DictConfig.class);
		assertEquals("city", config.getDictRelation("province", "city").getToDict());
	}
}
