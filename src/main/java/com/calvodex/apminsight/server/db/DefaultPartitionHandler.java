/*
 * Derives a partition table name from a data table type's lookup info, for applications by id and
 * for users by user id; both go through the same parsing.
 */
package com.calvodex.apminsight.server.db;

import com.calvodex.apminsight.framework.datamgmt.DataTableType;
import com.calvodex.apminsight.framework.datamgmt.DataType;

/**
 * Resolves the current partition table of a data table. Each data table type has a single table,
 * named first in its lookup info ("table:DATATYPE:id").
 */
public class DefaultPartitionHandler {

    /**
     * Null when the data table type names no table.
     */
    public static String getCurrentPartitionTable(DataTableType dtType, DataType dataType, long applicationId) {
        return tableOf(dtType.getLookupInfo(dataType, applicationId));
    }

    public static String getCurrentUserPartitionTable(DataTableType dtType, DataType dataType, Long userId) {
        return tableOf(dtType.getLookupInfo(dataType, userId));
    }

    private static String tableOf(String lookupInfo) {
        // A leading colon means no name before it.
        if (lookupInfo == null || lookupInfo.startsWith(":")) {
            return null;
        }
        // The text before the first colon, e.g. events:RAW:7 gives events.
        return lookupInfo.split(":")[0];
    }
}
