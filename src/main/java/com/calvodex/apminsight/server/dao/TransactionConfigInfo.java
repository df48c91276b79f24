/*
 * Wraps a key-transaction profile's config object and produces the two-entry string map the cache
 * stores for it.
 */
package com.calvodex.apminsight.server.dao;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * Configuration of a key-transaction profile, e.g. "transaction.trace.enabled" and
 * "transaction.trace.threshold" (seconds).
 */
public class TransactionConfigInfo
{
	private JSONObject configDetails;

	public TransactionConfigInfo(JSONObject configDetails)
	{
		this.configDetails = configDetails;
	}

	/**
	 * The held object itself, so changes to it stay in this info.
	 */
	public JSONObject getConfigDetails()
	{
		return configDetails;
	}

	/**
	 * The cache form: the config as JSON text under "transaction_config", and "inCache" as "false"
	 * because the config has been stored by then, so readers do not write it back again.
	 */
	public Map<String, String> getConfigAsMapForCache()
	{
		Map<String, String> cacheMap = new HashMap<>();
		// The whole config becomes one JSON string, so the map always has exactly two entries. A
		// null config throws NullPointerException here.
		cacheMap.put("transaction_config", configDetails.toJSONString());
		cacheMap.put("inCache", "false");
		return cacheMap;
	}
}
