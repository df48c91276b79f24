/*
 * Adds five optional percentiles, p0 through p100, to the name, count and value of
 * DataLakeNumericData. Instances come only from the nested builder, which takes the three base
 * values up front and each percentile through a chained setter before build.
 */
package com.calvodex.logs.server.dao;

/**
 * A numeric value with percentiles, built with DataLakeHistogramNumericDataBuilder. Percentiles
 * not set on the builder stay null.
 */
public class DataLakeHistogramNumericData extends DataLakeNumericData {
    private Double p0;
    private Double p50;
    private Double p95;
    private Double p99;
    private Double p100;

    /**
     * Private, so build is the only way in; it copies every builder field as it stands at that
     * moment.
     */
    private DataLakeHistogramNumericData(DataLakeHistogramNumericDataBuilder builder) {
        super(builder.name, builder.count, builder.value);
        this.p0 = builder.p0;
        this.p50 = builder.p50;
        this.p95 = builder.p95;
        this.p99 = builder.p99;
        this.p100 = builder.p100;
    }

    public Double getP0() {
        return p0;
    }

    public Double getP50() {
        return p50;
    }

    public Double getP95() {
        return p95;
    }

    public Double getP99() {
        return p99;
    }

    public Double getP100() {
        return p100;
    }

    /**
     * The builder can be reused: values set after build do not affect objects already built, since
     * each Double was copied and Double is immutable.
     */
    public static class DataLakeHistogramNumericDataBuilder {
        private String name;
        private int count;
        private double value;
        private Double p0;
        private Double p50;
        private Double p95;
        private Double p99;
        private Double p100;

        public DataLakeHistogramNumericDataBuilder(String name, int count, double value) {
            this.name = name;
            this.count = count;
            this.value = value;
        }

        /**
         * The setters take a primitive double, so once set a percentile cannot go back to null
         * through the builder.
         */
        public DataLakeHistogramNumericDataBuilder setP0(double p0) {
            this.p0 = p0;
            return this;
        }

        public DataLakeHistogramNumericDataBuilder setP50(double p50) {
            this.p50 = p50;
            return this;
        }

        public DataLakeHistogramNumericDataBuilder setP95(double p95) {
            this.p95 = p95;
            return this;
        }

        public DataLakeHistogramNumericDataBuilder setP99(double p99) {
            this.p99 = p99;
            return this;
        }

        public DataLakeHistogramNumericDataBuilder setP100(double p100) {
            this.p100 = p100;
            return this;
        }

        public DataLakeHistogramNumericData build() {
            return new DataLakeHistogramNumericData(this);
        }
    }
}
