package com.calvodex.ads.fw.onpremise.securityhardening;

import org.json.JSONObject;

/**
 * Reports whether one security hardening setting (SETTING_NAME) is configured: the params come
 * back with IS_CONFIGURED.
 */
public interface SecurityHardeningInterface {

    JSONObject getSettings(JSONObject params);
}
