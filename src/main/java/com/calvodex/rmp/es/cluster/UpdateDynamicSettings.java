package com.calvodex.rmp.es.cluster;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Index settings given through index templates, so that they hold for the indices created later
 * too.
 */
public class UpdateDynamicSettings {

    /** Nodes that may hold the indices' shards, by node name. */
    public static final String indexRoutingAllocationInclude = "index.routing.allocation.include._name";

    /**
     * Puts one template per index pattern (named templateName_0, _1, ...) with the setting, and
     * sets it on the indices that exist already. Returns {"Status": "Success"} or
     * {"Status": "Failed", "Message": ...}.
     */
    public static JSONObject updateSettings(String templateName, String setting, String value, JSONArray indexPatterns) {
        JSONObject status = new JSONObject();
        try {
            for (int i = 0; i < indexPatterns.length(); i++) {
                String pattern = indexPatterns.getString(i);
                JSONObject settings = new JSONObject().put(setting, value);
                JSONObject template = new JSONObject().put("template", pattern).put("order", 1).put("settings", settings);
                perform("PUT", "/_template/" + templateName + "_" + i, template.toString());
                perform("PUT", "/" + pattern + "/_settings", settings.toString());
            }
            status.put("Status", "Success");
        } catch (Exception e) {
            LogWriter.elasticsearch.severe("Exception in UpdateDynamicSettings.updateSettings: " + LogWriter.getStackTrace(e));
            status.put("Status", "Failed").put("Message", String.valueOf(e.getMessage()));
        }
        return status;
    }

    private static void perform(String method, String endpoint, String body) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        if (endpoint.endsWith("/_settings")) {
            params.put("allow_no_indices", "true");
            params.put("ignore_unavailable", "true");
        }
        ESUtil.getLowLevelClient(300).performRequest(method, endpoint, params, new StringEntity(body, ContentType.APPLICATION_JSON));
    }
}
