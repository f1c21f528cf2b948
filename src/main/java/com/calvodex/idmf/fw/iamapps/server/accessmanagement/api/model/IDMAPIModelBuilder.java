/*
 * Bundles the four collaborators used to make an API call (auth builder, OAuth token manager, URL
 * builder and API builder) into one mutable holder, filled through the constructor or the setters
 * and read back through the getters. It does no work of its own, and each field stays null until
 * set, so callers must set every collaborator they later read.
 */
package com.calvodex.idmf.fw.iamapps.server.accessmanagement.api.model;

import com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.auth.IDMAMAuthBuilder;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.api.IDMAPIBuilder;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.api.url.IDMAPIURLBuilder;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.auth.oauth.IDMOAuthTokenManager;

public class IDMAPIModelBuilder {

    private IDMAMAuthBuilder authBuilder = null;
    private IDMOAuthTokenManager tokenManager = null;
    private IDMAPIURLBuilder urlBuilder = null;
    private IDMAPIBuilder apiBuilder = null;

    /**
     * Leaves every field null; the setters must fill whichever collaborators a caller later reads.
     */
    public IDMAPIModelBuilder() {
    }

    /**
     * Stores the references as given, with no null checks, so a null argument comes back as null
     * from the matching getter.
     */
    public IDMAPIModelBuilder(IDMAMAuthBuilder authBuilder, IDMOAuthTokenManager tokenManager,IDMAPIURLBuilder urlBuilder, IDMAPIBuilder apiBuilder) {
        this.authBuilder = authBuilder;
        this.tokenManager= tokenManager;
        this.urlBuilder = urlBuilder;
        this.apiBuilder = apiBuilder;
    }

    public void setAuthBuilder(IDMAMAuthBuilder authBuilder) {
        this.authBuilder = authBuilder;
    }

    public void setTokenManager(IDMOAuthTokenManager tokenManager) {
        this.tokenManager = tokenManager;
    }

    public void setURLBuilder(IDMAPIURLBuilder urlBuilder) {
        this.urlBuilder = urlBuilder;
    }

    public void setApiBuilder(IDMAPIBuilder apiBuilder) {
        this.apiBuilder = apiBuilder;
    }

    public IDMAMAuthBuilder getAuthBuilder() {
        return authBuilder;
    }

    public IDMOAuthTokenManager getTokenManager() {
        return tokenManager;
    }

    public IDMAPIURLBuilder getURLBuilder() {
        return urlBuilder;
    }

    public IDMAPIBuilder getApiBuilder() {
        return apiBuilder;
    }
}
