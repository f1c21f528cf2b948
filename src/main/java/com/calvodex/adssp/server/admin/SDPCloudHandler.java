/*
 * Connects this product to a cloud service desk over OAuth 2. It swaps an authorization code for
 * tokens, lists the account's portals, stores the chosen portal and the credential, files tickets,
 * and removes the integration. The credential is kept in the credential store under the name
 * "sdp-cloud" and is read back through getSDPCloudOAuthCredentials, which most other methods start
 * from. The data center and portal are kept as product parameters. Setup takes two calls in one
 * HTTP session: FETCH swaps the code and parks the tokens in the session, then SAVE persists them.
 */
package com.calvodex.adssp.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.CredentialType;
import com.calvodex.ads.fw.common.credentials.types.Oauth2Credentials;
import com.calvodex.ads.fw.common.ssl.ADSURLConnection;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.util.StringUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and no state besides the logger. All lasting state lives in the
 * credential store, the product parameters and the caller's HTTP session.
 */
public class SDPCloudHandler
{
    private static final Logger LOGGER = Logger.getLogger(SDPCloudHandler.class.getName());

    /**
     * Fills productDetails in place for the settings view. The object is marked integrated only
     * when both stored tokens are non-empty, and only then is the live portal list fetched, which
     * may renew the access token. Each failure type leaves the object in a different shape: an
     * ADSSPException leaves only eSTATUS, a network failure keeps the fields set so far and adds a
     * one-portal fallback, and any other error just adds eSTATUS.
     */
    public static void getSDPCloudConfig(JSONObject productDetails)
    {
        Long productId = null;
        productDetails.put("IS_INTEGRATED", false);
        try
        {
            LOGGER.log(Level.INFO, "SDPCloudHandler::getSDPCloudConfig:: Get SDP Cloud integration details.");
            productId = CommonUtil.getProductId("CalvoDex ServiceDesk Plus Cloud");
            JSONObject oAuthCredential = getSDPCloudOAuthCredentials();
            String dataCenter = CommonUtil.getProductParamValue(productId, "DATA_CENTER");
            // Both tokens are needed. For example, a stored access token with an empty refresh
            // token yields false, and so does the empty object returned when no credential exists.
            productDetails.put("IS_INTEGRATED", !StringUtil.isEmpty(oAuthCredential.optString("ACCESS_TOKEN")) && !StringUtil.isEmpty(oAuthCredential.optString("REFRESH_TOKEN")));
            productDetails.put("IS_PORTAL_FETCHED", false);
            productDetails.put("CLIENT_ID", oAuthCredential.optString("CLIENT_ID", ""));
            String accessURL = AccessURLHandler.computeAccessURL(AccessURLHandler.getAccessURLProperties());
            // Built the same way as the redirect_uri sent in the FETCH code exchange, so the value
            // shown to the admin matches what the token request sends.
            productDetails.put("REDIRECT_URL", accessURL + "/OAuthCallback");
            productDetails.put("ZOHO_ACCOUNTS_URL", new JSONObject(CommonUtil.getProductParamValue(CommonUtil.getProductId(), "ZOHOACCOUNTS_DOMAIN_API_URLS")));
            // "US" is only a default shown for a new setup. It is replaced by the stored data
            // center when the integration exists.
            productDetails.put("DATA_CENTER", "US");
            if (productDetails.getBoolean("IS_INTEGRATED"))
            {
                productDetails.put("DATA_CENTER", dataCenter);
                productDetails.put("SDP_CLOUD_PORTAL_NAME", CommonUtil.getProductParamValue(productId, "SDP_CLOUD_PORTAL_NAME"));
                // The real stored credential ids are passed here, so if the access token has
                // expired, the renewed token is written back to the credential store.
                productDetails.put("PORTAL_DETAILS", getSDPCloudPortals(oAuthCredential.optLong("AUTH_CREDENTIAL_ID"), oAuthCredential.optLong("OAUTH_CREDENTIAL_CLIENT_ID"), oAuthCredential.optString("ACCESS_TOKEN"), oAuthCredential.optString("REFRESH_TOKEN"), dataCenter, oAuthCredential.optLong("ACCESS_TOKEN_EXPIRATION_TIME"), oAuthCredential.optString("CLIENT_ID"), oAuthCredential.optString("CLIENT_SECRET")));
            }
            
        }
        catch (ADSSPException e)
        {
            LOGGER.log(Level.SEVERE, "SDPCloudHandler :: getSDPCloudConfig :: Get SDPCloud integration details failed.",e);
            // Removes every entry set above, so the caller sees only the error key. This is also
            // the path taken when the account has no portals, since getSDPCloudPortals throws an
            // ADSSPException then.
            productDetails.keySet().clear();
            productDetails.put("eSTATUS", e.getMessage());
        }
        catch (UnknownHostException e)
        {
            LOGGER.log(Level.SEVERE, "SDPCloudHandler :: getSDPCloudConfig :: Get SDPCloud integration details failed.",e);
            productDetails.put("eSTATUS","adssp.common.layout.demo_quote.network_error");
            if (productDetails.optBoolean("IS_INTEGRATED", false))
            {
                JSONObject portalObj = new JSONObject();
                portalObj.put("name",productDetails.optString("SDP_CLOUD_PORTAL_NAME", ""));
                portalObj.put("display_name",CommonUtil.getProductParamValue(productId, "SDP_CLOUD_PORTAL_DISPLAY_NAME"));
                productDetails.put("PORTAL_DETAILS", new JSONArray().put(portalObj));
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "SDPCloudHandler :: getSDPCloudConfig :: Get SDPCloud integration details failed. ",e);
            // Any other error keeps the fields already written and only adds the generic error
            // key.
            productDetails.put("eSTATUS","adssp.common.text.unexpected_error");
        }
    }

    /**
     * Branches on SDP_CLOUD_ACTION. FETCH swaps a one-time code for tokens and keeps them in the
     * session. SAVE persists those session tokens and the chosen portal. Any other value switches
     * the portal using the already stored credential. The returned object always carries the
     * chosen portal, DATA_CENTER and PORTALS. Every failure is rethrown as a plain Exception whose
     * message is a message key or remote text.
     */
    public static JSONObject saveSDPCloudConfig(JSONObject requestObj, HttpServletRequest request) throws Exception
    {
        JSONObject result = new JSONObject();
        DataOutputStream outputStream = null;
        BufferedReader responseData = null;
        try
        {
            String dataCenter = "";
            String accessToken = "";
            String refreshToken = "";
            String clientId = "";
            String clientSecret = "";
            Long accessTokenExpTime = 0L;
            JSONObject sdpCloudResponseObj = null;
            Long productId = CommonUtil.getProductId("CalvoDex ServiceDesk Plus Cloud");
            String sdpCloudAction = requestObj.optString("SDP_CLOUD_ACTION");
            JSONArray portals = new JSONArray();
            // getSession creates a session if none exists. FETCH and the later SAVE must run in
            // the same session, because the tokens are handed over through it.
            HttpSession session = request.getSession();
            if ("FETCH".equalsIgnoreCase(sdpCloudAction))
            {
                String authToken = CommonUtil.getProductParamValue(productId, "AUTH_TOKEN");
                dataCenter = CommonUtil.getProductParamValue(productId, "AUTH_DC");
                // The code and its data center are removed before they are checked, so each stored
                // code can be used at most once. A second FETCH without a fresh code fails with
                // the invalid authorization code key.
                CommonUtil.removeProductParams(productId, new String[] { "AUTH_DC", "AUTH_TOKEN" });
                if (StringUtil.isEmpty(authToken) || StringUtil.isEmpty(dataCenter))
                {
                    throw new Exception("adssp.admin.integration.sdp_cloud.invalid_authorization_code");
                }
                LOGGER.log(Level.INFO, "SDPCloudHandler :: saveSDPCloudConfig : Saving SDP Cloud integration config.");
                clientId = requestObj.optString("CLIENT_ID", "");
                clientSecret = requestObj.optString("CLIENT_SECRET", "");
                JSONObject accountDomainApis = new JSONObject(CommonUtil.getProductParamValue(CommonUtil.getProductId(), "ZOHOACCOUNTS_DOMAIN_API_URLS"));
                JSONObject accessURLProperties = AccessURLHandler.getAccessURLProperties();
                String redirectURl = AccessURLHandler.computeAccessURL(accessURLProperties) + "/OAuthCallback";
                LOGGER.log(Level.INFO, "SDPCloudHandler :: saveSDPCloudConfig :: RedirectURL :: " + redirectURl);
                // Form body for the OAuth 2 authorization_code grant. The redirect_uri must equal
                // the one the code was issued for, which is why it is built from the same access
                // URL and path used in getSDPCloudConfig.
                String sdpCloudData = "client_id=" + clientId + "&client_secret=" + clientSecret + "&grant_type=" + "authorization_code" + "&access_type=" + "offline" + "&redirect_uri=" + redirectURl + "&code=" + authToken;
                // The accounts server URL is looked up by data center key in the stored JSON map
                // of data centers to URLs, and the token endpoint path is appended to it.
                HttpURLConnection sdpCloudConnection = ADSURLConnection.openADSURLConnection(accountDomainApis.optString(dataCenter) + "/oauth/v2/token", 0, "POST");
                outputStream = new DataOutputStream(sdpCloudConnection.getOutputStream());
                outputStream.writeBytes(sdpCloudData);
                responseData = new BufferedReader(new InputStreamReader(sdpCloudConnection.getInputStream()));
                StringBuffer response = new StringBuffer();
                String inputLine;
                while ((inputLine = responseData.readLine()) != null)
                {
                    response.append(inputLine);
                }
                // Lines are joined without separators before parsing, which is harmless for a JSON
                // body.
                sdpCloudResponseObj = new JSONObject(response.toString());
                if(sdpCloudResponseObj.has("error"))
                {
                    // Maps the known OAuth error codes to message keys that the caller can show.
                    switch (sdpCloudResponseObj.getString("error"))
                    {
                        case "invalid_client":
                            throw new Exception("adssp.admin.integration.sdp_cloud.invalid_client");
                        case "invalid_client_secret":
                            throw new Exception("adssp.admin.integration.sdp_cloud.invalid_client_secret");
                        case "invalid_code":
                            throw new Exception("adssp.admin.integration.sdp_cloud.invalid_authorization_code");
                        case "invalid_redirect_uri":
                            throw new Exception("adssp.admin.integration.sdp_cloud.invalid_redirect_uri");
                    }
                }
                else {
                    LOGGER.log(Level.INFO, "SDPCloudHandler :: saveSDPCloudConfig :: SDP Could Integration success.");
                    // expires_in is in seconds and is turned into an absolute epoch time in
                    // milliseconds. For example, 3600 gives now + 3,600,000.
                    accessTokenExpTime = System.currentTimeMillis() + sdpCloudResponseObj.optLong("expires_in") * 1000L;
                    accessToken = sdpCloudResponseObj.optString("access_token");
                    refreshToken = sdpCloudResponseObj.optString("refresh_token");
                    // -1 is passed because no credential entry exists yet, so a renewal during
                    // this call is not written to the store.
                    portals = getSDPCloudPortals(-1L, 0L, accessToken, refreshToken, dataCenter, accessTokenExpTime, clientId, clientSecret);
                    // Replaces result with the chosen portal. An empty requested name falls back
                    // to the default portal or the first one.
                    result = getSelectedPortal(portals, requestObj.optString("SDP_CLOUD_PORTAL_NAME", ""), requestObj.optString("SDP_CLOUD_PORTAL_DISPLAY_NAME"));
                    // Tokens are kept in the session until the admin saves the selected portal
                    JSONObject sdpCloudDetailsObj = new JSONObject();
                    sdpCloudDetailsObj.put("CLIENT_ID", clientId);
                    sdpCloudDetailsObj.put("CLIENT_SECRET", clientSecret);
                    sdpCloudDetailsObj.put("DATA_CENTER", dataCenter);
                    sdpCloudDetailsObj.put("ACCESS_TOKEN", accessToken);
                    sdpCloudDetailsObj.put("REFRESH_TOKEN", refreshToken);
                    sdpCloudDetailsObj.put("ACCESS_TOKEN_EXPIRATION_TIME", accessTokenExpTime);
                    session.setAttribute("SDP_CLOUD_DETAILS", sdpCloudDetailsObj);
                    result.put("IS_PORTAL_FETCHED", true);
                }
            }
            else {
                if ("SAVE".equalsIgnoreCase(sdpCloudAction))
                {
                    // Reads the tokens that an earlier FETCH stored in this session. Removing them
                    // right away means a SAVE can use them only once.
                    JSONObject sdpCloudDetailsObj = (JSONObject)session.getAttribute("SDP_CLOUD_DETAILS");
                    session.removeAttribute("SDP_CLOUD_DETAILS");
                    clientId = sdpCloudDetailsObj.optString("CLIENT_ID");
                    clientSecret = sdpCloudDetailsObj.optString("CLIENT_SECRET");
                    dataCenter = sdpCloudDetailsObj.optString("DATA_CENTER");
                    accessToken = sdpCloudDetailsObj.optString("ACCESS_TOKEN");
                    refreshToken = sdpCloudDetailsObj.optString("REFRESH_TOKEN");
                    accessTokenExpTime = sdpCloudDetailsObj.optLong("ACCESS_TOKEN_EXPIRATION_TIME");

                    // Lists the portals again with the session tokens, so the requested portal is
                    // checked against the live list before anything is stored.
                    portals = getSDPCloudPortals(-1L, 0L, accessToken, refreshToken, dataCenter, accessTokenExpTime, clientId, clientSecret);
                    result = getSelectedPortal(portals, requestObj.optString("SDP_CLOUD_PORTAL_NAME", ""), requestObj.optString("SDP_CLOUD_PORTAL_DISPLAY_NAME"));
                    // Creates the "sdp-cloud" credential or updates the existing one. After this,
                    // getSDPCloudOAuthCredentials and isSDPCloudIntegrated see the integration.
                    updateSDPCloudConfig(clientId,clientSecret,accessToken,refreshToken,accessTokenExpTime);
                }
                else
                {
                    LOGGER.log(Level.INFO, "SDPCloudHandler :: saveSDPCloudConfig : Update SDP Cloud portal.");
                    // Changes the portal for an existing integration. Here the real credential ids
                    // are used, so a token renewal during the listing is persisted.
                    JSONObject oAuthCredential = getSDPCloudOAuthCredentials();
                    dataCenter = CommonUtil.getProductParamValue(productId, "DATA_CENTER");
                    portals = getSDPCloudPortals(oAuthCredential.optLong("AUTH_CREDENTIAL_ID"), oAuthCredential.optLong("OAUTH_CREDENTIAL_CLIENT_ID"), oAuthCredential.optString("ACCESS_TOKEN"), oAuthCredential.optString("REFRESH_TOKEN"), dataCenter, oAuthCredential.optLong("ACCESS_TOKEN_EXPIRATION_TIME"), oAuthCredential.optString("CLIENT_ID"), oAuthCredential.optString("CLIENT_SECRET"));
                    result = getSelectedPortal(portals, requestObj.optString("SDP_CLOUD_PORTAL_NAME", ""), requestObj.optString("SDP_CLOUD_PORTAL_DISPLAY_NAME"));
                }
                // Shared by SAVE and the portal update. FETCH never writes product parameters, so
                // an abandoned FETCH leaves the stored configuration unchanged.
                CommonUtil.setProductParamValue(productId.toString(), "DATA_CENTER", dataCenter);
                CommonUtil.setProductParamValue(productId.toString(), "SDP_CLOUD_PORTAL_NAME", result.optString("SDP_CLOUD_PORTAL_NAME"));
                CommonUtil.setProductParamValue(productId.toString(), "SDP_CLOUD_PORTAL_DISPLAY_NAME", result.optString("SDP_CLOUD_PORTAL_DISPLAY_NAME"));
                result.put("IS_INTEGRATED", true);
            }

            result.put("DATA_CENTER", dataCenter);
            result.put("PORTALS", portals);
        }
        catch (UnknownHostException e)
        {
            LOGGER.log(Level.SEVERE, "SDPCloudHandler :: saveSDPCloudConfig :: SDP Could Integration Failed :: ", e);
            // The network failure becomes the shared network error message key that the UI shows.
            throw new Exception("adssp.common.layout.demo_quote.network_error");
        }
        catch (ADSSPException e)
        {
            LOGGER.log(Level.SEVERE, "SDPCloudHandler :: saveSDPCloudSettings :: SDP Could Integration Failed.",e);
            throw new Exception(e.getMessage());
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "SDPCloudHandler :: saveSDPCloudSettings :: SDP Could Integration Failed.",e);
            throw new Exception(e.getMessage());
        }
        finally
        {
            // Closes whichever of the reader and the stream were opened. In the SAVE and update
            // paths both are still null.
            com.calvodex.adssp.server.util.CommonUtil.closeResources(responseData,outputStream);
        }
     return result;
    }

    /**
     * Creates or updates the single OAuth 2 credential. An id of 0, meaning none was found,
     * creates a new entry of type OAUTH2 named "sdp-cloud", which is exactly what
     * getSDPCloudOAuthCredentials searches for. Otherwise the existing entry and its client
     * details id are updated with every field. Any failure is logged and turned into an unchecked
     * exception carrying the generic error key.
     */
    public static void updateSDPCloudConfig(String clientId, String clientSecret, String accessToken,
            String refreshToken, Long accessTokenExpiry) {

        try {
            JSONObject sdpCloudCredential = SDPCloudHandler.getSDPCloudOAuthCredentials();
            Long authCredentialId = sdpCloudCredential.optLong("AUTH_CREDENTIAL_ID", 0L);
            CredentialType credentialType = new CredentialType("OAUTH2");
            Oauth2Credentials oauth2Credentials = new Oauth2Credentials();
            oauth2Credentials.setClientKey(clientId);
            oauth2Credentials.setSecretKey(clientSecret);
            oauth2Credentials.setAccessToken(accessToken);
            oauth2Credentials.setRefreshToken(refreshToken);
            oauth2Credentials.setAccessTokenExpirationTime(accessTokenExpiry);
            if (authCredentialId == 0L) {
                oauth2Credentials.setCredentialType(credentialType);
                oauth2Credentials.setAuthCredName("sdp-cloud");
                CredentialHandler.createNewCredentialEntry(oauth2Credentials,
                        DBUtil.getPersistence().constructDataObject(), true);
            } else {
                oauth2Credentials.setAuthCredentialId(authCredentialId);
                oauth2Credentials.setOauthClientDetailsId(sdpCloudCredential.optLong("OAUTH_CREDENTIAL_CLIENT_ID"));
                CredentialHandler.updateCredentialEntry(oauth2Credentials);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "SDPCloudHandler ::  Exception in updateSDPCloudConfig method :: " + e.getMessage(), e);
            throw new RuntimeException("adssp.common.text.unexpected_error");
        }
    }



    /**
     * Chooses a portal. It starts with the first portal, lets the portal flagged is_default
     * override it, and stops at the first portal whose name and display name both match the
     * request, ignoring case. The caller's own spelling is returned on a match. For example, with
     * [a, b(default), c] and a request for "C", c is returned; with a request for "x", b is
     * returned; with no default, a is returned. At least one portal is expected, because index 0
     * is read unconditionally.
     */
    public static JSONObject getSelectedPortal(JSONArray portals,String selectedPortal, String selectedPortalDN)
    {
        JSONObject result = new JSONObject();
        String portalName = portals.getJSONObject(0).getString("name");
        String portalDN = portals.getJSONObject(0).getString("display_name");

        for(int index = 0; portals.length() > index; index++)
        {
            if (portals.getJSONObject(index).getBoolean("is_default"))
            {
                portalName = portals.getJSONObject(index).getString("name");
                portalDN = portals.getJSONObject(index).getString("display_name");
            }
            if (selectedPortal.equalsIgnoreCase(portals.getJSONObject(index).getString("name")))
            {
                // The name alone is not enough: the display name must match too, otherwise the
                // default or first portal is kept.
                if (selectedPortalDN.equalsIgnoreCase(portals.getJSONObject(index).getString("display_name")))
                {
                    portalName = selectedPortal;
                    portalDN = selectedPortalDN;
                    break;
                }
            }
        }
        result.put("SDP_CLOUD_PORTAL_NAME",portalName);
        result.put("SDP_CLOUD_PORTAL_DISPLAY_NAME",portalDN);
        return result;
    }

    /**
     * Removes the integration. It prepares a revoke request for the stored refresh token, disables
     * a policy notification row, deletes the six integration product parameters, and deletes the
     * credential. The revoke response code is read only after all the local cleanup steps. A
     * network failure is logged and not rethrown.
     */
    public static void removeSDPCloudConfig() throws Exception
    {
        try {
            LOGGER.log(Level.INFO, "SDPCloudHandler::removeSDPCloudConfig: Remove SDP Cloud details");
            Long productId = CommonUtil.getProductId("CalvoDex ServiceDesk Plus Cloud");
            JSONObject oAuthCredential = getSDPCloudOAuthCredentials();
            JSONObject accountDomainApis = new JSONObject(CommonUtil.getProductParamValue(CommonUtil.getProductId(), "ZOHOACCOUNTS_DOMAIN_API_URLS"));
            // The accounts URL comes from the stored data center. The refresh token is passed as
            // the token query parameter of the revoke endpoint.
            String revokeTokenUrl = accountDomainApis.optString(CommonUtil.getProductParamValue(productId, "DATA_CENTER")) + "/oauth/v2/token" + "/revoke?token=" + oAuthCredential.optString("REFRESH_TOKEN");
            HttpURLConnection revokeConn = ADSURLConnection.openADSURLConnection(revokeTokenUrl, 0, "POST");
            UpdateQuery policyNotificationsUpdateQuery = new UpdateQueryImpl("PolicyNotifications");
            policyNotificationsUpdateQuery.setCriteria(new Criteria(Column.getColumn("PolicyNotifications", "NOTIFICATION_ID"), Long.valueOf(33L), 0));
            policyNotificationsUpdateQuery.setUpdateColumn("ENABLED", 0);
            DBUtil.getPersistence().update(policyNotificationsUpdateQuery);
            // Also clears any pending AUTH_TOKEN and AUTH_DC, so a FETCH started before removal
            // then fails its empty-code check.
            CommonUtil.removeProductParams(productId, new String[]{"DATA_CENTER", "SDP_CLOUD_PORTAL_NAME", "SDP_CLOUD_PORTAL_DISPLAY_NAME", "AUTH_TOKEN", "SDP_CLOUD_ERROR", "AUTH_DC"});
            Long authCredentialId = oAuthCredential.optLong("AUTH_CREDENTIAL_ID");
            // optLong yields 0 when no credential was found.
            CredentialHandler.deleteCredential(authCredentialId);
            // Reading the response code here is what makes the revoke request's outcome known. It
            // is only logged, so a failed revoke does not undo the removal.
            LOGGER.log(Level.INFO, "SDPCloudHandler :: removeSDPCloudConfig :: Revoke refresh token" + (revokeConn.getResponseCode() == 200?" success:: ":"failed:: ") + revokeConn.getResponseCode());
        }
        catch(UnknownHostException e)
        {
            LOGGER.log(Level.SEVERE, "SDPCloudHandler :: removeSDPCloudConfig :: internet connection failed but config removed from DB.");
        }
    }

    /**
     * Runs the OAuth 2 refresh_token grant against the given accounts server URL and returns the
     * new access token. The store is updated only when authCredentialId names a saved credential.
     * A network failure is rethrown with the network error message key, and other exceptions
     * propagate unchanged.
     */
    public static String renewAccessToken(String refreshToken,Long authCredentialId,Long oAuthCredentialId,String clientID, String clientSecret, String accountsDomain) throws Exception
    {
        String accessToken = "";
        DataOutputStream outputStream = null;
        try
        {
            LOGGER.log(Level.INFO, "SDPCloudHandler::renewAccessToken: Renew the Access token");
            String renewTokenData = "client_id=" + clientID + "&client_secret=" + clientSecret + "&grant_type=" + "refresh_token" + "&refresh_token=" + refreshToken;
            HttpURLConnection renewTokenConn = ADSURLConnection.openADSURLConnection(accountsDomain + "/oauth/v2/token", 0, "POST");
            outputStream = new DataOutputStream(renewTokenConn.getOutputStream());
            outputStream.writeBytes(renewTokenData);
            BufferedReader responseData = new BufferedReader(new InputStreamReader(renewTokenConn.getInputStream()));
            StringBuffer response = new StringBuffer();
            String inputLine;
            while ((inputLine = responseData.readLine()) != null)
            {
                response.append(inputLine);
            }
            // The reader is closed here because only the output stream is closed in the finally
            // block.
            responseData.close();
            JSONObject responseObj = new JSONObject(response.toString());

            if(responseObj.has("error"))
            {
                switch (responseObj.getString("error"))
                {
                    case "invalid_client":
                        throw new Exception("adssp.admin.integration.sdp_cloud.invalid_client");
                    case "invalid_client_secret":
                        throw new Exception("adssp.admin.integration.sdp_cloud.invalid_client_secret");
                    case "invalid_code":
                        throw new Exception("adssp.admin.integration.sdp_cloud.invalid_authorization_code");
                }

            }
            else {
                LOGGER.log(Level.INFO, "SDPCloudHandler.renewAccessToken:: Access Token Renewed");
                accessToken = responseObj.getString("access_token");
                // -1 marks tokens that are not stored yet
                if(authCredentialId != -1L)
                {
                    Oauth2Credentials oauth2Credentials = new Oauth2Credentials();
                    // The update sets every field, so the unchanged refresh token and the client
                    // pair are written again next to the new access token.
                    oauth2Credentials.setRefreshToken(refreshToken);
                    oauth2Credentials.setAccessToken(accessToken);
                    // The expiry is computed as in the code exchange. For example, an expires_in
                    // of 3600 gives now + 3,600,000 ms.
                    oauth2Credentials.setAccessTokenExpirationTime(System.currentTimeMillis() + responseObj.getLong("expires_in") *1000);
                    oauth2Credentials.setClientKey(clientID);
                    oauth2Credentials.setSecretKey(clientSecret);
                    oauth2Credentials.setOauthClientDetailsId(oAuthCredentialId);
                    oauth2Credentials.setAuthCredentialId(authCredentialId);
                    CredentialHandler.updateCredentialEntry(oauth2Credentials);
                }
            }
        }
        catch(UnknownHostException e)
        {
            // The exception is rebuilt so that its message is the message key the callers pass on
            // to the UI.
            throw new UnknownHostException("adssp.common.layout.demo_quote.network_error");
        }
        finally
        {
            com.calvodex.adssp.server.util.CommonUtil.closeResources(outputStream);
        }
        return accessToken;
    }

    /**
     * Returns an empty array without any network call when either token is empty. Otherwise it
     * renews an expired token and then lists the account's portals for the data center. Each
     * portal is reduced to name, display_name and is_default, the only fields getSelectedPortal
     * reads. An empty portal list raises an ADSSPException. Any non-success status raises an
     * Exception carrying the remote message.
     */
    public static JSONArray getSDPCloudPortals(Long authCredentialId,Long oAuthCredentialId, String accessToken, String refreshToken, String dataCenter, long accessTokenExpTime, String clientID, String clientSecret) throws Exception
    {
        LOGGER.log(Level.INFO, "SDPCloudDHandler::getSDPCloudPortals: Get SDP Portals.");
        JSONArray portals =  new JSONArray();
        if (!StringUtil.isEmpty(refreshToken) && !StringUtil.isEmpty(accessToken))
        {
            Long productId = CommonUtil.getProductId();
            // An expiry of 0 is treated as not expiring. For example, a value of 0 skips renewal,
            // while a value 1000 ms in the past triggers it.
            if ((accessTokenExpTime != 0L) && (System.currentTimeMillis() >= accessTokenExpTime))
            {
                LOGGER.log(Level.INFO, "ConnectionHandler.CallSDPCloudAPI :: ACCESS_TOKEN Expired");
                JSONObject accountDomainApis = new JSONObject(CommonUtil.getProductParamValue(productId, "ZOHOACCOUNTS_DOMAIN_API_URLS"));
                // The renewed token is used for this request only. It is persisted only if
                // authCredentialId is a stored id, not -1.
                accessToken = SDPCloudHandler.renewAccessToken(refreshToken,authCredentialId,oAuthCredentialId,clientID,clientSecret,accountDomainApis.optString(dataCenter));
            }
            JSONObject sdpCloudDomainApis = new JSONObject(CommonUtil.getProductParamValue(productId, "SDPONDEMAND_DOMAIN_API_URLS"));
            HttpURLConnection sdpCloudConn = ADSURLConnection.openADSURLConnection(sdpCloudDomainApis.optString(dataCenter) + "/api/v3/portals", 0, "GET");
            sdpCloudConn.setRequestProperty("Accept", "application/vnd.calvodex.sdp.v3+json");
            sdpCloudConn.setRequestProperty("Authorization", "Zoho-oauthtoken " + accessToken);
            int responseCode = sdpCloudConn.getResponseCode();
            // Both 200 and 201 count as success. Any other status is handled by reading the error
            // stream.
            if ((responseCode == 200) || (responseCode == 201)) {
                BufferedReader responseData = new BufferedReader(new InputStreamReader(sdpCloudConn.getInputStream()));
                StringBuffer response = new StringBuffer();
                String responseLine;
                while ((responseLine = responseData.readLine()) != null)
                {
                    response.append(responseLine);
                }
                responseData.close();
                JSONObject responseObj = new JSONObject(response.toString());
                if(responseObj.getJSONArray("portals").length() == 0)
                {
                    // Thrown as an ADSSPException so that getSDPCloudConfig's first handler
                    // catches it and clears the details object.
                    throw new ADSSPException("adssp.admin.integration.sdp_cloud.alert_no_portal");
                }
                for(int i=0; responseObj.getJSONArray("portals").length() > i; i++)
                {
                    JSONObject portal = responseObj.getJSONArray("portals").getJSONObject(i);
                    JSONObject filteredObject = new JSONObject();
                    filteredObject.put("display_name",portal.getString("display_name"));
                    filteredObject.put("is_default",portal.getBoolean("is_default"));
                    filteredObject.put("name",portal.getString("name"));
                    portals.put(filteredObject);
                }
            }
            else
            {
                BufferedReader errorReader = new BufferedReader(new InputStreamReader(sdpCloudConn.getErrorStream()));
                StringBuilder errorResponse = new StringBuilder();
                String errLine;
                while ((errLine = errorReader.readLine()) != null)
                {
                    errorResponse.append(errLine);
                }
                errorReader.close();
                JSONObject errorObj = new JSONObject(errorResponse.toString());
                // Used when the error body has no message in either of the two formats handled
                // below.
                String errorMsg = "adssp.common.text.unexpected_error";
                // Two error body formats are handled: a top-level MESSAGE with STATUS, or the v3
                // response_status.messages[0] with message and status_code.
                if (errorObj.has("MESSAGE"))
                {
                    errorMsg = errorObj.optString("MESSAGE");
                    LOGGER.log(Level.SEVERE, "SDPCloudHandler ::  getSDPCloudPortals :: getting SDPCloud portals failed :: status code :: " + errorObj.getString("STATUS") + " :: error message :: " + errorMsg);
                }
                else
                {
                    JSONObject msgObj = errorObj.optJSONObject("response_status").optJSONArray("messages").optJSONObject(0);
                    errorMsg = msgObj.optString("message", errorMsg);
                    LOGGER.log(Level.SEVERE, "SDPCloudHandler ::  getSDPCloudPortals :: getting SDPCloud portals failed :: status code :: " + msgObj.optString("status_code") + " :: error message :: " + errorMsg);
                }
                throw new Exception(errorMsg);
            }
        }
        return portals;
    }

    /**
     * Files a request in the saved portal. The portal name is put into the request API template in
     * place of <portal>, and the mail text is URL-encoded as the input_data form field, or sent as
     * an empty body when missing. Everything inside the try is logged and swallowed, so callers
     * never see a failure. The credential lookups before the try are outside that handler.
     */
    public static void createSDPCloudRequest(Properties prop)
    {
        LOGGER.log(Level.INFO, "SDPCloudHandler :: createSDPCloudRequest: Creating SDP Cloud Ticket.");
        Long sdpCloudProductId = CommonUtil.getProductId("CalvoDex ServiceDesk Plus Cloud");
        Long adsspProductId = CommonUtil.getProductId();
        JSONObject oAuthCredential = getSDPCloudOAuthCredentials();
        String accessToken = oAuthCredential.optString("ACCESS_TOKEN");
        String dataCenter = CommonUtil.getProductParamValue(sdpCloudProductId,"DATA_CENTER");
        JSONObject sdpCloudDomainApis = new JSONObject(CommonUtil.getProductParamValue(adsspProductId, "SDPONDEMAND_DOMAIN_API_URLS"));
        String sdpCreateReqURL = sdpCloudDomainApis.optString(dataCenter) + SDPCloudConstants.sdpCloudRequestAPI.replace("<portal>", CommonUtil.getProductParamValue(sdpCloudProductId, "SDP_CLOUD_PORTAL_NAME"));
        String sdpCloudData = StringUtil.isEmpty(prop.getProperty("mailText"))?"":"input_data=+"+ URLEncoder.encode(String.valueOf(prop.getProperty("mailText")));
        DataOutputStream outputStream = null;
        try
        {
            // Unlike getSDPCloudPortals, there is no special case for zero here. A missing expiry
            // reads as 0, so renewal is always attempted.
            if (System.currentTimeMillis() >= oAuthCredential.optLong("ACCESS_TOKEN_EXPIRATION_TIME"))
            {
                LOGGER.log(Level.INFO, "SDPCloudHandler :: createSDPCloudRequest :: ACCESS_TOKEN Expired");
                JSONObject accountDomainApis = new JSONObject(CommonUtil.getProductParamValue(adsspProductId, "ZOHOACCOUNTS_DOMAIN_API_URLS"));
                // The stored ids are passed, so the renewed token is saved for later calls.
                accessToken = SDPCloudHandler.renewAccessToken(oAuthCredential.optString("REFRESH_TOKEN"),oAuthCredential.optLong("AUTH_CREDENTIAL_ID"),oAuthCredential.optLong("OAUTH_CREDENTIAL_CLIENT_ID"),oAuthCredential.optString("CLIENT_ID"),oAuthCredential.optString("CLIENT_SECRET"),accountDomainApis.optString(dataCenter));

            }
            HttpURLConnection sdpCloudConn = ADSURLConnection.openADSURLConnection(sdpCreateReqURL, 0, "POST");
            sdpCloudConn.setRequestProperty("Accept", "application/vnd.calvodex.sdp.v3+json");
            sdpCloudConn.setRequestProperty("Authorization", "Zoho-oauthtoken " + accessToken);
            outputStream = new DataOutputStream(sdpCloudConn.getOutputStream());
            outputStream.writeBytes(sdpCloudData);
            // Reading the status code completes the request. Only 200 and 201 count as success.
            int responseCode = sdpCloudConn.getResponseCode();
            if ((responseCode == 200) || (responseCode == 201))
            {
                LOGGER.log(Level.INFO, "SDPCloudHandler:: createSDPCloudRequest :: Request Created Successfully:: " + responseCode);
            }
            else
            {
                BufferedReader errorReader = new BufferedReader(new InputStreamReader(sdpCloudConn.getErrorStream()));
                StringBuilder errorResponse = new StringBuilder();
                String errLine;
                while ((errLine = errorReader.readLine()) != null)
                {
                    errorResponse.append(errLine);
                }
                errorReader.close();
                JSONObject errorObj = new JSONObject(errorResponse.toString());
                // The v3 error format is required here. The strict getters throw if any part is
                // missing, and the catch below handles that too.
                JSONObject msgObj = errorObj.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
                String errorMsg = msgObj.has("message") ? msgObj.getString("message") : "SDPCloud Request not created";
                LOGGER.log(Level.INFO, "SDPCloudHandler ::  createSDPCloudRequest :: creating SDPCloud request failed :: status code :: " + msgObj.get("status_code"));
                LOGGER.log(Level.INFO, "SDPCloudHandler :: createSDPCloudRequest :: " + errorResponse);
                throw new Exception(errorMsg);
            }
        }
        catch (Exception e)
        {
            // Every failure in the try ends here, including the exception raised from the remote
            // message, and nothing reaches the caller.
            LOGGER.log(Level.SEVERE, "SDPCloudHandler ::  createSDPCloudRequest :: SDPCloud request creation failed.");
        }
        finally
        {
            com.calvodex.adssp.server.util.CommonUtil.closeResources(outputStream);
        }
    }

    /**
     * Finds the OAUTH2 credential type id, then the credential row with that type and the name
     * "sdp-cloud". It loads the full credential and copies its fields into a flat JSON object. If
     * no row exists or any step fails, it returns an empty object, so callers using optString or
     * optLong get "" and 0.
     */
    public static JSONObject getSDPCloudOAuthCredentials()
    {
        JSONObject oAuthDetails = new JSONObject();
        try
        {
            Long authTypeID = DBUtil.getRowData("ADSAuthCredentialTypes", new Criteria(Column.getColumn("ADSAuthCredentialTypes", "AUTH_TYPE_NAME"), "OAUTH2", 0)).optLong("AUTH_TYPE_ID");
            Criteria oAuthCriteria = new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_TYPE_ID"), authTypeID, 0);
            oAuthCriteria = oAuthCriteria.and(new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_NAME"), "sdp-cloud", 0));
            DataObject dObj = DBUtil.getPersistence().get("ADSAuthCredentials", oAuthCriteria);
            if (!dObj.isEmpty())
            {
                Long authCredentialId = (Long)dObj.getRow("ADSAuthCredentials").get("AUTH_CREDENTIAL_ID");
                Oauth2Credentials credential = (Oauth2Credentials)CredentialHandler.getCredential(authCredentialId);
                oAuthDetails.put("CLIENT_ID", credential.getClientKey());
                oAuthDetails.put("CLIENT_SECRET", credential.getSecretKey());
                oAuthDetails.put("ACCESS_TOKEN", credential.getAccessToken());
                oAuthDetails.put("REFRESH_TOKEN", credential.getRefreshToken());
                // Expiry is an epoch time in milliseconds. The expiry checks in getSDPCloudPortals
                // and createSDPCloudRequest compare it with System.currentTimeMillis.
                oAuthDetails.put("ACCESS_TOKEN_EXPIRATION_TIME", credential.getAccessTokenExpirationTime());
                oAuthDetails.put("AUTH_CREDENTIAL_ID", authCredentialId);
                oAuthDetails.put("OAUTH_CREDENTIAL_CLIENT_ID", credential.getOauthClientDetailsId());
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "SDPCloudHandler ::  getSDPCloudOAuthCredentials :: Getting OAuth credential failed.",e);
        }
        return oAuthDetails;
    }

    /**
     * Uses the same rule as getSDPCloudConfig: true only when both stored tokens are non-empty.
     * This makes no network call, so it does not check that the tokens still work.
     */
    public static boolean isSDPCloudIntegrated()
    {
        JSONObject oAuthCredential = getSDPCloudOAuthCredentials();
        return !oAuthCredential.optString("ACCESS_TOKEN", "").equalsIgnoreCase("") && !oAuthCredential.optString("REFRESH_TOKEN", "").equalsIgnoreCase("");
    }
}
