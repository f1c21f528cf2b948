/*
 * Builds and persists user-defined log reports, and answers the report editor's lookups.
 * getCustomReportDetails and getCustomRepGroup supply the field and group choices for the editor,
 * and editReport reads one stored report back into the same JSON shape. addReport and updateReport
 * send a request's CUSTOM_REPORT_DETAILS through addOrUpdate, which fills a DataObject with the
 * FwReports row and its child rows (views, view rows and columns, field mappings, multi-report
 * links, host and host-group links) before it is written. copyCustomReport clones an existing
 * report's child rows instead. deleteReport, enableDisableReport and shareReport work on the
 * per-user rows in FwReportsVsUsers, and deleteReport also removes export schedules and report
 * groups that are left empty.
 */
package com.calvodex.ela.server.adsreports.handler;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sa.server.util.CommonUtil;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.logtypefields.LogtypeFieldUtil;
import com.calvodex.ads.fw.common.reports.ReportsConstants;
import com.calvodex.ads.fw.common.reports.adapter.ReportsAdapter;
import com.calvodex.ads.fw.common.reports.util.ReportsFactory;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ads.fw.common.reports.util.ViewsUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.onpremise.export.schedule.ExportScheduleUtil;
import com.calvodex.ela.server.adsreports.CustomReportDefaults;
import com.calvodex.ela.server.adsreports.criteria.CriteriaGroup;
import com.calvodex.ela.server.adsreports.criteria.CriteriaHandler;
import com.calvodex.ela.server.adsreports.util.ELAReportsUtil;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and the class keeps no state of its own, so each call works only from its
 * JSON request, the logged-in user's credential and the database.
 */
public class CustomReportsHandler {

    private static final Logger LOGGER = Logger.getLogger(CustomReportsHandler.class.getName());

    /**
     * The result holds CUSTOM_REPORTS_GROUPS from getCustomRepGroup, plus criteriaFields and
     * summaryFields. Each of those two holds a single "All Fields" group whose options come from
     * the ADSFields rows that are not excluded.
     */
    public static JSONObject getCustomReportDetails() throws Exception {
        JSONObject result = new JSONObject();
        ADSResourceBundle i18n = I18N.getInstance().getBundle(AuthUtil.getUserCredential().getUserId());
        result.put("CUSTOM_REPORTS_GROUPS", getCustomRepGroup());
        JSONObject criteriaFields = new JSONObject();
        JSONObject summaryFields = new JSONObject();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSFields"));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        // The left join brings in each field's run-time type row, so the loop can read
        // RUN_TIME_TYPE_CLIENT_ID, the type code sent to the client, from the same DataObject
        // without another query.
        selectQuery.addJoin(new Join("ADSFields", "ADSFieldRunTimeTypes", new String[]{"RUN_TIME_TYPE_ID"}, new String[]{"RUN_TIME_TYPE_ID"}, Join.LEFT_JOIN));
        DataObject adsFieldsDO = PersistenceDBUtil.getPersistenceLite().get(selectQuery);
        Iterator<?> it = adsFieldsDO.getRows("ADSFields");
        JSONArray criteriaFieldArray = new JSONArray();
        JSONArray summaryFieldArray = new JSONArray();
        DataObject adsFieldValueOptionsDO = LogtypeFieldUtil.getFieldTypeDataobject();
        // The exclusion lists are copied into new ArrayLists because this method adds names to
        // them and removes TIME. Working on copies keeps those edits out of whatever lists
        // ReportsUtil returns.
        List<String> criteriaExcludeFields = new ArrayList<>(ReportsUtil.getCriteriaExcludeFields());
        List<String> summaryExcludeFields = new ArrayList<>(ReportsUtil.getSummaryExcludeFields());
        // Taking TIME off the summary exclusion list lets a TIME field be offered as a summary
        // field even when the shared list names it. The criteria list is left as it is.
        summaryExcludeFields.remove("TIME");

        while (it.hasNext()) {
            Row row = (Row) it.next();
            Object fieldId = row.get("FIELD_ID");
            String fieldName = (String) row.get("NAME");
            String displayName = (String) row.get("DISPLAY_NAME");
            // The cast unboxes IS_PREDEFINED, so a row with a null value there throws instead of
            // being treated as false.
            boolean isPredefined = (Boolean) row.get("IS_PREDEFINED");
            Criteria criteria = new Criteria(Column.getColumn("ADSFieldRunTimeTypes", "RUN_TIME_TYPE_ID"), row.get("RUN_TIME_TYPE_ID"), QueryConstants.EQUAL);
            // The run-time type row is found in the joined rows by matching this field's
            // RUN_TIME_TYPE_ID, rather than by reading it from the joined row directly.
            Integer fieldRunTimeTypeClientID = (Integer) adsFieldsDO.getRow("ADSFieldRunTimeTypes", criteria).get("RUN_TIME_TYPE_CLIENT_ID");

            // EVENTID always gets the client type code of the run-time type named "String",
            // whatever RUN_TIME_TYPE_ID its own row carries.
            if (fieldName.equals("EVENTID")) {
                fieldRunTimeTypeClientID = (Integer) adsFieldsDO.getRow("ADSFieldRunTimeTypes", new Criteria(Column.getColumn("ADSFieldRunTimeTypes", "RUN_TIME_TYPE"), "String", QueryConstants.EQUAL)).get("RUN_TIME_TYPE_CLIENT_ID");
            }

            // A criteria option is keyed by the field NAME, used for both id and value. Predefined
            // fields get a localized title taken from the name as a bundle key, and other fields
            // show their stored DISPLAY_NAME as it is.
            if (!criteriaExcludeFields.contains(fieldName)) {
                JSONObject criteriaField = new JSONObject();
                criteriaField.put("id", fieldName);

                if (isPredefined) {
                    criteriaField.put("title", i18n.getString(fieldName));
                } else {
                    criteriaField.put("title", displayName);
                }
                criteriaField.put("value", fieldName);
                criteriaField.put("type", fieldRunTimeTypeClientID);
                criteriaField.put("valueOptions", ELAReportsUtil.getFieldValue(fieldName, adsFieldValueOptionsDO));
                criteriaFieldArray.put(criteriaField);
                // Adding the name to the exclusion list after it is emitted means a second
                // ADSFields row with the same NAME is skipped, so each name is offered only once.
                criteriaExcludeFields.add(fieldName);
            }

            // Summary options use the numeric FIELD_ID as id, unlike criteria options. This
            // matches editReport, which returns SUMMARY_FIELDS as FIELD_ID values.
            if (!summaryExcludeFields.contains(fieldName)) {
                JSONObject summaryField = new JSONObject();
                summaryField.put("id", fieldId);

                if (isPredefined) {
                    summaryField.put("title", i18n.getString(fieldName));
                } else {
                    summaryField.put("title", i18n.getString(displayName));
                }
                summaryField.put("value", fieldName);
                summaryField.put("type", fieldRunTimeTypeClientID);
                summaryField.put("valueOptions", ELAReportsUtil.getFieldValue(fieldName, adsFieldValueOptionsDO));
                summaryFieldArray.put(summaryField);
                // Same duplicate guard as for criteria: the first row seen for a NAME wins, and
                // later rows with that name are dropped from the summary list.
                summaryExcludeFields.add(fieldName);
            }
        }

        // The client expects grouped options, so both lists are wrapped in a single group. Its
        // "value" is the localized all-fields label and its "title" is a fixed string.
        JSONArray criteriaFieldsGrps = new JSONArray();
        JSONObject criteriaFieldsGroup = new JSONObject();
        criteriaFieldsGroup.put("title", "All Fields");
        criteriaFieldsGroup.put("value", i18n.getString("ads.select.all_fields"));
        criteriaFieldsGroup.put("options", criteriaFieldArray);
        criteriaFieldsGrps.put(criteriaFieldsGroup);

        JSONArray summaryFieldsGrps = new JSONArray();
        JSONObject summaryFieldsGroup = new JSONObject();
        summaryFieldsGroup.put("title", "All Fields");
        summaryFieldsGroup.put("value", i18n.getString("ads.select.all_fields"));
        summaryFieldsGroup.put("options", summaryFieldArray);
        summaryFieldsGrps.put(summaryFieldsGroup);

        criteriaFields.put("groups", criteriaFieldsGrps);
        summaryFields.put("groups", summaryFieldsGrps);

        result.put("criteriaFields", criteriaFields);
        result.put("summaryFields", summaryFields);

        return result;
    }

    /**
     * Returns the stored definition of one report in the request format that addReport and
     * updateReport read (REPORTGROUP, REPORTNAME, REPORTTYPE, REPORTCRITERIA, plus type-specific
     * keys and DEVICES), so the editor can load it back.
     */
    public static JSONObject editReport(JSONObject requestJSON) throws JSONException, DataAccessException {
        JSONObject result = new JSONObject();
        long reportId = requestJSON.getLong("REPORT_ID");
        SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsGroups"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.addJoin(new Join("FwReportsGroups", "FwReports", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("FwReports", "FwReportsTypes", new String[]{"REPORT_TYPE_ID"}, new String[]{"REPORT_TYPE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("FwReports", "FwMultiReportMapping", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("FwReports", "FwReportsViews", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("FwReports", "FwReportsVsHostGroup", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("FwReportsVsHostGroup", "HostGroup", new String[]{"GROUP_ID"}, new String[]{"ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("FwReports", "FwReportsVsHosts", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("FwReportsVsHosts", "Hosts", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("FwReportsViews", "FwReportsViewsRows", new String[]{"VIEW_ID"}, new String[]{"VIEW_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("FwReportsViews", "FwReportsViewsColumns", new String[]{"VIEW_ID"}, new String[]{"VIEW_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("FwReportsViewsColumns", "FwReportsViewsColumnValues", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, Join.LEFT_JOIN));

        // The inner joins to both user-mapping tables, together with the USER_ID criterion, limit
        // the result to a report the calling user is mapped to, within a group the user is mapped
        // to.
        query.addJoin(new Join("FwReportsGroups", "FwReportsGroupsVsUsers", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("FwReports", "FwReportsVsUsers", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.INNER_JOIN));
        // Sorting by row priority and then by column-value priority makes the summary fields and
        // matrix column values below come out in stored priority order.
        query.addSortColumn(new SortColumn(Column.getColumn("FwReportsViewsRows", "PRIORITY"), true));
        query.addSortColumn(new SortColumn(Column.getColumn("FwReportsViewsColumnValues", "PRIORITY"), true));

        Criteria crit = new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportId, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("FwReportsVsUsers", "USER_ID"), AuthUtil.getUserCredential().getUserId(), QueryConstants.EQUAL));
        query.setCriteria(crit);

        DataObject dObj = PersistenceDBUtil.getPersistence().get(query);

        // Display-name lookup failures are logged at INFO and leave REPORTGROUP null rather than
        // failing the whole read.
        Row grpRow = dObj.getFirstRow("FwReportsGroups");
        String groupName = null;
        try {
            groupName = (String) ReportsUtil.getDisplayName(grpRow, "GROUP_NAME", I18N.getInstance().getBundle());
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "", e);
        }
        result.put("REPORTGROUP", groupName);

        Row reportRow = dObj.getFirstRow("FwReports");
        result.put("REPORTNAME", reportRow.get("REPORT_NAME"));


        String repType = (String) dObj.getFirstValue("FwReportsTypes", "REPORT_TYPE");
        result.put("REPORTTYPE", repType);

        // Multi reports are not given REPORTCRITERIA, because a multi report is defined only by
        // the reports it references. Every other type must hold a CRITERIA string that parses as a
        // JSON object.
        if (!repType.equals("multi")) {
            result.put("REPORTCRITERIA", new JSONObject((String) reportRow.get("CRITERIA")));
        }

        // Each case returns what addOrUpdate needs to rebuild that type: matrix gives its row and
        // column field ids plus the column values, summary gives the ordered field ids, and multi
        // gives the referenced report ids. A normal report adds nothing here.
        switch (repType) {
            case "matrix":
                JSONObject pivotFields = new JSONObject();
                if (dObj.containsTable("FwReportsViewsRows")) {
                    pivotFields.put("ROW_FIELD", dObj.getFirstValue("FwReportsViewsRows", "FIELD_ID"));
                }
                if (dObj.containsTable("FwReportsViewsColumns")) {
                    pivotFields.put("COLUMN_FIELD", dObj.getFirstValue("FwReportsViewsColumns", "FIELD_ID"));

                    JSONArray columnValues = new JSONArray();
                    Iterator<?> it = dObj.getRows("FwReportsViewsColumnValues");
                    while (it.hasNext()) {
                        Row row = (Row) it.next();
                        columnValues.put(row.get("COLUMN_VALUE_NAME"));
                    }
                    pivotFields.put("COLUMN_VALUES", columnValues);
                }
                result.put("PIVOT_FIELDS", pivotFields);
                break;
            case "summary":
                JSONArray summaryFields = new JSONArray();
                Iterator<?> it = dObj.getRows("FwReportsViewsRows");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    summaryFields.put(row.get("FIELD_ID"));
                }
                result.put("SUMMARY_FIELDS", summaryFields);
                break;
            case "multi":
                JSONArray mulitReportIds = new JSONArray();
                // The iterator declared in the summary case is in scope for the whole switch
                // block, so the multi case assigns to it instead of declaring a new one.
                it = dObj.getRows("FwMultiReportMapping");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    mulitReportIds.put(row.get("REFERENCE_REPORT_ID"));
                }
                result.put("REPORT_IDS", mulitReportIds);
                break;
        }

        // DEVICES echoes the host groups and hosts linked to the report. SELECTED_ELEMENTS_DISPLAY
        // lists all group names first and then the host display names, in one array.
        JSONObject devices = new JSONObject();
        JSONArray selectedGroups = new JSONArray();
        JSONArray selectedDevices = new JSONArray();
        JSONArray deviceDisplayText = new JSONArray();
        Iterator<?> it = dObj.getRows("HostGroup");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            selectedGroups.put(row.get("ID"));
            deviceDisplayText.put(row.get("NAME"));
        }

        it = dObj.getRows("Hosts");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            selectedDevices.put(row.get("HOST_ID"));
            deviceDisplayText.put(row.get("DISPLAY_NAME"));
        }
        // IS_AVAILABLE is true when at least one group or host is linked. Otherwise only that flag
        // is sent, with no selection arrays.
        if (selectedGroups.length() > 0 || selectedDevices.length() > 0) {
            devices.put("IS_AVAILABLE", true);
            devices.put("SELECTED_GROUPS", selectedGroups);
            devices.put("SELECTED_ELEMENTS", selectedDevices);
            devices.put("SELECTED_ELEMENTS_DISPLAY", deviceDisplayText);
        } else {
            devices.put("IS_AVAILABLE", false);
        }
        result.put("DEVICES", devices);

        return result;
    }

    /**
     * Creates a report for userId and returns its REPORT_ID. When CUSTOM_REPORT_DETAILS carries a
     * REPORT_ID, the new report is cloned from that one; otherwise it is built from the request
     * through addOrUpdate.
     */
    public static JSONObject addReport(JSONObject requestJSON, Long userId) throws Exception {
        JSONObject customReportDetails = requestJSON.getJSONObject("CUSTOM_REPORT_DETAILS");
        customReportDetails.put("USER_ID", userId);
        String repName = customReportDetails.getString("REPORTNAME");

        // The manage-access check runs before any lookup, so a user without that right gets status
        // 7426 even if the name is also a duplicate.
        if (!ELAReportsUtil.isUserhasManageReportAccess(userId)) {
            throw BaseStatusCode.getBaseStatusCode(7426);
        }

        SelectQuery query = new SelectQueryImpl(Table.getTable("FwReports"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        Criteria crit = new Criteria(Column.getColumn("FwReports", "IS_PREDEFINED"), false, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("FwReports", "REPORT_NAME"), repName, QueryConstants.EQUAL));
        query.setCriteria(crit);

        // The name must be unused among non-predefined reports. Predefined reports may share a
        // name with a custom one.
        if (checkForDuplicateReportNames(repName, null, false)) {
            throw BaseStatusCode.getBaseStatusCode(2000);
        }

        DataObject dObj = new WritableDataObject();
        // Cloning requires that the caller is mapped to the source report, checked through
        // FwReportsVsUsers by hasReportAccess, and fails with 7426 if not.
        if (customReportDetails.has("REPORT_ID")) {
            if (!hasReportAccess(customReportDetails.getLong("REPORT_ID"), userId)) {
                throw BaseStatusCode.getBaseStatusCode(7426);
            }
            copyCustomReport(requestJSON, dObj);
        } else {
            addOrUpdate(customReportDetails, dObj, true);
        }
        // The update returns the persisted DataObject, and REPORT_ID is read from it. The unique
        // key is then rebuilt from that id and written with a second update.
        dObj = PersistenceDBUtil.getPersistence().update(dObj);

        Row reportRow = dObj.getFirstRow("FwReports");
        Long reportId = (Long) reportRow.get("REPORT_ID");

        String uniqueKey = "CUSTOM_REPORTS_" + reportId;
        reportRow.set("UNIQUE_KEY", uniqueKey);
        dObj.updateRow(reportRow);
        PersistenceDBUtil.getPersistence().update(dObj);

        // set permission
        ArrayList<Long> users = ReportsPermissionHandler.getAllAdminUsers();
        // Access goes to every admin user plus the creator; the creator is added only when not
        // already among the admins, so the array holds no duplicate for them.
        if (!users.contains(userId)) {
            users.add(userId);
        }
        ReportsPermissionHandler.assignReportAccess(reportId, userId, users.toArray(users.toArray(new Long[0])));

        JSONObject result = new JSONObject();
        result.put("REPORT_ID", reportId);
        return result;
    }

    /**
     * Builds a new report in doo from the report named by REPORT_ID. The new report keeps the
     * source's type and criteria, takes the name, group and extra filter groups from the request,
     * and copies the source's child rows for the requested type. Nothing is written here;
     * addReport persists doo.
     */
    private static void copyCustomReport(JSONObject requestJSON, DataObject doo) throws DataAccessException {
        JSONObject customReportDetails = requestJSON.getJSONObject("CUSTOM_REPORT_DETAILS");
        long reportId = customReportDetails.getLong("REPORT_ID");
        JSONObject filter = null;

        String grpName = customReportDetails.getString("REPORTGROUP");
        // optLong yields 0 when REPORTGROUPID is absent. Zero means the group is resolved from
        // REPORTGROUP by name below.
        long groupId = customReportDetails.optLong("REPORTGROUPID");
        String repName = customReportDetails.getString("REPORTNAME");
        String filterCriteria = customReportDetails.optString("REPORTCRITERIA");
        String newRepType = customReportDetails.getString("REPORTTYPE");

        // optString yields an empty string when REPORTCRITERIA is missing, and in that case no
        // extra filter is merged.
        if (!filterCriteria.isEmpty()) {
            filter = new JSONObject(filterCriteria);
        }

        if (groupId == 0) {
            groupId = ELAReportsUtil.getCustomGroupId(grpName, true);
        }

        // The new row starts with only REPORT_TYPE_ID and CRITERIA taken from the source and a
        // freshly generated identity. The fields that follow override name, description, group and
        // the predefined flag.
        Row reportRow = getNewReportRow(reportId);
        reportRow.set("REPORT_NAME", repName);
        reportRow.set("DESCRIPTION", repName);
        reportRow.set("GROUP_ID", groupId);
        reportRow.set("IS_PREDEFINED", Boolean.FALSE);
        // The key is "CUSTOM_REPORTS_" plus the row's REPORT_ID, with each whitespace character
        // turned into an underscore.
        String uniqueKey = (String) getuniquekey(reportRow);
        reportRow.set("UNIQUE_KEY", uniqueKey.replaceAll("\\s", "_"));

        // Source criteria that does not parse is logged and treated as empty, so the copy starts
        // with a blank CriteriaHandler instead of failing.
        JSONObject jsonCriteria = null;
        try {
            jsonCriteria = new JSONObject((String) reportRow.get("CRITERIA"));
        } catch (Exception ex) {
            jsonCriteria = new JSONObject();
            LOGGER.log(Level.INFO, "JSON Exception Occurs in Criteria ::: {0}", reportRow.get("CRITERIA"));
        }
        CriteriaHandler ch = null;
        if (jsonCriteria.length() > 0) {
            ch = CriteriaHandler.populate(jsonCriteria);
        } else {
            ch = new CriteriaHandler();
        }
        // Each object in the filter's "crit" array is appended as a further criteria group. For
        // example, a source with one group and a filter with two yields three groups.
        if (filter != null) {
            JSONArray firstFilter = filter.getJSONArray("crit");

            for (int i = 0; i < firstFilter.length(); i++) {
                JSONObject subFilter = firstFilter.getJSONObject(i);
                CriteriaGroup cg = CriteriaGroup.populate(subFilter);
                ch.addCriteriaGroup(cg);
            }
        }
        LOGGER.log(Level.INFO, "New Custom Report Criteria :: {0}", ch.getJSON().toString());
        reportRow.set("CRITERIA", ch.getJSON().toString());
        doo.addRow(reportRow);

        // Each case copies the child rows its type stores. Cases without a break continue into the
        // case that follows.
        switch (newRepType) {
            case "normal":
                getReportFields(doo, reportRow, reportId);
                getReportView(doo, reportRow, reportId);
                break;
            case "summary":
            case "matrix":
                getReportView(doo, reportRow, reportId);
            case "multi":
                getMultiReportMapping(doo, reportRow, reportId);
        }
        // Host and host-group links are taken from the request, not from the source report.
        addOrUpdateDeviceDetails(customReportDetails, doo, reportRow.get("REPORT_ID"));
    }

    /**
     * Copies every view of the source report, with its rows, columns and column values, into doo
     * and attaches them to the new report's REPORT_ID. Each child row takes its parent id from the
     * newly built row, not from the source, so the copies hang off the copy.
     */
    private static void getReportView(DataObject doo, Row reportRow, long reportId) throws DataAccessException {
        ProductBundle i18n = ProductBundle.getInstance();
        String[] viewIDStrArr = new String[]{"VIEW_ID"};
        String[] columnIDStrArr = new String[]{"COLUMN_ID"};

        SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsViews"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.addJoin(new Join("FwReportsViews", "FwReportsViewsRows", viewIDStrArr, viewIDStrArr, Join.LEFT_JOIN));
        query.addJoin(new Join("FwReportsViews", "FwReportsViewsColumns", viewIDStrArr, viewIDStrArr, Join.LEFT_JOIN));
        query.addJoin(new Join("FwReportsViewsColumns", "FwReportsViewsColumnValues", columnIDStrArr, columnIDStrArr, Join.LEFT_JOIN));

        query.setCriteria(new Criteria(Column.getColumn("FwReportsViews", "REPORT_ID"), reportId, QueryConstants.EQUAL));
        DataObject viewDO = PersistenceDBUtil.getPersistence().get(query);

        Iterator<?> viewIT = viewDO.getRows("FwReportsViews");
        while (viewIT.hasNext()) {
            Row oldRow = (Row) viewIT.next();
            // Predefined source views store bundle keys, so their names are resolved through
            // ProductBundle and the copy stores the resolved text as a non-predefined view.
            boolean isPredefined = (Boolean) oldRow.get("IS_PREDEFINED");

            Row newRow = new Row("FwReportsViews");
            if (isPredefined) {
                newRow.set("VIEW_NAME", i18n.getString((String) oldRow.get("VIEW_NAME")));
                newRow.set("DISPLAY_NAME", i18n.getString((String) oldRow.get("DISPLAY_NAME")));
            } else {
                newRow.set("VIEW_NAME", oldRow.get("VIEW_NAME"));
                newRow.set("DISPLAY_NAME", oldRow.get("DISPLAY_NAME"));
            }
            newRow.set("VIEW_TYPE_ID", oldRow.get("VIEW_TYPE_ID"));
            newRow.set("IS_ENABLED", oldRow.get("IS_ENABLED"));
            newRow.set("PRIORITY", oldRow.get("PRIORITY"));
            newRow.set("DESCRIPTION", oldRow.get("DESCRIPTION"));
            newRow.set("IS_PREDEFINED", Boolean.FALSE);
            newRow.set("REPORT_ID", reportRow.get("REPORT_ID"));
            doo.addRow(newRow);

            // Child rows are picked from the one pre-fetched DataObject by the source VIEW_ID, so
            // copying needs no further queries.
            Iterator<?> rowsIT = viewDO.getRows("FwReportsViewsRows", new Criteria(Column.getColumn("FwReportsViewsRows", "VIEW_ID"), oldRow.get("VIEW_ID"), QueryConstants.EQUAL));
            while (rowsIT.hasNext()) {
                Row oldR = (Row) rowsIT.next();
                Row newR = new Row("FwReportsViewsRows");
                newR.set("VIEW_ID", newRow.get("VIEW_ID"));
                newR.set("FIELD_ID", oldR.get("FIELD_ID"));
                newR.set("PRIORITY", oldR.get("PRIORITY"));
                newR.set("SORT_BY", oldR.get("SORT_BY"));
                doo.addRow(newR);
            }

            Iterator<?> columnIT = viewDO.getRows("FwReportsViewsColumns", new Criteria(Column.getColumn("FwReportsViewsColumns", "VIEW_ID"), oldRow.get("VIEW_ID"), QueryConstants.EQUAL));
            while (columnIT.hasNext()) {
                newRow.set("IS_PREDEFINED", Boolean.TRUE);
                Row oldR = (Row) columnIT.next();
                Row newR = new Row("FwReportsViewsColumns");
                newR.set("VIEW_ID", newRow.get("VIEW_ID"));
                newR.set("FIELD_ID", oldR.get("FIELD_ID"));
                newR.set("PRIORITY", oldR.get("PRIORITY"));
                doo.addRow(newR);

                // Column values are matched by the source COLUMN_ID and re-parented to the new
                // column row's COLUMN_ID, keeping their names and priorities.
                Iterator<?> valuesIT = viewDO.getRows("FwReportsViewsColumnValues", new Criteria(Column.getColumn("FwReportsViewsColumnValues", "COLUMN_ID"), oldR.get("COLUMN_ID"), QueryConstants.EQUAL));
                while (valuesIT.hasNext()) {
                    Row oldV = (Row) valuesIT.next();
                    Row newV = new Row("FwReportsViewsColumnValues");
                    newV.set("COLUMN_ID", newR.get("COLUMN_ID"));
                    newV.set("COLUMN_VALUE_NAME", oldV.get("COLUMN_VALUE_NAME"));
                    newV.set("PRIORITY", oldV.get("PRIORITY"));
                    doo.addRow(newV);
                }
            }
        }

    }

    /**
     * Copies the source report's multi-report links into doo, pointing them at the new report
     * while keeping each referenced report, display name and priority.
     */
    private static void getMultiReportMapping(DataObject doo, Row reportRow, long reportId) throws DataAccessException {
        DataObject multiReportDo = PersistenceDBUtil.getPersistence().get("FwMultiReportMapping", new Criteria(Column.getColumn("FwMultiReportMapping", "REPORT_ID"), reportId, QueryConstants.EQUAL));
        Iterator<?> it = multiReportDo.getRows("FwMultiReportMapping");
        while (it.hasNext()) {
            Row oldRow = (Row) it.next();
            Row newRow = new Row("FwMultiReportMapping");
            newRow.set("REPORT_ID", reportRow.get("REPORT_ID"));
            newRow.set("REFERENCE_REPORT_ID", oldRow.get("REFERENCE_REPORT_ID"));
            newRow.set("DISPLAY_NAME", oldRow.get("DISPLAY_NAME"));
            newRow.set("PRIORITY", oldRow.get("PRIORITY"));
            doo.addRow(newRow);
        }
    }

    /**
     * Copies the source report's field list (field, display name, enabled flag and priority) into
     * doo under the new report's id.
     */
    private static void getReportFields(DataObject doo, Row reportRow, long reportId) throws DataAccessException {
        DataObject fieldDo = PersistenceDBUtil.getPersistence().get("FwReportsVsADSFields", new Criteria(Column.getColumn("FwReportsVsADSFields", "REPORT_ID"), reportId, QueryConstants.EQUAL));
        Iterator<?> it = fieldDo.getRows("FwReportsVsADSFields");
        while (it.hasNext()) {
            Row oldRow = (Row) it.next();
            Row newRow = new Row("FwReportsVsADSFields");
            newRow.set("REPORT_ID", reportRow.get("REPORT_ID"));
            newRow.set("FIELD_ID", oldRow.get("FIELD_ID"));
            newRow.set("DISPLAY_NAME", oldRow.get("DISPLAY_NAME"));
            newRow.set("IS_ENABLED", oldRow.get("IS_ENABLED"));
            newRow.set("PRIORITY", oldRow.get("PRIORITY"));
            doo.addRow(newRow);

        }
    }

    /**
     * Reads the source report by id and returns a new FwReports row carrying only its type and
     * criteria. The row is not added to any DataObject here.
     */
    private static Row getNewReportRow(long reportId) throws DataAccessException {
        DataObject existingReportDO = PersistenceDBUtil.getPersistence().get("FwReports", new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportId, QueryConstants.EQUAL));
        Row existingRow = existingReportDO.getFirstRow("FwReports");
        Row newRow = new Row("FwReports");

        // Generating values here gives the new row its identity before its fields are set, so
        // callers can read REPORT_ID from it straight away.
        DataAccess.generateValues(newRow);
        newRow.set("REPORT_TYPE_ID", existingRow.get("REPORT_TYPE_ID"));
        newRow.set("CRITERIA", existingRow.get("CRITERIA"));
        return newRow;
    }


    /**
     * True when an FwReportsVsUsers row links this user to the report. The inner join makes the
     * count zero when no such mapping exists.
     */
    private static boolean hasReportAccess(long reportId, Long userId) throws Exception {
        SelectQuery sQuery = new SelectQueryImpl(Table.getTable("FwReports"));
        sQuery.addSelectColumn(Column.getColumn(null, "*"));
        sQuery.addJoin(new Join("FwReports", "FwReportsVsUsers", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.INNER_JOIN));
        Criteria aCrit = new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportId, QueryConstants.EQUAL);
        aCrit = aCrit.and(new Criteria(Column.getColumn("FwReportsVsUsers", "USER_ID"), userId, QueryConstants.EQUAL));
        sQuery.setCriteria(aCrit);
        return DBUtilHandler.getTotalCount(sQuery) > 0;
    }

    /**
     * Counts non-predefined reports with exactly this name. With excludeCurrReportID set, the
     * report with reportId is left out, so renaming report 12 to its own current name does not
     * count as a duplicate.
     */
    private static boolean checkForDuplicateReportNames(String repName, Long reportId, boolean excludeCurrReportID) throws Exception {
        SelectQuery sQuery = new SelectQueryImpl(Table.getTable("FwReports"));
        sQuery.addSelectColumn(Column.getColumn(null, "*"));

        Criteria dCrit = new Criteria(Column.getColumn("FwReports", "IS_PREDEFINED"), false, QueryConstants.EQUAL);
        dCrit = dCrit.and(new Criteria(Column.getColumn("FwReports", "REPORT_NAME"), repName, QueryConstants.EQUAL));
        if (excludeCurrReportID) {
            dCrit = dCrit.and(new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportId, QueryConstants.NOT_EQUAL));
        }
        sQuery.setCriteria(dCrit);
        if (DBUtilHandler.getTotalCount(sQuery) > 0) {
            return true;
        }
        return false;
    }


    /**
     * Rewrites report REPORT_ID from the request. Child rows that will be rebuilt are deleted and
     * that deletion is persisted first; then addOrUpdate edits the returned DataObject and a
     * second update writes the new state.
     */
    public static void updateReport(JSONObject requestJSON, Long userId) throws Exception {
        JSONObject customReportDetails = requestJSON.getJSONObject("CUSTOM_REPORT_DETAILS");
        long reportId = customReportDetails.getLong("REPORT_ID");

        String repName = customReportDetails.getString("REPORTNAME");

        // The action check runs before the duplicate check, and both run before anything is loaded
        // or deleted.
        if (!ELAReportsUtil.isValidAction(userId, reportId)) {
            throw BaseStatusCode.getBaseStatusCode(7426);
        }

        if (checkForDuplicateReportNames(repName, reportId, true)) {
            throw BaseStatusCode.getBaseStatusCode(2000);
        }


        // The joins load the report's type, group and every child table into one DataObject, so
        // that deleteRows below can remove children from it and addOrUpdate can read the old type
        // and the report row from it.
        SelectQuery query = new SelectQueryImpl(Table.getTable("FwReports"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.addJoin(new Join("FwReports", "FwReportsTypes", new String[]{"REPORT_TYPE_ID"}, new String[]{"REPORT_TYPE_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("FwReports", "FwReportsGroups", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("FwReports", "FwMultiReportMapping", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("FwReports", "FwReportsVsADSFields", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.LEFT_JOIN));

        query.addJoin(new Join("FwReports", "FwReportsViews", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("FwReports", "FwReportsVsHostGroup", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("FwReports", "FwReportsVsHosts", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("FwReportsViews", "FwReportsViewsRows", new String[]{"VIEW_ID"}, new String[]{"VIEW_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("FwReportsViews", "FwReportsViewsColumns", new String[]{"VIEW_ID"}, new String[]{"VIEW_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("FwReportsViewsColumns", "FwReportsViewsColumnValues", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, Join.LEFT_JOIN));

        Criteria crit = new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportId, QueryConstants.EQUAL);
        query.setCriteria(crit);

        DataObject dObj = PersistenceDBUtil.getPersistence().get(query);

        String oldRepType = (String) dObj.getFirstValue("FwReportsTypes", "REPORT_TYPE");
        String newRepType = customReportDetails.getString("REPORTTYPE");

        // Views and field mappings are kept only when the report stays normal, because addOrUpdate
        // adds no new ones in that case. Old normal to new normal keeps them; old normal to
        // summary deletes them; old summary to summary also deletes them, since the summary view
        // is rebuilt.
        if (!oldRepType.equalsIgnoreCase("normal") || !oldRepType.equalsIgnoreCase(newRepType)) {
            dObj.deleteRows("FwReportsViews", new Criteria(Column.getColumn("FwReportsViews", "REPORT_ID"), reportId, QueryConstants.EQUAL));
            dObj.deleteRows("FwReportsVsADSFields", new Criteria(Column.getColumn("FwReportsVsADSFields", "REPORT_ID"), reportId, QueryConstants.EQUAL));
        }

        // Host, host-group and multi-report links are always cleared, because addOrUpdate re-adds
        // them from the request on every update.
        dObj.deleteRows("FwReportsVsHostGroup", new Criteria(Column.getColumn("FwReportsVsHostGroup", "REPORT_ID"), reportId, QueryConstants.EQUAL));
        dObj.deleteRows("FwReportsVsHosts", new Criteria(Column.getColumn("FwReportsVsHosts", "REPORT_ID"), reportId, QueryConstants.EQUAL));

        dObj.deleteRows("FwMultiReportMapping", new Criteria(Column.getColumn("FwMultiReportMapping", "REPORT_ID"), reportId, QueryConstants.EQUAL));


        // The DataObject returned by this update is used from here on, so addOrUpdate works on the
        // post-delete state.
        dObj = PersistenceDBUtil.getPersistence().update(dObj);

        addOrUpdate(customReportDetails, dObj, false);
        PersistenceDBUtil.getPersistence().update(dObj);
    }

    /**
     * Deletes the reports in REPORT_IDS, removes export schedules that no longer have any linked
     * report, and then removes report groups that have become empty.
     */
    public static void deleteReport(JSONObject requestJSON, Long userID) throws Exception {
        JSONArray reportIds = requestJSON.getJSONArray("REPORT_IDS");
        Long[] reportIdArr = JSONUtil.toLongArray(reportIds);

        // Validation covers the whole array; if any id is refused, nothing is deleted.
        if (!ELAReportsUtil.isValidAction(userID, reportIdArr)) {
            throw BaseStatusCode.getBaseStatusCode(7426);
        }

        ArrayList<String> deletedReportNames = new ArrayList<>();
        String[] reportIdKey = {"REPORT_ID"};
        // Only reports the current user is mapped to are loaded, so only those are collected for
        // group cleanup and removed from dObj below.
        Criteria crit = new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportIdArr, QueryConstants.IN);
        crit = crit.and(new Criteria(Column.getColumn("FwReportsVsUsers", "USER_ID"), AuthUtil.getUserCredential().getUserId(), QueryConstants.EQUAL));

        SelectQuery query = new SelectQueryImpl(Table.getTable("FwReports"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.addJoin(new Join("FwReports", "FwReportsVsUsers", reportIdKey, reportIdKey, Join.INNER_JOIN));
        query.setCriteria(crit);

        DataObject dObj = PersistenceDBUtil.getPersistence().get(query);
        Iterator<?> it = dObj.getRows("FwReports");
        ArrayList<Long> groupIds = new ArrayList<>();
        while (it.hasNext()) {
            Row row = (Row) it.next();
            deletedReportNames.add((String) row.get("REPORT_NAME"));
            groupIds.add((Long) row.get("GROUP_ID"));
        }

        // All report-to-schedule links are loaded, not just the ones for these reports, so the
        // loop can tell whether a schedule is still used by a report that is not being deleted.
        SelectQuery reportScheduleSQ = new SelectQueryImpl(Table.getTable("FwReportsVsExportSchedule"));
        reportScheduleSQ.addSelectColumn(Column.getColumn("FwReportsVsExportSchedule", "*"));
        DataObject reportScheduleDO = PersistenceDBUtil.getPersistence().get(reportScheduleSQ);
        if (reportScheduleDO != null && !reportScheduleDO.isEmpty()) {
            JSONArray exportIDS = new JSONArray();
            // Each link belonging to a deleted report is removed from the in-memory DataObject,
            // and then the remaining links for its EXPORT_ID are checked. For example, if export 5
            // is linked to reports 1 and 2 and only 1 is deleted, the link to 2 remains and export
            // 5 is kept; if both are deleted, the second removal leaves none and 5 is queued.
            Iterator<?> reportScheduleIt = reportScheduleDO.getRows("FwReportsVsExportSchedule", new Criteria(Column.getColumn("FwReportsVsExportSchedule", "REPORT_ID"), reportIdArr, QueryConstants.IN));
            while (reportScheduleIt.hasNext()) {
                Row row = (Row) reportScheduleIt.next();
                Long exportId = (Long) row.get("EXPORT_ID");
                reportScheduleDO.deleteRow(row);
                Iterator<?> iterator = reportScheduleDO.getRows("FwReportsVsExportSchedule", new Criteria(Column.getColumn("FwReportsVsExportSchedule", "EXPORT_ID"), exportId, QueryConstants.EQUAL));
                if (!iterator.hasNext()) {
                    exportIDS.put(exportId);
                }
            }
            // Queued schedules are deleted through ExportScheduleUtil, and their returned names
            // are audited when a ReportsAdapter is available.
            ArrayList<String> scheduleNames = ExportScheduleUtil.deleteExportSchedule(exportIDS);
            ReportsAdapter reportsAdapter = ReportsFactory.getInstance().getReportsAdapter();
            if (reportsAdapter != null) {
                reportsAdapter.addScheduleAuditEntry(ReportsConstants.AuditConstants.DELETED, scheduleNames);
            }
        }
        // Persisting the schedule DataObject writes the link rows removed in the loop above.
        PersistenceDBUtil.getPersistence().update(reportScheduleDO);

        // The report rows are deleted from the DataObject loaded above, so only reports the
        // current user is mapped to are removed.
        dObj.deleteRows("FwReports", new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportIdArr, QueryConstants.IN));
        PersistenceDBUtil.getPersistence().update(dObj);

        // Group cleanup must run after the reports are deleted, because it treats a group with no
        // remaining FwReports rows as empty.
        checkAndDeleteReportGroup(groupIds);
    }

    /**
     * Deletes every listed group that has no reports left and writes one audit entry naming them.
     * A group shared by two deleted reports is listed twice, so its name repeats in the audit
     * text, while the IN delete removes it once.
     */
    private static void checkAndDeleteReportGroup(ArrayList<Long> groupIds) throws DataAccessException {
        ArrayList<Long> deletingGroupId = new ArrayList<>();
        ArrayList<String> deletingGroupNames = new ArrayList<>();


        for (Long groupId : groupIds) {
            if ((DBUtil.getCountInt("FwReports", new Criteria(Column.getColumn("FwReports", "GROUP_ID"), groupId, QueryConstants.EQUAL))) == 0) {
                deletingGroupId.add(groupId);
                deletingGroupNames.add(ReportsUtil.getReportGroupName(groupId));
            }
        }
        // All empty groups are removed with a single delete whose IN criterion holds every
        // collected id.
        DeleteQuery deleteQuery = new DeleteQueryImpl("FwReportsGroups");
        deleteQuery.setCriteria(new Criteria(Column.getColumn("FwReportsGroups", "GROUP_ID"), deletingGroupId.toArray(), QueryConstants.IN));
        PersistenceDBUtil.getPersistence().delete(deleteQuery);
        new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.REPORT, ELATechnicianAuditEntry.AuditActions.DELETE, "AUDIT_DELETE_REPORT_GROUP", String.join(",", deletingGroupNames), "ads.technician_audit.success.message").commitEntry();

    }


    /**
     * Sets IS_ENABLED on this user's FwReportsVsUsers rows for the given reports. The flag is per
     * user, so other users' views of the same reports do not change, and ids the user is not
     * mapped to match no row.
     */
    public static void enableDisableReport(JSONObject requestJSON, Long userId) throws JSONException, DataAccessException, BaseStatusCode {
        JSONArray reportIds = requestJSON.getJSONArray("REPORT_IDS");
        boolean isEnable = requestJSON.getBoolean("IS_ENABLE");


        UpdateQuery query = new UpdateQueryImpl("FwReportsVsUsers");
        Criteria crit = new Criteria(Column.getColumn("FwReportsVsUsers", "USER_ID"), userId, QueryConstants.EQUAL);
        query.setCriteria(crit.and(new Criteria(Column.getColumn("FwReportsVsUsers", "REPORT_ID"), JSONUtil.toLongArray(reportIds), QueryConstants.IN)));
        query.setUpdateColumn("IS_ENABLED", isEnable);

        PersistenceDBUtil.getPersistence().update(query);
    }


    /**
     * Fills dObj with a report's row and the child rows for its type, taken from
     * customReportDetails. With isAddOperation, a new FwReports row is created. Otherwise dObj
     * must already hold the report's FwReports and FwReportsTypes rows, as loaded by updateReport,
     * with the children to be replaced already deleted.
     */
    public static void addOrUpdate(JSONObject customReportDetails, DataObject dObj, boolean isAddOperation) throws Exception {

        String grpName = customReportDetails.getString("REPORTGROUP");
        // A missing REPORTGROUPID gives 0, and the comparison below then resolves or creates the
        // group from REPORTGROUP.
        Long reportGroupId = customReportDetails.optLong("REPORTGROUPID");
        String repName = customReportDetails.getString("REPORTNAME");
        String criteria = customReportDetails.optString("REPORTCRITERIA");
        String newRepType = customReportDetails.getString("REPORTTYPE");

        Row reportRow;
        String oldRepType;


        // oldRepType stays null on add, which the normal case below treats as a type change.
        if (isAddOperation) {
            reportRow = new Row("FwReports");
            DataAccess.generateValues(reportRow);
            oldRepType = null;
        } else {
            reportRow = dObj.getFirstRow("FwReports");
            oldRepType = (String) dObj.getFirstValue("FwReportsTypes", "REPORT_TYPE");
        }


        if (reportGroupId == 0) {
            reportGroupId = ELAReportsUtil.getCustomGroupId(grpName, true);
        }

        reportRow.set("GROUP_ID", reportGroupId);
        reportRow.set("REPORT_NAME", repName);
        // On add, this generates values on the row a second time before building the key from its
        // REPORT_ID.
        String uniqueKey = (String) getuniquekey(reportRow);
        reportRow.set("UNIQUE_KEY", uniqueKey.replaceAll("\\s", "_"));

        reportRow.set("REPORT_TYPE_ID", ReportsUtil.getReportTypeId(newRepType));
        // CRITERIA is only set when the request supplies it, so an update without REPORTCRITERIA
        // keeps the stored criteria. The request JSON is parsed into a CriteriaHandler and stored
        // as that handler's JSON.
        if (criteria != null && !criteria.isEmpty()) {
            CriteriaHandler ch = CriteriaHandler.populate(new JSONObject(criteria));
            reportRow.set("CRITERIA", ch.getJSON());
        }
        reportRow.set("IS_PREDEFINED", Boolean.FALSE);

        if (isAddOperation) {
            dObj.addRow(reportRow);
        } else {
            dObj.updateRow(reportRow);
        }
        Object reportId = reportRow.get("REPORT_ID");

        // Type-specific children are rebuilt here; updateReport has already deleted the previous
        // ones according to its type-change rule.
        switch (newRepType) {
            case "normal":
                // Default view and table fields are added only when the report was not already
                // normal. This includes every add, since "normal".equalsIgnoreCase(null) is false,
                // and it matches updateReport keeping the existing normal children.
                if (!"normal".equalsIgnoreCase(oldRepType)) {
                    CustomReportDefaults.setDefaultView(dObj, reportId, customReportDetails.optLong("USER_ID"));
                    CustomReportDefaults.setDefaultADSTableFields(dObj, reportId);
                }
                break;

            // A matrix report gets one MATRIX view named after the report. Its row and column
            // fields come from PIVOT_FIELDS.ROW_FIELD and PIVOT_FIELDS.COLUMN_FIELD, and both must
            // be JSON objects.
            case "matrix":
                Row viewRow = new Row("FwReportsViews");
                viewRow.set("REPORT_ID", reportId);
                viewRow.set("VIEW_NAME", repName);
                viewRow.set("VIEW_TYPE_ID", ViewsUtil.getViewTypeId("MATRIX"));
                viewRow.set("IS_PREDEFINED", Boolean.FALSE);
                dObj.addRow(viewRow);

                JSONObject matrixFields = customReportDetails.getJSONObject("PIVOT_FIELDS");
                ViewsUtil.addViewsRow(dObj, viewRow.get("VIEW_ID"), matrixFields.getJSONObject("ROW_FIELD"));
                ViewsUtil.addViewsColumn(dObj, viewRow.get("VIEW_ID"), matrixFields.getJSONObject("COLUMN_FIELD"));
                CustomReportDefaults.setDefaultADSTableFields(dObj, reportId);
                break;

            // A summary report gets one SUMMARY view whose rows come from the SUMMARY_FIELDS array
            // in the request.
            case "summary":
                viewRow = new Row("FwReportsViews");
                viewRow.set("REPORT_ID", reportId);
                viewRow.set("VIEW_NAME", repName);
                viewRow.set("VIEW_TYPE_ID", ViewsUtil.getViewTypeId("SUMMARY"));
                viewRow.set("IS_PREDEFINED", Boolean.FALSE);
                dObj.addRow(viewRow);

                ViewsUtil.addViewsRows(dObj, viewRow.get("VIEW_ID"), customReportDetails.getJSONArray("SUMMARY_FIELDS"));
                CustomReportDefaults.setDefaultADSTableFields(dObj, reportId);
                break;

            // A multi report stores only links to other reports and gets no default table fields.
            case "multi":
                JSONArray multiReportIds = customReportDetails.getJSONArray("REPORT_IDS");
                for (int i = 0; i < multiReportIds.length(); i++) {
                    Row multiReportRow = new Row("FwMultiReportMapping");
                    multiReportRow.set("REPORT_ID", reportId);
                    multiReportRow.set("REFERENCE_REPORT_ID", multiReportIds.get(i));
                    // Priority follows array order starting at 1, so ids [7, 3] store report 7
                    // with priority 1 and report 3 with priority 2.
                    multiReportRow.set("PRIORITY", (i + 1));
                    dObj.addRow(multiReportRow);
                }
                break;
        }
        // Device links are added for every type once the type-specific rows are in place.
        addOrUpdateDeviceDetails(customReportDetails, dObj, reportId);
    }

    /**
     * Generates values on the row, then returns "CUSTOM_REPORTS_" followed by its REPORT_ID.
     * Callers rely on the row having its REPORT_ID after this call.
     */
    private static String getuniquekey(Row reportRow) throws DataAccessException {

        DataAccess.generateValues(reportRow);
        return ("CUSTOM_REPORTS_" + reportRow.get("REPORT_ID"));

    }

    /**
     * Adds one FwReportsVsHostGroup row per id in DEVICES.selectedGroups and one FwReportsVsHosts
     * row per id in DEVICES.selectedElements. It only adds rows, so callers must remove old links
     * first. A missing DEVICES or a missing array adds nothing. The input keys differ from the
     * SELECTED_GROUPS and SELECTED_ELEMENTS keys that editReport returns.
     */
    private static void addOrUpdateDeviceDetails(JSONObject customReportDetails, DataObject dObj, Object reportId) throws DataAccessException {
        JSONObject devices = customReportDetails.optJSONObject("DEVICES");
        if (devices != null) {

            JSONArray selectedGroups = devices.optJSONArray("selectedGroups");
            if (selectedGroups != null) {
                for (int i = 0; i < selectedGroups.length(); i++) {
                    Row groupRow = new Row("FwReportsVsHostGroup");
                    groupRow.set("REPORT_ID", reportId);
                    groupRow.set("GROUP_ID", selectedGroups.get(i));
                    dObj.addRow(groupRow);
                }
            }

            JSONArray selectedElements = devices.optJSONArray("selectedElements");
            if (selectedElements != null) {
                for (int i = 0; i < selectedElements.length(); i++) {
                    Row hostRow = new Row("FwReportsVsHosts");
                    hostRow.set("REPORT_ID", reportId);
                    hostRow.set("HOST_ID", selectedElements.get(i));
                    dObj.addRow(hostRow);
                }
            }
        }

    }

    /**
     * Groups the requested report ids by their report group and returns them under
     * selectedReportDetails.groups, each group with its groupReports as value and title pairs.
     */
    public static JSONObject getSelectedReportsDetails(JSONObject reqJsonObject) throws Exception {
        ADSResourceBundle i18n = I18N.getInstance().getBundle(AuthUtil.getUserCredential().getUserId());

        JSONArray reportList = reqJsonObject.getJSONArray("selectedReportIDs");
        // The ids are turned into strings for the IN criterion, whatever JSON type they arrived
        // as.
        String[] IDs = new String[reportList.length()];

        for (int i = 0; i < reportList.length(); i++) {
            IDs[i] = String.valueOf(reportList.get(i));
        }

        SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsGroups"));

        query.addSelectColumn(Column.getColumn(null, "*"));
        query.addJoin(new Join("FwReportsGroups", "FwReports", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.LEFT_JOIN));

        // The criterion on FwReports.REPORT_ID drops left-joined rows without a report, so only
        // groups holding at least one selected report are returned.
        Criteria crit = new Criteria(Column.getColumn("FwReports", "REPORT_ID"), IDs, QueryConstants.IN);

        query.setCriteria(crit);
        DataObject doo = PersistenceDBUtil.getPersistence().get(query);

        JSONArray groups = new JSONArray();
        Iterator<?> gIT = doo.getRows("FwReportsGroups");
        while (gIT.hasNext()) {
            Row gr = (Row) gIT.next();
            JSONObject eachGroup = new JSONObject();
            Long groupID = (Long) gr.get("GROUP_ID");
            eachGroup.put("groupName", gr.get("GROUP_NAME"));
            eachGroup.put("groupID", groupID);
            // A group's reports are picked from the same fetched DataObject by GROUP_ID, so no
            // query is run per group here.
            Iterator<?> it = doo.getRows("FwReports", new Criteria(Column.getColumn("FwReports", "GROUP_ID"), groupID, QueryConstants.EQUAL));
            JSONArray reports = new JSONArray();
            while (it.hasNext()) {
                Row r = (Row) it.next();
                JSONObject eachReport = new JSONObject();
                Long reportID = (Long) r.get("REPORT_ID");
                eachReport.put("value", reportID);
                // Each title comes from ReportsUtil.getReportName for the id, resolved through the
                // user's bundle.
                eachReport.put("title", i18n.getString(ReportsUtil.getReportName(reportID)));
                reports.put(eachReport);
            }
            eachGroup.put("groupReports", reports);
            groups.put(eachGroup);
        }

        JSONObject selectedReportDetails = new JSONObject();
        selectedReportDetails.put("groups", groups);
        JSONObject result = new JSONObject();
        result.put("selectedReportDetails", selectedReportDetails);
        return result;
    }

    /**
     * Replaces a report's sharing. All non-owner user mappings are removed first, and then access
     * is granted either to every login user or to admins plus the listed users and the caller.
     * Demo mode, or a failed action check, gives status 7426.
     */
    public static JSONObject shareReport(JSONObject reqJSONObject, Long userId) throws Exception {
        Long reportID = reqJSONObject.optLong("REPORT_ID");
        // A missing REPORT_ID becomes 0 through optLong, and the action check then decides for id
        // 0.
        if (!(CommonUtil.isDemo()) && ELAReportsUtil.isValidAction(userId, reportID)) {

            ArrayList<Long> selUsrIds = ReportsPermissionHandler.getAllAdminUsers();
            JSONObject result = new JSONObject();

            UpdateQuery u = new UpdateQueryImpl("FwReports");

            // The owner mapping is never deleted, because the criterion keeps rows whose IS_OWNER
            // is true.
            DeleteQuery delQuery = new DeleteQueryImpl("FwReportsVsUsers");
            Criteria crit = new Criteria(new Column("FwReportsVsUsers", "REPORT_ID"), reportID, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(new Column("FwReportsVsUsers", "IS_OWNER"), true, QueryConstants.NOT_EQUAL));
            delQuery.setCriteria(crit);
            PersistenceDBUtil.getPersistence().delete(delQuery);

            // SHAREAll sets SHARED_TO_ALL and grants access to every AaaLogin user on top of the
            // admins. A user who is also an admin then appears twice in the array.
            if (reqJSONObject.optBoolean("SHAREAll")) {

                u.setCriteria(new Criteria(new Column("FwReports", "REPORT_ID"), reportID, QueryConstants.EQUAL));
                u.setUpdateColumn("SHARED_TO_ALL", Boolean.TRUE);
                PersistenceDBUtil.getPersistence().update(u);

                SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
                selectQuery.addSelectColumn(Column.getColumn(null, "*"));
                DataObject allUser = PersistenceDBUtil.getPersistence().get(selectQuery);
                Iterator<?> usrItr = allUser.getRows("AaaLogin");
                while (usrItr.hasNext()) {
                    Row r = (Row) usrItr.next();
                    selUsrIds.add((Long) r.get("USER_ID"));
                }
                ReportsPermissionHandler.assignReportAccess(reportID, null, selUsrIds.toArray(new Long[0]));
            } else {
                u.setCriteria(new Criteria(new Column("FwReports", "REPORT_ID"), reportID, QueryConstants.EQUAL));
                u.setUpdateColumn("SHARED_TO_ALL", Boolean.FALSE);
                PersistenceDBUtil.getPersistence().update(u);

                // Without SHAREAll, access goes to the admins, any ids in userIds, and the caller.
                // A missing userIds list leaves just the admins and the caller.
                JSONArray userIdList = reqJSONObject.optJSONArray("userIds");

                if (userIdList != null) {
                    for (int i = 0; i < userIdList.length(); i++) {
                        selUsrIds.add(userIdList.getLong(i));
                    }
                }
                selUsrIds.add(userId);
                ReportsPermissionHandler.assignReportAccess(reportID, null, selUsrIds.toArray(new Long[0]));
            }
            result.put("REPORTID", reportID);
            result.put("STATUS_MSG", I18N.getInstance().getBundle(AuthUtil.getUserCredential().getUserId()).getString("ember_reports_custom_shared_success"));
            return result;
        } else {
            throw BaseStatusCode.getBaseStatusCode(7426);
        }
    }

    /**
     * Wraps getCustomRepGroup's array under CUSTOM_REPORTS_GROUPS, the same key that
     * getCustomReportDetails uses.
     */
    public static JSONObject getcustomReportGroup() throws Exception {
        JSONObject customReportGroup = new JSONObject();
        customReportGroup.put("CUSTOM_REPORTS_GROUPS", getCustomRepGroup());
        return customReportGroup;
    }

    /**
     * Returns the current user's non-predefined report groups as id and value pairs. When the user
     * has none, it resolves the localized default group name through
     * ELAReportsUtil.getCustomGroupId and returns that single group instead of an empty array.
     */
    private static JSONArray getCustomRepGroup() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsGroups"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.addJoin(new Join("FwReportsGroups", "FwReportsGroupsVsUsers", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.INNER_JOIN));

        Criteria crit = new Criteria(Column.getColumn("FwReportsGroups", "IS_PREDEFINED"), false, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("FwReportsGroupsVsUsers", "USER_ID"), AuthUtil.getUserCredential().getUserId(), QueryConstants.EQUAL));
        query.setCriteria(crit);

        DataObject dObj = PersistenceDBUtil.getPersistence().get(query);

        JSONArray groups = new JSONArray();
        ADSResourceBundle i18nBundle = I18N.getInstance().getBundle(AuthUtil.getUserCredential().getUserId());

        if (dObj.isEmpty()) {
            String defaultGroup = i18nBundle.getString("ela.reportgroups.Default_Group");
            // Passing the localized name means the default group is identified by the name text in
            // the user's language.
            long groupId = ELAReportsUtil.getCustomGroupId(defaultGroup, true);

            JSONObject group = new JSONObject();
            group.put("id", groupId);
            group.put("value", defaultGroup);
            groups.put(group);

        } else {

            Iterator<?> it = dObj.getRows("FwReportsGroups");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                JSONObject group = new JSONObject();
                // A non-null DISPLAY_NAME is used as a bundle key and localized; otherwise the raw
                // GROUP_NAME is shown as it is.
                String title = (String) row.get("DISPLAY_NAME");
                if (title == null) {
                    title = (String) row.get("GROUP_NAME");
                } else {
                    title = i18nBundle.getString(title);
                }

                group.put("id", row.get("GROUP_ID"));
                group.put("value", title);
                groups.put(group);
            }
        }
        return groups;
    }
}
