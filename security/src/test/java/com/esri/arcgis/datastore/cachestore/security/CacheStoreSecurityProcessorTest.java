/*
 * Checks the node admission rules of CacheStoreSecurityProcessor, using dynamic proxies in place
 * of a kernel context and cluster nodes. authenticateNode returns non-null when it admits a node
 * and null when it refuses one, while validateNode returns null when a node is accepted.
 */
package com.esri.arcgis.datastore.cachestore.security;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.ignite.cluster.ClusterNode;
import org.apache.ignite.internal.GridKernalContext;
import org.apache.ignite.logger.NullLogger;
import org.apache.ignite.plugin.security.SecurityCredentials;
import org.junit.Test;

public class CacheStoreSecurityProcessorTest
{
	private static CacheStoreSecurityProcessor processor(
		String instance,
		String userName,
		String password
	)
	{
		CacheStoreSecurityConfiguration config = new CacheStoreSecurityConfiguration();
		config.setInstance(instance);
		config.setUserName(userName);
		config.setPassword(password);
		// Every call on the proxied context returns a NullLogger.
		GridKernalContext ctx = (GridKernalContext) Proxy.newProxyInstance(GridKernalContext.class.getClassLoader(),
			new Class<?>[] { GridKernalContext.class }, (proxy, method, args) -> new NullLogger());
		return new CacheStoreSecurityProcessor(ctx, config);
	}

	private static ClusterNode node(
		String instance,
		String userName,
		String password
	)
	{
		Map<String, Object> attrs = new HashMap<String, Object>();
		attrs.put(CacheStoreSecurityConfiguration.INSTANCE, instance);
		if(userName != null)
			attrs.put(CacheStoreSecurityConfiguration.USERNAME, userName);
		if(password != null)
			attrs.put(CacheStoreSecurityConfiguration.PASSWORD, password);
		UUID id = UUID.randomUUID();
		// attributes() returns the map, and every other method, id() included, returns the random
		// UUID.
		return (ClusterNode) Proxy.newProxyInstance(ClusterNode.class.getClassLoader(), new Class<?>[] { ClusterNode.class },
			(proxy, method, args) -> "attributes".equals(method.getName()) ? attrs : id);
	}

	@Test
	public void authenticateNodeChecksInstanceAndCredentials()
	{
		CacheStoreSecurityProcessor processor = processor("store", "keeper", "pass");
		// Credentials supplied at login are checked, and the node carries no user name or password
		// attributes.
		assertNotNull(processor.authenticateNode(node("store", null, null), new SecurityCredentials("keeper", "pass")));
		assertNull(processor.authenticateNode(node("store", "keeper", "pass"), new SecurityCredentials("keeper", "wrong")));
		// a password among the node attributes, which every member sees, is not read
		assertNull(processor.authenticateNode(node("store", "keeper", "pass"), null));
		// A different instance name is refused even with correct credentials.
		assertNull(processor.authenticateNode(node("other", null, null), new SecurityCredentials("keeper", "pass")));
		// With no configured user, a node of the matching instance is admitted without
		// credentials.
		assertNotNull(processor("store", null, null).authenticateNode(node("store", null, null), null));
		// With no configured instance, a node of any instance is admitted.
		assertNotNull(processor(null, null, null).authenticateNode(node("other", null, null), null));
	}

	@Test
	public void validateNodeChecksTheUserNameAttribute()
	{
		CacheStoreSecurityProcessor processor = processor("store", "keeper", "pass");
		// A matching user name attribute is accepted; a different one yields an error.
		assertNull(processor.validateNode(node("store", "keeper", null)));
		assertNotNull(processor.validateNode(node("store", "other", null)));
		// With a null second argument, a node without a user name attribute is rejected, while one
		// with the matching name is accepted.
		assertNotNull(processor.validateNode(node("store", null, null), null));
		assertNull(processor.validateNode(node("store", "keeper", null), null));
		// With no configured user, a node without a user name attribute passes.
		assertNull(processor("store", null, null).validateNode(node("store", null, null)));
	}
}
