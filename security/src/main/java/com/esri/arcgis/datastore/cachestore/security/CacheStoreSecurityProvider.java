package com.esri.arcgis.datastore.cachestore.security;

import java.io.Serializable;
import java.util.UUID;

import org.apache.ignite.IgniteCheckedException;
import org.apache.ignite.cluster.ClusterNode;
import org.apache.ignite.internal.GridKernalContext;
import org.apache.ignite.internal.IgniteKernal;
import org.apache.ignite.internal.processors.security.GridSecurityProcessor;
import org.apache.ignite.plugin.CachePluginContext;
import org.apache.ignite.plugin.CachePluginProvider;
import org.apache.ignite.plugin.ExtensionRegistry;
import org.apache.ignite.plugin.IgnitePlugin;
import org.apache.ignite.plugin.PluginConfiguration;
import org.apache.ignite.plugin.PluginContext;
import org.apache.ignite.plugin.PluginProvider;
import org.apache.ignite.plugin.PluginValidationException;

//A plugin is an aggregator of functionality shipped as separate module and can be plugged into the grid to
//extend existing Ignite functionality.
//A plugin can add its own features or customize default Ignite behavior.
//Plugin can get control during all major phases of Ignite life cycle
//like configuration validation, initialization, start, stop and so on.
//A plugin can provide custom components that is later can be accessed by other components or user's code.
//All implemented plugin will be notified during standard Ignite grid node life cycle callbacks
//and can hook custom logic into this event handling.

public class CacheStoreSecurityProvider implements PluginProvider<CacheStoreSecurityConfiguration>
{
	private GridKernalContext igniteCtx;

	// Configuration object is used for node validation.
	// validateNode methods uses this configuration to validate joining nodes.
	private CacheStoreSecurityConfiguration cacheStoreSecurityConfig = null;

	public CacheStoreSecurityProvider()
	{
	}

	@Override
	public String name()
	{
		return "ArcGISCacheStoreSecurityProvider";
	}

	@Override
	public String version()
	{
		return "1.0";
	}

	@Override
	public String copyright()
	{
		return "Copy righted by Example Corp";
	}

	@Override
	public IgnitePlugin plugin()
	{
		//CacheStoreSecurityProcessor is a special processor plugin
		return new CacheStoreSecurityProcessor(igniteCtx, cacheStoreSecurityConfig);
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.ignite.plugin.PluginProvider#initExtensions(org.apache.ignite.plugin.PluginContext,
	 * org.apache.ignite.plugin.ExtensionRegistry)
	 * Initializes plugin configuration
	 */
	@Override
	public void initExtensions(
		PluginContext ctx,
		ExtensionRegistry registry
	)
		throws IgniteCheckedException
	{
		igniteCtx = ((IgniteKernal) ctx.grid()).context();

		// Read plugin configuration to verify user name and password.
		PluginConfiguration[] pluginConfigs = ctx.grid().configuration().getPluginConfigurations();
		if(pluginConfigs != null)
		{
			for(PluginConfiguration c : pluginConfigs)
			{
				if(c instanceof CacheStoreSecurityConfiguration)
				{
					System.out.println("CacheStoreSecurityConfiguration:"
						+ ((CacheStoreSecurityConfiguration) c).getUserName() + "/"
						+ "****");

					cacheStoreSecurityConfig = (CacheStoreSecurityConfiguration) c;
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.ignite.plugin.PluginProvider#createComponent(org.apache.ignite.plugin.PluginContext,
	 * java.lang.Class)
	 * This method can be used to provide implementation of GridSecurityProcessor component for this plugin provider.
	 */
	@Override
	public Object createComponent(
		PluginContext ctx,
		@SuppressWarnings("rawtypes") Class cls
	)
	{
		if(cacheStoreSecurityConfig != null && cls.isAssignableFrom(GridSecurityProcessor.class))
			return new CacheStoreSecurityProcessor(igniteCtx, cacheStoreSecurityConfig);
		else
			return null;
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.ignite.plugin.PluginProvider#createCacheProvider(org.apache.ignite.plugin.CachePluginContext)
	 */
	@Override
	public CachePluginProvider createCacheProvider(
		CachePluginContext ctx
	)
	{
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.ignite.plugin.PluginProvider#start(org.apache.ignite.plugin.PluginContext)
	 */
	@Override
	public void start(
		PluginContext ctx
	)
		throws IgniteCheckedException
	{
	}

	@Override
	public void stop(
		boolean cancel
	)
		throws IgniteCheckedException
	{
	}

	@Override
	public void onIgniteStart(
	)
		throws IgniteCheckedException
	{
	}

	@Override
	public void onIgniteStop(
		boolean cancel
	)
	{
	}

	@Override
	public Serializable provideDiscoveryData(
		UUID nodeId
	)
	{
		return null;
	}

	@Override
	public void receiveDiscoveryData(
		UUID nodeId,
		Serializable data
	)
	{
	}

	@Override
	public void validateNewNode(
		ClusterNode node
	)
		throws PluginValidationException
	{
	}
}
