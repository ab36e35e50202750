/*
 * Holds one cache's settings as JSON keys and turns them into an Ignite CacheConfiguration.
 * Setters write keys and getters read them back with fallbacks, so an instance can be serialised
 * as JSON and parsed again, as AgsIgniteConfigurations does for preloaded caches.
 * toIgniteCacheConfiguration copies only the settings that are present, so Ignite keeps its own
 * defaults for the rest.
 */
package com.esri.arcgis.datastore.support.ignite;

import com.esri.arcgis.discovery.json.JSONObject;

import java.util.concurrent.TimeUnit;

import javax.cache.expiry.Duration;
import javax.cache.expiry.TouchedExpiryPolicy;

import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.configuration.CacheConfiguration;

public class AgsCacheConfig extends JSONObject {
	public static enum AgsCacheMode {
		LOCAL, REPLICATED, PARTITIONED;
		
		/**
		 * Maps by constant; a null argument matches no branch and yields null.
		 */
		public static CacheMode toIgniteCacheMode(AgsCacheMode cacheMode) {
			if (AgsCacheMode.LOCAL.equals(cacheMode)) 
				return CacheMode.LOCAL;
			
			if (AgsCacheMode.REPLICATED.equals(cacheMode)) 
				return CacheMode.REPLICATED;
			
			if (AgsCacheMode.PARTITIONED.equals(cacheMode)) 
				return CacheMode.PARTITIONED;
			
			return null;
		}
	}
	
	private static final String NAME = "name";
	private static final String DATA_REGION = "dataRegion";
	private static final String SQL_SCHEMA = "sqlSchema";
	private static final String CACHE_MODE = "cacheMode";
	private static final String REPLICAS = "replicas";
	private static final String GROUP_NAME = "group";
	private static final String EXPIRY_POLICY_IN_MINUTES = "expiryPolicyInMinutes";
	
	public AgsCacheConfig() {}
	
	public AgsCacheConfig(String json) {
		super(json);
	}
	
	
	public void setName(String name) {
		put(NAME, name);
	}
	
	public String getName() {
		return optString(NAME, null);
	}
	
	public void setGroupName(String groupName){
		put(GROUP_NAME, groupName);
	}
	
	public String getGroupName(){
		return optString(GROUP_NAME, null);
	}
	
	public void setDataRegion(String dataRegion) {
		put(DATA_REGION, dataRegion);
	}
	
	public String getDataRegion() {
		return optString(DATA_REGION, null);
	}

	
	public void setSqlSchema(String schema) {
		put(SQL_SCHEMA, schema);
	}
	
	public String getSqlSchema() {
		return optString(SQL_SCHEMA, null);
	}
	
	/**
	 * Passing null deletes the key instead of storing a null; the enum name is stored, e.g.
	 * "PARTITIONED".
	 */
	public void setCacheMode(AgsCacheMode cacheMode) {
		if (cacheMode == null) {
			remove(CACHE_MODE);
			return;
		}
		
		put(CACHE_MODE, cacheMode.name());
	}
	
	public AgsCacheMode getCacheMode() {
		String strCacheMode = optString(CACHE_MODE, null);
		if (strCacheMode != null) {
			// An unknown stored name makes valueOf throw IllegalArgumentException.
			return AgsCacheMode.valueOf(strCacheMode);
		}
			
		return null;
	}
	
	public void setReplicas(int replicas) {
		put(REPLICAS, replicas);
	}
	
	public int getReplicas() {
		// Falls back to 1 when unset, so a converted cache gets one backup copy by default.
		return optInt(REPLICAS, 1);
	}
	
	/**
	 * Only positive values are kept; null, 0 or -5 remove the key, meaning no expiry.
	 */
	public void setExpiryPolicyInMinutes(Integer expiryPolicyInMinutes){
		if(expiryPolicyInMinutes != null && expiryPolicyInMinutes > 0) {
			put(EXPIRY_POLICY_IN_MINUTES, expiryPolicyInMinutes);
		}else {
			remove(EXPIRY_POLICY_IN_MINUTES);
		}
	}
	
	public Integer getExpiryPolicyInMinutes(){
		// Uses has/getInt so an unset key gives null rather than a default number.
		if(this.has(EXPIRY_POLICY_IN_MINUTES)) {
			return this.getInt(EXPIRY_POLICY_IN_MINUTES);
		}else {
			return null;
		}
	}
	
	/**
	 * The name is always copied, even when null; the other optional settings are applied only when
	 * set.
	 */
	public static CacheConfiguration toIgniteCacheConfiguration(final AgsCacheConfig agsCacheConfig) {
		CacheConfiguration cfg = new CacheConfiguration();
		cfg.setName(agsCacheConfig.getName());

		if (agsCacheConfig.getDataRegion() != null)
			cfg.setDataRegionName(agsCacheConfig.getDataRegion());
		
		if (agsCacheConfig.getSqlSchema() != null) {
			cfg.setSqlSchema(agsCacheConfig.getSqlSchema());
		}

		if (agsCacheConfig.getCacheMode() != null) {
			cfg.setCacheMode(AgsCacheConfig.AgsCacheMode.toIgniteCacheMode(agsCacheConfig.getCacheMode()));
		}

		// Replicas become Ignite backups, so 2 keeps two copies besides the primary one.
		cfg.setBackups(agsCacheConfig.getReplicas()); // number of backup copies
		
		//group name
		if(agsCacheConfig.getGroupName() != null){
			cfg.setGroupName(agsCacheConfig.getGroupName());
		}
		
		//expiry policy
		if(agsCacheConfig.getExpiryPolicyInMinutes() != null) {			
			// A touched policy resets the timer on create, access and update, so with 30 an entry
			// expires 30 minutes after it was last used.
			cfg.setExpiryPolicyFactory(TouchedExpiryPolicy
									   .factoryOf(new Duration(TimeUnit.MINUTES, agsCacheConfig.getExpiryPolicyInMinutes())));			
		}
		
		return cfg;
	}
}
