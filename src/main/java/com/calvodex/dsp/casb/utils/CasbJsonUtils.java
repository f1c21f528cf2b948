package com.calvodex.dsp.casb.utils;

import java.util.Map;

import org.json.JSONObject;

/**
 * Conversions between JSON objects and maps; nested objects and arrays are converted all the way
 * down.
 */
public final class CasbJsonUtils {

    private CasbJsonUtils() {
    }

    public static Map<String, Object> jsonToMap(JSONObject json) {
        return json.toMap();
    }

    public static JSONObject mapToJson(Map<String, Object> map) {
        return new JSONObject(map);
    }
}
