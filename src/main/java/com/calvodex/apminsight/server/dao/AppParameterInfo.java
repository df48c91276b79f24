/*
 * Builds an app parameter from one query row and is cached as JSON through JSONConverter. The id
 * columns go through getAsLong and the name column is cast.
 */
package com.calvodex.apminsight.server.dao;

import com.calvodex.apminsight.common.util.StringUtils;

/**
 * One app parameter of an application. Row layout: [0] parameter id, [1] parameter name, [2]
 * application id.
 */
public class AppParameterInfo extends JSONConverter
{
	private long appParameterId;
	private String appParameterName;
	private long applicationId;

	public AppParameterInfo(Object[] row)
	{
		this.appParameterId = StringUtils.getAsLong(row[0]);
		// Throws ClassCastException when column 1 is not a String.
		this.appParameterName = (String) row[1];
		this.applicationId = StringUtils.getAsLong(row[2]);
	}

	public long getAppParameterId()
	{
		return appParameterId;
	}

	public String getAppParameterName()
	{
		return appParameterName;
	}

	public long getApplicationId()
	{
		return applicationId;
	}
}
