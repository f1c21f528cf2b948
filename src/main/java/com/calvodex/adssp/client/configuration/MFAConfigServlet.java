/*
 * Serves the administrator's multi-factor authentication configuration actions over HTTP. It saves
 * and reads authenticator configurations, per-policy MFA settings, advanced identity settings,
 * machine MFA settings and backup verification codes, and it starts or stops endpoint MFA
 * enforcement on selected computers. Most handlers follow the same path: they parse the request
 * into a JSONObject, check the caller against the policy, domain or role, delegate to the MFA,
 * policy, license and authenticator handlers, and write a JSON or text body with sSTATUS, wSTATUS
 * or eSTATUS. enforceEndpointMFA and stopMFAEnforcement share the session attributes GINA_LISTENER
 * and GINA_SELECTED_COMPUTERS. setTechnicianMFASettings reuses the JSON form of
 * setAdvancedIdentityDetails, which reads the policy from the key policyId.
 */
package com.calvodex.adssp.client.configuration;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.sym.adsm.common.server.reports.ServerThreadPool;
import com.adventnet.sym.adsm.common.server.util.DNSIPCache;
import com.adventnet.sym.adsm.common.server.util.GinaUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ServletRequestHandler;
import com.calvodex.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPAuthHandler;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.calvodex.adssp.client.util.ClientUtil;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.admin.AgentSchedulerHandler;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.authorization.PrivilegeAuthorizer;
import com.calvodex.adssp.server.configuration.logonagent.LogonAgentInstallationHandler;
import com.calvodex.adssp.server.configuration.logonagent.LogonAgentListener;
import com.calvodex.adssp.server.configuration.logonagent.mfa.EndpointMFAEnforceListener;
import com.calvodex.adssp.server.configuration.mfa.MFAAdvancedConfigHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.mfa.SmartCardConfigHandler;
import com.calvodex.adssp.server.configuration.mfa.endpoint.MachineMFAHandler;
import com.calvodex.adssp.server.configuration.mfa.endpoint.OWAMFAHandler;
import com.calvodex.adssp.server.configuration.mfa.endpoint.RadiusMFAHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseComponentUtil;
import com.calvodex.adssp.server.license.LicenseManager;
import com.calvodex.adssp.server.mfa.audit.MFAAudit;
import com.calvodex.adssp.server.mfa.authenticators.ADQuestionsAuthenticator;
import com.calvodex.adssp.server.mfa.authenticators.CustomTOTPAuthenticator;
import com.calvodex.adssp.server.mfa.authenticators.MultiFactAuthenticatorInterface;
import com.calvodex.adssp.server.mfa.authenticators.SQAAuthenticator;
import com.calvodex.adssp.server.mfa.util.TOTPUtil;
import com.calvodex.adssp.server.mobile.MobileUtil;
import com.calvodex.adssp.server.reports.license.LicenseReportHandler;
import com.calvodex.adssp.server.selfservice.securelink.SendSecureLink;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.UserUtil;
import com.calvodex.idmf.fw.mfa.backupcode.BackupVerificationCodeHandler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MFAConfigServlet {
	/**
	 * Shared by every handler in the class. Most handlers log at SEVERE with the method name and
	 * the throwable, then still write a response body so the client gets a status object.
	 */
	private static Logger logger=Logger.getLogger(MFAConfigServlet.class.getName());
	/**
	 * Volatile so that a thread that sees a non-null reference in the unlocked first check also
	 * sees a fully constructed object. Without it, double-checked locking could hand out a partly
	 * built instance.
	 */
	private static volatile MFAConfigServlet instance = null;
	/**
	 * Creates the one shared instance on first use. The outer null test avoids taking the class
	 * lock once the instance exists. The inner test, repeated under the lock, stops two threads
	 * that both passed the outer test from each constructing an instance.
	 */
	public static MFAConfigServlet getInstance()
	{
		if(instance == null)
		{
			synchronized(MFAConfigServlet.class)
			{
				if(instance == null)
					instance = new MFAConfigServlet();
			}
		}
		return instance;
	}

	/**
	 * Saves one authenticator configuration for a policy. It parses the request, checks policy
	 * authorization, flattens nested configuration JSON for RSA, custom TOTP, TOTP and FIDO, and
	 * attaches uploaded files. It then resolves the authenticator id for license gating, checks
	 * that any smart card belongs to the policy, and finally lets
	 * MFAConfigurationHandler.updateParams persist the data. Every failure is reported as eSTATUS
	 * carrying the exception message, and the body is sent as plain text.
	 */
	public void setAuthConfiguration(HttpServletRequest request,HttpServletResponse response) throws Exception {
	JSONObject requestObject=new JSONObject();
    JSONObject responseObject = new JSONObject();

   try {
    CommonUtil.parseRequest(request,requestObject);
    // optLong returns 0 when the key is missing, so reqPolicyId is never null here. The equals
    // comparisons in the smart card check below then compare against 0.
    Long reqPolicyId = requestObject.optLong("policyId");
    Long reqSmartCardId = requestObject.optLong("SMARTCARD_ID");
    // The update id is read from a JSON string nested under the key exactly as spelled. It stays
    // null when that key is absent, and the smart card check below only uses it when the key is
    // present.
    Long reqUpdateSmartCardId = requestObject.has("UDPATE_SMARTCARD_CONFIG") ? (new JSONObject(requestObject.optString("UDPATE_SMARTCARD_CONFIG")).optLong("SMARTCARD_ID")) : null;

    // Authorization is checked only when policyId was sent. Without policyId this check is
    // skipped, and so is updateParams further down, so such a request reaches the response without
    // persisting anything.
    if(requestObject.has("policyId") && !PrivilegeAuthorizer.isAuthorizedForPolicy(reqPolicyId)){
    	throw new ADSSPException("ads.restapi.error.user_not_authorized");
    }

    // RSA_CONFIG arrives as a JSON string. Its keys are merged into the top-level object so the
    // handlers read them flat. The raw string entry is removed first so it isn't carried along as
    // a separate value.
    if (request.getParameter("RSA_CONFIG") != null) {
    	 requestObject.remove("RSA_CONFIG");
    	 JSONObject rsaConfigObj = new JSONObject(request.getParameter("RSA_CONFIG"));
    	 requestObject = JSONUtil.appendJSON(requestObject, rsaConfigObj);

    	 int integType =  requestObject.optInt("INTEGRATION_TYPE");

    	 // Integration type 1 needs the uploaded configuration file. It is taken from the
    	 // multipart item list when the multipart parser produced REQUEST_ITEMS, and from the
    	 // plain request otherwise. The file is stored as JSON under RSA_SD_CONF.
    	 if(1 == integType) {
    		 JSONObject requestParams = ServletRequestHandler.getMultipartRequestParamters(request);

         	JSONObject fileJson = requestParams.has("REQUEST_ITEMS") ? FileUtil.getFileFromMultipartRequest((List) requestParams.get("REQUEST_ITEMS"), "RSA_SD_CONF") : FileUtil.getFileFromRequest(request, "RSA_SD_CONF");
         	requestObject.put("RSA_SD_CONF", fileJson);
    	 }
    }else if (request.getParameter("CUSTOM_TOTP_CONFIG") != null) {
    	// Same flattening as for RSA: the nested custom TOTP configuration replaces its string
    	// form with top-level keys before the logo is handled.
    	requestObject.remove("CUSTOM_TOTP_CONFIG");
    	JSONObject customTOTPConfigObj = new JSONObject(request.getParameter("CUSTOM_TOTP_CONFIG"));
   	 	requestObject = JSONUtil.appendJSON(requestObject, customTOTPConfigObj);
   	 	// A logo is stored only when the UPLOADED_FILE field carries a file. Otherwise the branch
   	 	// below decides whether a default logo is assigned.
   	 	File logoFile = com.calvodex.adssp.server.util.file.FileUtil.getFileFromRequest(request, "UPLOADED_FILE");
    	if (logoFile != null) {
    		String fileExtension = com.calvodex.adssp.server.util.file.FileUtil.getFileExtension(ClientUtil.getUploadedFileName(request, "UPLOADED_FILE"));
			// The stored name is made unique by the current time in milliseconds and keeps the
			// uploaded file's extension, giving a name of the form custom_totp_logo_<millis>.png.
			String logoName = "custom_totp_logo_"+ System.currentTimeMillis()+"."+fileExtension;
			// The file is written under TOTPUtil.LOGO_LOCATION within the AUTHENTICATOR_LOGO
			// white-listed path. AUTH_LOGO then records the relative path prefix plus the name,
			// not the storage location.
			com.calvodex.adssp.server.util.file.FileUtil.storeFile(logoFile,TOTPUtil.LOGO_LOCATION,logoName, com.calvodex.adssp.server.util.file.FileUtil.WHITE_LISTED_FILE_PATHS.AUTHENTICATOR_LOGO);
			logoName = TOTPUtil.LOGO_RELATIVE_PATH+logoName;
			requestObject.put("AUTH_LOGO",logoName);
    	}else if(requestObject.optLong("CONFIG_ID") <=0){
    			String logoName = TOTPUtil.LOGO_RELATIVE_PATH+"totp-default-logo.png";
				requestObject.put("AUTH_LOGO",logoName);
    		}
    	}
    	// Resolves the authenticator id used for license gating. The first nested configuration
    	// present, checked in the order CUSTOM_TOTP_CONFIG, TOTP_CONFIG, SAML_IDP_CONFIG,
    	// FIDO_AUTH_CONFIG, supplies its AUTHENTICATOR_ID. Otherwise the top-level
    	// AUTHENTICATOR_ID is used, and getLong throws JSONException when it is missing, which
    	// ends in eSTATUS.
    	Long verificationId = requestObject.has("CUSTOM_TOTP_CONFIG")?new JSONObject(requestObject.getString("CUSTOM_TOTP_CONFIG")).getLong("AUTHENTICATOR_ID"):requestObject.has("TOTP_CONFIG")?new JSONObject(requestObject.getString("TOTP_CONFIG")).getLong("AUTHENTICATOR_ID"): requestObject.has("SAML_IDP_CONFIG")?new JSONObject(requestObject.getString("SAML_IDP_CONFIG")).getLong("AUTHENTICATOR_ID"):requestObject.has("FIDO_AUTH_CONFIG")? new JSONObject(requestObject.getString("FIDO_AUTH_CONFIG")).getLong("AUTHENTICATOR_ID"):requestObject.getLong("AUTHENTICATOR_ID");

		LicenseManager licenseMgr 	= LicenseManager.getInstance();
    	// Gating applies only to product version 6 or later on a free or standard license. Other
    	// editions skip both checks below.
    	if( licenseMgr.getLicenseProductVersion(null)>=6 && (licenseMgr.isFree() || licenseMgr.isStandard())){
    		// On these editions the custom TOTP authenticator is allowed only as a software token.
    		// getBoolean throws when IS_HARDWARE_TOKEN is absent, which also ends the save with
    		// eSTATUS.
    		if(verificationId.equals(MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID)){
    	     	if(requestObject.getBoolean("IS_HARDWARE_TOKEN")){
    	     		throw new ADSSPException("adssp.tabcomponents.license.authenticators_hardware_totp");
    	     	}
    	    }
    		else{
    			// Any other authenticator must be licensed for the requested policy, otherwise the
    			// save is rejected with an evaluation/professional message key.
    			if(!LicenseComponentUtil.isAuthenticatorLicensed(verificationId, reqPolicyId)){
    				throw new ADSSPException("adssp.common.text.eval_profess2");
    			}
    		}
    	}
    // A smart card id sent directly or inside the update object must be owned by the requested
    // policy. This ties the card to the policy that passed the authorization check above, so a
    // card of another policy cannot be edited through this request.
    if((requestObject.has("SMARTCARD_ID") && !reqPolicyId.equals(SmartCardConfigHandler.getPolicyId(reqSmartCardId))) || (requestObject.has("UDPATE_SMARTCARD_CONFIG") && !reqPolicyId.equals(SmartCardConfigHandler.getPolicyId(reqUpdateSmartCardId)))){
    	throw new ADSSPException("ads.restapi.error.user_not_authorized");
    }

    // Second, independent chain of type-specific preparation. Only the first matching parameter's
    // branch runs, tested in the order SAML, smart card, custom TOTP, FIDO, TOTP.
    if (request.getParameter("SAML_IDP_CONFIG") != null) {
       File uploadMetadataFile =  ClientUtil.getFileFromRequest(request, "uploadMetadataFile");
       // The handler fills requestObject and responseObject from the request and the uploaded
       // metadata file taken from uploadMetadataFile.
       MFAConfigurationHandler.prePopulateDataFromRequest(request, requestObject, responseObject, uploadMetadataFile);
    }else if(request.getParameter("SMARTCARD_CONFIG") != null){
    	// The smart card certificate follows the same multipart-or-plain lookup as the RSA file
    	// and is attached as JSON under SMART_CARD_CERT.
    	JSONObject requestParams = ServletRequestHandler.getMultipartRequestParamters(request);

    	JSONObject certFileJson = requestParams.has("REQUEST_ITEMS") ? FileUtil.getFileFromMultipartRequest((List) requestParams.get("REQUEST_ITEMS"), "CERTIFICATE_PATH") : FileUtil.getFileFromRequest(request, "CERTIFICATE_PATH");
       	requestObject.put("SMART_CARD_CERT", certFileJson);
    }else if (request.getParameter("CUSTOM_TOTP_CONFIG") != null) {
    	// Reached when CUSTOM_TOTP_CONFIG is sent without SAML or smart card configuration. Each
    	// nested key is copied to the top level, replacing any existing key of the same name, and
    	// the logo rules used above apply again.
    	requestObject.remove("CUSTOM_TOTP_CONFIG");
    	JSONObject customTOTPConfigObj = new JSONObject(request.getParameter("CUSTOM_TOTP_CONFIG"));
        for (Iterator i1 = customTOTPConfigObj.keys(); i1.hasNext();) {
	    		String tmp_key=(String) i1.next();
	    		requestObject.put(tmp_key, customTOTPConfigObj.get(tmp_key));
	    	}
        	File logoFile = com.calvodex.adssp.server.util.file.FileUtil.getFileFromRequest(request, "UPLOADED_FILE");
	    	if (logoFile != null) {
	    		String fileExtension = com.calvodex.adssp.server.util.file.FileUtil.getFileExtension(ClientUtil.getUploadedFileName(request, "UPLOADED_FILE"));
				String logoName = "custom_totp_logo_"+ System.currentTimeMillis()+"."+fileExtension;
				com.calvodex.adssp.server.util.file.FileUtil.storeFile(logoFile,TOTPUtil.LOGO_LOCATION,logoName, com.calvodex.adssp.server.util.file.FileUtil.WHITE_LISTED_FILE_PATHS.AUTHENTICATOR_LOGO);
				logoName = TOTPUtil.LOGO_RELATIVE_PATH+logoName;
				requestObject.put("AUTH_LOGO",logoName);
	        	}else if(requestObject.optLong("CONFIG_ID") <=0){
	    			String logoName = TOTPUtil.LOGO_RELATIVE_PATH+"totp-default-logo.png";
					requestObject.put("AUTH_LOGO",logoName);
	        	}
       }else if (request.getParameter("FIDO_AUTH_CONFIG") != null) {
  	   // FIDO configuration is flattened by the shared helper rather than by a local key loop.
  	   CommonUtil.setNestedObjectProperty(requestObject, "FIDO_AUTH_CONFIG");
      } else if (request.getParameter("TOTP_CONFIG") != null) {
        // TOTP configuration keys are copied flat, replacing top-level keys of the same name, so
        // updateParams sees one merged object.
        JSONObject tOTPConfigObj = new JSONObject(request.getParameter("TOTP_CONFIG"));
        for (Iterator i1 = tOTPConfigObj.keys(); i1.hasNext();) {
    		String tmp_key=(String) i1.next();
    		requestObject.put(tmp_key, tOTPConfigObj.get(tmp_key));
        }
    }
    // Persistence happens only when policyId is present. updateParams may also add results to
    // responseObject, which is sent as it is below.
    if(requestObject.has("policyId")){
    	   MFAConfigurationHandler.updateParams(requestObject,responseObject);
    }
   }
   catch (Exception e)
    {
        logger.log(Level.SEVERE,"MFAConfigServlet :: setAuthConfiguration :: Exception  - ",e);
        // The raw exception message is returned. For the ADSSPExceptions thrown in this method it
        // is the resource key passed to the constructor.
        responseObject.put("eSTATUS",e.getMessage());
    }
   // Written after the catch, so the client gets a body whether the save succeeded or threw.
   CommonUtil.setResponsePlainText(request,response,responseObject);
    }
	/**
	 * To get MFA settings value
	 *
	 * @throws ServletException, IOException
	 * */
	public void getMFASettings(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException {
		 JSONObject requestObject=new JSONObject();
		 JSONObject responseObject = new JSONObject();
		 try
		 {
			 CommonUtil.parseRequest(request,requestObject);
			 // Settings are read only when POLICY_ID is a request parameter and the caller is
			 // authorized for it. The presence test uses the raw parameter, while the id is read
			 // from the parsed object with getLong, which throws if the value is not numeric.
			 if( request.getParameter("POLICY_ID") != null && PrivilegeAuthorizer.isAuthorizedForPolicy(Long.valueOf(requestObject.getLong("POLICY_ID")))){
				 MFAConfigurationHandler.getMFASettings(requestObject,responseObject);
			 }else{
				 responseObject.put("eSTATUS", "Invalid Params");
			 }
		 }
		 catch(Exception e)
		 {
			 // A failure is only logged. No eSTATUS is added, so the client receives whatever was
			 // put into responseObject before the exception, often an empty object.
			 logger.log(Level.SEVERE,"MFAConfigServlet :: getMFASettings :: Exception  - ",e);
		 }
		 com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
	 }
	
	
	/**
	 * Builds the technician (admin) view of MFA settings. It loads the generic settings of the
	 * fixed technician policy, keeps a subset of them, lists each supported technician
	 * authenticator with its configured, enabled and licensed state, and adds session, trust
	 * cookie, captcha and backup code settings read from SSPSecurity. Callers that fail
	 * isADSSPUser get only an access denied key.
	 */
	public void getTechnicianMFASettings(HttpServletRequest request, HttpServletResponse response) throws Exception{
		 JSONObject requestObject=new JSONObject();
		 JSONObject responseObject = new JSONObject();
		 JSONObject tempResponseObject =  new JSONObject();
		 ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		 try{
		 CommonUtil.parseRequest(request, requestObject);
		 Long currentLoginId = AuthUtil.getUserCredential().getLoginId();
		 if(ADSSPRoleHandler.isADSSPUser(currentLoginId)){
			 // The policy is always the technician policy, whatever the request carries, so the
			 // request cannot redirect this call to another policy.
			 Long policyId = PolicyHandler.getTechnicianPolicyID(); 
			 requestObject.put("POLICY_ID", policyId);
			 MFAConfigurationHandler.getMFASettings(requestObject, tempResponseObject);
			 
			 // Mandatory authenticators and forced enrollment are removed from the enrollment
			 // details before they are returned in the technician response.
			 JSONObject enrollmentAuthDetails = (JSONObject) tempResponseObject.getJSONObject("ENROLLMENT_AUTH_DETAILS");
			 enrollmentAuthDetails.remove("MANDATORY_AUTHS");
			 enrollmentAuthDetails.remove("ENFORCE_ENROLLMENT");
			 responseObject.put("ENROLLMENT_AUTH_DETAILS", enrollmentAuthDetails);  
			 
			 responseObject.put("IS_LOGON_TFA_ENABLED", tempResponseObject.getBoolean("IS_LOGON_TFA_ENABLED"));
			 responseObject.put("PRODUCT_MFA_NO_OF_FACTORS",  tempResponseObject.getInt("PRODUCT_MFA_NO_OF_FACTORS"));
			 
			 JSONObject authenticatorDetails = (JSONObject)tempResponseObject.get("AUTHENTICATOR_DETAILS");
			 // Every TFA entry counts as configured, and entries whose IS_ENABLED is true also
			 // count as enabled. getBoolean throws if an entry lacks IS_ENABLED.
			 JSONArray jsonArray = tempResponseObject.getJSONArray("TFA_DETAILS");
			 List<Long> tfaEnabledAuth = new ArrayList<>();
			 List<Long> tfaConfiguredAuth = new ArrayList<>();
			 Iterator iterator = jsonArray.iterator();
			    while (iterator.hasNext()) {
			        JSONObject jsonObject = (JSONObject) iterator.next();
			        tfaConfiguredAuth.add(jsonObject.getLong("AUTHENTICATOR_ID"));
			        
			        if (jsonObject.getBoolean("IS_ENABLED")) {
			           tfaEnabledAuth.add(jsonObject.getLong("AUTHENTICATOR_ID"));
			        }
			    }
			    JSONArray adminIdentityDetails = new JSONArray();
			   
			    // One entry per supported technician authenticator, in the array's order. Names
			    // come from authenticatorDetails keyed by the id as a string, and getJSONObject
			    // throws when an id has no entry there.
			    for(int i=0; i < MFAConfigurationHandler.SUPPORTED_TECHNICIAN_AUTH_METHODS.length ; i++){
			    	JSONObject json = new JSONObject();
			    	json.put("AUTHENTICATOR_ID", MFAConfigurationHandler.SUPPORTED_TECHNICIAN_AUTH_METHODS[i]);
			    	json.put("AUTHENTICATOR_NAME",  authenticatorDetails.getJSONObject(Long.toString(MFAConfigurationHandler.SUPPORTED_TECHNICIAN_AUTH_METHODS[i])).getString("AUTHENTICATOR_NAME"));
			    	json.put("AUTHENTICATOR_DISPLAY_NAME",  authenticatorDetails.getJSONObject(Long.toString(MFAConfigurationHandler.SUPPORTED_TECHNICIAN_AUTH_METHODS[i])).getString("AUTHENTICATOR_DISPLAY_NAME"));

			    	// IS_ENABLED is written true only for configured and enabled authenticators. A
			    	// configured but disabled authenticator gets IS_CONFIGURED true and no
			    	// IS_ENABLED key. An unconfigured one gets both keys false.
			    	if(tfaConfiguredAuth.contains(MFAConfigurationHandler.SUPPORTED_TECHNICIAN_AUTH_METHODS[i])){
			    		json.put("IS_CONFIGURED", true);
			    		if(tfaEnabledAuth.contains(MFAConfigurationHandler.SUPPORTED_TECHNICIAN_AUTH_METHODS[i])){
			    			json.put("IS_ENABLED", true);
			    		}
			    	}else{
			    		json.put("IS_CONFIGURED", false);
			    		json.put("IS_ENABLED", false);
			    	}
			    	boolean isLicensed = true;
					long authId = MFAConfigurationHandler.SUPPORTED_TECHNICIAN_AUTH_METHODS[i];
					LicenseManager licenseManager = LicenseManager.getInstance();
		    		// On a trial license of version 6 or later, an authenticator is reported
		    		// unlicensed exactly when it is in PROFESSIONAL_SUPPORTED_AUTH_METHODS. In
		    		// every other case the per-policy license check decides.
		    		if(licenseManager.getLicenseProductVersion(null)>=6 && licenseManager.isTrial()){
							// contains boxes the primitive authId to Long, so the comparison
							// matches the Long elements of the list built from the array.
							List<Long> professionalAuth = new ArrayList<>(Arrays.asList(LicenseComponentUtil.PROFESSIONAL_SUPPORTED_AUTH_METHODS));
							if(professionalAuth.contains(authId)){
								isLicensed = false;
							}
		    		}else{
		    			isLicensed = LicenseComponentUtil.isAuthenticatorLicensed(authId, policyId);
		    		}
					json.put("IS_LICENSED", isLicensed);
			    	adminIdentityDetails.put(json);
			    }
			    
			    responseObject.put("ADMIN_TFA_DETAILS", adminIdentityDetails);
			    
			    responseObject.put("POLICY_ID", policyId);
			    
			    //Tech settings data
			    
			    JSONArray colNames = new JSONArray();
				colNames.put("TFA_COOKIE_VALIDITY").put("TFA_TRUST_CHECKED").put("TFA_COOKIE_VALIDITY_TYPE");
				colNames.put("PRODUCT_MFA_SESSION_EXPIRY_TIME").put("PRODUCT_MFA_SESSION_EXPIRY").put("BACKUP_VERIFICATION_CODE_ENABLED");
				colNames.put("HIDE_CAPTCHA");
				// The listed columns are read in one call for the technician policy from the
				// SSPSecurity table into a single JSONObject keyed by column name.
				JSONObject colValues = MFAUtil.getRequiredPCValues(policyId, colNames, "SSPSecurity");
				
				JSONObject applicationMfaData = new JSONObject();
				
				
				applicationMfaData.put("PRODUCT_MFA_SESSION_IDLE_STATUS", colValues.optString("PRODUCT_MFA_SESSION_EXPIRY"));
				// A stored idle time of "-1" is shown as "2". For example, a stored -1 is shown as
				// 2, while a stored 15 is shown unchanged.
				applicationMfaData.put("PRODUCT_MFA_SESSION_IDLE_TIME", "-1".equals(colValues.optString("PRODUCT_MFA_SESSION_EXPIRY_TIME")) ? "2" : colValues.optString("PRODUCT_MFA_SESSION_EXPIRY_TIME"));
				applicationMfaData.put("TFA_COOKIE_VALIDITY", colValues.optString("TFA_COOKIE_VALIDITY"));
				applicationMfaData.put("TFA_COOKIE_CHECKED", colValues.optString("TFA_TRUST_CHECKED"));
				applicationMfaData.put("TFA_COOKIE_TRUST_PERIOD_TYPE", colValues.optString("TFA_COOKIE_VALIDITY_TYPE"));
				
				
				responseObject.put("APPLICATION_MFA_SETTINGS", applicationMfaData);
			  
				JSONObject generalSettings = new JSONObject();
				// HIDE_CAPTCHA is read as a long mask that selects which captcha entries are
				// enabled, and getLong throws if it is missing. The entry at index 9 then has its
				// DISPLAY_TEXT rebuilt from the configured custom TOTP AUTHENTICATOR_NAME, used as
				// a resource key with a default key as fallback, plus a captcha text.
				// getJSONObject(9) throws when fewer than ten entries are returned.
				JSONArray captchaDetails = MFAAdvancedConfigHandler.getEnabledCaptchaDetails(colValues.getLong("HIDE_CAPTCHA"));
				/*TOTP Auth to Captcha Support in Technician Policy*/
				captchaDetails.getJSONObject(9).put("DISPLAY_TEXT",
			                rb.getString(TOTPUtil.getConfigurationDetails(policyId, MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID).optString("AUTHENTICATOR_NAME", "adssp.domain_user.selfservice.enrollment.custom_totp_auth")) + " " +  rb.getString("adssp.configuration.advanced.captcha_custom_totp_text"));
				JSONArray captchaDetailsTechnician = new JSONArray();
				// The technician view drops the entries whose KEY is RADIUS, smart card, TOTP, AD
				// security questions or Azure NPS, and keeps the remaining entries in their
				// original order.
				for(int i = 0 ; i < captchaDetails.length();i++){
					JSONObject captchaData = captchaDetails.getJSONObject(i);
					if(!captchaData.get("KEY").equals("RADIUS_AUTHENTICATOR") && !captchaData.get("KEY").equals("SMARTCARD_AUTHENTICATOR") && !captchaData.get("KEY").equals("TOTP_AUTHENTICATOR") && !captchaData.get("KEY").equals("ADSQA_AUTHENTICATOR") && !captchaData.get("KEY").equals("AZURE_NPS_MFA_AUTHENTICATOR")){
						captchaDetailsTechnician.put(captchaData);
					}
				}
				generalSettings.put("HIDE_CAPTCHA_DETAILS",captchaDetailsTechnician);
				generalSettings.put("BACKUP_VERIFICATION_CODE_ENABLED",colValues.optString("BACKUP_VERIFICATION_CODE_ENABLED"));
				responseObject.put("GENERAL_SETTINGS",generalSettings);
				
			    
			    
		 }else{
			 // The resource key is returned as it is, not localized through rb.
			 responseObject.put("eSTATUS", "adssp.common.error.access_denied");
		 }
		 
		 }catch(Exception e){
			 // Only the message is logged, without the stack trace. The response below is still
			 // written with whatever had been collected before the failure.
			 logger.log(Level.SEVERE,e.getMessage());
		 }
		 com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
	 }
	/**
	 * To update MFA settings value
	 *
	 * @throws Exception
	 * */
	public void setMFASettings(HttpServletRequest request,HttpServletResponse response) throws Exception {
		 JSONObject requestObject=new JSONObject();
		 JSONObject responseObject = new JSONObject();
		 ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		 try
		 {
			 CommonUtil.parseRequest(request,requestObject);
			 // A request without the POLICY_ID parameter is rejected before any lookup.
			 if( request.getParameter("POLICY_ID") == null){
				responseObject.put("eSTATUS", "Invalid Params");
			 }else if(!PolicyHandler.isPolicyPresent(requestObject.getLong("POLICY_ID"))||!PrivilegeAuthorizer.isAuthorizedForPolicy(Long.valueOf(requestObject.getLong("POLICY_ID")))){
				 responseObject.put("eSTATUS", rb.getString("adssp.common.text.unexpected_error"));
				 responseObject.put("RELOAD", true);
			 }else {	
			 	 // The handler may add wSTATUS. When it does, that warning key is kept but its
			 	 // text is replaced with the success message, and sSTATUS is left out. Otherwise
			 	 // sSTATUS carries the success message.
			 	 MFAConfigurationHandler.setMFASettings(request,requestObject,responseObject);
			 	if(responseObject.has("wSTATUS")){
			 		responseObject.put("wSTATUS", rb.getString("ads.admin.logonsettings.message.success"));
			 	}else{
			 		responseObject.put("sSTATUS", rb.getString("ads.admin.logonsettings.message.success"));
			 	}
		 }
		 }
		 catch(Exception e)
		 {
			 logger.log(Level.SEVERE,"MFAConfigServlet :: setMFASettings :: Exception  - ",e);
			 // Any exception reports its raw message as eSTATUS, and the response is still written
			 // below.
			 responseObject.put("eSTATUS", e.getMessage());
		 }
		 com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
	 }
	
	
	/**
	 * Saves the technician policy's MFA settings in two steps: the generic settings through
	 * MFAConfigurationHandler, then the advanced identity settings through the JSON form of
	 * setAdvancedIdentityDetails. A caller that fails isADSSPUser gets an empty JSON object and
	 * nothing is saved.
	 */
	public void setTechnicianMFASettings(HttpServletRequest request, HttpServletResponse response) throws Exception{
		 JSONObject requestObject=new JSONObject();
		 JSONObject responseObject = new JSONObject();
		 ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		 try{
		CommonUtil.parseRequest(request, requestObject);
		
		Credential credential = AuthUtil.getUserCredential();
		Long loginId = credential.getLoginId();
		if(ADSSPRoleHandler.isADSSPUser(loginId)){
			Long policyId = PolicyHandler.getTechnicianPolicyID();
			// The technician policy is forced into the request, replacing any POLICY_ID the client
			// sent.
			requestObject.put("POLICY_ID",policyId);
			
			MFAConfigurationHandler.setMFASettings(request, requestObject, responseObject);
			
			// setAdvancedIdentityDetails reads the policy from the key policyId, so the id is
			// moved there before the call. Without this, optLong would give 0 and the
			// authorization check there would run against policy 0.
			requestObject.remove("POLICY_ID");
			requestObject.put("policyId", policyId);
			
			// That method catches its own exceptions and records its outcome in responseObject.
			// The sSTATUS put next replaces any sSTATUS it wrote.
			setAdvancedIdentityDetails(requestObject, responseObject);
			
			responseObject.put("sSTATUS", rb.getString("ads.admin.logonsettings.message.success"));	
		}
		
		}catch(Exception e){
			// Only the message is logged. It is also returned as eSTATUS, and the response is
			// still written.
			logger.log(Level.SEVERE,e.getMessage());
			responseObject.put("eSTATUS", e.getMessage());
		}
		
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
	}
	
	/**
	 * To get MFA Advanced Identity Details
	 *
	 * @throws Exception
	 * */
	public void getAdvancedIdentityDetails(HttpServletRequest request,HttpServletResponse response) throws Exception {
		 JSONObject requestObject=new JSONObject();
		 JSONObject responseObject = new JSONObject();
		 ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		 try{
			 CommonUtil.parseRequest(request, requestObject);
			 // parseLong throws NumberFormatException when policyId is missing or not numeric. The
			 // catch only logs that, so the client gets an empty JSON object. An unauthorized
			 // caller also gets an empty object.
			 Long policyId = Long.parseLong(request.getParameter("policyId"));
			 if(PrivilegeAuthorizer.isAuthorizedForPolicy(policyId)){
				 Boolean isLocalUserPolicy = PolicyHandler.isLocalUserPolicyID(policyId);
				 // Local-user policies report the fixed domain label localusers.domain, and other
				 // policies report the domain their policy belongs to.
				 String domain = isLocalUserPolicy ? "localusers.domain" : CommonUtil.getDomainName(policyId);
				 JSONObject json = new JSONObject();
				 // json1 starts as the module flags of the verification code module, and the
				 // format and limit columns read below are added to that same object.
				 JSONObject json1 = MFAAdvancedConfigHandler.getModuleFlagValues(policyId, "VERIFICATION_CODE");
				 json.put("VC_SETTINGS", json1);
				 JSONArray colNames = new JSONArray().put("MOBILE_FORMAT").put("MOBILE_FORMAT_RESTRICT_TYPE").put("MAIL_FORMAT").put("EMAIL_DOMAIN_RESTRICT_TYPE");
				 colNames.put("VERIFICATION_CODE_LENGTH").put("SHOW_SELECT_MAIL_MOB").put("SHOW_IDENTITY_PARTIALLY").put("SKIP_CHOOSE_RECIPIENT").put("NOTIFY_VC_MANAGER").put("NOTIFY_VC_AS_CC_EMAIL_ADDRESS").put("DENY_DUPLICATE_EMAILID_ENROLLMENT").put("DENY_DUPLICATE_MOBILENO_ENROLLMENT").put("SEC_MAIL_MAX_LIMIT").put("SEC_MOBILE_MAX_LIMIT");
				 colNames.put("TFA_COOKIE_VALIDITY").put("TFA_TRUST_CHECKED").put("ENROLL_DURING_RP").put("ENROLL_DURING_UA").put("RP_SESSION_EXPIRY").put("UA_SESSION_EXPIRY").put("RP_SESSION_EXPIRY_TIME").put("UA_SESSION_EXPIRY_TIME").put("TFA_COOKIE_VALIDITY_TYPE");
				 colNames.put("VPN_MFA_BYPASS_NOTENROLLED").put("VPN_MFA_SESSION_TIMEOUT").put("VPN_MFA_SESSION_EXPIRY").put("VPN_MFA_SESSION_EXPIRY_TIME").put("VPN_MFA_VERIFICATION_MODE").put("ENDPOINT_MFA_TRUST_VALIDITY").put("ENDPOINT_MFA_TRUST_CHECKED").put("SYSTEM_MFA_UNENROLLED_ACTION").put("ENDPOINT_MFA_TRUST_VALIDITY_TYPE").put("IS_RADIUS_RESPONSE_ATTRIBUTES_CONFIGURED");
				 colNames.put("HIDE_CAPTCHA").put("PRODUCT_MFA_SESSION_EXPIRY_TIME").put("BACKUP_VERIFICATION_CODE_ENABLED").put("SYSTEM_MFA_SESSION_EXPIRY_TIME").put("PRODUCT_MFA_SESSION_EXPIRY").put("SYSTEM_MFA_SESSION_EXPIRY");
				 colNames.put("OWA_MFA_SESSION_EXPIRY").put("OWA_MFA_SESSION_EXPIRY_TIME").put("OWA_MFA_TRUST_CHECKED").put("OWA_MFA_TRUST_VALIDITY").put("OWA_MFA_TRUST_VALIDITY_TYPE").put("OWA_MFA_BYPASS_NOTENROLLED");
				 colNames.put("SSO_APPS_MFA_SKIP_AND_ENROLL").put("ENABLE_SSO_APPS_MFA_SESSION_EXPIRY").put("SSO_APPS_MFA_SESSION_EXPIRY_TIME").put("SSO_APPS_MFA_TRUST_VALIDITY").put("SSO_APPS_MFA_TRUST_CHECKED").put("SSO_APPS_MFA_TRUST_VALIDITY_TYPE");
				 colNames.put("PRODUCT_MFA_PWDLESS_LOGIN").put("SSO_APPS_MFA_PWDLESS_LOGIN").put("PRODUCT_MFA_SKIP_AND_ENROLL").put("MFA_FORCE_ENROLLMENT_OTHER_MODULES_MASK").put("MACHINE_MFA_USAGE_SCENARIO_MASK");
				 // One read of all the listed SSPSecurity columns for this policy. The getInt
				 // calls just below throw JSONException if any of those three columns has no
				 // value, which ends the request with an empty response.
				 JSONObject colValues = MFAUtil.getRequiredPCValues(policyId, colNames, "SSPSecurity");
				 String mobileFormat = colValues.optString("MOBILE_FORMAT",null);
				 String mailFormat = colValues.optString("MAIL_FORMAT",null);
				 int mobileFormatRestrictType = colValues.getInt("MOBILE_FORMAT_RESTRICT_TYPE");
				 int emailDomainRestrictType = colValues.getInt("EMAIL_DOMAIN_RESTRICT_TYPE");
				 int postVerificationBitMaskValue =  colValues.getInt("MFA_FORCE_ENROLLMENT_OTHER_MODULES_MASK");
				JSONObject qaSettings = SQAAuthenticator.getAdvancedQASettings(policyId);
				 // The AD question count is the size of the list returned for this policy with a
				 // null second argument. The SQA mandatory count is the size of the collection
				 // returned by getMandatoryCount.
				 qaSettings.put("NO_OF_AD_QUES", ADQuestionsAuthenticator.getMFAADSecurityQuestions(policyId, null).size());
				 qaSettings.put("NO_OF_AD_MAND_QUES", ADQuestionsAuthenticator.getTotalMandatoryQuestions(policyId));
				 qaSettings.put("SQA_MAND_COUNT",SQAAuthenticator.getMandatoryCount(policyId).size());
				 json.put("QA_SETTINGS", qaSettings);
				 json.put("ENCRYPTION_ALGORITHMS", MFAUtil.getAlgorithm(policyId));
				 json1.put("MOBILE_FORMAT", mobileFormat);
				 json1.put("MAIL_FORMAT", mailFormat);
				 json1.put("EMAIL_DOMAIN_RESTRICT_TYPE", emailDomainRestrictType);
				 json1.put("MOBILE_FORMAT_RESTRICT_TYPE", mobileFormatRestrictType);
				 json1.put("VERIFICATION_CODE_LENGTH", colValues.optString("VERIFICATION_CODE_LENGTH"));
				 json1.put("SHOW_SELECT_MAIL_MOB", colValues.optString("SHOW_SELECT_MAIL_MOB"));
				 json1.put("SHOW_IDENTITY_PARTIALLY", colValues.optString("SHOW_IDENTITY_PARTIALLY"));
				 json1.put("SKIP_CHOOSE_RECIPIENT", colValues.optBoolean("SKIP_CHOOSE_RECIPIENT",false));
				 json1.put("NOTIFY_VC_MANAGER", colValues.optString("NOTIFY_VC_MANAGER"));
				 json1.put("DENY_DUPLICATE_EMAILID_ENROLLMENT", colValues.optBoolean("DENY_DUPLICATE_EMAILID_ENROLLMENT"));
				 json1.put("DENY_DUPLICATE_MOBILENO_ENROLLMENT", colValues.optBoolean("DENY_DUPLICATE_MOBILENO_ENROLLMENT"));
				 json1.put("SEC_MAIL_MAX_LIMIT", colValues.optString("SEC_MAIL_MAX_LIMIT"));
				 json1.put("SEC_MOBILE_MAX_LIMIT", colValues.optString("SEC_MOBILE_MAX_LIMIT"));
				 JSONObject adsMailProp = MailHandler.getMailSettings();
				 if(colValues.optString("NOTIFY_VC_AS_CC_EMAIL_ADDRESS","").equals("") && adsMailProp.has("ADMIN_MAIL_ID") && (adsMailProp.get("ADMIN_MAIL_ID") != null)){
					 colValues.put("NOTIFY_VC_AS_CC_EMAIL_ADDRESS",adsMailProp.get("ADMIN_MAIL_ID"));
					 //The admin mail is shown as the CC e-mail address when none is configured.
				} 
				 json1.put("NOTIFY_VC_AS_CC_EMAIL_ADDRESS", colValues.optString("NOTIFY_VC_AS_CC_EMAIL_ADDRESS"));
				 json.put("DOMAIN", domain);
				 // Each algorithm is turned into a CLIENT_VALUE/SERVER_VALUE pair taken from
				 // ALGORITHM_DISPLAY_NAME and ALGORITHM. A field missing from an algorithm becomes
				 // a null value.
				 JSONArray tmpArray = new JSONArray();
		 		JSONArray algorithms = MFAUtil.getEncryptionAlgorithms();
		 		
		 		JSONObject algorithm;
		 		for(int i=0;i<algorithms.length();i++)
		 		{
		 			algorithm = algorithms.getJSONObject(i);
		 			tmpArray.put(new JSONObject().put("CLIENT_VALUE",algorithm.optString("ALGORITHM_DISPLAY_NAME",null)).put("SERVER_VALUE",algorithm.optString("ALGORITHM",null)));
		 		}
				 json.put("ENCRYPTION_ALGORITHMS", tmpArray);
				 JSONObject tfaTabData = new JSONObject();
					 tfaTabData.put("RP_SESSION_IDLE_STATUS", colValues.optString("RP_SESSION_EXPIRY"));
					 // The same rule as elsewhere applies: a stored "-1" idle time is shown as "2"
					 // for both the RP and UA session idle times.
					 tfaTabData.put("RP_SESSION_IDLE_TIME", "-1".equals(colValues.optString("RP_SESSION_EXPIRY_TIME")) ?"2": colValues.optString("RP_SESSION_EXPIRY_TIME"));
					 tfaTabData.put("UA_SESSION_IDLE_STATUS", colValues.optString("UA_SESSION_EXPIRY"));
					 tfaTabData.put("UA_SESSION_IDLE_TIME", "-1".equals(colValues.optString("UA_SESSION_EXPIRY_TIME"))?"2": colValues.optString("UA_SESSION_EXPIRY_TIME"));
					 // Forced enrollment per module is one bit of the shared mask. For example,
					 // with a mask of binary 0110, a module whose bit is 0100 is reported forced
					 // and a module whose bit is 0001 is not.
					 tfaTabData.put("RP_ENROLLMENT_FORCED", (postVerificationBitMaskValue & MFAConfigurationHandler.MFAModule.RP.getBitValue()) != 0);  
					 tfaTabData.put("UA_ENROLLMENT_FORCED", (postVerificationBitMaskValue & MFAConfigurationHandler.MFAModule.UA.getBitValue()) != 0);
					 // DENY_DURING_RP and DENY_DURING_UA invert the stored ENROLL_DURING_* value.
					 // A stored "1" gives "0", and any other value, including a missing one, gives
					 // "1". setAdvancedIdentityDetails applies the reverse mapping when saving.
					 tfaTabData.put("DENY_DURING_RP", ("1").equals(colValues.optString("ENROLL_DURING_RP")) ? "0" : "1");
					 tfaTabData.put("DENY_DURING_UA", ("1").equals(colValues.optString("ENROLL_DURING_UA")) ? "0" : "1");
					 tfaTabData.put("IS_RP_MFA_ENABLED",PolicyHandler.isRPEnabled(policyId));
					 tfaTabData.put("IS_UA_MFA_ENABLED",PolicyHandler.isUAEnabled(policyId));
				
				 json.put("TFA_SETTINGS", tfaTabData);
				
				JSONObject applicationMfaData = new JSONObject();
				applicationMfaData.put("PRODUCT_MFA_SESSION_IDLE_STATUS", colValues.optString("PRODUCT_MFA_SESSION_EXPIRY"));
				applicationMfaData.put("PRODUCT_MFA_SESSION_IDLE_TIME", "-1".equals(colValues.optString("PRODUCT_MFA_SESSION_EXPIRY_TIME")) ? "2" : colValues.optString("PRODUCT_MFA_SESSION_EXPIRY_TIME"));
				// Application MFA counts as enabled when at least one identity detail is returned
				// for login on the product. SSO application MFA also needs the ENDPOINT_SSO_MFA
				// feature license.
				JSONArray tfaAuthDetails = MFAConfigurationHandler.getIdentityDetails(policyId, requestObject, true, "LOGIN", "PRODUCT", true);
				JSONArray ssoMfaAuthDetails = MFAConfigurationHandler.getIdentityDetails(policyId, requestObject, true, "LOGIN","SSO_APPLICATIONS", true);
				applicationMfaData.put("IS_LOGON_TFA_ENABLED", tfaAuthDetails.length() > 0);
				applicationMfaData.put("IS_SSO_APPS_MFA_ENABLED", ssoMfaAuthDetails.length() > 0 && LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_SSO_MFA));
				applicationMfaData.put("TFA_COOKIE_VALIDITY", colValues.optString("TFA_COOKIE_VALIDITY"));
				applicationMfaData.put("TFA_COOKIE_TRUST_PERIOD_TYPE", colValues.optString("TFA_COOKIE_VALIDITY_TYPE"));
				applicationMfaData.put("TFA_COOKIE_CHECKED", colValues.optString("TFA_TRUST_CHECKED"));
				applicationMfaData.put("SSO_APPS_MFA_SKIP_AND_ENROLL", colValues.optBoolean("SSO_APPS_MFA_SKIP_AND_ENROLL"));
				applicationMfaData.put("ENABLE_SSO_APPS_MFA_SESSION_EXPIRY", colValues.optBoolean("ENABLE_SSO_APPS_MFA_SESSION_EXPIRY"));
				applicationMfaData.put("SSO_APPS_MFA_SESSION_EXPIRY_TIME", colValues.optString("SSO_APPS_MFA_SESSION_EXPIRY_TIME"));
				applicationMfaData.put("SSO_APPS_MFA_TRUST_VALIDITY", colValues.optString("SSO_APPS_MFA_TRUST_VALIDITY"));
				applicationMfaData.put("SSO_APPS_MFA_TRUST_PERIOD_TYPE", colValues.optString("SSO_APPS_MFA_TRUST_VALIDITY_TYPE"));
				applicationMfaData.put("SSO_APPS_MFA_TRUST_CHECKED", colValues.optString("SSO_APPS_MFA_TRUST_CHECKED"));
				applicationMfaData.put("PRODUCT_MFA_PWDLESS_LOGIN",colValues.optBoolean("PRODUCT_MFA_PWDLESS_LOGIN"));
				applicationMfaData.put("SSO_APPS_MFA_PWDLESS_LOGIN",colValues.optBoolean("SSO_APPS_MFA_PWDLESS_LOGIN"));
				applicationMfaData.put("PRODUCT_MFA_SKIP_AND_ENROLL",colValues.optBoolean("PRODUCT_MFA_SKIP_AND_ENROLL"));
				applicationMfaData.put("PRODUCT_MFA_ENROLLMENT_FORCED",(postVerificationBitMaskValue & MFAConfigurationHandler.MFAModule.LOGIN.getBitValue()) != 0); 
				applicationMfaData.put("SSO_APPS_MFA_ENROLLMENT_FORCED",(postVerificationBitMaskValue & MFAConfigurationHandler.MFAModule.SSO.getBitValue()) != 0);
				json.put("APPLICATION_MFA_SETTINGS", applicationMfaData);
				json.put("IS_PASSWORDLESS_FEATURE_LICENSED",LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.PASSWORDLESS_APPLICATION_MFA));
				
				JSONObject endpointMfaData = new JSONObject();
				// The bypass flag is a global custom property, not a per-policy column, so every
				// policy shows the same value. A missing property is reported as false.
				Boolean bypassMFA = (Boolean) AgentSchedulerHandler.getCustomPropValue("BYPASS_ADSSPSERVER_UNREACH");
				bypassMFA = bypassMFA != null ? bypassMFA : false;
				endpointMfaData.put("SYSTEM_MFA_BYPASS_CONNECTIONERROR", bypassMFA);
				// tfaAuthDetails is reused for each endpoint check. Each flag below turns true
				// only when the feature is licensed and the matching lookup returns at least one
				// entry.
				tfaAuthDetails = MFAConfigurationHandler.getIdentityDetails(policyId, requestObject, true, "LOGON", "MACHINE", true);
				endpointMfaData.put("IS_WIN_TFA_ENABLED", false);
				if(LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_MACHINE_LOGON_MFA) && tfaAuthDetails.length() > 0 ){
					endpointMfaData.put("IS_WIN_TFA_ENABLED", true);
				}
				endpointMfaData.put("ENDPOINT_MFA_TRUST_VALIDITY", colValues.optString("ENDPOINT_MFA_TRUST_VALIDITY"));
				endpointMfaData.put("ENDPOINT_MFA_TRUST_CHECKED", colValues.optString("ENDPOINT_MFA_TRUST_CHECKED"));
				endpointMfaData.put("SYSTEM_MFA_UNENROLLED_ACTION", colValues.optInt("SYSTEM_MFA_UNENROLLED_ACTION"));
				endpointMfaData.put("ENDPOINT_MFA_TRUST_PERIOD_TYPE", colValues.optString("ENDPOINT_MFA_TRUST_VALIDITY_TYPE"));
				tfaAuthDetails = MFAConfigurationHandler.getIdentityDetails(policyId, requestObject, true, "OFFLINE_LOGIN", "MACHINE", true);
				endpointMfaData.put("IS_OFFLINE_MFA_ENABLED", false);
				if(LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_MACHINE_OFFLINE_MFA) && tfaAuthDetails.length() > 0 ){
					endpointMfaData.put("IS_OFFLINE_MFA_ENABLED", true);
				}
				// Offline limits come from SSPOfflineMFASettings, defaulting to limit type 1 and
				// limit value 7. A limit type of 0 is shown as "not limited" with type 1
				// preselected. For example, a stored (0, 30) is shown as IS_OFFLINE_LIMITED false,
				// type 1 and value 30.
				JSONObject offlineConfigValue = MFAUtil.getRequiredPCValues(policyId, new JSONArray().put("LIMIT_TYPE").put("LIMIT_VALUE").put("IS_ENROLLMENT_FORCED"), "SSPOfflineMFASettings");
				int limitType = offlineConfigValue.optInt("LIMIT_TYPE",1);
				int limit = offlineConfigValue.optInt("LIMIT_VALUE",7);
				endpointMfaData.put("IS_OFFLINE_LIMITED", (limitType == 0 ? false : true));
				endpointMfaData.put("OFFLINE_MFA_LIMIT_TYPE", (limitType == 0 ? 1 : limitType));
				endpointMfaData.put("OFFLINE_MFA_LIMIT_VALUE", limit);
				endpointMfaData.put("IS_OFFLINE_ENROLLMENT_FORCED", offlineConfigValue.optBoolean("IS_ENROLLMENT_FORCED",false));
				endpointMfaData.put("MACHINE_MFA_USAGE_SCENARIOS", MFAUtil.getMachineMFAScenarioDetails(colValues.optInt("MACHINE_MFA_USAGE_SCENARIO_MASK")));
				
				bypassMFA = (Boolean) AgentSchedulerHandler.getCustomPropValue("VPN_MFA_BYPASS_CONNECTIONERROR");
				bypassMFA = bypassMFA != null ? bypassMFA : false;
				// VPN verification mode 2 is treated as secure-link mode. In that mode the session
				// timeout shown is the secure link expiry time, and otherwise it is the stored
				// VPN_MFA_SESSION_TIMEOUT, which defaults to 2.
				Boolean isSecureLinkMode = colValues.optInt("VPN_MFA_VERIFICATION_MODE",1) == 2;
				endpointMfaData.put("IS_VPN_SECURE_LINK_ENABLED", isSecureLinkMode);
				endpointMfaData.put("VPN_MFA_BYPASS_CONNECTIONERROR", bypassMFA);
				endpointMfaData.put("VPN_MFA_BYPASS_NOTENROLLED", colValues.optBoolean("VPN_MFA_BYPASS_NOTENROLLED"));
				endpointMfaData.put("VPN_MFA_SESSION_TIMEOUT", isSecureLinkMode ? (long)SendSecureLink.getSecureLinkExpireTime() : colValues.optInt("VPN_MFA_SESSION_TIMEOUT",2));
				endpointMfaData.put("VPN_MFA_SESSION_IDLE_STATUS", colValues.optString("VPN_MFA_SESSION_EXPIRY"));
				endpointMfaData.put("VPN_MFA_SESSION_IDLE_TIME", "-1".equals(colValues.optString("VPN_MFA_SESSION_EXPIRY_TIME"))?"2": colValues.optString("VPN_MFA_SESSION_EXPIRY_TIME"));
				endpointMfaData.put("IS_RADIUS_RESPONSE_ATTRIBUTES_CONFIGURED", colValues.optBoolean("IS_RADIUS_RESPONSE_ATTRIBUTES_CONFIGURED"));
				tfaAuthDetails = MFAConfigurationHandler.getIdentityDetails(policyId, requestObject, true, "LOGIN", "VPN", true);
				endpointMfaData.put("IS_VPN_MFA_ENABLED", false);
				endpointMfaData.put("SYSTEM_MFA_SESSION_IDLE_STATUS", colValues.optString("SYSTEM_MFA_SESSION_EXPIRY"));
				endpointMfaData.put("SYSTEM_MFA_SESSION_IDLE_TIME", "-1".equals(colValues.optString("SYSTEM_MFA_SESSION_EXPIRY_TIME"))?"2": colValues.optString("SYSTEM_MFA_SESSION_EXPIRY_TIME"));
				if(LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_VPN_MFA) && tfaAuthDetails.length() > 0 ){
					endpointMfaData.put("IS_VPN_MFA_ENABLED", true);
				}
				// org.json stores the object reference, so the OWA keys added to endpointMfaData
				// after this put still appear in ENDPOINT_MFA_SETTINGS.
				json.put("ENDPOINT_MFA_SETTINGS", endpointMfaData);
				
				bypassMFA = (Boolean) AgentSchedulerHandler.getCustomPropValue("OWA_MFA_BYPASS_CONNECTIONERROR");
				bypassMFA = bypassMFA != null ? bypassMFA : false;
				endpointMfaData.put("OWA_MFA_BYPASS_CONNECTIONERROR", bypassMFA);
				endpointMfaData.put("OWA_MFA_SESSION_IDLE_STATUS", colValues.optString("OWA_MFA_SESSION_EXPIRY"));
				endpointMfaData.put("OWA_MFA_SESSION_IDLE_TIME", "-1".equals(colValues.optString("OWA_MFA_SESSION_EXPIRY_TIME"))? "2": colValues.optString("OWA_MFA_SESSION_EXPIRY_TIME"));
				 tfaAuthDetails = MFAConfigurationHandler.getIdentityDetails(policyId, requestObject, true, "LOGIN", "OWA", true);
				 endpointMfaData.put("IS_OWA_TFA_ENABLED", false);
				 if(LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_OWA_MFA) && tfaAuthDetails.length() > 0 ){
				 	endpointMfaData.put("IS_OWA_TFA_ENABLED", true);
				 }
				 endpointMfaData.put("OWA_MFA_TRUST_VALIDITY", colValues.optString("OWA_MFA_TRUST_VALIDITY"));
				 endpointMfaData.put("OWA_MFA_TRUST_PERIOD_TYPE", colValues.optString("OWA_MFA_TRUST_VALIDITY_TYPE"));
				 endpointMfaData.put("OWA_MFA_TRUST_CHECKED", colValues.optString("OWA_MFA_TRUST_CHECKED"));
				 endpointMfaData.put("OWA_MFA_BYPASS_NOTENROLLED", colValues.optBoolean("OWA_MFA_BYPASS_NOTENROLLED"));
				 
				 JSONObject radiusAttributeData = RadiusMFAHandler.getRadiusResponseAttributes(policyId);
				 json.put("RADIUS_RESPONSE_ATTRIBUTES_SETTINGS", radiusAttributeData);
				
				JSONObject generalSettings = new JSONObject();
				// Same captcha mask handling and index 9 DISPLAY_TEXT rewrite as in
				// getTechnicianMFASettings, with the same requirement that at least ten entries
				// are returned.
				JSONArray captchaDetails = MFAAdvancedConfigHandler.getEnabledCaptchaDetails(colValues.getLong("HIDE_CAPTCHA"));
				captchaDetails.getJSONObject(9).put("DISPLAY_TEXT",
		                rb.getString(TOTPUtil.getConfigurationDetails(policyId, MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID).optString("AUTHENTICATOR_NAME", "adssp.domain_user.selfservice.enrollment.custom_totp_auth")) + " " +  rb.getString("adssp.configuration.advanced.captcha_custom_totp_text"));
				JSONArray localUserCaptchaDetails = new JSONArray();
				// Local-user policies drop six captcha kinds (YubiKey, RADIUS, TOTP, AD security
				// questions, Azure NPS and smart card) and also receive the policy's blocking
				// settings. Other policies get the full captcha list and no blocking details.
				if(isLocalUserPolicy){
					for(int i = 0 ; i < captchaDetails.length();i++){
						JSONObject captchaData = captchaDetails.getJSONObject(i);
						List<String> localUserUnSupportedCaptcha = Arrays.asList("YUBIKEY_AUTHENTICATOR","RADIUS_AUTHENTICATOR","TOTP_AUTHENTICATOR","ADSQA_AUTHENTICATOR","AZURE_NPS_MFA_AUTHENTICATOR","SMARTCARD_AUTHENTICATOR");
						if(!localUserUnSupportedCaptcha.contains(captchaData.get("KEY"))){
							localUserCaptchaDetails.put(captchaData);
						}
					}
					generalSettings.put("BLOCKING_DETAILS",MFAConfigurationHandler.getBlockingSettings(policyId));
				}
				generalSettings.put("HIDE_CAPTCHA_DETAILS",isLocalUserPolicy ? localUserCaptchaDetails : captchaDetails);
				generalSettings.put("BACKUP_VERIFICATION_CODE_ENABLED",colValues.optString("BACKUP_VERIFICATION_CODE_ENABLED"));
				json.put("GENERAL_SETTINGS",generalSettings);
				json.put("IS_UNLOCK_MFA_LICENSE_SUPPORTED", LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_MACHINE_UNLOCK_MFA));
				json.put("IS_UAC_MFA_LICENSE_SUPPORTED", LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_MACHINE_UAC_MFA));
				json.put("IS_RDP_MFA_LICENSE_SUPPORTED", LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_MACHINE_RDP_MFA));
				
				// The whole structure is returned under ADVANCED_PROP, and only for an authorized
				// policy.
				responseObject.put("ADVANCED_PROP", json);
			 }
		 } catch(Exception e) {
			 logger.log(Level.SEVERE, "MFAConfigServlet :: getAdvancedIdentityDetails :: Exception  - ", e);
		 }
		 com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
	 }
	
	
	public void setAdvancedIdentityDetails(HttpServletRequest request, HttpServletResponse response) throws Exception{
		JSONObject requestObject = new JSONObject();
		JSONObject responseObject = new JSONObject();
		ResourceBundleMgr.getInstance().getBundle(request);
		
		try{
			CommonUtil.parseRequest(request, requestObject);
			// Delegates to the JSON form, which catches its own exceptions and writes eSTATUS or
			// sSTATUS, so this catch only sees exceptions raised while parsing the request.
			setAdvancedIdentityDetails(requestObject, responseObject);
		}catch(Exception e){
			logger.log(Level.SEVERE, e.getMessage());
			responseObject.put("eSTATUS", e.getMessage());
		}
		
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response,responseObject.toString());
	}
	
	/**
	 * Saves the advanced identity settings of the policy in requestObject.policyId. Each section
	 * (QA, VC, TFA, application MFA, endpoint MFA, RADIUS attributes, general) is applied only
	 * when present and when the policy type and licenses permit it. Its SSPSecurity columns
	 * collect in columnValues, which are written in one call at the end together with the
	 * recomputed forced enrollment mask. Some settings are stored immediately, earlier in the
	 * method. Any exception yields the generic localized failure message.
	 */
	public void setAdvancedIdentityDetails(JSONObject requestObject,  JSONObject responseObject) throws Exception {
		 ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);
		 try{
			 // optLong gives 0 for a missing policyId, so a missing id is checked as policy 0.
			 // When authorization fails, nothing is written and responseObject gets no status.
			 if( Long.valueOf(requestObject.optLong("policyId"))!=null && PrivilegeAuthorizer.isAuthorizedForPolicy(Long.valueOf(requestObject.optLong("policyId")))){
				 Long policyId = requestObject.optLong("policyId");
				 Boolean isLocalUserPolicy = PolicyHandler.isLocalUserPolicyID(policyId);
				 LicenseManager licenseMgr 	= LicenseManager.getInstance();
				 boolean isMFAModLicensed	= licenseMgr.isModuleLicensed("ENDPOINT_MFA");
				 // The current forced enrollment mask, usage scenario mask and VPN verification
				 // mode are read first. The mask is then updated bit by bit for each module
				 // section and written back at the end.
				 JSONObject colValues = MFAUtil.getRequiredPCValues(policyId, new JSONArray().put("MFA_FORCE_ENROLLMENT_OTHER_MODULES_MASK").put("MACHINE_MFA_USAGE_SCENARIO_MASK").put("VPN_MFA_VERIFICATION_MODE"), "SSPSecurity");
				 int postVerificationBitMaskValue =  colValues.getInt("MFA_FORCE_ENROLLMENT_OTHER_MODULES_MASK");
				 // Security question settings are stored immediately for non-technician policies,
				 // before any column is written. A later exception does not undo them.
				 if(requestObject.has("QA_SETTINGS") && !policyId.equals(PolicyHandler.getTechnicianPolicyID())){
					 JSONObject qaSettings = new JSONObject(StringUtil.decodeURIComponent(requestObject.optString("QA_SETTINGS",null)));
					 MFAConfigurationHandler.setQASettings(policyId, qaSettings);
				 }
				 JSONObject columnValues = new JSONObject();
				 
				 if(requestObject.has("VC_SETTINGS") && !policyId.equals(PolicyHandler.getTechnicianPolicyID())){
					 JSONObject vcTabData = new JSONObject(StringUtil.decodeURIComponent(requestObject.optString("VC_SETTINGS",null)));
					String mobileFormat = "";
					String mailFormat = "";
					int emailDomainRestrictType = 1;
					int mobileFormatRestrictType = 1;
					boolean isSkipChooseRecipient = vcTabData.optBoolean("SKIP_CHOOSE_RECIPIENT",false);
					// The mail format is kept only when secondary mail is enabled with "1".
					// Otherwise the defaults of empty format and restriction type 1 are saved.
					if((vcTabData.optString("ENABLE_SEC_MAIL")).equals("1")){
						if(vcTabData.has("MAIL_FORMAT")){
							mailFormat = vcTabData.getString("MAIL_FORMAT").trim();
							// The domain count is the number of comma-separated parts. For
							// example, "a.com,b.com" counts 2 and an empty string counts 1. More
							// than 100 parts throws, which the catch turns into the generic
							// failure message.
							Integer domainCount = mailFormat.split(",").length;
							if(domainCount>100) {
								logger.log(Level.SEVERE,"MFAConfigServlet :: setAdvancedIdentityDetails :: The Mail whitelist/blacklist count exceeds 100");
								throw new Exception("UNAUTHORIZED_ACTION");
						 }
					 }
						emailDomainRestrictType = vcTabData.has("EMAIL_DOMAIN_RESTRICT_TYPE") ? vcTabData.getInt("EMAIL_DOMAIN_RESTRICT_TYPE") : 1;
					}
					
					if((vcTabData.optString("ENABLE_SEC_MOBILE")).equals("1")){
						mobileFormat = vcTabData.has("MOBILE_FORMAT") ? vcTabData.getString("MOBILE_FORMAT").trim() : "";
						mobileFormatRestrictType = vcTabData.has("MOBILE_FORMAT_RESTRICT_TYPE") ? vcTabData.getInt("MOBILE_FORMAT_RESTRICT_TYPE") : 1;
					}
					// An empty mobile format is stored as a JSON null, while an empty mail format
					// is stored as an empty string.
					columnValues.put("MOBILE_FORMAT", mobileFormat.length() > 0 ? mobileFormat : JSONObject.NULL);
					columnValues.put("MAIL_FORMAT", mailFormat);
					columnValues.put("EMAIL_DOMAIN_RESTRICT_TYPE", emailDomainRestrictType);
					columnValues.put("MOBILE_FORMAT_RESTRICT_TYPE", mobileFormatRestrictType);
					// For local-user policies the forced secondary mail and mobile flags are
					// removed before the module values are saved, so they are not stored for that
					// policy type.
					if(isLocalUserPolicy){
						vcTabData.remove("FORCE_SEC_MAIL");
						vcTabData.remove("FORCE_SEC_MOBILE");
					}
					columnValues.put("NOTIFY_VC_MANAGER", vcTabData.optString("NOTIFY_VC_MANAGER","0"));
					columnValues.put("NOTIFY_VC_AS_CC_EMAIL_ADDRESS", vcTabData.optString("NOTIFY_VC_AS_CC_EMAIL_ADDRESS",""));
					// The verification code module flags are stored immediately from the whole VC
					// object, while the columns gathered here wait for the final write.
					MFAAdvancedConfigHandler.setModuleValues(policyId,vcTabData , "VERIFICATION_CODE");
					columnValues.put("SEC_MAIL_MAX_LIMIT", vcTabData.optInt("SEC_MAIL_MAX_LIMIT",5));
					columnValues.put("SEC_MOBILE_MAX_LIMIT", vcTabData.optInt("SEC_MOBILE_MAX_LIMIT",5));
					columnValues.put("DENY_DUPLICATE_EMAILID_ENROLLMENT",vcTabData.optBoolean("DENY_DUPLICATE_EMAILID_ENROLLMENT"));
					columnValues.put("DENY_DUPLICATE_MOBILENO_ENROLLMENT",vcTabData.optBoolean("DENY_DUPLICATE_MOBILENO_ENROLLMENT"));
					
					columnValues.put("VERIFICATION_CODE_LENGTH", vcTabData.optInt("VERIFICATION_CODE_LENGTH",8));
					// When the recipient choice is skipped, SHOW_SELECT_MAIL_MOB is stored as "0"
					// whatever the client sent.
					if(isSkipChooseRecipient){
						columnValues.put("SHOW_SELECT_MAIL_MOB", "0");
					}else{
						columnValues.put("SHOW_SELECT_MAIL_MOB", vcTabData.optString("SHOW_SELECT_MAIL_MOB","0"));
					}
					columnValues.put("SHOW_IDENTITY_PARTIALLY",vcTabData.optString("SHOW_IDENTITY_PARTIALLY","0"));
					columnValues.put("SKIP_CHOOSE_RECIPIENT", isSkipChooseRecipient);
				 }
				// TFA settings apply only to policies that are neither the technician nor a
				// local-user policy. The RP and UA parts are each saved only when that feature is
				// enabled for the policy.
				if(requestObject.has("TFA_SETTINGS") && !policyId.equals(PolicyHandler.getTechnicianPolicyID()) && !isLocalUserPolicy){
					JSONObject tfaTabData = new JSONObject(StringUtil.decodeURIComponent(requestObject.optString("TFA_SETTINGS",null)));
					
					if(PolicyHandler.isRPEnabled(policyId)){
						// Reverse of the getter's mapping: DENY "0" is stored as ENROLL "1", and
						// any other DENY value is stored as ENROLL "0".
						columnValues.put("ENROLL_DURING_RP",("0").equals(tfaTabData.optString("DENY_DURING_RP")) ? "1" : "0");
						columnValues.put("RP_SESSION_EXPIRY", tfaTabData.optString("RP_SESSION_IDLE_STATUS", "1"));
						columnValues.put("RP_SESSION_EXPIRY_TIME", tfaTabData.optString("RP_SESSION_IDLE_TIME", "2"));
						postVerificationBitMaskValue = MFAConfigurationHandler.updateMFAModuleBitValue(MFAConfigurationHandler.MFAModule.RP, tfaTabData.optBoolean("RP_ENROLLMENT_FORCED"), postVerificationBitMaskValue);
						}
						
					if(PolicyHandler.isUAEnabled(policyId)){
						columnValues.put("ENROLL_DURING_UA",("0").equals(tfaTabData.optString("DENY_DURING_UA")) ? "1" : "0");
						columnValues.put("UA_SESSION_EXPIRY", tfaTabData.optString("UA_SESSION_IDLE_STATUS", "1"));
						columnValues.put("UA_SESSION_EXPIRY_TIME", tfaTabData.optString("UA_SESSION_IDLE_TIME", "2"));
						postVerificationBitMaskValue = MFAConfigurationHandler.updateMFAModuleBitValue(MFAConfigurationHandler.MFAModule.UA, tfaTabData.optBoolean("UA_ENROLLMENT_FORCED"), postVerificationBitMaskValue);
						}
					// The enrollment module values are stored immediately from the whole TFA
					// object.
					MFAAdvancedConfigHandler.setModuleValues(policyId,tfaTabData , "ENROLLMENT");
				}
				
				if(requestObject.has("APPLICATION_MFA_SETTINGS") && !isLocalUserPolicy){
					JSONObject applicationMfaSettings = new JSONObject(StringUtil.decodeURIComponent(requestObject.optString("APPLICATION_MFA_SETTINGS",null)));
					
					// Product login settings are saved only when MFA is enabled for product login
					// on this policy. Missing values default to no trust cookie, trust period type
					// DAYS, idle status "1" and idle time "2".
					if(MFAConfigurationHandler.isMFAEnabledForPolicy("LOGIN", "PRODUCT", policyId) ){
						columnValues.put("TFA_COOKIE_VALIDITY", applicationMfaSettings.optString("TFA_COOKIE_VALIDITY", "0"));
						columnValues.put("TFA_COOKIE_VALIDITY_TYPE", applicationMfaSettings.optString("TFA_COOKIE_TRUST_PERIOD_TYPE", "DAYS"));
						columnValues.put("TFA_TRUST_CHECKED", applicationMfaSettings.optString("TFA_COOKIE_CHECKED", "0"));
						columnValues.put("PRODUCT_MFA_SESSION_EXPIRY", applicationMfaSettings.optString("PRODUCT_MFA_SESSION_IDLE_STATUS", "1"));
						columnValues.put("PRODUCT_MFA_SESSION_EXPIRY_TIME", applicationMfaSettings.optString("PRODUCT_MFA_SESSION_IDLE_TIME", "2"));
						columnValues.put("PRODUCT_MFA_SKIP_AND_ENROLL", applicationMfaSettings.optBoolean("PRODUCT_MFA_SKIP_AND_ENROLL", true));
						postVerificationBitMaskValue = MFAConfigurationHandler.updateMFAModuleBitValue(MFAConfigurationHandler.MFAModule.LOGIN, applicationMfaSettings.optBoolean("PRODUCT_MFA_ENROLLMENT_FORCED"), postVerificationBitMaskValue);
							// Passwordless login is saved when the feature is licensed, or when
							// the request turns it off, so it can always be switched off. It is
							// never saved for the technician policy.
							if(LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.PASSWORDLESS_APPLICATION_MFA) || !applicationMfaSettings.optBoolean("PRODUCT_MFA_PWDLESS_LOGIN") ){
								if(!policyId.equals(PolicyHandler.getTechnicianPolicyID())){ /*Passwordless setting is not applied to the technician policy*/
								columnValues.put("PRODUCT_MFA_PWDLESS_LOGIN", applicationMfaSettings.optBoolean("PRODUCT_MFA_PWDLESS_LOGIN"));
								}
							}
						}
					// SSO application settings need the ENDPOINT_SSO_MFA license, a non-technician
					// policy and MFA enabled for SSO application login.
					if(LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_SSO_MFA) && !policyId.equals(PolicyHandler.getTechnicianPolicyID()) && MFAConfigurationHandler.isMFAEnabledForPolicy("LOGIN","SSO_APPLICATIONS", policyId)){
						columnValues.put("SSO_APPS_MFA_SKIP_AND_ENROLL", applicationMfaSettings.optBoolean("SSO_APPS_MFA_SKIP_AND_ENROLL"));
						columnValues.put("ENABLE_SSO_APPS_MFA_SESSION_EXPIRY", applicationMfaSettings.optBoolean("ENABLE_SSO_APPS_MFA_SESSION_EXPIRY"));
						// When session expiry is disabled, the stored expiry time falls back to 5.
						// When it is enabled, the requested time is used, and optInt gives 0 if it
						// is missing.
						columnValues.put("SSO_APPS_MFA_SESSION_EXPIRY_TIME", (applicationMfaSettings.optBoolean("ENABLE_SSO_APPS_MFA_SESSION_EXPIRY") ? applicationMfaSettings.optInt("SSO_APPS_MFA_SESSION_EXPIRY_TIME") : 5));
						columnValues.put("SSO_APPS_MFA_TRUST_VALIDITY", applicationMfaSettings.optString("SSO_APPS_MFA_TRUST_VALIDITY", "0"));
						columnValues.put("SSO_APPS_MFA_TRUST_VALIDITY_TYPE", applicationMfaSettings.optString("SSO_APPS_MFA_TRUST_PERIOD_TYPE", "DAYS"));
						columnValues.put("SSO_APPS_MFA_TRUST_CHECKED", applicationMfaSettings.optString("SSO_APPS_MFA_TRUST_CHECKED", "0"));
						if(LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.PASSWORDLESS_APPLICATION_MFA) || !applicationMfaSettings.optBoolean("SSO_APPS_MFA_PWDLESS_LOGIN") ){
							columnValues.put("SSO_APPS_MFA_PWDLESS_LOGIN", applicationMfaSettings.optBoolean("SSO_APPS_MFA_PWDLESS_LOGIN"));
						}
						postVerificationBitMaskValue = MFAConfigurationHandler.updateMFAModuleBitValue(MFAConfigurationHandler.MFAModule.SSO, applicationMfaSettings.optBoolean("SSO_APPS_MFA_ENROLLMENT_FORCED"), postVerificationBitMaskValue);
					}
				}
				
				// Endpoint settings need the ENDPOINT_MFA module license and a non-technician
				// policy. Inside, machine logon, OWA and VPN parts each need their own feature
				// license and MFA enabled for that endpoint.
				if(requestObject.has("ENDPOINT_MFA_SETTINGS") && !policyId.equals(PolicyHandler.getTechnicianPolicyID()) && isMFAModLicensed){
					JSONObject endpointMfaSettings = new JSONObject(StringUtil.decodeURIComponent(requestObject.optString("ENDPOINT_MFA_SETTINGS",null)));
					if(LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_MACHINE_LOGON_MFA)  && MFAConfigurationHandler.isMFAEnabledForPolicy("LOGON", "MACHINE", policyId)){
						columnValues.put("ENDPOINT_MFA_TRUST_VALIDITY", endpointMfaSettings.optString("ENDPOINT_MFA_TRUST_VALIDITY", "0"));
						columnValues.put("ENDPOINT_MFA_TRUST_VALIDITY_TYPE", endpointMfaSettings.optString("ENDPOINT_MFA_TRUST_PERIOD_TYPE", "DAYS"));
						columnValues.put("ENDPOINT_MFA_TRUST_CHECKED", endpointMfaSettings.optString("ENDPOINT_MFA_TRUST_CHECKED", "0"));
						columnValues.put("SYSTEM_MFA_UNENROLLED_ACTION", endpointMfaSettings.optInt("SYSTEM_MFA_UNENROLLED_ACTION"));
						columnValues.put("SYSTEM_MFA_SESSION_EXPIRY", endpointMfaSettings.optString("SYSTEM_MFA_SESSION_IDLE_STATUS", "1"));
						columnValues.put("SYSTEM_MFA_SESSION_EXPIRY_TIME", endpointMfaSettings.optString("SYSTEM_MFA_SESSION_IDLE_TIME", "2"));
							JSONArray offlineMfaAuthDetails = MFAConfigurationHandler.getIdentityDetails(policyId, requestObject, true, "OFFLINE_LOGIN", "MACHINE", true);
							if(LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_MACHINE_OFFLINE_MFA) && offlineMfaAuthDetails.length() > 0){
								JSONObject offlineConfigValues = new JSONObject();
								// IS_OFFLINE_LIMITED false forces limit type 0. Limit type 1
								// allows at most 365 and type 2 at most 1000. For example, type 1
								// with value 400 throws, while type 2 with value 400 is accepted.
								int limitType = endpointMfaSettings.optBoolean("IS_OFFLINE_LIMITED") ? endpointMfaSettings.optInt("OFFLINE_MFA_LIMIT_TYPE", 0) : 0 ;
								offlineConfigValues.put("LIMIT_TYPE", limitType);
								int limitValue = endpointMfaSettings.optInt("OFFLINE_MFA_LIMIT_VALUE",7);
								if((limitType == 1 && limitValue > 365) || (limitType == 2 && limitValue > 1000) ){
									logger.log(Level.SEVERE,"MFAConfigServlet :: setAdvancedIdentityDetails :: Offline MFA limit is greater than allowed values");
									throw new Exception("UNAUTHORIZED_ACTION");
								}
								offlineConfigValues.put("LIMIT_VALUE",limitValue);
								offlineConfigValues.put("IS_ENROLLMENT_FORCED", endpointMfaSettings.optBoolean("IS_OFFLINE_ENROLLMENT_FORCED"));
								// The offline settings and the bypass custom property below are
								// stored immediately, before the SSPSecurity write, so an
								// exception later in the method leaves them in place.
								MFAUtil.setRequestedPCValues(policyId, "SSPOfflineMFASettings", offlineConfigValues);
							}
							AgentSchedulerHandler.setCustomPropValue("BYPASS_ADSSPSERVER_UNREACH", endpointMfaSettings.optBoolean("SYSTEM_MFA_BYPASS_CONNECTIONERROR"));
						// Each scenario key in the request object becomes a SCENARIO/IS_ENABLED
						// pair. RDP_CLIENT is always sent as disabled for local-user policies. The
						// mask is then recomputed from these pairs and the stored mask. An empty
						// object leaves the stored mask unchanged.
						JSONObject usageScenariosObj = new JSONObject(endpointMfaSettings.optString("MACHINE_MFA_USAGE_SCENARIOS"));
						if(!usageScenariosObj.isEmpty()){
							JSONArray machineMfaScenarios = new JSONArray();
							for(String key : usageScenariosObj.keySet()){
								JSONObject scenarioObj = new JSONObject();
								scenarioObj.put("SCENARIO", key);
								scenarioObj.put("IS_ENABLED", "RDP_CLIENT".equalsIgnoreCase(key) && isLocalUserPolicy ? false : usageScenariosObj.optBoolean(key) );
								machineMfaScenarios.put(scenarioObj);
							}
							columnValues.put("MACHINE_MFA_USAGE_SCENARIO_MASK", MFAConfigurationHandler.getComputedMFAUsageScenarioMask(machineMfaScenarios, colValues.getInt("MACHINE_MFA_USAGE_SCENARIO_MASK")));
						 }
					}
					if(!isLocalUserPolicy){
						if(LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_OWA_MFA) && MFAConfigurationHandler.isMFAEnabledForPolicy("LOGIN", "OWA", policyId)){
							columnValues.put("OWA_MFA_TRUST_VALIDITY", endpointMfaSettings.optString("OWA_MFA_TRUST_VALIDITY", "0"));
							columnValues.put("OWA_MFA_TRUST_VALIDITY_TYPE", endpointMfaSettings.optString("OWA_MFA_TRUST_PERIOD_TYPE", "DAYS"));
							columnValues.put("OWA_MFA_TRUST_CHECKED", endpointMfaSettings.optString("OWA_MFA_TRUST_CHECKED", "0"));
							columnValues.put("OWA_MFA_SESSION_EXPIRY", endpointMfaSettings.optString("OWA_MFA_SESSION_IDLE_STATUS", "1"));
							columnValues.put("OWA_MFA_SESSION_EXPIRY_TIME", endpointMfaSettings.optString("OWA_MFA_SESSION_IDLE_TIME", "2"));
							AgentSchedulerHandler.setCustomPropValue("OWA_MFA_BYPASS_CONNECTIONERROR", endpointMfaSettings.optBoolean("OWA_MFA_BYPASS_CONNECTIONERROR"));
							columnValues.put("OWA_MFA_BYPASS_NOTENROLLED", endpointMfaSettings.optBoolean("OWA_MFA_BYPASS_NOTENROLLED"));
						}
						if(LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_VPN_MFA) && MFAConfigurationHandler.isMFAEnabledForPolicy("LOGIN", "VPN", policyId)){
							columnValues.put("VPN_MFA_BYPASS_NOTENROLLED", endpointMfaSettings.optBoolean("VPN_MFA_BYPASS_NOTENROLLED"));
							String vpnMfaSessionIdleStatus = endpointMfaSettings.optString("VPN_MFA_SESSION_IDLE_STATUS", "1");
							String vpnMfaSessionIdleTime = endpointMfaSettings.optString("VPN_MFA_SESSION_IDLE_TIME", "2");
							// Secure-link mode comes from the stored verification mode, not from
							// the request. Only outside that mode is the requested session timeout
							// saved.
							Boolean isSecureLinkMode = colValues.optInt("VPN_MFA_VERIFICATION_MODE",1) == 2;
							Integer vpnSessionTimeOut = endpointMfaSettings.optInt("VPN_MFA_SESSION_TIMEOUT",2);
							if(!isSecureLinkMode){
								columnValues.put("VPN_MFA_SESSION_TIMEOUT", vpnSessionTimeOut);
							}
							// In secure-link mode with idle expiry on, the idle time may not
							// exceed the secure link expiry time. For example, an expiry of 10
							// with a requested idle time of 15 throws. Long.valueOf also throws on
							// a non-numeric idle time, and both cases end in the generic failure.
							if(isSecureLinkMode && vpnMfaSessionIdleStatus.equals("1") && ((long) SendSecureLink.getSecureLinkExpireTime()) < (Long.valueOf(vpnMfaSessionIdleTime))){
									logger.log(Level.SEVERE,"MFAConfigServlet :: setAdvancedIdentityDetails :: VPN MFA session idle time is greater than allowed values");
									throw new Exception("UNAUTHORIZED_ACTION");
							}
							columnValues.put("VPN_MFA_SESSION_EXPIRY", vpnMfaSessionIdleStatus);
							columnValues.put("VPN_MFA_SESSION_EXPIRY_TIME", vpnMfaSessionIdleTime);
							AgentSchedulerHandler.setCustomPropValue("VPN_MFA_BYPASS_CONNECTIONERROR", endpointMfaSettings.optBoolean("VPN_MFA_BYPASS_CONNECTIONERROR"));
							columnValues.put("IS_RADIUS_RESPONSE_ATTRIBUTES_CONFIGURED", endpointMfaSettings.optBoolean("IS_RADIUS_RESPONSE_ATTRIBUTES_CONFIGURED"));
							// When the RADIUS attribute settings carry no
							// RADIUS_RESPONSE_ATTRIBUTES array, the configured flag is forced to
							// false, whatever the endpoint section sent.
							JSONObject radiusAttributeData = new JSONObject(StringUtil.decodeURIComponent(requestObject.optString("RADIUS_RESPONSE_ATTRIBUTES_SETTINGS",null)));
							if(radiusAttributeData.optJSONArray("RADIUS_RESPONSE_ATTRIBUTES") == null){
								columnValues.put("IS_RADIUS_RESPONSE_ATTRIBUTES_CONFIGURED", false);
							}
						}
					}
				 }
				
				// RADIUS response attributes are stored immediately, and only under the same
				// conditions that allow VPN settings: a non-technician, non-local-user policy, the
				// module license, the VPN feature license and VPN MFA enabled.
				if(requestObject.has("RADIUS_RESPONSE_ATTRIBUTES_SETTINGS") && !policyId.equals(PolicyHandler.getTechnicianPolicyID()) && !isLocalUserPolicy && isMFAModLicensed && LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_VPN_MFA) && MFAConfigurationHandler.isMFAEnabledForPolicy("LOGIN", "VPN", policyId)){
					JSONObject radiusAttributeData = new JSONObject(StringUtil.decodeURIComponent(requestObject.optString("RADIUS_RESPONSE_ATTRIBUTES_SETTINGS",null)));
					RadiusMFAHandler.setRadiusMfaResponseAttributes(policyId,radiusAttributeData);
				}
				
				if(requestObject.has("GENERAL_SETTINGS")){
					JSONObject generalSettings = new JSONObject(StringUtil.decodeURIComponent(requestObject.optString("GENERAL_SETTINGS",null)));
					// The selected captcha entries are folded into a single mask stored as
					// HIDE_CAPTCHA, and getJSONArray throws if HIDE_CAPTCHA_DETAILS is missing.
					Long hideCaptchaBitValue = MFAAdvancedConfigHandler.getEnabledCaptchaBitValue(generalSettings.getJSONArray("HIDE_CAPTCHA_DETAILS"));
					columnValues.put("HIDE_CAPTCHA", hideCaptchaBitValue);
					columnValues.put("BACKUP_VERIFICATION_CODE_ENABLED", generalSettings.optString("BACKUP_VERIFICATION_CODE_ENABLED","0"));
					Boolean isBackupCodeEnabled = "1".equals(generalSettings.optString("BACKUP_VERIFICATION_CODE_ENABLED","0"));
					// The backup code privilege is switched immediately, true only when
					// BACKUP_VERIFICATION_CODE_ENABLED is "1". Blocking settings are saved only
					// for local-user policies.
					PrivilegeAuthorizer.Handler.setPrivilegeAccess(PrivilegeAuthorizer.PERMISSION.BACKUP_CODE, policyId, isBackupCodeEnabled);
					if(generalSettings.has("BLOCKING_DETAILS") && isLocalUserPolicy){
						MFAConfigurationHandler.setBlockingSettings(new JSONObject(generalSettings.optString("BLOCKING_DETAILS")).put("POLICY_ID", policyId));
					}
				}
				// The mask is always written, even when no section changed it, in which case the
				// stored value is written back as read.
				columnValues.put("MFA_FORCE_ENROLLMENT_OTHER_MODULES_MASK", postVerificationBitMaskValue);
				MFAUtil.setRequestedPCValues(policyId, "SSPSecurity", columnValues);
				 responseObject.put("sSTATUS", rb.getString("adssp.configuration.mfa.advanced.success"));
			 }
		 }catch(Exception ex){
			// Every failure, including the limit checks above, reports the same localized failure
			// message, and the specific cause appears only in the log.
			responseObject.put("eSTATUS", rb.getString("adssp.configuration.mfa.advanced.failure"));
			logger.log(Level.SEVERE, "MFAConfigServlet :: setAdvancedIdentityDetails :: Exception  - ", ex);
		 }
	
	}

	
	/*
	 * To update the security questions of a policy
	 */
	public void updateSecurityQuestions(HttpServletRequest request,HttpServletResponse response) throws Exception {
	JSONObject responseObject = new JSONObject();
	ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request); 
	try {
		// parseLong throws on a missing or non-numeric POLICY_ID, which is reported as the update
		// failure message.
		Long policyId = Long.parseLong(request.getParameter("POLICY_ID"));
		// An unauthorized policy writes nothing and returns an empty JSON object.
		if(PrivilegeAuthorizer.isAuthorizedForPolicy(policyId)){
			JSONObject questionDetails = new JSONObject(request.getParameter("QUESTION_DETAILS"));
			SQAAuthenticator.updateQuestionDetails(questionDetails, policyId);
			responseObject.put("sSTATUS", rb.getString("adssp.common.text.success_update"));
		}
		 }catch (Exception e) {
			 responseObject.put("eSTATUS", rb.getString("adssp.config.admin_tools.helpdesk.update_failed"));
			 logger.log(Level.SEVERE,"MFAConfigServlet :: updateSecurityQuestions :: Exception  - ",e);
		 }
	   com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response,responseObject.toString());
    }
	/**
	 * To download SP metadata file for SAML IDP Authentication
	 *
	 * @throws Exception
	 * */
	public void downloadSPMetadata(HttpServletRequest request,HttpServletResponse response) throws Exception {
		InputStream in=null;
		// The servlet output stream is obtained before the try, so a failure here propagates
		// instead of being logged.
		ServletOutputStream outStream = response.getOutputStream();
		BufferedOutputStream bos = new BufferedOutputStream(outStream);
		try
		{ 
			String accessURL = AccessURLHandler.getCustomAccessUrl();
			String urlConfigId = request.getParameter("URL_CONFIG_ID");
			String samlAssertionEncrypted = request.getParameter("SAML_ASSERTION_ENCRYPTED");
			
			JSONObject spMetadata = new JSONObject();
			// Encryption key info is added only when the parameter is exactly the string "true".
			// Any other value, including a missing one, produces metadata without it.
			if("true".equals(samlAssertionEncrypted)){
				spMetadata.put("REQUIRE_ASSERTION_ENC_KEYINFO", true);
				spMetadata.put("SP_ENC_PUBLIC_KEY", SAMLIDPAuthHandler.getEncPublicKeyInfo(urlConfigId));
			}
			SAMLIDPAuthHandler.downloadSPMetadata(urlConfigId, accessURL, response, spMetadata);
		}
	    catch(Exception e)
	    {
	    	logger.log(Level.SEVERE,"MFAConfigServlet :: downloadSPMetadata :: Exception  - ",e);
	    }
		finally
	    {
	    	// The streams are closed after the handler has written the metadata, including when it
	    	// threw.
	    	CommonUtil.closeResources(new Object[]{outStream,bos,in});
	    }
	}
		
		
	/**
	 * Returns authenticator configuration for a policy, defaulting to the default domain policy.
	 * With AUTH_ID it returns that authenticator's configuration and enabled flag. Without it, it
	 * returns the configuration of every allowed authenticator, the authenticators ordered by
	 * priority, the enabled list, and, for non-technician policies, the policy list. Each
	 * authenticator is built by reflection from its AUTHENTICATOR_CLASS. The response is written
	 * inside the try, so an exception leaves the response body unwritten.
	 */
	public void getAuthConfiguration(HttpServletRequest request,HttpServletResponse response) throws Exception {
	 JSONObject requestObject=new JSONObject();
     JSONObject responseObject = new JSONObject();
   
   try {
		CommonUtil.parseRequest(request,requestObject);
		Long defaultPolicyId = PolicyHandler.getDefaultDomainPolicyID();
		Long policyId = requestObject.has("POLICY_ID") ? requestObject.optLong("POLICY_ID") : defaultPolicyId;
		if(PrivilegeAuthorizer.isAuthorizedForPolicy(policyId)){
			HttpSession session = request.getSession();
			// Mobile app capability flags and the session go into requestObject for the
			// authenticators' getConfiguration calls to read.
			requestObject.put("IS_NATIVE_APP",MobileUtil.isNativeApp(request));
			requestObject.put("IS_MFA_SUPPORTED", MobileUtil.isMFASupportedApp(request));
			requestObject.put("NON_SUPPORTED_LIST", MobileUtil.getNonSupportedList(request));
			requestObject.put("SESSION", session);
			JSONObject authenticatorDetails = MFAConfigurationHandler.getAuthenticatorDetails();
			Hashtable configuredAuths = MFAConfigurationHandler.getConfiguredAuthDetails(policyId);
			List enabledAuths = (List)configuredAuths.get("ENABLED_AUTHS");
			responseObject.put("POLICY_ID", policyId);
			if(requestObject.has("AUTH_ID")){
				Long authId = requestObject.optLong("AUTH_ID");
				JSONObject authObject = authenticatorDetails.getJSONObject(Long.toString(authId));
				// The class named in AUTHENTICATOR_CLASS must have a public no-argument
				// constructor and implement MultiFactAuthenticatorInterface. A missing name or
				// class throws, which is caught and only logged.
				MultiFactAuthenticatorInterface mfaObject = (MultiFactAuthenticatorInterface)Class.forName(authObject.optString("AUTHENTICATOR_CLASS", null)).getConstructor((Class[])null).newInstance((Object[])null);
				mfaObject.getConfiguration(authId, policyId, requestObject, responseObject);
				responseObject.put("IS_ENABLED",enabledAuths.contains(authId));
				// For authenticator id 2, unsafe script is removed from the mail content in the
				// response, the same treatment the list branch gives entry "2".
				if((requestObject.getInt("AUTH_ID")) == 2){
					MFAUtil.removeUnsafeScriptInMailContent(request, responseObject);
				}
				}
			else{
				JSONObject authConfigDetails = new JSONObject();
				List<Long> technicianAuth = new ArrayList<>(Arrays.asList(MFAConfigurationHandler.SUPPORTED_TECHNICIAN_AUTH_METHODS));
				List<Long> localUserAuth = new ArrayList<>(Arrays.asList(MFAConfigurationHandler.SUPPORTED_LOCAL_USER_AUTH_METHODS));
				boolean isTechnicianPolicy = PolicyHandler.getTechnicianPolicyID().equals(policyId);
				boolean isLocalUserPolicy = PolicyHandler.isLocalUserPolicyID(policyId);
				// Covers authenticator ids 1 through 20. For technician and local-user policies,
				// only ids in the matching supported list are included. Other policies include all
				// twenty, and each must have an entry in authenticatorDetails, otherwise
				// getJSONObject throws.
				for(int i = 1; i <= 20; i++){
					if((isTechnicianPolicy || isLocalUserPolicy) && !((isTechnicianPolicy && technicianAuth.contains((long) i)) || (isLocalUserPolicy && localUserAuth.contains((long) i))) ){
						continue;
					}
					JSONObject authResponseObject = new JSONObject();
					MultiFactAuthenticatorInterface mfaObject = (MultiFactAuthenticatorInterface)Class.forName(authenticatorDetails.getJSONObject(Integer.toString(i)).optString("AUTHENTICATOR_CLASS", null)).getConstructor((Class[])null).newInstance((Object[])null);
					mfaObject.getConfiguration((long)i, policyId, requestObject ,authResponseObject);
					authResponseObject.put("IS_ENABLED",enabledAuths.contains((long)i));
					authConfigDetails.put(Integer.toString(i),authResponseObject);
				}
				JSONArray authenticatorsDetails = MFAConfigurationHandler.getAuthenticatorDetails("PRIORITY", policyId);
				// Entry "2" must be present in the map. For a technician or local-user policy
				// whose supported list lacks it, getJSONObject throws and no response is written.
				JSONObject mailAuth = authConfigDetails.getJSONObject("2");
				MFAUtil.removeUnsafeScriptInMailContent(request, mailAuth);
				authConfigDetails.put("2", mailAuth);
				
				responseObject.put("AUTHENTICATORS", authenticatorsDetails);
				
				if(!policyId.equals(PolicyHandler.getTechnicianPolicyID())){
					responseObject.put("AUTHENTICATORS", authenticatorsDetails);	
					responseObject.put("DEFAULT_POLICY_ID", defaultPolicyId);
					// The policy list includes local-user policies only when one of the session's
					// ROLES has local-user permission.
					Boolean isLocalUserPolicyNeeded = ADSSPRoleHandler.isLocalUserPermissionEnabled((ArrayList)session.getAttribute("ROLES"));
					responseObject.put("ALL_POLICIES", PolicyHandler.getAllPoliciesByColumnsAndCriteria(null,null,isLocalUserPolicyNeeded));
				}
				responseObject.put("CONFIGURED_AUTHS", enabledAuths);
				responseObject.put("AUTH_CONFIG_DETAILS", authConfigDetails);
			}
		}
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
	}		
    catch(Exception e)
    {
    	logger.log(Level.SEVERE,"MFAConfigServlet :: getAuthConfiguration :: Exception  - ",e);
    }
}

	public void getAvailablePolicies(HttpServletRequest request,HttpServletResponse response)
	{
		JSONObject responseObject = new JSONObject();
		try {
			// As in getAuthConfiguration, local-user policies are listed only when a session role
			// enables them.
			Boolean isLocalUserPolicyNeeded = ADSSPRoleHandler.isLocalUserPermissionEnabled((ArrayList)request.getSession().getAttribute("ROLES"));
			responseObject.put("ALL_POLICIES", PolicyHandler.getAllPoliciesByColumnsAndCriteria(null,null,isLocalUserPolicyNeeded));
			responseObject.put("DEFAULT_POLICY_ID", PolicyHandler.getDefaultDomainPolicyID());
			// CSV directory data is added only for the default admin.
			if (ADSSPRoleHandler.isDefaultAdmin()) {
				responseObject.put("CSV_DIRECTORY_DATA", DomainHandler.getCSVDirectoryData());
			}
		} 
		catch (Exception e) 
		{
			logger.log(Level.SEVERE, "MFAConfigServlet :: getAvailablePolicies :: Exception  - ", e);
		}
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
	}
	
	/*
	 * To remove the auth configuration from all the policies using auth id and config id
	 */
	public void removeConfiguration(HttpServletRequest request,HttpServletResponse response) throws Exception {
	 JSONObject requestObject=new JSONObject();
     JSONObject responseObject = new JSONObject();
     ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
	try{
		   CommonUtil.parseRequest(request,requestObject);
		   // optLong turns missing ids into 0, and the positive-id check below then skips all
		   // work, returning an empty JSON object.
		   Long configId = requestObject.optLong("CONFIG_ID");
		   Long authId = requestObject.optLong("REMOVE_AUTH_ID");
		   Criteria criteria = new Criteria(Column.getColumn("SSPAuthConfigVsPolicies","CONFIG_ID"),configId,0);
		   criteria = criteria.and(new Criteria(Column.getColumn("SSPAuthConfigVsPolicies","AUTH_ID"),authId,0));
		   // For AD security questions and smart cards the policy list starts empty and is filled
		   // below. For other authenticators it is every POLICY_ID mapped to this config and auth
		   // id in SSPAuthConfigVsPolicies.
		   List associatedPolicies =  MFAConfigurationHandler.AD_SQA_VERIFICATION_ID.equals(authId) || MFAConfigurationHandler.SMART_CARD_VERIFICATION_ID.equals(authId) ? new ArrayList<>() : DBUtil.getColumnValues("SSPAuthConfigVsPolicies", "POLICY_ID", criteria);
		   boolean isSkipDisableConfig = false;
		   boolean isDenyDelete = false;
		   if(authId > 0 && configId > 0){
		   		// For ad security questions configId will be policyId
				if(authId.equals(MFAConfigurationHandler.AD_SQA_VERIFICATION_ID)){
		   			associatedPolicies.add(configId);
				}else if(authId.equals(MFAConfigurationHandler.SMART_CARD_VERIFICATION_ID)){
						// A smart card belongs to exactly one policy. Deleting the only enabled
						// card of that policy is refused if the authenticator is in use. Deleting
						// any other card skips disabling the policy's smart card configuration.
						Long policyId = SmartCardConfigHandler.getPolicyId(configId);
				   		associatedPolicies.add(policyId);
						
						ArrayList<Hashtable> enabledSmartCardList = SmartCardConfigHandler.getEnabledSmartCardList(policyId);
						//Deny deleting the only enabled smart card configuration of the policy
						if(enabledSmartCardList.size() == 1 && enabledSmartCardList.get(0).get("SMARTCARD_ID").equals(configId)){
							isDenyDelete = true;
						}else{
							isSkipDisableConfig = true;
						}
				}
				// A custom TOTP configuration cannot be removed while a bulk enrollment is
				// scheduled, unless the technician policy is among its associated policies.
				if(authId.equals(MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID) 
						&& associatedPolicies != null 
						&& !associatedPolicies.contains(PolicyHandler.getTechnicianPolicyID())
						&& CustomTOTPAuthenticator.isBulkEnrollmentScheduled()){
		   			throw new Exception("adssp.configuration.mfa.configuration.remove.currently_in_use_scheduler_or_fetcher");
		   		}
		   		// No associated policy means the auth and config id pair maps to nothing, and the
		   		// request is rejected.
		   		if(associatedPolicies.isEmpty()){
		   			throw new Exception("INVALID_AUTH_ID");
		   		}else if(MFAConfigurationHandler.isAuthenticatorInUse(associatedPolicies, authId) && (!authId.equals(MFAConfigurationHandler.SMART_CARD_VERIFICATION_ID) || isDenyDelete)){
		   			String statusMessage = "adssp.configuration.mfa.configuration.remove.currently_in_use";
		   			throw new Exception(statusMessage);
		   		}else{
					if(!isSkipDisableConfig){
		   				// Disabling the configuration in the associated policies comes before
		   				// removing the configuration itself.
		   				MFAConfigurationHandler.disableConfiguration(authId, associatedPolicies);
					}
		   			MFAConfigurationHandler.removeAuthConfiguration(configId, authId);
		   			responseObject.put("sSTATUS", rb.getString("adssp.configuration.mfa.configuration.remove.success"));
		   		}
		   }
	}catch(Exception e){
		// Exception messages here are resource keys, localized through rb. That includes the
		// INVALID_AUTH_ID literal, which is looked up as a key too.
		responseObject.put("eSTATUS", rb.getString(e.getMessage()));
		logger.log(Level.SEVERE,"MFAConfigServlet :: removeConfiguration :: Exception  - ",e);
	}
	com.calvodex.ads.fw.common.util.CommonUtil.setResponseText(response,responseObject.toString());
}
	
	/**
	 * To enable/disable smartCard
	 * */
	  public void enableDisableSmartCard(HttpServletRequest request,HttpServletResponse response) throws Exception {
	     JSONObject requestObject=new JSONObject();
	     JSONObject responseObject = new JSONObject();
	     ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		try
		{
			CommonUtil.parseRequest(request,requestObject);
			Long policyId = requestObject.optLong("POLICY_ID");
			Long configId = requestObject.optLong("SMARTCARD_ID");
			boolean isEnabled = requestObject.optBoolean("IS_ENABLED");
			
			// The caller must be authorized for the policy, and the card must belong to that
			// policy.
			if(PrivilegeAuthorizer.isAuthorizedForPolicy(policyId) && policyId.equals(SmartCardConfigHandler.getPolicyId(configId))){
				// Enabling needs the smart card authenticator license for the policy, while
				// disabling is always allowed. When enableDisableSCA returns false, no status is
				// added.
				if(isEnabled && !LicenseComponentUtil.isAuthenticatorLicensed(MFAConfigurationHandler.SMART_CARD_VERIFICATION_ID, policyId)){ /* To enable smartCard, require professional license */
					responseObject.put("eSTATUS", rb.getString("adssp.configuration.mfa.authenticators.requires_professional_license"));
				}else{
					Long authId = requestObject.optLong("AUTH_ID");
					if(SmartCardConfigHandler.enableDisableSCA(policyId,configId,authId,isEnabled)) {
						if(isEnabled) {
							responseObject.put("sSTATUS",rb.getString("ads.admin.logon_settings.smartcard_settings.enable_success"));
						}else {
							responseObject.put("sSTATUS",rb.getString("ads.admin.logon_settings.smartcard_settings.disable_success"));
						}
					}
				}
	        }else{
	      	  responseObject.put("eSTATUS",rb.getString("ads.restapi.error.user_not_authorized"));
			}
	   }
		catch(Exception e)
		{
			// Exception messages are looked up as resource keys before being returned.
			responseObject.put("eSTATUS",rb.getString(e.getMessage()));
			logger.log(Level.SEVERE,"MFAConfigServlet :: enableDisableSmartCard :: Exception  - ",e);
		}
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
	}
	  
	  /**
	   * To download NPS Extensions
	   *
	   * @throws Exception
	   * */
	  public void downloadNPSExtension(HttpServletRequest request,HttpServletResponse response) throws Exception {
			try
			{ 
				// The handler streams the file into the response. A failure is only logged, so the
				// client gets whatever had been written before it.
				RadiusMFAHandler.downloadNPSExtension(response);
			}
		    catch(Exception e)
		    {
		    	logger.log(Level.SEVERE,"MFAConfigServlet :: downloadNPSExtension :: Exception  - ",e);
		    }
		}

	  	/**
	  	 * To download OWA IIS Module
	  	 * @throws Exception
	  	 */
		public void downloadOWAIISModule(HttpServletRequest request,HttpServletResponse response) throws Exception {
				try
				{ 
					// Same pattern as the NPS extension download: the handler streams the module
					// into the response, and failures are only logged.
					OWAMFAHandler.downloadOWAIISModule(response);
				}
			    catch(Exception e)
			    {
			    	logger.log(Level.SEVERE,"MFAConfigServlet :: downloadOWAIISModule :: Exception  - ",e);
			    }
		}
		
		/*
		 * Get Backup Verification Code For Enrolled User.
		 */
		public void getBackupVerificationCode(HttpServletRequest request,HttpServletResponse response) throws Exception {
		    JSONObject responseObject = new JSONObject();
		    JSONObject requestObject  = new JSONObject();
		    ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		    try
		    {
			    // Parsed with the MFA parser, which supplies the IP_ADDRESS, USER_AGENT and access
			    // mode values used by the audit entry below.
			    MFAUtil.parseRequest(request, requestObject);
			    String userName = request.getParameter("USER_NAME");
			    String domainName = request.getParameter("DOMAIN_NAME");
			    boolean isLocalUserDomain = CommonUtil.isLocalUserDomain(domainName), isADSSPDomain = CommonUtil.isADSSPDomain(domainName);
			    boolean isAdminMFAEnabled =	MFAConfigurationHandler.getIdentityDetails(PolicyHandler.getTechnicianPolicyID(), new JSONObject(), true, "LOGIN", "PRODUCT", true).length() != 0;
			    boolean isLocalUserMFAEnabled = MFAConfigurationHandler.getIdentityDetails(PolicyHandler.getLocalUserPolicyID(), new JSONObject(), true, "LOGON", "MACHINE", true).length() != 0;

			    // Rejects an ADSSP or local-user domain whose own MFA is not enabled (admin
			    // product login MFA, or local-user machine logon MFA). It also rejects a domain
			    // with backup codes disabled, or an empty user or domain name. For example, an
			    // ADSSP domain with admin MFA off is rejected, while an ordinary AD domain passes
			    // the first clause.
			    if( (!isADSSPDomain || !isAdminMFAEnabled) && (!isLocalUserDomain || !isLocalUserMFAEnabled) && (isADSSPDomain || isLocalUserDomain) || !MFAAdvancedConfigHandler.isBackupVerificationCodeEnabled(domainName) || StringUtil.isEmpty(userName) || StringUtil.isEmpty(domainName)){
				    throw new Exception("UNAUTHORIZED_ACTION");
			    }

				Long generatedBy = AuthUtil.getUserCredential().getLoginId();
			    Long loginId = UserUtil.getLoginId(userName, domainName);
			    	
			    // Rejects an unknown user, the caller requesting codes for their own account, a
			    // user not enrolled under the given enrollment criteria, and domains where the
			    // caller's role may not operate.
			    if(loginId == null|| ( AuthUtil.getUserCredential().getLoginName().equalsIgnoreCase(userName) && AuthUtil.getUserCredential().getDomainName().equals(domainName)) || !LicenseReportHandler.isEnrolledUser(loginId, new Criteria(Column.getColumn("SSPUserPropertyMap", "ENROLLMENT_TYPE"), Integer.valueOf(0), 1)) || !ADSSPRoleHandler.isOperationAllowed(domainName)){
			    	throw new Exception("UNAUTHORIZED_ACTION");
			    }else if(CommonUtil.isADSSPDomain(domainName) && userName.equalsIgnoreCase("admin")){
			    	throw new Exception("UNAUTHORIZED_ACTION");
			    }
			    
			    // Codes are generated for the target user, recorded as generated by the caller,
			    // with a validity of 120 minutes.
			    JSONObject backupCodeDetails = BackupVerificationCodeHandler.getBackupVerificationCodes(loginId, generatedBy, 120L, "Minutes", 1);
			    
				// An enrollment audit entry with the caller's identity and request host details is
				// written only when codes were actually generated.
				if(backupCodeDetails.optBoolean("IS_BACKUP_CODE_GENERATED",false)){
					JSONObject reqHostDetails = CommonUtil.getHostDetails(requestObject.getString("IP_ADDRESS"));
			    	MFAAudit.addMFAEnrollmentAudit(userName, domainName,
										        AuthUtil.getUserCredential().getLoginName(),
										        AuthUtil.getUserCredential().getDomainName(),
										        MFAAudit.getMFAAuditTypeId("Enroll"),
										        MFAAudit.getMFAEnrollmentModuleId("ADMIN_ENROLLMENT_REPORT",MFAAudit.getMFAAccessEndPointID("PRODUCT")) ,
										        MFAAudit.getMFAAccessModeId(requestObject),
										        MFAConfigurationHandler.BACKUP_VC_AUTHENTICATOR_ID,
										        "audit.action.backup_verification_code",
										        System.currentTimeMillis(),
										        reqHostDetails.optString("ip"),
										        reqHostDetails.optString("host"),
										        requestObject.optString("USER_AGENT"),
										        1,
										        "adssp.common.text.success");
			    }
			    responseObject.put("BACKUP_CODE_DETAILS", backupCodeDetails);
		    }
		    catch(Exception e)
		    {
		    	// Every failure, including the authorization rejections above, returns the same
		    	// unexpected error message.
		    	responseObject.put("eSTATUS",rb.getString("ads.common.text.unexpected_error"));
		    	logger.log(Level.SEVERE,"MFAConfigServlet :: getBackupVerificationCode :: Exception  - ",e);
		    }
		    com.calvodex.ads.fw.common.util.CommonUtil.setResponseText(response,responseObject.toString());
		}
		
		/*
		 * Update Backup verification code expiry age.
		 */
		public void updateBackupCodeExpiryAge(HttpServletRequest request,HttpServletResponse response) throws Exception {
			JSONObject responseObject = new JSONObject();
		    ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		    try
		    {
		    	String userName = request.getParameter("USER_NAME");
		    	String domainName = request.getParameter("DOMAIN_NAME");
		    	// A missing or non-numeric EXPIRY_AGE throws and ends as the unexpected error
		    	// message.
		    	Long expiryAge = Long.parseLong(request.getParameter("EXPIRY_AGE"));
		    		
		    	// Accepts 10 to 360 minutes inclusive. For example, 5 or 361 gets the limit alert,
		    	// while 10 and 360 are accepted. An empty user or domain name also gets the limit
		    	// alert.
		    	if(expiryAge >= 10L && expiryAge <= 360L && !StringUtil.isEmpty(userName) && !StringUtil.isEmpty(domainName)){
			    	Long loginId = UserUtil.getLoginId(userName, domainName);
			
			    	// The user must exist, and the caller must be authorized for the domain or be
			    	// an ADSSP user. Otherwise the response is an empty JSON object.
			    	if(loginId != null && (PrivilegeAuthorizer.isAuthorizedDomain(domainName) || ADSSPRoleHandler.isADSSPUser(AuthUtil.getUserCredential().getLoginId()))){
			    		// The user's backup code record is looked up by login id, and its
			    		// UNIQUE_ID selects which record's expiry is updated.
			    		JSONObject requiredValues = BackupVerificationCodeHandler.getRequiredBackupVerificationCodeDetails(new String[]{"UNIQUE_ID"}, loginId, null, true);
			    		boolean status = BackupVerificationCodeHandler.updateBackupCodeExpiryAge((Long)requiredValues.get("UNIQUE_ID"), expiryAge, "Minutes");
			    		if(status){
			    			responseObject.put("sSTATUS",rb.getString("adssp.common.text.success_update"));
			    		}
			    		else{
			    			responseObject.put("eSTATUS",rb.getString("adssp.common.text.update_failed"));
			    		}
			    	}
	    		}
	       else{
	    	   responseObject.put("eSTATUS",rb.getString("adssp.mfa.admin.backupcode.expire_days.limit_alert_text"));
		    	}
		    }
		    	catch(Exception e)
		    	{
		    		responseObject.put("eSTATUS", rb.getString("ads.common.text.unexpected_error"));
		    		logger.log(Level.SEVERE,"MFAConfigServlet :: updateBackupCodeExpiryAge :: Exception  - ",e);
		    	}
		    	com.calvodex.ads.fw.common.util.CommonUtil.setResponseText(response, responseObject.toString());
			}
		

		/*
		 * Enforces or exempts machine-based MFA for the selected computers.
		 */
		public void enforceEndpointMFA(HttpServletRequest request,HttpServletResponse response) throws JSONException {
			JSONObject requestObject = new JSONObject();
			JSONObject responseObject = new JSONObject();
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			try{				
				CommonUtil.parseRequest(request,requestObject);
				// Updates the session's GINA_SELECTED_COMPUTERS from the request, and that
				// selection is what the rest of this method acts on.
				LogonAgentInstallationServlet.processComputerSelection(request.getSession(), requestObject, null);
				List<String> selectedComputers = (List<String>) request.getSession().getAttribute("GINA_SELECTED_COMPUTERS");
				boolean isMFAEnforced = requestObject.getBoolean("ENFORCE_MFA");
				String action = isMFAEnforced ? "MFA ENFORCE" : "MFA EXEMPT";
				
				// Enforcing needs the device-based machine MFA license, while exempting is always
				// allowed.
				if(isMFAEnforced && !LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_MACHINE_DEVICE_BASED_MFA)){
					throw new ADSSPException(rb.getString("adssp.license.addon_buy.endpoint_mfa"));
				}
			
				if(selectedComputers != null && !selectedComputers.isEmpty()) {
					requestObject.put("SELECTED_GUIDS", selectedComputers);
					ArrayList computers = new ArrayList();
					String domainName = requestObject.optString("DOMAIN_NAME", null);	
					// The caller must be authorized for the target domain. Otherwise the attempt
					// is logged with the caller's name and domain and refused.
					if(!PrivilegeAuthorizer.isAuthorizedDomain(domainName)){
						Credential userCredential = AuthUtil.getUserCredential();
						logger.log(Level.SEVERE,"The Technician with name: "+ userCredential.getLoginName() + " from the domain: " + userCredential.getDomainName() + " is trying to modify the values in the domain: " + domainName);
						throw new ADSSPException("adssp.login.permission_denied_contact_admin");
					}
					// Local-user domain computers only have their enforced status updated in the
					// database. AD domains go through the agent push below.
					if(CommonUtil.isLocalUserDomain(domainName)){
						String[] selectedComputerArray = new String[selectedComputers.size()];
						selectedComputerArray = selectedComputers.toArray(selectedComputerArray);
						if(!MachineMFAHandler.setEnforcedStatusDB(selectedComputerArray,isMFAEnforced)){
							throw new Exception("adssp.common.custom.message_failed");
						}
					}else{
					// Each installed computer from the lookup becomes a Properties with name,
					// GUID, enforce flag, and, when known, OS, cached IP and DNS host name, which
					// the listener uses to reach the machine.
					ArrayList computerDetails = LogonAgentInstallationHandler.getComputers(domainName,"INSTALLED",requestObject,true);
					for(int i=0; i< computerDetails.size(); i++){
						JSONObject computerDetail = (JSONObject) computerDetails.get(i);
						Properties proSelComp = new Properties();
						proSelComp.put("sAMAccountName",computerDetail.optString("NAME",null));
						proSelComp.put("objectGUID",computerDetail.optString("OBJECT_GUID"));
						proSelComp.put("isMachineMFAEnforced",isMFAEnforced);
						if(computerDetail.has("OS")){
							proSelComp.setProperty("os", computerDetail.optString("OS",null));
							}
						String ipAddr = DNSIPCache.getInstance().getIPFromCache(computerDetail.optString("NAME",null));
						if(ipAddr != null){
							proSelComp.setProperty("computerIP",ipAddr);
						}
						if(!computerDetail.optString("DNS_NAME").isEmpty()){
							proSelComp.setProperty("dNSHostName",computerDetail.optString("DNS_NAME",null));
						}
						computers.add(proSelComp);
					}
					if(!computers.isEmpty()) {
						Long loginId = AuthUtil.getUserCredential().getLoginId();
						ServerThreadPool threadPool = ServerThreadPool.getInstance();
						// Only one agent job runs at a time. When the pool already has sessions,
						// the request is refused, with a message depending on whether the running
						// job belongs to this session or to another session or scheduler.
						if(threadPool.hasSessions()) {
							if(threadPool.isRunning(request.getSession().getId())) {
								LogonAgentListener listener = (LogonAgentListener) request.getSession().getAttribute("GINA_LISTENER");
								logger.log(Level.INFO,"ServerThreadPool is running in this session");
								responseObject.put("eSTATUS",MessageFormat.format(rb.getString("adssp.admin.policies.gina_install.text_tryagain"), rb.getString(LogonAgentInstallationHandler.getAction(listener.getInstallAction()))));
							}else{
								logger.log(Level.INFO,"ServerThreadPool is running in another session or in scheduler");
								responseObject.put("eSTATUS", MessageFormat.format(rb.getString("adssp.admin.policies.gina_install_uninstall.text_tryagain"), rb.getString(LogonAgentInstallationHandler.getAction("MFA ENFORCE"))));
								responseObject.put("IS_ANOTHER_SESSION_AVAILABLE", true);
							}
						}else {
							// The new listener is tied to an audit generation id and to this
							// session id. It is kept in GINA_LISTENER for stopMFAEnforcement, and
							// the selection is cleared so the next request starts empty.
							EndpointMFAEnforceListener listener = new EndpointMFAEnforceListener();
							listener.setGenerationId(GinaUtil.addToAgentAuditActions(loginId,action.toLowerCase()));
							listener.start(request.getSession().getId(), computers, domainName, null, action);							
							request.getSession().setAttribute("GINA_LISTENER", listener);
							request.getSession().setAttribute("GINA_SELECTED_COMPUTERS",new ArrayList<String>());
						}
					  }
					}
				}
			}catch(ADSSPException ex){
				// ADSSPException messages are returned as they are. Other failures return the
				// generic unexpected error message. The finally block writes the response in every
				// case.
				responseObject.put("eSTATUS",ex.getMessage());
				logger.log(Level.SEVERE,"MFAConfigServlet :: enforceEndpointMFA :: Exception  - ",ex);
			}catch(Exception e){
				responseObject.put("eSTATUS",rb.getString("ads.common.text.unexpected_error"));
				logger.log(Level.SEVERE,"MFAConfigServlet :: enforceEndpointMFA :: Exception  - ",e);
			}finally{
				com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
			}
		}
		
		/*
		 * Stops the MFA enforcement process running in this session.
		 */
		public void stopMFAEnforcement(HttpServletRequest request, HttpServletResponse response){
			JSONObject requestObject = new JSONObject();
			JSONObject responseObject = new JSONObject();
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			try{
				CommonUtil.parseRequest(request,requestObject);
				ServerThreadPool threadPool = ServerThreadPool.getInstance();
				LogonAgentListener listener = (LogonAgentListener) request.getSession().getAttribute("GINA_LISTENER");
				// Stops only a job that is running under this session's id and has a listener
				// stored in the session. Otherwise the response is an empty JSON object.
				if(threadPool.isRunning(request.getSession().getId()) && listener != null) 
				{
					logger.log(Level.INFO,"Stopping the Customization Process");
					listener.stop();
					responseObject.put("sSTATUS",rb.getString("adssp.common.text.success"));
				}
			}
			catch(Exception e)
			{
				responseObject.put("eSTATUS", rb.getString("ads.common.text.unexpected_error"));
				logger.log(Level.SEVERE,"MFAConfigServlet :: stopMFAEnforcement :: Exception  - "+ e.getMessage(),e);
			}
			com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response,responseObject.toString());
		}
		
		/*
		 * To update the Machine MFA Settings value.
		 */
		public void setMachineMFASettings(HttpServletRequest request,HttpServletResponse response) throws Exception {
			JSONObject requestObject = new JSONObject();
			JSONObject responseObject = new JSONObject();
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			
			try{
				// Updates need HTTPS access, the WINDOWS_LOGON_TFA custom property set to true,
				// the ENDPOINT_MFA module license and at least one installed computer. Otherwise
				// the update fails with a localized message.
				if(!AccessURLHandler.isHttpsEnabled() || !(Boolean) AgentSchedulerHandler.getCustomPropValue("WINDOWS_LOGON_TFA") || !LicenseManager.getInstance().isModuleLicensed("ENDPOINT_MFA") || LogonAgentInstallationHandler.getComputersCount("INSTALLED")<=0 ) {
					throw new ADSSPException(rb.getString("adssp.common.text.update_failed"));
				}
				CommonUtil.parseRequest(request, requestObject);
				JSONArray usageScenarios = new JSONArray(request.getParameter("MACHINE_MFA_USAGE_SCENARIOS"));
				
				if(!usageScenarios.isEmpty()){
					// The new mask is computed from the requested scenarios and the stored global
					// mask, and it replaces the MACHINE_MFA_USAGE_SCENARIO_MASK custom property.
					// An empty scenario array is treated as a failed update.
					int mfaBitValueMask = (Integer) AgentSchedulerHandler.getCustomPropValue("MACHINE_MFA_USAGE_SCENARIO_MASK");
					int computedMask = MFAConfigurationHandler.getComputedMFAUsageScenarioMask(usageScenarios, mfaBitValueMask);
					AgentSchedulerHandler.setCustomPropValue("MACHINE_MFA_USAGE_SCENARIO_MASK", computedMask);
					responseObject.put("sSTATUS",rb.getString("adssp.common.text.success_update"));
				}else{
					responseObject.put("eSTATUS",rb.getString("adssp.common.text.update_failed"));
				}
		}
		catch(ADSSPException e)
		{
			// The ADSSPException carries text already localized at 1327, and it is passed through
			// rb.getString again here.
			responseObject.put("eSTATUS", rb.getString(e.getMessage()));
			logger.log(Level.SEVERE,"MFAConfigServlet :: setMachineMFASettings :: Exception  - ",e);
		}
		catch(Exception e)
		{
			responseObject.put("eSTATUS", rb.getString("ads.common.text.unexpected_error"));
			logger.log(Level.SEVERE,"MFAConfigServlet :: setMachineMFASettings :: Exception  - ",e);
		}
		com.calvodex.ads.fw.common.util.CommonUtil.setResponseText(response, responseObject.toString());
		}
		
		/*
		 * To get the Machine MFA Settings value.
		 */
		public void getMachineMFASettings(HttpServletRequest request,HttpServletResponse response) throws Exception {
			JSONObject responseObject = new JSONObject();
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			try{
				// Without the ENDPOINT_MFA module license, the response is an empty JSON object.
				boolean isEndPointLicensed = LicenseManager.getInstance().isModuleLicensed("ENDPOINT_MFA");
				if(isEndPointLicensed) {
					// The scenario details are decoded from the global custom property mask, not
					// from any policy's column.
					int mfaUsageScenarioMask = (Integer)AgentSchedulerHandler.getCustomPropValue("MACHINE_MFA_USAGE_SCENARIO_MASK");
					responseObject.put("MACHINE_MFA_USAGE_SCENARIOS", MFAUtil.getMachineMFAScenarioDetails(mfaUsageScenarioMask));
					responseObject.put("IS_OFFLINE_MFA_LICENSE_SUPPORTED", LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_MACHINE_OFFLINE_MFA));
					responseObject.put("IS_UNLOCK_MFA_LICENSE_SUPPORTED", LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_MACHINE_UNLOCK_MFA));
					responseObject.put("IS_UAC_MFA_LICENSE_SUPPORTED", LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_MACHINE_UAC_MFA));
					responseObject.put("IS_RDP_MFA_LICENSE_SUPPORTED", LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_MACHINE_RDP_MFA));
				}
			}catch(Exception e){
				responseObject.put("eSTATUS", rb.getString("ads.common.text.unexpected_error"));
				logger.log(Level.SEVERE,"MFAConfigServlet :: getMachineMFASettings :: Exception  - ",e);
			}
			com.calvodex.ads.fw.common.util.CommonUtil.setResponseText(response, responseObject.toString());
		}
		
		/*Keeps only the given policies that are available to the logged-in technician*/
		public static List removeUnAuthorizedPolicies(List policies){
			try{
			// Callers in the fixed authentication domain named here get the list back unchanged.
			String domainName = AuthUtil.getUserCredential().getDomainName();
			if(domainName.equalsIgnoreCase("ADSelfService Plus Authentication")){
				return policies;
			}
			// Returns the input ids that appear among PolicyHandler.getAllPolicies, in that
			// result's order. The ids must be Long values to match the POLICY_ID entries. Ids with
			// no match are dropped, and duplicates in the input collapse to one.
			List policyList = PolicyHandler.getAllPolicies().toList();
			ArrayList authorizedPolicies = new ArrayList();
			for(int i = 0; i < policyList.size(); i++) {
				Long policyId = (Long)((HashMap)policyList.get(i)).get("POLICY_ID");
				if(policies.contains(policyId)){
					authorizedPolicies.add(policyId);
				}
			 }
			return authorizedPolicies;
			}catch(Exception e){
				logger.log(Level.SEVERE, "Exception in removeUnAuthorizedPolicies", e);
			}
			// Any exception, including a missing credential, yields an empty list rather than the
			// input.
			return new ArrayList();
		}

}
