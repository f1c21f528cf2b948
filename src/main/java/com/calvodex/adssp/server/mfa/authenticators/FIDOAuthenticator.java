/*
 * Implements the FIDO/WebAuthn second factor: it stores per-policy settings, walks users through
 * registering platform authenticators or roaming security keys, builds assertion request options,
 * records successful verifications, and deletes credentials on disenrollment or when the relying
 * party identifier changes. Enrollment is a three-call exchange kept in the HTTP session. A call
 * without CREDENTIAL_NAME stores PUBLICKEY_CREDENTIAL_CREATION_OPTIONS. A call carrying
 * FIDO_ENROLLMENT_RESPONSE validates against those options and stores RegistrationData and
 * FIDO_TYPE. A call with CREDENTIAL_NAME saves the credential and clears the attributes.
 * Verification likewise needs loadVerificationData to put request options into MFA_PROPS before
 * doAuthenticate can check a response, and most lookups first map a login ID to its
 * USER_ENROLLMENT_ID.
 */
package com.calvodex.adssp.server.mfa.authenticators;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mfa.audit.MFAAudit;
import com.calvodex.adssp.server.mfa.authenticators.constants.FIDOConstants;
import com.calvodex.adssp.server.mfa.util.EnrollmentSyncUpdate;
import com.calvodex.adssp.server.mfa.util.FIDOUtil;
import com.calvodex.adssp.server.mobile.MobileUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.UserUtil;
import com.webauthn4j.data.RegistrationData;
import com.webauthn4j.validator.exception.BadOriginException;
import com.webauthn4j.validator.exception.BadRpIdException;
import com.webauthn4j.validator.exception.BadSignatureException;
import com.webauthn4j.validator.exception.MaliciousCounterValueException;
import com.webauthn4j.validator.exception.NotAllowedCredentialIdException;
import com.webauthn4j.validator.exception.ValidationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class FIDOAuthenticator implements MultiFactAuthenticatorInterface {
	private static Logger logger = Logger.getLogger(FIDOAuthenticator.class.getName());

	/**
	 * Table names used throughout; the credential table ties each credential row to its owner's
	 * USER_ENROLLMENT_ID and to the CONFIG_ID it was enrolled under.
	 */
	public static final String SSP_FIDO_CONFIG_TABLE = "SSPFIDOConfiguration";
	public static final String SSP_FIDO_USER_ENROLLMENT_TABLE = "SSPFIDOUserEnrollment";
	public static final String SSP_FIDO_CREDENTIAL_ENROLLMENT_TABLE = "SSPFIDOUserEnrollmentVsCredential";

	/**
	 * Parallel arrays: label i in the UI pairs with placeholder value i stored in the username
	 * pattern. The order matters because getUserNamePrefixSuffixIndex returns an index into the
	 * value array that is then used to read the label array, and the DEFAULT_ constants pick fixed
	 * positions.
	 */
	public static final String[] SUPPORTED_USERNAME_PREFIX_SUFFIX_LABEL = { "user_name", "userPrincipalName", "emailId", "domain_dns_name", "domain_flat_name", "EMPTY" };
	public static final String[] SUPPORTED_USERNAME_PREFIX_SUFFIX_VALUE = { "%userName%", "%userPrincipalName%", "%emailId%", "%domainDNSName%", "%domainFlatName%", "%%" };
	/**
	 * Filled in the static block with {CLIENT_VALUE, SERVER_VALUE} objects; it is public and
	 * mutable, and getConfiguration puts this same instance into every response.
	 */
	public static JSONArray supportedUsernamePrefixSuffixParam = new JSONArray();

	/**
	 * Separators placed between prefix and suffix. Each stored value is wrapped in percent signs
	 * so the whole pattern can be split by the %...% regex in setConfiguredUsernamePattern and
	 * later unwrapped by getFIDOUserName.
	 */
	public static final String[] SUPPORTED_USERNAME_INFIX_LABEL = { "\\", "@", "EMPTY" };
	public static final String[] SUPPORTED_USERNAME_INFIX_VALUE = { "%\\%", "%@%", "%%" };
	public static JSONArray supportedUsernameInfixParam = new JSONArray();

	/**
	 * Labels are resource bundle keys and values are AuthenticatorAttachment ordinals. The stored
	 * FIDO_TYPES column holds one of these ordinals, or 2 when both are allowed, and the switch in
	 * setConfiguredFIDOType pairs cases 0 and 1 with array positions 0 and 1.
	 */
	public static final String[] FIDO_TYPES_LABEL = {"adssp.configuration.mfa.fido.platform_type_label_Platform", "adssp.configuration.mfa.fido.platform_type_label_Roaming"};
	public static final int[] FIDO_TYPES_VALUE = { FIDOConstants.AuthenticatorAttachment.PLATFORM.ordinal(), FIDOConstants.AuthenticatorAttachment.CROSS_PLATFORM.ordinal() };
	public static JSONArray fidoTypesParam = new JSONArray();

	/**
	 * The stored USER_VERIFICATION_REQUIREMENT is the enum ordinal; getFIDOVerificationParam turns
	 * it back into the enum with values()[ordinal] and sends its string value to the browser.
	 */
	public static final String[] USER_VERIFICATION_REQUIREMENT_LABEL = {"adssp.configuration.mfa.fido.user_verification_label_Discouraged", "adssp.configuration.mfa.fido.user_verification_label_Preferred","adssp.configuration.mfa.fido.user_verification_label_Required"};
	public static final int[] USER_VERIFICATION_REQUIREMENT_VALUE = { FIDOConstants.UserVerificationRequirement.DISCOURAGED.ordinal(), FIDOConstants.UserVerificationRequirement.PREFERRED.ordinal(), FIDOConstants.UserVerificationRequirement.REQUIRED.ordinal() };
	public static JSONArray userVerificationRequirementParam = new JSONArray();

	/**
	 * Maps a stored user verification ordinal to its resource bundle label key so the configured
	 * choice can be shown as text; filled once in the static block.
	 */
	private static Map<Integer, String> configuredUserVerificationRequirement;

	/**
	 * Defaults used when the policy has no FIDO configuration: prefix %userName%, infix %@% and
	 * suffix %domainFlatName%. For login JDoe in flat domain CORP, getFIDOUserName expands this to
	 * jdoe@corp.
	 */
	public static final String DEFAULT_USERNAME_PREFIX = SUPPORTED_USERNAME_PREFIX_SUFFIX_VALUE[0];
	public static final String DEFAULT_USERNAME_INFIX = SUPPORTED_USERNAME_INFIX_VALUE[1];
	public static final String DEFAULT_USERNAME_SUFFIX = SUPPORTED_USERNAME_PREFIX_SUFFIX_VALUE[4];
	/**
	 * Up to three credentials per user, passkeys (backup-eligible credentials) allowed, and
	 * verification at the PREFERRED ordinal, until a policy stores other values.
	 */
	public static final int DEFAULT_MAXIMUM_ENROLLMENT_COUNT = 3;
	public static final boolean DEFAULT_IS_PASSKEY_ALLOWED = true;
	public static final int DEFAULT_USER_VERIFICATION = USER_VERIFICATION_REQUIREMENT_VALUE[1];

	/**
	 * Holds both attachment ordinals, meaning platform and roaming are both allowed.
	 * setConfiguredFIDOType also returns it for a stored type of 2.
	 */
	public static JSONArray defaultFIDOTypes = new JSONArray();

	/**
	 * Transport flags are distinct powers of two, so several fit in one TRANSPORT_TYPES integer;
	 * USB plus NFC is 1 | 2 = 3. getEnrolledCredential hands the stored integer to
	 * FIDOUtil.getTransportsArray.
	 */
	public static final int USB_TRANSPORT_BIT_VALUE = 1;
	public static final int NFC_TRANSPORT_BIT_VALUE = 2;
	public static final int BLE_TRANSPORT_BIT_VALUE = 4;
	public static final int HYBRID_TRANSPORT_BIT_VALUE = 8;
	public static final int INTERNAL_TRANSPORT_BIT_VALUE = 16;

	public static final int MAXIMUM_CLIENT_USER_AGENT_STRING_LENGTH = 500;

	static {
		for (int i = 0; i < SUPPORTED_USERNAME_PREFIX_SUFFIX_LABEL.length; i++) {
			supportedUsernamePrefixSuffixParam.put(new JSONObject().put("CLIENT_VALUE", SUPPORTED_USERNAME_PREFIX_SUFFIX_LABEL[i]).put("SERVER_VALUE", SUPPORTED_USERNAME_PREFIX_SUFFIX_VALUE[i]));
		}
		for (int i = 0; i < SUPPORTED_USERNAME_INFIX_LABEL.length; i++) {
			supportedUsernameInfixParam.put(new JSONObject().put("CLIENT_VALUE", SUPPORTED_USERNAME_INFIX_LABEL[i]).put("SERVER_VALUE", SUPPORTED_USERNAME_INFIX_VALUE[i]));
		}
		for (int i = 0; i < FIDO_TYPES_LABEL.length; i++) {
			fidoTypesParam.put(new JSONObject().put("CLIENT_VALUE", FIDO_TYPES_LABEL[i]).put("SERVER_VALUE", FIDO_TYPES_VALUE[i]));
		}
		for (int i = 0; i < FIDO_TYPES_VALUE.length; i++) {
			defaultFIDOTypes.put(FIDO_TYPES_VALUE[i]);
		}
		for (int i = 0; i < USER_VERIFICATION_REQUIREMENT_LABEL.length; i++) {
			userVerificationRequirementParam.put(new JSONObject().put("CLIENT_VALUE", USER_VERIFICATION_REQUIREMENT_LABEL[i]).put("SERVER_VALUE", USER_VERIFICATION_REQUIREMENT_VALUE[i]));
		}
		configuredUserVerificationRequirement = new HashMap<Integer, String>();
		configuredUserVerificationRequirement.put(FIDOConstants.UserVerificationRequirement.DISCOURAGED.ordinal(), USER_VERIFICATION_REQUIREMENT_LABEL[0]);
		configuredUserVerificationRequirement.put(FIDOConstants.UserVerificationRequirement.PREFERRED.ordinal(), USER_VERIFICATION_REQUIREMENT_LABEL[1]);
		configuredUserVerificationRequirement.put(FIDOConstants.UserVerificationRequirement.REQUIRED.ordinal(), USER_VERIFICATION_REQUIREMENT_LABEL[2]);
	}

	/**
	 * Fills resultJSON for the admin configuration screen. For a configured policy, the stored
	 * pattern is split into prefix, infix and suffix, and the type and verification values get
	 * display text. Otherwise every field comes from the DEFAULT_ constants, and the relying party
	 * identifier defaults to the access URL's server name. The option lists and an https flag are
	 * always added, so the screen can build its choices.
	 */
	@Override
	public void getConfiguration(Long AuthID, Long policyID, JSONObject reqParamJSON, JSONObject resultJSON) throws Exception {
		JSONObject configDetails = getConfigurationDetails(policyID, reqParamJSON);
		JSONObject accessURLProperties = AccessURLHandler.getAccessURLProperties();
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(reqParamJSON);

		// IS_NOT_CONFIGURED_FOR_POLICY defaults to true when absent, so a missing flag counts as
		// no configuration.
		if (!configDetails.optBoolean("IS_NOT_CONFIGURED_FOR_POLICY", true)) {
			setConfiguredUsernamePattern(configDetails);
			setConfiguredFIDOType(configDetails, reqParamJSON);
			// The stored ordinal must be one of the three keys in
			// configuredUserVerificationRequirement; the map gives the label key and rb translates
			// it.
			configDetails.put("CONFIGURED_USER_VERIFICATION_REQUIREMENT_TEXT", rb.getString(configuredUserVerificationRequirement.get(configDetails.getInt("USER_VERIFICATION_REQUIREMENT"))));
		} else {
			configDetails.put("USERNAME_PREFIX", DEFAULT_USERNAME_PREFIX);
			configDetails.put("USERNAME_INFIX", DEFAULT_USERNAME_INFIX);
			configDetails.put("USERNAME_SUFFIX", DEFAULT_USERNAME_SUFFIX);
			// Defaults use the array form of FIDO_TYPES that the screen expects, whereas stored
			// configurations hold one integer that setConfiguredFIDOType converts.
			configDetails.put("FIDO_TYPES", defaultFIDOTypes);
			configDetails.put("IS_PASSKEY_ALLOWED", DEFAULT_IS_PASSKEY_ALLOWED);
			configDetails.put("USER_VERIFICATION_REQUIREMENT", DEFAULT_USER_VERIFICATION);
			configDetails.put("MAXIMUM_ENROLLMENT_COUNT", DEFAULT_MAXIMUM_ENROLLMENT_COUNT);
			configDetails.put("RELYING_PARTY_IDENTIFIER", accessURLProperties.getString("SERVER_NAME"));
		}
		resultJSON.put("FIDO_AUTH_PROPS", configDetails);
		resultJSON.put("ACCESS_URL_SERVER_NAME", accessURLProperties.getString("SERVER_NAME"));
		resultJSON.put("SUPPORTED_USER_PREFIX_SUFFIX", supportedUsernamePrefixSuffixParam);
		resultJSON.put("SUPPORTED_USER_INFIX", supportedUsernameInfixParam);
		resultJSON.put("FIDO_TYPES", fidoTypesParam);
		resultJSON.put("USER_VERIFICATION", userVerificationRequirementParam);
		resultJSON.put("IS_SSL_ENABLED", accessURLProperties.getString("PROTOCOL").equalsIgnoreCase("https"));
	}

	/**
	 * Validates and saves a policy's FIDO settings. Checks run in order: an https access URL; a
	 * well-formed relying party identifier that CommonUtil.isParentDomain accepts against the
	 * access URL server name; and, for non-technician policies, a username pattern naming exactly
	 * one identity placeholder. A failed check throws an exception whose message is a resource
	 * key; the catch translates it into respObj and returns false. assignUnMappedPolicies runs in
	 * finally whatever the outcome.
	 */
	@Override
	public boolean setConfiguration(Long policyId, JSONObject requestObject, JSONObject respObj) throws Exception {
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);
		// When false, the admin only linked an existing configuration to this policy, so nothing
		// is saved and only the CONFIG_ID mapping is set.
		Boolean isFIDOAuthValuesChanged = requestObject.getBoolean("isFIDOAuthValuesChanged");
		Long configId = requestObject.has("CONFIG_ID") ? requestObject.getLong("CONFIG_ID") : null;
		try {
			JSONObject accessURLProperties = AccessURLHandler.getAccessURLProperties();
			boolean isTechnicianPolicyID = PolicyHandler.isTechnicianPolicyID(policyId);
			

		    // The indexOf searches for serName% and serPrincipalName% leave out the first letter,
		    // so they match both the lower-case and caps placeholders, such as %userName% and
		    // %capsUserName%. Email is compared as the whole value. Technician policies skip this
		    // check.
		    boolean isUsernameNotPresent = !isTechnicianPolicyID
		    		&& requestObject.getString("USERNAME_PREFIX").indexOf("serName%") == -1
		            && requestObject.getString("USERNAME_PREFIX").indexOf("serPrincipalName%") == -1
		            && !requestObject.getString("USERNAME_PREFIX").equalsIgnoreCase("%emailId%")
		            && requestObject.getString("USERNAME_SUFFIX").indexOf("serName%") == -1
		            && requestObject.getString("USERNAME_SUFFIX").indexOf("serPrincipalName%") == -1
		            && !requestObject.getString("USERNAME_SUFFIX").equalsIgnoreCase("%emailId%");

			
		    // True when an identity placeholder appears in both prefix and suffix, for example
		    // %userName% as prefix and %capsUserName% as suffix, which would repeat the name in
		    // the generated user name. && binds tighter than ||, so each prefix/suffix pair is
		    // tested on its own.
		    boolean isUsernameRepeated = !isTechnicianPolicyID && 
		    		(requestObject.getString("USERNAME_PREFIX").indexOf("serName%") != -1
		            && requestObject.getString("USERNAME_SUFFIX").indexOf("serName%") != -1
		            || requestObject.getString("USERNAME_PREFIX").indexOf("serPrincipalName%") != -1
		            && requestObject.getString("USERNAME_SUFFIX").indexOf("serPrincipalName%") != -1
		            || requestObject.getString("USERNAME_PREFIX").indexOf("%emailId%") != -1
		            && requestObject.getString("USERNAME_SUFFIX").indexOf("%emailId%") != -1);


			// https is checked first; the thrown message is the resource key later shown to the
			// admin.
			if (!accessURLProperties.getString("PROTOCOL").equalsIgnoreCase("https")) {
				throw new Exception("adssp.configuration.mfa.fido.enable_https");
			}
			if (!CommonUtil.isValidDomainName(requestObject.getString("RELYING_PARTY_IDENTIFIER"))) {
				throw new Exception("adssp.configuration.mfa.fido.error.invalid_rp_id_format");
			}

			if(!CommonUtil.isParentDomain(accessURLProperties.getString("SERVER_NAME"),requestObject.optString("RELYING_PARTY_IDENTIFIER"))) {
				throw new Exception("adssp.configuration.mfa.fido.error.invalid_rp_id");
			}

			if(isUsernameNotPresent) {
				throw new Exception("adssp.configuration.mfa.fido.error.no_username_email_in_username_pattern");
			}
			
			if (isUsernameRepeated) {
				throw new Exception("adssp.configuration.mfa.fido.error.twice_username_email_in_username_pattern");
			}
			
			// Technician policies must not carry any username pattern field; such a request is
			// rejected as invalid.
			if (PolicyHandler.isTechnicianPolicyID(policyId) && (requestObject.has("USERNAME_PREFIX") || requestObject.has("USERNAME_INFIX") || requestObject.has("USERNAME_SUFFIX"))) {
				throw new Exception("adssp.common.error.inavlid_request");
			}
			
			

			if (isFIDOAuthValuesChanged) {
				// A CONFIG_ID of 0 is treated the same as an absent CONFIG_ID before saving.
				if (configId != null && configId == 0) {
					configId = null;
				}

				// The old identifier is compared only when some policy already maps to a FIDO
				// configuration. It is read without criteria, and updateRPId writes one value to
				// every configuration row, so all rows share a single RP ID.
				boolean isRPIdChanged = false;
				boolean isAnyFIDOConfigEnabled = isAnyFIDOConfigEnabled();
				if (isAnyFIDOConfigEnabled) {
					String oldRPId = (String) DBUtil.getColumnValue(SSP_FIDO_CONFIG_TABLE, "RELYING_PARTY_IDENTIFIER", (Criteria) null);
					isRPIdChanged = !oldRPId.equalsIgnoreCase(requestObject.getString("RELYING_PARTY_IDENTIFIER"));
				}
				// The three parts are joined into USER_NAME_PATTERN, e.g. %userName% + %@% +
				// %domainFlatName% gives %userName%%@%%domainFlatName%, which
				// setConfiguredUsernamePattern later splits again.
				if (requestObject.has("USERNAME_PREFIX") && requestObject.has("USERNAME_INFIX") && requestObject.has("USERNAME_SUFFIX")) {
					String usernamePattern = requestObject.getString("USERNAME_PREFIX") + requestObject.getString("USERNAME_INFIX") + requestObject.getString("USERNAME_SUFFIX");
					requestObject.put("USER_NAME_PATTERN", usernamePattern);
				}
				Boolean configStatus = saveConfiguration(policyId, configId, requestObject);
				// WebAuthn credentials are bound to the RP ID, so after a successful save with a
				// changed identifier, every configuration row gets the new value and every
				// enrolled credential is deleted.
				if (configStatus && isAnyFIDOConfigEnabled && isRPIdChanged) {
					updateRPId(requestObject.getString("RELYING_PARTY_IDENTIFIER"));
					deleteAllCredentials();
				}
				return configStatus;
			} else {
				// Without value changes, only the mapping of the chosen configuration to this
				// policy is recorded; with no CONFIG_ID nothing changes and true is still
				// returned.
				if (configId != null) {
					MFAConfigurationHandler.setAuthConfigVsPolicyMapping(MFAConfigurationHandler.FIDO_AUTH_VERIFICATION_ID, policyId, configId);
				}
				return true;
			}
		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Exception in FIDOAuthenticator.setConfiguration() ::: " + exp.getMessage(), exp);
			// exp.getMessage() is looked up as a resource key, so every message thrown in this try
			// block must be a bundle key.
			respObj.put("statusMessage", rb.getString(exp.getMessage()));
			respObj.put("messageType", "error");
			return false;
		} finally {
			MFAConfigurationHandler.assignUnMappedPolicies();
		}
	}

	/**
	 * Deletes a configuration. If credentials were enrolled under it, the affected users are
	 * written to the update buffer and its domain list is captured before the delete, while the
	 * configuration row still exists. With no credentials, enrollmentSyncUpdate stays null and
	 * that null is what startEnrollmentSyncThread receives.
	 */
	@Override
	public void removeConfiguration(Long configId, Long authID) throws Exception {
		Criteria enrollmentCheckCriteria = new Criteria(Column.getColumn(SSP_FIDO_CREDENTIAL_ENROLLMENT_TABLE, "CONFIG_ID"), configId, 0);
		Boolean isEnrollmentExists = DBUtil.isRowExist(SSP_FIDO_CREDENTIAL_ENROLLMENT_TABLE, enrollmentCheckCriteria);
		EnrollmentSyncUpdate enrollmentSyncUpdate = null;

		if (isEnrollmentExists) {
			enrollmentSyncUpdate = new EnrollmentSyncUpdate(getConfigListAndUpdateTempTableFIDO(configId), PolicyHandler.getDomainListForConfiguration(configId, SSP_FIDO_CONFIG_TABLE, MFAConfigurationHandler.FIDO_AUTH_VERIFICATION_ID), MFAConfigurationHandler.FIDO_AUTH_VERIFICATION_ID);
		}
		DBUtil.delete(SSP_FIDO_CONFIG_TABLE, "CONFIG_ID", configId, 0);
		MultiFactAuthenticatorInterface.super.removeConfiguration(configId, authID);
		EnrollmentHandler.startEnrollmentSyncThread(enrollmentSyncUpdate);

	}

	/**
	 * Returns the string TRUE or FALSE. A user counts as enrolled only with a user enrollment row,
	 * a FIDO configuration for the policy, and a credential whose FIDO_TYPE the policy allows
	 * (either type when the stored value is 2). When passkeys are disallowed, that credential must
	 * also not be backup eligible. AuthID, userName and domainName are not used.
	 */
	@Override
	public String isEnrolled(Long AuthID, Long loginID, Long policyID, String userName, String domainName, JSONObject reqparamJSON) {

		JSONObject configData = getConfigurationDetails(policyID,reqparamJSON);
		Long userEnrollmentId = getUserEnrollmentId(loginID);

		if (userEnrollmentId != null && !configData.optBoolean("IS_NOT_CONFIGURED_FOR_POLICY", true)) {

			int FIDOType = configData.optInt("FIDO_TYPES");
			// FIDO type 2 means both platform and roaming authenticators are allowed
			int FIDOTypeCriteriaValue[] = FIDOType == 2 ? new int[] { FIDOConstants.AuthenticatorAttachment.PLATFORM.ordinal(), FIDOConstants.AuthenticatorAttachment.CROSS_PLATFORM.ordinal() } : new int[] { FIDOType };
			Criteria criteriaForEnrollmentCheck = new Criteria(Column.getColumn(SSP_FIDO_CREDENTIAL_ENROLLMENT_TABLE, "USER_ENROLLMENT_ID"), userEnrollmentId, 0);

			// Comparator 8 is the same constant disEnroll uses for its IN case, so FIDO_TYPE may
			// match any value in the array.
			criteriaForEnrollmentCheck = criteriaForEnrollmentCheck.and(new Criteria(Column.getColumn(SSP_FIDO_CREDENTIAL_ENROLLMENT_TABLE, "FIDO_TYPE"), FIDOTypeCriteriaValue, 8));

			boolean isPasskeyAllowed = configData.optBoolean("IS_PASSKEY_ALLOWED");
			if (!isPasskeyAllowed) {
				// Excluding backup-eligible credentials means a user whose only credentials are
				// passkeys is reported as not enrolled.
				criteriaForEnrollmentCheck = criteriaForEnrollmentCheck.and(new Criteria(Column.getColumn(SSP_FIDO_CREDENTIAL_ENROLLMENT_TABLE, "IS_BACKUP_ELIGIBLE"), false, 0));
			}
			return DBUtil.isRowExist(SSP_FIDO_CREDENTIAL_ENROLLMENT_TABLE, criteriaForEnrollmentCheck) ? "TRUE" : "FALSE";
		}
		return "FALSE";
	}

	/**
	 * Handles self-service enrollment and credential management, choosing one branch per request.
	 * REMOVE and UPDATE edit credentials for users already enrolled or whose token has no
	 * enrollable authenticators. A FIDO_ENROLLMENT_RESPONSE is validated as an attestation. A
	 * request without CREDENTIAL_NAME loads creation options, and any other request saves the
	 * validated credential under the given name. Success is signalled by throwing ADSSPException
	 * with SUCCESS or REGISTRATION_SUCCESS, which the first catch rethrows. Errors put a resource
	 * key into eSTATUS and return normally.
	 */
	@Override
	public void doEnrollmentAction(JSONObject reqParamJSON, JSONObject respObj) throws Exception {
		HttpSession session = (HttpSession) reqParamJSON.opt("SESSION");
		EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
		String attributeAction = reqParamJSON.optString("ACTION", null);
		boolean isEdit = reqParamJSON.optBoolean("IS_EDIT", false);

		// Computed once before the branches; the attestation step, the option-loading step and the
		// final save all honour it, while REMOVE and UPDATE ignore it.
		boolean isEnrollmentLimitReached = isEnrollmentLimitReached(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId());
		try {
			if (reqParamJSON.has("CREDENTIAL_NAME")) {
				// The name arrives URI encoded; it is trimmed, decoded and written back, so every
				// later branch reads the decoded value.
				reqParamJSON.put("CREDENTIAL_NAME", StringUtil.decodeURIComponent(reqParamJSON.getString("CREDENTIAL_NAME").trim()));
			}

			if ((enrollmentToken.isEnrolled() || !enrollmentToken.containsEnrollableAuths()) && isEdit && attributeAction.equalsIgnoreCase("REMOVE")) {
				// Ownership is checked against the session's login ID before deleting. A
				// credential ID belonging to another user fails the check and is audited as a
				// failed disenrollment.
				if (isCredentialOfUser(reqParamJSON.getLong("CREDENTIAL_ID"), enrollmentToken.getLoginId()) && removeCredential(reqParamJSON.getLong("CREDENTIAL_ID"))) {
					MFAAudit.addMFAEnrollmentLog(reqParamJSON, enrollmentToken, "SELF_DISENROLLMENT", "DisEnroll", MFAConfigurationHandler.FIDO_AUTH_VERIFICATION_ID, 1, "adssp.common.text.success");

					// After removal this flag tells the UI whether the user still holds a
					// qualifying credential under the policy.
					boolean isEnrolled = isEnrolled(MFAConfigurationHandler.FIDO_AUTH_VERIFICATION_ID, enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(), "", "", new JSONObject()).equalsIgnoreCase("TRUE");
					respObj.put("ENROLLMENT_REMOVAL_NOT_ALLOWED", isEnrolled);
					respObj.put("sSTATUS", "adssp.common.text.success");
					throw new ADSSPException("SUCCESS");
				}
				MFAAudit.addMFAEnrollmentLog(reqParamJSON, enrollmentToken, "SELF_DISENROLLMENT", "DisEnroll", MFAConfigurationHandler.FIDO_AUTH_VERIFICATION_ID, 3, "adssp.common.text.failure");
				respObj.put("eSTATUS", "adssp.common.text.failed");
				return;
			}

			if ((enrollmentToken.isEnrolled() || !enrollmentToken.containsEnrollableAuths()) && isEdit && attributeAction.equalsIgnoreCase("UPDATE")) {
				if (reqParamJSON.getString("CREDENTIAL_NAME").isEmpty()) {
					respObj.put("eSTATUS", "adssp.domain_user.enrollment.fido.error.empty_credential_name");
					return;
				}
				// The ID of the credential being renamed is passed here, unlike the new-enrollment
				// check, which passes null.
				if (isCredentialNameExist(reqParamJSON.getLong("CREDENTIAL_ID"), reqParamJSON.getString("CREDENTIAL_NAME"), enrollmentToken.getLoginId())) {
					respObj.put("eSTATUS", "adssp.domain_user.enrollment.fido.error.credential_name_exist");
					MFAAudit.addMFAEnrollmentLog(reqParamJSON, enrollmentToken, "SELF_ENROLLMENT", "Enroll", MFAConfigurationHandler.FIDO_AUTH_VERIFICATION_ID, 3, respObj.optString("eSTATUS", "adssp.common.text.failure"));
					return;
				}
				// Only CREDENTIAL_NAME is copied from the request into the row; updateCredential
				// ignores every other key in reqParamJSON.
				if (isCredentialOfUser(reqParamJSON.getLong("CREDENTIAL_ID"), enrollmentToken.getLoginId()) && updateCredential(reqParamJSON.getLong("CREDENTIAL_ID"), new String[] { "CREDENTIAL_NAME" }, reqParamJSON)) {
					respObj.put("sSTATUS", "adssp.common.text.success");
					MFAAudit.addMFAEnrollmentLog(reqParamJSON, enrollmentToken, "SELF_ENROLLMENT", "Enroll", MFAConfigurationHandler.FIDO_AUTH_VERIFICATION_ID, 1, "adssp.common.text.success");
					throw new ADSSPException("SUCCESS");
				}
				respObj.put("eSTATUS", "adssp.common.text.failed");
				return;
			}

			if (reqParamJSON.has("FIDO_ENROLLMENT_RESPONSE")) {
				if (isEnrollmentLimitReached) {
					respObj.put("eSTATUS", "adssp.domain_user.enrollment.fido.enrollment_limit_reached");
					return;
				}
				JSONObject authenticatorAttestationResponseJSON = new JSONObject(StringUtil.decodeURIComponent(reqParamJSON.getString("FIDO_ENROLLMENT_RESPONSE")));
				JSONObject publicKeyCredentialCreationOptions = (JSONObject) session.getAttribute("PUBLICKEY_CREDENTIAL_CREATION_OPTIONS");

				// A credential ID this user already has is refused before any validation work.
				if (isFIDOCredentialIdExist(authenticatorAttestationResponseJSON.getString("id"), enrollmentToken.getLoginId())) {
					respObj.put("eSTATUS", "adssp.common.text.unexpected_error");
					return;
				}
				// Validation failures arrive as webauthn4j ValidationException subclasses and are
				// handled by the second catch.
				RegistrationData registrationData = FIDOUtil.validateEnrollmentResponse(authenticatorAttestationResponseJSON, publicKeyCredentialCreationOptions);
				JSONObject configData = getConfigurationDetails(enrollmentToken.getPolicyId(), reqParamJSON);
				boolean isPasskeyAllowed = configData.getBoolean("IS_PASSKEY_ALLOWED");
				// The authenticator data BE flag marks a backup-eligible credential, which this
				// code treats as a passkey.
				boolean isPasskey = registrationData.getAttestationObject().getAuthenticatorData().isFlagBE();
				if (!isPasskeyAllowed && isPasskey) {
					respObj.put("eSTATUS", "adssp.domain_user.enrollment.fido.error.passkey_not_allowed");
					return;
				}
				int configuredFIDOType = configData.getInt("FIDO_TYPES");
				int currentCredentialFIDOType = reqParamJSON.getInt("FIDO_TYPE");
				// Only a direct platform/roaming mismatch is refused; with a stored type of 2
				// either attachment passes. The attachment is taken from the client's FIDO_TYPE
				// field.
				if (configuredFIDOType == FIDOConstants.AuthenticatorAttachment.PLATFORM.ordinal() && currentCredentialFIDOType == FIDOConstants.AuthenticatorAttachment.CROSS_PLATFORM.ordinal() || configuredFIDOType == FIDOConstants.AuthenticatorAttachment.CROSS_PLATFORM.ordinal() && currentCredentialFIDOType == FIDOConstants.AuthenticatorAttachment.PLATFORM.ordinal()) {
					respObj.put("eSTATUS", "adssp.domain_user.enrollment.fido.error.not_configured_type");
					return;
				}
				// The validated data and type wait in the session for the naming step; nothing is
				// written to the database yet.
				session.setAttribute("FIDO_ENROLLMENT_RESPONSE", registrationData);
				session.setAttribute("FIDO_TYPE", currentCredentialFIDOType);
				boolean isPlatformAuth = reqParamJSON.getInt("FIDO_TYPE") == FIDOConstants.AuthenticatorAttachment.PLATFORM.ordinal();
				respObj.put("sSTATUS", isPlatformAuth?"adssp.domain_user.enrollment.fido.device_verified":"adssp.domain_user.enrollment.fido.security_key_verified");
				return;
			}
			// Option-loading step: any pending attestation in the session is discarded, and the UI
			// component, icon and display name are returned.
			if (!reqParamJSON.has("CREDENTIAL_NAME")) {
				if (session.getAttribute("FIDO_ENROLLMENT_RESPONSE") != null) {
					session.removeAttribute("FIDO_ENROLLMENT_RESPONSE");
				}
				respObj.put("LOAD", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.FIDO_AUTH_VERIFICATION_ID)).optString("VERIFICATION_ENROLL_COMPONENT", null));
				respObj.put("ICON_CLASS", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.FIDO_AUTH_VERIFICATION_ID)).optString("AUTHENTICATOR_ICON_CLASS", null));
				respObj.put("AUTH_DISPLAY_NAME", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.FIDO_AUTH_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME", null));

				if (!isEnrollmentLimitReached) {
					JSONObject configData = getConfigurationDetails(enrollmentToken.getPolicyId(), reqParamJSON);
					// The session's SESSION_EXPIRY_TIME is a numeric string in minutes and becomes
					// the WebAuthn timeout in milliseconds; 5 becomes 5 * 60 * 1000 = 300000.
					if (session.getAttribute("SESSION_EXPIRY_TIME") != null && Long.parseLong((String) session.getAttribute("SESSION_EXPIRY_TIME")) > 0) {
						configData.put("CREDENTIAL_CREATION_TIMEOUT", Long.parseLong((String) session.getAttribute("SESSION_EXPIRY_TIME")) * 60 * 1000);
					}
					JSONObject publicKeyCredentialCreationOptions = FIDOUtil.getFIDOEnrollmentParam(enrollmentToken, configData);
					session.setAttribute("PUBLICKEY_CREDENTIAL_CREATION_OPTIONS", publicKeyCredentialCreationOptions);
					respObj.put("FIDO_TYPES", configData.getInt("FIDO_TYPES"));
					respObj.put("PUBLICKEY_CREDENTIAL_CREATION_OPTIONS", publicKeyCredentialCreationOptions);
					// Resident keys are marked preferred for platform authenticators and
					// discouraged for roaming ones.
					respObj.put("RESIDENT_KEY_OPTION", new JSONObject().put("PLATFORM", FIDOConstants.ResidentKeyRequirement.PREFERRED.getStringValue()).put("ROAMING", FIDOConstants.ResidentKeyRequirement.DISCOURAGED.getStringValue()));
					return;
				}
				// At the limit, no creation options are built and only the flag is returned.
				respObj.put("IS_ENROLLMENT_LIMIT_REACHED", true);
				return;
			}
			
			// Naming step: the limit is checked again, and the name must be non-empty after
			// trimming.
			if (isEnrollmentLimitReached) {
				respObj.put("eSTATUS", "adssp.domain_user.enrollment.fido.enrollment_limit_reached");
				return;
			}

			if (reqParamJSON.getString("CREDENTIAL_NAME").trim().isEmpty()) {
				respObj.put("eSTATUS", "adssp.domain_user.enrollment.fido.error.empty_credential_name");
				return;
			}
			
			// A validated attestation from the earlier step must be waiting; after handleBack or a
			// completed save it is gone and this error is returned.
			if (session.getAttribute("FIDO_ENROLLMENT_RESPONSE") == null)	{
				respObj.put("eSTATUS", "adssp.domain_user.enrollment.fido.error.unexpected");
				return;
			}
			if (!isCredentialNameExist(null, reqParamJSON.getString("CREDENTIAL_NAME"), enrollmentToken.getLoginId())) {
				RegistrationData registrationData = (RegistrationData) session.getAttribute("FIDO_ENROLLMENT_RESPONSE");
				JSONObject publicKeyCredentialCreationOptions = (JSONObject) session.getAttribute("PUBLICKEY_CREDENTIAL_CREATION_OPTIONS");
				int FIDOType = (int) session.getAttribute("FIDO_TYPE");
				// Saves the credential from the session data. The three attributes are then
				// removed, so a repeated naming request finds no attestation and fails.
				FIDOUtil.saveEnrollment(FIDOType, registrationData, publicKeyCredentialCreationOptions, reqParamJSON, enrollmentToken);
				
				session.removeAttribute("FIDO_ENROLLMENT_RESPONSE");
				session.removeAttribute("PUBLICKEY_CREDENTIAL_CREATION_OPTIONS");
				session.removeAttribute("FIDO_TYPE");
				
				boolean isPlatformAuth = FIDOType == FIDOConstants.AuthenticatorAttachment.PLATFORM.ordinal();
				respObj.put("sSTATUS", isPlatformAuth?"adssp.domain_user.enrollment.fido.device_added":"adssp.domain_user.enrollment.fido.security_key_added");
				
				MFAAudit.addMFAEnrollmentLog(reqParamJSON, enrollmentToken, "SELF_ENROLLMENT", "Enroll", MFAConfigurationHandler.FIDO_AUTH_VERIFICATION_ID, 1, "adssp.common.text.success");
				throw new ADSSPException("REGISTRATION_SUCCESS");
			} else {
				respObj.put("eSTATUS", "adssp.domain_user.enrollment.fido.error.credential_name_exist");
				MFAAudit.addMFAEnrollmentLog(reqParamJSON, enrollmentToken, "SELF_ENROLLMENT", "Enroll", MFAConfigurationHandler.FIDO_AUTH_VERIFICATION_ID, 3, respObj.optString("eSTATUS", "adssp.common.text.failure"));
				return;
			}

		} catch (ADSSPException ex)
		{
			// Success signals pass through to the caller unchanged.
			throw ex;
		} catch (ValidationException ex) {

			logger.log(Level.SEVERE, "Exception in FIDOAuthenticator.doEnrollmentAction() ::: " + ex.getMessage(), ex);

			// Origin and RP ID mismatches get their own message; every other validation failure is
			// shown as unexpected. Both outcomes are audited with status 3.
			if (ex instanceof BadOriginException || ex instanceof BadRpIdException)
				 {
					respObj.put("eSTATUS", "adssp.domain_user.enrollment.fido.error.invalid_rp_id");
				}
				else {
					respObj.put("eSTATUS", "adssp.common.text.unexpected_error");
				}
			MFAAudit.addMFAEnrollmentLog(reqParamJSON, enrollmentToken, "SELF_ENROLLMENT", "Enroll", MFAConfigurationHandler.FIDO_AUTH_VERIFICATION_ID, 3, respObj.optString("eSTATUS", "adssp.common.text.failure"));
			return;

		}
		catch (Exception exp) {
			respObj.put("eSTATUS", "adssp.common.text.unexpected_error");
			logger.log(Level.SEVERE, "Exception in FIDOAuthenticator.doEnrollmentAction() ::: " + exp.getMessage(), exp);
			return;
		}
	}

	/**
	 * Runs the verification step. With FIDO_VERIFICATION_RESPONSE, it validates the assertion
	 * against the request options in MFA_PROPS, writes the new signature counter, last used time
	 * and user agent to the matched credential, and throws VERIFICATION_SUCCESS. Without it, the
	 * method returns the UI component details and fresh request options. LOGIN_ID from MFA_PROPS
	 * is copied into reqParamJSON before either branch.
	 */
	@Override
	public void doAuthenticate(JSONObject reqParamJSON, JSONObject respObj) throws Exception {

		HttpSession session = (HttpSession) reqParamJSON.opt("SESSION");
		EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
		JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
		Boolean isMobileSite = MobileUtil.isMobileSite(session);
		reqParamJSON.put("LOGIN_ID", mfaProps.optLong("LOGIN_ID"));
		try {
			if (reqParamJSON.has("FIDO_VERIFICATION_RESPONSE")) {
				JSONObject publicKeyCredentialRequestOptions = mfaProps.getJSONObject("PUBLICKEY_CREDENTIAL_REQUEST_OPTIONS");
				JSONObject credentialData = FIDOUtil.validateFIDOVerificationResponse(enrollmentToken, reqParamJSON, publicKeyCredentialRequestOptions);

				// The row is found by its WebAuthn credential ID; getCredentialId returns 0 when
				// nothing matches.
				if (updateCredential(getCredentialId(credentialData.getString("FIDO_CREDENTIAL_ID")), new String[] { "CURRENT_SIGNATURE_COUNTER", "LAST_USED_TIME", "LAST_USED_CLIENT_USER_AGENT" }, credentialData)) {
					MFAAudit.addMFAAccessAuthenticatorAudit(MFAConfigurationHandler.FIDO_AUTH_VERIFICATION_ID, "adssp.enrollment.fido_auth.heading", 1, "adssp.common.text.success");
					respObj.put("sSTATUS", "adssp.common.text.success");
					throw new ADSSPException("VERIFICATION_SUCCESS");
				}
				// Reached when updateCredential reports a database error; audited with status 6.
				MFAAudit.addMFAAccessAuthenticatorAudit(MFAConfigurationHandler.FIDO_AUTH_VERIFICATION_ID, "adssp.enrollment.fido_auth.heading", 6, "adssp.common.text.unexpected_error");
				respObj.put("eSTATUS", "adssp.common.text.unexpected_error");
			} else {
				respObj.put("LOAD", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.FIDO_AUTH_VERIFICATION_ID)).optString("VERIFICATION_AUTH_COMPONENT", null));
				respObj.put("ICON_CLASS", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.FIDO_AUTH_VERIFICATION_ID)).optString("AUTHENTICATOR_ICON_CLASS", null));
				respObj.put("AUTH_DISPLAY_NAME", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.FIDO_AUTH_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME", null));
				loadVerificationData(reqParamJSON, respObj);
			}
		} catch (ADSSPException ex) {
			throw ex;
		} catch (ValidationException ex) {
			logger.log(Level.SEVERE, "Exception in FIDOAuthenticator.doAuthenticate() ::: " + ex.getMessage(), ex);

			// Every validation failure starts as a generic login failure; each known subclass then
			// replaces both the audit key and the user message.
			String tfaAuditStatus = "adssp.login.tfa.audit.fido.login_failed";
			respObj.put("eSTATUS", tfaAuditStatus);

			if (ex instanceof BadOriginException || ex instanceof BadRpIdException) {
				tfaAuditStatus = "adssp.login.tfa.audit.fido.invalid_rp_id";
				respObj.put("eSTATUS", "adssp.domain_user.enrollment.fido.error.invalid_rp_id");
			} else if (ex instanceof NotAllowedCredentialIdException) {
				tfaAuditStatus = "adssp.login.tfa.audit.fido.not_allowed_credential_id";
				respObj.put("eSTATUS", "adssp.domain_user.verification.fido.error.not_allowed_credential_id");
			} else if (ex instanceof BadSignatureException) {
				tfaAuditStatus = "adssp.login.tfa.audit.fido.invalid_signature";
				respObj.put("eSTATUS", "adssp.domain_user.verification.fido.error.invalid_signature");
			} else if (ex instanceof MaliciousCounterValueException) {
				tfaAuditStatus = "adssp.login.tfa.audit.fido.invalid_signature_counter";
				respObj.put("eSTATUS", "adssp.domain_user.verification.fido.error.invalid_signature_counter");
			}
			// Blocking defaults to on when the session lacks the flag. RP ID failures are audited
			// with status 6 and never call enrollBlocking. Other failures use status 2 and count
			// toward blocking while it is on.
			Boolean isModuleEnabled = session.getAttribute("IS_MODULE_BLOCKING_ENABLED") != null ? (Boolean) session.getAttribute("IS_MODULE_BLOCKING_ENABLED") : true;
			MFAAudit.addMFAAccessAuthenticatorAudit(MFAConfigurationHandler.FIDO_AUTH_VERIFICATION_ID, "adssp.enrollment.fido_auth.heading", (isModuleEnabled && !tfaAuditStatus.equalsIgnoreCase("adssp.login.tfa.audit.fido.invalid_rp_id")) ? 2 : 6, tfaAuditStatus);

			if (isModuleEnabled && !tfaAuditStatus.equalsIgnoreCase("adssp.login.tfa.audit.fido.invalid_rp_id")) {
				MFAUtil.enrollBlocking(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(), false, reqParamJSON);
			}
			// On the mobile site, new request options with a fresh challenge are loaded along with
			// the error.
			if (isMobileSite) {
				loadVerificationData(reqParamJSON, respObj);
			}
		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Exception in FIDOAuthenticator.doAuthenticate() ::: " + exp.getMessage(), exp);
			respObj.put("eSTATUS", "adssp.common.text.unexpected_error");
			if (isMobileSite) {
				loadVerificationData(reqParamJSON, respObj);
			}
		}
	}

	/**
	 * Builds new request options with a fresh challenge for the session's user and stores them in
	 * MFA_PROPS, where doAuthenticate reads them. It does nothing when the policy has no FIDO
	 * configuration. FIDO_TYPES in the response is the smaller of the user's enrolled type and the
	 * configured type. A user with only platform (0) under a policy allowing both (2) gives 0;
	 * only roaming (1) under 2 gives 1.
	 */
	public void loadVerificationData(JSONObject requestObject, JSONObject responseObject) {
		HttpSession session = (HttpSession) requestObject.opt("SESSION");
		EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
		JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");

		JSONObject configData = getConfigurationDetails(enrollmentToken.getPolicyId(), requestObject);
		if (!configData.optBoolean("IS_NOT_CONFIGURED_FOR_POLICY", true)) {
			// Here SESSION_EXPIRY_TIME is read as a number from MFA_PROPS, not as a session string
			// as in enrollment; minutes become milliseconds.
			if (mfaProps.has("SESSION_EXPIRY_TIME") && mfaProps.getLong("SESSION_EXPIRY_TIME") > 0) {
				configData.put("ASSERTION_GENERATION_TIMEOUT", mfaProps.getLong("SESSION_EXPIRY_TIME") * 60 * 1000);
			}

			JSONObject publicKeyCredentialRequestOptions = getFIDOVerificationParam(enrollmentToken.getLoginId(), configData);

			mfaProps.put("PUBLICKEY_CREDENTIAL_REQUEST_OPTIONS", publicKeyCredentialRequestOptions);
			// MFA_PROPS is set on the session again after being changed.
			session.setAttribute("MFA_PROPS", mfaProps);			

			int userEnrolledFIDOType = getUserEnrolledFIDOType(enrollmentToken.getLoginId());
			int configuredFIDOType = configData.getInt("FIDO_TYPES");
			responseObject.put("PUBLICKEY_CREDENTIAL_REQUEST_OPTIONS", publicKeyCredentialRequestOptions);
			responseObject.put("FIDO_TYPES", Math.min(userEnrolledFIDOType, configuredFIDOType));
		}
	}

	/**
	 * Lists the user's credentials grouped into PLATFORM and ROAMING, with ENROLLED_TIME formatted
	 * for the user's time zone and locale, and says whether another credential may be added. A
	 * user without an enrollment row gets an empty array instead of the grouped object. Errors are
	 * only logged, so respObj may be left partly filled.
	 */
	@Override
	public void loadListViewData(JSONObject reqParamJSON, JSONObject respObj) throws Exception {
		HttpSession session = (HttpSession) reqParamJSON.opt("SESSION");
		EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
		JSONArray enrolledCredentials = new JSONArray();
		JSONArray platformEnrolledCredentials = new JSONArray();
		JSONArray roamingEnrolledCredentials = new JSONArray();
		try {
			Long userEnrollmentId = getUserEnrollmentId(enrollmentToken.getLoginId());
			if (userEnrollmentId == null) {
				respObj.put("ENROLLED_CREDENTIALS", enrolledCredentials);
				return;
			}
			Criteria criteria = new Criteria(Column.getColumn(SSP_FIDO_CREDENTIAL_ENROLLMENT_TABLE, "USER_ENROLLMENT_ID"), userEnrollmentId, 0);
			enrolledCredentials = DBUtil.getTableData(SSP_FIDO_CREDENTIAL_ENROLLMENT_TABLE, criteria, Arrays.asList(new String[] { "CREDENTIAL_ID", "CREDENTIAL_NAME", "FIDO_TYPE", "ENROLLED_TIME" }));

			for (int i = 0; i < enrolledCredentials.length(); i++) {
				JSONObject credentialDetail = enrolledCredentials.getJSONObject(i);
				credentialDetail.put("ENROLLED_TIME", TimeZoneUtil.getTimeInCustomFormat(credentialDetail.optLong("ENROLLED_TIME"), enrollmentToken.getLoginId(), (Locale) reqParamJSON.opt("LOCALE")));

				// Any FIDO_TYPE other than the platform ordinal is listed as roaming.
				if (credentialDetail.getInt("FIDO_TYPE") == FIDOConstants.AuthenticatorAttachment.PLATFORM.ordinal()) {
					platformEnrolledCredentials.put(credentialDetail);
				}
				else {
					roamingEnrolledCredentials.put(credentialDetail);
				}
			}
			respObj.put("ENROLLED_CREDENTIALS", new JSONObject().put("PLATFORM", platformEnrolledCredentials).put("ROAMING", roamingEnrolledCredentials));
			respObj.put("IS_FIDO_ENROLLMENT_ALLOWED", !isEnrollmentLimitReached(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId()));
		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Exception in FIDOAuthenticator.loadListViewData() ::: " + exp.getMessage(), exp);
		}
	}

	/**
	 * Removes FIDO credentials for a set of users in one delete. A subquery selects the enrollment
	 * IDs of the login IDs that MFAUtil resolves for the users. Credentials are deleted with
	 * comparator 8 on those IDs when isIN is set and 9 otherwise, and user enrollment rows are
	 * kept. Only users whose USERS_VS_ENROLLMENT_TYPE value has bit 0x100000 set are audited: as
	 * success, or, on failure, with the exception message before rethrowing.
	 */
	@Override
	public void disEnroll(String domainName, String[] users, boolean isIN, Long userActionInitiatedBy, Long usersType, JSONObject disEnrollMap) throws Exception {
		JSONObject usersEnrollmentType = disEnrollMap.optJSONObject("USERS_VS_ENROLLMENT_TYPE");
		try {
			DerivedColumn loginIds = MFAUtil.getDerivedColumnForDisenrollment(domainName, users, userActionInitiatedBy);
			SelectQuery SQForUserEnrollmentIds = new SelectQueryImpl(Table.getTable(SSP_FIDO_USER_ENROLLMENT_TABLE));
			SQForUserEnrollmentIds.addSelectColumn(Column.getColumn(SSP_FIDO_USER_ENROLLMENT_TABLE, "USER_ENROLLMENT_ID"));
			Criteria criteriaForUserEnrollmentIds = new Criteria(Column.getColumn(SSP_FIDO_USER_ENROLLMENT_TABLE, "LOGIN_ID"), loginIds, 8);
			SQForUserEnrollmentIds.setCriteria(criteriaForUserEnrollmentIds);
			DerivedColumn userEnrollmentIds = new DerivedColumn("USER_ENROLLMENT_ID", SQForUserEnrollmentIds);
			// The derived column is typed BIGINT to match USER_ENROLLMENT_ID.
			userEnrollmentIds.setDataType("BIGINT");
			int queryConstant = isIN ? 8 : 9;
			Criteria criteriaForCredentialDelete = new Criteria(Column.getColumn(SSP_FIDO_CREDENTIAL_ENROLLMENT_TABLE, "USER_ENROLLMENT_ID"), userEnrollmentIds, queryConstant);
			DataAccess.delete(criteriaForCredentialDelete);
			
			for (int i = 0; i < users.length; i++) {
				if ((usersEnrollmentType.optLong(users[i]) & 0x100000L) == 0x100000L) {
					
					// For the fixed technician domain name the audit uses the technician policy's
					// name; other users get their own policy looked up.
					MFAAudit.addMFAEnrollmentAudit(users[i], domainName, disEnrollMap.optString("INITIATED_BY"), disEnrollMap.optString("INITIATER_DOMAIN_NAME"), "ADSelfService Plus Authentication".equalsIgnoreCase(domainName) ? PolicyHandler.getPolicyName(PolicyHandler.getTechnicianPolicyID()) : PolicyHandler.getPolicyName(PolicyHandler.getPolicyId(domainName, users[i])), disEnrollMap.optInt("MFA_ENROLLMENT_AUDIT_TYPE_ID"), disEnrollMap.optInt("MFA_ENROLLMENT_MODULE_ID"), disEnrollMap.optInt("MFA_ENROLLMENT_ACCESS_MODE_ID"), MFAConfigurationHandler.FIDO_AUTH_VERIFICATION_ID, MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.FIDO_AUTH_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME"), System.currentTimeMillis(), disEnrollMap.optString("IP_ADDRESS"), disEnrollMap.optString("HOST"), disEnrollMap.optString("USER_AGENT"), 1, "adssp.common.text.success");
				}
			}
			logger.log(Level.INFO, "FIDOAuthenticator DisEnrolled Users ::: " + Arrays.toString(users));
		} catch (Exception ex) {
			for (int i = 0; i < users.length; i++) {
				if ((usersEnrollmentType.optLong(users[i]) & 0x100000L) == 0x100000L) {
					
					MFAAudit.addMFAEnrollmentAudit(users[i], domainName, disEnrollMap.optString("INITIATED_BY"), disEnrollMap.optString("INITIATER_DOMAIN_NAME"), "ADSelfService Plus Authentication".equalsIgnoreCase(domainName) ? PolicyHandler.getPolicyName(PolicyHandler.getTechnicianPolicyID()) : PolicyHandler.getPolicyName(PolicyHandler.getPolicyId(domainName, users[i])), disEnrollMap.optInt("MFA_ENROLLMENT_AUDIT_TYPE_ID"), disEnrollMap.optInt("MFA_ENROLLMENT_MODULE_ID"), disEnrollMap.optInt("MFA_ENROLLMENT_ACCESS_MODE_ID"), MFAConfigurationHandler.FIDO_AUTH_VERIFICATION_ID, MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.FIDO_AUTH_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME"), System.currentTimeMillis(), disEnrollMap.optString("IP_ADDRESS"), disEnrollMap.optString("HOST"), disEnrollMap.optString("USER_AGENT"), 3, ex.getMessage());
				}
			}
			throw ex;
		}
	}

	/**
	 * Sets the relying party identifier on every configuration row, as the update has no criteria.
	 * Errors are only logged, so setConfiguration still goes on to delete credentials.
	 */
	public static void updateRPId(String rpId) {
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl(SSP_FIDO_CONFIG_TABLE);
			updateQuery.setUpdateColumn("RELYING_PARTY_IDENTIFIER", rpId);
			DBUtil.getPersistence().update(updateQuery);
		} catch (DataAccessException exception) {
			logger.log(Level.SEVERE, "Exception in FIDOAuthenticator.updateRPId() ::: " + exception.getMessage(), exception);
		}
	}
	/**
	 * Deletes every credential of every user. Affected logins are buffered and the domain list
	 * captured before the delete, and the sync thread starts only when credentials existed. Only
	 * DataAccessException is caught.
	 */
	public static void deleteAllCredentials() {
		try {
			Boolean isEnrollmentExists = DBUtil.isRowExist(SSP_FIDO_CREDENTIAL_ENROLLMENT_TABLE, null);
			if (isEnrollmentExists) {
				EnrollmentSyncUpdate enrollmentSyncUpdate = new EnrollmentSyncUpdate(getConfigListAndUpdateTempTableFIDO(null), PolicyHandler.getDomainListForConfiguration(null, SSP_FIDO_CONFIG_TABLE, MFAConfigurationHandler.FIDO_AUTH_VERIFICATION_ID), MFAConfigurationHandler.FIDO_AUTH_VERIFICATION_ID);
				DeleteQuery deleteQueryForCredentialDelete = new DeleteQueryImpl(SSP_FIDO_CREDENTIAL_ENROLLMENT_TABLE);
				DBUtil.getPersistence().delete(deleteQueryForCredentialDelete);
				logger.log(Level.INFO, "All FIDO Authenticator enrollment data has been deleted, as RP ID/Access URL server name is changed. FIDO Authenticator enrollment will not be usable if RP ID/Access URL server name is changed");
				EnrollmentHandler.startEnrollmentSyncThread(enrollmentSyncUpdate);
			}
		} catch (DataAccessException exception) {
			logger.log(Level.SEVERE, "Exception in FIDOAuthenticator.deleteAllCredentials() ::: " + exception.getMessage(), exception);
		}
	}

	/**
	 * Tells whether a new access URL server name leaves the stored RP ID invalid. An unchanged
	 * name, ignoring case, always gives false; otherwise CommonUtil.isSubDomain decides.
	 */
	public static boolean checkForInvalidAccessURLConf(String oldServerName, String currentServerName) {
		boolean isInvalidFIDOConf = false;
		if (!currentServerName.equalsIgnoreCase(oldServerName)) {
			String rpId = (String) DBUtil.getColumnValue(SSP_FIDO_CONFIG_TABLE, "RELYING_PARTY_IDENTIFIER", (Criteria) null);
			isInvalidFIDOConf = !CommonUtil.isSubDomain(rpId, currentServerName);
		}
		return isInvalidFIDOConf;
	}

	/**
	 * Copies each listed column present in columnValues into the credential's row and saves it;
	 * absent keys are left untouched. Returns false only on DataAccessException, and true when no
	 * row has the ID.
	 */
	public static boolean updateCredential(long credentialId, String[] columnNamesToBeUpdated, JSONObject columnValues) {
		try {
			Criteria criteriaForCredential = new Criteria(Column.getColumn(SSP_FIDO_CREDENTIAL_ENROLLMENT_TABLE, "CREDENTIAL_ID"), credentialId, 0);
			DataObject credentialDataObject = DBUtil.getPersistenceLite().get(SSP_FIDO_CREDENTIAL_ENROLLMENT_TABLE, criteriaForCredential);

			if (!credentialDataObject.isEmpty()) {
				Iterator it = credentialDataObject.getRows(SSP_FIDO_CREDENTIAL_ENROLLMENT_TABLE);
				if (it.hasNext()) {
					Row credentialRow = (Row) it.next();
					for (String column : columnNamesToBeUpdated) {
						if (columnValues.has(column)) {
							credentialRow.set(column, columnValues.get(column));
						}
					}
					credentialDataObject.updateRow(credentialRow);
					DBUtil.getPersistenceLite().update(credentialDataObject);
				}
			}
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, "Exception in FIDOAuthenticator.updateCredential() ::: " + e.getMessage(), e);
			return false;
		}
		return true;

	}

	/**
	 * Decides whether a credential may be removed. A credential whose type the policy does not
	 * allow (comparator 9, the opposite of the IN match) may always go. Otherwise the user must
	 * hold more than one credential of allowed types: two allowed keys give 2 > 1 and true, one
	 * gives false. Any exception yields false.
	 */
	public static boolean isAbleToRemove(EnrollmentToken enrollmentToken, JSONObject requestObject) throws Exception {
		try {
			JSONObject configData = getConfigurationDetails(enrollmentToken.getPolicyId(), new JSONObject());
			long userEnrollmentId = getUserEnrollmentId(enrollmentToken.getLoginId());
			int FIDOType = configData.getInt("FIDO_TYPES");
			int FIDOTypeCriteriaValue[] = FIDOType == 2 ? new int[] { FIDOConstants.AuthenticatorAttachment.PLATFORM.ordinal(), FIDOConstants.AuthenticatorAttachment.CROSS_PLATFORM.ordinal() } : new int[] { FIDOType };

			Criteria criteriaForOptionalCredential = new Criteria(Column.getColumn(SSP_FIDO_CREDENTIAL_ENROLLMENT_TABLE, "USER_ENROLLMENT_ID"), userEnrollmentId, 0);
			criteriaForOptionalCredential = criteriaForOptionalCredential.and(new Criteria(Column.getColumn(SSP_FIDO_CREDENTIAL_ENROLLMENT_TABLE, "CREDENTIAL_ID"), requestObject.getLong("CREDENTIAL_ID"), 0));
			criteriaForOptionalCredential = criteriaForOptionalCredential.and(new Criteria(Column.getColumn(SSP_FIDO_CREDENTIAL_ENROLLMENT_TABLE, "FIDO_TYPE"), FIDOTypeCriteriaValue, 9));
			boolean isOptionalCredential = DBUtil.isRowExist(SSP_FIDO_CREDENTIAL_ENROLLMENT_TABLE, criteriaForOptionalCredential);
			if (isOptionalCredential) {
				return true;
			}
			Criteria criteriaForEnrollmentCheck = new Criteria(Column.getColumn(SSP_FIDO_CREDENTIAL_ENROLLMENT_TABLE, "USER_ENROLLMENT_ID"), userEnrollmentId, 0);
			criteriaForEnrollmentCheck = criteriaForEnrollmentCheck.and(new Criteria(Column.getColumn(SSP_FIDO_CREDENTIAL_ENROLLMENT_TABLE, "FIDO_TYPE"), FIDOTypeCriteriaValue, 8));

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(SSP_FIDO_CREDENTIAL_ENROLLMENT_TABLE));
			selectQuery.setCriteria(criteriaForEnrollmentCheck);
			long enrolledCredentialCount = DBUtil.getCount(selectQuery).intValue();

			return enrolledCredentialCount > 1 ? true : false;
		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Exception in FIDOAuthenticator.isAbleToRemove() ::: " + exp.getMessage(), exp);
			return false;
		}
	}

	/**
	 * Deletes by credential ID; returns false only when the delete throws.
	 */
	public static boolean removeCredential(Long credentialId) {
		try {
			DBUtil.delete(SSP_FIDO_CREDENTIAL_ENROLLMENT_TABLE, "CREDENTIAL_ID", credentialId, 0);
			return true;
		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Exception in FIDOAuthenticator.removeCredential() ::: " + exp.getMessage(), exp);
			return false;
		}
	}

	/**
	 * Builds WebAuthn request options: a new challenge, an optional timeout, the RP ID, the
	 * allowed credentials and the userVerification string. allowCredentials is an object holding
	 * separate platform and roaming arrays, and a type the policy excludes keeps an empty array.
	 */
	public static JSONObject getFIDOVerificationParam(Long loginId, JSONObject configDetails) {

		JSONObject publicKeyCredentialRequestOptions = new JSONObject();
		publicKeyCredentialRequestOptions.put("challenge", FIDOUtil.generateChallenge());

		if (configDetails.has("ASSERTION_GENERATION_TIMEOUT")) {
			publicKeyCredentialRequestOptions.put("timeout", configDetails.getLong("ASSERTION_GENERATION_TIMEOUT"));
		}

		publicKeyCredentialRequestOptions.put("rpId", configDetails.getString("RELYING_PARTY_IDENTIFIER"));

		JSONArray platformAllowCredentials = new JSONArray();
		JSONArray roamingAllowCredentials = new JSONArray();

		int FIDOType = configDetails.getInt("FIDO_TYPES");
		boolean isPasskeyAllowed = configDetails.getBoolean("IS_PASSKEY_ALLOWED");

		if (FIDOType == FIDOConstants.AuthenticatorAttachment.PLATFORM.ordinal() || FIDOType == 2) {
			platformAllowCredentials = getEnrolledCredential(FIDOConstants.AuthenticatorAttachment.PLATFORM.ordinal(), loginId, isPasskeyAllowed);
		}

		if (FIDOType == FIDOConstants.AuthenticatorAttachment.CROSS_PLATFORM.ordinal() || FIDOType == 2) {
			roamingAllowCredentials = getEnrolledCredential(FIDOConstants.AuthenticatorAttachment.CROSS_PLATFORM.ordinal(), loginId, isPasskeyAllowed);
		}

		publicKeyCredentialRequestOptions.put("allowCredentials", new JSONObject().put("platform", platformAllowCredentials).put("roaming", roamingAllowCredentials));

		// The stored ordinal indexes the enum's values array, so it must lie within that array's
		// range.
		String userVerificationRequirement = FIDOConstants.UserVerificationRequirement.values()[configDetails.getInt("USER_VERIFICATION_REQUIREMENT")].getStringValue();
		publicKeyCredentialRequestOptions.put("userVerification", userVerificationRequirement);
		return publicKeyCredentialRequestOptions;
	}

	/**
	 * Returns the policy's stored FIDO settings, flagged with IS_NOT_CONFIGURED_FOR_POLICY when
	 * none apply. CONFIG_ID is added for configured policies, and RELYING_PARTY_NAME is always
	 * added in the request's language. Enrollment, verification, listing and the limit checks all
	 * read settings through this method.
	 */
	public static JSONObject getConfigurationDetails(Long policyId, JSONObject requestObject) {
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);
		JSONObject configDetails = MFAConfigurationHandler.getServerProps(MFAConfigurationHandler.FIDO_AUTH_VERIFICATION_ID, policyId, SSP_FIDO_CONFIG_TABLE);

		if (!configDetails.optBoolean("IS_NOT_CONFIGURED_FOR_POLICY", true)) {
			configDetails.put("CONFIG_ID", MFAConfigurationHandler.getConfigId(MFAConfigurationHandler.FIDO_AUTH_VERIFICATION_ID, policyId));
		}
		JSONObject rpData = getRelyingPartyData(rb);
		configDetails.put("RELYING_PARTY_NAME", rpData.getString("RELYING_PARTY_NAME"));

		return configDetails;
	}

	/**
	 * Turns the FIDO_TYPES array from the screen into the single stored integer: two entries
	 * become 2 (both), one entry is stored as its ordinal, e.g. [1] becomes 1. An empty array
	 * throws on get(0).
	 */
	public static boolean saveConfiguration(Long policyId, Long configId, JSONObject configValuesJSON) throws Exception {
		JSONArray FIDO_TYPES = configValuesJSON.getJSONArray("FIDO_TYPES");
		if (FIDO_TYPES.length() == 2) {
			configValuesJSON.put("FIDO_TYPES", 2);
		} else {
			configValuesJSON.put("FIDO_TYPES", FIDO_TYPES.get(0));
		}
		return MFAConfigurationHandler.setServerDetails(MFAConfigurationHandler.FIDO_AUTH_VERIFICATION_ID, policyId, configId, SSP_FIDO_CONFIG_TABLE, configValuesJSON);
	}

	/**
	 * Splits the stored pattern into its three %...% tokens in order with a lazy regex and puts
	 * the raw tokens back as USERNAME_PREFIX, USERNAME_INFIX and USERNAME_SUFFIX. It also builds
	 * CONFIGURED_USER_NAME_PATTERN from the tokens' labels with EMPTY removed.
	 * %userName%%@%%domainFlatName% gives tokens %userName%, %@% and %domainFlatName%, and the
	 * text user_name@domain_flat_name.
	 */
	public static void setConfiguredUsernamePattern(JSONObject configDetails) {
		String userNamePattern = configDetails.getString("USER_NAME_PATTERN");
		Pattern pattern = Pattern.compile("%(.*?)%");
		Matcher match = pattern.matcher(userNamePattern);

		String prefix = match.find() ? match.group(0) : "%domainFlatName%";
		configDetails.put("USERNAME_PREFIX", prefix);
		prefix = new JSONArray(SUPPORTED_USERNAME_PREFIX_SUFFIX_LABEL).get(getUserNamePrefixSuffixIndex(match.group(0), new JSONArray(SUPPORTED_USERNAME_PREFIX_SUFFIX_VALUE))).toString();

		String infix = match.find() ? match.group(0) : "%\\%";
		configDetails.put("USERNAME_INFIX", infix);
		infix = new JSONArray(SUPPORTED_USERNAME_INFIX_LABEL).get(getUserNamePrefixSuffixIndex(match.group(0), new JSONArray(SUPPORTED_USERNAME_INFIX_VALUE))).toString();

		String sufix = match.find() ? match.group(0) : "%userName%";
		configDetails.put("USERNAME_SUFFIX", sufix);
		sufix = new JSONArray(SUPPORTED_USERNAME_PREFIX_SUFFIX_LABEL).get(getUserNamePrefixSuffixIndex(match.group(0), new JSONArray(SUPPORTED_USERNAME_PREFIX_SUFFIX_VALUE))).toString();

		configDetails.put("CONFIGURED_USER_NAME_PATTERN", (prefix + infix + sufix).replaceAll("EMPTY", ""));
	}

	/**
	 * Turns the stored integer into the array form the screen uses, plus translated display text.
	 * Values other than 0, 1 and 2 leave FIDO_TYPES as the integer and add no text.
	 */
	public static void setConfiguredFIDOType(JSONObject configDetails, JSONObject requestObject) {
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);
		int FIDOType = configDetails.getInt("FIDO_TYPES");

		switch (FIDOType) {
		case 0:
			configDetails.put("CONFIGURED_FIDO_TYPES_TEXT", rb.getString(FIDO_TYPES_LABEL[0]));
			configDetails.put("FIDO_TYPES", new JSONArray().put(FIDO_TYPES_VALUE[0]));
			break;
		case 1:
			configDetails.put("CONFIGURED_FIDO_TYPES_TEXT", rb.getString(FIDO_TYPES_LABEL[1]));
			configDetails.put("FIDO_TYPES", new JSONArray().put(FIDO_TYPES_VALUE[1]));
			break;
		case 2:
			configDetails.put("CONFIGURED_FIDO_TYPES_TEXT", rb.getString(FIDO_TYPES_LABEL[0])+", "+rb.getString(FIDO_TYPES_LABEL[1]));
			configDetails.put("FIDO_TYPES", defaultFIDOTypes);
			break;
		}
	}

	/**
	 * Returns the position of value in array, or 0 when it is absent, so an unknown token is shown
	 * with the first label.
	 */
	public static int getUserNamePrefixSuffixIndex(String value, JSONArray array) {
		int userNamePrefixSufixIndex = 0;
		for (int i = 0; i < array.length(); i++) {
			if (value.equals(array.get(i))) {
				userNamePrefixSufixIndex = i;
				break;
			}
		}
		return userNamePrefixSufixIndex;
	}

	/**
	 * True when any policy is mapped to a FIDO configuration in SSPAuthConfigVsPolicies.
	 */
	public static boolean isAnyFIDOConfigEnabled() {
		Criteria criteria = new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "AUTH_ID"), MFAConfigurationHandler.FIDO_AUTH_VERIFICATION_ID, 0);
		return DBUtil.isRowExist("SSPAuthConfigVsPolicies", criteria);
	}

	/**
	 * Compares the user's credential count, over every type including ones the policy no longer
	 * allows, with the policy configuration's MAXIMUM_ENROLLMENT_COUNT. With limit 3 and three
	 * credentials, 3 >= 3, so enrollment is refused. A user without an enrollment row counts as 0.
	 */
	public static boolean isEnrollmentLimitReached(Long loginId, Long policyId) {
		Long configId = MFAConfigurationHandler.getConfigId(MFAConfigurationHandler.FIDO_AUTH_VERIFICATION_ID, policyId);
		Criteria criteriaForConfigCount = new Criteria(Column.getColumn(SSP_FIDO_CONFIG_TABLE, "CONFIG_ID"), configId, 0);
		int allowedEnrollmentCount = (int) DBUtil.getColumnValue(SSP_FIDO_CONFIG_TABLE, "MAXIMUM_ENROLLMENT_COUNT", criteriaForConfigCount);
		int currentEnrolledCount = 0;

		Long userEnrollmentId = getUserEnrollmentId(loginId);
		if (userEnrollmentId != null) {
			Criteria criteriaForEnrollmentCount = new Criteria(Column.getColumn(SSP_FIDO_CREDENTIAL_ENROLLMENT_TABLE, "USER_ENROLLMENT_ID"), userEnrollmentId, 0);
			currentEnrolledCount = DBUtil.getRowsCount(SSP_FIDO_CREDENTIAL_ENROLLMENT_TABLE, criteriaForEnrollmentCount);
		}
		if (currentEnrolledCount >= allowedEnrollmentCount) {
			return true;
		}
		return false;
	}

	/**
	 * True when the login already has a row in the user enrollment table.
	 */
	public static boolean isFIDOUserIdentityExist(Long loginId) {
		boolean status = false;
		if (DBUtil.isRowExist(new String[] { "LOGIN_ID" }, new Long[] { loginId }, new int[] { 0 }, new boolean[] { true }, SSP_FIDO_USER_ENROLLMENT_TABLE))
			status = true;
		return status;
	}

	/**
	 * Maps a login ID to its user enrollment row's ID, or null when there is none; nearly every
	 * credential query in the class starts from this value.
	 */
	public static Long getUserEnrollmentId(Long loginId) {
		Long userEnrollmentId = null;
		JSONObject userIdObject = DBUtil.getColumnsValue(SSP_FIDO_USER_ENROLLMENT_TABLE, new String[] { "USER_ENROLLMENT_ID" }, new Criteria(Column.getColumn(SSP_FIDO_USER_ENROLLMENT_TABLE, "LOGIN_ID"), loginId, 0));
		if (userIdObject != null && userIdObject.has("USER_ENROLLMENT_ID")) {
			userEnrollmentId = userIdObject.getLong("USER_ENROLLMENT_ID");
		}
		return userEnrollmentId;
	}
	
	/**
	 * Returns the stored FIDO_USER_ID for the login, or null without a user enrollment row.
	 */
	public static String getFIDOUserId(Long loginId) {
		String FIDOUserId = null;
		JSONObject FIDOUserIdObject = DBUtil.getColumnsValue(SSP_FIDO_USER_ENROLLMENT_TABLE, new String[] { "FIDO_USER_ID"}, new Criteria(Column.getColumn(SSP_FIDO_USER_ENROLLMENT_TABLE, "LOGIN_ID"), loginId, 0));
		if (FIDOUserIdObject != null && FIDOUserIdObject.has("FIDO_USER_ID")) {
			FIDOUserId = FIDOUserIdObject.getString("FIDO_USER_ID");
		}
		return FIDOUserId;
	}

	/**
	 * Expands a username pattern into the FIDO user name. The fixed technician domain name always
	 * gets a login@suffix form. For other domains, each placeholder is replaced only if present:
	 * lower-case forms get lower-cased values and caps forms upper-cased ones. The wrapped
	 * separators are then unwrapped and %% removed. An empty result or any exception falls back to
	 * the login name.
	 */
	public static String getFIDOUserName(String loginName, String domainName, String userNamePattern) {
		try {
			if (domainName.equalsIgnoreCase("ADSelfService Plus Authentication")) {
				userNamePattern = loginName + "@" + "ADSelfServicePlus";
			} else {
				// The case-insensitive contains test on userName% covers both %userName% and
				// %capsUserName%; the later placeholder tests work the same way.
				if (userNamePattern.toLowerCase().contains("userName%".toLowerCase())) {
					userNamePattern = userNamePattern.replace("%userName%", loginName.toLowerCase());
					userNamePattern = userNamePattern.replace("%capsUserName%", loginName.toUpperCase());
				}
				if (userNamePattern.toLowerCase().contains("userPrincipalName%".toLowerCase()) || userNamePattern.toLowerCase().contains("emailId%".toLowerCase())) {
					Properties properties = DomainHandler.getUnAuthenticatedDomainDetails(domainName, "DOMAIN_NAME");
					ArrayList<String> requiredAttribute = new ArrayList<>(Arrays.asList(new String[] { "userPrincipalName", "mail" }));

					String userPrincipalName = "";
					String emailId = "";

					// UPN and mail are fetched from the directory only when the pattern needs one
					// of them.
					Properties userDetails = UserUtil.getObjValList(loginName, properties, requiredAttribute);

					if (userDetails.get("userPrincipalName") != null) {
						userPrincipalName = ((ArrayList<String>) userDetails.get("userPrincipalName")).get(0);
					}
					if (userDetails.get("mail") != null) {
						emailId = ((ArrayList<String>) userDetails.get("mail")).get(0);
						// An empty mail value falls back to the login name; when the mail
						// attribute is missing, emailId stays empty and %emailId% is replaced by
						// nothing.
						if (emailId == null || emailId.isEmpty()) {
							emailId = loginName;
						}
					}
					userNamePattern = userNamePattern.replace("%userPrincipalName%", userPrincipalName.toLowerCase());
					userNamePattern = userNamePattern.replace("%capsUserPrincipalName%", userPrincipalName.toUpperCase());
					// The email is inserted as read, without any case change.
					userNamePattern = userNamePattern.replace("%emailId%", emailId);
				}
				if (userNamePattern.toLowerCase().contains("domainDNSName%".toLowerCase())) {
					String domainDNSName = (String) DomainHandler.getDomainData("DOMAIN_NAME", domainName, "DOMAIN_DNS_NAME");
					userNamePattern = userNamePattern.replace("%domainDNSName%", domainDNSName.toLowerCase());
					userNamePattern = userNamePattern.replace("%capsDomainDNSName%", domainDNSName.toUpperCase());
				}
				if (userNamePattern.toLowerCase().contains("domainFlatName%".toLowerCase())) {
					String domainFlatName = (String) DomainHandler.getDomainData("DOMAIN_NAME", domainName, "DOMAIN_FLAT_NAME");
					userNamePattern = userNamePattern.replace("%domainFlatName%", domainFlatName.toLowerCase());
					userNamePattern = userNamePattern.replace("%capsDomainFlatName%", domainFlatName.toUpperCase());
				}
				// %% removal must come after the placeholders are replaced. In an unexpanded
				// pattern, adjacent tokens also meet as %%, as in %userName%%@%, and removing it
				// early would break the tokens. Once expanded, the only %% left is the EMPTY
				// token.
				userNamePattern = userNamePattern.replace("%\\%", "\\");
				userNamePattern = userNamePattern.replace("%@%", "@");
				userNamePattern = userNamePattern.replace("%%", "");
				if (userNamePattern.isEmpty()) {
					userNamePattern = loginName;
				}
			}
		} catch (Exception exp) {
			userNamePattern = loginName;
			logger.log(Level.SEVERE, "Exception in FIDOAuthenticator.getFIDOUserName() ::: " + exp.getMessage(), exp);
		}
		return userNamePattern;
	}

	/**
	 * Looks up the internal CREDENTIAL_ID for a WebAuthn credential ID across all users; returns 0
	 * when nothing matches.
	 */
	public static long getCredentialId(String fidoCredentialId) {
		long userEnrollmentId = 0;
		JSONObject credentialIdObject = DBUtil.getColumnsValue(SSP_FIDO_CREDENTIAL_ENROLLMENT_TABLE, new String[] { "CREDENTIAL_ID" },
				new Criteria(Column.getColumn(SSP_FIDO_CREDENTIAL_ENROLLMENT_TABLE, "FIDO_CREDENTIAL_ID"), fidoCredentialId, 0));
		if (credentialIdObject != null && credentialIdObject.has("CREDENTIAL_ID")) {
			userEnrollmentId = credentialIdObject.getLong("CREDENTIAL_ID");
		}
		return userEnrollmentId;
	}

	/**
	 * Checks whether this user already has a credential with the given WebAuthn ID; a user without
	 * an enrollment row has none.
	 */
	public static boolean isFIDOCredentialIdExist(String fidoCredentialId, Long loginId) {
		Long userEnrollmentId = getUserEnrollmentId(loginId);
		if (userEnrollmentId == null) {
			return false;
		}
		Criteria criteria = new Criteria(Column.getColumn(SSP_FIDO_CREDENTIAL_ENROLLMENT_TABLE, "USER_ENROLLMENT_ID"), userEnrollmentId, 0);
		criteria = criteria.and(new Criteria(Column.getColumn(SSP_FIDO_CREDENTIAL_ENROLLMENT_TABLE, "FIDO_CREDENTIAL_ID"), fidoCredentialId, 0));
		return DBUtil.isRowExist(SSP_FIDO_CREDENTIAL_ENROLLMENT_TABLE, criteria);
	}

	/**
	 * Checks for a credential of this user with exactly this name. New enrollments pass a null
	 * credentialId; renames pass the credential's own ID, which adds a CREDENTIAL_ID condition
	 * with comparator 1.
	 */
	public static boolean isCredentialNameExist(Long credentialId, String credentialName, Long loginId) {
		Long userEnrollmentId = getUserEnrollmentId(loginId);
		if (userEnrollmentId == null) {
			return false;
		}
		Criteria criteria = new Criteria(Column.getColumn(SSP_FIDO_CREDENTIAL_ENROLLMENT_TABLE, "USER_ENROLLMENT_ID"), userEnrollmentId, 0);
		criteria = criteria.and(new Criteria(Column.getColumn(SSP_FIDO_CREDENTIAL_ENROLLMENT_TABLE, "CREDENTIAL_NAME"), credentialName, 0));
		if (credentialId != null) {
			criteria = criteria.and(new Criteria(Column.getColumn(SSP_FIDO_CREDENTIAL_ENROLLMENT_TABLE, "CREDENTIAL_ID"), credentialId, 1));
		}
		return DBUtil.isRowExist(SSP_FIDO_CREDENTIAL_ENROLLMENT_TABLE, criteria);
	}

	/**
	 * Confirms the credential row belongs to this login's enrollment; checked before removal and
	 * before renaming.
	 */
	private static boolean isCredentialOfUser(long credentialId, Long loginId) {
		Long userEnrollmentId = getUserEnrollmentId(loginId);
		if (userEnrollmentId == null) {
			return false;
		}
		Criteria criteria = new Criteria(Column.getColumn(SSP_FIDO_CREDENTIAL_ENROLLMENT_TABLE, "USER_ENROLLMENT_ID"), userEnrollmentId, 0);
		criteria = criteria.and(new Criteria(Column.getColumn(SSP_FIDO_CREDENTIAL_ENROLLMENT_TABLE, "CREDENTIAL_ID"), credentialId, 0));
		return DBUtil.isRowExist(SSP_FIDO_CREDENTIAL_ENROLLMENT_TABLE, criteria);
	}

	/**
	 * Uses the branding title as the relying party name, or the translated product title when the
	 * stored title is still the default resource key. If an exception occurs first, the returned
	 * object has no RELYING_PARTY_NAME.
	 */
	public static JSONObject getRelyingPartyData(ADSSPResourceBundle rb) {
		JSONObject data = new JSONObject();
		try {
			String defaultRPName = rb.getString("adssp.common.text.product_title");
			String rpName = ADSSPPersUtil.getLogoProps().getString("TITLE");
			if (rpName.equals("adssp.common.text.product_title")) {
				rpName = defaultRPName;
			}
			data.put("RELYING_PARTY_NAME", rpName);
		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Exception in FIDOAuthenticator.getRelyingPartyData() ::: " + exp.getMessage(), exp);
		}
		return data;
	}

	/**
	 * Builds WebAuthn credential descriptors {type, id, transports} for the user's credentials.
	 * Rows are filtered to one attachment type, with 2 meaning no type filter. When passkeys are
	 * disallowed, only non-backup-eligible rows are kept. The stored TRANSPORT_TYPES bit mask
	 * becomes a transports list, and the two raw columns are removed.
	 */
	public static JSONArray getEnrolledCredential(int fidoType, Long loginId, boolean isPasskeyAllowed) {
		JSONArray publicKeyCredentialDescriptors = new JSONArray();
		Long userEnrollmentId = getUserEnrollmentId(loginId);
		if (userEnrollmentId == null) {
			return publicKeyCredentialDescriptors;
		}
		Criteria criteria = new Criteria(Column.getColumn(SSP_FIDO_CREDENTIAL_ENROLLMENT_TABLE, "USER_ENROLLMENT_ID"), userEnrollmentId, 0);
		
		if (fidoType != 2) {
			criteria = criteria.and(new Criteria(Column.getColumn(SSP_FIDO_CREDENTIAL_ENROLLMENT_TABLE, "FIDO_TYPE"), fidoType, 0));
		}

		if (!isPasskeyAllowed) {
			criteria = criteria.and(new Criteria(Column.getColumn(SSP_FIDO_CREDENTIAL_ENROLLMENT_TABLE, "IS_BACKUP_ELIGIBLE"), false, 0));
		}

		publicKeyCredentialDescriptors = DBUtil.getTableData(SSP_FIDO_CREDENTIAL_ENROLLMENT_TABLE, criteria, Arrays.asList("FIDO_CREDENTIAL_ID", "TRANSPORT_TYPES"));

		if (publicKeyCredentialDescriptors != null) {
			for (int i = 0; i < publicKeyCredentialDescriptors.length(); i++) {
				JSONObject publicKeyCredentialDescriptor = publicKeyCredentialDescriptors.getJSONObject(i);
				publicKeyCredentialDescriptor.put("type", "public-key");
				publicKeyCredentialDescriptor.put("id", publicKeyCredentialDescriptor.getString("FIDO_CREDENTIAL_ID"));
				publicKeyCredentialDescriptor.put("transports", FIDOUtil.getTransportsArray(publicKeyCredentialDescriptor.getInt("TRANSPORT_TYPES")));
				publicKeyCredentialDescriptor.remove("FIDO_CREDENTIAL_ID");
				publicKeyCredentialDescriptor.remove("TRANSPORT_TYPES");
			}
		}
		return publicKeyCredentialDescriptors;
	}

	/**
	 * Returns 2 when the user has both platform and roaming credentials, 0 or 1 when only one kind
	 * exists, and -1 for none; loadVerificationData combines it with the configured type through
	 * Math.min.
	 */
	public static int getUserEnrolledFIDOType(Long loginId) {
		long userEnrollmentId = getUserEnrollmentId(loginId);
		boolean isPlatformAuthEnrolled = DBUtil.isRowExist(new String[] {"USER_ENROLLMENT_ID", "FIDO_TYPE" }, new Long[] { userEnrollmentId, (long) FIDOConstants.AuthenticatorAttachment.PLATFORM.ordinal() }, new int[] { 0, 0, 0 }, new boolean[] { true, true, true }, SSP_FIDO_CREDENTIAL_ENROLLMENT_TABLE);
		boolean isRoamingAuthEnrolled = DBUtil.isRowExist(new String[] { "USER_ENROLLMENT_ID", "FIDO_TYPE" }, new Long[] { userEnrollmentId, (long) FIDOConstants.AuthenticatorAttachment.CROSS_PLATFORM.ordinal() }, new int[] { 0, 0, 0 }, new boolean[] { true, true, true }, SSP_FIDO_CREDENTIAL_ENROLLMENT_TABLE);

		int FIDOType = -1;
		if (isPlatformAuthEnrolled && isRoamingAuthEnrolled) {
			FIDOType = 2;
		} else if (isPlatformAuthEnrolled) {
			FIDOType = 0;
		} else if (isRoamingAuthEnrolled) {
			FIDOType = 1;
		}
		return FIDOType;
	}

	/**
	 * Clears state when the user steps back. For MFA, the stored request options are dropped. For
	 * ENROLLMENT, the creation options, pending attestation and type are removed, so the flow
	 * restarts by loading new options. Any other operation value changes nothing.
	 */
	@Override
	public void handleBack(JSONObject reqParamJSON, String operation) throws Exception {

		HttpSession session = (HttpSession) reqParamJSON.opt("SESSION");
		if(operation.equals("MFA"))
		{
			JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
			mfaProps.remove("PUBLICKEY_CREDENTIAL_REQUEST_OPTIONS");
		}
		else if(operation.equals("ENROLLMENT"))
		{
			session.removeAttribute("PUBLICKEY_CREDENTIAL_CREATION_OPTIONS");
			session.removeAttribute("FIDO_ENROLLMENT_RESPONSE");
			session.removeAttribute("FIDO_TYPE");
		}
	}

	
	/**
	 * For MFA the interface default decides. For enrollment, back is allowed once an attestation
	 * is pending, or when the user came through choosing a verification method. If some
	 * authenticators are disabled, choosing alone is enough only while the enrolled count is below
	 * the limit minus the disabled count. With a limit of 3 and one disabled, back is allowed for
	 * 0 or 1 enrolled.
	 */
	@Override
	public Boolean isBackAllowedNow(JSONObject reqParamJSON, JSONObject respObj, Integer mfaEnrollimitCount, Integer noOfEnrolledMFACount, String operation) throws Exception
	{
		Boolean allowBackOption = false;
		HttpSession session = (HttpSession) reqParamJSON.opt("SESSION");
		if (operation.equals("MFA")) {
			allowBackOption = MultiFactAuthenticatorInterface.super.isBackAllowedNow(reqParamJSON, respObj, mfaEnrollimitCount, noOfEnrolledMFACount, operation);
		}
		else if (operation.equals("ENROLLMENT")) {
			Boolean hasFidoResponse = session.getAttribute("FIDO_ENROLLMENT_RESPONSE") != null;
			Boolean isChooseVerify = session.getAttribute("CHOOSE_VERIFICATION") != null;
			
			if (isChooseVerify && session.getAttribute("DISABLED_AUTH_LIST") != null) {
				JSONArray disabledAuthList = (JSONArray) session.getAttribute("DISABLED_AUTH_LIST");
				Integer remainAuthCount = mfaEnrollimitCount - disabledAuthList.length();
				if (noOfEnrolledMFACount < remainAuthCount || hasFidoResponse) {
					allowBackOption = true;
				}
			}
			else if( isChooseVerify || hasFidoResponse) {
				allowBackOption = true;
			}
		}	
		return allowBackOption;
	}
	
	/**
	 * Writes rows to SSPUserEnrollmentUpdateBuffer through an INSERT ... SELECT that ignores
	 * duplicate keys: one per enrolled credential, with its LOGIN_ID, the FIDO authenticator ID,
	 * the credential's CONFIG_ID and action type 2. Returns the configuration IDs involved, for
	 * EnrollmentSyncUpdate. With a configId, only that configuration's credentials are copied;
	 * with null, all are. Errors are logged and the set is still returned, or null if the failure
	 * came before it was assigned.
	 */
	public static Set<Long> getConfigListAndUpdateTempTableFIDO(Long configId) {
		Set<Long> confidIdSet = null;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(SSP_FIDO_USER_ENROLLMENT_TABLE));
			// Both joins use join type 2, linking user enrollments to their credentials and
			// credentials to their configuration.
			Join join = new Join(Table.getTable(SSP_FIDO_USER_ENROLLMENT_TABLE), new Table(SSP_FIDO_CREDENTIAL_ENROLLMENT_TABLE), new String[] { "USER_ENROLLMENT_ID" }, new String[] { "USER_ENROLLMENT_ID" }, 2);
			Join joinUserEnrollmentPolicyConfigTable = new Join(Table.getTable(SSP_FIDO_CREDENTIAL_ENROLLMENT_TABLE), new Table(SSP_FIDO_CONFIG_TABLE), new String[] { "CONFIG_ID" }, new String[] { "CONFIG_ID" }, 2);

			selectQuery.addJoin(join);
			selectQuery.addJoin(joinUserEnrollmentPolicyConfigTable);

			if (configId != null) {
				confidIdSet = new HashSet<Long>();
				confidIdSet.add(configId);
				Criteria criteria = new Criteria(Column.getColumn("SSPFIDOUserEnrollmentVsCredential", "CONFIG_ID"), configId, 0);
				selectQuery.setCriteria(criteria);
			} else {
				confidIdSet = EnrollmentHandler.getAllConfigId(SSP_FIDO_CREDENTIAL_ENROLLMENT_TABLE);
			}

			// Constant columns give every inserted row the same AUTHENTICATOR_ID and ACTION_TYPE
			// values.
			Column authenticatorIDColumn = Column.createFunction("DUMMY_COL", new Object[] { MFAConfigurationHandler.FIDO_AUTH_VERIFICATION_ID });
			authenticatorIDColumn.setType(-5);
			authenticatorIDColumn.setColumnAlias("AUTHENTICATOR_ID");

			Column actionTypeColumn = Column.createFunction("DUMMY_COL", new Object[] { 2 });
			actionTypeColumn.setType(-6);
			actionTypeColumn.setColumnAlias("ACTION_TYPE");

			selectQuery.addSelectColumn(Column.getColumn(SSP_FIDO_USER_ENROLLMENT_TABLE, "LOGIN_ID"));
			selectQuery.addSelectColumn(authenticatorIDColumn);
			selectQuery.addSelectColumn(Column.getColumn(SSP_FIDO_CREDENTIAL_ENROLLMENT_TABLE, "CONFIG_ID"));
			selectQuery.addSelectColumn(actionTypeColumn);

			// Target columns are filled in select-column order: LOGIN_ID, the constant
			// authenticator ID, the credential's CONFIG_ID as AUTH_CONFIG_ID, then the action
			// type.
			String[] cols = { "LOGIN_ID", "AUTHENTICATOR_ID", "AUTH_CONFIG_ID", "ACTION_TYPE" };
			InsertQueryImpl iq = new InsertQueryImpl("SSPUserEnrollmentUpdateBuffer", cols, selectQuery, InsertQueryImpl.Condition.ON_DUPLICATE_PK_IGNORE);
			DBUtil.getPersistence().add(iq);
		} catch (Exception exception) {
			logger.log(Level.WARNING, "Exception in FIDOAuthenticator.getConfigListAndUpdateTempTableFIDO() ::: " + exception.getMessage(), exception);
		}
		return confidIdSet;
	}
}
