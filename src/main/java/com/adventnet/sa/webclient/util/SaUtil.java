/*
 * These are query builders and small lookups against the persistence layer. The two builders start
 * from a root table, select every column of each listed table and chain LEFT JOINs. A root row
 * therefore still appears when it has no related rows. The caller adds the criteria and runs the
 * query. The lookups read whole tables through PersistenceDBUtil with a null criteria, which
 * chooses every row.
 */
package com.adventnet.sa.webclient.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Queries of the web client: the saved reports and alert profiles with everything they are
 * made of (for their export), device groups, compliance policies and counts.
 */
public class SaUtil {

    private static final Logger LOGGER = Logger.getLogger(SaUtil.class.getName());

    /**
     * A saved report (ReportConfig) with its building blocks, filters and their expressions, and
     * its schedule tasks with their schedules; the caller sets the criteria.
     */
    public static SelectQueryImpl getSQLReport() {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ReportConfig"));
        String[] tables = {"ReportConfig", "ReportConfigToRBBMapping", "ReportConfigToFilters", "Filters", "FilterToLAExpression", "LAExpression",
                "TaskDetails", "TaskToScheduleMap", "Schedule", "Periodic", "Calendar"};
        for (String table : tables) {
            // Each table in the array must also be joined below; the "*" column selects all of
            // that table's columns.
            query.addSelectColumn(Column.getColumn(table, "*"));
        }
        // Left joins keep a report that has no building blocks, filters or tasks.
        query.addJoin(new Join("ReportConfig", "ReportConfigToRBBMapping", new String[]{"REPORTID"}, new String[]{"REPORTID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("ReportConfig", "ReportConfigToFilters", new String[]{"REPORTID"}, new String[]{"REPORTID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("ReportConfigToFilters", "Filters", new String[]{"FILTERNAME"}, new String[]{"FILTERNAME"}, Join.LEFT_JOIN));
        query.addJoin(new Join("Filters", "FilterToLAExpression", new String[]{"FILTERNAME"}, new String[]{"FILTERNAME"}, Join.LEFT_JOIN));
        query.addJoin(new Join("FilterToLAExpression", "LAExpression", new String[]{"EXP_ID"}, new String[]{"EXP_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("ReportConfig", "TaskDetails", new String[]{"REPORTID"}, new String[]{"REPORTID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("TaskDetails", "TaskToScheduleMap", new String[]{"TASKNAME"}, new String[]{"TASKNAME"}, Join.LEFT_JOIN));
        // The two sides use different column names, SCHEDULENAME and SCHEDULE_NAME.
        query.addJoin(new Join("TaskToScheduleMap", "Schedule", new String[]{"SCHEDULENAME"}, new String[]{"SCHEDULE_NAME"}, Join.LEFT_JOIN));
        query.addJoin(new Join("Schedule", "Periodic", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN));
        // Periodic and Calendar are both joined to Schedule on SCHEDULE_ID. A schedule with
        // matches in both yields one row per combination.
        query.addJoin(new Join("Schedule", "Calendar", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN));
        return query;
    }

    /**
     * An alert profile (LACriteria) with its profile, expressions and notification settings;
     * the caller sets the criteria.
     */
    public static SelectQueryImpl getSQLAlert() {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("LACriteria"));
        String[] tables = {"LACriteria", "NotificationType", "LACriteria2Expressions", "LAExpression", "NotfnConfigType", "NotfnConfiguration",
                "NotfnConfigurationSms", "ScriptDetails", "ELAIncidentWFDetails", "ELAIncidentWFInputs", "AlertProfileAdditionalOptions"};
        for (String table : tables) {
            query.addSelectColumn(Column.getColumn(table, "*"));
        }
        // NotificationType is matched by the criterion id: CRIT_ID on one side, NOTIFID on the
        // other.
        query.addJoin(new Join("LACriteria", "NotificationType", new String[]{"CRIT_ID"}, new String[]{"NOTIFID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("LACriteria", "LACriteria2Expressions", new String[]{"CRIT_ID"}, new String[]{"CRIT_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("LACriteria2Expressions", "LAExpression", new String[]{"EXP_ID"}, new String[]{"EXP_ID"}, Join.LEFT_JOIN));
        // This list repeats the last seven entries of the tables array, so a table added to one
        // list must be added to the other.
        for (String table : new String[]{"NotfnConfigType", "NotfnConfiguration", "NotfnConfigurationSms", "ScriptDetails", "ELAIncidentWFDetails",
                "ELAIncidentWFInputs", "AlertProfileAdditionalOptions"}) {
            // Each of these tables is joined directly to LACriteria. When several of them have
            // more than one matching row, the result rows multiply.
            query.addJoin(new Join("LACriteria", table, new String[]{"CRIT_ID"}, new String[]{"NOTIFID"}, Join.LEFT_JOIN));
        }
        return query;
    }

    /**
     * The ids of all device groups, comma-separated.
     */
    public static String getAllGroups() {
        List<String> ids = new ArrayList<String>();
        try {
            Iterator<?> rows = PersistenceDBUtil.getPersistence().get("HostGroup", (Criteria) null).getRows("HostGroup");
            while (rows.hasNext()) {
                // A row whose ID is null contributes the text "null".
                ids.add(String.valueOf(((Row) rows.next()).get("ID")));
            }
        } catch (Exception e) {
            // On a failure the ids read so far are still returned. For example, an error after
            // rows 3 and 7 gives "3,7".
            LOGGER.log(Level.WARNING, "Device groups could not be read", e);
        }
        // With no groups, or a failure before the first row, the result is the empty string.
        return String.join(",", ids);
    }

    /**
     * The id of the compliance policy of the name, null when there is none.
     */
    public static Long getPolicyId(String policyName) throws Exception {
        DataObject policy = PersistenceDBUtil.getPersistence().get("AuditPolicyNames",
                new Criteria(Column.getColumn("AuditPolicyNames", "POLICY_NAME"), policyName, QueryConstants.EQUAL));
        // When several policies share the name, the first row's id is returned.
        return policy.isEmpty() ? null : (Long) policy.getFirstValue("AuditPolicyNames", "POLICY_ID");
    }

    /**
     * True once a device has been added.
     */
    public static boolean isResourceAdded() throws Exception {
        // Every Hosts row is loaded just to test whether one exists.
        return !PersistenceDBUtil.getPersistence().get("Hosts", (Criteria) null).isEmpty();
    }

    /**
     * The number of applications whose logs are collected (AppResources).
     */
    public static int getApplicationCount() throws Exception {
        DataObject apps = PersistenceDBUtil.getPersistence().get("AppResources", (Criteria) null);
        // The isEmpty check returns 0 without calling size on an empty result.
        return apps.isEmpty() ? 0 : apps.size("AppResources");
    }
}
