/*
 * Supplies the edit-dialog details for a diagnostics widget. It takes whatever the base edit
 * handler returns and points the client at the report-summary edit component.
 */
package com.calvodex.ela.server.dashboard.modules.diagnostics;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.layout.BaseWidgetEditHandler;

import org.json.JSONObject;

public class DiagnosticsWidgetEditHandler extends BaseWidgetEditHandler {
    @Override
    public JSONObject getEditWidgetDetails(JSONObject containerComponent, ADSResourceBundle rb) throws Exception {
        JSONObject widgetOptions = super.getEditWidgetDetails(containerComponent, rb);
        // This overwrites any component name the base handler set, so the client opens the same
        // edit form that report widgets use.
        widgetOptions.put("CLIENT_COMPONENT_NAME", "edit-report-summary-widget");
        return widgetOptions;
    }

    public void updateComponent(JSONObject updateWidgetParams, JSONObject durations) {

    }
}
