/*
 * Sets up, starts, stops and reports on an Apache Ignite node whose settings are kept as files
 * under one data directory. configureIgniteWithDefaultSetting writes a configuration file and a
 * log4j2 settings file there, and the update methods rewrite that configuration. start reads the
 * configuration back, builds an IgniteConfiguration through startIgniteInstance, records the
 * node's process id, may activate the cluster and adds preloaded caches. When a separate XML
 * Ignite configuration exists in the same directory, start, stop and getIgniteState use it
 * instead. The node started by start is kept in a field so that stop can deactivate the cluster.
 */
package com.esri.arcgis.datastore.support.ignite;

import com.esri.arcgis.datastore.cachestore.security.CacheStoreSecurityConfiguration;
import com.esri.arcgis.datastore.support.Utils;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.IPUtil;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCluster;
import org.apache.ignite.IgniteLogger;
import org.apache.ignite.IgniteState;
import org.apache.ignite.Ignition;
import org.apache.ignite.cluster.ClusterGroup;
import org.apache.ignite.cluster.ClusterNode;
import org.apache.ignite.configuration.ClientConnectorConfiguration;
import org.apache.ignite.configuration.DataPageEvictionMode;
import org.apache.ignite.configuration.DataRegionConfiguration;
import org.apache.ignite.configuration.DataStorageConfiguration;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.configuration.WALMode;
import org.apache.ignite.internal.IgniteNodeAttributes;
import org.apache.ignite.logger.log4j2.Log4J2Logger;
import org.apache.ignite.plugin.PluginConfiguration;
import org.apache.ignite.spi.communication.tcp.TcpCommunicationSpi;
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.ipfinder.vm.TcpDiscoveryVmIpFinder;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each object is bound to the data directory given at construction, and every method resolves its
 * files relative to it.
 */
public class AgsIgniteServer {
	
	/**
	 * Holds the configuration file, the log settings, the logs, the persistent folders and
	 * Ignite's work directory; it is never reassigned after construction.
	 */
	private  String igniteDataDir=null;
	
	/**
	 * Only start assigns this field. The public startIgniteInstance returns its node without
	 * storing it, so stop can deactivate only a node that was started through start.
	 */
	Ignite ignite=null;
	
    /**
     * Static, so all objects in the JVM share it. It starts true and the shown code only ever
     * assigns true, so start always runs the activation check.
     */
    private static boolean thereIsDataRegionWithPersistence=true;

	public AgsIgniteServer(String dataDir) {
		igniteDataDir=dataDir;
	}
	
	/**
	 * Builds a default configuration, writes it over any existing file, generates the log settings
	 * and returns the configuration. With discovery port P, nodesInCluster {"a","b"} becomes the
	 * addresses a:P and b:P.
	 */
	public AgsIgniteConfigurations configureIgniteWithDefaultSetting(String instanceName, String adminUserName, String adminPassword, String[] nodesInCluster) throws Exception {
		// mkdirs also creates missing parents. Its result is not checked, so a failure shows up
		// only when the files are written.
		File dataDir = new File(igniteDataDir);
		if(!dataDir.exists()) {
			dataDir.mkdirs();
		}
		AgsIgniteConfigurations agsIgniteConfiguration=new AgsIgniteConfigurations();
		// The node name is the local host's fully qualified name as resolved by IPUtil.
		agsIgniteConfiguration.setNodeName(IPUtil.getFQLocalHost());
		agsIgniteConfiguration.setDefaultBackupCopies(0);
		// startIgniteInstance passes this WAL mode on to the data storage configuration.
		agsIgniteConfiguration.setWalMode(WALMode.NONE);
		
		AgsIgniteInstance agsIgniteInstance=new AgsIgniteInstance();
		agsIgniteInstance.setInstanceName(instanceName);
		agsIgniteInstance.setAdminName(adminUserName);
		agsIgniteInstance.setAdminPassword(adminPassword);
		agsIgniteConfiguration.setInstanceConfig(agsIgniteInstance);
		
		JSONArray dataRegions=new JSONArray();
		// Two regions are written: the default one, held in memory only, and a persistent one.
		// startIgniteInstance tells them apart by the default region's name.
		AgsIgniteConfigurations.DataRegionSetting defaultDataRegion=new AgsIgniteConfigurations.DataRegionSetting();
		defaultDataRegion.setName(AgsIgniteConfigurations.DEFAULT_DATA_REGION);
		defaultDataRegion.setPersistent(false);
		// The long literal keeps the 2 GB product below from overflowing int.
		defaultDataRegion.setInitSize(AgsIgniteConfigurations.DataRegionSetting.DEFAULT_INIT_SIZE);
		defaultDataRegion.setMaxSize(AgsIgniteConfigurations.DataRegionSetting.DEFAULT_MAX_SIZE);
		dataRegions.put(defaultDataRegion);
		
		AgsIgniteConfigurations.DataRegionSetting dataRegionSettingWithPersistence=new AgsIgniteConfigurations.DataRegionSetting();
		dataRegionSettingWithPersistence.setName(AgsIgniteConfigurations.PERSISTENT_DATA_REGION);
		dataRegionSettingWithPersistence.setPersistent(true);
		dataRegionSettingWithPersistence.setInitSize(AgsIgniteConfigurations.DataRegionSetting.DEFAULT_INIT_SIZE);
		// The persistent region is capped at 2147483648 bytes, and its initial size uses the same
		// constant as the default region.
		dataRegionSettingWithPersistence.setMaxSize(2L*1024*1024*1024);
		dataRegions.put(dataRegionSettingWithPersistence);
		agsIgniteConfiguration.setDataRegions(dataRegions);
		
		agsIgniteConfiguration.setCommSpiPort(AgsIgniteConfigurations.DEFAULT_COMMSPI_PORT);
		agsIgniteConfiguration.setDiscSpiPort(AgsIgniteConfigurations.DEFAULT_DISCSPI_PORT);
		agsIgniteConfiguration.setClientConnPort(AgsIgniteConfigurations.DEFAULT_CLIENT_PORT);
		agsIgniteConfiguration.setRestPort(AgsIgniteConfigurations.DEFAULT_REST_PORT);
		
		JSONArray ipFinderAddress=new JSONArray();
		// Each address is built from the port set just above, so the port must be set before this
		// loop runs.
		for(int i=0;i<nodesInCluster.length;i++) {
			ipFinderAddress.put(nodesInCluster[i]+":"+agsIgniteConfiguration.getDiscSpiPort());
		}
		agsIgniteConfiguration.setDiscSpiIpfinderAddrs(ipFinderAddress);

		String cacheStoreConfigFile=Utils.getFullPath(igniteDataDir, AgsIgniteConfigurations.CONFIGURE_FILE_NAME);
		// Any previously stored configuration is overwritten here, so earlier edits to it are
		// lost.
		AgsIgniteConfigurations.writeToFile(agsIgniteConfiguration,cacheStoreConfigFile);
		
		String logDirName=Utils.getFullPath(igniteDataDir, "logs");
		File logDir=new File(logDirName);
		if(!logDir.exists()) {
			logDir.mkdirs();
		}
		String log4jSetting=Utils.getFullPath(igniteDataDir,AgsIgniteConfigurations.LOG4J2_SETTING_FILE_NAME);
		// The log settings are regenerated every time defaults are applied, and start later passes
		// this file to Log4J2Logger.
		configureIgniteLogs(log4jSetting,  logDirName);
		return agsIgniteConfiguration;	
	}

	/**
	 * Returns null instead of throwing when nothing has been configured yet, so callers must check
	 * for null.
	 */
	public AgsIgniteConfigurations getAgsIgniteConfigurations() throws Exception {
		String cacheStoreConfigFile=Utils.getFullPath(igniteDataDir, AgsIgniteConfigurations.CONFIGURE_FILE_NAME);
		if(new File(cacheStoreConfigFile).exists()) {
			AgsIgniteConfigurations cacheStoreConfigureOptions=AgsIgniteConfigurations.readFromFile(cacheStoreConfigFile);
			return cacheStoreConfigureOptions;
		}
		return null;
	}

	/**
	 * Writes the given object over the stored file as it is, without merging it with the stored
	 * values.
	 */
	public void updateAgsIgniteConfigurations(AgsIgniteConfigurations agsIgniteConfigurations) throws Exception {
		String cacheStoreConfigFile=Utils.getFullPath(igniteDataDir, AgsIgniteConfigurations.CONFIGURE_FILE_NAME);
		AgsIgniteConfigurations.writeToFile(agsIgniteConfigurations,cacheStoreConfigFile);
	}

	/**
	 * Replaces the whole discovery list rather than appending to it, using the port already
	 * stored, so a port change must be saved first. If no configuration exists, it writes nothing
	 * and returns null.
	 */
	public AgsIgniteConfigurations updateNodesInCluster(String[] nodesInCluster) throws Exception {
		String cacheStoreConfigFile=Utils.getFullPath(igniteDataDir, AgsIgniteConfigurations.CONFIGURE_FILE_NAME);
		if(new File(cacheStoreConfigFile).exists()) {
			AgsIgniteConfigurations cacheStoreConfigureOptions=AgsIgniteConfigurations.readFromFile(cacheStoreConfigFile);
			JSONArray ipFinderAddress=new JSONArray();
			for(int i=0;i<nodesInCluster.length;i++) {
				ipFinderAddress.put(nodesInCluster[i]+":"+cacheStoreConfigureOptions.getDiscSpiPort());
			}
			cacheStoreConfigureOptions.setDiscSpiIpfinderAddrs(ipFinderAddress);
			AgsIgniteConfigurations.writeToFile(cacheStoreConfigureOptions,cacheStoreConfigFile);
			return cacheStoreConfigureOptions;
		}
		return null;
	}

	/**
	 * Loads the bundled log4j2 template from the classpath, sets the log paths and the retention
	 * period, and saves the result to log4jSettingFileName, overwriting it. Logs go to
	 * cachestore.log, rolled files get a date and an index and are gzipped, and files under logDir
	 * older than 30 days are deleted.
	 */
	private void configureIgniteLogs(String log4jSettingFileName, String logDir) throws Exception {
		String logFileName=Utils.getFullPath(logDir, "cachestore.log");
		String filePattern=Utils.getFullPath(logDir, "cachestore-%d{MM-dd-yyyy}-%i.log.gz");
		Integer logRetainDays=30;
	
	    DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
	    DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
	    Document doc;
	    // try-with-resources closes the template stream as soon as parsing ends.
	    try(InputStream logSettingTemplate=FileUtil.getFileResourceAsStream(this.getClass(),"com/esri/arcgis/datastore/support/ignite/templates/cachestorelogger.xml")) {
	      doc = docBuilder.parse(logSettingTemplate);
	    }

	    // Point the rolling file appender and its delete strategy at the log directory
	    Node configureNode=doc.getElementsByTagName("Configuration").item(0);
	    // At each level only direct children are visited, along Configuration, Appenders,
	    // RollingFile, DefaultRolloverStrategy, Delete and IfLastModified, and tag names match
	    // ignoring case. Matching elements nested anywhere else are left as they are.
	    NodeList list = configureNode.getChildNodes();
	    for (int i = 0; i < list.getLength(); i++) { 
	      Node token = list.item(i);
	      if("Appenders".equalsIgnoreCase(token.getNodeName())) {
	    	  NodeList appenderElements = token.getChildNodes();
	    	  for (int j = 0; j < appenderElements.getLength(); j++) {
	    		  Node appender = appenderElements.item(j);
	    		  if("RollingFile".equalsIgnoreCase(appender.getNodeName())) {
	    			  // getNamedItem returns null for a missing attribute, so the template must
	    			  // define fileName and filePattern here. Otherwise a NullPointerException
	    			  // ends the method before any file is written.
	    			  appender.getAttributes().getNamedItem("fileName").setNodeValue(logFileName);
	    			  appender.getAttributes().getNamedItem("filePattern").setNodeValue(filePattern);
	    			  NodeList rollingFileElements=appender.getChildNodes();
	    			  for(int r=0; r<rollingFileElements.getLength(); r++){
	    				  Node rollingFileElement=rollingFileElements.item(r);
	    				  if("DefaultRolloverStrategy".equalsIgnoreCase(rollingFileElement.getNodeName())) {
	    					  NodeList defaultRolloverStrategyElements= rollingFileElement.getChildNodes();
	    					  for(int rs=0;rs<defaultRolloverStrategyElements.getLength();rs++) {
	    						  Node rollOverStrategyElement=defaultRolloverStrategyElements.item(rs);
	    						  if("Delete".equalsIgnoreCase(rollOverStrategyElement.getNodeName())) {
	    							  rollOverStrategyElement.getAttributes().getNamedItem("basePath").setNodeValue(logDir);
	    							  if(logRetainDays!=null) {
	    								  NodeList deleteStrategyElements=rollOverStrategyElement.getChildNodes();
	    								  for(int ds=0;ds<deleteStrategyElements.getLength();ds++) {
	    									  Node deleteStrategyElement=deleteStrategyElements.item(ds);
	    									  if("IfLastModified".equalsIgnoreCase(deleteStrategyElement.getNodeName())) {
	    										  // With logRetainDays set to 30, the age becomes
	    										  // "30d".
	    										  deleteStrategyElement.getAttributes().getNamedItem("age").setNodeValue(logRetainDays+"d");
	    									  }
	    								  }
	    							  }
	    						  }
	    					  }
	    				  }
	    			  }
	    		  }
	    	  }
	      }
	    }
	    // The default transformer copies the edited DOM unchanged into the target file.
	    TransformerFactory transformerFactory = TransformerFactory.newInstance();
	    Transformer transformer = transformerFactory.newTransformer();
	    DOMSource source = new DOMSource(doc);
	    StreamResult result = new StreamResult(new File(log4jSettingFileName));
	    transformer.transform(source, result);
	}

	/**
	 * Uses only the class loader named in the stored configuration, if there is one.
	 */
	public Ignite start() throws Exception {
		return start(null);
	}

	/**
	 * Starts the node and returns it. Throws if neither the XML configuration nor the stored
	 * configuration file exists.
	 */
	public Ignite start(ClassLoader customizedClassLoader) throws Exception {
		String cacheStoreConfigFile=Utils.getFullPath(igniteDataDir,AgsIgniteConfigurations.CONFIGURE_FILE_NAME);
		String log4jSetting=Utils.getFullPath(igniteDataDir,AgsIgniteConfigurations.LOG4J2_SETTING_FILE_NAME);
		String persistentRoot=Utils.getFullPath(igniteDataDir,"persistent");

		String pidFileName=Utils.getFullPath(igniteDataDir,AgsIgniteConfigurations.IGNITE_PID);
		
		String configureXMLFile=Utils.getFullPath(igniteDataDir,AgsIgniteConfigurations.UNMANGED_IGNITE_CONFIG);

		// The old pid file is removed first, so after a start from the XML configuration no pid
		// file exists.
		File pidFile=new File(pidFileName);
		if(pidFile.exists()) {
			pidFile.delete();
		}
		
		// The XML path returns at once, without writing a pid file, activating the cluster or
		// adding preloaded caches.
		if(new File(configureXMLFile).exists()) {
			System.out.println("Starting cache store using "+configureXMLFile+"...");
			ignite=Ignition.start(configureXMLFile);
			return ignite;
		}

		if(!new File(cacheStoreConfigFile).exists()) {
			throw new RuntimeException("In memory cache store is not configured yet.");
		}

		AgsIgniteConfigurations cacheStoreConfigureOptions=AgsIgniteConfigurations.readFromFile(cacheStoreConfigFile);
		
		System.out.println("Starting cache store using parameters in configuration store...");
		ignite=startIgniteInstance(cacheStoreConfigureOptions, persistentRoot, log4jSetting, customizedClassLoader);

		IgniteCluster grp = ignite.cluster();
		grp.nodes();

		ClusterNode localNode = grp.localNode();
		// The JVM pid is read from the local node's attributes; if that attribute is absent, no
		// pid file is written.
		Integer pid = localNode.attribute(IgniteNodeAttributes.ATTR_JVM_PID);

		if(pid!=null) {
			Utils.writeStringToFile(pidFileName, pid.toString(),true);
		}
		// activate the cluster if there is any data region configured with persistence
		// we need check if the number of available nodes has been fulfilled.
		if(thereIsDataRegionWithPersistence) {
			JSONArray allNodes=cacheStoreConfigureOptions.getDiscSpiIpfinderAddrs();
			// One node is assumed when no addresses are stored; otherwise the count is the number
			// of stored discovery addresses.
			int totalNumberOfNode=1;
			if(allNodes!=null) { totalNumberOfNode=allNodes.length();}
			ClusterGroup serverNodes=IgniteUtil.listServerNodes(ignite.cluster());
			int numberOfActiveNodes=serverNodes.nodes().size();
			// Integer division sets the threshold. With 3 addresses it is 3/2 = 1, so one server
			// node activates the cluster; with 4 it is 2, and with 1 it is 0, which always passes.
			if(numberOfActiveNodes>=totalNumberOfNode/2) {
				ignite.cluster().active(true);
				serverNodes.nodes();
			}
		}
		// add pre-loaded caches
		List<AgsCacheConfig> preloadCacheConfigs=cacheStoreConfigureOptions.getPreLoadedCacheConfigs();
		// Preloaded cache configurations are added only after the activation check.
		if(preloadCacheConfigs!=null && !preloadCacheConfigs.isEmpty()) {
			for(AgsCacheConfig agsCacheConfig: preloadCacheConfigs) {
				ignite.addCacheConfiguration(AgsCacheConfig.toIgniteCacheConfiguration(agsCacheConfig));
			}
		}
		
		return ignite;
	}

	/**
	 * Same as the four-argument form without an explicit class loader.
	 */
	public  Ignite startIgniteInstance(AgsIgniteConfigurations options, String persistentRoot, String igniteLogSettingFile) throws Exception {
		return startIgniteInstance(options, persistentRoot, igniteLogSettingFile, null);
	}

	/**
	 * Turns the stored options into an IgniteConfiguration and starts or reuses the node; null
	 * options give null. Persistent folders and the class loader are set up here as well.
	 */
	public  Ignite startIgniteInstance(AgsIgniteConfigurations options, String persistentRoot, String igniteLogSettingFile, ClassLoader customizedClassLoader) throws Exception {
		if(options==null) {
			return null;
		}
		AgsIgniteInstance storeConfig=options.getInstanceConfig();
		IgniteConfiguration cfg = new IgniteConfiguration();

		cfg.setDaemon(false);
		// Ignite's work directory is this same data directory, so its own files sit next to the
		// configuration file.
		cfg.setWorkDirectory(igniteDataDir);
		CacheStoreSecurityConfiguration secConf=new CacheStoreSecurityConfiguration();
		Map<String,String> userAttrs=new HashMap<String,String>();
		
		// The instance name also names the Ignite instance, and stop and getIgniteState look the
		// node up by this stored name.
		String instanceName=storeConfig.getInstanceName();
		if(instanceName!=null) {
			secConf.setInstance(instanceName);
			cfg.setIgniteInstanceName(instanceName);
		}
		
		// The admin name is also published as a user attribute, which other nodes can read from
		// this ClusterNode. The password goes only to the plugin configuration.
		if(storeConfig.getAdminName()!=null) {
			secConf.setUserName(storeConfig.getAdminName());
			userAttrs.put(CacheStoreSecurityConfiguration.USERNAME, secConf.getUserName());
		}
		if(storeConfig.getAdminPassword()!=null) {
			secConf.setPassword(storeConfig.getAdminPassword());
		}
		cfg.setPluginConfigurations(new PluginConfiguration[]{secConf});
		cfg.setUserAttributes(userAttrs);

		TcpDiscoverySpi discoverySpi=new TcpDiscoverySpi();
		discoverySpi.setLocalPort(options.getDiscSpiPort());
		// Override default discovery SPI
		TcpDiscoveryVmIpFinder ipFinder = new TcpDiscoveryVmIpFinder();
		JSONArray addrs=options.getDiscSpiIpfinderAddrs();
		if(addrs==null) {
			addrs= new JSONArray();
			addrs.put("127.0.0.1:"+options.getDiscSpiPort());
		}
		ArrayList<String> addrList=new ArrayList<String>();
		for(int i=0;i<addrs.length();i++) {
			addrList.add(addrs.getString(i));
		}
		ipFinder.setAddresses(addrList);
		discoverySpi.setIpFinder(ipFinder);
		
		TcpCommunicationSpi commSpi=new TcpCommunicationSpi();
		commSpi.setLocalPort(options.getCommSpiPort());

		cfg.setDiscoverySpi(discoverySpi);
		cfg.setCommunicationSpi(commSpi);
		
		ClientConnectorConfiguration clientConnConfig=new ClientConnectorConfiguration();
		clientConnConfig.setPort(options.getClientConnPort());
		cfg.setClientConnectorConfiguration(clientConnConfig);

		AgsIgniteConfigurations.DataRegionSetting defaultDataRegionSetting=null;

		JSONArray cacheStoreDataRegions=options.getDataRegions();
		
		ArrayList<DataRegionConfiguration> nonDefaultDataRegions=new ArrayList<DataRegionConfiguration>();

		if(cacheStoreDataRegions!=null) {
			for(int i=0;i<cacheStoreDataRegions.length();i++) {
				AgsIgniteConfigurations.DataRegionSetting dr=new AgsIgniteConfigurations.DataRegionSetting(cacheStoreDataRegions.getJSONObject(i).toString());
				// An entry named DEFAULT_DATA_REGION, ignoring case, configures Ignite's default
				// region, and if several match, the last one wins. Every other entry becomes an
				// additional region.
				if(AgsIgniteConfigurations.DEFAULT_DATA_REGION.equalsIgnoreCase(dr.optString(AgsIgniteConfigurations.DataRegionSetting.NAME,null))) {
					defaultDataRegionSetting=dr;
				}
				// additional dataregions
				else {
					DataRegionConfiguration drConfig=new DataRegionConfiguration();
					drConfig.setName(dr.getName());
					drConfig.setInitialSize(dr.getInitSize());
					drConfig.setMaxSize(dr.getMaxSize());
					drConfig.setPersistenceEnabled(dr.getPersistent());
					String evictionMode=dr.getEvictionMode();
					// The eviction text is matched to the enum names ignoring case; any other
					// value leaves Ignite's own default mode in place.
					if(evictionMode.equalsIgnoreCase(DataPageEvictionMode.RANDOM_2_LRU.name())) {
						drConfig.setPageEvictionMode(DataPageEvictionMode.RANDOM_2_LRU);
					}
					else if(evictionMode.equalsIgnoreCase(DataPageEvictionMode.RANDOM_LRU.name()))
					{
						drConfig.setPageEvictionMode(DataPageEvictionMode.RANDOM_LRU);
					}
					else if(evictionMode.equalsIgnoreCase(DataPageEvictionMode.DISABLED.name())) {
						drConfig.setPageEvictionMode(DataPageEvictionMode.DISABLED);
					}

					nonDefaultDataRegions.add(drConfig);
					if(dr.getPersistent()) {
						thereIsDataRegionWithPersistence=true;
					}
				}
			}
		}
		// When no default entry exists, a new DataRegionSetting supplies the default values
		// defined by its class.
		if(defaultDataRegionSetting==null) {
			defaultDataRegionSetting=new AgsIgniteConfigurations.DataRegionSetting();
		}
		DataStorageConfiguration storageCfg = new DataStorageConfiguration();
		storageCfg.getDefaultDataRegionConfiguration().setInitialSize(defaultDataRegionSetting.getInitSize());
		storageCfg.getDefaultDataRegionConfiguration().setMaxSize(defaultDataRegionSetting.getMaxSize());
		storageCfg.getDefaultDataRegionConfiguration().setPersistenceEnabled(defaultDataRegionSetting.getPersistent());
		String evictionMode=defaultDataRegionSetting.getEvictionMode();
		if(evictionMode.equalsIgnoreCase(DataPageEvictionMode.RANDOM_2_LRU.name())) {
			storageCfg.getDefaultDataRegionConfiguration().setPageEvictionMode(DataPageEvictionMode.RANDOM_2_LRU);
		}
		else if(evictionMode.equalsIgnoreCase(DataPageEvictionMode.RANDOM_LRU.name())) {
			storageCfg.getDefaultDataRegionConfiguration().setPageEvictionMode(DataPageEvictionMode.RANDOM_LRU);
		}
		else if(evictionMode.equalsIgnoreCase(DataPageEvictionMode.DISABLED.name())) {
			storageCfg.getDefaultDataRegionConfiguration().setPageEvictionMode(DataPageEvictionMode.DISABLED);
		}

		if(!nonDefaultDataRegions.isEmpty()) {
			storageCfg.setDataRegionConfigurations(nonDefaultDataRegions.toArray(new DataRegionConfiguration[nonDefaultDataRegions.size()]));
		}		

		// This value is replaced below by the stored WAL mode.
		storageCfg.setWalMode(WALMode.NONE);
		
		// The data, wal and archive folders under persistentRoot are created whether or not any
		// region is persistent.
		String storagePath=Utils.getFullPath(persistentRoot, "data");
		if(!new File(storagePath).exists()) {
			new File(storagePath).mkdirs();
		}
		String walPath=Utils.getFullPath(persistentRoot, "wal");
		if(!new File(walPath).exists()) {
			new File(walPath).mkdirs();
		}
		String archive=Utils.getFullPath(persistentRoot, "archive");
		if(!new File(archive).exists()) {
			new File(archive).mkdirs();
		}
		
		storageCfg.setStoragePath(storagePath);
		storageCfg.setWalPath(walPath);
		storageCfg.setWalArchivePath(archive);
		storageCfg.setWalMode(options.getWalMode());
		
		storageCfg.setWriteThrottlingEnabled(options.getWritethrottlingEnabled());
		
		cfg.setDataStorageConfiguration(storageCfg);
		
		// An explicit loader takes precedence. Otherwise a non-empty stored string is turned into
		// a loader by Utils.getClassLoaderFromURL, and if there is none, Ignite's default applies.
		if(customizedClassLoader!=null) {
			cfg.setClassLoader(customizedClassLoader);
		}
		else if(options.getCustomizedClassloader()!=null&&!options.getCustomizedClassloader().isEmpty()) {
			customizedClassLoader=Utils.getClassLoaderFromURL(options.getCustomizedClassloader());
			cfg.setClassLoader(customizedClassLoader);
		}

		// The name of each AGSSchema constant becomes a predefined SQL schema.
		AgsIgniteConfigurations.AGSSchema[] predefinedSchemas= AgsIgniteConfigurations.AGSSchema.values();

		if(predefinedSchemas!=null&& predefinedSchemas.length>0) {
			String[] schemaNames= new String[predefinedSchemas.length];
			int s=0;
			for(AgsIgniteConfigurations.AGSSchema schema:predefinedSchemas) {
				schemaNames[s++]=schema.name();
			}
			cfg.setSqlSchemas(schemaNames);
		}

		if(igniteLogSettingFile!=null) {
			// Without a settings file, Ignite keeps its default logger.
			IgniteLogger log = new Log4J2Logger(igniteLogSettingFile);
			cfg.setGridLogger(log);	
		}

		System.out.println("Starting ignite...");
        // getOrStart returns an instance with the same name that is already running, without
        // applying cfg, instead of failing.
        Ignite ignite = Ignition.getOrStart(cfg);
 		System.out.println("Ignite started...");
		return ignite;
	}

	/**
	 * Stops the node in the mode that start would use and always deletes the pid file.
	 * Deactivation is attempted only when requested and only for a node started through this
	 * object.
	 */
	public void stop(boolean deactivateClusterBeforeStop) throws Exception {
		String cacheStoreConfigFile=Utils.getFullPath(igniteDataDir, AgsIgniteConfigurations.CONFIGURE_FILE_NAME);
		String pidFileName=Utils.getFullPath(igniteDataDir,AgsIgniteConfigurations.IGNITE_PID);
		String configureXMLFile=Utils.getFullPath(igniteDataDir,AgsIgniteConfigurations.UNMANGED_IGNITE_CONFIG);
		if(new File(configureXMLFile).exists()) {
			// Stopping with cancel set to true interrupts running jobs instead of waiting for them
			// to finish.
			Ignition.stopAll(true);
		}
		else if(new File(cacheStoreConfigFile).exists()) {
			AgsIgniteConfigurations cacheStoreConfigureOptions=AgsIgniteConfigurations.readFromFile(cacheStoreConfigFile);
			AgsIgniteInstance agsIgniteInstance=cacheStoreConfigureOptions.getInstanceConfig();
			
			if(deactivateClusterBeforeStop && ignite!=null) {
				try {
					// Errors from deactivation are ignored so that the node is still stopped.
					ignite.cluster().active(false);
				}
				catch(Exception ex) {
					// swallow the exception
				}
			}
			Ignition.stop(agsIgniteInstance.getInstanceName(), true);
		}
		// The pid file is removed in every case, even when neither configuration file exists.
		File pidFile=new File(pidFileName);
		if(pidFile.exists()) {
			pidFile.delete();
		}
	}

	/**
	 * Reports the state of the unnamed default instance for the XML setup, or of the stored
	 * instance name otherwise. Returns null when nothing is configured.
	 */
	public IgniteState getIgniteState() throws Exception {
		String cacheStoreConfigFile=Utils.getFullPath(igniteDataDir, AgsIgniteConfigurations.CONFIGURE_FILE_NAME);
		String configureXMLFile=Utils.getFullPath(igniteDataDir,AgsIgniteConfigurations.UNMANGED_IGNITE_CONFIG);
		if(new File(configureXMLFile).exists()) {
			return Ignition.state();
		}
		if(new File(cacheStoreConfigFile).exists()) {
			AgsIgniteConfigurations cacheStoreConfigureOptions=AgsIgniteConfigurations.readFromFile(cacheStoreConfigFile);
			AgsIgniteInstance agsIgniteInstance=cacheStoreConfigureOptions.getInstanceConfig();
			return Ignition.state(agsIgniteInstance.getInstanceName());
		}
		return null;
	}
}
