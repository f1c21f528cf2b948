/*
 * Serves the self-service requests for IAM applications mapped to a logged-in user: listing
 * licensed apps, linking accounts by OAuth, by password or by an emailed code, unlinking them, and
 * starting provisioning. Most request handlers first call doPreValidations; the OAuth callback and
 * the status poll do not. Identity comes from session attributes such as ADMP_SESSION_LOGIN_ID,
 * POLICY_ID, USER_DN and userGroups. The OAuth flow runs in order: linkAccountUsingOauth stores a
 * short-lived state and returns a login URL, linkAccountOAuthCallBack records a STATUS under that
 * state, and getOAuthAccountLinkStatus reads it and deletes it. The emailed-code flow needs
 * sendVerificationCode to store a code in the session before linkAccountUsingOTP checks it through
 * verifyCode.
 */
package com.calvodex.adssp.client.selfservice;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.mail.SendMailAPI;
import com.adventnet.sym.adsm.common.server.util.ServerUtil;
import com.adventnet.sym.adsm.common.webclient.LoginUtil;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.oauth.AuthRequestIBuilder;
import com.calvodex.ads.fw.oauth.OAuthState;
import com.calvodex.ads.fw.oauth.token.Token;
import com.calvodex.ads.fw.onpremise.util.ProxyUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.adssp.server.authentication.ADAuthHandler;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.policy.AdvancedPolicyHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseComponentUtil;
import com.calvodex.adssp.server.security.ClientEncryptionHandler;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.selfservice.provision.UserProvisioningHandler;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.iamapps.client.IDMAppsAPI;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMAppConfigurationHandler;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMAppHandler;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMAttributeHandler;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMEntityMappedAppsHandler;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.NonADHandler;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.office365.Office365Handler;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class IAMApplicationsServlet
{
    private static Logger logger = Logger.getLogger(IAMApplicationsServlet.class.getName());

    /**
     * Holds the single shared instance; it is volatile so that the double-checked locking in
     * getInstance hands other threads a fully built object.
     */
    private static volatile IAMApplicationsServlet instance = null;
    
    /**
     * Replaces the request path in linkAccountUsingOauth, which turns the OAuth redirect target
     * into the URL that linkAccountOAuthCallBack serves.
     */
    private static final String OAUTH_LINK_ACCOUNT_REDIRECT_API = "/LinkAccountCallback";
    
    /**
     * Must match part of the request URL seen by linkAccountUsingOauth; if it does not, the
     * replace leaves the URL unchanged and the redirect points back at the request endpoint.
     */
    private static final String OAUTH_LINK_ACCOUNT_REQUEST_API = "/ServletAPI/selfService/IAMApps/linkAccountUsingOauth";

    /**
     * Every request shares this handler through the singleton; it calls the Graph endpoint,
     * exchanges codes for tokens and builds credentials.
     */
    private Office365Handler office365Handler = new Office365Handler();
    
    public static IAMApplicationsServlet getInstance()
    {
        // The check without a lock lets later calls skip synchronization; the second check inside
        // the lock stops two threads that both saw null from each building an instance.
        if (instance == null)
        {
            synchronized (IAMApplicationsServlet.class)
            {
                if (instance == null)
                {
                    instance = new IAMApplicationsServlet();
                }
            }
        }
        return instance;
    }

    //Checking and validating the user permission to view IAM apps
    public boolean doPreValidations(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
            // Returns true only when the request may go on; every false path has already sent an
            // HTTP error, so callers just skip writing a body.
            HttpSession session=request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            // Without the SSO application license feature the caller gets 403, not 404.
            if(!LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_SSO_APPLICATION))
            {
                response.sendError(403);
            }
            else
            {
                Long policyId = (Long) session.getAttribute("POLICY_ID");
                // Resolves the permissions for the session policy; the POLICY_ID returned here
                // replaces the session value for the check below.
                JSONObject permit = PolicyHandler.getUserPermissionsfromPId(policyId, loginId); //No I18N
                if (permit != null)
                {
                    policyId = (Long) permit.get("POLICY_ID"); //No I18N
                    Boolean iamAccounts = (Boolean) permit.get("MAPPED_APP_ACCOUNTS"); //No I18N
                    if(iamAccounts && policyId != null)
                    {
                        String appId = request.getParameter("APP_ID");
                        String appConfigId = request.getParameter("APP_CONFIG_ID");
                        // Requests that name no app, such as the plain app list, pass on the
                        // permission check alone.
                        if(appId == null && appConfigId == null)
                        {
                            return true;
                        }
                        // The list is built for this user and license, so an app id outside it
                        // gets 404 as if it did not exist.
                        JSONArray mappedAppList = LicenseComponentUtil.getLicensedAppList(loginId, ADSSPUserHandler.getLogonUserDetails(loginId));
                        for(int i = 0; i < mappedAppList.length(); i++)
                        {
                            JSONObject mappedAppObj = mappedAppList.getJSONObject(i);
                            String app_id = mappedAppObj.optString("APP_ID", null);
                            String app_config_id = mappedAppObj.optString("APP_CONFIG_ID", null);
                            // An entry matches when its APP_CONFIG_ID equals the requested one;
                            // with the else-if below, a matching APP_ID is accepted but not
                            // required. Example: APP_CONFIG_ID 7 with any APP_ID passes if some
                            // licensed entry has APP_CONFIG_ID 7.
                            if(appId != null && app_id.equals(appId) && app_config_id.equals(appConfigId))
                            {
                                return true;
                            }
                            else if(app_config_id.equals(appConfigId))
                            {
                                return true;
                            }
                        }
                        response.sendError(404);
                        return false;
                    }
                    else
                    {
                        response.sendError(404);
                        return false;
                    }
                }
                // Reached when no permissions resolve for the policy; control falls through to
                // return false.
                response.sendError(404);
            }
        return false;
    }
    
    //Fetch the IAM apps mapped to the logged-in user and trigger SSO auto launch if enabled
    public void getIAMApps(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // When doPreValidations returns false it has already answered, so this method writes
        // nothing.
        if (doPreValidations(request, response))
        {
            JSONObject responseObj = new JSONObject();
            try
            {
                HttpSession session = request.getSession();
                Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");

                // Permissions are resolved from the user DN and groups cached in the session,
                // which yields the policy that holds the auto-launch setting.
                JSONObject permit = LoginUtil.getUserPermissions(loginId,
                                (String) session.getAttribute("USER_DN"),
                                (ArrayList<String>) session.getAttribute("userGroups")); //No I18N
                Long policyId = (Long) permit.get("POLICY_ID");

                JSONArray mappedAppList = LicenseComponentUtil.getLicensedAppList(loginId, ADSSPUserHandler.getLogonUserDetails(loginId));
                
                // Session flags that are absent count as false: auto launch has not run yet and is
                // not on hold.
                boolean ssoAutoLaunchCompleted = session.getAttribute("SSO_APP_AUTO_LAUNCH_STATUS")!=null ? (Boolean) session.getAttribute("SSO_APP_AUTO_LAUNCH_STATUS") : false;
                boolean ssoAutoLaunchPaused = session.getAttribute("HOLD_SSO_AUTO_LAUNCH")!=null ? (Boolean)session.getAttribute("HOLD_SSO_AUTO_LAUNCH") : false;

                // A hold is lifted once the session's enrollment token reports the user as
                // enrolled, so auto launch can still run in this same request.
                if(ssoAutoLaunchPaused) {
                	EnrollmentToken enrollmentToken = (EnrollmentToken)session.getAttribute("ENROLLMENT_TOKEN");
                	if(enrollmentToken != null && enrollmentToken.isEnrolled()) {
                		session.removeAttribute("HOLD_SSO_AUTO_LAUNCH");
                		ssoAutoLaunchPaused = false;
                	}
                }
                
                // Once provisioning has run, the completion flag is set and later calls in the
                // session skip this block; while the policy keeps auto launch off, the block is
                // checked again on each call.
                if(!ssoAutoLaunchCompleted && !ssoAutoLaunchPaused){
                	String isAutoLaunchEnabled = AdvancedPolicyHandler.getRequiredPCValue(policyId, "ENABLE_SSO_AUTO_LAUNCH", "SSPPolicyGeneral");  // NO I18N
                	// The policy value "1" means enabled, and the resulting flag is also returned
                	// to the client.
                	responseObj.put("IS_AUTO_LAUNCH_ENABLED", isAutoLaunchEnabled.equals("1"));
            		if(responseObj.optBoolean("IS_AUTO_LAUNCH_ENABLED")) {
            			UserProvisioningHandler.handleBulkUserProvisioning(request, mappedAppList, loginId, policyId);
            			session.setAttribute("SSO_APP_AUTO_LAUNCH_STATUS", true);
            			session.removeAttribute("HOLD_SSO_AUTO_LAUNCH");
            		}
                }
                // Added last, so an exception earlier in the block leaves the list out of the
                // response.
                responseObj.put("MAPPED_APP_LIST", mappedAppList);
            }
            catch(Exception e)
            {
                // The error is logged and not rethrown; the client still gets a JSON body with
                // whatever keys were set before the failure.
                logger.log(Level.SEVERE, "Error occured while fetching IAM App Details :: " + e.getMessage()); //No I18N
            }
            CommonUtil.setResponseJSON(response, responseObj.toString());

        }
    }

    
    /**
     * Returns the userPrincipalName of the account that owns the token, or an empty string when
     * the reply lacks it; failures are logged and rethrown, so the callback marks the link as
     * failed.
     */
    private String getUserDetails(String accessToken) throws Exception
    {
        String apiUrl = "https://graph.microsoft.com/v1.0/me";
        try
        {
            // Queries the Graph "me" resource with the access token through the shared handler.
            JSONObject response = new JSONObject(office365Handler.executeEndpoint(accessToken, apiUrl));
            return response.optString("userPrincipalName");
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Error while fetching user details :: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Reads the authorization response. A code takes precedence; otherwise an error and its
     * description become the exception message, e.g. "access_denied::User declined". With neither
     * parameter present, a generic exception is thrown.
     */
    private static String parseCodeResponse(HttpServletRequest request) throws Exception {
        if (request.getParameter("code") != null)
        {
            return request.getParameter("code");
        }
        else if (request.getParameter("error") != null)
        {
            String error = request.getParameter("error");
            String description = request.getParameter("error_description");
            throw new Exception(error + "::" + description);
        }
        throw new Exception("Error occurred");
    }

    /**
     * Target of the provider redirect. Whatever happens, the finally block stores a STATUS of
     * Success, Mismatch or Failed under the state and sends a page that closes the popup, so the
     * opener learns the result only by polling getOAuthAccountLinkStatus.
     */
    public void linkAccountOAuthCallBack(HttpServletRequest request ,HttpServletResponse response) throws Exception {
        String state = request.getParameter("state");
        String status = "Failed";
        try {
            JSONObject azurePSStateCatch = com.calvodex.adssp.server.util.CommonUtil.getOAuthSessionState(state);
            HttpSession session=request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            // The state must still exist and must belong to the same login that started the flow;
            // an expired or foreign state is rejected before the code is used.
            if(azurePSStateCatch.isEmpty() || azurePSStateCatch.optLong("LOGIN_ID") != loginId)
            {
                throw new Exception("Unknown state or state expired");
            }
            String authorizationCode = parseCodeResponse(request);
            // Credentials come from the app configuration saved in the state, not from request
            // parameters.
            JSONObject credentialJson = getAppConfigParams(azurePSStateCatch.optLong("APP_CONFIG_ID"));
            credentialJson.put("additionalURLParams", new JSONObject().put("code", authorizationCode));
            credentialJson.put("grant_type", "authorization_code"); //No I18N
            credentialJson.put("scope", "User.Read"); //No I18N
            credentialJson.put("environment", "AzureCloud"); //No I18N
            String requestUrl = ProxyUtil.getRequestURL(request).toString();
            String protocol = request.getScheme();
            // The redirect URI is sent only in the case where linkAccountUsingOauth also set it,
            // CLIENT_CREDENTIAL over https, so the token request matches the authorization
            // request; here requestUrl is already the callback URL.
            if(credentialJson.optString("AZURE_AUTHENTICATION_TYPE").equalsIgnoreCase("CLIENT_CREDENTIAL") && protocol.equalsIgnoreCase("https")){ //No I18N
                credentialJson.put("redirectUri", requestUrl);
            }
            Token token = office365Handler.getAccessToken(credentialJson);
            String userPrincipalName = getUserDetails(token.getAccessToken());
            // DATA holds the user name fixed when the flow started, with the domain appended if
            // the name was not an email address.
            String requestUserName = azurePSStateCatch.optString("DATA");
            // An empty principal name leaves the status at Failed.
            if(! StrUtil.isEmpty(userPrincipalName))
            {
                if(requestUserName.equals(userPrincipalName)){
                    azurePSStateCatch.put("USER_NAME",requestUserName);
                    // The returned factory is not kept; the static accessor on the next line
                    // supplies the applications API.
                    IDMAPIFactory.getInstance();
                    IDMAPIFactory.getIdmApplicationsImpl().linkAccount(azurePSStateCatch);
                    logger.log(Level.INFO,"Account linked successfully");
                    status = "Success";
                }
                else{
                    logger.log(Level.INFO,"Mentioned username and login username are not same");
                    status = "Mismatch";
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE,"Error while process the OAuth response :: ",e);
        }
        finally {
            // This runs even after an exception, so a poll always finds a STATUS; the default
            // "Failed" covers every early exit.
            com.calvodex.adssp.server.util.CommonUtil.updateOAuthSessionState(state, "STATUS", status); //No I18N
            response.setContentType("text/html");
            String html = "<script>";//No I18N
            // The script closes the window only when another window opened it, such as the page
            // that launched the login popup.
            html = html + "if(window.opener!=null)";//No I18N
            html = html + "window.close();";//No I18N
            html = html + "</script>";//No I18N
            PrintWriter PW = null;
            PW = response.getWriter();
            PW.write(html);
            PW.close();
        }
    }


    private String getUserName(String userName, String domain)
    {
        if(!StrUtil.isValidEmailID(userName))
        {
            userName = userName + "@" + domain;
        }
        return userName;
    }

    /**
     * Starts the OAuth link. It stores the login, app config and expected user name under a new
     * state, then returns the provider login URL along with that state as uuid, which the client
     * later passes to getOAuthAccountLinkStatus.
     */
    public void linkAccountUsingOauth(HttpServletRequest request ,HttpServletResponse response)
    {
        JSONObject responseObj = new JSONObject();
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        String hostName = request.getParameter("HOST_NAME");
        try
        {
            if (doPreValidations(request, response))
            {
                String requestUrl = ProxyUtil.getRequestURL(request).toString();
                // Swaps the request API path for the callback path and keeps the rest of the URL
                // that ProxyUtil built, so the provider redirects to linkAccountOAuthCallBack.
                requestUrl=requestUrl.replace(OAUTH_LINK_ACCOUNT_REQUEST_API,OAUTH_LINK_ACCOUNT_REDIRECT_API);
                String protocol = request.getScheme();
                String appConfigIdStr = request.getParameter("APP_CONFIG_ID"); //No I18N
                HttpSession session = request.getSession();
                Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
                String userName = request.getParameter("USERNAME");
                // HOST_NAME also serves as the domain appended to a bare user name; the result is
                // the name the callback expects back from the provider.
                userName = getUserName(userName,hostName); ///No I18N
                long appConfigId = Long.parseLong(appConfigIdStr);
                JSONObject host = new JSONObject();
                host.put("APP_CONFIG_ID",appConfigId);
                host.put("LOGIN_ID",loginId); //No I18N
                host.put("DATA",userName);
                // The state expires 5 * 60 * 1000 = 300000 ms, that is five minutes, from now.
                Long sessionExpiryTime = System.currentTimeMillis() + (5 * 60 * 1000);
                String state = com.calvodex.adssp.server.util.CommonUtil.createOAuthSessionState(host, sessionExpiryTime);
                JSONObject appConfigParams = getAppConfigParams(appConfigId);
                String redirectUri = null;
                OAuthState oAuthState ;
                // For CLIENT_CREDENTIAL apps over https, the callback URL goes into the request as
                // the redirect URI. Otherwise it is handed to OAuthState and redirectUri stays
                // null, which getAzureLoginUrl then skips.
                if(appConfigParams.optString("AZURE_AUTHENTICATION_TYPE").equalsIgnoreCase("CLIENT_CREDENTIAL") && protocol.equalsIgnoreCase("https")){ //No I18N
                    oAuthState = new OAuthState(state);
                    redirectUri = requestUrl;
                }
                else{
                    oAuthState = new OAuthState(state, requestUrl);
                }
                responseObj.put("redirectUrl",getAzureLoginUrl(redirectUri,appConfigParams,oAuthState)); //No I18N
                responseObj.put("uuid",state); //No I18N
                responseObj.put("sSTATUS","Redirection url"); //No I18N
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Error in linkAccountUsingOauth :: ", e);
            // Any failure, including a missing or non-numeric APP_CONFIG_ID, is reported with the
            // generic not-linked message for the host.
            responseObj.put("eSTATUS", MessageFormat.format(rb.getString("adssp.nonad.pwdsync.link_account.account_not_linked"), hostName));
        }
        CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    /**
     * Loads the app's stored configuration. For PASS_AUTH apps the client id, secret and tenant
     * come from the global row in ADSSPAzureApplications instead, and the merged settings pass
     * through the shared handler to build credentials.
     */
    private JSONObject getAppConfigParams(Long appConfigId)
    {
        JSONObject appConfigParams = IDMAppHandler.getConfigProps(appConfigId);
        if(appConfigParams.optString("AZURE_AUTHENTICATION_TYPE").equalsIgnoreCase("PASS_AUTH")) { // No I18N
            // Selects rows by their DISPLAY_NAME column against AZURE_PS_ACCOUNT_GLOBAL.
            Criteria userPatternCriteria = new Criteria(new Column("ADSSPAzureApplications", "DISPLAY_NAME"), "AZURE_PS_ACCOUNT_GLOBAL", 0);   //NO I18N
            Row row = DBUtil.getFirstRow("ADSSPAzureApplications", userPatternCriteria);
            appConfigParams.put("CLIENT_ID", row.get("CLIENT_ID"));
            appConfigParams.put("CLIENT_SECRET", row.get("CLIENT_SECRET"));
            appConfigParams.put("TENANT_ID", row.get("TENANT_ID"));
        }
        return office365Handler.getCredentials(appConfigParams);
    }

    /**
     * Builds the authorization URL for the AzureCloud environment, with the tenant id as the
     * builder parameter, the given state and the User.Read scope; the redirect URI is added only
     * when it is non-empty.
     */
    private String getAzureLoginUrl(String redirectUri,JSONObject configJson, OAuthState state) throws UnsupportedEncodingException {
        String[] params = { configJson.optString("TENANT_ID") };
        BaseCredential oauth2Cred = CredentialHandler.getCustomCredential(configJson);
        AuthRequestIBuilder authRequest = new AuthRequestIBuilder("AzureCloud", oauth2Cred, params);
        authRequest.setState(state);
        if(! StrUtil.isEmpty(redirectUri)){
            authRequest.setRedirectUri(redirectUri);
        }
        authRequest.setScope("User.Read"); //No I18N
        return authRequest.toString();
    }

    /**
     * The client polls this with the uuid returned by linkAccountUsingOauth. The state is deleted
     * after any answer, so only the first poll after the callback sees its result; a missing or
     * expired state reads as an empty STATUS and takes the not-linked branch.
     */
    public void getOAuthAccountLinkStatus(HttpServletRequest request ,HttpServletResponse response)
    {
        String uuid = request.getParameter("UUID");
        JSONObject azureCatchDeatils = com.calvodex.adssp.server.util.CommonUtil.getOAuthSessionState(uuid);
        String linkedStatus = azureCatchDeatils.optString("STATUS");
        String hostName = request.getParameter("HOST_NAME");
        JSONObject responseObj = new JSONObject();
        HttpSession session = request.getSession();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        // On success the app list is refreshed so the client can show the new link.
        if(linkedStatus.equalsIgnoreCase("Success"))
        {
            try {
                responseObj.put("MAPPED_APP_LIST", LicenseComponentUtil.getLicensedAppList(loginId, ADSSPUserHandler.getLogonUserDetails(loginId)));
                responseObj.put("sSTATUS", MessageFormat.format(rb.getString("adssp.domainuser.selfservice.linkaccounts.account_linking_success"), hostName));
            }
            catch (Exception e)
            {
                responseObj.put("eSTATUS", MessageFormat.format(rb.getString("adssp.nonad.pwdsync.link_account.account_not_linked"), hostName));
                logger.log(Level.SEVERE, "Exception while linking the user :: ", e.getMessage()); //No I18N
            }
        }
        else if(linkedStatus.equalsIgnoreCase("Mismatch"))
        {
            // Mismatch returns the resource key without formatting, unlike the other branches.
            responseObj.put("eSTATUS", "adssp.nonad.pwdsync.link_account.account_not_same");
        }
        else
        {
            responseObj.put("eSTATUS",MessageFormat.format(rb.getString("adssp.nonad.pwdsync.link_account.account_not_linked"), hostName));
        }
        com.calvodex.adssp.server.util.CommonUtil.deleteOAuthSessionState(uuid);
        CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    /**
     * Links an account by checking the user's own credentials against the app: the app's stored
     * admin credentials and the decrypted user password go to NonADHandler.connectAccount, and the
     * link is saved only when that call returns true.
     */
    public void linkAccountUsingPass(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        if (doPreValidations(request, response))
        {
            JSONObject responseObj = new JSONObject();
            try
            {
                // USERNAME and PASSWORD are both required; if either is missing the cannot_be_null
                // key is returned.
                if (request.getParameter("USERNAME") != null && request.getParameter("PASSWORD") != null)
                {
                    ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
                    HttpSession session = request.getSession();
                    Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
                    String hostName = request.getParameter("HOST_NAME");
                    String appConfigIdStr = request.getParameter("APP_CONFIG_ID"); //No I18N
                    long appConfigId = Long.parseLong(appConfigIdStr);
                    String appId = request.getParameter("APP_ID"); //No I18N
                    String userName = request.getParameter("USERNAME");
                    String password = request.getParameter("PASSWORD");
                    // The client sends the password encrypted, and it is turned back into plain
                    // text here before use.
                    password = ClientEncryptionHandler.getPlainText(password);
                    JSONObject host = new JSONObject();
                    host = IDMAppConfigurationHandler.getAppConfigDetails(appConfigId);
                    host.put("APP_CONFIG_ID", appConfigId);
                    host.put("LOGIN_ID", loginId); //No I18N
                    // The stored admin credentials are copied to ADMIN_ keys first, because the
                    // next two puts overwrite USER_NAME and PASSWORD with the end user's values.
                    host.put("ADMIN_USER_NAME", host.optString("USER_NAME"));
                    host.put("ADMIN_PASSWORD", host.optString("PASSWORD"));
                    host.put("USER_NAME", userName); //No I18N
                    host.put("PASSWORD", password); //No I18N
                    host.put("APP_ID",appId);
                    // When connectAccount returns false without throwing, no status key is added
                    // and the client gets an empty object.
                    if(NonADHandler.connectAccount(host))
                    {
                        try
                        {
                            IDMAPIFactory.getInstance();
                            IDMAPIFactory.getIdmApplicationsImpl().linkAccount(host);
                            JSONObject permit = LoginUtil.getUserPermissions(loginId, (String) session.getAttribute("USER_DN"), (ArrayList<String>) session.getAttribute("userGroups")); //No I18N
                            Long policyId = (Long) permit.get("POLICY_ID");

                            responseObj.put("MAPPED_APP_LIST", LicenseComponentUtil.getLicensedAppList(loginId, ADSSPUserHandler.getLogonUserDetails(loginId)));
                            responseObj.put("sSTATUS", MessageFormat.format(rb.getString("adssp.nonad.pwdsync.link_account.account_linked"), hostName));
                        }
                        catch (Exception e)
                        {
                            responseObj.put("eSTATUS", MessageFormat.format(rb.getString("adssp.nonad.pwdsync.link_account.account_not_linked"), hostName));
                        }
                    }
                }
                else
                {
                    responseObj.put("eSTATUS", "adssp.nonad.pwdsync.link_account.cannot_be_null");   //No I18N
                }
            }
            catch (Exception e)
            {
                String eMsg = e.getMessage();
                // An error message that is JSON carries an ERROR_CODE, which is mapped to a
                // display message; any other message is passed through as it is.
                if(StringUtil.isValidJSON(eMsg))
                {
                	JSONObject errorMsg = new JSONObject(eMsg);
                    eMsg = IDMAppsAPI.setIDMErrorMessage(errorMsg.optString("ERROR_CODE", null)); //No I18N
                    responseObj.put("eSTATUS", eMsg); //No I18N
                }
                else 
                {
                	responseObj.put("eSTATUS", eMsg); //No I18N
                }
                e.printStackTrace();
            }
            CommonUtil.setResponseJSON(response, responseObj.toString());
        }
    }

    /**
     * Links an account after email verification: the code sent by sendVerificationCode must match
     * for the same USERNAME and APP_CONFIG_ID within this session.
     */
    public void linkAccountUsingOTP(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        if (doPreValidations(request, response))
        {
            ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            JSONObject responseObj = new JSONObject();
            String hostName = request.getParameter("HOST_NAME");
            try
            {
                if (request.getParameter("USERNAME") != null)
                {
                    HttpSession session = request.getSession();
                    Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
                    String appConfigIdStr = request.getParameter("APP_CONFIG_ID"); //No I18N
                    long appConfigId = Long.parseLong(appConfigIdStr);
                    String appId = request.getParameter("APP_ID");
                    String userName = request.getParameter("USERNAME");
                    String verificationCode = request.getParameter("VERIFICATION_CODE");
                    // VERIFICATION_CODE arrives encrypted and is decrypted before it is parsed as
                    // a number.
                    verificationCode = ClientEncryptionHandler.getPlainText(verificationCode);
                    JSONObject host = new JSONObject();
                    host = IDMAppConfigurationHandler.getAppConfigDetails(appConfigId);
                    host.put("APP_CONFIG_ID", appConfigId);
                    host.put("LOGIN_ID", loginId); //No I18N
                    host.put("USER_NAME", userName); //No I18N
                    host.put("APP_ID",appId);
                    // DIRECTORY_TYPE_ID is optional; without it, the applications API's default
                    // directory type is used to read the auto-linking setting of the account
                    // mapping.
                    Long dirTypeId = request.getParameter("DIRECTORY_TYPE_ID")!=null ? Long.parseLong(request.getParameter("DIRECTORY_TYPE_ID")) : IDMAPIFactory.getInstance().getIdmApplicationsImpl().getDefaultDirectoryTypeId();
                    host.put("IS_AUTO_LINKING_ENABLED", ((Boolean) IDMAttributeHandler.getAccMappingProperty(appConfigId, dirTypeId, "IS_AUTO_LINKING_ENABLED")).booleanValue());
                    // If no name is stored for this app config, no code was sent in this session,
                    // so the request stops before any code is checked.
                    if(session.getAttribute("LINKED_ACC_VERIFY_NAME"+appConfigIdStr) == null) {
                        responseObj.put("eSTATUS", "adssp.domainuser.selfservice.linkaccounts.email_not_found");
                    }
                    else{
                        // Only the exact string "success" leads to linking; any other returned
                        // value is sent to the client as the error key.
                        String status =  verifyCode(request, Long.parseLong(verificationCode), hostName);
                        if(!status.equals("success")) {
                            responseObj.put("eSTATUS", status);
                        }
                        else
                        {
                            IDMAPIFactory.getInstance();
                            IDMAPIFactory.getIdmApplicationsImpl().linkAccount(host);
                            JSONObject permit = LoginUtil.getUserPermissions(loginId, (String) session.getAttribute("USER_DN"), (ArrayList<String>) session.getAttribute("userGroups")); //No I18N
                            Long policyId = (Long) permit.get("POLICY_ID");
                            responseObj.put("MAPPED_APP_LIST", LicenseComponentUtil.getLicensedAppList(loginId, ADSSPUserHandler.getLogonUserDetails(loginId)));
                            responseObj.put("sSTATUS", MessageFormat.format(rb.getString("adssp.domainuser.selfservice.linkaccounts.account_linking_success"), hostName));
                        }
                    }
                }
                else
                {
                    responseObj.put("eSTATUS", "adssp.nonad.pwdsync.link_account.cannot_be_null");   //No I18N
                }
            }
            catch (java.lang.NumberFormatException numE)
            {
                // Any number parse failure in the try, including a bad APP_CONFIG_ID or
                // DIRECTORY_TYPE_ID and not only a non-numeric code, is reported with the OTP
                // error key.
                responseObj.put("eSTATUS", "adssp.user.applications.link_account.otp_error");
                numE.printStackTrace();
            }
            catch (Exception e)
            {
                responseObj.put("eSTATUS", MessageFormat.format(rb.getString("adssp.nonad.pwdsync.link_account.account_not_linked"), hostName));
                e.printStackTrace();
            }
            CommonUtil.setResponseJSON(response, responseObj.toString());
        }
    }

    /**
     * Removes the link for this login and app config and returns the refreshed app list.
     */
    public void unlinkAccount(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        if (doPreValidations(request, response))
        {
            ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            JSONObject responseObj = new JSONObject();
            String hostName = request.getParameter("HOST_NAME");
            try
            {
                HttpSession session = request.getSession();
                Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
                String appConfigIdStr = request.getParameter("APP_CONFIG_ID"); //No I18N
                long appConfigId = Long.parseLong(appConfigIdStr);
                IDMAPIFactory.getInstance();
                IDMAPIFactory.getIdmApplicationsImpl().unLinkAccount(loginId, appConfigId);
                JSONObject permit = LoginUtil.getUserPermissions(loginId, (String) session.getAttribute("USER_DN"), (ArrayList<String>) session.getAttribute("userGroups")); //No I18N
                Long policyId = (Long) permit.get("POLICY_ID");
                // Clears this app's pending code and name, so a code sent before the unlink can no
                // longer pass the stored-name check in linkAccountUsingOTP.
                session.setAttribute("LINKED_ACC_VERIFY_CODE"+ appConfigIdStr, null);
                session.setAttribute("LINKED_ACC_VERIFY_NAME"+appConfigIdStr, null);
                responseObj.put("MAPPED_APP_LIST", LicenseComponentUtil.getLicensedAppList(loginId, ADSSPUserHandler.getLogonUserDetails(loginId)));
                responseObj.put("sSTATUS", MessageFormat.format(rb.getString("adssp.nonad.pwdsync.link_account.account_unlinked"), hostName));
            }
            catch (Exception e)
            {
                responseObj.put("eSTATUS", MessageFormat.format(rb.getString("adssp.nonad.pwdsync.link_account.account_not_unlinked"), hostName));
                e.printStackTrace();
            }
            CommonUtil.setResponseJSON(response, responseObj.toString());
        }
    }

    /**
     * Sends a fresh code to the email the app reports for USERNAME, then stores the code and the
     * name in the session under keys suffixed with APP_CONFIG_ID for linkAccountUsingOTP to check.
     */
    public void sendVerificationCode(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        if (doPreValidations(request, response))
        {
            JSONObject responseObj = new JSONObject();
            try
            {
                HttpSession session=request.getSession();
                ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
                // The code is generated from the session policy before the user lookup, but it is
                // stored only when an email is found.
                String verifyCode = MFAConfigurationHandler.generateVerificationCode((Long) session.getAttribute("POLICY_ID"), rb); //NO I18N
                String hostName = request.getParameter("HOST_NAME"); //No I18N
                String appConfigId = request . getParameter("APP_CONFIG_ID"); ///No I18N
                String userName = request.getParameter("USERNAME");
                JSONObject host = IDMAppConfigurationHandler.getAppConfigDetails(Long.parseLong(appConfigId));
                Long appId = Long.parseLong(request.getParameter("APP_ID")); ///No I18N
                host.put("APP_ID",appId);
                host.put("APP_CONFIG_ID", appConfigId);
                host.put("END_USER_NAME", userName); //No I18N
                host.put("USER_NAME", (String)host.opt("USER_NAME")); //No I18N
                host.put("PASSWORD", (String)host.opt("PASSWORD")); //No I18N
                Long dirTypeId = request.getParameter("DIRECTORY_TYPE_ID")!=null ? Long.parseLong(request.getParameter("DIRECTORY_TYPE_ID")) : IDMAPIFactory.getInstance().getIdmApplicationsImpl().getDefaultDirectoryTypeId();
                host.put("IS_AUTO_LINKING_ENABLED", ((Boolean)IDMAttributeHandler.getAccMappingProperty(Long.parseLong(appConfigId), dirTypeId, "IS_AUTO_LINKING_ENABLED")).booleanValue()); //No I18N
                JSONObject userDetails = NonADHandler.getUserDetails(host);
                String userEmail = userDetails.optString("Email", null);
                // If the app's user details hold no email, nothing is stored and the
                // mail_not_found_in_provider key is returned.
                if(userEmail!=null && !userEmail.isEmpty()){
                    session.setAttribute("LINKED_ACC_VERIFY_CODE"+appConfigId, verifyCode);
                    session.setAttribute("LINKED_ACC_VERIFY_NAME"+appConfigId, userName);
                    Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
                    Properties domainDetails = ADAuthHandler.getLoginUserDetails(loginId);
                    String loginName = domainDetails.getProperty("LOGIN_NAME");
                    // The app's DISPLAY_NAME is itself a resource key, which is translated before
                    // it goes into the subject and body.
                    String appName = rb.getString((String) IDMAppHandler.getAppDetails(appId, "DISPLAY_NAME")); ///No I18N
                    String subject = MessageFormat.format(rb.getString("adssp.domain_user.selfservice.link_accounts.mail.subject"), appName); ///No I18N
                    String content = MessageFormat.format(rb.getString("adssp.domain_user.selfservice.link_accounts.mail.content"), loginName, appName, verifyCode); ///No I18N
                    // MAIL_IDS holds a one-element array with the user's email.
                    HashMap map = new HashMap();
                    map.put("MAIL_SUBJECT"  , subject);
                    map.put("MAIL_CONTENT"  , content);
                    map.put("MAIL_IDS"   , new String[] { userEmail });

                    Properties mailServerProp = ServerUtil.getMailServerSettings();
                    // Sets the HTML format on the server settings used for this send.
                    mailServerProp.put("HTML_FORMAT", "true"); //No I18N
                    logger.log(Level.INFO, "Sending mail to " + userEmail); //No I18N
                    logger.log(Level.FINE, "Verification Code generated"); ///No I18N
                    String statusMessage = SendMailAPI.getInstance().sendMail(map, new Hashtable<>(), mailServerProp);
                    // Success is judged only by the exact status key the mail API returns; any
                    // other value is reported as a send failure.
                    if(statusMessage.equals("adssp.common.text.mail_sent_success")){
                        responseObj.put("sSTATUS", "adssp.domain_user.selfservice.link_accounts.mail.sent_success");
                    }
                    else {
                        responseObj.put("eSTATUS", "adssp.admin.server_settings.failed_to_send_mail");
                    }
                }
                else {
                    responseObj.put("eSTATUS", "adssp.domainuser.selfservice.linkaccounts.mail_not_found_in_provider");
                }
            }
            catch (Exception e)
            {
                String errMsg = e.getMessage();
                // Messages that name a missing user are passed on to the client; all others
                // collapse into the send-failure key.
                if(errMsg.contains("user_not_found") || errMsg.contains("user_not_avil")) {
                    responseObj.put("eSTATUS", errMsg);
                }
                else {
                    responseObj.put("eSTATUS", "adssp.admin.server_settings.failed_to_send_mail");
                }
                e.printStackTrace();
            }
            CommonUtil.setResponseJSON(response, responseObj.toString());
        }
    }
    /**
     * Returns "success", a resource key for a name mismatch or a wrong code, or "failure" when
     * anything throws, such as when no code is stored for this app config. The code is compared as
     * a number, so a stored "004512" matches an entered 4512.
     */
    public static String verifyCode(HttpServletRequest request,Long userCode, String domainName)
    {
        String status="failure";
        try
        {
            HttpSession session=request.getSession();
            String appConfigId = request.getParameter("APP_CONFIG_ID");
            Long verifyCodeForEmail = Long.parseLong((String) session.getAttribute("LINKED_ACC_VERIFY_CODE"+appConfigId));
            String regName = (String) session.getAttribute("LINKED_ACC_VERIFY_NAME"+appConfigId);
            String userName = request.getParameter("USERNAME");
            // The name check ignores case; a name that differs from the one the code was sent for
            // is reported as not found or expired rather than invalid.
            if(!userName.equalsIgnoreCase(regName)) {
                status="adssp.domainuser.selfservice.linkaccounts.code_not_found_expiry";
            }
            else if (!verifyCodeForEmail.equals(userCode)) {
                status="adssp.domainuser.selfservice.linkaccounts.verify_code_invalid";
            }
            else {
                status="success";
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Starts provisioning for one app, but only when that app is assigned to this login; success
     * adds no status key, so the client gets an empty object.
     */
    public void handleUserProvisioning(HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (doPreValidations(request, response))
        {
            JSONObject responseObj = new JSONObject();
            try {
                HttpSession session = request.getSession();
                Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
                JSONObject permit = LoginUtil.getUserPermissions(loginId,(String) session.getAttribute("USER_DN"),(ArrayList<String>) session.getAttribute("userGroups")); //No I18N

                Long policyId = (Long) permit.get("POLICY_ID");
                Long appConfigId = Long.parseLong(request.getParameter("APP_CONFIG_ID"));
                if(IDMEntityMappedAppsHandler.isAppAssignedForEntity(loginId,appConfigId)){
                    Properties userProps = ADAuthHandler.getLoginUserDetails(loginId);
                    String loginName = userProps.getProperty("LOGIN_NAME");
                    String domainName = userProps.getProperty("LOGIN_DOMAIN_NAME");
                    UserProvisioningHandler.initiateUserProvisioning(request,appConfigId,loginId,policyId,loginName,domainName,true);
                }
                else {
                    logger.log(Level.SEVERE, "Application not assigned to user. Please contact your administrator.");
                    responseObj.put("eSTATUS", "adssp.common.error.not_authorized.title");
                }
            }
            catch (Exception e)
            {
                logger.log(Level.SEVERE, "Exception in handleUserProvisioning method " + e.getMessage(), e);
                responseObj.put("eSTATUS", "adssp.common.text.unexpected_error");
            }
            CommonUtil.setResponseJSON(response, responseObj.toString());
        }
    }
}
