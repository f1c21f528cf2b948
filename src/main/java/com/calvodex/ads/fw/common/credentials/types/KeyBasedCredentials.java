/*
 * Holds one key or token, which serves as the authorization token unchanged and is the only field
 * written into the credential's JSON.
 */
package com.calvodex.ads.fw.common.credentials.types;

import com.calvodex.ads.fw.common.credentials.BaseCredential;

import org.json.JSONObject;

/**
 * A single API key or token (ADSKeyBasedAuthCredentials.AUTH_TOKEN).
 */
public class KeyBasedCredentials extends BaseCredential {

    private static final long serialVersionUID = 1L;

    private String authToken = null;

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    @Override
    public String getAuthorizationToken() {
        // Returned exactly as stored, with no encoding; null when no token has been set.
        return authToken;
    }

    @Override
    protected void addFields(JSONObject json) {
        putIfNotNull(json, "AUTH_TOKEN", authToken);
    }
}
