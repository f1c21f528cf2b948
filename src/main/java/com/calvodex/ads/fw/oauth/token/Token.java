package com.calvodex.ads.fw.oauth.token;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * An OAuth access token with the refresh token it came with and the time (epoch millis) it
 * expires at.
 */
public class Token implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String accessToken;
    private final String refreshToken;
    private final Long expiryTime;

    public Token(String accessToken, String refreshToken, Long expiryTime) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiryTime = expiryTime;
    }

    /**
     * From a token response: access_token, refresh_token and expires_in, the lifetime in
     * milliseconds from now.
     */
    public Token(JSONObject tokenResponse) {
        this(tokenResponse.optString("access_token", null), tokenResponse.optString("refresh_token", null),
                System.currentTimeMillis() + tokenResponse.optLong("expires_in", 0L));
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public Long getExpiryTime() {
        return expiryTime;
    }

    /** Whether there is an access token and it has not expired yet. */
    public boolean isValid() {
        return accessToken != null && !accessToken.isEmpty() && expiryTime != null && System.currentTimeMillis() < expiryTime;
    }
}
