/*
 * Builds TxnTraceInfo three ways: from a positional database row, from agent-style trace keys and
 * from applog-style keys selected by the applogs_data flag. The tests check how numbers, numeric
 * strings and "-" placeholders are converted. A missing field reads as -1 or as null depending on
 * the field.
 */
package com.calvodex.apminsight.server.dao;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TxnTraceInfoTest {

    /**
     * Copies only the first length values so a row one short of the full 18 tests a missing
     * trailing column; length above 18 throws.
     */
    private static Object[] row(int length) {
        Object[] row = {1700000040000L, 2001, "unused", "2001_11_1700000040000", 2500, 1, 2, 300,
                4, 0, new BigDecimal("120"), 500, 2048L, 900L, 128L, 3, 1, "/login"};
        Object[] result = new Object[length];
        System.arraycopy(row, 0, result, 0, length);
        return result;
    }

    @Test
    void fromRow() {
        TxnTraceInfo info = new TxnTraceInfo(row(18));
        assertEquals(1700000040000L, info.getCollectionTime());
        // The int 2001 in the row is widened to a long instance id.
        assertEquals(2001L, info.getInsId());
        assertEquals("2001_11_1700000040000", info.getTraceInfo());
        assertEquals(2500, info.getResponseTime());
        assertEquals(1, info.getIsError());
        assertEquals(2, info.getReason());
        assertEquals(300, info.getCpuTime());
        // The BigDecimal sql time is converted to the int 120.
        assertEquals(120, info.getSqlTime());
        assertEquals(500, info.getResponseCode());
        assertEquals(2048L, info.getResponseBytes());
        assertEquals(900L, info.getMemoryAllocated());
        assertEquals(1, info.getDtCount());
        assertEquals("/login", info.getExactTransactionName());

        // Without the 18th column, the exact transaction name is null.
        assertNull(new TxnTraceInfo(row(17)).getExactTransactionName());
    }

    @Test
    void fromAgentKeys() {
        Map<String, Object> trace = new HashMap<>();
        trace.put("collectiontime", 1000L);
        trace.put("instanceid", 12L);
        trace.put("transactionid", 345L);
        trace.put("rt", 2500L);
        // The error flag may arrive as the string "1" and is parsed to 1.
        trace.put("et", "1");
        trace.put("cpu", 300L);
        trace.put("methodcount", 7L);
        trace.put("hcode", 404L);
        // A "-" placeholder becomes -1; an absent db query count also reads -1, while absent
        // response bytes stay null.
        trace.put("sqltime", "-");

        TxnTraceInfo info = new TxnTraceInfo(trace);
        // Trace info is formed as instanceid_transactionid_collectiontime, here 12_345_1000.
        assertEquals("12_345_1000", info.getTraceInfo());
        assertEquals(2500, info.getResponseTime());
        assertEquals(1, info.getIsError());
        assertEquals(7, info.getMethodCount());
        assertEquals(404, info.getResponseCode());
        assertEquals(-1, info.getSqlTime());
        assertEquals(-1, info.getDbQueryCount());
        assertNull(info.getResponseBytes());
    }

    @Test
    void fromApplogKeys() {
        Map<String, Object> trace = new HashMap<>();
        // With this flag set, the applog key names are read instead, so responsetime gives 2500
        // and the rt value of 9999 is ignored.
        trace.put("applogs_data", Boolean.TRUE);
        trace.put("collectiontime", 1000L);
        trace.put("instanceid", 12L);
        trace.put("transactionid", 345L);
        trace.put("responsetime", 2500L);
        // "-" yields -1, the absent cpu time is -1, and the status code string "200" is parsed to
        // 200.
        trace.put("iserrortrace", "-");
        trace.put("httpstatuscode", "200");
        trace.put("rt", 9999L);

        TxnTraceInfo info = new TxnTraceInfo(trace);
        assertEquals(2500, info.getResponseTime());
        assertEquals(-1, info.getIsError());
        assertEquals(-1, info.getCpuTime());
        assertEquals(200, info.getResponseCode());
        assertNull(info.getResponseBytes());
        assertNull(info.getMethodCount());
    }
}
