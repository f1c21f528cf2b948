/*
 * Narrows the file-info report criteria for a folder-tree listing. After FileInfoReportView builds
 * the base criteria, it copies node, drive and parent filters from the request and may add a
 * NODE_INDEX not-equal criterion. It then replaces the sort order so directories come first,
 * followed by entries sorted by local path.
 */
package com.calvodex.dsp.fileanalysis.objects.reports.analysis;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class FileSystemTreeView extends FileInfoReportView{

    public FileSystemTreeView(JSONObject dataMap) throws Exception {
        super(dataMap);
    }

    @Override
    public HashMap<String, Object> constructCriteriaFromJSON(JSONObject inputParamsJSON) throws Exception {
        HashMap<String, Object> customQueryHashMap = super.constructCriteriaFromJSON(inputParamsJSON);
        // Any custom-criteria list already set by the parent chain is reused, so the rule below is
        // appended to that list instead of replacing it.
        ArrayList<HashMap<String, Object>> criteriaList = (ArrayList)customQueryHashMap.getOrDefault("${CUSTOM_CRITERIA}", new ArrayList<>());
        if (inputParamsJSON.has("NODE_INDEX")) {
            customQueryHashMap.put("NODE_INDEX", inputParamsJSON.get("NODE_INDEX"));
        }
        // The parent fills this key only when the request lacks it, and here the request's value
        // is stored as a string.
        if (inputParamsJSON.has("${DRIVE_LETTER}")) {
            customQueryHashMap.put("${DRIVE_LETTER}", (inputParamsJSON.get("${DRIVE_LETTER}").toString()));
        }
        if (inputParamsJSON.has("PARENT_ID")) {
            customQueryHashMap.put("PARENT_ID", (inputParamsJSON.get("PARENT_ID")));
            // When PARENT_ID is 5 and no NODE_INDEX is set, rows whose NODE_INDEX is 5 are
            // excluded. getInt throws JSONException if PARENT_ID is not numeric.
            if(inputParamsJSON.getInt("PARENT_ID") == 5 && !customQueryHashMap.containsKey("NODE_INDEX")){
                HashMap<String, Object> criteria = new HashMap<>();
                criteria.put("LHS", "NODE_INDEX");
                criteria.put("RHS", "5");
                criteria.put("Operator", "NOT_EQUAL");
                criteriaList.add(criteria);
            }
        }
        if (criteriaList.size() > 0) {
            customQueryHashMap.put("${CUSTOM_CRITERIA}", criteriaList);
        }
        // This unconditionally overwrites any "${ORDER_BY}" that the parent copied from the
        // request.
        customQueryHashMap.put("${ORDER_BY}", getTreeOrderByCriteria());
        return customQueryHashMap;
    }

    /**
     * The method will provide the order by criteria for Folder Tree
     * @return orderByCriteriaMap HashMap with the details on criteria
     */
    protected HashMap<String , Object> getTreeOrderByCriteria(){
        // List order sets sort priority: IS_DIRECTORY descending first, then LOCAL_PATH ascending
        // within each group.
        HashMap<String, Object> orderByCriteriaMap = new HashMap<>();
        ArrayList<HashMap<String,String>> sortColumnList = new ArrayList<>();
        HashMap<String,String> isDirectorySortColumnMap = new HashMap<>();
        isDirectorySortColumnMap.put("sortColumn", "IS_DIRECTORY");
        isDirectorySortColumnMap.put("sortOrder", "DESC");
        sortColumnList.add(isDirectorySortColumnMap);

        HashMap<String,String> localPathSortColumnMap = new HashMap<>();
        localPathSortColumnMap.put("sortColumn", "LOCAL_PATH");
        localPathSortColumnMap.put("sortOrder", "ASC");
        sortColumnList.add(localPathSortColumnMap);
        orderByCriteriaMap.put("sortColumnList",sortColumnList);
        return orderByCriteriaMap;
    }
}
