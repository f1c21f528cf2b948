/*
 * Requests a Salesforce OAuth access token with the username-password grant and stores the token
 * and instance URL in static fields, so every instance shares the latest values. authenticate
 * builds a host object from the caller's details with getHostInfo, then openConnection posts those
 * credentials to the token endpoint through RestAPI and checks the reply. Any failure records one
 * formatted error under eSTATUS in the instance's status object and is raised as a
 * SalesForceException carrying that text.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.salesforce;

import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.util.ADSErrorHandler;
import com.calvodex.idmf.fw.iamapps.server.interfaces.AuthenticationInterface;

import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;

import org.json.JSONException;
import org.json.JSONObject;

public class SalesforceAuthentication implements AuthenticationInterface {

    private final RestAPI apiHandler = new RestAPI();
    private static Logger logger = Logger.getLogger("IDMFLogger");
    public static String authMode = "OTPVerification";
    /**
     * Assigned only on the success path of openConnection, together with instanceURL.
     */
    public static String accessToken;
    public static String instanceURL;
    private JSONObject host = null;
    /**
     * Nothing in this class removes eSTATUS, and openConnection stores tokens only while that key
     * is absent, so an error recorded once stays in effect for later calls on the same instance.
     */
    private JSONObject status = new JSONObject();

    void openConnection(JSONObject host) throws Exception {
        try {
            this.host = host;
            String response = "";
            String clientId = (String) host.get("CLIENT_ID");
            String clientSecret = (String) host.get("CLIENT_SECRET");
            String email = (String) host.get("USER_NAME");
            // The security key, when given, is appended to the password so both are sent in the
            // single password parameter of the grant.
            String password = (String) host.get("PASSWORD")
                    + host.optString("SECURITY_KEY", null);
            String endPoint = "https://login.salesforce.com/services/oauth2/token";
            // This is a JVM-wide system property, so the allowed TLS versions apply to HTTPS
            // connections across the process, not only to this request.
            System.setProperty("https.protocols", "TLSv1,TLSv1.1,TLSv1.2");
            Properties sForceDetails = new Properties();
            sForceDetails.put("url", endPoint);
            sForceDetails.put("method", "post");
            sForceDetails.put("grant_type", "password");
            sForceDetails.put("client_id", clientId);
            sForceDetails.put("client_secret", clientSecret);
            sForceDetails.put("username", email);
            sForceDetails.put("password", password);
            sForceDetails.put("IS_EXTERNAL_API", true);
            try {
                apiHandler.execute(new StringBuilder(endPoint), sForceDetails);
                response = apiHandler.getResponseText();
                // The token response carries the access token, so it is not logged
                logger.log(Level.INFO, "Response received from Salesforce API");

            } catch (ServletException e) {
                // After a failed call the response stays empty, so the checks below also find no
                // access_token and record the same error.
                logger.log(Level.INFO, "Exception :: ", e);
                status.put("eSTATUS", ADSErrorHandler.getFormattedError("00029"));
            }
            // Matching is by substring: a body containing invalid or expired, such as an
            // invalid_grant reply, counts as a failure even before access_token is looked for.
            if (response.contains("invalid") || response.contains("expired")) {
                logger.log(Level.INFO, "Invalid grant (or) token");
                status.put("eSTATUS", ADSErrorHandler.getFormattedError("00029"));
            } else if (!response.contains("access_token")) {
                status.put("eSTATUS", ADSErrorHandler.getFormattedError("00029"));
            }
            // Only with no recorded error are the two values parsed and the method returns; every
            // other path reaches the throw at the end.
            if (!status.has("eSTATUS")) {
                accessToken = getTokenInfo(response, "access_token");
                instanceURL = getTokenInfo(response, "instance_url");
                return;
            }
        } catch (Exception e) {
            // Also catches failures while reading host fields: get throws JSONException for a
            // missing key such as CLIENT_ID, and the casts fail for non-string values.
            logger.log(Level.INFO, "Exception :: ", e);
            try {
                status.put("eSTATUS", ADSErrorHandler.getFormattedError("00029"));
            } catch (JSONException e1) {
                logger.log(Level.INFO, "Exception :: ", e1);
            }
        }
        throw new SalesForceException((String) status.get("eSTATUS"));
    }

    /**
     * USER_NAME and PASSWORD are always copied; then either every PARAMS entry is copied, where a
     * same-named entry replaces an earlier value, or SECURITY_KEY, CLIENT_ID and CLIENT_SECRET are
     * read from the top level.
     */
    private JSONObject getHostInfo(JSONObject details) throws Exception {
        host = new JSONObject();
        host.put("USER_NAME", (String) details.get("USER_NAME"));
        host.put("PASSWORD", (String) details.get("PASSWORD"));
        if (details.has("PARAMS")) {
            JSONObject parameter = details.getJSONObject("PARAMS");
            Iterator it = parameter.keys();
            while (it.hasNext()) {
                String pName = it.next().toString();
                host.put(pName, (String) parameter.get(pName));
            }
        } else {
            host.put("SECURITY_KEY", (String) details.get("SECURITY_KEY"));
            host.put("CLIENT_ID", (String) details.get("CLIENT_ID"));
            host.put("CLIENT_SECRET", (String) details.get("CLIENT_SECRET"));
        }
        return host;
    }

    /**
     * Returns true only when a token was obtained; otherwise it rethrows with the recorded eSTATUS
     * text.
     */
    @Override
    public boolean authenticate(JSONObject details) throws SalesForceException, JSONException {
        try {
            openConnection(getHostInfo(details));
            return true;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception :: ", e);
            throw new SalesForceException((String) status.get("eSTATUS"));
        }
    }

    /**
     * Parses the whole body as JSON, so a non-JSON body throws, and returns null when the field is
     * absent.
     */
    String getTokenInfo(String response, String info) throws JSONException {
        JSONObject httpResponse = new JSONObject(response);
        return httpResponse.optString(info, null);
    }
}
