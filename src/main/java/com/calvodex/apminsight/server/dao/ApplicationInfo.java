/*
 * Groups an application's instances into a map keyed by instance id in list order. It is cached as
 * JSON through JSONConverter and read back by parseAppDataString. Every getter reads that one map.
 */
package com.calvodex.apminsight.server.dao;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One application and its instances, keyed by instance id in the order given. Its JSON text is
 * what the cache keeps per application.
 */
public class ApplicationInfo extends JSONConverter
{
	private long applicationId;
	private String applicationName;
	private Map<Long, InstanceInfo> instances = new LinkedHashMap<>();

	public ApplicationInfo(long applicationId, String applicationName, List<InstanceInfo> instanceList)
	{
		this.applicationId = applicationId;
		this.applicationName = applicationName;
		for(InstanceInfo instance : instanceList)
		{
			// An instance id given twice keeps the later instance, at the position of the first.
			instances.put(instance.getInstanceId(), instance);
		}
	}

	/**
	 * Reads the text toJSONString writes. Null or unparsable text gives null.
	 */
	public static ApplicationInfo parseAppDataString(String json)
	{
		return getDataAsObject(json, ApplicationInfo.class);
	}

	public long getApplicationId()
	{
		return applicationId;
	}

	public String getApplicationName()
	{
		return applicationName;
	}

	/**
	 * Null when the instance is not in this application.
	 */
	public InstanceInfo getInstanceInfoById(long instanceId)
	{
		return instances.get(instanceId);
	}

	public Long[] getInstanceIds()
	{
		// Builds a new array on each call, so changing it leaves the map untouched;
		// getInstanceIdsAsList and getInstances copy the same way.
		return instances.keySet().toArray(new Long[0]);
	}

	public List<Long> getInstanceIdsAsList()
	{
		return new ArrayList<>(instances.keySet());
	}

	public InstanceInfo[] getInstances()
	{
		return instances.values().toArray(new InstanceInfo[0]);
	}
}
