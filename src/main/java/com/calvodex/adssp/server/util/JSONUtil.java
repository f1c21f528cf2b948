/*
 * Extends a framework JSONUtil with helpers that copy chosen keys into a new JSONObject, merge two
 * objects shallowly, and collect one field from each object in an array.
 */
package com.calvodex.adssp.server.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtil extends com.calvodex.ads.fw.common.util.JSONUtil {

    public static JSONObject filterKeysFromJsonObject(JSONObject jsonObject, String[] keys) {
        JSONObject filteredJsonObject = new JSONObject();

        for (String key : keys) {
            // org.json's get throws JSONException when the key is absent, so every requested key
            // must exist.
            Object value = jsonObject.get(key);
            filteredJsonObject.put(key, value);
        }

        return filteredJsonObject;
    }

    public static JSONObject filterKeysFromProperties(Properties properties, String[] keys) {
        JSONObject filteredJsonObject = new JSONObject();

        for (String key : keys) {
            // A key missing from the Properties yields null, and org.json's put with a null value
            // leaves the key out of the result.
            Object value = properties.get(key);
            filteredJsonObject.put(key, value);
        }

        return filteredJsonObject;
    }

    /** The object's keys and values, each value as a string. */
    public static Properties getProperties(JSONObject json) {
        return com.calvodex.ads.fw.util.JSONUtil.getProperties(json);
    }

    public static JSONObject shallowMerge(JSONObject o1, JSONObject o2) {
        JSONObject result = new JSONObject();
        // Rebuilding from toMap copies the inputs, and o2's keys are written last, so they win.
        // {a:1,b:2} merged with {b:3} gives {a:1,b:3}.
        o1 = new JSONObject(o1.toMap());
        o2 = new JSONObject(o2.toMap());
        Iterator<String> iterator;

        iterator = o1.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            result.put(key, o1.get(key));
        }

        iterator = o2.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            result.put(key, o2.get(key));
        }

        return result;
    }

    public static ArrayList getArrayListFromJSONKeys(JSONArray jsonArr,String key) {
        ArrayList list = new ArrayList();
        if(!jsonArr.isEmpty()) {
            for(int i=0; i<jsonArr.length(); i++) {
                // Each element must be a JSONObject containing key, and its value is stored as a
                // string; an empty array gives an empty list.
                JSONObject jsonObj = (JSONObject) jsonArr.get(i);
                list.add(jsonObj.get(key).toString());
            }
        }
        return list;
    }
}
