/*
 * Checks that a client node can join a running store only with the right instance name and admin
 * credentials. The test starts a server on a temporary data folder, then runs this class's main in
 * a child JVM with the same class path and JVM arguments. It reads the child's combined output and
 * looks for the JOINED line with the node counts. A refused attempt must print an authentication
 * failure and no JOINED line.
 */
package com.esri.arcgis.datastore.support.ignite;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCluster;
import org.apache.ignite.Ignition;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NodeClientTest {
	/**
	 * Printed by main only after the join succeeds, so its presence in the child's output marks a
	 * successful join.
	 */
	private static final String JOINED = "JOINED ";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void stopAll() {
		// Stops every node in this JVM and cancels running jobs, so a failed test leaves no server
		// behind.
		Ignition.stopAll(true);
	}

	/**
	 * Runs in a second JVM: joins the store of the data folder args[0] as a client node of the instance args[1],
	 * with the user name args[2] and the password args[3] when they are given.
	 */
	public static void main(String[] args) throws Exception {
		AgsIgniteConfigurations options = new AgsIgniteServer(args[0]).getAgsIgniteConfigurations();
		AgsIgniteInstance instance = options.getInstanceConfig();
		instance.setInstanceName(args[1]);
		// A missing argument becomes null, so the case that passes only the instance name tries to
		// join without credentials.
		instance.setAdminName(args.length > 2 ? args[2] : null);
		instance.setAdminPassword(args.length > 3 ? args[3] : null);
		options.setInstanceConfig(instance);
		try (Ignite client = IgniteUtil.getNodeClient(options, null)) {
			IgniteCluster cluster = client.cluster();
			// The first host name of the client node, used to count the nodes on that host.
			String host = cluster.localNode().hostNames().iterator().next();
			System.out.println(JOINED + "servers=" + IgniteUtil.listServerNodes(cluster).nodes().size() + " clients="
					+ IgniteUtil.listClientNodes(cluster).nodes().size() + " on host="
					+ IgniteUtil.listNodesOnHost(cluster, host).nodes().size());
		}
	}

	private String joinInSecondJvm(File dataDir, String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		// The child gets the same JVM arguments as this test run.
		command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		command.add("-DIGNITE_HOME=" + folder.newFolder().getPath());
		command.add("-DIGNITE_QUIET=false");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(NodeClientTest.class.getName());
		command.add(dataDir.getPath());
		command.addAll(List.of(args));
		// Merging stderr into stdout lets the failure log reach the returned string. readAllBytes
		// blocks until the child closes its output, which normally happens when it exits.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		try (InputStream out = process.getInputStream()) {
			return new String(out.readAllBytes());
		}
	}

	@Test(timeout = 300000)
	public void clientNodeJoinsOnlyWithTheInstanceNameAndAdminCredentials() throws Exception {
		File dataDir = folder.newFolder("store");
		AgsIgniteServer server = AgsIgniteServerTest.configure(dataDir, AgsIgniteServerTest.USER, AgsIgniteServerTest.PASSWORD);
		server.start();
		// The node's log goes to logs/ (log4j2 takes the settings of the first node in a JVM).
		assertTrue(new File(dataDir, "logs/cachestore.log").length() > 0);

		String instance = AgsIgniteServerTest.INSTANCE;
		// One server and one client, both on this host, so the host count is 2.
		assertTrue(joinInSecondJvm(dataDir, instance, AgsIgniteServerTest.USER, AgsIgniteServerTest.PASSWORD)
				.contains(JOINED + "servers=1 clients=1 on host=2"));
		// Ignite 2.7 halts the JVM of a client node that is refused.
		for (String[] refused : new String[][] { { instance, AgsIgniteServerTest.USER, "wrong" }, { instance },
				{ "other", AgsIgniteServerTest.USER, AgsIgniteServerTest.PASSWORD } }) {
			// Wrong password, no credentials, and an unknown instance name.
			String output = joinInSecondJvm(dataDir, refused);
			assertTrue(output, output.contains("Authentication failed") && !output.contains(JOINED));
		}
		server.stop(true);
	}
}
