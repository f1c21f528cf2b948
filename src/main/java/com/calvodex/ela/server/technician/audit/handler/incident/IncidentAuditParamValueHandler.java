/*
 * Produces audit change-log entries for an edit to one incident field. getOldValues and
 * getNewValues both go through loadIncidentData. A request carrying TAB_NAME yields a single
 * UPDATED entry for that tab; otherwise the stored value of the field named by KEY is read once
 * per instance into oldDetails and compared with the request's VALUE. A differing value becomes
 * one entry through fillResultArray, which maps severity and status IDs to names from lookups
 * cached statically across instances, and the static helpers resolve incident names for the audit
 * resource name.
 */
package com.calvodex.ela.server.technician.audit.handler.incident;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.incident.util.IncidentDBUtil;
import com.calvodex.ads.fw.common.technicianaudit.adapter.InstanceAuditParamValueHandlerInterface;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ela.server.technician.audit.util.ELATechnicianAuditUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class IncidentAuditParamValueHandler implements InstanceAuditParamValueHandlerInterface {
    private static final Logger LOGGER = Logger.getLogger(IncidentAuditParamValueHandler.class.getName());

    /**
     * Status and severity lookups keyed by ID in string form, shared by all instances and reloaded
     * while either is null.
     */
    private static JSONObject incidentStatusObj;
    private static JSONObject incidentSeverityObj;

    /**
     * Once set, later calls reuse oldDetails, so only the KEY of the first loading request is
     * captured.
     */
    private boolean isDataLoaded = Boolean.FALSE;

    //Old incident values keyed by the changed field
    private JSONObject oldDetails = new JSONObject();

    public Object getNewValues(Object requestObj) throws DataAccessException {
        return loadIncidentData(requestObj, Boolean.FALSE);
    }

    public Object getOldValues(Object requestObj) throws DataAccessException {
        return loadIncidentData(requestObj, Boolean.TRUE);
    }

    private Object loadIncidentData(Object requestObj, Boolean isOldValue) throws DataAccessException {
        JSONObject request = (JSONObject) requestObj;
        JSONArray resultArr = new JSONArray();
        // KEY defaults to VALUE, which matches no case in loadInstanceData, so oldDetails stays
        // empty and optString then yields an empty string.
        String key = request.optString("KEY", "VALUE");

        if (request.has("TAB_NAME")) {
            // Only the first tab name is used; an empty array gives an empty name.
            String tabName = request.getJSONArray("TAB_NAME").optString(0);
            resultArr.put(ELATechnicianAuditUtil.getChangeLogAuditObject(tabName, "UPDATED", true));
        } else {
            //Instance data is loaded only for requests without TAB_NAME
            if (!isDataLoaded) {
                loadInstanceData(request);
            }

            String value = request.optString("VALUE");

            // A value that looks like JSON is unwrapped to its SERVER_VALUE, so
            // {"SERVER_VALUE":"3"} becomes 3, and without that key the raw text is kept; text that
            // starts with { but does not parse makes the constructor throw.
            if (value.startsWith("{")) {
                JSONObject temp = new JSONObject(value);
                value = temp.optString("SERVER_VALUE", value);
            }
            // The comparison is on strings, so a stored SEVERITY_ID of 2 against a VALUE of 2 adds
            // no entry.
            if (!value.equals(oldDetails.optString(key))) {
                if (isOldValue) {
                    fillResultArray(resultArr, key, oldDetails.optString(key));
                } else {
                    fillResultArray(resultArr, key, value);
                }
            }
        }
        // Returns the array itself, not a string, or null when the value is unchanged.
        return resultArr.isEmpty() ? null : resultArr;
    }

    public void loadInstanceData(JSONObject request) throws DataAccessException {
        // A missing INCIDENT_ID becomes -1 and is still queried.
        Long incidentId = request.optLong("INCIDENT_ID", -1L);
        Criteria criteria = new Criteria(Column.getColumn("ADSIncidents", "INCIDENT_ID"), incidentId, 0);

        DataObject dataObject = CommonUtil.getPersistence().get(IncidentDBUtil.getIncidentSelectQuery(null, criteria));
        if (dataObject != null && !dataObject.isEmpty()) {
            Row incidentDetailsRow = dataObject.getFirstRow("ADSIncidents");
            Object value = null;
            String key = request.optString("KEY", "VALUE");
            // Missing text and date fields are stored as "-" and a missing assignee as "-1"; a
            // missing severity or status puts null, which org.json treats as removing the key, so
            // it later compares as an empty string; other keys leave oldDetails untouched.
            switch (key) {
                case "INCIDENT_NAME":
                case "INCIDENT_DESCRIPTION":
                case "DUE_DATE":
                    value = incidentDetailsRow.get(key);
                    oldDetails.put(key, (value != null) ? value.toString() : "-");
                    break;
                case "SEVERITY":
                    value = incidentDetailsRow.get("SEVERITY_ID");
                    oldDetails.put(key, (value != null) ? value.toString() : null);
                    break;
                case "STATUS":
                    value = incidentDetailsRow.get("STATUS_ID");
                    oldDetails.put(key, (value != null) ? value.toString() : null);
                    break;
                case "ASSIGNEE":
                    Row incidentUserMappingRow = null;
                    // When several assignee mappings exist, only the first row is read.
                    if (dataObject.containsTable("ADSIncidentVsUser")) {
                        incidentUserMappingRow = dataObject.getFirstRow("ADSIncidentVsUser");
                        value = incidentUserMappingRow.get("ASSIGN_TO");
                    }
                    oldDetails.put(key, (value != null) ? value.toString() : "-1");
                    break;
                default:
                    break;
            }
        }
        // Runs even when no incident row was found, so the lookups are filled before
        // fillResultArray needs them.
        if ((incidentSeverityObj == null) || (incidentStatusObj == null)) {
            loadIncidentStatusAndSeverityObjects();
        }
        isDataLoaded = Boolean.TRUE;
    }

    private void loadIncidentStatusAndSeverityObjects() {
        try {
            incidentSeverityObj = IncidentDBUtil.getSeverityObj(null);
            incidentStatusObj = IncidentDBUtil.getStatusObj(null);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting incident status or severity objects");
        }
    }

    private void fillResultArray(JSONArray resultArr, String key, String value) {
        String transformer = null;
        Boolean isTranslationNeeded = false;

        // Severity and status IDs are swapped for their names and flagged for translation; due
        // date and assignee pass through with a transformer name for the audit layer, and any
        // other key passes through unchanged.
        switch (key) {
            case "SEVERITY":
                value = incidentSeverityObj.getString(value);
                isTranslationNeeded = true;
                break;
            case "STATUS":
                value = incidentStatusObj.getString(value);
                isTranslationNeeded = true;
                break;
            case "DUE_DATE":
                transformer = "DUE_DATE";
                break;
            case "ASSIGNEE":
                transformer = "USER_NAME";
                break;
        }
        resultArr.put(ELATechnicianAuditUtil.getChangeLogAuditObject(key, value, isTranslationNeeded, transformer));
    }

    public static Object getUpdateIncidentName(Object requestObj) {
        JSONObject requestJSON = (JSONObject) requestObj;

        String key = requestJSON.optString("KEY");
        String incidentName;
        // A rename takes the new name from VALUE; any other edit reads the current name by ID.
        if ("INCIDENT_NAME".equalsIgnoreCase(key)) {
            incidentName = requestJSON.optString("VALUE");
        } else {
            incidentName = IncidentDBUtil.getIncidentNames(new Long[]{requestJSON.optLong("INCIDENT_ID", -1L)}).getString(0);
        }
        return incidentName;
    }

    public static Object getIncidentNameForResourceName(Object incidentIds) {
        JSONArray incidentIdArr = new JSONArray();
        // Accepts one ID or a JSONArray of IDs; the names are joined with commas, so A and B give
        // A,B once the trailing comma is cut.
        if (incidentIds instanceof JSONArray) {
            incidentIdArr = (JSONArray) incidentIds;
        } else {
            incidentIdArr.put(incidentIds);
        }

        StringBuilder incidentName = new StringBuilder();
        IncidentDBUtil.getIncidentNames(incidentIdArr.toList().toArray()).forEach(value -> incidentName.append(value).append(","));
        return incidentName.substring(0, incidentName.length() - 1);
    }
}
