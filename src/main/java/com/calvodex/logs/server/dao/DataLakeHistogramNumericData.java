/*
 * Holds one named numeric value with its sample count and five percentiles. It is built only
 * through the nested builder. The builder's constructor takes the name, count and value that the
 * parent class needs. Chained setters fill in the percentiles, and build copies everything into
 * the immutable object. toJSON adds keys p0 through p100 to the parent's name, count and value
 * JSON.
 */
package com.calvodex.logs.server.dao;

import org.json.simple.JSONObject;

/**
 * A numeric value with its distribution: the 0th, 50th, 95th, 99th and 100th percentiles.
 */
public class DataLakeHistogramNumericData extends DataLakeNumericData {

    private final double p0;
    private final double p50;
    private final double p95;
    private final double p99;
    private final double p100;

    /**
     * Private, so instances come only from the builder's build, which passes itself here to be
     * copied.
     */
    private DataLakeHistogramNumericData(DataLakeHistogramNumericDataBuilder builder) {
        super(builder.name, builder.count, builder.value);
        this.p0 = builder.p0;
        this.p50 = builder.p50;
        this.p95 = builder.p95;
        this.p99 = builder.p99;
        this.p100 = builder.p100;
    }

    @Override
    public JSONObject toJSON() {
        // The parent supplies the name, count and value keys; the percentile keys are added to
        // that same object.
        JSONObject json = super.toJSON();
        json.put("p0", p0);
        json.put("p50", p50);
        json.put("p95", p95);
        json.put("p99", p99);
        json.put("p100", p100);
        return json;
    }

    public static class DataLakeHistogramNumericDataBuilder {

        private final String name;
        private final long count;
        private final double value;
        /**
         * Percentiles not set before build stay at 0.0 and are still written by toJSON.
         */
        private double p0;
        private double p50;
        private double p95;
        private double p99;
        private double p100;

        public DataLakeHistogramNumericDataBuilder(String name, long count, double value) {
            this.name = name;
            this.count = count;
            this.value = value;
        }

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

        /**
         * Each call makes a new object from the builder's current values, so later setter calls do
         * not change objects already built.
         */
        public DataLakeHistogramNumericData build() {
            return new DataLakeHistogramNumericData(this);
        }
    }
}
