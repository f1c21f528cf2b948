package com.calvodex.ads.fw.common.export.adapter;

import org.json.JSONObject;

/**
 * Decides whether an export request may start; when it may not, gives the status code and
 * message of the refusal.
 */
public interface ExportStartChecker {

    boolean canStartExport(JSONObject exportRequest) throws Exception;

    int getStatusCode() throws Exception;

    String getstatusMsg();
}
