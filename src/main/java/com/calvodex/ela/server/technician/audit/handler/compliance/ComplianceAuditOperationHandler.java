/*
 * Records what a compliance policy update changed, for the technician audit log. Before the
 * operation, handlePreOperation takes a snapshot of the policy's stored description, selected
 * devices, groups and report containers and puts it in the audit JSON. After the operation,
 * handlePostOperation reads the same layout again and compares the two snapshots. Both snapshots
 * are built from the same request parameters, so any difference is what the operation wrote to the
 * database between the two calls. Only changed fields end up as paired old and new change-log
 * arrays in additionalParams, and only for the AUDIT_UPDATE_COMPLIANCE operation.
 */
package com.calvodex.ela.server.technician.audit.handler.compliance;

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
import com.calvodex.ads.fw.common.technicianaudit.adapter.OperationAdapter;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ela.server.technician.audit.util.ELATechnicianAuditUtil;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComplianceAuditOperationHandler implements OperationAdapter {

    private static final Logger LOGGER = Logger.getLogger(ComplianceAuditOperationHandler.class.getName());

    @Override
    public void handlePreOperation(HttpServletRequest request, HttpServletResponse response, JSONObject auditJSON, JSONObject additionalParams) {
        // Other operations pass through untouched. The snapshot is stored under OLD_UPDATE_DETAILS
        // on the auditJSON that the post hook later reads, so both hooks must receive the same
        // object.
        if ("AUDIT_UPDATE_COMPLIANCE".equals(auditJSON.getString("OPERATION_NAME"))) {
            auditJSON.put("OLD_UPDATE_DETAILS", getComplianceUpdateDetails(request));
        }
    }

    @Override
    public void handlePostOperation(HttpServletRequest request, HttpServletResponse response, JSONObject auditJSON, JSONObject additionalParams) {
        if ("AUDIT_UPDATE_COMPLIANCE".equals(auditJSON.getString("OPERATION_NAME"))) {
            JSONObject oldUpdateDetails = auditJSON.optJSONObject("OLD_UPDATE_DETAILS");

            // With no pre-operation snapshot on auditJSON, no change is logged for this update.
            if (oldUpdateDetails != null) {
                JSONObject newUpdateDetails = getComplianceUpdateDetails(request);

                JSONArray oldValue = new JSONArray();
                JSONArray newValue = new JSONArray();

                // optString yields an empty string when DESCRIPTION is absent. Predefined policies
                // never store it, so two predefined snapshots compare equal and add no description
                // entry.
                String oldDescription = oldUpdateDetails.optString("DESCRIPTION");
                String newDescription = newUpdateDetails.optString("DESCRIPTION");

                if (!oldDescription.equals(newDescription)) {
                    oldValue.put(ELATechnicianAuditUtil.getChangeLogAuditObject("DESCRIPTION", oldDescription));
                    newValue.put(ELATechnicianAuditUtil.getChangeLogAuditObject("DESCRIPTION", newDescription));
                }

                // Device and group changes are merged into a single SELECTED_DEVICES marker, and
                // the actual lists are not logged. The same UPDATED marker goes on both sides, so
                // the old and new arrays keep the same length and order.
                if (isDetailsUpdated(oldUpdateDetails.optJSONArray("SELECTED_ELEMENTS"), newUpdateDetails.optJSONArray("SELECTED_ELEMENTS"))
                        || isDetailsUpdated(oldUpdateDetails.optJSONArray("SELECTED_GROUPS"), newUpdateDetails.optJSONArray("SELECTED_GROUPS"))) {
                    oldValue.put(ELATechnicianAuditUtil.getChangeLogAuditObject("SELECTED_DEVICES", "UPDATED", true));
                    newValue.put(ELATechnicianAuditUtil.getChangeLogAuditObject("SELECTED_DEVICES", "UPDATED", true));
                }

                if (isDetailsUpdated(oldUpdateDetails.optJSONArray("SELECTED_REPORTS"), newUpdateDetails.optJSONArray("SELECTED_REPORTS"))) {
                    oldValue.put(ELATechnicianAuditUtil.getChangeLogAuditObject("SELECTED_REPORTS", "UPDATED", true));
                    newValue.put(ELATechnicianAuditUtil.getChangeLogAuditObject("SELECTED_REPORTS", "UPDATED", true));
                }

                // additionalParams gets oldvalue and newvalue only when at least one difference
                // was found; otherwise it is left as it was.
                if (!oldValue.isEmpty() || !newValue.isEmpty()) {
                    additionalParams.put("oldvalue", oldValue);
                    additionalParams.put("newvalue", newValue);
                }
            }

        }
    }

    // Treats the arrays as sets: updated when sizes differ or some old entry is missing from the new one
    private boolean isDetailsUpdated(JSONArray oldData, JSONArray newData) {
        // A missing array on either side counts as unchanged. For example, old [3,5] and new [5,3]
        // have equal length and removeAll leaves nothing, so the result is false. Old [3] and new
        // [3,5] differ in length, so the result is true.
        boolean isUpdated = Boolean.FALSE;
        if (oldData != null && newData != null) {
            if (oldData.length() != newData.length()) {
                isUpdated = Boolean.TRUE;
            } else {
                List<Object> dataList = oldData.toList();
                dataList.removeAll(newData.toList());
                isUpdated = !dataList.isEmpty();
            }
        }
        return isUpdated;
    }

    /**
     * Builds one snapshot of a layout's compliance settings, using the same keys that
     * handlePostOperation compares.
     */
    private JSONObject getComplianceUpdateDetails(HttpServletRequest request) {
        JSONObject resultJson = new JSONObject();
        // LAYOUT_ID is read from REQUIRED_DATA inside the JSON of the params request parameter; a
        // missing key makes the JSON getters throw before any query runs.
        Long layoutId = new JSONObject(request.getParameter("params")).getJSONObject("REQUIRED_DATA").getLong("LAYOUT_ID");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSLayout"));

        // All three tables are joined to ADSLayout on LAYOUT_ID and all columns are selected. One
        // fetch therefore returns the policy row, the device criteria row and every container row
        // for the layout.
        selectQuery.addJoin(new Join("ADSLayout", "ComplianceCategoryCriteria", new String[]{"LAYOUT_ID"}, new String[]{"LAYOUT_ID"}, 2));
        selectQuery.addJoin(new Join("ADSLayout", "ADSLayoutContainers", new String[]{"LAYOUT_ID"}, new String[]{"LAYOUT_ID"}, 2));
        selectQuery.addJoin(new Join("ADSLayout", "CompliancePolicy", new String[]{"LAYOUT_ID"}, new String[]{"LAYOUT_ID"}, 2));
        selectQuery.setCriteria(new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL));

        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        try {
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                // getRow gives a single policy row. Its description is recorded only when the
                // policy is not marked predefined.
                Row compliancePolicyRow = dataObject.getRow("CompliancePolicy");
                if (!(Boolean) compliancePolicyRow.get("IS_PREDEFINED")) {
                    resultJson.put("DESCRIPTION", compliancePolicyRow.get("DESCRIPTION"));
                }
                Row devicesRow = dataObject.getRow("ComplianceCategoryCriteria");
                if (devicesRow != null) {
                    // REPORT_CRITERIA holds JSON text. Its SELECTED_ELEMENTS and SELECTED_GROUPS
                    // arrays are copied as they are, and an absent array leaves that key unset in
                    // the result.
                    JSONObject deviceDetails = new JSONObject(devicesRow.get("REPORT_CRITERIA").toString());
                    resultJson.put("SELECTED_ELEMENTS", deviceDetails.optJSONArray("SELECTED_ELEMENTS"));
                    resultJson.put("SELECTED_GROUPS", deviceDetails.optJSONArray("SELECTED_GROUPS"));
                }
                Iterator reportsRows = dataObject.getRows("ADSLayoutContainers");
                JSONArray reportsJson = new JSONArray();
                // Container IDs are collected in row order. isDetailsUpdated ignores order, so a
                // reordering alone is not reported.
                while (reportsRows != null && reportsRows.hasNext()) {
                    Row reportRow = (Row) reportsRows.next();
                    reportsJson.put(reportRow.get("CONTAINER_ID"));
                }
                resultJson.put("SELECTED_REPORTS", reportsJson);

            }
        } catch (DataAccessException e) {
            // On a database error the warning is logged and whatever was collected so far is
            // returned, possibly an empty object.
            LOGGER.log(Level.WARNING, "Error occurred while auditing Compliance update changes", e);
        }
        return resultJson;
    }

}
