/*
 * Serves the administrator's logon settings screens: the logon form flags, per-domain display
 * flags, captcha, user disclaimer, IP restriction, NTLM and SAML single sign-on, mobile app
 * settings and username enumeration settings. Each public method takes the servlet request and
 * response, reads plain parameters or JSON strings, checks domain or role authorization where
 * needed, hands the work to the server-side handlers and utilities, and writes back a JSON object.
 * In that object sSTATUS or eSTATUS usually holds a resource bundle key. Simple flags are stored
 * as string rows in the SystemParams table, read through a JSON template whose keys are the
 * parameter names. Callers get the shared object from getInstance; the class keeps no request
 * state in fields, and most methods catch and log their own exceptions so that a response body is
 * still written.
 */
package com.calvodex.adssp.client.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.UserUtil;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPAuthHandler;
import com.calvodex.ads.fw.iprestriction.IPRestrictionHandler;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.util.ADSErrorHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.adssp.client.util.ClientUtil;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.admin.PersonalizeHandler;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.authorization.PrivilegeAuthorizer;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.mfa.authenticators.userenumeration.SQAAuthenticator;
import com.calvodex.adssp.server.mobile.MobileUtil;
import com.calvodex.adssp.server.sso.NTLMHandler;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CaptchaUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.file.FileUtil;
import com.calvodex.adssp.server.util.file.ImageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class LogonSettingsServlet {

	private static final Logger LOGGER = Logger.getLogger(LogonSettingsServlet.class.getName());

	/**
	 * Holds the one shared instance; it is volatile so that a thread that sees it non-null also
	 * sees it fully built under the double-checked locking in getInstance.
	 */
	private static volatile LogonSettingsServlet instance = null;

	/**
	 * Creates the instance lazily. The outer null test skips locking once the instance exists, and
	 * the second test inside the class lock stops two racing first callers from each building one.
	 */
	public static LogonSettingsServlet getInstance() {
		if (instance == null) {
			synchronized (LogonSettingsServlet.class) {
				if (instance == null) {
					instance = new LogonSettingsServlet();
				}
			}
		}
		return instance;
	}

	/**
	 * method to get all values from database parameter table
	 */
	@SuppressWarnings("unchecked")
	public void getLogonSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Builds the payload that the logon settings form is filled from. Any exception is logged
		// and the partly filled object is still sent, so keys added after the failing step, such
		// as FORM_ELEMENTS, can be missing from the response.
		JSONObject responseObj = new JSONObject();
		try {
			//getting all the elements to be displayed in the form
			JSONObject formElements = new JSONObject(
	                "{hideAdminDiv:false,IP_RESTRICT_CHECKED:false,SingleSignOn:false, showDomainBox:false, selectDomainOption:false," +
	                        " SHOW_CAPTCHA_LOGIN_PAGE:false, SHOW_CAPTCHA_RUL_PAGE:false,HIDE_DU_HELP:false,HIDE_MACCESS_BUTTON:false,"+
	                        "otherLoginAttributes:false,audioCaptcha:false,PREVENT_USERNAME_ENUMERATION:false,"
	                        + "IS_SQA_CONFIGURED_FOR_ENUMERATION:true,IS_MAIL_CONFIGURED_FOR_ENUMERATION:false}");
			// The template's keys are the parameter names to read, and its values are the
			// fallbacks used when a name has no row yet. So IS_SQA_CONFIGURED_FOR_ENUMERATION
			// reads as true until a row is stored, while every other flag reads as false.
			Iterator<String> it = formElements.keys();
			ArrayList<String> formElementsList = new ArrayList<String>();
			while (it.hasNext()) {
				formElementsList.add((String) it.next());
			}
			JSONObject formObjects = new JSONObject();
			// Loads the rows for all those names with one criteria over the whole array, then
			// picks each row out of the in-memory data object below instead of querying once per
			// name.
			Criteria elementsCrit = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), formElementsList.toArray(), 8);
			DataObject formDataObj = DBUtil.getDataObject("SystemParams", elementsCrit);
			for (String formElement : formElementsList) {
				Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), formElement, 0);
				Row formRow = formDataObj.getRow("SystemParams", criteria);
				// Stored values are strings, and Boolean.parseBoolean turns anything but a
				// case-insensitive "true", including null, into false. A row holding "yes"
				// therefore reads as false.
				String formValue = formRow != null ? (String) formRow.get("PARAM_VALUE") : formElements.optString(formElement, null);
				formObjects.put(formElement, Boolean.parseBoolean(formValue));
			}

			//json object for IP address
			JSONObject ipRestrictionDetail = IPRestrictionHandler.getSettings();
			// IP_ADDRESS is stored as a JSON string holding both address lists. It is parsed here
			// and its two arrays are copied to the top level of the details object.
			JSONObject ipAddress = new JSONObject(ipRestrictionDetail.optString("IP_ADDRESS",null));
			JSONArray uniqueAddresses = ipAddress.getJSONArray("uniqueAddress");
			JSONArray ipRanges = ipAddress.getJSONArray("ipRange");
			ipRestrictionDetail.put("ipRange", ipRanges);
			ipRestrictionDetail.put("uniqueAddress", uniqueAddresses);

			Properties productDetails = LicenseUtil.getProductDetails();
			// The rebranded component name is added only when the rebranding property is present
			// and parses as true.
			if (productDetails.containsKey("product.rebranding_enabled") && Boolean.parseBoolean((String) productDetails.get("product.rebranding_enabled"))) {
				ipRestrictionDetail.put("COMPONENT_NAME", productDetails.get("product.rebranding_name"));
			}
			// Only the default administrator receives the IP restriction details. This matches
			// setLogonSettings and setIPRestrictionSettings, which let only that role change them.
			if (ADSSPRoleHandler.isDefaultAdmin()) {
				responseObj.put("IP_RESTRICT_DETAILS", ipRestrictionDetail);
			}
			JSONObject mobileSettings = MobileUtil.getMobileAppSettings();
			formObjects.put("MOBILE_SHOW_DOMAIN_LIST", mobileSettings.get("MOBILE_SHOW_DOMAIN_LIST"));
			formObjects.put("MOBILE_SELECT_DOMAIN_OPTION", mobileSettings.get("MOBILE_SELECT_DOMAIN_OPTION"));

			JSONObject userDisclaimerDetails = ADSSPPersUtil.getUserDisclaimerSettings();
			formObjects.put("ENABLE_USER_DISCLAIMER",userDisclaimerDetails.getBoolean("USER_DISCLAIMER_ENABLE_STATUS"));
			responseObj.put("USER_DISCLAIMER_DETAILS", (Object) userDisclaimerDetails);
			JSONObject requestObject = new JSONObject();
			// The SQA details are fetched in the requesting user's locale, so the question texts
			// come back in that language.
			requestObject.put("LOCALE", ResourceBundleMgr.getInstance().getUserLocale(request));
			responseObj.put("SQA_DETAILS",SQAAuthenticator.getConfiguredSQADetails(requestObject, false));
			responseObj.put("FORM_ELEMENTS", formObjects);
			responseObj.put("LOGIN_ATTRIBUTES", DomainUtil.getLoginAttributeList());
			// The domain display status list is scoped to the login id of the logged-in user.
			responseObj.put("DOMAIN_SHOW_STATUS", DomainUtil.getDomainShowStatus(AuthUtil.getUserCredential().getLoginId()));
			responseObj.put("CAPTCHA_DETAILS", CaptchaUtil.getLogonCaptchaSettings());
			responseObj.put("HTML_CUSTOMIZATION_ENABLED", Boolean.valueOf(ADSSPPersUtil.getSyMParameter("CUSTOMIZED_HTML_LOGIN_ENABLED")));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, ":: Exception in getLogonSettings :: " + e.getMessage(), e);
		}
		CommonUtil.setResponseJSON(response, responseObj.toString());
	}

	/**
	 * method to save the logon settings into the database parameter table
	 */
	@SuppressWarnings("unchecked")
	public void setLogonSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Applies the submitted logon form. errorMsg starts as the generic failure key and is
		// replaced just before each deliberate throw, so the catch reports the specific key for
		// those checks and the generic key for any other failure.
		JSONObject responseObj = new JSONObject();
		String errorMsg = "adssp.common.text.update_failed";
        try {
            JSONObject requestObj = JSONUtil.convertRequestToJSON(request);
            // All four sections are parsed from JSON strings before anything is written, so a
            // malformed section fails the whole save with no change applied.
            JSONObject requestFormElements = new JSONObject(requestObj.optString("FORM_ELEMENTS",null));
            JSONArray domainShowStatusList = new JSONArray(requestObj.optString("DOMAIN_SHOW_STATUS",null));
            JSONArray loginAttrList = new JSONArray(requestObj.optString("LOGIN_ATTRIBUTES",null));
            JSONObject customCaptchaDetails = new JSONObject(requestObj.optString("CAPTCHA_DETAILS",null));
            JSONArray domains = new JSONArray();
			// Collects every submitted domain name so that authorization is checked for the whole
			// batch before any domain flag is written.
			for(int i=0;i<domainShowStatusList.length();i++){
				domains.put(domainShowStatusList.optJSONObject(i).get("DOMAIN_NAME"));
			}
			if(!PrivilegeAuthorizer.isAuthorizedDomains(domains)){
				errorMsg="adssp.login.permission_denied_contact_admin";
				throw new Exception(errorMsg);
			}
            // Turning on username enumeration prevention needs mail or SQA to be configured for
            // it. This check reads the stored configuration, not values sent in this request; the
            // thrown exception has no message and the reported key comes from errorMsg.
            if("true".equalsIgnoreCase(requestFormElements.optString("PREVENT_USERNAME_ENUMERATION"))){
            	if(!ADSSPPersUtil.isMailConfiguredForEnumeration() && !ADSSPPersUtil.isSQAConfiguredForEnumeration()){
                	errorMsg = "adssp.admin.prevent_user_enumeration.configuration.sqa.update_failed";
                	throw new Exception();
                }
            }
            // Web display flags are written only when the domain box is shown; with showDomainBox
            // false the stored per-domain DISPLAY_STATUS values are left alone. Each flag is
            // written as 1 or 0, and a domain entry without the flag makes getBoolean throw
            // partway through the list.
            if(requestFormElements.getBoolean("showDomainBox")){
                for (int i = 0; i < domainShowStatusList.length(); i++) {
                    JSONObject domainShowStatus = (JSONObject) domainShowStatusList.get(i);
                    DomainUtil.addUpdateLogonDomains(domainShowStatus.optString("DOMAIN_NAME",null),
                            new String[]{"DISPLAY_STATUS"},
                            new int[]{domainShowStatus.getBoolean("DISPLAY_STATUS") ? 1 : 0});
                }    
            } 
            // Same pattern for the mobile list: MOBILE_DISPLAY_STATUS is written per domain only
            // when MOBILE_SHOW_DOMAIN_LIST is true, again as 1 or 0.
            if(requestFormElements.getBoolean("MOBILE_SHOW_DOMAIN_LIST")){
                for (int i = 0; i < domainShowStatusList.length(); i++) {
                    JSONObject domainShowStatus = (JSONObject) domainShowStatusList.get(i);
                    DomainUtil.addUpdateLogonDomains(domainShowStatus.optString("DOMAIN_NAME",null),
                            new String[]{"MOBILE_DISPLAY_STATUS"},
                            new int[]{domainShowStatus.getBoolean("MOBILE_DISPLAY_STATUS") ? 1 : 0});
                }    
            }

			// Unlike the domain loops above, the two mobile flags are always saved. getBoolean
			// needs both keys in FORM_ELEMENTS as booleans or as the strings true or false.
			JSONObject mobSettingsProp = new JSONObject();
			Boolean showDomainList = requestFormElements.getBoolean("MOBILE_SHOW_DOMAIN_LIST");
			mobSettingsProp.put("MOBILE_SHOW_DOMAIN_LIST", showDomainList);
			Boolean selectDomainOption = requestFormElements.getBoolean("MOBILE_SELECT_DOMAIN_OPTION");
			mobSettingsProp.put("MOBILE_SELECT_DOMAIN_OPTION", selectDomainOption);
			MobileUtil.updateMobileAppSettings(mobSettingsProp, null);

			DomainUtil.setLoginAttributeList(loginAttrList);
			
			// Captcha thresholds are saved only when captcha is on for at least one page. With
			// IS_ENABLED true, MAX_INVALID_LOGIN 3 and TIME_TO_RESET 10, the values 3 and 10 are
			// stored; with IS_ENABLED false, 0 and 0 are stored.
			if(requestFormElements.getBoolean("SHOW_CAPTCHA_RUL_PAGE") || requestFormElements.getBoolean("SHOW_CAPTCHA_LOGIN_PAGE")) {
				Boolean isCustomCaptchaEnabled = customCaptchaDetails.getBoolean("IS_ENABLED");
				int maxLogin = isCustomCaptchaEnabled ? customCaptchaDetails.getInt("MAX_INVALID_LOGIN") : 0;
				int resetTime = isCustomCaptchaEnabled ? customCaptchaDetails.getInt("TIME_TO_RESET") : 0;
				CaptchaUtil.updateLogonCaptchaSettings(isCustomCaptchaEnabled, maxLogin, resetTime);
			}
			

			// The disclaimer flag is optional; when the key is missing the stored setting is kept.
			if (requestFormElements.has("ENABLE_USER_DISCLAIMER")) {
				ADSSPPersUtil.updateUDEnableSettings(requestFormElements.optString("ENABLE_USER_DISCLAIMER",null));
			}

			//updating Values into System table
			 JSONObject formElements = new JSONObject("{hideAdminDiv:false,IP_RESTRICT_CHECKED:false,"
	                + "SingleSignOn:false, showDomainBox:true, selectDomainOption:true,"
	                + " SHOW_CAPTCHA_LOGIN_PAGE:true, SHOW_CAPTCHA_RUL_PAGE:true,HIDE_DU_HELP:true,HIDE_MACCESS_BUTTON:true,"+
	                "otherLoginAttributes:false,audioCaptcha:true,PREVENT_USERNAME_ENUMERATION:false}");
			Iterator<String> it = formElements.keys();
			ArrayList<String> formElementsList = new ArrayList<String>();
			while (it.hasNext()) {
				formElementsList.add((String) it.next());
			}
			Criteria elementsCrit = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), formElementsList.toArray(), 8);
			// Loaded through the persistence layer directly so that the edited data object can be
			// written back in one update at the end.
			DataObject formDataObj = CommonUtil.getPersistence().get("SystemParams", elementsCrit);
			for (String formElement : formElementsList) {
				//Only default administrator will edit the ip restriction status
				if(formElement.equalsIgnoreCase("IP_RESTRICT_CHECKED") && !ADSSPRoleHandler.isDefaultAdmin()){
					// Skipping here leaves the stored IP restriction flag unchanged for any
					// administrator other than the default one, whatever the form sent.
					continue;
				}
				Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), formElement, 0);
				Row formRow = formDataObj.getRow("SystemParams", criteria);
				// Existing rows are updated and missing ones are added. The value is the submitted
				// string as it stands, and a name missing from FORM_ELEMENTS is stored as null.
				if (formRow != null) {
					formRow.set("PARAM_VALUE", requestFormElements.optString(formElement, null));
					formDataObj.updateRow(formRow);
				} else {
					Row symParamRow = new Row("SystemParams");
					symParamRow.set("PARAM_NAME", formElement);
					symParamRow.set("PARAM_VALUE", requestFormElements.optString(formElement, null));
					formDataObj.addRow(symParamRow);
				}
			}
			// All parameter rows are written in this one update. The domain, mobile, login
			// attribute, captcha and disclaimer changes were already applied by their own calls,
			// so a failure here leaves those earlier changes in place.
			CommonUtil.getPersistence().update(formDataObj);
			responseObj.put("sSTATUS", "adssp.common.text.success_update");
		} catch (Exception e) {
			responseObj.put("eSTATUS", errorMsg);
			LOGGER.log(Level.SEVERE, ":: Exception in setLogonSettings :: " + e.getMessage(), e);
		}
		CommonUtil.setResponseJSON(response, responseObj.toString());
	}
	
	/**
	 * Gathers the single sign-on state for the SSO page. The auth type falls back to "SAML" when
	 * no SSOAuthType parameter is stored.
	 */
	public void getSSOSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseObj = new JSONObject();
		try
		{
			String sso=ADSSPPersUtil.getSyMParameter("SSOAuthType");
			responseObj.put("isHideAdmin", Boolean.parseBoolean(ADSSPPersUtil.getSyMParameter("hideAdminDiv")));
			responseObj.put("SINGLE_SIGN_ON", Boolean.parseBoolean(ADSSPPersUtil.getSyMParameter("SingleSignOn")));
			responseObj.put("SSO_AUTH_TYPE", sso!=null?ADSSPPersUtil.getSyMParameter("SSOAuthType") : "SAML");
			responseObj.put("IS_SSL_ENABLED", AccessURLHandler.isHttpsEnabled());
			JSONArray domainsList = DomainUtil.getDomainShowStatus(AuthUtil.getUserCredential().getLoginId());
			NTLMHandler.getNTLMSSOSettings(domainsList);
			responseObj.put("IS_JESPA_EXISTS", NTLMHandler.isJespaJarExist());
			responseObj.put("NTLM_SSO_PROPS",domainsList);
			String caSignedCertificate = "";
			JSONObject samlConfigDetails= new JSONObject();
			//Reading the SAML SSO properties for further processing.
			JSONObject samlSSOProps = SAMLIDPAuthHandler.getSAMLSSOProperties();
			// The SAML SSO properties are read once and reused below for the IdP configuration,
			// the SP details and the certificate details.
			JSONObject samlIDPConfig = SAMLIDPAuthHandler.parseSAMLIDPConfiguration(samlSSOProps, false);
			samlConfigDetails.put("SAML_IDP_CONFIG", samlIDPConfig);
			samlConfigDetails.put("SAML_SP_CONFIG", SAMLIDPAuthHandler.getSPDetails(samlSSOProps));
			samlConfigDetails.put("SAML_IDP_LIST", SAMLIDPAuthHandler.getSAMLIdpAuthenticators());
			// IS_SAML_CONFIGURED is true when at least one LOGIN_AUTH configuration exists.
			samlConfigDetails.put("IS_SAML_CONFIGURED", SAMLIDPAuthHandler.getSAMLConfigurations("LOGIN_AUTH").length() > 0);
			JSONObject accessUrlProps = AccessURLHandler.getAccessURLProperties();
			samlConfigDetails.put("ACCESS_URL_PROPS", accessUrlProps);
			samlConfigDetails.put("SAML_CERT_DETAILS", SAMLIDPAuthHandler.getSAMLCertificateDetails(samlSSOProps));
			responseObj.put("SAML_SSO_PROPS", samlConfigDetails);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,":: Exception in getSSOSettings :: "+e.getMessage(),e);
		}
		CommonUtil.setResponseJSON(response, responseObj.toString());
	}
	
	/**
	 * Disabling SSO does not keep the submitted type; the type is reset to NTLM. For example,
	 * IS_SSO_ENABLED=false with SSO_AUTH_TYPE=SAML stores SSOAuthType NTLM and SingleSignOn false,
	 * and a missing IS_SSO_ENABLED parses as false.
	 */
	public void updateSSOAuth(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseObj = new JSONObject();
		try{
			Boolean isSSOEnabled=Boolean.parseBoolean(request.getParameter("IS_SSO_ENABLED"));
			String ssoAuthType=request.getParameter("SSO_AUTH_TYPE");
			ADSSPPersUtil.updateSyMParameter("SSOAuthType", isSSOEnabled ? ssoAuthType : "NTLM");
			ADSSPPersUtil.updateSyMParameter("SingleSignOn", String.valueOf(isSSOEnabled));
			responseObj.put("sSTATUS", "adssp.common.text.success_update");
		}catch(Exception e){
			responseObj.put("eSTATUS", "adssp.common.text.update_failed");
			LOGGER.log(Level.SEVERE,":: Exception in updateSSOAuth :: "+e.getMessage(),e);
		}
		CommonUtil.setResponseJSON(response, responseObj.toString());
	}
	
	/**
	 * The domain is checked before its status changes, and a refused domain is reported with the
	 * not-authorized key as eSTATUS. After the change, the refreshed per-domain NTLM list is
	 * returned together with the success key.
	 */
	public void changeNTLMStatus(HttpServletRequest request, HttpServletResponse response) throws Exception{
		JSONObject responseObj = new JSONObject();
		try{
		      String domainName=request.getParameter("DOMAIN_NAME");
			  if(!PrivilegeAuthorizer.isAuthorizedDomain(domainName)){
		      		throw new ADSSPException("adssp.common.error.not_authorized.title");
			  }
			Boolean isEnabled=Boolean.parseBoolean(request.getParameter("IS_ENABLED"));
			NTLMHandler.setDomainStatus(domainName, isEnabled);
			JSONArray domainsList = DomainUtil.getDomainShowStatus(AuthUtil.getUserCredential().getLoginId());
			NTLMHandler.getNTLMSSOSettings(domainsList);
			responseObj.put("NTLM_SSO_PROPS",domainsList);
			responseObj.put("sSTATUS", "adssp.common.text.success_update");
		}catch(ADSSPException e){
			LOGGER.log(Level.SEVERE,"Exception in changeNTLMStatus :: "+e.getMessage(), e);
			responseObj.put("eSTATUS",e.getMessage());
		}catch(Exception e){
			responseObj.put("eSTATUS",e.getMessage());
			LOGGER.log(Level.SEVERE,":: Exception in changeNTLMStatus :: "+e.getMessage(),e);
		}
		CommonUtil.setResponseJSON(response, responseObj.toString());
	}
	
	public void saveNTLMSSOConfig(HttpServletRequest request, HttpServletResponse response) throws Exception{
		JSONObject responseObj = new JSONObject();
		// The bundle is fetched before the try block so that the generic catch can test whether an
		// exception message is a translatable key.
		ADSSPResourceBundle rb = com.calvodex.adssp.server.i18n.ResourceBundleMgr.getInstance().getBundle(request);
		try{
			// Without the NTLM library jar nothing is saved, and eSTATUS gets a plain English
			// message rather than a bundle key.
			if(NTLMHandler.isJespaJarExist()){
				JSONObject ntlmSSOProps = new JSONObject(request.getParameter("NTLM_SSO_PROPS"));
				if(!PrivilegeAuthorizer.isAuthorizedDomain(ntlmSSOProps.optString("DOMAIN_NAME"))){
		    		throw new ADSSPException("adssp.common.error.not_authorized.title");
				}
				NTLMHandler.setSSOProps(ntlmSSOProps);
		        // Saving NTLM properties also turns SSO on and makes NTLM the active type.
		        ADSSPPersUtil.updateSyMParameter("SingleSignOn","true");
		        ADSSPPersUtil.updateSyMParameter("SSOAuthType","NTLM");
				JSONArray domainsList = DomainUtil.getDomainShowStatus(AuthUtil.getUserCredential().getLoginId());
				NTLMHandler.getNTLMSSOSettings(domainsList);
				responseObj.put("NTLM_SSO_PROPS",domainsList);
				responseObj.put("sSTATUS", "adssp.common.text.success_update");
			}else{
				responseObj.put("eSTATUS", "JESPA jar not found");
			}
		}catch(ADSSPException e){
			LOGGER.log(Level.SEVERE,"Exception in saveNTLMSSOConfig :: "+e.getMessage(), e);
			responseObj.put("eSTATUS",e.getMessage());
		}catch(Exception e){
			// Maps an exception message to a key. When the bundle returns the message unchanged,
			// it is treated as untranslated and replaced by the generic failure key. The
			// domain-credential key becomes "adssp.common.admin.error.domain_service_acc_expired",
			// and any other translated key is passed through unchanged.
			String eMessage=rb.getString(e.getMessage());
			if(eMessage.equalsIgnoreCase(e.getMessage())){
				eMessage = "adssp.common.text.update_failed";
			}else if("adssp.native.err.old_pwd_wrong_or_domainsettings_wrong".equalsIgnoreCase(e.getMessage())){
				eMessage = "adssp.common.admin.error.domain_service_acc_expired";
			}else{
				eMessage = e.getMessage();
			}
			responseObj.put("eSTATUS",eMessage);
			LOGGER.log(Level.SEVERE,":: Exception in saveNTLMSSOConfig :: "+e.getMessage(),e);
		}
		CommonUtil.setResponseJSON(response, responseObj.toString());
	}
	
	public void saveSAMLSSOConfig(HttpServletRequest request, HttpServletResponse response) throws Exception{
		JSONObject responseObj = new JSONObject();
		JSONObject samlIDPConfigDetails = new JSONObject();
		String message = "";
		try{
			// SAML can be saved only over HTTPS access; otherwise only the HTTPS-required key is
			// returned. Every response from this method, including the early cluster return, goes
			// out through setResponsePlainText.
			if(AccessURLHandler.isHttpsEnabled()) {
				// IdP fields and an optional metadata file are read into samlIDPConfigDetails only
				// when SAML_IDP_CONFIG is non-empty. The response object is passed in as well, so
				// that step can set status keys, which the catch below keeps.
				if (!StringUtil.isEmpty(request.getParameter("SAML_IDP_CONFIG"))) {
					File uploadMetadataFile = ClientUtil.getFileFromRequest(request, "uploadMetadataFile");
					MFAConfigurationHandler.prePopulateDataFromRequest(request, samlIDPConfigDetails, responseObj, uploadMetadataFile);
				}
				boolean result = false;
				String idpLogoName = null;
				String idpLogoPath = "images/logos/saml_idp/";
				File idpLogoFile = ClientUtil.getFileFromRequest(request, "logoimage");
				if (idpLogoFile != null) {
					idpLogoName = ClientUtil.getUploadedFileName(request, "logoimage");
				}
				if (!StringUtil.isEmpty(idpLogoName)) {
					// When the cluster does not allow file updates, a logo upload stops the whole
					// save before any setting is stored.
					if (!ClusterUtil.isFileUpdateAllowed()) {
						responseObj.put("eSTATUS", I18N.getInstance().getBundle().getString("ads.cluster.file_update_not_allowed"));
						com.calvodex.adssp.server.util.CommonUtil.setResponsePlainText(request, response, responseObj);
						return;
					}
					// A failure to store the logo is logged and the save goes on. The path and
					// name recorded below are the fixed folder and the uploaded name, not the
					// value returned by storeFile.
					try {
						String serverHome = System.getProperty("user.dir");
						String directory = new String(serverHome + File.separator + ".." + File.separator + "webapps" + File.separator + "adssp" + File.separator + "images" + File.separator + "logos" + File.separator + "saml_idp");
						idpLogoPath = FileUtil.storeFile(idpLogoFile, directory, idpLogoName, FileUtil.WHITE_LISTED_FILE_PATHS.LOGON_SETTINGS);
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE, ":: Exception in saveSAMLSSOConfig :: " + e.getMessage(), e);
					}
					samlIDPConfigDetails.put("IDP_PROVIDER_LOGO_PATH", "images/logos/saml_idp");
					samlIDPConfigDetails.put("IDP_PROVIDER_LOGO_NAME", idpLogoName);
				}
				// Handling which authenticator from Request with ADSSP's Default SAML Auth Class.
				samlIDPConfigDetails.put("SAML_AUTH_CLASS", "com.adventnet.sym.adsm.common.webclient.api.SSPSAMLApi");
				// The relay state is marked mandatory and requests use GET binding for every IdP
				// saved through this method.
				samlIDPConfigDetails.put("IS_RELAY_STATE_MAND", "true");
				samlIDPConfigDetails.put("SAML_REQ_BINDING", "GET");
				result = SAMLIDPAuthHandler.saveSAMLIDPSettings(samlIDPConfigDetails);
				// SSO is turned on with SAML as the type only after the handler reports that the
				// settings were saved.
				if (result) {
					ADSSPPersUtil.updateSyMParameter("SSOAuthType", "SAML");
					ADSSPPersUtil.updateSyMParameter("SingleSignOn", "true");
					responseObj.put("sSTATUS", "adssp.common.text.success_update");
				} else {
					responseObj.put("eSTATUS", "adssp.common.text.update_failed");
				}
			}else{
				responseObj.put("eSTATUS", "adssp.configuration.mfa.saml_https_enabled");
			}
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,":: Exception in saveSAMLSSOConfig :: "+e.getMessage(),e);
			// An eSTATUS already set is kept. Otherwise the message is looked up as an error code
			// and its STATUS_MESSAGE is used, with the unexpected-error key as the fallback.
			JSONObject errorObj = !StringUtil.isEmpty(e.getMessage()) ? ADSErrorHandler.getErrorObject(e.getMessage()) : null;
			if(!responseObj.has("eSTATUS")){
				message = (errorObj!=null && errorObj.has("STATUS_MESSAGE"))?errorObj.optString("STATUS_MESSAGE"):"ads.common.text.unexpected_error";
				responseObj.put("eSTATUS",message);
			}
		}
		com.calvodex.adssp.server.util.CommonUtil.setResponsePlainText(request, response, responseObj);
	}
	
	/**
	 * Dispatches on samlCAUploadtype, ignoring case, and the handlers write the response. Any
	 * other type, or none, writes nothing here, and exceptions go up to the caller because there
	 * is no try block.
	 */
	public void validateCACert(HttpServletRequest request, HttpServletResponse response) throws Exception{
		String requestType = request.getParameter("samlCAUploadtype");
		File certFile = ClientUtil.getFileFromRequest(request, "uploadCASignedCert");
		if("PUBLIC_KEY".equalsIgnoreCase(requestType)){
			SAMLIDPAuthHandler.validateCAPublicKey(response,certFile);	
		}else if("PRIVATE_KEY".equalsIgnoreCase(requestType)){
			SAMLIDPAuthHandler.validateCAPrivateKey(response,certFile);
		}
	}

	/**
	 * Encryption key info is added only when SAML_ASSERTION_ENCRYPTED is exactly the lowercase
	 * string "true". The handler writes the metadata into the response; errors are only logged, so
	 * a failure produces no error body from this method.
	 */
	public void downloadSPMetadata(HttpServletRequest request, HttpServletResponse response) throws Exception{
		try{
			String accessURL = AccessURLHandler.getCustomAccessUrl();
			String urlConfigId = request.getParameter("URL_CONFIG_ID");
			String samlAssertionEncrypted = request.getParameter("SAML_ASSERTION_ENCRYPTED");
			JSONObject spMetadata = new JSONObject();
			if("true".equals(samlAssertionEncrypted)){
				spMetadata.put("REQUIRE_ASSERTION_ENC_KEYINFO",true);
				spMetadata.put("SP_ENC_PUBLIC_KEY",SAMLIDPAuthHandler.getEncPublicKeyInfo(urlConfigId));
			}
			SAMLIDPAuthHandler.downloadSPMetadata(urlConfigId, accessURL, response, spMetadata);
		}catch(Exception e){			
			LOGGER.log(Level.SEVERE,":: Exception in downloadSPMetadata :: "+e.getMessage(),e);
		}
	}
	
	/**
	 * Passes the requested SHA method unchanged to the handler, which writes the certificate to
	 * the response; failures are only logged.
	 */
	public void downloadX509Certificate(HttpServletRequest request, HttpServletResponse response) throws Exception{
		try{
			String shaMethod = request.getParameter("SHA_METHOD");
			SAMLIDPAuthHandler.downloadSPX509Cert(shaMethod, response);
		}catch(Exception e){			
			LOGGER.log(Level.SEVERE,":: Exception in downloadX509Certificate :: "+e.getMessage(),e);
		}
	}
	
	public void downloadEncSelfSignedCert(HttpServletRequest request, HttpServletResponse response) throws Exception{
		try{
			// The handler writes the certificate to the response itself; errors are only logged
			// and no status object is sent.
			SAMLIDPAuthHandler.downloadEncSelfSignedCert(response);
		}catch(Exception e){			
			LOGGER.log(Level.SEVERE,":: Exception in downloadEncSelfSignedCert :: "+e.getMessage(),e);
		}
	}
	
	@SuppressWarnings("unchecked")
	public void getMobileSettings(HttpServletRequest request, HttpServletResponse response) throws Exception{
		// The loaded settings object is passed, together with the request, to
		// getMobCustomizedSettings before it is returned. IS_HTTPS is true when the access URL
		// protocol is "https", ignoring case.
		JSONObject responseObj = new JSONObject();
		try{
			JSONObject mobileSettings = MobileUtil.getMobileAppSettings();
			MobileUtil.getMobCustomizedSettings(mobileSettings, request);
			responseObj.put("MOBILE_SETTINGS",mobileSettings);
			JSONObject prop = AccessURLHandler.getAccessURLProperties();
			responseObj.put("IS_HTTPS",("https".equalsIgnoreCase(prop.getString("PROTOCOL"))));
		}catch(Exception e){			
			LOGGER.log(Level.SEVERE,":: Exception in getMobileSettings :: "+e.getMessage(),e);
		}	
		CommonUtil.setResponseJSON(response, responseObj.toString());
	}

	
	public void resetMobileSettings(HttpServletRequest request, HttpServletResponse response) throws Exception{
		// Resets first, passing the response object to the reset call, then reloads the settings
		// so the reply holds the values after the reset. It answers as plain text.
		JSONObject responseObj = new JSONObject();
		try{
			MobileUtil.resetMobileSettings(responseObj);
			JSONObject mobileSettings = MobileUtil.getMobileAppSettings();
			MobileUtil.getMobCustomizedSettings(mobileSettings, request);
			responseObj.put("MOBILE_SETTINGS",mobileSettings);
			JSONObject prop = AccessURLHandler.getAccessURLProperties();
			responseObj.put("IS_HTTPS",("https".equalsIgnoreCase(prop.getString("PROTOCOL"))));
		}catch(Exception e){			
			LOGGER.log(Level.SEVERE,":: Exception in resetMobileSettings :: "+e.getMessage(),e);
		}
		com.calvodex.adssp.server.util.CommonUtil.setResponsePlainText(request, response, responseObj);
	}
	
	public void setMobileSettings(HttpServletRequest request, HttpServletResponse response) throws Exception{
		JSONObject responseObj = new JSONObject();
		try{
			// Home view tiles are validated before any file is touched, so invalid tiles reject
			// the request with no logo stored.
			JSONObject mobileSettings = new JSONObject(request.getParameter("MOBILE_SETTINGS"));
			JSONArray homeViewProps = new JSONArray(mobileSettings.optString("HOME_VIEW_PROPERTIES",null));
			PersonalizeHandler.validateMobileHomeViewProps(homeViewProps);
			JSONObject mobSettingsProp = new JSONObject();
			
			//Logo upload
			String mobLogoName = null, mobLogoExt = null, mobLogoPath = null;
			File mobLogoFile = ClientUtil.getFileFromRequest(request, "UPLOADED_FILE");	
			if(mobLogoFile != null) {
				mobLogoName = ClientUtil.getUploadedFileName(request, "UPLOADED_FILE");
				mobLogoExt = FilenameUtils.getExtension(mobLogoName);
				// The uploaded name is used only for its extension, and the logo is always stored
				// as customMobLogo plus that extension. "brand.png" becomes "customMobLogo.png",
				// so a later png upload replaces it; a name with no extension gives
				// "customMobLogo.".
				mobLogoName = "customMobLogo."+mobLogoExt;
			}
			if(mobLogoName != null && !mobLogoName.equals("")) {
				// This early return answers through setResponseJSON, while every other path of
				// this method answers through setResponsePlainText.
				if(!ClusterUtil.isFileUpdateAllowed()) {
					responseObj.put("eSTATUS", I18N.getInstance().getBundle().getString("ads.cluster.file_update_not_allowed"));
					CommonUtil.setResponseJSON(response, responseObj.toString());
					return;
				}
				try {
					String serverHome = System.getProperty("user.dir");
					String directory = new String(serverHome + File.separator + ".." + File.separator + "webapps" +File.separator + "adssp" + 
							File.separator + "images"+File.separator+"logos"+File.separator+"mobile"+File.separator);
					mobLogoPath = FileUtil.storeFile(mobLogoFile, directory, mobLogoName, FileUtil.WHITE_LISTED_FILE_PATHS.LOGON_SETTINGS);
					mobSettingsProp.put("MOBILE_LOGO", "images/logos/mobile/"+mobLogoName);
				} catch (Exception ex) {
					// Any storage failure becomes an exception with no message, so the outer catch
					// reports the generic update-failed key.
					throw new Exception();
				}
			}
			
			//Home View Tile properties
			for(int i=0;i<homeViewProps.length();i++){
				JSONObject homeViewProp = (JSONObject)homeViewProps.get(i);
				homeViewProp.put("ENABLED_STATUS", homeViewProp.optString("IS_ENABLED",null));
			}	
			mobSettingsProp.put("HOME_VIEW_PROPERTIES", homeViewProps.toString());
			
			//Other properties
			for(int i=0;i<MobileUtil.mobFormElements.length;i++) {
				// Every name in MobileUtil.mobFormElements must be in the submitted settings,
				// because getBoolean throws on a missing or non-boolean value and that aborts the
				// save.
				String formId = MobileUtil.mobFormElements[i];
				Boolean formValue = mobileSettings.getBoolean(formId);
				if(formValue == null) {
					formValue = false;
				}
					mobSettingsProp.put(formId, formValue);
			}
			
			//Mobile Accessibility Setting
			Integer mobileAccessibility = 0;
			mobileAccessibility += (mobileSettings.getBoolean("IS_MOB_BRWSE_RESTRICTED"))?1:0;
			mobileAccessibility += (mobileSettings.getBoolean("IS_MOB_APP_RESTRICTED"))?2:0;
			mobSettingsProp.put("RESTRICT_MOBILE_ACCESS", mobileAccessibility);
			
			//Force SSL pinning setting
			JSONObject prop = AccessURLHandler.getAccessURLProperties();
			// The pinning flag is put into the update only when access is over HTTPS; over HTTP
			// the key is left out of this update.
			if("https".equalsIgnoreCase(prop.getString("PROTOCOL"))) {
				Boolean forceSSLPinning = mobileSettings.getBoolean("FORCE_SSL_PINNING");
				mobSettingsProp.put("FORCE_SSL_PINNING", forceSSLPinning);
			}
			
	        // The mobile bundle used for the update comes from the locale of the login id stored
	        // in the session.
	        Long loginId = (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
	        Locale locale = com.calvodex.adssp.server.i18n.ResourceBundleMgr.getInstance().getClientLocale(loginId, request);
			ADSResourceBundle mobI18N = com.calvodex.ads.fw.i18n.I18N.getInstance().getBundle(locale, "MOBILE"); 
			MobileUtil.updateMobileAppSettings(mobSettingsProp, mobI18N);
			responseObj.put("sSTATUS", "adssp.common.text.success_update");
		}catch(Exception e){
			responseObj.put("eSTATUS", "adssp.common.text.update_failed");
			LOGGER.log(Level.SEVERE,":: Exception in setMobileSettings :: "+e.getMessage(),e);
		}
		com.calvodex.adssp.server.util.CommonUtil.setResponsePlainText(request, response, responseObj);
	}
	
	public void previewMobLogo(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Stores an uploaded image under a fixed temporary name and returns a URL for previewing
		// it. With no file uploaded, nothing is stored and success is still returned with the URL.
		JSONObject responseObj = new JSONObject();
		String messageType = "success";
		try{
			//Temporary logo upload
			String mobLogoName = "tempMobPreview.jpeg", mobLogoPath = null;
			File mobLogoFile = ClientUtil.getFileFromRequest(request, "UPLOADED_FILE");
			if (mobLogoFile != null) {
				String allowedFiles = "jpg,jpeg,bmp,png,gif";
				String previewImgName = ClientUtil.getUploadedFileName(request, "UPLOADED_FILE");
				// The extension is taken after the last dot, so a name whose only dot is its first
				// character, such as ".png", skips this check. An extension outside the allowed
				// list marks the result as error, but processing continues.
				if (previewImgName != null && !previewImgName.isEmpty() && previewImgName.lastIndexOf(".") > 0) 
				{
					String ext = previewImgName.substring( previewImgName.lastIndexOf(".") + 1,previewImgName.length()); 
					if (!ext.isEmpty()) 
					{
						if(!allowedFiles.contains(ext.toLowerCase())) {
							messageType = "error";
						}
					}
				}
				// The size test divides the length in bytes by 1 MiB in integer arithmetic and
				// fails when the result is above 2. A 2.9 MiB file gives 2 and passes, and a 3 MiB
				// file gives 3 and fails. Images taller than 400 or wider than 1000 pixels fail as
				// well.
				long allowedSize = 1024*1024;
				int allowedMBSize = 2;
				int logoHeight = 400, logoWidth = 1000;
				JSONObject imageProps = ImageUtil.getImageDimension(mobLogoFile);
				int imageWidth = imageProps.getInt("ImageWidth");
				int imageHeight = imageProps.getInt("ImageHeight");
				if(imageHeight > logoHeight || imageWidth > logoWidth || (mobLogoFile.length()/allowedSize > allowedMBSize)) {
					messageType = "error";
					throw new Exception("invalid logo file");
				}
				// Every preview overwrites the same tempMobPreview.jpeg in the web app's temp
				// folder, whatever format was uploaded.
				String directory = FileUtil.WEBAPP_HOME + File.separator + "temp"+File.separator;
				mobLogoPath = FileUtil.storeFile(mobLogoFile, directory, mobLogoName, FileUtil.WHITE_LISTED_FILE_PATHS.LOGON_SETTINGS);
			}
			String contextPath = "";
			if(request.getContextPath() != null) {
				contextPath = request.getContextPath();
			}
			// A random id in the query makes each returned URL different, so a browser fetches the
			// newly stored file instead of a cached earlier preview.
			String uuid = UUID.randomUUID().toString();
			responseObj.put("MOB_LOGO_PATH",contextPath+"/temp/tempMobPreview.jpeg?id="+uuid);
			responseObj.put("sSTATUS", messageType);
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,":: Exception in previewMobLogo :: "+e.getMessage(),e);
			// eSTATUS carries messageType as it stood when the failure happened.
			responseObj.put("eSTATUS", messageType);
		}
		com.calvodex.adssp.server.util.CommonUtil.setResponsePlainText(request, response, responseObj);
	}
	
	public void setIPRestrictionSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
		   // A missing or empty ipDetails parameter is treated as an empty JSON object. Only the
		   // default administrator may save; anyone else gets the privilege error key.
		   JSONObject ipDetails = new JSONObject(!StringUtil.isEmpty(request.getParameter("ipDetails")) ? request.getParameter("ipDetails") : "{}");
	        if (ADSSPRoleHandler.isDefaultAdmin()) {
	        	String saveSettingsResponse = "";
	            // IS_ENABLED is forced to false before saving, whatever the client sent.
	            ipDetails.put("IS_ENABLED", false);
	           JSONObject saveSettingsStatus = IPRestrictionHandler.saveSettings(ipDetails);
	            // A non-empty eSTATUS from the handler is returned as it stands; otherwise a
	            // success object with an empty eSTATUS is built.
	            if(!StringUtil.isEmpty(saveSettingsStatus.optString("eSTATUS"))){
	            	saveSettingsResponse = saveSettingsStatus.toString();
	            }else{
	                JSONObject responseJson = new JSONObject();
	                responseJson.put("eSTATUS","");
	                responseJson.put("sSTATUS","ads.admin.logonsettings.message.success");
	                saveSettingsResponse = responseJson.toString();
	            }
	            
	            JSONObject ipRestrictionDetail = IPRestrictionHandler.getSettings();
	            String addressStr = ipRestrictionDetail.optString("IP_ADDRESS",null);
	            // After saving, the restriction flag is cleared when no addresses remain. The test
	            // compares strings: it matches an empty value, or exactly the text with ipRange
	            // before uniqueAddress and no spaces.
	            if("".equals(addressStr) || "{\"ipRange\":[],\"uniqueAddress\":[]}".equals(addressStr))
	    		{
	            	ADSSPPersUtil.updateSyMParameter("IP_RESTRICT_CHECKED", "false");
	    		}
	            
	            CommonUtil.setResponseJSON(response, saveSettingsResponse);
	        } else {
	            JSONObject errorMsg = new JSONObject();
	            errorMsg.put("eSTATUS","ads.admin.privilege.restriction_err_msg");
	            CommonUtil.setResponseJSON(response, errorMsg.toString());
	        }
	}
	
	@SuppressWarnings("unchecked")
	public void setUserDisclaimerSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseObj = new JSONObject();
		ADSSPResourceBundle rb = com.calvodex.adssp.server.i18n.ResourceBundleMgr.getInstance().getBundle(request);
		try{
			JSONObject userDisclaimerDetails = new JSONObject(request.getParameter("USER_DISCLAIMER_DETAILS"));
			// Each of the three fields is compared with the current locale's translation of its
			// default key. If the submitted text matches, the key itself is stored instead of the
			// text, so an untouched title equal to the translated disclaimer_title is saved as
			// "adssp.admin.general.disclaimer.customize.disclaimer_title".
			JSONObject keyData = new JSONObject(
					"{'USER_DISCLAIMER_TITLE':'adssp.admin.general.disclaimer.customize.disclaimer_title',"+
					"'USER_DISCLAIMER_CONTENT':'adssp.admin.general.disclaimer.customize.disclaimer_content',"+
					"'USER_DISCLAIMER_CHKBOX_CONTENT':'adssp.admin.general.disclaimer.customize.agree_checkbox_content'}");
			Iterator<String> it = keyData.keys();
			while(it.hasNext()){
				String key = (String)it.next();
				if(rb.getString(keyData.optString(key,null)).equals(userDisclaimerDetails.optString(key,null))){
					userDisclaimerDetails.put(key,keyData.optString(key,null));
				}
			}
			ADSSPPersUtil.updateUserDisclaimerSettings(userDisclaimerDetails);
			responseObj.put("sSTATUS", "adssp.admin.userDisclaimer.successfully_saved_UD_settings");
		}catch(Exception e){
			responseObj.put("eSTATUS", "adssp.admin.userDisclaimer.cannot_save_UD_settings");
			LOGGER.log(Level.SEVERE,":: Exception in setUserDisclaimerSettings :: "+e.getMessage(),e);
		}
		CommonUtil.setResponseJSON(response, responseObj.toString());
	}

	public void resetAllDisclaimerStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseObj = new JSONObject();
		try {
			// Clears the disclaimer status of every user in one call.
			UserUtil.resetAllUserDisclaimerStatus();
			responseObj.put("sSTATUS", "adssp.admin.userDisclaimer.successfully_reseted_UD_status");
		} catch (Exception e) {
			responseObj.put("eSTATUS", "adssp.admin.userDisclaimer.cannot_reset_UD_status");
			LOGGER.log(Level.SEVERE,":: Exception in resetAllDisclaimerStatus :: "+e.getMessage(),e);
		}
		CommonUtil.setResponseJSON(response, responseObj.toString());
	}
	
	public void enableDisableHtmlCustomize(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject statusJSON = new JSONObject();
		try {
			// Stores the parameter string as sent, without parsing it. On failure the error is
			// only logged and the client gets an empty object with no eSTATUS.
			String htmlCustomizationEnabled = request.getParameter("HTML_CUSTOMIZATION_ENABLED");
			ADSSPPersUtil.updateSyMParameter("CUSTOMIZED_HTML_LOGIN_ENABLED",htmlCustomizationEnabled);
			statusJSON.put("sSTATUS", "adssp.admin.logon_settgs.general.customize_login.html_customize_status_changed");
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE,":: Exception in enableDisableHtmlCustomize :: "+e.getMessage(),e);
		}
		CommonUtil.setResponseJSON(response, statusJSON.toString());		
	}
	
	public void regenerateSAMLSPCert(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Delegates fully: the handler reads the request and writes the response, and exceptions
		// go up to the caller.
		SAMLIDPAuthHandler.regenerateSAMLSPCert(request,response);	
	}

	public void saveUserEnumerationSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject statusJSON = new JSONObject();
		try {
			// Saves the enumeration configuration flags and edits the security questions. A
			// missing IS_SQA or IS_MAIL parameter parses as false.
			boolean isSqaEnabled = Boolean.parseBoolean(request.getParameter("IS_SQA_CONFIGURED_FOR_ENUMERATION"));
			boolean isMailAuthEnabled = Boolean.parseBoolean(request.getParameter("IS_MAIL_CONFIGURED_FOR_ENUMERATION"));
			boolean isUserEnumerationEnabled = false;
			boolean isUserEnumerationParamPresent = false;
			if(request.getParameter("PREVENT_USERNAME_ENUMERATION") != null){
				isUserEnumerationParamPresent = true;
				isUserEnumerationEnabled = Boolean.parseBoolean(request.getParameter("PREVENT_USERNAME_ENUMERATION"));
			}
			// Prevention needs SQA or mail when it would be on. It uses the submitted value when
			// PREVENT_USERNAME_ENUMERATION is sent, and the stored state otherwise. With both
			// flags false, no parameter sent and prevention already stored as on, the request is
			// rejected.
			if(!isMailAuthEnabled && !isSqaEnabled && (isUserEnumerationParamPresent ? isUserEnumerationEnabled : ADSSPPersUtil.isUserEnumerationEnabled())){
				throw new Exception("adssp.admin.prevent_user_enumeration.configuration.sqa.update_failed");
			}
			// The flags are written before the questions are checked, so a later question error
			// still leaves them saved.
			ADSSPPersUtil.updateSyMParameter("IS_SQA_CONFIGURED_FOR_ENUMERATION" , String.valueOf(isSqaEnabled));
			ADSSPPersUtil.updateSyMParameter("IS_MAIL_CONFIGURED_FOR_ENUMERATION" , String.valueOf(isMailAuthEnabled));
			if(isUserEnumerationParamPresent){
				ADSSPPersUtil.updateSyMParameter("PREVENT_USERNAME_ENUMERATION", String.valueOf(isUserEnumerationEnabled));
			}
			
			String delQId = request.getParameter("DELETED_QID");
			String modQList = request.getParameter("MODIFIED_QLIST");
			JSONArray deletedQIds = (delQId != null)?new JSONArray(StringUtil.decodeURIComponent(delQId)):new JSONArray();
			JSONArray modifiedQList = (modQList != null)?new JSONArray(StringUtil.decodeURIComponent(modQList)):new JSONArray();
			// Deletions count only together with modifications: with an empty MODIFIED_QLIST the
			// deleted ids are dropped, so DELETED_QID [4] alone deletes nothing.
			deletedQIds = (modifiedQList.length() == 0)?new JSONArray():deletedQIds;
			List<Integer> deleteQnIdList = new ArrayList<Integer>();
			for(int i = 0; i< deletedQIds.length(); i++){
				// Each id is cast to Integer, so the ids must arrive as JSON integers; quoted ids
				// throw a ClassCastException.
				deleteQnIdList.add((Integer)deletedQIds.get(i));
			}
			for(int i = 0; i< modifiedQList.length(); i++){
				JSONObject obj = (JSONObject) modifiedQList.getJSONObject(i);
				// optInt gives 0 when QID is missing. A modified question that is also listed for
				// deletion, or that has empty text, rejects the whole request before any change to
				// the questions.
				Integer qId = obj.optInt("QID");
				String qText = obj.optString("QTEXT",null);
				if(deleteQnIdList.contains(qId) || StringUtil.isEmpty(qText)){
					throw new Exception("adssp.request.invalid.param.error");
				}
			}
			// The minimum count is checked only when fewer than two questions are modified. With 3
			// stored, 1 modified and 2 deleted, 3-2=1 is below 2 and the request is rejected with
			// an already translated message. With two or more modified, the check is skipped.
			if(modifiedQList.length() < 2){
				if((SQAAuthenticator.getQuestionsCount()-deletedQIds.length() < 2)){
					ADSSPResourceBundle rb = com.calvodex.adssp.server.i18n.ResourceBundleMgr.getInstance().getBundle(request);
					String errorMsg=rb.getString("adssp_config.sqa.minimum_text1")+" 2 "+rb.getString("adssp_config.sqa.minimum_text2");
					throw new Exception(errorMsg);
				}
			}
			// Updates run before deletions, and the QID is passed as a string.
			for (int i = 0; i < modifiedQList.length(); i++) {
				JSONObject obj = (JSONObject) modifiedQList.getJSONObject(i);
				String qId = obj.optString("QID",null);
				String qText = obj.optString("QTEXT",null);
				if(qText != null){
					SQAAuthenticator.updateSecurityQuestion(qId, qText);
				}
			}
			for(int i = 0; i< deletedQIds.length(); i++){
				SQAAuthenticator.deleteQuestion(String.valueOf(deletedQIds.get(i)));
			}
			statusJSON.put("sSTATUS", "adssp.common.text.success_update");
		} catch (Exception e) {
			// eSTATUS is the exception message: usually a bundle key, or translated text in the
			// minimum-count case. It is logged without the stack trace.
			statusJSON.put("eSTATUS",e.getMessage());
			LOGGER.log(Level.SEVERE, ":: Exception in saveUserEnumerationSettings ::" + e.getMessage());
		} finally {
			// The finally block always attaches the current SQA details, even after a failure, so
			// the response shows what is stored now.
			JSONObject requestObject = new JSONObject();
			requestObject.put("LOCALE", ResourceBundleMgr.getInstance().getUserLocale(request));
			statusJSON.put("SQA_DETAILS",SQAAuthenticator.getConfiguredSQADetails(requestObject, false));
		}
		CommonUtil.setResponseJSON(response, statusJSON.toString());
	}
	
}
