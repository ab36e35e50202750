/*
 * Runs AgsIgniteServer against real Ignite nodes in a temporary data folder. First-time
 * configuration writes encrypted settings, log settings and a logs folder; saved options are
 * edited and read back; a started store admits thin clients by the admin credentials; and a plain
 * Spring XML placed in the folder is started as well. Discovery uses port 9820 and thin clients
 * use 9840, so every node is stopped after each test to free those ports for the next one.
 */
package com.esri.arcgis.datastore.support.ignite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.datastore.support.Utils;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

import javax.cache.expiry.Duration;
import javax.cache.expiry.ExpiryPolicy;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteState;
import org.apache.ignite.Ignition;
import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.client.ClientAuthenticationException;
import org.apache.ignite.client.ClientCache;
import org.apache.ignite.client.IgniteClient;
import org.apache.ignite.configuration.CacheConfiguration;
import org.apache.ignite.configuration.WALMode;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AgsIgniteServerTest {
	static final String INSTANCE = "store";
	static final String USER = "keeper";
	static final String PASSWORD = "s3cret-pass";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void stopAll() {
		// Stops every node in this JVM, cancelling running jobs, so a failed test cannot leave a
		// node holding the ports.
		Ignition.stopAll(true);
	}

	/**
	 * Writes default options for INSTANCE with localhost as the only cluster address; null
	 * credentials configure an open store.
	 */
	static AgsIgniteServer configure(File dataDir, String user, String password) throws Exception {
		AgsIgniteServer server = new AgsIgniteServer(dataDir.getPath());
		server.configureIgniteWithDefaultSetting(INSTANCE, user, password, new String[] { "127.0.0.1" });
		return server;
	}

	@Test
	public void firstTimeSetupWritesEncryptedOptionsLogSettingsAndLogs() throws Exception {
		File dataDir = folder.getRoot();
		AgsIgniteServer server = new AgsIgniteServer(dataDir.getPath());
		// A fresh folder has no options, and updating nodes then has nothing to change, so it
		// returns null.
		assertNull(server.getAgsIgniteConfigurations());
		assertNull(server.updateNodesInCluster(new String[] { "hostA" }));

		configure(dataDir, USER, PASSWORD);
		// The saved options hold neither the user name nor the password as plain text, yet the
		// server reads both back, so they are stored encrypted.
		String saved = Utils.readFileAsString(new File(dataDir, "cachestoreconfigure").getPath());
		assertFalse(saved.contains(USER));
		assertFalse(saved.contains(PASSWORD));
		AgsIgniteInstance instance = server.getAgsIgniteConfigurations().getInstanceConfig();
		assertEquals(USER, instance.getAdminName());
		assertEquals(PASSWORD, instance.getAdminPassword());
		assertEquals(INSTANCE, instance.getInstanceName());

		File logs = new File(dataDir, "logs");
		assertTrue(logs.isDirectory());
		String logSettings = Utils.readFileAsString(new File(dataDir, "cachestorelogger.xml").getPath());
		// The log settings point into a logs folder inside the data folder, with cachestore.log as
		// the file name and an age setting of 30d.
		assertTrue(logSettings.contains("fileName=\"" + new File(logs, "cachestore.log").getPath() + "\""));
		assertTrue(logSettings.contains("basePath=\"" + logs.getPath() + "\""));
		assertTrue(logSettings.contains("age=\"30d\""));
	}

	@Test
	public void savedOptionsAreUpdatedAndReadBack() throws Exception {
		AgsIgniteServer server = configure(folder.getRoot(), USER, PASSWORD);
		AgsIgniteConfigurations options = server.getAgsIgniteConfigurations();
		// The defaults have WAL mode NONE and a single discovery address on port 9820.
		assertEquals(WALMode.NONE, options.getWalMode());
		assertEquals("127.0.0.1:9820", options.getDiscSpiIpfinderAddrs().getString(0));

		// After the discovery port changes, rebuilding the node list gives every host the new
		// port, so "hostA" becomes "hostA:9821".
		options.setDiscSpiPort(9821);
		options.setLastModified(1700000000123L);
		server.updateAgsIgniteConfigurations(options);
		AgsIgniteConfigurations updated = server.updateNodesInCluster(new String[] { "hostA", "hostB" });
		assertEquals("[\"hostA:9821\",\"hostB:9821\"]", updated.getDiscSpiIpfinderAddrs().toString());

		// Reading the options again shows that updateNodesInCluster also saved its result.
		AgsIgniteConfigurations reread = server.getAgsIgniteConfigurations();
		assertEquals(updated.getDiscSpiIpfinderAddrs().toString(), reread.getDiscSpiIpfinderAddrs().toString());
		// The last-modified value survives the save unchanged.
		assertEquals(Long.valueOf(1700000000123L), reread.getLastModified());
		assertEquals(PASSWORD, reread.getInstanceConfig().getAdminPassword());
		// The defaults have two data regions, and the second one is persistent.
		assertEquals(2, reread.getDataRegions().length());
		assertTrue(reread.getDataRegions().getJSONObject(1).getBoolean("persistent"));
	}

	@Test
	public void startedStoreAdmitsOnlyTheAdminThinClientAndStops() throws Exception {
		File dataDir = folder.getRoot();
		AgsIgniteServer server = configure(dataDir, USER, PASSWORD);
		// Configuring alone does not start a node.
		assertEquals(IgniteState.STOPPED, server.getIgniteState());
		AgsIgniteConfigurations options = server.getAgsIgniteConfigurations();
		// A preloaded cache definition (replicated, group "web", 5-minute access expiry,
		// persistent region) that start must create with exactly these settings.
		AgsCacheConfig sessions = new AgsCacheConfig();
		sessions.setName("sessions");
		sessions.setCacheMode(AgsCacheConfig.AgsCacheMode.REPLICATED);
		sessions.setReplicas(0);
		sessions.setGroupName("web");
		sessions.setExpiryPolicyInMinutes(5);
		sessions.setDataRegion(AgsIgniteConfigurations.PERSISTENT_DATA_REGION);
		options.setPreLoadedCacheConfigs(Arrays.asList(sessions));
		server.updateAgsIgniteConfigurations(options);

		Ignite ignite = server.start();
		assertEquals(IgniteState.STARTED, server.getIgniteState());
		assertTrue(ignite.cluster().active());
		// The admin password stays out of the node attributes that every member and client sees.
		assertFalse(ignite.cluster().localNode().attributes().containsValue(PASSWORD));
		File pidFile = new File(dataDir, "cachestore.pid");
		assertEquals(String.valueOf(ProcessHandle.current().pid()), Utils.readFileAsString(pidFile.getPath()));

		CacheConfiguration<?, ?> cfg = ignite.getOrCreateCache("sessions").getConfiguration(CacheConfiguration.class);
		assertEquals(CacheMode.REPLICATED, cfg.getCacheMode());
		assertEquals("web", cfg.getGroupName());
		assertEquals(AgsIgniteConfigurations.PERSISTENT_DATA_REGION, cfg.getDataRegionName());
		ExpiryPolicy expiry = (ExpiryPolicy) cfg.getExpiryPolicyFactory().create();
		// The 5-minute expiry applies to access.
		assertEquals(new Duration(java.util.concurrent.TimeUnit.MINUTES, 5), expiry.getExpiryForAccess());

		// A null host and an explicit host with port 9840 both reach the store, and a value put by
		// one client is read by another.
		try (IgniteClient client = IgniteUtil.getThinClient(null, USER, PASSWORD)) {
			ClientCache<String, String> cache = client.getOrCreateCache("sessions");
			cache.put("k", "v");
		}
		try (IgniteClient client = IgniteUtil.getThinClient("127.0.0.1", 9840, USER, PASSWORD)) {
			assertEquals("v", client.<String, String>cache("sessions").get("k"));
		}
		// A wrong password and missing credentials both fail authentication; close runs only if a
		// connection somehow succeeds.
		assertThrows(ClientAuthenticationException.class, () -> IgniteUtil.getThinClient(9840, USER, "wrong").close());
		assertThrows(ClientAuthenticationException.class, () -> IgniteUtil.getThinClient(9840, null, null).close());

		server.stop(true);
		assertFalse(pidFile.exists());
		assertEquals(IgniteState.STOPPED, server.getIgniteState());
	}

	@Test
	public void storeWithoutCredentialsAdmitsAllAndTakesTheClassLoader() throws Exception {
		AgsIgniteServer server = configure(folder.getRoot(), null, null);
		ClassLoader loader = new URLClassLoader(new URL[0]);
		// start with a loader hands that exact loader to the Ignite configuration.
		Ignite ignite = server.start(loader);
		assertSame(loader, ignite.configuration().getClassLoader());
		try (IgniteClient client = IgniteUtil.getThinClient(9840, null, null)) {
			client.getOrCreateCache("open").put(1, 1);
		}
		// With no credentials configured, any credentials are accepted.
		try (IgniteClient client = IgniteUtil.getThinClient(9840, "anyone", "anything")) {
			assertEquals(1, client.cache("open").get(1));
		}
		server.stop(true);

		AgsIgniteConfigurations options = server.getAgsIgniteConfigurations();
		// A class loader URI saved in the options makes start build a URLClassLoader over that
		// folder.
		options.setCustomizedClassloader(folder.getRoot().toURI().toString());
		server.updateAgsIgniteConfigurations(options);
		ignite = server.start();
		assertArrayEquals(new URL[] { folder.getRoot().toURI().toURL() }, ((URLClassLoader) ignite.configuration().getClassLoader()).getURLs());
		server.stop(true);
	}

	@Test
	public void startWithNothingConfiguredThrows() {
		AgsIgniteServer server = new AgsIgniteServer(folder.getRoot().getPath());
		// A folder with neither saved options nor a Spring XML cannot be started.
		assertThrows(RuntimeException.class, () -> server.start());
	}

	@Test
	public void startsAndStopsFromAnUnmanagedSpringXml() throws Exception {
		File dataDir = folder.getRoot();
		// A minimal Spring bean file that sets only the work directory, discovery on 9820 and
		// communication on 9830; with no saved options, the server starts it as it is.
		String xml = "<beans xmlns=\"http://www.springframework.org/schema/beans\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xsi:schemaLocation=\"http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd\">"
				+ "<bean class=\"org.apache.ignite.configuration.IgniteConfiguration\">"
				+ "<property name=\"workDirectory\" value=\"" + dataDir.getPath() + "\"/>"
				+ "<property name=\"discoverySpi\"><bean class=\"org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi\">"
				+ "<property name=\"localPort\" value=\"9820\"/>"
				+ "<property name=\"ipFinder\"><bean class=\"org.apache.ignite.spi.discovery.tcp.ipfinder.vm.TcpDiscoveryVmIpFinder\">"
				+ "<property name=\"addresses\"><list><value>127.0.0.1:9820</value></list></property></bean></property>"
				+ "</bean></property>"
				+ "<property name=\"communicationSpi\"><bean class=\"org.apache.ignite.spi.communication.tcp.TcpCommunicationSpi\">"
				+ "<property name=\"localPort\" value=\"9830\"/></bean></property>"
				+ "</bean></beans>";
		Utils.writeStringToFile(new File(dataDir, "cachestore.xml").getPath(), xml, false);
		AgsIgniteServer server = new AgsIgniteServer(dataDir.getPath());

		Ignite ignite = server.start();
		assertEquals(IgniteState.STARTED, server.getIgniteState());
		assertEquals(9820, ((org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi) ignite.configuration().getDiscoverySpi()).getLocalPort());
		// The node stops without cancelling running jobs.
		server.stop(false);
		assertEquals(IgniteState.STOPPED, server.getIgniteState());
	}
}
