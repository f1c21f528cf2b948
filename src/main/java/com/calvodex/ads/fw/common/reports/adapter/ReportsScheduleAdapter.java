package com.calvodex.ads.fw.common.reports.adapter;

import org.json.JSONObject;

/**
 * The product's part of report schedules: the reports and device groups a schedule exports, its
 * extra criteria and time filters, and the work after a scheduled export.
 */
public interface ReportsScheduleAdapter {

    void saveGroupElementsMapping(Long exportId, JSONObject groupElementsJson) throws Exception;

    void saveReportsMapping(Long exportId, JSONObject selectedReportsJSON, Long userId) throws Exception;

    JSONObject getGroupElementsMapping(Long exportId) throws Exception;

    JSONObject getScheduleAdditionalCriteria(Long scheduleId) throws Exception;

    void postProcessExport(JSONObject exportDetails) throws Exception;

    JSONObject getTimeRangeFilters(Long scheduleId) throws Exception;

    JSONObject getGroupElementData() throws Exception;
}
