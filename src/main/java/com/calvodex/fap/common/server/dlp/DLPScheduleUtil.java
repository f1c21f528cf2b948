/*
 * Static helpers that read and update risk-analysis schedules, the runs recorded for them, and the
 * tuning values kept as name/value rows in RAParams, all through CommonUtil's persistence layer.
 * Status reporting works the same way in getAllScheduleDetails, getScheduleStatus and
 * getExecutionHistory: start time, end time and SCAN_STATUS from RAScanScheduleDetails pick a
 * group, DLPExecutionTask decides whether an open run is still running, and getStatus turns group
 * and status into a localized message. The share rescan path runs createNewSchedule, then
 * rescanAllowed, then mapScheduleToShare and updateInterim. The only mutable shared state is
 * oomFilesListMap, which OOMPreChecks must fill before isThisOOMFile reads it.
 */
package com.calvodex.fap.common.server.dlp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.utils.TimeUtil;
import com.calvodex.dsp.riskanalysis.RALuceneUtil;
import com.calvodex.dsp.riskanalysis.RaParams;
import com.calvodex.dsp.riskanalysis.component.server.shares.RASharesHandler;
import com.calvodex.fap.common.server.util.CommonUtil;
import com.calvodex.fap.reports.scheduler.ScheduleMickeyHandler;
import com.calvodex.fap.reports.scheduler.SchedulerHandler;
import com.calvodex.fap.reports.scheduler.frequency.FrequencyManager;
import com.calvodex.fap.reports.scheduler.frequency.Hourly;
import com.calvodex.fap.reports.scheduler.frequency.OneTime;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Every member is static, so callers use the class directly. Most read methods catch their own
 * exceptions, print or log them, and return a default or partial result. Most update methods
 * declare throws Exception and pass failures on to the caller.
 */
public class DLPScheduleUtil {

    /**
     * One named logger shared by every method here, so its output goes to whatever handlers are
     * set up for that logger name.
     */
    private static Logger logger = Logger.getLogger("RAScanLogger");

    /**
     * Builds one map per RASchedule row from a single joined query. Each map holds the name,
     * description, timing text, last start time in two forms, last-run status, a history key and
     * the enabled flag. A null sortColumn leaves the query unsorted, and isAscending is then
     * ignored. If an exception occurs part way through, the list returned still holds the maps
     * added before it.
     */
    public static ArrayList getAllScheduleDetails(String sortColumn, Boolean isAscending) {
        ArrayList<Map> resultList = new ArrayList<Map>();
        Table baseTable = Table.getTable("RASchedule");
        SelectQuery sq = new SelectQueryImpl(baseTable);

        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        Table joinTable = Table.getTable("Schedule");
        // RASchedule is joined to Schedule on SCHEDULE_ID. The loop later reads the Schedule row
        // for each schedule id from this same DataObject instead of running a second query.
        sq.addJoin(new Join(baseTable, joinTable, new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2));

        Table scanAuditTable = Table.getTable("RAScanScheduleDetails");
        // Run records are linked through SCAN_SCHEDULE_ID, so one schedule can bring many rows
        // from RAScanScheduleDetails. The loop picks the latest of them by start time.
        sq.addJoin(new Join(baseTable, scanAuditTable, new String[]{"SCHEDULE_ID"}, new String[]{"SCAN_SCHEDULE_ID"}, 1));
        // Periodic and Calendar rows are loaded into the same DataObject because that object, not
        // a fresh query, is what SchedulerHandler.getTimePeriod receives for building
        // SCHEDULE_TIME.
        sq.addJoin(new Join(baseTable, Table.getTable("Periodic"), new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 1));
        sq.addJoin(new Join(baseTable, Table.getTable("Calendar"), new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 1));
        // Selects every column of every joined table, so the per-table row lookups below can read
        // any field they need.
        sq.addSelectColumn(Column.getColumn(null, "*"));

        if (sortColumn != null) {
            // The sort column is resolved against the Schedule table, so sortColumn must name a
            // column of Schedule, not of RASchedule.
            sq.addSortColumn(new SortColumn("Schedule", sortColumn, isAscending));
        }

        try {
            DataObject dataObj = CommonUtil.getPersistence().get(sq);
            // Only RASchedule rows drive the loop. Rows from the joined tables stay reachable by
            // table name inside dataObj and are picked out per schedule below.
            Iterator iter = dataObj.getRows("RASchedule");

            while (iter.hasNext()) {
                Map<String, Object> returnListMap = new HashMap<String, Object>();
                Row dlpScheduleRow = (Row) iter.next();
                Long scheduleId = (Long) dlpScheduleRow.get("SCHEDULE_ID");

                // Picks the Schedule row for this schedule id out of the rows already fetched.
                // Only SCHEDULE_NAME is taken from it.
                Row scheduleTableRow = dataObj.getRow("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, 0));
                returnListMap.put("SCHEDULE_NAME", scheduleTableRow.get("SCHEDULE_NAME"));

                returnListMap.put("SCHEDULE_ID", scheduleId);
                returnListMap.put("DESCRIPTION", dlpScheduleRow.get("DESCRIPTION"));

                returnListMap.put("SCHEDULE_TIME", SchedulerHandler.getTimePeriod(dataObj, scheduleId));

                // Narrows the fetched run rows to those of this schedule in memory, by matching
                // SCAN_SCHEDULE_ID to the current id.
                Iterator scanScheduleTableIter = dataObj.getRows("RAScanScheduleDetails", new Criteria(Column.getColumn("RAScanScheduleDetails", "SCAN_SCHEDULE_ID"), scheduleId, 0));
                Long maxDate = null;
                Long maxEndDate = null;
                Long executionScheduleId = null;
                boolean hasNullStartTime = false;
                int scanStatus = 0;
                // Finds the run with the largest START_DATE_MILLI and takes its end time, last
                // execution id and status. A row with no start time only sets hasNullStartTime and
                // overwrites scanStatus, so scanStatus ends as the status of the last row visited
                // that either raised the maximum or had no start. Example: rows (start 100, end
                // 150, status 0) then (start 200, no end, status 5) give maxDate 200, maxEndDate
                // null, scanStatus 5.
                while (scanScheduleTableIter.hasNext()) {
                    Row scanScheduleRow = (Row) scanScheduleTableIter.next();
                    Long currentStartDate = scanScheduleRow.getLong("START_DATE_MILLI");
                    if (currentStartDate != null) {
                        if (maxDate == null || maxDate < currentStartDate) {
                            maxDate = currentStartDate;
                            maxEndDate = scanScheduleRow.getLong("END_DATE_MILLI");
                            executionScheduleId = (Long) scanScheduleRow.get("LAST_EXECUTION_SCHEDULE_ID");
                            // SCAN_STATUS is unboxed into an int, so a null value throws. The
                            // outer handler catches it and the listing stops there.
                            scanStatus = (Integer) scanScheduleRow.get("SCAN_STATUS");
                        }
                    } else {
                        hasNullStartTime = true;
                        scanStatus = (Integer) scanScheduleRow.get("SCAN_STATUS");
                    }
                }

                SimpleDateFormat sdf = new SimpleDateFormat(TimeUtil.getDateFormat());

                // LAST_SCHEDULE_TIME gets the text form of the latest start time and
                // LAST_SCHEDULE_TIME_TS the Timestamp form. Both are null when no run has a start
                // time. getScheduleLastExecutionTime reads the Timestamp key.
                if (maxDate != null) {
                    Timestamp maxDateInTs = new Timestamp(maxDate);
                    String maxDateStr = TimeUtil.formatDate(maxDate);
                    returnListMap.put("LAST_SCHEDULE_TIME", maxDateStr);
                    returnListMap.put("LAST_SCHEDULE_TIME_TS", maxDateInTs);
                } else {
                    Timestamp maxDateInTs = null;
                    returnListMap.put("LAST_SCHEDULE_TIME", maxDateInTs);
                    returnListMap.put("LAST_SCHEDULE_TIME_TS", maxDateInTs);
                }

                // Any run without a start time, or no started run at all, selects group 1 even
                // when other runs have start times. Example: no scan rows leaves scanStatus 0, and
                // getStatus(1, 0) gives the not-started message.
                if (maxDate == null || hasNullStartTime) {
                    returnListMap.put("LAST_SCHEDULE_STATUS", getStatus(1, scanStatus));
                } else {
                    // The latest run has no end time. Group 3, together with the
                    // EXECUTION_SCHEDULE_ID key, is used only when DLPExecutionTask reports the
                    // schedule as running and its interim check also passes. Otherwise the
                    // completed message is used directly. EXECUTION_SCHEDULE_ID is present in the
                    // map only in the group 3 case.
                    if (maxEndDate == null) {
                        if (DLPExecutionTask.getRunningSchedules(scheduleId) && DLPExecutionTask.checkIterimForScheduleStatus(scheduleId)) {
                            returnListMap.put("EXECUTION_SCHEDULE_ID", executionScheduleId);
                            returnListMap.put("LAST_SCHEDULE_STATUS", getStatus(3, scanStatus));
                        } else {
                            returnListMap.put("LAST_SCHEDULE_STATUS", rb.getString("fap.risk_analysis.config.completed_successfully"));
                        }
                    } else {
                        // The latest run has an end time, so group 2 applies. Example: a run
                        // closed by updateEndTime with isUnReachable true has SCAN_STATUS 2 and
                        // shows the shares-unreachable message.
                        returnListMap.put("LAST_SCHEDULE_STATUS", getStatus(2, scanStatus));
                    }
                }

                // EXECUTION_HISTORY holds the schedule id itself, the same value as SCHEDULE_ID,
                // not any list of runs.
                returnListMap.put("EXECUTION_HISTORY", scheduleId);
                returnListMap.put("ENABLED_STATUS", (Boolean) dlpScheduleRow.get("IS_ENABLED"));
                resultList.add(returnListMap);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultList;
    }

    /**
     * Maps a group (1 no start time, 2 ended, 3 still open and running, as the callers choose it)
     * and a SCAN_STATUS value to a localized message. Group 1: 4 paused for exclusion, 1 rescan
     * initiated, anything else not started. Group 2: 2 shares unreachable, 3 stopped manually,
     * anything else completed. Group 3: 5 disk space, 6 availability, anything else under process.
     * Any other group returns an empty string. Both arguments are unboxed, so a null for either
     * throws.
     */
    public static String getStatus(Integer startEndTime, Integer status) {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        // Switching on the Integer unboxes it. Each case returns on every path, so no case falls
        // through to the next.
        switch (startEndTime) {
            case 1:
                if (status == 4) {
                    return rb.getString("dsp.risk_analysis.config.scan_status.paused_for_exclusion");
                } else if (status == 1) {
                    return rb.getString("dsp.risk_analysis.config.scan_status.rescan_initiated");
                } else {
                    return rb.getString("fap.risk_analysis.config.not_started");
                }
            case 2:
                if (status == 2) {
                    return rb.getString("dsp.risk_analysis.config.scan_status.shares_unreachable");
                } else if (status == 3) {
                    return rb.getString("dsp.risk_analysis.config.scan_status.stopped_manually");
                } else {
                    return rb.getString("fap.risk_analysis.config.completed_successfully");
                }
            case 3:
                if (status == 5) {
                    return rb.getString("dsp.risk_analysis.config.scan_status.disk_space_issue");
                } else if (status == 6) {
                    return rb.getString("dsp.risk_analysis.config.scan_status.de_availablity_issue");
                } else {
                    return rb.getString("fap.risk_analysis.configuration.schedule.under_process");
                }
        }
        return "";
    }

    /**
     * Works out the last-run status for one schedule using the same rules as
     * getAllScheduleDetails, but from a direct query on RAScanScheduleDetails. It yields only
     * LAST_SCHEDULE_STATUS and, for a running run, EXECUTION_SCHEDULE_ID. If an exception occurs,
     * the map is returned empty or as far as it was filled.
     */
    public static HashMap<String, Object> getScheduleStatus(long scheduleId) {
        HashMap<String, Object> scheduleStatus = new HashMap<String, Object>();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        try {
            Criteria criteria = new Criteria(Column.getColumn("RAScanScheduleDetails", "SCAN_SCHEDULE_ID"), scheduleId, 0);
            // Fetches only this schedule's run rows, so unlike the list view no joins or in-memory
            // narrowing are needed.
            DataObject dataObj = CommonUtil.getPersistence().get("RAScanScheduleDetails", criteria);

            Iterator scanScheduleTableIter = dataObj.getRows("RAScanScheduleDetails");
            Long maxDate = null;
            Long maxEndDate = null;
            Long executionScheduleId = null;
            int scanStatus = 0;
            boolean hasNullStartTime = false;

            // Same selection as in the list view: the latest start time wins, and a row without a
            // start time sets the flag and overwrites scanStatus. The result depends on the order
            // in which rows are visited.
            while (scanScheduleTableIter.hasNext()) {
                Row scanScheduleRow = (Row) scanScheduleTableIter.next();
                Long currentStartDate = scanScheduleRow.getLong("START_DATE_MILLI");
                if (currentStartDate != null) {
                    if (maxDate == null || maxDate < currentStartDate) {
                        maxDate = currentStartDate;
                        maxEndDate = scanScheduleRow.getLong("END_DATE_MILLI");
                        executionScheduleId = (Long) scanScheduleRow.get("LAST_EXECUTION_SCHEDULE_ID");
                        scanStatus = (Integer) scanScheduleRow.get("SCAN_STATUS");
                    }
                } else {
                    hasNullStartTime = true;
                    scanStatus = (Integer) scanScheduleRow.get("SCAN_STATUS");
                }
            }

            // No started run, or any unstarted run, gives group 1. Example: a single row with no
            // start time and SCAN_STATUS 4 gives getStatus(1, 4), the paused-for-exclusion
            // message.
            if (maxDate == null || hasNullStartTime) {
                scheduleStatus.put("LAST_SCHEDULE_STATUS", getStatus(1, scanStatus));
            } else {
                // An open latest run counts as in progress only when both DLPExecutionTask checks
                // pass. Otherwise it is reported as completed, and no execution id is added.
                if (maxEndDate == null) {
                    if (DLPExecutionTask.getRunningSchedules(scheduleId) && DLPExecutionTask.checkIterimForScheduleStatus(scheduleId)) {
                        scheduleStatus.put("LAST_SCHEDULE_STATUS", getStatus(3, scanStatus));
                        scheduleStatus.put("EXECUTION_SCHEDULE_ID", executionScheduleId);
                    } else {
                        scheduleStatus.put("LAST_SCHEDULE_STATUS", rb.getString("fap.risk_analysis.config.completed_successfully"));
                    }
                } else {
                    scheduleStatus.put("LAST_SCHEDULE_STATUS", getStatus(2, scanStatus));
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return scheduleStatus;
    }

    /**
     * Loads one schedule's full configuration into a flat map: name, id, description, the
     * incremental flag, frequency fields, policy ids, MSSQL instance ids, share ids, subfolder
     * descriptors and exclusion timings. On an exception, it prints the trace and returns whatever
     * entries were already added.
     */
    public static Map getScheduleDetails(Long scheduleId) {
        Map<String, Object> returnListMap = new HashMap<String, Object>();
        try {
            Table baseTable = Table.getTable("RASchedule");
            SelectQuery sq = new SelectQueryImpl(baseTable);

            Criteria crit = new Criteria(Column.getColumn("RASchedule", "SCHEDULE_ID"), scheduleId, 0);

            Table joinTable = Table.getTable("Schedule");
            // Schedule supplies SCHEDULE_NAME and SCHEDULE_ID. The mapping tables joined next hold
            // the policies, shares and instances linked to this schedule.
            sq.addJoin(new Join(baseTable, joinTable, new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2));

            Table policyTable = Table.getTable("RAScheduleToPolicyMapping");
            sq.addJoin(new Join(baseTable, policyTable, new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 1));

            Table shareTable = Table.getTable("RAScheduleToShareMapping");
            sq.addJoin(new Join(baseTable, shareTable, new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 1));

            Table generalShareTable = Table.getTable("DspShareGeneralDetails");
            // Share details are joined from the share-mapping table on SHARE_ID, not from
            // RASchedule, so only shares mapped to this schedule are loaded.
            sq.addJoin(new Join(shareTable, generalShareTable, new String[]{"SHARE_ID"}, new String[]{"SHARE_ID"}, 1));

            Table instanceTable = Table.getTable("RAScheduleToMssqlMapping");
            sq.addJoin(new Join(baseTable, instanceTable, new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 1));

            // The criteria on RASchedule.SCHEDULE_ID limits the base row to the requested
            // schedule, and the joins then bring only the rows linked to it.
            sq.setCriteria(crit);
            sq.addSelectColumn(Column.getColumn(null, "*"));

            DataObject dataObj = CommonUtil.getPersistence().get(sq);
            Row scheduleRow = dataObj.getRow("Schedule");
            Row dlpScheduleRow = dataObj.getRow("RASchedule");
            returnListMap.put("SCHEDULE_NAME", scheduleRow.get("SCHEDULE_NAME"));
            returnListMap.put("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
            // Values come from both tables: name and id from Schedule, description and the
            // incremental flag from RASchedule.
            returnListMap.put("DESCRIPTION", dlpScheduleRow.get("DESCRIPTION"));
            returnListMap.put("IS_INCREMENTAL_SCAN", dlpScheduleRow.get("IS_INCREMENTAL_SCAN"));

            // Default frequency values go in first, so the frequency-specific values merged below
            // overwrite any key they share with the defaults.
            returnListMap.putAll(FrequencyManager.getInstance().getDefaultValues());

            Row calendarRow = SchedulerHandler.getCalendarObject(scheduleId);
            Row periodicRow = ScheduleMickeyHandler.getPeriodicRow(scheduleId);

            // Frequency is resolved in a fixed order: a Calendar row wins, then a Periodic row is
            // handled as Hourly, and with neither the schedule is treated as OneTime. Each handler
            // receives the map built so far, and its result is merged back in.
            if (calendarRow != null) {
                returnListMap.putAll(FrequencyManager.getInstance().getObject(SchedulerHandler.getCalendarObject(scheduleId), returnListMap));
            } else if (periodicRow != null) {
                returnListMap.putAll(new Hourly().getDetails(scheduleId, returnListMap));
            } else {
                returnListMap.putAll(new OneTime().getDetails(scheduleId, returnListMap));
            }

            // Collects POLICY_ID from each policy-mapping row in the result into POLICY_IDS.
            ArrayList<Long> policyIds = new ArrayList<Long>();
            Iterator iter = dataObj.getRows("RAScheduleToPolicyMapping", crit);
            while (iter.hasNext()) {
                Row policyRow = (Row) iter.next();
                Long policyId = (Long) policyRow.get("POLICY_ID");
                policyIds.add(policyId);
            }
            returnListMap.put("POLICY_IDS", policyIds);

            // Collects MSSQL_ID from each instance-mapping row into INSTANCE_IDS.
            ArrayList<Long> instanceIds = new ArrayList<Long>();
            Iterator iters = dataObj.getRows("RAScheduleToMssqlMapping", crit);
            while (iters.hasNext()) {
                Row instanceRow = (Row) iters.next();
                Long instanceId = (Long) instanceRow.get("MSSQL_ID");
                instanceIds.add(instanceId);
            }
            returnListMap.put("INSTANCE_IDS", instanceIds);

            Criteria shareCriteria = new Criteria(Column.getColumn("RAScheduleToShareMapping", "SCHEDULE_ID"), scheduleId, 0);
            shareCriteria = shareCriteria.and(new Criteria(Column.getColumn("DspShareGeneralDetails", "OBJECT_TYPE"), "SubFolder", 0));

            ArrayList<Long> shareIds = new ArrayList<Long>();
            ArrayList<HashMap> subFoldersList = new ArrayList<HashMap>();

            // Splits every loaded share row by OBJECT_TYPE. A row whose OBJECT_TYPE equals
            // "SubFolder" becomes a descriptor map with Is_Shared "No" and Is_Checked false. Every
            // other row, including one with a null OBJECT_TYPE (the literal is what calls equals),
            // adds its SHARE_ID to shareIds.
            Iterator sharesIter = dataObj.getRows("DspShareGeneralDetails", (Criteria) null);
            while (sharesIter.hasNext()) {
                Row shareRow = (Row) sharesIter.next();
                String objectType = (String) shareRow.get("OBJECT_TYPE");
                if ("SubFolder".equals(objectType)) {
                    HashMap subFolderDetails = new HashMap();
                    subFolderDetails.put("Share_ID", (Long) shareRow.get("SHARE_ID"));
                    subFolderDetails.put("Object_Type", "SubFolder");
                    subFolderDetails.put("Name", (String) shareRow.get("SHARE_NAME"));
                    subFolderDetails.put("Local_Path", (String) shareRow.get("LOCATION"));
                    subFolderDetails.put("Is_Shared", "No");
                    subFolderDetails.put("SOURCE_ID", (Long) shareRow.get("SOURCE_ID"));
                    subFolderDetails.put("Is_Checked", false);
                    subFoldersList.add(subFolderDetails);
                } else {
                    Long shareId = (Long) shareRow.get("SHARE_ID");
                    shareIds.add(shareId);
                }
            }

            returnListMap.put("SHARE_IDS", shareIds);

            returnListMap.put("SUBFOLDERS", subFoldersList);

            // Exclusion windows are read separately through ScheduleExclusionTimingHandler and
            // reshaped by modifyExclusionTiming before they are stored.
            ArrayList<HashMap> exclusionDetails = ScheduleExclusionTimingHandler.getExclusionTimingFromDB(scheduleId);
            returnListMap.put("SCHEDULE_EXCLUSION_DETAILS", modifyExclusionTiming(exclusionDetails));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return returnListMap;
    }

    /**
     * Converts stored exclusion maps into the key shape the schedule view uses, one output map per
     * input map, in the same order. Example: {FREQUENCY=DAILY, FROM_TIME=9, TO_TIME=17} becomes
     * {scheduleType=Daily, fromTime=9, toTime=17, descText="Daily from 9 to 17"}. A FREQUENCY
     * other than the three handled adds an empty map, and a null FREQUENCY throws to the caller.
     */
    public static ArrayList modifyExclusionTiming(ArrayList<HashMap> exclusionDetails) throws Exception {
        ArrayList excludeTimeArr = new ArrayList();
        for (HashMap map : exclusionDetails) {
            HashMap excludeTimeObj = new HashMap();
            String frequency = (String) map.get("FREQUENCY");
            // For MONTHLY, descText embeds the MONTHS list in its toString form. Example: MONTHS
            // [1, 6] and DATE 5 give "Monthly on [1, 6] on 5".
            if (frequency.equals("MONTHLY")) {
                excludeTimeObj.put("scheduleType", "Monthly");
                excludeTimeObj.put("selectedDay", (Integer) map.get("DATE"));
                HashMap tempMap = new HashMap();
                tempMap.put("selectedMonths", (ArrayList) map.get("MONTHS"));
                excludeTimeObj.put("descText","Monthly on " + map.get("MONTHS") + " on " + map.get("DATE"));
                excludeTimeObj.putAll(tempMap);
            } else if (frequency.equals("WEEKLY")) {
                excludeTimeObj.put("scheduleType", "Weekly");
                excludeTimeObj.put("fromTime", (Integer) map.get("FROM_TIME"));
                excludeTimeObj.put("toTime", (Integer) map.get("TO_TIME"));
                HashMap tempMap = new HashMap();
                tempMap.put("selectedWeekdays", (ArrayList) map.get("WEEK_DAYS"));
                excludeTimeObj.putAll(tempMap);
                excludeTimeObj.put("descText","Weekly on " + map.get("WEEK_DAYS") + " from " + map.get("FROM_TIME") + " to " + map.get("TO_TIME"));
            } else if (frequency.equals("DAILY")) {
                excludeTimeObj.put("scheduleType", "Daily");
                excludeTimeObj.put("fromTime", (Integer) map.get("FROM_TIME"));
                excludeTimeObj.put("toTime", (Integer) map.get("TO_TIME"));
                excludeTimeObj.put("descText","Daily from " + map.get("FROM_TIME") + " to " + map.get("TO_TIME"));
            }
            // Added outside the branches, so the output list keeps exactly one entry per input
            // entry even when no branch matched.
            excludeTimeArr.add(excludeTimeObj);
        }
        return excludeTimeArr;
    }

    /**
     * Lists every run of one schedule, requested newest first by START_DATE_MILLI. Each entry
     * carries status, start text, end text, schedule name and id. Unlike the summary views, the
     * status is decided per row from that row's own times. On an exception, it returns the entries
     * built so far.
     */
    public static ArrayList<HashMap<String, Object>> getExecutionHistory(Long scheduleId) {
        ArrayList<HashMap<String, Object>> res = new ArrayList<HashMap<String, Object>>();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        try {
            DataObject scheduleDataObj = CommonUtil.getPersistence().get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, 0));
            // The Schedule row is read once and its name is copied into every history entry. If
            // the schedule has run rows but no Schedule row, reading the name throws, and the list
            // returned holds nothing.
            Row scheduleRow = scheduleDataObj.getFirstRow("Schedule");
            Table baseTable = Table.getTable("RAScanScheduleDetails");
            SelectQuery sq = new SelectQueryImpl(baseTable);
            sq.addSelectColumn(Column.getColumn(null, "*"));
            // The SortColumn flag is false, which gives descending start time, so the newest run
            // comes first.
            sq.addSortColumn(new SortColumn("RAScanScheduleDetails", "START_DATE_MILLI", false));

            sq.setCriteria(new Criteria(Column.getColumn("RAScanScheduleDetails", "SCAN_SCHEDULE_ID"), scheduleId, 0));

            DataObject dataObj = CommonUtil.getPersistence().get(sq);
            Iterator iter = dataObj.getRows("RAScanScheduleDetails", (Criteria) null);
            while (iter.hasNext()) {
                HashMap<String, Object> returnListMap = new HashMap<String, Object>();
                Row historyRow = (Row) iter.next();
                Long startDate = historyRow.getLong("START_DATE_MILLI");
                Long endDate = historyRow.getLong("END_DATE_MILLI");
                // SCAN_STATUS is unboxed for every row, so a null value ends the listing through
                // the catch block.
                int scanStatus = (Integer) historyRow.get("SCAN_STATUS");
                // A run without a start time shows group 1 and dashes for both times.
                if (startDate == null) {
                    returnListMap.put("STATUS", getStatus(1, scanStatus));
                    returnListMap.put("START_TIME", "-");
                    returnListMap.put("END_TIME", "-");
                } else if (endDate == null) {
                    if (DLPExecutionTask.getRunningSchedules(scheduleId) && DLPExecutionTask.checkIterimForScheduleStatus(scheduleId)) {
                        returnListMap.put("STATUS", getStatus(3, scanStatus));
                    } else {
                        returnListMap.put("STATUS", rb.getString("fap.risk_analysis.config.completed_successfully"));
                    }

                    String startDateTz = TimeUtil.formatDate(startDate);
                    returnListMap.put("START_TIME", startDateTz);
                    returnListMap.put("END_TIME", "-");
                } else {
                    // A closed run shows group 2 and both formatted times. Example: SCAN_STATUS 3
                    // gives the stopped-manually message.
                    returnListMap.put("STATUS", getStatus(2, scanStatus));
                    String startDateTz = TimeUtil.formatDate(startDate);
                    String endDateTz = TimeUtil.formatDate(endDate);
                    returnListMap.put("START_TIME", startDateTz);
                    returnListMap.put("END_TIME", endDateTz);
                }

                returnListMap.put("SCHEDULE_NAME", scheduleRow.get("SCHEDULE_NAME"));
                returnListMap.put("SCHEDULE_ID", scheduleId);
                // A fixed display text placed in every entry, unlike the list view, which puts the
                // schedule id under the same key.
                returnListMap.put("EXECUTION_HISTORY", "More info..");
                res.add(returnListMap);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;

    }

    /**
     * Writes IS_ENABLED for an existing RASchedule row. An unknown id changes nothing and raises
     * nothing. Persistence errors go to the caller.
     */
    public static void updateScheduleStatus(Long scheduleId, Boolean enableStatus) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("RASchedule", "SCHEDULE_ID"), scheduleId, 0);
        DataObject dataObj = CommonUtil.getPersistence().get("RASchedule", crit);
        if (!dataObj.isEmpty()) {
            Row row = dataObj.getRow("RASchedule");
            row.set("IS_ENABLED", enableStatus);
            dataObj.updateRow(row);
            CommonUtil.getPersistence().update(dataObj);
        } else {
            int i = 1;
        }
    }

    /**
     * Returns the stored IS_ENABLED value. The results differ by case: false when the schedule row
     * is absent (with an info log), true when the lookup throws, and null if the column itself is
     * null.
     */
    public static Boolean getEnableStatus(Long scheduleId) {
        try {
            Criteria crit = new Criteria(Column.getColumn("RASchedule", "SCHEDULE_ID"), scheduleId, 0);
            DataObject dataObj = CommonUtil.getPersistence().get("RASchedule", crit);

            if (!dataObj.isEmpty()) {
                Row row = dataObj.getRow("RASchedule");
                Boolean status = (Boolean) row.get("IS_ENABLED");
                return status;
            } else {
                logger.log(Level.INFO, "Schedule " + scheduleId + " not found in DLPSchedule table");
            }

        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        return false;

    }

    /**
     * Deletes Schedule rows for this id through a criteria-based delete. Failures are printed, not
     * passed on.
     */
    public static void deleteInScheduleTable(Long scheduleId) {
        logger.log(Level.INFO, "Going to Delete - " + scheduleId);
        try {
            Criteria criteria = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, 0);
            CommonUtil.getPersistence().delete(criteria);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the POLICY_IDs mapped to the schedule, keeping only policies whose IS_ENABLED is
     * true. The join to the mapping table lets one query apply both conditions.
     */
    public static ArrayList getPolicyList(Long scheduleId) {
        ArrayList<Long> resultList = new ArrayList<Long>();
        try {
            Table baseTable = Table.getTable("RAPolicies");
            SelectQuery sq = new SelectQueryImpl(baseTable);

            Table joinTable = Table.getTable("RAScheduleToPolicyMapping");
            sq.addJoin(new Join(baseTable, joinTable, new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2));

            Criteria enableCrit = new Criteria(Column.getColumn("RAPolicies", "IS_ENABLED"), true, 0);
            Criteria crit = enableCrit.and(new Criteria(Column.getColumn("RAScheduleToPolicyMapping", "SCHEDULE_ID"), scheduleId, 0));

            sq.setCriteria(crit);
            sq.addSelectColumn(Column.getColumn(null, "*"));

            DataObject dataObj = CommonUtil.getPersistence().get(sq);
            Iterator iter = dataObj.getRows("RAScheduleToPolicyMapping");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                resultList.add((Long) row.get("POLICY_ID"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultList;
    }

    /**
     * Returns the ids of enabled RAPolicies rows, further filtered on POLICY_NAME. If the query
     * fails, the list returned is empty.
     */
    public static ArrayList getAllPolicyList() {
        ArrayList<Long> resultList = new ArrayList<Long>();
        try {
            Criteria crit = new Criteria(Column.getColumn("RAPolicies", "POLICY_NAME"), "", 1);
            Criteria enableCriteria = new Criteria(Column.getColumn("RAPolicies", "IS_ENABLED"), true, 0);
            crit = crit.and(enableCriteria);
            DataObject dataObj = CommonUtil.getPersistence().get("RAPolicies", crit);

            Iterator iter = dataObj.getRows("RAPolicies");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                resultList.add((Long) row.get("POLICY_ID"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultList;
    }

    /**
     * Closes a run by writing the current time into END_DATE_MILLI of the row found by
     * EXECUTION_SCHEDULE_ID. When isUnReachable is true it also sets SCAN_STATUS 2, which
     * getStatus shows under group 2 as shares unreachable. Without that flag, the stored status
     * stays as it was.
     */
    public static void updateEndTime(Long executionScheduleId, boolean isUnReachable) throws Exception {
        logger.log(Level.INFO, "Going to update EndTime for EXECUTION_SCHEDULE_ID - " + executionScheduleId);
        Criteria crit = new Criteria(Column.getColumn("RAScanScheduleDetails", "EXECUTION_SCHEDULE_ID"), executionScheduleId, 0);
        DataObject dataObj = CommonUtil.getPersistence().get("RAScanScheduleDetails", crit);
        if (!dataObj.isEmpty()) {
            Row row = dataObj.getRow("RAScanScheduleDetails");
            // Once END_DATE_MILLI is set, the status views treat this run as ended (group 2), and
            // getRunningScanDetailsFromDB no longer returns it.
            row.set("END_DATE_MILLI", System.currentTimeMillis());
            if (isUnReachable) {
                row.set("SCAN_STATUS", 2);
            }
            dataObj.updateRow(row);
            CommonUtil.getPersistence().update(dataObj);
        } else {
            int i = 1;
        }
    }

    /**
     * Sets SCAN_STATUS on the first run row whose EXECUTION_SCHEDULE_ID equals the argument, so
     * the argument must be an execution id, not the schedule's own id. No matching row only logs.
     * DataAccessException is logged and not rethrown.
     */
    public static void updateScanStatus(Long scheduleId, int status) {
        try {

            DataObject dObj = CommonUtil.getPersistence().get("RAScanScheduleDetails", new Criteria(Column.getColumn("RAScanScheduleDetails", "EXECUTION_SCHEDULE_ID"), scheduleId, 0));
            if (!dObj.isEmpty()) {
                Row row = dObj.getFirstRow("RAScanScheduleDetails");
                row.set("SCAN_STATUS", status);
                dObj.updateRow(row);
                CommonUtil.getPersistence().update(dObj);
            } else {
                logger.log(Level.SEVERE, "Exception: Schedule does not exist, id: " + scheduleId);
            }
        } catch (DataAccessException ex) {
            logger.log(Level.INFO, "Exception while processing updateScanStatus" + ex.getStackTrace());
        }
    }

    /**
     * Removes the RASchedule row for this id and returns the localized success message, which is
     * returned even when no row existed. Any failure is printed and replaced by a new Exception
     * with a fixed message.
     */
    public static String deleteSchedule(Long scheduleId) throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        try {
            DataObject dataObj = CommonUtil.getPersistence().get("RASchedule", new Criteria(Column.getColumn("RASchedule", "SCHEDULE_ID"), scheduleId, 0));
            if (!dataObj.isEmpty()) {
                Row row = dataObj.getRow("RASchedule");
                dataObj.deleteRow(row);
                CommonUtil.getPersistence().update(dataObj);
            } else {
                int i = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("Coudn't able to delete. Some internal errors occurred");
        }
        return rb.getString("fap.risk_assessment.schedule_deleted_successfully");
    }

    /**
     * Reads IS_OVERLAP_EXECUTION_ALLOWED for the schedule. It returns false when the row is absent
     * or the read throws, and null passes through if the column is null.
     */
    public static boolean isOverlapAllowed(Long scheduleId) {
        try {
            Criteria crit = new Criteria(Column.getColumn("RASchedule", "SCHEDULE_ID"), scheduleId, 0);

            DataObject dataObj = CommonUtil.getPersistence().get("RASchedule", crit);
            if (!dataObj.isEmpty()) {
                Row row = dataObj.getRow("RASchedule");
                Boolean status = (Boolean) row.get("IS_OVERLAP_EXECUTION_ALLOWED");
                return status;
            } else {
                int i = 1;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /*
     * Checks whether this schedule is already in execution.
     * */
    public static boolean isBeingProcessed(Long scheduleId) {
        // The answer comes from, in order: the in-memory running check, then the open run in the
        // database, then a check that its task is still active. Any exception returns false.
        try {
            /**
             * This checks for overlapping execution
             */
            if (DLPExecutionTask.getRunningSchedules(scheduleId)) {
                return true;
            }
            /**
             * A scan without end time whose task input is no longer active is stale:
             * its execution schedules are removed and the scan is closed.
             */
            Row runningScanDetails;
            // With no run lacking an end time, the schedule counts as idle.
            if ((runningScanDetails = getRunningScanDetailsFromDB(scheduleId)) == null) {
                return false;
            }
            // Two ids from the open run: EXECUTION_SCHEDULE_ID identifies the run row that
            // updateEndTime closes, and LAST_EXECUTION_SCHEDULE_ID is the id looked up in
            // Task_Input.
            Long execution_sch_id = (Long) runningScanDetails.get("EXECUTION_SCHEDULE_ID");
            Long last_execution_sch_id = (Long) runningScanDetails.get("LAST_EXECUTION_SCHEDULE_ID");
            // A stale run is cleaned in this order: delete its execution schedule rows (one id
            // when both ids are equal, otherwise both), then stamp its end time without marking it
            // unreachable. Example: execution id 10, last id 12, nothing active for 12 deletes
            // Schedule rows 12 and 10, closes run 10 and returns false, so a new run can start.
            if (!checkInTaskInputIfScheduleIsActive(last_execution_sch_id)) {
                ArrayList<Long> schedulesToDelete = new ArrayList<Long>(2);
                schedulesToDelete.add(last_execution_sch_id);
                if (!last_execution_sch_id.equals(execution_sch_id)) {
                    schedulesToDelete.add(execution_sch_id);
                }
                deleteSchedulesInMickeyScheduleTable(schedulesToDelete);
                updateEndTime(execution_sch_id, false);
                return false;
            }
            return true;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Deletes every Schedule row whose id is in the list in a single criteria-based delete,
     * building the criteria from the list's array form. Failures are printed and not passed on.
     */
    public static void deleteSchedulesInMickeyScheduleTable(ArrayList<Long> scheduleIds) {
        try {

            Criteria criteria = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleIds.toArray(), 8);
            CommonUtil.getPersistence().delete(criteria);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Finds the runs of a schedule that have no END_DATE_MILLI. Only the first such row is
     * returned, and null means none. Query errors go to the caller.
     */
    public static Row getRunningScanDetailsFromDB(Long scheduleId) throws DataAccessException {
        Criteria crit = new Criteria(Column.getColumn("RAScanScheduleDetails", "SCAN_SCHEDULE_ID"), scheduleId, 0);
        crit = crit.and(new Criteria(Column.getColumn("RAScanScheduleDetails", "END_DATE_MILLI"), (Object) null, 0));
        DataObject dataObj = CommonUtil.getPersistence().get("RAScanScheduleDetails", crit);

        if (!dataObj.isEmpty()) {
            return dataObj.getFirstRow("RAScanScheduleDetails");
        } else {
            return null;
        }

    }

    /**
     * Returns true when at least one Task_Input row exists for the execution id together with the
     * extra criterion on SCHEDULE_TIME against null. isBeingProcessed treats false as a stale run.
     */
    private static boolean checkInTaskInputIfScheduleIsActive(Long executionScheduleId) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), executionScheduleId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("Task_Input", "SCHEDULE_TIME"), (Object) null, 1));
        DataObject dataObj = CommonUtil.getPersistence().get("Task_Input", criteria);
        return !dataObj.isEmpty();
    }

    /**
     * Reads risk_assessment_thread_count as text and parses it. It returns 2 when the row is
     * missing, the text does not parse, or the query fails. Unlike the other numeric getters, no
     * range check is applied to a stored value.
     */
    public static Integer getScanThreadCount() {
        try {
            String tableName = "RAParams";
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            Criteria crit = new Criteria(Column.getColumn(tableName, "PARAM_NAME"), "risk_assessment_thread_count", 0);
            sq.setCriteria(crit);
            sq.addSelectColumn(Column.getColumn(tableName, "*"));

            DataObject dataObj = CommonUtil.getPersistence().get(sq);
            if (dataObj != null) {
                Row row = dataObj.getRow(tableName);
                if (row != null) {
                    Integer count = Integer.parseInt((String) row.get("PARAM_VALUE"));
                    return count;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 2;
    }

    /**
     * Reads risk_assessment_thread_sleep_time, with a default of 25. Any negative stored value is
     * logged and replaced by 25, while zero is kept. Example: "-5" gives 25, "0" gives 0. A value
     * that does not parse leaves the default.
     */
    public static Integer getSleepTime() {
        Integer count = 25;
        try {
            String tableName = "RAParams";
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            Criteria crit = new Criteria(Column.getColumn(tableName, "PARAM_NAME"), "risk_assessment_thread_sleep_time", 0);
            sq.setCriteria(crit);
            sq.addSelectColumn(Column.getColumn(tableName, "*"));

            DataObject dataObj = CommonUtil.getPersistence().get(sq);
            if (dataObj != null) {
                Row row = dataObj.getRow(tableName);
                if (row != null) {
                    count = Integer.parseInt((String) row.get("PARAM_VALUE"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (count < 0) {
            logger.log(Level.SEVERE, "Sleep time must be greater than or equal to zero");
            count = 25;
        }
        return count;
    }

    /**
     * Reads risk_assessment_proximity_size, with a default of 300. A negative stored value is
     * logged and reset to 300, while zero and positive values pass through unchanged.
     */
    public static Integer getProximitySize() {
        Integer size = 300;
        try {
            String tableName = "RAParams";
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            Criteria crit = new Criteria(Column.getColumn(tableName, "PARAM_NAME"), "risk_assessment_proximity_size", 0);
            sq.setCriteria(crit);
            sq.addSelectColumn(Column.getColumn(tableName, "*"));

            DataObject dataObj = CommonUtil.getPersistence().get(sq);
            if (dataObj != null) {
                Row row = dataObj.getRow(tableName);
                if (row != null) {
                    size = Integer.parseInt((String) row.get("PARAM_VALUE"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (size < 0) {
            logger.log(Level.SEVERE, "Proximit size must be greater than or equal to zero");
            size = 300;
        }
        return size;
    }

    /**
     * Reads risk_assessment_max_char_to_process, with 2000 as both the default and the floor.
     * Example: "1500" is logged and becomes 2000, while "5000" is returned unchanged.
     */
    public static Integer getMaximumCharCount() {
        Integer count = 2000;
        try {
            String tableName = "RAParams";
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            Criteria crit = new Criteria(Column.getColumn(tableName, "PARAM_NAME"), "risk_assessment_max_char_to_process", 0);
            sq.setCriteria(crit);
            sq.addSelectColumn(Column.getColumn(tableName, "*"));

            DataObject dataObj = CommonUtil.getPersistence().get(sq);
            if (dataObj != null) {
                Row row = dataObj.getRow(tableName);
                if (row != null) {
                    count = Integer.parseInt((String) row.get("PARAM_VALUE"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (count < 2000) {
            logger.log(Level.SEVERE, "Maximum char to process should be greater than or equal to 2000");
            count = 2000;
        }
        return count;
    }

    /**
     * Reads risk_assessment_violation_limit_in_java, with 14990 as both the default and the floor.
     * Any smaller stored value is logged and raised to 14990, and a larger one is kept.
     */
    public static Integer getViolationSizeLimit() {
        Integer count = 14990;
        try {
            String tableName = "RAParams";
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            Criteria crit = new Criteria(Column.getColumn(tableName, "PARAM_NAME"), "risk_assessment_violation_limit_in_java", 0);
            sq.setCriteria(crit);
            sq.addSelectColumn(Column.getColumn(tableName, "*"));

            DataObject dataObj = CommonUtil.getPersistence().get(sq);
            if (dataObj != null) {
                Row row = dataObj.getRow(tableName);
                if (row != null) {
                    count = Integer.parseInt((String) row.get("PARAM_VALUE"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (count < 14990) {
            logger.log(Level.SEVERE, "Maximum violation limit should be greater than or equal to 14990");
            count = 14990;
        }
        return count;
    }

    /**
     * Reads risk_assessment_selected_conf_level with no range check. It returns 0 when the row is
     * missing, unparsable, or the query fails.
     */
    public static int getSelectConfidenceLevel() {
        int selectedConfidenceLevel = 0;
        try {
            String tableName = "RAParams";
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            Criteria crit = new Criteria(Column.getColumn(tableName, "PARAM_NAME"), "risk_assessment_selected_conf_level", 0);
            sq.setCriteria(crit);
            sq.addSelectColumn(Column.getColumn(tableName, "*"));

            DataObject dataObj = CommonUtil.getPersistence().get(sq);
            if (dataObj != null) {
                Row row = dataObj.getRow(tableName);
                if (row != null) {
                    selectedConfidenceLevel = Integer.parseInt((String) row.get("PARAM_VALUE"));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return selectedConfidenceLevel;
    }

    /**
     * Reads risk_assessment_is_schedule_config_enabled with Boolean.parseBoolean, so only the text
     * "true" in any letter case gives true. A missing row, any other text, or a failure gives
     * false.
     */
    public static boolean getScheduleConfigStatus() {
        boolean isScheduleConfigEnabled = false;
        try {
            String tableName = "RAParams";
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            Criteria crit = new Criteria(Column.getColumn(tableName, "PARAM_NAME"), "risk_assessment_is_schedule_config_enabled", 0);
            sq.setCriteria(crit);
            sq.addSelectColumn(Column.getColumn(tableName, "*"));

            DataObject dataObj = CommonUtil.getPersistence().get(sq);
            if (dataObj != null) {
                Row row = dataObj.getRow(tableName);
                if (row != null) {
                    isScheduleConfigEnabled = Boolean.parseBoolean((String)row.get("PARAM_VALUE"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isScheduleConfigEnabled;
    }
    
        /**
         * Reads risk_assessment_is_skip_display_text_enabled and parses it like the other flags.
         * It defaults to false.
         */
        public static boolean getDisplayTextStorageMethod() {
        boolean isSkipDisplayTextEnabled = false;
        try {
            String tableName = "RAParams";
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            Criteria crit = new Criteria(Column.getColumn(tableName, "PARAM_NAME"), "risk_assessment_is_skip_display_text_enabled", 0);
            sq.setCriteria(crit);
            sq.addSelectColumn(Column.getColumn(tableName, "*"));

            DataObject dataObj = CommonUtil.getPersistence().get(sq);
            if (dataObj != null) {
                Row row = dataObj.getRow(tableName);
                if (row != null) {
                    isSkipDisplayTextEnabled =Boolean.parseBoolean((String) row.get("PARAM_VALUE"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSkipDisplayTextEnabled;
    }

    /**
     * Inserts or updates the skip-display-text flag, then pushes it to RaParams. Because the
     * in-memory update comes after the database write, a failed write throws before RaParams
     * changes.
     */
    public static void updateDisplayTextStorageMethod(Boolean isEnabled) throws Exception {
        logger.log(Level.SEVERE, "Going to update Risk assessment -  Display Text Storage Method - Skip Display Text " + isEnabled);
        Criteria crit = new Criteria(Column.getColumn("RAParams", "PARAM_NAME"), "risk_assessment_is_skip_display_text_enabled", 0);
        DataObject dataObj = CommonUtil.getPersistence().get("RAParams", crit);
        if (!dataObj.isEmpty()) {
            Row row = dataObj.getRow("RAParams");
            row.set("PARAM_VALUE", isEnabled);
            dataObj.updateRow(row);
            CommonUtil.getPersistence().update(dataObj);
        } else {
            // When no parameter row exists yet, a new one is added with the name and value, so the
            // flag can be stored on a fresh database.
            Row row = new Row("RAParams");
            row.set("PARAM_NAME", "risk_assessment_is_skip_display_text_enabled");
            row.set("PARAM_VALUE", isEnabled);
            dataObj.addRow(row);
            CommonUtil.getPersistence().update(dataObj);
        }
        RaParams.updateDisplayTextStorageMethod(isEnabled);
    }

    /**
     * Reads risk_assessment_is_skip_violation_text_enabled and defaults to false. It mirrors the
     * display-text getter.
     */
    public static boolean getViolationTextStorageMethod() {
        boolean isSkipViolationTextEnabled = false;
        try {
            String tableName = "RAParams";
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            Criteria crit = new Criteria(Column.getColumn(tableName, "PARAM_NAME"), "risk_assessment_is_skip_violation_text_enabled", 0);
            sq.setCriteria(crit);
            sq.addSelectColumn(Column.getColumn(tableName, "*"));

            DataObject dataObj = CommonUtil.getPersistence().get(sq);
            if (dataObj != null) {
                Row row = dataObj.getRow(tableName);
                if (row != null) {
                    isSkipViolationTextEnabled =Boolean.parseBoolean((String) row.get("PARAM_VALUE"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSkipViolationTextEnabled;
    }
    
    /**
     * Reads risk_assessment_parse_links through getString and returns false on absence or error.
     * Errors are logged with the exception instead of printed.
     */
    public static Boolean getIsParseLinks() {
        Boolean isParseLinks = false;
        try {
            Criteria paramCriteria = new Criteria(Column.getColumn("RAParams", "PARAM_NAME"), "risk_assessment_parse_links", 0);
            DataObject dataObj = CommonUtil.getPersistence().get("RAParams", paramCriteria);

            if (!dataObj.isEmpty()) {
                Row row = dataObj.getFirstRow("RAParams");
                isParseLinks =Boolean.parseBoolean( row.getString("PARAM_VALUE"));
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception caught while getting risk_analysis_parse_links from raparams", ex);
        }
        return isParseLinks;
    }

    /**
     * Reads risk_assessment_clear_disk_space and returns false when it is absent, not "true", or
     * the query fails.
     */
    public static boolean getDiskSpaceClearance() {
        boolean clearDiskSpace = false;
        try {
            String tableName = "RAParams";
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            Criteria crit = new Criteria(Column.getColumn(tableName, "PARAM_NAME"), "risk_assessment_clear_disk_space", 0);
            sq.setCriteria(crit);
            sq.addSelectColumn(Column.getColumn(tableName, "*"));

            DataObject dataObj = CommonUtil.getPersistence().get(sq);
            if (dataObj != null) {
                Row row = dataObj.getRow(tableName);
                if (row != null) {
                    clearDiskSpace = Boolean.parseBoolean((String) row.get("PARAM_VALUE"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return clearDiskSpace;
    }
    
    /**
     * Sets the clear-disk-space parameter to false, but only when the row already exists. Unlike
     * the other setters here, it never inserts a row.
     */
    public static void disableClearDiskSpaceInDb() throws Exception {
        logger.log(Level.SEVERE, "Going to disable  Clear Disk Space in DB");
        Criteria crit = new Criteria(Column.getColumn("RAParams", "PARAM_NAME"), "risk_assessment_clear_disk_space", 0);
        DataObject dataObj = CommonUtil.getPersistence().get("RAParams", crit);
        if (!dataObj.isEmpty()) {
            Row row = dataObj.getRow("RAParams");
            row.set("PARAM_VALUE", false);
            dataObj.updateRow(row);
            CommonUtil.getPersistence().update(dataObj);
        }
    }

    /**
     * Inserts or updates the skip-violation-text flag, then updates RaParams, in the same
     * write-first order as the display-text setter.
     */
    public static void updateViolationTextStorageMethod(Boolean isEnabled) throws Exception {
        logger.log(Level.SEVERE, "Going to update Risk assessment -  Violation Text Storage Method - Skip Violation Text " + isEnabled);
        Criteria crit = new Criteria(Column.getColumn("RAParams", "PARAM_NAME"), "risk_assessment_is_skip_violation_text_enabled", 0);
        DataObject dataObj = CommonUtil.getPersistence().get("RAParams", crit);
        if (!dataObj.isEmpty()) {
            Row row = dataObj.getRow("RAParams");
            row.set("PARAM_VALUE", isEnabled);
            dataObj.updateRow(row);
            CommonUtil.getPersistence().update(dataObj);
        } else {
            Row row = new Row("RAParams");
            row.set("PARAM_NAME", "risk_assessment_is_skip_violation_text_enabled");
            row.set("PARAM_VALUE", isEnabled);
            dataObj.addRow(row);
            CommonUtil.getPersistence().update(dataObj);
        }
        RaParams.updateViolationTextStorageMethod(isEnabled);
    }
    
    /**
     * Inserts or updates risk_assessment_thread_count. No in-memory copy is refreshed here, and
     * getScanThreadCount reads the table again on every call.
     */
    public static void updateScanThreadCount(Integer count) throws Exception {
        logger.log(Level.INFO, "Going to update Risk assessment thread count - " + count);
        Criteria crit = new Criteria(Column.getColumn("RAParams", "PARAM_NAME"), "risk_assessment_thread_count", 0);
        DataObject dataObj = CommonUtil.getPersistence().get("RAParams", crit);
        if (!dataObj.isEmpty()) {
            Row row = dataObj.getRow("RAParams");
            row.set("PARAM_VALUE", count);
            dataObj.updateRow(row);
            CommonUtil.getPersistence().update(dataObj);
        } else {
            Row row = new Row("RAParams");
            row.set("PARAM_NAME", "risk_assessment_thread_count");
            row.set("PARAM_VALUE", count);
            dataObj.addRow(row);
            CommonUtil.getPersistence().update(dataObj);
        }
    }
    
    /**
     * Inserts or updates risk_assessment_selected_conf_level, then passes the new level to
     * RaParams once the database write has succeeded.
     */
    public static void updateSelectedConfidenceLevel(Integer selectedConfidenceLevel) throws Exception {
        logger.log(Level.INFO, "Going to update Risk assessment selected Confidence level - " + selectedConfidenceLevel);
        Criteria crit = new Criteria(Column.getColumn("RAParams", "PARAM_NAME"), "risk_assessment_selected_conf_level", 0);
        DataObject dataObj = CommonUtil.getPersistence().get("RAParams", crit);
        if (!dataObj.isEmpty()) {
            Row row = dataObj.getRow("RAParams");
            row.set("PARAM_VALUE", selectedConfidenceLevel);
            dataObj.updateRow(row);
            CommonUtil.getPersistence().update(dataObj);
        } else {
            Row row = new Row("RAParams");
            row.set("PARAM_NAME", "risk_assessment_selected_conf_level");
            row.set("PARAM_VALUE", selectedConfidenceLevel);
            dataObj.addRow(row);
            CommonUtil.getPersistence().update(dataObj);
        }
        RaParams.updateSelectedConfidenceLevel(selectedConfidenceLevel);
    }

    /**
     * Returns TIME_FOR_INCREMENTAL_SCAN for the schedule. It returns 0 when the schedule is not
     * found (logged) or the read throws, and a null column value is returned as null.
     */
    public static Long getTimeForIncrementalScan(Long scheduleId) {
        try {
            Criteria crit = new Criteria(Column.getColumn("RASchedule", "SCHEDULE_ID"), scheduleId, 0);
            DataObject dataObj = CommonUtil.getPersistence().get("RASchedule", crit);
            if (!dataObj.isEmpty()) {
                Row row = dataObj.getRow("RASchedule");
                Long time = (Long) row.get("TIME_FOR_INCREMENTAL_SCAN");
                return time;
            } else {
                logger.log(Level.INFO, "Schedule " + scheduleId + " not found in DLPSchedule table");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0L;
    }

    /**
     * Stores a new TIME_FOR_INCREMENTAL_SCAN for an existing schedule. An unknown id changes
     * nothing, and persistence errors go to the caller.
     */
    public static void updateIncrementalScanTime(Long scheduleId, Long time) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("RASchedule", "SCHEDULE_ID"), scheduleId, 0);
        DataObject dataObj = CommonUtil.getPersistence().get("RASchedule", crit);
        if (!dataObj.isEmpty()) {
            Row row = dataObj.getRow("RASchedule");
            row.set("TIME_FOR_INCREMENTAL_SCAN", time);
            dataObj.updateRow(row);
            CommonUtil.getPersistence().update(dataObj);
        }
    }

    /**
     * Builds the full listing for every schedule and scans it for this id, so each call runs the
     * joined query and the running checks for all schedules. It returns the latest start time in
     * milliseconds, or 0 when the schedule is not listed or has never started.
     */
    public static Long getScheduleLastExecutionTime(Long scheduleId) {
        ArrayList scheduleList = getAllScheduleDetails(null, null);
        for (int i = 0; i < scheduleList.size(); i++) {
            Map<String, Object> eachScheduleMap = (HashMap) scheduleList.get(i);
            Long tblScheduleId = (Long) eachScheduleMap.get("SCHEDULE_ID");
            if (tblScheduleId.equals(scheduleId)) {
                Timestamp ts = (Timestamp) eachScheduleMap.get("LAST_SCHEDULE_TIME_TS");
                if (ts == null) {
                    return 0L;
                }
                return ts.getTime();
            }
        }
        return 0L;
    }

    /**
     * Returns the stored IS_INCREMENTAL_SCAN flag. It returns false when the row is absent or on
     * any exception, including a null column value that fails to unbox.
     */
    public static boolean isIncrementalScan(Long scheduleId) {
        try {
            Criteria crit = new Criteria(Column.getColumn("RASchedule", "SCHEDULE_ID"), scheduleId, 0);
            DataObject dataObj = CommonUtil.getPersistence().get("RASchedule", crit);
            if (!dataObj.isEmpty()) {
                Row row = dataObj.getRow("RASchedule");
                boolean isTrue = (Boolean) row.get("IS_INCREMENTAL_SCAN");
                return isTrue;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Starts a one-off rescan of a share when rescanAllowed permits. It creates an execution
     * schedule two minutes from now (example: a call at 10:00 schedules 10:02), then records the
     * rescan and adds the interim share row. It returns the success message, the exception's
     * message on failure, or the localized failure message when too many rescans are pending.
     */
    public static String createNewSchedule(long shareId) {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        if (rescanAllowed()) {
            try {
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                cal.add(Calendar.MINUTE, 2);
                // The schedule is created before either record is written, so if a later step
                // throws, the execution schedule still exists and the caller gets the exception's
                // message.
                long scheduleId = DLPScheduleCreationHandler.addExecutionSchedule(cal, "DspRAShareExecutionTask");
                mapScheduleToShare(scheduleId, shareId);
                updateInterim(scheduleId, shareId);
            } catch (Exception e) {
                e.printStackTrace();
                return e.getMessage();
            }
            return rb.getString("dsp.risk_analysis.rescan.share.success");
        } else {
            return rb.getString("dsp.risk_analysis.rescan.share.failure");
        }
    }

    public static void mapScheduleToShare(long scheduleId, long shareId) throws Exception {
        /** 
         * Records a rescan entry in RAShareRescan mapping the created schedule to the share.
         */

        DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
        Row row = new Row("RAShareRescan");
        row.set("SCHEDULE_ID", scheduleId);
        row.set("SHARE_ID", shareId);
        // START_DATE is the time the rescan was requested, not when the task actually runs.
        row.set("START_DATE", new Timestamp(new Date().getTime()));
        dataObj.addRow(row);
        CommonUtil.getPersistence().update(dataObj);
    }

    /**
     * Adds an RAInterimShareList row keyed by the new execution schedule id. It takes the share
     * name, host computer and source id from RASharesHandler, one lookup each.
     */
    public static void updateInterim(long scheduleId, long shareId) throws Exception {

        DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
        Row row = new Row("RAInterimShareList");
        row.set("EXECUTION_SCHEDULE_ID", scheduleId);
        row.set("SHARE_NAME", RASharesHandler.getShareName(shareId));
        row.set("HOST_COMPUTER", RASharesHandler.getHostComputer(shareId));
        row.set("SOURCE_ID", RASharesHandler.getDomainId(shareId));
        dataObj.addRow(row);
        CommonUtil.getPersistence().update(dataObj);
    }

    /**
     * Looks up the THREADPOOL_ID of the ThreadPool row named RiskAnalysisThreadPool, taking the
     * first matching row.
     */
    public static long getRiskAnalysisThreadPoolId() {
        try {
            String tableName = "ThreadPool";
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            Criteria crit = new Criteria(Column.getColumn(tableName, "THREADPOOL_NAME"), "RiskAnalysisThreadPool", 0);
            sq.setCriteria(crit);
            sq.addSelectColumn(Column.getColumn(tableName, "*"));

            DataObject dataObj = CommonUtil.getPersistence().get(sq);
            if (dataObj != null) {
                Row row = dataObj.getRow(tableName);
                if (row != null) {
                    long id = (Long) row.get("THREADPOOL_ID");
                    return id;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (Long) null;
    }

    /**
     * Counts RAShareRescan rows whose EXECUTION_STATUS is 0 and permits a new rescan while fewer
     * than three exist. Example: two pending rows allow a rescan, three do not. If the query
     * fails, the count stays 0 and the rescan is allowed.
     */
    public static boolean rescanAllowed() {
        int count = 0;
        try {
            Integer executionStarted = 0;
            Criteria crit = new Criteria(Column.getColumn("RAShareRescan", "EXECUTION_STATUS"), (Object) executionStarted, 0);
            DataObject dataObj = CommonUtil.getPersistence().get("RAShareRescan", crit);
            Iterator iter = dataObj.getRows("RAShareRescan");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                count++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // At most three rescans may be pending at a time
        if (count >= 3) {
            return false;
        }

        return true;
    }

    /**
     * Decides whether a file may be scanned again from its newest incident. It is allowed when the
     * file has no incidents, or when the newest TIME_GENERATED is at least 1800 seconds old. Any
     * error also allows it.
     */
    public static boolean auditScanAllowed(String filePath) {
        int count = 0;
        try {
            String columnNameList = "INCIDENT_ID,TIME_GENERATED";
            String sortColumn = "TIME_GENERATED";
            String sortOrder = "DESC";
            int size = 5;
            int row = 1;
            // Requests incidents for the file path sorted by TIME_GENERATED descending, so element
            // 0 of reportList is the newest.
            HashMap<String, Object> incidentData = RALuceneUtil.getIncidentData(RALuceneUtil.getDeQueryWithFilePath(filePath), columnNameList, sortColumn, sortOrder, size, row);

            count = ((ArrayList) incidentData.get("reportList")).size();
            if (count <= 0) {
                return true;
            } else {
                long scanTime = Long.parseLong((String) ((HashMap) ((ArrayList) incidentData.get("reportList")).get(0)).get("TIME_GENERATED"));
                // TIME_GENERATED is compared in seconds, so the current time is divided by 1000.
                // Example: now 1,000,000 s gives a cutoff of 998,200. An incident at 998,200
                // allows the scan, one at 998,500 does not.
                long currentTime = System.currentTimeMillis() / 1000;
                long someTimeB4 = currentTime - 1800;
                if (scanTime <= someTimeB4) {
                    return true;
                } else {
                    return false;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * For each RAOOMErrorTracker row flagged IN_INTERIM_TABLE, it deletes the RAInterimShareList
     * rows whose SHARE_NAME equals that row's LOCATION, then clears the flag. Deletes take effect
     * one by one, while the flag changes are saved together at the end.
     */
    public static void cleanInterimTable() {

        DataObject dataObj = null;

        try {
            logger.log(Level.INFO, "Going to cleanup interim");
            dataObj = CommonUtil.getPersistence().get("RAOOMErrorTracker", new Criteria(Column.getColumn("RAOOMErrorTracker", "IN_INTERIM_TABLE"), true, 0));
            if (!dataObj.isEmpty()) {
                Iterator itr = dataObj.getRows("RAOOMErrorTracker");
                String fileName = "";
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    if (row != null) {
                        fileName = (String) row.get("LOCATION");
                        logger.log(Level.INFO, "File:" + fileName);

                        Criteria criteria = new Criteria(Column.getColumn("RAInterimShareList", "SHARE_NAME"), fileName, 0);
                        logger.log(Level.INFO, "Going to delete entry from RAInterimShareList");
                        // The delete uses the lite persistence handle and runs immediately. If the
                        // final update fails, the interim rows are already gone but the flags stay
                        // true, so the next cleanup repeats these deletes.
                        CommonUtil.getPersistenceLite().delete(criteria);
                        row.set("IN_INTERIM_TABLE", false);
                        dataObj.updateRow(row);
                    }
                   
                }

            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while fetching OOM data:");
            e.printStackTrace();
        } finally {
            try {
                // Runs in finally, so flags cleared before an exception are still saved. It is
                // skipped when nothing was fetched or the fetch returned no rows.
                if (dataObj != null && !dataObj.isEmpty()) {
                    CommonUtil.getPersistence().update(dataObj);
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error while deleting RAOOMErrorTracker entry");
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Maps each lower-cased tracker LOCATION to its RA_OOM_ID. It is null until OOMPreChecks runs,
     * and it is never rebuilt or cleared once created.
     */
    public static HashMap<String, Long> oomFilesListMap = null;

    /**
     * Synchronized lazy setup that runs at most once. The map is created before it is filled, so a
     * failed or partial fill still leaves a non-null map, and later calls do not retry.
     */
    public static synchronized void OOMPreChecks() {
        try {
            if (oomFilesListMap == null) {
                oomFilesListMap = new HashMap<String, Long>();
                fillOOMFilesFromDB();
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while doing prececks for OutOfMemError");
            ex.printStackTrace();
        }
    }

    /**
     * Loads the locations of tracker rows flagged IN_INTERIM_TABLE into oomFilesListMap, which
     * must already exist. Its own catch block logs and prints errors instead of rethrowing them,
     * leaving any entries added so far.
     */
    public static void fillOOMFilesFromDB() throws Exception {

        DataObject dataObj = null;
        try {
            dataObj = CommonUtil.getPersistence().get("RAOOMErrorTracker", new Criteria(Column.getColumn("RAOOMErrorTracker", "IN_INTERIM_TABLE"), true, 0));
            if (!dataObj.isEmpty()) {
                Iterator itr = dataObj.getRows("RAOOMErrorTracker");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    String str = (String) row.get("LOCATION");
                    // Keys are lower-cased so lookups ignore case. If two rows differ only in
                    // case, the row read later wins. A null LOCATION throws, ending the fill at
                    // that point.
                    oomFilesListMap.put(str.toLowerCase(), (Long) row.get("RA_OOM_ID"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while fetching OOM data:");
            e.printStackTrace();
        }
    }

   
    /**
     * Returns the tracker id for a path, matched without regard to case, or null when it is not
     * tracked. It needs OOMPreChecks to have run first, since it reads the map without checking it
     * for null.
     */
    public static Long isThisOOMFile(String entityName){
        return oomFilesListMap.get(entityName.toLowerCase());
    }
}
