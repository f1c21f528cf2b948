package com.calvodex.ads.fw.common.search;

import com.calvodex.ads.fw.common.util.PersonalizeUtil;

import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * One log search: the request JSON (QUERY, DATE with startTime and endTime, FROM, LIMIT,
 * VIEW_FIELD, TIME_ZONE), the HTTP request it came with (none for exports and schedules), its
 * type (1 rows, 2 graph, 3 top/least of VIEW_FIELD) and the parameters the product's preprocess
 * adds.
 */
public class SearchRequest {

    private static final Logger LOGGER = Logger.getLogger(SearchRequest.class.getName());

    private final JSONObject requestJSON;
    private final HttpServletRequest httpRequest;
    private final int requestType;
    private Object additionalParam = null;

    public SearchRequest(JSONObject requestJSON, HttpServletRequest httpRequest, int requestType) {
        this.requestJSON = requestJSON;
        this.httpRequest = httpRequest;
        this.requestType = requestType;
    }

    public JSONObject getRequestJSON() {
        return requestJSON;
    }

    public HttpServletRequest getHttpRequest() {
        return httpRequest;
    }

    public int getRequestType() {
        return requestType;
    }

    /**
     * The first row asked for, counted from 1.
     */
    public Long getStartIndex() {
        return requestJSON.optLong("FROM", 1L);
    }

    public Long getLimit() {
        return requestJSON.optLong("LIMIT", 50L);
    }

    /**
     * Whether the rows are cut at LIMIT.
     */
    public boolean getIsLimitRestricted() {
        return requestJSON.optBoolean("IS_LIMIT_RESTRICTED", false);
    }

    public String getViewField() {
        return requestJSON.optString("VIEW_FIELD", null);
    }

    public long getStartDate() {
        JSONObject date = requestJSON.optJSONObject("DATE");
        return date == null ? 0L : date.optLong("startTime");
    }

    public long getEndDate() {
        JSONObject date = requestJSON.optJSONObject("DATE");
        return date == null ? 0L : date.optLong("endTime");
    }

    /**
     * TIME_ZONE of the request, else the client's time zone of the session, else the server's.
     */
    public TimeZone getTimeZone() {
        String zone = requestJSON.optString("TIME_ZONE", null);
        if (zone == null && httpRequest != null && httpRequest.getSession(false) != null) {
            Object clientZone = httpRequest.getSession(false).getAttribute("clientTimeZoneID");
            zone = clientZone == null ? null : clientZone.toString();
        }
        return zone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(zone);
    }

    /**
     * The user's date and time format.
     */
    public String getDateTimeFormat() {
        try {
            JSONObject format = httpRequest != null ? PersonalizeUtil.getDateTimeFormat(httpRequest) : PersonalizeUtil.getDateTimeFormat(requestJSON.has("USER_ID") ? requestJSON.optLong("USER_ID") : null);
            return format.optString("TIME_FORMAT", "HH:mm:ss dd-MM-yyyy");
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Date format of the user could not be read", e);
            return "HH:mm:ss dd-MM-yyyy";
        }
    }

    public Object getAdditionalParam() {
        return additionalParam;
    }

    public void setAdditionalParam(Object additionalParam) {
        this.additionalParam = additionalParam;
    }
}
