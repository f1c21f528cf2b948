/*
 * Fills in ELA behaviour for incident tabs through IncidentTabAdapter. It records activities,
 * deletes incidents with their analysis workbench data, attaches evidence when a rule raises an
 * incident, returns evidence that has not been saved yet, and summarises remediation from evidence
 * workflow results. Storage and lookup work is handed to IncidentTabDataHandler and related
 * helpers. This class decides what to skip, what order to call them in and how errors are logged
 * or turned into status codes. No state is shared beyond the logger.
 */
package com.calvodex.ela.server.incident;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.incident.adapter.IncidentTabAdapter;
import com.calvodex.ads.fw.common.incident.data.formatter.IncidentTabParticipantDataFormatter;
import com.calvodex.ads.fw.common.incident.data.repository.IncidentActivityRepository;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ela.server.incident.data.IncidentTabDataHandler;
import com.calvodex.ela.server.incident.util.IncidentUtil;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.calvodex.itsf.common.incident.workbench.util.AnalysisDataUtil;

import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ELAIncidentTabAdapter implements IncidentTabAdapter
{
    private static final Logger LOGGER;

    /**
     * Returns null when the activity is skipped. The skip test joins UPDATE, the repository's key
     * separator and ACTIVITY, and compares case-insensitively; a null activityName throws
     * NullPointerException. A JSONException from saving becomes status code 7432.
     */
    @Override
    public JSONObject saveActivityData(final Long incidentId, final Long incidentCreationTime, final String activityName, final Long userId, final String oldValue, final String newValue) throws BaseStatusCode {
        JSONObject result = null;
        try {
            // The generic update activity is not stored
            if (!activityName.equalsIgnoreCase(IncidentActivityRepository.IncidentActivities.UPDATE.name() + IncidentActivityRepository.getInstance().getIncidentActivityKeySeparator() + "ACTIVITY")) {
                result = IncidentTabDataHandler.saveActivity(userId, incidentId, activityName, incidentCreationTime, oldValue, newValue);
            }
        }
        catch (JSONException e) {
            ELAIncidentTabAdapter.LOGGER.log(Level.SEVERE, "Exception while saving activity data : ", (Throwable)e);
            throw BaseStatusCode.getBaseStatusCode(7432);
        }
        return result;
    }

    /**
     * Workbench data is removed first. The earliest creation time among the ids is then passed
     * with them to IncidentTabDataHandler.deleteIncidents.
     */
    public void deleteIncidents(final Long[] incidentIds) throws BaseStatusCode {
        AnalysisDataUtil.deleteAllWorkbench(incidentIds);
        final Long incidentCreationTime = IncidentUtil.getEarliestIncidentCreationTime(incidentIds);
        IncidentTabDataHandler.deleteIncidents(incidentIds, incidentCreationTime);
    }

    /**
     * The generic object is cast to JSONObject, so any other type throws ClassCastException, which
     * the catch clauses here do not handle. The log data object is changed in place.
     */
    public <T> void createIncidentFromRule(final Long incidentId, final Long ruleCreatedByUserId, final long incidentCreationTime, final T objectToBeMatchedWithCriteria, final Locale locale) {
        final JSONObject logData = (JSONObject)objectToBeMatchedWithCriteria;
        final Boolean isThresholdIncident = logData.optBoolean("IS_THRESHOLD_INCIDENT", false);
        try {
            // For threshold incidents the alert ids are saved as evidence first, flagged with
            // isEsId. The two marker keys are then removed so they are not stored with the log
            // data saved next. A missing THRESHOLD_ALERTS key throws JSONException, which skips
            // all evidence saving.
            if (isThresholdIncident) {
                final JSONArray idArr = (JSONArray)logData.get("THRESHOLD_ALERTS");
                final JSONObject requestObj = new JSONObject();
                requestObj.put("ID_LIST", (Object)idArr);
                requestObj.put("isEsId", true);
                IncidentTabDataHandler.saveEvidence(ruleCreatedByUserId, incidentId, incidentCreationTime, null, locale, requestObj, null, true);
                logData.remove("IS_THRESHOLD_INCIDENT");
                logData.remove("THRESHOLD_ALERTS");
            }
            IncidentTabDataHandler.saveEvidenceDirectly(ruleCreatedByUserId, incidentId, incidentCreationTime, locale, logData);
            // Auditing sits in its own try, so a failure there is only a warning and neither
            // undoes nor reports the evidence already saved. No audit entry is written if the
            // incident row is not found.
            try {
                final DataObject dataObject = DBHandler.getPersistence(new String[0]).get("ADSIncidents", new Criteria(Column.getColumn("ADSIncidents", "INCIDENT_ID"), (Object)incidentId, 0));
                final Row row = dataObject.getRow("ADSIncidents");
                if (row != null) {
                    final ELATechnicianAuditEntry auditEntry = new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.INCIDENT, ELATechnicianAuditEntry.AuditActions.ADD, "AUDIT_CREATE_INCIDENT", (String)row.get("INCIDENT_NAME"), "ads.technician_audit.success.incident_created_from_rule");
                    auditEntry.setUserId(ruleCreatedByUserId);
                    auditEntry.setUserName(UserHandler.getUserDisplayName((long)ruleCreatedByUserId));
                    auditEntry.commitEntry();
                }
            }
            catch (Exception e) {
                ELAIncidentTabAdapter.LOGGER.log(Level.WARNING, "Exception while auditing create incident from rule", e);
            }
        }
        catch (JSONException | BaseStatusCode e2) {
            ELAIncidentTabAdapter.LOGGER.log(Level.SEVERE, "Exception while creating incident from rule : ", (Throwable)e2);
        }
    }

    /**
     * A JSONException is logged and the response is returned anyway, possibly without EVIDENCE or
     * without participant formatting.
     */
    public JSONObject getUnsavedIncidentTabData(final Long userId, final JSONObject requestJson, final TimeZone timeZone, final Locale locale) throws DataAccessException, BaseStatusCode {
        final JSONObject responseJson = new JSONObject();
        try {
            final JSONArray getUnsavedEvidenceData = IncidentTabDataHandler.getUnsavedEvidenceData(requestJson);
            responseJson.put("EVIDENCE", (Object)getUnsavedEvidenceData);
            IncidentTabParticipantDataFormatter.getInstance().formatParticipantData(userId, locale, "EVIDENCE", responseJson);
        }
        catch (JSONException e) {
            ELAIncidentTabAdapter.LOGGER.log(Level.SEVERE, "Exception while getting unsaved data : ", (Throwable)e);
        }
        return responseJson;
    }

    /**
     * Starts from no action taken with no icon, then walks the evidence in order. Status 2 sets
     * the success text and icon but keeps scanning, and status 3 sets failed and stops. Any other
     * status, or evidence lacking an EXECUTION_ID object, is skipped. Example: statuses 2 then 3
     * give failed, while 2 then 1 give success. The same incidentTabData object is changed and
     * returned.
     */
    @Override
    public JSONObject getRemediationData(final JSONObject incidentTabData, final Locale locale) {
        try {
            final ADSResourceBundle rb = I18N.getInstance().getBundle(locale);
            final JSONArray evidenceData = incidentTabData.optJSONArray("EVIDENCE");
            final JSONObject remediationData = new JSONObject();
            remediationData.put("TEXT", (Object)rb.getString("ads.common.text.no_action_taken"));
            remediationData.put("ICON", false);
            if (evidenceData != null) {
                for (int i = 0; i < evidenceData.length(); ++i) {
                    // An element that is not a JSON object throws here, and the catch then returns
                    // the input without REMEDIATION_DATA.
                    final JSONObject evidence = evidenceData.getJSONObject(i);
                    final JSONObject workflowData = evidence.optJSONObject("EXECUTION_ID");
                    if (workflowData != null) {
                        if (workflowData.optInt("STATUS_CODE", 0) == 2) {
                            remediationData.put("TEXT", (Object)rb.getString("ads.common.text.success"));
                            remediationData.put("ICON", (Object)"fw-inline-icon fw-icn-thumb fw-mt-m6");
                        }
                        else {
                            if (workflowData.optInt("STATUS_CODE", 0) != 3) {
                                continue;
                            }
                            // A failed workflow decides the result
                            remediationData.put("TEXT", (Object)rb.getString("ads.common.text.failed"));
                            remediationData.put("ICON", false);
                            break;
                        }
                    }
                }
            }
            incidentTabData.put("REMEDIATION_DATA", (Object)remediationData);
        }
        catch (Exception e) {
            ELAIncidentTabAdapter.LOGGER.log(Level.SEVERE, "Exception while getting remediation data : ", (Throwable)e);
        }
        return incidentTabData;
    }

    static {
        LOGGER = Logger.getLogger(ELAIncidentTabAdapter.class.getName());
    }
}
