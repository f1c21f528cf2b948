/*
 * Lists the files belonging to stale, disabled or expired users, depending on which of the three
 * reports is being served. The three report IDs are looked up once, when the class loads.
 * constructSearchCriteria turns the current report ID into a user-table condition, and
 * constructCriteriaFromJSON uses it to fetch the matching users' SIDs. getTableData then fetches
 * the file rows, or returns an empty table when no condition applied.
 */
package com.calvodex.dsp.fileanalysis.objects.reports.analysis;

import com.calvodex.dsp.fileanalysis.objects.reports.FileAnalysisViewUtil;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.common.server.ServerUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 *
 *This class is for Collect Stale users files ondemand report
 *
 */
public class StaleUsersFilesView extends FileInfoReportView
{
    /**
     * These IDs are static, so every instance compares against the values read when the class was
     * first loaded.
     */
    private static Long staleUsersReportId = DBObjectUtil.getUVHValues("DspReports", "DspReports:REPORT_ID:FAN_39");
    private static Long disabledUsersReportId = DBObjectUtil.getUVHValues("DspReports", "DspReports:REPORT_ID:FAN_40");
    private static Long expiredUsersReportId = DBObjectUtil.getUVHValues("DspReports", "DspReports:REPORT_ID:FAN_41");

    public StaleUsersFilesView(final JSONObject dataMap) throws Exception
    {
        super(dataMap);
    }

    /**
     * Example: the ID held in expiredUsersReportId gives "Is_expired = 't'", and an ID matching
     * none of the three gives the empty string.
     */
    private static String constructSearchCriteria(final Long reportId)
    {
        String searchQuery = "";
        if (reportId.equals(StaleUsersFilesView.staleUsersReportId))
        {
            searchQuery += "is_stale = 't'";
        }
        else if (reportId.equals(StaleUsersFilesView.expiredUsersReportId))
        {
            searchQuery += "Is_expired = 't'";
        }
        else if (reportId.equals(StaleUsersFilesView.disabledUsersReportId))
        {
            searchQuery += "is_disabled = 't'";
        }
        return searchQuery;
    }

    @Override
    public HashMap<String, Object> constructCriteriaFromJSON(final JSONObject inputParamsJSON) throws Exception
    {
        HashMap<String, Object> customQueryHashMap = new HashMap<>();
        customQueryHashMap = super.constructCriteriaFromJSON(inputParamsJSON);
        final String searchCriteria = constructSearchCriteria(this.getReportID());

        // STALE_USERS_LIST is always put, and it is null exactly when the report ID matched none
        // of the three reports.
        if (searchCriteria.length() > 0)
        {
            customQueryHashMap.put("STALE_USERS_LIST", FileAnalysisViewUtil.getStaleUsersSidList(this.getServerID(), searchCriteria));
        }
        else
        {
            customQueryHashMap.put("STALE_USERS_LIST", null);
        }
        return customQueryHashMap;
    }

    @Override
    protected JSONObject getTableData(final JSONObject jsonData, final Boolean isRaw) throws Exception
    {
        JSONObject responseData = new JSONObject();
        final HashMap<String, Object> customCriteria = constructCriteriaFromJSON(jsonData);

        // The criteria are always passed through constructCriteriaForTable before either branch
        // fetches any data.
        constructCriteriaForTable(customCriteria);
        if (isRaw)
        {
            // The raw path does no null check, so it fetches data even when STALE_USERS_LIST is
            // null.
            responseData = ServerUtil.getInstance().HashMapToJSONObject(getReportData(customCriteria));
        }
        else
        {
            // A missing key leaves tmp as the non-null empty string, which leads to a normal
            // fetch. Only an explicit null leads to the empty table.
            Object tmp = "";

            if (customCriteria.containsKey("STALE_USERS_LIST"))
            {
                tmp = customCriteria.get("STALE_USERS_LIST");
            }

            if (tmp != null)
            {

                responseData = constructEmberTableDetails(jsonData, getReportData(customCriteria));

            }
            else
            {
                // No matching user criteria: return an empty table
                final HashMap<String, Object> reportInfo = new HashMap<>();
                // The empty result keeps the usual shape: a total count of zero and an empty
                // reportList.
                reportInfo.put("TotalCount", 0);
                reportInfo.put("reportList", new HashMap<String, Object>());

                responseData = constructEmberTableDetails(jsonData, reportInfo);
            }

        }
        return responseData;

    }
}
