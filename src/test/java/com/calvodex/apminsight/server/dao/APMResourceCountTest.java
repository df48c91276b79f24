/*
 * Feeds literal SELECT result sets with CATEGORY, OS and COUNT columns from a local MariaDB
 * database into populateFromOsWiseResultSet. It then checks the per-category OS-wise counts and
 * the collected agent types, including after merging another count in with combineResourceCount. A
 * row that fails to parse rethrows, but the rows read before it stay applied.
 */
package com.calvodex.apminsight.server.dao;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class APMResourceCountTest {

    private static Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/apminsight", "apminsight", "apminsight");
    }

    /**
     * The connection, statement and result set are closed as soon as populating ends, so the
     * returned count must already hold every value it needs.
     */
    private static APMResourceCount populate(String sql, Set<String> agentTypes) throws Exception {
        APMResourceCount count = new APMResourceCount();
        try (Connection con = connect(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            count.populateFromOsWiseResultSet(rs, agentTypes);
        }
        return count;
    }

    @Test
    void populateThenCombine() throws Exception {
        Set<String> agentTypes = new HashSet<>();
        // Rows: JAVA/LINUX 7, JAVA/linux 3, JAVA/Windows 1, empty category/LINUX 2, PYTHON/MAC 9.
        APMResourceCount fromDb = populate("SELECT 'JAVA' CATEGORY, 'LINUX' OS, 7 COUNT"
                + " UNION ALL SELECT 'JAVA', 'linux', 3"
                + " UNION ALL SELECT 'JAVA', 'Windows', 1"
                + " UNION ALL SELECT '', 'LINUX', 2"
                + " UNION ALL SELECT 'PYTHON', 'MAC', 9", agentTypes);

        APMResourceCount other = new APMResourceCount();
        other.getOsWiseCountOfCategory("JAVA").setCount("LINUX", 2);
        other.getOsWiseCountOfCategory("JAVA").setCount("WINDOWS", 4);
        other.getOsWiseCountOfCategory("DOTNET").setCount("WINDOWS", 6);
        other.getSimpleCountOfCategory("UNKNOWN").setCount(5);

        fromDb.combineResourceCount(other);

        // The empty category is recorded as UNKNOWN, and PYTHON is recorded even though its MAC
        // row adds no count.
        assertEquals(Set.of("JAVA", "UNKNOWN", "PYTHON"), agentTypes);
        APMResourceCount.OSWiseCount java = fromDb.getOsWiseCountOfCategory("JAVA");
        // The OS name matches regardless of case and the later row sets rather than adds, so LINUX
        // ends at 3 from the database; combining adds the other side's 2 to give 5, and WINDOWS is
        // 1 + 4 = 5, for a total of 10.
        assertEquals(5, java.getCount("LINUX"));
        assertEquals(5, java.getCount("WINDOWS"));
        assertEquals(10, java.getTotalCount());
        // DOTNET exists only in the other count and is copied over; its total can also be read
        // through the TOTAL key.
        assertEquals(6, fromDb.getOsWiseCountOfCategory("DOTNET").getCount("TOTAL"));
        // The SimpleCount of the other side does not mix into the OS-wise UNKNOWN category.
        assertEquals(2, fromDb.getOsWiseCountOfCategory("UNKNOWN").getTotalCount());
        // The MAC row leaves PYTHON's total at 0.
        assertEquals(0, fromDb.getOsWiseCountOfCategory("PYTHON").getTotalCount());
    }

    @Test
    void badRowIsRethrownAfterEarlierRowsApply() throws Exception {
        Set<String> agentTypes = new HashSet<>();
        APMResourceCount count = new APMResourceCount();
        try (Connection con = connect(); Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("SELECT 'JAVA' CATEGORY, 'LINUX' OS, '3' COUNT UNION ALL SELECT 'PHP', 'LINUX', 'x'")) {
            assertThrows(SQLException.class, () -> count.populateFromOsWiseResultSet(rs, agentTypes));
        }
        // The JAVA row read before the failing row keeps its count, and PHP is never added to the
        // agent types.
        assertEquals(3, count.getOsWiseCountOfCategory("JAVA").getTotalCount());
        assertEquals(Set.of("JAVA"), agentTypes);
    }
}
