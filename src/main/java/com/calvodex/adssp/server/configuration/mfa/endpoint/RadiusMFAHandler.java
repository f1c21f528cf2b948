/*
 * Supplies the RADIUS side of multi-factor login for a policy's VPN endpoint. It builds the MFA
 * module settings and the authenticator list, sorts authenticators into one-way or challenge
 * based, and keeps a per-app shared secret. Administrators can download a zip holding a native
 * library and a setup script whose placeholders are filled from access-URL settings, that secret
 * and custom properties. Response attributes that a policy returns to the RADIUS client are
 * checked against cached lookup tables of standard attribute numbers and data types, then stored
 * by replacing all of that policy's rows. Two readers return them, one in an upper-case shape and
 * one in a lower-case shape for the MFA flow. All members are static and share only constants and
 * a logger.
 */
package com.calvodex.adssp.server.configuration.mfa.endpoint;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.admin.AgentSchedulerHandler;
import com.calvodex.adssp.server.agent.AgentTaskExecutor;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.db.PersistenceFactory;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.mfa.MFAConstants;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.ZipUtility;
import com.calvodex.adssp.server.util.file.FileUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.validator.routines.InetAddressValidator;
import org.json.JSONArray;
import org.json.JSONObject;

public class RadiusMFAHandler
{
	/**
	 * Shared by the methods below; most of them log a failure and return a default value instead
	 * of throwing.
	 */
	private static Logger logger = Logger.getLogger(RadiusMFAHandler.class.getName());

	public static final String RADIUS_MFA_TABLE = "SSPRADIUSMFAVerificationsSettings";
	/**
	 * Prepended by getRadiusMFAAppName; the result is the APP_NAME key that getSecretKey looks up.
	 */
	private static final String RADIUS_MFA_APP_PREFIX = "RADIUS_MFA_";
	
	
	/**
	 * Names accepted by isChallengeBasedAuth(String); matching uses String.equals, so it is exact
	 * and case-sensitive.
	 */
	private static final String[] CHALLENGE_BASED_AUTHS = {										
		"Mobile Authenticator",
		"MSAuthenticator",
		"ZohoOneAuthenticator",
		"YUBIKEY_AUTHENTICATOR",
		"TOTP_AUTH",
		"CustomTOTPAuthenticator",
		"Mail Authentication",
		"VerifyCodeSMS"
	};
	
	
	/**
	 * Ids checked by isChallengeBasedAuth(Long). Together with ONEWAY_AUTHIDS they decide
	 * IS_NATIVE_MODE_SUPPORTED in getRadiusMfaConfiguration.
	 */
	private static final Long[] CHALLENGE_BASED_AUTHIDS = {
			MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID,
			MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID,
			MFAConfigurationHandler.ZOHO_ONE_AUTH_VERIFICATION_ID,
			MFAConfigurationHandler.YUBIKEY_AUTH_VERIFICATION_ID,
			MFAConfigurationHandler.TOTP_VERIFICATION_ID,
			MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID,
			MFAConfigurationHandler.MAIL_VERIFICATION_ID,
			MFAConfigurationHandler.SMS_VERIFICATION_ID
	};
	
	private static final String[] ONEWAY_AUTHS = {
		
		"PUSH_NOTIFICATION_AUTH",
		"FINGER_PRINT_AUTH",
		
	};
	
	/**
	 * Ids checked by isOneWayAuth.
	 */
	private static final Long[] ONEWAY_AUTHIDS = {
		
		MFAConfigurationHandler.PN_VERIFICATION_ID,
		MFAConfigurationHandler.FINGER_PRINT_VERIFICATION_ID,
		
	};
	
	//audit related fields
	public static final String VPN_MFA_AUDIT_TYPE		= "adssp.reports.audit_report.user_attempts.type_vpn_login_text";
	
	/**
	 * Resolved once, at class load, from the user.dir of the running process; downloadNPSExtension
	 * reads the setup script template from this directory.
	 */
	public static final String NPSEXTENSION_LOCATION = System.getProperty("user.dir")+File.separator+".."+File.separator+"resources"+File.separator+"Dependencies"+File.separator+"NPSExtension";
	
	private static final String RADIUS_DATA_TYPE_TABLE  = "SSPRADIUSAttributesDataTypes";
	
	private static final String RADIUS_STANDARD_ATTRIBUTES_TABLE = "SSPRADIUSStandardAttributes";
	
	public static final String RADIUS_MFA_RESPONSE_ATTRIBUTES_TABLE = "SSPRADIUSMFAResponseAttributes";
	
	 /**
	  * JSON key under which the attribute array is read by setRadiusMfaResponseAttributes and
	  * written by getRadiusResponseAttributes.
	  */
	 public static final String RADIUS_RESPONSE_ATTRIBUTES = "RADIUS_RESPONSE_ATTRIBUTES";
	
	/**
	 * Builds the object the MFA flow reads for a VPN login under policyId: MFA_PROPS holds factor
	 * counts, expiry and redirect targets, and MFA_CLIENT_PROPS holds notification and recipient
	 * options. In secure link mode requestObject must carry CONTEXT_PATH. Any failure is logged
	 * and the partly filled object is returned.
	 */
	public static JSONObject getRadiusMfaModeProps(Long policyId, JSONObject requestObject)
	{
		JSONObject mfaModuleProps = new JSONObject();
		
		try
		{
			mfaModuleProps.put("MFA_MODULE_NAME", "LOGIN");
			mfaModuleProps.put("MFA_ENDPOINT_NAME", "VPN");
			
			JSONObject mfaProps = new JSONObject();
			
			// Fetches all the needed policy values in one call; each later optX call supplies its
			// own default when a value is absent, for example one factor and challenge mode.
			JSONObject mfaPolicyProps = MFAUtil.getRequiredPCValues(policyId, new JSONArray().put("VPN_MFA_NO_OF_FACTORS").put("VPN_MFA_SESSION_TIMEOUT").put("VPN_MFA_BYPASS_NOTENROLLED").put("VPN_MFA_VERIFICATION_MODE").put("HIDE_CAPTCHA").put("SKIP_CHOOSE_RECIPIENT").put("VPN_MFA_SESSION_EXPIRY").put("VPN_MFA_SESSION_EXPIRY_TIME"), "SSPSecurity");
			/**
				* VPN_MFA_VERIFICATION_MODE	int	Default: 1		1 - Challenge Based Mode, 2 - Secure Link Mode 
				**/
			Boolean isSecureLinkMode= mfaPolicyProps.optInt("VPN_MFA_VERIFICATION_MODE", 1)==2 ;
			
			
			mfaProps.put("MFA_NO_OF_FACTORS", mfaPolicyProps.optInt("VPN_MFA_NO_OF_FACTORS", 1));
			// Both counts come from the same policy value, so a policy with VPN_MFA_NO_OF_FACTORS
			// of 2 gets 2 in each.
			mfaProps.put("TOTAL_NO_OF_FACTORS", mfaPolicyProps.optInt("VPN_MFA_NO_OF_FACTORS", 1));
			mfaProps.put("IS_FROM_TFA", true);
			mfaProps.put("HIDE_CAPTCHA", Long.MAX_VALUE);
			mfaProps.put("IS_GINA", false);
			mfaProps.put("OPERATION", "TWOFACTOR");
			// Secure link mode with VPN_MFA_SESSION_EXPIRY "1" and an expiry time "30" gives the
			// string "30". With any other expiry flag it gives "-1". Challenge mode instead puts
			// the int VPN_MFA_SESSION_TIMEOUT, or 2 when unset, so the stored type differs by
			// mode.
			mfaProps.put("SESSION_EXPIRY_TIME", isSecureLinkMode ? (mfaPolicyProps.optString("VPN_MFA_SESSION_EXPIRY").equals("1") ? mfaPolicyProps.optString("VPN_MFA_SESSION_EXPIRY_TIME") : "-1")  : mfaPolicyProps.optInt("VPN_MFA_SESSION_TIMEOUT",2));
			mfaProps.put("BYPASS_NOTENROLLED", mfaPolicyProps.optBoolean("VPN_MFA_BYPASS_NOTENROLLED"));
			
			mfaProps.put("IS_SECURE_LINK_MODE_ENABLED", isSecureLinkMode);
			// In secure link mode both the error and success targets point at RadiusMFAResponse.cc
			// under the caller's context path, so "/app" gives "/app/RadiusMFAResponse.cc".
			// Challenge mode uses the fixed names errorRedirect and successRedirect.
			mfaProps.put("ERROR_API", isSecureLinkMode ? requestObject.getString("CONTEXT_PATH")+"/RadiusMFAResponse.cc" : "errorRedirect");
			mfaProps.put("REDIRECT_TO", isSecureLinkMode ? requestObject.getString("CONTEXT_PATH")+"/RadiusMFAResponse.cc" :"successRedirect");
			// Replaces the value put above. Only secure link mode takes the policy's HIDE_CAPTCHA;
			// challenge mode keeps Long.MAX_VALUE.
			mfaProps.put("HIDE_CAPTCHA", isSecureLinkMode ? mfaPolicyProps.get("HIDE_CAPTCHA") : Long.MAX_VALUE);
			
			mfaModuleProps.put("MFA_PROPS", mfaProps);
			
			JSONObject mfaClientProps = new JSONObject();
			mfaClientProps.put("VC_MAIL_NOTIFICATION_ID", 30L);
			mfaClientProps.put("VC_SMS_NOTIFICATION_ID", 31L);
			mfaClientProps.put("OPERATION", "TWOFACTOR");
			// Challenge mode always skips choosing a recipient. Secure link mode follows the
			// policy and falls back to false when the value is unset.
			mfaClientProps.put("SKIP_CHOOSE_RECIPIENT", isSecureLinkMode ? mfaPolicyProps.optBoolean("SKIP_CHOOSE_RECIPIENT") : true);
			mfaClientProps.put("MFA_ACCESS_MODULE_NAME", "LOGIN");
			
			mfaModuleProps.put("MFA_CLIENT_PROPS", mfaClientProps);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "RadiusMFAHandler :: getRadiusMfaModeProps : Exception - ", e);
		}
		
		return mfaModuleProps;
	}
	
	/**
	 * Fetches the VPN login authenticators for the policy. When getOnlyEnabled is true the list
	 * comes back as fetched. Otherwise each entry gains two support flags. On an exception the
	 * list held so far is returned, which may be empty.
	 */
	public static JSONArray getRadiusMfaConfiguration(Long policyId, JSONObject requestObject, boolean checkNonSup,boolean getOnlyEnabled)
	{
		JSONArray radiusMfaDetails = new JSONArray();
		
		try
		{
			radiusMfaDetails = MFAConfigurationHandler.getIdentityDetails(policyId, requestObject, checkNonSup, "LOGIN", "VPN", getOnlyEnabled);
			if(getOnlyEnabled)
			{
				return radiusMfaDetails;
			}
			
			JSONArray authArray = new JSONArray();
			
			for(int i=0;i<radiusMfaDetails.length();i++)
			{
				JSONObject authDetail = radiusMfaDetails.getJSONObject(i);
				// An authenticator is native-mode capable when its id is in either the one-way or
				// the challenge-based id list. Secure link is flagged unsupported only for the
				// mail verification id.
				authDetail.put("IS_NATIVE_MODE_SUPPORTED", isRADIUSSupportedAuth(Long.valueOf(authDetail.getLong("AUTHENTICATOR_ID"))));
				authDetail.put("IS_SECURE_LINK_SUPPORTED", MFAConfigurationHandler.MAIL_VERIFICATION_ID.longValue() != authDetail.getLong("AUTHENTICATOR_ID"));
				authArray.put(authDetail);
			}
			// The entries in authArray are the same objects held in radiusMfaDetails, because put
			// changes each one in place.
			return authArray;
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "RadiusMFAHandler :: getRadiusMfaConfiguration : Exception - ", e);
		}
		
		return radiusMfaDetails;
	}
	
	/**
	 * Returns true if RADIUS MFA is enabled for atleast one ADSSP Policy. This is not specific to an App. 
	 * For now we are only checking 'VPN' configuration.
	 */
	public static boolean isRadiusMFAEnabledForAnyPolicy( Long excludePolicyId ) {
		// Matches enabled SSPMFASettings rows of the VPN login module. A non-null excludePolicyId
		// adds a further POLICY_ID condition joined with AND. Any matching row gives true. A
		// failed query prints the stack trace and gives false, and downloadNPSExtension then
		// writes that false into the script.
		try {
			
			Criteria criteria = new Criteria(Column.getColumn("SSPMFASettings", "IS_ENABLED"), Boolean.valueOf(true), 0);
			criteria = criteria.and( new Criteria(Column.getColumn("SSPMFASettings","MODULE_ID"),Integer.valueOf(MFAConstants.MFAAccessModule.VPN_LOGIN_MODULE_ID),0));
			
			
			if( excludePolicyId != null ) {
				criteria = criteria.and(new Criteria(Column.getColumn("SSPMFASettings", "POLICY_ID"), excludePolicyId, 1));
			}
			
			DataObject dataObject = DBUtil.getPersistenceLite().get("SSPMFASettings", criteria);
			
			return !dataObject.isEmpty();
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		
		return false;
	}

	/**
	 * True when the id appears in either list; a null id gives false, because both checks test for
	 * null first.
	 */
	public static boolean isRADIUSSupportedAuth(Long authId) throws Exception {
		
		return  isOneWayAuth(authId) || isChallengeBasedAuth(authId);
	}
	
	/**
	 * A null id, or any id outside ONEWAY_AUTHIDS, gives false. The list lookup uses Long.equals,
	 * so the value itself must match.
	 */
	public static boolean isOneWayAuth(Long authId) throws Exception {
		
		if( authId != null && Arrays.asList(ONEWAY_AUTHIDS).contains(authId)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Matches against the name list rather than the id list; a null name gives false.
	 */
	public static boolean isChallengeBasedAuth(String authName) throws Exception {
		
		if( authName != null && Arrays.asList(CHALLENGE_BASED_AUTHS).contains(authName)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Same test as the name overload, but against CHALLENGE_BASED_AUTHIDS.
	 */
	public static boolean isChallengeBasedAuth(Long authId) throws Exception {
		
		if( authId != null && Arrays.asList(CHALLENGE_BASED_AUTHIDS).contains(authId)) {
			return true;
		}
		return false;
	}
	/**
	 * MFA app name would be like: RADIUS_MFA_VPN
	 * Secret key is auto generated and stored in db if we are looking for it for first time and generateIfNotExists is set to true.
	 */
	public static String getSecretKey( String radiusApp, boolean generateIfNotExists )
	{
		try 
		{
			// Returns null for an empty app name before any database access.
			if( StringUtil.isEmpty( radiusApp ) ) {
				return null;
			}
			
			final String tableName = "SSPProtectedAppAPIs";
			
			Criteria criteria = new Criteria(Column.getColumn(tableName, "APP_NAME"), radiusApp, 0);
			
			DataObject dataObject = DBUtil.getDataObject(tableName, criteria);
			
			// A key is created only on the first lookup for this app, and only when the caller
			// asks for one; otherwise a missing row leads to null below.
			if( dataObject.isEmpty() && generateIfNotExists == true ) {
				//No key yet, generate new key and seed it to db.
				logger.log(Level.SEVERE, "RadiusMFAHandler :: getSecretKey : Generating new API secret key for " + radiusApp );
				// Draws the key from the upper- and lower-case letters and digits with a CTR_DRBG
				// secure random source.
				String secretKey = StrUtil.generateUniqueCode( 40, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789", com.calvodex.ads.fw.common.util.StringUtil.SecureRandomDRBGType.CTR_DRBG );
				
				Row row = new Row( tableName );
				row.set( "APP_NAME", radiusApp );
				row.set( "SECRET_KEY", secretKey );
				
				dataObject.addRow( row );
				
				DBUtil.getPersistenceLite().add(dataObject);
				
				// Rereads after the insert, so the value returned is the one the database holds.
				dataObject = DBUtil.getDataObject( tableName, criteria );
			}
			
			// Covers a missing row when generation was not requested.
			if( dataObject.isEmpty() ) {
				return null;
			}
			
			Row row = dataObject.getFirstRow(tableName);
			return (String) row.get( "SECRET_KEY" );
		} catch ( Exception e ){
			logger.log(Level.SEVERE, "RadiusMFAHandler :: getSecretKey : Exception - ", e);
		}
		
		return null;
	}
	
	/**
	 * Returns RADIUS_MFA_VPN when radiusApp is VPN.
	 */
	public static String getRadiusMFAAppName( String radiusApp )
	{
		// A null radiusApp gives "RADIUS_MFA_null" through string concatenation.
		return RADIUS_MFA_APP_PREFIX + radiusApp;
	}
	
	/**
	 * Returns the VPN audit key for every radiusApp, null included.
	 */
	public static String getUserAttemptAuditType(String radiusApp) {
		return VPN_MFA_AUDIT_TYPE;
	}
	
	/**
	 * Returns the same access mode for every radiusApp.
	 */
	public static String getAuditAccessMode(String radiusApp) {
		return "RadiusApp_VPN";
	}
	
	/**
	 * Streams a zip of the native library and a filled-in setup script to the browser as
	 * AdsspNpsExtension.zip. The VPN secret is created here when it does not yet exist. Exceptions
	 * are logged and not rethrown, so the caller returns normally and the response may carry no
	 * body.
	 */
	public static void downloadNPSExtension(HttpServletResponse response) throws Exception
	{
		BufferedReader reader 			=	 null;
		FileWriter writer 				=	 null;
		ByteArrayOutputStream baos 		= 	 null;
		ZipOutputStream zipos			=	 null;
		
		try
		{
			JSONObject accessURLProps = AccessURLHandler.getAccessURLProperties();
			String secretKey = RadiusMFAHandler.getSecretKey( RadiusMFAHandler.getRadiusMFAAppName( "VPN" ), true );
			Boolean restrictBadCert 	= (Boolean)AgentSchedulerHandler.getCustomPropValue("RESTRICT_BAD_CERT");
			// An unset RESTRICT_BAD_CERT defaults to true (validate the server certificate). Just
			// below, an unset VPN_MFA_BYPASS_CONNECTIONERROR defaults to false.
			restrictBadCert 			= restrictBadCert != null ? restrictBadCert.booleanValue() : true;
			Boolean bypassConnErr	 	= (Boolean) AgentSchedulerHandler.getCustomPropValue( "VPN_MFA_BYPASS_CONNECTIONERROR" );
			bypassConnErr = bypassConnErr != null ? bypassConnErr.booleanValue() : false;
			
			String version = AgentTaskExecutor.getAgentVersion( "npsextension" );
			
			// Each key is a %Name% token in the script template. Its value replaces every
			// occurrence of that token, and a null value becomes an empty string.
			Map<String, String> npsExtProps = new HashMap<String, String>();
			npsExtProps.put("%ServerName%", accessURLProps.optString("SERVER_NAME", null));
			npsExtProps.put("%ServerPortNo%", accessURLProps.optString("PORT_NO", null));
			npsExtProps.put("%ServerContextPath%", accessURLProps.optString("CONTEXT", ""));
			npsExtProps.put("%SecretKey%", secretKey);
			npsExtProps.put("%MfaStatus%", String.valueOf( isRadiusMFAEnabledForAnyPolicy( null ) ) );
			npsExtProps.put("%RadiusApp%", "VPN" );
			npsExtProps.put("%ServerSSLValidation%", restrictBadCert.toString());
			npsExtProps.put("%BypassMFAOnConnectionError%", bypassConnErr.toString());
			npsExtProps.put("%ExtensionVersion%", version);
			
			File tempDir = new File(FileUtil.WEBAPP_HOME + File.separator+"temp" );
			if(!tempDir.exists())
			{
				tempDir.mkdirs();
			}
			
			// Reuses one fixed folder under the webapp temp directory for each download.
			File tempNpsDir = new File(tempDir.getAbsolutePath()+File.separator+"NpsExtension");
			if (tempNpsDir.exists())
			{
				tempNpsDir.delete();
			}
			tempNpsDir.mkdirs();
			
			// The library is taken from the server's lib/native folder, not from
			// NPSEXTENSION_LOCATION.
			File npsExtLibrary = new File(System.getProperty("user.dir")+File.separator+".."+File.separator+"lib"+File.separator+"native"+File.separator+"AdsspNpsExtension.dll");
			
			File npsExtSetupScript = new File(NPSEXTENSION_LOCATION+File.separator+"setupNpsExtension.ps1");
			
			File npsExtTempSetupScript = new File(tempNpsDir.getAbsolutePath()+File.separator+"setupNpsExtension.ps1");
			
			// Works on a copy, so the template keeps its placeholders for later downloads.
			FileUtils.copyFile(npsExtSetupScript, npsExtTempSetupScript);
			
			reader = new BufferedReader(new FileReader(npsExtTempSetupScript));
			
			String line = reader.readLine();
			
			StringBuilder scriptConterBuilder = new StringBuilder("");
			
			// Rebuilds the text line by line, so every line, the last one included, ends with the
			// server's line separator.
			while(line != null)
			{
				scriptConterBuilder.append(line);
				scriptConterBuilder.append(System.lineSeparator());
				
				line = reader.readLine();
			}
			reader.close();
			
			String scriptContent = scriptConterBuilder.toString();
			
			// Each key is used as a regular expression. The keys hold only letters and percent
			// signs, so they match literally.
			for(Map.Entry<String, String> prop : npsExtProps.entrySet())
			{
				String key = prop.getKey();
				String value = prop.getValue();
				//To avoid null pointers.
				scriptContent = scriptContent.replaceAll(key, value == null ?  "" : value);
			}
			
			// Overwrites the temp copy with the filled text; that copy is what goes into the zip.
			writer = new FileWriter(npsExtTempSetupScript);
			writer.write(scriptContent);
			writer.flush();
			writer.close();
			
			// The zip is built in memory, so the full size is known for Content-Length.
			baos = new ByteArrayOutputStream();
			zipos = new ZipOutputStream(baos);
			
			ZipUtility.compressFiles("AdsspNpsExtension", zipos , new File [] {npsExtLibrary , npsExtTempSetupScript});
			
			// Closing the zip stream writes the zip's trailing directory; reading the bytes before
			// this would give an incomplete archive.
			zipos.close();
			
			byte[] zipBytes = baos.toByteArray();
			
			// Marks the body as a zip attachment and sets the length from the array built above.
			response.setHeader("Content-Disposition", "attachment; filename=\"AdsspNpsExtension.zip\"");
			response.setContentType("application/zip");
			response.setContentLength(zipBytes.length);
			
			response.getOutputStream().write(zipBytes);
			response.flushBuffer();
			
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "RadiusMFAHandler :: downloadNPSExtension : Exception - ", e);
		}
		
		finally
		{
			// The reader and writer were already closed on success; this closes whatever a failure
			// left open.
			CommonUtil.closeResources(reader,writer,zipos,baos);
		}
	}
	/**
	 * Returns the stored response attributes of a policy as {VENDOR_ID,
	 * RADIUS_RESPONSE_ATTRIBUTES: [...]}, in the same upper-case shape that
	 * setRadiusMfaResponseAttributes accepts. Failures are logged and an object holding whatever
	 * was filled is returned.
	 */
	public static JSONObject getRadiusResponseAttributes(Long policyId) throws Exception
	{
	
		JSONObject radiusMFAResponseAttributes = new JSONObject();
		
		try
		{
			JSONArray responseAttributesArray = new JSONArray();
			
			String vendorId = null;
			SelectQuery selectQuery = new SelectQueryImpl(new Table(RADIUS_MFA_RESPONSE_ATTRIBUTES_TABLE));
			Criteria criteria = new Criteria(Column.getColumn(RADIUS_MFA_RESPONSE_ATTRIBUTES_TABLE,"POLICY_ID"), policyId,0);
			selectQuery.setCriteria(criteria);
			
			selectQuery.addSelectColumn(Column.getColumn(RADIUS_MFA_RESPONSE_ATTRIBUTES_TABLE, "*"));
			selectQuery.addSelectColumn(Column.getColumn(RADIUS_STANDARD_ATTRIBUTES_TABLE, "*"));
			selectQuery.addSelectColumn(Column.getColumn(RADIUS_DATA_TYPE_TABLE, "*"));
			
			// Links each stored row to its standard attribute by STANDARD_ATTRIBUTE_ID =
			// ATTRIBUTE_ID, and to its data type by DATA_TYPE_ID.
			Join join = new Join(RADIUS_MFA_RESPONSE_ATTRIBUTES_TABLE,RADIUS_STANDARD_ATTRIBUTES_TABLE,new String[] {"STANDARD_ATTRIBUTE_ID"}, new String[] {"ATTRIBUTE_ID"}, 1);
			Join join1 = new Join(RADIUS_MFA_RESPONSE_ATTRIBUTES_TABLE,RADIUS_DATA_TYPE_TABLE,new String[] {"DATA_TYPE_ID"}, new String[] {"DATA_TYPE_ID"}, 1);
			selectQuery.addJoin(join);
			selectQuery.addJoin(join1);
			
			DataObject dataObject = DBUtil.getPersistenceLite().get(selectQuery);
			
			if(dataObject!=null && !dataObject.isEmpty())
			{
				Iterator<?> iterator = dataObject.getRows(RADIUS_MFA_RESPONSE_ATTRIBUTES_TABLE);
				
				while(iterator.hasNext())
				{
					JSONObject responseAttributes = new JSONObject();
					Row row = (Row)iterator.next();
					
					// The joined rows sit in the same DataObject, so these criteria pick the
					// matching standard-attribute and data-type rows without another query.
					Criteria criteria1 = new Criteria(Column.getColumn(RADIUS_STANDARD_ATTRIBUTES_TABLE, "ATTRIBUTE_ID"), row.get("STANDARD_ATTRIBUTE_ID"), 0);					
					Criteria criteria2 = new Criteria(Column.getColumn(RADIUS_DATA_TYPE_TABLE, "DATA_TYPE_ID"), row.get("DATA_TYPE_ID"), 0);
					
					responseAttributes.put("DATA_TYPE",dataObject.getRow(RADIUS_DATA_TYPE_TABLE, criteria2).get("DATA_TYPE_NAME"));
					responseAttributes.put("ATTRIBUTE_VALUE", row.get("ATTRIBUTE_VALUE"));
					responseAttributes.put("IS_VENDOR_SPECIFIC_ATTRIBUTE", row.get("IS_VENDOR_SPECIFIC_ATTRIBUTE"));
					
					// A vendor-specific row reports its vendor-assigned number; other rows report
					// the standard ATTRIBUTE_NUMBER. The top-level vendorId ends up as the value
					// from the last vendor-specific row read.
					if(Boolean.parseBoolean(row.get("IS_VENDOR_SPECIFIC_ATTRIBUTE").toString()))
					{
						vendorId = row.get("VENDOR_ID").toString();
						responseAttributes.put( "ATTRIBUTE_NUMBER" , row.get("VENDOR_ASSIGNED_ATTRIBUTE_NUMBER"));
					}
					else
					{
						responseAttributes.put("ATTRIBUTE_NUMBER", dataObject.getRow(RADIUS_STANDARD_ATTRIBUTES_TABLE, criteria1).get("ATTRIBUTE_NUMBER"));
					}
					
					responseAttributesArray.put(responseAttributes);
				}
			}
			
			// org.json drops a key put with null, so the result has no VENDOR_ID when no row is
			// vendor specific.
			radiusMFAResponseAttributes.put("VENDOR_ID", vendorId);
			radiusMFAResponseAttributes.put(RADIUS_RESPONSE_ATTRIBUTES, responseAttributesArray);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "RadiusMFAHandler :: getRadiusMFAResponseAttributes : Exception - ", e);
		}
		
		return radiusMFAResponseAttributes;
	}
	
	
	//These methods reduce the calls to db
	private static JSONObject getRadiusStandardAttributesMeta()
	{
		JSONObject radiusStandardAttributes = new JSONObject();
		
		try
		{
			// Reads the whole table through the cached persistence bean and maps each
			// ATTRIBUTE_NUMBER, as a string, to its ATTRIBUTE_ID, so callers look up by number,
			// for example "26".
			DataObject dataObject = DBUtil.getDataObject( RADIUS_STANDARD_ATTRIBUTES_TABLE , null , PersistenceFactory.SSPPersistenceBean.Cached );
			
			Iterator<?> iterator = dataObject.getRows( RADIUS_STANDARD_ATTRIBUTES_TABLE );
			
			while( iterator.hasNext() )
			{
				Row row = (Row)iterator.next();
				
				radiusStandardAttributes.put(row.get( "ATTRIBUTE_NUMBER" ).toString(), row.get( "ATTRIBUTE_ID" ));
			}
		}
		catch( Exception e )
		{
			logger.log(Level.SEVERE, "RadiusMFAHandler :: getRadiusStandardAttributesMeta : Exception - ", e);
		}
		
		return radiusStandardAttributes;
	}
	
	private static JSONObject getRadiusDataTypesMeta() {
		
		JSONObject radiusDataTypes = new JSONObject();
		
		try {
			
			// Maps each DATA_TYPE_NAME, such as "string", to its DATA_TYPE_ID, again through the
			// cached bean.
			DataObject dataObject = DBUtil.getDataObject( RADIUS_DATA_TYPE_TABLE , null , PersistenceFactory.SSPPersistenceBean.Cached );
			
			Iterator<?> iterator = dataObject.getRows( RADIUS_DATA_TYPE_TABLE );
			
			while( iterator.hasNext() ) {
				
				Row row = (Row)iterator.next();
				
				radiusDataTypes.put(row.get( "DATA_TYPE_NAME" ).toString(), row.get( "DATA_TYPE_ID" ));
			}
			
		} catch( Exception e ) {
			
			logger.log(Level.SEVERE, "RadiusMFAHandler :: getRadiusDataTypesMeta : Exception - ", e);
		}
		
		return radiusDataTypes;
	}
	/**
	 * Validates the RADIUS_RESPONSE_ATTRIBUTES array of radiusAttributeData and, only if every
	 * entry passes, replaces the policy's stored attributes. The first invalid entry throws before
	 * anything is deleted. A missing array leaves the stored rows untouched. Each entry object is
	 * changed in place to add ATTRIBUTE_ID and DATA_TYPE_ID.
	 */
	public static void setRadiusMfaResponseAttributes( Long policyId, JSONObject radiusAttributeData ) throws Exception{
		
		JSONArray radiusMFAResponseAttributes = new JSONArray();
		
		ArrayList<Integer> standardAttributeList = new ArrayList<>();
		ArrayList<Integer> vsAttributeList = new ArrayList<>();
		
		JSONObject radiusStandardAttributes = getRadiusStandardAttributesMeta();
		JSONObject radiusDataTypes = getRadiusDataTypesMeta();
		
		JSONArray responseAttributesArray = radiusAttributeData.optJSONArray( RADIUS_RESPONSE_ATTRIBUTES );
		
		long vendorId = radiusAttributeData.optLong("VENDOR_ID");
		
		if( responseAttributesArray != null )
		{
			// At most 20 entries are accepted; 21 throws before any entry is checked.
			if( responseAttributesArray.length() > 20 ) {
				throw new Exception( "Maximum Attribute array size is greater than 20" );
			}
			
			for( Object responseAttribute : responseAttributesArray )
			{
				JSONObject responseAttributes = (JSONObject)responseAttribute;
				
				// Vendor-specific numbers are tracked apart from standard numbers, so
				// vendor-specific 5 and standard 5 may both appear, but two vendor-specific 5s
				// throw.
				if( responseAttributes.optBoolean( "IS_VENDOR_SPECIFIC_ATTRIBUTE" ) == true )
				{
					if( vsAttributeList.contains( responseAttributes.optInt("ATTRIBUTE_NUMBER" ) ) ) {
						throw new Exception( "Attributes already exists" );
					}
					// A missing VENDOR_ID gives optLong 0, so an absent, zero or negative vendor
					// id is rejected.
					if(vendorId <= 0 || !radiusAttributeData.has( "VENDOR_ID" ) ) {
						throw new Exception( "Not a valid vendor id" );
					}
					vsAttributeList.add( responseAttributes.optInt( "ATTRIBUTE_NUMBER" ) );
					// Each vendor-specific entry is stored against the standard attribute numbered
					// 26, the RADIUS Vendor-Specific attribute. getResponseAttributesForMFA
					// therefore reports its attribute_id as 26.
					responseAttributes.put("ATTRIBUTE_ID", radiusStandardAttributes.optInt("26"));
				}
				else
				{
					/*
					 * Standard attribute number 26 is not accepted from the client.
					 */
					if( !radiusStandardAttributes.has( responseAttributes.optString("ATTRIBUTE_NUMBER" ) ) || responseAttributes.optInt("ATTRIBUTE_NUMBER" ) == 26 ) {
						// Also reached when ATTRIBUTE_NUMBER is missing, since optString then
						// gives an empty string that is not a key of the lookup.
						throw new Exception( "Not a RADIUS supported attribute number" );
					}
					if( standardAttributeList.contains( responseAttributes.optInt( "ATTRIBUTE_NUMBER" ) ) ) {
						throw new Exception( "Attributes already exists" );
					}
					// A missing number would read as 0 here, but such an entry has already thrown
					// above.
					standardAttributeList.add( responseAttributes.optInt( "ATTRIBUTE_NUMBER" ) );
					
					responseAttributes.put("ATTRIBUTE_ID", radiusStandardAttributes.optInt(responseAttributes.optString("ATTRIBUTE_NUMBER")));
				}
				
				
				// The name must match a case label exactly; "String" or a missing DATA_TYPE falls
				// to default and throws.
				switch (responseAttributes.optString("DATA_TYPE")) {
					case "string":
						if( responseAttributes.optString( "ATTRIBUTE_VALUE" ).isEmpty() ) {
							throw new Exception( "Invalid attribute value" );
						}
						break;
					case "integer":
					case "enumeration":
						// Accepts 1 to 4294967295 written in at most ten characters. "0" and "abc"
						// read as 0 and fail, and "4294967296" is ten characters but over the
						// limit, so it fails too.
						if( responseAttributes.optLong( "ATTRIBUTE_VALUE" ) <= 0 || responseAttributes.optString( "ATTRIBUTE_VALUE" ).length() > 10 || responseAttributes.optLong( "ATTRIBUTE_VALUE" ) > 4294967295l ) {
							throw new Exception( "Invalid attribute value" );
						}
						break;
						
					case "ipv4address":
						InetAddressValidator inetAddressValidator = InetAddressValidator.getInstance();
					    if (!inetAddressValidator.isValidInet4Address(responseAttributes.optString("ATTRIBUTE_VALUE"))) {
					    	throw new Exception( "Invalid attribute value" );
					    }
					    break;
					case "ipv6address":
					    inetAddressValidator = InetAddressValidator.getInstance();
					    if (!inetAddressValidator.isValidInet6Address(responseAttributes.optString("ATTRIBUTE_VALUE"))) {
					    	throw new Exception( "Invalid attribute value" );
					    }
					break;
						
					default:
						throw new Exception( "Not a RADIUS supported data type" );
					
				}
				
				// The type name passed the switch, so this lookup finds its id as long as the
				// data-type table holds that name.
				responseAttributes.put("DATA_TYPE_ID", radiusDataTypes.optLong(responseAttributes.optString("DATA_TYPE")));
				
				radiusMFAResponseAttributes.put(responseAttributes);
			}
			
			// Reached only after every entry passed; the public and private methods differ only in
			// the case of "MFA".
			setRadiusMFAResponseAttributes( policyId, vendorId, radiusMFAResponseAttributes );
		}
	}
	
	/**
	 * Replaces all stored rows of the policy with the given entries. Errors are logged and not
	 * passed back, so the caller of the public setter cannot tell whether the save succeeded.
	 */
	private static void setRadiusMFAResponseAttributes( Long policyId, Long vendorId, JSONArray radiusMFAResponseAttributes ) throws Exception
	{
		try
		{
			Criteria criteria = new Criteria(Column.getColumn(RADIUS_MFA_RESPONSE_ATTRIBUTES_TABLE, "POLICY_ID"), policyId, 0);

			// Deletes the old rows first, so an empty array leaves the policy with no attributes.
			DBUtil.getPersistence().delete(criteria);
			
			DataObject dataObject = DBUtil.getPersistence().constructDataObject();
			
			for( Object responseAttribute : radiusMFAResponseAttributes )
			{
				JSONObject responseAttributes = ( JSONObject )responseAttribute;
				Row row = new Row(RADIUS_MFA_RESPONSE_ATTRIBUTES_TABLE);
				
				row.set("POLICY_ID", policyId);
				row.set("STANDARD_ATTRIBUTE_ID", responseAttributes.optLong("ATTRIBUTE_ID"));
				row.set("DATA_TYPE_ID", responseAttributes.optLong("DATA_TYPE_ID"));
				
				// Vendor fields are set only on vendor-specific rows; standard rows leave them
				// unset.
				if( responseAttributes.optBoolean("IS_VENDOR_SPECIFIC_ATTRIBUTE" ) == true )
				{
					row.set("IS_VENDOR_SPECIFIC_ATTRIBUTE", true);
					row.set("VENDOR_ID", vendorId );
					row.set("VENDOR_ASSIGNED_ATTRIBUTE_NUMBER", responseAttributes.optLong("ATTRIBUTE_NUMBER"));
				}
				
				row.set("ATTRIBUTE_VALUE", responseAttributes.optString("ATTRIBUTE_VALUE"));
				dataObject.addRow(row);
			}
			
			// Writes all the new rows built in the loop in one update call.
			DBUtil.getPersistence().update(dataObject);
		}
		catch( Exception e )
		{
			logger.log(Level.SEVERE, "RadiusMFAHandler :: setRadiusMFAResponseAttributes : Exception  - ", e);
		}
	}
	
	/**
	 * Returns the policy's attributes in the lower-case shape used by the MFA flow. It is an empty
	 * array when the policy flag is off, when no rows exist, or on error.
	 */
	public static JSONArray getResponseAttributesForMFA( Long policyId ) throws Exception
	{
		JSONArray radiusMFAResponseAttributes = new JSONArray();
		
		try{
			JSONArray colNames = new JSONArray().put("IS_RADIUS_RESPONSE_ATTRIBUTES_CONFIGURED");
			JSONObject colValues = MFAUtil.getRequiredPCValues(policyId, colNames, "SSPSecurity");
			
			// The stored rows are read only when the policy says attributes are configured, even
			// if rows for the policy exist.
			if(colValues.optBoolean("IS_RADIUS_RESPONSE_ATTRIBUTES_CONFIGURED")){
				SelectQuery selectQuery = new SelectQueryImpl(new Table(RADIUS_MFA_RESPONSE_ATTRIBUTES_TABLE));
				Criteria criteria = new Criteria(Column.getColumn(RADIUS_MFA_RESPONSE_ATTRIBUTES_TABLE,"POLICY_ID"), policyId,0);
				selectQuery.setCriteria(criteria);
				
				selectQuery.addSelectColumn(Column.getColumn(RADIUS_MFA_RESPONSE_ATTRIBUTES_TABLE, "*"));
				selectQuery.addSelectColumn(Column.getColumn(RADIUS_STANDARD_ATTRIBUTES_TABLE, "*"));
				selectQuery.addSelectColumn(Column.getColumn(RADIUS_DATA_TYPE_TABLE, "*"));
				
				Join join = new Join(RADIUS_MFA_RESPONSE_ATTRIBUTES_TABLE,RADIUS_STANDARD_ATTRIBUTES_TABLE,new String[] {"STANDARD_ATTRIBUTE_ID"}, new String[] {"ATTRIBUTE_ID"}, 1);
				Join join1 = new Join(RADIUS_MFA_RESPONSE_ATTRIBUTES_TABLE,RADIUS_DATA_TYPE_TABLE,new String[] {"DATA_TYPE_ID"}, new String[] {"DATA_TYPE_ID"}, 2);
				selectQuery.addJoin(join);
				selectQuery.addJoin(join1);
				
				DataObject dataObject = DBUtil.getPersistenceLite().get(selectQuery);
				
				if(dataObject!=null && !dataObject.isEmpty())
				{
					Iterator<?> iterator = dataObject.getRows(RADIUS_MFA_RESPONSE_ATTRIBUTES_TABLE);
					
					while(iterator.hasNext())
					{
						JSONObject responseAttributes = new JSONObject();
						Row row = (Row)iterator.next();
						
						Criteria criteria1 = new Criteria(Column.getColumn(RADIUS_STANDARD_ATTRIBUTES_TABLE, "ATTRIBUTE_ID"), row.get("STANDARD_ATTRIBUTE_ID"), 0);
						// Reports the standard attribute number rather than its table id, so a
						// vendor-specific row reports 26 here.
						responseAttributes.put("attribute_id", dataObject.getRow( RADIUS_STANDARD_ATTRIBUTES_TABLE, criteria1 ).get("ATTRIBUTE_NUMBER"));
						
						Criteria criteria2 = new Criteria(Column.getColumn(RADIUS_DATA_TYPE_TABLE, "DATA_TYPE_ID"), row.get("DATA_TYPE_ID"), 0);
						responseAttributes.put("data_type",dataObject.getRow(RADIUS_DATA_TYPE_TABLE, criteria2).get("DATA_TYPE_NAME"));
						
						responseAttributes.put("attribute_value", row.get("ATTRIBUTE_VALUE"));
						
						// Vendor-specific rows also carry vendor_id as a string and the
						// vendor-assigned number.
						if(Boolean.parseBoolean(row.get("IS_VENDOR_SPECIFIC_ATTRIBUTE").toString()))
						{
							responseAttributes.put("vendor_id", row.get("VENDOR_ID").toString());
							responseAttributes.put("vendor_assigned_attribute_number", row.get("VENDOR_ASSIGNED_ATTRIBUTE_NUMBER"));
						}
						
						radiusMFAResponseAttributes.put(responseAttributes);
					}
				}
				else
				{
					// The policy flag is on but no rows matched, so an empty array is returned.
					logger.log(Level.SEVERE, "RadiusMFAHandler :: getNPSResponseAttributes : Exception - Unable to retrieve configured radius attributes");
				}
			}
		}catch( Exception e ){
			logger.log(Level.SEVERE, "RadiusMFAHandler :: getNPSResponseAttributes : Exception - ", e);
		}
		return radiusMFAResponseAttributes;
	}
}
