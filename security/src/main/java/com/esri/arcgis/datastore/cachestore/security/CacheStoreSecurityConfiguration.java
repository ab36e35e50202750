/*
 * Carries the instance name, user name and password that the security plugin checks joining nodes
 * and clients against. providerClass names CacheStoreSecurityProvider as the plugin this
 * configuration belongs to.
 */
package com.esri.arcgis.datastore.cachestore.security;

import org.apache.ignite.internal.IgniteNodeAttributes;
import org.apache.ignite.plugin.PluginConfiguration;
import org.apache.ignite.plugin.PluginProvider;

public class CacheStoreSecurityConfiguration implements PluginConfiguration
{
	/**
	 * This is the key Ignite uses for a node's instance-name attribute, so the processor can read
	 * it straight from node attributes.
	 */
	public static final String INSTANCE = IgniteNodeAttributes.ATTR_IGNITE_INSTANCE_NAME;
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";

	/**
	 * All three fields start null, and the processor skips any check whose values are still null.
	 */
	private String instance = null;
	private String userName = null;
	private String password = null;

	public Class<? extends PluginProvider> providerClass()
	{
		return CacheStoreSecurityProvider.class;
	}

	public void setInstance(
		String inst
	)
	{
		instance = inst;
	}

	public String getInstance()
	{
		return instance;
	}

	public void setUserName(
		String user
	)
	{
		userName = user;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setPassword(
		String password
	)
	{
		this.password = password;
	}

	public String getPassword()
	{
		return password;
	}
}
