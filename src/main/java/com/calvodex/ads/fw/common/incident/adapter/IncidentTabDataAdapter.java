/*
 * Declares the handler of one incident tab, which reads and saves that tab's data and takes export
 * parameters; its class name is stored per tab in DATA_HANDLER and instantiated reflectively, so
 * it needs a public no-argument constructor.
 */
package com.calvodex.ads.fw.common.incident.adapter;

import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * The data of one tab of an incident (ADSIncidentUITabDetails.DATA_HANDLER).
 */
public interface IncidentTabDataAdapter {

    Object getData(String tabName, Long incidentId, Long userID, Locale locale, TimeZone timeZone, JSONObject request) throws BaseStatusCode;

    Object saveData(String tabName, Long incidentId, Long userID, TimeZone timeZone, Locale locale, Long incidentCreationTime, JSONObject request, Object requestData)
            throws BaseStatusCode;

    void setExportParams(JSONObject exportParams);
}
