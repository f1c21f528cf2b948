/*
 * Declares the operations for VirusTotal server setup: storing, updating and reading the auth
 * token and account details, turning the server on or off, and reporting whether it is enabled and
 * has a token, each signalling failure through BaseStatusCode.
 */
package com.calvodex.itsf.common.threat.analytics.virustotal.configuration;

import com.calvodex.ads.fw.common.response.BaseStatusCode;

import org.json.JSONObject;

public interface VirusTotalConfigHandlerInterface {

    JSONObject configureServer(String authToken) throws BaseStatusCode;

    void toggleServer(boolean operation) throws BaseStatusCode;

    String getAuthToken() throws BaseStatusCode;

    void updateAuthToken(String authToken, JSONObject accountDetails) throws BaseStatusCode;

    void addAccountDetails(JSONObject accountDetails, String authToken) throws BaseStatusCode;

    boolean isServerEnabled() throws BaseStatusCode;

    JSONObject getConfigurationDetails(JSONObject responseJSON) throws BaseStatusCode;

    boolean isAuthTokenAvailable() throws BaseStatusCode;

}
