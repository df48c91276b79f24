/*
 * Turns one key-transaction row into three ids through getAsLong, cached as JSON through
 * JSONConverter. Only the application id has a getter, though all three are written to the JSON
 * text.
 */
package com.calvodex.apminsight.server.dao;

import com.calvodex.apminsight.common.util.StringUtils;

/**
 * A transaction marked as key transaction. Row layout: [0] key-transaction monitor id, [1]
 * transaction id, [2] application id.
 */
public class KeyTransactionInfo extends JSONConverter
{
	private long keyTransactionId;
	private long transactionId;
	private long applicationId;

	public KeyTransactionInfo(Object[] row)
	{
		this.keyTransactionId = StringUtils.getAsLong(row[0]);
		this.transactionId = StringUtils.getAsLong(row[1]);
		this.applicationId = StringUtils.getAsLong(row[2]);
	}

	public long getApplicationId()
	{
		return applicationId;
	}
}
