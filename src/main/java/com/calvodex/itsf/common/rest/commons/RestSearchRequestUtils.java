/*
 * Turns a public REST search request into the internal search JSON. The required query is copied,
 * or ParamMissingException is raised. Log types, hosts and groups fall back to "all" flags when
 * empty or absent, and the time range falls back from one key pair to another and then to the last
 * day.
 */
package com.calvodex.itsf.common.rest.commons;

import com.calvodex.itsf.common.rest.exceptions.ParamMissingException;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestSearchRequestUtils {

    public static JSONObject convertRestQueryToInternalQuery(JSONObject request) throws Exception {
        JSONObject searchReq = new JSONObject();

        // Any failure reading the query key, such as the key being absent, becomes a
        // ParamMissingException naming that key.
        try {
            searchReq.put("QUERY", request.getString(RestUtils.RestRequestConstants.QUERY));
        } catch (Exception e) {
            throw new ParamMissingException(RestUtils.RestRequestConstants.QUERY);
        }

        JSONArray logtype = request.optJSONArray(RestUtils.RestRequestConstants.LOGTYPE);
        // An absent or empty logtype array means all log types; an empty LOGTYPE array is still
        // sent.
        if (logtype != null && logtype.length() != 0) {
            searchReq.put("LOGTYPE", logtype);
            searchReq.put("ALL_LOGTYPES", false);
        } else {
            searchReq.put("LOGTYPE", new JSONArray());
            searchReq.put("ALL_LOGTYPES", true);
        }

        JSONObject newDevicesSON = new JSONObject();
        JSONArray hosts = request.optJSONArray(RestUtils.RestRequestConstants.HOSTS);
        hosts = (hosts != null) ? hosts : new JSONArray();

        JSONArray groups = request.optJSONArray(RestUtils.RestRequestConstants.GROUPS);
        groups = (groups != null) ? groups : new JSONArray();

        // ALL_DEVICES is true only when both lists are empty; the lists are always sent, empty or
        // not.
        if(hosts.length() == 0 && groups.length() == 0) {
            newDevicesSON.put("ALL_DEVICES", true);
        } else {
            newDevicesSON.put("ALL_DEVICES", false);
        }
        newDevicesSON.put("SELECTED_DEVICES", hosts);
        newDevicesSON.put("SELECTED_GROUPS", groups);

        searchReq.put("DEVICES", newDevicesSON);


        long defaultTo = System.currentTimeMillis();
        long defaultFrom = defaultTo - TimeUnit.DAYS.toMillis(1);

        JSONObject newDateJSON = new JSONObject();
        // start_time wins over from, and from wins over the default; for example, with only
        // from=1000 the start is 1000. The default is 86,400,000 ms (one day) before the current
        // time.
        newDateJSON.put("startTime",  request.optLong(RestUtils.RestRequestConstants.START_TIME, request.optLong(RestUtils.RestRequestConstants.FROM, defaultFrom)));
        // end_time wins over to, which wins over the current time read at the start of this step.
        newDateJSON.put("endTime",    request.optLong(RestUtils.RestRequestConstants.END_TIME,   request.optLong(RestUtils.RestRequestConstants.TO,   defaultTo)));

        searchReq.put("DATE",newDateJSON);

        return searchReq;
    }
}
