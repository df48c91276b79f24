/*
 * Exercises the static SQL facade against a local MariaDB database. setUp configures it with two
 * adapters, loads the named statements and creates fw_test_item, so it must run before any other
 * facade call. Each test then starts from an emptied table. Named statements are filled from
 * positional arrays, maps or key/value pairs and run through either adapter. Results are read back
 * as rows, first row, first value, column lists, CSV, keyed maps, streamed handler output and a
 * table model.
 */
package com.calvodex.apminsight.framework.db;

import com.calvodex.apminsight.TestEnvironment;
import com.calvodex.apminsight.framework.common.CodedException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class SQLQueryAPITest {

    static final String URL = "jdbc:mariadb://127.0.0.1:3306/apminsight";
    /**
     * Both adapters use the same URL and login, so rows written through one are visible through
     * the other; the tests alternate between them to show that every query form works on each.
     */
    static Adapter def;
    static Adapter raw;

    @BeforeAll
    static void setUp() throws Exception {
        def = new Adapter(URL, "apminsight", "apminsight");
        raw = new Adapter(URL, "apminsight", "apminsight");
        // Initialization comes first because loading the statement list and creating the table
        // below both go through the facade it configures.
        SQLQueryAPI.initialize(new QueryEnvironment(QueryEnvironment.DBType.MYSQL, def, raw));
        // Supplies the fwtest.* names used below; getSQLString throws for any name that was not
        // loaded.
        SQLQueryAPI.loadListedSQLFiles(new String[]{"fwtest/framework-test.list"});
        // IF NOT EXISTS lets repeated runs reuse a table left in a persistent database; the
        // auto-increment id gives the insertion order that every ORDER BY id relies on.
        SQLQueryAPI.executeUpdate("CREATE TABLE IF NOT EXISTS fw_test_item (id BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(50) NOT NULL, score INT)", def);
    }

    @BeforeEach
    void clean() throws Exception {
        // Rows are deleted instead of the table being dropped, so ids keep growing across tests;
        // the tests therefore compare names or ids read back, never fixed id values.
        SQLQueryAPI.executeUpdate("DELETE FROM fw_test_item", def);
    }

    /**
     * Returns only the filled SQL text for the caller to run, for example insert("a", 5) gives
     * INSERT INTO fw_test_item (name, score) VALUES ('a', 5).
     */
    private static String insert(String name, int score) throws Exception {
        return SQLQueryAPI.getSQLString("fwtest.insert.item", new Object[]{name, score});
    }

    /**
     * The column index is 1-based, so 1 picks the only selected column, name, in insertion order.
     */
    private static List names() throws Exception {
        return SQLQueryAPI.getAsList("SELECT name FROM fw_test_item ORDER BY id", 1, def);
    }

    @Test
    void namedSqlIsFilledVerbatim() throws Exception {
        // Strings are quoted and numbers inlined directly into the text, with no bind parameters
        // left over.
        assertEquals("INSERT INTO fw_test_item (name, score) VALUES ('a', 5)", insert("a", 5));
        // A single non-array argument fills a one-parameter statement.
        assertEquals("SELECT id, name, score FROM fw_test_item WHERE score >= 3 ORDER BY id",
                SQLQueryAPI.getSQLString("fwtest.items.from.score", 3L));
        // The map template keeps its line break, the table name is itself a parameter, and the map
        // form and the array-of-pairs form produce identical text.
        String expected = "INSERT INTO fw_test_item (name, score)\nVALUES ('b', 7)";
        assertEquals(expected, SQLQueryAPI.getSQLString("fwtest.insert.item.map", Map.of("tablename", "fw_test_item", "name", "b", "score", 7)));
        assertEquals(expected, SQLQueryAPI.getSQLString("fwtest.insert.item.map", new Object[][]{{"tablename", "fw_test_item"}, {"name", "b"}, {"score", 7}}));

        Exception unknown = assertThrows(Exception.class, () -> SQLQueryAPI.getSQLString("fwtest.no.such.name", 1));
        // The failure message names the statement that could not be found.
        assertTrue(unknown.getMessage().contains("fwtest.no.such.name"));
        // Too few arguments for a two-parameter statement throws instead of leaving a placeholder
        // unfilled.
        assertThrows(Exception.class, () -> SQLQueryAPI.getSQLString("fwtest.insert.item", "only-one"));
    }

    @Test
    void queriesAndUpdatesThroughBothAdapters() throws Exception {
        // executeUpdate returns the affected row count, which is 1 for a single insert.
        assertEquals(1, SQLQueryAPI.executeUpdate("fwtest.insert.item", new Object[]{"a", 5}, raw));
        SQLQueryAPI.executeUpdate("fwtest.insert.item", new Object[]{"b", 7}, def);
        SQLQueryAPI.executeUpdate("fwtest.insert.item.map", Map.of("tablename", "fw_test_item", "name", "c", "score", 9), raw);
        // Threshold 6 selects b (7) and c (9) but not a (5); threshold 100 selects nothing and is
        // used to check how each reader reports an empty result.
        String query = SQLQueryAPI.getSQLString("fwtest.items.from.score", 6);
        String none = SQLQueryAPI.getSQLString("fwtest.items.from.score", 100);

        ArrayList<Object[]> rows = SQLQueryAPI.getAsListOfArray(query, raw);
        assertEquals(2, rows.size());
        // Each row array holds all three selected columns in select order: id, name, score.
        assertEquals(3, rows.get(0).length);
        assertEquals(Arrays.asList("b", 7), Arrays.asList(rows.get(0)[1], rows.get(0)[2]));
        // The BIGINT id comes back as a Long, which the later lookups compare against.
        Long idOfB = (Long) rows.get(0)[0];
        assertTrue(SQLQueryAPI.getAsListOfArray(none, def).isEmpty());

        // The first row equals the first element of the full list, and an empty result gives null
        // rather than an empty array.
        assertArrayEquals(rows.get(0), SQLQueryAPI.getFirstResultAsArray(query, def));
        assertNull(SQLQueryAPI.getFirstResultAsArray(none, def));
        assertEquals(idOfB, SQLQueryAPI.getFirstValue(query, raw));
        assertNull(SQLQueryAPI.getFirstValue(none, raw));
        // Column 2 of query is name, so the list is b then c.
        assertEquals(List.of("b", "c"), SQLQueryAPI.getAsList(query, 2, def));
        // Values are joined with the given separator; an empty result gives an empty string rather
        // than null.
        assertEquals("b|c", SQLQueryAPI.getAsCSV(query, 2, '|', false, raw));
        assertEquals("", SQLQueryAPI.getAsCSV(none, 2, '|', false, raw));

        // Rows are keyed by column 1 (the id), and each value is an array of the remaining
        // columns, name and score.
        Map byId = SQLQueryAPI.getAsMapForColumnKey(query, 1, false, def);
        assertArrayEquals(new Object[]{"b", 7}, (Object[]) byId.get(idOfB));
        assertEquals(idOfB, SQLQueryAPI.getResultFromColumn(query, 1, null, Long.class, raw));
        // With index -1 the column is found by its label, TOPSCORE, and converted to the requested
        // primitive type; the highest score is c's 9, returned boxed as 9L.
        assertEquals(9L, SQLQueryAPI.getResultFromColumn("SELECT MAX(score) AS TOPSCORE FROM fw_test_item", -1, "TOPSCORE", long.class, def));
        assertNull(SQLQueryAPI.getResultFromColumn(none, 1, null, Long.class, raw));

        // Only b (7) and c (9) have scores above 6, so two rows change.
        assertEquals(2, SQLQueryAPI.executeUpdate("UPDATE fw_test_item SET score = score + 1 WHERE score > 6", raw));
    }

    @Test
    void updateListsAndTransactions() throws Exception {
        // This statement always fails because the table it names does not exist.
        String bad = "INSERT INTO fw_no_such_table VALUES (1)";
        // Outside a transaction, a failing statement neither throws nor stops the later ones, so a
        // and b are both stored.
        SQLQueryAPI.executeUpdateSQLsInNONTxn(List.of(insert("a", 1), bad, insert("b", 2)), raw);
        assertEquals(List.of("a", "b"), names());

        // Inside a transaction, the failure rethrows and rolls back the insert of c that ran
        // before it.
        assertThrows(Exception.class, () -> SQLQueryAPI.executeUpdateSQLsInTxn(List.of(insert("c", 3), bad), def));
        assertEquals(List.of("a", "b"), names());
        SQLQueryAPI.executeUpdateSQLsInTxn(List.of(insert("c", 3), insert("d", 4)), def);
        assertEquals(List.of("a", "b", "c", "d"), names());
        // After a successful commit, no transaction is left open on def's handler.
        assertFalse(def.getTransactionHandler().txnExists());

        // execute is refused when no transaction is open, with NOT_IN_TXN in the CodedException
        // message.
        CodedException notInTxn = assertThrows(CodedException.class, () -> SQLQueryAPI.execute(insert("e", 5), raw));
        assertTrue(notInTxn.getMessage().contains("NOT_IN_TXN"));

        // The returned generated id is used to look the row up again and confirm it belongs to f.
        long id = SQLQueryAPI.executeUpdateReturnAutoIncValue(insert("f", 6), raw);
        assertEquals("f", SQLQueryAPI.getFirstValue(SQLQueryAPI.getSQLString("fwtest.item.name.by.id", id), raw));
    }

    @Test
    void streamedLimitedCountedAndTableModelForms() throws Exception {
        SQLQueryAPI.executeUpdateSQLsInNONTxn(List.of(insert("a", 1), insert("b", 2), insert("c", 3)), def);
        // Threshold 0 includes all three rows, scored 1, 2 and 3.
        String query = SQLQueryAPI.getSQLString("fwtest.items.from.score", 0);

        // ResultAsList(2, false) collects column 2, the name, from every streamed row; the
        // callback data is null.
        assertEquals(List.of("a", "b", "c"), SQLQueryAPI.executeQueryAndStreamResult(query, new DefaultRSHandlers.ResultAsList(2, false), null, raw));
        // Offset 2 with count 1 skips a and b and returns only c, while the overload below takes
        // just a count of 2 and starts at the first row.
        assertEquals(List.of("c"), SQLQueryAPI.executeQueryWithLimit(query, 2, 1, new DefaultRSHandlers.ResultAsList(2, false), null, def));
        assertEquals(List.of("a", "b"), SQLQueryAPI.executeQueryWithLimit(query, 2, new DefaultRSHandlers.ResultAsList(2, false), null, def));

        // A one-element array lets the anonymous handler write back a value, since captured locals
        // must be effectively final; -1 shows whether the callback ran at all.
        long[] total = {-1};
        SQLQueryAPI.CountResultSetHandler counted = new SQLQueryAPI.CountResultSetHandler() {
            public void setTotalRecordsCount(Long count, Object callBackData) {
                total[0] = count;
            }

            // Row handling is delegated to ResultAsList, so only the count callback differs from
            // the plain streamed form.
            public Object handleResult(java.sql.ResultSet rs, Object preparedSql) throws Exception {
                return new DefaultRSHandlers.ResultAsList(2, false).handleResult(rs, preparedSql);
            }
        };
        assertEquals(List.of("a", "b", "c"), SQLQueryAPI.executeQueryWithRowCount(query, counted, null, raw));
        // The reported total is the number of matching rows, three.
        assertEquals(3, total[0]);

        // The rows come from the first query (scores above 1: b and c), while the total comes from
        // the separate count query (all 3 rows), so the total can be larger than the number of
        // rows.
        TableDatasetModel tdm = SQLQueryAPI.getAsTableModel("SELECT name, score FROM fw_test_item WHERE score > 1 ORDER BY id", "SELECT COUNT(*) FROM fw_test_item", def);
        assertEquals(List.of("name", "score"), tdm.getColumnNames());
        assertEquals(2, tdm.getRows().size());
        assertEquals(3, tdm.getTotalCount());
    }

    @Test
    void theFirstRowFillsAMapWithOrWithoutItsNulls() throws Exception {
        // Bound parameters store score as a real SQL NULL rather than a string.
        TestEnvironment.sql(def, "INSERT INTO fw_test_item (name, score) VALUES (?, ?)", "bolt", null);
        Map withNulls = new HashMap(), withoutNulls = new HashMap();
        SQLQueryAPI.fillFirstResultInMap("SELECT name, score FROM fw_test_item", withNulls, def);
        SQLQueryAPI.fillFirstResultInMapExcludeNulls("SELECT name, score FROM fw_test_item", withoutNulls, def);
        // The plain fill keeps score as a key mapped to null, while the exclude variant leaves
        // only name.
        assertEquals(List.of(withNulls.containsKey("score"), Map.of("name", "bolt")), List.of(true, withoutNulls));
    }
}
