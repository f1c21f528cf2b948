package com.calvodex.ads.fw.common.layout;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Gives the data of a dashboard component. The class is named by DATA_PROVIDER_CLASS of the
 * component's module (ADSLayoutModules) and made anew for each load.
 */
public interface ComponentDataProvider {

    /**
     * The data model of the component for the request parameters (componentId, COMP_ID,
     * MODULE_ID, containerId, DATE...).
     */
    JSONObject getDataModel(HttpServletRequest request, JSONObject params);

    /**
     * Whether the last getDataModel found data; a generator is run only then.
     */
    boolean isDataAvailable();
}
