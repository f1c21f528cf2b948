package com.calvodex.ads.fw.common.criteria;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the criteria a user builds: a condition {"key": field, "value": ...} or a group
 * {"isArr": true, "crit": [criteria...]}.
 */
public class CriteriaUtil {

    /**
     * Adds to the set the fields (key) of every condition in the criteria, at any depth.
     */
    public static void extractFieldsFromCriteria(java.util.Set<String> fields, JSONObject criteria) {
        if (criteria.optBoolean("isArr", false)) {
            JSONArray group = criteria.optJSONArray("crit");
            for (int i = 0; group != null && i < group.length(); i++) {
                extractFieldsFromCriteria(fields, group.getJSONObject(i));
            }
        } else if (criteria.has("key")) {
            fields.add(criteria.getString("key"));
        }
    }
}
