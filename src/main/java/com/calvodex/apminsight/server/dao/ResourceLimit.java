/*
 * Immutable set of six per-application caps fixed at construction: web and background
 * transactions, components, database operations, exceptions and app parameters. Nothing here
 * compares a count with a cap.
 */
package com.calvodex.apminsight.server.dao;

/**
 * The current user's caps on resources created per application.
 */
public class ResourceLimit
{
	private final int webTxnLimit;
	private final int bgTxnLimit;
	private final int compLimit;
	private final int dbOpnsLimit;
	private final int excLimit;
	private final int appParamLimit;

	public ResourceLimit(int webTxnLimit, int bgTxnLimit, int compLimit, int dbOpnsLimit, int excLimit, int appParamLimit)
	{
		this.webTxnLimit = webTxnLimit;
		this.bgTxnLimit = bgTxnLimit;
		this.compLimit = compLimit;
		this.dbOpnsLimit = dbOpnsLimit;
		this.excLimit = excLimit;
		this.appParamLimit = appParamLimit;
	}

	public int getWebTxnLimit()
	{
		return webTxnLimit;
	}

	public int getBgTxnLimit()
	{
		return bgTxnLimit;
	}

	public int getCompLimit()
	{
		return compLimit;
	}

	public int getDbOpnsLimit()
	{
		return dbOpnsLimit;
	}

	public int getExcLimit()
	{
		return excLimit;
	}

	public int getAppParamLimit()
	{
		return appParamLimit;
	}
}
