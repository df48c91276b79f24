/*
 * Keeps one agent's configuration as a JSON map of setting name to value, seeded from the defaults
 * AgentConfigAPI returns for an instance type. addNewConfig and removeUnsupportedConfig align a
 * stored map with the type's current default key set: missing keys are added with their default
 * values, keys the type no longer has are dropped, and existing values are kept. The update
 * methods change only keys that are already present or that AgentConfigAPI reports as hidden for
 * the type, so unknown names are ignored.
 */
package com.calvodex.apminsight.server.dao;

import com.calvodex.apminsight.server.config.AgentConfigAPI;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

public class AgentSpecificInfo implements Serializable
{
	private JSONObject configDetails;

	public AgentSpecificInfo()
	{
		configDetails = new JSONObject();
	}

	public AgentSpecificInfo(JSONObject configDetails)
	{
		// The given object is held by reference, so later changes through this instance also show
		// in the caller's map.
		this.configDetails = configDetails;
	}

	public AgentSpecificInfo(InstanceType iType)
	{
		this();
		configDetails.putAll(AgentConfigAPI.getAgentConfig(iType));
	}

	public JSONObject getConfigDetails()
	{
		String traceParamsKey = "webtransaction.trace.input.params.record";
		if(configDetails.containsKey(traceParamsKey))
		{
			if(configDetails.get(traceParamsKey) instanceof String)
			{
				// Converts the string flag to a Boolean inside the stored map, so later reads also
				// see the Boolean. "true" in any letter case gives true, and any other string,
				// such as "yes", gives false.
				configDetails.put(traceParamsKey, Boolean.parseBoolean((String)configDetails.get(traceParamsKey)));
			}
		}
		return configDetails;
	}

	public boolean addNewConfig(InstanceType iType)
	{
		boolean modified = false;
		JSONObject specificInfo = AgentConfigAPI.getAgentConfig(iType);
		Iterator<Object> eachConfig = specificInfo.keySet().iterator();
		while(eachConfig.hasNext())
		{
			Object configName = eachConfig.next();
			if(!configDetails.containsKey(configName))
			{
				modified = true;
				configDetails.put(configName, specificInfo.get(configName));
			}
		}

		return modified;
	}

	public boolean removeUnsupportedConfig(InstanceType iType)
	{
		JSONObject specificInfo = AgentConfigAPI.getAgentConfig(iType);
		// Keys are collected first and removed after the loop, because removing entries while
		// iterating the map's key set would make the iterator fail.
		List<String> keysToRemove = new ArrayList<String>(); 
		Iterator<Object> eachConfig = configDetails.keySet().iterator();
		while(eachConfig.hasNext())
		{
			Object configName = eachConfig.next();
			if(!specificInfo.containsKey(configName))
			{
				keysToRemove.add(configName.toString());
			}
		}

		if(keysToRemove.size() > 0)
		{
			for (String key : keysToRemove) 
			{
				configDetails.remove(key);
			}
			return true;
		}
		return false;
	}

	public void updateConfigValue(InstanceType iType, Map configValues)
	{
		Iterator<Object> toUpdateConfigs = configValues.keySet().iterator();
		while(toUpdateConfigs.hasNext())
		{
			Object configName = toUpdateConfigs.next();
			if(configDetails.containsKey(configName) || AgentConfigAPI.isHiddenConfig(iType, configName))
			{
				configDetails.put(configName, configValues.get(configName));
			}
		}
	}

	public void updateConfigValue(InstanceType iType, String configName, Object value)
	{
		if(configDetails.containsKey(configName) || AgentConfigAPI.isHiddenConfig(iType, configName))
		{
			configDetails.put(configName, value);
		}
	}

	public Object getConfigValue(String key)
	{
		return configDetails.get(key);
	}

	public void addHiddenConfig(InstanceType iType, JSONObject hiddenConfig)
	{
		Iterator<Object> hiddenConfigKeys = hiddenConfig.keySet().iterator();
		while(hiddenConfigKeys.hasNext())
		{
			Object hiddenConfigName = hiddenConfigKeys.next();
			if(AgentConfigAPI.isHiddenConfig(iType, hiddenConfigName))
			{
				configDetails.put(hiddenConfigName, hiddenConfig.get(hiddenConfigName));
			}
		}
	}
}
