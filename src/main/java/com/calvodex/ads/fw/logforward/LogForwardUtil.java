package com.calvodex.ads.fw.logforward;

import com.calvodex.ads.fw.common.util.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Forwarding to a log server product: registers this application with the server's API and saves
 * the ELAForward profile that sends to the syslog port the server gives back.
 */
public class LogForwardUtil {

    private static final Logger LOGGER = Logger.getLogger(LogForwardUtil.class.getName());
    public static final String PROFILE_NAME = "ELAForward";

    private LogForwardUtil() {
    }

    /**
     * Calls the server's API (PROTOCOL://HOST:PORT CONTEXT/API_URL) with REQUEST_PARAMS, USERNAME
     * and PASSWORD as form fields; the server's JSON answer. Throws with the server's message
     * when it refuses.
     */
    public static JSONObject getLogForwardingDetails(JSONObject request) throws Exception {
        String protocol = request.optString("PROTOCOL", "http");
        String url = protocol + "://" + request.getString("HOST") + ":" + request.getString("PORT") + request.optString("CONTEXT", "") + "/"
                + request.getString("API_URL");
        List<String> form = new ArrayList<String>();
        JSONObject params = request.optJSONObject("REQUEST_PARAMS");
        if (params != null) {
            for (String key : params.keySet()) {
                form.add(key);
                form.add(String.valueOf(params.get(key)));
            }
        }
        form.add("USERNAME");
        form.add(request.optString("USERNAME"));
        form.add("PASSWORD");
        form.add(request.optString("PASSWORD"));
        HttpUtil.HttpResult result = HttpUtil.postHttpResponse(url, form.toArray(new String[0]));
        if (!result.isSuccess()) {
            throw new Exception(result.getContent() != null ? result.getContent() : "HostNotFoundException " + request.getString("HOST"));
        }
        JSONObject answer = result.getContentAsJSONObject();
        LOGGER.info("Log server " + request.getString("HOST") + " answered the forwarding request");
        return answer;
    }

    /**
     * Registers with the log server and saves (or updates) the ELAForward profile with its syslog
     * port (SYSLOG_PORT of the answer, 514 when absent) and the request's settings.
     */
    public static void addSyslogForwardConfigurations(JSONObject request) throws Exception {
        JSONObject answer = getLogForwardingDetails(request);
        JSONObject profile = new JSONObject();
        profile.put("FORWARDER_NAME", PROFILE_NAME);
        profile.put("FORWARDER_CLASS", request.getString("FORWARDER_CLASS"));
        profile.put("TYPE", "syslog");
        profile.put("IS_ENABLED", true);
        profile.put("HOST", request.getString("HOST"));
        profile.put("PORT", answer.optString("SYSLOG_PORT", "514"));
        JSONObject params = new JSONObject();
        for (String key : new String[]{"CATEGORIES", "TAGNAME", "PRODUCT_NAME", "severity", "SAVE_AS_FILE"}) {
            if (request.has(key)) {
                params.put(key, request.get(key));
            }
        }
        params.put("protocol", answer.optString("SYSLOG_PROTOCOL", "UDP"));
        profile.put("PARAMS", params);
        HashMap existing = LogForwardHandler.getInstance().getLogForwarderConfig(PROFILE_NAME);
        if (existing != null) {
            profile.put("CONFIG_ID", Long.parseLong((String) existing.get("CONFIG_ID")));
        }
        LogForwardHandler.getInstance().setLogForwarderProfile(profile);
    }
}
