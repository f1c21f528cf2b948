/*
 * Adds sublevel and directory filters to the file-info report criteria. When present in the
 * request, each value is copied unchanged under the same key.
 */
package com.calvodex.dsp.fileanalysis.objects.reports.analysis;

import java.util.HashMap;
import java.util.logging.Logger;

import org.json.JSONObject;

public class FolderCountForSublevelView extends FileInfoReportView {

    /**
     * This static field hides the parent's logger and fetches the logger with the same name.
     */
    protected static Logger logger = Logger.getLogger("FileAnalysisLogger");

    public FolderCountForSublevelView(JSONObject dataMap) throws Exception {
        super(dataMap);
    }

    @Override
    public HashMap<String, Object> constructCriteriaFromJSON(JSONObject inputParamsJSON) throws Exception {
        HashMap<String, Object> customQueryHashMap = new HashMap<>();
        customQueryHashMap = super.constructCriteriaFromJSON(inputParamsJSON);
        if (inputParamsJSON.has("SUBLEVEL_CRITERIA")) {
            // The cast throws ClassCastException when SUBLEVEL_CRITERIA is not an Integer, for
            // example the string "2", so only integer values reach the criteria map.
            int sublevel = (Integer) inputParamsJSON.get("SUBLEVEL_CRITERIA");
            customQueryHashMap.put("SUBLEVEL_CRITERIA", inputParamsJSON.get("SUBLEVEL_CRITERIA"));
        }
        if(inputParamsJSON.has("IS_DIRECTORY")){
            customQueryHashMap.put("IS_DIRECTORY", inputParamsJSON.get("IS_DIRECTORY"));
        }
        return customQueryHashMap;
    }

}
