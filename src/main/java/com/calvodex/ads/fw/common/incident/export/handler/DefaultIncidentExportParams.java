package com.calvodex.ads.fw.common.incident.export.handler;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The columns exported for each incident tab by default, with the caller's details (USER_ID,
 * LOCALE, TAB) under "details".
 */
public class DefaultIncidentExportParams {

    private DefaultIncidentExportParams() {
    }

    /** "params" (the column keys of the tab) and "details". */
    public static JSONObject getExportParams(String tabName, JSONObject exportParams) {
        JSONArray params;
        String tab = tabName == null ? "" : tabName.toUpperCase();
        if ("NOTES".equals(tab)) {
            params = new JSONArray().put("TITLE").put("TEXT").put("CREATED_BY").put("CREATED_TIME");
        } else if ("ACTIVITY".equals(tab)) {
            params = new JSONArray().put("ACTIVITY_NAME").put("ACTIVITY_OLD_VALUE").put("ACTIVITY_NEW_VALUE").put("USER_NAME").put("TIME");
        } else {
            params = new JSONArray().put("LOG_TIME").put("FORMATTED_MESSAGE").put("HOSTNAME").put("USERNAME");
        }
        JSONObject details = new JSONObject();
        if (exportParams != null) {
            for (String key : exportParams.keySet()) {
                details.put(key, exportParams.get(key));
            }
        }
        details.put("TAB", tabName);
        return new JSONObject().put("params", params).put("details", details);
    }
}
