/*
 * Serves alert reading and editing against an Elasticsearch alert store, using relational tables
 * for alert profiles, users and incident mappings. Read paths fetch one alert document from an
 * "index###id" reference and pass each field through resolveDocData to localize or reformat it.
 * The alertBased, incidentBased and customFieldKey tables decide which keys are shown and under
 * what name. Write paths enter through UpdateOrDeleteAlerts: requests that list explicit alert ids
 * run at once as delete- or update-by-query, while criteria-based requests are queued for a
 * background processor, and modifyAlerts sends bulk-flagged requests to executeBasedOnCriteria,
 * which runs them index chunk by chunk. That bulk run keeps its progress in static fields that
 * getAlertModificationStatus and commitAuditEntry read, and afterwards deletes archived zip files
 * for the indices it changed.
 */
package com.calvodex.ela.server.common.alerts;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.i18n.ResourceBundleMgr;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.logsearch.index.util.LogSearchUtils;
import com.adventnet.logsearch.search.LogSearchAPI;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.METrackerUtil;
import com.adventnet.sa.server.fieldgen.LogFormatHandlerImpl;
import com.adventnet.sa.server.nf.NotificationManager;
import com.adventnet.sa.server.nf.incident.workflow.ELAIncidentWFHandler;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.incident.IncidentManagementStatus;
import com.calvodex.ads.fw.common.incident.IncidentManagementUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ela.server.adsreports.query.ReportsQueryBuilder;
import com.calvodex.ela.server.common.alerts.incident.IncidentDataProvider;
import com.calvodex.ela.server.common.alerts.util.AlertUtil;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.common.config.ticketingtools.CreateTicketThreadHandler;
import com.calvodex.ela.server.correlation.util.CorrelationUtil;
import com.calvodex.ela.server.log.converters.SyslogSeverityConverter;
import com.calvodex.ela.server.log.converters.WindowsSeverityConverter;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.calvodex.itsf.common.executors.processor.ProcessorPoolExecutor;
import com.calvodex.itsf.common.executors.processor.ProcessorPoolExecutorImpl;
import com.calvodex.itsf.common.executors.queue.CommonQueueImpl;
import com.calvodex.itsf.common.util.StringUtil;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.schedule.ArchiveManager;
import com.zoho.za.dae.utils.DAEUtils;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.time.FastDateFormat;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.AbstractBulkByScrollRequestBuilder;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.DeleteByQueryAction;
import org.elasticsearch.index.reindex.UpdateByQueryAction;
import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptType;
import org.elasticsearch.search.SearchHit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so the bulk-modification fields further down form one state shared by
 * every caller of this class.
 */
public class AlertEditAndUpdateHandler {
    
    
    /**
     * Used only as an entry of alertBased, which hides a document key of this name from the
     * details and export views.
     */
    private static final String RAWLOG_NS = "RAWLOG_NS";
    /**
     * Key under which getSingleDocDataForExport adds the profile-formatted alert text to the
     * exported fields.
     */
    private static final String FORMATTED_MESSAGE = "FORMATTED_MESSAGE";

    /**
     * Returns {"alertList": [...], "correlationAlertList": [...]}, where each entry holds the
     * profile id as modelId, an enabled flag, a display name and fixed routing keys for the
     * client. It gets them from one NotificationType query narrowed by type, omitted profiles,
     * integration state, the user's view access and an optional comma-separated type filter.
     */
    public static JSONObject getAlertProfiles(Long userId, String nfTypes) throws DataAccessException, JSONException, BaseStatusCode {

        JSONArray alertList = new JSONArray();
        JSONArray correlationAlertList = new JSONArray();
        JSONObject tempJSON = null;

        Table ntTable = Table.getTable("NotificationType");
        Table unctTable = Table.getTable("UserToNotificationType");
        SelectQueryImpl query = new SelectQueryImpl(ntTable);
        Column first = Column.getColumn("NotificationType", "NOTIFNAME");
        Column second = Column.getColumn("NotificationType", "NOTIFID");
        Column third = Column.getColumn("NotificationType", "ISRESOLVENEEDED");
        Column fourth = Column.getColumn("NotificationType", "TYPE");
        Column fifth = Column.getColumn("NotificationType", "STATUS");
        query.addSelectColumn(first);
        query.addSelectColumn(second);
        query.addSelectColumn(third);
        query.addSelectColumn(fourth);
        query.addSelectColumn(fifth);
        String[] ntId = {"NOTIFID"};
        // The inner join on NOTIFID drops any profile that has no row in UserToNotificationType,
        // even for users who may view all alerts.
        query.addJoin(new Join(ntTable, unctTable, ntId, ntId, Join.INNER_JOIN));

        // The base criterion pairs a condition on the listed type codes with a condition on the
        // ids from CorrelationUtil.getOmitedAlertProfiles; every later condition is AND-ed onto
        // it, so none of them can widen the result.
        Criteria crit = new Criteria(Column.getColumn("NotificationType", "TYPE"), new long[]{-1001l, -1003l}, 9);
		crit = crit.and(new Criteria(Column.getColumn("NotificationType", "NOTIFID"), CorrelationUtil.getOmitedAlertProfiles(), 9));
        // The extra TYPE condition on -1004 is added only while
        // NotificationManager.isIntegratedWithIntegratedSolutions is false.
        if (!NotificationManager.isIntegratedWithIntegratedSolutions) {
            crit = crit.and(new Criteria(Column.getColumn("NotificationType", "TYPE"), -1004, 1));
        }
        // Users without all-alerts view access see only the profiles linked to their own USER_ID
        // in UserToNotificationType.
        if (!AlertUtil.hasAllAlertsViewAccess(userId)) {
            crit = crit.and(new Criteria(Column.getColumn("UserToNotificationType", "USER_ID"), userId, 0));
        }
        // nfTypes is split on commas with no trimming, so a piece such as " -1002" keeps its
        // space, and each piece becomes a separate TYPE condition AND-ed onto the criterion.
        if (nfTypes != null) {
            String[] nfTypesList = nfTypes.split(",");
            for (String nfType : nfTypesList) {
                crit = crit.and(Column.getColumn("NotificationType", "TYPE"), nfType, 0);
            }
        }
        query.setCriteria(crit);

        DataObject doo = PersistenceDBUtil.getPersistence().get(query);

        // A null or empty result leaves both lists empty rather than failing, so callers always
        // get both keys.
        if (doo != null && !doo.isEmpty()) {
            Iterator it = doo.getRows("NotificationType");
            while (it.hasNext()) {
                tempJSON = new JSONObject();
                Row r = (Row) it.next();
                tempJSON.put("hasDropdown", false);
                tempJSON.put("routeName", "alerts.alert");
                tempJSON.put("modelId", (Long) r.get("NOTIFID"));
                // STATUS must be non-null in every row, since equals is called on it directly and
                // a null value throws.
                Integer status = (Integer) r.get("STATUS");
                tempJSON.put("status", !status.equals(new Integer(0))); // status value is 0 if disabled
                String notifName = (String) r.get("NOTIFNAME");
                Boolean isResolveNeeded = (Boolean) r.get("ISRESOLVENEEDED");
                // When ISRESOLVENEEDED is true the stored name is a resource key and is replaced
                // by its text in the server locale; a null flag counts as false.
                if (isResolveNeeded != null && isResolveNeeded) {
                    notifName = ProductBundle.getInstance().getString(ResourceBundleMgr.getInstance().getServerLocale(), notifName);
                }
                tempJSON.put("name", notifName);
                // -1002 is the correlation alert profile type
                if (((Long) r.get("TYPE")) != -1002L) {
                    alertList.put(tempJSON);  
                }
                else{
                    correlationAlertList.put(tempJSON);
                }
            }

        }
        // Correlation profiles go to their own list, so getAlertProfileIds, which reads only
        // alertList, never returns them.
        JSONObject alertJSON = new JSONObject();
        alertJSON.put("alertList", alertList);
        alertJSON.put("correlationAlertList", correlationAlertList);
        return alertJSON;
    }
    
    
    /**
     * Same as the two-argument form with no type filter.
     */
    public static JSONObject getAlertProfiles(Long userId) throws DataAccessException, JSONException, BaseStatusCode {
        return getAlertProfiles(userId, null);
    }

    /**
     * Uses the keys "id" and "value" and no view criteria.
     */
    public static JSONArray getUsersJSON() throws DataAccessException, JSONException {
        return getUsersJSON("id", "value", null);
    }

    /**
     * Builds one {valueKey: login name, idKey: user id, "domain": ...} entry per AaaLogin row, in
     * the login-name order set by getUsersDO. If the query failed and getUsersDO returned null,
     * the result is an empty array.
     */
    public static JSONArray getUsersJSON(String idKey, String valueKey, Criteria viewCriteria) throws DataAccessException, JSONException {

        DataObject doo = getUsersDO(viewCriteria);
        JSONArray result = new JSONArray();

        if (doo != null && !doo.isEmpty()) {
            Iterator it = doo.getRows("AaaLogin");
            Row r = null;
            JSONObject json = null;
            while (it.hasNext()) {
                r = (Row) it.next();
                json = new JSONObject();
                json.put(valueKey, (String) r.get("NAME"));
                json.put(idKey, (Long) r.get("USER_ID"));
                json.put("domain", AlertUtil.getDomainName(r));
                result.put(json);
            }
        }
        return result;
    }

    /**
     * Walks AaaLogin to AaaUser to delegated roles to roles to role actions to actions with inner
     * joins, so a user appears only when each link exists. viewAccessCriteria is applied as the
     * whole where clause, and a DataAccessException is printed and turns into a null return.
     */
    private static DataObject getUsersDO(Criteria viewAccessCriteria) {
        DataObject doo = null;

        try {
            SelectQueryImpl selectqueryimpl = new SelectQueryImpl(Table.getTable("AaaLogin"));
            selectqueryimpl.addSelectColumn(Column.getColumn(null, "*"));
            String[] rolIDcol = {"ROLE_ID"};
            String[] userIDCol = {"USER_ID"};
            String[] actionIDcol = {"ACTION_ID"};
            Join loginJoin = new Join("AaaLogin", "AaaUser", userIDCol, userIDCol, Join.INNER_JOIN);
            Join userJoin = new Join("AaaUser", "ADSTechnicianDelegatedRoles", userIDCol, userIDCol, Join.INNER_JOIN);
            Join roleJoin = new Join("ADSTechnicianDelegatedRoles", "ADSRoles", rolIDcol, rolIDcol, Join.INNER_JOIN);
            Join roleVsActionJoin = new Join("ADSRoles", "ADSRoleVsActions", rolIDcol, rolIDcol, Join.INNER_JOIN);
            Join actionJoin = new Join("ADSRoleVsActions", "ADSActions", actionIDcol, actionIDcol, Join.INNER_JOIN);
            selectqueryimpl.addJoin(loginJoin);
            selectqueryimpl.addJoin(userJoin);
            selectqueryimpl.addJoin(roleJoin);
            selectqueryimpl.addJoin(roleVsActionJoin);
            selectqueryimpl.addJoin(actionJoin);
            selectqueryimpl.setCriteria(viewAccessCriteria);
            // Ascending sort on the login NAME gives the alphabetical order that getUsersJSON
            // keeps.
            selectqueryimpl.addSortColumn(new SortColumn(Column.getColumn("AaaLogin", "NAME"), true));
            doo = PersistenceDBUtil.getPersistence().get(selectqueryimpl);
        } catch (DataAccessException ex) {
            ex.printStackTrace();
        }
        return doo;
    }
    
    /**
     * Loads a threshold alert document, expands each underlying alert listed in its thresholdData
     * into {alertId, title, message, time}, and sets the response to THRESHOLD_DATA plus, unless
     * GET_ALERT_DETAILS is false, the window times and the severity and status of the threshold
     * alert itself.
     */
    public static void getThresholdAlerts(JSONObject request, TimeZone timeZone , String dateFormat , ResponseBuilder responseBuilder, Locale locale) throws JSONException, DataAccessException, BaseStatusCode {
        FastDateFormat format        = FastDateFormat.getInstance(dateFormat, timeZone);
        String dataId   = request.optString("ALERTID", null);
        // ALERTID must look like "index###docId"; an absent ALERTID gives null here and the split
        // throws.
        String []inc    = dataId.split("###");
        String indexName= inc[0];
        String docId    = inc[1];
        JSONObject response = new JSONObject();
        JSONArray resultArr = new JSONArray();
        GetResponse getResponse = Node.getClient().prepareGet(indexName, "logs", docId).execute().actionGet();
        Long notifid = Long.parseLong(getResponse.getSource().get("NOTIFID").toString());
        
        // thresholdData is stored as a JSON string holding an "id" array of "index###uuid"
        // references and the window bounds "from" and "to".
        String thresholdData = getResponse.getSource().get("thresholdData").toString();
        JSONObject  thresholdObject = new JSONObject(thresholdData);
        JSONArray   thresholdArr    = thresholdObject.getJSONArray("id");
        for(int i=0 ; i<thresholdArr.length() ; i++) {
            String fullId       = thresholdArr.get(i).toString();
            String index        = fullId.split("###")[0];
            String id           = fullId.split("###")[1];
            JSONObject alertObj = new JSONObject();
            Map<String,Object> thresholdAlert = null;
            // The reference is looked up by UUID; when found, fullId is rebuilt from the hit's own
            // document id so later calls can address the stored document directly.
            SearchHit searchHit = LogSearchAPI.getDocByUUID(id, new String[]{index});
            if (searchHit != null) {
                thresholdAlert = searchHit.getSourceAsMap();
                fullId = index + "###" + searchHit.getId();
            }
            // Documents without MESSAGE get one built from USERNAME, CHANGETYPE and FILENAME; for
            // example USERNAME "u1", CHANGETYPE "MODIFIED", FILENAME "/a.txt" gives ":u1 MODIFIED
            // -> /a.txt", and a USERNAME of "-" or none drops the user part.
            if(thresholdAlert != null && thresholdAlert.get("MESSAGE") == null) {
                if(thresholdAlert.get("USERNAME") != null && !"-".equals((String)thresholdAlert.get("USERNAME"))) {
                    thresholdAlert.put("MESSAGE", ":"+thresholdAlert.get("USERNAME") + " " + thresholdAlert.get("CHANGETYPE") +" -> " + thresholdAlert.get("FILENAME"));
                }else {
                    thresholdAlert.put("MESSAGE", ":"+thresholdAlert.get("CHANGETYPE") +" -> " + thresholdAlert.get("FILENAME"));
                }
            }
            // A reference that is not found still adds an empty object below, so result positions
            // match the order of the id array.
            if(thresholdAlert!=null) {
                alertObj.put("alertId", fullId);
                alertObj.put("title",   getFormattedAlertMessage(notifid, thresholdAlert));
                alertObj.put("message", thresholdAlert.get("MESSAGE"));
                alertObj.put("time",    format.format(thresholdAlert.get("TIME")));
            }
            resultArr.put(alertObj);
        }
        
        response.put("THRESHOLD_DATA", resultArr);
        if(request.optBoolean("GET_ALERT_DETAILS", true)) {
            // A missing "from" or "to" gives 0 from optLong, which formats as the epoch in the
            // given time zone.
            response.put("START_TIME",             format.format(thresholdObject.optLong("from")));
            response.put("END_TIME",               format.format(thresholdObject.optLong("to")));
            response.put("ALERT_SEVERITY_ICON",     getSeverityIcon(getResponse.getSource().get("ALERTSEVERITY").toString()));
            response.put("ALERT_SEVERITY",          resolveSeverity(getResponse.getSource().get("ALERTSEVERITY").toString(), locale));
            // STATE is cast to Integer and unboxed, so the threshold document must carry a numeric
            // STATE.
            response.put("ALERT_STATUS",            resolveStatus(((Integer)getResponse.getSource().get("STATE")), locale));
        }
        
        responseBuilder.setResponse(response);
    }

    /**
     * Export form of a single alert: the fields filtered and renamed by removeInDataFields plus
     * FORMATTED_MESSAGE built from profile nfId's message format. A null document map gives status
     * code 1.
     */
    public static JSONObject getSingleDocDataForExport(Long userId, String uuid, Long nfId, TimeZone timeZone, String dateFormat, Locale locale) throws BaseStatusCode, JSONException, DataAccessException {
        Map<String, Object> dataMap = getSingleDocData(uuid);
        if(dataMap == null)
            throw BaseStatusCode.getBaseStatusCode(1);
        JSONObject result = removeInDataFields(userId, dataMap,timeZone, dateFormat, locale);
        result.put(FORMATTED_MESSAGE, getFormattedAlertMessage(nfId, dataMap));
        return result;
    }

    /**
     * Turns a document map into exported fields, resolving each value through resolveDocData in
     * export mode. Keys are kept under their raw name or the customFieldKey alias, not their
     * translated label.
     */
    public static JSONObject removeInDataFields(Long userId, Map<String, Object> dataMap, TimeZone timeZone, String dateFormat, Locale locale) throws JSONException {
        ProductBundle i18n = ProductBundle.getInstance();
        JSONObject result = new JSONObject();
		for(String key : dataMap.keySet()) {
			String resolvedKey = i18n.getString(locale, key);
			// Since && binds tighter than ||, a key is skipped if it is in alertBased but not
			// incidentBased, or if its translated label equals the key; for example NF_ID is
			// always skipped, while EXECUTION_ID, in both lists, is kept when it has a
			// translation.
			if(alertBased.contains(key) && !incidentBased.contains(key) || key.equals(resolvedKey)) {
				continue;
            }
            // EXECUTION_ID is exported as WORKFLOW_STATUS; other keys keep their name.
            result.put(customFieldKey.optString(key, key), resolveDocData(userId, key, dataMap, timeZone, dateFormat, locale, i18n, true));
		}
		return result;
    }

    /**
     * uuid must have the form "index###docId"; without the separator inc[1] throws. Returns the
     * raw source map of that document with no field resolution.
     */
    public static Map<String, Object> getSingleDocData(String uuid) {
        String []inc    = uuid.split("###");
        String indexName= inc[0];
        String docId    = inc[1];
        Map<String,Object> dataMap =  LogSearchAPI.getDocByUUID(docId, new String[]{indexName}).getSourceAsMap();
        return dataMap;
    }
    
    /**
     * Loads the document named by ALERTID and resolves every field for display, with no key
     * filtering; getMoreDetails filters afterwards. A null map gives status code 1.
     */
    public static JSONObject getSingleDocData(Long userId, JSONObject request, TimeZone timeZone , String dateFormat, Locale locale) throws JSONException, BaseStatusCode {
        
        JSONObject result = new JSONObject();
        ProductBundle i18n = ProductBundle.getInstance();
        String dataId   = request.optString("ALERTID", null);
        Map<String,Object> dataMap = getSingleDocData(dataId);
        
        if(dataMap==null) throw BaseStatusCode.getBaseStatusCode(1);
        for(String key : dataMap.keySet()) {
            result.put(key, resolveDocData(userId, key, dataMap, timeZone, dateFormat, locale, i18n, false));
        }
        return result;
    }

    /**
     * Returns the alert document named by "index###docId" with an optional TICKET_STATUS entry.
     * One search in the alert index matches the alert by id and any integration document whose
     * alert_integration_id is the ESID or, when there is none, the alert's own id. Ticket
     * documents are kept only for users with VIEW_TICKETS; if none is found but a profile mapping
     * exists and the ticket is still queued, a processing status is used instead.
     */
    public static Map<String, Object> getAlertAndStatusDoc(Long userId, String uuid, String esID) {
        String []inc    = uuid.split("###");
        String indexName= inc[0];
        String docId    = inc[1];

        QueryBuilder queryBuilder1 = LogSearchAPI.buildIDQuery(docId);

        // An ESID of null or "-" means the alert has no external id, so integration documents are
        // looked up by the alert's document id.
        boolean isEsIdEmpty = esID == null || esID.equals("-");
        QueryBuilder queryBuilder2 = QueryBuilders.matchQuery("alert_integration_id", isEsIdEmpty ? docId : esID);

        // The two queries are should clauses of one bool query, so a hit matching either one is
        // returned.
        SearchResponse response = Node.getClient().prepareSearch(indexName).setQuery(QueryBuilders.boolQuery().should(queryBuilder1).should(queryBuilder2)).execute().actionGet();
		
		SearchHit[] hits = response.getHits().getHits();
        Map<String, Object> alertMap = new HashMap<>();
        
        Map<String, Object> alertDoc = null;
        
        JSONObject ticketStatus = null;

        boolean containsTicket = false,
            isTicketDocCheck = false,
            hasAccessToViewTickets = TechnicianUtil.hasAccessforAction(userId, "VIEW_TICKETS");
		for(SearchHit hit : hits) {
            alertDoc = hit.getSource();
            // The default 1 never equals "TICKETING_TOOL", so a document lacking integration_type
            // is never treated as a ticket.
            isTicketDocCheck = alertDoc.containsKey("is_integration_doc") && alertDoc.getOrDefault("integration_type", 1).equals("TICKETING_TOOL");
            if(isTicketDocCheck && hasAccessToViewTickets) {
                containsTicket = true;
                ticketStatus = new JSONObject(hit.getSourceAsString());
                ticketStatus.put("integration_doc_id", hit.getId());
            }
            else if(!isTicketDocCheck) {
                // Every non-ticket hit overwrites alertMap, so with several such hits the last one
                // in hit order is returned.
                alertMap = alertDoc;
            }
        }

        // If no ticket doc was found, check whether a mapping exists and the ticket is still queued
        if(!containsTicket && hasAccessToViewTickets) {
            Object notif_id = alertMap.get("NF_ID");
            // All mapping rows are loaded here and narrowed in memory by getRow below.
            DataObject doo = IncidentDataProvider.getNotifIncidentMappingData(null);
            if(doo !=null) {
                try {
                    //check mapping exists for NF_ID / NOTIFY_ALL
                    Criteria notifIDCriteria    = new Criteria(Column.getColumn("IncidentToProfileMapping", "NOTIF_ID") , notif_id, 0);
                    Criteria notifAllCriteria   = new Criteria(Column.getColumn("IncidentToProfileMapping", "NOTIFY_ALL") , true, 0);
                    notifIDCriteria = notifIDCriteria.or(notifAllCriteria);
                    Row r = doo.getRow("IncidentToProfileMapping", notifIDCriteria);
                    if (r!=null) {
                        CreateTicketThreadHandler postHandler = CreateTicketThreadHandler.getInstance();
                        // The queue is checked with the full "index###docId" reference, not the
                        // bare document id.
                        if(postHandler.checkTicketExistInQueue(uuid)) {
                            containsTicket = true;
                            ticketStatus = IncidentManagementUtil.getExceptionMessageForTicket(102, IncidentManagementStatus.IncidentManagementClientStatus.TICKET_GETTING_PROCESSED_MESSAGE.getMessage(), null);
                        }
                    }
                }
                catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Error occurred in AlertEditAndUpdateHandler.getAlertAndStatusDoc", e);
                }
            }
        }

        // TICKET_STATUS is a JSONObject, not a plain value; getAlertDocData resolves it separately
        // for that reason.
        if(containsTicket) {
            alertMap.put("TICKET_STATUS", ticketStatus);
        }

		// With no hits this returns an empty map, not null.
		return alertMap;
    }
    
    /**
     * Like getSingleDocData but uses getAlertAndStatusDoc, so the alert comes with any ticket
     * status the user may see. ESID is optional and passed through as the integration id.
     */
    public static JSONObject getAlertDocData(Long userId, JSONObject request, TimeZone timeZone , String dateFormat, Locale locale) throws JSONException, BaseStatusCode {
        
        JSONObject result = new JSONObject();
        ProductBundle i18n = ProductBundle.getInstance();
        String dataId   = request.optString("ALERTID", null);
        String esID   = request.optString("ESID", null);
        Map<String,Object> dataMap = getAlertAndStatusDoc(userId,dataId,esID);
        
        if(dataMap==null) throw BaseStatusCode.getBaseStatusCode(1);
        for(String key : dataMap.keySet()) {
            // TICKET_STATUS holds a JSONObject that resolveDocData cannot handle, so it goes
            // through resolveTicketDocData instead.
            if(!key.equals("TICKET_STATUS"))
                result.put(key, resolveDocData(userId, key, dataMap, timeZone, dateFormat, locale, i18n, false));
            else
                result.put("TICKET_STATUS", resolveTicketDocData(userId, timeZone, locale,(JSONObject) dataMap.get("TICKET_STATUS")));
        }
        return result;
    }

    /**
     * integration_data is a JSON string whose optional "details" is itself a JSON array string;
     * the array is resolved by IncidentManagementUtil with the ticket's own date_format and
     * written back as strings. The passed ticketStatus is changed in place and also returned.
     */
    private static Object resolveTicketDocData(Long userId, TimeZone timeZone, Locale locale, JSONObject ticketStatus) {
        JSONObject ticketIntegrationData = new JSONObject(ticketStatus.getString("integration_data"));
        String ticketDetailsArray = ticketIntegrationData.optString("details", null);
        if(ticketDetailsArray!=null) {
            String dateFormat = ticketIntegrationData.optString("date_format");
            JSONArray ticketDetailsArr =new JSONArray(ticketDetailsArray);
            JSONArray newTicketDetailsArr = IncidentManagementUtil.resolveTicketDoc(ticketDetailsArr, dateFormat, userId, timeZone, locale);
            ticketIntegrationData.put("details", newTicketDetailsArr.toString());
            ticketStatus.put("integration_data", ticketIntegrationData.toString());
        }
        return ticketStatus;
    }

    /**
     * Maps one document key to its display value; keys without a case are returned raw.
     * isExportRequest only changes EXECUTION_ID, where exports get a plain status string.
     */
    private static Object resolveDocData(Long userId, String key, Map dataMap, TimeZone timeZone, String dateFormat, Locale locale, ProductBundle i18n, Boolean isExportRequest) throws JSONException {
        switch(key) {
            case "ALERTSEVERITY" :
                // resolveSeverity only translates High, Medium and Low; any other severity text
                // comes back unchanged.
                String alertSeverity = dataMap.get("ALERTSEVERITY").toString();
                return resolveSeverity(alertSeverity, locale);
            case "ASSIGNED_TO_NAME":
                // A missing ASSIGNED_TO defaults to -1, and a name of "-" from TechnicianUtil is
                // shown as the localized unassigned label.
                Long assignee = Long.parseLong(dataMap.getOrDefault("ASSIGNED_TO", -1L).toString());
                String name = TechnicianUtil.getUserName(assignee);
                if(name.equalsIgnoreCase("-"))
                    return i18n.getString(locale,"ela.alert.technicians.unassigned");
                return name;
            case "SEVERITY":
                Object severity = dataMap.get("SEVERITY");
                // The SEVERITY code is converted with the Windows table only when HOSTTYPE is
                // exactly "Windows", and with the syslog table otherwise, including when HOSTTYPE
                // is missing.
                if ("Windows".equals((String)dataMap.get("HOSTTYPE")))
                    return WindowsSeverityConverter.convert(severity);
                else
                    return SyslogSeverityConverter.convert(severity);
            case "MESSAGE":
                return resolveMessage(dataMap);
            case "COMMENT":
            case "NOTES":
                return getAlertComment(dataMap, timeZone, dateFormat).toString();
            // Numeric times, as millisecond longs, are formatted with dateFormat in timeZone; a
            // value that does not parse as a long is returned as stored.
            case "TIME":
                try {
                    Long time = Long.parseLong(dataMap.get("TIME").toString());                
                    FastDateFormat format = FastDateFormat.getInstance(dateFormat, timeZone);
                    return format.format(time);
                }
                catch(NumberFormatException e) {
                    return dataMap.get("TIME");
                }
            case "NF_SOURCE":
                // NF_TYPE must be present; for the correlation type -1002 the source is replaced
                // by the localized "based on correlation rule" label.
                String source = dataMap.get(key).toString();
                Long type     = Long.parseLong(dataMap.get("NF_TYPE").toString());
                if(type.longValue() == -1002L)
                    return i18n.getString(locale, "ela.alert.filter.based_on_correlation_rule");
                return source;
            case "NF_NAME":
                // NF_KEY must be present; it is translated only when ISRESOLVENEEDED is true,
                // which must be stored as a Boolean for the cast to hold.
                String nfKey = dataMap.get("NF_KEY").toString();
                if((Boolean) dataMap.getOrDefault(ISRESOLVENEEDED, false))
                    nfKey = i18n.getString(locale, dataMap.get("NF_KEY").toString());
                return nfKey;
            case "INCIDENT_ADDED_BY":
                // Numeric values are user ids and become user names; any other value, such as a
                // name already stored, is returned as is.
                Object addedBy = dataMap.get("INCIDENT_ADDED_BY");
                if (addedBy instanceof Number)
                    return TechnicianUtil.getUserName(((Number)addedBy).longValue());
                else
                    return addedBy;
            case "EXECUTION_ID":
                // A value that is not already a JSONObject is looked up as a workflow status.
                // Exports take its STATUS string, display takes the whole object, and any failure
                // leaves "-".
                Object status = "-";
                try {
                    Object executionID = dataMap.get("EXECUTION_ID");
                    if(!(executionID instanceof JSONObject))
                        executionID = new ELAIncidentWFHandler().getWorkFlowStatus(executionID,locale);
                    if(isExportRequest)
                        status = ((JSONObject) executionID).optString("STATUS", "-");
                    else
                        status = executionID;
                } catch (Exception e) {
                    LOGGER.log(Level.INFO, "Error occurred while formatting Execution ID", e);
                }
                return status;
            default:
                return dataMap.get(key);
        }
        
    }

    /**
     * Uses the server locale for the severity label.
     */
    public static String resolveSeverity(String severity) {
        return resolveSeverity(severity, ResourceBundleMgr.getInstance().getServerLocale());
    }
    
    /**
     * severity must be non-null, since a switch on a null String throws; unknown values are
     * returned as given.
     */
    public static String resolveSeverity(String severity, Locale locale) {
        ProductBundle bundle = ProductBundle.getInstance();
        switch(severity) {
            case "High": return bundle.getString(locale, "AddAlert.High");
            case "Medium": return bundle.getString(locale, "AddAlert.Medium");
            case "Low": return bundle.getString(locale, "AddAlert.Low");
            default: return severity;
        }
    }
    
    /**
     * Both severity vocabularies map to three icon classes, Critical/High red, Trouble/Medium
     * orange, Low/Attention yellow; anything else gets an empty class.
     */
    public static String getSeverityIcon(String severity) {
        switch(severity) {
            case "Critical": 
            case "High": return "fw-icn-circle-red-sm";
            case "Trouble": 
            case "Medium": return "fw-icn-circle-orange-sm";
            case "Low": 
            case "Attention": return "fw-icn-circle-yellow-sm";
            default: return "";
        }
    }
    
    /**
     * State 0 is closed, 1 open, 2 in progress; any other number gets the unknown label.
     */
    public static String resolveStatus(int statusId, Locale locale) {
        ProductBundle i18n = ProductBundle.getInstance();
        switch(statusId) {
            case 0 : return i18n.getString(locale, "alert.state.closed");
            case 1 : return i18n.getString(locale, "alert.state.open");
            case 2 : return i18n.getString(locale, "alert.state.progres");
            default : return i18n.getString(locale, "alert.state.unknown");
        }
    }
    
    /**
     * MESSAGE must be present. Unless some field value equals "FIM", the first "SOURCE:" prefix is
     * removed, with "Details" used when SOURCE is absent; for example SOURCE "srv1" and MESSAGE
     * "srv1: disk full" give " disk full". The prefix is used as a regular expression by
     * replaceFirst.
     */
    public static String resolveMessage(Map alertMap) {
        String message = alertMap.get("MESSAGE").toString();
        if(!alertMap.containsValue("FIM")) {
            String source = alertMap.get("SOURCE")!=null ?alertMap.get("SOURCE")+"" : "Details";
            String sourceStr = source + ":";
            message = message.replaceFirst(sourceStr, "");
        }
        return message;
    }
    
    /**
     * Turns the resolved document into an ALERT_DETAILS list of {key: translated label, value},
     * and adds severity icon, severity and status when both ALERTSEVERITY and STATE are present.
     */
    public static void getMoreDetails(Long userId, JSONObject request, ResponseBuilder responseBuilder, TimeZone timeZone , String dateFormat, Locale locale) throws JSONException, BaseStatusCode {
        ProductBundle bundle = ProductBundle.getInstance();
        JSONObject docData = getSingleDocData(userId,request,timeZone,dateFormat, locale);
        Iterator details  = docData.keys();
        JSONArray resultArr = new JSONArray();
        JSONObject response = new JSONObject();
        while(details.hasNext()) {
            JSONObject temp = new JSONObject();
            String key      =details.next().toString();
            String resolvedKey = bundle.getString(locale, key);
            Object value    = docData.get(key);
            // Internal keys from alertBased, blank values ("-" or "") and keys with no translation
            // are left out.
            if(alertBased.contains(key) || value.equals("-") || value.equals("") || key.equals(resolvedKey))
                continue;
            temp.put("key",resolvedKey);
            temp.put("value", value);
            resultArr.put(temp);
        }
        response.put("ALERT_DETAILS", resultArr);
        if(docData.has("ALERTSEVERITY") && docData.has("STATE")) {
            response.put("ALERT_SEVERITY_ICON",     getSeverityIcon(docData.get("ALERTSEVERITY").toString()));
            response.put("ALERT_SEVERITY",          resolveSeverity(docData.get("ALERTSEVERITY").toString(), locale));
            // ALERTSEVERITY was already replaced by its localized label in getSingleDocData, so
            // the icon lookup only matches when that label is one of the English values
            // getSeverityIcon knows.
            response.put("ALERT_STATUS",          resolveStatus(((Integer)docData.get("STATE")), locale));
        }
        
        responseBuilder.setResponse(response);
    }
    
    /**
     * Document keys that are bookkeeping for alerts, profiles, thresholds or incidents and are
     * hidden from detail lists; removeInDataFields also hides them on export unless incidentBased
     * lists them.
     */
    private static ArrayList<String> alertBased = new ArrayList<>(Arrays.asList(
        "NOTIFICATION_STATUS",
        "NOTES",
        "configuredThreshold",
        "EXECUTION_ID",
        "COMMENT",
        "ASSIGNED_TO",
        "DATE",
        "ALERTSEVERITY",
        "ASSIGNED_TO_NAME",
        "INDEX_NAME",
        "ISRESOLVENEEDED",
        "NF_ID",
        "NF_TYPE",
        "NF_NAME",
        "NF_SOURCE",
        "NOTIFID",
        "STATE",
        "STATUS",
        "UUID",
        "Time",
        "NF_KEY",
        "alert_indexName",
        "thresholdData",
        "thresholdAlertId",
        "RECORD_COLUMN",
        "RECORD_ID",
        "HOSTID",
        "displayThresholdAlert",
        "TZDIFF",
        "CRITICALITY",
        "isThresholdAlert",
        "FIELD_VALUES",
        "HOUR",
        "INCIDENT_ID",
        "INCIDENT_UUID",
        "ID",
        RAWLOG_NS
    ));
	
	/**
	 * Document key for the flag that marks NF_KEY as a resource key to translate.
	 */
	private static final String ISRESOLVENEEDED = "ISRESOLVENEEDED";
    /**
     * Keys from alertBased that exports still include.
     */
    private static ArrayList<String> incidentBased = new ArrayList<>(Arrays.asList(
        "EXECUTION_ID"
    ));
    
    /**
     * Export aliases: a key listed here is written under the mapped name, EXECUTION_ID as
     * WORKFLOW_STATUS.
     */
    private static JSONObject customFieldKey = new JSONObject()
    .put("EXECUTION_ID","WORKFLOW_STATUS");

	/**
	 * Bulk criteria requests wait here until the processor takes them; the queue is passed to the
	 * processor at construction.
	 */
	private static CommonQueueImpl<JSONObject> alertDeleteAndUpdateProcessQueue =
			new CommonQueueImpl<>();
	/**
	 * Processor and executor for the bulk queue; init registers the processor and destroy stops
	 * both.
	 */
	private static AlertBulkModificationProcessor processor = new AlertBulkModificationProcessor(alertDeleteAndUpdateProcessQueue);
	private static ProcessorPoolExecutor executor = new ProcessorPoolExecutorImpl(processor, 1);
    /**
     * Progress of the running bulk job: set and summed by executeBasedOnCriteria, reported by
     * getAlertModificationStatus, used for the completion audit message, and reset by
     * bulkRequestCompletionCall.
     */
    private static Long totalAlertsCount = 0L;
    private static Long modifiedAlertsCount = 0L;
    private static Boolean isBulkModificationRunning = Boolean.FALSE;
    /**
     * Operation of the current or last bulk job; commitAuditEntry reads it for the completion
     * audit when no request type is passed.
     */
    private static String operation = "";
    /**
     * Filled by addRequestToQueue, its oldest entry is removed when a criteria run starts, and it
     * is cleared once the queue is empty after a run.
     */
    private static ArrayList<String> alertBulkProcessNotificationQueue = new ArrayList<>();//for notifying the user regarding pending alert bulk operations.

    private static final Logger LOGGER = Logger.getLogger(AlertEditAndUpdateHandler.class.getName());

    /**
     * Registers the bulk processor with its executor; call once at startup before queued requests
     * are expected to run.
     */
    public static void init() throws IllegalAccessException {
		executor.addProcessor();
    }

	/**
	 * CRITERIA must be present, since its ALERTID array is read without a null check. With no
	 * ALERTID array the request counts as bulk and is queued, returning true at once; with one it
	 * is run now through modifyAlerts. The chosen mode is stored in the request as IS_BULK_REQUEST
	 * for modifyAlerts to read later.
	 */
	public static boolean UpdateOrDeleteAlerts(JSONObject requestData) throws Exception {
        Boolean isBulkRequest = requestData.optJSONObject("CRITERIA").optJSONArray("ALERTID") == null;
        requestData.put("IS_BULK_REQUEST", isBulkRequest);
        Boolean status;
		if(isBulkRequest){
            status = addRequestToQueue(requestData);
        }
		else {
            status = modifyAlerts(requestData);
        }
		return status;
    }

    /**
     * Stamps REQUEST_TIME, queues the request, records its OPERATION for the pending notice,
     * writes an "added to queue" audit entry and a usage-tracker entry, then wakes the processor.
     * It always returns true; the outcome of the job itself is only seen through the audit log and
     * progress status.
     */
    private static boolean addRequestToQueue(JSONObject requestData) throws Exception {

		String requestType = requestData.optString("OPERATION");

        //time at which the bulk request was queued.
        requestData.put("REQUEST_TIME", System.currentTimeMillis());
		alertDeleteAndUpdateProcessQueue.put(requestData);

		alertBulkProcessNotificationQueue.add(requestType);
        commitAuditEntry(requestData.optLong("USER_ID"), requestType);
		addMETrackerEntryForAlertBulkModify(requestType);

		processor.resumeQueueProcessor();
		return Boolean.TRUE;
	}
	

	/**
	 * Resets the shared progress so getAlertModificationStatus reports idle, clears the pending
	 * notices only if no other request is waiting, and removes archived files for the given
	 * indices; null skips removal.
	 */
	private static void bulkRequestCompletionCall(HashSet<String> alertIndicesSet){
		totalAlertsCount = 0L;
		modifiedAlertsCount = 0L;
		isBulkModificationRunning = Boolean.FALSE;

        if(alertDeleteAndUpdateProcessQueue.size() == 0) {
			alertBulkProcessNotificationQueue.clear();
		}
        removeArchivedAlertFiles("ALERT_CRITERIA", alertIndicesSet);
    }

	/**
	 * Deletes "<index>.zip" from the archive folder for each changed index, presumably so an
	 * altered index is not later replaced from a stale archive. File.delete also returns false for
	 * files that never existed, so the logged list mixes real failures with files already absent.
	 */
	private static void removeArchivedAlertFiles(String modificationType, HashSet<String> alertIndicesSet) {
        List<String> failedList = new ArrayList<>();
        if (alertIndicesSet != null && !alertIndicesSet.isEmpty()) {
            LOGGER.log(Level.INFO, "Total archived alert indices on selected time range {0}", alertIndicesSet);
            File archiveFolder = ArchiveManager.getArchiveFolder();
            for (String indexName : alertIndicesSet) {
                String fileName = indexName + ".zip";
                File archivedAlertFile = new File(archiveFolder + File.separator + fileName);
                if (!archivedAlertFile.delete()) {
                    failedList.add(fileName);
                }
            }
            LOGGER.log(Level.INFO, "Archived alert indices removed based on {0} failurelist (or) alreadyRemovedList - {1}", new Object[]{modificationType, failedList});
        }
    }
    
    /**
     * DELETEALERT builds a delete-by-query request and UPDATEALERT an update-by-query request with
     * the generic field-setting script. Any other OPERATION, or an update without a field or
     * value, builds nothing and returns true without changing anything. Bulk-flagged requests go
     * to executeBasedOnCriteria, whose outcome does not affect the return value; id lists go to
     * executeBasedOnAlertIds.
     */
    public static boolean modifyAlerts(JSONObject requestData) throws BaseStatusCode, DataAccessException {
        boolean status = Boolean.TRUE;
        Object o = null;
        switch (requestData.optString("OPERATION")) {
            case "DELETEALERT": 
                o = DeleteByQueryAction.INSTANCE.newRequestBuilder(Node.getClient());
                break;
            case "UPDATEALERT":
                // The script text never contains the field or value; both travel as script
                // parameters from getUpdateScriptParams.
                String script = getUpdateScript(requestData.optString("UPDATE_FIELD"), requestData.opt("UPDATE_VALUE"));
                if(StringUtil.isNotNullAndNotEmpty(script)) {
                    Map<String, Object> scriptParams = getUpdateScriptParams(requestData.optString("UPDATE_FIELD"), requestData.opt("UPDATE_VALUE"));
                    o = UpdateByQueryAction.INSTANCE.newRequestBuilder(Node.getClient()).script(new Script(ScriptType.INLINE, Script.DEFAULT_SCRIPT_LANG, script, scriptParams));
                }
                break;
        }
        if(o != null) {
            if(requestData.optBoolean("IS_BULK_REQUEST")) {
                executeBasedOnCriteria((AbstractBulkByScrollRequestBuilder)o, requestData);
            }
            else {
                status = executeBasedOnAlertIds((AbstractBulkByScrollRequestBuilder)o, requestData);
            }
        }
        return status;
	}
	

	/**
	 * Runs the bulk request over the listed alerts only, narrowed to the permitted profiles. A
	 * delete also removes integration documents linked to those alerts. It returns false when
	 * nothing was deleted or updated, throws a conflict status when that was due to version
	 * conflicts, and removes archived files for the touched indices whenever at least one document
	 * changed.
	 */
	private static boolean executeBasedOnAlertIds(AbstractBulkByScrollRequestBuilder requestBuilder, JSONObject requestData)throws BaseStatusCode, DataAccessException {
        Boolean status = Boolean.TRUE;
        Long userId = requestData.optLong("USER_ID");
		String operation = requestData.optString("OPERATION");
		JSONArray alertIdArray = requestData.optJSONObject("CRITERIA").optJSONArray("ALERTID");
		HashSet<String> alertIndicesSet = new HashSet<>();
		String docId[] = new String[alertIdArray.length()];
		
		// Each ALERTID is "index###docId"; for example ["a1###d1", "a2###d2"] gives indices {a1,
		// a2} and docId [d1, d2], and the search runs only over those indices.
		for(int i=0; i<alertIdArray.length(); i++){
			String alertId = alertIdArray.optString(i);
			alertIndicesSet.add(alertId.split("###")[0]);
			docId[i] = alertId.split("###")[1];
		}
		  //filtering out the actual alerts based on the query.
		BoolQueryBuilder alertModificationQuery = QueryBuilders.boolQuery();
		alertModificationQuery.must(QueryBuilders.termsQuery("_id", docId));//setting docId before adding it to bulk operation object.
        // ALERT_PROFILE_IDS must be present, since toList is called on it directly; an empty array
        // adds no profile restriction.
        List alertProfileIds = requestData.optJSONArray("ALERT_PROFILE_IDS").toList();
        addAlertProfilesInQuery(alertModificationQuery, "NF_ID", alertProfileIds);
        BoolQueryBuilder finalQuery = alertModificationQuery;
        // Integration documents point to their alert through alert_integration_id, which holds
        // either the alert's document id or its ESID, so both id sets are matched; with ESID
        // ["e1"] the example above matches [d1, d2, e1].
        if(operation.equalsIgnoreCase("DELETEALERT")) {
            //Deleting alerts along with integration doc.
            BoolQueryBuilder ticketDeletionQuery = QueryBuilders.boolQuery();
            String[] combinedIdArr;
            JSONArray esidArray = requestData.optJSONObject("CRITERIA").optJSONArray("ESID");
            if(esidArray!=null) {
                combinedIdArr = Arrays.copyOf(docId, docId.length+esidArray.length());
                for(int i=0; i<esidArray.length(); i++){
                    combinedIdArr[docId.length + i] = esidArray.getString(i);
                }
            }else {
                combinedIdArr = docId;
            }
            ticketDeletionQuery.must(QueryBuilders.termsQuery("alert_integration_id", combinedIdArr));
            addAlertProfilesInQuery(ticketDeletionQuery, "alert_integration_nf_id", alertProfileIds);

            // Alerts and their integration documents are combined as should clauses, so one
            // request deletes either kind.
            finalQuery = new BoolQueryBuilder();
            finalQuery.should(alertModificationQuery);
            finalQuery.should(ticketDeletionQuery);
        }
		// With abortOnVersionConflict false, documents changed concurrently are counted as
		// conflicts and skipped instead of stopping the whole request; the checks below use that
		// count.
		BulkByScrollResponse response = (BulkByScrollResponse) requestBuilder.filter(finalQuery).source(alertIndicesSet.toArray(new String[alertIndicesSet.size()])).abortOnVersionConflict(Boolean.FALSE).get();
		
        // Zero changed documents means failure; if conflicts were also counted, the user gets the
        // conflict-specific message instead of a plain false.
        if(operation.equalsIgnoreCase("DELETEALERT") && response.getDeleted()==0) {
            LOGGER.log(Level.SEVERE, "Error occurred while deleting alerts", response.getStatus());
            status = Boolean.FALSE;
            if(response.getVersionConflicts() != 0l) {
                throw BaseStatusCode.getBaseStatusCode(65535, "ads.alerts.text.delete.failed_due_to_conflict");
            }
        } else if(operation.equalsIgnoreCase("UPDATEALERT") && response.getUpdated()==0) {
            LOGGER.log(Level.SEVERE, "Error occurred while updating alerts", response.getStatus());
            status = Boolean.FALSE;   
            if(response.getVersionConflicts() != 0l) {
                throw BaseStatusCode.getBaseStatusCode(65535, "ads.alerts.text.update.failed_due_to_conflict");
            }
        }
        if(response.getDeleted()!=0 || response.getUpdated()!=0) {
            removeArchivedAlertFiles("ALERT_ID", alertIndicesSet);
        }
		return status;
        
	}

	/**
	 * Processes one queued criteria request: finds alert indices overlapping START_TIME to
	 * END_TIME, counts matching alerts, then runs the bulk request chunk by chunk, adding each
	 * chunk's deleted or updated count to modifiedAlertsCount so progress can be polled. Errors
	 * are logged, and the finally block always writes the completion audit and resets the shared
	 * state.
	 */
	private static void executeBasedOnCriteria(AbstractBulkByScrollRequestBuilder bulkRequestInstance,JSONObject requestData) {
        
        HashSet<DAEUtils.IndexType> indexTypeSet = new HashSet<>();
        indexTypeSet.add(DAEUtils.IndexType.ALERTINDEX);
        // START_TIME and END_TIME are milliseconds, divided by 1000 here because getIndicesInRange
        // is given seconds.
        HashSet<String> alertIndicesSet = LogSearchUtils.getIndicesInRange(LogIndexer.getAllIndicesSet(indexTypeSet), (requestData.optLong("START_TIME")/1000), (requestData.optLong("END_TIME")/1000));
        
        // Splitting caps how many indices each request covers, so large ranges run as several
        // smaller requests.
        ArrayList<HashSet<String>> alertIndicesList = splitIndexSetBasedOnMaxRequestCount(alertIndicesSet);
        
        try {
            BoolQueryBuilder query = getCustomCriteria(requestData);
            // The total is counted once over all indices before any chunk runs, so progress can be
            // shown as modified out of total.
            totalAlertsCount = getTotalCount(alertIndicesSet, query);
			operation = requestData.optString("OPERATION");

			// Starting a run takes its entry off the pending-operation notices.
			if(!alertBulkProcessNotificationQueue.isEmpty()){
				alertBulkProcessNotificationQueue.remove(0);
			}
            for(HashSet<String> indicesSet : alertIndicesList) {
                // The running flag turns on only when the first chunk starts, so status stays idle
                // during the counting step and when no index matched.
                isBulkModificationRunning = Boolean.TRUE;
                BulkByScrollResponse response = (BulkByScrollResponse) bulkRequestInstance.filter(query).source(indicesSet.toArray(new String[indicesSet.size()])).abortOnVersionConflict(Boolean.FALSE).execute().get();
                if(operation.equalsIgnoreCase("DELETEALERT")) {
                    modifiedAlertsCount = modifiedAlertsCount + response.getDeleted();
                } else if(operation.equalsIgnoreCase("UPDATEALERT")) {
                    modifiedAlertsCount = modifiedAlertsCount + response.getUpdated();
                }
            }
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "Error occurred while processing bulk operation", e);
        }
        finally { 
            // If nothing was modified, passing null prevents deletion of any archived files.
            if(modifiedAlertsCount == 0l){
                alertIndicesSet = null;    
            }
            // A null request type makes commitAuditEntry write the completion message from the
            // shared counters, so this must come before the reset in bulkRequestCompletionCall.
            commitAuditEntry(requestData.optLong("USER_ID"),null);
            bulkRequestCompletionCall(alertIndicesSet);
        }
	}
	
	/**
	 * Stops the bulk processor and shuts down its executor; failures are logged, not thrown.
	 */
	public static void destroy() {
		try {
			processor.postInvoke();
			processor.stop();
			executor.shutdown();
		}catch (Exception e){
			LOGGER.log(Level.SEVERE, "Error occurred while destroying AlertBulkModification processor", e);
		}
    }
    
    /**
     * Groups the indices into sets of equal size, chosen so there are at most
     * ALERT_BULK_UPDATE_MAX_INDEX_COUNT_PER_REQUEST sets; that setting must hold an integer
     * string. An empty input gives an empty list.
     */
    private static ArrayList<HashSet<String>> splitIndexSetBasedOnMaxRequestCount(HashSet<String> alertIndicesSet) {
        int alertBulkUpdateMaxIndexCountPerRequest = Integer.parseInt((String)CommonUtil.getSysConfiguration("ALERT_BULK_UPDATE_MAX_INDEX_COUNT_PER_REQUEST"));
        ArrayList<HashSet<String>> alertIndicesList = new ArrayList<>();
        HashSet<String> temp = new HashSet<>();
        Iterator it = alertIndicesSet.iterator();
        // Chunk size is the index count divided by the configured maximum, rounded up; for example
        // 10 indices with a maximum of 3 give size 4 and chunks of 4, 4 and 2.
        int splitSize = (int) Math.ceil((float)alertIndicesSet.size()/alertBulkUpdateMaxIndexCountPerRequest);
        while(it.hasNext()) {
            // When a chunk is full it is stored without consuming the iterator, so the current
            // index is added to the new chunk on the next pass.
            if(temp.size() == splitSize) {
                alertIndicesList.add(temp);
                temp = new HashSet<>();
            }
            else {
                temp.add(it.next().toString());
            }
        }
        if(!temp.isEmpty()) {
            alertIndicesList.add(temp);
        }
        return alertIndicesList;
    }
    
	/**
	 * With a request type, logs an ADD entry whose message is keyed by that type, for example
	 * "...addtoqueue.deletealert". Without one, uses the shared operation and counters to log an
	 * UPDATE or DELETE completion entry. Failures are logged and never reach the caller.
	 */
	private static void commitAuditEntry(Long userId, String requestType) {
		try {
            ADSResourceBundle bundle = I18N.getInstance().getBundle(userId);
			ELATechnicianAuditEntry.AuditActions auditAction = null;
            String auditAdsAction = "", auditMsg = "";
			if(requestType!=null){
                auditAction = ELATechnicianAuditEntry.AuditActions.ADD;
				auditAdsAction = "AUDIT_ADD_BULK_OPERATION_REQUEST";
				auditMsg = bundle.getString("ela.alert.useraudit.resourcename.addtoqueue." + requestType.toLowerCase());
            }
            else{
                if(operation.equalsIgnoreCase("UPDATEALERT")) {
                    auditAction = ELATechnicianAuditEntry.AuditActions.UPDATE;
                    auditAdsAction = "AUDIT_BULK_UPDATE_ALERTS";
                }
                else if(operation.equalsIgnoreCase("DELETEALERT")) {
                    auditAction = ELATechnicianAuditEntry.AuditActions.DELETE;
                    auditAdsAction = "AUDIT_BULK_DELETE_ALERTS";
                }

                // All matched alerts changed means success, reported with the modified count;
                // otherwise the failure message gets the unchanged count and the total, so total
                // 120 and modified 100 give 20 and 120.
                if((totalAlertsCount - modifiedAlertsCount) <= 0l) {
                    auditMsg = MessageFormat.format(bundle.getString("ela.alert.useraudit.resourcename.success." + operation.toLowerCase()), modifiedAlertsCount);
                } 
                else {
                    auditMsg = MessageFormat.format(bundle.getString("ela.alert.useraudit.resourcename.failure." + operation.toLowerCase()), (totalAlertsCount - modifiedAlertsCount), totalAlertsCount);
                }
            }

            // If the shared operation is neither UPDATEALERT nor DELETEALERT, the entry is built
            // with a null action and an empty action name.
            ELATechnicianAuditEntry auditEntry = new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.ALERT, auditAction, auditAdsAction, "Alerts", auditMsg);
            auditEntry.setUserId(userId);
			auditEntry.setUserName(UserHandler.getUserDisplayName(userId));
            auditEntry.commitEntry();
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Error occurred while committing auditEntry", ex);
		}
    }
    
	/**
	 * Removes every "ALERT" from the operation name, so DELETEALERT is tracked as
	 * ALERT_BULK_DELETE and UPDATEALERT as ALERT_BULK_UPDATE.
	 */
	private static void addMETrackerEntryForAlertBulkModify(String actionName) {
		METrackerUtil.getInstance().addMETrackerEntryInELAActionsTable("ALERT_BULK_" +actionName.replace("ALERT", ""));
	}
	

    /**
     * A null or empty profile list adds no restriction, so the query then spans all profiles;
     * otherwise the key must match one of the ids.
     */
    private static void addAlertProfilesInQuery(BoolQueryBuilder query, String key, List alertProfileIds) {
        if(alertProfileIds == null || alertProfileIds.size() == 0) {
            return;
        }
        query.must(QueryBuilders.termsQuery(key, alertProfileIds));    
    }

	/**
	 * Converts request field names to document field names, STATUS to STATE and SEVERITY to
	 * ALERTSEVERITY; other names pass through unchanged.
	 */
	private static String getESUpdateField(String updateField){
		switch (updateField){
            case "STATUS":
                updateField = "STATE";
                break;
            case "SEVERITY":
                updateField = "ALERTSEVERITY";
                break;
        }
        return updateField;
	}
	
	/**
	 * Returns the generic "set params.field to params.value" script, or an empty string when the
	 * field is empty or the value null, which makes modifyAlerts skip the request.
	 */
	private static String getUpdateScript(String updateField, Object updateValue) {
        String script = "";
		if(StringUtil.isNotNullAndNotEmpty(updateField) && updateValue != null) {
            script = "ctx._source[params.field] = params.value";
        }
        return script; 
    }

    /**
     * Builds the "field" and "value" script parameters. Severity is stored as text. Other string
     * values are parsed by JSONObject.stringToValue, so "2" becomes a number, "true" a Boolean and
     * "null" a real null; for example STATUS "0" gives field STATE with value 0.
     */
    private static Map<String, Object> getUpdateScriptParams(String updateField, Object updateValue) {
        Map<String, Object> params = new HashMap<>();
        String esField = getESUpdateField(updateField);
        Object value;
        if(esField.equalsIgnoreCase("ALERTSEVERITY")) {
            value = updateValue.toString();
        } else if(updateValue instanceof String) {
            value = JSONObject.stringToValue((String) updateValue);
            if(JSONObject.NULL.equals(value)) {
                value = null;
            }
        } else {
            value = updateValue;
        }
        params.put("field", esField);
        params.put("value", value);
        return params;
    }
    
    /**
     * A size-0 search returns only the total hit count over all given indices, not documents.
     */
    private static Long getTotalCount(HashSet<String> alertIndices, BoolQueryBuilder query){
        SearchResponse response = Node.getClient().prepareSearch((String[]) alertIndices.toArray(new String[alertIndices.size()]))
        .setQuery(query).setSize(0).execute().actionGet();
        return response.getHits().getTotalHits();
    }

    /**
     * Builds the query for a bulk criteria run: TIME in the request range, the saved report
     * filter, the severity widget selection and the permitted profile ids. DATE, CRITERIA with
     * WIDGET_DATA, and ALERT_PROFILE_IDS must all be present.
     */
    private static BoolQueryBuilder getCustomCriteria(JSONObject requestData) throws JSONException, DataAccessException, BaseStatusCode{
        Long startTime = requestData.optLong("START_TIME");
        Long endTime   = requestData.optLong("END_TIME");
        // Preset ranges are capped at the current time; only CUSTOM_RANGE keeps an end time in the
        // future.
        if(!requestData.optJSONObject("DATE").optString("CALENDAR_LABEL").equalsIgnoreCase("CUSTOM_RANGE")) {
            endTime = Math.min(System.currentTimeMillis(), endTime);
        }

		Long userId  = requestData.optLong("USER_ID");
		// CRITERIA is read as text and parsed, so this works whether the request stores it as a
		// JSON string or as an object.
		JSONObject criteria = new JSONObject(requestData.optString("CRITERIA"));
        JSONObject filterData = criteria.optJSONObject("criteriaFilterData");
        
        JSONArray widgetData = criteria.getJSONArray("WIDGET_DATA");

		ArrayList<String> values = null;
		
		BoolQueryBuilder query  = QueryBuilders.boolQuery();

        // This range is in milliseconds, unlike the seconds used to choose indices in
        // executeBasedOnCriteria.
        query.must(QueryBuilders.rangeQuery("TIME").from(startTime).to(endTime));
        
        if(filterData != null && !filterData.isEmpty()) {
            query.must(QueryBuilders.queryStringQuery(ReportsQueryBuilder.convertReportJSONToCriteria(filterData, null)));
        }
        // Only the first widget entry is used: "All" just requires an ALERTSEVERITY field, and any
        // other key must equal the stored severity exactly.
        if(widgetData.length() != 0) {
            String key = "ALERTSEVERITY";
            String value = widgetData.getJSONObject(0).optString("key");
            if(value.equalsIgnoreCase("All")){
                query.must(QueryBuilders.existsQuery(key)); //for all severities, only require the severity field to exist.
            } else {
                    query.must(QueryBuilders.termQuery(key, value));
            }
        }

        List alertProfileIds = requestData.optJSONArray("ALERT_PROFILE_IDS").toList();
        addAlertProfilesInQuery(query, "NF_ID", alertProfileIds);

        return query;
	}

	/**
	 * Collects the modelId of each non-correlation profile visible to the user, with no type
	 * filter.
	 */
	public static ArrayList<Long> getAlertProfileIds(Long userId) throws BaseStatusCode, DataAccessException {
		ArrayList<Long> alertProfileIds = new ArrayList<>();

		JSONObject alertProfiles = AlertEditAndUpdateHandler.getAlertProfiles(userId);
        JSONArray alertArr = alertProfiles.optJSONArray("alertList");

        for (int i = 0; i < alertArr.length(); i++) {
            alertProfileIds.add(alertArr.getJSONObject(i).getLong("modelId"));
        }
		return alertProfileIds;
	}
	
	/**
	 * Returns {"STATUS": false} while idle; while a bulk run is active it adds the operation and
	 * the modified and total counts.
	 */
	public static JSONObject getAlertModificationStatus() throws JSONException{
		JSONObject alertDeleteStatus = new JSONObject();
		if(isBulkModificationRunning) {
			alertDeleteStatus.put("STATUS", true);
			alertDeleteStatus.put("OPERATION", operation);
			alertDeleteStatus.put("MODIFIED_COUNT", modifiedAlertsCount);
			alertDeleteStatus.put("TOTAL_COUNT", totalAlertsCount);
		}
		else{
            alertDeleteStatus.put("STATUS", false);
		}
		return alertDeleteStatus;
	}

	/**
	 * Returns the shared notice list itself, so changes made by the caller affect the bulk
	 * bookkeeping.
	 */
	public static ArrayList<String> getAlertBulkProcessNotificationQueue() {
		return alertBulkProcessNotificationQueue;
    }

    /**
     * NOTES must be present. A NOTES value other than "-" becomes the first entry with empty user
     * and time fields. COMMENT, when present, is a JSON array string of {user, time, note}, and
     * each element becomes an entry with the user name and formatted time; for example
     * {"user":5,"time":0} gives userId 5 and the epoch time shown in timeZone.
     */
    public static JSONArray getAlertComment(Map source, TimeZone timeZone, String timeFormat) throws JSONException {
        
        FastDateFormat dateFormat = FastDateFormat.getInstance(timeFormat, timeZone);
        JSONArray resultArr = new JSONArray();
        if(!source.get("NOTES").toString().equalsIgnoreCase("-")) {
            JSONObject noteObj = new JSONObject();
            noteObj.put("userId", "");
            noteObj.put("userName", "");   
            noteObj.put("time_value", "");
            noteObj.put("time_key", "");
            noteObj.put("value", source.get("NOTES"));
            resultArr.put(noteObj);
        }
        if(source.containsKey("COMMENT")){    
            JSONArray commentArr = new JSONArray(source.get("COMMENT").toString());
            for(int i=0; i < commentArr.length(); i++) {
                JSONObject commentObj = commentArr.getJSONObject(i);
                JSONObject tempObj = new JSONObject();
                Long user       = commentObj.getLong("user");
                Long time       = commentObj.getLong("time");
                String note     = commentObj.optString("note", null);
                tempObj.put("userId",   user);
                tempObj.put("userName", TechnicianUtil.getUserName(user));   
                tempObj.put("time_key", time);
                tempObj.put("time_value", dateFormat.format(time));
                tempObj.put("value",    note);
                resultArr.put(tempObj);
            }
        }
        return resultArr;
    }


	/**
	 * Fills the notifid profile's FORMAT_MESSAGE template, or "%SOURCE% : %MESSAGE%" when the
	 * profile has none, from the document fields. Each %KEY% is resolved by the switch below, and
	 * null, empty or failing values become "-". For example SOURCE "srv1" with MESSAGE "srv1: disk
	 * full" gives "srv1 :  disk full".
	 */
	public static String getFormattedAlertMessage(Long notifid, Map log) throws DataAccessException {
		
		String format = "%SOURCE% : %MESSAGE%";
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AlertProfileAdditionalOptions"));
        selectQuery.addSelectColumn(new Column(null, "*"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("AlertProfileAdditionalOptions", "NOTIFID"), notifid, 0));
        Iterator it = PersistenceDBUtil.getPersistence().get(selectQuery).getRows("AlertProfileAdditionalOptions");
        if(it.hasNext()) {
            format = ((Row) it.next()).get("FORMAT_MESSAGE").toString();
        }
        // Without a SOURCE field, and unless some value is "FIM", the "%SOURCE% : " prefix is
        // dropped so the text does not start with "- : ".
        if(format.contains("%SOURCE% : ") && !log.containsKey("SOURCE") && !log.containsValue("FIM")) {
            format = format.replace("%SOURCE% : ", "");
        }
        else if(format.contains("%THREAT_SOURCE%")) {
            ResourceBundle resourceBundle = ProductBundle.getInstance().getBundle();
            format = format.replace("DefaultThreat.threatsource.alert", resourceBundle.getString("DefaultThreat.threatsource.alert"))
            .replace("DefaultThreat.log.message", resourceBundle.getString("DefaultThreat.log.message"));
        }
		StringBuffer sb = new StringBuffer();
        Matcher m = findPattern.matcher(format);
        while (m.find()) {
            String key = m.group(1);
            Object replacement = null;
            
            try {
                switch (key) {
                    case "TIME":
                        // The %TIME% placeholder reads the "Time" field, not "TIME".
                        replacement = log.get("Time");
                        break;

                    case "SEVERITY":
                        Object severity = log.get("SEVERITY");
                        if ("Windows".equals((String)log.get("HOSTTYPE")))
                            replacement = WindowsSeverityConverter.convert(severity);
                        else
                            replacement = SyslogSeverityConverter.convert(severity);
                        break;
                    
                    // A non-empty DISPLAY_NAME wins over HOSTNAME.
                    case "HOSTNAME":
                        replacement = log.get("DISPLAY_NAME");
						if(replacement != null && !replacement.toString().isEmpty()) {
							break;
                        }
                        replacement = log.get("HOSTNAME");
                        break;
						
                    // Falls back to the log format's name when HOSTTYPE is missing and FORMATID is
                    // set; FORMATID must then be a Long for the cast.
                    case "LOGTYPE":
                            replacement = log.get("HOSTTYPE");
                            if (replacement == null && log.get("FORMATID") != null)
                                replacement = LogFormatHandlerImpl.getInstance().getFormatNameForId(((Long)log.get("FORMATID")));
                            break;
					
					case "ALERTSEVERITY" :
                        replacement = resolveSeverity(log.get("ALERTSEVERITY").toString(), ResourceBundleMgr.getInstance().getLocale()); 
                        break;
						
					case "ASSIGNED_TO":
						Long assignee = Long.parseLong(log.getOrDefault("ASSIGNED_TO", -1L).toString());
						String name = TechnicianUtil.getUserName(assignee);
						ProductBundle i18n = ProductBundle.getInstance();
						if(name.equalsIgnoreCase("-"))
							replacement = i18n.getString(ResourceBundleMgr.getInstance().getLocale(), "ela.alert.technicians.unassigned");
						else 
							replacement = name;
						break;
					case "MESSAGE":
						replacement = resolveMessage(log);
						break;
                        
                    default:
                        replacement = log.get(key);
                        break;
                }
			}
			catch(Exception e){
				// Any failure while resolving one placeholder, such as a missing field, puts "-"
				// in that place and the rest of the template is still filled.
				replacement = "-";
            }

            if (replacement == null || replacement.toString().isEmpty()) {
                m.appendReplacement(sb, "-");
            } else {
                // quoteReplacement makes "$" and "\" in field values literal text instead of group
                // references in appendReplacement.
                m.appendReplacement(sb, Matcher.quoteReplacement(replacement.toString()));
            }
        }
        m.appendTail(sb);
		
		String replacedContent = sb.toString();
        // Trimming removes only leading and trailing spaces, such as those left when a value is
        // blank.
        return replacedContent.trim();
	}
	
	/**
	 * Placeholders are one or more word characters between percent signs, so "%HOST NAME%" is not
	 * a placeholder and stays literal.
	 */
	private static Pattern findPattern = Pattern.compile("\\%(\\w+)\\%");
    /**
     * ALERTID is a JSON array string of "index###docId" references; each document is fetched and
     * the named field's value, or "-" when absent, is added in the same order as the input.
     */
    public static void getAlertField(JSONObject reqJsonObject,ResponseBuilder responseBuilder, String field) throws JSONException {
		JSONArray alertIdList = new JSONArray(reqJsonObject.optString("ALERTID"));
		JSONArray resultArr = new JSONArray();
		for (int i = 0; i < alertIdList.length(); i++) {
			String alertId = alertIdList.optString(i, null);
			String indexName = alertId.split("###")[0];
			String docId = alertId.split("###")[1];
			String message = Node.getClient().prepareGet(indexName, "logs", docId).execute().actionGet().getSource().getOrDefault(field, "-").toString();
			resultArr.put(message);			
        }
		responseBuilder.setResponse(resultArr);
    }
}
