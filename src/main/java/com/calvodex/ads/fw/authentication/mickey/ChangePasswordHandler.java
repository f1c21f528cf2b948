package com.calvodex.ads.fw.authentication.mickey;

import com.adventnet.authentication.util.AuthUtil;

import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Changes the password of a product account after checking the old one.
 */
public class ChangePasswordHandler {

    private static final Logger LOGGER = Logger.getLogger(ChangePasswordHandler.class.getName());

    private ChangePasswordHandler() {
    }

    /**
     * LOGIN_NAME, SERVICE_NAME, DOMAIN_NAME, OLD_PASSWORD and NEW_PASSWORD; throws when the old
     * password does not match or the new one breaks the password policy.
     */
    public static void changePassword(JSONObject details) throws Exception {
        String loginName = details.getString("LOGIN_NAME");
        AuthUtil.changePassword(loginName, details.optString("SERVICE_NAME", null), details.getString("OLD_PASSWORD"), details.getString("NEW_PASSWORD"),
                details.getString("DOMAIN_NAME"));
        LOGGER.info("Password changed for " + loginName);
    }
}
