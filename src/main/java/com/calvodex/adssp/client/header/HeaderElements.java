/*
 * Builds the JSON payloads that drive the web client's page header, main tabs, left-hand menus and
 * integrated-product links, reading identity, roles and policy from the HTTP session. A single
 * lazily created instance serves every request, and each public method parses what it needs,
 * assembles a JSONObject and writes it with setResponseJSON. getHeaderElements splits into an
 * anonymous or pre-login path and a signed-in path, then adds directory-search, licensing,
 * security and rebranding flags common to both. getMainTabs picks the tab set by role and calls
 * addOrRemoveApplicationsTab, which adjusts the applications tab and its permission in the
 * session's AAA details table. Each method catches its own exceptions and only logs them, so a
 * failure leaves the response body unwritten.
 */
package com.calvodex.adssp.client.header;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.ssl.SSLHandler;
import com.calvodex.ads.fw.sso.cookie.SSOutHandler;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.adssp.client.support.SupportServlet;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.admin.PersonalizeHandler;
import com.calvodex.adssp.server.admin.SDPCloudHandler;
import com.calvodex.adssp.server.api.idmf.IDMApplicationsDataProviderImpl;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.authorization.PrivilegeAuthorizer;
import com.calvodex.adssp.server.common.LHSMenuHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAAdvancedConfigHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.policy.AdvancedPolicyHandler;
import com.calvodex.adssp.server.configuration.technician.TechnicianUtil;
import com.calvodex.adssp.server.directorysearch.DirectorySearchHandler;
import com.calvodex.adssp.server.helpdesk.TechnicianHandler;
import com.calvodex.adssp.server.license.LicenseComponentUtil;
import com.calvodex.adssp.server.license.LicenseManager;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.reports.export.ExportPasswordProvider;
import com.calvodex.adssp.server.security.ClientEncryptionHandler;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.sms.SMSHandler;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TabCustomization;
import com.calvodex.adssp.server.util.UserUtil;
import com.calvodex.idmf.fw.iamapps.server.interfaces.IDMApplicationsInterface;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class HeaderElements
{
    private static Logger logger = Logger.getLogger(HeaderElements.class.getName());

    /**
     * Marked volatile so the double-checked locking in getInstance cannot hand another thread a
     * reference to an instance that is not yet fully constructed.
     */
    private static volatile HeaderElements instance = null;

    /**
     * The first null check skips locking once the instance exists; the second, inside the class
     * lock, stops two threads that both saw null from each creating an instance.
     */
    public static HeaderElements getInstance() {
        if (instance == null)
        {
            synchronized (HeaderElements.class) {
                if (instance == null) 
                {
                    instance = new HeaderElements();
                }
            }
        }
        return instance;
    }

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private HeaderElements() { }
	
    /**
     * Writes header data for both signed-in and not-yet-signed-in pages; the first branch covers a
     * session with no login id or a request with no user principal, the second covers an
     * authenticated technician or end user.
     */
    public void getHeaderElements(HttpServletRequest request, HttpServletResponse response)
    {
        JSONObject returnObj = new JSONObject();
        try
        {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            // Either condition sends the request down the pre-login path, so a session holding a
            // login id but carrying no principal is still treated as not signed in.
            if (loginId == null || request.getUserPrincipal() == null)
            {
                Long policyId = null;
                Boolean hidePersonalize = false;
                // The login id is resolved first from the login and domain names stored in the
                // session; when that yields nothing, an enrollment token in the session is tried
                // next.
                if (loginId == null)
                {
                    String loginName = (String) session.getAttribute("LOGIN_NAME");
                    String domainName = (String) session.getAttribute("DOMAIN_NAME");
                    if (loginName != null && domainName != null)
                    {
                        loginId = UserUtil.getLoginId(loginName, domainName);
                        policyId = (Long) session.getAttribute("POLICY_ID");
                    }
                }
                if (loginId == null)
                {
                    EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
                    if(enrollmentToken != null)
                    {
                        loginId = enrollmentToken.getLoginId();
                        policyId = enrollmentToken.getPolicyId();
                    }
                }
                // The policy value is parsed as a number and compared with 1, so only a stored "1"
                // hides personalization; a non-numeric value would throw and end in the outer
                // catch.
                if (policyId != null)
                {
                    hidePersonalize = new Long(AdvancedPolicyHandler.getRequiredPCValue(policyId, "HIDE_PERSONALIZE", "SSPPolicyGeneral")).equals((long) 1);
                }
                JSONObject personalizeSettings = new JSONObject();
                
                // Theme properties come from the user's own login id only when personalization is
                // not hidden and an id was found; otherwise login id 1 is used. Example:
                // hidePersonalize true with loginId 42 still reads the theme for 1.
                JSONObject rebrandingSettings = PersonalizeHandler.getThemeProps(!hidePersonalize && loginId != null ? loginId.longValue() : 1L);
                personalizeSettings.put("FLAT_UI_THEME", rebrandingSettings.optString("FLAT_UI_THEME"));
                personalizeSettings.put("THEME_COLOR", rebrandingSettings.optString("THEME_COLOR"));
                personalizeSettings.put("FLAT_UI_CSS", rebrandingSettings.optString("FLAT_UI_CSS"));
                
                // Logo, title and favicon are global properties and do not depend on the login id.
                JSONObject logoProps = ADSSPPersUtil.getLogoProps();
                personalizeSettings.put("LOGO_PATH", logoProps.optString("LOGO_PATH"));
                personalizeSettings.put("LOGO_WIDTH", logoProps.optString("LOGO_WIDTH"));
                personalizeSettings.put("LOGO_HEIGHT", logoProps.optString("LOGO_HEIGHT"));
                personalizeSettings.put("TITLE", logoProps.optString("TITLE"));
                personalizeSettings.put("FAVICON_PATH", logoProps.optString("FAVICON_PATH"));
                
                returnObj.put("PERSONALIZE_DATA", personalizeSettings);
            }
            else
            {
                ArrayList adsspRoles = (ArrayList)session.getAttribute("ROLES");
                Long policyId = null;
                // Only technicians receive registration, license, mail, SMS and rating flags; for
                // them the policy id stays null unless the operator condition below sets it.
                if(ADSSPRoleHandler.isTechnician(adsspRoles))
                {
                    boolean isRegistered = ADSSPPersUtil.getSyMParameter("FREE_TOOL_REG_MAIL") != null; //NO OUTPUTSTRINGCHECK
                    boolean isFullVerEnabled = LicenseUtil.isALLFeaturesEnabled();
                    returnObj.put("IS_REGISTERED", isRegistered);
                    returnObj.put("IS_FULL_VER_ENABLED", isFullVerEnabled);
                    returnObj.put("IS_RATED", SupportServlet.isRated());
                    returnObj.put("IS_MAIL_CONFIGURED", MailHandler.isMailConfigured());
                    returnObj.put("IS_SMS_CONFIGURED", SMSHandler.isSMSConfigured());
                    returnObj.put("LICENSE_DETAILS", LicenseUtil.getLicenseDetails(request));
                    
                    // The admin popup flag is sent only to a Super Admin outside the free-tool
                    // module, and only when the stored value exists and is not "false" in any
                    // letter case.
                    if(adsspRoles.contains("Super Admin") && !LicenseUtil.isFreeToolModule())
                    {
                        String forceAdminPopup = ADSSPPersUtil.getSyMParameter("FORCE_ADMIN_POPUP"); //NO OUTPUTSTRINGCHECK
                        if(forceAdminPopup != null && !"false".equalsIgnoreCase(forceAdminPopup)){
                          returnObj.put("FORCE_ADMIN_POPUP", forceAdminPopup);
                        }
                    }
                    Credential cred = AuthUtil.getUserCredential();
                    String domainName = cred.getDomainName();
                    // An Operator who is not also Super Admin and whose credential domain differs
                    // from the literal compared here takes the policy id from the session, so
                    // HIDE_PERSONALIZE is reported for them.
                    if (!domainName.equalsIgnoreCase("ADSelfService Plus Authentication") && !adsspRoles.contains("Super Admin") && adsspRoles.contains("Operator"))
                    {
                        policyId = (Long)session.getAttribute("POLICY_ID");
                    }
                    // Report password protection is checked against the default admin login id,
                    // not the current user.
                    returnObj.put("IS_REPORT_PASSWORD_PROTECTED", ExportPasswordProvider.isPasswordSet(TechnicianUtil.getDefaultAdminLoginId().longValue()));
                }
                else
                {
                    policyId = (Long) session.getAttribute("POLICY_ID");
                }
                if (policyId != null)
                {
                    returnObj.put("HIDE_PERSONALIZE", AdvancedPolicyHandler.isHidePersonalizationEnabledForPolicy(policyId));
                }
                
                // Unlike the pre-login path, the full personalization settings are looked up for
                // the signed-in login id.
                returnObj.put("PERSONALIZE_DATA", PersonalizeHandler.getPersonalizeSettings(loginId));
                
                // Sets a default photo attribute name only once per session, leaving any value
                // already chosen in place.
                if(session.getAttribute("photoAttrib") == null)
                {
                    session.setAttribute("photoAttrib", "thumbnailPhoto"); //NO OUTPUTSTRINGCHECK
                }
                // Any user whose policy id is still null here, such as a Super Admin technician,
                // falls back to the session's POLICY_ID for the SSO auto-launch checks.
                if (policyId == null)
                {
                  policyId = (Long) session.getAttribute("POLICY_ID");
                }
                String isAutoLaunchEnabled = AdvancedPolicyHandler.getRequiredPCValue(policyId, "ENABLE_SSO_AUTO_LAUNCH", "SSPPolicyGeneral");
                // SSO auto-launch handling runs only when the policy setting is exactly "1".
                if (isAutoLaunchEnabled.equals("1"))
                { 
                // String.valueOf turns a missing attribute into "null", which Boolean.valueOf
                // reads as false, so an absent flag means the user did not skip two-factor setup.
                Boolean isTFASkippedUser = Boolean.valueOf(String.valueOf(session.getAttribute("IS_TFA_SKIPPED_USER")));
                Boolean isHTAForceEnroll = Boolean.parseBoolean((String) request.getSession().getAttribute("isForceEnrollment"));
                Long moduleId = MFAAdvancedConfigHandler.getModuleId("ENROLLMENT");
                // Bit 0 of the ENROLLMENT module value marks forced enrollment. Example: 5 & 1 =
                // 1, so forced; 4 & 1 = 0, so not forced.
                Long bitValue = MFAAdvancedConfigHandler.getModuleBitValue(moduleId,policyId);
                  boolean forceEnrollEnabled = false;
                      if((bitValue & 1L) == 1L){
                          forceEnrollEnabled= true;
                      }
                // Holds any pause set by an earlier request; a missing attribute counts as not
                // paused.
                boolean ssoAutoLaunchPaused = session.getAttribute("HOLD_SSO_AUTO_LAUNCH") != null ? (boolean)session.getAttribute("HOLD_SSO_AUTO_LAUNCH") : false;
                      // For users who skipped two-factor setup or are under forced enrollment, the
                      // enrollment token decides the pause: not yet enrolled stores the hold in
                      // the session, otherwise the hold is cleared.
                      if(isTFASkippedUser || forceEnrollEnabled){
                    JSONObject mfaReqObject = new JSONObject();
                    MFAUtil.parseRequestForMFA(request, mfaReqObject);
                        EnrollmentToken enrollmentToken = EnrollmentHandler.getProductEnrollmentToken(loginId, policyId, mfaReqObject);
                    if (enrollmentToken != null && !enrollmentToken.isEnrolled())
                    {
                        session.setAttribute("HOLD_SSO_AUTO_LAUNCH", true);
                                  ssoAutoLaunchPaused = true;
                    }else {
                        session.removeAttribute("HOLD_SSO_AUTO_LAUNCH");
                                  ssoAutoLaunchPaused = false;
                    }
                }
                        // The launch origin is offered only when the user is not in forced
                        // enrollment through the session flag, did not skip two-factor setup, and
                        // either forced enrollment applies or no pause is held.
                        if(!isHTAForceEnroll && !isTFASkippedUser && (forceEnrollEnabled || !ssoAutoLaunchPaused)) {
                    IDMApplicationsInterface applicationsInterface = new IDMApplicationsDataProviderImpl();
                    boolean isSSOConfiguredForEntity = applicationsInterface.isSSOConfiguredForEntity(loginId);
                    if (isSSOConfiguredForEntity)
                    {
                                    String autoLaunchPath = AdvancedPolicyHandler.getRequiredPCValue(policyId, "SSO_AUTO_LAUNCH_ORIGIN", "SSPPolicyGeneral");
                                    // The launch-status attribute stops the origin from being sent
                                    // again once the session has recorded a completed auto-launch;
                                    // a missing attribute counts as not done.
                                    boolean ssoAutoLaunchCompleted = session.getAttribute("SSO_APP_AUTO_LAUNCH_STATUS") != null ? (boolean)session.getAttribute("SSO_APP_AUTO_LAUNCH_STATUS") : false; //NO OUTPUTSTRINGCHECK
                                    if (isAutoLaunchEnabled.equals("1") && !ssoAutoLaunchCompleted)
                        {
                            returnObj.put("SSO_AUTO_LAUNCH_ORIGIN", autoLaunchPath);
                        }
                    }
                }
            }
            // The photo path is added only on the signed-in path and only when it is non-empty.
            String profilePhotoPath = CommonUtil.getProfilePhotoPath(request);
            if (!StringUtil.isEmpty(profilePhotoPath))
            {
                returnObj.put("PHOTO_PATH", profilePhotoPath);
            }
            }
            DirectorySearchHandler dirSearchInstance = DirectorySearchHandler.getInstance();
            // From here on both paths share the same code; the search profile comes from the
            // session policy, falls back to profile 1 for an ADSSP user without one, or to profile
            // 1 for an anonymous visitor when anonymous search is enabled on profile 1.
            Long searchProfileId = dirSearchInstance.getPolicySearchProfileId((Long)session.getAttribute("POLICY_ID"));
            if(searchProfileId == null && ADSSPRoleHandler.isADSSPUser(loginId))
            {
                searchProfileId = 1L;
            }
            else if(loginId == null && dirSearchInstance.isAnanomousESearchEnabled(1l))
            {
                searchProfileId = 1L;
            }
            // Anonymous visitors count as licensed; a signed-in user needs an SSPR license for
            // directory search and the org chart.
            Boolean isUserLicensed = loginId == null ? true : LicenseUtil.isUserLicensedForSSPR(loginId);
            // No resolved profile means directory search is off without consulting the handler.
            Boolean isDirectorySearchEnabled = searchProfileId != null ? dirSearchInstance.isSearchProfileEnabled(searchProfileId) && isUserLicensed : false;
			returnObj.put("DIRECTORY_SEARCH_ENABLED", isDirectorySearchEnabled);
            if (isDirectorySearchEnabled)
            {
                returnObj.put("SEARCH_BOX_PROPS", dirSearchInstance.getSearchBoxPropsForEnabled());
            }
            returnObj.put("IS_ORG_CHART_ENABLED", (dirSearchInstance.isOrgChartEnabled(searchProfileId)) && isUserLicensed );
            // The login-page search box requires search to be enabled and the profile's
            // SHOW_ON_LOGIN_PAGE value to be exactly "1".
            returnObj.put("SHOW_DS_IN_LOGIN_PAGE", isDirectorySearchEnabled && dirSearchInstance.getReqValues("SHOW_ON_LOGIN_PAGE", searchProfileId).equals("1"));
            returnObj.put("HIDE_HELP", Boolean.parseBoolean(ADSSPPersUtil.getSyMParameter("HIDE_DU_HELP"))); //NO OUTPUTSTRINGCHECK
            // && binds tighter than ||, so mobile access is hidden when the parameter is true, or
            // when there is no principal and the login id belongs to an ADSSP user.
            returnObj.put("HIDE_MOBILE_ACCESS", Boolean.parseBoolean(ADSSPPersUtil.getSyMParameter("HIDE_MACCESS_BUTTON")) || request.getUserPrincipal() == null && ADSSPRoleHandler.isADSSPUser(loginId)); //NO OUTPUTSTRINGCHECK
            returnObj.put("IS_FREETOOL", LicenseUtil.isFreeToolModule());
			returnObj.put("IS_BACK_TO_FREETOOL_ENABLED", LicenseManager.getInstance().isFreeTool());
            returnObj.put("IS_RTL", UserUtil.isRTLEnabled(request));
			returnObj.put("IS_DEMO", com.calvodex.ads.fw.util.CommonUtil.isDemo());
			returnObj.put("IS_SSOUT_ENABLED", SSOutHandler.isSSOutEnabled());
			returnObj.put("IS_MFA_BACKUP_CODES_ENABLED", "1".equals(AdvancedPolicyHandler.getRequiredPCValue((Long) session.getAttribute("POLICY_ID"), "BACKUP_VERIFICATION_CODE_ENABLED", "SSPSecurity")));
			returnObj.put("BUILD_NUMBER", com.calvodex.ads.fw.util.CommonUtil.getBuildNumber());
			returnObj.put("PRODUCT_VERSION", com.calvodex.ads.fw.util.CommonUtil.getProductVerion());
			returnObj.put("IS_SSL_ENABLED", SSLHandler.isSSLEnabled());
			returnObj.put("IS_HTTPS_ENABLED_IN_ACCESS_URL", AccessURLHandler.isHttpsEnabled());
			// User units are reported as enabled for license product version 6.0 or above, or when
			// the parameter says so for older versions.
			returnObj.put("IS_EMFA_USER_UNITS_ENABLED", LicenseManager.getInstance().getLicenseProductVersion(null) >= 6.0 || Boolean.parseBoolean(ADSSPPersUtil.getSyMParameter("IS_EMFA_USER_UNITS_ENABLED")));
			// The force-enrollment attribute is read through toString, so both a Boolean and a
			// String "true" give true; a missing attribute gives false.
			Boolean isEnrollHTA = session.getAttribute("isForceEnrollment") != null ? Boolean.valueOf(session.getAttribute("isForceEnrollment").toString()) : false ;
			returnObj.put("IS_HTA_SSP_IFRAME", isEnrollHTA);
			returnObj.put("BLOCKED_USER_REPORT_MENU_ID", LHSMenuHandler.getReportMenuID(Integer.valueOf(112)));
			returnObj.put("ENROLLED_USERS_REPORT_MENU_ID", LHSMenuHandler.getReportMenuID(Integer.valueOf(104)));
			returnObj.put("LICENSED_USERS_REPORT_MENU_ID", LHSMenuHandler.getReportMenuID(Integer.valueOf(107)));
			String migrationStatus = ADSSPPersUtil.getSyMParameter("MIGRATE_IDVF_STATE"); //NO OUTPUTSTRINGCHECK
			// The redirect flag is true only while the migration state parameter is empty.
			returnObj.put("REDIRECT_TO_MFA_FAILURE_REPORT", StringUtil.isEmpty(migrationStatus));
            Boolean isClientEncryptionEnabled = ClientEncryptionHandler.isEnabled(true);
            returnObj.put("PII_CLIENT_ENCRYPTION_ENABLED", isClientEncryptionEnabled);
            // The public key and AES key are added only when client encryption is enabled, so the
            // client must check the flag before reading them.
            if (isClientEncryptionEnabled)
            {
                returnObj.put("PII_CLIENT_ENCRYPTION_PUBLIC_KEY", ClientEncryptionHandler.getPublicKey());
                returnObj.put("PII_CLIENT_ENCRYPTION_AES_KEY", ClientEncryptionHandler.getAESSecretKey());
            }
            Properties productDetails = LicenseUtil.getProductDetails();
            // Defaults of "false" and an empty name apply when the product details lack the
            // rebranding properties.
            returnObj.put("IS_OEM_REBRANDING_ENABLED", productDetails.getProperty("product.rebranding_enabled", "false"));
            returnObj.put("OEM_REBRANDING_PRODUCT_NAME", productDetails.getProperty("product.rebranding_name", ""));
            com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, returnObj.toString());
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, ":: Exception in the getHeaderElements:: " + e.getMessage(), e); //No I18N
        }
    }
     /**
      * Lists integrated products with their connection status and visibility, only for a signed-in
      * technician; everyone else receives an empty JSON object.
      */
     public void getIntegratedProductDetails(HttpServletRequest request, HttpServletResponse response) 
     {
         JSONObject responseObject = new JSONObject();
          try 
          {
             HttpSession session = request.getSession(false);
             Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
             if (loginId != null && request.getUserPrincipal() != null) 
             {
                  ArrayList adsspRoles = (ArrayList)session.getAttribute("ROLES");
                  if (ADSSPRoleHandler.isTechnician(adsspRoles)) 
                  {
                       boolean isAnyProductIntegrated = false;
                       // Products are sorted before the loop, and the order matters because the
                       // flag set below affects every later entry.
                       JSONArray integratedProductsArray = JSONUtil.sortJSONArray(JumpToHandler.getProductSettingsWOP(request));
                       for (int i = 0; i < integratedProductsArray.length(); i++)
                       {
                            JSONObject productData = integratedProductsArray.getJSONObject(i);
                            boolean isIntegrated = productData.optBoolean("IS_INTEGRATED");
                           // isAnyProductIntegrated latches true at the first integrated product
                           // and stays true. Example: for [A not integrated, B integrated, C with
                           // IS_INTEGRATED false], A is not tested while B and C are.
                           if (isIntegrated && !isAnyProductIntegrated )
                           {
                              isAnyProductIntegrated = true;
                           }
                           if (isAnyProductIntegrated && productData.has("IS_INTEGRATED")) 
                           {
                               // A connection test that throws marks that product "down" without
                               // stopping the loop; a normal return marks it "up".
                               try
                               {
                                   JumpToHandler.testConnection(productData, false);
                                   integratedProductsArray.getJSONObject(i).put("SERVER_STATUS", "up");
                               }
                               catch (Exception e)
                               {
                                   integratedProductsArray.getJSONObject(i).put("SERVER_STATUS", "down");
                               }
                           }
                           boolean isEnabled = productData.optBoolean("IS_ENABLED");
                           boolean isPrimaryProduct = productData.optBoolean("IS_PRIMARY_PRODUCT");
                            // A product is shown only when it is enabled and is either the primary
                            // product or integrated.
                            boolean showProduct = isEnabled && (isPrimaryProduct || isIntegrated);
                           integratedProductsArray.getJSONObject(i).put("SHOW_PRODUCT", showProduct);
                     }
                     responseObject.put("INTEGRATED_PRODUCTS", integratedProductsArray);
                 }
             }
             com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
         }
         catch (Exception e)
         {
            logger.log(Level.SEVERE, ":: Exception in the getIntegratedProductDetails:: " + e.getMessage(), e); //No I18N
         }
     }


    /**
     * Writes only the directory-search part of the header; unlike getHeaderElements, the anonymous
     * fallback is a separate if, so it can override a profile already found, and the org chart
     * also requires search to be enabled.
     */
    public void getDSHeaderElements(HttpServletRequest request, HttpServletResponse response) 
    {
        JSONObject returnObj = new JSONObject();
        try
        {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            DirectorySearchHandler dirSearchInstance = DirectorySearchHandler.getInstance();
            Long searchProfileId = dirSearchInstance.getPolicySearchProfileId((Long) session.getAttribute("POLICY_ID"));
            if (searchProfileId == null && ADSSPRoleHandler.isADSSPUser(loginId))
            {
                searchProfileId = 1L;
            }
            if (loginId == null && dirSearchInstance.isAnanomousESearchEnabled(1L))
            {
                searchProfileId = 1L;
            }
            Boolean isDirectorySearchEnabled = searchProfileId != null ? dirSearchInstance.isSearchProfileEnabled(searchProfileId) && (loginId == null || LicenseUtil.isUserLicensedForSSPR(loginId)) : false;
            returnObj.put("DIRECTORY_SEARCH_ENABLED", isDirectorySearchEnabled);
            if (isDirectorySearchEnabled)
            {
                returnObj.put("SEARCH_BOX_PROPS", dirSearchInstance.getSearchBoxPropsForEnabled());
            }
            returnObj.put("IS_ORG_CHART_ENABLED", isDirectorySearchEnabled && (dirSearchInstance.isOrgChartEnabled(searchProfileId)));
            returnObj.put("SHOW_DS_IN_LOGIN_PAGE", isDirectorySearchEnabled && dirSearchInstance.getReqValues("SHOW_ON_LOGIN_PAGE", searchProfileId).equals("1"));
            com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, returnObj.toString());
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, ":: Exception in the getDSHeaderElements:: " + e.getMessage(), e); //No I18N
        }
    }


    /**
     * Returns the main tabs for the signed-in user with role, cluster, delegated-action,
     * enrollment and service-desk integration details; the tabs come from the ADMP_AAA_DETAILS
     * table prepared in the session.
     */
    public void getMainTabs(HttpServletRequest request, HttpServletResponse response)
    {
        JSONObject returnObj = new JSONObject();
        JSONObject requestObject = new JSONObject();
        try
        {
            CommonUtil.parseRequest(request, requestObject);
            Long loginId = AuthUtil.getUserCredential().getLoginId();
            HttpSession session = request.getSession();
            ArrayList adsspRoles = (ArrayList)session.getAttribute("ROLES");
            Long policyId = (Long)session.getAttribute("POLICY_ID");
            JSONArray availableTabs;
            
            // A user whose only role is SelfService Portal gets the self-service tab list and is
            // flagged in the session as a domain user; anyone else gets the technician tab list.
            if (adsspRoles.contains("SelfService Portal") && adsspRoles.size() == 1)
            {
                Hashtable aaaDetails = (Hashtable) session.getAttribute("ADMP_AAA_DETAILS");
                availableTabs = (JSONArray) aaaDetails.get("AVAILABLE_SS_TABS");
                request.getSession().setAttribute("IS_DOMAIN_USER", true);
                
                addOrRemoveApplicationsTab(availableTabs, policyId, loginId, request);
                
            }
            else
            {
                Hashtable aaaDetails = (Hashtable) session.getAttribute("ADMP_AAA_DETAILS");
                availableTabs = (JSONArray) aaaDetails.get("AVAILABLE_TABS");
                returnObj.put("IS_DOMAIN_USER_TECNICIAN", false);
                String domainName = (String) session.getAttribute("DOMAIN_NAME");
                // A technician who is also a domain user additionally receives the self-service
                // tabs, with the applications tab adjusted, except in the free-tool module.
                if (ADSSPRoleHandler.isDomainUserTechnician(loginId, domainName, adsspRoles))
                {
                    if (!LicenseUtil.isFreeToolModule())
                    {
                    	JSONArray selfServiceTabs = (JSONArray) aaaDetails.get("AVAILABLE_SS_TABS");
						addOrRemoveApplicationsTab(selfServiceTabs, policyId, loginId, request);						
                        returnObj.put("SELFSERVICE_TABS", selfServiceTabs);
                    }
                    returnObj.put("IS_DOMAIN_USER_TECNICIAN", true);
                }
            }
            // Operators and Super Admins get their left-hand menus placed in the session before
            // the response is built.
            if (ADSSPRoleHandler.isOperator(adsspRoles) || ADSSPRoleHandler.isSuperAdmin(adsspRoles))
            {
                LHSMenuHandler.setLHSMenusInSession(request);
            }
            returnObj.put("MAIN_TABS",  availableTabs);
            // Login id 1 is reported as the admin user.
            returnObj.put("IS_ADMIN_USER", loginId.longValue() == 1L);
            returnObj.put("IS_SUPER_ADMIN", adsspRoles.contains("Super Admin"));
            returnObj.put("IS_OPERATOR", adsspRoles.contains("Operator"));
            returnObj.put("IS_FREETOOL", LicenseUtil.isFreeToolModule());
            returnObj.put("CONTEXT", request.getContextPath() != null ? request.getContextPath() : "");
            returnObj.put("IS_CLUSTERING_ENABLED", ClusterUtil.isClusteringEnabled());
            returnObj.put("IS_CLUSTER_FILE_UPDATE_ALLOWED", ClusterUtil.isFileUpdateAllowed());
            returnObj.put("IS_REQ_FROM_CLUSTER", ClusterUtil.isRequestFromLoadBalancer(request));
            returnObj.put("IS_CLUSTER_PRIMARY", ClusterUtil.isClusteringEnabled() && ClusterUtil.isPrimaryNode());
            JSONObject delegatedAction = new JSONObject();
            delegatedAction.put("IS_GINA", ADSSPRoleHandler.isActionIdPresentForUser(request, TechnicianHandler.LOGIN_AGENT_CUSTOMIZE_MANAGE_ACTION));
            delegatedAction.put("IS_CCU", ADSSPRoleHandler.isActionIdPresentForUser(request, TechnicianHandler.CACHED_CREDENTIAL_ACTION));
            delegatedAction.put("IS_LICENSE_MGMT", ADSSPRoleHandler.isActionIdPresentForUser(request, TechnicianHandler.LICENCE_MANAGEMENT_MENU));
            returnObj.put("ALLOWED_ACTIONS", delegatedAction);
            
           // Node host, protocol, port and the primary node URL are sent only when clustering is
           // enabled, with host, protocol and port lowercased.
           if (ClusterUtil.isClusteringEnabled())
            {
                JSONObject details = com.calvodex.ads.fw.util.CommonUtil.getServerDetails();
                returnObj.put("NODE_HOST", details.optString("HOST_NAME").toLowerCase()); //No I18N
                 returnObj.put("NODE_PROTOCOL", details.optString("PROTOCOL").toLowerCase()); // No I18N
                returnObj.put("NODE_PORT", details.optString("PORT").toLowerCase()); //No I18N
                returnObj.put("CLUSTER_PRIMARY_URL", ClusterUtil.getPrimaryUrl() + request.getContextPath());
            }
            
            returnObj.put("IS_ADSSP_USER", ADSSPRoleHandler.isADSSPUser(loginId));
            
            MFAUtil.parseRequestForMFA(request, requestObject);
            
            // No enrollment token is looked up without a policy id, and enrollment is reported
            // disabled unless the token's own policy and login have enrollment enabled.
            EnrollmentToken enrollmentToken = policyId != null ? EnrollmentHandler.getProductEnrollmentToken(loginId, policyId, requestObject) : null;
            if(enrollmentToken != null && EnrollmentHandler.isEnrollmentEnabled(enrollmentToken.getPolicyId(), enrollmentToken.getLoginId())){
                returnObj.put("IS_ENROLLED", enrollmentToken.isEnrolled());
                returnObj.put("IS_PARTIALLY_ENROLLED", enrollmentToken.isPartiallyEnrolled());
                returnObj.put("IS_ENROLLMENT_ENABLED", true);
                returnObj.put("IS_SYSTEM_MFA", MFAUtil.hasSystemMFASession(session));
                returnObj.put("IS_TFA_SKIPPED_USER",request.getSession().getAttribute("IS_TFA_SKIPPED_USER") != null ? request.getSession().getAttribute("IS_TFA_SKIPPED_USER") : false);
                
                JSONObject enrollmentConfig = MFAAdvancedConfigHandler.getModuleFlagValues((Long) request.getSession().getAttribute("POLICY_ID"), "ENROLLMENT");
                returnObj.put("FORCE_ENROLLMENT", enrollmentConfig.optString("FORCE_ENROLLMENT").equalsIgnoreCase("1"));
                
                // When the session asks to hide the enrollment tab and the user is already
                // enrolled, both the enrollment permission and the tab are dropped.
                if(Boolean.valueOf(String.valueOf(session.getAttribute("HIDE_ENROLLMENT_TAB"))) && enrollmentToken.isEnrolled()){
                    PrivilegeAuthorizer.Handler.addOrRemovePermission((Hashtable)session.getAttribute("ADMP_AAA_DETAILS"), PrivilegeAuthorizer.PERMISSION.ENROLLMENT, false);
                    ADSSPRoleHandler.removeFromAvailableTabs(TabCustomization.ENROLLMENT_TAB_ID, availableTabs);
                }
            }
            else {
                returnObj.put("IS_ENROLLMENT_ENABLED", false);
            }
            // A user who skipped two-factor setup is always forced into enrollment, overriding the
            // policy flag, and the final value is stored in the session.
            if(returnObj.optBoolean("IS_TFA_SKIPPED_USER")) {
                returnObj.put("FORCE_ENROLLMENT",true);
            }
            request.getSession().setAttribute("FORCE_ENROLLMENT",returnObj.optBoolean("FORCE_ENROLLMENT"));
            // FORCE_UPDATE is sent only when the session holds it, and it must be a String because
            // of the cast.
            if(request.getSession().getAttribute("FORCE_UPDATE") != null)
            {
          returnObj.put("FORCE_UPDATE", ((String) request.getSession().getAttribute("FORCE_UPDATE")).equalsIgnoreCase("true"));
        }
            
            // To check whether SDP (non-cloud) is integrated
            
            String sdpProductName = "CalvoDex ServiceDesk Plus";
            
            // When the product named in sdpProductName is integrated, its URL is taken from the
            // first key of the returned settings object.
            boolean isSDPIntegrated = com.calvodex.ads.fw.util.CommonUtil.isProductIntegrated(sdpProductName);
            
            returnObj.put("IS_SDP_INTEGRATED", isSDPIntegrated);
            if (isSDPIntegrated)
            {
                JSONObject productSettings = JumpToHandler.getProductSettings(sdpProductName);

                String key = (String)productSettings.keys().next();

                String url = productSettings.optJSONObject(key).optString("URL");

                returnObj.put("SDP_URL", url);
            }
            
            // To check whether SDP (cloud) is integrated
            
            boolean isSPDCloudIntegrated = SDPCloudHandler.isSDPCloudIntegrated();
            
            returnObj.put("IS_SDP_CLOUD_INTEGRATED", isSPDCloudIntegrated);
            // The cloud URL is looked up in a JSON map of URLs keyed by data center, using the
            // data center stored for the cloud product; a missing key yields an empty string.
            if (isSPDCloudIntegrated) 
            {
                Long productId = com.calvodex.ads.fw.util.CommonUtil.getProductId("CalvoDex ServiceDesk Plus Cloud");

                String dataCenter = com.calvodex.ads.fw.util.CommonUtil.getProductParamValue(productId, "DATA_CENTER");

                String sdpCloudURL = new JSONObject(com.calvodex.ads.fw.util.CommonUtil.getProductParamValue(com.calvodex.ads.fw.util.CommonUtil.getProductId(), "SDPONDEMAND_DOMAIN_API_URLS")).optString(dataCenter);

                returnObj.put("SDP_CLOUD_URL", sdpCloudURL );            
            }
            com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, returnObj.toString());
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, ":: Exception in the getMainTabs:: " + e.getMessage(), e); //No I18N
        }
    }
    
    /**
     * Returns the left-hand menus for the tab named in the TAB_NAME request parameter.
     */
    public void getLHSMenus(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            String tabName = request.getParameter("TAB_NAME");
            JSONObject lhsMenus = LHSMenuHandler.getLHSMenus(request, response, tabName);
            com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, lhsMenus.toString());
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "::Exception in getLHSMenus::" + e.getMessage(), e); //No I18N
        }
    }
    
    /**
     * Returns the child action names for the ACTION_NAME parameter; putOpt omits CHILD_ACTIONS
     * when the list is null, and exceptions are logged rather than thrown despite the throws
     * clause.
     */
    public void getChildActions(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        try
        {
            JSONObject responseObj = new JSONObject();
            String actionName = request.getParameter("ACTION_NAME");
            List childActions = TechnicianHandler.getChildActionNames(request, actionName);
            responseObj.putOpt("CHILD_ACTIONS",childActions);
            com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObj);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "::Exception in getChildActions::", e); //No I18N
        }
    }
     /**
      * Shows or hides the applications tab in the given tab array and sets the matching
      * domain-user permission in the session's AAA details, based on the user's licensed
      * application accounts and the policy.
      */
     public void addOrRemoveApplicationsTab(JSONArray availableTabs,Long policyId,Long loginId,HttpServletRequest request){
		try{
			HttpSession session = request.getSession();
			boolean isApplicationTabPresent = false;
    	// The scan stops at the first tab whose SELF_SERVICE_TAB_ID matches the applications tab
    	// id.
    	for(int index = 0; index<availableTabs.length(); index++){
     		JSONObject tab = availableTabs.getJSONObject(index);
     		if(TabCustomization.LINK_ACCOUNT_TAB_ID.equals(tab.optLong("SELF_SERVICE_TAB_ID"))){
     			isApplicationTabPresent = true;
     			break;
     		}
     	}
     	JSONArray configuredAppUserAccounts = LicenseComponentUtil.getLicensedAppList(loginId, ADSSPUserHandler.getLogonUserDetails(loginId));
     	
     	// Any policy value other than "0" makes hiding a candidate; the accounts checked next can
     	// still cancel it.
     	boolean hideApplicationTab = !AdvancedPolicyHandler.getRequiredPCValue(policyId, "HIDE_APPLICATION_TAB", "SSPPolicyGeneral").equals("0");
		
		if (hideApplicationTab)
		{
			for (int index = 0; index < configuredAppUserAccounts.length(); index++)
			{
				JSONObject appAccount = configuredAppUserAccounts.getJSONObject(index);
				// Modules are uppercased so the checks ignore case. Example: "sso,password_sync"
				// contains SSO, so the tab stays visible.
				String iamModule = appAccount.optString("MODULES", null).toUpperCase();

				// An SSO or bookmark account, or a password-sync account without auto linking, is
				// something the user acts on from the tab, so any one of them keeps it visible.
				if (
						iamModule.contains("SSO") || iamModule.contains("BOOKMARK") ||
						(iamModule.contains("PASSWORD_SYNC") && !appAccount.getBoolean("IS_AUTO_LINKING_ENABLED"))
					)
				{
					hideApplicationTab = false;
					break;
				}
			}
		}

		// The tab and permission are removed only if the tab is present and either hiding still
		// applies or the user has no licensed accounts.
		if (( hideApplicationTab || configuredAppUserAccounts.length() == 0 ) && isApplicationTabPresent)
		{
     		PrivilegeAuthorizer.Handler.addOrRemovePermission((Hashtable)session.getAttribute("ADMP_AAA_DETAILS"), PrivilegeAuthorizer.PERMISSION.IAM_DOMAIN_USER_ACCESS, false);
     		ADSSPRoleHandler.removeFromAvailableTabs(TabCustomization.LINK_ACCOUNT_TAB_ID, availableTabs);
     	}
     	// The tab and permission are added only when the user has accounts, the tab is absent and
     	// hiding does not apply, so the two branches never both run.
     	if (configuredAppUserAccounts.length() > 0 && !isApplicationTabPresent && !hideApplicationTab)
     	{
     		PrivilegeAuthorizer.Handler.addOrRemovePermission((Hashtable)session.getAttribute("ADMP_AAA_DETAILS"), PrivilegeAuthorizer.PERMISSION.IAM_DOMAIN_USER_ACCESS, true);
     		ADSSPRoleHandler.addToAvailableTabs(policyId, TabCustomization.LINK_ACCOUNT_TAB_ID, availableTabs);
     	 }
		}
     	catch(Exception e){
     		logger.log(Level.SEVERE,"Exception in addOrRemoveApplicationsTab "+e.getMessage(),e); //NO I18N
		}
     	
     }

}
