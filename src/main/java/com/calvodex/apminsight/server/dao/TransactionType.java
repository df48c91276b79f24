/*
 * Maps each transaction kind to a cache-key base and the name prefix agents use. Both cache keys
 * are built by adding a fixed suffix to the base.
 */
package com.calvodex.apminsight.server.dao;

/**
 * Transaction kinds. TransactionInfo stores the constant name. Each kind has its own per-application
 * cache maps: id to JSON (getCacheKeyNS) and name to id (getNameVsIdMappingKey).
 */
public enum TransactionType
{
	HTTP("TRANSACTION_INFO_MAP", "transaction/http/"),
	BGT("BG_TRANSACTION_INFO_MAP", "transaction/bckgrnd/"),
	/**
	 * The group kinds reuse the plain kinds' name prefixes but have their own cache maps.
	 */
	HTTP_GROUP("TRANSACTION_GROUP_INFO_MAP", "transaction/http/"),
	BGT_GROUP("BG_TRANSACTION_GROUP_INFO_MAP", "transaction/bckgrnd/");

	private final String cacheKeyPrefix;
	private final String txnNamePrefix;

	TransactionType(String cacheKeyPrefix, String txnNamePrefix)
	{
		this.cacheKeyPrefix = cacheKeyPrefix;
		this.txnNamePrefix = txnNamePrefix;
	}

	public String getCacheKeyNS()
	{
		// HTTP gives TRANSACTION_INFO_MAP_ID_VS_OBJECT, and BGT gives
		// BG_TRANSACTION_INFO_MAP_ID_VS_OBJECT.
		return cacheKeyPrefix + "_ID_VS_OBJECT";
	}

	public String getNameVsIdMappingKey()
	{
		return cacheKeyPrefix + "_NAME_VS_ID";
	}

	/**
	 * The prefix agents put before the transaction name, e.g. "transaction/http/".
	 */
	public String getTxnNamePrefix()
	{
		return txnNamePrefix;
	}

	/**
	 * Any other or null type gives HTTP, as the cache loader files unknown types under the plain
	 * transaction maps.
	 */
	public static TransactionType getTransactionType(String type)
	{
		for(TransactionType tType : values())
		{
			// Exact, case-sensitive match, so "bgt" falls through and gives HTTP.
			if(tType.name().equals(type))
			{
				return tType;
			}
		}
		return HTTP;
	}
}
