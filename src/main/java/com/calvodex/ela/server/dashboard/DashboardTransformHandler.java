/*
 * Holds stateless transforms that turn one dashboard widget field, passed as PARAM_VALUE inside a
 * JSON object, into what the client renders. The outputs are severity CSS class names, a request
 * structure for the recent-threats report, MITRE tactic text, plain message strings or an inline
 * border style. Each method reads only its argument. The two severity mappers differ: the alert
 * one rejects unknown values, while the threat one defaults them to the mildest class.
 */
package com.calvodex.ela.server.dashboard;

import com.calvodex.ela.server.log.converters.MitreKeyConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardTransformHandler {

    /**
     * Matching is exact and case-sensitive, so only "Low", "Medium" or "High" produce a class; any
     * other string throws IllegalArgumentException.
     */
    public static String getRecentAlertsIndicatorClass(JSONObject jsonObject) throws JSONException {
        String paramValue = jsonObject.optString("PARAM_VALUE", null);
        switch (paramValue) {
            case "Low":
                return "attention-alert";
            
            case "Medium":
                return "trouble-alert";
            
            case "High":
                return "critical-alert";

            default:
                throw new IllegalArgumentException("Invalid severity");
        }
    }

    public static JSONObject getRecentThreatsCustomStructure(JSONObject jsonObject) throws JSONException {
        // PARAM_VALUE must be a numeric string, and it becomes both REPORT_ID and UNIQUE_ID. DATE
        // is required, while missing startTime or endTime become 0. Example: PARAM_VALUE "42" with
        // DATE {startTime:100, endTime:200} gives
        // {"REQUEST_PARAMS":{"REPORT_ID":42,"START_TIME":100,"END_TIME":200},"UNIQUE_ID":"42"}.
        Long paramValue = Long.valueOf(jsonObject.optString("PARAM_VALUE", null));
        JSONObject customStructureRequest = new JSONObject();

        JSONObject dateJson = jsonObject.getJSONObject("DATE");
        customStructureRequest.put("REQUEST_PARAMS", new JSONObject().put("REPORT_ID", paramValue).put("START_TIME", dateJson.optLong("startTime")).put("END_TIME", dateJson.optLong("endTime"))).put("UNIQUE_ID", paramValue.toString());
        return customStructureRequest;
    }

    public static JSONObject getRecentThreatsDate(JSONObject jsonObject) throws JSONException {
        JSONObject date = jsonObject.getJSONObject("DATE");
        return date;
    }

    public static String getRecentThreatsIndicatorClass(JSONObject jsonObject) throws JSONException {
        String paramValue;
        // PARAM_VALUE may be either an object carrying the severity in VALUE or a plain string. An
        // object without VALUE yields "" and therefore falls to the default class.
        if(jsonObject.optJSONObject("PARAM_VALUE") != null){
            paramValue = jsonObject.getJSONObject("PARAM_VALUE").optString("VALUE");
        }
        else
            paramValue = jsonObject.optString("PARAM_VALUE", null);
        
        switch (paramValue) {
            case "Information":
            case "Debug":
            case "Notice":
                return "attention-alert";

            case "Warning":
            case "Alert":
                return "trouble-alert";

            case "Error":
            case "Emergency":
            case "Critical":
                return "critical-alert";

            default:
                return "attention-alert";
        }
    }

    /**
     * Takes the first six characters of each event key as the tactic ID; for example, "ta0003"
     * maps to "persistence". The HashSet keeps one entry per tactic and does not preserve order. A
     * prefix missing from the table adds null. PARAM_VALUE must be an ArrayList of strings at
     * least six characters long, or the cast or the substring call throws.
     */
    public static String getMitreTacticFromEventkey(JSONObject jsonObject) throws JSONException {
        HashSet<String> mitreTactic = new HashSet<>();
        Map<String, String> tacticVsName = new HashMap<>();
        tacticVsName.put("ta0001", "initial_access");
        tacticVsName.put("ta0002", "execution");
        tacticVsName.put("ta0003", "persistence");
        tacticVsName.put("ta0004", "privilege_escalation");
        tacticVsName.put("ta0005", "defense_evasion");
        tacticVsName.put("ta0006", "credential_access");
        tacticVsName.put("ta0007", "discovery");
        tacticVsName.put("ta0008", "lateral_movement");
        tacticVsName.put("ta0009", "collection");
        tacticVsName.put("ta0010", "exfiltration");
        tacticVsName.put("ta0011", "command_and_control");
        tacticVsName.put("ta0012", "Impact");

        ArrayList<String> mitreEvents = (ArrayList<String>) jsonObject.get("PARAM_VALUE");
        for (int i = 0; i < mitreEvents.size(); i++) {
            mitreTactic.add(tacticVsName.get(mitreEvents.get(i).substring(0, 6)));
        }

        // MitreKeyConverter turns the deduplicated tactic names into the returned display string.
        return MitreKeyConverter.convertMitreTactic(new ArrayList<>(mitreTactic));
    }

    public static Object getRecentThreatsSubMessage(JSONObject jsonObject) throws JSONException {
        // Returns "" when PARAM_VALUE is absent.
        return jsonObject.optString("PARAM_VALUE");
    }

    public static Object getRecentThreatMessage(JSONObject jsonObject) throws JSONException {
        return jsonObject.optString("PARAM_VALUE");
     }

    public static Object getIncidentIndicatorStyle(JSONObject jsonObject) throws JSONException {
        // For example, "#ff0000" becomes "border-color: #ff0000"; an absent value gives
        // "border-color: " with nothing after it.
        String paramValue = "border-color: "+jsonObject.optString("PARAM_VALUE");
        return paramValue;
    }

}
