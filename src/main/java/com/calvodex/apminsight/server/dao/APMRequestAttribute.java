/*
 * Immutable description of one configured request attribute, with all four values fixed at
 * construction and read through getters.
 */
package com.calvodex.apminsight.server.dao;

/**
 * A request attribute configured for an application, evaluated against each trace's request.
 * source names the request part (an httpArgs key such as "http_headers", "Custom Parameters",
 * "HTTP Method" or "url"), key the entry inside it when that part is a map. A value matching
 * errorPattern (a regex; null for none) marks the request as an error.
 */
public class APMRequestAttribute
{
	private final String name;
	private final String source;
	private final String key;
	/**
	 * Kept as the raw pattern text; nothing in this class compiles or checks it.
	 */
	private final String errorPattern;

	public APMRequestAttribute(String name, String source, String key, String errorPattern)
	{
		this.name = name;
		this.source = source;
		this.key = key;
		this.errorPattern = errorPattern;
	}

	public String getName()
	{
		return name;
	}

	public String getSource()
	{
		return source;
	}

	public String getKey()
	{
		return key;
	}

	public String getErrorPattern()
	{
		return errorPattern;
	}
}
