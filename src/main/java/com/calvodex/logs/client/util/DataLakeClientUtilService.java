/*
 * Each init call replaces the held instance, null included, and getInstance returns whatever was
 * set last, with no synchronization.
 */
package com.calvodex.logs.client.util;

/**
 * Holds the installed DataLakeClientUtil; null until init.
 */
public class DataLakeClientUtilService {

    private static DataLakeClientUtil instance;

    public static void init(DataLakeClientUtil dataLakeClientUtil) {
        instance = dataLakeClientUtil;
    }

    public static DataLakeClientUtil getInstance() {
        return instance;
    }
}
