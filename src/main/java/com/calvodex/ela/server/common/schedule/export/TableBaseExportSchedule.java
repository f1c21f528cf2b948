/*
 * Scheduled task that rebuilds a stored table export request and produces its file. executeTask
 * loads the schedule and configuration rows for the running schedule ID and assembles the request
 * JSON from stored parameters, email fields and the author. It derives a start and end time window
 * from EXPORT_TIME_TYPE and the actual run time. It then calls customizeRequest to add saved
 * search criteria and export to write CSV or PDF. preExecution, getReportName and postExecution
 * are overridable hooks around that run; here they do nothing or return a fixed name.
 */
package com.calvodex.ela.server.common.schedule.export;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ela.server.common.export.utils.TableExportUtil;
import com.calvodex.ela.server.common.export.utils.TableScheduleUtil;
import com.calvodex.ela.server.common.schedule.criteria.ScheduleCriteria;
import com.calvodex.ela.server.common.schedule.criteria.ScheduleCriteriaEntry;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class TableBaseExportSchedule implements Task, TableExportInterface {

    private static final Logger LOGGER = Logger.getLogger(TableBaseExportSchedule.class.getName());

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        try {
            preExecution();
            List tableList = Arrays.asList("ELATableExportSchedules", "ELAExportScheduleConfigurations");
            Criteria criteria = new Criteria(Column.getColumn("ELATableExportSchedules", "SCHEDULE_ID"), taskContext.getScheduleID(), QueryConstants.EQUAL);
            // Both tables are read under one criterion on the schedule's SCHEDULE_ID, and only one
            // row of each is used.
            DataObject dobj = PersistenceDBUtil.getPersistence().get(tableList, criteria);
            Row row = dobj.getRow("ELATableExportSchedules");
            Row configRow = dobj.getRow("ELAExportScheduleConfigurations");
            // Without a schedule row nothing is exported and neither postExecution call is made.
            // An exception in any step below lands in the catch, which reports false.
            if (row != null) {
                String reqJSON = (String) configRow.get("ADDITIONAL_PARAMS_ROW");
                // Stored JSON text seeds the request, so the keys put below replace any stored
                // keys with the same name. A null column starts from an empty object.
                JSONObject request = reqJSON != null ? new JSONObject(reqJSON) : new JSONObject();
                JSONObject customStructure = new JSONObject();
                customStructure.put("UNIQUE_ID", configRow.get("REQ_UNIQUE_ID"));
                String customStrReq = (String) configRow.get("ADDITIONAL_PARAMS_STR");
                customStructure.put("REQUEST_PARAMS", customStrReq != null ? new JSONObject(customStrReq) : new JSONObject());
                request.put("CUSTOM_STRUCTURE", customStructure);
                request.put("TABLE_ID", configRow.get("TABLE_ID"));
                request.put("SCHEDULE_ID", row.get("SCHEDULE_ID"));
                request.put("EXPORT_ID", row.get("EXPORT_ID"));
                request.put("EMAIL_ADDRESS", row.get("EMAIL_ADDRESS"));
                request.put("EMAIL_SUBJECT", row.get("EMAIL_SUBJECT"));
                // Seconds and milliseconds are cleared so every window edge falls on a whole
                // minute; for example, a run due at 10:37:45 uses 10:37:00.
                DateTime dt = new DateTime(taskContext.getActualScheduleTime()).withSecondOfMinute(0).withMillisOfSecond(0);
                DateTime dt2;
                // Even cases align the end time to the period boundary and fall through to compute the start time
                switch ((int) row.get("EXPORT_TIME_TYPE")) {
                    // For a run at 10:37, case 0 snaps the end to 10:00 and then takes the hour
                    // before, giving 09:00 to 10:00. Case 1 alone gives the rolling window 09:37
                    // to 10:37.
                    case 0:
                        dt = dt.withMinuteOfHour(0);
                    case 1:
                        dt2 = dt.minusHours(1);
                        break;
                    case 2:
                        // Case 2 gives the previous calendar day from midnight to midnight, while
                        // case 3 gives the 24 hours ending at the run minute.
                        dt = dt.withHourOfDay(0).withMinuteOfHour(0);
                    case 3:
                        dt2 = dt.minusDays(1);
                        break;
                    case 4:
                        // Joda day 7 is Sunday, so stepping back a week and then to that week's
                        // Sunday lands on the last Sunday before the run day. A Wednesday run
                        // covers the Sunday ten days earlier at midnight to the Sunday three days
                        // earlier at midnight.
                        dt = dt.minusWeeks(1).withDayOfWeek(7).withHourOfDay(0).withMinuteOfHour(0);
                        dt2 = dt.minusDays(7);
                        break;
                    case 5:
                        // Case 5 is the rolling seven days ending at the run minute, with no
                        // alignment.
                        dt2 = dt.minusWeeks(1);
                        break;
                    case 6:
                        // Case 6 covers the previous calendar month, ending on the 1st at
                        // midnight. Case 7 covers the month ending at the run minute.
                        dt = dt.withDayOfMonth(1).withHourOfDay(0).withMinuteOfHour(0);
                    case 7:
                        dt2 = dt.minusMonths(1);
                        break;
                    default:
                        // Unknown types produce a zero-length window in which start equals end.
                        dt2 = dt;
                        break;
                }
                JSONObject date = new JSONObject();
                date.put("startTime", dt2.getMillis());
                date.put("endTime", dt.getMillis());
                request.put("DATE", date);
                request.put("IS_SCHEDULED", true);
                request.put("JSREPORTUSERID", row.get("AUTHOR"));
                request.put("USER_ID", row.get("AUTHOR"));
                // customizeRequest must run before export so that the saved criteria are in the
                // request when the file is written.
                this.customizeRequest((Long) row.get("EXPORT_ID"), request);
                this.export((Long) row.get("EXPORT_ID"), request, (Integer) configRow.get("FORMAT"));
                this.postExecution(true);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            this.postExecution(false);
        }
    }

    /**
     * FORMAT 1 writes CSV and every other value writes PDF. A null format fails on unboxing in the
     * switch, and executeTask catches that and reports a failed run.
     */
    public void export(Long exportID, JSONObject request, Integer type) throws Exception {
        switch (type) {
            case 1:
                TableExportUtil.exportToCSV(this.getReportName(exportID), request);
                break;
            default:
                TableExportUtil.exportToPDF(this.getReportName(exportID), request);
                break;
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {
        return;
    }

    @Override
    public void preExecution() {
        return;
    }

    @Override
    public String getReportName(Long exportID) {
        return "EventLog Analyzer Report";
    }

    @Override
    public void postExecution(Boolean status) {
        return;
    }

    /**
     * Assembles the saved criteria for exportID. Each ScheduleCriteriaGroups row becomes one group
     * keyed by its LINK_TO_PREV and holds its ScheduleCriteria rows, with each FIELD_ID resolved
     * to a FIELD_INDEX_NAME through NoSqlIndexFields in the same data object. Groups without
     * criteria are dropped, and with no groups the request is left untouched.
     */
    protected void customizeRequest(Long exportID, JSONObject request) throws JSONException {
        List<Map.Entry<Integer, List<ScheduleCriteriaEntry>>> criteriaList = new ArrayList<>();
        try {
            DataObject dataObject = TableScheduleUtil.getScheduleCriteriaDO(exportID);
            Iterator iterator = dataObject.getRows("ScheduleCriteriaGroups");
            while (iterator.hasNext()) {
                Row group = (Row) iterator.next();
                Long groupID = (Long) group.get("GROUP_ID");
                Integer groupLinkType = (Integer) group.get("LINK_TO_PREV");
                Criteria criteria = new Criteria(Column.getColumn("ScheduleCriteria", "GROUP_ID"), groupID, QueryConstants.EQUAL);
                Iterator criteriaIterator = dataObject.getRows("ScheduleCriteria", criteria);
                List<ScheduleCriteriaEntry> groupContents = new ArrayList<>();
                while (criteriaIterator.hasNext()) {
                    Row schCriteria = (Row) criteriaIterator.next();
                    Long fieldID = (Long) schCriteria.get("FIELD_ID");
                    Criteria fieldSelectionCriteria = new Criteria(Column.getColumn("NoSqlIndexFields", "FIELD_ID"), fieldID, QueryConstants.EQUAL);
                    String fieldIndexName = (String) dataObject.getValue("NoSqlIndexFields", "FIELD_INDEX_NAME", fieldSelectionCriteria);
                    String fieldVal = (String) schCriteria.get("FIELD_VAL");
                    int operation = (int) schCriteria.get("OPERATION");
                    int linkType = (int) schCriteria.get("LINK_TO_PREV");
                    int order = (Integer) schCriteria.get("CRITERIA_ORDER");
                    // A null code column or an unknown operation or link code throws here. The
                    // catch below turns it into a warning, and the request stays without any
                    // search criteria.
                    ScheduleCriteriaEntry scheduleCriteria = new ScheduleCriteriaEntry(fieldIndexName, fieldVal, ScheduleCriteria.ScheduleCriteriaOperation.get(operation), ScheduleCriteria.ScheduleCriteriaLink.get(linkType), order);
                    groupContents.add(scheduleCriteria);
                }
                if (!groupContents.isEmpty()) {
                    criteriaList.add(new AbstractMap.SimpleEntry<>(groupLinkType, groupContents));
                }
            }
            if (!criteriaList.isEmpty()) {
                // The request is filled in place, so the caller's object carries the query even
                // though only this local is reassigned.
                request = ScheduleCriteria.prepareSearchRequest(request, criteriaList);
                LOGGER.log(Level.FINE, "Criteria for export {0} = {1}", new Object[]{exportID, request});
            }
        } catch (Exception exp) {
            // Failures are logged and swallowed, so executeTask still goes on to export, only
            // without the criteria.
            LOGGER.log(Level.WARNING, "Error occurred during updating schedule report request for {0} - {1}", new Object[]{exportID, exp.getMessage()});
        }
    }
}
