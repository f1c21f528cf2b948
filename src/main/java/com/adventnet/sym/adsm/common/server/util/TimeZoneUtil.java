package com.adventnet.sym.adsm.common.server.util;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The older name of the time zone utilities; it answers with the self-service part's.
 */
public class TimeZoneUtil extends com.calvodex.adssp.server.util.TimeZoneUtil {

    /** The current time in the date format of the login (of the request's client when it is null). */
    public static String getPresentDateTime(HttpServletRequest request, Long loginId) {
        JSONObject requestObject = new JSONObject();
        com.calvodex.adssp.server.util.CommonUtil.parseRequest(request, requestObject);
        return getPresentDateTime(requestObject, loginId);
    }
}
