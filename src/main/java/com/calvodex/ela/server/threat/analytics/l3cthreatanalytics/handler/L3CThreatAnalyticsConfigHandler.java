package com.calvodex.ela.server.threat.analytics.l3cthreatanalytics.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.credentials.types.KeyBasedCredentials;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.license.LicenseHandler;
import com.calvodex.ela.server.common.schedule.config.CalendarScheduleImpl;
import com.calvodex.ela.server.common.schedule.config.ELABaseScheduleImpl;
import com.calvodex.ela.server.common.schedule.config.PeriodicScheduleImpl;
import com.calvodex.ela.server.common.schedule.config.ScheduleUtil;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.calvodex.ela.server.threat.ThreatManagementAPI;
import com.calvodex.ela.server.threat.action.ThreatAnalyticsPollTask;
import com.calvodex.ela.server.threat.analytics.ThreatIntegrationDataHandler;
import com.calvodex.ela.server.threat.analytics.l3cthreatanalytics.utils.L3CThreatAnalyticsUtils;
import com.calvodex.ela.server.threat.constants.ThreatServerStatus;
import com.calvodex.itsf.common.threat.analytics.ITSThreatConstants;
import com.calvodex.itsf.common.threat.analytics.ThreatIntegrationConfigHandler;
import com.zoho.log360.agent.util.DBUtils;
import com.zoho.za.dae.database.DBManager;

import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles various functionalities of Threat Analytics Configuration, including connection testing,
 * schedule creation and deletion, credentials, and other related tasks.
 */
public class L3CThreatAnalyticsConfigHandler{

    public static final Logger LOGGER = Logger.getLogger (L3CThreatAnalyticsConfigHandler.class.getName());

    /** The schedule description */
    private static final String SERVER_SCHEDULE_DESCRIPTION = "Scheduler for polling ThreatAnalytics Feeds";

    /** Auth token availability flag for the server */
    public static AtomicBoolean isAuthTokenAvailable = null;

    /** The authentication credential ID */
    public static Long authCredID;


    /**
     * Tests the connection to the L3C Threat Analytics server using the provided access token.
     *
     * @param accessToken The access token associated with the server.
     * @return A JSONObject containing the response when testing the connection.
     * @throws BaseStatusCode If there is an error during the connection test.
     */
    public static JSONObject testConnection(String accessToken) throws BaseStatusCode {
        try {
            return ThreatManagementAPI.testL3CAnalyticsConnection(accessToken, LicenseHandler.getInstance().getLicenseID());
        }
        catch(BaseStatusCode e) {
            // Rethrown unchanged so its own status code is kept rather than mapped to 7427 below.
            throw e;
        }
        catch (IOException exception) {
            // I/O failures while reaching the server map to 1111002. Any other failure maps to
            // 7427.
            LOGGER.log(Level.SEVERE,"Exception: ",exception);
            throw BaseStatusCode.getBaseStatusCode(1111002);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception: ",e);
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * Creates a schedule for the server based on the provided parameters.
     *
     * @param scheduleFrequency       The frequency of the schedule: 0 hourly, 1 daily, 2 weekly, 3 no schedule.
     * @param scheduleTimeOfDayInMinutes The time of day in minutes for daily or weekly frequencies; for hourly, its minute of the hour is used.
     * @param scheduleDayOfWeek      The day of the week to schedule the job for weekly frequency (optional).
     * @return The ID of the created schedule, or null if no schedule was created.
     * @throws BaseStatusCode If there is an error during schedule creation.
     */
    private static Long createSchedule(int scheduleFrequency, int scheduleTimeOfDayInMinutes, Integer scheduleDayOfWeek) throws BaseStatusCode {
        try {
            String serverScheduleName = "ThreatAnalyticsServerPollSchedule";
            Long scheduleID;
            // Frequency 0 is hourly, 1 daily, 2 weekly and 3 no schedule. Any other value is
            // logged and rejected.
            switch (scheduleFrequency){
                case 0: //HOURLY
                    PeriodicScheduleImpl periodicSchedule = new PeriodicScheduleImpl(serverScheduleName, ThreatAnalyticsPollTask.class.getCanonicalName(),SERVER_SCHEDULE_DESCRIPTION);
                    periodicSchedule.setUnitsOfTime(ELABaseScheduleImpl.UnitofTime.HOURS);
                    periodicSchedule.setTimePeriod( 1L);
                    Calendar calendar = Calendar.getInstance();
                    // Start at the next occurrence of the chosen minute. An equal minute also
                    // moves to the next hour, so the start is never now or past. Example: 570
                    // gives minute 30, so at 10:45 the start is 11:30 and at 10:15 it is 10:30.
                    if(calendar.get(Calendar.MINUTE) >= scheduleTimeOfDayInMinutes % 60){
                        calendar.add(Calendar.HOUR_OF_DAY,1);
                    }
                    calendar.set(Calendar.MINUTE,scheduleTimeOfDayInMinutes % 60);
                    // Seconds are zeroed so each run lands on the minute boundary rather than
                    // inheriting the current second.
                    calendar.set(Calendar.SECOND,0);
                    periodicSchedule.setStartDate(calendar.getTime());
                    periodicSchedule.createSchedule();
                    scheduleID = (Long) periodicSchedule.getScheduleId();
                    break;
                case 1: //DAILY
                    CalendarScheduleImpl calendarDailySchedule = new CalendarScheduleImpl(serverScheduleName,ThreatAnalyticsPollTask.class.getCanonicalName(),SERVER_SCHEDULE_DESCRIPTION);
                    calendarDailySchedule.setRepeatFrequency(CalendarScheduleImpl.RepeatFrequency.DAILY);
                    calendarDailySchedule.setUnitsOfTime(ELABaseScheduleImpl.UnitofTime.MINUTES);
                    calendarDailySchedule.setTimeOfDay(scheduleTimeOfDayInMinutes);
                    // Missed runs are not skipped, so the scheduler's handling of runs missed
                    // while the server was down applies.
                    calendarDailySchedule.setSkipMissedSchedule(false);
                    calendarDailySchedule.createSchedule();
                    scheduleID = (Long) calendarDailySchedule.getScheduleId();
                    break;
                case 2: //WEEKLY
                    CalendarScheduleImpl calendarWeeklySchedule = new CalendarScheduleImpl(serverScheduleName,ThreatAnalyticsPollTask.class.getCanonicalName(),SERVER_SCHEDULE_DESCRIPTION);
                    calendarWeeklySchedule.setRepeatFrequency(CalendarScheduleImpl.RepeatFrequency.WEEKLY);
                    calendarWeeklySchedule.setUnitsOfTime(ELABaseScheduleImpl.UnitofTime.MINUTES);
                    // Only the weekly case uses scheduleDayOfWeek. Hourly and daily ignore it, so
                    // callers may pass null there.
                    calendarWeeklySchedule.setDayOfWeek(scheduleDayOfWeek);
                    calendarWeeklySchedule.setTimeOfDay(scheduleTimeOfDayInMinutes);
                    calendarWeeklySchedule.setSkipMissedSchedule(false);
                    calendarWeeklySchedule.createSchedule();
                    scheduleID = (Long) calendarWeeklySchedule.getScheduleId();
                    break;
                case 3:
                    //No schedule creation
                    scheduleID = null;
                    break;
                default:
                    LOGGER.log(Level.SEVERE, "Exception: Failed to create schedule for server");
                    throw BaseStatusCode.getBaseStatusCode(9989);
            }
            // Every accepted frequency, including 3, reaches this audit entry and marks the vendor
            // active.
            new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.SCHEDULE, ELATechnicianAuditEntry.AuditActions.ADD, "AUDIT_ADD_SCHEDULE", serverScheduleName, "ads.technician_audit.success.message").commitEntry();
            ThreatIntegrationDataHandler.updateThreatAnalyticsVendorStatus(ITSThreatConstants.ThreatTPIVendors.LOG360CLOUD,true);
            return scheduleID;
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception: Failed to create schedule for server", e);
            throw BaseStatusCode.getBaseStatusCode(9988);
        } catch (Exception e) {
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
    }

    /**
     * Deletes the schedule associated with the server.
     *
     * @return The ID of the deleted schedule, or null if no schedule was found.
     * @throws BaseStatusCode If there is an error during schedule deletion.
     */
    private static Long deleteSchedule() throws BaseStatusCode {
        try {
            Long scheduleID = L3CThreatAnalyticsUtils.getL3CAnalyticsScheduleID();
            if (scheduleID != null) {
                // The schedule row is read before removal because its SCHEDULE_NAME is needed both
                // to match the task row and for the audit entry.
                DataObject dataObject = PersistenceUtil.getSchedule(scheduleID);
                Criteria criteria =
                        new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), dataObject.getFirstValue("Schedule", "SCHEDULE_NAME"), 0);
                // The order is: remove the schedule, delete its task row by the same name, then
                // clear the stored ID. With no stored ID, nothing is touched and null is returned.
                PersistenceDBUtil.getScheduler().removeSchedule(scheduleID);
                DBUtil.deleteRow("TaskEngine_Task", criteria);
                L3CThreatAnalyticsUtils.updateL3CAnalyticsScheduleID(null);
                new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.SCHEDULE, ELATechnicianAuditEntry.AuditActions.DELETE, "AUDIT_DELETE_SCHEDULE", dataObject.getFirstValue("Schedule", "SCHEDULE_NAME").toString(), "ads.technician_audit.success.message").commitEntry();
                ThreatIntegrationDataHandler.updateThreatAnalyticsVendorStatus(ITSThreatConstants.ThreatTPIVendors.LOG360CLOUD,false);
            }
            return scheduleID;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception: Failed to delete threat schedule", e);
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
    }

    /**
     * Deletes the existing schedule of the server and, if enabled, creates a new one.
     *
     * @param enable True to create a new schedule after deleting the existing one.
     * @param addAuditEntry True to add an update audit entry for the new schedule.
     * @throws BaseStatusCode If there is an error during the schedule update.
     */
    public static void updateSchedule(boolean enable, int scheduleFrequency, int scheduleTimeOfDayInMinutes, Integer scheduleDayOfWeek, boolean addAuditEntry) throws BaseStatusCode {
        // Runs outside the try, so a failed delete throws its own 7429 before anything is created.
        // Every call first clears the stored schedule ID, even when enable is false.
        deleteSchedule();
        try {
            if (enable) {
                Long scheduleID = createSchedule(scheduleFrequency, scheduleTimeOfDayInMinutes, scheduleDayOfWeek);
                // The ID is null for frequency 3, which leaves no stored schedule even though
                // enable is true.
                L3CThreatAnalyticsUtils.updateL3CAnalyticsScheduleID(scheduleID);
                if(addAuditEntry) {
                    new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.ADVANCED_THREAT_ANALYTICS, ELATechnicianAuditEntry.AuditActions.UPDATE, "AUDIT_UPDATE_ADVANCED_THREAT_ANALYTICS", ITSThreatConstants.ThreatTPIVendors.LOG360CLOUD.getVendorName(), "ads.technician_audit.success.message").commitEntry();
                }
            }
        }
        catch (Exception e){
            // The first delete already cleared the stored ID. This second delete therefore only
            // removes a schedule whose ID was saved before a later step, such as the audit entry,
            // failed.
            if(enable)
                deleteSchedule();
            LOGGER.log(Level.SEVERE, "Exception: Failed to update threat schedule status", e);
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
    }

    public static void enableDisableSchedule(boolean isEnable) throws Exception {
        JSONArray schedules = new JSONArray();
        Long scheduleID = L3CThreatAnalyticsUtils.getL3CAnalyticsScheduleID();
        // With no stored schedule, nothing is toggled and 7427 is thrown.
        if (scheduleID != null) {
            schedules.put(scheduleID);
            // The scheduler and vendor status are switched before the try. A later failure in the
            // status update or audit yields 7429 but does not undo the toggle.
            ScheduleUtil.enableDisableSchedule(schedules, isEnable, false);
            ThreatIntegrationDataHandler.updateThreatAnalyticsVendorStatus(ITSThreatConstants.ThreatTPIVendors.LOG360CLOUD,isEnable);
            try {
                if (isEnable){
                    L3CThreatAnalyticsUtils.updateL3CAnalyticsScheduleStatus(ThreatServerStatus.POLLING);
                    new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.ADVANCED_THREAT_ANALYTICS, ELATechnicianAuditEntry.AuditActions.ENABLE, "AUDIT_ENABLE_ADVANCED_THREAT_ANALYTICS", ITSThreatConstants.ThreatTPIVendors.LOG360CLOUD.getVendorName(), "ads.technician_audit.success.message").commitEntry();
                }
                else{
                    L3CThreatAnalyticsUtils.updateL3CAnalyticsScheduleStatus(ThreatServerStatus.DISABLED);
                    new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.ADVANCED_THREAT_ANALYTICS, ELATechnicianAuditEntry.AuditActions.DISABLE, "AUDIT_DISABLE_ADVANCED_THREAT_ANALYTICS", ITSThreatConstants.ThreatTPIVendors.LOG360CLOUD.getVendorName(), "ads.technician_audit.success.message").commitEntry();
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception: Failed to update threat schedule status", e);
                throw BaseStatusCode.getBaseStatusCode(7429);
            }
        }
        else {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    public static String getAuthToken(){
        String authToken = null;
        try {
            // A null credential ID, a failed lookup or a credential that is not
            // KeyBasedCredentials all end in a null token. Errors are logged, not thrown.
            if (getAuthCredID() != null) {
                KeyBasedCredentials keyBasedCredentials = (KeyBasedCredentials) CredentialHandler.getCredential(getAuthCredID());
                authToken = keyBasedCredentials.getAuthToken();
            }
        }
        catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception while fetching auth token ",e);
        }
        return authToken;
    }

    public static boolean isAuthTokenAvailable(){
        // A null value means unknown: the credential store is consulted once and the result cached
        // until clearIsAuthTokenAvailable resets it.
        if (isAuthTokenAvailable == null){
            isAuthTokenAvailable = new AtomicBoolean(getAuthToken() != null);
        }
        // The cached value is read through the AtomicBoolean, but the null check and assignment
        // above are not atomic, so two threads may both perform the lookup.
        return isAuthTokenAvailable.get();
    }

    public static void clearIsAuthTokenAvailable(){
        // Resetting to null forces the next isAuthTokenAvailable call to look up the token again,
        // so the cache follows a credential that was just created or updated.
        isAuthTokenAvailable = null;
    }

    public static void setAuthToken(String authToken) throws BaseStatusCode{
        // Both DBUtils values are written before branching, so they change even if the credential
        // update below fails.
        DBUtils.setAuthToken(authToken);
        DBUtils.setThreatAuthToken(authToken);
        // An existing token means a credential already exists and is updated in place. Otherwise a
        // new credential is created and its ID recorded.
        if (isAuthTokenAvailable()){
            updateAuthToken(authToken);
        }
        else {
            try {
                clearIsAuthTokenAvailable();
                // The new credential ID is cached here before the server is marked configured with
                // that same ID.
                setAuthCredID(ThreatIntegrationConfigHandler.setAuthCredential(authToken));
                ThreatIntegrationConfigHandler.setServerConfigured(ITSThreatConstants.ThreatTPIVendors.LOG360CLOUD.getVendorId(), getAuthCredID());
            }
            catch (Exception e){
                throw BaseStatusCode.getBaseStatusCode(7429);
            }
        }
    }

    public static void updateAuthToken(String authToken) throws BaseStatusCode {
        try {
            clearIsAuthTokenAvailable();
            ThreatIntegrationConfigHandler.updateAuthToken(authToken, getAuthCredID());
            // Runs only after the credential update succeeds, so a failure there leaves these
            // values as they were before this call.
            DBUtils.setAuthToken(authToken);
            DBUtils.setThreatAuthToken(authToken);
        }
        catch (Exception e){
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
    }

    public static void setAuthCredID(Long credID) {
        authCredID = credID;
    }

    public static Long getAuthCredID() throws Exception {
        // Only a non-null result stays cached. While no credential is configured, each call
        // repeats the lookup.
        if (authCredID == null){
            authCredID = ThreatIntegrationConfigHandler.getAuthCredID(ITSThreatConstants.ThreatTPIVendors.LOG360CLOUD.getVendorId());
        }
        return authCredID;
    }

    /**
     * Checks if the threat sync data call has failed for the L3C Threat Analytics server.
     *
     * @return True if the sync failed; false otherwise.
     */
    public static boolean isSyncFailed() {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ThreatAnalyticsServers"));
            selectQuery.addSelectColumn(Column.getColumn("ThreatAnalyticsServers", "ANALYTICS_SERVER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ThreatAnalyticsServers", "ANALYTICS_SERVER_SCHEDULE_ID"));
            // Matches only server ID "1" with status value 4. Any matching row counts as a failed
            // sync.
            Criteria criteria = new Criteria(Column.getColumn("ThreatAnalyticsServers", "ANALYTICS_SERVER_STATUS"), Long.valueOf(4L), 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ThreatAnalyticsServers", "ANALYTICS_SERVER_ID"), "1", 0));
            selectQuery.setCriteria(criteria);
            Persistence persistence = DBManager.getPersistence();
            DataObject dataObject = persistence.get(selectQuery);
            if (dataObject.size("ThreatAnalyticsServers") > 0) {
                return true;
            }
            return false;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to check threat analytics sync status : " + e);
            // A query error reports false, so callers cannot tell a failed check from a healthy
            // sync.
            return false;
        }
    }

    /**
     * Checks whether the plugin is available, whether the L3C Threat Analytics server is enabled and has an auth token, and whether the license is registered.
     *
     * @return True if the plugin is available, the L3C Analytics server is enabled and has an auth token, and the license is registered; false otherwise.
     */
    public static boolean isL3CAnalyticsConfiguredAndEnabled() throws JSONException {
        // Checks run left to right and stop at the first false. The credential lookup behind
        // isAuthTokenAvailable happens only when the plugin is available and the server is
        // enabled.
        return ThreatIntegrationDataHandler.isPluginAvailable() && L3CThreatAnalyticsUtils.isServerEnabled() && isAuthTokenAvailable() && ThreatIntegrationDataHandler.isRegisteredLicense();
    }

}
