/*
 * Holds a function's id, name and sub-type. The id is package-visible so ServerlessApplicationInfo
 * can key its map by it, and no getter exposes it.
 */
package com.calvodex.apminsight.server.dao;

/**
 * One function of a serverless application. The sub-type is the trace "childType".
 */
public class FunctionInfo
{
	long functionId;
	private String functionName;
	private String subType;

	public FunctionInfo(long functionId, String functionName, String subType)
	{
		this.functionId = functionId;
		this.functionName = functionName;
		this.subType = subType;
	}

	public String getFunctionName()
	{
		return functionName;
	}

	public String getSubType()
	{
		return subType;
	}
}
