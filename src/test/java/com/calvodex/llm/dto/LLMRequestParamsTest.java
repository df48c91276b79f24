/*
 * Checks how LLMRequestParams.fromJSON turns a json-simple request object into its parts: the
 * show_trends flag, the filter list, the widget config and the event table config. The first test
 * reads a full request, the second shows what a missing part becomes (false, an empty list, null
 * or -1), and the third pins the failure when a widget config is incomplete.
 */
package com.calvodex.llm.dto;

import static org.junit.jupiter.api.Assertions.*;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;

class LLMRequestParamsTest {

    /**
     * Parses literal JSON text so each test states its request as written; text whose top level is
     * not an object fails the cast with ClassCastException.
     */
    private static JSONObject json(String text) throws Exception {
        return (JSONObject) new JSONParser().parse(text);
    }

    @Test
    void fromJSONReadsFiltersWidgetAndEventTable() throws Exception {
        // show_trends is the string "true", not a JSON boolean, and is still read as true; the
        // table keys size, page and query become page size, current page and search query.
        LLMRequestParams params = LLMRequestParams.fromJSON(json("{\"show_trends\":\"true\","
                + "\"filters\":[{\"key\":\"model\",\"value\":\"m1\"},{\"key\":\"status\",\"value\":\"error\"}],"
                + "\"widget_config\":{\"name\":\"token_usage\",\"chart_type\":\"line\"},"
                + "\"event_table_config\":{\"size\":25,\"page\":2,\"query\":\"model:m1\"}}"));

        assertTrue(params.getShowTrends());
        assertEquals(2, params.getFilterConfigs().size());
        // Filters keep their input order, so index 1 is the status filter.
        assertEquals("error", params.getFilterConfigs().get(1).getFilter().get("value"));
        assertEquals("token_usage", params.getWidgetConfig().getName());
        assertEquals("line", params.getWidgetConfig().getChartType());
        assertEquals(25, params.getEventTableConfig().getPageSize());
        assertEquals(2, params.getEventTableConfig().getCurrentPage());
        assertEquals("model:m1", params.getEventTableConfig().getSearchQuery());
        assertNull(params.getTimeWindow());
        assertNull(params.getTimeslice());
    }

    @Test
    void optionalPartsStayUnset() throws Exception {
        // An empty request gives an empty filter list rather than null.
        LLMRequestParams bare = LLMRequestParams.fromJSON(new JSONObject());
        assertFalse(bare.getShowTrends());
        assertTrue(bare.getFilterConfigs().isEmpty());
        assertNull(bare.getWidgetConfig());
        assertNull(bare.getEventTableConfig());

        LLMEventTableConfig table = LLMRequestParams.fromJSON(json("{\"event_table_config\":{\"page\":1}}")).getEventTableConfig();
        assertNull(table.getSearchQuery());
        // A size that is not given becomes -1, while a missing query stays null.
        assertEquals(-1, table.getPageSize());
    }

    @Test
    void widgetConfigNeedsBothValues() throws Exception {
        JSONObject request = json("{\"widget_config\":{\"name\":\"token_usage\"}}");
        // A widget config with a name but no chart_type throws NullPointerException instead of
        // giving a partial config.
        assertThrows(NullPointerException.class, () -> LLMRequestParams.fromJSON(request));
    }
}
