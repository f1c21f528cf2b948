/*
 * Reuses the report widget's edit details for multi-report widgets and adds a flag that tells the
 * client tile display is offered.
 */
package com.calvodex.ela.server.dashboard.modules.reports;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;

import org.json.JSONObject;

public class MultiReportEditHandler extends ReportsWidgetEditHandler {

    public MultiReportEditHandler(){
    }

    @Override
    public JSONObject getEditWidgetDetails(JSONObject containerComponent, ADSResourceBundle rb) throws Exception {
        // The parent already forces IS_GRAPH_ALLOWED to true for the multi-report module.
        JSONObject widgetOptions = super.getEditWidgetDetails(containerComponent, rb);
        widgetOptions.put("isTileSupported", true);
        return widgetOptions;
    }


}
