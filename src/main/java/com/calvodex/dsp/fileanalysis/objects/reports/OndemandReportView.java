/*
 * Runs a report on demand. exportScheduleReport starts collection for the view's server, then
 * queues the collector together with this view for export. Criteria are narrowed to the generation
 * ID passed in as ReportGenerationID.
 */
package com.calvodex.dsp.fileanalysis.objects.reports;

import com.calvodex.dsp.fileanalysis.component.datacollection.CollectorManager;
import com.calvodex.dsp.fileanalysis.component.server.FileAnalysisServerManager;
import com.calvodex.dsp.fileanalysis.objects.datacollection.OndemandCollector;
import com.calvodex.dsp.fileanalysis.objects.schedulereports.ScheduleExportHandler;
import com.calvodex.dsp.fileanalysis.objects.server.FileAnalysisServerObject;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class OndemandReportView extends AnalysisReportView {
    
    public OndemandReportView(JSONObject json) throws Exception {
        super(json);
    }
    
    @Override
    public HashMap<String, Object> constructCriteriaFromJSON(JSONObject inputParamsJSON) throws Exception {
        HashMap<String, Object> customQueryHashMap = new HashMap<>();
        customQueryHashMap = super.constructCriteriaFromJSON(inputParamsJSON);
        ArrayList<Long> reportGenerationId = new ArrayList<>();
        // ReportGenerationID is required, since getLong throws if it is missing; the single ID is
        // wrapped in a list for the criterion.
        reportGenerationId.add(inputParamsJSON.getLong("ReportGenerationID"));
        customQueryHashMap.put("${GENERATION_ID_CRITERIA}", reportGenerationId);
        return customQueryHashMap;
    }
    
    @Override
    public Long exportScheduleReport(JSONObject jsonData) throws Exception {
        
        FileAnalysisServerObject serverObj = FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(this.getServerID());
        // A disabled server returns null without starting collection.
        if (serverObj.isEnabled()) {
            Long reportGenerationID = CollectorManager.getInstance().generateReport(jsonData, this);
            // The collector registered under the new generation ID is cast to OndemandCollector
            // before being queued with this view and the request JSON.
            OndemandCollector collector = (OndemandCollector) CollectorManager.getInstance().getCollector(reportGenerationID);
            ScheduleExportHandler.addToQueue(collector, this, jsonData);
            return reportGenerationID;
        }
        return null;
    }
    
}
