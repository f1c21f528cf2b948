/*
 * Tracks which users have enrolled for offline multi-factor login on which agent machines, and
 * builds the data an agent needs to check those users' one-time codes on its own. Each enrollment
 * row in the mapping table is keyed by a login id plus the machine's unique mapping id, which
 * every agent-scoped method first resolves from the agent id through getAgentUniqueMappingId.
 * getEnrollmentData drives the main path: it resolves the policy and SID, builds an enrollment
 * token with getEnrollmentToken, narrows the factor lists in getMFAProps, then merges per-policy
 * TOTP settings with each user's encrypted secret. A short-lived access token, written by
 * generateUserEnrollmentAccessToken and checked by validateDataAccessToken, ties a later data
 * request to one mapping row, while the remaining methods list, time-stamp or delete mapping rows.
 */
package com.calvodex.adssp.server.configuration.mfa.endpoint;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.util.UserUtil;
import com.calvodex.adssp.server.configuration.logonagent.LogonAgentAPIHandler;
import com.calvodex.adssp.server.configuration.logonagent.LogonAgentConstants;
import com.calvodex.adssp.server.configuration.logonagent.util.LogonAgentUtils;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.mfa.MFAConstants;
import com.calvodex.adssp.server.mfa.util.TOTPUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfflineMFAHandler {
    private static Logger logger = java.util.logging.Logger.getLogger(OfflineMFAHandler.class.getName());
    
	/**
	 * Holds one row per user per agent machine, with the columns named by the constants below:
	 * login, machine mapping id, enrollment and sync times, access token and, for local users, the
	 * SID.
	 */
	public static final String OFFLINE_ENROLLMENT_MAPPING_TABLE = "SSPOfflineMFAEnrollmentMapping";
    /**
     * Per-policy settings table, read for the factor count, the limit type and value, and the
     * forced-enrollment flag.
     */
    public static final String OFFLINE_MFA_SETTINGS = "SSPOfflineMFASettings";
    /**
     * Request key read by isLimitReachedMFARequest; when it is absent the request is treated as
     * not limit-reached.
     */
    public static final String IS_OFFLINE_LIMIT_REACHED_PARAM = "isOfflineLimitReached";
    
    public static final String UNIQUE_MAPPING_ID="UNIQUE_MAPPING_ID";
    public static final String LOGIN_ID="LOGIN_ID";
    public static final String ENROLLED_TIME="ENROLLED_TIME";
    public static final String LAST_SYNCED_TIME="LAST_SYNCED_TIME";
    public static final String AGENT_UNIQUE_MAPPING_ID="AGENT_UNIQUE_MAPPING_ID";
    public static final String ACCESS_TOKEN="ACCESS_TOKEN";
    public static final String ACCESS_TOKEN_CREATED_TIME="ACCESS_TOKEN_CREATED_TIME";
    public static final String LOCAL_USER_SID="LOCAL_USER_SID";
    public static final String USER_SID="USER_SID";
    public static final String NO_OF_FACTORS="NO_OF_FACTORS";
    public static final String LIMIT_TYPE="LIMIT_TYPE";
    public static final String LIMIT_VALUE="LIMIT_VALUE";
    public static final String IS_ENROLLMENT_FORCED="IS_ENROLLMENT_FORCED";
    
    /**
     * Lifetime of an access token in milliseconds, one minute. validateDataAccessToken rejects a
     * token once the elapsed time reaches this value, so a check exactly 60000 ms after creation
     * already fails.
     */
    public static final int ACCESS_TOKEN_EXPIRY_TIME = 60000;
    
    /**
     * The only factor ids isSupportedAuth accepts and the ids getPolicySpecificAuthData iterates;
     * the map below has an entry for each of these four ids.
     */
    public static final Long[] OFFLINE_SUPPORTED_MFA_METHODS = {
    	MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID,
        MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID,
        MFAConfigurationHandler.ZOHO_ONE_AUTH_VERIFICATION_ID,
        MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID
    };
    
    public static final String OFFLINE_MFA_TABLE = "SSPOfflineMFAVerificationsSettings";
	/**
	 * Maps each offline factor id to the table that holds the user's registered secret, which
	 * getUserSpecificAuthData passes to TOTPUtil.getRegisteredKey.
	 */
	public static final HashMap<Long, String> TOTP_METHOD_IDS_VS_ENROLLMENT_TABLE = new HashMap<Long, String>() {{
		put(MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID, "SSPMobileAuthenticator");
		put(MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID, "SSPMicrosoftAuthenticator");
		put(MFAConfigurationHandler.ZOHO_ONE_AUTH_VERIFICATION_ID, "SSPZohoOneAuthenticator");
		put(MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID, "SSPCustomTOTPEnrollment");
    }};
    
    /**
     * Turns an agent id into the UNIQUE_MAPPING_ID of its AgentComputerDetails row; the mapping
     * table stores this value as AGENT_UNIQUE_MAPPING_ID, so every per-machine query below starts
     * here.
     */
    public static Long getAgentUniqueMappingId(String agentId) {
    	Long uniqueIdMapping = (Long)DBUtil.getColumnValue("AgentComputerDetails", "UNIQUE_MAPPING_ID", new Criteria(Column.getColumn("AgentComputerDetails", "AGENT_ID"), agentId, QueryConstants.EQUAL)) ;
    	return uniqueIdMapping;
    }
	
    /**
     * Matches on both login and machine, so enrollment on one machine says nothing about another.
     * Any exception is logged and reported as false, which callers cannot tell apart from "not
     * enrolled".
     */
    public static Boolean isEnrolled(Long loginId,String agentId){
		try {
			Long uniqueIdMapping = getAgentUniqueMappingId(agentId);
			Criteria crit= new Criteria(Column.getColumn(OFFLINE_ENROLLMENT_MAPPING_TABLE, LOGIN_ID), loginId, QueryConstants.EQUAL);
			crit=crit.and(new Criteria(Column.getColumn(OFFLINE_ENROLLMENT_MAPPING_TABLE, AGENT_UNIQUE_MAPPING_ID), uniqueIdMapping, QueryConstants.EQUAL));
			if(DBUtil.isRowExist(OFFLINE_ENROLLMENT_MAPPING_TABLE, crit)){
				return true;
			}
		} catch(Exception e) {
			logger.log(Level.SEVERE,"OFFLINEMFAHandler :: isEnrolled : Exception - ",e);
		}
		return false;
	}
	
	/**
	 * Passes an empty SID, which the overload treats as absent, so LOCAL_USER_SID is left unset.
	 */
	public static void addEnrollment(Long loginId,String agentId){
		 addEnrollment(loginId, agentId, "");
	}
	
	public static void addEnrollment(Long loginId, String agentId, String localUserSID) {
		try {
			// Checking first keeps to one row per login and machine; a repeat call only logs and
			// leaves the existing row and its ENROLLED_TIME unchanged.
			if(!isEnrolled(loginId, agentId)) {
				Long uniqueIdMapping = getAgentUniqueMappingId(agentId);
				Long currentTime = System.currentTimeMillis();
				Row row = new Row(OFFLINE_ENROLLMENT_MAPPING_TABLE);
				row.set(LOGIN_ID,loginId);
				row.set(ENROLLED_TIME, currentTime);
				row.set(AGENT_UNIQUE_MAPPING_ID, uniqueIdMapping);
				// The SID is stored only when non-empty; getLocalUserSID reads it back later, and
				// for local-domain users it is the only SID source getEnrollmentData uses.
				if(!StringUtil.isEmpty(localUserSID)){
					row.set(LOCAL_USER_SID, localUserSID);
				}
				DataObject dataObject = DBUtil.getPersistence().constructDataObject();
				dataObject.addRow(row);
				DBUtil.getPersistence().update(dataObject);
			} else {
				logger.log(Level.SEVERE,"OFFLINEMFAHandler :: addEnrollment : User already enrolled for Offline in that machine");
			}

		} catch(Exception e) {
			logger.log(Level.SEVERE,"OFFLINEMFAHandler :: addEnrollment : Exception - ",e);
		}
	}
	
	/**
	 * With getOnlyEnabled the identity details come back unfiltered; otherwise only entries whose
	 * AUTHENTICATOR_ID is an offline-supported factor are kept. On an exception the method returns
	 * whatever offlineMfaDetails held at that point: the initial empty array if the lookup threw,
	 * or the unfiltered list if filtering threw.
	 */
	public static JSONArray getConfiguration(Long policyId, JSONObject requestObject, boolean checkNonSup, boolean getOnlyEnabled) {
		JSONArray offlineMfaDetails = new JSONArray();
		try {
			offlineMfaDetails = MFAConfigurationHandler.getIdentityDetails(policyId, requestObject, checkNonSup, "OFFLINE_LOGIN", "MACHINE", getOnlyEnabled);
			if(getOnlyEnabled) {
				return offlineMfaDetails;
			}
			else {
				JSONArray authArray = new JSONArray();
				for(int i=0;i<offlineMfaDetails.length();i++) {
					JSONObject authDetail = offlineMfaDetails.getJSONObject(i);
					if(isSupportedAuth(authDetail.getLong("AUTHENTICATOR_ID"))) {
						authArray.put(authDetail);
					}
				}
				return authArray;
			}
		}
		catch(Exception e) {
			logger.log(Level.SEVERE,"OfflineMFAHandler :: getConfiguration : Exception - ",e);
		}
		return offlineMfaDetails;
	}
	
	/**
	 * Every key is checked before anything is written, so a single unsupported id rejects the
	 * whole update and nothing is stored. Keys must parse as longs; a non-numeric key throws
	 * NumberFormatException out of this method.
	 */
	public static void setConfiguration(Long policyId, JSONObject mfaAuthDetails) throws Exception {
		Iterator iterator = mfaAuthDetails.keys();
		while(iterator.hasNext()) {
			String identityId = (String) iterator.next();
			if (!isSupportedAuth(Long.parseLong(identityId))) {
				throw new Exception("Not a Offline supported MFA factor");
			}
		}
		MFAConfigurationHandler.setIdentityDetails(policyId, mfaAuthDetails, "OFFLINE_LOGIN", "MACHINE");
	}
	
	public static boolean isSupportedAuth(Long authId) throws Exception {
		// A null id yields false instead of an exception; contains compares with equals, so boxed
		// ids match by value.
		if (authId != null && Arrays.asList(OFFLINE_SUPPORTED_MFA_METHODS).contains(authId)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Builds one object per offline factor, keyed by the id as a string, holding the name, the
	 * URI-encoded display name and, for TOTP-based factors, the code settings from the policy.
	 */
	private static JSONObject getPolicySpecificAuthData(Long policyId, ADSSPResourceBundle rb) {
		JSONObject policySpecificAuthData = new JSONObject();
		
		String varianceStr = ADSSPPersUtil.getSyMParameter("TOTP_AUTH_VARIANCE");
		// TOTP_AUTH_VARIANCE defaults to 4 when the parameter is absent; a non-numeric value
		// throws NumberFormatException to the caller.
		int variance = varianceStr != null ? Integer.valueOf(varianceStr) : 4;
		JSONObject authenticatorDetails = MFAConfigurationHandler.getAuthenticatorDetails();
		for (Long authId : OFFLINE_SUPPORTED_MFA_METHODS) {
			JSONObject authData = new JSONObject();
			JSONObject authDetails = authenticatorDetails.getJSONObject(Long.toString(authId));
			authData.put("AUTH_NAME", authDetails.optString("AUTHENTICATOR_NAME"));
			JSONObject configurationDetails = null;
			// Only TOTP-based methods get expiry, algorithm, digits and variance; for any other id
			// configurationDetails stays null.
			if (Arrays.asList(MFAConfigurationHandler.TOTP_BASED_MFA_METHODS).contains(authId)) {
				configurationDetails = TOTPUtil.getConfigurationDetails(policyId, authId);
				authData.put("EXPIRY_TIME", configurationDetails.optInt("EXPIRY_TIME"));
				authData.put("ALGORITHM_TYPE", configurationDetails.optString("ALGORITHM_TYPE"));
				authData.put("DIGITS", configurationDetails.optInt("DIGITS"));
				authData.put("AUTH_VARIANCE", variance);
			}
			String authDisplayName;
			// The custom TOTP factor takes its display resource key from its own configuration's
			// AUTHENTICATOR_NAME, which relies on the TOTP branch above having filled
			// configurationDetails; the others use AUTHENTICATOR_DISPLAY_NAME from the
			// authenticator details.
			if (authId == MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID) {
				authDisplayName = rb.getString(configurationDetails.optString("AUTHENTICATOR_NAME"));
			}
			else {
				authDisplayName = rb.getString(authDetails.optString("AUTHENTICATOR_DISPLAY_NAME", null));
			}
			authData.put("AUTH_DISPLAY_NAME", StrUtil.encodeURIComponent(authDisplayName));
			policySpecificAuthData.put(Long.toString(authId), authData);
		}
		
		return policySpecificAuthData;
	}
	
	/**
	 * Consumes the ENROLLED_AUTHS list from the props and returns an object keyed by factor id.
	 * Each entry is the same JSONObject held in policySpecificAuthData, so the secret and serial
	 * are added to that shared object in place. An enrolled id with no policy entry makes
	 * getJSONObject throw.
	 */
	private static JSONObject getUserSpecificAuthData(JSONObject offlineMfaprops, JSONObject policySpecificAuthData, Long loginId) throws Exception {
		JSONObject authObj = new JSONObject();
		JSONArray authArray = offlineMfaprops.getJSONArray("ENROLLED_AUTHS");
		for(int i=0;i<authArray.length();i++) {
			Long authId = authArray.getLong(i);
			JSONObject auth = policySpecificAuthData.getJSONObject(Long.toString(authId));
			if (Arrays.asList(MFAConfigurationHandler.TOTP_BASED_MFA_METHODS).contains(authId)) {
				// The secret is read from the enrollment table mapped to this factor id, so each
				// TOTP factor carries its own key.
				String secretKey = TOTPUtil.getRegisteredKey(loginId, TOTP_METHOD_IDS_VS_ENROLLMENT_TABLE.get(authId));
				String agentId = LogonAgentAPIHandler.getCurrentAgentId();
				// The secret is encrypted with the access key of the agent returned by
				// getCurrentAgentId, not one passed in, so this must run where that call names the
				// agent the data is built for.
				auth.put("SECRET_KEY", LogonAgentUtils.getEncryptedText(secretKey, LogonAgentUtils.getAccessKey(agentId)));
				if(authId.equals(MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID)){
					String hardwareSerialNo = TOTPUtil.getHardwareTokenSerialNumber(loginId);
					if(hardwareSerialNo != null){
						// Only the custom TOTP factor gets a serial, passed to getMaskedString
						// with start 2 and end length minus 2; for a 10-character serial those
						// bounds are 2 and 8.
						auth.put("HARDWARE_TOKEN_SERIAL_NUMBER",StringUtil.getMaskedString(hardwareSerialNo, 2,hardwareSerialNo.length()-2));
					}
				}
			}
			authObj.put(Long.toString(authId), auth);
		}
		// Removing the list keeps it out of POLICY_DATA, since the per-factor details now travel
		// under AUTH_ENROLLMENT.
		offlineMfaprops.remove("ENROLLED_AUTHS");
		return authObj;
	}
	 
	/**
	 * Deletes the row for this login on this machine; failures are only logged, so callers get no
	 * signal when nothing was removed.
	 */
	public static void removeUserEnrollment(Long loginId,String agentId){
		try {
			Long uniqueIdMapping = getAgentUniqueMappingId(agentId);
			Criteria crit= new Criteria(Column.getColumn(OFFLINE_ENROLLMENT_MAPPING_TABLE, LOGIN_ID), loginId, QueryConstants.EQUAL);
			crit=crit.and(new Criteria(Column.getColumn(OFFLINE_ENROLLMENT_MAPPING_TABLE, AGENT_UNIQUE_MAPPING_ID), uniqueIdMapping, QueryConstants.EQUAL));
			DBUtil.delete(crit);
		} catch(Exception e) {
			logger.log(Level.SEVERE,"OFFLINEMFAHandler :: removeUserEnrollment : Exception - ",e);
		}
	}
	
	/**
	 * Returns null when the policy enables no offline factors. Otherwise it writes the factor
	 * count, limit type, limit value and module list into requestObject, which is both the token's
	 * input and what getMFAProps and getEnrollmentData read later, so the same object must be
	 * passed along. Missing columns default to 1 factor, limit type 0 and limit value 10.
	 */
	public static EnrollmentToken getEnrollmentToken(Long policyId, Long userLoginId, JSONObject requestObject) throws Exception {
		JSONArray tfaAuthDetails = MFAConfigurationHandler.getIdentityDetails(policyId, requestObject, true, "OFFLINE_LOGIN", "MACHINE", true);
		if(tfaAuthDetails.length() > 0) {
			JSONArray enrollmentModules = new JSONArray();
			JSONObject enrollmodule = new JSONObject();
			JSONObject colValues = MFAUtil.getRequiredPCValues(policyId, new JSONArray().put(NO_OF_FACTORS).put(LIMIT_TYPE).put(LIMIT_VALUE), OFFLINE_MFA_SETTINGS);
			int noOfFactors = colValues.optInt(NO_OF_FACTORS, 1);
			enrollmodule.put(NO_OF_FACTORS, noOfFactors);
			enrollmodule.put("MODULE_ID", MFAConstants.MFAAccessModule.OFFLINE_LOGIN_MODULE_ID);
			enrollmodule.put("AUTH_DETAILS", tfaAuthDetails);
			requestObject.put("MFA_NO_OF_FACTORS", noOfFactors);
			requestObject.put("IS_LIMITED", colValues.optLong("LIMIT_TYPE", 0));
			requestObject.put("OFFLINE_MFA_LIMIT_VALUE", colValues.optLong("LIMIT_VALUE", 10));
			enrollmentModules.put(enrollmodule);
			requestObject.put("ENROLL_MODULES", enrollmentModules);
			// Marks AD_SQA_VERIFICATION_ID as a method the enrollment token must not count.
			requestObject.put("UNSUPPORTED_ENROLL_METHODS", new JSONArray().put(MFAConfigurationHandler.AD_SQA_VERIFICATION_ID));
	        EnrollmentToken enrollmentToken = new EnrollmentToken(userLoginId, policyId, requestObject);
	        return enrollmentToken;
		}
		return null;
	}
	
	/**
	 * Works out which factors the offline data should contain, re-enabling user-disabled factors
	 * that the policy now requires and keeping the optional list non-empty where the user has
	 * enrolled factors.
	 */
	public static JSONObject getMFAProps(EnrollmentToken enrollmentToken, JSONObject requestObject) throws Exception {
		Long userLoginId = enrollmentToken.getLoginId();
        List<Long> userDisabledAuths = MFAConfigurationHandler.getUserDisabledAuths(userLoginId, "DISABLED_OFFLINE_MFA_ENROLLMENTS");
		List<Long> mandatoryAuths = enrollmentToken.getMandatoryEnrolledAuths();
		List<Long> optionalAuths = enrollmentToken.getOptionalEnrolledAuths();
		int noOfFactors = requestObject.optInt("MFA_NO_OF_FACTORS");
		JSONObject mfaProps = new JSONObject();
		if (userDisabledAuths.size() > 0) {
			List<Long> authList = new ArrayList<Long>();
			authList.addAll(mandatoryAuths);
			// Optional factors count as required only when the policy needs every factor. Example:
			// 1 mandatory and 2 optional with noOfFactors 3 adds all three; with noOfFactors 2
			// only the mandatory one is added.
			if(noOfFactors == (mandatoryAuths.size()+optionalAuths.size())) {
				authList.addAll(optionalAuths);
			}
			if (authList.size()>0) {
	            // Drops required factors from the user's disabled list; the i-- after each removal
	            // re-checks the element that shifted into slot i, which would otherwise be
	            // skipped.
	            for (int i = 0; i < userDisabledAuths.size(); i++) {
					if (authList.contains(userDisabledAuths.get(i))) {
						userDisabledAuths.remove(i);
						i--;
					}
				}
	            JSONArray userDisabledAuthsArray = new JSONArray(userDisabledAuths);
	            Long disabledTFAModes = 0L;
                if (userDisabledAuthsArray != null) {
                    for (int i = 0; i < userDisabledAuthsArray.length(); i++) {
                        // authenticator-id to enrollment-mode mapping method
                        long authId = userDisabledAuthsArray.optLong(i);
                        // The mask is the OR of authIdVsEnrollment entries for the remaining
                        // disabled ids, and ids outside 1 to 20 are ignored. Example: remaining
                        // ids 3 and 5 give authIdVsEnrollment[3] | authIdVsEnrollment[5].
                        if ((authId > 0) && (authId <= 20)) {
                            disabledTFAModes = disabledTFAModes | EnrollmentHandler.authIdVsEnrollment[(int) authId];
                        }
                    }
                    // Saves the rebuilt mask so the re-enabled factors stay enabled; if every
                    // disabled id was required, the list is now empty and the mask written is 0.
                    EnrollmentHandler.updateDisabledModes(enrollmentToken.getLoginId(), "DISABLED_OFFLINE_MFA_ENROLLMENTS", disabledTFAModes);
                    logger.log(Level.INFO, "we are enabling authenticator because of criteria is not matching with admin configuration.");
                }
			}
		}
		// Still-disabled factors leave the optional list, but if that empties it, the disabled
		// ones the user actually enrolled come back. Example: optional [A, B], disabled [A, B] and
		// enrolled {A} leave optional as [A].
		if (userDisabledAuths.size() > 0) {
			optionalAuths.removeAll(userDisabledAuths);
	        if (optionalAuths.isEmpty()) {
				Set<Long> enrolledAuths = enrollmentToken.getEnrolledAuths();
				for (int i = 0; i < userDisabledAuths.size(); i++) {
					if (enrolledAuths.contains(userDisabledAuths.get(i))) {
						optionalAuths.add(userDisabledAuths.get(i));
					}
				}
			}
		}
		mfaProps.put("IS_MFA_ENABLED",true);
		mfaProps.put("MFA_NO_OF_FACTORS",noOfFactors);
		mfaProps.put("ENABLED_AUTHS", enrollmentToken.getEnabledAuths());
		mfaProps.put("MANDATORY_AUTHS", mandatoryAuths);
		List<Long> offlineMfaDetails = new ArrayList<Long>();
		offlineMfaDetails.addAll(mandatoryAuths);
		offlineMfaDetails.addAll(optionalAuths);
		// Mandatory factors come first, then optional ones; getUserSpecificAuthData consumes and
		// removes this key.
		mfaProps.put("ENROLLED_AUTHS", offlineMfaDetails);
		return mfaProps;
	}
	
	/**
	 * Returns null, after deleting this machine's enrollment row, when the policy has no offline
	 * factors, the user is not enrolled, or no SID can be found. Otherwise it returns USER_SID, a
	 * lower-cased USER_NAME, POLICY_DATA with limit and usage settings, and USER_DATA with
	 * per-factor secrets.
	 */
	public static JSONObject getEnrollmentData(JSONObject userProps, String agentId, ADSSPResourceBundle rb) throws Exception {
		JSONObject offlineMFAData = new JSONObject();
		JSONObject requestObject = new JSONObject();
		String domain = (String) userProps.get("DOMAINNAME");
		Boolean isLocalUserDomain = CommonUtil.isLocalUserDomain(domain);
		Long loginId  = (Long) userProps.get("LOGIN_ID");
		// Every local-domain user shares the single local user policy; domain users get the policy
		// assigned to their login.
		Long policyId = isLocalUserDomain ? PolicyHandler.getLocalUserPolicyID() : PolicyHandler.getPolicyId(loginId);
		String loginName = (String) userProps.get("NAME");
		String userSid = null;
		if(isLocalUserDomain){
			userSid = getLocalUserSID(loginId, agentId);
		}
		else {
			// Domain users' SIDs come from that domain's user table by account name; when that
			// gives none, the directory's objectSID is queried and its first value used.
			String sidTableName = com.adventnet.sym.adsm.common.server.util.CommonUtil.getDomainUserTableName(domain);
			userSid = (String) DBUtil.getColumnValue(sidTableName, "SID_STRING", new Criteria(Column.getColumn(sidTableName, "SAM_ACCOUNT_NAME"), loginName, QueryConstants.EQUAL));
		}
		if( userSid == null && !isLocalUserDomain) {
			Properties userPro = UserUtil.getUserObjectDetails(loginName, domain, new String[] {"objectSID"}, true);
			userSid = userPro.get("objectSID") != null ? (String) ((ArrayList)userPro.get("objectSID")).get(0) : null;
		}
		EnrollmentToken enrollmentToken = getEnrollmentToken(policyId, loginId, requestObject);
		// This check also clears the enrollment row, so fetching data for a user who no longer
		// qualifies removes that user's offline enrollment on this machine.
		if(enrollmentToken == null || !enrollmentToken.isEnrolled() || userSid == null) {
			removeUserEnrollment(loginId, agentId);
			return null;
		}
		JSONObject policyData = getMFAProps(enrollmentToken, requestObject);
		Long limitType = requestObject.optLong("IS_LIMITED", 0);
		// Only limit types 1 and 2 carry the configured value; any other type, such as the default
		// 0, sends -1.
		if(limitType == 1 || limitType == 2) {
			policyData.put("OFFLINE_MFA_LIMIT_VALUE", requestObject.getLong("OFFLINE_MFA_LIMIT_VALUE"));
		}
		else {
			policyData.put("OFFLINE_MFA_LIMIT_VALUE", -1L);
		}
		policyData.put("OFFLINE_MFA_LIMIT_TYPE", limitType);
		// The usage scenario mask comes from the SSPSecurity settings and is 0 when the column is
		// absent.
		policyData.put("MACHINE_MFA_USAGE_SCENARIO_MASK", MFAUtil.getRequiredPCValues(policyId, new JSONArray().put("MACHINE_MFA_USAGE_SCENARIO_MASK"), "SSPSecurity").optInt("MACHINE_MFA_USAGE_SCENARIO_MASK"));
		
		JSONObject policySpecificAuthData = getPolicySpecificAuthData(policyId, rb);
		// Must run after getMFAProps, whose ENROLLED_AUTHS list this call consumes; it also
		// encrypts each secret for the current agent.
		JSONObject userAuthData = getUserSpecificAuthData(policyData, policySpecificAuthData, loginId);
		offlineMFAData.put("USER_SID", userSid);
		
		String offlineUserName = loginName + "@" + DomainHandler.getDomainDNSName(domain);
		offlineMFAData.put("USER_NAME", offlineUserName.toLowerCase());
		
		JSONObject userData = new JSONObject();
		userData.put("AUTH_ENROLLMENT", userAuthData);
		
		offlineMFAData.put("POLICY_DATA", policyData);
		offlineMFAData.put("USER_DATA", userData);
		
		return offlineMFAData;
	}
	
	/**
	 * Returns null when no row matches this login and machine, when the row has no LOCAL_USER_SID,
	 * or on an error.
	 */
	public static String getLocalUserSID(Long loginId, String agentId) {
		String userSID = null;
		try {
			logger.log(Level.INFO, "OfflineMFAHandler::getLocalUserSID:: Get Local User SID from table.");
			Long uniqueIdMapping = getAgentUniqueMappingId(agentId);
			Criteria criteria = new Criteria(new Column(OFFLINE_ENROLLMENT_MAPPING_TABLE, AGENT_UNIQUE_MAPPING_ID), uniqueIdMapping, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(new Column(OFFLINE_ENROLLMENT_MAPPING_TABLE, LOGIN_ID),loginId, QueryConstants.EQUAL));
			Row row = DBUtil.getFirstRow(OFFLINE_ENROLLMENT_MAPPING_TABLE, criteria);
			if(row != null){
				userSID = (String) row.get(LOCAL_USER_SID);
			}
		} 
		catch (Exception e) {
			logger.log(Level.SEVERE, "OfflineMFAHandler::getLocalUserSID:: error occurred while getting local user SID ",e);
		}
		return userSID;
	}
	
	/**
	 * For each user enrolled on the agent, lists a lower-cased name@dns-domain when the agent is
	 * not Windows or Windows Server, and otherwise the user's SID, skipping users whose SID cannot
	 * be found. An empty array means no users; null means the lookup failed.
	 */
	public static JSONArray getEnrolledUserList(String agentId)
	{
		JSONArray enrolledUsers = new JSONArray();
		try
		{
			SelectQuery sq = new SelectQueryImpl(new Table(OFFLINE_ENROLLMENT_MAPPING_TABLE));
			Long uniqueIdMapping = getAgentUniqueMappingId(agentId);
			sq.setCriteria(new Criteria(new Column(OFFLINE_ENROLLMENT_MAPPING_TABLE, AGENT_UNIQUE_MAPPING_ID), uniqueIdMapping, QueryConstants.EQUAL));
	    	sq.addJoin(new Join(OFFLINE_ENROLLMENT_MAPPING_TABLE, "AaaLogin", new String[] { LOGIN_ID }, new String[] { "LOGIN_ID" }, 2));
	    	sq.addSelectColumn(new Column(null, "*"));
	    	
	    	DataObject dataObj = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().get(sq);
	    	if (!dataObj.isEmpty())
	    	{
	    		Iterator it = dataObj.getRows("AaaLogin");
	    		// The agent's OS type is read once per call and applies to every listed user.
	    		Long osTypeID = (Long) DBUtil.getColumnValue("AgentComputerDetails", "OS_TYPE_ID", new Criteria(Column.getColumn("AgentComputerDetails", "AGENT_ID"), agentId, QueryConstants.EQUAL));
	    		while (it.hasNext())
	    		{
	    			Row r = (Row) it.next();
	    			if(!(osTypeID.equals(LogonAgentConstants.WINDOWS_OS_TYPE) || osTypeID.equals(LogonAgentConstants.WINDOWS_SERVER_OS_TYPE))) {
	    				String offlineUserName = r.get("NAME") + "@" + DomainHandler.getDomainDNSName((String)r.get("DOMAINNAME"));
	    				enrolledUsers.put(offlineUserName.toLowerCase());
	    			}
	    			else {
	    				String domainName = (String) r.get("DOMAINNAME");
	    				Long loginId = (Long) r.get("LOGIN_ID");
	    				Boolean isLocalUserDomain = CommonUtil.isLocalUserDomain(domainName);
	    				String userSid = null;
	    				if(isLocalUserDomain){
	    					userSid = getLocalUserSID(loginId, agentId);
	    				}
	    				else {
	    					String sidTableName = com.adventnet.sym.adsm.common.server.util.CommonUtil.getDomainUserTableName(domainName);
	    					userSid = (String) DBUtil.getColumnValue(sidTableName, "SID_STRING", new Criteria(Column.getColumn(sidTableName, "SAM_ACCOUNT_NAME"), (String) r.get("NAME"), QueryConstants.EQUAL));
	    				}
	    				// Falls back to the directory's objectSID only for domain users; local
	    				// users rely solely on the SID stored at enrollment.
	    				if( userSid == null && !isLocalUserDomain) {
	    					Properties userPro = UserUtil.getUserObjectDetails((String) r.get("NAME"), domainName, new String[] {"objectSID"}, true);
	    					userSid = userPro.get("objectSID") != null ? (String) ((ArrayList)userPro.get("objectSID")).get(0) : null;
	    				}
	    				if(userSid != null) {
	    					enrolledUsers.put(userSid);
	    				}
	    			}
	    		}
	    	} 
	    	return enrolledUsers;
		}
		catch(Exception ex)
		{
		    logger.log(Level.SEVERE, ("Error while getting offline enrolled users sid: " + ex.getMessage()));
			return null;
		}
	}
	
	/**
	 * Returns null when the user has no row on this machine or on an error. Otherwise it stores a
	 * fresh token and creation time, overwriting any earlier token, so only the latest one can
	 * pass validateDataAccessToken.
	 */
	public static String generateUserEnrollmentAccessToken(Long loginId, String agentId)
	{
		try
		{
			Long uniqueIdMapping = getAgentUniqueMappingId(agentId);
			Criteria crit= new Criteria(Column.getColumn(OFFLINE_ENROLLMENT_MAPPING_TABLE, LOGIN_ID), loginId, QueryConstants.EQUAL);
			crit=crit.and(new Criteria(Column.getColumn(OFFLINE_ENROLLMENT_MAPPING_TABLE, AGENT_UNIQUE_MAPPING_ID), uniqueIdMapping, QueryConstants.EQUAL));
			DataObject dataObject = DBUtil.getDataObject(OFFLINE_ENROLLMENT_MAPPING_TABLE, crit);
			logger.log(Level.INFO,"Generating unique offline enrollment user access token...");
			if(dataObject.isEmpty()){
				return null;
			}
			else {
		        Long createdTime = System.currentTimeMillis();
				String token = StringUtil.getUniqueToken();
				Row row = dataObject.getRow(OFFLINE_ENROLLMENT_MAPPING_TABLE,crit);
				row.set(ACCESS_TOKEN, token);
				row.set(ACCESS_TOKEN_CREATED_TIME, createdTime);
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
				return token;
			}
		}
		catch(Exception ex)
		{
	        logger.log(Level.SEVERE, "Error while generate offline enrollment unique token: " + ex.getMessage());
			return null;
		}
	}
	
	/**
	 * Finds the row by machine and token and returns its login id. An unknown token, an expired
	 * one or any error yields null; the two exceptions thrown here are caught below and only their
	 * messages logged. Example: a token created at time t passes at t+59999 ms and fails at
	 * t+60000 ms.
	 */
	public static Long validateDataAccessToken(String agentId, String accessToken) {
		Long userLoginId = null;
		try {
			Long uniqueIdMapping = getAgentUniqueMappingId(agentId);
	        Criteria criteria = new Criteria(Column.getColumn(OFFLINE_ENROLLMENT_MAPPING_TABLE, AGENT_UNIQUE_MAPPING_ID), uniqueIdMapping, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(OFFLINE_ENROLLMENT_MAPPING_TABLE, ACCESS_TOKEN),accessToken, QueryConstants.EQUAL));
	        DataObject dataObject = DBUtil.getDataObject(OFFLINE_ENROLLMENT_MAPPING_TABLE, criteria);
            if(dataObject.isEmpty()){
                logger.log(Level.SEVERE, "OfflineMFAHandler :: validateDataAccessToken : invalid user access token");
                throw new Exception("INVALID_DATA_ACCESS_TOKEN");
            }
            Row row = dataObject.getRow(OFFLINE_ENROLLMENT_MAPPING_TABLE, criteria);
            Long accesstokenTime = (Long) row.get(ACCESS_TOKEN_CREATED_TIME);
            if((System.currentTimeMillis() - accesstokenTime) >= ACCESS_TOKEN_EXPIRY_TIME){
                logger.log(Level.SEVERE, "OfflineMFAHandler :: validateDataAccessToken : user access token is expired");
                throw new Exception("DATA_ACCESS_TOKEN_EXPIRED");
            }
            userLoginId = (Long) row.get(LOGIN_ID);
        }
        catch (Exception ex){
            logger.log(Level.SEVERE, "OfflineMFAHandler :: validateDataAccessToken :Error while generate offline enrollment unique token: " + ex.getMessage());
			return null;
        }
		return userLoginId;
    }
	
	/**
	 * Deletes enrollments whose mapping row id is in the list and whose user belongs to
	 * domainName, always sparing rows of the currently logged-on user. An empty list deletes
	 * nothing; failures are only logged.
	 */
	public static void disEnrollDevices(ArrayList<String> uniqueMappingIdList, String domainName) {
		try {
		   DeleteQuery deleteQuery = new DeleteQueryImpl(OFFLINE_ENROLLMENT_MAPPING_TABLE);
	       deleteQuery.addJoin(new Join(Table.getTable(OFFLINE_ENROLLMENT_MAPPING_TABLE), Table.getTable("AaaLogin"), new String[] {LOGIN_ID}, new String[] {LOGIN_ID}, Join.INNER_JOIN));
	       Long loggedOnUserId = AuthUtil.getUserCredential().getLoginId();
		   String[] uniqueMappingIds =uniqueMappingIdList.toArray(new String[uniqueMappingIdList.size()]);
	       if (uniqueMappingIds != null && uniqueMappingIds.length != 0) {
	           Criteria crit= new Criteria(Column.getColumn(OFFLINE_ENROLLMENT_MAPPING_TABLE, UNIQUE_MAPPING_ID), uniqueMappingIds, QueryConstants.IN);
	           crit = crit.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL));
	           crit = crit.and(new Criteria(Column.getColumn(OFFLINE_ENROLLMENT_MAPPING_TABLE, LOGIN_ID), loggedOnUserId, QueryConstants.NOT_EQUAL));
		       deleteQuery.setCriteria(crit);
	           CommonUtil.getPersistence().delete(deleteQuery);
	        }
		}catch (Exception e) {
			logger.log(Level.SEVERE,"OFFLINEMFAHandler :: disEnrollDevices : Exception - ",e);
		}
	}
	 
	/**
	 * Same as the overload above but selects users by login name within the domain, and it also
	 * spares the logged-on user's own rows.
	 */
	public static void disEnrollDevices(String[] usersToDelete, String domainName) {
		 try {
			 DeleteQuery deleteQuery = new DeleteQueryImpl(OFFLINE_ENROLLMENT_MAPPING_TABLE);
	         Join join = new Join(OFFLINE_ENROLLMENT_MAPPING_TABLE, "AaaLogin", new String[] {LOGIN_ID}, new String[] {LOGIN_ID}, Join.INNER_JOIN);
	         deleteQuery.addJoin(join);
	   	     Long loggedOnUserId = AuthUtil.getUserCredential().getLoginId();
	   	     if (usersToDelete != null && usersToDelete.length != 0) {
	   	    	 Criteria crit = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL);
	   	    	 crit = crit.and(new Criteria(Column.getColumn("AaaLogin", "NAME"), usersToDelete, QueryConstants.IN, false));
	   	    	 crit = crit.and(new Criteria(Column.getColumn(OFFLINE_ENROLLMENT_MAPPING_TABLE, LOGIN_ID), loggedOnUserId, QueryConstants.NOT_EQUAL));
	   	    	 deleteQuery.setCriteria(crit);
	   	    	 CommonUtil.getPersistence().delete(deleteQuery);
	   	     }
	   	} catch (Exception e) {
			logger.log(Level.SEVERE,"OFFLINEMFAHandler :: disEnrollDevices : Exception - ",e);
		} 
	}
	 
	/**
	 * The host argument is resolved as an agent id, and only the row for this login on that
	 * machine is deleted.
	 */
	public static void disEnrollUserEnrollment(Long loginId,String host) {
	    try {
	    	Long uniqueIdMapping = getAgentUniqueMappingId(host);
			DeleteQuery deleteQuery = new DeleteQueryImpl(OFFLINE_ENROLLMENT_MAPPING_TABLE);
			Criteria criteria = new Criteria(Column.getColumn(OFFLINE_ENROLLMENT_MAPPING_TABLE, AGENT_UNIQUE_MAPPING_ID), uniqueIdMapping, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(OFFLINE_ENROLLMENT_MAPPING_TABLE, LOGIN_ID),loginId, QueryConstants.EQUAL));
			deleteQuery.setCriteria(criteria);
			CommonUtil.getPersistence().delete(deleteQuery);
		}catch (Exception e) {
			logger.log(Level.SEVERE,"OFFLINEMFAHandler :: disEnrollUserEnrollment : Exception - ",e);
		}
	}
	 
	/**
	 * Returns one object per machine the user is enrolled on, joined to the agent details, with
	 * enrollment and sync times formatted for the user's time zone and the given locale. On an
	 * error the devices read so far are returned, and the connection and data set are closed in
	 * every case.
	 */
	public static JSONArray getEnrolledDevices(Long loginId, Locale locale){
		JSONArray devices = new JSONArray();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			SelectQuery query = new SelectQueryImpl(new Table(OFFLINE_ENROLLMENT_MAPPING_TABLE));
			query.setCriteria(new Criteria(new Column(OFFLINE_ENROLLMENT_MAPPING_TABLE,LOGIN_ID), loginId, QueryConstants.EQUAL));
			query.addJoin(new Join(OFFLINE_ENROLLMENT_MAPPING_TABLE, "AgentComputerDetails", new String[] { AGENT_UNIQUE_MAPPING_ID }, new String[] { UNIQUE_MAPPING_ID }, Join.INNER_JOIN));
			query.addSelectColumn(new Column("AgentComputerDetails", "AGENT_ID"));
			query.addSelectColumn(new Column("AgentComputerDetails", "OS_TYPE_ID"));
			query.addSelectColumn(new Column(OFFLINE_ENROLLMENT_MAPPING_TABLE, ENROLLED_TIME));
			query.addSelectColumn(new Column(OFFLINE_ENROLLMENT_MAPPING_TABLE, LAST_SYNCED_TIME));
			query.addSelectColumn(new Column("AgentComputerDetails", "COMPUTER_NAME"));
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			while(dataSet.next()){
	           	JSONObject device = new JSONObject();
	           	device.put("AGENT_ID", dataSet.getValue("AGENT_ID"));
	           	device.put("OS_TYPE_ID",dataSet.getValue("OS_TYPE_ID"));
	           	device.put("COMPUTER_NAME",dataSet.getValue("COMPUTER_NAME"));
	           	device.put(ENROLLED_TIME,TimeZoneUtil.getTimeInCustomFormat((Long)dataSet.getValue(ENROLLED_TIME),loginId,locale));
	           	device.put(LAST_SYNCED_TIME,TimeZoneUtil.getTimeInCustomFormat((Long)dataSet.getValue(LAST_SYNCED_TIME),loginId,locale));
	           	devices.put(device);
			}
		}catch (Exception e) {
			logger.log(Level.SEVERE,"OFFLINEMFAHandler :: getEnrolledDevices : Exception - ",e);
		}finally{
		    DBUtil.closeQuietly(connection, dataSet);
		}
		return devices;
	 }
	
	public static boolean isLimitReachedMFARequest(JSONObject requestObject) {
		return requestObject.optBoolean(IS_OFFLINE_LIMIT_REACHED_PARAM, false);
	}
	
	/**
	 * Forced enrollment applies only when the policy sets IS_ENROLLMENT_FORCED and the user has no
	 * row on this agent yet.
	 */
	public static boolean isEnrollmentForced(Long userLoginId,Long policyId,String currentAgentId) {
		boolean isUserEnrolledForOffline = OfflineMFAHandler.isEnrolled(userLoginId, currentAgentId);
        Boolean isOfflineEnrollmentForced = (Boolean) DBUtil.getColumnValue(OFFLINE_MFA_SETTINGS, IS_ENROLLMENT_FORCED, new Criteria(Column.getColumn(OFFLINE_MFA_SETTINGS, "POLICY_ID"), policyId, QueryConstants.EQUAL));
		return !isUserEnrolledForOffline && isOfflineEnrollmentForced;
	}
	
	/**
	 * Stamps the current time as LAST_SYNCED_TIME on this login's row for the machine; when no row
	 * matches, the update changes nothing.
	 */
	public static void updateLastSyncedTime(Long loginId,String agentId) {
		try {
			Long uniqueIdMapping = getAgentUniqueMappingId(agentId);
			UpdateQuery updateQuery = new UpdateQueryImpl(OfflineMFAHandler.OFFLINE_ENROLLMENT_MAPPING_TABLE);
	        Criteria crit= new Criteria(Column.getColumn(OfflineMFAHandler.OFFLINE_ENROLLMENT_MAPPING_TABLE, LOGIN_ID), loginId, QueryConstants.EQUAL);
	        crit=crit.and(new Criteria(Column.getColumn(OfflineMFAHandler.OFFLINE_ENROLLMENT_MAPPING_TABLE, AGENT_UNIQUE_MAPPING_ID), uniqueIdMapping, QueryConstants.EQUAL));
	        updateQuery.setCriteria(crit);
	        Long currentTime = System.currentTimeMillis();
	        updateQuery.setUpdateColumn(LAST_SYNCED_TIME,currentTime);
	        DBUtil.getPersistence().update(updateQuery);
		}catch(Exception e) {
			logger.log(Level.SEVERE,"OFFLINEMFAHandler :: updateLastSyncedTime : Exception - ",e);
		}
	}
	
	/**
	 * Deletes enrollments for logins produced by the derived column's subquery whose
	 * SSPUserPropertyMap row has ENROLLMENT_TYPE 0; failures are only logged.
	 */
	public  static void removeDisenrolledUserEnrollment(DerivedColumn userIDColumn)
	{
	    try
		{
		    DeleteQuery deleteQuery = new DeleteQueryImpl(OFFLINE_ENROLLMENT_MAPPING_TABLE);
		    deleteQuery.addJoin(new Join(Table.getTable(OFFLINE_ENROLLMENT_MAPPING_TABLE), Table.getTable("SSPUserPropertyMap"),new String[]{LOGIN_ID},new String[]{"USER_LOGIN_ID"},Join.INNER_JOIN));
		    Criteria crit= new Criteria(Column.getColumn(OFFLINE_ENROLLMENT_MAPPING_TABLE, LOGIN_ID), userIDColumn, QueryConstants.IN);
		    crit=crit.and(new Criteria(Column.getColumn("SSPUserPropertyMap", "ENROLLMENT_TYPE"), 0, QueryConstants.EQUAL));
		    deleteQuery.setCriteria(crit);
		    DBUtil.getPersistence().delete(deleteQuery);
		}catch(Exception e)
		{
		    logger.log(Level.SEVERE,"OFFLINEMFAHandler :: removeUsersEnrollment : Exception - ",e);
		}
	}
}
