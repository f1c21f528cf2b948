/*
 * Contract for transforming a JSON array of report views.
 */
package com.calvodex.ads.fw.common.reports.adapter;

import org.json.JSONArray;

public interface ReportsViewsAdapter {
    public JSONArray manageReportsViewsPostProcess(JSONArray viewsArray) throws Exception;
}
