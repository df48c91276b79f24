/*
 * Checks that a TransactionInfo built from a row survives a JSON round trip through JSONConverter,
 * and that null, non-JSON or truncated JSON input gives null instead of throwing.
 */
package com.calvodex.apminsight.server.dao;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class JSONConverterTest {

    @Test
    void transactionRoundTrip() {
        // Row positions are id, name, application id, type, key-transaction flag (1 means true)
        // and key-transaction id.
        TransactionInfo txn = new TransactionInfo(new Object[] {11L, "/login", 1001L, "BGT", 1, 77L});
        TransactionInfo back = JSONConverter.getDataAsObject(txn.toJSONString(), TransactionInfo.class);

        // Serializing the parsed copy gives exactly the same JSON text as the original.
        assertEquals(txn.toJSONString(), back.toJSONString());
        assertEquals(11L, back.getTransactionId());
        assertEquals(1001L, back.getApplicationId());
        assertEquals("BGT", back.getType());
        assertTrue(back.isKeyTransaction());
        assertEquals(77L, back.getKeyTransactionId());
    }

    @Test
    void badInputGivesNull() {
        assertNull(JSONConverter.getDataAsObject(null, TransactionInfo.class));
        assertNull(JSONConverter.getDataAsObject("not json", TransactionInfo.class));
        assertNull(ApplicationInfo.parseAppDataString("{\"applicationId\":"));
    }
}
