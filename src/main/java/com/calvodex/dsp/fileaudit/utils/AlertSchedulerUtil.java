/*
 * Keeps the alert retention setting in a DspAlertScheduler row tied to the framework scheduled
 * task named DspClearAlerts, and purges alert rows that fall outside that retention.
 * createAlertScheduler inserts the row, getSchDo loads the task together with its Schedule and
 * DspAlertScheduler rows, and the modify, view and row-delete methods all build on that load. The
 * two deleteAlerts methods turn TIME_PERIOD from days into a cutoff in epoch seconds and run a
 * delete on each server's alert table. Every method catches its exceptions and prints them instead
 * of throwing, reporting failure through a return value or not at all.
 */
package com.calvodex.dsp.fileaudit.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.constants.ServerConfigConstants;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.framework.utils.SchedulerUtil;
import com.calvodex.fap.common.server.util.DataTableUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AlertSchedulerUtil {

    private static final String EVENT_TASK_NAME = "DspClearAlerts";
    private static Logger logger = Logger.getLogger("ADMangLogger");

    /**
     * Expects the map keys scheduleId, alertLife and units; it inserts one DspAlertScheduler row
     * and returns true only when the add completes without throwing.
     */
    public static boolean createAlertScheduler(HashMap schedulerPropsMap) {

        boolean creationStatus = false;
        try {
            DataObject schDo = CommonUtil.getPersistence().constructDataObject();

            Row schRow = new Row("DspAlertScheduler");
            schRow.set("SCHEDULE_ID", schedulerPropsMap.get("scheduleId"));
            schRow.set("TIME_PERIOD", schedulerPropsMap.get("alertLife"));
            schRow.set("UNIT_OF_TIME", schedulerPropsMap.get("units"));
            schDo.addRow(schRow);
            CommonUtil.getPersistence().add(schDo);
            creationStatus = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            creationStatus = false;
        }
        logger.log(Level.INFO, "Create Alert Scheduler :" + creationStatus);
        return creationStatus;

    }

    /**
     * Looks up the task id of DspClearAlerts and loads the matching Scheduled_Task, Schedule and
     * DspAlertScheduler rows in one DataObject; on any exception it returns null, and callers then
     * fail inside their own catch.
     */
    public static DataObject getSchDo() {
        String event_task_name = "DspClearAlerts";
        DataObject dobj = null;
        try {
            Long task_id = com.calvodex.dsp.framework.utils.SchedulerUtil.getTaskID(event_task_name);
            Criteria crit = new Criteria(Column.getColumn("Scheduled_Task", "TASK_ID"), task_id, 0);

            ArrayList tableList = new ArrayList();
            tableList.add("Scheduled_Task");
            tableList.add("Schedule");
            tableList.add("DspAlertScheduler");
            dobj = CommonUtil.getPersistence().get(tableList, crit);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return dobj;
    }

    /**
     * Only TIME_PERIOD is changed when a retention row already exists; scheduleId and units in the
     * map are used only on the create branch, taken when the loaded object holds no
     * DspAlertScheduler table.
     */
    public static void modifyAlertScheduler(HashMap schedulerPropsMap) {
        try {

            DataObject dobj = getSchDo();
            dobj.getRow("Scheduled_Task");

            if (dobj.containsTable("DspAlertScheduler")) {
                Row schRow = dobj.getRow("DspAlertScheduler");
                schRow.set("TIME_PERIOD", schedulerPropsMap.get("alertLife"));
                dobj.updateRow(schRow);
                logger.log(Level.INFO, "Successfully Updated :");
                CommonUtil.getPersistence().update(dobj);
            } else {
                createAlertScheduler(schedulerPropsMap);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns an empty map when the task has no Scheduled_Task row, and null when getSchDo
     * returned null; if reading the retention row throws, the map comes back with scheduleId and
     * adminStatus but without alertLife.
     */
    public static HashMap viewAlertScheduler() {
        HashMap schMap = null;
        try {

            DataObject dobj = getSchDo();
            if (dobj.size("Scheduled_Task") > 0) {
                schMap = new HashMap();
                Row row = dobj.getRow("Scheduled_Task");
                schMap.put("scheduleId", (Long) row.get("SCHEDULE_ID"));
                schMap.put("adminStatus", (Integer) row.get("ADMIN_STATUS"));
                Row schRow = dobj.getRow("DspAlertScheduler");
                schMap.put("alertLife", schRow.get("TIME_PERIOD"));
            } else {
                schMap = new HashMap();
            }

        } catch (Exception ex) {
            ex.printStackTrace();

        }
        logger.log(Level.INFO, "schMap is  " + schMap);
        return schMap;
    }

    public static void deleteAlerts(Long schedulerId) {

        try {

            // Nothing is deleted unless the framework reports this schedule's status as Enabled,
            // compared case-insensitively; a null status also skips the purge.
            String status = SchedulerUtil.getStatus(schedulerId);
            if (status != null) {
                if (status.equalsIgnoreCase("Enabled")) {

                    Criteria criteria = new Criteria(Column.getColumn("DspAlertScheduler", "SCHEDULE_ID"), schedulerId, 0);
                    DataObject dataObject = CommonUtil.getPersistence().get("DspAlertScheduler", criteria);
                    int count = dataObject.size("DspAlertScheduler");
                    if (count > 0) {
                        Row row = dataObject.getRow("DspAlertScheduler");
                        // retention period is stored in days; convert to seconds
                        Long TIME_PERIOD = (Long) row.get("TIME_PERIOD") * 24 * 60 * 60;
                        // Example: a TIME_PERIOD of 30 gives 30 * 86400 = 2,592,000 seconds, so
                        // with a current time of 10,000,000 seconds FROM is 7,408,000; a null
                        // TIME_PERIOD throws on unboxing and ends the method in the catch.
                        Long FROM = (System.currentTimeMillis() / 1000) - (TIME_PERIOD);
                        DataObject dataObjectAlert = CommonUtil.getPersistence().get("DspServers", (Row) null);
                        Iterator<Row> iter = dataObjectAlert.getRows("DspServers");
                        while (iter.hasNext()) {
                            Row rowNew = iter.next();
                            // Servers without an ALERT_DATA_TABLE value are skipped; for the rest,
                            // TIME_GENERATED in that table is compared with FROM using comparator
                            // 6, and because the try encloses the loop, a failure on one table
                            // stops the remaining servers.
                            if (rowNew.get("ALERT_DATA_TABLE") != null) {
                                Criteria crit = new Criteria(Column.getColumn(rowNew.get("ALERT_DATA_TABLE").toString(), "TIME_GENERATED"), FROM, 6);
                                CommonUtil.getPersistenceLite().delete(crit);
                            }
                        }

                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Purges without checking any schedule status, using the first DspAlertScheduler row found,
     * and derives each server's table name from FILE_SERVER_ID instead of reading a stored table
     * column.
     */
    public static void deleteAlerts() {
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("DspAlertScheduler", (Row) null);

            if (!dataObject.isEmpty()) {
                Row row = dataObject.getRow("DspAlertScheduler");
                Long days = (Long) row.get("TIME_PERIOD") * 24 * 60 * 60;
                Long currentTime = System.currentTimeMillis() / 1000;
                Long diffTime = currentTime - days;
                logger.info("Before Starting the Process, Time is ::: " + currentTime);
                DataObject dataObjectAlert = CommonUtil.getPersistence().get("DspServerConfig", (Row) null);
                // Restricts the server rows by MACHINE_TYPE against the list from
                // ServerConfigConstants.getPossibleNodeMachineTypes() with comparator 9, and only
                // those rows are iterated below.
                Criteria notANodeCriteria = new Criteria(Column.getColumn("DspServerConfig", "MACHINE_TYPE"), ServerConfigConstants.getPossibleNodeMachineTypes(), 9);

                Iterator<Row> iter = dataObjectAlert.getRows("DspServerConfig", notANodeCriteria);

                while (iter.hasNext()) {
                    Row rowNew = iter.next();
                    String tableName = DataTableUtil.getAlertReportTableName("FapAlertReport", (Long) rowNew.get("FILE_SERVER_ID"));
                    logger.log(Level.INFO, "deleting old data from alert table name " + tableName);
                    // Rows are deleted from the report table first, then
                    // DataTableUtil.dropAlertMetaDataTable receives the same table and cutoff; an
                    // exception from either call skips every server still left in the loop.
                    Criteria crit = new Criteria(Column.getColumn(tableName, "TIME_GENERATED"), diffTime, 6);
                    CommonUtil.getPersistenceLite().delete(crit);
                    DataTableUtil.dropAlertMetaDataTable(tableName, diffTime);

                }
                logger.info("After Finishing the Process, Time is ::: " + System.currentTimeMillis());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Joins Scheduled_Task to Schedule on SCHEDULE_ID, filters by schedule name and returns
     * scheduleId and taskId; the map stays empty when no task row comes back or the query throws.
     */
    public static HashMap getScheduledId(String scheduleName) {
        HashMap map = new HashMap();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Scheduled_Task"));
            Join join = new Join("Scheduled_Task", "Schedule", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2);
            selectQuery.addJoin(join);
            Criteria crit = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0, false);
            selectQuery.setCriteria(crit);
            selectQuery.addSelectColumn(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Scheduled_Task", "TASK_ID"));
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            Row row = dataObject.getRow("Scheduled_Task");
            if (row != null) {
                // Values go through toString and Long.valueOf so any numeric column type converts
                // to Long.
                Long scheduleId = Long.valueOf(row.get("SCHEDULE_ID").toString());
                Long taskId = Long.valueOf(row.get("TASK_ID").toString());
                map.put("scheduleId", scheduleId);
                map.put("taskId", taskId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Returns false only when an exception is thrown; when the loaded object holds no
     * DspAlertScheduler table it logs and still returns true, and a null getSchDo result makes it
     * return false.
     */
    public static boolean deleteAlertScheduleRow() {
        boolean b = true;
        try {
            DataObject dobj = getSchDo();
            Row row = null;
            row = dobj.getRow("Scheduled_Task");
            if (dobj.containsTable("DspAlertScheduler")) {
                Long scheduleId = (Long) row.get("SCHEDULE_ID");
                Criteria crit = new Criteria(Column.getColumn("DspAlertScheduler", "SCHEDULE_ID"), scheduleId, 0);
                CommonUtil.getPersistenceLite().delete(crit);
            } else {
                logger.log(Level.INFO, "DSPALERTSCHEDULER table already deleted");
            }

        } catch (Exception e) {
            b = false;
            e.printStackTrace();
        }
        return b;
    }

}
