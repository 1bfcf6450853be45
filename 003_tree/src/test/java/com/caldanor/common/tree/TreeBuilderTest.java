/*
 * Exercises TreeBuilder against an in-memory H2 database: reading the tree configuration, building
 * trees across linked tables and from one table, narrowing levels by keys, names and SQL filters,
 * stopping at a level, the cache of built trees with its watchdog thread, and node lookup and XML
 * output.
 */
package com.caldanor.common.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.caldanor.common.tree.conifg.TreeObj;

import java.sql.Connection;
import java.util.List;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.BeforeClass;
import org.junit.Test;

public class TreeBuilderTest {

	private static JdbcDataSource ds = new JdbcDataSource();
	private TreeBuilder builder = TreeBuilder.getInstance();

	@BeforeClass
	public static void createTables() throws Exception {
		ds.setURL("jdbc:h2:mem:tree;DB_CLOSE_DELAY=-1");
		try (Connection conn = ds.getConnection()) {
			// Cyan has no departments, and t_area repeats Beijing on two rows, so the one-table
			// tree has to merge them.
			conn.createStatement().execute("create table t_company(id int, name varchar(50));"
					+ "insert into t_company values(2,'Bolt'),(1,'Acme'),(3,'Cyan');"
					+ "create table t_dept(id int, name varchar(50), company_id int);"
					+ "insert into t_dept values(11,'Sales',1),(12,'Build',1),(13,'Legal',1),(21,'Ops',2);"
					+ "create table t_area(province_code varchar(10), province_name varchar(50), city_code varchar(10), city_name varchar(50));"
					+ "insert into t_area values('31','Shanghai','3101','Huangpu'),('11','Beijing','1101','Dongcheng'),('11','Beijing','1102','Xicheng')");
		}
	}

	/**
	 * A trailing dot marks a leaf, which lets the expected strings tell leaves from branches.
	 */
	private static String values(List<Node> nodes) {
		StringBuilder sb = new StringBuilder();
		for (Node node : nodes) {
			sb.append(node.getV()).append(node.isLeaf() ? "." : "").append(';');
		}
		return sb.toString();
	}

	@Test
	public void readsConfiguredLevels() {
		TreeObj tree = builder.getTreeObjByName("org");
		// The configuration nests its levels as org, then company, then dept; a name that is not
		// configured gives null.
		assertEquals("dept", tree.getSubTree().getSubTree().getName());
		assertEquals("company_id", tree.getSubTreeNestedByName("dept").getToParentCol());
		assertNull(builder.getTreeObjByName("none"));
	}

	@Test
	public void buildsMultiTableTreeWithLeafCounts() {
		Node root = builder.buildTreeNotUseCache("org", ds);
		assertEquals("Organisation", root.getV());
		// A branch's value carries its child count in brackets; Cyan, with no departments, shows
		// neither a count nor a leaf dot.
		assertEquals("Acme[3];Bolt[1];Cyan;", values(root.getCh()));
		assertEquals("Build.;Legal.;Sales.;", values(root.getCh().get(0).getCh()));
	}

	@Test
	public void narrowsEachLevel() {
		TreeObj tree = builder.getTreeObjByName("org");
		// Worked through: companies 1,2 minus 2 leave Acme; the filter drops Sales (id 11); of
		// Build and Legal only Build contains ui, so Acme shows [1].
		tree.setSubTreeIncludeKeyValueNested("company", "1,2");
		tree.setSubTreeExceptKeyValueNested("company", "2");
		tree.setSubTreeFilterNested("dept", "id<>11");
		tree.setSubTreeIncludeNameValueNested("dept", "ui");
		Node root = builder.buildTree(tree, ds, false);
		assertEquals("Acme[1];", values(root.getCh()));
		assertEquals("Build.;", values(root.getCh().get(0).getCh()));
	}

	@Test
	public void onlyToSubTreeBuildsOneLevel() {
		TreeObj tree = builder.getTreeObjByName("org");
		// Cut off at company, every company becomes a leaf, Cyan included.
		tree.onlyToSubTree("company");
		assertEquals("Acme.;Bolt.;Cyan.;", values(builder.buildTree(tree, ds, false).getCh()));
	}

	@Test
	public void mergesOneTableRowsIntoBranches() {
		Node root = builder.buildTreeNotUseCache("area", ds);
		assertEquals("Beijing;Shanghai;", values(root.getCh()));
		Node beijing = root.getCh().get(0);
		assertEquals("Dongcheng.;Xicheng.;", values(beijing.getCh()));
		// Levels count from the root at 0, so provinces are at level 1 and cities at level 2.
		assertEquals(1, beijing.getL());
		assertEquals(2, beijing.getCh().get(0).getL());
	}

	@Test
	public void cachesEqualConfigurationsUntilCleared() throws Exception {
		builder.clearTreeCache();
		Node root = builder.buildTreeUseCache("org", ds);
		// A configuration equal to the cached one returns the very same root, while the narrowed
		// one is built anew.
		assertSame(root, builder.buildTree(builder.getTreeObjByName("org"), ds));
		TreeObj narrowed = builder.getTreeObjByName("org");
		narrowed.setSubTreeIncludeNameValueNested("dept", "ui");
		assertNotSame(root, builder.buildTree(narrowed, ds));
		builder.clearTreeCache();
		assertTrue(builder.getTreeCache().isEmpty());
		// Exactly one WatchDog thread must be running, and as a daemon.
		int daemonDogs = 0;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof TreeBuilder.WatchDog && thread.isDaemon()) {
				daemonDogs++;
			}
		}
		assertEquals(1, daemonDogs);
		builder.buildTreeUseCache("org", ds);
		// A small interval lets the watchdog empty the cache; the loop gives it up to 50 times 100
		// ms before asserting.
		builder.setCacheInterval(1);
		try {
			for (int i = 0; i < 50 && !builder.getTreeCache().isEmpty(); i++) {
				Thread.sleep(100);
			}
			assertTrue(builder.getTreeCache().isEmpty());
		} finally {
			// Restored in finally so a failed assertion does not leave the builder expiring its
			// cache early.
			builder.setCacheInterval(TreeBuilder.DEFAULT_INTERVAL);
		}
	}

	@Test
	public void printsAndFindsNodesByFullKey() {
		Node root = builder.buildTreeNotUseCache("org", ds);
		Node build = root.getCh().get(0).getCh().get(0);
		// Full keys list each level's mark and key from the root, whose key is empty; full values
		// use the node values instead.
		assertEquals("org=,company=1,dept=12", build.getFullKey());
		assertEquals("org=Organisation,company=Acme,dept=Build", build.getFullValue());
		assertEquals(3, root.getChildrenNestedByNodeFullKey("org=,company=1").size());
		assertTrue(root.toXml().contains("<node k=\"12\" v=\"Build\" level=\"2\"  mark=\"dept\"  icon=\"\" fullKey=\"org=,company=1,dept=12\"></node>"));
		assertFalse(root.getChildrenNestedByNodeFullKey("org=,company=9").iterator().hasNext());
		Node odd = new Node();
		odd.setK("1");
		odd.setV("R&D \"<East>\"");
		// toXml escapes ampersands, double quotes and angle brackets in attribute values.
		assertTrue(odd.toXml().startsWith("<node k=\"1\" v=\"R&amp;D &quot;&lt;East&gt;&quot;\" "));
	}
}
