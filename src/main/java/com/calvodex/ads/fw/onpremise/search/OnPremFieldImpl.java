package com.calvodex.ads.fw.onpremise.search;

import org.json.JSONObject;

/**
 * Log fields of an on-premise installation.
 */
public class OnPremFieldImpl {

    /**
     * The log type of a log record (its LOGTYPE), or null.
     */
    public String getLogType(JSONObject log) throws Exception {
        return log.has("LOGTYPE") ? log.getString("LOGTYPE") : null;
    }
}
