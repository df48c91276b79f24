/*
 * Turns one exception row into a record cached as JSON through JSONConverter. Ids go through
 * getAsLong and the name is cast.
 */
package com.calvodex.apminsight.server.dao;

import com.calvodex.apminsight.common.util.StringUtils;

/**
 * One exception name seen in an application. Row layout: [0] exception id, [1] exception name, [2]
 * application id.
 */
public class ExceptionInfo extends JSONConverter
{
	private long exceptionId;
	private String exceptionName;
	private long applicationId;

	public ExceptionInfo(Object[] row)
	{
		this.exceptionId = StringUtils.getAsLong(row[0]);
		// Column 1 must be text or the cast throws.
		this.exceptionName = (String) row[1];
		this.applicationId = StringUtils.getAsLong(row[2]);
	}

	public long getExceptionId()
	{
		return exceptionId;
	}

	public String getExceptionName()
	{
		return exceptionName;
	}

	public long getApplicationId()
	{
		return applicationId;
	}
}
