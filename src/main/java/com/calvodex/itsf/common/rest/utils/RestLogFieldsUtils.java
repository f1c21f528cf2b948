/*
 * Turns the search criteria field definitions into a list of id/description pairs and leaves out
 * the excluded ones.
 */
package com.calvodex.itsf.common.rest.utils;

import com.calvodex.ads.fw.common.search.util.SearchUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestLogFieldsUtils {

    public static JSONArray getLogFields() throws Exception{
        JSONArray logFields = new JSONArray();
        // getJSONObject and getJSONArray throw if a key is missing, so a missing CRITERIA_FIELDS
        // or groups entry fails the whole call.
        JSONObject criteriaFields = SearchUtil.getLogtypesAndFields().getJSONObject("CRITERIA_FIELDS");
        // Only the first group's options are read; any later groups are ignored.
        JSONObject groups = criteriaFields.getJSONArray("groups").getJSONObject(0);
        JSONArray fields = groups.getJSONArray("options");
        for (int i = 0; i < fields.length(); i++){
            JSONObject field = fields.getJSONObject(i);
            // optBoolean is false when isExcluded is absent, so fields without the flag are
            // included.
            if (!field.optBoolean("isExcluded")){
                JSONObject json = new JSONObject();
                json.put("id", field.getString("value"));
                json.put("description", field.getString("title"));
                logFields.put(json);
            }
        }
        return logFields;
    }
}
