/*
 * Holds an app logic's id and name; the id is package-visible so ServerlessApplicationInfo can key
 * its map by it.
 */
package com.calvodex.apminsight.server.dao;

/**
 * One app logic of a serverless application.
 */
public class AppLogicInfo
{
	long appLogicId;
	private String appName;

	public AppLogicInfo(long appLogicId, String appName)
	{
		this.appLogicId = appLogicId;
		this.appName = appName;
	}

	public String getAppName()
	{
		return appName;
	}
}
