/*
 * Immutable carrier of one error flag, fixed at construction, for one attribute evaluated against
 * one trace.
 */
package com.calvodex.apminsight.server.dao;

/**
 * The outcome of one request attribute for one trace. An error result makes the trace an error
 * trace.
 */
public class APMRequestAttributeResult
{
	private final boolean error;

	public APMRequestAttributeResult(boolean error)
	{
		this.error = error;
	}

	public boolean isError()
	{
		return error;
	}
}
