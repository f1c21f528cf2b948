/*
 * Holds a user name and password and gives them as the Base64 of "user:password" in UTF-8, the
 * form HTTP basic authentication uses. addFields writes only the fields that are set into the
 * credential's JSON.
 */
package com.calvodex.ads.fw.common.credentials.types;

import com.calvodex.ads.fw.common.credentials.BaseCredential;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

/**
 * A user name and password sent as HTTP basic authentication.
 */
public class BasicCredentials extends BaseCredential {

    private static final long serialVersionUID = 1L;

    private String userName = null;
    private String password = null;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String getAuthorizationToken() {
        // A null part becomes empty, so user "admin" with no password encodes "admin:" and gives
        // "YWRtaW46".
        String token = (userName == null ? "" : userName) + ":" + (password == null ? "" : password);
        return Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected void addFields(JSONObject json) {
        putIfNotNull(json, "USERNAME", userName);
        putIfNotNull(json, "PASSWORD", password);
    }
}
