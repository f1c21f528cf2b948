package com.calvodex.dsp.fileanalysis.objects.reports.analysis;

import com.calvodex.dsp.fileanalysis.objects.reports.AnalysisReportView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Report read from the FileTypeDistribution table, with an optional source filter.
 */
public class FileTypeDistributionView extends AnalysisReportView {

    public FileTypeDistributionView(JSONObject dataMap) throws Exception {
        super(dataMap);
    }

    /**
     * The method will construct the criteria details, with passed input parameters
     * @param  inputParamsJSON The Input parameters passed from the client
     * @return customQueryHashMap HashMap The criteria details will be passed
     */

    @Override
    public HashMap<String, Object> constructCriteriaFromJSON(JSONObject inputParamsJSON) throws Exception {
        HashMap<String, Object> customQueryHashMap = new HashMap<>();
        customQueryHashMap = super.constructCriteriaFromJSON(inputParamsJSON);

        //The filetype distribution table is directly available in Table list
        ArrayList<String> tableNames = new ArrayList<>();
        tableNames.add("FileTypeDistribution");
        customQueryHashMap.put("TABLE_LIST", tableNames);

        if(inputParamsJSON.has("SOURCE_ID")){
            customQueryHashMap.put("${sourceIdCriteria}", inputParamsJSON.get("SOURCE_ID"));
        }
        // Filter rules are filled from the input the same way as in FileInfoReportView.
        customQueryHashMap.put("${tableFilterCriteria}", setInputParamsInRules((JSONArray)customQueryHashMap.get("${tableFilterCriteria}"), inputParamsJSON));
        return customQueryHashMap;
    }
}
