/*
 * Groups a serverless application's functions and app logics into two maps keyed by id in list
 * order, reading the package-visible id fields. The object round-trips through the cache as JSON
 * text via JSONConverter.
 */
package com.calvodex.apminsight.server.dao;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One serverless application with its functions and app logics, each keyed by its id. Its JSON
 * text is what the cache keeps per application.
 */
public class ServerlessApplicationInfo extends JSONConverter
{
	private long applicationId;
	private String applicationName;
	private Map<Long, FunctionInfo> functions = new LinkedHashMap<>();
	private Map<Long, AppLogicInfo> appLogics = new LinkedHashMap<>();

	public ServerlessApplicationInfo(long applicationId, String applicationName, List<FunctionInfo> functionList, List<AppLogicInfo> appLogicList)
	{
		this.applicationId = applicationId;
		this.applicationName = applicationName;
		for(FunctionInfo function : functionList)
		{
			// A repeated function id keeps the later function at the first one's position; app
			// logics below behave the same.
			functions.put(function.functionId, function);
		}
		for(AppLogicInfo appLogic : appLogicList)
		{
			appLogics.put(appLogic.appLogicId, appLogic);
		}
	}

	/**
	 * Reads the text toJSONString writes. Null or unparsable text gives null.
	 */
	public static ServerlessApplicationInfo parseAppDataString(String json)
	{
		return getDataAsObject(json, ServerlessApplicationInfo.class);
	}

	public String getApplicationName()
	{
		return applicationName;
	}

	/**
	 * Null when the id is not one of this application's functions.
	 */
	public FunctionInfo getFunctionInfoById(long functionId)
	{
		return functions.get(functionId);
	}

	/**
	 * Null when the id is not one of this application's app logics.
	 */
	public AppLogicInfo getAppLogicInfoById(long appLogicId)
	{
		return appLogics.get(appLogicId);
	}

	public Collection<Long> getFunctionIds()
	{
		// Returns the map's live key view, not a copy, so removing an id through it removes that
		// function from this object.
		return functions.keySet();
	}

	public Collection<Long> getAppLogicIds()
	{
		// The same live view, here over the app logics map.
		return appLogics.keySet();
	}
}
