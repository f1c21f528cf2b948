/*
 * Narrows the folder summary criteria to the folders directly under a chosen folder while always
 * leaving out drive-level rows. It reuses the parent class's grouping, ordering, table list and
 * rule handling. It then adds PARENT_ID and NODE_INDEX conditions and passes a DRIVE_LETTER input
 * on as the ${DRIVE_LETTER} placeholder.
 */
package com.calvodex.dsp.fileanalysis.objects.reports.analysis;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class FolderSpecificStorageView extends FolderInfoReportView {

    public FolderSpecificStorageView(JSONObject dataMap) throws Exception {
        super(dataMap);
    }

    public HashMap<String, Object> constructCriteriaFromJSON(JSONObject inputParamsJSON) throws Exception {

        HashMap<String, Object> customQueryHashMap = super.constructCriteriaFromJSON(inputParamsJSON);

        HashMap<String, Object> customCriteriaHashmap = new HashMap<String, Object>();
        ArrayList<HashMap<String, String>> customCriteriaList = new ArrayList<HashMap<String, String>>();

        // The folder's NODE_INDEX is matched against PARENT_ID, so e.g. NODE_INDEX 42 selects rows
        // whose PARENT_ID is 42.
        if (inputParamsJSON.has("NODE_INDEX")) {
            setParentIDCustomCriteria(customCriteriaList, inputParamsJSON);
        }
        // Added unconditionally, so the list is never empty and ${CUSTOM_CRITERIA} is always set
        // below.
        updateCustomCriteriaListToDiscardDriveNodesFromReports(customCriteriaList);
        if (inputParamsJSON.has("DRIVE_LETTER")) {
            // Unlike the NODE_INDEX input, the drive letter is not a condition in the list but is
            // stored as text under its own placeholder key.
            customQueryHashMap.put("${DRIVE_LETTER}", inputParamsJSON.get("DRIVE_LETTER").toString());
        }
        if (customCriteriaList.size() > 0) {
            customCriteriaHashmap.put("CUSTOM_CRITERIA_LIST", customCriteriaList);
            customQueryHashMap.put("${CUSTOM_CRITERIA}", customCriteriaHashmap);
        }
        return customQueryHashMap;
    }

    // Excludes rows whose node index is the drive node index (5).
    private void updateCustomCriteriaListToDiscardDriveNodesFromReports(ArrayList<HashMap<String, String>> customCriteriaList) {

        long driveNodeIndex = 5L;
        HashMap<String, String> nodeIndexCriteriaMap = new HashMap<String, String>();
        nodeIndexCriteriaMap.put("LHS", "NODE_INDEX");
        nodeIndexCriteriaMap.put("Operator", "!=");
        nodeIndexCriteriaMap.put("RHS", Long.toString(driveNodeIndex));
        customCriteriaList.add(nodeIndexCriteriaMap);
    }

    private void setParentIDCustomCriteria(ArrayList<HashMap<String, String>> customCriteriaList, JSONObject inputParamsJSON) {
        long folderNodeIndex = inputParamsJSON.getLong("NODE_INDEX");
        HashMap<String, String> parentIDCriteriaMap = new HashMap<String, String>();
        parentIDCriteriaMap.put("LHS", "PARENT_ID");
        parentIDCriteriaMap.put("Operator", "=");
        parentIDCriteriaMap.put("RHS", Long.toString(folderNodeIndex));
        customCriteriaList.add(parentIDCriteriaMap);
    }
}
