package com.calvodex.logs.server.dao;

import org.json.simple.JSONObject;

/**
 * One numeric value sent to the data lake: its name, the number of samples it stands for and the
 * value.
 */
public class DataLakeNumericData {

    private final String name;
    private final long count;
    private final double value;

    public DataLakeNumericData(String name, long count, double value) {
        this.name = name;
        this.count = count;
        this.value = value;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("count", count);
        json.put("value", value);
        return json;
    }
}
