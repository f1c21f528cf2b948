/*
 * Reads and saves how the configured incident tool is linked to alert notification profiles,
 * putting results into a ResponseBuilder. getConfiguration and getProductIDForTool both start from
 * getSelectQuery, which inner-joins the incident center, tool-to-config and tool configuration
 * tables, so a tool is found only when it has rows in all three. getProfileDetails lists the alert
 * profiles from getAllProfiles and marks those mapped to the tool's configuration id, which it
 * reads through the cache in getNotifIncidentMappingData. saveProfileDetails rewrites those
 * mapping rows. getConfiguration returns 7427 when no joined configuration exists, and every int
 * method returns 0 on success.
 */
package com.calvodex.itsf.common.alert.incident;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.incident.IncidentManagementUtil;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.itsf.common.alert.constant.AlertType;
import com.calvodex.itsf.common.alert.util.AlertUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class IncidentDataProvider implements IncidentManagementConstants {
    private static final Logger LOGGER = Logger.getLogger(IncidentDataProvider.class.getName());

    /**
     * Runs the joined query across all tools and reports only the first configuration row, paired
     * with the first incident center row, so rows after the first are not reported. It returns
     * 7427 before touching the response when the result is null or empty, when either table is
     * missing, or when there is no configuration row.
     */
    public static int getConfiguration(ResponseBuilder responseBuilder, ADSResourceBundle rb) throws Exception {
        JSONObject returnObject = new JSONObject();

        SelectQuery query = getSelectQuery();
        // No criteria is applied, so the join is not narrowed to one tool name as it is in
        // getProductIDForTool.
        query.setCriteria(null);
        DataObject obj = DBHandler.getPersistenceObject().get(query);
        if (obj == null || obj.isEmpty() || !obj.containsTable(INCIDENT_CENTER) || !obj.containsTable(INCIDENT_TOOL_CONFIGURATION)) {
            return 7427;
        }

        Iterator<?> itr = obj.getRows(INCIDENT_TOOL_CONFIGURATION);
        Row toolRow = obj.getFirstRow(INCIDENT_CENTER);

        if (itr.hasNext()) {
            Row r = (Row) itr.next();
            // The server name is passed through AlertUtil before it is shown. The tool name and
            // display key come from the center row, while the server and status come from the
            // configuration row.
            String serverName = AlertUtil.getIncidentServerName((String) r.get(SERVER_NAME));
            returnObject.put("INCIDENT_SELECTED", (String) toolRow.get(TOOL_NAME));
            returnObject.put("SELECTED_SERVER", serverName);
            // CONNECTION_STATUS is unboxed directly, so a null in that column throws
            // NullPointerException here instead of giving the failure text.
            if ((Boolean) r.get(CONNECTION_STATUS)) {
                returnObject.put("SERVER_STATUS", rb.getString("its.statuscode.displaytext.success"));
            }
            else {
                returnObject.put("SERVER_STATUS", rb.getString("its.statuscode.displaytext.connectionfailed"));
            }
            returnObject.put("SELECTED_LABEL", (String) toolRow.get(DISPLAY_KEY));
        }
        else {
            return 7427;
        }

        responseBuilder.setResponse(returnObject);
        return 0;

    }

    /**
     * INCIDENT_TOOL must be present, because getString throws if it is missing. Scanning stops at
     * the first NOTIFY_ALL row, so ids read before it stay and later ones are skipped. For
     * example, mapping rows 5, 8, notify-all, 12 give SELECTED_PROFILE_LIST [5, 8] and NOTIFY_ALL
     * true.
     */
    public static int getProfileDetails(final JSONObject reqJsonObject, final ResponseBuilder responseBuilder, ADSResourceBundle rb) throws Exception {

        JSONObject response = new JSONObject();
        String selectedTool = reqJsonObject.getString("INCIDENT_TOOL");
        Long toolID = getProductIDForTool(selectedTool);

        JSONArray resultArray = getAllProfiles(rb);

        JSONArray selectedArray = new JSONArray();

        DataObject doo = getNotifIncidentMappingData(toolID);
        Iterator<?> it = doo.getRows("ITSIncidentToProfileMapping");
        Row r = null;
        while (it.hasNext()) {
            r = (Row) it.next();
            if ((Boolean) r.get("NOTIFY_ALL")) {
                response.put("NOTIFY_ALL", true);
                break;
            }
            selectedArray.put((Long) r.get("ALERT_PROFILE_ID"));
        }
        response.put("PROFILE_LIST", resultArray);
        response.put("SELECTED_PROFILE_LIST", selectedArray);
        responseBuilder.setResponse(response);
        return 0;
    }

    /**
     * Builds one JSON object per profile that passes the ALERT_TYPE criteria on the correlation
     * action value, with NOTIF_ID, NOTIF_NAME and SEVERITY_ICON. It returns an empty array when
     * the query finds nothing.
     */
    public static JSONArray getAllProfiles(ADSResourceBundle rb) throws Exception {
        JSONArray resultArray = new JSONArray();
        SelectQuery query = new SelectQueryImpl(Table.getTable("ITSAlertProfileConfigurations"));
        query.addSelectColumn(Column.getColumn("ITSAlertProfileConfigurations", "*"));
        // Exclude correlation action profiles
        String[] nonDefaultAlertTypes = {AlertType.CORRELATIONACTION.getValue()};
        Criteria crit1 = new Criteria(Column.getColumn("ITSAlertProfileConfigurations", "ALERT_TYPE"), nonDefaultAlertTypes, 9);
        query.setCriteria(crit1);
        DataObject obj = DBHandler.getPersistenceObject().get(query);
        if (obj == null || obj.isEmpty()) {
            return resultArray;
        }
        Iterator<?> itr = obj.getRows("ITSAlertProfileConfigurations");
        while (itr.hasNext()) {
            Row r = (Row) itr.next();
            JSONObject tempObject = new JSONObject();
            tempObject.put("NOTIF_ID", r.get("ALERT_PROFILE_ID"));
            Boolean isResolveNeeded = (Boolean) r.get("IS_TRANSLATION_NEEDED");
            String notifName = (String) r.get("ALERT_PROFILE_NAME");
            // When IS_TRANSLATION_NEEDED is true, the stored name is used as a resource key and
            // replaced by its text from rb. A null flag counts as false.
            if (isResolveNeeded != null && isResolveNeeded) {
                notifName = rb.getString(notifName);
            }
            tempObject.put("NOTIF_NAME", notifName);
            // ALERT_SEVERITY is turned into a string and added after a fixed prefix, so a null
            // severity throws here. A severity of 2 gives fw-icn-circle-2.
            tempObject.put("SEVERITY_ICON", getSeverityIcon(r.get("ALERT_SEVERITY").toString()));
            resultArray.put(tempObject);
        }

        return resultArray;
    }

    /**
     * Replaces every mapping row for the selected tool's configuration id. The old rows are
     * fetched and marked deleted, new rows are added to the same DataObject, and one update saves
     * both changes. If the NOTIFY_ALL key is present, whatever its value, a single row with a null
     * profile id is written. Otherwise LIST must exist, each id in it becomes one row, and an
     * empty LIST leaves no mappings.
     */
    public static int saveProfileDetails(final JSONObject reqJsonObject, final ResponseBuilder responseBuilder) throws Exception {

        String selectedTool = reqJsonObject.getString("INCIDENT_TOOL");

        Long productID = getProductIDForTool(selectedTool);

        DataObject doo = DBHandler.getPersistenceObject().get("ITSIncidentToProfileMapping", new Criteria(Column.getColumn("ITSIncidentToProfileMapping", "CONFIG_ID"), productID, 0));
        // A null criteria deletes every fetched row. Because of the fetch criteria above, these
        // are only this configuration's rows.
        doo.deleteRows("ITSIncidentToProfileMapping", (Criteria) null);

        Row row = null;
        if (reqJsonObject.has("NOTIFY_ALL")) {
            row = new Row("ITSIncidentToProfileMapping");
            row.set("CONFIG_ID", productID);
            row.set("ALERT_PROFILE_ID", null);
            row.set("NOTIFY_ALL", true);
            doo.addRow(row);
        } else {
            JSONArray json = reqJsonObject.getJSONArray("LIST");
            for (int i = 0; i < json.length(); i++) {
                row = new Row("ITSIncidentToProfileMapping");
                row.set("CONFIG_ID", productID);
                row.set("ALERT_PROFILE_ID", json.getLong(i));
                doo.addRow(row);
            }
        }

        DBHandler.getPersistenceObject().update(doo);

        return 0;
    }

    private static String getSeverityIcon(String severity) {
        return "fw-icn-circle-" + severity;
    }

    /**
     * The query has inner joins only and no criteria, so each caller sets its own criteria.
     */
    private static SelectQuery getSelectQuery() {
        SelectQuery query = new SelectQueryImpl(Table.getTable(INCIDENT_CENTER));
        query.addSelectColumn(Column.getColumn(INCIDENT_CENTER, "*"));
        query.addSelectColumn(Column.getColumn(INCIDENT_TOOL_DETAILS, "*"));
        query.addSelectColumn(Column.getColumn(INCIDENT_TOOL_CONFIGURATION, "*"));
        query.addJoin(new Join(INCIDENT_CENTER, INCIDENT_TOOL_DETAILS, new String[]{TOOL_ID}, new String[]{TOOL_ID}, Join.INNER_JOIN));
        query.addJoin(new Join(INCIDENT_TOOL_DETAILS, INCIDENT_TOOL_CONFIGURATION, new String[]{TOOL_CONFIG_ID}, new String[]{TOOL_CONFIG_ID}, Join.INNER_JOIN));
        return query;
    }

    /**
     * Returns null when no joined row matches the tool name. If several rows match, the first
     * configuration id is used. That id is the CONFIG_ID stored in mapping rows.
     */
    private static Long getProductIDForTool(String selectedTool) throws Exception {
        Long productID = null;
        
        SelectQuery toolQuery = getSelectQuery();
        toolQuery.setCriteria(new Criteria(Column.getColumn(INCIDENT_CENTER, TOOL_NAME), selectedTool, 0));
        DataObject toolObject = DBHandler.getPersistenceObject().get(toolQuery);
        if (toolObject != null && !toolObject.isEmpty() && toolObject.containsTable(INCIDENT_TOOL_CONFIGURATION)) {
            productID = (Long) toolObject.getFirstValue(INCIDENT_TOOL_CONFIGURATION, TOOL_CONFIG_ID);
        }
        return productID;
    }

    /**
     * The cache under NOTIF_INCIDENT_MAPPING_DATA is checked first. The table is queried only when
     * the cached object is null or empty: filtered by toolID when it is non-null, otherwise across
     * all rows. The result is then cached. A non-empty cached object is returned whatever toolID
     * is passed. Exceptions are logged and not rethrown, and the method returns whatever it held
     * at that point, possibly null.
     */
    public static DataObject getNotifIncidentMappingData(Long toolID) {
        DataObject notifIncidentMappingDO = (DataObject) IncidentManagementUtil.getFromCache("NOTIF_INCIDENT_MAPPING_DATA");
        try {
            if (notifIncidentMappingDO == null || notifIncidentMappingDO.isEmpty()) {
                SelectQuery query = new SelectQueryImpl(Table.getTable("ITSIncidentToProfileMapping"));
                query.addSelectColumn(Column.getColumn("ITSIncidentToProfileMapping", "*"));

                if(toolID != null) {
                    query.setCriteria(new Criteria(Column.getColumn("ITSIncidentToProfileMapping", "CONFIG_ID"), toolID, 0));
                }

                notifIncidentMappingDO = DBHandler.getPersistenceObject().get(query);
                IncidentManagementUtil.saveInCache("NOTIF_INCIDENT_MAPPING_DATA", notifIncidentMappingDO);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while fetching ITSIncidentToProfileMapping data in IncidentDataProvider.getNotificationMappingData method :", e);
        }
        return notifIncidentMappingDO;
    }
}
