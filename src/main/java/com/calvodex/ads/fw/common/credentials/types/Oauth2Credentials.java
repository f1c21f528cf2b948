/*
 * Holds an OAuth 2 client's key and secret, the access and refresh tokens issued to it, the access
 * token's expiration time and a client details id. The access token serves as the authorization
 * token, and addFields writes whichever fields are set into the credential's JSON.
 */
package com.calvodex.ads.fw.common.credentials.types;

import com.calvodex.ads.fw.common.credentials.BaseCredential;

import org.json.JSONObject;

/**
 * An OAuth 2 client (client key and secret) with the tokens issued to it
 * (ADSOAuth2AuthCredentials).
 */
public class Oauth2Credentials extends BaseCredential {

    private static final long serialVersionUID = 1L;

    private String clientKey = null;
    private String secretKey = null;
    private String accessToken = null;
    private String refreshToken = null;
    /**
     * Kept as a nullable Long, so an unknown expiration stays null rather than 0.
     */
    private Long accessTokenExpirationTime = null;
    private Long oauthClientDetailsId = null;

    public String getClientKey() {
        return clientKey;
    }

    public void setClientKey(String clientKey) {
        this.clientKey = clientKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public Long getAccessTokenExpirationTime() {
        return accessTokenExpirationTime;
    }

    public void setAccessTokenExpirationTime(Long accessTokenExpirationTime) {
        this.accessTokenExpirationTime = accessTokenExpirationTime;
    }

    public Long getOauthClientDetailsId() {
        return oauthClientDetailsId;
    }

    public void setOauthClientDetailsId(Long oauthClientDetailsId) {
        this.oauthClientDetailsId = oauthClientDetailsId;
    }

    @Override
    public String getAuthorizationToken() {
        // Returns the stored access token as it is; nothing here checks its expiration time or
        // uses the refresh token.
        return accessToken;
    }

    @Override
    protected void addFields(JSONObject json) {
        // Each field goes under its column-style key, and a null field is left out, so a client
        // without tokens writes only its key and secret.
        putIfNotNull(json, "CLIENT_KEY", clientKey);
        putIfNotNull(json, "SECRET_KEY", secretKey);
        putIfNotNull(json, "ACCESS_TOKEN", accessToken);
        putIfNotNull(json, "REFRESH_TOKEN", refreshToken);
        putIfNotNull(json, "ACCESS_TOKEN_EXPIRATION_TIME", accessTokenExpirationTime);
        putIfNotNull(json, "OAUTH_CLIENT_DETAILS_ID", oauthClientDetailsId);
    }
}
