package com.calvodex.apminsight.server.dao;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

class JSONConverterTest {

    @Test
    void transactionRoundTrip() {
        TransactionInfo txn = new TransactionInfo(new Object[] {11L, "/login", 1001L, "BGT", 1, 77L});
        TransactionInfo back = JSONConverter.getDataAsObject(txn.toJSONString(), TransactionInfo.class);

        assertEquals(txn.toJSONString(), back.toJSONString());
        assertEquals(11L, back.getTransactionId());
        assertEquals(1001L, back.getApplicationId());
        assertEquals("BGT", back.getType());
        assertTrue(back.isKeyTransaction());
        assertEquals(77L, back.getKeyTransactionId());
    }

    @Test
    void componentRoundTripFromMixedNumberRow() {
        ComponentInfo comp = new ComponentInfo(new Object[] {5, "MYSQL", new BigDecimal("1001"), "ZW5j", 3306L, Boolean.TRUE, null});
        ComponentInfo back = JSONConverter.getDataAsObject(comp.toJSONString(), ComponentInfo.class);

        assertEquals(comp.toJSONString(), back.toJSONString());
        assertEquals(5L, back.getComponentId());
        assertEquals(1001L, back.getApplicationId());
        assertEquals("MYSQL-ZW5j:3306", back.getComponentName() + "-" + back.getHost() + ":" + back.getPort());
        assertTrue(back.isExtComponent());
        assertEquals(-1L, back.getMappedInstanceId());
    }

    @Test
    void applicationWithInstancesRoundTrip() {
        InstanceInfo ins = new InstanceInfo(2001L, "Instance_1", "web", 8080, "JAVA", 7.2f, 3L, true, 40L, "vm1", "10.0.0.5", "1.5.2");
        ins.setApplicationName("shop");
        ins.setAddedViaAutoProfiler(Boolean.FALSE);
        ApplicationInfo app = new ApplicationInfo(1001L, "shop", List.of(ins));

        ApplicationInfo back = ApplicationInfo.parseAppDataString(app.toJSONString());

        assertEquals("shop", back.getApplicationName());
        assertArrayEquals(new Long[] {2001L}, back.getInstanceIds());
        InstanceInfo insBack = back.getInstanceInfoById(2001L);
        assertEquals(ins.toJSONString(), insBack.toJSONString());
        assertEquals(InstanceType.JAVA, insBack.getiType());
        assertEquals("1.5.2", insBack.getServiceVersion());
        assertEquals(Boolean.FALSE, insBack.isAddedViaAutoProfiler());
    }

    @Test
    void badInputGivesNull() {
        assertNull(JSONConverter.getDataAsObject(null, TransactionInfo.class));
        assertNull(JSONConverter.getDataAsObject("not json", TransactionInfo.class));
        assertNull(ApplicationInfo.parseAppDataString("{\"applicationId\":"));
    }
}
