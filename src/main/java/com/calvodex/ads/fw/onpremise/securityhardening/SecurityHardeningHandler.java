package com.calvodex.ads.fw.onpremise.securityhardening;

import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Options of the security hardening feature, kept as the JSON product param
 * SECURITY_HARDENING_PARAMS; the licence banner is on unless turned off there.
 */
public class SecurityHardeningHandler {

    private static final Logger LOGGER = Logger.getLogger(SecurityHardeningHandler.class.getName());

    public static JSONObject getSecurityHardeningParams() {
        JSONObject params = new JSONObject().put("IS_LICENSE_BANNER_ENABLED", true);
        try {
            String stored = CommonUtil.getProductParamValue("SECURITY_HARDENING_PARAMS");
            if (stored != null && !stored.trim().isEmpty()) {
                JSONObject storedParams = new JSONObject(stored);
                for (String key : storedParams.keySet()) {
                    params.put(key, storedParams.get(key));
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Unable to read the security hardening params", e);
        }
        return params;
    }
}
