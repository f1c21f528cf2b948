/*
 * Stores and reads the breach-feed polling setup kept on the ThreatAnalyticsServers row whose
 * provider id equals the fixed breach vendor id, and creates or removes the task-engine schedule
 * linked to it. Changes go through updateSchedule, which first removes any current schedule with
 * deleteSchedule and then, if enabled, builds an hourly, daily or weekly schedule with
 * createSchedule and stores its id on the row. getScheduleDetails reads that row joined with
 * breach monitoring and schedule tables and returns status, last sync and schedule settings as
 * JSON. The row's schedule id column is the shared state: deleteSchedule reads it before clearing
 * it, so it must still hold the old id when removal runs.
 */
package com.calvodex.ela.server.threat.analytics.breach.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.schedule.config.CalendarScheduleImpl;
import com.calvodex.ela.server.common.schedule.config.ELABaseScheduleImpl;
import com.calvodex.ela.server.common.schedule.config.PeriodicScheduleImpl;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.calvodex.ela.server.threat.analytics.ThreatIntegrationDataHandler;
import com.calvodex.ela.server.threat.analytics.breach.ThreatBreachFeedScheduler;
import com.calvodex.ela.server.threat.constants.ThreatServerStatus;
import com.calvodex.itsf.common.settings.commontransformer.TransformerUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.threat.analytics.ITSThreatConstants;
import com.zoho.za.dae.database.DBManager;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Provides utility methods for managing Threat Breach configurations and schedules.
 */
public class ThreatBreachConfigUtil {
    private static final Logger LOGGER = Logger.getLogger(ThreatBreachConfigUtil.class.getName());
    /**
     * Shared description given to every schedule createSchedule builds, whatever its type.
     */
    private static final String SERVER_SCHEDULE_DESCRIPTION = "Scheduler for polling ThreatBreach Feeds";

    /**
     * get Threat Breach Schedule ID
     *
     * @throws Exception DB Exception
     */
    public static Long getThreatBreachScheduleID() throws Exception {
        // Matches the server row by provider id only; the returned schedule id column can be null
        // once updateThreatBreachScheduleID(null) has run, which deleteSchedule reads as nothing
        // to remove.
        HashMap<String, Object> serverCriteriaMap = new HashMap<>();
        serverCriteriaMap.put("ANALYTICS_SERVER_PROVIDER_ID", ITSThreatConstants.ThreatTPIVendors.CONSTELLA.getStaticVendorId());
        return (Long) DBManager.getSingleResult("ThreatAnalyticsServers", new String[]{"ANALYTICS_SERVER_ID", "ANALYTICS_SERVER_PROVIDER_ID", "ANALYTICS_SERVER_SCHEDULE_ID"}, DBManager.formCriteriaMap(serverCriteriaMap), null, "ANALYTICS_SERVER_SCHEDULE_ID");
    }

    /**
     * update Threat Breach Schedule ID
     *
     * @param scheduleID Schedule ID
     * @throws Exception DB Exception
     */
    public static void updateThreatBreachScheduleID(Long scheduleID) throws Exception {
        Persistence persistence = DBManager.getPersistence();
        UpdateQuery updateQuery = new UpdateQueryImpl("ThreatAnalyticsServers");
        // Every row with this provider id is updated; passing null, as deleteSchedule does, clears
        // the link to the schedule.
        updateQuery.setCriteria(new Criteria(Column.getColumn("ThreatAnalyticsServers", "ANALYTICS_SERVER_PROVIDER_ID"), Long.valueOf(ITSThreatConstants.ThreatTPIVendors.CONSTELLA.getStaticVendorId()), QueryConstants.EQUAL));
        updateQuery.setUpdateColumn("ANALYTICS_SERVER_SCHEDULE_ID", scheduleID);
        persistence.update(updateQuery);
        LOGGER.log(Level.INFO, "Successfully updated Threat Breach Schedule ID");
    }

    /**
     * update Threat Breach Feeds Status
     *
     * @param status New Status value
     * @throws Exception DB Exception
     */
    public static void updateThreatBreachFeedsStatus(int status) throws Exception {
        Persistence persistence = DBManager.getPersistence();
        UpdateQuery updateQuery = new UpdateQueryImpl("ThreatAnalyticsServers");
        Criteria criteria = new Criteria(Column.getColumn("ThreatAnalyticsServers", "ANALYTICS_SERVER_PROVIDER_ID"), Long.valueOf(ITSThreatConstants.ThreatTPIVendors.CONSTELLA.getStaticVendorId()), QueryConstants.EQUAL);
        updateQuery.setCriteria(criteria);
        // In this class the value is a ThreatServerStatus ordinal (updateSchedule passes
        // POLLING_FAILED.ordinal()), and getScheduleDetails turns it back into a constant through
        // ThreatServerStatus.values().
        updateQuery.setUpdateColumn("ANALYTICS_SERVER_STATUS", status);
        persistence.update(updateQuery);
        LOGGER.log(Level.INFO, "Successfully Updated Threat Breach Server Feeds Status to - {0}", new Object[]{status});
    }

    /**
     * Collects the host ids of devices that have at least one configured log format whose identity
     * is in THREAT_LOG_TYPES.
     */
    public static Set<Long> getThreatBreachHostIDs() throws Exception {
        Set<Long> hostIds = new HashSet<>();
        try {
            SelectQuery locationquery = new SelectQueryImpl(Table.getTable("ELAConfiguredLogFormats"));
            locationquery.addSelectColumn(Column.getColumn("HostDetails", "HOST_ID"));
            // Both joins are inner joins, so a configured format with no matching host or no
            // format details adds no id.
            locationquery.addJoin(new Join("ELAConfiguredLogFormats", "HostDetails", new String[]{"DEVICE_ID"}, new String[]{"HOST_ID"}, Join.INNER_JOIN));
            locationquery.addJoin(new Join("ELAConfiguredLogFormats", "ELALogFormatDetails", new String[]{"FORMAT_ID"}, new String[]{"FORMAT_ID"}, Join.INNER_JOIN));
            locationquery.setCriteria(new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_IDENTITY"), LogFormats.THREAT_LOG_TYPES.toArray(), QueryConstants.IN));
            DataObject doo = PersistenceDBUtil.getPersistence().get(locationquery);
            Iterator<?> locationRows = doo.getRows("HostDetails");
            while (locationRows.hasNext()) {
                Row locationRow = (Row) locationRows.next();
                // A host with several threat formats yields several rows, and the set keeps its id
                // once.
                hostIds.add((Long) locationRow.get("HOST_ID"));
            }
        } catch (DataAccessException dae) {
            // A DataAccessException is only logged and the set is returned as filled so far, so a
            // failed query looks the same to the caller as no configured hosts.
            LOGGER.log(Level.SEVERE, "Exception occured while fetching breach configured hostIds", dae.getMessage());
        }
        return hostIds;
    }

    /**
     * Safely Updates ThreatAnalyticsServers Breach Feeds Status
     *
     * @param status Status
     */
    public static void safeUpdateThreatBreachFeedsStatus(int status) {
        try {
            // Any exception from the status write is logged here and not rethrown, so this can be
            // called where a second failure must not escape.
            updateThreatBreachFeedsStatus(status);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Failed to update ThreatAnalyticsServers status, error:", ex);
        }
    }

    /**
     * Creates Threat Breach Feeds Scheduler
     *
     * @return Schedule ID
     */
    private static Long createSchedule(int scheduleType, int scheduleTimeMinutes, Integer scheduleDayOfWeek, boolean isAuditNeeded) throws BaseStatusCode {
        try {
            // Every schedule type uses this one name; deleteSchedule later reads the stored
            // schedule's name to find and delete its TaskEngine_Task rows.
            String scheduleName = "ThreatBreachFeedsSchedule";
            Long scheduleId;
            // scheduleType 0 is an hourly periodic schedule, 1 a daily calendar schedule and 2 a
            // weekly one; any other value is rejected with an error and nothing is created.
            switch (scheduleType) {
                case 0:
                    PeriodicScheduleImpl periodicSchedule = new PeriodicScheduleImpl(scheduleName, ThreatBreachFeedScheduler.class.getCanonicalName(), SERVER_SCHEDULE_DESCRIPTION);
                    periodicSchedule.setUnitsOfTime(ELABaseScheduleImpl.UnitofTime.HOURS);
                    periodicSchedule.setTimePeriod(1L);
                    Calendar calendar = Calendar.getInstance();
                    // Only the minute within the hour is used (90 becomes 30). With 30 and a
                    // current time of 10:45 the minute has passed, so the start moves to 11:30:00;
                    // at 10:15 it stays at 10:30:00. The >= also pushes an exact match to the next
                    // hour, so the start is never at or before now.
                    if (calendar.get(Calendar.MINUTE) >= (scheduleTimeMinutes % 60)) {
                        calendar.add(Calendar.HOUR_OF_DAY, 1);
                    }
                    calendar.set(Calendar.MINUTE, scheduleTimeMinutes % 60);
                    // Seconds are zeroed so each hourly run lands on the minute; milliseconds are
                    // left as Calendar.getInstance set them.
                    calendar.set(Calendar.SECOND, 0);
                    periodicSchedule.setStartDate(calendar.getTime());
                    periodicSchedule.createSchedule();
                    scheduleId = (Long) periodicSchedule.getScheduleId();
                    break;
                case 1:
                    CalendarScheduleImpl calendarDailySchedule = new CalendarScheduleImpl(scheduleName, ThreatBreachFeedScheduler.class.getCanonicalName(), SERVER_SCHEDULE_DESCRIPTION);
                    calendarDailySchedule.setRepeatFrequency(CalendarScheduleImpl.RepeatFrequency.DAILY);
                    calendarDailySchedule.setUnitsOfTime(ELABaseScheduleImpl.UnitofTime.MINUTES);
                    // scheduleTimeMinutes is passed unchanged as the time of day, in the MINUTES
                    // unit set on the line above.
                    calendarDailySchedule.setTimeOfDay(scheduleTimeMinutes);
                    // Runs missed while the server was down are not skipped.
                    calendarDailySchedule.setSkipMissedSchedule(false);
                    calendarDailySchedule.createSchedule();
                    scheduleId = (Long) calendarDailySchedule.getScheduleId();
                    break;
                case 2:
                    CalendarScheduleImpl calendarWeeklySchedule = new CalendarScheduleImpl(scheduleName, ThreatBreachFeedScheduler.class.getCanonicalName(), SERVER_SCHEDULE_DESCRIPTION);
                    calendarWeeklySchedule.setRepeatFrequency(CalendarScheduleImpl.RepeatFrequency.WEEKLY);
                    calendarWeeklySchedule.setUnitsOfTime(ELABaseScheduleImpl.UnitofTime.MINUTES);
                    // scheduleDayOfWeek is read only by the weekly case, so it may be null for the
                    // other types.
                    calendarWeeklySchedule.setDayOfWeek(scheduleDayOfWeek);
                    calendarWeeklySchedule.setTimeOfDay(scheduleTimeMinutes);
                    calendarWeeklySchedule.setSkipMissedSchedule(false);
                    calendarWeeklySchedule.createSchedule();
                    scheduleId = (Long) calendarWeeklySchedule.getScheduleId();
                    break;
                default:
                    LOGGER.log(Level.SEVERE, "Exception: Failed to create schedule for server");
                    throw BaseStatusCode.getBaseStatusCode(9989);
            }
            // The audit entry is written only when the caller asks for it, and only after the
            // schedule has been created.
            if (isAuditNeeded) {
                new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.SCHEDULE, ELATechnicianAuditEntry.AuditActions.UPDATE, "AUDIT_UPDATE_SCHEDULE", scheduleName, "ads.technician_audit.success.message").commitEntry();
            }
            // Marks the breach vendor's status true in the integration data once a schedule
            // exists.
            ThreatIntegrationDataHandler.updateThreatAnalyticsVendorStatus(ITSThreatConstants.ThreatTPIVendors.CONSTELLA, true);
            return scheduleId;
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception: Failed to create schedule for server", e);
            throw BaseStatusCode.getBaseStatusCode(9988);
        } catch (Exception e) {
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
    }

    /**
     * Replaces the breach polling schedule. It returns true only when a new schedule was created
     * and its id stored, so a call that disables polling returns false after removing the old
     * schedule.
     */
    public static Boolean updateSchedule(boolean isScheduleEnabled, int scheduleType, int scheduleTimeMinutes, Integer scheduleDayOfWeek, boolean isAuditNeeded) throws Exception {
        Long scheduleID = null;
        try {
            // Removal always runs first, so at most one linked schedule remains, and it must run
            // while the old id is still stored because deleteSchedule finds the schedule through
            // that column.
            deleteSchedule();
            if (isScheduleEnabled) {
                scheduleID = createSchedule(scheduleType, scheduleTimeMinutes, scheduleDayOfWeek, isAuditNeeded);
                updateThreatBreachScheduleID(scheduleID);
            }
        } catch (Exception e) {
            // Rollback calls deleteSchedule, which acts only on whatever schedule id is stored on
            // the server row at that moment.
            if (isScheduleEnabled) {
                deleteSchedule();
            }
            LOGGER.log(Level.SEVERE, "Exception: Failed to update threat schedule status", e);
            // Status is set to POLLING_FAILED before 7429 is thrown; if this write throws, its
            // exception escapes in place of 7429.
            updateThreatBreachFeedsStatus(ThreatServerStatus.POLLING_FAILED.ordinal());
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
        LOGGER.log(Level.INFO, "Successfully Updated Threat Breach Sync Schedule");
        return scheduleID != null;
    }

    /**
     * Delete Threat Breach Schedule
     *
     * @return Schedule ID
     * @throws BaseStatusCode if the schedule could not be deleted
     */
    private static Long deleteSchedule() throws BaseStatusCode {
        try {
            // Uses the schedule id stored on the server row; when it is null there is nothing to
            // remove and null is returned.
            Long scheduleId = getThreatBreachScheduleID();
            if (scheduleId != null) {
                DataObject dataObject = PersistenceUtil.getSchedule(scheduleId);
                // The schedule name is read and the criteria built before removeSchedule runs,
                // while the schedule record can still be read.
                Criteria criteria = new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), dataObject.getFirstValue("Schedule", "SCHEDULE_NAME"), QueryConstants.EQUAL);
                PersistenceDBUtil.getScheduler().removeSchedule(scheduleId);
                // The row's link is cleared before the task rows go, so a failure in the last
                // delete still leaves no id pointing at a removed schedule.
                updateThreatBreachScheduleID(null);
                DBUtil.deleteRow("TaskEngine_Task", criteria);
            }
            // Returns the id that was removed, or null when none was stored.
            return scheduleId;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception: Failed to delete threat schedule", e);
            // Any failure, including from the id lookup, is logged and mapped to 7429.
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
    }

    /**
     * Builds a JSON summary of the breach feed for display. Dates are formatted in the given
     * client time zone, and keys are added only for the tables that returned rows.
     */
    public static JSONObject getScheduleDetails(TimeZone timeZone) throws BaseStatusCode {
        JSONObject serverObject = new JSONObject();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ThreatAnalyticsServers"));
            selectQuery.addSelectColumn(Column.getColumn("ThreatAnalyticsServers", "ANALYTICS_SERVER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ThreatAnalyticsServers", "ANALYTICS_SERVER_SCHEDULE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ThreatAnalyticsServers", "ANALYTICS_SERVER_STATUS"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("ThreatAnalyticsServers", "ANALYTICS_SERVER_PROVIDER_ID"), Long.valueOf(ITSThreatConstants.ThreatTPIVendors.CONSTELLA.getStaticVendorId()), QueryConstants.EQUAL));
            selectQuery.addSelectColumn(Column.getColumn("ITSThreatBreachMonitoring", "MONITOR_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ITSThreatBreachMonitoring", "LAST_ALERT_RECEIVED_TIME"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("ITSThreatBreachMonitoring", "VENDOR_ID"), Long.valueOf(ITSThreatConstants.ThreatTPIVendors.CONSTELLA.getStaticVendorId()), QueryConstants.EQUAL));
            selectQuery.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Periodic", "SCHEDULE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Periodic", "START_DATE"));
            selectQuery.addSelectColumn(Column.getColumn("Calendar", "SCHEDULE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Calendar", "REPEAT_FREQUENCY"));
            selectQuery.addSelectColumn(Column.getColumn("Calendar", "DAY_OF_WEEK"));
            selectQuery.addSelectColumn(Column.getColumn("Calendar", "TIME_OF_DAY"));
            // Left joins keep the server row even when there is no monitoring row or no linked
            // schedule.
            selectQuery.addJoin(new Join("ThreatAnalyticsServers", "ITSThreatBreachMonitoring", new String[]{"ANALYTICS_SERVER_PROVIDER_ID"}, new String[]{"VENDOR_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("ThreatAnalyticsServers", "Schedule", new String[]{"ANALYTICS_SERVER_SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("Schedule", "Periodic", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("Schedule", "Calendar", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN));
            Persistence persistence = DBManager.getPersistence();
            DataObject dataObject = persistence.get(selectQuery);
            // An empty result returns an empty JSON object with no keys.
            if (!dataObject.isEmpty()) {
                if (dataObject.size("ThreatAnalyticsServers") > 0) {
                    long syncStatus = (Long) dataObject.getRow("ThreatAnalyticsServers").get("ANALYTICS_SERVER_STATUS");
                    serverObject.put("SYNC_STATUS", syncStatus);
                    // Polling counts as enabled for every status except DISABLED.
                    serverObject.put("IS_SCHEDULE_ENABLED", !(syncStatus == ThreatServerStatus.DISABLED.ordinal()));
                } else {
                    serverObject.put("SYNC_STATUS", "-");
                    serverObject.put("IS_SCHEDULE_ENABLED", false);
                }
                ProductBundle i18n = ProductBundle.getInstance();
                // The stored number indexes ThreatServerStatus.values(); a status such as
                // POLLING_FAILED falls to the default branch and gets the failed message plus a
                // help link, while the listed states get an empty link.
                switch (ThreatServerStatus.values()[((Long) serverObject.get("SYNC_STATUS")).intValue()]) {
                    case IDLE:
                        serverObject.put("FEED_STATUS_MSG", i18n.getString("Success"));
                        serverObject.put("FEED_TB_LINK", "");
                        break;
                    case POLLING:
                        serverObject.put("FEED_STATUS_MSG", i18n.getString("settings.config.threatmanagement.syncing"));
                        serverObject.put("FEED_TB_LINK", "");
                        break;
                    case DISABLED:
                        serverObject.put("FEED_STATUS_MSG", i18n.getString("settings.config.threatmanagement.paused"));
                        serverObject.put("FEED_TB_LINK", "");
                        break;
                    case YET_TO_SYNC:
                        serverObject.put("FEED_STATUS_MSG", i18n.getString("settings.config.threatmanagement.yetToSync"));
                        serverObject.put("FEED_TB_LINK", "");
                        break;
                    default:
                        serverObject.put("FEED_STATUS_MSG", i18n.getString("settings.config.threatmanagement.failed"));
                        serverObject.put("FEED_TB_LINK", "/help/StandaloneManagedServer-UserGuide/Configurations/constella-intelligence.html");
                        break;
                }
                if (dataObject.size("ITSThreatBreachMonitoring") > 0) {
                    Map<Object, Object> additionalArgs = new HashMap<>();
                    // The client time zone is handed to the formatter so LAST_SYNC shows in the
                    // caller's zone rather than the server's.
                    additionalArgs.put("clienttimezone", timeZone);
                    Row row = dataObject.getRow("ITSThreatBreachMonitoring");
                    Long lastAlertReceivedTime = (Long) row.get("LAST_ALERT_RECEIVED_TIME");
                    // No alert time yet is shown as "-".
                    if (lastAlertReceivedTime != null) {
                        serverObject.put("LAST_SYNC", TransformerUtil.getDateFromMilliSec(lastAlertReceivedTime, additionalArgs));
                    } else {
                        serverObject.put("LAST_SYNC", "-");
                    }
                }
                // A periodic row means the hourly schedule (type 0), and only the minute of its
                // start date matters: a start of 11:30 gives SCHEDULE_TIME_MINUTES 30. The
                // Calendar here uses the server's default time zone, not the client's.
                if (dataObject.size("Periodic") > 0) {
                    serverObject.put("SCHEDULE_TYPE", 0);
                    serverObject.put("SCHEDULE_TIME_MINUTES", 0);
                    Row row = dataObject.getFirstRow("Periodic");
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime((Date) row.get("START_DATE"));
                    serverObject.put("SCHEDULE_TIME_MINUTES", calendar.get(Calendar.MINUTE));
                } else if (dataObject.size("Calendar") > 0) {
                    Row row = dataObject.getFirstRow("Calendar");
                    // REPEAT_FREQUENCY is compared as a string against the enum's toString. Any
                    // other frequency leaves SCHEDULE_TYPE unset, but the time of day is still
                    // added.
                    String repeatFrequency = String.valueOf(row.get("REPEAT_FREQUENCY"));
                    if (CalendarScheduleImpl.RepeatFrequency.DAILY.toString().equals(repeatFrequency)) {
                        serverObject.put("SCHEDULE_TYPE", 1);
                    } else if (CalendarScheduleImpl.RepeatFrequency.WEEKLY.toString().equals(repeatFrequency)) {
                        serverObject.put("SCHEDULE_TYPE", 2);
                        // DAY_OF_WEEK is added only for weekly schedules, matching createSchedule,
                        // which sets a day only for type 2.
                        serverObject.put("DAY_OF_WEEK", row.get("DAY_OF_WEEK"));
                    }
                    serverObject.put("SCHEDULE_TIME_MINUTES", row.get("TIME_OF_DAY"));
                }
            }
            return serverObject;
        } catch (BaseStatusCode baseStatusCode) {
            // A BaseStatusCode raised inside passes through unchanged; any other exception is
            // logged and mapped to 7429.
            throw baseStatusCode;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception: ", e);
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
    }

    /**
     * Turns a code string into a BaseStatusCode and always throws it, never returning normally.
     * The listed strings each map to their own status code and any other string gets 65535. A null
     * code throws NullPointerException, since a Java switch on a String does not accept null.
     */
    public static void processBaseStatusCode(String code) throws BaseStatusCode {
        int statusCode;
        switch (code) {
            case "10fba9":
                statusCode = 1113001;
                break;
            case "10fbaf":
                statusCode = 1113007;
                break;
            case "10fbb4":
                statusCode = 1113012;
                break;
            case "10fbb6":
                statusCode = 1113014;
                break;
            case "10fbac":
                statusCode = 1113004;
                break;
            case "10fbad":
                statusCode = 1113005;
                break;
            case "1E01":
                statusCode = 7681;
                break;
            default:
                statusCode = 65535;
                break;
        }
        throw BaseStatusCode.getBaseStatusCode(statusCode);
    }
}
