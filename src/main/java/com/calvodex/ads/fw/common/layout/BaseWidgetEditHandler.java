package com.calvodex.ads.fw.common.layout;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * The edit handler of modules that have no own: the dialog gets the container's name and chart
 * type and the component, and nothing more is saved.
 */
public class BaseWidgetEditHandler extends WidgetEditHandler {

    /**
     * {CONTAINER_NAME (translated), COMPONENT_NAME, COMPONENT_ID (the component's id), MODULE_ID,
     * MODULE_NAME, IS_GRAPH, GRAPH_TYPE and CHART_COLOR of the first chart type}.
     */
    @Override
    public JSONObject getEditWidgetDetails(JSONObject containerComponent, ADSResourceBundle rb) throws Exception {
        JSONObject widgetOptions = new JSONObject();
        Long containerId = containerComponent.getLong("CONTAINER_ID");
        JSONObject container = new Container().getDataModel(containerId);
        Object name = container.opt("CONTAINER_NAME");
        widgetOptions.put("CONTAINER_NAME", name instanceof String && container.optBoolean("IS_TRANSLATION_NEEDED", false) ? rb.getString((String) name) : name);
        widgetOptions.put("COMPONENT_NAME", containerComponent.opt("COMPONENT_NAME"));
        widgetOptions.put("COMPONENT_ID", containerComponent.opt("COMP_ID"));
        widgetOptions.put("MODULE_ID", containerComponent.opt("MODULE_ID"));
        widgetOptions.put("MODULE_NAME", containerComponent.opt("MODULE_NAME"));
        widgetOptions.put("IS_GRAPH", containerComponent.optBoolean("IS_GRAPH", false));
        JSONObject types = new ContainerOptions().getDataModel(containerId).getJSONObject("TYPE");
        Iterator<String> priorities = types.keys();
        if (priorities.hasNext()) {
            JSONObject type = types.getJSONObject(priorities.next());
            widgetOptions.put("GRAPH_TYPE", type.get("TYPE"));
            widgetOptions.put("CHART_COLOR", type.get("CHART_COLOR"));
        }
        return widgetOptions;
    }

    @Override
    public void updateComponent(JSONObject updateWidgetParams, JSONObject durations) {
    }
}
