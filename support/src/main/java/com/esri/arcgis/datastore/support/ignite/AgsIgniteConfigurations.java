/*
 * Models a cache store node's settings as one JSON object: ports, discovery addresses, memory
 * limits, data regions, write-ahead log mode, instance credentials and caches to create at
 * startup. Getters supply fixed defaults for ports and most switches, while nested parts are
 * rebuilt as fresh objects from their JSON text. writeToFile and readFromFile persist the whole
 * object through Utils. They pass the instance's admin name and password through Cryptographer,
 * encrypting on write and decrypting on read, so only the file holds the converted values.
 */
package com.esri.arcgis.datastore.support.ignite;

import com.esri.arcgis.datastore.support.Utils;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.security.Cryptographer;

import java.util.ArrayList;
import java.util.List;

import org.apache.ignite.configuration.WALMode;

public class AgsIgniteConfigurations extends JSONObject {
	public static final String SITESTORE_CACHE_NAME = "dsconfig";
	public static final String CONFIGURE_FILE_NAME = "cachestoreconfigure";
	public static final String LOG4J2_SETTING_FILE_NAME = "cachestorelogger.xml";
	public static final String IGNITE_PID = "cachestore.pid";
	public static final String UNMANGED_IGNITE_CONFIG = "cachestore.xml";
	
	public static final int DEFAULT_DISCSPI_PORT = 9820;
	public static final int DEFAULT_COMMSPI_PORT = 9830;
	public static final int DEFAULT_CLIENT_PORT = 9840;
	public static final int DEFAULT_REST_PORT = 9880;
	
	public static enum AGSSchema {
		feature_tile_cache,
	}
	
	/**
	 * Per-region memory settings kept as a JSON object, stored as elements of the dataRegions
	 * array.
	 */
	public static class DataRegionSetting extends JSONObject {
		public static final String NAME = "name";
		
		private static final String DATA_REGION_INIT_SIZE = "drInitSize";
		private static final String DATA_REGION_MAX_SIZE = "drMaxSize";
		private static final String EVICTION_MODE = "pageEvictionMode";
		private static final String PERSISTENT = "persistent";
		
		/**
		 * Both products fit in int, so 512 * 1024 * 1024 = 536870912 and 1024 * 1024 * 1024 =
		 * 1073741824 are exact before widening to long.
		 */
		public static final long DEFAULT_INIT_SIZE = 512 * 1024 * 1024; // 512M
		public static final long DEFAULT_MAX_SIZE = 1024 * 1024 * 1024; // 1G
		
		public DataRegionSetting() {}
		
		public DataRegionSetting(String json) {
			super(json);
		}
		
		public void setName(String name) {
			put(NAME, name);
		}
		
		public String getName() {
			return optString(NAME, null);
		}

		public void setInitSize(long size) {
			put(DATA_REGION_INIT_SIZE, size);
		}
		
		public Long getInitSize() {
			return optLong(DATA_REGION_INIT_SIZE, DEFAULT_INIT_SIZE);
		}
		
		public void setMaxSize(long size) {
			put(DATA_REGION_MAX_SIZE, size);
		}
		
		public Long getMaxSize() {
			return optLong(DATA_REGION_MAX_SIZE, DEFAULT_MAX_SIZE);
		}
		
		public void setPersistent(boolean on) {
			put(PERSISTENT, on);
		}
		
		/**
		 * Regions are not persistent unless set.
		 */
		public boolean getPersistent() {
			return optBoolean(PERSISTENT, false);
		}
		
		public void setEvictionMode(String mode) {
			put(EVICTION_MODE, mode);
		}
		
		public String getEvictionMode() {
			// Without a stored mode the region uses "RANDOM_2_LRU" page eviction.
			return optString(EVICTION_MODE, "RANDOM_2_LRU");
		}
	}
	
	
	private static final String NODE_NAME = "nodeName";
	private static final String DISC_SPI_PORT = "discSpiPort";
	private static final String DISC_SPI_IPFINDER_ADDRS = "ipFinderAddr";
	private static final String COMM_SPI_PORT = "commSpiPort";
	private static final String CLIENT_CONN_PORT = "clientConnPort";
	private static final String REST_PORT = "restPort";
	private static final String MAX_HEAP = "maxHeap";
	private static final String MAX_DIRECT_MEM = "maxDirectMemorySize";
	private static final String DATA_REGIONS = "dataRegions";
	public static final String DEFAULT_DATA_REGION = "Default_Region";
	public static final String PERSISTENT_DATA_REGION = "storageWithPersistence";
	private static final String STORE_CONFIG = "storeConfig";
	private static final String PRE_LOADED_CACHE_CONFIGS = "preLoadedCacheConfig";
	private static final String LAST_MODIFIED = "lastModified";
	private static final String WALMODE = "walMode";
	private static final String WRITETHROTTLING = "writesThrottling";
	private static final String DEFAULT_BACKUP_COPIES = "defaultNumOfBackupCopies";
	private static final String CUSTOMIZED_CLASSLOADER = "customizedClassloader";
	
	public AgsIgniteConfigurations() {}
	
	public AgsIgniteConfigurations(String json) {
		super(json);
	}
	
	public void setNodeName(String name) {
		put(NODE_NAME, name);
	}
	
	public String getNodeName() {
		if (has(NODE_NAME)) {
			return getString(NODE_NAME);
		}
		return null;
	}
	
	public void setDiscSpiPort(int port) {
		put(DISC_SPI_PORT, port);
	}
	
	/**
	 * Unset ports fall back to the DEFAULT_*_PORT constants, e.g. 9820 for discovery.
	 */
	public Integer getDiscSpiPort() {
		return optInt(DISC_SPI_PORT, DEFAULT_DISCSPI_PORT);
	}
	
	public void setDiscSpiIpfinderAddrs(JSONArray addrs) {
		put(DISC_SPI_IPFINDER_ADDRS, addrs);
	}
	
	public JSONArray getDiscSpiIpfinderAddrs() {
		if (has(DISC_SPI_IPFINDER_ADDRS)) {
			return getJSONArray(DISC_SPI_IPFINDER_ADDRS);
		}
		return null;
	}

	public void setCommSpiPort(int port) {
		put(COMM_SPI_PORT, port);
	}
	
	public int getCommSpiPort() {
		return optInt(COMM_SPI_PORT, DEFAULT_COMMSPI_PORT);
	}
	
	public void setClientConnPort(int clientPort) {
		put(CLIENT_CONN_PORT, clientPort);
	}
	
	public int getClientConnPort() {
		return optInt(CLIENT_CONN_PORT, DEFAULT_CLIENT_PORT);
	}
	
	public void setRestPort(int restPort) {
		put(REST_PORT, restPort);
	}
	
	public int getRestPort() {
		return optInt(REST_PORT, DEFAULT_REST_PORT);
	}
	
	public void setMaxHeapSetting(String maxHeapSetting) {
		put(MAX_HEAP, maxHeapSetting);
	}
	
	public String getMaxHeapSetting() {
		return optString(MAX_HEAP);
	}

	
	public void setMaxDirectMemSetting(String setting) {
		put(MAX_DIRECT_MEM, setting);
	}
	
	public String getMaxDirectMemSetting() {
		return optString(MAX_DIRECT_MEM, null);
	}

	public void setDataRegions(JSONArray dataRegions) {
		put(DATA_REGIONS, dataRegions);
	}
	
	public JSONArray getDataRegions() {
		// An absent key yields a new empty array that is not stored, so adding to it does not
		// change this object.
		if (has(DATA_REGIONS)) 
			return getJSONArray(DATA_REGIONS);
		return new JSONArray();
	}
	
	public void setInstanceConfig(AgsIgniteInstance storeConfig) {
		put(STORE_CONFIG, storeConfig);
	}
	
	public AgsIgniteInstance getInstanceConfig() {
		// Parses a fresh AgsIgniteInstance from the stored JSON text; changes to it take effect
		// only after setInstanceConfig.
		if (has(STORE_CONFIG)) {
			return new AgsIgniteInstance(getJSONObject(STORE_CONFIG).toString());
		}
		return null;
	}
	
	public void setWalMode(WALMode walMode) {
		put(WALMODE, walMode.name());
	}
	
	public WALMode getWalMode() {
		// Defaults to LOG_ONLY; an unknown stored name makes valueOf throw
		// IllegalArgumentException.
		return WALMode.valueOf(optString(WALMODE, WALMode.LOG_ONLY.name()));
	}
	public void setWritethrottlingEnabled(boolean enable){
		put(WRITETHROTTLING, enable);
	}
	public boolean getWritethrottlingEnabled(){
		// Write throttling is on unless disabled.
		return optBoolean(WRITETHROTTLING, true);
	}
	public void setDefaultBackupCopies(int numOfCopies){
		put(DEFAULT_BACKUP_COPIES, numOfCopies);
	}
	public int getDefaultBackupCopies(){
		// Defaults to zero backup copies.
		return optInt(DEFAULT_BACKUP_COPIES, 0);
	}

	public void setCustomizedClassloader(String className) {
		put(CUSTOMIZED_CLASSLOADER, className);
	}
	
	public String getCustomizedClassloader() {
		return optString(CUSTOMIZED_CLASSLOADER, null);
	}
	
	public void setPreLoadedCacheConfigs(final List<AgsCacheConfig> agsCacheConfigList) {
		// Each AgsCacheConfig is added to a new array, replacing any earlier list.
		final JSONArray arrCacheConfigs = new JSONArray();
		for (AgsCacheConfig agsCacheConfig : agsCacheConfigList) {
			arrCacheConfigs.put(agsCacheConfig);
		}
		put(PRE_LOADED_CACHE_CONFIGS, arrCacheConfigs);
	}
	
	public List<AgsCacheConfig>  getPreLoadedCacheConfigs() {
		// Returns null when the key is absent, unlike getDataRegions; each element is re-parsed
		// into a new AgsCacheConfig, so edits to the list are not stored back.
		if (has(PRE_LOADED_CACHE_CONFIGS)) {
			final JSONArray arrCacheConfigs = getJSONArray(PRE_LOADED_CACHE_CONFIGS);
			List<AgsCacheConfig> agsCacheConfigList = new ArrayList<AgsCacheConfig>();
			for (int i = 0; i < arrCacheConfigs.length(); i++) {
				AgsCacheConfig agsCacheConfig = new AgsCacheConfig(arrCacheConfigs.getJSONObject(i).toString());
				agsCacheConfigList.add(agsCacheConfig);
			}
			return agsCacheConfigList;
		}
		
		return null;
	}
	
	public void setLastModified(long mills) {
		put(LAST_MODIFIED, mills);
	}
	
	public Long getLastModified() {
		if (has(LAST_MODIFIED)) {
			// The value is read as a string and then parsed, yielding a boxed long or null when
			// unset.
			return Long.parseLong(getString(LAST_MODIFIED));
		}
		
		return null;
	}
	
	/**
	 * The store config must be set, since its credentials are read without a null check on it.
	 */
	public static void writeToFile(final AgsIgniteConfigurations configureOptions, final String configureFile) throws Exception {
		// Working on a copy made from the JSON text keeps the caller's object holding plain
		// credentials.
		AgsIgniteConfigurations configureOptionsCopy = new AgsIgniteConfigurations(configureOptions.toString());
		AgsIgniteInstance storeConfig = configureOptionsCopy.getInstanceConfig();
		
		Cryptographer cryptographer = new Cryptographer();
		
		if (storeConfig.getAdminName() != null) {
			storeConfig.setAdminName( cryptographer.encrypt(storeConfig.getAdminName()) ); 
		}
		
		if (storeConfig.getAdminPassword() != null) {
			storeConfig.setAdminPassword( cryptographer.encrypt(storeConfig.getAdminPassword()) );
		}
		
		configureOptionsCopy.setInstanceConfig(storeConfig);
		// Written indented by 2, replacing any existing file, and synced to disk.
		Utils.writeStringToFile(configureFile, configureOptionsCopy.toString(2), true, true);
	}
	
	/**
	 * Reads the file as UTF-8, rebuilds the settings and decrypts the admin name and password that
	 * writeToFile encrypted.
	 */
	public static AgsIgniteConfigurations readFromFile(final String configureFile) throws Exception {
		String encryptedString = Utils.readFileAsString(configureFile);
		AgsIgniteConfigurations configureOptions = new AgsIgniteConfigurations(encryptedString);
		AgsIgniteInstance storeConfig = configureOptions.getInstanceConfig();
		
		Cryptographer cryptographer = new Cryptographer();
		
		if (storeConfig.getAdminName() != null) {
			storeConfig.setAdminName( cryptographer.decrypt(storeConfig.getAdminName()) ); 
		}
		
		if (storeConfig.getAdminPassword() != null) {
			storeConfig.setAdminPassword( cryptographer.decrypt(storeConfig.getAdminPassword()) );
		}
		
		// getInstanceConfig returned a separate object, so the decrypted values must be put back
		// here.
		configureOptions.setInstanceConfig(storeConfig);
		
		return configureOptions;
	}
}
