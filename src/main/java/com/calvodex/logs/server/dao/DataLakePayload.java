/*
 * Groups the numeric values of one data-lake record with its timestamp and tags; there are no
 * setters.
 */
package com.calvodex.logs.server.dao;

import java.util.List;
import java.util.Map;

/**
 * One data-lake record: its numeric values, the time they were taken and the tags that name them.
 */
public class DataLakePayload {
    private List<DataLakeNumericData> data;
    private long timestamp;
    private Map<String, String> tags;

    public DataLakePayload(List<DataLakeNumericData> data, long timestamp, Map<String, String> tags) {
        // The list and map are stored as given, not copied, so later changes the caller makes to
        // them show through getData and getTags.
        this.data = data;
        this.timestamp = timestamp;
        this.tags = tags;
    }

    public List<DataLakeNumericData> getData() {
        return data;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Map<String, String> getTags() {
        return tags;
    }
}
