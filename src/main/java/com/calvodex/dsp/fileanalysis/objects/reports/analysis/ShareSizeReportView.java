/*
 * Points the share size report's criteria at the single DSPShareSize table and otherwise keeps the
 * parent's criteria unchanged.
 */
package com.calvodex.dsp.fileanalysis.objects.reports.analysis;

import com.calvodex.dsp.fileanalysis.objects.reports.AnalysisReportView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * This class is for collect Share size Report
 */

public class ShareSizeReportView extends AnalysisReportView
{
    public ShareSizeReportView(final JSONObject dataMap) throws Exception
    {
        super(dataMap);
    }

    @Override
    public HashMap<String, Object> constructCriteriaFromJSON(final JSONObject inputParamsJSON) throws Exception
    {
        HashMap<String, Object> customQueryHashMap = new HashMap<>();
        customQueryHashMap = super.constructCriteriaFromJSON(inputParamsJSON);
        final ArrayList<String> tableNames = new ArrayList<String>();
        tableNames.add("DSPShareSize");
        // Only TABLE_LIST changes here. The parent's rule filters are not filled in from the
        // request, unlike in the on-demand views.
        customQueryHashMap.put("TABLE_LIST", tableNames);
        return customQueryHashMap;
    }

}
