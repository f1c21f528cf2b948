package com.calvodex.itsf.common.dashboard.transform;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * These methods are found by name through TRANSFORM_METHOD in DashboardClientUtil. Each must stay
 * static and take a single JSONObject.
 */
public class DashboardTransformHandler {

    /**
     * This method maps the severity in PARAM_VALUE to the
     * respective indicator class.
     * @param jsonObject
     * @return css class name
     * @throws JSONException
     */
    public static String getRecentAlertsIndicatorClass(JSONObject jsonObject) throws JSONException {
        String paramValue = jsonObject.optString("PARAM_VALUE",null);
        // A missing PARAM_VALUE makes this switch throw NullPointerException. Both severity
        // vocabularies map to the same three classes.
        switch (paramValue) {
            case "Low":
            case "ATTENTION":
                return "attention-alert";
            case "Medium":
            case "TROUBLE":
                return "trouble-alert";
            case "High":
            case "CRITICAL":
                return "critical-alert";
            default:
                throw new IllegalArgumentException("Invalid severity");
        }
    }

    /**
     * This method builds a border colour style from the colour in PARAM_VALUE.
     * @param jsonObject
     * @return css value
     * @throws JSONException
     */

    public static Object getIncidentIndicatorStyle(JSONObject jsonObject) throws JSONException {
        // The colour is inserted exactly as given.
        String paramValue = "border-color: "+jsonObject.optString("PARAM_VALUE");
        return paramValue;
    }
}
