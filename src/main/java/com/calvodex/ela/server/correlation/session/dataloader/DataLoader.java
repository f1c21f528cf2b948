/*
 * Declares the calls that each provider-specific loader answers: activity history pages,
 * search-view links, history detail info, and the current or dynamic status of activity history
 * records, each scoped by a TimePack and reporting failure as a BaseStatusCode.
 */
package com.calvodex.ela.server.correlation.session.dataloader;

import com.adventnet.la.TimePack;
import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public interface DataLoader {
    public JSONObject getActivityHistory(JSONObject param, String opid, Integer request_type, TimePack timePack) throws BaseStatusCode, JSONException;

    public JSONObject getSearchViewLink(JSONObject param, String histId, Integer request_type, TimePack timePack) throws BaseStatusCode, JSONException;

    public JSONObject getActivityHistoryInfo(JSONObject param, Locale locale, TimePack timePack) throws BaseStatusCode, JSONException;

    /**
     * Results are keyed by history ID; an ID with no matching record has no entry in the default
     * implementation.
     */
    public Map<String, JSONObject> getCurrentActivityStatus(List<String> actidarr, TimePack timePack) throws BaseStatusCode;

    public JSONObject getDynamicStatusInfo(String histID, TimePack timePack) throws BaseStatusCode;
}
