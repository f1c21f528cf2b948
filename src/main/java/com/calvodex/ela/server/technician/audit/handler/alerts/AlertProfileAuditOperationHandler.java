/*
 * Records what changed when an alert profile is updated, as paired old and new change-log arrays
 * for the technician audit. Before the update, handlePreOperation reads the stored profile for the
 * notifid in the request's "request" parameter and keeps that snapshot in auditJSON. After the
 * update, handlePostOperation reads the profile again, compares it field by field and appends one
 * entry to each array for each change. Both hooks act only for the AUDIT_UPDATE_ALERT_PROFILE
 * operation, and the post hook needs the pre hook to have run first on the same auditJSON. The
 * results go into additionalParams as oldvalue and newvalue only when something changed.
 */
package com.calvodex.ela.server.technician.audit.handler.alerts;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.technicianaudit.adapter.OperationAdapter;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ela.server.technician.audit.util.ELATechnicianAuditUtil;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlertProfileAuditOperationHandler implements OperationAdapter {
    private static final Logger LOGGER = Logger.getLogger(AlertProfileAuditOperationHandler.class.getName());
    /**
     * Same value as the occurrence count that handlePostOperation reads as "threshold disabled".
     */
    public static final int DEFAULT_THRESHOLD_COUNT = 1;

    @Override
    public void handlePreOperation(HttpServletRequest request, HttpServletResponse response,
                                   JSONObject auditJSON, JSONObject additionalParams) {

        if ("AUDIT_UPDATE_ALERT_PROFILE".equals(auditJSON.getString("OPERATION_NAME"))) {
            // The snapshot must be taken before the update is saved; otherwise the post hook would
            // compare the new state with itself and log nothing.
            auditJSON.put("OLD_ALERT_DETAILS", getAlertProfileUpdateDetails(request));
        }
    }

    @Override
    public void handlePostOperation(HttpServletRequest request, HttpServletResponse response,
                                    JSONObject auditJSON, JSONObject additionalParams) {

        if ("AUDIT_UPDATE_ALERT_PROFILE".equals(auditJSON.getString("OPERATION_NAME"))) {
            // Null when the pre hook did not store a snapshot. In that case both arrays stay empty
            // and no change log is added.
            JSONObject oldUpdateDetails = auditJSON.optJSONObject("OLD_ALERT_DETAILS");
            JSONArray oldValue = new JSONArray();
            JSONArray newValue = new JSONArray();
            if (oldUpdateDetails != null) {
                JSONObject newUpdateDetails = getAlertProfileUpdateDetails(request);
                // The request parameter is parsed again because the new threshold on/off state is
                // taken from the submitted isThreshold flag, not from the stored row.
                JSONObject reqJsonObj = new JSONObject(request.getParameter("request"));

                // Check for if threshold is enabled or disabled
                boolean oldThresholdConfigureStatus = oldUpdateDetails.optLong("NOOFOCCURRENCE", 1L) != 1L;
                // The old state is derived from the stored count: a count of 1, or a missing
                // count, reads as disabled. The new state comes from the request, so the two can
                // differ even when the stored counts match.
                boolean newThresholdConfigureStatus = reqJsonObj.getJSONObject("ALERTDETAILS").optBoolean("isThreshold");

                if (oldThresholdConfigureStatus != newThresholdConfigureStatus) {
                    oldValue.put(ELATechnicianAuditUtil.getChangeLogAuditObject("AddAlert.Threshold", oldThresholdConfigureStatus ? "Enabled" : "Disabled", true));
                    newValue.put(ELATechnicianAuditUtil.getChangeLogAuditObject("AddAlert.Threshold", newThresholdConfigureStatus ? "Enabled" : "Disabled", true));

                }

                // Count and interval changes are logged only when the threshold ends up enabled.
                // Turning it off logs just the Enabled/Disabled entry above.
                if (newThresholdConfigureStatus) {
                    // Check threshold count changes
                    String oldThresholdCount = oldUpdateDetails.optString("NOOFOCCURRENCE");
                    String newThresholdCount = newUpdateDetails.optString("NOOFOCCURRENCE");
                    if (!oldThresholdCount.equals(newThresholdCount)) {
                        //Threshold type has been changed
                        if (Integer.parseInt(newThresholdCount) == -2) { //Threshold has been set to smart
                            oldValue.put(ELATechnicianAuditUtil.getChangeLogAuditObject("THRESHOLD_TYPE", "MANUAL_THRESHOLD", true));
                            newValue.put(ELATechnicianAuditUtil.getChangeLogAuditObject("THRESHOLD_TYPE", "SMART_THRESHOLD", true));
                        } else if (Integer.parseInt(oldThresholdCount) == -2) { //Threshold has been set manual
                            oldValue.put(ELATechnicianAuditUtil.getChangeLogAuditObject("THRESHOLD_TYPE", "SMART_THRESHOLD", true));
                            newValue.put(ELATechnicianAuditUtil.getChangeLogAuditObject("THRESHOLD_TYPE", "MANUAL_THRESHOLD", true));

                            oldValue.put(ELATechnicianAuditUtil.getChangeLogAuditObject("THRESHOLD_COUNT", "-"));
                            newValue.put(ELATechnicianAuditUtil.getChangeLogAuditObject("THRESHOLD_COUNT", newThresholdCount));
                        } else {
                            // Manual to manual: when the threshold was previously disabled, the
                            // old count is shown as "-" rather than the stored placeholder value.
                            oldValue.put(ELATechnicianAuditUtil.getChangeLogAuditObject("THRESHOLD_COUNT", oldThresholdConfigureStatus ? oldThresholdCount : "-"));
                            newValue.put(ELATechnicianAuditUtil.getChangeLogAuditObject("THRESHOLD_COUNT", newThresholdCount));
                        }
                    }

                    // Check interval changes
                    String oldInterval = oldUpdateDetails.optString("NOTIFINTERVAL");
                    String newInterval = newUpdateDetails.optString("NOTIFINTERVAL");
                    if (!oldInterval.equals(newInterval)) {
                        // Both intervals are divided by 60 before logging, so a stored 300 is
                        // logged as 5. A threshold that was disabled shows "-" as the old value.
                        oldValue.put(ELATechnicianAuditUtil.getChangeLogAuditObject("THRESHOLD_INTERVAL", oldThresholdConfigureStatus ? Integer.parseInt(oldInterval) / 60 : "-"));
                        newValue.put(ELATechnicianAuditUtil.getChangeLogAuditObject("THRESHOLD_INTERVAL", Integer.parseInt(newInterval) / 60));
                    }
                }

                // Check & update SMS_NUMBERS
                checkAndUpdate("SMSID", oldUpdateDetails, newUpdateDetails, oldValue, newValue, "SMS_NUMBERS", null);

                // Check & update SEVERITY
                checkAndUpdate("SEVERITY", oldUpdateDetails, newUpdateDetails, oldValue, newValue, null, "SEVERITY");

                // Check & update MAILID, MAIL_SUBJECT, MAIL_DESCRIPTION, SMS_DESCRIPTION, WORKFLOW_NAME
                checkAndUpdate(new String[]{"MAILID", "MAIL_SUBJECT", "MAIL_DESCRIPTION", "SMS_DESCRIPTION", "WORKFLOW_NAME"}, oldUpdateDetails, newUpdateDetails, oldValue, newValue);

                // Check STATUS
                String oldStatus = oldUpdateDetails.optString("STATUS");
                String newStatus = newUpdateDetails.optString("STATUS");
                if (!oldStatus.equals(newStatus)) {
                    // A STATUS of "0" is shown as Disabled; any other value, including a missing
                    // one (""), is shown as Enabled.
                    oldValue.put(ELATechnicianAuditUtil.getChangeLogAuditObject("STATUS", "0".equals(oldStatus) ? "Disabled" : "Enabled", "STATUS"));
                    newValue.put(ELATechnicianAuditUtil.getChangeLogAuditObject("STATUS", "0".equals(newStatus) ? "Disabled" : "Enabled", "STATUS"));
                }

                // Check FORMAT_MESSAGE
                String oldFormatMessage = oldUpdateDetails.optString("FORMAT_MESSAGE", "%SOURCE% : %MESSAGE%");
                // The default applies when the profile has no AlertProfileAdditionalOptions row. A
                // missing row therefore compares equal to a profile set explicitly to the default
                // format.
                String newFormatMessage = newUpdateDetails.optString("FORMAT_MESSAGE", "%SOURCE% : %MESSAGE%");
                if (!oldFormatMessage.equals(newFormatMessage)) {
                    oldValue.put(ELATechnicianAuditUtil.getChangeLogAuditObject("FORMAT_MESSAGE", oldFormatMessage));
                    newValue.put(ELATechnicianAuditUtil.getChangeLogAuditObject("FORMAT_MESSAGE", newFormatMessage));
                }

                // Check JSONAlertCrit
                JSONObject oldCriteria = getAlertCriteria(oldUpdateDetails);
                JSONObject newCriteria = getAlertCriteria(newUpdateDetails);
                // Only an "UPDATED" marker is logged for criteria, not the criteria themselves.
                // The old and new entries are identical and just flag that a change happened.
                if (!JSONUtil.compareJSONObjects(oldCriteria, newCriteria)) {
                    oldValue.put(ELATechnicianAuditUtil.getChangeLogAuditObject("CRITERIA", "UPDATED", true));
                    newValue.put(ELATechnicianAuditUtil.getChangeLogAuditObject("CRITERIA", "UPDATED", true));
                }


                // Check Hosts
                if (isDetailsUpdated(oldUpdateDetails.optJSONArray("HOSTS"), newUpdateDetails.optJSONArray("HOSTS"))) {
                    // Host and host-group lists are compared as sets of IDs, so a reordered list
                    // does not count as a change.
                    oldValue.put(ELATechnicianAuditUtil.getChangeLogAuditObject("DEVICE_LIST", "UPDATED", true));
                    newValue.put(ELATechnicianAuditUtil.getChangeLogAuditObject("DEVICE_LIST", "UPDATED", true));
                }

                // Check HostGroup
                if (isDetailsUpdated(oldUpdateDetails.optJSONArray("HOSTGROUP"), newUpdateDetails.optJSONArray("HOSTGROUP"))) {
                    oldValue.put(ELATechnicianAuditUtil.getChangeLogAuditObject("DEVICE_GROUP_LIST", "UPDATED", true));
                    newValue.put(ELATechnicianAuditUtil.getChangeLogAuditObject("DEVICE_GROUP_LIST", "UPDATED", true));
                }


                String oldMailContent = oldUpdateDetails.optString("MAIL_CONTENT");
                String newMailContent = newUpdateDetails.optString("MAIL_CONTENT");
                // Mail content differences are flagged with a marker only, keeping large bodies
                // out of the log. Absent on both sides (no NotfnConfiguration row) reads as "" and
                // compares equal.
                if (!oldMailContent.equals(newMailContent)) {
                    oldValue.put(ELATechnicianAuditUtil.getChangeLogAuditObject("MAIL_CONTENT", "UPDATED", true));
                    newValue.put(ELATechnicianAuditUtil.getChangeLogAuditObject("MAIL_CONTENT", "UPDATED", true));
                }

                // Check Trigger Time
                int oldTriggerTime = oldUpdateDetails.optInt("TRIGGERTIME");
                int newTriggerTime = newUpdateDetails.optInt("TRIGGERTIME");
                // A missing TRIGGERTIME reads as 0, which getTriggerTimeNames maps to the "None"
                // label.
                if (oldTriggerTime != newTriggerTime) {
                    oldValue.put(ELATechnicianAuditUtil.getChangeLogAuditObject("ALERT_TIME_RANGE", getTriggerTimeNames(oldTriggerTime), true));
                    newValue.put(ELATechnicianAuditUtil.getChangeLogAuditObject("ALERT_TIME_RANGE", getTriggerTimeNames(newTriggerTime), true));
                }

                // Check Custom Trigger Details
                String oldTriggerDetails = oldUpdateDetails.optString("CustomTriggerStartEnd", "");
                String newTriggerDetails = newUpdateDetails.optString("CustomTriggerStartEnd", "");
                // The custom start/end text is compared as an opaque string, and any difference is
                // logged as a marker.
                if (!oldTriggerDetails.equals(newTriggerDetails) && !(oldTriggerDetails.isEmpty() && newTriggerDetails.isEmpty())) {
                    oldValue.put(ELATechnicianAuditUtil.getChangeLogAuditObject("ALERT_TRIGGER_TIME", "UPDATED", true));
                    newValue.put(ELATechnicianAuditUtil.getChangeLogAuditObject("ALERT_TRIGGER_TIME", "UPDATED", true));
                }

                // JSONNotifTimer
                JSONObject oldNotifTimeJson = new JSONObject(oldUpdateDetails.optString("JSONNotifTimer"));
                JSONObject newNotifTimeJson = new JSONObject(newUpdateDetails.optString("JSONNotifTimer"));
                // The profiletime entry is removed from both sides before comparing, so a
                // difference in that entry alone never counts as a change.
                oldNotifTimeJson.remove("profiletime");
                newNotifTimeJson.remove("profiletime");
                if (!oldNotifTimeJson.toString().equals(newNotifTimeJson.toString())) {
                    oldValue.put(ELATechnicianAuditUtil.getChangeLogAuditObject("NOTIFICATION_TRIGGER_TIME", "UPDATED", true));
                    newValue.put(ELATechnicianAuditUtil.getChangeLogAuditObject("NOTIFICATION_TRIGGER_TIME", "UPDATED", true));
                }
            }
            // Reached also when there was no snapshot. Both arrays are then empty, and
            // additionalParams stays untouched.
            if (!oldValue.isEmpty() || !newValue.isEmpty()) {
                additionalParams.put("oldvalue", oldValue);
                additionalParams.put("newvalue", newValue);
            }
        }
    }

    /**
     * Returns the combined JSON object of the JSONAlertCrit and JSONAlertCritCustom.
     *
     * @param alertData the alert profile details
     * @return the JSON alert criteria, an empty JSON if the keys are not present
     */
    private JSONObject getAlertCriteria(JSONObject alertData) {
        // The keys are read as strings. The fallback covers a missing key, and the checks below
        // also cover a key that is present but holds an empty string. Either way, parsing gets
        // valid JSON.
        String jsonAlertCriteria = alertData.optString("JSONAlertCrit", "{}");
        String jsonAlertCriteriaCustom = alertData.optString("JSONAlertCritCustom", "{}");

        if (jsonAlertCriteria.isEmpty()) {
            jsonAlertCriteria = "{}";
        }

        if (jsonAlertCriteriaCustom.isEmpty()) {
            jsonAlertCriteriaCustom = "{}";
        }

        // The custom criteria object is merged into the base criteria object, so one comparison
        // covers both.
        return JSONUtil.mergeJSON(new JSONObject(jsonAlertCriteria), new JSONObject(jsonAlertCriteriaCustom), true);
    }

    /**
     * Maps the stored trigger-time code to a resource key: 1, 2 and 3 have labels, and every other
     * value, including 0, maps to "None".
     */
    private String getTriggerTimeNames(int value) {
        switch (value) {
            case 1:
                return "AddAlert.WorkingHours";
            case 2:
                return "AddAlert.NonWorkingHours";
            case 3:
                return "AddAlert.CustomTimeFrame";
            default:
                return "AddAlert.None";
        }
    }


    private boolean isDetailsUpdated(JSONArray oldData, JSONArray newData) {
        boolean isUpdated;
        // A length difference alone means the lists changed.
        if (oldData.length() != newData.length()) {
            isUpdated = Boolean.TRUE;
        } else {
            List<Object> dataList = oldData.toList();
            // With equal lengths, every old element that also occurs in the new list is removed;
            // anything left means an old ID is no longer present. Example: old [4,7] and new [7,4]
            // leave nothing, so the result is not updated.
            dataList.removeAll(newData.toList());
            isUpdated = !dataList.isEmpty();
        }
        return isUpdated;
    }

    /**
     * Runs the single-key comparison for each key, using the key itself as the log label, with no
     * transformer.
     */
    private void checkAndUpdate(String[] keys, JSONObject oldUpdateDetails, JSONObject newUpdateDetails, JSONArray oldValueJson, JSONArray newValueJson) {
        for (String key : keys) {
            checkAndUpdate(key, oldUpdateDetails, newUpdateDetails, oldValueJson, newValueJson, null, null);
        }
    }

    private void checkAndUpdate(String key, JSONObject oldUpdateDetails, JSONObject newUpdateDetails, JSONArray oldValueJson, JSONArray newValueJson, String indexKey, String transformer) {
        // optString turns a missing key into "", so a field absent on both sides compares equal
        // and logs nothing.
        Object oldValue = oldUpdateDetails.optString(key), newValue = newUpdateDetails.optString(key);
        Boolean isTranslationNeeded = Boolean.FALSE;
        if (indexKey == null) {
            indexKey = key;
        }
        if (!oldValue.equals(newValue)) {
            switch (key) {
                case "SMS_DESCRIPTION":
                    // SMS descriptions are split on commas into JSON arrays before logging, so
                    // "a,b" becomes ["a","b"]. The case then falls through to set the translation
                    // flag.
                    oldValue = new JSONArray(oldValue.toString().split(","));
                    newValue = new JSONArray(newValue.toString().split(","));
                    // falls through
                case "WORKFLOW_NAME":
                    isTranslationNeeded = Boolean.TRUE;
                    break;
            }
            // indexKey is the label written to the log, which lets a stored key such as SMSID
            // appear as SMS_NUMBERS. The transformer is passed through unchanged (for example
            // "SEVERITY").
            oldValueJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject(indexKey, oldValue, isTranslationNeeded, transformer));
            newValueJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject(indexKey, newValue, isTranslationNeeded, transformer));
        }
    }

    private JSONObject getAlertProfileUpdateDetails(HttpServletRequest request) {
        JSONObject resultJson = new JSONObject();
        // The profile ID is the notifid string inside the request's ALERTDETAILS object. A value
        // that does not parse as a long throws out of this method.
        Long alertProfileId = Long.parseLong(new JSONObject(request.getParameter("request")).getJSONObject("ALERTDETAILS").getString("notifid"));
        String[] notifId = {"NOTIFID"};

        // Criteria comparator 0: EQUAL, join type 1: LEFT JOIN
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("NotificationType")); //No I18N
        // Every join below is a left join from NotificationType, so optional tables that have no
        // rows for the profile do not drop the main row.
        selectQuery.setCriteria(new Criteria(Column.getColumn("NotificationType", "NOTIFID"), alertProfileId, 0)); //No I18N
        selectQuery.addJoin(new Join("NotificationType", "HostNotification", notifId, notifId, 1)); //No I18N
        selectQuery.addJoin(new Join("NotificationType", "HostGroupNotification", notifId, notifId, 1)); //No I18N
        selectQuery.addJoin(new Join("NotificationType", "AlertProfileAdditionalOptions", notifId, notifId, 1)); //No I18N
        // Criteria expressions are linked by matching the profile's NOTIFID to CRIT_ID, then
        // reached through EXP_ID in LAExpression.
        selectQuery.addJoin(new Join("NotificationType", "LACriteria2Expressions", notifId, new String[]{"CRIT_ID"}, 1)); //No I18N
        selectQuery.addJoin(new Join("LACriteria2Expressions", "LAExpression", new String[]{"EXP_ID"}, new String[]{"EXP_ID"}, 1)); //No I18N
        selectQuery.addJoin(new Join("NotificationType", "NotfnConfiguration", notifId, notifId, 1)); //No I18N
        selectQuery.addJoin(new Join("NotificationType", "NotfnConfigurationSms", notifId, notifId, 1)); //No I18N
        selectQuery.addJoin(new Join("NotificationType", "ELAIncidentWFDetails", notifId, notifId, 1)); //No I18N
        selectQuery.addJoin(new Join("ELAIncidentWFDetails", "ADSIMDataTemplate", new String[]{"IM_WF_TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, 1)); //No I18N
        selectQuery.addSelectColumn(Column.getColumn(null, "*")); //No I18N
        try {
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

            if (dataObject != null && !dataObject.isEmpty()) {
                // NotificationType //No I18N
                Row alertProfileRow = dataObject.getRow("NotificationType"); //No I18N
                // The stored CRITICALITY is kept under the SEVERITY key, which is the key
                // checkAndUpdate compares with the SEVERITY transformer.
                resultJson.put("SEVERITY", alertProfileRow.get("CRITICALITY").toString());
                resultJson.put("STATUS", alertProfileRow.get("STATUS").toString());

                //Threshold count & interval
                resultJson.put("NOOFOCCURRENCE", alertProfileRow.get("NOOFOCCURRENCE").toString());
                resultJson.put("NOTIFINTERVAL", alertProfileRow.get("NOTIFINTERVAL").toString());
                // TRIGGERTIME is kept as the raw column value, unlike the string-converted fields
                // above; the post hook reads it with optInt.
                resultJson.put("TRIGGERTIME", alertProfileRow.get("TRIGGERTIME"));


                //HostNotification //No I18N
                Iterator hostRows = dataObject.getRows("HostNotification"); //No I18N
                JSONArray hosts = new JSONArray();
                // The iterator is null-checked, so a profile with no host rows yields an empty
                // array rather than a missing key.
                while (hostRows != null && hostRows.hasNext()) {
                    Row hostRow = (Row) hostRows.next();
                    hosts.put(hostRow.get("HOSTID"));
                }
                resultJson.put("HOSTS", hosts);


                //HostGroupNotification
                Iterator hostGroupRows = dataObject.getRows("HostGroupNotification"); //No I18N
                JSONArray hostGroups = new JSONArray();
                while (hostGroupRows != null && hostGroupRows.hasNext()) {
                    Row hostGroupRow = (Row) hostGroupRows.next();
                    hostGroups.put(hostGroupRow.get("GROUPID"));
                }
                resultJson.put("HOSTGROUP", hostGroups);


                //AlertProfileAdditionalOptions
                Row formatMessageRow = dataObject.getRow("AlertProfileAdditionalOptions"); //No I18N
                if (formatMessageRow != null) {
                    resultJson.put("FORMAT_MESSAGE", formatMessageRow.get("FORMAT_MESSAGE")); //No I18N
                }
                // LAExpression //No I18N
                Iterator criteriaRows = dataObject.getRows("LAExpression"); //No I18N
                while (criteriaRows != null && criteriaRows.hasNext()) {
                    Row criteriaRow = (Row) criteriaRows.next();
                    // Each expression row becomes a key/value pair named by its COLUMN_NAME, and a
                    // later row with the same name overwrites an earlier one. The JSONAlertCrit,
                    // JSONAlertCritCustom, CustomTriggerStartEnd and JSONNotifTimer keys read by
                    // the post hook are set nowhere else in this method.
                    resultJson.put(criteriaRow.get("COLUMN_NAME").toString(), criteriaRow.get("VALUE").toString());
                }


                // NotfnConfiguration (Email) //No I18N
                Row mailNotificationRow = dataObject.getRow("NotfnConfiguration"); //No I18N
                // Mail and SMS fields are present only when their configuration rows exist;
                // otherwise the comparison reads them as "".
                if (mailNotificationRow != null) {
                    resultJson.put("MAILID", mailNotificationRow.get("MAILID").toString());
                    resultJson.put("MAIL_SUBJECT", mailNotificationRow.get("MAIL_SUBJECT").toString());
                    resultJson.put("MAIL_DESCRIPTION", mailNotificationRow.get("MAIL_DESCRIPTION").toString());
                    resultJson.put("MAIL_CONTENT", mailNotificationRow.get("MAIL_CONTENT").toString());
                }

                // NotfnConfigurationSms
                Row smsNotificationRow = dataObject.getRow("NotfnConfigurationSms"); //No I18N
                if (smsNotificationRow != null) {
                    resultJson.put("SMSID", smsNotificationRow.get("SMSID").toString());
                    resultJson.put("SMS_DESCRIPTION", smsNotificationRow.get("SMS_DESCRIPTION").toString());
                }


                //ADSIMDataTemplate // No I18N
                Row workflowRow = dataObject.getRow("ADSIMDataTemplate"); //No I18N
                if (workflowRow != null) {
                    // A workflow name is recorded only when the incident workflow row joins to a
                    // template row.
                    resultJson.put("WORKFLOW_NAME", workflowRow.get("TEMPLATE_NAME").toString());
                }

            }
        } catch (DataAccessException e) {
            // A data access failure is logged without its cause. Whatever was added to resultJson
            // before the failure is still returned, and an empty object comes back when nothing
            // was found.
            LOGGER.log(Level.WARNING, "Error occurred while auditing Alert changes");
        }
        return resultJson;
    }

}
