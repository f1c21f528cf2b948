/*
 * Supplies audit values for compliance schedule operations. The static helpers turn export IDs
 * into a comma-separated schedule name and map a request's OPERATION or ACTION to an audit action
 * name. The instance methods compare the settings in an update request with the stored
 * ExportScheduleConfigurations row and return matching old and new change-log arrays. The fields
 * cache both sides, and loadInstanceData fills them only on its first call. As a result,
 * getOldValues and getNewValues on one instance share a single load, so one instance serves one
 * request.
 */
package com.calvodex.ela.server.technician.audit.handler.compliance;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.technicianaudit.adapter.InstanceAuditParamValueHandlerInterface;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.onpremise.export.schedule.ExportScheduleUtil;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.calvodex.ela.server.technician.audit.util.ELATechnicianAuditUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComplianceScheduleAuditParamValueHandler implements InstanceAuditParamValueHandlerInterface {

    /**
     * Old values come from the stored schedule and new values come from the request.
     * loadInstanceData fills them, and getComplianceScheduleOldValue compares them pair by pair.
     */
    String oldExportFormat,newExportFormat,oldExportType,newExportType,oldTo,newTo,oldSubject,newSubject,
            oldPolicyName,newPolicyName;

    Long oldPolicyId,newPolicyId;

    Integer oldFrequency,newFrequency,oldTimeType,newTimeType;

    /**
     * exportIds must be a JSONArray. Names are joined with commas, so two schedules named A and B
     * give A,B. When no names are found, the result is a dash.
     */
    public static Object getComplianceScheduleName(Object exportIds) throws DataAccessException {
        JSONArray exportIdsJson = (JSONArray) exportIds;
        StringBuilder scheduleName = new StringBuilder();

        ArrayList<String> scheduleNameList = ExportScheduleUtil.getScheduleNameForExportID(exportIdsJson);
        if(!scheduleNameList.isEmpty()) {
            scheduleNameList.forEach(name -> scheduleName.append(name).append(","));
        } else {
            return "-";
        }
        // Drop the trailing comma
        return scheduleName.substring(0, scheduleName.length() - 1);
    }

    public static Object getActionType(Object requestObj) {
        JSONObject request = (JSONObject) requestObj;
        // OPERATION takes precedence, and ACTION is used only when OPERATION is absent. IS_ENABLED
        // defaults to false, so an enable toggle sent without it is audited as DISABLE.
        String operation = request.optString("OPERATION", request.optString("ACTION"));
        Boolean isEnabled = request.optBoolean("IS_ENABLED");

        ELATechnicianAuditEntry.AuditActions actionType;
        switch (operation) {
            case "MANAGERULE":
            case "ENABLE_OR_DISABLE":
                actionType = isEnabled ? ELATechnicianAuditEntry.AuditActions.ENABLE : ELATechnicianAuditEntry.AuditActions.DISABLE;
                break;
            case "CREATE":
                actionType = ELATechnicianAuditEntry.AuditActions.ADD;
                break;
            // Any other operation is audited as UPDATE, including the empty string that results
            // when both keys are missing.
            default:
                actionType = ELATechnicianAuditEntry.AuditActions.UPDATE;

        }
        return actionType.name();

    }


    /**
     * Builds one side of the change log: isNewValue selects the request values, otherwise the
     * stored values are used. Both sides run the same comparisons in the same order, so entry i of
     * the old array matches entry i of the new one. Returns null when nothing differs.
     */
    public Object getComplianceScheduleOldValue(JSONObject request,boolean isNewValue) throws Exception {
        loadInstanceData(request);
        JSONArray resultArr = new JSONArray();
        I18N.getInstance().getBundle();
        if (!oldPolicyId.equals(newPolicyId)) {
            if (isNewValue) resultArr.put(ELATechnicianAuditUtil.getChangeLogAuditObject("POLICY_NAME", newPolicyName, true));
            else
                resultArr.put(ELATechnicianAuditUtil.getChangeLogAuditObject("POLICY_NAME", oldPolicyName, true));
        }

        if (!oldFrequency.equals(newFrequency)) {
            // Frequency codes become message keys: the enum name for the code is lowercased and
            // appended to ads.compliance.schedule_.
            if (isNewValue) resultArr.put(ELATechnicianAuditUtil.getChangeLogAuditObject("SCHEDULE_FREQUENCY", "ads.compliance.schedule_" + SchedulerUtil.Frequency.getFrequency(newFrequency).name().toLowerCase(), true));
            else
                resultArr.put(ELATechnicianAuditUtil.getChangeLogAuditObject("SCHEDULE_FREQUENCY", "ads.compliance.schedule_" + SchedulerUtil.Frequency.getFrequency(oldFrequency).name().toLowerCase(), true));
        }

        if (!oldExportFormat.equals(newExportFormat)) {
            if (isNewValue) resultArr.put(ELATechnicianAuditUtil.getChangeLogAuditObject("EXPORT_FORMAT", newExportFormat));
            else resultArr.put(ELATechnicianAuditUtil.getChangeLogAuditObject("EXPORT_FORMAT", oldExportFormat));

        }

        if (!oldExportType.equals(newExportType)) {
            if (isNewValue) resultArr.put(ELATechnicianAuditUtil.getChangeLogAuditObject("EXPORT_TYPE", newExportType, true));
            else
                resultArr.put(ELATechnicianAuditUtil.getChangeLogAuditObject("EXPORT_TYPE", oldExportType, true));
        }

        if (!oldTo.equals(newTo)) {
            if (isNewValue) resultArr.put(ELATechnicianAuditUtil.getChangeLogAuditObject("SENDER_ADDRESS", newTo));
            else resultArr.put(ELATechnicianAuditUtil.getChangeLogAuditObject("SENDER_ADDRESS", oldTo));
        }

        if (!oldSubject.equals(newSubject)) {
            if (isNewValue) resultArr.put(ELATechnicianAuditUtil.getChangeLogAuditObject("SUBJECT", newSubject));
            else resultArr.put(ELATechnicianAuditUtil.getChangeLogAuditObject("SUBJECT", oldSubject));

        }

        // A changed timer type is logged only as an UPDATED marker, identical on both sides.
        if (!oldTimeType.equals(newTimeType)) {
            resultArr.put(ELATechnicianAuditUtil.getChangeLogAuditObject("SCHEDULE_TIMER_TYPE", "UPDATED", true));
        }
        return resultArr.isEmpty() ? null : resultArr;
    }


    @Override
    public Object getOldValues(Object requestObj) throws Exception {
        JSONObject request = (JSONObject) requestObj;
        // Only UPDATE requests, in any letter case, produce a change log; all other requests
        // return a dash.
        if (request.optString("OPERATION").equalsIgnoreCase("UPDATE")) {
            return getComplianceScheduleOldValue(request,false);
        }
        return "-";
    }

    @Override
    public Object getNewValues(Object requestObj) throws Exception {
        JSONObject request = (JSONObject) requestObj;
        if (request.optString("OPERATION").equalsIgnoreCase("UPDATE")) {
            // Same path as getOldValues, but takes the request-side values.
            return getComplianceScheduleOldValue(request,true);
        }
        return "-";

    }

    public void loadInstanceData(JSONObject request) throws DataAccessException {

            // newPolicyId acts as the loaded flag. Once it is set, later calls reuse the cached
            // values even when given a different request.
            if (newPolicyId == null) {
                // optLong and optInt give 0 for missing keys and optString gives an empty string,
                // so absent request fields compare as 0 or empty.
                newPolicyId = request.optLong("POLICY_ID");
                newFrequency = request.optInt("FREQUENCY");
                newTimeType = request.optJSONObject("TIME").optInt("TYPE");
                newExportFormat = request.optString("FORMAT");
                newExportType = request.optString("REPORT_CONTENT");
                newTo = request.optString("EMAIL_ADDRESS");
                newSubject = request.optString("EMAIL_SUBJECT");
                // The stored schedule is looked up by EXPORT_ID; if no row matches, the old fields
                // stay unset.
                Long exportId = request.optLong("EXPORT_ID");
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ExportScheduleConfigurations"));
                selectQuery.addSelectColumn(Column.getColumn(null, "*"));
                selectQuery.setCriteria(new Criteria(Column.getColumn("ExportScheduleConfigurations", "EXPORT_ID"), exportId, QueryConstants.EQUAL));
                DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
                if (dataObject != null && !dataObject.isEmpty()) {
                    Row row = dataObject.getRow("ExportScheduleConfigurations");
                    oldFrequency = (Integer) row.get("EXPORT_FREQUENCY");
                    oldTimeType = (Integer) row.get("EXPORT_TIME_TYPE");
                    oldExportFormat = (String) row.get("EXPORT_FORMAT");
                    oldTo = (String) row.get("EMAIL_ADDRESS");
                    oldSubject = (String) row.get("EMAIL_SUBJECT");
                    // Null stored email fields become empty strings, so they compare equal to an
                    // absent request field, which optString also reports as empty.
                    if(oldTo==null) oldTo=""; if(oldSubject==null) oldSubject="";

                    // Policy ID and export type are not columns of the row; they are stored in its
                    // ADDITIONAL_PARAMS JSON text.
                    JSONObject additionalParams = new JSONObject(row.get("ADDITIONAL_PARAMS").toString());
                    oldPolicyId = additionalParams.optLong("POLICY_ID");
                    oldExportType = additionalParams.optString("EXPORT_TYPE");
                }
                // Policy names are fetched only when the ID changed, using one IN query for both
                // IDs. Each row is then picked out by its own LAYOUT_ID.
                if (!oldPolicyId.equals(newPolicyId)) {
                    SelectQuery policyQuery = new SelectQueryImpl(Table.getTable("ADSLayout"));
                    policyQuery.setCriteria(new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), new Long[]{oldPolicyId, newPolicyId}, QueryConstants.IN));
                    policyQuery.addSelectColumn(Column.getColumn(null, "*"));
                    DataObject policyObj = CommonUtil.getPersistence().get(policyQuery);
                    if (policyObj != null && !policyObj.isEmpty()) {
                        oldPolicyName = (String) policyObj.getRow("ADSLayout", new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), oldPolicyId, QueryConstants.EQUAL)).get("LAYOUT_NAME");
                        newPolicyName = (String) policyObj.getRow("ADSLayout", new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), newPolicyId, QueryConstants.EQUAL)).get("LAYOUT_NAME");
                    }
                }
            }
    }
}
