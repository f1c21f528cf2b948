/*
 * Builds the query criteria for a report that ranks folders by owner, sorted by TOTAL_COUNT in
 * descending order. The parent's criteria map is extended with the owner names, the data tables
 * and the rule filters. It is then pinned to the latest recorded generation of
 * DspFANMetadataReport. Rows of a schedule that is still running are excluded when the parent
 * supplies a criterion for that.
 */
package com.calvodex.dsp.fileanalysis.objects.reports.analysis;

import com.calvodex.dsp.fileanalysis.component.datacollection.ScheduleStatusManager;
import com.calvodex.dsp.fileanalysis.objects.reports.AnalysisReportView;
import com.calvodex.fap.common.server.util.DataTableUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * Class to handle request for OwnerFolderCountDEReport table view
 *
 */
public class OwnerFolderCountDEView extends AnalysisReportView
{
    public OwnerFolderCountDEView(final JSONObject dataMap) throws Exception
    {
        super(dataMap);
    }

    @Override
    public HashMap<String, Object> constructCriteriaFromJSON(final JSONObject inputParamsJSON) throws Exception
    {
        HashMap<String, Object> customQueryHashMap = new HashMap<>();
        customQueryHashMap = super.constructCriteriaFromJSON(inputParamsJSON);
        HashMap<String, Object> orderByMap = new HashMap<>();
        // The put replaces any ${ORDER_BY} entry the parent may have set, so this report always
        // sorts by total count, largest first.
        orderByMap.put("sortColumn", "TOTAL_COUNT");
        orderByMap.put("sortOrder", "DESC");
        customQueryHashMap.put("${ORDER_BY}", orderByMap);
        customQueryHashMap.put("IS_DIRECTORY", Boolean.TRUE);


        // The list's string form is "[a, b]"; strip the brackets
        String userNameList = ((List) inputParamsJSON.get("ownerNameList")).toString();
        // The owner names become a comma-separated string, so [x, y] gives "x, y" and an empty
        // list gives an empty string.
        customQueryHashMap.put("FILE_OWNER_CRITERIA", userNameList.substring(1, userNameList.length() - 1));
        customQueryHashMap.put("TABLE_LIST", DataTableUtil.getDataTableList(null, null, serverID, "DspFANMetadataReport"));
        customQueryHashMap.put("${tableFilterCriteria}", setInputParamsInRules((JSONArray) customQueryHashMap.get("${tableFilterCriteria}"), inputParamsJSON));

        //adding filter by generation id value here
        Long lastGenId = ScheduleStatusManager.getLastGenerationID(serverID, "DspFANMetadataReport");

        // A zero from the schedule manager is swapped for the fixed value below before it is used
        // anywhere. The same value then feeds both the generation criterion and the discard check.
        if (lastGenId.equals(0L))
        {
            // Fallback generation ID when none has been recorded
            lastGenId = 932150112850000000L;
        }
        customQueryHashMap.put("${GENERATION_ID_CRITERIA}", lastGenId);

        // Updating the criteria to discard the currently running schedule's information
        final ArrayList<HashMap<String, Object>> criteriaList = new ArrayList<HashMap<String, Object>>();
        // This criterion is built from the same generation ID that was stored above, so the two
        // filters always agree.
        final HashMap<String, Object> criteria = updateCriteriaToDiscardCurrentlyRunningSchedule(lastGenId, "DspFANMetadataReport");

        if (criteria != null)
        {
            criteriaList.add(criteria);
        }

        // The list holds at most one entry. ${CUSTOM_CRITERIA} is absent from the map, rather than
        // empty, when no discard criterion came back.
        if (criteriaList.size() > 0)
        {
            customQueryHashMap.put("${CUSTOM_CRITERIA}", criteriaList);
        }
        return customQueryHashMap;
    }

}
