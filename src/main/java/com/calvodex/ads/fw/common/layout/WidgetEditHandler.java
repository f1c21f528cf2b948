package com.calvodex.ads.fw.common.layout;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;

import org.json.JSONObject;

/**
 * Edits the widgets of a module: named by EDIT_HANDLER_CLASS of the module (ADSLayoutModules)
 * and called by {@link com.calvodex.ads.fw.common.layout.customization.WidgetsHandler}.
 */
public abstract class WidgetEditHandler {

    /**
     * The options of the edit dialog of the container's component (as given by
     * {@link LayoutBean#getContainerComponent(Long)}).
     */
    public abstract JSONObject getEditWidgetDetails(JSONObject containerComponent, ADSResourceBundle rb) throws Exception;

    /**
     * Saves the module's own part of an edited widget; the framework has saved the component,
     * chart type and name.
     */
    public abstract void updateComponent(JSONObject updateWidgetParams, JSONObject durations);
}
