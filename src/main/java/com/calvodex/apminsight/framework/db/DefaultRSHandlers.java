/*
 * ResultSetHandler implementations, each turning a JDBC result set into one shape: a single value,
 * a list, a list of row arrays, a CSV or HTML string, or a map. They share readRow to copy rows,
 * columnValue to pick a column by index or alias, and convert to coerce values. Each handler moves
 * through the result set itself with next and never closes it.
 */
package com.calvodex.apminsight.framework.db;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The result set handlers behind SQLQueryAPI's read helpers. Column indexes are 1-based, values
 * are the driver's objects unless a column type is asked for, and the second handleResult
 * argument is ignored.
 */
public class DefaultRSHandlers {

    private DefaultRSHandlers() {
    }

    private static Object[] readRow(ResultSet rs, int length, int columns) throws SQLException {
        Object[] row = new Object[length];
        // Copies only the columns that exist and fit: 3 columns into length 5 give [a, b, c, null,
        // null], and into length 2 give [a, b].
        for (int i = 0; i < Math.min(length, columns); i++) {
            row[i] = rs.getObject(i + 1);
        }
        return row;
    }

    private static Object columnValue(ResultSet rs, int columnIndex, String columnAlias) throws SQLException {
        // An index of 0 or below switches to the alias, so callers pass 0 when they name the
        // column.
        return columnIndex > 0 ? rs.getObject(columnIndex) : rs.getObject(columnAlias);
    }

    /**
     * Long, Integer, Double and String (or their primitives) are converted; any other type, or
     * none, leaves the value as it is.
     */
    private static Object convert(Object value, Class<?> type) {
        if (value == null || type == null) {
            // A null value stays null, and a null type means no conversion.
            return value;
        }
        if (type == Long.class || type == long.class) {
            // Numbers are narrowed, so 2.9 gives 2; text is trimmed and parsed, and text that is
            // not a number throws NumberFormatException.
            return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
        }
        if (type == Integer.class || type == int.class) {
            return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
        }
        if (type == Double.class || type == double.class) {
            return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString().trim());
        }
        if (type == String.class) {
            return value.toString();
        }
        return value;
    }

    /**
     * The column's value in the first row, by index when it is above 0, else by alias; null without a row.
     */
    public static class ValueFromColumn implements SQLQueryAPI.ResultSetHandler {
        private final int columnIndex;
        private final String columnAlias;
        private final Class<?> columnType;

        public ValueFromColumn(int columnIndex, String columnAlias) {
            this(columnIndex, columnAlias, null);
        }

        public ValueFromColumn(int columnIndex, String columnAlias, Class<?> columnType) {
            this.columnIndex = columnIndex;
            this.columnAlias = columnAlias;
            this.columnType = columnType;
        }

        public Object handleResult(ResultSet rs, Object preparedSql) throws Exception {
            // Only the first row is read; any further rows are ignored.
            return rs.next() ? convert(columnValue(rs, columnIndex, columnAlias), columnType) : null;
        }
    }

    /**
     * The column's value in every row, picked and converted as in ValueFromColumn.
     */
    public static class ColumnAsList implements SQLQueryAPI.ResultSetHandler {
        private final int columnIndex;
        private final String columnAlias;
        private final Class<?> columnType;

        public ColumnAsList(int columnIndex, String columnAlias) {
            this(columnIndex, columnAlias, null);
        }

        public ColumnAsList(int columnIndex, String columnAlias, Class<?> columnType) {
            this.columnIndex = columnIndex;
            this.columnAlias = columnAlias;
            this.columnType = columnType;
        }

        public Object handleResult(ResultSet rs, Object preparedSql) throws Exception {
            List<Object> values = new ArrayList<>();
            while (rs.next()) {
                // Each row is converted separately, so one value that cannot be parsed ends the
                // whole call with an exception.
                values.add(convert(columnValue(rs, columnIndex, columnAlias), columnType));
            }
            return values;
        }
    }

    /**
     * An ArrayList with one array per row. A column count of -1 gives arrays of the result's own
     * column count; another count gives arrays of that length, cut or padded with nulls. With
     * returnColumnNames the first entry holds the column labels.
     */
    public static class ListOfFillableArrayHandler implements SQLQueryAPI.ResultSetHandler {
        private final int columnCount;
        private final boolean returnColumnNames;

        public ListOfFillableArrayHandler(int columnCount, boolean returnColumnNames) {
            this.columnCount = columnCount;
            this.returnColumnNames = returnColumnNames;
        }

        public Object handleResult(ResultSet rs, Object preparedSql) throws Exception {
            ResultSetMetaData md = rs.getMetaData();
            int columns = md.getColumnCount();
            // Example: 4 result columns with columnCount 6 give 6-slot arrays whose last two slots
            // stay null.
            int length = columnCount == -1 ? columns : columnCount;
            ArrayList<Object[]> rows = new ArrayList<>();
            if (returnColumnNames) {
                // The header array has the same length as the data rows and is padded with nulls
                // in the same way.
                Object[] names = new Object[length];
                for (int i = 0; i < Math.min(length, columns); i++) {
                    names[i] = md.getColumnLabel(i + 1);
                }
                rows.add(names);
            }
            while (rs.next()) {
                rows.add(readRow(rs, length, columns));
            }
            return rows;
        }
    }

    /**
     * The column's non-null values joined by the delimiter, each in single quotes when quote is
     * set; "" without a row.
     */
    public static class CSVHandler implements SQLQueryAPI.ResultSetHandler {
        private final int resultIndex;
        private final char delimiter;
        private final boolean quote;

        public CSVHandler(int resultIndex, char delimiter, boolean quote) {
            this.resultIndex = resultIndex;
            this.delimiter = delimiter;
            this.quote = quote;
        }

        public Object handleResult(ResultSet rs, Object preparedSql) throws Exception {
            StringBuilder csv = new StringBuilder();
            while (rs.next()) {
                // resultIndex is 1-based, like any JDBC column index.
                Object value = rs.getObject(resultIndex);
                if (value != null) {
                    // A delimiter goes only between written values, so rows 3, null, 9 give "3,9",
                    // or "'3','9'" with quote set.
                    if (csv.length() > 0) {
                        csv.append(delimiter);
                    }
                    csv.append(quote ? "'" + value + "'" : value);
                }
            }
            return csv.toString();
        }
    }

    /**
     * Column 1 of the first row, or null without a row.
     */
    public static class FirstResultHandler implements SQLQueryAPI.ResultSetHandler {
        public Object handleResult(ResultSet rs, Object preparedSql) throws Exception {
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    /**
     * The result as an HTML table: a header row of column labels, then one row per result row.
     */
    public static class HtmlTableHandler implements SQLQueryAPI.ResultSetHandler {
        public Object handleResult(ResultSet rs, Object preparedSql) throws Exception {
            ResultSetMetaData md = rs.getMetaData();
            StringBuilder html = new StringBuilder("<table><tr>");
            for (int i = 1; i <= md.getColumnCount(); i++) {
                // & is replaced before < and > so that the entities added after it are not escaped
                // a second time.
                html.append("<th>").append(escape(md.getColumnLabel(i))).append("</th>");
            }
            html.append("</tr>");
            while (rs.next()) {
                html.append("<tr>");
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    // A SQL NULL is shown as the text null, through String.valueOf.
                    html.append("<td>").append(escape(String.valueOf(rs.getObject(i)))).append("</td>");
                }
                html.append("</tr>");
            }
            return html.append("</table>").toString();
        }

        private static String escape(String text) {
            return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }
    }

    /**
     * The first row as an array, or null without a row.
     */
    public static class FirstResultAsArray implements SQLQueryAPI.ResultSetHandler {
        public Object handleResult(ResultSet rs, Object preparedSql) throws Exception {
            int columns = rs.getMetaData().getColumnCount();
            // The column count is read from the metadata before next, and the array is exactly
            // that wide.
            return rs.next() ? readRow(rs, columns, columns) : null;
        }
    }

    /**
     * Puts column label and value of the first row into the given map; null values are left out
     * when excludeNulls is set.
     */
    public static class FirstResultAsMap implements SQLQueryAPI.ResultSetHandler {
        /**
         * The caller's own map, filled in place and returned.
         */
        private final Map values;
        private final boolean excludeNulls;

        public FirstResultAsMap(Map values) {
            this(values, false);
        }

        public FirstResultAsMap(Map values, boolean excludeNulls) {
            this.values = values;
            this.excludeNulls = excludeNulls;
        }

        public Object handleResult(ResultSet rs, Object preparedSql) throws Exception {
            ResultSetMetaData md = rs.getMetaData();
            // Without a row the map comes back unchanged.
            if (rs.next()) {
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    Object value = rs.getObject(i);
                    if (value != null || !excludeNulls) {
                        // Columns that share a label share one key, and the later column wins.
                        values.put(md.getColumnLabel(i), value);
                    }
                }
            }
            return values;
        }
    }

    /**
     * The column's value in every row; nulls are left out unless includeNull is set.
     */
    public static class ResultAsList implements SQLQueryAPI.ResultSetHandler {
        private final int index;
        private final boolean includeNull;

        public ResultAsList(int index, boolean includeNull) {
            this.index = index;
            this.includeNull = includeNull;
        }

        public Object handleResult(ResultSet rs, Object preparedSql) throws Exception {
            List<Object> values = new ArrayList<>();
            while (rs.next()) {
                Object value = rs.getObject(index);
                // index is 1-based; with includeNull off, rows 5, null, 7 give [5, 7].
                if (value != null || includeNull) {
                    values.add(value);
                }
            }
            return values;
        }
    }

    /**
     * The column's value in every row as a String (null stays null).
     */
    public static class ResultAsListOfString implements SQLQueryAPI.ResultSetHandler {
        private final int index;

        public ResultAsListOfString(int index) {
            this.index = index;
        }

        public Object handleResult(ResultSet rs, Object preparedSql) throws Exception {
            List<String> values = new ArrayList<>();
            while (rs.next()) {
                // getString gives the driver's text form of any column type.
                values.add(rs.getString(index));
            }
            return values;
        }
    }

    /**
     * A map from the column's value to its row, without the key column unless includeKeyColumn
     * is set. A later row with the same key replaces the earlier one.
     */
    public static class ResultAsMapForColumnKey implements SQLQueryAPI.ResultSetHandler {
        private final int index;
        private final boolean includeKeyColumn;

        public ResultAsMapForColumnKey(int index, boolean includeKeyColumn) {
            this.index = index;
            this.includeKeyColumn = includeKeyColumn;
        }

        public Object handleResult(ResultSet rs, Object preparedSql) throws Exception {
            Map<Object, Object[]> map = new LinkedHashMap<>();
            int columns = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                // Leaving out the key column makes each row one slot shorter; index must be
                // between 1 and the column count, or the copy runs past the array.
                Object[] row = new Object[includeKeyColumn ? columns : columns - 1];
                // j points to the next free slot, so the kept columns pack together: columns id,
                // name, age with index 1 give key id and row [name, age].
                for (int i = 1, j = 0; i <= columns; i++) {
                    if (includeKeyColumn || i != index) {
                        row[j++] = rs.getObject(i);
                    }
                }
                // LinkedHashMap keeps keys in first-seen order; a repeated key replaces the row
                // but keeps its original position.
                map.put(rs.getObject(index), row);
            }
            return map;
        }
    }
}
