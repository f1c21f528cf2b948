/*
 * After a report's fields are saved, evicts that report's cached client table structure and
 * returns the response unchanged. The cache key is the REPORT_ID as a string. The DataObject
 * variant returns null.
 */
package com.calvodex.ela.server.adsreports.adapter;

import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.reports.adapter.ReportsResponseAdapter;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureHandler;

import org.json.JSONObject;

public class SaveFieldsAdapter implements ReportsResponseAdapter {
    @Override
    public JSONObject getModifiedResponse(JSONObject reqJSONObject, JSONObject response) throws Exception {
        // getLong throws when REPORT_ID is missing, so no eviction happens then.
        ClientTableStructureHandler.removeTableStructureFromCache(String.valueOf(reqJSONObject.getLong("REPORT_ID")));
        return response;
    }

    @Override
    public JSONObject getModifiedResponse(JSONObject reqJSONObject, DataObject dataObject, JSONObject response) throws Exception {
        return null;
    }
}
