/*
 * Builds an app parameter view from one query row and is cached as JSON through JSONConverter. Ids
 * go through getAsLong and the name is cast to String.
 */
package com.calvodex.apminsight.server.dao;

import com.calvodex.apminsight.common.util.StringUtils;

/**
 * One app parameter view of an application. Row layout: [0] view id, [1] view name, [2]
 * application id.
 */
public class AppParameterViewInfo extends JSONConverter
{
	private long viewId;
	private String viewName;
	private long applicationId;

	public AppParameterViewInfo(Object[] row)
	{
		this.viewId = StringUtils.getAsLong(row[0]);
		// Throws ClassCastException when column 1 holds anything but text.
		this.viewName = (String) row[1];
		this.applicationId = StringUtils.getAsLong(row[2]);
	}

	public long getViewId()
	{
		return viewId;
	}

	public String getViewName()
	{
		return viewName;
	}

	public long getApplicationId()
	{
		return applicationId;
	}
}
