package com.calvodex.dsp.fileanalysis.objects.reports.analysis;

import com.calvodex.dsp.fileanalysis.objects.reports.FileAnalysisViewUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Uses FileInfoReportView's criteria unchanged. It differs only in the security id list it
 * supplies.
 */
public class FilesWithInconsistentPermissionsView extends FileInfoReportView{

    public FilesWithInconsistentPermissionsView(JSONObject dataMap) throws Exception {
        super(dataMap);
    }

    @Override
    public HashMap<String, Object> constructCriteriaFromJSON(JSONObject inputParamsJSON) throws Exception {
        HashMap<String, Object> customQueryHashMap = new HashMap<>();
        customQueryHashMap = super.constructCriteriaFromJSON(inputParamsJSON);
        return customQueryHashMap;
    }

    /**
     * The method will get the SecurityID details of inconsisent files
     * @param  jsonData JSONObject that holds the view data
     * @return securityIdLis String The Security Id will be returned
     */

    protected String getUniqueSecurityKeyList(JSONObject jsonData) throws Exception {
        String securityIdLis = FileAnalysisViewUtil.getInconsistentSecurityIdList(getServerID());
        return securityIdLis;
    }
}
