/*
 * Defines the base for incident response actions: tasks that are queued and run as Runnable
 * objects, and are serializable so they can be saved to disk. Each task holds the incident and
 * response ids and the triggering event, stored as a case-insensitive JSON row plus a HashMap
 * copy. The copy is what survives serialization, since the JSON row is transient. run either calls
 * doAction directly or passes the task to ADHandler for impersonation. Static maps shared by all
 * tasks cache severities, rule-variable column names and profile type ids looked up in the
 * database, and parseParams turns a '<'-separated list of variable ids into values from the event
 * row.
 */
package com.calvodex.dsp.framework.component.incidents.response;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.component.incidents.DspIncidentUtilities;
import com.calvodex.dsp.framework.component.incidents.DspIncidentsHandler;
import com.calvodex.dsp.framework.objects.impersonation.Impersonatable;
import com.calvodex.dsp.framework.objects.util.CaselessJSONObject;
import com.calvodex.fap.common.server.ADHandler;
import com.calvodex.fap.common.server.ServerUtil;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * a Runnable to be run when event occurs
 *
 *
 */
public abstract class ResponseProcessTask implements Runnable, Impersonatable, Serializable {

    protected static final Logger LOGGER = Logger.getLogger("com.adventnet");
    /**
     * Subclasses set this from their response settings; the copy constructors carry it over.
     */
    protected boolean isImpersonationNeeded = Boolean.FALSE;
    protected Long responseId = null;
    protected Long incidentProfileId = null;
    protected String incidentProfileName = "";
    /**
     * Caches variable id to event column name for parseParams; it is filled on first lookup and
     * never cleared.
     */
    public static HashMap<Long, String> ruleVariableMap = new HashMap<Long, String>();
    /**
     * Transient, so it is null after deserialization until it is rebuilt from eventRowHashMap.
     */
    protected transient CaselessJSONObject eventRow = null;
    protected HashMap eventRowHashMap = null;

    private Long sourceID = null;
    protected Long moduleId = null;
    private static HashMap<Long, List<HashMap<String, Object>>> profileTypeResponseVariablesMap = new HashMap<Long, List<HashMap<String, Object>>>();
    private static HashMap<Long, Long> incidentIdProfileTypeIdMap = new HashMap<Long, Long>();
    /**
     * Severity id per incident id, filled the first time a task for that incident is built.
     */
    protected static HashMap<Long, Long> severityMap = new HashMap<Long, Long>();

    public ResponseProcessTask(Long response_Id, Row row, Long incidentId) {
        try {
            // A failure here is only logged, leaving eventRow and eventRowHashMap null.
            eventRow = new CaselessJSONObject(row.getAsJSON());
            eventRowHashMap = (HashMap) ServerUtil.jsonToMap(eventRow.getRawObject());

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception:", e);
        }
        this.incidentProfileId = incidentId;
        this.incidentProfileName = DspIncidentsHandler.getInstance().getIncidentName(incidentProfileId);
        this.responseId = response_Id;
        // A failed lookup caches nothing, so the next task for the same incident queries again.
        if (!severityMap.containsKey(incidentId)) {
            Criteria criteria = new Criteria(Column.getColumn("DspIncidentProfiles", "INCIDENT_ID"), incidentId, 0);
            try {
                DataObject dObj = CommonUtil.getPersistence().get("DspIncidentProfiles", criteria);
                Row incidentRow = dObj.getFirstRow("DspIncidentProfiles");
                severityMap.put(incidentId, (Long) incidentRow.get("SEVERITY_ID"));
            } catch (DataAccessException e) {
                LOGGER.log(Level.SEVERE, "Exception:", e);
            }
        }
    }

    public ResponseProcessTask(Long response_Id, JSONObject jObj, Long incidentId) {
        try {
            eventRow = new CaselessJSONObject(jObj);
            eventRowHashMap = (HashMap) ServerUtil.jsonToMap(eventRow.getRawObject());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception:", e);
        }
        this.incidentProfileId = incidentId;
        this.incidentProfileName = DspIncidentsHandler.getInstance().getIncidentName(incidentProfileId);
        this.responseId = response_Id;
        if (!severityMap.containsKey(incidentId)) {
            Criteria criteria = new Criteria(Column.getColumn("DspIncidentProfiles", "INCIDENT_ID"), incidentId, 0);
            try {
                DataObject dObj = CommonUtil.getPersistence().get("DspIncidentProfiles", criteria);
                Row incidentRow = dObj.getFirstRow("DspIncidentProfiles");
                severityMap.put(incidentId, (Long) incidentRow.get("SEVERITY_ID"));
            } catch (DataAccessException e) {
                LOGGER.log(Level.SEVERE, "Exception:", e);
            }
        }
    }

    /**
     * Reuses an existing task's settings for a new event row; the severity cache is not consulted,
     * and moduleId and the source id are left unset.
     */
    public ResponseProcessTask(ResponseProcessTask responseProcessTask, Row row) {
        this.isImpersonationNeeded = responseProcessTask.isImpersonationNeeded;
        try {
            eventRow = new CaselessJSONObject(row.getAsJSON());
            eventRowHashMap = (HashMap) ServerUtil.jsonToMap(eventRow.getRawObject());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception:", e);
        }
        this.incidentProfileId = responseProcessTask.incidentProfileId;
        this.responseId = responseProcessTask.responseId;
        this.incidentProfileName = responseProcessTask.incidentProfileName;
    }

    public ResponseProcessTask(ResponseProcessTask responseProcessTask, JSONObject jObj) {
        this.isImpersonationNeeded = responseProcessTask.isImpersonationNeeded;
        try {
            eventRow = new CaselessJSONObject(jObj);
            eventRowHashMap = (HashMap) ServerUtil.jsonToMap(eventRow.getRawObject());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception:", e);
        }
        this.incidentProfileId = responseProcessTask.incidentProfileId;
        this.responseId = responseProcessTask.responseId;
        this.incidentProfileName = responseProcessTask.incidentProfileName;
    }

    @Override
    public void run() {
        LOGGER.info("Running response " + this.responseId);
        // The boolean returned by doAction is not used on either path.
        if (this.isImpersonationNeeded) {
            try {
                ADHandler.impersonateAndCalldoAction(this);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception:", e);
            }
        } else {
            doAction();
        }

    }

    @Override
    public Long getSourceId() throws Exception {
        if (sourceID != null) {
            return sourceID;
        }
        throw new Exception("sourceId Id null for impersonatable object");
    }

    /* *
     * 
     * @param array of variables joined by < symbol
     * @param eventRow
     * @return list containing evaluated parameters
     * @throws Exception if a parameter is not available in incident row
     */
    public static List parseParams(String params, CaselessJSONObject eventRow) throws Exception {

        // Each id is resolved to a column name, cached, and then read from the event; for example,
        // "12<15" gives the values of the columns for variables 12 and 15, in that order. A
        // non-numeric piece throws NumberFormatException and an absent column throws a bare
        // Exception, so the caller gets either every value or none.
        ArrayList parsedParams = new ArrayList();
        String[] paramsArray = params.split("<");
        for (String paramKey : paramsArray) {
            LOGGER.info("paramKey " + paramKey);
            String paramColumnName = null;
            Long variableId = Long.parseLong(paramKey);
            if (!ruleVariableMap.containsKey(variableId)) {
                Criteria criteria = new Criteria(Column.getColumn("DspRuleVariableDetails", "VARIABLE_ID"), variableId, 0);
                DataObject dObj = CommonUtil.getPersistence().get("DspRuleVariableDetails", criteria);
                Row row = dObj.getFirstRow("DspRuleVariableDetails");
                paramColumnName = (String) row.get("COLUMN_NAME");
                ruleVariableMap.put(variableId, paramColumnName);
            } else {
                paramColumnName = ruleVariableMap.get(variableId);
            }

            if (!eventRow.has(paramColumnName)) {
                LOGGER.info(eventRow.toString());
                throw new Exception();
            }
            parsedParams.add(eventRow.get(paramColumnName));
        }
        return parsedParams;

    }

    /**
     * Returns the cached profile type id for this task's incident, loading and caching it on first
     * use; on DataAccessException it returns null and caches nothing.
     */
    Long getProfileTypeId() {
        Long profileTypeId = null;
        if (this.incidentIdProfileTypeIdMap.containsKey(this.incidentProfileId)) {
            profileTypeId = this.incidentIdProfileTypeIdMap.get(this.incidentProfileId);
        } else {
            try {
                profileTypeId = DspIncidentUtilities.getInstance().getProfileTypeId(this.incidentProfileId);
                this.incidentIdProfileTypeIdMap.put(this.incidentProfileId, profileTypeId);
                LOGGER.info("profiletypeid " + profileTypeId);
            } catch (DataAccessException e) {
                LOGGER.log(Level.SEVERE, "Exception:", e);
            }
        }
        return profileTypeId;
    }

    /**
     * set module id
     *
     * @param moduleID
     */
    public void setModuleId(Long moduleID) {
        // A non-null moduleId also becomes part of the dump file name in
        // ResponseDumpFileProcessor.
        moduleId = moduleID;
    }

    public void setSourceId(Long sourceId) {
        this.sourceID = sourceId;
    }

    /**
     * Get JSONOBject
     *
     * @return
     */
    public JSONObject getJson() {
        // Needs eventRow to be set, so after deserialization the row must be rebuilt first;
        // sourceId and moduleId are added only when set.
        JSONObject jObj = new JSONObject();
        jObj.put("responseId", this.responseId);
        jObj.put("incidentProfileId", this.incidentProfileId);
        jObj.put("eventRow", this.eventRow.getRawObject());
        jObj.put("className", this.getClass().getName());
        if (sourceID != null) {
            jObj.put("sourceId", sourceID);
        }

        if (this.moduleId != null) {
            jObj.put("moduleId", this.moduleId);
        }
        return jObj;
    }

    /**
     * overridden method to do checks if a response can be transfered to RunQueue
     *
     * @return
     */
    public Boolean canProcessResponse() {

        // The default lets every task through. ResponseMonitor calls this on the head of the queue
        // before dispatching, so an override that returns false holds back that task and every
        // task behind it.
        return Boolean.TRUE;
    }

}
