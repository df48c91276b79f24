/*
 * Turns one database-operation row into a record cached as JSON through JSONConverter. Ids are
 * converted with getAsLong, and the operation and table names are cast to String.
 */
package com.calvodex.apminsight.server.dao;

import com.calvodex.apminsight.common.util.StringUtils;

/**
 * One database operation on one table. Row layout: [0] operation id, [1] operation name, [2]
 * application id, [3] table name.
 */
public class DBOperationInfo extends JSONConverter
{
	private long operationId;
	private String operationName;
	private long applicationId;
	private String tableName;

	public DBOperationInfo(Object[] row)
	{
		this.operationId = StringUtils.getAsLong(row[0]);
		// Throws ClassCastException when a name column is not text.
		this.operationName = (String) row[1];
		this.applicationId = StringUtils.getAsLong(row[2]);
		this.tableName = (String) row[3];
	}

	public long getOperationId()
	{
		return operationId;
	}

	public String getOperationName()
	{
		return operationName;
	}

	public long getApplicationId()
	{
		return applicationId;
	}

	public String getTableName()
	{
		return tableName;
	}
}
