/*
 * Writes incidents through the persistence layer. Creation adds an ADSIncidents row, plus an
 * ADSIncidentVsUser row when there is an assignee, in one add, then records a CREATE activity
 * through the tab adapter. An incident raised by a rule goes through the same path, after which
 * the product fills its tabs. An update loads the incident and its assignee, records an activity
 * per real change and writes everything back in one update.
 */
package com.calvodex.ads.fw.common.incident.data.updater;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.incident.adapter.IncidentAdapterFactory;
import com.calvodex.ads.fw.common.incident.data.repository.IncidentActivityRepository.IncidentActivities;
import com.calvodex.ads.fw.common.incident.rule.IncidentRule;
import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Creates, changes and deletes incidents (ADSIncidents with the assignee in ADSIncidentVsUser).
 * An incident is created OPEN (STATUS_ID 1) unless the data says otherwise, and each change is
 * recorded as an activity of the incident.
 */
public class IncidentBasicDataUpdater {

    private static final Logger LOGGER = Logger.getLogger(IncidentBasicDataUpdater.class.getName());
    public static final long OPEN_STATUS_ID = 1L;

    private IncidentBasicDataUpdater() {
    }

    /**
     * Creates the incident of the data (INCIDENT_NAME, DESCRIPTION, SEVERITY_ID, STATUS_ID, DUE_DATE,
     * ASSIGN_TO, CREATED_TIME) by the user; INCIDENT_ID and CREATED_TIME of it. A migrated incident
     * records no creation activity.
     */
    public static JSONObject createIncident(Long userId, JSONObject data, Boolean isNotesAvailable, Locale locale, Boolean isMigration) throws BaseStatusCode {
        // Status codes already raised, such as 7427 for a blank name, pass through unchanged; any
        // other error is logged and reported as 7429.
        try {
            return addIncident(userId, data, isMigration);
        } catch (BaseStatusCode e) {
            throw e;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Incident not created", e);
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
    }

    private static JSONObject addIncident(Long userId, JSONObject data, Boolean isMigration) throws Exception {
        // A name made only of spaces counts as missing; the stored name is trimmed, so "  Disk
        // full " becomes "Disk full".
        if (data.optString("INCIDENT_NAME", "").trim().isEmpty()) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        // A caller may fix the creation time, as createIncidentFromRule does; otherwise the
        // current time is used. The same value is stored, passed to the activity and returned.
        long createdTime = data.optLong("CREATED_TIME", System.currentTimeMillis());
        DataObject dataObject = DBHandler.getPersistenceObject().constructDataObject();
        Row incident = new Row("ADSIncidents");
        incident.set("INCIDENT_NAME", data.getString("INCIDENT_NAME").trim());
        incident.set("DESCRIPTION", data.optString("DESCRIPTION", null));
        // An absent optional number is stored as null; a present value that is not numeric, or is
        // JSON null, makes getLong throw, which createIncident reports as 7429.
        incident.set("SEVERITY_ID", data.has("SEVERITY_ID") ? data.getLong("SEVERITY_ID") : null);
        incident.set("STATUS_ID", data.optLong("STATUS_ID", OPEN_STATUS_ID));
        incident.set("DUE_DATE", data.has("DUE_DATE") ? data.getLong("DUE_DATE") : null);
        incident.set("CREATED_TIME", createdTime);
        incident.set("CREATED_BY", userId);
        incident.set("INCIDENT_RULE_ID", data.has("INCIDENT_RULE_ID") ? data.getLong("INCIDENT_RULE_ID") : null);
        dataObject.addRow(incident);
        if (data.has("ASSIGN_TO") && !data.isNull("ASSIGN_TO")) {
            Row assignee = new Row("ADSIncidentVsUser");
            // Both rows go into one data object and one add, so the assignee row is written
            // together with the incident.
            assignee.set("INCIDENT_ID", incident.get("INCIDENT_ID"));
            assignee.set("ASSIGN_TO", data.getLong("ASSIGN_TO"));
            dataObject.addRow(assignee);
        }
        // The data object returned by add is the one the generated INCIDENT_ID is read from.
        dataObject = DBHandler.getPersistenceObject().add(dataObject);
        Long incidentId = (Long) dataObject.getFirstValue("ADSIncidents", "INCIDENT_ID");
        // Only Boolean.TRUE skips the activity; null counts as not a migration.
        if (!Boolean.TRUE.equals(isMigration)) {
            // A failure to record the activity is logged and neither undoes nor fails the
            // creation.
            try {
                IncidentAdapterFactory.getIncidentTabDataAdapter().saveActivityData(incidentId, createdTime, IncidentActivities.CREATE.name(), userId, null,
                        data.getString("INCIDENT_NAME"));
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Creation of incident " + incidentId + " not recorded as activity", e);
            }
        }
        return new JSONObject().put("INCIDENT_ID", incidentId).put("CREATED_TIME", createdTime);
    }

    /** Creates the incident a rule raised for the object and lets the product fill its tabs. */
    public static <T> Long createIncidentFromRule(IncidentRule<T> rule, T matchedObject, Locale locale) throws Exception {
        long createdTime = System.currentTimeMillis();
        JSONObject data = new JSONObject();
        // A rule with no name gives the name "Incident " followed by the creation time in
        // milliseconds.
        data.put("INCIDENT_NAME", rule.getIncidentRuleName() == null ? "Incident " + createdTime : rule.getIncidentRuleName());
        data.put("INCIDENT_RULE_ID", rule.getIncidentRuleId());
        if (rule.getSeverityId() != null) {
            data.put("SEVERITY_ID", rule.getSeverityId());
        }
        // Only a positive id assigns the incident; 0 or a negative id leaves it unassigned.
        if (rule.getAssignToUserId() != null && rule.getAssignToUserId() > 0) {
            data.put("ASSIGN_TO", rule.getAssignToUserId());
        }
        data.put("CREATED_TIME", createdTime);
        // The incident is created as the rule's creator, and the same creation time is handed to
        // the tab adapter below, so the incident and its tab data share one timestamp.
        Long incidentId = createIncident(rule.getCreatedByUserId(), data, Boolean.FALSE, locale, Boolean.FALSE).getLong("INCIDENT_ID");
        // This runs after the incident is stored, so a failure here propagates to the caller but
        // leaves the created incident in place.
        IncidentAdapterFactory.getIncidentTabDataAdapter().createIncidentFromRule(incidentId, rule.getCreatedByUserId(), createdTime, matchedObject, locale);
        return incidentId;
    }

    /**
     * Changes the fields given (INCIDENT_NAME, DESCRIPTION, SEVERITY_ID, STATUS_ID, DUE_DATE,
     * ASSIGN_TO), recording each change as an UPDATE activity; a status change is also handed to
     * the product.
     */
    public static void updateIncidentDetails(Long incidentId, Long userId, JSONObject data, Locale locale) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIncidents"));
        // The left join keeps incidents that have no assignee; for those, the result has no
        // ADSIncidentVsUser table, which is why containsTable is checked below.
        query.addJoin(new Join("ADSIncidents", "ADSIncidentVsUser", new String[]{"INCIDENT_ID"}, new String[]{"INCIDENT_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("ADSIncidents", "*"));
        query.addSelectColumn(Column.getColumn("ADSIncidentVsUser", "*"));
        query.setCriteria(new Criteria(Column.getColumn("ADSIncidents", "INCIDENT_ID"), incidentId, QueryConstants.EQUAL));
        DataObject dataObject = DBHandler.getPersistenceObject().get(query);
        // An unknown id yields no ADSIncidents table and is reported as 7429.
        if (!dataObject.containsTable("ADSIncidents")) {
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
        Row incident = dataObject.getFirstRow("ADSIncidents");
        Long createdTime = (Long) incident.get("CREATED_TIME");
        // ASSIGN_TO is handled separately below because it is stored in ADSIncidentVsUser.
        for (String field : new String[]{"INCIDENT_NAME", "DESCRIPTION", "SEVERITY_ID", "STATUS_ID", "DUE_DATE"}) {
            if (!data.has(field)) {
                continue;
            }
            Object oldValue = incident.get(field);
            Object newValue = data.isNull(field) ? null : data.get(field);
            // JSON numbers may arrive as Integer, so they are widened to Long; a stored 3L then
            // equals a sent 3, and no change is recorded.
            if (newValue instanceof Number && !(newValue instanceof Long)) {
                newValue = ((Number) newValue).longValue();
            }
            // Equal values, including two nulls, are skipped, so sending the current data records
            // no activity.
            if (oldValue == null ? newValue == null : oldValue.equals(newValue)) {
                continue;
            }
            incident.set(field, newValue);
            StringBuilder activity = new StringBuilder(IncidentActivities.UPDATE.name()).append('_').append(field);
            if ("STATUS_ID".equals(field)) {
                // The product receives both values as strings, where a null value becomes "null",
                // and may change the incident row or the activity name before the activity is
                // saved.
                IncidentAdapterFactory.getIncidentDetailsAdapter().updateStatusAction(dataObject, incident, String.valueOf(newValue), String.valueOf(oldValue), activity);
            }
            // Each activity is saved as soon as its field is compared, before the incident itself
            // is written at the end.
            IncidentAdapterFactory.getIncidentTabDataAdapter().saveActivityData(incidentId, createdTime, activity.toString(), userId,
                    oldValue == null ? null : String.valueOf(oldValue), newValue == null ? null : String.valueOf(newValue));
        }
        // Only the data object changes here; the database is written by the single update at the
        // end.
        dataObject.updateRow(incident);
        if (data.has("ASSIGN_TO")) {
            Row assignee = dataObject.containsTable("ADSIncidentVsUser") ? dataObject.getFirstRow("ADSIncidentVsUser") : null;
            Object oldAssignee = assignee == null ? null : assignee.get("ASSIGN_TO");
            Long newAssignee = data.isNull("ASSIGN_TO") ? null : data.getLong("ASSIGN_TO");
            // An assignee row is added when there was none, deleted when the assignee is cleared,
            // and updated otherwise; no row and no new assignee does nothing.
            if (assignee == null && newAssignee != null) {
                assignee = new Row("ADSIncidentVsUser");
                assignee.set("INCIDENT_ID", incidentId);
                assignee.set("ASSIGN_TO", newAssignee);
                dataObject.addRow(assignee);
            } else if (assignee != null && newAssignee == null) {
                dataObject.deleteRow(assignee);
            } else if (assignee != null) {
                assignee.set("ASSIGN_TO", newAssignee);
                dataObject.updateRow(assignee);
            }
            // An ASSIGN activity is recorded only when the assignee really changed; the stored
            // value is compared with the new Long using equals.
            if (oldAssignee == null ? newAssignee != null : !oldAssignee.equals(newAssignee)) {
                IncidentAdapterFactory.getIncidentTabDataAdapter().saveActivityData(incidentId, createdTime, IncidentActivities.ASSIGN.name(), userId,
                        oldAssignee == null ? null : String.valueOf(oldAssignee), newAssignee == null ? null : String.valueOf(newAssignee));
            }
        }
        DBHandler.getPersistenceObject().update(dataObject);
    }

    /** Deletes the incidents, their tab data first. */
    public static void deleteIncident(Long[] incidentIds) throws Exception {
        // Null or empty input deletes nothing and never reaches the tab adapter.
        if (incidentIds == null || incidentIds.length == 0) {
            return;
        }
        // Tab data is deleted first, then the assignee rows, and the incidents last; a failure
        // partway through leaves the later deletions undone.
        IncidentTabDataUpdater.deleteIncidents(incidentIds);
        DBHandler.getPersistenceObject().delete(new Criteria(Column.getColumn("ADSIncidentVsUser", "INCIDENT_ID"), incidentIds, QueryConstants.IN));
        DBHandler.getPersistenceObject().delete(new Criteria(Column.getColumn("ADSIncidents", "INCIDENT_ID"), incidentIds, QueryConstants.IN));
    }
}
