/*
 * Chooses which status table a report reads based on its view ID. One view, identified by a value
 * looked up through DBObjectUtil.getUVHValues, reads FileAnalysisScheduleStatus with an extra
 * criterion, and every other view reads FileAnalysisCrunchStatus. The parent's criteria are kept,
 * and table filter rules are not rewritten with input parameters here.
 */
package com.calvodex.dsp.fileanalysis.objects.reports.analysis;

import com.calvodex.dsp.fileanalysis.objects.reports.AnalysisReportView;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class CrunchScheduleStatus extends AnalysisReportView {

    public CrunchScheduleStatus(JSONObject dataMap) throws Exception {
        super(dataMap);
    }

    @Override
    public HashMap<String, Object> constructCriteriaFromJSON(JSONObject inputParamsJSON) throws Exception {
        HashMap<String, Object> customQueryHashMap = new HashMap<String, Object>();
        customQueryHashMap = super.constructCriteriaFromJSON(inputParamsJSON);
        ArrayList<String> tableNames = new ArrayList<String>();
        if (this.getViewID().equals(DBObjectUtil.getUVHValues("DspReportViews", "DspReportViews:REPORT_VIEW_ID:FAN_69"))) {
            tableNames.add("FileAnalysisScheduleStatus");
            // The custom criterion is a map of LHS, Operator and RHS strings, here SCHEDULE_ID >
            // 0, so rows whose SCHEDULE_ID is zero or negative are excluded.
            HashMap<String, String> customCriteriaHashMap = new HashMap<String, String>();
            customCriteriaHashMap.put("LHS", "SCHEDULE_ID");
            customCriteriaHashMap.put("Operator", ">");
            customCriteriaHashMap.put("RHS", "0");
            customQueryHashMap.put("${CUSTOM_CRITERIA}", customCriteriaHashMap);
        } else {
            tableNames.add("FileAnalysisCrunchStatus");
        }
        customQueryHashMap.put("TABLE_LIST", tableNames);
        return customQueryHashMap;
    }
}
