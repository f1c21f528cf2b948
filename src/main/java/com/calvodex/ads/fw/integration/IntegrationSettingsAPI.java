package com.calvodex.ads.fw.integration;

import java.util.Enumeration;
import java.util.Locale;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The integration settings requests. processProductSettingsParams reads the settings of the
 * product being integrated from the request; products add their own.
 */
public class IntegrationSettingsAPI implements IntegrationConstants {

    protected Logger logger = Logger.getLogger(IntegrationSettingsAPI.class.getName());

    static final String[] NUMBER_PARAMS = { "PRODUCT_ID", "PORT" };

    /**
     * The request parameters (one value each) with UPDATE_TYPE (save, update or remove, in lower
     * case), PRODUCT_ID and PORT as numbers and PROTOCOL in lower case. An unknown UPDATE_TYPE,
     * or an update or remove without PRODUCT_ID, is refused.
     */
    public JSONObject processProductSettingsParams(HttpServletRequest request) throws Exception {
        JSONObject settings = new JSONObject();
        Enumeration<String> names = request.getParameterNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            String value = request.getParameter(name);
            if (value != null) {
                settings.put(name, value.trim());
            }
        }
        String updateType = settings.optString(UPDATE_TYPE, "").toLowerCase(Locale.ENGLISH);
        if (!UPDATE_TYPE_SAVE.equals(updateType) && !UPDATE_TYPE_UPDATE.equals(updateType) && !UPDATE_TYPE_REMOVE.equals(updateType)) {
            throw new IllegalArgumentException(new JSONObject().put("STATUS_MESSAGE", "ads.admin.integration_settings.message.invalid_product_details").toString());
        }
        settings.put(UPDATE_TYPE, updateType);
        for (String name : NUMBER_PARAMS) {
            if (settings.has(name)) {
                String value = settings.getString(name);
                if (value.isEmpty()) {
                    settings.remove(name);
                } else {
                    settings.put(name, Long.parseLong(value));
                }
            }
        }
        if (!UPDATE_TYPE_SAVE.equals(updateType) && !settings.has("PRODUCT_ID")) {
            throw new IllegalArgumentException(new JSONObject().put("STATUS_MESSAGE", "ads.admin.integration_settings.message.invalid_product_details").toString());
        }
        if (settings.has("PROTOCOL")) {
            settings.put("PROTOCOL", settings.getString("PROTOCOL").toLowerCase(Locale.ENGLISH));
        }
        return settings;
    }
}
