/*
 * Validates a risk-analysis scan schedule submitted as JSON, stores its schedule, task, frequency
 * and policy, share, SQL-instance and exclusion-time mappings, and returns a resource key for the
 * result message. createScheduler drives the sequence: it validates the input, builds one
 * DataObject of schedule rows, inserts it or applies the difference to the stored copy, and then
 * rewrites each mapping table for the schedule's id. Share mappings are written on a separate
 * thread, so they may land after createScheduler returns. addExecutionSchedule separately
 * registers a one-time run of a named task with the task engine.
 */
package com.calvodex.fap.common.server.dlp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.util.CalendarRowConfig;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.utils.LicenseUtil;
import com.calvodex.dsp.framework.utils.SchedulerUtil;
import com.calvodex.dsp.framework.utils.query.QueryUtil;
import com.calvodex.fap.common.server.util.CommonUtil;
import com.calvodex.fap.reports.scheduler.ScheduleConstants;
import com.calvodex.fap.reports.scheduler.ScheduleMickeyHandler;
import com.calvodex.fap.reports.scheduler.frequency.FrequencyManager;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DLPScheduleCreationHandler extends ScheduleMickeyHandler {
    private static Logger logger = Logger.getLogger("RAScanLogger");

    /**
     * A non-null scheduleId selects the update path, which then reads SCHEDULE_ID from
     * scheduleData, so callers that pass an id must also put it in the JSON. Validation runs
     * first, so a bad request stores nothing. The id is read back from the Schedule row after the
     * add or update so that every later mapping step uses the same key. Each mapping step deletes
     * the schedule's old rows and inserts the new ones; failures inside those steps are printed
     * and swallowed, so the success key can still be returned.
     */
    public static String createScheduler(Long scheduleId, JSONObject scheduleData) throws Exception {
        boolean isUpdate = false;
        if(scheduleId != null){
            isUpdate = true;
        }
        checkForErrors(scheduleData, isUpdate);
        DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
        createDLPScheduler(dataObj, scheduleData);
        // Must follow createDLPScheduler, because it reads the Schedule row that call added to
        // dataObj.
        updateTaskInput(scheduleData, dataObj);
        FrequencyManager.getInstance().setObject(scheduleData, dataObj);
        if(isUpdate){
            Criteria c1 = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleData.getLong("SCHEDULE_ID"), QueryConstants.EQUAL);
            // Loads the stored schedule through the RASchedule personality so that updateScheduler
            // can diff it against the freshly built rows.
            DataObject dObj = CommonUtil.getPersistence().getForPersonality("RASchedule", c1);
            updateScheduler(dataObj, dObj);
        }
        else{
            CommonUtil.getPersistence().add(dataObj);
        }
        scheduleId = (Long) dataObj.getFirstRow("Schedule").get("SCHEDULE_ID");
        // Runs asynchronously: the share mappings may not yet exist when this method returns.
        updateScanDataInThread(scheduleId, scheduleData);
        updatePolicyDetails(scheduleId, scheduleData);
        updateExclusionTiming(scheduleId, scheduleData);
        updateInstanceDetails(scheduleId, scheduleData);
        // Checked only after saving, so a schedule with disabled policies is still stored and just
        // gets a different message key.
        if(checkDisabledPolicies(scheduleData)){
            return "dsp.risk_analysis.schedule.successfully_saved_with_disabled_policies";
        }
        return "fap.risk_assessment.schedule.successfully_saved";

    }

    /**
     * Returns true at the first listed policy whose IS_ENABLED is false. Ids with no RAPolicies
     * row are skipped, so a list of only unknown ids gives false, and so does a request with no
     * policy_list key.
     */
    private static boolean checkDisabledPolicies(JSONObject scheduleData) throws Exception {
            if(scheduleData.has("policy_list")) {
                JSONArray policyIds = (JSONArray) scheduleData.get("policy_list");

                for (int i = 0; i < policyIds.length(); i++) {
                    Integer policyId = Integer.parseInt(policyIds.get(i).toString());
                    Criteria criteria = new Criteria(Column.getColumn("RAPolicies","POLICY_ID"),policyId,QueryConstants.EQUAL);
                    DataObject dataObj = CommonUtil.getPersistence().get("RAPolicies",criteria);
                    if(!dataObj.isEmpty()){
                        Row row = dataObj.getFirstRow("RAPolicies");
                        boolean isEnabled = (boolean)row.getBoolean("IS_ENABLED");
                        if (!isEnabled)
                        {
                                return true;
                        }
                    }
                }
        }
        return false;
    }

    /**
     * Throws an Exception whose message is a resource key on the first failed rule, and otherwise
     * returns false. It can also modify scheduleData by rewriting toTime of daily and weekly
     * exclusions, which later steps then read.
     */
    private static boolean checkForErrors(JSONObject scheduleData, boolean isUpdate) throws Exception{
        String scheduleName = (String) scheduleData.get("schedule_name");
        if(scheduleName.trim().equals("")){
            throw new Exception("fap.risk_assessment.schedule.empty_schedule_name");
        }
        // The duplicate-name check is made only for new schedules, so an update may keep its own
        // name.
        if(!isUpdate) {
            DataObject scheduleDO = CommonUtil.getPersistence().get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL));
            if(!scheduleDO.isEmpty()){
                throw new Exception("fap.risk_assessment.schedule.duplicate_scheduler");
            }
        }
        if(!scheduleData.has("policy_list")){
            throw new Exception("fap.risk_assessment.schedule.empty_policy_list");
        }

        JSONArray policyIds = (JSONArray)scheduleData.get("policy_list");
        if(policyIds.length() == 0){
            throw new Exception("fap.risk_assessment.schedule.empty_policy_list");
        }
        int shareIdsCount = 0;
        JSONArray shareIds = null;
        if(scheduleData.has("share_ids")) {
            shareIds = (JSONArray)scheduleData.get("share_ids");
            shareIdsCount = shareIds.length();
        }
        int mssqlIdsCount = 0;
        JSONArray mssqlIds = null;
        if(scheduleData.has("instance_list")){
            mssqlIds = (JSONArray)scheduleData.get("instance_list");
            mssqlIdsCount = mssqlIds.length();
          }
        // At least one data source is required: a share or an SQL instance.
        if(shareIdsCount == 0 && mssqlIdsCount == 0){
            throw new Exception("fap.risk_assessment.schedule.empty_datasource");
        }
        // Builds the set of host computers already used by shares mapped to any schedule, then
        // adds the hosts of the selected shares one by one. The count may not go over 1000.
        // Example: with 1000 distinct hosts already mapped, a share on a new host would make 1001,
        // and the request is rejected. A share on a host already in the list costs nothing.
        if(shareIdsCount != 0){
            String queryString = "select distinct(host_computer) from RAScheduleToShareMapping a,DspShareGeneralDetails b where a.SHARE_ID=b.SHARE_ID";
            ArrayList columnList = new ArrayList<String>();
            columnList.add("host_computer");
            ArrayList<HashMap<String, Object>> dataList = QueryUtil.getRows(queryString, columnList);
            ArrayList<String> serversList = new ArrayList<>();
            for (HashMap<String, Object> dataObject : dataList)
            {
                String objectName = dataObject.get("host_computer").toString().toLowerCase().trim();
                serversList.add(objectName);
            }
            Integer licenseLimit = 1000;
            //Check the servers of the selected shares against the license limit.
            DataObject sharesCheckDO  =CommonUtil.getPersistence().get("DspShareGeneralDetails",(Criteria)null);
            if(shareIds != null) {
                for (int i = 0; i < shareIds.length(); i++) {
                    Integer shareId = Integer.parseInt(shareIds.get(i).toString());
                    Row shareRow = sharesCheckDO.getRow("DspShareGeneralDetails", new Criteria(Column.getColumn("DspShareGeneralDetails", "SHARE_ID"), shareId, QueryConstants.EQUAL));
                    // Host names are lowercased on both sides so that matching ignores case. A
                    // share id with no DspShareGeneralDetails row gives a null row here, and the
                    // method throws.
                    String hostComputer = ((String) shareRow.get("HOST_COMPUTER")).toLowerCase();
                    if(!serversList.contains(hostComputer)){
                        Integer serversCount = serversList.size();
                        if(serversCount+1 > licenseLimit){
                            if(LicenseUtil.isTrialEdition()){
                                throw new Exception("fap.risk_assessment.schedule.trial_edition_error");
                            }
                            throw new Exception("fap.risk_assessment.schedule.license_limit_exceeded");
                        }
                        serversList.add(hostComputer);
                    }
                }
            }
        }
        HashMap selectedMonthMap = new HashMap();
        // EXCLUDE_TIME_DETAILS is required: org.json get throws if the key is absent.
        JSONArray excludeTimeArr = (JSONArray) scheduleData.get("EXCLUDE_TIME_DETAILS");
        for(int i=0;i < excludeTimeArr.length();i++){
            JSONObject excludeTimeObj = (JSONObject) excludeTimeArr.get(i);
            if(excludeTimeObj.get("scheduleType").toString().equals("ex_monthly")){
                String [ ] selectedMonthsArray = excludeTimeObj.get("selectedMonths").toString().split(" ");
                // Only monthly exclusions that list more than 11 space-separated months count
                // here. Each one adds its selectedDay to a set, and once 31 distinct days are
                // excluded in every month, the request is rejected as covering the whole year.
                if(selectedMonthsArray.length > 11 ){
                    Integer date = (Integer) excludeTimeObj.get("selectedDay");
                    selectedMonthMap.put(date, true);
                    if(selectedMonthMap.size() >= 31){
                        throw new Exception("fap.risk_assessment.schedule.all_date_in_a_year_are_selected");
                    }
                }
            }
            else if(excludeTimeObj.get("scheduleType").toString().equals("ex_weekly") || excludeTimeObj.get("scheduleType").toString().equals("ex_daily")){
                Integer fromTime = (Integer) excludeTimeObj.get("fromTime");
                Integer toTime = (Integer) excludeTimeObj.get("toTime");
                // A toTime of 0 means midnight at the end of the day and is stored back into the
                // JSON as 24. Example: from 2 to 0 becomes 2 to 24, a span of 22 hours, which is
                // 20 or more and so is rejected, because at least four hours must be left each
                // day.
                if(toTime == 0){
                    excludeTimeObj.put("toTime",24);
                    toTime = 24;
                }
                if(toTime - fromTime >= 20){
                    throw new Exception("fap.risk_assessment.schedule.minimun_four_hrs_required_in_a_day");
                }

            }
        }
        return false;
    }

    /**
     * Links the DspRAScan task to this schedule and pins it to the risk-analysis thread pool
     * returned by DLPScheduleUtil.
     */
    private static void updateTaskInput(JSONObject scheduleData, DataObject dataObj) throws Exception {
        Row taskInputRow = new Row("Task_Input");
        Row schRow = dataObj.getRow("Schedule");
        taskInputRow.set("TASK_ID",SchedulerUtil.getTaskID("DspRAScan"));
        taskInputRow.set("SCHEDULE_ID",schRow.get("SCHEDULE_ID"));
        taskInputRow.set("POOL_ID",Long.valueOf(DLPScheduleUtil.getRiskAnalysisThreadPoolId()));
        dataObj.addRow(taskInputRow);
    }

    /**
     * Adds the Schedule and RASchedule rows to dataObj, sharing one SCHEDULE_ID. The id is set
     * only when the JSON carries one, which is how the update path keeps the stored key. It then
     * calls createScheduledTask for the DspRAScan task on the same data object.
     */
    public static void createDLPScheduler(DataObject dataObj,JSONObject scheduleObj)throws Exception{

        Row schRow = new Row("Schedule"); // No I18N
        if(scheduleObj.has("SCHEDULE_ID"))
            schRow.set("SCHEDULE_ID",scheduleObj.getLong("SCHEDULE_ID"));
        schRow.set("SCHEDULE_NAME",scheduleObj.get(ScheduleConstants.schedule_name.name()).toString());
        dataObj.addRow(schRow);

        Row fapSchedulerRow = new Row("RASchedule");
        long time = System.currentTimeMillis();
        // CREATION_TIME is set only for new schedules. On update, updateScheduler copies the
        // stored value back into the diff.
        if(!scheduleObj.has("SCHEDULE_ID")) {
            fapSchedulerRow.set("CREATION_TIME", time);
        }
        fapSchedulerRow.set("MODIFICATION_TIME", time);
        fapSchedulerRow.set("DESCRIPTION", scheduleObj.get(ScheduleConstants.description.name()).toString());
        fapSchedulerRow.set("USER_ID", new Long(1));
        fapSchedulerRow.set("SUB_FOLDERS",50);
        boolean isIncrementalScan = scheduleObj.getBoolean("schedule_incrementalScan");
        fapSchedulerRow.set("IS_INCREMENTAL_SCAN",isIncrementalScan);
        // On an edited incremental schedule, the stored incremental-scan time is kept. When that
        // time is 0, the schedule's last execution time is used instead, so the next incremental
        // run starts from the last completed scan.
        if(isIncrementalScan && scheduleObj.has("SCHEDULE_ID")) {
            Long incrementalScanTime = DLPScheduleUtil.getTimeForIncrementalScan(scheduleObj.getLong("SCHEDULE_ID"));
            if (incrementalScanTime == 0) {
                incrementalScanTime = DLPScheduleUtil.getScheduleLastExecutionTime(scheduleObj.getLong("SCHEDULE_ID"));
            }
            fapSchedulerRow.set("TIME_FOR_INCREMENTAL_SCAN", incrementalScanTime);
        }
        fapSchedulerRow.set("SCHEDULE_ID", schRow.get("SCHEDULE_ID"));
        dataObj.addRow(fapSchedulerRow);

        createScheduledTask(dataObj,"DspRAScan");
    }

    /**
     * Applies only the differences between the stored rows (dObj) and the newly built ones
     * (dataObject). ADMIN_STATUS on the Scheduled_Task row and CREATION_TIME on the RASchedule row
     * are copied from the stored rows, so an edit never changes them. The localized message it
     * returns is not used by createScheduler.
     */
    public static String updateScheduler(DataObject dataObject,DataObject dObj) throws Exception {
        Row taskRow = dObj.getFirstRow("Scheduled_Task");
        Row scheduleRow = dObj.getFirstRow("RASchedule");
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        DataObject diffDO = dObj.diff(dataObject);
        if(diffDO.size("Scheduled_Task") > 0){
            Row row = diffDO.getFirstRow("Scheduled_Task");
            row.set("ADMIN_STATUS", taskRow.get("ADMIN_STATUS"));
            diffDO.updateRow(row);
        }
        Row audSchedulerRow = diffDO.getFirstRow("RASchedule");
        audSchedulerRow.set("CREATION_TIME", scheduleRow.get("CREATION_TIME"));
        diffDO.updateRow(audSchedulerRow);
        CommonUtil.getPersistence().update(diffDO);
        return rb.getString("fap.risk_assessment.schedule.successfully_updated");
    }

    /**
     * Parses the exclusion windows from the JSON, after checkForErrors has changed any midnight
     * toTime to 24, and hands them to ScheduleExclusionTimingHandler for storage under this
     * schedule.
     */
    private static void updateExclusionTiming(Long scheduleId,JSONObject scheduleObj) throws Exception{
        ArrayList<HashMap> exclusionTimingList = ScheduleExclusionTimingHandler.processExclusionTimingFromJSON(scheduleObj);
        ScheduleExclusionTimingHandler.updateExclusionTimingObject(scheduleId, exclusionTimingList);
    }

    /**
     * Replaces the schedule's policy mappings. The first update commits the deletions, and the
     * same DataObject then collects the new rows for the second update. Any failure is printed and
     * swallowed, which can leave the schedule with no policy rows.
     */
    private static void updatePolicyDetails(Long scheduleId, JSONObject scheduleObj) throws Exception {
        try {
            Criteria criteria = new Criteria(Column.getColumn("RAScheduleToPolicyMapping", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
            DataObject policysDO = CommonUtil.getPersistence().get("RAScheduleToPolicyMapping", criteria);
            if (!policysDO.isEmpty()) {
                policysDO.deleteRows("RAScheduleToPolicyMapping", criteria);
                CommonUtil.getPersistence().update(policysDO);
            }
            JSONArray policyIds = (JSONArray) scheduleObj.get("policy_list");
            for (int i = 0; i < policyIds.length(); i++) {
                Integer policyId = Integer.parseInt(policyIds.get(i).toString());
                Row row = new Row("RAScheduleToPolicyMapping");
                row.set("SCHEDULE_ID", scheduleId);
                row.set("POLICY_ID", policyId);
                policysDO.addRow(row);
            }
            CommonUtil.getPersistence().update(policysDO);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Expects policy_list as a JSON object keyed by index, not as the array that the rest of this
     * class reads, and logs each entry. It always returns true.
     */
    private static boolean SaveDLPDetails(JSONObject scheduleObject, DataObject scheduleObj) throws Exception
    {
        JSONObject policyArray = scheduleObject.getJSONObject("policy_list");
        Iterator<String> keys = policyArray.keys();
        while(keys.hasNext()) {
            String indexNumber = keys.next();
            JSONObject policyObject = policyArray.getJSONObject(indexNumber);
            logger.log(Level.INFO,"policy Object "+policyObject);

        }
        return true;
    }

    /**
     * Returns at once when the JSON has no auditReportInputObject. Otherwise, every key in it must
     * also have a long value in auditreportInputSubTabMap, or getLong throws.
     */
    private static void StoreInputObjects(DataObject scheduleObj,JSONObject scheduleJsonInput,Long serverId) throws Exception {
        if(!scheduleJsonInput.has("auditReportInputObject")){
            return;
        }
        scheduleObj.getRow("DSPScheduler");
        JSONObject reportInputObject = scheduleJsonInput.getJSONObject("auditReportInputObject");
        Iterator<String> keys = reportInputObject.keys();
        JSONObject subTabListMap = scheduleJsonInput.getJSONObject("auditreportInputSubTabMap");
        String reportId;
        while(keys.hasNext()){
            reportId = keys.next();
            reportInputObject.getJSONObject(reportId);
            Long.valueOf(subTabListMap.getLong(reportId));
        }

    }

    /**
     * Registers a single run (schedule type None) of taskName at the hour, minute, day, month and
     * year taken from cal. It retries up to 3 times at the task engine's retry handler, and the
     * schedule id is read from the Task_Input row returned by the Scheduler bean. It returns null
     * if any step throws.
     */
    public static Long addExecutionSchedule(Calendar cal, String taskName) {
        Long scheduleID = null;
        try {
            Persistence p = CommonUtil.getPersistence();
            DataObject dataObj = p.constructDataObject();
            String newScheduleName = null;
            synchronized (DLPScheduleCreationHandler.class) {
                // The name combines the current millisecond with a random number from 0 to 999, so
                // two calls in the same millisecond are still unlikely to collide on the schedule
                // name.
                newScheduleName = "RASchedule_" + System.currentTimeMillis() + "_" + new SecureRandom().nextInt(1000);
            }
            Row scheduleRow = new Row("Schedule"); // No I18N
            scheduleRow.set(2, newScheduleName);
            CalendarRowConfig calRowConf = new CalendarRowConfig();
            calRowConf.setScheduleType("None"); // No I18N
            calRowConf.setExecutionTime(cal.get(11), cal.get(12), 0);
            calRowConf.setStartDate(cal.get(5), cal.get(2), cal.get(1));
            Row calendarRow = calRowConf.toCalendarRow();
            calendarRow.set(1, scheduleRow.get(1));
            Row scheduledTaskRow = new Row("Scheduled_Task"); // No I18N
            scheduledTaskRow.set(1, scheduleRow.get(1));
            scheduledTaskRow.set(2, SchedulerUtil.getTaskID(taskName));
            scheduledTaskRow.set(6, Boolean.valueOf(true));
            scheduledTaskRow.set(7, Integer.valueOf(-1));
            scheduledTaskRow.set("RETRY_HANDLER", "com.adventnet.taskengine.internal.DefaultScheduleRetryHandler"); // No I18N
            Row scheduledTaskRetryRow = new Row("ScheduledTask_Retry"); // No I18N
            scheduledTaskRetryRow.set(1, scheduleRow.get(1));
            scheduledTaskRetryRow.set(2, SchedulerUtil.getTaskID(taskName));
            scheduledTaskRetryRow.set("RETRY_COUNT", Integer.valueOf(3));
            scheduledTaskRetryRow.set("RETRY_UNIT_OF_TIME", "seconds"); // No I18N
            dataObj.addRow(scheduledTaskRetryRow);
            dataObj.addRow(scheduledTaskRow);
            dataObj.addRow(scheduleRow);
            dataObj.addRow(calendarRow);
            // The schedule, calendar and task rows must be stored before scheduleTask is called,
            // because it looks the schedule up by name.
            p.add(dataObj);
            Scheduler s = (Scheduler) BeanUtil.lookup("Scheduler");
            DataObject taskInputDO = p.constructDataObject();
            Row taskInputRow = new Row("Task_Input");
            taskInputRow.set("POOL_ID",Long.valueOf(DLPScheduleUtil.getRiskAnalysisThreadPoolId()));

            taskInputDO.addRow(taskInputRow);
            taskInputDO = s.scheduleTask(newScheduleName, taskName, taskInputDO);
            logger.log(Level.CONFIG, "addExecutionSchedule  taskInputDO row - " + taskInputDO);
            Row row = taskInputDO.getFirstRow("Task_Input");
            logger.log(Level.CONFIG, "addExecutionSchedule  taskInputDO FirstRow - " + taskInputDO.getFirstRow("Task_Input"));
            logger.log(Level.CONFIG, "addExecutionSchedule  scheduleId - " + row.get("SCHEDULE_ID"));
            scheduleID = (Long) row.get("SCHEDULE_ID");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return scheduleID;
    }
    /**
     * Starts a new thread that deletes the schedule's share mappings and then inserts the current
     * share_ids. Failures are printed only on that thread. A null scheduleId throws when it is
     * unboxed to long in the constructor, which runs on the caller's thread.
     */
    public static void updateScanDataInThread(Long scheduleId,JSONObject scheduleData) {
        class RunnableClass implements Runnable {
            long scheduleId;
            JSONObject scheduleData;
            public RunnableClass(Long scheduleId,JSONObject scheduleData){
                this.scheduleId=scheduleId;
                this.scheduleData = scheduleData;
            }

            @Override
            public void run() {
                try {
                    deleteFolderDetails(this.scheduleId);
                    updateShareDetails(this.scheduleId,this.scheduleData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        Thread threadObject = new Thread(new RunnableClass(scheduleId,scheduleData));
        threadObject.start();
    }

    /**
     * Removes every RAScheduleToShareMapping row for the schedule. Any error is printed and
     * swallowed, so the insert that follows still runs.
     */
    private static void deleteFolderDetails(Long scheduleId) throws Exception{
        try {
            Criteria criteria = new Criteria(Column.getColumn("RAScheduleToShareMapping", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
            DataObject sharesDO = CommonUtil.getPersistence().get("RAScheduleToShareMapping", criteria);
            if(!sharesDO.isEmpty()) {
                sharesDO.deleteRows("RAScheduleToShareMapping", criteria);
                CommonUtil.getPersistence().update(sharesDO);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Inserts one RAScheduleToShareMapping row per id in share_ids and returns how many there
     * were. It returns 0 when any step throws, including when share_ids is missing. Duplicate ids
     * in the list produce duplicate rows in one add, which can make the whole add fail.
     */
    private static Integer updateShareDetails(Long scheduleId,JSONObject scheduleObj)throws Exception{
       try {
           DataObject sharesDO =   CommonUtil.getPersistence().constructDataObject();
           JSONArray shareIds = null;
           if (scheduleObj.has("share_ids")) {
               shareIds = (JSONArray) scheduleObj.get("share_ids");
           }
           if (shareIds != null) {
               for (int i = 0; i < shareIds.length(); i++) {
                   Integer shareId = Integer.parseInt(shareIds.get(i).toString());
                   Row row = new Row("RAScheduleToShareMapping");
                   row.set("SCHEDULE_ID", scheduleId);
                   row.set("SHARE_ID", shareId);
                   sharesDO.addRow(row);
               }
           }
           CommonUtil.getPersistence().add(sharesDO);
        return shareIds.length();
       }catch (Exception e){
           e.printStackTrace();
           return 0;
       }
   }

   /**
    * Replaces the schedule's SQL-instance mappings. The old rows are always deleted, and new rows
    * are written only when instance_list is present and not empty, so an empty list leaves the
    * schedule with no instances. Errors are printed and swallowed.
    */
   private static void updateInstanceDetails(Long scheduleId, JSONObject scheduleObj)throws Exception{
        try {
            Criteria criteria = new Criteria(Column.getColumn("RAScheduleToMssqlMapping", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
            DataObject instanceDO = CommonUtil.getPersistence().get("RAScheduleToMssqlMapping", criteria);
            if(!instanceDO.isEmpty()) {
                instanceDO.deleteRows("RAScheduleToMssqlMapping", criteria);
                CommonUtil.getPersistence().update(instanceDO);
            }

            if(scheduleObj.has("instance_list")){
                JSONArray instanceIds = (JSONArray) scheduleObj.get("instance_list");
                if(instanceIds.length() > 0){
                    for (int i = 0; i < instanceIds.length(); i++) {
                        Integer instanceId = Integer.parseInt(instanceIds.get(i).toString());
                        Row row = new Row("RAScheduleToMssqlMapping");
                        row.set("SCHEDULE_ID", scheduleId);
                        row.set("MSSQL_ID", instanceId);
                        instanceDO.addRow(row);
                    }
                    CommonUtil.getPersistence().update(instanceDO);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
   }

}
