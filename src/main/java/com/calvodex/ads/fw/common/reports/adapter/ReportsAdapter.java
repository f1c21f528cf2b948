package com.calvodex.ads.fw.common.reports.adapter;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.reports.ReportsConstants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The product's part of the reports: audit and usage entries, changes to report requests, the
 * modules a user sees, the fields reports leave out, and hooks around report management.
 */
public interface ReportsAdapter {

    void addReportsAuditEntry(ReportsConstants.AuditConstants actionType, String object);

    void addScheduleAuditEntry(ReportsConstants.AuditConstants actionType, ArrayList<String> scheduleNames);

    void addMetrackerReportEntry(long reportID);

    void addMetrackerReportScheduleEntry(JSONObject selectedReportIds);

    JSONObject modifyReportsRequest(JSONObject reqJSONObject, ClientRequestHandler requestHandler) throws Exception;

    boolean hasCategories(Long moduleId, Long userId) throws Exception;

    List<Long> getVisibleModules(Long userID) throws Exception;

    void preReportsManagement(JSONObject jsonObject, Long userID) throws Exception;

    void postReportsManagement(JSONObject jsonObject, Long userID) throws Exception;

    List<String> getSummaryExcludeFields() throws Exception;

    List<String> getCriteriaExcludeFields() throws Exception;
}
