/*
 * Answers a few fixed GET URIs under /application by building one JSON object and writing it as
 * the response, and answers one POST URI that resets per-node storage notifications. The user-info
 * route reads the login identity from session attributes whose names depend on the mode:
 * ADMP-integrated, OMP-integrated or standalone. It then adds licensing, build, date-format, CSRF,
 * two-factor and push-notification details. getUserInfo stores whether the caller is the default
 * admin in a static flag, and reads it back later in the same call through isDefaultAdminAccount.
 * Exceptions are printed and swallowed, so a failure before the final print leaves the response
 * body empty.
 */
package com.calvodex.rmp.init;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.rmp.admin.ServerSettings;
import com.calvodex.rmp.admin.authentication.ADSAuthHandler;
import com.calvodex.rmp.admin.authentication.RMPADAuthentication;
import com.calvodex.rmp.admin.authentication.RMPTwoFactorHandler;
import com.calvodex.rmp.common.DidHandler;
import com.calvodex.rmp.common.LoginAction;
import com.calvodex.rmp.common.RMPTabHandler;
import com.calvodex.rmp.common.i18n.JsMessage;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.constants.RmpConstants;
import com.calvodex.rmp.db.dbhelper.GetAttributeData;
import com.calvodex.rmp.es.ESConstants;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.es.cluster.ESClusterHealthCheck;
import com.calvodex.rmp.es.node.NodeConfiguration;
import com.calvodex.rmp.es.security.CertificateGenerator;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.licensing.ProductSubscriptionInfo;
import com.calvodex.rmp.office365.O365Util;
import com.calvodex.rmp.settings.DomainSettings;
import com.calvodex.rmp.technician.RMPTechnicianHandler;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.Reflector;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class Init extends HttpServlet
{
	/**
	 * Static, so one value is shared by every request and instance; each getUserInfo call
	 * overwrites it.
	 */
	private static boolean defaultAdminAccount = false;
	
	/**
	 * Routes by exact match on the full request URI, which includes any context path, so the paths
	 * match only as written.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		try
		{
			JSONObject json = new JSONObject();
			// getSession() creates a session when none exists, and the session attributes read
			// later may then be null.
			HttpSession session = request.getSession();
			
			if(request.getRequestURI().equals("/application/getUserInfo"))
			{
				// In ADMP mode the reflective licensing call held by Reflector runs before the
				// user info is gathered.
				if(GeneralUtil.isRMPIntegratedToADMP())
				{
					Reflector.licenseMgr.invoke(Reflector.getInstance);
				}
				json.put("userInfo", getUserInfo(session, request));
			}
			else if(request.getRequestURI().equals("/application/GetTabs"))
			{
				// The technician handler also receives the response object, not only the session
				// and request.
				JSONObject actions = RMPTechnicianHandler.getActions(session, request, response);
				json.put("actions", actions);
				
				JSONObject tabs = RMPTabHandler.getMainTabs(session);
				// Both tab structures are sent as JSON text inside string values, so the client
				// has to parse them a second time.
				json.put("mainTabs", tabs.getJSONArray("mainTabs").toString());
				json.put("subTabs", tabs.getJSONObject("subTabs").toString());
			}
			else if(request.getRequestURI().equals("/application/getJSBundle"))
			{
				// The bundle follows the server's default locale, not the locale of the request.
				JsMessage jsResourceBundle = ResourceBundleMgr.getInstance().getJsMessageBundle(I18NUtil.getDefaultLocale());
				json.put("jsRb", jsResourceBundle.getJsonObject().toString());
			}
			else if(request.getRequestURI().equals("/application/getDomainDetails"))
			{
				// With org.json, put with a null value removes the key, so in OMP mode
				// domainDetails is left out of the response entirely.
				json.put("domainDetails", GeneralUtil.isRMPIntegratedToOMP() ? null : DomainSettings.get(request));
			}
			else if(request.getRequestURI().equals("/application/getIsTabsDeprecated"))
			{
				json.put("isTabsDisplayed", GeneralUtil.isRMPIntegratedToOMP() ? null : GeneralUtil.displayDeprecatedTabs());
			}
			// Set after the routing chain, so a GET to any other URI returns "{}".
			response.setContentType("application/json;charset=utf-8");
			response.getWriter().print(json);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		// Any other POST URI gets an empty response with no content type.
		if(request.getRequestURI().equals("/application/setESNotifications")){
			try
			{
				// Only the NODE_NAME of each returned node record is read.
				JSONObject allNodes=ESClusterDetails.getESRepositories(false, false);
				Iterator nodeKeys=allNodes.keys();
				int storageLowNodes = 0,nodesToBeNotified=0;
				while(nodeKeys.hasNext())
				{
					JSONObject nodeObj=allNodes.getJSONObject(nodeKeys.next().toString());
					String nodeName=nodeObj.getString("NODE_NAME");
					// Every node's NOTIFIED_FOR_STORAGE column is set to the string "false" before
					// setNotifications runs after the loop.
					NodeConfiguration.updateColoumnByNodeName(nodeName, "NOTIFIED_FOR_STORAGE", "false");
				}
				ESClusterHealthCheck.setNotifications();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * Builds the user-info object. The login name and id come from different session keys per
	 * mode, and many later keys are included only outside OMP mode.
	 */
	private JSONObject getUserInfo(HttpSession session, HttpServletRequest request) throws Exception
	{
		JSONObject userInfo = new JSONObject();
		String loginName;
		Long loginId;

		if(GeneralUtil.isRMPIntegratedToADMP()){
			// In ADMP mode this runs before the other LicenseUtil calls below.
			LicenseUtil.setLicenseData();
			loginName = (String) session.getAttribute("username");
			if(loginName == null){
				// Falls back to the container principal when the session has no username.
				loginName = request.getUserPrincipal().getName();
			}
			loginId = (Long) session.getAttribute("SESSION_LOGIN_ID");
		}
		else if(GeneralUtil.isRMPIntegratedToOMP()){
			// String.valueOf turns a missing attribute into the text "null", not a null reference.
			loginName = String.valueOf(session.getAttribute("O365_SESSION_LOGIN_ID"));
			loginId = (Long) session.getAttribute("O365_SESSION_LOGIN_ID");
		}
		else{
			loginName = (String) session.getAttribute("LOGIN_NAME");
			loginId = (Long) session.getAttribute("LOGIN_ID");
		}

    	// Default admin means login id 1 and name "admin" in any case. Outside OMP mode loginId
    	// and loginName must be non-null here, or the comparison throws. isDefaultAdmin is added
    	// only when true.
    	if(!GeneralUtil.isRMPIntegratedToOMP() && loginId.compareTo(1L) == 0 && loginName.equalsIgnoreCase("admin")){
			defaultAdminAccount = true ;
			userInfo.put("isDefaultAdmin",true);
    	}
		else{
    		defaultAdminAccount = false;
    	}

		String subscriptionType = (String) session.getAttribute("subscriptionType");
		// Prefers the session value, and otherwise uses the license subscription number as text,
		// for example 2 becomes "2".
		if(subscriptionType == null){
			subscriptionType = Integer.toString(LicenseUtil.getSubscriptionType());
		}
		String links = (String) session.getAttribute("links");
		// Links are fetched only in ADMP mode. Otherwise a null value makes the LINKS put leave
		// the key out.
		if(GeneralUtil.isRMPIntegratedToADMP() && links == null){
			links = LicenseUtil.getLicensingLinks().toString();
		}

		userInfo.put("IS_INTERNET_CONNECTED", false);
		boolean isMailServerConfigured = false;
		// Checked only in standalone mode, where "configured" means the mailer settings contain
		// ADMIN_MAIL_ID.
		if (!GeneralUtil.isRMPIntegratedToADMP() && !GeneralUtil.isRMPIntegratedToOMP()) {
			isMailServerConfigured = ServerSettings.getMailerSettings(null).has("ADMIN_MAIL_ID");
		}

		if (!GeneralUtil.isRMPIntegratedToOMP())
		{
			userInfo.put("AD_AZURE_ATTRIBUTE_DATA", GetAttributeData.getADAzureAttributeDetails());
			userInfo.put("LOGON_USER", loginName);
		}

		userInfo.put("IS_MAILSERVER_CONFIGURED", isMailServerConfigured);
		userInfo.put("IS_DEMO", LicenseUtil.isDemo());
		userInfo.put("LOCAL_MACHINE_NAME", CertificateGenerator.getlocalHostName().toLowerCase());
		userInfo.put("IS_PPM_BUILD", GeneralUtil.isRMPIntegratedToOMP() ? null : GeneralUtil.displayDeprecatedTabs());
		userInfo.put("FIRST_INSTALLED_VERSION", GeneralUtil.firstInstalledVersion());
		userInfo.put("SUBSCRIPTION_TYPE", subscriptionType);
		userInfo.put("IS_ADMP_BACKUP_ADDON", ProductSubscriptionInfo.isADMPBackupAddon);
		// Any of these session values may be null, in which case put omits the key.
		userInfo.put("DOMAIN_VS_ROLES", (JSONObject) session.getAttribute("domainVsRoles"));
		userInfo.put("IS_DOMAIN_USER", (Boolean) session.getAttribute("isDomainUser"));
		userInfo.put("IS_O365_USER", (Boolean) session.getAttribute("isO365User"));
		userInfo.put("ALL_DOMAINS_DELEGATED", (Boolean) session.getAttribute("allDomainsDelegated"));

		if(session.getAttribute("notification") != null){
			userInfo.put("NOTIFICATION", (String) session.getAttribute("notification"));
		}
		userInfo.put("LINKS", links);
		userInfo.put("RMP_DID", DidHandler.rmpDid);
		// Port values come from server.xml, and HTTP_PORT is added only when an HTTP entry exists.
		JSONObject productSettingsServerXml = new XMLHandler("server.xml").getConnectionSettings();
		if(productSettingsServerXml.has("HTTP")){
			userInfo.put("HTTP_PORT", (String) productSettingsServerXml.get("HTTP"));
		}

		if(!GeneralUtil.isRMPIntegratedToOMP()){
			userInfo.put("CURRENTLY_TRACKING", LicenseUtil.getEnableUserCount());
		}
		JSONObject licenseDetails = LicenseManager.getLicenseDetails();
		// -1 is used when the license details carry no DAYS_TO_EXPIRE.
		userInfo.put("DAYS_TO_EXPIRE", licenseDetails.has("DAYS_TO_EXPIRE") ? licenseDetails.getInt("DAYS_TO_EXPIRE") :-1);
		if(!GeneralUtil.isRMPIntegratedToOMP())
		{
			userInfo.put("IS_DEMO", LicenseUtil.isDemo());

			userInfo.put("IS_MAILSERVER_CONFIGURED", isMailServerConfigured);
			userInfo.put("CURRENTLY_TRACKING", LicenseUtil.getEnableUserCount());
			userInfo.put("MULTI_VALUE", GetAttributeData.getMultiValueDetails());
			userInfo.put("GPO_DETAILS", GetAttributeData.getGpoData());
			userInfo.put("CUSTOM_GPO", GetAttributeData.getCustomGpo());
			userInfo.put("ATTRIBUTE_DATA", GetAttributeData.getAttributeDetails());
		}
		userInfo.put("VERSION_NUMBER", GeneralUtil.getBuildProperty("product.version"));
		userInfo.put("BUILD_NUMBER", GeneralUtil.getBuildProperty("product.build_number"));
		userInfo.put("PROCESSOR_ARCHITECTURE", GeneralUtil.getBuildProperty("product.processor_architecture"));
		userInfo.put("PRODUCT_HOME", System.getProperty("server.dir"));
		userInfo.put("IS_GDPR_ENABLED", GeneralUtil.isGDPREnabled());
		userInfo.put("IS_REMOTE", GeneralUtil.isRemoteRequest(request));
		userInfo.put("IS_RMP_INTEGRATED_TO_ADMP", GeneralUtil.isRMPIntegratedToADMP());
		userInfo.put("IS_DAILY_FULLBACKUP_ENABLED", Boolean.parseBoolean(GeneralUtil.getSystemParamsValue("IS_DAILY_FULLBACKUP_ENABLED")));
		userInfo.put("IS_OMP_LICENSE_USED", RmpConstants.ADDON_PRODUCTS_LIST.contains(GeneralUtil.getProductName()));
		userInfo.put("OMP_ADDON_LICENSE_TYPE", O365Util.getAddonLicenseType());
		userInfo.put("IS_RMP_INTEGRATED_TO_OMP", GeneralUtil.isRMPIntegratedToOMP());
		if(GeneralUtil.isRMPIntegratedToOMP()){
			userInfo.put("INTEGRATED_PRODUCT_NAME", GeneralUtil.getBuildProperty("product.name"));
		}
		String timeZone = DateTimeUtil.getTimeZone();
		userInfo.put("TIME_ZONE", timeZone);
		userInfo.put("TIME_ZONE_OFFSET", DateTimeUtil.getTimeZoneOffset(timeZone));
		// The order of replacements matters. For example, "EEE dd-MM-yyyy" becomes "EEE
		// DD-MM-yyyy", then "EEE DD-MM-YYYY", then "ddd DD-MM-YYYY". Replacing E last keeps its
		// new d characters from being turned into D.
		userInfo.put("DATE_TIME_FORMAT", DateTimeUtil.getDateTimeFormat().replace('d', 'D').replace('y', 'Y').replace('E', 'd'));
		userInfo.put("DATE_FORMAT", DateTimeUtil.getDateFormat().replace('d', 'D').replace('y', 'Y').replace('E', 'd'));
		userInfo.put("TIME_FORMAT", DateTimeUtil.getTimeFormat());
		userInfo.put("LOCALHOST_NODE_NAME", ESConstants.LOCALHOST_NODE_NAME);

		// Sets the web root's real path as a request attribute before the CSRF lookups, unless an
		// earlier step already set it.
		if (request.getAttribute("ZSEC_CONTEXT_PATH") == null) {
			request.setAttribute("ZSEC_CONTEXT_PATH", request.getServletContext().getRealPath(""));
        }
		userInfo.put("csrfParam", SecurityUtil.getCSRFParamName(request));
		userInfo.put("csrfCookieName", SecurityUtil.getCSRFCookieName(request));

		if(GeneralUtil.isRMPIntegratedToOMP())
		{
			// The role handler lives in the host product, so it is looked up by name
			String extTechnicianClassname = "com.calvodex.o365.server.authentication.account.RoleHandler";
			// Any lookup or invocation failure propagates out of getUserInfo to doGet's catch. The
			// method is static, hence the null target.
			Class<?> extTechnicianClass = Class.forName(extTechnicianClassname);
			Class<?>[] argTypes = new Class[] {Long.class };
			Method extTechnicianMethod = extTechnicianClass.getMethod("isSuperAdmin", argTypes);
			boolean isSuperAdmin = (Boolean) extTechnicianMethod.invoke(null, AuthUtil.getUserCredential().getUserId());
			userInfo.put("IS_SUPER_ADMIN", isSuperAdmin);
		}

		boolean isTwoFactorConfigured = false;
		// Reported as configured only when two-factor authentication is enabled and the user's
		// enrollment details say IS_ENROLLED; optBoolean gives false when the key is missing.
		if(RMPTwoFactorHandler.isTwoFactorAuthEnabled())
		{
			String domainName = (String) session.getAttribute("DOMAIN_NAME");
			JSONObject enrollmentDetails = RMPTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName);
			if(enrollmentDetails.optBoolean("IS_ENROLLED"))
			{
				isTwoFactorConfigured = true;

			}
		}
		userInfo.put("IS_TFA_CONFIGURED", isTwoFactorConfigured);

		int subscriptionTypeInt = -1;
				
		// ADMP mode asks LicenseUtil, and the other modes use the static value in
		// ProductSubscriptionInfo.
		if(GeneralUtil.isRMPIntegratedToADMP()){
			subscriptionTypeInt = LicenseUtil.getSubscriptionType();
		}
		else{
			subscriptionTypeInt = ProductSubscriptionInfo.subscriptionType ;
		}

		// Only subscription type 2 gets ifLogin, HTTPS_PORT and the default-password check.
		if(subscriptionTypeInt == 2){
			RMPADAuthentication rmpadAuthentication = new RMPADAuthentication() ;

			// Read before setIfLogin is called, so the response carries the value as it was before
			// this request.
			userInfo.put("ifLogin",rmpadAuthentication.isIfLogin());
			rmpadAuthentication.setIfLogin();
			// org.json get throws when HTTPS is absent from server.xml, which ends the whole
			// request in doGet's catch.
			String httpsport = (String)productSettingsServerXml.get("HTTPS");
			userInfo.put("HTTPS_PORT",httpsport);
			// Reads the flag set earlier in this same call.
			if(!GeneralUtil.isRMPIntegratedToADMP() && isDefaultAdminAccount()) {
				userInfo.put("isDefaultCredentials" ,LoginAction.checkIsDefaultPassword());
			}
			else{
				// Sent as the string "false", while checkIsDefaultPassword supplies the value on
				// the other branch.
				userInfo.put("isDefaultCredentials" ,"false") ;
			}
		}
		else{
			userInfo.put("isDefaultCredentials" ,"false") ;
		}


		if(!GeneralUtil.isRMPIntegratedToOMP())
        {
        	userInfo.put("SHOW_PUSH_NOTIFICATION", showPushNotification(session));
        }
		
		return userInfo;
	}

	/**
	 * Always false in ADMP mode. Otherwise true when the session says all domains are delegated or
	 * the roles' authorized actions include PUSH_NOTIFICATION. A missing allDomainsDelegated
	 * attribute fails on unboxing, and the catch then leaves the result false.
	 */
	private static boolean showPushNotification(HttpSession session) {
		boolean showPushNotification = false;
		ArrayList<Long> userRoles = (ArrayList<Long>) session.getAttribute("userRoles");

		if (!GeneralUtil.isRMPIntegratedToADMP()){
			try {
				DataObject dataObject = ADSAuthHandler.getAuthorizedActionsDO(userRoles);
				Row row = dataObject.getRow("adsactions", new Criteria(Column.getColumn("adsactions", "ACTION_NAME"),"PUSH_NOTIFICATION",0));
				showPushNotification = ((Boolean)session.getAttribute("allDomainsDelegated") || (row != null)) ? true : false;
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}

		return showPushNotification;
	}

	/**
	 * Returns the value written by the most recent getUserInfo call on any thread, not necessarily
	 * the caller's own.
	 */
	public static boolean isDefaultAdminAccount(){
		return defaultAdminAccount;
	}
}
