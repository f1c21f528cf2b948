/*
 * Wraps one tab's data for the dashboard. It copies containerId into the incoming DATA object,
 * changing that object in place, and places it under DATA in a fresh response. It also adds the
 * tab's component name as NAME and sets responseType to JSON. If DATA, containerId or componentId
 * is missing, org.json throws and the exception propagates to the caller.
 */
package com.calvodex.ela.webclient.ember.servlet.dashboard;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.layout.ComponentGenerator;
import com.calvodex.ela.server.settings.systemdiagnostics.SystemDiagnosticsTabs;

import org.json.JSONObject;

/**
 * Generator class for dashboard system diagnostics module.
 */
public class DashboardSystemDiagnosticsGenerator implements ComponentGenerator {
    @Override
    public JSONObject generate(JSONObject jsonObject, ADSResourceBundle... adsResourceBundles) throws Exception {
        JSONObject responseJson = new JSONObject();
        responseJson.put("DATA", jsonObject.getJSONObject("DATA").put("containerId",jsonObject.get("containerId")));
        SystemDiagnosticsTabs module = SystemDiagnosticsTabs.getDiagnosticsTabFromTabID(jsonObject.getLong("componentId"));
        responseJson.put("NAME", module.getComponentName());
        responseJson.put("responseType", "JSON");
        return responseJson;
    }
}
