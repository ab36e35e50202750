/*
 * Answers permission questions by granting or denying each of the four operation kinds as a whole,
 * using one boolean per kind that the allow methods set. Every check ignores the cache, task or
 * service name and the permission asked for, and returns only the stored flag.
 */
package com.esri.arcgis.datastore.cachestore.security;

import java.io.Serializable;

import org.apache.ignite.internal.processors.security.SecurityContext;
import org.apache.ignite.plugin.security.SecurityPermission;
import org.apache.ignite.plugin.security.SecuritySubject;

public class CacheStoreSecurityContext implements SecurityContext, Serializable
{
	private static final long serialVersionUID = 0;

	/**
	 * All flags start true, so a context built with the no-argument constructor, as the processor
	 * builds it, allows every operation.
	 */
	private boolean bTaskOperationAllowed = true;
	private boolean bCacheOperationAllowed = true;
	private boolean bServiceOperationAllowed = true;
	private boolean bSystemOperationAllowed = true;

	public CacheStoreSecurityContext(
	)
	{
	}

	public void allowTaskOperation(
		boolean allowed
	)
	{
		bTaskOperationAllowed = allowed;
	}

	public void allowCacheOperation(
		boolean allowed
	)
	{
		bCacheOperationAllowed = allowed;
	}

	public void allowServiceOperation(
		boolean allowed
	)
	{
		bServiceOperationAllowed = allowed;
	}

	public void allowSystemOperation(
		boolean allowed
	)
	{
		bSystemOperationAllowed = allowed;
	}

	@Override
	public SecuritySubject subject(
	)
	{
		// No subject is kept, so callers always get null here.
		return null;
	}

	@Override
	public boolean taskOperationAllowed(
		String taskClsName,
		SecurityPermission perm
	)
	{
		return bTaskOperationAllowed;
	}

	@Override
	public boolean cacheOperationAllowed(
		String cacheName,
		SecurityPermission perm
	)
	{
		return bCacheOperationAllowed;
	}

	@Override
	public boolean serviceOperationAllowed(
		String srvcName,
		SecurityPermission perm
	)
	{
		return bServiceOperationAllowed;
	}

	@Override
	public boolean systemOperationAllowed(
		SecurityPermission perm
	)
	{
		return bSystemOperationAllowed;
	}
}
