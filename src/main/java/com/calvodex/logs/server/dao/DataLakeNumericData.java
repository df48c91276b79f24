/*
 * With private fields and no setters, the name, count and value are fixed at construction,
 * including in subclasses such as DataLakeHistogramNumericData.
 */
package com.calvodex.logs.server.dao;

/**
 * One named numeric value of a data-lake record, with the count of samples behind it.
 */
public class DataLakeNumericData {
    private String name;
    private int count;
    private double value;

    public DataLakeNumericData(String name, int count, double value) {
        this.name = name;
        this.count = count;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public double getValue() {
        return value;
    }
}
