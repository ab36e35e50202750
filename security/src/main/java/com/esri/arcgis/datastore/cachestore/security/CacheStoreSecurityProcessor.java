/*
 * Adds a credential gate to Ignite node discovery and client authentication, driven by one
 * CacheStoreSecurityConfiguration passed in at construction. start() attaches the configured user
 * name and password to the local node as security credentials. authenticateNode checks a joining
 * node's instance-name attribute and its credentials, validateNode checks its "username"
 * attribute, and authenticate checks the credentials of an AuthenticationContext. A check is
 * skipped when the configuration or its values are null, and a passing check yields a fresh
 * CacheStoreSecurityContext that allows every operation. authorize does nothing, so an admitted
 * node or client faces no further permission check here.
 */
package com.esri.arcgis.datastore.cachestore.security;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import org.apache.ignite.IgniteCheckedException;
import org.apache.ignite.cluster.ClusterNode;
import org.apache.ignite.internal.GridComponent;
import org.apache.ignite.internal.GridKernalContext;
import org.apache.ignite.internal.IgniteInternalFuture;
import org.apache.ignite.internal.IgniteNodeAttributes;
import org.apache.ignite.internal.processors.GridProcessorAdapter;
import org.apache.ignite.internal.processors.security.GridSecurityProcessor;
import org.apache.ignite.internal.processors.security.SecurityContext;
import org.apache.ignite.lang.IgniteFuture;
import org.apache.ignite.plugin.IgnitePlugin;
import org.apache.ignite.plugin.security.AuthenticationContext;
import org.apache.ignite.plugin.security.SecurityCredentials;
import org.apache.ignite.plugin.security.SecurityPermission;
import org.apache.ignite.plugin.security.SecuritySubject;
import org.apache.ignite.spi.IgniteNodeValidationResult;
import org.apache.ignite.spi.discovery.DiscoveryDataBag;
import org.apache.ignite.spi.discovery.DiscoverySpiNodeAuthenticator;

/**
 * One object serves as discovery node authenticator, security processor and plugin object, so
 * every one of these hooks shares the same configuration.
 */
public class CacheStoreSecurityProcessor extends GridProcessorAdapter implements DiscoverySpiNodeAuthenticator,
		GridSecurityProcessor, IgnitePlugin
{
	// Configuration object is used for node validation.
	// validateNode methods uses this configuration to validate joining nodes.
	private CacheStoreSecurityConfiguration cacheStoreSecurityConfig = null;

	/**
	 * The configuration may be null, in which case every check below admits the node or client and
	 * start() adds no credentials.
	 */
	protected CacheStoreSecurityProcessor(
		GridKernalContext ctx,
		CacheStoreSecurityConfiguration cacheStoreSecurityConfig
	)
	{
		super(ctx);
		this.cacheStoreSecurityConfig = cacheStoreSecurityConfig;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.apache.ignite.spi.discovery.DiscoverySpiNodeAuthenticator#authenticateNode(org.apache.ignite.cluster.ClusterNode
	 * ,
	 * org.apache.ignite.plugin.security.SecurityCredentials)
	 */
	@Override
	public SecurityContext authenticateNode(
		ClusterNode node,
		SecurityCredentials cred
	)
	{
		//Authenticate node using instance name, username and password.
		//'null' indicates node validation failed.
		// Validate ignite instance name
		if(cacheStoreSecurityConfig != null && cacheStoreSecurityConfig.getInstance() != null)
		{
			// Return null if this node does not have a matching 'instance name'
			String clusterInstanceName = cacheStoreSecurityConfig.getInstance();
			if(clusterInstanceName != null)
			{
				// Only the instance-name attribute is compared here. For example, with configured
				// instance "a", a node whose attribute is "b" or absent makes equals false and is
				// refused with null.
				Map<String, Object> attrs = node.attributes();
				Object nodeInstance = attrs.get(CacheStoreSecurityConfiguration.INSTANCE);
				if(!clusterInstanceName.equals(nodeInstance))
					return null;
			}
		}

		//Validate user name and password if it is configured.
		if(cacheStoreSecurityConfig != null && cacheStoreSecurityConfig.getUserName() != null
			&& cacheStoreSecurityConfig.getPassword() != null)
		{
			//Check the cred: the node's security credentials, which are not among its attributes.
			if(cred != null)
			{
				// getLogin and getPassword return Object, so a value that is not a String makes
				// these casts throw ClassCastException instead of returning null.
				String userName = (String) cred.getLogin(); //username
				String password = (String) cred.getPassword(); //password

				// Both values must match exactly and case-sensitively. For example, with "u"/"p"
				// configured, credentials "u"/"x" are refused, and a null login or password never
				// equals the configured value.
				if(cacheStoreSecurityConfig.getUserName().equals(userName)
					&& cacheStoreSecurityConfig.getPassword().equals(password))
					return new CacheStoreSecurityContext();
				else
					return null;
			}
			else
				return null;
		}
		else
			return new CacheStoreSecurityContext();
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.ignite.spi.discovery.DiscoverySpiNodeAuthenticator#isGlobalNodeAuthentication()
	 */
	@Override
	public boolean isGlobalNodeAuthentication(
	)
	{
		// Returning false tells discovery that not every node in the topology has to take part in
		// authenticating a joining node.
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.ignite.internal.GridComponent#onKernalStart()
	 */
	@Override
	public void onKernalStart(
		boolean activeOnStart
	)
		throws IgniteCheckedException
	{
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.ignite.internal.GridComponent#onKernalStop(boolean)
	 */
	@Override
	public void onKernalStop(
		boolean cancel
	)
	{
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.ignite.internal.GridComponent#onDisconnected(org.apache.ignite.lang.IgniteFuture)
	 */
	@Override
	public void onDisconnected(
		IgniteFuture<?> reconnectFut
	)
		throws IgniteCheckedException
	{
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.ignite.internal.GridComponent#onReconnected(boolean)
	 */
	@Override
	public IgniteInternalFuture<?> onReconnected(
		boolean clusterRestarted
	)
		throws IgniteCheckedException
	{
		// No reconnect work is started, so no future is returned.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.ignite.internal.GridComponent#discoveryDataType()
	 */
	@Override
	public GridComponent.DiscoveryDataExchangeType discoveryDataType(
	)
	{
		// This processor exchanges no discovery data, which matches the empty collect and receive
		// hooks below.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.apache.ignite.internal.GridComponent#collectJoiningNodeData(org.apache.ignite.spi.discovery.DiscoveryDataBag)
	 */
	@Override
	public void collectJoiningNodeData(
		DiscoveryDataBag dataBag
	)
	{
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.apache.ignite.internal.GridComponent#collectGridNodeData(org.apache.ignite.spi.discovery.DiscoveryDataBag)
	 */
	@Override
	public void collectGridNodeData(
		DiscoveryDataBag dataBag
	)
	{
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.apache.ignite.internal.GridComponent#onGridDataReceived(org.apache.ignite.spi.discovery.DiscoveryDataBag.
	 * GridDiscoveryData)
	 */
	@Override
	public void onGridDataReceived(
		DiscoveryDataBag.GridDiscoveryData data
	)
	{
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.apache.ignite.internal.GridComponent#onJoiningNodeDataReceived(org.apache.ignite.spi.discovery.DiscoveryDataBag
	 * .JoiningNodeDiscoveryData)
	 */
	@Override
	public void onJoiningNodeDataReceived(
		DiscoveryDataBag.JoiningNodeDiscoveryData data
	)
	{
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.ignite.internal.processors.GridProcessor#start()
	 */
	@Override
	public void start(
	)
		throws IgniteCheckedException
	{
		// Writes to standard output on each start. The credentials attribute below is added only
		// when a configuration exists, and it holds null for a user name or password that was
		// never set.
		System.out.println("Processor: start");
		//The node joins with its credentials as security credentials, which discovery keeps out of the node attributes.
		if(cacheStoreSecurityConfig != null)
			ctx.addNodeAttribute(IgniteNodeAttributes.ATTR_SECURITY_CREDENTIALS,
				new SecurityCredentials(cacheStoreSecurityConfig.getUserName(), cacheStoreSecurityConfig.getPassword()));
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.ignite.internal.processors.GridProcessor#stop(boolean)
	 */
	@Override
	public void stop(
		boolean cancel
	)
		throws IgniteCheckedException
	{
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.ignite.internal.processors.GridProcessor#printMemoryStats()
	 */
	@Override
	public void printMemoryStats(
	)
	{
	}

	/**
	 * Returning null accepts the node, and returning a result object refuses it.
	 */
	@Override
	public IgniteNodeValidationResult validateNode(
		ClusterNode node
	)
	{
		// The check runs only when both user name and password are configured, even though only
		// the user name is compared. Otherwise every node passes.
		if(cacheStoreSecurityConfig != null && cacheStoreSecurityConfig.getUserName() != null
			&& cacheStoreSecurityConfig.getPassword() != null)
		{
			//The password is not among the node attributes: authenticateNode has checked it.
			Map<String, Object> attrs = node.attributes();
			// Reads the attribute under the key "username", which is not the security-credentials
			// attribute that start() adds. An absent key gives null, and null leads to refusal.
			Object userName = attrs.get(CacheStoreSecurityConfiguration.USERNAME);

			if(cacheStoreSecurityConfig.getUserName().equals(userName))
			{
				return null;
			}
			else
			{
				// The same text fills both messages of the result.
				return new IgniteNodeValidationResult(node.id(), "Access denied", "Access denied");
			}
		}
		else
			return null;
	}

	/**
	 * Applies the same rule as the single-argument overload and ignores the joining node's
	 * discovery data.
	 */
	@Override
	public IgniteNodeValidationResult validateNode(
		ClusterNode node,
		DiscoveryDataBag.JoiningNodeDiscoveryData discoData
	)
	{
		if(cacheStoreSecurityConfig != null && cacheStoreSecurityConfig.getUserName() != null
			&& cacheStoreSecurityConfig.getPassword() != null)
		{
			//The password is not among the node attributes: authenticateNode has checked it.
			Map<String, Object> attrs = node.attributes();
			Object userName = attrs.get(CacheStoreSecurityConfiguration.USERNAME);

			if(cacheStoreSecurityConfig.getUserName().equals(userName))
			{
				return null;
			}
			else
			{
				return new IgniteNodeValidationResult(node.id(), "Access denied", "Access denied");
			}
		}
		else
			return null;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.apache.ignite.internal.processors.security.GridSecurityProcessor#authenticate(org.apache.ignite.plugin.security
	 * .AuthenticationContext)
	 */
	@Override
	public SecurityContext authenticate(
		AuthenticationContext ctx
	)
		throws IgniteCheckedException
	{
		// Repeats the credential part of authenticateNode for an AuthenticationContext, without
		// the instance-name check. A null result means authentication failed.
		if(cacheStoreSecurityConfig != null && cacheStoreSecurityConfig.getUserName() != null
			&& cacheStoreSecurityConfig.getPassword() != null)
		{
			// When a user name and password are configured, a context without credentials is
			// refused.
			SecurityCredentials cred = ctx.credentials();
			if(cred != null)
			{
				String userName = (String) cred.getLogin();
				String password = (String) cred.getPassword();
				// For example, with "u"/"p" configured, credentials "u"/"p" get a new all-allowed
				// context, while "u"/"x" or "U"/"p" get null.
				if(cacheStoreSecurityConfig.getUserName().equals(userName)
					&& cacheStoreSecurityConfig.getPassword().equals(password))
					return new CacheStoreSecurityContext();
				else
					return null;
			}
			else
			{
				return null;
			}
		}
		else
			return new CacheStoreSecurityContext();
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.ignite.internal.processors.security.GridSecurityProcessor#authenticatedSubjects()
	 */
	@Override
	public Collection<SecuritySubject> authenticatedSubjects(
	)
		throws IgniteCheckedException
	{
		// No subjects are tracked, so this list is always empty and authenticatedSubject below
		// always returns null.
		return Collections.emptyList();
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.ignite.internal.processors.security.GridSecurityProcessor#authenticatedSubject(java.util.UUID)
	 */
	@Override
	public SecuritySubject authenticatedSubject(
		UUID subjId
	)
		throws IgniteCheckedException
	{
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.apache.ignite.internal.processors.security.GridSecurityProcessor#authorize(java.lang.String,
	 * org.apache.ignite.plugin.security.SecurityPermission,
	 * org.apache.ignite.internal.processors.security.SecurityContext)
	 */
	@Override
	public void authorize(
		String name,
		SecurityPermission perm,
		SecurityContext securityCtx
	)
		throws org.apache.ignite.plugin.security.SecurityException
	{
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.ignite.internal.processors.security.GridSecurityProcessor#onSessionExpired(java.util.UUID)
	 */
	@Override
	public void onSessionExpired(
		UUID subjId
	)
	{
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.ignite.internal.processors.security.GridSecurityProcessor#enabled()
	 */
	@Override
	public boolean enabled(
	)
	{
		// Reports security as enabled, although authorize above never rejects an operation.
		return true;
	}
}
