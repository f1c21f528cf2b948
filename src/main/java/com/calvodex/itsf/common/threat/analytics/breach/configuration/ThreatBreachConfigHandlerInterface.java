/*
 * Contract for setting up, changing, removing and reading dark-web monitoring for a vendor from
 * JSON requests, plus sending an email one-time code for a domain.
 */
package com.calvodex.itsf.common.threat.analytics.breach.configuration;

import org.json.JSONObject;

public interface ThreatBreachConfigHandlerInterface {

    JSONObject configureDarkWebMonitoring(JSONObject getRequestJSON, String vendorID) throws Exception;

    JSONObject updateDarkWebMonitoring(JSONObject getRequestJSON, String vendorID) throws Exception;

    JSONObject removeDarkWebMonitoring(JSONObject getRequestJSON, String vendorID) throws Exception;

    /**
     * Unlike the JSON overload, this domain-only removal declares no checked exception and reports
     * its outcome as a boolean.
     */
    boolean removeDarkWebMonitoring(String domain);

    JSONObject retrieveDarkWebMonitoring(JSONObject getRequestJSON, String vendorID) throws Exception;

    void sendEmailOTP(String email, String domain, String callerName) throws Exception;
}
