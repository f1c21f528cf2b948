package com.calvodex.logs.server.dao;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The values of one sample sent to the data lake, with the time they were taken and the tags
 * (names and ids) that describe what they belong to.
 */
public class DataLakePayload {

    private final List<DataLakeNumericData> numericData;
    private final long time;
    private final Map<String, String> tags;

    public DataLakePayload(List<DataLakeNumericData> numericData, long time, Map<String, String> tags) {
        this.numericData = numericData;
        this.time = time;
        this.tags = tags;
    }

    public JSONObject toJSON() {
        JSONArray values = new JSONArray();
        for (DataLakeNumericData data : numericData) {
            values.add(data.toJSON());
        }
        JSONObject json = new JSONObject();
        json.put("time", time);
        json.put("tags", new JSONObject(tags));
        json.put("values", values);
        return json;
    }
}
