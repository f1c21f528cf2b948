/*
 * Holds the app and config ids needed to resolve OAuth credentials, together with the resolved
 * token manager and optional extra details, for request builders to read. Both ids must be set
 * before initOAuthCredentials runs. It looks the credentials up by those ids and stores the token
 * manager that getTokenManager returns.
 */
package com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.auth;

import com.calvodex.idmf.fw.iamapps.server.accessmanagement.auth.oauth.IDMAccessManagementOAuthHandler;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.auth.oauth.IDMOAuthTokenManager;

import java.io.Serializable;

import org.json.JSONObject;

public class IDMAMAuthBuilder implements Serializable {
    private Long appId = null;
    private Long appConfigId = null;
    private IDMOAuthTokenManager tokenManager = null;

    private String username = null;
    private String password = null;
    private String staticToken = null;

    /**
     * Free-form extra data. Nothing in this class reads it apart from its getter.
     */
    private JSONObject additionalDetails = null;

    public IDMAMAuthBuilder() {
    }

    public IDMAMAuthBuilder(Long appId, Long appConfigId) {
        this.appConfigId = appConfigId;
        this.appId = appId;
    }

    /**
     * Replaces any token manager set earlier. Until this method or setTokenManager is called,
     * getTokenManager returns null.
     */
    public void initOAuthCredentials() throws Exception {
        tokenManager = IDMAccessManagementOAuthHandler.getAuthenticationInfo(appId, appConfigId);
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }

    public void setAppConfigId(Long appConfigId) {
        this.appConfigId = appConfigId;
    }

    public void setTokenManager(IDMOAuthTokenManager tokenManager) {
        this.tokenManager = tokenManager;
    }

    public void setAdditionalDetails(JSONObject additionalDetails) {
        this.additionalDetails = additionalDetails;
    }

    public Long getAppId() {
        return appId;
    }

    public Long getAppConfigId() {
        return appConfigId;
    }

    public IDMOAuthTokenManager getTokenManager() {
        return tokenManager;
    }

    public JSONObject getAdditionalDetails() {
        return additionalDetails;
    }
}
