/*
 * Builds technician-audit change-log entries for report edits, deletes, shares and enable/disable
 * actions. For an edit, the instance methods read the report's stored name, group and type from
 * FwReports joined with its group and type tables. They cache those values next to the requested
 * ones from the request JSON and then emit only the fields that differ. getOldValues reuses
 * getNewValues by setting a GET_OLD_VALUE flag in the request. The static methods share none of
 * that cached state and query the report, its sharing rows or login rows directly to build display
 * names and comma-joined user lists.
 */
package com.calvodex.ela.server.technician.audit.handler.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ads.fw.common.technicianaudit.adapter.InstanceAuditParamValueHandlerInterface;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.ela.server.adsreports.handler.ReportsPermissionHandler;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.calvodex.ela.server.technician.audit.util.ELATechnicianAuditUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An instance holds the stored/requested pair for a single report, loaded at most once, so each
 * audited update needs its own instance.
 */
public class ReportsAuditParamValueHandler implements InstanceAuditParamValueHandlerInterface {

    private String oldReportName;
    private String newReportName;
    private String oldReportGroupName;
    private String newReportGroupName;
    private String oldReportType;
    private String newReportType;
    private Long oldReportGroupId;
    private Long newReportGroupId;

    /**
     * Becomes TRUE only when the report query returned a row; until then every call re-runs the
     * query.
     */
    private Boolean isUpdateDataLoaded = Boolean.FALSE;

    /**
     * optLong gives 0 when REPORT_ID is absent. Because both joins are inner joins, a report with
     * no matching group or type row returns nothing and all fields stay unset.
     */
    public void loadInstanceData(JSONObject requestJson) throws DataAccessException {
        Long reportId = requestJson.optLong("REPORT_ID");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReports"));
        selectQuery.addJoin(new Join("FwReports", "FwReportsGroups", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("FwReports", "FwReportsTypes", new String[]{"REPORT_TYPE_ID"}, new String[]{"REPORT_TYPE_ID"}, Join.INNER_JOIN));
        selectQuery.setCriteria(new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportId, QueryConstants.EQUAL));
        // Selects every column of the joined tables, so each of the three table rows can be read
        // from the one DataObject.
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
        if (dataObject != null && !dataObject.isEmpty()) {
            Row reportRow = dataObject.getRow("FwReports");
            Row reportGroupRow = dataObject.getRow("FwReportsGroups");
            Row reportTypeRow = dataObject.getRow("FwReportsTypes");
            oldReportName = (String) reportRow.get("REPORT_NAME");
            // The group is compared by ID; its name is kept only for display in the log entry.
            oldReportGroupId = (Long) reportGroupRow.get("GROUP_ID");
            oldReportGroupName = (String) reportGroupRow.get("GROUP_NAME");
            oldReportType = (String) reportTypeRow.get("REPORT_TYPE");

            // optString yields "" and optLong yields 0 for absent request keys.
            newReportName = requestJson.optString("REPORTNAME");
            newReportGroupId = requestJson.optLong("REPORTGROUPID");
            newReportGroupName = requestJson.optString("REPORTGROUP");
            newReportType = requestJson.optString("REPORTTYPE");

            isUpdateDataLoaded = Boolean.TRUE;
        }
    }


    @Override
    public Object getNewValues(Object requestObj) throws DataAccessException {
        JSONArray resultJson = new JSONArray();
        JSONObject requestJson = (JSONObject) requestObj;
        // The flag picks which side of a differing field is written. Both sides test the same
        // conditions, so old and new entries line up field by field.
        boolean oldValue = requestJson.optBoolean("GET_OLD_VALUE");

        if (isUpdateDataLoaded == Boolean.FALSE) {
            loadInstanceData(requestJson);
        }

        if (!oldReportName.equals(newReportName)) {
            if (oldValue) {
                resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("REPORTNAME", oldReportName));
            } else {
                resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("REPORTNAME", newReportName));
            }
        }

        if (!oldReportGroupId.equals(newReportGroupId)) {
            if (oldValue) {
                resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("REPORTGROUP", oldReportGroupName));
            } else {
                resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("REPORTGROUP", newReportGroupName));
            }
        }

        // Types are compared case-insensitively and logged as a key prefixed with REPORT_TYPE_,
        // e.g. type "custom" is written as REPORT_TYPE_CUSTOM.
        if (!oldReportType.equalsIgnoreCase(newReportType)) {
            if (oldValue) {
                resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("REPORTTYPE", "REPORT_TYPE_" + oldReportType.toUpperCase(), true));
            } else {
                resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("REPORTTYPE", "REPORT_TYPE_" + newReportType.toUpperCase(), true));
            }
        }
        // An empty array is turned into null.
        return resultJson.isEmpty() ? null : resultJson;
    }

    @Override
    public Object getOldValues(Object requestObj) throws DataAccessException {
        JSONObject requestJSON = (JSONObject) requestObj;
        // This changes the caller's JSON, so a later getNewValues on the same object also returns
        // old values.
        requestJSON.put("GET_OLD_VALUE", Boolean.TRUE);
        return this.getNewValues(requestJSON);
    }

    /**
     * Resource name is the requested new name, falling back to the stored name when the request
     * leaves it blank or absent.
     */
    public Object getCustomReportsUpdateResourceName(Object requestObj) throws DataAccessException {
        JSONObject requestJson = (JSONObject) requestObj;

        if (isUpdateDataLoaded == Boolean.FALSE) {
            loadInstanceData(requestJson);
        }

        return StringUtil.isNullOrEmpty(newReportName) ? oldReportName : newReportName;
    }

    public static Object getCustomReportsDeleteResourceName(Object reportIds) throws Exception {
        JSONArray reportIdsJson = (JSONArray) reportIds;
        JSONArray reportNameJson = new JSONArray();

        ADSResourceBundle resourceBundle = I18N.getInstance().getBundle();

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReports"));
        selectQuery.addSelectColumn(Column.getColumn("FwReports", "REPORT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwReports", "REPORT_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("FwReports", "DISPLAY_NAME"));
        // Matches every ID in the incoming array with a single IN query; names come back in
        // DataObject row order, not request order.
        selectQuery.setCriteria(new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportIdsJson.toList().toArray(), QueryConstants.IN));
        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
        if (dataObject != null && !dataObject.isEmpty()) {
            reportNameJson = new JSONArray();
            Iterator rows = dataObject.getRows("FwReports");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                // DISPLAY_NAME is preferred and REPORT_NAME used only when it is null; either is
                // then passed through the current resource bundle.
                String reportName = (String) row.get("DISPLAY_NAME") == null ? (String) row.get("REPORT_NAME"): (String) row.get("DISPLAY_NAME");
                reportNameJson.put(resourceBundle.getString(reportName));
            }
        }
        // Joins the names with commas and cuts the trailing one, e.g. "A,B," becomes "A,B".
        StringBuilder reportsName = new StringBuilder();
        reportNameJson.forEach(value -> {
            reportsName.append(value).append(",");
        });
        return reportsName.substring(0, reportsName.length() - 1);
    }

    /**
     * Lists the users the report is currently shared with: non-owner sharing rows joined to
     * AaaLogin, with admin users dropped.
     */
    public static Object getCustomReportsShareOldValues(Object reportIdObj) throws Exception {
        Long reportId = new Long(reportIdObj.toString());
        JSONArray resultJson = new JSONArray();

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReportsVsUsers"));
        selectQuery.addJoin(new Join("FwReportsVsUsers", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("FwReportsVsUsers", "REPORT_ID"), reportId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("FwReportsVsUsers", "IS_OWNER"), Boolean.FALSE, QueryConstants.EQUAL));
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        ArrayList<Long> allAdminUsers = ReportsPermissionHandler.getAllAdminUsers();
        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
        ArrayList<String> userNames = new ArrayList<>();
        if (dataObject != null && !dataObject.isEmpty()) {
            Iterator userRows = dataObject.getRows("AaaLogin");
            while (userRows != null && userRows.hasNext()) {
                Row userRow = (Row) userRows.next();
                if (!allAdminUsers.contains(userRow.get("USER_ID"))) {
                    userNames.add((String) userRow.get("NAME"));
                }
            }
        }
        // One entry is always added, even with an empty user string, so the result is always the
        // array's JSON text.
        resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("USER_NAME", String.join(",", userNames)));
        return resultJson.isEmpty() ? null : resultJson.toString();
    }

    public static Object getCustomReportsShareNewValues(Object requestObj) throws Exception {
        JSONObject requestJson = (JSONObject) requestObj;
        JSONArray resultJson = new JSONArray();

        ArrayList<String> userNameList = new ArrayList<>();
        Long reportId = requestJson.optLong("REPORT_ID");
        // With SHAREAll set, every login except the report owner counts as shared; otherwise only
        // the listed userIds do.
        boolean shareAll = requestJson.optBoolean("SHAREAll");
        DataObject dataObject = null;
        if (shareAll) {
            Criteria criteria = new Criteria(Column.getColumn("FwReportsVsUsers", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("FwReportsVsUsers", "IS_OWNER"), Boolean.TRUE, QueryConstants.EQUAL));
            // Finds the owner via the single sharing row flagged IS_OWNER for this report.
            Long reportOwnerUserId = (Long)CommonUtil.getPersistence().get("FwReportsVsUsers", criteria).getRow("FwReportsVsUsers").get("USER_ID");
            dataObject = CommonUtil.getPersistence().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), reportOwnerUserId, QueryConstants.NOT_EQUAL));
        } else {
            JSONArray userIdJson = requestJson.optJSONArray("userIds");
            // An empty userIds array skips the query and yields an empty user string.
            if (!userIdJson.isEmpty()) {
                dataObject = CommonUtil.getPersistence().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userIdJson.toList().toArray(), QueryConstants.IN));
            }
        }

        ArrayList<Long> allAdminUsers = ReportsPermissionHandler.getAllAdminUsers();
        if (dataObject != null && !dataObject.isEmpty()) {
            Iterator rows = dataObject.getRows("AaaLogin");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                // Admins are filtered exactly as in the old-values method, so both sides describe
                // the same set of users.
                if (!allAdminUsers.contains(row.get("USER_ID"))) {
                userNameList.add((String) row.get("NAME"));
                }
            }
        }
        resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("USER_NAME", String.join(",", userNameList)));
        return resultJson.isEmpty() ? null : resultJson.toString();
    }

    public static Object getCustomReportsShareResourceName(Object reportIdObj) throws Exception {
        Long reportId = new Long(reportIdObj.toString());
        // The report ID arrives as any object and is parsed from its string form.
        return ReportsUtil.getReportName(reportId);
    }

    public static Object getActionType(Object requestObj){
        JSONObject request = (JSONObject) requestObj;
        request.optString("OPERATION");
        Boolean isEnabled = request.optBoolean("IS_ENABLE");
        // IS_ENABLE true gives ENABLE; false or absent gives DISABLE.
        ELATechnicianAuditEntry.AuditActions actionType = isEnabled? ELATechnicianAuditEntry.AuditActions.ENABLE : ELATechnicianAuditEntry.AuditActions.DISABLE;
        return actionType.name();
    }
}
