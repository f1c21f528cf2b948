/*
 * Connects the generic incident-management framework to this product's alert storage. It checks
 * operator access, loads ticketing tool configuration, and writes ticket responses into the log
 * index that holds the alert. Alert IDs arrive as "indexName###docId", and the part of docId after
 * its last "$" is taken as the alert's NF_ID. Each ticket is stored as its own document flagged
 * is_integration_doc and linked back through alert_integration_id. Updates, lookups and access
 * checks then search that same index.
 */
package com.calvodex.ela.server.common.config.ticketingtools;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.sa.server.METrackerUtil;
import com.calvodex.ads.fw.common.incident.IncidentManagementTicketDetailsAdapter;
import com.calvodex.ads.fw.common.incident.IncidentManagementUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ela.server.common.alerts.util.AlertUtil;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.wsmfw.apf.module.ticketingtool.interfaces.APFTicketingToolAppResponseInterface;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.Node;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.json.JSONArray;
import org.json.JSONObject;

public class ELAIMTicketDetailsHandler implements IncidentManagementTicketDetailsAdapter, APFTicketingToolAppResponseInterface {

    private static final Logger LOGGER = Logger.getLogger(ELAIMTicketDetailsHandler.class.getName());
    private String authentication = null;
    /**
     * Nothing here changes this field, so the getter always reports true.
     */
    private boolean isAccessTokenNeededToBeInCache = true;
    public boolean getIsAccessTokenNeededToBeInCache() {
        return isAccessTokenNeededToBeInCache;
    }
    public String getAuthentication() {
        return authentication;
    }

    public void setAuthentication(String authentication) {
        this.authentication = authentication;
    }

    @Override
    public boolean hasAccessforDefaultAction(Long userId) {
        // The default action for this adapter is configuring ticketing tools.
        return hasAccess(userId,"CONFIGURE_TICKETING_TOOLS");
    }

    public boolean hasAccess(Long userId, String action) {
        return TechnicianUtil.hasAccessforAction(userId, action);
    }

    /**
     * Access needs the given action permission and then either VIEW_ALL_ALERTS or two further
     * checks. The operator must be able to see the alert's NF_ID, and the requested TICKET_ID must
     * match the ticket stored for the alert. Any exception, such as a missing key in requestBody,
     * gives false.
     */
    public boolean hasAccess(Long userId, String action, JSONObject requestBody) {
        boolean hasAccess = Boolean.FALSE;
        try {
            if (TechnicianUtil.hasAccessforAction(userId, action)) {

                if (TechnicianUtil.hasAccessforAction(userId, "VIEW_ALL_ALERTS")) {
                    hasAccess = Boolean.TRUE;
                } else {
                    hasAccess = AlertUtil.checkIsValidAlertForOperator(Long.valueOf(requestBody.getString("NF_ID")), userId) && checkAccessForTicket(requestBody);
                }
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while checking user has access for Ticketingtools. Exception:  ", e);
        }
        return hasAccess;
    }

    @Override
    public DataObject getUserTicketConfigData(Long toolID) throws Exception {

        // The cache key does not include toolID, so a cached result is returned for whatever
        // toolID is asked for.
        DataObject dataObject = (DataObject) IncidentManagementUtil.getFromCache("TICKETING_TOOL_CONFIGURATION_DATA");
        // An empty cached result is treated as a miss and reloaded.
        if(dataObject == null || dataObject.isEmpty()) {

            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIncidentToolConfiguration"));
            query.addSelectColumn(Column.getColumn("ADSIncidentToolConfiguration", "*"));
            query.addSelectColumn(Column.getColumn("ADSIncidentToolVsConfig", "*"));
            query.addSelectColumn(Column.getColumn("ADSIncidentManagementCenter", "*"));
            query.addSelectColumn(Column.getColumn("ADSIncidentToolConfigurationHeaders", "*"));
            if (toolID != null) {
                query.setCriteria(new Criteria(Column.getColumn("ADSIncidentToolVsConfig", "TOOL_ID"), toolID, QueryConstants.EQUAL));
            }
            // Inner joins keep only configurations linked to a tool that has a management-center
            // row. Headers are left-joined so that tools without custom headers still appear.
            query.addJoin(new Join("ADSIncidentToolConfiguration", "ADSIncidentToolVsConfig", new String[]{"CONFIG_ID"}, new String[]{"CONFIG_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ADSIncidentToolVsConfig", "ADSIncidentManagementCenter", new String[]{"TOOL_ID"}, new String[]{"TOOL_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ADSIncidentToolVsConfig", "ADSIncidentToolConfigurationHeaders", new String[]{"TOOL_ID"}, new String[]{"TOOL_ID"}, Join.LEFT_JOIN));

            dataObject = CommonUtil.getPersistence().get(query);

            if (dataObject != null) {
                IncidentManagementUtil.saveInCache("TICKETING_TOOL_CONFIGURATION_DATA", dataObject);
            }
        }
        return dataObject;
    }

    @Override
    public boolean addTicketDetails(JSONObject ticketDetails, JSONObject requestBody) {

        // These splits run outside the try, so an alert_id without "###" throws to the caller
        // rather than returning false. For example, "alerts_1###abc$42" gives index alerts_1, doc
        // abc$42 and NF_ID 42.
        String alertID = requestBody.getString("alert_id");
        String integrationTool = requestBody.getString("integration_tool");
        String integrationType = requestBody.getString("integration_type");
        String[] inc = alertID.split("###");
        String indexName = inc[0];
        String docId = inc[1];
        // With no "$" in docId, lastIndexOf gives -1 and the whole docId becomes the NF_ID.
        String nf_id = docId.substring(docId.lastIndexOf("$")+1);
        boolean result = true;
        try {
            ticketDetails.put("alert_integration_id",docId);
            ticketDetails.put("alert_integration_nf_id",nf_id);
            // A new random ID for each call makes this a distinct ticket document; addOrIndexData
            // hands it back to its caller.
            ticketDetails.put("integration_doc_id", UUID.randomUUID().toString());
            ticketDetails.put("is_integration_doc",true);
            ticketDetails.put("integration_tool", integrationTool);
            ticketDetails.put("integration_type", integrationType);
            // Removing STATUS keeps the creation outcome out of the stored document.
            ticketDetails.remove("STATUS");
            LogIndexer.indexRecord(indexName, ticketDetails.toString());
            // The ticket counter is bumped only after indexing succeeded, since a throw above
            // skips it.
            METrackerUtil.getInstance().addMETrackerEntryInELAActionsTable("NO_OF_TICKETS");
            LOGGER.log(Level.FINE,"Indexed ticketing tool data in alerts index with index name: {0}", indexName);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception occurred while indexing ticket details in alert's index : {0}", indexName);
            LOGGER.log(Level.SEVERE,"Exception :",e);
            result = false;
        }

        return result;
    }

    /**
     * A ticketing tool's answer for an alert, stored as addTicketDetails does; the id of the
     * ticket document, or null when it was not stored.
     */
    @Override
    public String addOrIndexData(JSONObject data, JSONObject details, boolean flag) {
        // The ID is read back from data because addTicketDetails writes it into that same object.
        return addTicketDetails(data, details) ? data.optString("integration_doc_id", null) : null;
    }

    @Override
    public void updateOrIndexData(JSONObject data, JSONObject details) {
        // The boolean result of updateTicketDetails is discarded here.
        updateTicketDetails(data, details);
    }

    /**
     * Overwrites only the integration_data field of the existing ticket document, found by
     * TICKET_DOC_ID in the index taken from ALERT_ID. Other fields are kept, and any failure,
     * including a missing key, returns false.
     */
    public boolean updateTicketDetails(JSONObject ticketDetails, JSONObject requestBody) {

        boolean result = true;
        try {
            String indexName = requestBody.getString("ALERT_ID").split("###")[0];
            String ticketDocID = requestBody.getString("TICKET_DOC_ID");
            Map<String,Object> updateMap = new HashMap<>();
            updateMap.put("integration_data", ticketDetails.getString("integration_data"));
            LogIndexingAPI.updateIndexedRecord(indexName,"logs", ticketDocID, updateMap);
            METrackerUtil.getInstance().addMETrackerEntryInELAActionsTable("REFRESH_TICKET");
        }
        catch (Exception exp)
        {
            LOGGER.log(Level.SEVERE,"Error occurred while updating ticket doc :",exp);
            result = false;
        }
        return result;
    }

    /**
     * Returns the source fields of the first integration document whose alert_id matches the docId
     * part, copied key by key into a JSONObject.
     */
    public JSONObject getTicketDetails(String alertID) {

        JSONObject result = new JSONObject();

        String[] inc = alertID.split("###");
        String indexName = inc[0];
        String docId = inc[1];

        QueryBuilder queryBuilder1 = QueryBuilders.matchQuery("alert_id", docId);
        // Both conditions are filters, so each must match and neither affects scoring.
        QueryBuilder queryBuilder2 = QueryBuilders.matchQuery("is_integration_doc", true);
        SearchResponse response = Node.getClient().prepareSearch(indexName)
                .setQuery(QueryBuilders.boolQuery()
                        .filter(queryBuilder1)
                        .filter(queryBuilder2))
                .setSize(1)
                .execute().actionGet();

        SearchHit[] hits = response.getHits().getHits();
        Map<String,Object> dataMap = hits[0].getSource();
        Set<String> keyset = dataMap.keySet();
        for(String key : keyset )
        {
            result.put(key, dataMap.get(key));
        }
        return result;
    }

    private Boolean checkAccessForTicket(JSONObject requestBody) throws Exception {

        String uuid = requestBody.getString("ALERT_ID");
        String esID = requestBody.getString("ES_ID");
        String[] inc = uuid.split("###");
        String indexName = inc[0];
        String docId = inc[1];
        boolean isEsIdEmpty = (esID == null || esID.equals("-"))?true:false;
        // When ES_ID is "-", the docId from ALERT_ID is used as the link value instead.
        QueryBuilder queryBuilder1 = QueryBuilders.matchQuery("alert_integration_id", isEsIdEmpty?docId:esID);
        SearchResponse response = Node.getClient().prepareSearch(indexName)
                .setQuery(QueryBuilders.boolQuery().should(queryBuilder1))
                .execute().actionGet();
        SearchHit[] hits = response.getHits().getHits();

        if(hits.length != 0) {
            SearchHit hit = hits[0];
            Map<String,Object> ticketDoc = hit.getSource();
            // integration_data holds a JSON string whose "details" field is itself a JSON array
            // string. The value of its first entry is the ticket ID that is compared with
            // TICKET_ID.
            JSONArray ticketDetailsArray = new JSONArray(new JSONObject(ticketDoc.get("integration_data").toString()).getString("details"));
            String ticketId = ticketDetailsArray.getJSONObject(0).getString("value");
            return ticketId.equals(requestBody.getString("TICKET_ID"));
        }
        // No stored ticket for the alert means no access.
        return false;
    }
}
