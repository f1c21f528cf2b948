/*
 * Gives per-user file counts for stale accounts. The criteria target SecurityPermissionCrunch, can
 * be narrowed to one source, and have the parent's rules filled in from the request. getPlainData
 * does not read the table itself. It reads the inactive-users configuration and passes its three
 * checkbox states to FileAnalysisViewUtil.getPermissionsSummaryCount, which returns the result.
 */
package com.calvodex.dsp.fileanalysis.objects.reports.analysis;

import com.calvodex.dsp.fileanalysis.config.fileAnalysisConfig.FileAnalysisConfigManager;
import com.calvodex.dsp.fileanalysis.constants.FANConfigEnum;
import com.calvodex.dsp.fileanalysis.objects.reports.AnalysisReportView;
import com.calvodex.dsp.fileanalysis.objects.reports.FileAnalysisViewUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Report view for the file count of inactive, expired and disabled users,
 * based on the configured inactive users settings.
 *
 */

public class StaleUsersFileCountView extends AnalysisReportView
{

    public StaleUsersFileCountView(final JSONObject dataMap) throws Exception
    {
        super(dataMap);
    }

    @Override
    public HashMap<String, Object> constructCriteriaFromJSON(final JSONObject inputParamsJSON) throws Exception
    {
        HashMap<String, Object> customQueryHashMap = new HashMap<>();
        customQueryHashMap = super.constructCriteriaFromJSON(inputParamsJSON);
        final ArrayList<String> tableNames = new ArrayList<>();
        tableNames.add("SecurityPermissionCrunch");
        // The source filter is set only when the request supplies SOURCE_ID. Its value is passed
        // in its JSON type, with no conversion.
        if (inputParamsJSON.has("SOURCE_ID"))
        {
            customQueryHashMap.put("${sourceIdCriteria}", inputParamsJSON.get("SOURCE_ID"));
        }
        customQueryHashMap.put("TABLE_LIST", tableNames);
        customQueryHashMap.put("${tableFilterCriteria}", setInputParamsInRules((JSONArray) customQueryHashMap.get("${tableFilterCriteria}"), inputParamsJSON));
        return customQueryHashMap;
    }

    @Override
    protected JSONObject getPlainData(final JSONObject jsonData, final Boolean isRaw) throws Exception
    {
        // Config entries in order: inactive, expired, disabled
        final JSONArray configValues = new JSONArray(FileAnalysisConfigManager.getInstance().getFANConfigValue(FANConfigEnum.INACTIVE_USERS_CONFIG.reportNameId).toString());
        // The array must hold at least three objects, each with a Boolean isChecked. Fewer
        // entries, or a value of any other type, make this method throw.
        final boolean inactive = (Boolean) ((JSONObject) configValues.get(0)).get("isChecked");
        final boolean expired = (Boolean) ((JSONObject) configValues.get(1)).get("isChecked");
        final boolean disabled = (Boolean) ((JSONObject) configValues.get(2)).get("isChecked");

        // The isRaw argument is not used. The summary is always counted on FILE_COUNT with these
        // three switches.
        final JSONObject jObj = FileAnalysisViewUtil.getPermissionsSummaryCount(jsonData, this.getServerID(), "FILE_COUNT", inactive, expired, disabled, false);

        return jObj;
    }
}
