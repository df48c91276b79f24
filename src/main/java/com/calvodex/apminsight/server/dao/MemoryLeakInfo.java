/*
 * Converts one memory-leak array into typed fields, and back into a JSON object with lowercase
 * keys. Text fields use Objects.toString with a null default, so a missing value stays null
 * instead of becoming the word "null".
 */
package com.calvodex.apminsight.server.dao;

import com.calvodex.apminsight.common.util.StringUtils;

import java.util.Objects;

import org.json.simple.JSONObject;

/**
 * One object reported by memory-leak detection. Array layout: [0] object id, [1] object type, [2]
 * class name, [3] application id, [4] instance id, [5] description, [6] capture time, [7] removed
 * flag (1/0). Values come from applog records, so numbers may arrive as text.
 */
public class MemoryLeakInfo
{
	private long objectId;
	private String objectType;
	private String className;
	private long applicationId;
	private long instanceId;
	private String description;
	private long captureTime;
	private boolean removed;

	public MemoryLeakInfo(Object[] leakData)
	{
		this.objectId = StringUtils.getAsLong(leakData[0]);
		this.objectType = Objects.toString(leakData[1], null);
		this.className = Objects.toString(leakData[2], null);
		this.applicationId = StringUtils.getAsLong(leakData[3]);
		this.instanceId = StringUtils.getAsLong(leakData[4]);
		this.description = Objects.toString(leakData[5], null);
		this.captureTime = StringUtils.getAsLong(leakData[6]);
		// Only a value converting to 1 marks the object removed; 0 or any other number means it is
		// still present.
		this.removed = StringUtils.getAsInteger(leakData[7]) == 1;
	}

	public JSONObject getDataAsJSON()
	{
		// Builds a new object on each call, with removed written as a boolean rather than 1/0.
		JSONObject data = new JSONObject();
		data.put("objectid", objectId);
		data.put("objecttype", objectType);
		data.put("classname", className);
		data.put("applicationid", applicationId);
		data.put("instanceid", instanceId);
		data.put("description", description);
		data.put("capturetime", captureTime);
		data.put("removed", removed);
		return data;
	}
}
