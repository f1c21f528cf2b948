/*
 * Supplies the endpoint module's entry to the admin notifications: its module id, the name key it
 * is shown under, and the endpoints whose IS_ENABLED is false. That list is read from
 * DspEndpointDetails on every call. getInstance creates one shared instance lazily.
 */
package com.managenegine.datasecurityplus.endpoint.base;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.component.notification.NotificationListener;
import com.calvodex.fap.common.server.util.CommonUtil;
import com.managenegine.datasecurityplus.endpoint.constants.EndpointConstants;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The endpoint module's part in the admin notifications: its disabled endpoints.
 */
public class EndpointProductNotification implements NotificationListener {

    /**
     * volatile makes the double check in getInstance see a fully built object.
     */
    private static volatile EndpointProductNotification instance;

    public static EndpointProductNotification getInstance() {
        if (instance == null) {
            synchronized (EndpointProductNotification.class) {
                if (instance == null) {
                    instance = new EndpointProductNotification();
                }
            }
        }
        return instance;
    }

    @Override
    public JSONObject getDisbaledServerDetails() throws Exception {
        JSONArray servers = new JSONArray();
        // Only rows whose IS_ENABLED equals false are read.
        Iterator<?> rows = CommonUtil.getPersistence().get("DspEndpointDetails",
                new Criteria(Column.getColumn("DspEndpointDetails", "IS_ENABLED"), Boolean.FALSE, QueryConstants.EQUAL)).getRows("DspEndpointDetails");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // Each endpoint goes in with its name under agentName and its id under agentID.
            servers.put(new JSONObject().put("agentName", row.get("ENDPOINT_NAME")).put("agentID", row.get("ENDPOINT_ID")));
        }
        // With no disabled endpoints, SERVER_LIST is an empty array.
        return new JSONObject().put("SERVER_LIST", servers);
    }

    @Override
    public Long getModuleId() {
        return EndpointConstants.MODULE_ID;
    }

    @Override
    public String getModuleName() {
        return "fap.FAPTotalTabs.Endpoint";
    }
}
