/*
 * Static read helpers over the incident tables, going through the shared persistence object.
 * getEntireTableDO, getIncidentName and getIncidentNames pass runtime exceptions through and wrap
 * checked ones in IllegalStateException, so callers need not declare them. getSeverityObj and
 * getStatusObj share getNames, which turns a lookup table into an id-to-name JSON object.
 */
package com.calvodex.ads.fw.common.incident.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads incidents (ADSIncidents: INCIDENT_ID, INCIDENT_NAME, STATUS_ID, SEVERITY_ID, CREATED_TIME,
 * DUE_DATE, CLOSED_TIME, INCIDENT_RULE_ID) with their status (ADSIncidentStatus), severity
 * (ADSIncidentSeverity) and assignee (ADSIncidentVsUser).
 */
public class IncidentDBUtil {

    private IncidentDBUtil() {
    }

    /** The incidents with status, severity and assignee; the columns given, else all. */
    public static SelectQuery getIncidentSelectQuery(List<Column> columns, Criteria criteria) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIncidents"));
        // Left joins keep incidents that have no status, severity or assignee row in the result.
        query.addJoin(new Join("ADSIncidents", "ADSIncidentStatus", new String[]{"STATUS_ID"}, new String[]{"STATUS_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("ADSIncidents", "ADSIncidentSeverity", new String[]{"SEVERITY_ID"}, new String[]{"SEVERITY_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("ADSIncidents", "ADSIncidentVsUser", new String[]{"INCIDENT_ID"}, new String[]{"INCIDENT_ID"}, Join.LEFT_JOIN));
        if (columns == null || columns.isEmpty()) {
            query.addSelectColumn(Column.getColumn(null, "*"));
        } else {
            for (Column column : columns) {
                query.addSelectColumn(column);
            }
        }
        // With no criteria the query is left unfiltered.
        if (criteria != null) {
            query.setCriteria(criteria);
        }
        return query;
    }

    /** The whole table, sorted when a sort column is given. */
    public static DataObject getEntireTableDO(String tableName, Criteria criteria, SortColumn sortColumn) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            query.addSelectColumn(Column.getColumn(tableName, "*"));
            if (criteria != null) {
                query.setCriteria(criteria);
            }
            if (sortColumn != null) {
                query.addSortColumn(sortColumn);
            }
            return DBHandler.getPersistenceObject().get(query);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            // The cause is kept, so the database error still shows in the stack trace.
            throw new IllegalStateException("getEntireTableDO failed", e);
        }
    }

    public static String getIncidentName(Long incidentId) {
        try {
            // Reuses the batch lookup with a one-element array; an unknown id gives an empty array
            // and so null.
            JSONArray names = getIncidentNames(new Object[]{incidentId});
            return names.length() == 0 ? null : names.getString(0);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("getIncidentName failed", e);
        }
    }

    /** The names of the incidents, in the order of the ids; unknown ids are left out. */
    public static JSONArray getIncidentNames(Object[] incidentIds) {
        try {
            JSONArray names = new JSONArray();
            // One IN query fetches all the ids at once; the loop below then looks each id up in
            // memory so the names follow the order of the ids given.
            DataObject dataObject = DBHandler.getPersistenceObject().get("ADSIncidents",
                    new Criteria(Column.getColumn("ADSIncidents", "INCIDENT_ID"), incidentIds, QueryConstants.IN));
            for (Object id : incidentIds) {
                // For ids [7, 3] where only 7 exists, the result is the one name of 7; an id given
                // twice matches the same row twice and so yields its name twice.
                Row row = dataObject.getRow("ADSIncidents", new Criteria(Column.getColumn("ADSIncidents", "INCIDENT_ID"), id, QueryConstants.EQUAL));
                if (row != null) {
                    names.put(row.get("INCIDENT_NAME"));
                }
            }
            return names;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("getIncidentNames failed", e);
        }
    }

    /** Severity names by SEVERITY_ID, of the criteria's rows (all when null). */
    public static JSONObject getSeverityObj(Criteria criteria) throws DataAccessException {
        return getNames("ADSIncidentSeverity", "SEVERITY_ID", "SEVERITY", criteria);
    }

    /** Status names by STATUS_ID, of the criteria's rows (all when null). */
    public static JSONObject getStatusObj(Criteria criteria) throws DataAccessException {
        return getNames("ADSIncidentStatus", "STATUS_ID", "STATUS", criteria);
    }

    private static JSONObject getNames(String table, String idColumn, String nameColumn, Criteria criteria) throws DataAccessException {
        JSONObject names = new JSONObject();
        DataObject dataObject = DBHandler.getPersistenceObject().get(table, criteria);
        for (Iterator<?> rows = dataObject.getRows(table); rows.hasNext();) {
            Row row = (Row) rows.next();
            // Keys are the ids as strings, since JSON keys are strings: SEVERITY_ID 2 becomes "2".
            // Rows with the same id would overwrite each other, the last read winning.
            names.put(String.valueOf(row.get(idColumn)), row.get(nameColumn));
        }
        return names;
    }
}
