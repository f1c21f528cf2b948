package com.calvodex.ads.fw.common.technicianaudit.adapter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Audits an operation that needs more than its request: called before the request is served and
 * after, with the operation's audit JSON to keep state in and add values to.
 */
public interface OperationAdapter {

    void handlePreOperation(HttpServletRequest request, HttpServletResponse response, JSONObject auditJSON, JSONObject additionalParams);

    void handlePostOperation(HttpServletRequest request, HttpServletResponse response, JSONObject auditJSON, JSONObject additionalParams);
}
