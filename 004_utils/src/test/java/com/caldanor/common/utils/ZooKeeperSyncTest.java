/*
 * Checks how ZooKeeperUtil, PropertiesUtil, PropertyPlaceholderUtil and IOPLog4jConfigListener
 * keep local configuration files in step with nodes under /IOPCluster. A node that already exists
 * wins over the file, while a key found only in the file is published; global. keys go under
 * /IOPCluster/common. Later node changes reach loaded properties and the log4j file, and without
 * settings or a server values come from the local files.
 */
package com.caldanor.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.servlet.ServletContextEvent;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.mock.web.MockServletContext;

/**
 * Runs against a ZooKeeper server started here on 127.0.0.1:21810, the address in the test
 * resources' iopzookeeper.properties.
 */
public class ZooKeeperSyncTest {

	private static ServerCnxnFactory factory;

	@BeforeClass
	public static void startServer() throws Exception {
		File dir = Files.createTempDirectory("zk").toFile();
		factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 21810), 60);
		// The temporary directory holds both snapshots and the transaction log; 2000 is the tick
		// time in milliseconds.
		factory.startup(new ZooKeeperServer(dir, dir, 2000));
	}

	@AfterClass
	public static void stopServer() {
		ZooKeeperUtil.closeZookeeper();
		factory.shutdown();
	}

	private static void put(String path, String value) throws Exception {
		ZooKeeper zk = ZooKeeperUtil.getZookeeper();
		String node = "";
		// Creates each missing ancestor in turn, since ZooKeeper only creates a node whose parent
		// exists; CREATOR_ALL_ACL needs a session that has authenticated.
		for (String part : path.substring(1).split("/")) {
			node += "/" + part;
			if (zk.exists(node, false) == null) {
				zk.create(node, null, ZooDefs.Ids.CREATOR_ALL_ACL, CreateMode.PERSISTENT);
			}
		}
		zk.setData(path, value.getBytes("utf-8"), -1);
	}

	private static String get(String path) throws Exception {
		return new String(ZooKeeperUtil.getZookeeper().getData(path, false, null), "utf-8");
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		// Polls up to 50 times at 100 ms, about five seconds, then checks once more so a timeout
		// fails the test.
		for (int i = 0; i < 50 && !condition.call(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.call());
	}

	@Test
	public void connectsWithDigestUntilClosedAndRunsLocallyWithoutSettings() throws Exception {
		ZooKeeper zk = ZooKeeperUtil.getZookeeper();
		assertSame(zk, ZooKeeperUtil.getZookeeper());
		zk.create("/owned", null, ZooDefs.Ids.CREATOR_ALL_ACL, CreateMode.EPHEMERAL);
		// The creator ACL names the digest identity the client authenticated with, which begins
		// with iop:.
		assertTrue(zk.getACL("/owned", null).get(0).getId().getId().startsWith("iop:"));
		ZooKeeperUtil.closeZookeeper();
		assertFalse(zk.getState().isAlive());

		Thread thread = Thread.currentThread();
		ClassLoader loader = thread.getContextClassLoader();
		// A loader hiding iopzookeeper.properties leaves ZooKeeperUtil without settings:
		// getZookeeper gives null and PropertiesUtil reads the local file.
		thread.setContextClassLoader(new ClassLoader(loader) {
			public InputStream getResourceAsStream(String name) {
				return "iopzookeeper.properties".equals(name) ? null : super.getResourceAsStream(name);
			}
		});
		try {
			assertNull(ZooKeeperUtil.getZookeeper());
			assertEquals("local", PropertiesUtil.getValue("offline.properties", "name"));
		} finally {
			thread.setContextClassLoader(loader);
		}
		// With the real loader back a new client connects, and offline.properties, read while
		// disconnected, left no node behind.
		assertNull(ZooKeeperUtil.getZookeeper().exists("/IOPCluster/apps/offline", false));
	}

	@Test
	public void publishesKeysAndTakesExistingNodeValues() throws Exception {
		// An existing node (color) wins over the file, a key found only in the file (name) is
		// published, global. keys go under common, and plain.properties stays local.
		put("/IOPCluster/apps/shop/server1/color", "blue");
		assertEquals("名称", PropertiesUtil.getValue("app.properties", "name"));
		assertEquals("名称", get("/IOPCluster/apps/shop/server1/name"));
		assertEquals("blue", PropertiesUtil.getValue("app.properties", "color"));
		assertEquals("EUR", get("/IOPCluster/common/global.currency"));
		assertEquals("none", PropertiesUtil.getValue("app.properties", "size", "none"));
		assertEquals("local", PropertiesUtil.getValue("plain.properties", "global.plain"));
		assertNull(ZooKeeperUtil.getZookeeper().exists("/IOPCluster/common/global.plain", false));
	}

	@Test
	public void changedNodesReachLoadedProperties() throws Exception {
		// The returned Properties is updated in place after node changes, so the loop sees new
		// values without reloading.
		final Properties props = PropertiesUtil.getInstance("live.properties");
		put("/IOPCluster/apps/shop/server2/theme", "dark");
		put("/IOPCluster/common/global.tax", "8");
		await(() -> "dark".equals(props.getProperty("theme")) && "8".equals(props.getProperty("global.tax")));
	}

	@Test
	public void resolvesSpringPlaceholdersThroughZooKeeper() throws Exception {
		put("/IOPCluster/apps/shop/spring/place", "there");
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("spring-context.xml");
		assertEquals("hello there", context.getBean("greeting"));
		assertEquals("hello", get("/IOPCluster/apps/shop/spring/greeting"));
		context.close();

		put("/IOPCluster/apps/shop/utf8/place", "北京");
		PropertyPlaceholderUtil configurer = new PropertyPlaceholderUtil();
		configurer.setLocation(new ClassPathResource("utf8.properties"));
		// The file is read as UTF-8, so non-ASCII values from the file and from nodes both come
		// through intact.
		configurer.setFileEncoding("UTF-8");
		Properties props = new Properties();
		configurer.loadProperties(props);
		assertEquals("北京", props.getProperty("place"));
		assertEquals("名称", get("/IOPCluster/apps/shop/utf8/title"));

		// With the server down the context still starts and takes place from the file.
		factory.shutdown();
		context = new ClassPathXmlApplicationContext("spring-context.xml");
		assertEquals("hello here", context.getBean("greeting"));
		context.close();
		// Restarting leaves a server for the later tests and stopServer; the assertion shows the
		// shared client connects again.
		startServer();
		assertTrue(ZooKeeperUtil.getZookeeper().getState().isAlive());
	}

	@Test
	public void listenerKeepsLog4jFileInStepWithItsNode() throws Exception {
		final File file = File.createTempFile("log4j", ".properties");
		// app.conf names the node, relative to /IOPCluster/apps, that this log4j file is kept in
		// step with.
		Files.write(file.toPath(), "app.conf=web/log4j\nlog4j.rootLogger=WARN\n".getBytes("utf-8"));
		MockServletContext servletContext = new MockServletContext();
		servletContext.addInitParameter("log4jConfigLocation", file.toURI().toString());
		servletContext.addInitParameter("log4jExposeWebAppRoot", "false");
		ServletContextEvent event = new ServletContextEvent(servletContext);
		String instances = "/IOPCluster/apps/web/instances";

		IOPLog4jConfigListener listener = new IOPLog4jConfigListener();
		// On start the listener publishes the file to its node, configures log4j from it and
		// registers an instance node named activeserver plus today's date.
		listener.contextInitialized(event);
		assertEquals("app.conf=web/log4j\nlog4j.rootLogger=WARN\n", get("/IOPCluster/apps/web/log4j"));
		assertEquals(Level.WARN, Logger.getRootLogger().getLevel());
		List<String> live = ZooKeeperUtil.getZookeeper().getChildren(instances, false);
		assertTrue(live.get(0).startsWith("activeserver" + new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
		// Destroying the context removes that instance node.
		listener.contextDestroyed(event);
		assertTrue(ZooKeeperUtil.getZookeeper().getChildren(instances, false).isEmpty());

		// Now the node differs from the file, and on start the node's ERROR level wins.
		put("/IOPCluster/apps/web/log4j", "app.conf=web/log4j\nlog4j.rootLogger=ERROR\n");
		listener = new IOPLog4jConfigListener();
		listener.contextInitialized(event);
		assertEquals(Level.ERROR, Logger.getRootLogger().getLevel());
		put("/IOPCluster/apps/web/log4j", "app.conf=web/log4j\nlog4j.rootLogger=INFO\n");
		// A later node change is written back into the file itself.
		await(() -> new String(Files.readAllBytes(file.toPath()), "utf-8").endsWith("INFO\n"));
		listener.contextDestroyed(event);
	}
}
