/*
 * Declares an empty class that has no fields, methods or behaviour.
 */
package com.esri.arcgis.datastore.cachestore.security;

public class CacheStoreAuthenticator
{
}
