/*
 * Serves the OWA/IIS multi-factor module: it keeps the shared secret (stored under the app name
 * OWA_SKEY) that both sides use, packages a configured IIS module for download, and signs MFA
 * results returned to it. downloadOWAIISModule must run first, since it is the only caller that
 * creates the secret; every other method reads it with generateIfNotExists false and fails or
 * returns empty without it. createMFATrust stores a trusted-device row and returns cookie data
 * that signResponse can embed, and isValidMFATrustPresent later recomputes the same cookie hash to
 * accept it. isAPIAuthorized checks the HMAC-signed headers on incoming module requests.
 */
package com.calvodex.adssp.server.configuration.mfa.endpoint;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.calvodex.ads.fw.common.api.RestAPI;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.admin.AgentSchedulerHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.license.LicenseComponentUtil;
import com.calvodex.adssp.server.mfa.audit.MFAAudit;
import com.calvodex.adssp.server.security.SecurityHandler;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.ZipUtility;
import com.calvodex.adssp.server.util.file.FileUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class OWAMFAHandler {

	private static Logger logger = Logger.getLogger(OWAMFAHandler.class.getName());
	/**
	 * Database table holding the OWA MFA verification settings.
	 */
	public static final String OWA_MFA_TABLE= "SSPOWAMFAVerificationsSettings"; //No I18N
	/**
	 * Leading token of every signed response built by signResponse, so the module can recognise
	 * the format.
	 */
	private static final String SIGN_PREFIX = "ADSSPAUTH";//No I18N
	public static final String TFATRUST_TABLE= "SSPTFATrust"; //No I18N
	public static final String OWA_MFA_TRUST_VALIDITY= "OWA_MFA_TRUST_VALIDITY"; //No I18N
	/**
	 * Resolves to user.dir/../resources/Dependencies/IISMFAModule, where the template files
	 * bundled into the downloaded zip are read from.
	 */
	public static final String IISMFAMODULE_LOCATION= System.getProperty("user.dir")+File.separator+".."+File.separator+"resources"+File.separator+"Dependencies"+File.separator+"IISMFAModule"; //No I18N
	/**
	 * Authenticator ids that OWA cannot use; isOWASupportedAuth rejects these, and
	 * getOWAMfaConfiguration filters them out.
	 */
	private static final Long[] UNSUPPORED_AUTHIDS = {MFAConfigurationHandler.SAML_IDP_VERIFICATION_ID};
	
	/**
	 * Returns the SECRET_KEY stored for the given app name, or null for an empty key, a missing
	 * row without generation, or any exception, which is logged rather than thrown.
	 */
	public static String getSecretKey(String key,boolean generateIfNotExists){
		try{
			if(StringUtil.isEmpty(key)){
				return null;
			}
			String tableName="SSPProtectedAppAPIs";
			Criteria criteria= new Criteria(Column.getColumn(tableName, "APP_NAME"), key, 0); //No I18N
			DataObject dataObject = DBUtil.getDataObject(tableName, criteria);
			// Only when no row exists and the caller allows it is a 40-character alphanumeric key
			// created and stored.
			if(dataObject.isEmpty() && generateIfNotExists){
				logger.log(Level.SEVERE,"OWAMFAHandler :: getSecretKey : Generating new API secret key for "+key); //No I18N
				String secretKey=StrUtil.generateUniqueCode(40, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789", com.calvodex.ads.fw.common.util.StringUtil.SecureRandomDRBGType.CTR_DRBG); //No I18N

				Row row= new Row(tableName);
				row.set("APP_NAME", key); //No I18N
				row.set("SECRET_KEY", secretKey); //No I18N

				dataObject.addRow(row);
				DBUtil.getPersistenceLite().add(dataObject);
				// The table is read again after the insert, so the returned value comes from the
				// stored row and not from the local variable.
				dataObject = DBUtil.getDataObject(tableName, criteria);
			}
			if(dataObject.isEmpty()){
				return null;
			}
			Row row = dataObject.getFirstRow(tableName);
			return (String) row.get("SECRET_KEY"); //No I18N
		}
		catch(Exception e){
			logger.log(Level.SEVERE, "OWAMFAHandler :: getSecretKey : Exception - ",e); //No I18N
		}
		return null;
	}

	/**
	 * Builds a zip in memory holding the native DLL, the loader page, the error image and a setup
	 * script with this server's settings filled in, then sends it as an attachment; failures are
	 * logged and not rethrown, so the response may be left empty.
	 */
	public static void downloadOWAIISModule(HttpServletResponse response) throws Exception {
		BufferedReader reader=null;
		FileWriter writer=null;
		ByteArrayOutputStream baos=null;
		ZipOutputStream zipos=null;
		try {
			JSONObject accessURLProps =AccessURLHandler.getAccessURLProperties();
			// Passing true creates the OWA secret on first download, so the key written into the
			// script matches the one later used to verify and sign.
			String secretKey=OWAMFAHandler.getSecretKey("OWA_SKEY", true); //NO I18N
			Boolean bypassConnErr = (Boolean) AgentSchedulerHandler.getCustomPropValue("OWA_MFA_BYPASS_CONNECTIONERROR"); //No I18N
			// A missing custom property counts as false, so the script never receives a null here.
			bypassConnErr = bypassConnErr != null ? bypassConnErr : false;
			
			Map<String, String> owaExtProps= new HashMap<String, String>();

			// Each key is a placeholder in the script template; server name and port map to null
			// when absent and are written as empty strings during substitution.
			owaExtProps.put("%ServerName%",accessURLProps.optString("SERVER_NAME", null));//No I18N
			owaExtProps.put("%ServerPortNo%",accessURLProps.optString("PORT_NO", null)); //No I18N
			owaExtProps.put("%ServerContextPath%",accessURLProps.optString("CONTEXT","")); //No I18N 
			owaExtProps.put("%SecretKey%",secretKey); //No I18N
			owaExtProps.put("%BypassMFAOnConnectionError%",bypassConnErr.toString()); //No I18N
			
			File tempDir = new File(FileUtil.WEBAPP_HOME+File.separator+"temp"); //No I18N
			if(!tempDir.exists()){
				tempDir.mkdirs();
			}
			File tempOwaDir = new File(tempDir.getAbsolutePath()+File.separator+"OwaExtension"); //No I18N
			// Any earlier working folder is cleared before being recreated, so each download
			// starts from a fresh copy of the template.
			if(tempOwaDir.exists()) {
				tempOwaDir.delete();
			}
			tempOwaDir.mkdirs();
			
			File owaExtLibrary = new File(System.getProperty("user.dir")+File.separator+".."+File.separator+"lib"+File.separator+"native"+File.separator+"ADSSPOWAModule.dll"); //No I18N
			File owaVirFile = new File(IISMFAMODULE_LOCATION+File.separator+"ADSSPWebLoader.aspx"); //No I18N
			File owaExtSetupScript= new File(IISMFAMODULE_LOCATION+File.separator+"setupIISMFAModule.ps1"); //No I18N
			File owaExtTempSetupScript = new File(tempOwaDir.getAbsolutePath()+File.separator+"setupIISMFAModule.ps1"); //No I18N
			File owaErrorImage = new File(IISMFAMODULE_LOCATION+File.separator+"error.png"); //No I18N
			

			// The template is copied first, and only the copy is edited, leaving the bundled
			// original unchanged for later downloads.
			FileUtils.copyFile(owaExtSetupScript, owaExtTempSetupScript);
			//Replacing props
			reader= new BufferedReader(new FileReader(owaExtTempSetupScript));
			String line= reader.readLine();
			StringBuilder scriptConterBuilder= new StringBuilder("");
			while(line!=null){
				scriptConterBuilder.append(line);
				scriptConterBuilder.append(System.lineSeparator());
				line= reader.readLine();
			}
			reader.close();
			String scriptContent= scriptConterBuilder.toString();
			for(Map.Entry<String, String> prop:owaExtProps.entrySet()){
				String key= prop.getKey();
				String value= prop.getValue();
				// Every occurrence of each placeholder is replaced across the whole script text; a
				// null value becomes an empty string.
				scriptContent=scriptContent.replaceAll(key, value==null?"":value); //No I18N
			}
			
			writer= new FileWriter(owaExtTempSetupScript);
			writer.write(scriptContent);
			writer.flush();
			writer.close();
			//Replaced props

			baos = new ByteArrayOutputStream();
			zipos = new ZipOutputStream(baos);
			ZipUtility.compressFiles("AdsspOWAIISModule", zipos,new File[]{owaExtLibrary,owaVirFile,owaExtTempSetupScript,owaErrorImage}); //No I18N
			// The zip stream must be closed before toByteArray so the zip's closing data is
			// written into the buffer.
			zipos.close();

			byte[] zipBytes = baos.toByteArray();
			response.setHeader("Content-Disposition", "attachment; filename=\""+"AdsspOWAIISModule.zip"+"\"");
			response.setContentType("application/zip");
			// The exact byte count is known because the whole archive is held in memory.
			response.setContentLength(zipBytes.length);
			response.getOutputStream().write(zipBytes);
			response.flushBuffer();

		}catch(Exception e){
			logger.log(Level.SEVERE, "OWAMFAHandler :: downloadOWAIISModule : Exception - ",e); //No I18N
		}
		finally
		{
			CommonUtil.closeResources(reader,writer,zipos,baos);
		}
	}

	
	/**
	 * Returns ADSSPAUTH|<base64 payload>|<HMAC-SHA256 of the first two parts keyed by the OWA
	 * secret>, or an empty string on any exception.
	 */
	public static String  signResponse(String sysMfaKey, String sysMfaResult, JSONObject cookieData)
	{
		try {
			long time=System.currentTimeMillis();
			long seconds=time/1000;
			String skey=OWAMFAHandler.getSecretKey("OWA_SKEY",false); //No I18N	
			String cookieValue = "";
			if(cookieData != null) {
				// Cookie data is flattened as value:age:secure:path; with no cookie the last
				// payload field is empty.
				cookieValue = cookieData.get("COOKIE_VALUE") + ":" + cookieData.get("AGE") + ":" + cookieData.get("SECURE") + ":" + cookieData.get("PATH"); //No I18N
			}
			// The payload is result|key|epoch seconds|cookie; for example result R, key K at 1000
			// seconds, no cookie gives R|K|1000| before Base64 encoding.
			String response=sysMfaResult+"|"+sysMfaKey+"|"+seconds+"|"+cookieValue; //No I18N
			String encodedString=Base64.getEncoder().encodeToString(response.getBytes());
			String responseData=SIGN_PREFIX+"|"+encodedString; //No I18N
			// The signature covers the prefix as well as the encoded payload, so neither can be
			// changed without breaking it.
			String sig_response=SecurityHandler.getHMACHash(skey, responseData, "HmacSHA256"); //No I18N
			return responseData+"|"+sig_response; //No I18N

		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";  //No I18N

	}

	
	
	/**
	 * Replaces any existing OWA trust for this user, domain, browser and client IP with a new row,
	 * and returns cookie data (value, path, secure flag, age in seconds) for the caller to set;
	 * returns null on any exception.
	 */
	public static JSONObject createMFATrust(String loginName,String domainName,Long policyId,HttpServletRequest request) {
		try
		{
			JSONObject requestObject = new JSONObject();
			MFAUtil.parseRequest(request,requestObject);
			String userAgent =request.getHeader("User-Agent");
			Long time=System.currentTimeMillis();
			String ip=request.getRemoteAddr();
			JSONObject reqHostDetails = CommonUtil.getHostDetails(requestObject.getString("IP_ADDRESS")); //No I18N
			int accessModuleId=MFAAudit.getMFAAccessModuleId("LOGIN",MFAAudit.getMFAAccessEndPointID(requestObject));
			
			Criteria crit = new Criteria(Column.getColumn(TFATRUST_TABLE,"LOGIN_NAME"), loginName, 0);
			crit = crit.and(new Criteria(Column.getColumn(TFATRUST_TABLE,"DOMAIN_NAME"), domainName, 0));
			crit = crit.and(new Criteria(Column.getColumn(TFATRUST_TABLE,"USER_AGENT"), userAgent,0));
			crit = crit.and(new Criteria(Column.getColumn(TFATRUST_TABLE,"MODE_ID"), MFAUtil.TRUST_MODE_OWA_LOGIN,0));
			crit = crit.and(new Criteria(Column.getColumn(TFATRUST_TABLE,"IP"), ip,0));
			// Deleting the earlier match first keeps at most one trust row per user, domain, user
			// agent and IP before the new row is inserted.
			CommonUtil.getPersistence().delete(crit);

			long expiryTimePeriod = MFAUtil.getMFACookieValidity(policyId,MFAUtil.TRUST_MODE_OWA_LOGIN);
			Long userLoginId = ADMPUserHandler.getLoginId(loginName,domainName);
			DataObject obj = CommonUtil.getPersistence().constructDataObject();

			logger.log(Level.INFO,"Entered in OWAMFAHandler createMFATrust  Method ::  Policy Id ::"+policyId+"  Login Id ::"+userLoginId+"  MFA Type :: "+"OWAMFA         Host::"+request.getRemoteHost()+"   User Agent ::"+userAgent); //No I18N


			Row r = new Row(TFATRUST_TABLE);
			r.set("MODE_ID",MFAUtil.TRUST_MODE_OWA_LOGIN);//No I18N
			r.set("LOGIN_NAME",loginName);//No I18N
			r.set("DOMAIN_NAME",domainName);//No I18N
			r.set("USER_AGENT",userAgent); //No I18N
			r.set("IP", ip); //No I18N
			r.set("HOST", reqHostDetails.optString("host","-"));//No I18N
			r.set("TIME",time);//No I18N
			// Expiry is now plus the policy's cookie validity in milliseconds.
			r.set("EXPIRY_TIME",(System.currentTimeMillis()+expiryTimePeriod));//No I18N
			r.set("MODULE_ID",accessModuleId);
			r.set("ACCESS_MODE_ID",MFAAudit.getMFAAccessModeId(requestObject));
			obj.addRow(r);
			CommonUtil.getPersistence().update(obj);

			JSONObject cookieParams= new JSONObject();
			cookieParams.put("MODE_ID",MFAUtil.TRUST_MODE_OWA_LOGIN);//No I18N
			cookieParams.put("LOGIN_NAME",loginName);//No I18N
			cookieParams.put("DOMAIN_NAME",domainName);//No I18N
			cookieParams.put("USER_AGENT",userAgent); //No I18N
			JSONObject cookieData= new JSONObject();
			// The stored TIME is the same value fed into the cookie hash, which is what lets
			// isValidMFATrustPresent rebuild and compare it later.
			cookieData.put("COOKIE_VALUE",getTrustCookieValue(cookieParams.toString(),String.valueOf(time))); //No I18N
			cookieData.put("PATH","/"); //No I18N
			cookieData.put("SECURE",true); //No I18N
			// Validity is in milliseconds but the cookie age is in seconds; for example 86400000
			// ms gives an AGE of 86400.
			cookieData.put("AGE",(expiryTimePeriod/1000)); //No I18N

			return cookieData;
		}
		catch(Exception ex) 
		{
			ex.printStackTrace();
		}		
		return null;
	}


	/**
	 * Returns true only when a stored OWA trust row exists for this user, domain and user agent
	 * and its recomputed cookie hash equals the supplied cookie; an empty or null cookie, no row,
	 * or any exception gives false.
	 */
	public static Boolean isValidMFATrustPresent(HttpServletRequest request,String loginName,String domainName,String tfaCookie) {
		try
		{
			if(tfaCookie==null||tfaCookie.equals("")){
				return false;
			}
			String userAgent =request.getHeader("user-agent");
			Criteria crit = new Criteria(Column.getColumn(TFATRUST_TABLE,"LOGIN_NAME"), loginName, 0);
			crit = crit.and(new Criteria(Column.getColumn(TFATRUST_TABLE,"DOMAIN_NAME"), domainName, 0));
			// Unlike createMFATrust, the lookup does not match on IP, so the trust is found from
			// any address with the same browser.
			crit = crit.and(new Criteria(Column.getColumn(TFATRUST_TABLE,"USER_AGENT"), userAgent,0));
			crit = crit.and(new Criteria(Column.getColumn(TFATRUST_TABLE,"MODE_ID"), MFAUtil.TRUST_MODE_OWA_LOGIN,0));
			
			DataObject trustDO = CommonUtil.getPersistence().get(TFATRUST_TABLE,crit);
			if(!trustDO.isEmpty()){
				// Only one row is checked; its TIME value is needed to recompute the hash.
				Row r=trustDO.getRow(TFATRUST_TABLE);
				String time=String.valueOf(r.get("TIME"));
				JSONObject cookieParams= new JSONObject();
				cookieParams.put("MODE_ID",r.get("MODE_ID"));//No I18N
				cookieParams.put("LOGIN_NAME",r.get("LOGIN_NAME"));//No I18N
				cookieParams.put("DOMAIN_NAME",domainName);//No I18N
				cookieParams.put("USER_AGENT",userAgent); //No I18N
				// The params object is built with the same four keys as in createMFATrust, so for
				// matching values its string form and hash come out the same.
				if(tfaCookie.equals(getTrustCookieValue(cookieParams.toString(),time))){  //No I18N
					return true;
				}
			}
		}
		catch(Exception ex) 
		{
			ex.printStackTrace();
		}		
		return false;
	}
	
	/**
	 * Hashes the JSON params with AuthUtil.getEncryptedPassword using MD5 and the time
	 * concatenated with the OWA secret as the second argument; throws when the secret is absent so
	 * no cookie is produced without it.
	 */
	private static String getTrustCookieValue(String cookieParams, String time) throws Exception {
		String skey = OWAMFAHandler.getSecretKey("OWA_SKEY", false); //No I18N
		if(StringUtil.isEmpty(skey)) {
			throw new Exception("INVALID_AUTH_REQUEST_DATA"); //No I18N
		}
		return AuthUtil.getEncryptedPassword(cookieParams, time + skey, "MD5"); //No I18N
	}
	
	/**
	 * Fetches the OWA login authenticators for a policy; only when all are requested are
	 * unsupported ones removed. On an exception whatever was fetched so far, possibly an empty
	 * array, is returned unfiltered.
	 */
	public static JSONArray getOWAMfaConfiguration(Long policyId, JSONObject requestObject,boolean checkNonSup , boolean getOnlyEnabled) {
		JSONArray owaMfaDetails= new JSONArray();
		try {
				owaMfaDetails = MFAConfigurationHandler.getIdentityDetails(policyId, requestObject, checkNonSup, "LOGIN", "OWA", getOnlyEnabled);
			if(getOnlyEnabled) {
				return owaMfaDetails;
			}
			JSONArray authArray= new JSONArray();
			for(int i=0;i<owaMfaDetails.length();i++)
			{
				JSONObject authDetail=owaMfaDetails.getJSONObject(i);
				if(isOWASupportedAuth(authDetail.getLong("AUTHENTICATOR_ID")))
				{
					authArray.put(authDetail);
				}
			}
			return authArray;
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, "OWAMFAHandler :: getOWAMfaConfiguration : Exception - ",e); //No I18N	
		}
		return owaMfaDetails;
	}
	
	/**
	 * A null id is treated as supported; only ids listed in UNSUPPORED_AUTHIDS return false.
	 */
	public static boolean isOWASupportedAuth(Long authId) throws Exception{
		if(authId!=null && Arrays.asList(OWAMFAHandler.UNSUPPORED_AUTHIDS).contains(authId)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Boolean.valueOf yields true only for the text true in any case; a missing parameter gives
	 * false.
	 */
	public static Boolean isDeprecatedAPIsRestricted(){
		return Boolean.valueOf(ADSSPPersUtil.getSyMParameter("RESTRICT_OWA_AGENT_DEPRECATED_VERSIONS"));
	}
	
	/**
	 * Splits a dotted version into at most four integers, for example 5.6.1.2.9 gives [5,6,1,2]
	 * and null gives an empty array; a non-numeric part throws NumberFormatException.
	 */
	public static int[] parseModuleVersion(String moduleVersion) {
		ArrayList<Integer> versionMap = new ArrayList<Integer>();
		if(moduleVersion != null) {
			String []versionSplit = moduleVersion.split("\\."); //No I18N
			for(int i=0; i < versionSplit.length && i < 4; i ++) {
				versionMap.add(Integer.parseInt(versionSplit[i]));
			}
		}
		return versionMap.stream().mapToInt(i -> i).toArray(); 
	}
	
	/**
	 * Compares versions part by part and the first differing part decides; for example [2,1,5]
	 * against [2,1,3] is true and [2,0,9] against [2,1,0] is false. Equal prefixes, including an
	 * empty input, return true.
	 */
	public static boolean isModuleVersionSupported(int [] inputVersionMap, int []supportedVersionArr) {
		for(int i = 0; i < inputVersionMap.length; i++) {
			if(inputVersionMap[i] != supportedVersionArr[i]) {
				return inputVersionMap[i] > supportedVersionArr[i];
			}
		}
		return true;
	}
	
	/**
	 * Verifies a module request signed with the OWA secret and requires the endpoint OWA MFA
	 * license; any failure, including the thrown ones below, is caught and logged and yields
	 * false.
	 */
	public static boolean isAPIAuthorized(HttpServletRequest request) throws Exception {
		try {
			String authScheme = "Basic "; //No I18N
			// The header takes precedence; the request parameter is a fallback for clients that
			// send the hash as authzHash.
			String authHash = request.getHeader("Authorization")!=null ? request.getHeader("Authorization") : request.getParameter("authzHash"); 
			
			if(StringUtil.isEmpty(authHash) || !authHash.startsWith(authScheme)) {
				throw new IllegalArgumentException("INVALID_AUTH_REQUEST_DATA");
			}
			authHash = authHash.substring(authScheme.length());
			StringBuilder apiRequestData = new StringBuilder();
			
			if(!(RestAPI.HTTPMethod.POST.toString()).equalsIgnoreCase(request.getMethod()) && !(RestAPI.HTTPMethod.GET.toString()).equalsIgnoreCase(request.getMethod())) {
				logger.log(Level.SEVERE,"OWAMFAHandler :: getAuthHashData : Invalid HTTP method"); //No I18N	
				throw new Exception("AUTH_FAILED");
			}
			
			// The timestamp is read the same way, header first, then the timestamp parameter, and
			// must match the RFC 2822 style pattern parsed below.
			String date = request.getHeader("X-Adssp-Date")!=null ? request.getHeader("X-Adssp-Date") : request.getParameter("timestamp");
			if(StringUtil.isEmpty(date)) {
				logger.log(Level.SEVERE,"OWAMFAHandler :: getAuthHashData : Invalid Date header"); //No I18N	
				throw new Exception("INVALID_AUTH_REQUEST_DATA");
			}
			
			SimpleDateFormat rfc2822DateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
			rfc2822DateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date dateObj = rfc2822DateFormat.parse(date);
			long timeDelay = Math.abs((new Date()).getTime() - dateObj.getTime());
			
			// Requests whose timestamp is 90 seconds or more away from server time, in either
			// direction, are refused to limit reuse of a captured signature.
			if(timeDelay >= (90*1000)) {
				logger.log(Level.SEVERE,"OWAMFAHandler :: getAuthHashData : Time varies more than 5 mins: Invalid request or the time is not in sync between the client and ADSelfService Plus server"); //No I18N	
				throw new Exception("AUTH_FAILED");
			}
			
			apiRequestData.append(date);
			apiRequestData.append(request.getMethod());
			// The signed string is date, then HTTP method, then whichever allowed path the URI
			// ends with, for example the timestamp followed by POST/owa/RestAPI/WindowsLogonTFA;
			// any other path fails here.
			String apiURI = Stream.of("/owa/RestAPI/WindowsLogonTFA", "/owa/jsp/showLogin.jsp")
					.filter(request.getRequestURI()::endsWith)
					.findFirst()
					.orElseThrow(() -> new Exception("URI_NOT_ALLOWED"));
			apiRequestData.append(apiURI);	
			String authHashData = apiRequestData.toString();
			
			String secretKey=OWAMFAHandler.getSecretKey("OWA_SKEY", false); //No I18N
			if(StringUtil.isEmpty(secretKey)) {
				logger.log(Level.SEVERE,"OWAMFAHandler :: isAPIAuthorized : Permission denied since invalid Secret key "); //No I18N	
				throw new Exception("INVALID_AUTH_REQUEST_DATA");
			}
			String hmacHash = SecurityHandler.getHMACHash(secretKey, authHashData, "HmacSHA256"); //No I18N
			
			// The client sends Base64 of the hash string's bytes, so the computed hash is encoded
			// the same way before the exact comparison.
			if(StringUtil.isEmpty(hmacHash) || !authHash.equals(org.apache.commons.codec.binary.Base64.encodeBase64String(hmacHash.getBytes()))){
				return false;
			}
			
			// The license is checked only after the signature is accepted, so unsigned requests
			// are refused before any license lookup.
			if(!LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_OWA_MFA)){
				logger.log(Level.SEVERE,"OWAMFAHandler :: isAPIAuthorized  : Professional License is required");  //No I18N
				throw new ADSSPException("LICENSE_INSUFFICIENT"); //NO I18N
			}
			return true;
		} catch (Exception e) {
			logger.log(Level.SEVERE,"OWAMFAHandler :: isAPIAuthorized : Exception - ",e); //No I18N	
		}
		return false;
	}
}
