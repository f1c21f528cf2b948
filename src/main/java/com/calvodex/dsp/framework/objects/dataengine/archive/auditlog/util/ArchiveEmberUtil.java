/*
 * Turns a client request into the time window, sort order and paging values used for archive
 * audit-log listings, with defaults for any part the request leaves out. Each of the three static
 * methods starts from its defaults and overwrites them only when its section (TIME_MAP, SORT_DATA,
 * PAGE_CRITERIA) is present. If a section is present but lacks one of its inner keys, the JSON
 * library throws.
 */
package com.calvodex.dsp.framework.objects.dataengine.archive.auditlog.util;

import com.calvodex.dsp.framework.objects.dataengine.archive.auditlog.others.ArchiveConstants;

import org.json.JSONObject;

public class ArchiveEmberUtil {

    public static JSONObject getTimeMap(JSONObject clientInput) {
        JSONObject timeMap = new JSONObject();
        timeMap.put("FROM", ArchiveConstants.START_DATE);
        timeMap.put("TO", ArchiveConstants.END_DATE);
        if (clientInput.has("TIME_MAP")) {
            JSONObject timeObj = clientInput.getJSONObject("TIME_MAP");
            timeMap.put("FROM", timeObj.getLong("FROM"));
            timeMap.put("TO", timeObj.getLong("TO"));
        }
        return timeMap;
    }

    public static JSONObject getSortData(JSONObject clientInput) {
        JSONObject sortData = new JSONObject();
        sortData.put("sortColumnName", "START_TIME");
        sortData.put("sortOrder", "DESC");
        if (clientInput.has("SORT_DATA")) {
            JSONObject sortObject = clientInput.getJSONObject("SORT_DATA");
            sortData.put("sortColumnName", sortObject.getString("column_value"));
            sortData.put("sortOrder", sortObject.getBoolean("isAscSorted") ? "ASC" : "DESC");
        }
        return sortData;
    }

    public static JSONObject getPageCriteria(JSONObject clientInput) {
        JSONObject pageCriteria = new JSONObject();
        pageCriteria.put("startValue", 0);
        pageCriteria.put("rangeValue", 15);
        if (clientInput.has("PAGE_CRITERIA")) {
            JSONObject pageData = clientInput.getJSONObject("PAGE_CRITERIA");
            int start_value = pageData.getInt("start_value");
            // The client's start_value counts from 1 and becomes a 0-based offset, so 16 becomes
            // 15. Zero or any negative value is clamped to 0.
            if (start_value <= 0) {
                pageCriteria.put("startValue", 0);
            } else {
                pageCriteria.put("startValue", start_value - 1);
            }
            pageCriteria.put("rangeValue", pageData.getInt("start_range_value"));
        }
        return pageCriteria;
    }

}
