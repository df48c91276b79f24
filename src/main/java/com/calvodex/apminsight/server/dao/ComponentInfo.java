/*
 * Turns one component query row into a component that is cached as JSON through JSONConverter.
 * Numeric columns go through getAsLong and text columns are cast.
 */
package com.calvodex.apminsight.server.dao;

import com.calvodex.apminsight.common.util.StringUtils;

/**
 * One component (external call target or internal component) of an application. Row layout: [0]
 * component id, [1] name, [2] application id, [3] host (encrypted), [4] port, [5] external flag
 * (1/0 or Boolean), [6] mapped instance id (null or -1 when none).
 */
public class ComponentInfo extends JSONConverter
{
	private long componentId;
	private String componentName;
	private long applicationId;
	private String host;
	private long port;
	private boolean isExtComponent;
	private long mappedInstanceId;

	public ComponentInfo(Object[] row)
	{
		this.componentId = StringUtils.getAsLong(row[0]);
		this.componentName = (String) row[1];
		this.applicationId = StringUtils.getAsLong(row[2]);
		// Kept as stored; nothing here decrypts it.
		this.host = (String) row[3];
		this.port = StringUtils.getAsLong(row[4]);
		// A Boolean column is used as it is. Any other value counts as external only when it
		// converts to the integer 1, so 0 or 2 gives false.
		this.isExtComponent = row[5] instanceof Boolean ? (Boolean) row[5] : StringUtils.getAsInteger(row[5]) == 1;
		this.mappedInstanceId = StringUtils.getAsLong(row[6]);
	}

	public long getComponentId()
	{
		return componentId;
	}

	public String getComponentName()
	{
		return componentName;
	}

	public long getApplicationId()
	{
		return applicationId;
	}

	public String getHost()
	{
		return host;
	}

	public long getPort()
	{
		return port;
	}

	public boolean isExtComponent()
	{
		return isExtComponent;
	}

	public long getMappedInstanceId()
	{
		return mappedInstanceId;
	}
}
