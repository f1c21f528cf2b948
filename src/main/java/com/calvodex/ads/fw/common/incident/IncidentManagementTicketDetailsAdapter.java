package com.calvodex.ads.fw.common.incident;

import com.adventnet.persistence.DataObject;

import org.json.JSONObject;

/**
 * The product's record of the tickets raised for its alerts and its access rules for them.
 */
public interface IncidentManagementTicketDetailsAdapter {

    boolean hasAccessforDefaultAction(Long userId);

    boolean hasAccess(Long userId, String action);

    boolean hasAccess(Long userId, String action, JSONObject requestBody);

    /** The configuration of the ticketing tool (the default one for a null id). */
    DataObject getUserTicketConfigData(Long toolID) throws Exception;

    boolean addTicketDetails(JSONObject ticketDetails, JSONObject requestBody);

    boolean updateTicketDetails(JSONObject ticketDetails, JSONObject requestBody);

    JSONObject getTicketDetails(String alertID);

    String getAuthentication();

    void setAuthentication(String authentication);

    boolean getIsAccessTokenNeededToBeInCache();
}
