/*
 * Serves a disk usage report from the DspFANDiskUsageReport table, with the table, graph and
 * export paths sharing one day-cutoff rule. constructCriteriaFromJSON fills in server, source,
 * table filter, latest generation and optional day criteria, while constructCriteriaForGraph only
 * names the table. For one particular view ID, getTableData bypasses the parent's query and
 * returns the TREND and CURRENT entries from FileAnalysisViewUtil.getDiskUsage. exportTableData
 * stamps the day cutoff into the request before delegating.
 */
package com.calvodex.dsp.fileanalysis.objects.reports.analysis;

import com.calvodex.dsp.fileanalysis.component.datacollection.ScheduleStatusManager;
import com.calvodex.dsp.fileanalysis.component.server.FileAnalysisServerManager;
import com.calvodex.dsp.fileanalysis.objects.reports.AnalysisReportView;
import com.calvodex.dsp.fileanalysis.objects.reports.FileAnalysisViewUtil;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.common.server.ServerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiskUsageReportView extends AnalysisReportView {

    protected static Logger logger = Logger.getLogger("FileAnalysisLogger");
    /**
     * Read once when the class is initialised, so a later change to the configured day limit is
     * not seen by this field.
     */
    static Long dayLimit = FileAnalysisViewUtil.getDayLimitForDiskUsageReport();

    public DiskUsageReportView(JSONObject dataMap) throws Exception {
        super(dataMap);
    }

    /**
     * Returns a cutoff in epoch seconds, dayLimit days before now. For example, a limit of 30
     * subtracts 30 * 86400 = 2,592,000 seconds, turning 1,700,000,000 into 1,697,408,000.
     */
    private Long getConvertedDate() {
        return System.currentTimeMillis() / 1000 - (dayLimit * 24 * 60 * 60);
    }

    @Override
    public HashMap<String, Object> constructCriteriaFromJSON(JSONObject inputParamsJSON) throws Exception {
        HashMap<String, Object> customQueryHashMap = new HashMap<String, Object>();
        customQueryHashMap = super.constructCriteriaFromJSON(inputParamsJSON);
        ArrayList<String> tableNames = new ArrayList<String>();
        // When the parent set no server filter, the report covers every server ID from
        // FileAnalysisServerManager, copied into a mutable list.
        if (!customQueryHashMap.containsKey("${serverIdCriteria}")) {
            customQueryHashMap.put("${serverIdCriteria}",
                    new ArrayList<>(Arrays.asList(FileAnalysisServerManager.getInstance().getServerIds())));
        }
        tableNames.add("DspFANDiskUsageReport");
        if (inputParamsJSON.has("SOURCE_ID")) {
            customQueryHashMap.put("${sourceIdCriteria}", inputParamsJSON.get("SOURCE_ID"));
        }
        customQueryHashMap.put("TABLE_LIST", tableNames);
        customQueryHashMap.put("${tableFilterCriteria}",
                setInputParamsInRules((JSONArray) customQueryHashMap.get("${tableFilterCriteria}"), inputParamsJSON));
        // Only a positive generation ID restricts rows to the latest generation, so zero or less
        // leaves all generations in the query.
        Long generationId = ScheduleStatusManager.getLastGenerationID(serverID, "DspFANDiskUsageReport");
        if (generationId > 0) {
            customQueryHashMap.put("${GENERATION_ID_CRITERIA}", generationId);
        }
        if (inputParamsJSON.has("${DAY_CRITERIA}")) {
            customQueryHashMap.put("${DAY_CRITERIA}", inputParamsJSON.get("${DAY_CRITERIA}"));
        }
        return customQueryHashMap;
    }

    @Override
    protected HashMap<String, Object> constructCriteriaForGraph(HashMap<String, Object> criteriaHM) throws Exception {
        criteriaHM = super.constructCriteriaForGraph(criteriaHM);
        ArrayList<String> tableNames = new ArrayList<String>();
        tableNames.add("DspFANDiskUsageReport");
        criteriaHM.put("TABLE_LIST", tableNames);
        return criteriaHM;
    }

    @Override
    protected JSONObject getTableData(JSONObject jsonData, Boolean isRaw) throws Exception {
        if (this.getViewID().equals(DBObjectUtil.getUVHValues("DspReportViews", "DspReportViews:REPORT_VIEW_ID:FAN_75"))) {
            JSONObject reportData = new JSONObject();
            HashMap<String, Object> reportDataList1 = new HashMap<String, Object>();
            HashMap<Object, Object> diskUsage = new HashMap<Object, Object>();
            HashMap<String, Object> customCriteria = constructCriteriaFromJSON(jsonData);
            customCriteria = constructCriteriaForTable(customCriteria);
            Long generationId = ScheduleStatusManager.getLastGenerationID(serverID, "DspFANDiskUsageReport");
            // Here the result comes straight from getDiskUsage using the server, the latest
            // generation and the getConvertedDate cutoff, and only its TREND and CURRENT entries
            // are returned.
            reportDataList1 = FileAnalysisViewUtil.getDiskUsage(getServerID(), generationId, this.getConvertedDate());
            diskUsage.put("TREND", reportDataList1.get("TREND"));
            diskUsage.put("CURRENT", reportDataList1.get("CURRENT"));
            reportData = ServerUtil.getInstance().mapToJSONObject(diskUsage);
            return reportData;
        }
        return super.getTableData(jsonData, isRaw);
    }

    @Override
    protected void exportTableData(HttpServletResponse response, JSONObject jsonData) throws Exception {
        // Writes the cutoff into the caller's request object. constructCriteriaFromJSON above
        // copies this key into the criteria map whenever it is present.
        jsonData.put("${DAY_CRITERIA}", getConvertedDate());
        super.exportTableData(response, jsonData);
    }
}
