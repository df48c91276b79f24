package com.calvodex.apminsight.framework.mo;

import com.calvodex.apminsight.framework.datamgmt.DataType;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class APMDataTableTypeTest {

    @Test
    void constructMapTakesValuesByPositionThenPartialThenDefaults() {
        Map partial = new HashMap();
        partial.put("exceptions", "NullPointerException");
        partial.put("collectiontime", 99L);
        partial.put("methodcount", "DEFAULT");
        Map row = APMDataTableType.TRACE_INFO.constructMap(DataType.META, 1001L, new Object[]{11L, 22L, 33L, 4.5}, partial);

        assertEquals(11L, row.get("transactionid"));
        assertEquals(4.5, row.get("responsetime"));
        assertEquals(99L, row.get("collectiontime"));
        assertEquals("NullPointerException", row.get("exceptions"));
        assertEquals("", row.get("parameters"));
        assertEquals("DEFAULT", row.get("sqltime"));
        assertEquals("apm_trace_info", row.get("tablename"));
        assertEquals(24, row.size());
        assertNull(APMDataTableType.DBO_TIME_DATA.constructMap(DataType.RAW, 1001L, new Object[]{1L}, null));
    }
}
