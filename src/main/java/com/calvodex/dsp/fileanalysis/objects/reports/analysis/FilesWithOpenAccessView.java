/*
 * Keeps the file-info report criteria unchanged and supplies the security ID list for open-access
 * entries, fetched through FileAnalysisViewUtil for the current server ID.
 */
package com.calvodex.dsp.fileanalysis.objects.reports.analysis;

import com.calvodex.dsp.fileanalysis.objects.reports.FileAnalysisViewUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class FilesWithOpenAccessView extends FileInfoReportView {

    public FilesWithOpenAccessView(JSONObject dataMap) throws Exception {
        super(dataMap);
    }

    @Override
    public HashMap<String, Object> constructCriteriaFromJSON(JSONObject inputParamsJSON) throws Exception {
        // The empty map is replaced at once by the parent's result.
        HashMap<String, Object> customQueryHashMap = new HashMap<>();
        customQueryHashMap = super.constructCriteriaFromJSON(inputParamsJSON);
        return customQueryHashMap;
    }

    protected String getUniqueSecurityKeyList(JSONObject jsonData) throws Exception {
        String securityIdLis = FileAnalysisViewUtil.getOpenAccessSecurityIdList(getServerID());
        return securityIdLis;
    }

}
