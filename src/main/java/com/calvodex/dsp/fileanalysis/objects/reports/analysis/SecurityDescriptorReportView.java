/*
 * Builds the criteria for the security descriptor report and adds extra fields to its exports. The
 * criteria name the single DspFANSecurityDescriptorReport table, apply the request parameters to
 * the parent's rules, and pin the query to the table's last generation ID and to this server. If
 * the request does not name a drive letter, all the server's configured drives are supplied.
 * Exports are also tagged with the server's name and domain ID.
 */
package com.calvodex.dsp.fileanalysis.objects.reports.analysis;

import com.calvodex.dsp.fileanalysis.component.datacollection.ScheduleStatusManager;
import com.calvodex.dsp.fileanalysis.objects.reports.AnalysisReportView;
import com.calvodex.dsp.fileanalysis.objects.server.FileAnalysisServerObject;
import com.calvodex.dsp.fileanalysis.objects.server.FileAnalysisServerObjectUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * Class to handle request for DspFANSecurityDescriptorReport table view
 *
 */
public class SecurityDescriptorReportView extends AnalysisReportView
{
    public SecurityDescriptorReportView(final JSONObject dataMap) throws Exception
    {
        super(dataMap);
    }

    @Override
    public HashMap<String, Object> constructCriteriaFromJSON(final JSONObject inputParamsJSON) throws Exception
    {
        HashMap<String, Object> customQueryHashMap = new HashMap<>();
        customQueryHashMap = super.constructCriteriaFromJSON(inputParamsJSON);
        final ArrayList<String> tableNames = new ArrayList<>();
        tableNames.add("DspFANSecurityDescriptorReport");
        customQueryHashMap.put("TABLE_LIST", tableNames);
        customQueryHashMap.put("${tableFilterCriteria}", setInputParamsInRules((JSONArray) customQueryHashMap.get("${tableFilterCriteria}"), inputParamsJSON));
        // Unlike the folder-count report, a zero generation ID is passed through here as it is,
        // with no fallback.
        customQueryHashMap.put("${GENERATION_ID_CRITERIA}", ScheduleStatusManager.getLastGenerationID(serverID, "DspFANSecurityDescriptorReport"));
        customQueryHashMap.put("${serverIdCriteria}", this.serverID);

        // When the request already carries ${DRIVE_LETTER}, this method leaves that map key as the
        // parent set it.
        if (!inputParamsJSON.has("${DRIVE_LETTER}"))
        {
            customQueryHashMap.put("${DRIVE_LETTER}", FileAnalysisServerObjectUtil.getLocalPathofConfiguredDrivesAsStringList(this.serverID));
        }


        return customQueryHashMap;
    }

    @Override
    protected HashMap<String, Object> setExportParamsMap(HashMap<String, Object> exportParamsMap, final JSONObject jsonData, final long userID) throws Exception
    {
        // The parent's parameters are filled in first, so SERVER_NAME and DOMAIN_ID below replace
        // any values it gave for those keys.
        exportParamsMap = super.setExportParamsMap(exportParamsMap, jsonData, userID);

        final FileAnalysisServerObject cObj = this.getComputerObject();
        exportParamsMap.put("SERVER_NAME", cObj.getServerName());
        exportParamsMap.put("DOMAIN_ID", cObj.getDomainID());
        return exportParamsMap;
    }
}
