/*
 * Schedules report exports on behalf of a compliance export and keeps track of which report
 * exports belong to which compliance export. getExportDetails builds export settings from the
 * request first and then from the report. exportReport schedules the export through the
 * ExportAdapter and records the export's status updater under the compliance export id. That
 * record lives in this instance's map, so lookups and removals work only on the same handler
 * instance that scheduled the export. removeExportStatusUpdaters drops the record and removes the
 * linked entries from ExportHistory.
 */
package com.calvodex.ela.server.compliance.export;

import com.calvodex.ads.fw.common.export.adapter.ExportAdapter;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.onpremise.export.ExportHistory;
import com.calvodex.ads.fw.onpremise.export.ExportStatusUpdater;
import com.calvodex.ela.server.compliance.util.ComplianceDataUtil;
import com.calvodex.ela.server.compliance.util.ComplianceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComplianceExportHandler
{
    private static final Logger LOGGER = Logger.getLogger(ComplianceExportHandler.class.getName());
    //<complianceExportId,List<status updaters of its report exports>>
    private final Map<Long, List<ExportStatusUpdater>> exportStatusMap = new ConcurrentHashMap<>();

    private void addExportMapping(long complianceExportId, long reportExportId)
    {
        // If ExportHistory has no updater for the report export id, nothing is recorded for it.
        ExportStatusUpdater statusUpdater = ExportHistory.getInstance().get(reportExportId);
        if(statusUpdater != null)
        {
            // Creates the list on the first report export of a compliance export, and later
            // exports are appended to it.
            List<ExportStatusUpdater> exportStatusUpdaters = exportStatusMap.computeIfAbsent(complianceExportId, aLong -> new ArrayList<>());
            exportStatusUpdaters.add(statusUpdater);
            exportStatusMap.put(complianceExportId, exportStatusUpdaters);
        }
    }

    public void removeExportStatusUpdaters(Long exportId)
    {
        List<ExportStatusUpdater> statusUpdaters = exportStatusMap.remove(exportId);
        if(statusUpdaters != null)
        {
            // Entries are removed from history under the user of the current call, not the user
            // who scheduled them.
            long userId = UserHandler.getUserId();
            for (ExportStatusUpdater exportStatusUpdater : statusUpdaters)
            {
                ExportHistory.getInstance().remove(exportStatusUpdater.getExportId(), userId);
            }
        }
    }

    public List<ExportStatusUpdater> getExportStatusUpdaters(long complianceExportId)
    {
        // Returns null for a compliance export id that has no recorded report exports.
        return exportStatusMap.get(complianceExportId);
    }

    public void exportReport(JSONObject requestJSON, JSONObject exportDetails) throws Exception
    {
        // EXPORT_ID identifies the compliance export. If it is missing, getLong throws before
        // anything is scheduled.
        long complianceExportID = requestJSON.getLong("EXPORT_ID");
        long exportId = scheduleExport(UserHandler.getUserId(), exportDetails);
        addExportMapping(complianceExportID, exportId);
    }

    public static JSONObject getExportDetails(JSONObject requestJSON, JSONObject report) throws Exception
    {
        JSONObject exportDetails = getExportDetailsFromRequest(requestJSON);
        putExportDetailsFromReport(exportDetails, report);
        return exportDetails;
    }

    public static JSONObject getExportDetailsFromRequest(JSONObject requestJSON)
    {
        JSONObject exportDetails = new JSONObject();
        // If a required request field is missing, the exception is logged and the keys set so far
        // are returned. For example, a request without TIME_ZONE yields only EXPORT_MODULE and
        // EXPORT_TYPE.
        try
        {
            exportDetails.put("EXPORT_MODULE", "REPORT");
            exportDetails.put("EXPORT_TYPE", requestJSON.getString("FORMAT"));
            exportDetails.put("TIME_ZONE", requestJSON.getString("TIME_ZONE"));
            exportDetails.put("DATE", requestJSON.getJSONObject("DATE"));
            // Requests the first page: FROM 0 with LIMIT 10 matches the range rows 0 through 9.
            exportDetails.put("FROM", 0);
            exportDetails.put("LIMIT", 10);
            exportDetails.put("RANGE", "0-9");
            exportDetails.put("IS_CHILD_EXPORT", true);
            exportDetails.put("IS_COMPLIANCE_REQUEST",true);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.INFO, "Exception in getting export details",e);
        }
        return exportDetails;
    }

    public static void putExportDetailsFromReport(JSONObject exportDetails , JSONObject report) throws Exception {
        // The export's REPORTID comes from the product report name, while the compliance report's
        // own id is stored separately as COMPLIANCE_REPORT_ID.
        Long reportId = ComplianceDataUtil.getReportId(report.getString("PRODUCT_REPORT_NAME"));
        exportDetails.put("REPORTID", reportId);
        exportDetails.put("EXPORT_NAME", report.getString("REPORT_NAME"));
        exportDetails.put("COMPLIANCE_REPORT_ID",report.getLong("REPORT_ID"));
        JSONObject compDevices = report.getJSONObject("DEVICES");
        JSONArray selectedDevices = compDevices.getJSONArray("selectedDevices");
        JSONArray selectedGroups = compDevices.getJSONArray("selectedGroups");
        // A device criteria is added only when at least one device or group is selected, and
        // selectedDevices is passed on under the key selectedElements.
        if(!selectedGroups.isEmpty() || !selectedDevices.isEmpty())
        {
            JSONObject deviceDetails = new JSONObject().put("selectedElements",selectedDevices).put("selectedGroups",selectedGroups);
            JSONObject criteria = new JSONObject().put("deviceCriteria",deviceDetails);
            exportDetails.put("CRITERIA", criteria);
        }
        // A date-time filter is added only when the report has ADDITIONAL_PARAMS.
        JSONObject additionalParams = report.optJSONObject("ADDITIONAL_PARAMS");
        if(additionalParams != null)
        {
            exportDetails.put("DATE_TIME_FILTER", ComplianceUtil.getTimeRangeFilters(additionalParams));
        }
    }

    private long scheduleExport(Long userId, JSONObject exportDetails) throws Exception
    {
        // The user id goes into the details before addToHistory and setExportParams, so both the
        // history entry and the export parameters include it. The export id from addToHistory is
        // then needed by the next two calls.
        exportDetails.put("USER_ID", userId);
        final ExportAdapter exportAdapter = ObjectFactory.getInstance().getExportAdapter();
        final long exportId = exportAdapter.addToHistory(userId, exportDetails);
        exportAdapter.setExportParams(exportId, exportDetails);
        exportAdapter.scheduleExport(userId, exportId, true);
        return exportId;
    }
}
