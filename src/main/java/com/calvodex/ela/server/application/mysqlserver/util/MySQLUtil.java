/*
 * Static helpers for the MySQL server feature's persistence work. They read the discovery timeout
 * setting, and insert and update rows in MySQLLogAuditDetails and MySQLLogInfo. They also build
 * and run joined queries over MySQLServers, ELAConfiguredLogFormats, Hosts, MySQLServerLogMapping
 * and MySQLDiscoveredServers. Most methods catch their own failures and return a fallback such as
 * 120, -1, null or an empty collection. The exceptions are getAllMySQLInstances,
 * getAllDiscoveredInstances, getHostIdFromAppIds, getHostIdFromScheduleId and
 * getHostIdFromCriteria, which declare DataAccessException.
 */
package com.calvodex.ela.server.application.mysqlserver.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class MySQLUtil {

    private static final Logger LOGGER = Logger.getLogger(MySQLUtil.class.getName());

    /**
     * Starts from 120 and replaces it with the CONF_VALUE of the MYSQL_DISCOVERY_TIMEOUT row in
     * SystemConfigurations. For example, "300" yields 300. A missing row, null data or a
     * non-numeric value such as "abc" throws inside the try, prints the stack trace and leaves
     * 120.
     */
    public static long getDiscoveryTimeout() {
        long timeOut = 120;
        try {
            DataObject dobj = PersistenceDBUtil.getPersistence().get("SystemConfigurations", new Criteria(Column.getColumn("SystemConfigurations", "CONF_NAME"), "MYSQL_DISCOVERY_TIMEOUT", 0));
            timeOut = Long.parseLong((String) dobj.getFirstValue("SystemConfigurations", "CONF_VALUE"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return timeOut;
    }

    /**
     * Sets STATUS on the MySQLLogInfo row whose LOG_ID criterion matches. Any failure is logged at
     * FINE and swallowed, so callers cannot tell whether the update happened.
     */
    public static void updateLogStatus(long logId, long status) {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("MySQLLogInfo");
            updateQuery.setCriteria(new Criteria(Column.getColumn("MySQLLogInfo", "LOG_ID"), logId, 0));
            updateQuery.setUpdateColumn("STATUS", status);
            PersistenceDBUtil.getPersistence().update(updateQuery);
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Unable to update log status for log ID {0}", logId);
        }
    }

    /**
     * Inserts a MySQLLogAuditDetails row through the lite persistence. It then reads AUDIT_ID back
     * from the same data object after add, relying on add to fill in the generated value.
     */
    public static Long createAndGetAuditId(Long serverId, Long logId) {
        Long auditId = -1L;
        try {
            Row row = new Row("MySQLLogAuditDetails");
            row.set("SERVER_ID", serverId);
            row.set("LOG_ID", logId);
            DataObject dataObject = PersistenceDBUtil.getPersistenceLite().constructDataObject();
            dataObject.addRow(row);
            PersistenceDBUtil.getPersistenceLite().add(dataObject);
            auditId = (Long) dataObject.getFirstValue("MySQLLogAuditDetails", "AUDIT_ID");
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Unable to create audit entry for server {0}", serverId);
        }
        // -1 is returned when the insert or the read-back fails, so callers must treat -1 as "no
        // audit row".
        return auditId;
    }

    /**
     * Builds one update on the row matching auditId that sets only the arguments that are
     * non-null, so null means "leave this column unchanged". For example, passing only status and
     * endTime updates just STATUS and END_TIME.
     */
    public static void updateAuditStatus(Long auditId, Long status, Long startTime, Long endTime, String fileName, Long lastReadCount,
                                         Long cumulativeCount, String lastReadLine, String headerFields, Long alreadyReadSize) {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("MySQLLogAuditDetails");
            updateQuery.setCriteria(new Criteria(Column.getColumn("MySQLLogAuditDetails", "AUDIT_ID"), auditId, 0));
            if (status != null) {
                updateQuery.setUpdateColumn("STATUS", status);
            }
            if (startTime != null) {
                updateQuery.setUpdateColumn("START_TIME", startTime);
            }
            if (endTime != null) {
                updateQuery.setUpdateColumn("END_TIME", endTime);
            }
            if (fileName != null) {
                updateQuery.setUpdateColumn("FILE_NAME", fileName);
            }
            if (lastReadCount != null) {
                updateQuery.setUpdateColumn("LAST_READ_COUNT", lastReadCount);
            }
            if (cumulativeCount != null) {
                updateQuery.setUpdateColumn("CUMULATIVE_COUNT", cumulativeCount);
            }
            if (lastReadLine != null) {
                updateQuery.setUpdateColumn("LAST_READ_LINE", lastReadLine);
            }
            if (headerFields != null) {
                updateQuery.setUpdateColumn("HEADER_FIELDS", headerFields);
            }
            if (alreadyReadSize != null) {
                updateQuery.setUpdateColumn("ALREADY_READ_SIZE", alreadyReadSize);
            }
            PersistenceDBUtil.getPersistenceLite().update(updateQuery);
        } catch (DataAccessException e) {
            LOGGER.log(Level.FINE, "Unable to update status of audit ID {0}", auditId);
        }
    }

    /**
     * Finds the newest audit row for a server, restricted by a STATUS criterion with the fixed
     * value 12196 and by any extra criteria the caller passes. It returns null for a null
     * serverId, when nothing matches, or on any exception.
     */
    public static Row getLastAuditRow(Long serverId, Criteria additionalCriteria) {
        if (serverId != null) {
            try {
                SelectQuery auditQuery = new SelectQueryImpl(Table.getTable("MySQLLogAuditDetails"));
                auditQuery.addSelectColumn(Column.getColumn(null, "*"));
                // The ascending flag is false, so the highest AUDIT_ID sorts first and getFirstRow
                // below picks the most recent entry.
                auditQuery.addSortColumn(new SortColumn("MySQLLogAuditDetails", "AUDIT_ID", false));
                Criteria auditCrit = new Criteria(Column.getColumn("MySQLLogAuditDetails", "SERVER_ID"), serverId, 0);
                auditCrit = auditCrit.and(new Criteria(Column.getColumn("MySQLLogAuditDetails", "STATUS"), 12196L, 0));
                if (additionalCriteria != null) {
                    auditCrit = auditCrit.and(additionalCriteria);
                }
                auditQuery.setCriteria(auditCrit);
                DataObject auditData = PersistenceDBUtil.getPersistence().get(auditQuery);
                if (auditData == null || auditData.isEmpty()) {
                    return null;
                }
                return auditData.getFirstRow("MySQLLogAuditDetails");
            } catch (Exception e) {
                LOGGER.log(Level.FINE, "Problem in getting last audit details for serverID {0}, additional criteria {1}", new Object[]{serverId, additionalCriteria});
                return null;
            }
        }
        return null;
    }

    /**
     * Groups lower-cased host names by MySQL port across all configured servers. Each server is
     * joined to its log format through APP_ID and FORMAT_CONFIG_ID, then to its host through
     * DEVICE_ID and HOST_ID. For example, servers on port 3306 with hosts "DB1" and "db2" give
     * {3306: ["db1", "db2"]}.
     */
    public static Map<Integer, List<String>> getAllMySQLInstances() throws DataAccessException {

        Map<Integer, List<String>> instances = new HashMap<>();

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MySQLServers"));
        selectQuery.addJoin(new Join("MySQLServers", "ELAConfiguredLogFormats", new String[]{"APP_ID"}, new String[]{"FORMAT_CONFIG_ID"}, 2));
        selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "Hosts", new String[]{"DEVICE_ID"}, new String[]{"HOST_ID"}, 2));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("MySQLServers", "SERVER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("MySQLServers", "PORT"));
        selectQuery.addSelectColumn(Column.getColumn("MySQLServers", "APP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Hosts", "DNS_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("Hosts", "HOST_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("Hosts", "HOST_ID"));

        DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
        if (dataObject != null && !dataObject.isEmpty()) {
           // For each server row, the joined format row and then the host row are fetched from the
           // same data object by following the join from the row before.
           for (Iterator serverRows = dataObject.getRows("MySQLServers"); serverRows.hasNext();) {
               Row serverRow = (Row) serverRows.next();
               Row appRow = dataObject.getRow("ELAConfiguredLogFormats", serverRow);
               Row hostsRow = dataObject.getRow("Hosts", appRow);

               // A list rather than a set is used, so one host name can appear twice under one
               // port if two servers produce it.
               List<String> instanceList = instances.computeIfAbsent((Integer) serverRow.get("PORT"), k -> new ArrayList<>());
               instanceList.add(((String) hostsRow.get("HOST_NAME")).toLowerCase());
           }
        }

        return instances;
    }

    /**
     * Collects every SERVER_NAME from MySQLDiscoveredServers, with no criteria applied.
     */
    public static Set<String> getAllDiscoveredInstances() throws DataAccessException {
        Set<String> discoveredInstances = null;
        DataObject dataObject = PersistenceDBUtil.getPersistence().get("MySQLDiscoveredServers", (Criteria) null);
        if (dataObject != null && !dataObject.isEmpty()) {
            discoveredInstances = new HashSet<>();
            for (Iterator iterator = dataObject.getRows("MySQLDiscoveredServers"); iterator.hasNext();) {
                Row row = (Row) iterator.next();
                discoveredInstances.add((String) row.get("SERVER_NAME"));
            }
        }

        // Returns null, not an empty set, when the table has no rows, so callers must check for
        // null.
        return discoveredInstances;
    }
    /**
     * Only builds the query and does not run it. It selects all columns of MySQLServers joined to
     * its log format, log mappings, log info and credential config rows, and callers add their own
     * criteria before executing.
     */
    public static SelectQuery getMySQLServersQuery() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MySQLServers"));
        selectQuery.addJoin(new Join("MySQLServers", "ELAConfiguredLogFormats", new String[]{"APP_ID"}, new String[]{"FORMAT_CONFIG_ID"}, 2));
        selectQuery.addJoin(new Join("MySQLServers", "MySQLServerLogMapping", new String[]{"SERVER_ID"}, new String[]{"SERVER_ID"}, 1));
        selectQuery.addJoin(new Join("MySQLServerLogMapping", "MySQLLogInfo", new String[]{"LOG_ID"}, new String[]{"LOG_ID"}, 1));
        selectQuery.addJoin(new Join("MySQLServers", "MySQLCredentialConfigInfo", new String[]{"SERVER_ID"}, new String[]{"CONFIGURED_SERVER_ID"}, 1));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        return selectQuery;
    }

    /**
     * Maps each server ID in serverIds to the set of its joined MySQLLogInfo rows. Servers with no
     * mapping are absent from the map, and on any exception the map built so far, usually empty,
     * is returned.
     */
    public static Map<Long, Set<Row>> getLogDetails(Set<Long> serverIds) {

        Map<Long, Set<Row>> response = new HashMap<>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("MySQLServerLogMapping"));
            query.addJoin(new Join("MySQLServerLogMapping", "MySQLLogInfo", new String[]{"LOG_ID"}, new String[]{"LOG_ID"}, 2));
            query.setCriteria(new Criteria(Column.getColumn("MySQLServerLogMapping", "SERVER_ID"), serverIds.toArray(), 8));
            query.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dataObject = PersistenceDBUtil.getPersistence().get(query);
            if (dataObject != null && !dataObject.isEmpty()) {
                for (Iterator servers = dataObject.getRows("MySQLServerLogMapping"); servers.hasNext();) {
                    Row row = (Row) servers.next();
                    Long serverId = (Long) row.get("SERVER_ID");
                    Row logRow = dataObject.getRow("MySQLLogInfo", row);
                    // A new set is created the first time a server ID is seen. Later mapping rows
                    // for that server add their log rows to the same set.
                    Set<Row> logdetail = response.computeIfAbsent(serverId, k -> new HashSet<>());
                    logdetail.add(logRow);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Exception while getting log details for server id(s)");
        }
        return response;
    }
    /**
     * Each of these three helpers builds a criterion on one MySQLServers column and delegates to
     * getHostIdFromCriteria.
     */
    public static JSONArray getHostIdFromAppIds(Long... appIds) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("MySQLServers", "APP_ID"), appIds, 8);
        return getHostIdFromCriteria(criteria);
    }

    /**
     * Unlike the other two helpers, this one wraps DataAccessException in a RuntimeException, so
     * it declares no checked exception.
     */
    public static JSONArray getHostIdFromServerId(Long serverId) {
        Criteria criteria = new Criteria(Column.getColumn("MySQLServers", "SERVER_ID"), serverId, 0);
        try {
            return getHostIdFromCriteria(criteria);
        } catch (DataAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public static JSONArray getHostIdFromScheduleId(Long scheduleId) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("MySQLServers", "SCHEDULE_ID"), scheduleId, 0);
        return getHostIdFromCriteria(criteria);
    }

    /**
     * Joins MySQLServers to ELAConfiguredLogFormats under the given criteria and returns the
     * DEVICE_ID of each format row found. It returns an empty array when nothing matches.
     */
    public static JSONArray getHostIdFromCriteria(Criteria criteria) throws DataAccessException {
        JSONArray hostIds = new JSONArray();

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MySQLServers"));
        selectQuery.addJoin(new Join("MySQLServers", "ELAConfiguredLogFormats", new String[]{"APP_ID"}, new String[]{"FORMAT_CONFIG_ID"}, 2));
        selectQuery.addSelectColumn(Column.getColumn("MySQLServers", "SERVER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"));

        selectQuery.setCriteria(criteria);

        DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
        if (dataObject != null && !dataObject.isEmpty()) {
           for (Iterator iterator = dataObject.getRows("ELAConfiguredLogFormats"); iterator.hasNext();) {
                Row row = (Row) iterator.next();
                hostIds.put(row.get("DEVICE_ID"));
            }
        }
        return hostIds;
    }

}
