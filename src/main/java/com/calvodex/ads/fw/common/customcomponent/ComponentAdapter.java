package com.calvodex.ads.fw.common.customcomponent;

import org.json.JSONObject;

/**
 * A custom component (a source or object selector...) that a report or table shows: it narrows
 * the request's query to the selection and fills its part of the response.
 */
public interface ComponentAdapter {

    /**
     * Narrows the query of the reports request to what the component selects.
     */
    void modifyQuery(JSONObject reqJSON, Object reports) throws Exception;

    /**
     * Fills the component's data in the response.
     */
    void getComponentData(JSONObject response) throws Exception;

    /**
     * The devices the request selects through the component; null when it selects none.
     */
    default String[] getDeviceIds(JSONObject reqJSON) throws Exception {
        return null;
    }
}
