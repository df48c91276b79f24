/*
 * The last init call wins, even with null, and getInstance hands that same value to every caller.
 */
package com.calvodex.logs.server.util;

/**
 * Holds the installed DataLakeLogsUtil; null until init.
 */
public class DataLakeLogsUtilService {

    private static DataLakeLogsUtil instance;

    public static void init(DataLakeLogsUtil dataLakeLogsUtil) {
        instance = dataLakeLogsUtil;
    }

    public static DataLakeLogsUtil getInstance() {
        return instance;
    }
}
