/*
 * Keeps one datastore instance's settings as fields of a JSON object under fixed keys; it can
 * start empty or be parsed from a JSON string. Setters put a value under its key, and getters
 * return null when that key is absent.
 */
package com.esri.arcgis.datastore.support.ignite;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * JSON-backed instance settings; the admin name and password are stored encrypted in the
 * configuration file.
 */
public class AgsIgniteInstance extends JSONObject {
	/**
	 * These constants are the JSON field names, so renaming one stops existing JSON from being
	 * read back under the new key.
	 */
	private static final String DATASTORE_NAME = "datastoreName";
	private static final String INSTANCE_NAME = "instanceName";
	private static final String ADMIN_NAME = "adminName";
	private static final String ADMIN_PASSWORD = "adminPassword";
	private static final String LAST_MODIFIED = "lastModified";

	public AgsIgniteInstance() {}
	
	public AgsIgniteInstance(String json) {
		super(json);
	}
	
	
	public void setDataStoreName(String dsName) {
		put(DATASTORE_NAME, dsName);
	}
	
	public String getDatastoreName() {
		if (has(DATASTORE_NAME)) {
			return getString(DATASTORE_NAME);
		}
		return null;
	}
	
	public void setInstanceName(String inst) {
		put(INSTANCE_NAME, inst);
	}
	
	public String getInstanceName() {
		// Using optString with a null default gives the same null-for-absent result as the
		// has/getString checks in the other getters.
		return optString(INSTANCE_NAME, null);
	}

	
	public void setAdminName(String adminName) {
		put(ADMIN_NAME, adminName);
	}
	
	public String getAdminName() {
		if (has(ADMIN_NAME)) {
			return getString(ADMIN_NAME);
		}
		return null;
	}
	
	public void setAdminPassword(String adminPassword) {
		put(ADMIN_PASSWORD, adminPassword);
	}
	
	public String getAdminPassword() {
		if (has(ADMIN_PASSWORD)) {
			return getString(ADMIN_PASSWORD);
		}
		return null;
	}
	
	public void setLastModified(long mills) {
		put(LAST_MODIFIED, mills);
	}
	
	/**
	 * The boxed Long return type lets a missing timestamp come back as null, which a stored 0
	 * never would.
	 */
	public Long getLastModified() {
		if (has(LAST_MODIFIED)) {
			// Getters return null for absent keys rather than throwing, unlike a direct getLong.
			return new Long(getLong(LAST_MODIFIED));
		}
		
		return null;
	}
}
