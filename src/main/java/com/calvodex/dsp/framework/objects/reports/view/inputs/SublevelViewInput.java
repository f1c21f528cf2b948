/*
 * Keeps the rows of the DSPFOLDERSUBLEVEL table in a static cache keyed by FOLDER_SUBLEVEL_ID,
 * shared by every instance. The first getInputMap call that finds the cache empty fills it, and
 * every call returns all cached entries as a JSON array. getSublevelInput only reads that cache,
 * so it returns null until getInputMap has loaded it. getSublevelValue works apart from the cache
 * and reads the value from a request's JSON.
 */
package com.calvodex.dsp.framework.objects.reports.view.inputs;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.fap.common.server.ServerUtil;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class SublevelViewInput extends ReportViewInput {

    /**
     * Each value holds four keys: FOLDER_SUBLEVEL_ID, OBJECT_NAME, ALIAS_NAME and SUBLEVEL_VALUE.
     */
    private static HashMap<Long, HashMap<String, Object>> sublevelMapList = new HashMap<Long, HashMap<String, Object>>();

    public SublevelViewInput(String inputType) {
        super(inputType);
    }

    private void loadSublevels() {
        try {
            DataObject dataObj = CommonUtil.getPersistence().get("DSPFOLDERSUBLEVEL", (Criteria) null);
            if (!dataObj.isEmpty()) {
                Iterator<Row> iter = dataObj.getRows("DSPFOLDERSUBLEVEL");
                while (iter.hasNext()) {
                    Row row = iter.next();
                    HashMap<String, Object> sublevelMap = new HashMap<String, Object>();
                    sublevelMap.put("FOLDER_SUBLEVEL_ID", row.get("FOLDER_SUBLEVEL_ID"));
                    // OBJECT_NAME is filled from the DISPLAY_TEXT column, not from a column of the
                    // same name.
                    sublevelMap.put("OBJECT_NAME", row.get("DISPLAY_TEXT"));
                    sublevelMap.put("ALIAS_NAME", row.get("ALIAS_NAME"));
                    sublevelMap.put("SUBLEVEL_VALUE", row.get("SUBLEVEL_VALUE"));
                    sublevelMapList.put((Long) row.get("FOLDER_SUBLEVEL_ID"), sublevelMap);
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    public Object getInputMap(Long report_id) {
        // The load runs only while the cache is empty, so an empty table is queried again on every
        // call.
        if (sublevelMapList.isEmpty()) {
            loadSublevels();
        }
        Iterator<Long> keys = sublevelMapList.keySet().iterator();
        List<HashMap<String, Object>> sublevelList = new ArrayList<HashMap<String, Object>>();
        while (keys.hasNext()) {
            Long key = keys.next();
            sublevelList.add(sublevelMapList.get(key));
        }
        return ServerUtil.getInstance().listToJSONArray(sublevelList);
    }

    public static HashMap<String, Object> getSublevelInput(Row row) {
        HashMap<String, Object> returnMap = null;
        // Gives null when the row has no SUBLEVEL or its id is not in the cache.
        if (row.get("SUBLEVEL") != null && sublevelMapList.containsKey((Long) row.get("SUBLEVEL"))) {
            returnMap = sublevelMapList.get((Long) row.get("SUBLEVEL"));
            // For CustomSublevel entries the row's own SUBLEVEL_VALUE is written into the cached
            // map, and that same map object is returned.
            if (returnMap.get("ALIAS_NAME").toString().equals("CustomSublevel")) {
                returnMap.put("SUBLEVEL_VALUE", (Long) row.get("SUBLEVEL_VALUE"));
            }
        }
        return returnMap;

    }

    public static int getSublevelValue(JSONObject jsonData) throws Exception {
        int sublevelValue = 0;
        // Gives 0 when the JSON has no SUBLEVEL object.
        if (jsonData.has("SUBLEVEL")) {
            JSONObject sublevelObj = (JSONObject) jsonData.get("SUBLEVEL");
            sublevelValue = (Integer) sublevelObj.get("SUBLEVEL_VALUE");
        }
        return sublevelValue;
    }

}
