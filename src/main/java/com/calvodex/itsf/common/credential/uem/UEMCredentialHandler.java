/*
 * Validates an on-premise UEM server API key by calling that server's user-permission API and
 * checking that the key's user holds the required patch and vulnerability permissions.
 * verifyCredentials builds the URL from the access parameters, sends the key as the Authorization
 * header, and turns every outcome into either a return of 0 or a thrown BaseStatusCode.
 * getCustomCredentialJson builds the credential JSON under this handler's TYPE, and getInstance
 * hands out one shared handler.
 */
package com.calvodex.itsf.common.credential.uem;

import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.handler.BaseCredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.CredentialType;
import com.calvodex.ads.fw.common.credentials.handler.types.KeyBasedCredentialHandler;
import com.calvodex.ads.fw.common.credentials.types.KeyBasedCredentials;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.util.ITSFConnectionUtil;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks if given API key is valid or not
 */
public class UEMCredentialHandler extends KeyBasedCredentialHandler {
    private static final Logger LOGGER = Logger.getLogger(UEMCredentialHandler.class.getName());

    /**
     * Credential type name written into the JSON built by getCustomCredentialJson.
     */
    public static final String TYPE = "UEM";

    protected UEMCredentialHandler(CredentialType type) {
        super(type);
    }

    private static UEMCredentialHandler instance = null;

    /**
     * Synchronized lazy creation of the shared instance; the type argument takes effect only on
     * the first call.
     */
    public static synchronized BaseCredentialHandler getInstance(CredentialType type) {
        if (instance == null) {
            instance = new UEMCredentialHandler(type);
        }
        return instance;
    }

    /**
     * Checks if given api key has UEM access or not
     *
     * @param credentials   credentials of a client
     * @param accessParams parameters required to access server (host info)
     * @return 0 if validation is successful
     */
    @Override
    public Integer verifyCredentials(BaseCredential credentials, JSONObject accessParams) throws Exception {
        try {
            CloseableHttpClient client = ITSFConnectionUtil.getHttpClientWithProxy();
            // creating request
            HttpGet request = new HttpGet(new URI(getUserPermissionURL(accessParams)));
            request.setHeader("Content-Type", "application/json");
            request.setHeader("Accept", "*/*");
            // The key goes out as the raw Authorization value with no scheme prefix; a credential
            // that is not KeyBasedCredentials fails the cast and ends as status 65535.
            request.setHeader("Authorization", ((KeyBasedCredentials) credentials).getAuthToken());

            CloseableHttpResponse response = client.execute(request);
            if (response == null) {
                LOGGER.log(Level.WARNING, "UEM Validation failed due to unreachable host");
                throw BaseStatusCode.getBaseStatusCode(60004, "logcollection.http.unreachable_server");
            }

            // checking response
            switch (response.getStatusLine().getStatusCode()) {
                // Only this branch parses the body; the other statuses map straight to codes: 404
                // to 2000003, 401 to 2000002, 400 to 2000004, and anything else to 65535.
                case 200:
                    JSONObject responseObject = new JSONObject(EntityUtils.toString(response.getEntity()));

                    // Error fields in a 200 body throw before the permissions are looked at.
                    UEMCredentialHelper.manageErrorResponses(responseObject);

                    // Missing permissions throw status 1030016 rather than returning a non-zero
                    // value, so 0 is the only value this method returns.
                    if (UEMCredentialHelper.hasRequiredPermission(responseObject)) {
                        return 0;
                    } else {
                        LOGGER.log(Level.WARNING, "UEM Validation failed due to insufficient permission");
                        throw BaseStatusCode.getBaseStatusCode(1030016, "logcollection.http.unauthorized");
                    }

                case 404:
                    LOGGER.log(Level.WARNING, "UEM Validation failed due to invalid endpoint");
                    throw BaseStatusCode.getBaseStatusCode(2000003, "logcollection.http.api_not_supported");

                case 401:
                    LOGGER.log(Level.WARNING, "UEM Validation failed due to invalid access token");
                    throw BaseStatusCode.getBaseStatusCode(2000002, "logcollection.http.expired_token");

                case 400:
                    LOGGER.log(Level.WARNING, "UEM Validation failed due to bad request");
                    throw BaseStatusCode.getBaseStatusCode(2000004);

                default:
                    LOGGER.log(Level.SEVERE, "UEM Validation failed");
                    throw BaseStatusCode.getBaseStatusCode(65535, "logcollection.http.unknown_error");

            }

        } catch (BaseStatusCode statusCode) {
            // Caught first so that status codes thrown in the try, including the mapped HTTP
            // statuses, are not rewrapped as 65535 by the last clause.
            throw statusCode;
        } catch (SSLHandshakeException e) {
            LOGGER.log(Level.WARNING, "UEM Validation failed due to SSL Exception : ", e);
            throw BaseStatusCode.getBaseStatusCode(2000001);
        } catch (UnknownHostException | ConnectException e) {
            LOGGER.log(Level.WARNING, "UEM Validation failed due to unreachable host", e);
            throw BaseStatusCode.getBaseStatusCode(60004, "logcollection.http.unreachable_server");
        } catch (SocketTimeoutException e) {
            LOGGER.log(Level.WARNING, "UEM Validation failed due to timeout : ", e);
            throw BaseStatusCode.getBaseStatusCode(9733, "logcollection.http.socket_timeout");
        } catch (Exception e) {
            // Catches everything not listed above, including other IOExceptions, JSON parse errors
            // and a failed cast, as status 65535.
            LOGGER.log(Level.SEVERE, "UEM Validation failed : ", e);
            throw BaseStatusCode.getBaseStatusCode(65535, "logcollection.http.unknown_error");
        }
    }

    private String getUserPermissionURL(JSONObject accessParams) throws BaseStatusCode {
        try {
            return accessParams.get("PROTOCOL") + "://"
                    + accessParams.getJSONObject("REMOTE_DEVICE").optString("DEVICE_NAME") + ":"
                    + accessParams.get("PORT") + "/api/1.4/userManagement/users/getUserPermissions";
        } catch (JSONException e) {
            LOGGER.log(Level.WARNING, "UEM Validation failed due to invalid parameters", e);
            throw BaseStatusCode.getBaseStatusCode(7427, "logcollection.http.invalid_parameters");
        }
    }

    /**
     * Static, unlike the cloud handler's version, and always uses TYPE, giving {TYPE: UEM,
     * CREDENTIAL_JSON: {AUTH_TOKEN: token}}.
     */
    public static JSONObject getCustomCredentialJson(String authToken) throws JSONException {
        JSONObject credMgtJson = new JSONObject();

        credMgtJson.put("TYPE", TYPE);

        JSONObject credentialsJson = new JSONObject();
        credentialsJson.put("AUTH_TOKEN", authToken);

        credMgtJson.put("CREDENTIAL_JSON", credentialsJson);
        return credMgtJson;
    }
}
