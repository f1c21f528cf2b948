/*
 * Creates, edits, deletes, enables or disables, and reads table export schedules. It keeps the
 * ELATableExportSchedules and ELAExportScheduleConfigurations rows in step with the generic
 * Schedule, Periodic, Calendar and Task_Input rows. Requests arrive as JSON, and their FREQUENCY
 * ordinal picks a periodic schedule (once, hourly, daily) or a calendar schedule (weekly,
 * monthly), built by the two private factory methods. Create and update only assemble a DataObject
 * and hand it back for the caller to persist, while delete, enable/disable and criteria saving
 * write to the database themselves. Saved filter criteria are stored from, and read back into, the
 * same GROUPS/CONDITIONS JSON shape.
 */
package com.calvodex.ela.server.common.export.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.onpremise.export.ExportHistory;
import com.calvodex.ads.fw.onpremise.export.ExportStatusUpdater;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.common.schedule.config.CalendarScheduleImpl;
import com.calvodex.ela.server.common.schedule.config.ELABaseScheduleImpl;
import com.calvodex.ela.server.common.schedule.config.PeriodicScheduleImpl;
import com.calvodex.ela.server.common.schedule.config.ScheduleUtil;
import com.calvodex.ela.server.common.schedule.criteria.ScheduleCriteria;
import com.calvodex.ela.server.common.schedule.export.TableBaseExportSchedule;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.calvodex.itsf.common.io.file.FileHandler;
import com.calvodex.itsf.common.util.JSONUtil;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers and no fields, so each method reads everything it needs from the
 * request or the database.
 */
public class TableScheduleUtil 
{
    
    /**
     * The ordinals 0 to 4 are what requests send as FREQUENCY and what is stored in
     * EXPORT_FREQUENCY. The code compares them by range: below WEEKLY means periodic, WEEKLY or
     * MONTHLY means calendar. Reordering or inserting constants would change the meaning of stored
     * rows and of every comparison in this class.
     */
    public static enum Frequency {
        ONCE, HOURLY, //runs repeatedly at specified time in a day
        DAILY, WEEKLY, MONTHLY;
    };
    
    
    /**
     * Returns the DataObject with the schedule details constructed from the given request JSON
     * @param request
     * @param userID
     * @return
     * @throws BaseStatusCode 
     */
    
    public static DataObject getNewScheduleDO(JSONObject request, Long userID, Locale locale) throws BaseStatusCode {
        try {
            // Display names must be unique across table export schedules, so a request whose
            // SCHEDULE_DISPLAY_NAME equals a stored one is refused before any schedule is built.
            if(isScheduleExists(request.optString("SCHEDULE_DISPLAY_NAME", null))) {
                throw BaseStatusCode.getBaseStatusCode(7938);
            }
            // Only a one-time run (FREQUENCY 0, ONCE) is checked against the clock: a SCHEDULE_AT
            // in epoch milliseconds earlier than now is refused. Repeating schedules compute their
            // own next start.
            if(request.getInt("FREQUENCY")==0 && request.getJSONObject("TIME").getLong("SCHEDULE_AT")<System.currentTimeMillis()) {
                throw BaseStatusCode.getBaseStatusCode(12290);
            }
            // This must stay ahead of the factory calls below, which read SCHEDULE_NAME back from
            // this same request object as the schedule's name. For example, TABLE_ID 12 and
            // display name Sales give "Table Schedule : 12 : Sales".
            request.put("SCHEDULE_NAME","Table Schedule : "+request.getLong("TABLE_ID")+ " : " +request.optString("SCHEDULE_DISPLAY_NAME", null));
            JSONObject time = request.getJSONObject("TIME");
            ELABaseScheduleImpl schedule = null;
            final Integer frequency = request.getInt("FREQUENCY");
            // Ordinals below WEEKLY build a periodic schedule, and WEEKLY or MONTHLY build a
            // calendar schedule. Anything above MONTHLY is refused. For example, FREQUENCY 2 gives
            // a 24-hour periodic schedule and FREQUENCY 4 a monthly calendar one.
            if(frequency <Frequency.WEEKLY.ordinal()) {
                schedule= getPeriodicSchedule(frequency, request);
            } else if(frequency <=Frequency.MONTHLY.ordinal()){
                schedule= getCalendarSchedule(frequency, request);
            } else {
                throw BaseStatusCode.getBaseStatusCode(7427);
            }
            // Starts from the DataObject produced by the schedule implementation and appends the
            // export rows to it, so a single DataObject carries everything the caller persists.
            DataObject dobj = schedule.getDataObject();
            Row row = new Row("ELATableExportSchedules");
            // Generated column values are filled in here, before the configuration row below
            // copies EXPORT_ID from this row.
            DataAccess.generateValues(row);
            row.set("SCHEDULE_ID",schedule.getScheduleId());
            row.set("SCHEDULE_DISPLAY_NAME", request.optString("SCHEDULE_DISPLAY_NAME", null));
            row.set("AUTHOR", userID);
            row.set("EMAIL_ADDRESS", request.optString("EMAIL_ADDRESS", null));
            if(request.has("EMAIL_SUBJECT")) {
                row.set("EMAIL_SUBJECT", request.optString("EMAIL_SUBJECT", null));
            } else {
                row.set("EMAIL_SUBJECT", ProductBundle.getInstance().getString(locale, "ela.schedule.defaultMailSubject"));
            }
            // The stored frequency can differ from the one used to build the schedule. A
            // RUN_ON_WEEKDAYS key in ADDITIONAL_PARAMS_STR records DAILY (2), even when the
            // schedule itself was built from, say, WEEKLY. getUpdatedScheduleDO uses that key to
            // recognise such rows as calendar-based.
            int subtype = frequency;
            if(request.has("ADDITIONAL_PARAMS_STR")) {
                JSONObject additionalParamsJSON = request.getJSONObject("ADDITIONAL_PARAMS_STR");
                if(additionalParamsJSON.has("RUN_ON_WEEKDAYS")) {
                    subtype = Frequency.DAILY.ordinal();
                }
            }
            row.set("EXPORT_FREQUENCY", subtype);
            row.set("EXPORT_TIME_TYPE", time.getInt("TYPE"));
            // A missing HOURS or MINUTES is stored as -1, as with a one-time schedule whose TIME
            // carries only SCHEDULE_AT.
            row.set("HOURS", time.optInt("HOURS", -1));
            row.set("MINUTES", time.optInt("MINUTES", -1));
            dobj.addRow(row);
            Row confRow = new Row("ELAExportScheduleConfigurations");
            // Links the configuration to the export row through EXPORT_ID. TABLE_ID and FORMAT are
            // required and throw JSONException when missing. The two parameter blobs are stored as
            // JSON text only when present.
            confRow.set("EXPORT_ID", row.get("EXPORT_ID"));
            confRow.set("TABLE_ID", request.getInt("TABLE_ID"));
            confRow.set("REQ_UNIQUE_ID", request.optString("REQ_UNIQUE_ID", null));
            confRow.set("FORMAT", request.getInt("FORMAT"));
            if(request.has("ADDITIONAL_PARAMS_STR")) {
                confRow.set("ADDITIONAL_PARAMS_STR", request.get("ADDITIONAL_PARAMS_STR").toString());
            }
            if(request.has("ADDITIONAL_PARAMS_ROW")) {
                confRow.set("ADDITIONAL_PARAMS_ROW", request.get("ADDITIONAL_PARAMS_ROW").toString());
            }
            dobj.addRow(confRow);
            // The audit entry is committed here, while the returned DataObject is not persisted by
            // this method; persisting it is left to the caller.
            new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.SCHEDULE, ELATechnicianAuditEntry.AuditActions.ADD, "AUDIT_ADD_SCHEDULE", request.optString("SCHEDULE_DISPLAY_NAME", null), "ads.technician_audit.success.message").commitEntry();
            return dobj;
        } catch (JSONException | DataAccessException exp) {
            // JSON and data-access failures become 7431. Status codes thrown earlier in the try
            // are not caught here and reach the caller unchanged.
            exp.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(7431);
        }
    }
    
    /**
     * Returns the DataObject of the existing schedule updated with the given request JSON
     * @param request
     * @return
     * @throws BaseStatusCode 
     */
    public static DataObject getUpdatedScheduleDO(JSONObject request) throws BaseStatusCode {
        try {
            JSONObject time = request.getJSONObject("TIME");
            Integer frequency = request.getInt("FREQUENCY");
            // As on create, only a ONCE request whose SCHEDULE_AT is already past is refused.
            if(frequency ==0 && time.getLong("SCHEDULE_AT")<System.currentTimeMillis()) {
                throw BaseStatusCode.getBaseStatusCode(12290);
            }
            // Loads the export, configuration, Schedule, Periodic, Calendar and Task_Input rows
            // for EXPORT_ID. Whole Periodic, Calendar and Task_Input rows are selected because the
            // branches below edit or delete them in place.
            SelectQuery selectQuery = getScheduleQuery(request.getLong("EXPORT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Periodic", "*"));
            selectQuery.addSelectColumn(Column.getColumn("Calendar", "*"));
            selectQuery.addSelectColumn(Column.getColumn("Task_Input", "*"));
            selectQuery.addSelectColumn(Column.getColumn("ELAExportScheduleConfigurations", "ADDITIONAL_PARAMS_STR"));
            DataObject dobj = (DataObject) PersistenceDBUtil.getPersistence().get(selectQuery);
            Row row = dobj.getRow("ELATableExportSchedules");
            Row exportConfigRow = dobj.getRow("ELAExportScheduleConfigurations");
            // Four cases follow, decided by the new FREQUENCY and the stored state. The old
            // schedule counts as periodic only when EXPORT_FREQUENCY is below WEEKLY and the
            // stored ADDITIONAL_PARAMS_STR lacks RUN_ON_WEEKDAYS, since create stores such weekday
            // rows as DAILY while building a calendar schedule. Here old and new are both
            // periodic, so the Periodic row is rewritten in place. The stored parameter text is
            // parsed as JSON, and a parse failure ends in the generic 7432 error.
            if (frequency < Frequency.WEEKLY.ordinal() && ((int) row.get("EXPORT_FREQUENCY") <  Frequency.WEEKLY.ordinal() && !new JSONObject((String) exportConfigRow.get("ADDITIONAL_PARAMS_STR")).has("RUN_ON_WEEKDAYS"))) {//Both old and new config is periodic
                PeriodicScheduleImpl periodicSchedule = getPeriodicSchedule(frequency, request);
                Row periodicRow = dobj.getRow("Periodic");
                periodicRow.set("TIME_PERIOD", periodicSchedule.getTimePeriod());
                periodicRow.set("UNIT_OF_TIME", periodicSchedule.getUnitsOfTime().getCondnString());
                // Dates are written as formatted strings. Only ONCE sets an end date, so moving to
                // hourly or daily writes END_DATE as null.
                periodicRow.set("START_DATE", periodicSchedule.getStartDate()!=null?ELABaseScheduleImpl.DATEFORMAT.format(periodicSchedule.getStartDate()):null);
                periodicRow.set("END_DATE", periodicSchedule.getEndDate()!=null?ELABaseScheduleImpl.DATEFORMAT.format(periodicSchedule.getEndDate()):null);
                periodicRow.set("EXECUTE_IMMEDIATELY", periodicSchedule.isExecuteImediately());
                Row taskInput = dobj.getRow("Task_Input");
                // Task_Input's SCHEDULE_TIME is moved to the new initial run time along with the
                // configuration row.
                taskInput.set("SCHEDULE_TIME", ELABaseScheduleImpl.DATEFORMAT.format(periodicSchedule.getInitialScheduleTime()));
                dobj.updateRow(periodicRow);
                dobj.updateRow(taskInput);
            } else if((frequency >= Frequency.WEEKLY.ordinal()  && (int) row.get("EXPORT_FREQUENCY") >= Frequency.WEEKLY.ordinal()) || (frequency >= Frequency.WEEKLY.ordinal() &&  new JSONObject((String) exportConfigRow.get("ADDITIONAL_PARAMS_STR")).has("RUN_ON_WEEKDAYS"))) { //Both old and new config is calendar
                Row calendarRow= dobj.getRow("Calendar");
                CalendarScheduleImpl calScheduleImpl = getCalendarSchedule(frequency, request);
                calendarRow.set("REPEAT_FREQUENCY",calScheduleImpl.getRepeatFrequency().getFrequency());
                calendarRow.set("TIME_OF_DAY",calScheduleImpl.getTimeOfDay());
                calendarRow.set("UNIT_OF_TIME", calScheduleImpl.getUnitsOfTime().getCondnString());
                calendarRow.set("DAY_OF_WEEK", calScheduleImpl.getDayOfWeek());
                calendarRow.set("WEEK", calScheduleImpl.getWeek().longValue());
                calendarRow.set("DATE_OF_MONTH", calScheduleImpl.getDateOfMonth());
                calendarRow.set("MONTH_OF_YEAR", calScheduleImpl.getMonthOfYear());
                calendarRow.set("YEAR_OF_DECADE", calScheduleImpl.getYearOfDecade());
                calendarRow.set("USE_DATE_IN_REVERSE", calScheduleImpl.useDateInReverse());
                dobj.updateRow(calendarRow);
                Row taskInput = dobj.getRow("Task_Input");
                taskInput.set("SCHEDULE_TIME", ELABaseScheduleImpl.DATEFORMAT.format(calScheduleImpl.getInitialScheduleTime()));
                dobj.updateRow(taskInput);
            } 
            else if(frequency >= Frequency.WEEKLY.ordinal())//Old config periodic, new config calendar
            {
                // The Periodic row is dropped and a fresh Calendar configuration row takes over
                // its SCHEDULE_ID. The Schedule and Task_Input rows stay, and only the schedule
                // kind changes.
                Row periodicRow = dobj.getRow("Periodic");
                Row calendarRow = getCalendarSchedule(frequency, request).getConfigRow();
                calendarRow.set("SCHEDULE_ID",periodicRow.get("SCHEDULE_ID"));
                dobj.deleteRow(periodicRow);
                dobj.addRow(calendarRow);
                // A second CalendarScheduleImpl is built from the same request, only to read its
                // initial schedule time.
                CalendarScheduleImpl calScheduleImpl = getCalendarSchedule(frequency, request);
                Row taskInput = dobj.getRow("Task_Input");
                taskInput.set("SCHEDULE_TIME", ELABaseScheduleImpl.DATEFORMAT.format(calScheduleImpl.getInitialScheduleTime()));
                dobj.updateRow(taskInput);

            } 
            else //Old config Calendar, new config Periodic
            {
                // Reached when the new FREQUENCY is below WEEKLY but the old schedule is
                // calendar-based (stored WEEKLY/MONTHLY, or RUN_ON_WEEKDAYS present). The Calendar
                // row is swapped for a Periodic row carrying the same SCHEDULE_ID.
                Row calendarRow = dobj.getRow("Calendar");
                Row periodicRow = getPeriodicSchedule(frequency, request).getConfigRow();
                periodicRow.set("SCHEDULE_ID",calendarRow.get("SCHEDULE_ID"));
                dobj.deleteRow(calendarRow);
                dobj.addRow(periodicRow);
                PeriodicScheduleImpl periodicSchedule = getPeriodicSchedule(frequency, request);
                Row taskInput = dobj.getRow("Task_Input");
                taskInput.set("SCHEDULE_TIME", ELABaseScheduleImpl.DATEFORMAT.format(periodicSchedule.getInitialScheduleTime()));
                dobj.updateRow(taskInput);
            }
            // The same RUN_ON_WEEKDAYS rule as on create decides the stored frequency. When the
            // request omits ADDITIONAL_PARAMS_STR, the stored parameters are kept and the
            // frequency is stored as sent.
            if(request.has("ADDITIONAL_PARAMS_STR")) {
                JSONObject additionalParamsJSON = request.getJSONObject("ADDITIONAL_PARAMS_STR");
                if(additionalParamsJSON.has("RUN_ON_WEEKDAYS")) {
                    frequency = Frequency.DAILY.ordinal();
                }
                exportConfigRow.set("ADDITIONAL_PARAMS_STR", request.optString("ADDITIONAL_PARAMS_STR", null));
            }
            // EMAIL_ADDRESS is overwritten on every update and becomes null when the request
            // leaves it out. A missing EMAIL_SUBJECT keeps the stored subject instead of the
            // localized default used on create.
            row.set("EMAIL_ADDRESS", request.optString("EMAIL_ADDRESS", null));
            if(request.has("EMAIL_SUBJECT")) {
                row.set("EMAIL_SUBJECT", request.optString("EMAIL_SUBJECT", null));
            }
            row.set("EXPORT_FREQUENCY",frequency);
            row.set("EXPORT_TIME_TYPE", time.getInt("TYPE"));
            row.set("HOURS", time.optInt("HOURS", -1));
            row.set("MINUTES", time.optInt("MINUTES", -1));
            dobj.updateRow(row);
            row = dobj.getRow("ELAExportScheduleConfigurations");
            // FORMAT is required on update too, and ADDITIONAL_PARAMS_ROW is replaced only when
            // sent.
            exportConfigRow.set("FORMAT", request.getInt("FORMAT"));
            if(request.has("ADDITIONAL_PARAMS_ROW")) {
                exportConfigRow.set("ADDITIONAL_PARAMS_ROW", request.optString("ADDITIONAL_PARAMS_ROW", null));
            }
            dobj.updateRow(exportConfigRow);
            // The display name for the audit text is read back by EXPORT_ID; this method does not
            // change SCHEDULE_DISPLAY_NAME.
            new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.SCHEDULE, ELATechnicianAuditEntry.AuditActions.UPDATE, "AUDIT_UPDATE_SCHEDULE", ScheduleUtil.getScheduleInfo(request.getLong("EXPORT_ID")).optString("SCHEDULE_DISPLAY_NAME", null), "ads.technician_audit.success.message").commitEntry();
            return dobj;
        } catch (BaseStatusCode bs) {
            // This is rethrown first so that specific codes such as 12290 are not replaced by the
            // generic 7432 in the next catch.
            throw bs;
        } catch (Exception exp) {
            exp.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(7432);
        }
    }
    

    
    /**
     * Deletes the schedules from DB along with their exported data files.
     * @param exportIDarray
     * @throws com.calvodex.ads.fw.common.response.BaseStatusCode
     */
    public static void deleteExportSchedule(JSONArray exportIDarray) throws BaseStatusCode {
        // An empty array does nothing, and no audit entry is written.
        if(exportIDarray.length() != 0) {
            try {
                Long[] exportIDs = JSONUtil.toLongArray(exportIDarray);
                SelectQuery query = new SelectQueryImpl(Table.getTable("ELATableExportSchedules"));
                // The left join keeps schedules that have never produced an export, so they are
                // still found and deleted. Each history row contributes one file path.
                query.addJoin(new Join("ELATableExportSchedules", "ELATableExportScheduleHistory", new String[] {"EXPORT_ID"}, new String[] {"EXPORT_ID"}, Join.LEFT_JOIN));
                query.addSelectColumn(Column.getColumn("ELATableExportSchedules", "EXPORT_ID"));
                query.addSelectColumn(Column.getColumn("ELATableExportSchedules", "SCHEDULE_ID"));
                query.addSelectColumn(Column.getColumn("ELATableExportSchedules", "SCHEDULE_DISPLAY_NAME"));
                // History's EXPORT_ID is aliased so it does not clash with the schedule's
                // EXPORT_ID column in the result.
                query.addSelectColumn(Column.getColumn("ELATableExportScheduleHistory", "EXPORT_ID", "HISTORY_EXPORT_ID"));
                query.addSelectColumn(Column.getColumn("ELATableExportScheduleHistory", "DOWNLOAD_PATH"));
                query.addSelectColumn(Column.getColumn("ELATableExportScheduleHistory", "HISTORY_ID"));

                query.setCriteria(new Criteria(Column.getColumn("ELATableExportSchedules", "EXPORT_ID"), exportIDs, QueryConstants.IN));
                JSONArray scheduleIDs = new JSONArray();
                DataObject dobj = PersistenceDBUtil.getPersistence().get(query);
                Iterator iter;
                Set <String> deletedFiles = new HashSet<>();
                /*Deleting the exported data files and their zip archives*/
                iter = dobj.getRows("ELATableExportScheduleHistory");
                // Each exported file is deleted together with a sibling archive of the same base
                // name: sales.csv also removes sales.zip if that exists. The paths are remembered
                // for the in-memory cleanup below.
                while(iter.hasNext()){
                    Row row = (Row)iter.next();
                    String filePath = (String) row.get("DOWNLOAD_PATH");
                    FileHandler.deleteFile(filePath);
                    deletedFiles.add(filePath);
                    File zipArchive = new File(FilenameUtils.removeExtension(filePath) + ".zip");
                    if(zipArchive.exists()) {
                        FileHandler.deleteFile(zipArchive);
                    }
                }
                // ExportHistory entries for the default admin user are removed when their file
                // path exactly matches one of the files just deleted.
                for(ExportStatusUpdater updater : ExportHistory.getInstance().getExportsData(TechnicianUtil.getDefaultAdminUserID(), (long) Integer.MAX_VALUE).values()) {
                    if(deletedFiles.contains(updater.getFilePath())) {
                        ExportHistory.getInstance().remove(updater.getExportId(), TechnicianUtil.getDefaultAdminUserID());
                    }
                }
                // Collects SCHEDULE_IDs for the schedule deletion, and display names for one
                // comma-joined audit message such as "Daily A,Weekly B".
                iter = dobj.getRows("ELATableExportSchedules");
                List <String> scheduleName = new ArrayList<>();
                while(iter.hasNext()){
                    Row row = (Row)iter.next();
                    scheduleIDs.put((Long)row.get("SCHEDULE_ID"));
                    scheduleName.add((String)row.get("SCHEDULE_DISPLAY_NAME"));
                }
                // Runs after the file cleanup, so the files are gone before the schedule rows are
                // removed from the database.
                ScheduleUtil.deleteSchedule(scheduleIDs,false); // deleting from DB
                new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.SCHEDULE, ELATechnicianAuditEntry.AuditActions.DELETE, "AUDIT_DELETE_SCHEDULE", String.join(",", scheduleName), "ads.technician_audit.success.message").commitEntry();
            } catch (DataAccessException | JSONException exp) {
                exp.printStackTrace();
                throw BaseStatusCode.getBaseStatusCode(7939);
            }
        }
    }
    
    /**
     * Finds the export rows for the given EXPORT_IDs and passes their SCHEDULE_IDs to ScheduleUtil
     * in one call. It then writes a single ENABLE or DISABLE audit entry listing all display
     * names. IDs that match no row are ignored, and when none match nothing is changed or audited.
     * Data-access failures map to 7429 and JSON failures to 7432.
     */
    public static void enableDisableSchedule(JSONArray exportIDs, boolean isEnable) throws BaseStatusCode{
        try {
            Criteria criteria = new Criteria(Column.getColumn("ELATableExportSchedules", "EXPORT_ID"), JSONUtil.toLongArray(exportIDs), QueryConstants.IN);
            DataObject dobj = PersistenceDBUtil.getPersistence().get("ELATableExportSchedules", criteria);
            Iterator iter = dobj.getRows("ELATableExportSchedules");
            if(iter.hasNext()){
                JSONArray scheduleIDs = new JSONArray();
                List <String> scheduleName = new ArrayList<>();
                while(iter.hasNext()){
                    Row row = (Row)iter.next();
                    scheduleIDs.put((Long)row.get("SCHEDULE_ID"));
                    scheduleName.add((String)row.get("SCHEDULE_DISPLAY_NAME"));
                }
                ScheduleUtil.enableDisableSchedule(scheduleIDs, isEnable, false);
                if(isEnable) {
                    new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.SCHEDULE, ELATechnicianAuditEntry.AuditActions.ENABLE, "AUDIT_ENABLE_SCHEDULE", String.join(",", scheduleName), "ads.technician_audit.success.message").commitEntry();
                } else {
                    new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.SCHEDULE, ELATechnicianAuditEntry.AuditActions.DISABLE, "AUDIT_DISABLE_SCHEDULE", String.join(",", scheduleName), "ads.technician_audit.success.message").commitEntry();
                }
            }
       } catch(DataAccessException dae){
           dae.printStackTrace();
           throw BaseStatusCode.getBaseStatusCode(7429);
       } catch(JSONException je){
           je.printStackTrace();
           throw BaseStatusCode.getBaseStatusCode(7432);
       }
    }

   
    
    /**
       Get ELATableExportSchedule Info for loading to the edit schedule modal in the UI 
     */
    public static JSONObject getScheduleInfo(Long exportID,TimeZone tz) throws BaseStatusCode {
        // Most keys mirror what create and update read, such as FORMAT, HOURS, MINUTES and
        // FREQUENCY (taken from EXPORT_FREQUENCY), so the edit form can send back what it loaded.
        // With org.json, putting a null value leaves the key out.
        JSONObject schedule = new JSONObject();
        try {
            // Reuses the shared schedule query and adds the parameter blobs and the Calendar
            // reverse flag that the code below reads.
            SelectQuery selectQuery = getScheduleQuery(exportID);
            selectQuery.addSelectColumn(Column.getColumn("ELAExportScheduleConfigurations", "ADDITIONAL_PARAMS_STR"));
            selectQuery.addSelectColumn(Column.getColumn("ELAExportScheduleConfigurations", "ADDITIONAL_PARAMS_ROW"));
            selectQuery.addSelectColumn(Column.getColumn("Calendar", "USE_DATE_IN_REVERSE"));
            DataObject dobj = (DataObject) PersistenceDBUtil.getPersistence().get(selectQuery);
            Row row = dobj.getRow("ELATableExportSchedules");
            schedule.put("SCHEDULE_ID", row.get("SCHEDULE_ID"));
            schedule.put("SCHEDULE_DISPLAY_NAME", row.get("SCHEDULE_DISPLAY_NAME"));
            schedule.put("FREQUENCY", row.get("EXPORT_FREQUENCY"));
            schedule.put("EXPORT_TIME_TYPE", row.get("EXPORT_TIME_TYPE"));
            schedule.put("HOURS", row.get("HOURS"));
            schedule.put("MINUTES", row.get("MINUTES"));
            schedule.put("EMAIL_ADDRESS", row.get("EMAIL_ADDRESS"));
            schedule.put("EMAIL_SUBJECT", row.get("EMAIL_SUBJECT"));
            
            row = dobj.getRow("ELAExportScheduleConfigurations");
            schedule.put("FORMAT", row.get("FORMAT"));
            schedule.put("ADDITIONAL_PARAMS_STR", row.get("ADDITIONAL_PARAMS_STR"));
            schedule.put("ADDITIONAL_PARAMS_ROW", row.get("ADDITIONAL_PARAMS_ROW"));
            
            row = dobj.getRow("Periodic");
            
            // Periodic and Calendar come from left joins, so either row may be missing. For a
            // periodic schedule, START_DATE is returned as SCHEDULE_AT, formatted as a display
            // date in the caller's time zone.
            if(row!=null) {
                Long scheduleTime = ((Timestamp)dobj.getRow("Periodic").get("START_DATE")).getTime();
                schedule.put("SCHEDULE_AT", DateFormatUtil.getDisplayDateString(new Date(scheduleTime), tz));
            }
            
            row = dobj.getRow("Calendar");
            if(row!=null) {
                schedule.put("DAY_OF_WEEK",row.get("DAY_OF_WEEK"));
                // With USE_DATE_IN_REVERSE set, the returned day is 31 minus the stored value: a
                // stored 30 is returned as 1, and a stored 0 as 31.
                if((boolean) row.get("USE_DATE_IN_REVERSE")) {
                    int dateOfMonth = (int) row.get("DATE_OF_MONTH");
                    schedule.put("DATE_OF_MONTH", 31 - dateOfMonth);
                } else {
                    schedule.put("DATE_OF_MONTH",row.get("DATE_OF_MONTH"));
                }
            }
        } catch(Exception e) {
            // Any failure ends here as 7429, including an EXPORT_ID with no matching row, because
            // getRow then returns null.
            e.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
        return schedule;
    }
    
    
    
    /**
     * Returns the periodicSchedule instance constructed from the request JSON
     * @param frequency
     * @param request
     * @return
     * @throws JSONException
     * @throws BaseStatusCode 
     */
    
    private static PeriodicScheduleImpl getPeriodicSchedule(Integer frequency,JSONObject request) throws JSONException, BaseStatusCode
    {
        JSONObject time = request.getJSONObject("TIME");
        // The name is read from SCHEDULE_NAME, which create puts into the request; optString gives
        // an empty string when the key is absent. The task class is resolved through
        // getScheduleClass.
        PeriodicScheduleImpl periodicSchedule = new PeriodicScheduleImpl(request.optString("SCHEDULE_NAME"),getScheduleClass(request.optString("SCHEDULE_CLASS", null)));
        // For ONCE, the start, end and first run all equal SCHEDULE_AT, with a 100-second period.
        if(frequency==Frequency.ONCE.ordinal()){
            Date date = new Date(time.getLong("SCHEDULE_AT"));//Schedule time
            periodicSchedule.setTimePeriod(100l);
            periodicSchedule.setUnitsOfTime(ELABaseScheduleImpl.UnitofTime.SECONDS);
            periodicSchedule.setInitialScheduleTime(date);
            periodicSchedule.setStartDate(date);
            periodicSchedule.setEndDate(date);
        }
        else{
            // Repeating schedules start from now and move to the next occurrence of the requested
            // minute. If that minute has already passed this hour, an hour is added first. At
            // 10:40 with MINUTES 15 the start is 11:15; at 10:10 it is 10:15.
            DateTime date=new DateTime(new Date());//Current date time
            int minutes=time.getInt("MINUTES");//User request minutes
            if(date.getMinuteOfHour()>minutes){
                date = date.plusHours(1);//Hour increment 
            }
            // Seconds and milliseconds are cleared so runs fall on the minute. At 10:15:30 with
            // MINUTES 15 the start becomes 10:15:00, slightly before now.
            date = date.withMinuteOfHour(minutes);
            date = date.withSecondOfMinute(0);
            date = date.withMillisOfSecond(0);
            periodicSchedule.setUnitsOfTime(ELABaseScheduleImpl.UnitofTime.HOURS);
           if(frequency==Frequency.HOURLY.ordinal()){
              periodicSchedule.setTimePeriod(1l);//Hour 
           }
           else{
               periodicSchedule.setTimePeriod(24l);//24 Hours
               // Daily runs then replace the hour on the day reached above. At 23:40 with HOURS 6
               // and MINUTES 15, the hour step reaches 00:15 the next day, and the result is 06:15
               // on that day.
               date=date.withHourOfDay(time.getInt("HOURS"));//Time of day(hours)
           }
           periodicSchedule.setInitialScheduleTime(date.toDate());
           periodicSchedule.setStartDate(date.toDate());
        }
        // Missed runs are flagged to be skipped for every periodic schedule built here, one-time
        // and repeating alike.
        periodicSchedule.setSkipMissedSchedule(Boolean.TRUE);
        return periodicSchedule;
    }
    
    /**
     * Returns the calendarSchedule instance constructed from the request JSON
     * @param frequency
     * @param request
     * @return
     * @throws JSONException
     * @throws BaseStatusCode 
     */
    
    private static CalendarScheduleImpl getCalendarSchedule(Integer frequency,JSONObject request) throws JSONException, BaseStatusCode
    {
        JSONObject time = request.getJSONObject("TIME");
        CalendarScheduleImpl calendarSchedule = new  CalendarScheduleImpl(request.optString("SCHEDULE_NAME"),getScheduleClass(request.optString("SCHEDULE_CLASS", null)));
        // Only WEEKLY reads DAY_OF_WEEK. Any other frequency passed in is treated as MONTHLY and
        // reads DATE_OF_MONTH.
        if(frequency==Frequency.WEEKLY.ordinal()){
            calendarSchedule.setRepeatFrequency(CalendarScheduleImpl.RepeatFrequency.WEEKLY);
            calendarSchedule.setDayOfWeek(time.getInt("DAY_OF_WEEK"));
        }
        else{
            calendarSchedule.setRepeatFrequency(CalendarScheduleImpl.RepeatFrequency.MONTHLY);
            calendarSchedule.setDateOfMonth(time.getInt("DATE_OF_MONTH"));
        }
        // Time of day is stored as seconds since midnight: HOURS 14 and MINUTES 30 give 14*3600 +
        // 30*60 = 52200. Both keys are required here, unlike the -1 defaults stored on the export
        // row.
        Long secondsOfDay=(time.getInt("HOURS")*3600L) + (time.getInt("MINUTES")*60L);
        calendarSchedule.setTimeOfDay(secondsOfDay);
        calendarSchedule.setUnitsOfTime(ELABaseScheduleImpl.UnitofTime.SECONDS);
        calendarSchedule.setSkipMissedSchedule(Boolean.TRUE);
        return calendarSchedule;
    }
    
    /**
     * Returns the query used to get schedule details
     * @param exportID
     * @return 
     */
    private static SelectQuery getScheduleQuery(Long exportID){
        // The inner joins mean an export missing its configuration row or Schedule row returns
        // nothing. Calendar, Periodic and Task_Input are left joins, so a schedule lacking one of
        // them is still returned.
        SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("ELATableExportSchedules"));
        selectQuery.addJoin(new Join(Table.getTable("ELATableExportSchedules"), Table.getTable("ELAExportScheduleConfigurations"),new String[]{"EXPORT_ID"},new String[]{"EXPORT_ID"},Join.INNER_JOIN));
        selectQuery.addJoin(new Join(Table.getTable("ELATableExportSchedules"), Table.getTable("Schedule"),new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},Join.INNER_JOIN));
        selectQuery.addJoin(new Join(Table.getTable("Schedule"),Table.getTable("Calendar"),new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},Join.LEFT_JOIN));
        selectQuery.addJoin(new Join(Table.getTable("Schedule"),Table.getTable("Periodic"),new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},Join.LEFT_JOIN));
        selectQuery.addJoin(new Join(Table.getTable("Schedule"),Table.getTable("Task_Input"),new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},Join.LEFT_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("ELATableExportSchedules", "EXPORT_ID"));
        // Several tables share the SCHEDULE_ID column name, so the copies from
        // ELATableExportSchedules, Calendar and Periodic get aliases.
        selectQuery.addSelectColumn(Column.getColumn("ELATableExportSchedules","SCHEDULE_ID","EXPORT_SCHEDULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELATableExportSchedules", "SCHEDULE_DISPLAY_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ELATableExportSchedules", "EXPORT_FREQUENCY"));
        selectQuery.addSelectColumn(Column.getColumn("ELATableExportSchedules", "EXPORT_TIME_TYPE"));
        selectQuery.addSelectColumn(Column.getColumn("ELATableExportSchedules", "AUTHOR"));
        selectQuery.addSelectColumn(Column.getColumn("ELATableExportSchedules", "HOURS"));
        selectQuery.addSelectColumn(Column.getColumn("ELATableExportSchedules", "MINUTES"));
        selectQuery.addSelectColumn(Column.getColumn("ELATableExportSchedules", "EMAIL_ADDRESS"));
        selectQuery.addSelectColumn(Column.getColumn("ELATableExportSchedules", "EMAIL_SUBJECT"));
        selectQuery.addSelectColumn(Column.getColumn("ELAExportScheduleConfigurations", "CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAExportScheduleConfigurations", "FORMAT"));
        selectQuery.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("Calendar","SCHEDULE_ID","CAL_SCH_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Calendar", "DAY_OF_WEEK"));
        selectQuery.addSelectColumn(Column.getColumn("Calendar","DATE_OF_MONTH"));
        selectQuery.addSelectColumn(Column.getColumn("Periodic","SCHEDULE_ID","PER_SCH_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Periodic","START_DATE"));
        selectQuery.addSelectColumn(Column.getColumn("Task_Input","INSTANCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Task_Input","SCHEDULE_TIME"));
        // Matches a single EXPORT_ID, and callers then read individual rows with getRow.
        selectQuery.setCriteria(new Criteria(Column.getColumn("ELATableExportSchedules", "EXPORT_ID"),exportID,QueryConstants.EQUAL));
        return selectQuery;
    }
    
    /**
     * Method to check if a schedule exists with the provided display name.
     * @param name
     * @return 
     */
    private static boolean isScheduleExists(String name) {
        // Counts stored schedules with an equal display name; any count above zero means the name
        // is taken.
        Criteria criteria = new Criteria(Column.getColumn("ELATableExportSchedules", "SCHEDULE_DISPLAY_NAME"), name, QueryConstants.EQUAL);
        return  DBUtil.getCountInt("ELATableExportSchedules", criteria)>0;
    }
    
     /**
     * Returns the given trigger class name if it can be loaded as a table export schedule, otherwise the default export schedule class
     * @param className
     * @return
     */
    private static String getScheduleClass(String className){
        // A request without SCHEDULE_CLASS gets the default TableBaseExportSchedule.
        if (className == null) {
            return TableBaseExportSchedule.class.getCanonicalName();
        }
        try {
            // The class is loaded without running its static initialisers and accepted only if it
            // is TableBaseExportSchedule or a subclass. Unknown classes, or ones that fail to
            // link, fall back to the default instead of failing the request.
            Class<?> scheduleClass = Class.forName(className, false, TableScheduleUtil.class.getClassLoader());
            if (!TableBaseExportSchedule.class.isAssignableFrom(scheduleClass)) {
                return TableBaseExportSchedule.class.getCanonicalName();
            }
        } catch (ClassNotFoundException | LinkageError exp) {
            return TableBaseExportSchedule.class.getCanonicalName();
        }
        return className;

    }

    /**
     * Rebuilds the JSON shape that addScheduleCriteria accepts: GROUPS of CONDITIONS, each with
     * CRITERIA_STRING, OPERATION, FIELD_ID, LINK_TO_PREV and a fixed TYPE of 0. Order follows
     * GROUP_ORDER, then CRITERIA_ORDER, from the query. Conditions with an empty value are
     * dropped, and so are groups left with no conditions. When nothing remains, the result is an
     * empty object without a GROUPS key. Any failure becomes 7427.
     */
    public static JSONObject loadScheduleCriteria(Long exportID) throws BaseStatusCode {
        JSONObject response = new JSONObject();
        JSONArray groups = new JSONArray();
        try {
            DataObject dataObject = getScheduleCriteriaDO(exportID);
            Iterator iterator = dataObject.getRows("ScheduleCriteriaGroups");
            while (iterator.hasNext()) {
                JSONObject groupEntry = new JSONObject();
                Row group = (Row) iterator.next();
                Long groupID = (Long) group.get("GROUP_ID");
                Integer groupLinkType = (Integer) group.get("LINK_TO_PREV");
                Criteria criteria = new Criteria(Column.getColumn("ScheduleCriteria", "GROUP_ID"), groupID, QueryConstants.EQUAL);
                // Picks this group's conditions out of the DataObject already loaded, rather than
                // running a new query.
                Iterator criteriaIterator = dataObject.getRows("ScheduleCriteria", criteria);
                JSONArray conditions = new JSONArray();
                while (criteriaIterator.hasNext()) {
                    Row schCriteria = (Row) criteriaIterator.next();
                    Long fieldID = (Long) schCriteria.get("FIELD_ID");
                    String fieldVal = (String) schCriteria.get("FIELD_VAL");
                    int operation = (int) schCriteria.get("OPERATION");
                    int linkType = (int) schCriteria.get("LINK_TO_PREV");
                    if (!fieldVal.isEmpty()) {
                        JSONObject criteriaEntry = new JSONObject();
                        criteriaEntry.put("CRITERIA_STRING", fieldVal);
                        criteriaEntry.put("OPERATION", operation);
                        criteriaEntry.put("FIELD_ID", fieldID);
                        // Link values of zero or below come back as 0; a stored -1, for example,
                        // is returned as 0.
                        criteriaEntry.put("LINK_TO_PREV", linkType> 0 ? linkType:0);
                        criteriaEntry.put("TYPE", 0);
                        conditions.put(criteriaEntry);
                    }
                }
                if (conditions.length() > 0) {
                    groupEntry.put("CONDITIONS", conditions);
                    groupEntry.put("LINK_TO_PREV", groupLinkType>0? groupLinkType.intValue():0);
                    groups.put(groupEntry);
                }
            }
            if (groups.length() > 0) {
                response.put("GROUPS", groups);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        return response;
    }
    
    /**
     * Loads every criteria group for the export, with its conditions and each condition's indexed
     * field (FIELD_ID and FIELD_INDEX_NAME). The left joins keep groups that have no conditions.
     * Sorting by GROUP_ORDER first and CRITERIA_ORDER second gives the order that
     * loadScheduleCriteria returns.
     */
    public static DataObject getScheduleCriteriaDO(Long exportID) throws DataAccessException {
        SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("ScheduleCriteriaGroups"));
        selectQuery.addJoin(new Join("ScheduleCriteriaGroups", "ScheduleCriteria", new String[] {"GROUP_ID"}, new String[] {"GROUP_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("ScheduleCriteria", "NoSqlIndexFields", new String[] {"FIELD_ID"}, new String[] {"FIELD_ID"}, Join.LEFT_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("ScheduleCriteriaGroups", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ScheduleCriteria", "*"));
        selectQuery.addSelectColumn(Column.getColumn("NoSqlIndexFields", "FIELD_ID"));
        selectQuery.addSelectColumn(Column.getColumn("NoSqlIndexFields", "FIELD_INDEX_NAME"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("ScheduleCriteriaGroups", "EXPORT_ID"), exportID, QueryConstants.EQUAL));
        selectQuery.addSortColumn(new SortColumn("ScheduleCriteriaGroups", "GROUP_ORDER", Boolean.TRUE), 0);
        selectQuery.addSortColumn(new SortColumn("ScheduleCriteria", "CRITERIA_ORDER", Boolean.TRUE), 1);
        DataObject dataObject = (DataObject) PersistenceDBUtil.getPersistence().get(selectQuery);
        return dataObject;
    }
    
    /**
     * Add filter to the ELATableExportSchedules
     * @param exportID
     * @param request
     * @throws BaseStatusCode 
     */
    public static void addScheduleCriteria(Long exportID, JSONObject request) throws BaseStatusCode {
        try {
            // The export's existing groups are deleted first, even when the request carries no
            // CRITERIA, so a request without it clears the saved filter.
            DBUtil.deleteExistingRows("ScheduleCriteriaGroups", new Criteria(Column.getColumn("ScheduleCriteriaGroups", "EXPORT_ID"), exportID, QueryConstants.EQUAL));
            DataObject dataObject = PersistenceDBUtil.getPersistence().constructDataObject();
            if(!request.has("CRITERIA")) {
                return;
            }
            // CRITERIA may be a JSON string or a nested object, because optString returns the
            // value's text form, which is parsed back here.
            String criteriaJSONString = request.optString("CRITERIA", null);
            JSONObject criteriaJSONObject = null;
            if (criteriaJSONString != null) {
                criteriaJSONObject = new JSONObject(criteriaJSONString);
            }
            JSONArray critGroups = criteriaJSONObject.getJSONArray("GROUPS");
            for (int groupIndex = 0; groupIndex < critGroups.length(); groupIndex++) {
                JSONObject groupEntry = critGroups.getJSONObject(groupIndex);
                int groupLink= groupEntry.getInt("LINK_TO_PREV");
                Row group = new Row("ScheduleCriteriaGroups");
                group.set("EXPORT_ID", exportID);
                group.set("GROUP_ORDER", groupIndex);
                // The first group gets the EMPTY link whatever was sent; later groups keep the
                // LINK_TO_PREV they were sent with.
                if (groupIndex == 0) {
                    group.set("LINK_TO_PREV", ScheduleCriteria.ScheduleCriteriaLink.EMPTY.getValue());
                } else {
                    group.set("LINK_TO_PREV", groupLink);
                }
                dataObject.addRow(group);
                JSONArray conditions = groupEntry.getJSONArray("CONDITIONS");
                for (int criteriaIndex = 0; criteriaIndex < conditions.length(); criteriaIndex++) {
                    JSONObject criteria = conditions.getJSONObject(criteriaIndex);
                    // Conditions without CRITERIA_STRING are skipped but still use up an index, so
                    // CRITERIA_ORDER can have gaps. If condition 0 is skipped, the first stored
                    // condition keeps its sent LINK_TO_PREV instead of EMPTY. A group whose
                    // conditions are all skipped is still stored, and loadScheduleCriteria later
                    // leaves it out.
                    if (criteria.has("CRITERIA_STRING")) {
                        Row scheduleCriteriaRow = new Row("ScheduleCriteria");
                        scheduleCriteriaRow.set("EXPORT_ID", exportID);
                        // Ties the condition to the group row built above through that row's
                        // GROUP_ID, within the same DataObject.
                        scheduleCriteriaRow.set("GROUP_ID", group.get("GROUP_ID"));
                        scheduleCriteriaRow.set("FIELD_ID", criteria.get("FIELD_ID"));
                        scheduleCriteriaRow.set("FIELD_VAL", criteria.get("CRITERIA_STRING"));
                        scheduleCriteriaRow.set("OPERATION", criteria.get("OPERATION"));
                        if (criteriaIndex == 0) {
                            scheduleCriteriaRow.set("LINK_TO_PREV", ScheduleCriteria.ScheduleCriteriaLink.EMPTY.getValue());
                        } else {
                            scheduleCriteriaRow.set("LINK_TO_PREV", criteria.get("LINK_TO_PREV"));
                        }
                        scheduleCriteriaRow.set("CRITERIA_ORDER", criteriaIndex);
                        dataObject.addRow(scheduleCriteriaRow);
                    }
                }
            }
            // All new groups and conditions are written in one update after the loops. The
            // deletion above has already run by then, so an exception before this line leaves the
            // export with no saved criteria.
            PersistenceDBUtil.getPersistence().update(dataObject);
        } catch (Exception exp) {
            exp.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }
}
