package com.calvodex.ads.fw.onpremise.resetpassword;

import org.json.JSONObject;

/**
 * A product's follow-up after a technician changed the password.
 */
public interface PasswordResetAdapter {

    void postChangePassword(JSONObject userObject) throws Exception;
}
