/*
 * An immutable holder, built once and handed to SQLQueryAPI.initialize, from which callers pick
 * the adapter for configuration or raw data work and the dialect to write SQL for.
 */
package com.calvodex.apminsight.framework.db;

/**
 * The databases SQLQueryAPI works on: the default (configuration) database, the raw data database
 * and the SQL dialect they speak. The two adapters may point at the same database.
 */
public class QueryEnvironment {

    /**
     * start picks the dialect with valueOf on the db.type setting, so the setting must spell a
     * constant exactly.
     */
    public enum DBType { MYSQL, MSSQL }

    private final DBType dbType;
    private final Adapter defaultAdapter;
    private final Adapter rawDataDBAdapter;

    public QueryEnvironment(DBType dbType, Adapter defaultAdapter, Adapter rawDataDBAdapter) {
        this.dbType = dbType;
        this.defaultAdapter = defaultAdapter;
        this.rawDataDBAdapter = rawDataDBAdapter;
    }

    public Adapter getDefaultAdapter() {
        return defaultAdapter;
    }

    public Adapter getRawDataDBAdapter() {
        return rawDataDBAdapter;
    }

    public DBType getDBType() {
        return dbType;
    }
}
