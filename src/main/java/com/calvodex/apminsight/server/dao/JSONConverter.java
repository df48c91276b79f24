/*
 * Serialises any subclass to JSON with one shared Gson and reads the text back into a given class.
 */
package com.calvodex.apminsight.server.dao;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Base of the DAOs kept in the cache as JSON text. The round trip reads and writes the declared
 * fields directly, so subclasses need no setters; static and transient fields are left out, and
 * null fields are not written.
 */
public abstract class JSONConverter
{
	/**
	 * One instance serves all subclasses and threads; Gson instances are thread-safe.
	 */
	private static final Gson GSON = new Gson();

	public String toJSONString()
	{
		return GSON.toJson(this);
	}

	/**
	 * Builds a cls object from text written by toJSONString. Null or unparsable text gives null.
	 */
	public static <T> T getDataAsObject(String json, Class<T> cls)
	{
		if(json == null)
		{
			return null;
		}
		try
		{
			return GSON.fromJson(json, cls);
		}
		catch(JsonParseException e)
		{
			// Malformed text is swallowed, so callers see null as they would for a cache miss.
			return null;
		}
	}
}
