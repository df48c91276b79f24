/*
 * Lists the resource kinds with their naming strings. For the kinds cached per application, it
 * also holds the cache-key prefixes that removeRelevantCacheKeys clears for one application.
 */
package com.calvodex.apminsight.server.dao;

import com.calvodex.apminsight.server.APMInsightCacheAPI;

/**
 * Kinds of monitored resources. The name is the serverless child-type name, the short name names
 * the usage query ("INS" gives get.apps.by.ins.usage) and the display name is the noun shown in
 * logs. The cache prefixes are the per-application info maps of the kind.
 */
public enum ResourceType
{
	INSTANCE("instance", "INS", "Instance"),
	TRANSACTION("transaction", "TXN", "Web Transaction", "TRANSACTION_INFO_MAP_ID_VS_OBJECT", "TRANSACTION_INFO_MAP_NAME_VS_ID"),
	BG_TRANSACTION("bgtransaction", "BGTXN", "Background Transaction", "BG_TRANSACTION_INFO_MAP_ID_VS_OBJECT", "BG_TRANSACTION_INFO_MAP_NAME_VS_ID"),
	/**
	 * Unlike the other kinds, the second component prefix maps names to objects rather than to
	 * ids.
	 */
	COMPONENT("component", "COMP", "Component", "APPLICATION_COMP_LIST_ID_VS_OBJECT", "APPLICATION_COMP_LIST_NAME_VS_OBJECT"),
	DBOPERATION("dboperation", "DBOPN", "Database Operation", "DBOPERATION_INFO_MAP_ID_VS_OBJECT", "DBOPERATION_INFO_MAP_NAME_VS_ID"),
	EXCEPTION("exception", "EXC", "Exception", "EXCEPTION_INFO_MAP_ID_VS_OBJECT", "EXCEPTION_INFO_MAP_NAME_VS_ID"),
	APPPARAM("appparam", "APPPARAM", "App Parameter", "APP_PARAMETER_INFO_MAP_ID_VS_OBJECT", "APP_PARAMETER_INFO_MAP_NAME_VS_ID"),
	FUNCTION("function", "FUN", "Function"),
	APPLOGIC("applogic", "APPLOGIC", "App Logic");

	/**
	 * Separate from Enum.name(): getName returns this lowercase text, while name() still gives the
	 * constant, so BG_TRANSACTION yields "bgtransaction".
	 */
	private final String name;
	private final String shortName;
	private final String displayName;
	/**
	 * Empty for INSTANCE, FUNCTION and APPLOGIC, because varargs given no arguments yields a
	 * zero-length array.
	 */
	private final String[] cacheKeyPrefixes;

	ResourceType(String name, String shortName, String displayName, String... cacheKeyPrefixes)
	{
		this.name = name;
		this.shortName = shortName;
		this.displayName = displayName;
		this.cacheKeyPrefixes = cacheKeyPrefixes;
	}

	public String getName()
	{
		return name;
	}

	public String getShortName()
	{
		return shortName;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	/**
	 * Drops the application's cached info maps of this kind, so the next look-up reloads them.
	 * Instances, functions and app logics have none.
	 */
	public void removeRelevantCacheKeys(long applicationId)
	{
		for(String prefix : cacheKeyPrefixes)
		{
			// getCacheKeyWithId joins each prefix with the application id, so only that
			// application's maps are removed. For TRANSACTION this removes its ID_VS_OBJECT and
			// NAME_VS_ID keys for the given id.
			APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId(prefix, applicationId));
		}
	}
}
