package com.calvodex.rmp.admin.authentication;

import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;

import org.json.JSONObject;

/**
 * The framework's two-factor settings, as the backup module's pages ask for them.
 */
public class RMPTwoFactorHandler {

    public static boolean isTwoFactorAuthEnabled() {
        return ADSTwoFactorHandler.isTwoFactorAuthEnabled();
    }

    public static JSONObject getTwoFactorAuthUserDetails(String loginName, String domainName) throws Exception {
        return ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName);
    }
}
