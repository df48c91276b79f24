/*
 * Holds the paging and search settings of one LLM events table request as plain mutable fields,
 * with no checks on their values.
 */
package com.calvodex.llm.dto;

/**
 * Paging of the LLM events table. Size and page are -1 when the request left them out; the search
 * query stays null without "query".
 */
public class LLMEventTableConfig {

    /**
     * An instance whose setters were never called holds 0 for size and page, not -1.
     */
    private int pageSize;
    private int currentPage;
    private String searchQuery;

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }
}
