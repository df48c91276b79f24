/*
 * A mutable result holder: callers fill the lists that the getters return, and only code in this
 * package sets the total.
 */
package com.calvodex.apminsight.framework.db;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows and column labels of a query, with the total row count taken from a separate count query.
 */
public class TableDatasetModel {

    private final List<String> columnNames = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();
    private long totalCount;

    public TableDatasetModel() {
    }

    public List<String> getColumnNames() {
        return columnNames;
    }

    public List<Object[]> getRows() {
        return rows;
    }

    /**
     * Stays 0 until setTotalCount runs, and is never derived from rows.size().
     */
    public long getTotalCount() {
        return totalCount;
    }

    void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }
}
