/*
 * Resets and changes Salesforce user passwords on top of the base password-sync class. A reset
 * first calls getUserDetails, which builds host credentials, obtains an OAuth token with
 * openConnection and runs a SOQL query on the mapped attribute, expecting exactly one User record.
 * resetPassword then posts the new password to that user's password resource and maps any
 * Salesforce errorCode to a message key. Outcomes collect in the instance's status object, errors
 * under eSTATUS and success under sSTATUS, and getStatus adds a DISPLAY_MESSAGE derived from
 * whichever is present.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.salesforce;

import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.util.ADSErrorHandler;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.IDMBasePasswordSyncAppImpl;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SalesforceHandler extends IDMBasePasswordSyncAppImpl {

    private static Logger logger = Logger.getLogger("IDMFLogger");
    private final RestAPI apiHandler = new RestAPI();
    private JSONObject host;
    private JSONObject status;
    /**
     * Written by this class's openConnection; these are separate from the static fields of
     * SalesforceAuthentication, so a token obtained through authenticate is not the one
     * resetPassword sends.
     */
    public static String accessToken;
    public static String instanceURL;
    SalesforceAuthentication sauth = new SalesforceAuthentication();

    public SalesforceHandler() {
        host = null;
        status = new JSONObject();
    }

    void openConnection(JSONObject host) throws Exception {
        try {
            this.host = host;
            String response = "";
            String clientId = (String) host.get("CLIENT_ID");
            String clientSecret = (String) host.get("CLIENT_SECRET");
            String email = (String) host.get("USER_NAME");
            String password = (String) host.get("PASSWORD") + host.optString("SECURITY_KEY", null);
            // JVM-wide setting, as in SalesforceAuthentication, affecting other HTTPS connections
            // in the process.
            System.setProperty("https.protocols", "TLSv1,TLSv1.1,TLSv1.2");
            String endPoint = "https://login.salesforce.com/services/oauth2/token";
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
                logger.log(Level.INFO, "Response received from Salesforce API url {0}", endPoint);
            } catch (ServletException e) {
                // The response stays empty here, and parsing an empty string as a JSONObject below
                // throws, which the outer catch turns into SalesForceException.
                logger.log(Level.INFO, "Exception :: ", e);
                status.put("eSTATUS", ADSErrorHandler.getFormattedError("00029"));
            }
            if (response.contains("invalid") || response.contains("expired")) {
                logger.log(Level.INFO, "Invalid grant (or) token");
                status.put("eSTATUS", ADSErrorHandler.getFormattedError("00029"));
            } else if (!response.contains("access_token")) {
                status.put("eSTATUS", ADSErrorHandler.getFormattedError("00029"));
            }
            accessToken = getTokenInfo(response, "access_token");
            instanceURL = getTokenInfo(response, "instance_url");
        } catch (Exception e) {
            // Every exception in this method, including a JSON parse of a non-JSON body, ends here
            // and is rethrown with the formatted error as its message.
            logger.log(Level.INFO, "Exception :: ", e);
            try {
                status.put("eSTATUS", ADSErrorHandler.getFormattedError("00029"));
            } catch (JSONException e1) {
                logger.log(Level.INFO, "Exception :: ", e1);
            }
            throw new SalesForceException((String) status.get("eSTATUS"));
        }
    }

    /**
     * Same field mapping as in SalesforceAuthentication: PARAMS entries when present, otherwise
     * the top-level key and client fields.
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
     * Delegates to the SalesforceAuthentication instance, so any error lands in that object's
     * status, not in the one getStatus returns.
     */
    @Override
    public boolean authenticate(JSONObject details) throws Exception {
        return this.sauth.authenticate(details);
    }

    private String getUserName(String userName, String domain) {
        if (!StrUtil.isValidEmailID(userName)) {
            userName = userName.trim() + '@' + domain.trim();
        }
        return userName.trim();
    }

    @Override
    public void resetPassword(JSONObject details) throws Exception {
        try {
            JSONObject userDetails = getUserDetails(details);
            // getUserDetails either returns the single matched record or throws, so userId
            // normally comes from that record's Id field.
            String userId = userDetails.length() > 0 ? userDetails.optString("Id", null) : "";
            String userNewPassword = details.optString("NEW_PASSWORD", null);
            JSONObject update = new JSONObject();
            update.put("NewPassword", userNewPassword);
            Properties sForceHeader = new Properties();
            // Uses the token that getUserDetails obtained through openConnection just above, so
            // the lookup has to run before this header is built.
            sForceHeader.put("Authorization", "OAuth " + accessToken);
            sForceHeader.put("Content-Type", "application/json");
            // The URL is instanceURL followed by the versioned User sobject path, the user's Id
            // and a final password segment.
            String endPoint = instanceURL + "/services/data/v25.0/sobjects/User/" + userId + "/password";

            Properties sForceDetails = new Properties();
            sForceDetails.put("url", endPoint);
            sForceDetails.put("method", "post");
            sForceDetails.put("header", sForceHeader);
            sForceDetails.put("rawPayLoad", update.toString());
            sForceDetails.put("IS_EXTERNAL_API", true);
            JSONArray response;
            try {
                apiHandler.execute(new StringBuilder(endPoint), sForceDetails);
                // Salesforce REST errors arrive as a JSON array of objects; when the call or the
                // array parse throws, an empty array is used, which the check below reads as
                // having no errorCode.
                response = new JSONArray(apiHandler.getResponseText());
                logger.log(Level.INFO, "Response from Salesforce API - {0} url {1}", new Object[]{response, endPoint});
            } catch (Exception e) {
                response = new JSONArray();
            }
            JSONObject result = new JSONObject();
            if (response.length() >= 1) {
                result = response.getJSONObject(0);
            }
            // Only the first error object is examined; UNKNOWN_EXCEPTION maps to the old-password
            // key only when its message contains repeated, and any unlisted code gets the
            // internal-error key.
            if (result.has("errorCode")) {
                String errorCode = result.optString("errorCode", null);
                if (errorCode.equals("NOT_FOUND")) {
                    status.put("eSTATUS", "idm.nonad.pwdsync.salesforce.user_not_found");
                } else if (errorCode.equals("INVALID_NEW_PASSWORD")) {
                    status.put("eSTATUS", "idm.nonad.pwdsync.salesforce.complexity_mismatch");
                } else if (errorCode.equals("INVALID_SESSION_ID")) {
                    status.put("eSTATUS", "idm.nonad.pwdsync.salesforce.change.inactive_account");
                } else if (errorCode.equals("UNKNOWN_EXCEPTION") && result.optString("message", null).contains("repeated")) {
                    status.put("eSTATUS", "idm.nonad.pwdsync.salesforce.invalid_old_password");
                } else {
                    status.put("eSTATUS", "idm.nonad.pwdsync.salesforce.reset.internal_error");
                }
            } else {
                status.put("sSTATUS", "idm.nonad.pwdsync.salesforce.password_reset_success");
            }
        } catch (Exception ce) {
            // Keeps an eSTATUS already set, such as user_not_found from getUserDetails, and
            // records the internal-error key only otherwise; the exception is logged and not
            // rethrown, so callers learn the result from getStatus.
            this.status.put("eSTATUS", status.optString("eSTATUS", "idm.nonad.pwdsync.salesforce.reset.internal_error"));
            logger.log(Level.INFO, "Exception :: ", ce);
        }
    }

    @Override
    public JSONObject getUserDetails(JSONObject details) throws Exception {
        try {
            openConnection(getHostInfo(details));
            // END_USER_NAME and MAPPED_APP_ATTRIBUTE are required; get throws for a missing key,
            // and the catch below leads to the final throw.
            String mappedUserValue = (String) details.get("END_USER_NAME");
            String appAttribName = (String) details.get("MAPPED_APP_ATTRIBUTE");
            // optBoolean gives false for a missing key, so by default the value is completed with
            // DOMAIN_NAME by getUserName.
            Boolean isAutoLinked = details.optBoolean("IS_AUTO_LINKING_ENABLED");
            if (!isAutoLinked) {
                mappedUserValue = this.getUserName(mappedUserValue, (String) details.get("DOMAIN_NAME"));
            }
            logger.log(Level.INFO, "Mapped Attribute name for the provider is::{0} ", appAttribName);
            Properties sForceHeader = new Properties();
            sForceHeader.put("Authorization", "OAuth " + accessToken);
            String url = instanceURL + "/services/data/v30.0/query";
            Properties sForceDetails = new Properties();
            sForceDetails.put("url", url);
            sForceDetails.put("method", "get");
            sForceDetails.put("header", sForceHeader);

            // Escape backslashes and quotes for the SOQL string literal
            mappedUserValue = mappedUserValue.replaceAll("\\\\", "\\\\\\\\");
            // For the SOQL literal, a'b becomes a\'b and a\b becomes a\\b; backslashes are doubled
            // first so the ones added before quotes are not doubled again.
            mappedUserValue = mappedUserValue.replaceAll("'", "\\\\'");

            // The attribute name goes into the query unquoted, so it has to be a User field name
            // the query API accepts.
            String query = "SELECT Name, Id, Username, Email, EmployeeNumber from User where "+appAttribName + "='" +mappedUserValue + "'";
            query = URLEncoder.encode(query, "UTF-8");
            sForceDetails.put("q", query);
            sForceDetails.put("IS_EXTERNAL_API", true);
            apiHandler.execute(new StringBuilder(url), sForceDetails, true);
            String response = apiHandler.getResponseText();
            logger.log(Level.INFO, "Response from Salesforce API - {0} url {1}", new Object[]{response, url});
            JSONObject temp = new JSONObject(response);
            // records holds the matching rows; optString turns the array into text and JSONArray
            // parses it again.
            JSONArray authResponse = new JSONArray(temp.optString("records", null));
            int responseData = authResponse.length();
            // Exactly one match returns that record; zero or several record a message key and fall
            // through to the throw at the end.
            if (responseData == 1) {
                JSONObject userDetails = authResponse.getJSONObject(0);
                logger.log(Level.INFO, "Getting user ID for {0} ID is {1}", new Object[]{mappedUserValue, userDetails.optString("Id", null)});
                return userDetails;
            } else if (responseData > 1) {
                this.status.put("eSTATUS", "idm.nonad.pwdsync.salesforce.multiple_accounts_matched");
            } else if (responseData == 0) {
                this.status.put("eSTATUS", "idm.nonad.pwdsync.salesforce.user_not_found");
            }
        } catch (Exception e) {
            // A recorded eSTATUS containing ERROR_KEY is replaced by the configuration_outdated
            // key.
            if (this.status.has("eSTATUS") && this.status.optString("eSTATUS", null).contains("ERROR_KEY")) {
                this.status.put("eSTATUS", "idm.nonad.pwdsync.salesforce.configuration_outdated");
            }
            logger.log(Level.INFO, "Exception :: ", e);
        }
        // Reached on every path except the single-match return; the internal-error key is used
        // when no eSTATUS was recorded.
        throw new SalesForceException(this.status.optString("eSTATUS", "idm.nonad.pwdsync.salesforce.reset.internal_error"));
    }

    /**
     * Change is handled as a reset: no old password is sent, only NEW_PASSWORD.
     */
    @Override
    public void changePassword(JSONObject details) throws Exception {
        resetPassword(details);
    }

    /**
     * Only applies proxy settings and keeps the details as host; no Salesforce request is made, so
     * true means only that setProxySettings did not throw.
     */
    @Override
    public boolean connectAccount(JSONObject details) throws Exception {
        try {
            setProxySettings();
            host = details;
            return true;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception :: ", e);
            status.put("eSTATUS", status.optString("eSTATUS", "idm.nonad.pwdsync.salesforce.invalid_credential"));
            // A failure whose message is INVALID_PROXY_SETTINGS replaces the credential key with
            // the proxy error key.
            if (e.getMessage().equalsIgnoreCase("INVALID_PROXY_SETTINGS")) {
                status.put("eSTATUS", "idm.iamapps.pwdsync.error.proxy_error_message");
            }
            throw new SalesForceException((String) status.get("eSTATUS"));
        }
    }

    /**
     * DISPLAY_MESSAGE is the chosen key with _message appended, so user_not_found gives
     * user_not_found_message; an error takes precedence over a success recorded earlier on the
     * same instance.
     */
    @Override
    public JSONObject getStatus() {
        try {
            if (status.has("eSTATUS")) {
                status.put("DISPLAY_MESSAGE", status.get("eSTATUS") + "_message");
            } else if (status.has("sSTATUS")) {
                status.put("DISPLAY_MESSAGE", status.get("sSTATUS") + "_message");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception :: ", e);
        }
        return status;
    }

    /**
     * Unlike the SalesforceAuthentication version, a missing field yields an empty string rather
     * than null.
     */
    String getTokenInfo(String response, String info) throws JSONException {
        JSONObject httpResponse = new JSONObject(response);
        return httpResponse.optString(info);
    }
}
