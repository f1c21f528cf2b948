/*
 * Reduces the duplicate-files table report for one folder to a single total count, returned both
 * raw and formatted.
 */
package com.calvodex.dsp.fileanalysis.objects.reports.analysis;

import com.calvodex.dsp.fileanalysis.objects.dashboard.FileAnalysisDashboardUtil;
import com.calvodex.fap.common.server.ServerUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class FolderSpecificDuplicateCountView extends DuplicateFilesReportView {

    //sample response
    /* {
        "FileCount": "1",
        "fileCountRaw": 1,
    }*/

    public FolderSpecificDuplicateCountView(JSONObject dataMap) throws Exception {
        super(dataMap);
    }
     public HashMap<String, Object> constructCriteriaFromJSON(JSONObject inputParamsJSON) throws Exception {
        return super.constructCriteriaFromJSON(inputParamsJSON);
    }

    protected JSONObject getPlainData(JSONObject jsonData, Boolean isRaw) throws Exception {
        JSONObject data = getTableData(jsonData, true);
        ArrayList<Object> reportList = ServerUtil.getInstance().jsonArrayToArrayList(data.getJSONArray("reportList"));
        Long fileCount = 0L;
        // Each row overwrites fileCount, so the last row's TOTAL_COUNT is returned, and an empty
        // report gives 0.
        for (Object reportObj : reportList) {
            HashMap<String, Object> reportMap = (HashMap<String, Object>) ServerUtil.jsonToMap((JSONObject) reportObj);
            fileCount = Long.parseLong(reportMap.get("TOTAL_COUNT").toString());
        }
        // The table response is replaced by a new object holding only the raw count and its
        // COUNT-formatted text.
        data = new JSONObject();
        data.put("fileCountRaw", fileCount);
        data.put("FileCount", FileAnalysisDashboardUtil.format(fileCount, "COUNT"));
        return data;
    }


}
