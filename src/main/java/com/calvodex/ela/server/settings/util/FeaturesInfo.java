/*
 * Collects counts and on/off states of product features into one JSON object for a server
 * information view. getInfo calls each static helper in turn and stores each result under a fixed
 * key. Most helpers query a persistence table with Criteria or ask another manager. Helpers that
 * catch their own errors log at INFO and fall back to 0, an empty string or null. Anything that
 * escapes a helper is caught in getInfo, and filling stops at that key.
 */
package com.calvodex.ela.server.settings.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.sa.server.nf.NotificationManager;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ela.server.correlation.core.constants.CorrelationStatus;
import com.calvodex.ela.server.correlation.core.diagnostics.CorrelationDiagnosticsDataContainer;
import com.calvodex.ela.server.correlation.util.CorrelationUtil;
import com.calvodex.ela.server.patch.DBUpdateManager;
import com.calvodex.ela.server.performance.audit.ELAStats;
import com.calvodex.ela.server.threat.analytics.l3cthreatanalytics.handler.L3CThreatAnalyticsConfigHandler;
import com.calvodex.ela.server.threat.analytics.l3cthreatanalytics.utils.L3CThreatAnalyticsUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class FeaturesInfo implements ServerInfoInterface {
    private static final Logger LOGGER = Logger.getLogger(FeaturesInfo.class.getName());
    /**
     * Shared localization bundle used by getInfo, getDefaultServerStatus and getATAStatus to turn
     * keys such as Enabled into text for the caller's locale.
     */
    static ProductBundle bundle = ProductBundle.getInstance();
    @Override
    public JSONObject getInfo() {
        // Uses the bundle's own locale and non-admin mode, so the full set of feature keys is
        // produced.
        return getInfo(ProductBundle.getInstance().getBundle().getLocale(), false);
    }

    /**
     * On an admin server the result is an empty JSON object with no title. Otherwise keys are put
     * in the order below. An exception at any step stops there, keeping only the keys already put;
     * it is logged at INFO and the partial object is returned.
     */
    public static JSONObject getInfo(Locale locale, boolean isAdminServer) {
        JSONObject featuresInfo = new JSONObject();
        if (!isAdminServer) {
            try {
                // Both maps are read before any key is put. Frequency codes 1 to 4 are then read
                // as hourly, daily, weekly and monthly.
                HashMap<Integer, Integer> scheduledReport = getReportCount("ADS_SCHEDULED_REPORTS_TABLE");
                HashMap<Integer, Integer> scheduledCompliance = getReportCount("COMPLIANCE_SCHEDULE");
                featuresInfo.put("TITLE", bundle.getString(locale, "Server.FeatureInfo"));
                featuresInfo.put("Session_Activity_Rule", getEnabledActivityRuleCount());
                featuresInfo.put("ACTIVE_CORRELATION_RULE", CorrelationDiagnosticsDataContainer.getActiveCorrelationRuleCount());
                featuresInfo.put("Active_Alert_Profiles", getActiveAlertProfiles());
                featuresInfo.put("Scheduled_report_hourly", reportCount(scheduledReport, 1));
                featuresInfo.put("Scheduled_report_daily", reportCount(scheduledReport, 2));
                featuresInfo.put("Scheduled_report_weekly", reportCount(scheduledReport, 3));
                featuresInfo.put("Scheduled_report_monthly", reportCount(scheduledReport, 4));
                featuresInfo.put("Scheduled_compliance_hourly", reportCount(scheduledCompliance, 1));
                featuresInfo.put("Scheduled_compliance_daily", reportCount(scheduledCompliance, 2));
                featuresInfo.put("Scheduled_compliance_weekly", reportCount(scheduledCompliance, 3));
                featuresInfo.put("Scheduled_compliance_monthly", reportCount(scheduledCompliance, 4));
                featuresInfo.put("DBRetention", getDBRetention());
                featuresInfo.put("Default_threat", getDefaultServerStatus(locale));
                // ELAStats.getDataRetention is called once per key, so alert and correlation
                // retention come from two separate calls.
                featuresInfo.put("Alert_Retention", ELAStats.getDataRetention().get("ALERT_RETENTION"));
                featuresInfo.put("Correlation_Retention", ELAStats.getDataRetention().get("CORRELATION_RETENTION"));
                featuresInfo.put("Advanced_threat_analytics", getATAStatus(locale));
                featuresInfo.put("fimWin", getFim("WINDOWS"));
                featuresInfo.put("fimSys", getFim("LINUX"));
                featuresInfo.put("Scheduled_import", getScheduledImport());
            } catch (Exception e) {
                LOGGER.log(Level.INFO, e.getMessage(), e);
            }
        }
        return featuresInfo;
    }

    @Override
    public Integer isIssueExists() {
        return null;
    }

    /**
     * Looks up the count for one frequency code. For example, a map {2=5} gives 5 for duration 2
     * and 0 for duration 3. The int argument is autoboxed to Integer, which matches the Integer
     * keys built by getReportCount.
     */
    public static int reportCount(HashMap report, int duration) {
        if (report.get(duration) == null) {
            return 0;
        }
        return (int) report.get(duration);
    }

    /**
     * Counts export schedules for one table name, grouped by EXPORT_FREQUENCY, and returns a map
     * from frequency code to number of schedules. Any exception is logged and null is returned
     * instead of a map.
     */
    public static HashMap < Integer, Integer > getReportCount(String tableName) throws SQLException {
        try {
            HashMap < Integer, Integer > countMap = new HashMap < > ();
            SelectQuery selectQuery = new SelectQueryImpl(new Table("ExportScheduleConfigurations"));
            Criteria criteria = new Criteria(Column.getColumn("ExportScheduleConfigurations", "TABLE_NAME"), tableName, QueryConstants.EQUAL);
            selectQuery.setCriteria(criteria);
            Column groupByColumn = new Column("ExportScheduleConfigurations", "EXPORT_FREQUENCY");


            GroupByColumn groupByColumnObject = new GroupByColumn(groupByColumn, true);


            List < GroupByColumn > groupList = new ArrayList < > ();
            groupList.add(groupByColumnObject);


            GroupByClause groupByClause = new GroupByClause(groupList);
            selectQuery.setGroupByClause(groupByClause);


            // The frequency is selected under the alias type and the row count under count. The
            // loop below expects LogSourcesInfo.executeQuery to give one JSON entry per group,
            // keyed by the frequency as a string, with an Integer count.
            groupByColumn.setColumnAlias("type");
            selectQuery.addSelectColumn(groupByColumn);


            Column countColumn = Column.getColumn("ExportScheduleConfigurations", "TABLE_NAME").count();


            countColumn.setColumnAlias("count");
            selectQuery.addSelectColumn(countColumn);
            JSONObject result = LogSourcesInfo.executeQuery(selectQuery);
            Iterator keys = result.keys();
            while (keys.hasNext()) {
                String frequency = (String) keys.next();
                Integer count = (Integer) result.get(frequency);
                // Keys arrive as strings, so each is parsed to an int; for example, key "3" with
                // count 7 becomes 3=7. A non-numeric key throws and sends the method to its catch.
                countMap.put(Integer.parseInt(frequency), count);
            }
            return countMap;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Counts import configurations that have a schedule (SCHEDULE_ID other than -1) and are in the
     * IMPORT_STATUS given below.
     */
    public static long getScheduledImport() {
        Criteria scheduled_imp = new Criteria(Column.getColumn("ELAImportLogConfigurations", "SCHEDULE_ID"), -1, QueryConstants.NOT_EQUAL)
            .and(new Criteria(Column.getColumn("ELAImportLogConfigurations", "IMPORT_STATUS"), 12196L, QueryConstants.EQUAL));
        int scheduledImport = DBUtil.getCountInt("ELAImportLogConfigurations", scheduled_imp);

        // A result of -1 from DBUtil.getCountInt is reported as 0; any other value is widened to
        // long.
        return scheduledImport == -1 ? 0 : (long) scheduledImport;
    }

    /**
     * Builds a live/total retention string such as 15/30. Live is the archive retention from
     * DBUpdateManager, and total is the TIMESTAMP of the SYS_DATA_WINDOW timer row. Only
     * DataAccessException is caught, giving an empty string; a value that is not a number throws
     * NumberFormatException to the caller.
     */
    public static String getDBRetention() {
        String db_retention = "";
        try {
            int live_value = Integer.parseInt(DBUpdateManager.getESArchiveRetention());

            Criteria criteria = new Criteria(new Column("DataManagementTiming", "TIMER_NAME"), "SYS_DATA_WINDOW", QueryConstants.EQUAL);
            DataObject dobj = PersistenceDBUtil.getPersistence().get("DataManagementTiming", criteria);
            int total_value = Integer.parseInt((String) dobj.getFirstRow("DataManagementTiming").get("TIMESTAMP"));

            // Live retention is capped at the total; for example, live 45 with total 30 gives
            // 30/30.
            if (live_value > total_value) {
                live_value = total_value;
            }
            db_retention = live_value + "/" + total_value;
        } catch (DataAccessException e) {
            LOGGER.log(Level.INFO, e.getMessage(), e);
        }
        return db_retention;
    }

    /**
     * Returns localized Enabled or Disabled for the threat server whose DISPLAY_NAME is Default
     * Server, judged by its IS_ENABLED column. When the row is missing or any read fails, the
     * exception is logged and an empty string is returned.
     */
    public static String getDefaultServerStatus(Locale locale) {
        String status = "";
        try {
            Criteria criteria = new Criteria(new Column("ThreatServers", "DISPLAY_NAME"), "Default Server", QueryConstants.EQUAL);
            DataObject dobj = PersistenceDBUtil.getPersistence().get("ThreatServers", criteria);
            boolean is_enabled = (boolean) dobj.getFirstRow("ThreatServers").get("IS_ENABLED");
            if (is_enabled) {
                status = bundle.getString(locale, "Enabled");
            } else {
                status = bundle.getString(locale, "Disabled");
            }

        } catch (Exception e) {
            LOGGER.log(Level.INFO, e.getMessage(), e);
        }
        return status;
    }

    /**
     * Without an auth token the feature shows as not configured, whatever the server setting. With
     * a token, Enabled or Disabled follows L3CThreatAnalyticsUtils.isServerEnabled.
     */
    public static String getATAStatus(Locale locale) {
        if (L3CThreatAnalyticsConfigHandler.isAuthTokenAvailable()) {
            if (L3CThreatAnalyticsUtils.isServerEnabled()) {
                return bundle.getString(locale, "Enabled");
            } else {
                return bundle.getString(locale, "Disabled");
            }
        } else {
            return bundle.getString(locale, "Server.NotConfigured");
        }
    }

    /**
     * Counts ActivityRuleProviders rows whose STATUS equals the value of CorrelationStatus.ENABLE.
     * On any exception the count stays 0.
     */
    public static int getEnabledActivityRuleCount() {
        int count = 0;
        try {
            Criteria criteria = new Criteria(Column.getColumn("ActivityRuleProviders", "STATUS"), CorrelationStatus.ENABLE.getValue(), QueryConstants.EQUAL);
            count = DBUtil.getCountInt("ActivityRuleProviders", criteria);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, e.getMessage(), e);
        }
        return count;
    }

    /**
     * Counts distinct FIM agents on collectors of the given platform; getInfo passes WINDOWS or
     * LINUX. The inner joins run from FIM_AgentRequest through the collector, its configured
     * collection and its format to the format details, so an agent counts only when every link
     * exists. Returns 0 on any exception.
     */
    public static long getFim(String type) {
        long Count = 0;
        try {
            SelectQueryImpl sql = new SelectQueryImpl(new Table("FIM_AgentRequest"));
            sql.addJoin(new Join("FIM_AgentRequest", "ELALogCollectors", new String[] {
                    "AGENT_ID"
                },
                new String[] {
                    "COLLECTOR_ID"
                },
                Join.INNER_JOIN));
            sql.addJoin(new Join("ELALogCollectors", "ELAConfiguredLogCollection", new String[] {
                    "COLLECTOR_ID"
                },
                new String[] {
                    "COLLECTOR_ID"
                },
                Join.INNER_JOIN));
            sql.addJoin(new Join("ELAConfiguredLogCollection", "ELAConfiguredLogFormats", new String[] {
                    "FORMAT_CONFIG_ID"
                },
                new String[] {
                    "FORMAT_CONFIG_ID"
                },
                Join.INNER_JOIN));
            sql.addJoin(new Join("ELAConfiguredLogFormats", "ELALogFormatDetails", new String[] {
                    "FORMAT_ID"
                },
                new String[] {
                    "FORMAT_ID"
                },
                Join.INNER_JOIN));
            // AGENT_ID is selected as distinct, so an agent reached through several collections or
            // formats yields one result row.
            sql.addSelectColumn(new Column("FIM_AgentRequest", "AGENT_ID").distinct());
            Criteria slCrit = new Criteria(new Column("ELALogCollectors", "PLATFORM"), type, QueryConstants.EQUAL)
                .and(
                    new Criteria(new Column("ELALogCollectors", "STATUS"), 0, QueryConstants.EQUAL)
                    .and(new Criteria(new Column("ELAConfiguredLogCollection", "LAST_COLLECTION_STATUS"), 0, QueryConstants.NOT_EQUAL)));

            slCrit = slCrit.and(new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_IDENTITY"), "FIM", QueryConstants.EQUAL));
            sql.setCriteria(slCrit);

            Count = DBUtil.getTotalCount(sql, "FIM_AgentRequest", "AGENT_ID", true);

        } catch (Exception e) {
            LOGGER.log(Level.INFO, e.getMessage(), e);
        }
        return Count;
    }

    /**
     * Adds two counts: the enabled profiles reported by NotificationManager, and the
     * NotificationType rows of TYPE -1002 with STATUS 1 whose NOTIFID is not in
     * CorrelationUtil.getOmitedAlertProfiles. Exceptions from either source are not caught here
     * and reach getInfo.
     */
    public static long getActiveAlertProfiles() {
        long alertProfile = NotificationManager.getInstance().getEnabledProfileCount();
        Criteria correlationAlertProfileCriteria = new Criteria(Column.getColumn("NotificationType", "TYPE"), -1002, QueryConstants.EQUAL)
            .and(new Criteria(Column.getColumn("NotificationType", "NOTIFID"), CorrelationUtil.getOmitedAlertProfiles(), QueryConstants.NOT_IN))
            .and(new Criteria(Column.getColumn("NotificationType", "STATUS"), 1, QueryConstants.EQUAL));
        return DBUtil.getCountLong("NotificationType", correlationAlertProfileCriteria) + alertProfile;
    }
}
