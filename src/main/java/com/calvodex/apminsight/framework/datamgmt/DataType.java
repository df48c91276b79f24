/*
 * The three kinds of stored data, as named by the enum constants.
 */
package com.calvodex.apminsight.framework.datamgmt;

/**
 * RAW: per-minute raw data; META: metadata rows such as trace info; DAILY: per-user daily data.
 */
public enum DataType {
    RAW, META, DAILY
}
