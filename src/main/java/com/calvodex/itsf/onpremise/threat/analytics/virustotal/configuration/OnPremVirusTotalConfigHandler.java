/*
 * Manages the VirusTotal integration: checks and stores its API token, adds or updates the
 * account, toggles the server and serves its configuration data. Token availability, the
 * credential id and the enabled flag are static caches shared by every instance, where null means
 * "not loaded yet". Adding or updating the token clears both token caches, so the next read
 * fetches them again from stored configuration. Each change that succeeds is followed by an audit
 * entry.
 */
package com.calvodex.itsf.onpremise.threat.analytics.virustotal.configuration;

import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.credentials.types.KeyBasedCredentials;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.threat.analytics.ITSThreatConstants;
import com.calvodex.itsf.common.threat.analytics.ThreatIntegrationConfigHandler;
import com.calvodex.itsf.common.threat.analytics.virustotal.api.VirusTotalProviderAPI;
import com.calvodex.itsf.common.threat.analytics.virustotal.configuration.VirusTotalConfigHandlerInterface;
import com.calvodex.itsf.common.threat.analytics.virustotal.configuration.VirusTotalConfigurationDataProvider;
import com.calvodex.itsf.common.threat.analytics.virustotal.util.VirusTotalConfigUtil;
import com.calvodex.itsf.common.threat.factory.ThreatFactory;

import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class OnPremVirusTotalConfigHandler implements VirusTotalConfigHandlerInterface {

    private static final Logger LOGGER = Logger.getLogger(OnPremVirusTotalConfigHandler.class.getName());
    /**
     * Null until first computed by isAuthTokenAvailable; reset by clearIsAuthTokenAvailable.
     */
    private static AtomicBoolean isAuthTokenAvailable = null;
    private static Long authCredID;
    private static AtomicBoolean isServerEnabled = null;

    @Override
    public JSONObject configureServer(String accessToken) throws BaseStatusCode {
        // The pattern is applied with find, so it only has to match some part of the token unless
        // the pattern itself is anchored.
        if (ITSThreatConstants.ALPHA_NUMERIC_STRING.matcher(accessToken).find()) {
            // The connection is tested before anything is stored, so a token the test call rejects
            // by throwing is never saved.
            JSONObject responseObject = VirusTotalProviderAPI.testConnection(accessToken);
            if (isAuthTokenAvailable()) {
                // Ready to make changes for update account.
                updateAuthToken(accessToken, responseObject);
                ThreatFactory.getThreatAuditImpl().addAuditEntry("ADVANCED_THREAT_ANALYTICS",
                        ITSThreatConstants.AuditActions.UPDATED.name(), ITSThreatConstants.ThreatTPIVendors.VIRUSTOTAL.getVendorName());
            } else {
                // Ready to add account.
                addAccountDetails(responseObject, accessToken);
                ThreatFactory.getThreatAuditImpl().addAuditEntry("ADVANCED_THREAT_ANALYTICS",
                        ITSThreatConstants.AuditActions.CONFIGURED.name(), ITSThreatConstants.ThreatTPIVendors.VIRUSTOTAL.getVendorName());
            }
            return responseObject;
        } else {
            LOGGER.log(Level.INFO, "Provided VirusTotal API key is not alphanumeric");
            throw BaseStatusCode.getBaseStatusCode(1112003);
        }
    }

    @Override
    public void toggleServer(boolean isEnabled) throws BaseStatusCode {
        try {
            VirusTotalConfigUtil.toggleServer(isEnabled);
            ThreatFactory.getThreatAuditImpl().addAuditEntry("ADVANCED_THREAT_ANALYTICS",
                                isEnabled ? ITSThreatConstants.AuditActions.ENABLED.name() : ITSThreatConstants.AuditActions.DISABLED.name(),
                                ITSThreatConstants.ThreatTPIVendors.VIRUSTOTAL.getVendorName());
            if (isServerEnabled == null) {
                isServerEnabled = new AtomicBoolean(isEnabled);
            } else {
                isServerEnabled.set(isEnabled);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while update server status ", e);
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
    }

    private void setAuthCredID(Long authCredID) {
        OnPremVirusTotalConfigHandler.authCredID = authCredID;
    }

    @Override
    public String getAuthToken() throws BaseStatusCode {
        String accessToken = null;
        try {
            if (getAuthCredID() != null) {
                KeyBasedCredentials authCred = (KeyBasedCredentials) CredentialHandler.getCredential(getAuthCredID());
                accessToken = authCred.getAuthToken();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching auth token ", e);
            throw BaseStatusCode.getBaseStatusCode(1112006);
        }
        return accessToken;
    }

    @Override
    public void updateAuthToken(String authToken, JSONObject accountDetails) throws BaseStatusCode {
        try {
            // Clearing also resets authCredID, so getAuthCredID on the next line reloads the id
            // from the integration configuration.
            clearIsAuthTokenAvailable(); // Clear the cached token state.
            ThreatIntegrationConfigHandler.updateAuthToken(authToken, getAuthCredID());  // Update the authtoken in DB.
            VirusTotalConfigUtil.updateAuthToken(accountDetails);
        } catch (Exception e) {
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
    }

    @Override
    public boolean isAuthTokenAvailable() throws BaseStatusCode {
        if (isAuthTokenAvailable == null) {
            isAuthTokenAvailable = new AtomicBoolean((getAuthToken() != null));
        }
        return isAuthTokenAvailable.get();
    }

    private void clearIsAuthTokenAvailable() {
        isAuthTokenAvailable = null;
        authCredID = null;
    }


    @Override
    public void addAccountDetails(JSONObject virusTotalResponse, String authToken) throws BaseStatusCode {
        clearIsAuthTokenAvailable();
        try {
            setAuthCredID(ThreatIntegrationConfigHandler.setAuthCredential(authToken));  // Set Auth token
            VirusTotalConfigUtil.addAccountDetails(virusTotalResponse);  // Set Server details
            ThreatIntegrationConfigHandler.setServerConfigured(ITSThreatConstants.ThreatTPIVendors.VIRUSTOTAL.getVendorId(), getAuthCredID().longValue()); // Set Server status
        } catch (Exception e) {
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
    }

    @Override
    public boolean isServerEnabled() throws BaseStatusCode {
        if (isServerEnabled == null) {
            try {
                isServerEnabled = new AtomicBoolean(VirusTotalConfigUtil.isServerEnabled());
            } catch (Exception e) {
                throw BaseStatusCode.getBaseStatusCode(7429);
            }
        }
        return isServerEnabled.get();
    }

    @Override
    public JSONObject getConfigurationDetails(JSONObject reqJsonObject) throws BaseStatusCode {
        if (isAuthTokenAvailable() && getAuthToken() != null) {
            String operation = reqJsonObject.optString("OPERATION", null);
            if (operation == null) {
                throw BaseStatusCode.getBaseStatusCode(7427);
            }

            switch (operation) {
                case "GET_CONFIGURATION_DATA":
                    // opt returns null when CLIENT_TIMEZONE is absent, so a null time zone is
                    // passed on; a value of any other type causes a ClassCastException here.
                    return VirusTotalConfigurationDataProvider.getConfigurationDetails((TimeZone) reqJsonObject.opt("CLIENT_TIMEZONE"));
                default:
                    throw BaseStatusCode.getBaseStatusCode(7427);
            }
        } else {
            throw BaseStatusCode.getBaseStatusCode(1112001);
        }
    }

    /**
     * Loaded lazily by the VirusTotal vendor id and kept until clearIsAuthTokenAvailable resets
     * it.
     */
    private Long getAuthCredID() throws Exception {
        if (authCredID == null) {
            setAuthCredID(ThreatIntegrationConfigHandler.getAuthCredID(ITSThreatConstants.ThreatTPIVendors.VIRUSTOTAL.getVendorId()));
        }
        return authCredID;
    }

}
