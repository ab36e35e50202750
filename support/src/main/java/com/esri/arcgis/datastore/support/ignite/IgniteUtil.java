package com.esri.arcgis.datastore.support.ignite;

import com.esri.arcgis.datastore.cachestore.security.CacheStoreSecurityConfiguration;
import com.esri.arcgis.discovery.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCluster;
import org.apache.ignite.IgniteLogger;
import org.apache.ignite.Ignition;
import org.apache.ignite.client.IgniteClient;
import org.apache.ignite.cluster.ClusterGroup;
import org.apache.ignite.configuration.ClientConfiguration;
import org.apache.ignite.configuration.ClientConnectorConfiguration;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.logger.log4j.Log4JLogger;
import org.apache.ignite.plugin.PluginConfiguration;
import org.apache.ignite.spi.communication.tcp.TcpCommunicationSpi;
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.ipfinder.vm.TcpDiscoveryVmIpFinder;

public class IgniteUtil {
	/**
	 * Start ignite node
	 * 
	 * @param options
	 *            Ignite options
	 * @param igniteLogSettingFile
	 *            Full path of ignite logging setting file
	 * @return Ignite
	 * @throws Exception
	 *             A generic exception
	 */
	public static Ignite getNodeClient(AgsIgniteConfigurations options, String igniteLogSettingFile) throws Exception {
		if (options == null) {
			// A null options returns null without starting a node, so callers must check the
			// result.
			return null;
		}
		
		// The instance config must be non-null; its name is read below without a check.
		AgsIgniteInstance storeConfig = options.getInstanceConfig();		
		
		IgniteConfiguration cfg = new IgniteConfiguration();
		
		// Security
		CacheStoreSecurityConfiguration secConf = new CacheStoreSecurityConfiguration();
		// The user name is added only when it is non-null, so with no admin name an empty map is set.
		// The password goes to the security plugin alone, never to the node attributes.
		Map<String,String> userAttrs = new HashMap<String,String>();
		
		String instanceName = storeConfig.getInstanceName();
		if (instanceName != null) {
			secConf.setInstance(instanceName);
			// The same name goes to the security plugin and the node, so both refer to one
			// instance; null keeps the default instance name.
			cfg.setIgniteInstanceName(instanceName);
		}
		
		if (storeConfig.getAdminName() != null) {
			secConf.setUserName(storeConfig.getAdminName());
			userAttrs.put(CacheStoreSecurityConfiguration.USERNAME, secConf.getUserName());
		}
		if (storeConfig.getAdminPassword() != null) {
			secConf.setPassword(storeConfig.getAdminPassword());
		}
		
		cfg.setPluginConfigurations(new PluginConfiguration[] { secConf });
		cfg.setUserAttributes(userAttrs);
		
		// Discovery SPI
		TcpDiscoverySpi discoverySpi = new TcpDiscoverySpi();
		discoverySpi.setLocalPort(options.getDiscSpiPort());
		
		TcpDiscoveryVmIpFinder ipFinder = new TcpDiscoveryVmIpFinder();
		JSONArray addrs= options.getDiscSpiIpfinderAddrs();
		if (addrs == null) {
			addrs = new JSONArray();
			addrs.put("127.0.0.1:" + options.getDiscSpiPort());
		}
		
		ArrayList addrList = new ArrayList();
		for (int i = 0; i < addrs.length(); i++) {
			addrList.add(addrs.getString(i));
		}
		ipFinder.setAddresses(addrList);
		discoverySpi.setIpFinder(ipFinder);		
		
		// Communication SPI
		TcpCommunicationSpi commSpi = new TcpCommunicationSpi();
		commSpi.setLocalPort(options.getCommSpiPort());
		
		cfg.setDiscoverySpi(discoverySpi);
		cfg.setCommunicationSpi(commSpi);
		// Client mode joins the cluster found by discovery but stores no cache data itself.
		cfg.setClientMode(true);
		if (igniteLogSettingFile != null) {
			IgniteLogger log = new Log4JLogger(igniteLogSettingFile);
			cfg.setGridLogger(log);
		}
		// Ignition.start fails if a node with this instance name is already running in this JVM.
		Ignite ignite = Ignition.start(cfg);
		
		return ignite;
	}

	/**
	 * Ignite thin client connect to local node
	 * 
	 * @param clientCommPort
	 *            Ignite client communication port (default=9840)
	 * @param userName
	 *            The user name
	 * @param password
	 *            The password associated with the user name
	 * @return IgniteClient
	 * @throws Exception
	 *             A generic exception
	 */
	public static IgniteClient getThinClient(Integer clientCommPort, String userName, String password) throws Exception {
		if (clientCommPort == null) {
			// This local overload defaults to 9840, not the 10800 used by the remote overload.
			clientCommPort = AgsIgniteConfigurations.DEFAULT_CLIENT_PORT;
		}
		ClientConfiguration cfg = new ClientConfiguration().setAddresses("localhost:" + clientCommPort);
		if (userName != null) {
			cfg.setUserName(userName);
		}
		if (password != null) {
			cfg.setUserPassword(password);
		}
		
		IgniteClient igniteClient = Ignition.startClient(cfg);

		return igniteClient;		
	}

	/**
	 * Ignite thin client connect to remote node
	 * 
	 * @param hostName
	 *            Ignite server host name (default=localhost)
	 * @param clientCommPort
	 *            Ignite client communication port (default=10800)
	 * @param userName
	 *            The user name
	 * @param password
	 *            The password associated with the user name
	 * @return IgniteClient
	 * @throws Exception
	 *             A generic exception
	 */
	public static IgniteClient getThinClient(String hostName, Integer clientCommPort, String userName, String password) throws Exception {
		if (hostName == null) {
			// Null host and port fall back independently, so either may be given alone.
			hostName = "localhost";
		}
		if (clientCommPort == null) {
			clientCommPort = ClientConnectorConfiguration.DFLT_PORT;
		}
		ClientConfiguration cfg = new ClientConfiguration().setAddresses(hostName + ":" + clientCommPort);
		if (userName != null) {
			cfg.setUserName(userName);
		}
		if (password != null) {
			cfg.setUserPassword(password);
		}

		IgniteClient igniteClient = Ignition.startClient(cfg);

		return igniteClient;		
	}	
	
	/**
	 * List server nodes
	 * 
	 * @param cluster
	 *            IgniteCluster
	 * @return ClusterGroup
	 */
	public static ClusterGroup listServerNodes(IgniteCluster cluster) {
		return cluster.forServers();
	}

	/**
	 * List client nodes
	 * 
	 * @param cluster
	 *            IgniteCluster
	 * @return ClusterGroup
	 */
	public static ClusterGroup listClientNodes(IgniteCluster cluster) {
		return cluster.forClients();
	}

	/**
	 * List nodes on a host
	 * 
	 * @param cluster
	 *            IgniteCluster
	 * @param hostName
	 *            Host name to filter the nodes located on a specific host 
	 * @return ClusterGroup
	 */
	public static ClusterGroup listNodesOnHost(IgniteCluster cluster, String hostName) {
		return cluster.forHost(hostName);
	}
	
}
