/*
 * Enumerates the agent types, each tied to the agent version the collector expects. Its checks
 * treat PHP and PHP_WINDOWS as one family.
 */
package com.calvodex.apminsight.server.dao;

/**
 * Agent type of an instance. InstanceInfo stores the constant name, and the agent-config XML uses
 * it as the agent key (PHP_WINDOWS reads the PHP entries).
 */
public enum InstanceType
{
	JAVA("7.1"),
	DOTNET("6.9"),
	PHP("4.0"),
	/**
	 * Shares PHP's expected version.
	 */
	PHP_WINDOWS("4.0"),
	PYTHON("1.0");

	/**
	 * The agent release this collector expects for the type.
	 */
	private final String currentAgentVersion;

	InstanceType(String currentAgentVersion)
	{
		this.currentAgentVersion = currentAgentVersion;
	}

	/**
	 * True when name is exactly the name of a constant. Null gives false.
	 */
	public static boolean contains(String name)
	{
		// Compares with equals, so case must match: "JAVA" gives true, "java" gives false.
		for(InstanceType type : values())
		{
			if(type.name().equals(name))
			{
				return true;
			}
		}
		return false;
	}

	public boolean isJava()
	{
		return this == JAVA;
	}

	public boolean isDotnet()
	{
		return this == DOTNET;
	}

	/**
	 * True for PHP and PHP_WINDOWS.
	 */
	public boolean isPhp()
	{
		return this == PHP || this == PHP_WINDOWS;
	}

	/**
	 * True only for PYTHON; there is no Windows variant to group with it.
	 */
	public boolean isPython()
	{
		return this == PYTHON;
	}

	public String getCurrentAgentVersion()
	{
		return currentAgentVersion;
	}
}
