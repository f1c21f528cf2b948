package com.calvodex.adssp.server.selfservice;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.security.PasswordGenerator;
import com.adventnet.sym.adsm.common.webclient.api.authentication.AuthConstants;
import com.calvodex.ads.fw.sso.cookie.SSOutHandler;
import com.calvodex.adssp.server.admin.SecondaryAttributesHandler;
import com.calvodex.adssp.server.audit.AuditAPI;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.ppe.PPEHandler;
import com.calvodex.adssp.server.domain.DomainConstants;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.mobile.MobileUtil;
import com.calvodex.adssp.server.notifications.PolicyNotifications;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.selfservice.pss.PasswordSelfServiceConstants;
import com.calvodex.adssp.server.selfservice.pss.PasswordSelfServiceResult;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.JSONUtil;
import com.calvodex.adssp.server.util.UserUtil;
import com.calvodex.adssp.server.util.file.FileUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelfServiceUtil implements AuthConstants,PasswordSelfServiceConstants
{
	
	private static Logger logger=Logger.getLogger(SelfServiceUtil.class.getName());

	/**
	 * Method for validating HIP.(with simple text based captcha)
	 * 
	 * @param requestObject 
	 * 		contains {@link HttpSession} as key 'SESSION'
	 * @param responseObject 
	 * 		to load the success/error message
	 * 
	 * @return boolean
	 */
	
	public static boolean validateCaptcha(JSONObject requestObject, JSONObject responseObject){
		boolean isValid=true;
		try{
			/*
			 * Note: Captcha is not validated for native app requests or the free tool module.
			 */
			if(requestObject.optBoolean("IS_NATIVE_APP", Boolean.FALSE) || LicenseUtil.isFreeToolModule())
			{
				return isValid;
			}
			HttpSession session=(HttpSession)requestObject.opt("SESSION");
			String hipId=(String)requestObject.optString("DIGEST");
			String hip=(String)session.getAttribute("SIMPLE_CAPCHA_SESSION_KEY");
			session.removeAttribute("SIMPLE_CAPCHA_SESSION_KEY");
			if(hip==null || !hip.equalsIgnoreCase(hipId)){
				isValid=false;
				responseObject.put("eSTATUS","adssp.reset_unlock.accounts.captcha.enter_img_text");
			}
		}catch(Exception e){
			isValid=false;
			logger.log(Level.SEVERE,"Exception in validateCaptcha method :: " + e.getMessage(),e);
		}
		return isValid;
	}

	/**
	 * Method to limit sspkey access url's when ForceEnrollment/ForceUpdate is ENABLED
	 * 
	 * @param authenticatedUserSession 
	 * 		contains session details
	 * @param normalizedReqURI
	 * 		contains request url without context path and servlet path
	 * @param errorDetails 
	 * 		to load the error details
	 * 
	 * @return Boolean
	 */
	
	public static Boolean isUserActionRestricted(HttpSession authenticatedUserSession, String normalizedReqURI, JSONObject errorDetails) {
		
		Boolean isForceEnrollment=(Boolean)authenticatedUserSession.getAttribute("FORCE_ENROLLMENT");
		EnrollmentToken productEnrollmentToken=(EnrollmentToken)authenticatedUserSession.getAttribute("ENROLLMENT_TOKEN");
		String isForceUpdate=(String)authenticatedUserSession.getAttribute("FORCE_UPDATE");
		try{
			if(isForceEnrollment!=null && isForceEnrollment){
				if(productEnrollmentToken != null && !productEnrollmentToken.isEnrolled()){ /* Method to check Domain User is fully enrolled or not. */
					
					if(!productEnrollmentToken.isAbleToEnroll()){
						errorDetails.put("errorMessage", "adssp.domain_user.enrollment.other_features.error_2");
					} else {
						errorDetails.put("errorMessage", "adssp.domain_user.enrollment.other_features.error");
					}
					
					return !(normalizedReqURI.equals("/ServletAPI/selfservice/enrollment"));
				}
			}

			if(isForceUpdate!=null && isForceUpdate.equalsIgnoreCase("true") && !normalizedReqURI.equalsIgnoreCase("/ServletAPI/selfservice/getListViewData")){

				errorDetails.put("errorMessage", "adssp.domain_user.self_update.other_features.error");
				return !(normalizedReqURI.equals("/ServletAPI/selfservice/updateLayoutDetails"));			

			}
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception in isUserActionRestricted method :: " + e.getMessage(),e);
		}
		return false;
	}
	
	/**
	 * Method to add audit details.
	 * 
	 * @param requestObject
	 * 		contains {@link HttpSession} as key 'SESSION'
	 * @param loginId
	 * 		to add audit details
	 * @param action
	 * 		audit action type
	 * @param status
	 * 		status of the operation
	 * @param errorMSG
	 * 		audit error message
	 */
	
	public static void addAudit(JSONObject requestObject, Long loginId, String action, Integer status, String errorMSG){
		
		try{
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			Long userId =loginId!=null?UserUtil.getUserId(loginId):null;
			String userName = null;
			String domainName = null;
			HttpSession session=(HttpSession)requestObject.opt("SESSION");		
			if(userId == null)
			{
				if(session.getAttribute("ADMP_SESSION_LOGIN_ID") != null){
					loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
					userId = UserUtil.getUserId(loginId);
				}else{
					JSONObject pssProps=(JSONObject)session.getAttribute("PSS_PROPS");
					if(pssProps != null){
						userName = pssProps.optString("DOMAIN_USER_NAME");
						domainName = pssProps.optString("DOMAIN_NAME");
					}else{
						userName = requestObject.optString("LOGIN_NAME");
						domainName = requestObject.optString("DOMAIN_NAME");
					}
					if(userName!=null && domainName!=null){
						userId=UserUtil.getUserId(userName, domainName);
					}
				}
			}
			String accessMode=getSSPAccessMode(requestObject);
			String ipAddress = requestObject.optString("IP_ADDRESS");
			String host=requestObject.optString("HOST");
			Hashtable tempArray= new Hashtable();
			if(requestObject.opt("UPDATED_ATTRIBUTES")!=null){
				JSONArray updatedAttr=requestObject.optJSONArray("UPDATED_ATTRIBUTES");
				for(int i=0;i<updatedAttr.length();i++){
					JSONObject tempObj=new JSONObject();
					JSONObject jsonObj=updatedAttr.getJSONObject(i);
					tempObj.put("DISP_NAME", rb.getString(jsonObj.optString("DISP_NAME", null)));
					tempObj.put("LDAP_NAME", jsonObj.optString("LDAP_NAME",null));
					tempObj.put("VALUE", jsonObj.optString("VALUE",null));
					tempArray.put(i, tempObj);
				}
			}
			
				AuditAPI.getInstance().addAuditLog(loginId, userId, action, System.currentTimeMillis(), host, ipAddress, tempArray,status, errorMSG,
						accessMode);
				
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception in addAudit method :: " + e.getMessage(),e);
		}
	}
	
	/**
	 * Method to get the access mode of SSP.
	 * 
	 * @param requestObject
	 * 		contains {@link HttpSession} as key 'SESSION'
	 * 
	 * @return String
	 * 
	 * @throws Exception 
	 */
	
	public static String getSSPAccessMode(JSONObject requestObject) throws Exception{
		
		HttpSession session=(HttpSession)requestObject.get("SESSION");		
		JSONObject pssProps=(JSONObject)session.getAttribute("PSS_PROPS");
		
		if(requestObject.optBoolean("IS_NATIVE_APP",false))
		{
			return requestObject.optString("MOBILE_PROVIDER");
		}
		if(requestObject.optBoolean("IS_MOBILE",false))
		{
			return "MApp";
		}
		
		if(pssProps==null)
		{
			if(requestObject.optString("OS").equalsIgnoreCase("Windows"))
				return "Windows";
			else if(requestObject.optString("OS").equalsIgnoreCase("Linux"))
				return "Linux";
			else if(requestObject.optString("OS").equalsIgnoreCase("macOS"))
				return "MAC";
			else
				return "WebPage";
		}
		else
		{
			String isGina=pssProps.optString("IS_GINA",null);
			String userAgent=requestObject.optString("USER_AGENT","");
			Boolean isMac=userAgent.toLowerCase().contains("macintosh");
			Boolean isLinux=userAgent.toLowerCase().contains("linux");
			
			if(isGina!=null && (isGina.equalsIgnoreCase("yes") || isGina.equalsIgnoreCase("true")))
			{
				if(isMac)
				{
					return "MAC";
				}
				else if(isLinux)
				{
					return "Linux";
				}
				else
				{
				return "GINA";
				}
			}
			else
				return "WebPage";
		}
	}
	
	/**
	 * Method to remove values from JSONObject.
	 * 
	 * @param responseObj
	 * 		contains response values
	 */
	
	public static void removeSecureValues(JSONObject responseObj){
		
		String arr[]={"OBJECT_GUID","USER_DN","OBJECT_SID","VERIFICATION_CODE"};
		for(int index=0;index<arr.length;index++){
			responseObj.remove(arr[index]);
		}
	}
	
	/**
	 * Method to get Password Properties.
	 * 
	 * @param loginName
	 * 		account login name
	 * @param domainName
	 * 		name of the domain to which the user belongs
	 * @param policyId
	 * 		SSP username policy id
	 * 
	 * @return JSONObject
	 * 
	 * @throws Exception 
	 */
	
	public static JSONObject getPasswordProperties(String loginName, String domainName, long policyId, JSONObject requestObject) throws Exception {
		return getPasswordProperties(loginName,domainName,policyId,requestObject,false);
	}
	
	/**
	 * Method to get Password Properties.
	 * 
	 * @param loginName
	 * 		account login name
	 * @param domainName
	 * 		name of the domain to which the user belongs
	 * @param policyId
	 * 		SSP username policy id
	 * @param isChangePwd
	 * 		to check it's for change pwd or not
	 * 
	 * @return JSONObject
	 * 
	 * @throws Exception 
	 */
	public static JSONObject getPasswordProperties(String loginName, String domainName, long policyId, JSONObject requestObject, Boolean isChangePwd) throws Exception {
		
		JSONObject PwdProperties = new JSONObject();
		
		JSONArray colNames = new JSONArray();
		
		colNames.put("PASSWORD_STRENGTH");
		colNames.put("ENFORCE_PWD_HIS");
		colNames.put("ONLY_PWD_EXPIRED");
		colNames.put("HIDE_OLD_PWD");
		colNames.put("PREVENT_COPY_PASTE");
		
		JSONObject colValues = MFAUtil.getRequiredPCValues(policyId,colNames,"SSPSecurity");
		
		String pwdStrCh = colValues.optString("PASSWORD_STRENGTH",null);
		Boolean preventCopyPaste = colValues.optString("PREVENT_COPY_PASTE",null).equals("1");
		
		JSONObject fields = new JSONObject();
		
		String forcedLevel = PPEHandler.getPasswordPolicy(policyId,fields);
		if(!isChangePwd){
			String enPwdHis = (String) colValues.get("ENFORCE_PWD_HIS");
			String onlyPwdExp = (String) colValues.get("ONLY_PWD_EXPIRED");
			String hideOldPwd = (String) colValues.get("HIDE_OLD_PWD");
			
			Boolean isUserPwdExp = false;
			
			if (onlyPwdExp.equals("1")){
				isUserPwdExp = UserUtil.isUserPasswordExpired(loginName, domainName).booleanValue();
			}
			
			String sid = UserUtil.getSID(domainName, loginName);
			if(sid == null){
				String errMsg = ADHandler.CheckServerStatus(domainName, new Long(1)) ? "adssp.reset_unlock.accounts.rp_ua.error_incomplete_data" : "adssp.error.native.domainutil.servers_not_operational";
				throw new ADSSPException(errMsg);
			}
			
			Boolean isUserCantCP = ADHandler.checkCantChangePassword(domainName,1L,sid);
			Boolean isPwdNevExp = ADHandler.checkPasswordNeverExpires(domainName,1L,sid);
			
			Long minPwdAge = 0L;
			
			try
			{
				String pso = UserUtil.getReqUserAttribute(loginName, domainName, "PSO_RESULTANT");
				boolean hasPSO = pso != null && !pso.equals("") && !pso.equals("-");
				Hashtable psoProp = DomainHandler.getPSOProp(domainName, pso, new String[]{"MIN_PWD_AGE", "PWD_COMPLEXITY", "MIN_PWD_LENGTH"});
				if(hasPSO && psoProp.containsKey("MIN_PWD_AGE"))
				{
					minPwdAge = (Long)psoProp.get("MIN_PWD_AGE");
					minPwdAge = (minPwdAge.longValue() != -1) ? (minPwdAge/-864000000000L) : 0L;
				}else{
				
					Properties resetPolicy = ADHandler.getPasswordPolicy(domainName,1L);
					minPwdAge = !resetPolicy.isEmpty() ? Long.parseLong((String)resetPolicy.get("minPwdAge")) : 0L;
				}
			}
			catch (Exception e)
			{
				logger.log(Level.SEVERE,"Exception in getPasswordProperties method :: " + e.getMessage(),e);
			}
			
			PwdProperties.put("ENFORCE_PWD_HIS",enPwdHis);
			PwdProperties.put("ONLY_PWD_EXPIRED",onlyPwdExp);
			PwdProperties.put("HIDE_OLD_PWD",hideOldPwd);
			PwdProperties.put("USER_PWD_EXPIRED", isUserPwdExp);
			PwdProperties.put("USER_CANT_CP", isUserCantCP);
			PwdProperties.put("PWD_NEVER_EXPIRED", isPwdNevExp);
			PwdProperties.put("MIN_PWD_AGE", minPwdAge);
		}
		PwdProperties.put("PASSWORD_STRENGTH",pwdStrCh);
		PwdProperties.put("FORCED_LEVEL",forcedLevel);
		PwdProperties.put("PREVENT_COPY_PASTE",preventCopyPaste);
		PwdProperties.put("PASSWORD_STRENGTHENER",fields);
		setDictWord(PwdProperties,fields,requestObject);
		setCustomText(PwdProperties,policyId,requestObject);
		setPwdStrengthener(PwdProperties,fields,requestObject);
		
		return PwdProperties;
	}
	
	/**
	 * Method to set dict words.
	 * 
	 * @param pwdProp
	 * 		to update the Dict words
	 * @param pwdPolicy
	 * 		contains SSP password property values
	 * @param requestObject
	 * 		to get client values
	 * 
	 * @throws Exception 
	 */
	private static void setDictWord(JSONObject pwdProp,JSONObject pwdPolicy,JSONObject requestObject)throws Exception{
		String appVersion=requestObject.optString("APP_VERSION",null);
		if(requestObject.optBoolean("IS_NATIVE_APP", false) && appVersion!=null)// Mobile App
		{
			Long version=MobileUtil.convertVersionToLong(appVersion);
			if(version>= 121L)
			{
				pwdProp.put("DICT_WORDS", PPEHandler.getDictWords(pwdPolicy,false));
			}
		}
	}
	
	/**
	 * Method to set custom text.
	 * 
	 * @param pwdProp
	 * 		to update the custom text values
	 * @param policyId
	 * 		SSP password policy id
	 * @param requestObject
	 * 		to get client values
	 * 
	 * @throws Exception 
	 */
	private static void setCustomText(JSONObject pwdProp,long policyId,JSONObject requestObject)throws Exception{
		String clientAgent = "WEB";
		String uri=requestObject.optString("REQUEST_URI");
		if(requestObject.optBoolean("IS_MOBILE") || requestObject.optBoolean("IS_NATIVE_APP") || uri.contains("/m/") || uri.contains("/mAuthorization") || uri.contains("/mSelfChangePassword") || uri.contains("/mPasswordSelfService"))
		{
			clientAgent = "MOB";
		}
		JSONObject custom_text = new JSONObject();
		PPEHandler.getCustomMsgText(Long.valueOf(policyId),clientAgent,custom_text,ResourceBundleMgr.getInstance().getBundle(requestObject));
		if(custom_text.length()!=0){
			
			try
			{
				Iterator keys=custom_text.keys();
				while(keys.hasNext())
				{
					String key=(String)keys.next();
					custom_text.put(key,custom_text.optString(key).replaceAll("%count%", "{0}"));
				}
			}
			catch(Exception e){
				logger.log(Level.SEVERE,"Exception in setCustomText method :: " + e.getMessage(),e);
			}
			
			pwdProp.put("CUSTOM_TEXT",custom_text);
		}
	}
	
	/**
	 * Method to set pwd strengthener.
	 * 
	 * @param pwdProp
	 * 		to update the SSP password policy fields
	 * @param pwdPolicy
	 * 		contains SSP password property values
	 * @param requestObject
	 * 		to get client values
	 * @throws Exception 
	 */
	private static void setPwdStrengthener(JSONObject pwdProp,JSONObject pwdPolicy,JSONObject requestObject) throws Exception{
		
		int CUSTOM_LEVEL_BIT = (1 << 0);
		
		String force=pwdPolicy.optString("FORCE_LEVEL_Custom",null);
		
		if(requestObject.optBoolean("IS_NATIVE_APP", false))// Mobile App
		{
			int enabledForceLevelBit=Integer.valueOf(force);
			pwdPolicy.put("FORCE_LEVEL_Custom",String.valueOf(enabledForceLevelBit&CUSTOM_LEVEL_BIT));
		}
		pwdProp.put("PASSWORD_STRENGTHENER", pwdPolicy);
	}
	
	/**
	 * Method to get password policy.
	 * 
	 * @param requestObject
	 * 		contains {@link HttpSession} as key 'SESSION'
	 * @param loginName
	 * 		account login name
	 * @param domainName
	 * 		name of the domain to which the user belongs
	 * 
	 * @return String
	 */
	
	public static String getPwdPolicy(JSONObject requestObject, String loginName, String domainName) {
		
		try{
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle((Locale) requestObject.opt("LOCALE"));
			HttpSession session = (HttpSession) requestObject.get("SESSION");
			String basePath = session.getServletContext().getRealPath("/");
			String fileName = DomainUtil.getDomainTableName(domainName) + "_PasswordPolicy.html";
			String filePath = basePath + "html" + File.separator + fileName;
			
			String psoString = FileUtil.getFileContent(filePath,"");
			
			String pso = UserUtil.getReqUserAttribute(loginName, domainName, "PSO_RESULTANT");
			Properties defaultPPEProperties = JSONUtil.getProperties(DomainHandler.getPolicies(domainName, 1L));
			
			if(pso != null && !pso.equals("") && !pso.equals("-"))
			{
				defaultPPEProperties = DomainHandler.getPSOProp(domainName, pso);
			}
			
			return constructDefaultPPEMsg(psoString, defaultPPEProperties, rb);
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception in getPwdPolicy method :: " + e.getMessage(),e);
			return "";
		}
	}
	
	/**
	 * Method to construct default PPE string.
	 * 
	 * @param message
	 * 		contains mesage string
	 * @param defaultPPEProperties
	 * 		Properties format of AD configured policy
	 * @param rb
	 * 		to get message from resource bundle
	 * 
	 * @return String
	 * 			it contains the AD configured policy message string
	 */
	
	public static String constructDefaultPPEMsg(String message, Properties defaultPPEProperties, ADSSPResourceBundle rb) {
		
		StringBuffer messageBuffer = new StringBuffer();
		
		Pattern defaultPPEPattern = Pattern.compile("\\$\\{([^\\}]+)\\}", Pattern.DOTALL);
		
		Matcher defaultPPEMatcher = defaultPPEPattern.matcher(message);
		String groupString="";
		int policyNameIndex = 0;
		while(defaultPPEMatcher.find() && policyNameIndex < 7) {
			
			groupString = defaultPPEMatcher.group(1);
			
			String policyName = DomainConstants.PWD_POLICY_ATTRIB_LIST[policyNameIndex];
			policyNameIndex++;
			
			String policyValue = (String)defaultPPEProperties.get(policyName);
			
			if(policyValue == null || policyValue.length() == 0) {
				Pattern valuePattern = Pattern.compile("<li.*?>(.*?)</li>", Pattern.DOTALL);
				Matcher valueMatcher = valuePattern.matcher(message);
				StringBuffer valueBuffer = new StringBuffer();
				if(valueMatcher.find())
				{
					String untouchedGroupString = valueMatcher.group(0);
					valueMatcher.appendReplacement(valueBuffer, "");
					valueMatcher.appendTail(valueBuffer);
					message = valueBuffer.toString();
					
					defaultPPEMatcher = defaultPPEPattern.matcher(message);
					continue;
				}
			}
			
			if("pwdProperties".equals(policyName)) {
				policyValue = ((Integer.parseInt(policyValue) & 1) == 0) ? rb.getString("adssp.admin.common.text_lower.disabled") : rb.getString("adssp.admin.common.text_lower.enabled");
			}
			
			Matcher policyValueMatcher = defaultPPEPattern.matcher(policyValue);
			StringBuffer policyValueBuffer = new StringBuffer();
			Boolean isChangePolicyValue = false;
			while(policyValueMatcher.find())
			{
				String policyValuePlainText = rb.getString(policyValueMatcher.group(1));
				policyValueMatcher.appendReplacement(policyValueBuffer, policyValuePlainText);
				isChangePolicyValue = true;
			}
			policyValueMatcher.appendTail(policyValueBuffer);
			policyValue = (isChangePolicyValue) ? policyValueBuffer.toString() : policyValue;
			groupString = MessageFormat.format(rb.getString(groupString), policyValue);
			defaultPPEMatcher.appendReplacement(messageBuffer, groupString);
		}
	
		defaultPPEMatcher.appendTail(messageBuffer);
		return messageBuffer.toString();
	}
	
	/**
	 * Method to send auto generated password.
	 * 
	 * @param requestObject
	 * 		contains {@link HttpSession} as key 'SESSION'
	 * 
	 * @param pssProps
	 * 		contains Self service properties
	 * @param responseObject
	 * 		to load the success/error message
	 * 
	 * @return String
	 */
	
	public static String sendAutoGenPwd(JSONObject requestObject, JSONObject pssProps,JSONObject responseObject){
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle((Locale) requestObject.opt("LOCALE"));
		HttpSession session=(HttpSession)requestObject.opt("SESSION");
		String status = "error";
		try{
			String userName=pssProps.optString("DOMAIN_USER_NAME", null);
			Long policyId=pssProps.getLong("POLICY_ID");
			String domainName=pssProps.optString("DOMAIN_NAME", null);
			ArrayList attrList = new ArrayList();
			
			boolean isMailAvail = false;
			boolean isSMSAvail = false;
			boolean isPNAvail = false;
			
			JSONObject json = new JSONObject();
//			Get mail notification details
			json = PolicyNotifications.getNotificationDetails(policyId, PolicyNotifications.RESET_PASSWORD_MAIL, "ENABLED");	
			Long isMailEnabled = (Long)json.get("ENABLED");
			
//			Get SMS notification details
			json = PolicyNotifications.getNotificationDetails(policyId, PolicyNotifications.RESET_PASSWORD_SMS, "ENABLED");	
			Long isSMSEnabled  = (Long)json.get("ENABLED");
			
//			Get PN notification details
			json = PolicyNotifications.getNotificationDetails(policyId, 10L, "ENABLED");
			Long isPNEnabled   = (Long)json.get("ENABLED");
			Properties mailMobProp = SecondaryAttributesHandler.getNotificationAttributes(userName, domainName, (String) null);
			
			if(isMailEnabled.equals(1L)){
				ArrayList otherMail = (ArrayList) mailMobProp.get("MAIL_IDS");
				if(otherMail != null && otherMail.size() > 0){
					isMailAvail = true;
				}
			}
			if(isSMSEnabled.equals(1L)){
				ArrayList otherMobile = (ArrayList) mailMobProp.get("MOBILE_NUMBERS");
				if(otherMobile != null && otherMobile.size() > 0){
					isSMSAvail = true;
				}
			}
			if(isPNEnabled.equals(1L)){
				isPNAvail = true;
			}
			
			if(attrList.size()!=0){
				Properties p = UserUtil.getObjValList(userName,DomainHandler.getConfiguredValues(domainName, new Long(1)),attrList);
				if(p.get("mail")!=null)
				{
					isMailAvail=true;
				}
				if(p.get("mobile")!=null || p.get("otherMobile")!=null)
				{
					isSMSAvail=true;
				}
			}
			
			if(isPNAvail || isMailAvail || isSMSAvail || (pssProps.has("SEND_VIA") && pssProps.get("SEND_VIA")!=null))
			{
				String password = PasswordGenerator.generatePassword(policyId, userName, domainName);
				requestObject.put("AD", "enable");
				JSONObject statusMsg=PasswordSelfServiceResult.resetPassword(pssProps, requestObject, responseObject, password);
				String sendVia=pssProps.optString("SEND_VIA", null);
				String msg = sendVia!=null ? "adssp.reset_unlock.accounts.reset_result.reset_pwd_send_to_choosen_address": "adssp.reset_unlock.accounts.reset_result.reset_pwd_send_to_default_address";
				JSONArray msgArray=(JSONArray) statusMsg.get("STATUS");
				JSONObject sMsg=msgArray.getJSONObject(0);
				JSONObject adMsg=sMsg.getJSONObject(rb.getString("adssp.domain_user.link_acc.multiplatform_accounts.active_directory"));
				JSONObject notifyStatus=statusMsg.getJSONObject("notifyStatus");
				if(adMsg.has("sSTATUS"))
				{
					adMsg.put("DISPLAY_MESSAGE", msg);
					responseObject.put("DISPLAY_MESSAGE", msg);
				}
				
				sMsg.put(rb.getString("adssp.domain_user.link_acc.multiplatform_accounts.active_directory"), adMsg);
				msgArray.put(0,sMsg);
				statusMsg.put("STATUS", msgArray);
				responseObject.put("STATUS", statusMsg);
				
				String mailStatus = notifyStatus.has("MAIL")? (String)notifyStatus.get("MAIL") : "error";
				String SMSStatus = notifyStatus.has("SMS")? (String)notifyStatus.get("SMS") : "error";
				String pushStatus = notifyStatus.has("PushNotification")? (String)notifyStatus.get("PushNotification") : "error";
				
				if(mailStatus.equalsIgnoreCase("adssp.common.text.mail_sent_success") || SMSStatus.equalsIgnoreCase("adssp.common.text.smssent") || pushStatus.equalsIgnoreCase("success"))
				{
					status = "success";
				}
				if(responseObject.optString("status",null).equalsIgnoreCase("error")){
					status = "error";
				}
			}
		}catch(Exception ex)
		{
			logger.log(Level.SEVERE,"Exception in sendAutoGenPwd method :: " + ex.getMessage(),ex);
		}
		return status;
	}
	
	/**
	 * Method to get the list of matched accounts for the entered hash.
	 * 
	 * @param hostList
	 * 		matched account details
	 * @param rb
	 * 		to get string value from the resource bundle
	 * 
	 * @return JSONArray
	 * 			contains accounts list based on hash value
	 */
	
	public static JSONArray getMatchedAccountsList(JSONArray hostList,ADSSPResourceBundle rb)
	{
		JSONArray accountsList = new JSONArray();
		try
		{
			if(hostList !=null && hostList.length()>0)
			{
				for(int i=0; i<hostList.length(); i++)
				{
					JSONObject hostDetails=hostList.getJSONObject(i);
					JSONObject clientObject = new JSONObject();
					JSONObject hostDisplayDetails = new JSONObject();
					hostDisplayDetails.put("USERNAME",hostDetails.optString("USERNAME"));
					hostDisplayDetails.put("APPLICATION_NAME",hostDetails.optString("APPLICATION_NAME"));
					hostDisplayDetails.put("PROVIDER_NAME",rb.getString(hostDetails.optString("PROVIDER_NAME")));
					
					clientObject.put("CLIENT_VALUE",hostDisplayDetails);
					clientObject.put("SERVER_VALUE",hostDetails.get("APP_CONFIG_ID"));
					accountsList.put(clientObject);
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception in getMatchedAccountsList method :: " + e.getMessage(),e);
		}
		return accountsList;
	}

	/**
	 * Method to compare two arrays.
	 * 
	 * @param ids
	 * 		list of allowed ids
	 * @param id
	 * 		ids to check; -1 matches any
	 * 
	 * @return Boolean value
	 */
	
	public static boolean checkAuthorization(Long[] ids,long[] id)
	{
		for(int i=0;i<id.length;i++)
		{
			for(int j=0;j<ids.length;j++)
			{
				if(id[i]==-1)
				{
					return true;
				}
				else if(ids[j]==id[i])
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Method to compare two arrays.
	 * 
	 * @param ids
	 * 		list of allowed ids
	 * @param id
	 * 		id to check; -1 matches any
	 * 
	 * @return Boolean value
	 */
	
	public static boolean checkAuthorization(Long[] ids,long id)
	{
		return checkAuthorization(ids,new long[]{id});
	}

	/**
	 * Method to check whether modification is restricted for the given id.
	 * 
	 * @param checkStatus
	 * 		to check status
	 * @param ids
	 * 		list of allowed ids
	 * @param id
	 * 		id to check
	 * 
	 * @return Boolean value
	 */
	
	public static boolean getModifyStatus(boolean checkStatus,Long[] ids,long id,String type)
	{
		if(checkStatus &&  ! checkAuthorization(ids, id)){
			return true;
		}
		return false;
	}
	
	/**
	 * Method to get error message.
	 * 
	 * @param domainName
	 * 		unique name of the domain
	 * @param userName
	 * 		account login name
	 * @param samAccountName
	 * 		users user name
	 * @param containerName
	 * 		unique name of the container
	 * @param errHdlr
	 * 		to get error details
	 * @param statusMessage
	 * 		to set the status of the operation
	 * 
	 * @return Properties
	 * 			contains error details
	 */
	
	public static Properties getSingleUserErrorMessage(String domainName,String userName,String samAccountName,String containerName,NativeError errHdlr,String statusMessage){
		Properties statusProps=new Properties();
		ArrayList<Hashtable> messageList=new ArrayList<Hashtable>();
		ArrayList<Hashtable> errorList=new ArrayList<Hashtable>();
		String errorSeverity=null;
		if(!errHdlr.getErrorMessage(domainName).isEmpty()){
			errorList=errHdlr.getErrorList(domainName);
			errorSeverity=errHdlr.getSeverityLevel(domainName);
			if(errorSeverity!=null){
				statusProps.setProperty("CREATION_STATUS",errorSeverity);
			}
			statusProps.put("CREATION_MESSAGE",errorList);
			statusProps.setProperty("CREATION_IMAGE","/images/error_icon.gif");
			statusProps.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");
			return statusProps;
		}
		if(!errHdlr.getErrorMessage(containerName).isEmpty()){
			errorList=errHdlr.getErrorList(containerName);
			errorSeverity=errHdlr.getSeverityLevel(containerName);
			if(errorSeverity!=null){
				statusProps.setProperty("CREATION_STATUS",errorSeverity);
			}
			statusProps.put("CREATION_MESSAGE",errorList);
			statusProps.setProperty("CREATION_IMAGE","/images/error_icon.gif");
			statusProps.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");
			return statusProps;
		}
		
		if(!errHdlr.getErrorMessage(userName).isEmpty()){
			errorList=errHdlr.getErrorList(userName);
			errorSeverity=errHdlr.getSeverityLevel(userName);
			if(errorSeverity!=null && errorSeverity.equals("SEVERE")){
				statusProps.setProperty("CREATION_STATUS",errorSeverity);
				statusProps.put("CREATION_MESSAGE",errorList);
				statusProps.setProperty("CREATION_IMAGE","/images/error_icon.gif");
				statusProps.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");
				return statusProps;
			}
			if(!errorList.isEmpty()){
				for(Hashtable hashtable : errorList){
					messageList.add(hashtable);
				}
			}
		}
		if(!userName.equals(samAccountName)){
			if(!errHdlr.getErrorMessage(samAccountName).isEmpty()){
				errorList=errHdlr.getErrorList(samAccountName);
				errorSeverity=errHdlr.getSeverityLevel(samAccountName);
				if(errorSeverity!=null && errorSeverity.equals("SEVERE")){
					statusProps.setProperty("CREATION_STATUS",errorSeverity);
					statusProps.put("CREATION_MESSAGE",errorList);
					statusProps.setProperty("CREATION_IMAGE","/images/error_icon.gif");
					statusProps.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");
					return statusProps;
				}
				if(!errorList.isEmpty()){
					for(Hashtable hashtable : errorList){
						messageList.add(hashtable);
					}
				}
			}
		}
		
		if(messageList.size()>0){
			statusProps.setProperty("CREATION_STATUS","WARNING");
			statusProps.setProperty("STATUS_MESSAGE",statusMessage);
			statusProps.put("CREATION_MESSAGE",messageList);
			statusProps.setProperty("CREATION_IMAGE","/images/alert.gif");
			statusProps.setProperty("CREATION_MESSAGE_STYLE","greentxtbold");
		}else{
			statusProps.setProperty("CREATION_STATUS","SUCCESS");
			statusProps.setProperty("STATUS_MESSAGE",statusMessage);
			statusProps.setProperty("CREATION_MESSAGE_STYLE","greentxtbold");
		}
		return statusProps;
	}
	
	/**
	 * Method to get user friendly error message.
	 * 
	 * @param statusMessage
	 * 		to set the status of the operation
	 * 
	 * @return String
	 */

	public static String getCustomizedError(String statusMessage){
		String errorMessage=null;
		switch(statusMessage.toLowerCase()){
		case "adssp.error.native.useradmin.set_attribute":
			errorMessage="adssp.error.native.self_update.constraint_violation";
			break;
		case "adssp.error.native.no_reset_priviledge":
		case "adssp.error.native.domain_settgs_credential_incorrect":
			errorMessage="adssp.custom.error.text.reset_pwd_failed";
			break;
		case "adssp.error.native.reset.password_policy":
			errorMessage="adssp.custom.error.text.reset_password_policy";
			break;
		case "adssp.error.native.minimum_password_age_set":
			errorMessage="adssp.custom.error.text.reset_min_pwd_age_set";
			break;
		case "adssp.error.native.nosuch_object_on_the_server":
			errorMessage="adssp.custom.error.text.nosuch_object_on_the_server";
			break;
		case "specified_network_password_not_correct":
			errorMessage="adssp.custom.error.text.specified_network_password_not_correct";
			break;
		case "user_cannot_change_password_flag_on_ad":
			errorMessage="adssp.custom.error.text.user_cannot_change_pwd";
			break;
		case "adssp.error.native.change_password_policy":
			errorMessage="adssp.custom.error.text.change_password_policy"; 
			break;
		case "adssp.error.native.change_pwd_min_pwd_age_set":
			errorMessage="adssp.custom.error.text.change_min_pwd_age_set";
			break;
		case "adssp.native.err.old_pwd_wrong_or_domainsettings_wrong":
			errorMessage="adssp.custom.error.text.domain_admin_credentials_incorrect";
			break;
		case "adssp.error.native.domainutil.servers_not_operational":
			errorMessage="adssp.custom.error.text.servers_not_operational";
			break;
		case "adssp.error.native.referenced_acc_locked_out":
			errorMessage="adssp.login.common.error.referenced_acc_has_locked";
			break;
		case "adssp.error.native.no_unlock_priviledge":
			errorMessage="adssp.custom.error.text.no_unlock_priviledge";
			break;
		default:
			errorMessage=statusMessage;
		}
		return errorMessage;
	}
	
	/**
	 * Method to get user disclaimer details.
	 * 
	 * @param responseObject
	 * 		to load user disclaimer details
	 * 
	 * @throws Exception 
	 */
	
	public static void getUserDisclaimerDetails(JSONObject responseObject) throws Exception{
		
		JSONObject disclaimerSettings=ADSSPPersUtil.getUserDisclaimerSettings();
		responseObject.put("LOAD", "user-disclaimer");
		responseObject.put("USER_DISCLAIMER_TITLE", disclaimerSettings.optString("USER_DISCLAIMER_TITLE"));
		responseObject.put("USER_DISCLAIMER_CONTENT", disclaimerSettings.optString("USER_DISCLAIMER_CONTENT"));
		responseObject.put("USER_DISCLAIMER_CHKBOX_CONTENT", disclaimerSettings.optString("USER_DISCLAIMER_CHKBOX_CONTENT"));
		responseObject.put("USER_DISCLAIMER_AGREE_CHKBOX", disclaimerSettings.optBoolean("USER_DISCLAIMER_AGREE_CHKBOX"));
		responseObject.put("IS_SSO_ENABLED",SSOutHandler.isSSOutEnabled());
		
	}
	
	/**
	 * Method to add auth failed log.
	 * 
	 * @param requestObject
	 * 		contains {@link HttpSession} as key 'SESSION', SSP access mode and operation type
	 * @param operation
	 * 		method type
	 * @param loginName
	 * 		account login name
	 * @param domainName
	 * 		name of the domain to which the user belongs
	 * @param auditType
	 * 		to add auth failed audit
	 * @param auditMessage
	 * 		audit message
	 * @param status
	 * 		status of the operation
	 * 
	 */
	
	public static void addTFAFailureLog(JSONObject requestObject,String operation,String loginName,String domainName,String auditType, String auditMessage,int status)
	{
		try
		{
			HttpSession session=(HttpSession)requestObject.opt("SESSION");
			if(operation.equalsIgnoreCase("TWOFACTOR"))
			{
				if(MFAUtil.hasSystemMFASession(session))
				{
					auditType = MFAUtil.getSystemMFAAuditType(session);
				}
				else if("adsspnpsextension".equals(requestObject.optString("USER_AGENT")))
				{
					auditType = "adssp.reports.audit_report.user_attempts.type_vpn_login_text";
				}
				AuditAPI.getInstance().addUserAttemptsAuditLog(requestObject.optString("IP_ADDRESS", null),getSSPAccessMode(requestObject), loginName, domainName, auditType, auditMessage, status,(Long)session.getAttribute("POLICY_ID"));
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception in addTFAFailureLog method :: " + e.getMessage(),e);
		}
	}
	
	/**
	 * Method to check, unsupported auth methods exist or not (ex:SMS auth for MobileEnrolledUsers).
	 *
	 * @param enrollmentToken
	 * 	contains enrolled and mandatory auth type details
	 * 
	 * @param noOfFactors
	 * 	get the no of factors
	 * 
	 */
	
	public static void checkMobileSiteUnsupportedAuths(EnrollmentToken enrollmentToken,int noOfFactors) throws Exception 
	{
		Set<Long> enrolledAuths = enrollmentToken.getEnrolledAuths();
		List<Long> mandatoryAuths = enrollmentToken.getMandatoryAuths();
		List<Long> unsupportedAuths = new ArrayList<Long>(Arrays.asList(MFAConfigurationHandler.UNSUPPORTED_MOBILE_METHODS));
		enrolledAuths.removeAll(unsupportedAuths); 
		//remove Unsupported auths from enrolled auths , if it has means error has to throw.
		
		if ( enrolledAuths.isEmpty() || enrolledAuths.size() < noOfFactors)
		{
			throw new ADSSPException( "adssp.login.common.error.partially_enrolled_unsupported_authenticator");
		}
		else
		{
			for ( Long mandatoryAuth : unsupportedAuths)
			{
				if(mandatoryAuths.contains(mandatoryAuth)) //Fully Flow Not supported
				{
					throw new ADSSPException( "adssp.login.common.error.partially_enrolled_unsupported_authenticator");
				}
			}
			
			for ( Long optionAuth : mandatoryAuths)
			{
				if(!enrolledAuths.contains(optionAuth)) //Partial flow Not supported
				{
					throw new ADSSPException( "adssp.login.common.error.partially_enrolled_unsupported_authenticator");
				}
			}
		}
	}
	
	/**
	 * Method to check, unsupported auth methods exist or not (ex:SMS auth for MobileEnrolledUsers).
	 *
	 * @param enrollmentToken
	 * 	contains enrolled and mandatory auth type details
	 * 
	 * @param requestObject
	 * 	to get response object values 
	 * 
	 * @param mfaClientProps
	 * 	to update MFA client object
	 * 
	 * @param noOfFactors
	 * 	get the no of factors
	 * 
	 */
	
	public static void checkMobileAppUnsupportedAuths(EnrollmentToken enrollmentToken , JSONObject requestObject , JSONObject mfaClientProps , int noOfFactors) throws Exception 
	{
		Set<Long> enrolledAuths = enrollmentToken.getEnrolledAuths();
		List<Long> unsupportedAuths = new ArrayList<Long>(MFAConfigurationHandler.getUnSupportedMobileAppMethods(requestObject, enrollmentToken));
		
		List<Long> mandatoryAuths = enrollmentToken.getMandatoryAuths();
		List<Long> optionalAuths  = enrollmentToken.getOptionalEnrolledAuths();
		
		enrolledAuths.removeAll(unsupportedAuths); 
		//remove Unsupported auths from enrolled auths
		
		if ( enrolledAuths.isEmpty() || enrolledAuths.size() < noOfFactors)
		{
			throw new ADSSPException( "adssp.login.common.error.partially_enrolled_unsupported_authenticator");
		}
		else
		{
			for ( Long mandatoryAuth : unsupportedAuths)
			{
				if(mandatoryAuths.contains(mandatoryAuth)) //Fully Flow Not supported
				{
					requestObject.put("eSTATUS", "adssp.login.common.error.partially_enrolled_unsupported_authenticator");
					requestObject.put("LOAD","N/A");
					throw new ADSSPException( "adssp.login.common.error.partially_enrolled_unsupported_authenticator");
				}
			}
			
			for ( Long optionAuth : mandatoryAuths)
			{
				if(!enrolledAuths.contains(optionAuth)) //Partial flow Not supported
				{
					requestObject.put("eSTATUS", "adssp.login.common.error.partially_enrolled_unsupported_authenticator");
					requestObject.put("LOAD","N/A");
					throw new ADSSPException( "adssp.login.common.error.partially_enrolled_unsupported_authenticator");
				}
			}
			
			mandatoryAuths.removeAll(unsupportedAuths);
			optionalAuths.removeAll(unsupportedAuths);
			
			//drop unsupported auths from the lists passed to the client
			
			
			mfaClientProps.put("MANDATORY_AUTHS", mandatoryAuths);
			mfaClientProps.put("OPTIONAL_AUTHS" , optionalAuths);
		}
	}
	
	/**
	 * Method to add password sync audit.
	 *
	 * @param loginId
	 * 	unique identifier of the user role
	 * 
	 * @param userId
	 * 	unique identifier of the user
	 * 
	 * @param action
	 * 	to get audit action
	 * 
	 * @param nonADStatus
	 * 	to get operation status
	 * 
	 * @param requestObject
	 * 	contains request values
	 * 
	 */
	
	public static void addPwdSyncAudit(Long loginId, Long userId , String action, JSONObject nonADStatus, JSONObject requestObject ) throws Exception 
	{
		String host	= 	requestObject.optString("HOST");
		String ip	= 	requestObject.optString("IP_ADDRESS");
		String accessMode= 	requestObject.optString("ACCESS_MODE");
		
		addPwdSyncAudit(loginId,userId,action,host,ip,accessMode,nonADStatus);
	}
	
	/**
	 * Method to add password sync audit.
	 * 
	 * @param loginId
	 * 	unique identifier of the user role
	 * 
	 * @param userId
	 * 	unique identifier of the user
	 * 
	 * @param action
	 * 	to get audit action
	 * 
	 * @param host
	 * 	to get host details
	 * 
	 * @param ip
	 * 	to get IP address of the machine
	 * 
	 * @param accessMode
	 * 	to get access mode
	 * 
	 * @param nonADStatus
	 * 	to get operation status
	 * 
	 */
	
	public static void addPwdSyncAudit(Long loginId, Long userId , String action,String host,String ip,String accessMode, JSONObject nonADStatus  ) throws Exception 
	{
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		
		if(nonADStatus!=null && nonADStatus.length()>0)
		{
			for(Iterator it=nonADStatus.keys();it.hasNext();)
			{
				String cId=it.next().toString();
				JSONObject pwdSyncStatus=nonADStatus.getJSONObject(cId);
				Integer syncStatus=0;
				String msg;
				if(pwdSyncStatus.has("sSTATUS"))
				{
					syncStatus=1;
					msg=(String) pwdSyncStatus.get("sSTATUS");
				}
				else if(pwdSyncStatus.has("eSTATUS"))
				{
					msg=(String) pwdSyncStatus.get("eSTATUS");
				}
				else
				{
					continue;
				}
				
				String hostName=(String) pwdSyncStatus.get("HOST_NAME");
				
				AuditAPI.getInstance().addAuditLog(loginId,userId,action,System.currentTimeMillis(),host, ip,new Hashtable(),
				syncStatus,hostName+" - "+rb.getString(msg),accessMode);// NO I18N
			}
		}
	}
	
	/**
	 * Method to append non-AD success host names.
	 * 
	 * @param nonADStatus
	 * 	to get operation status
	 * 
	 * @param successHosts
	 * 	to update success host names
	 * 
	 */
	
	public static void appendNonADSuccessHosts(JSONObject nonADStatus,StringBuffer successHosts)
	{
		try {
			if(nonADStatus!=null && nonADStatus.length()>0)
			{
				for(Iterator it=nonADStatus.keys();it.hasNext();)
				{
					String cId=it.next().toString();
					JSONObject pwdSyncStatus=nonADStatus.getJSONObject(cId);
					
					if(pwdSyncStatus.has("sSTATUS"))
					{
						String hostName=pwdSyncStatus.optString("HOST_NAME",cId);
						
						if(successHosts.length() > 0)
						{
							successHosts.append(",");
						}
						successHosts.append(hostName);
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in appendNonADSuccessHosts method :: " + e.getMessage(),e);
		}
	}
	
	/**
	 * Method to append non-AD failure host names.
	 * 
	 * @param nonADStatus
	 * 	to get operation status
	 * 
	 * @param failureHosts
	 * 	to update failure host names
	 * 
	 */
	
	public static void appendNonADFailureHosts(JSONObject nonADStatus,StringBuffer failureHosts)
	{
		try {
			if(nonADStatus!=null && nonADStatus.length()>0)
			{
				for(Iterator it=nonADStatus.keys();it.hasNext();)
				{
					String cId=it.next().toString();
					JSONObject pwdSyncStatus=nonADStatus.getJSONObject(cId);
					
					if(pwdSyncStatus.has("eSTATUS")){
						if(failureHosts.length() > 0)
						{
							failureHosts.append(",");
						}
						failureHosts.append(pwdSyncStatus.optString("HOST_NAME",cId));
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in appendNonADFailureHosts method :: " + e.getMessage(),e);
		}
	}
}
