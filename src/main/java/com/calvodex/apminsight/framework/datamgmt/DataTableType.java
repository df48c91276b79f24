/*
 * Contract for a logical table: it builds per-row column maps, names its INSERT templates, and
 * gives lookup information for a data type and id.
 */
package com.calvodex.apminsight.framework.datamgmt;

import java.util.Map;

/**
 * A logical data table: its insert templates, its row maps and its partition lookup.
 */
public interface DataTableType {

    /**
     * A map of column name to value for one row, or null when the table has no column list.
     */
    Map constructMap(DataType dataType, long applicationId, Object[] values, Map partial);

    /**
     * The name of the full INSERT template; the same name + ".valuesonly" holds the values tuple alone.
     */
    String getInsertQueryName();

    String getLookupInfo(DataType dataType, long id);
}
