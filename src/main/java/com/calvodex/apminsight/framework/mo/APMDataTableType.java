/*
 * Names each data table and holds its column list. constructMap uses that list to build the
 * name-to-value row that insert templates are filled with, adding the table name for ~tablename~.
 */
package com.calvodex.apminsight.framework.mo;

import com.calvodex.apminsight.framework.datamgmt.DataTableType;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.server.schema.RawTableSchema;
import com.calvodex.apminsight.server.schema.RawTableSchema.Column;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The data tables. Each one's table is "apm_" + its name in lower case (INS_APDEX_DATA is
 * apm_ins_apdex_data) and its insert template is "insert." + its name in lower case with dots for
 * underscores (insert.ins.apdex.data). Tables without a column list take Object[] rows only.
 */
public enum APMDataTableType implements DataTableType {
    /**
     * The RawTableSchema list gives the column order that positional values in constructMap
     * follow.
     */
    INS_APDEX_DATA(RawTableSchema.INS_RAW),
    WT_APDEX_DATA(RawTableSchema.WT_RAW),
    BGT_TIME_DATA(RawTableSchema.BGT_RAW),
    ERRORS_RAW(RawTableSchema.EXC_RAW),
    INS_PARAM_DATA(RawTableSchema.PARAM_DATA_RAW),
    TRACE_INFO(RawTableSchema.TR_RAW),
    /**
     * These have no column list, so constructMap returns null for them.
     */
    DBO_TIME_DATA(null),
    INS_DB_TIME_DATA(null),
    COMPONENTDETAILS_DATA(null),
    AVM_APP_DEP_LIST(RawTableSchema.DEP_RAW);

    /** The map key that names the row's table for the ~tablename~ placeholder. */
    public static final String TABLE_NAME_KEY = "tablename";

    private final List<Column> columns;

    APMDataTableType(List<Column> columns) {
        this.columns = columns;
    }

    public String getTableName() {
        return "apm_" + name().toLowerCase();
    }

    public String getInsertQueryName() {
        // Only underscores change: TRACE_INFO gives insert.trace.info and AVM_APP_DEP_LIST gives
        // insert.avm.app.dep.list.
        return "insert." + name().toLowerCase().replace('_', '.');
    }

    /**
     * Table name, data type and id joined by ':', e.g. "apm_ins_apdex_data:RAW:1001".
     */
    public String getLookupInfo(DataType dataType, long id) {
        return getTableName() + ":" + dataType.name() + ":" + id;
    }

    /**
     * values[i] goes to the i-th column of the table's list, the partial entries are put in over
     * them, and every column still unset gets RawTableSchema.Column.getDefault.
     */
    public Map constructMap(DataType dataType, long applicationId, Object[] values, Map partial) {
        if (columns == null) {
            return null;
        }
        Map<String, Object> row = new HashMap<>();
        // Values past the last column are dropped; with 3 values and 5 columns, the last two
        // columns are left for partial or a default.
        for (int i = 0; i < Math.min(values.length, columns.size()); i++) {
            row.put(columns.get(i).name(), values[i]);
        }
        if (partial != null) {
            // partial wins over positional values and may add keys outside the column list.
            row.putAll(partial);
        }
        for (Column c : columns) {
            if (!row.containsKey(c.name())) {
                // Only columns absent from the map get a default; a column present with a null
                // value keeps null.
                row.put(c.name(), Column.getDefault(c));
            }
        }
        // Put last, so a tablename key in partial is always replaced by this table's name.
        row.put(TABLE_NAME_KEY, getTableName());
        return row;
    }
}
