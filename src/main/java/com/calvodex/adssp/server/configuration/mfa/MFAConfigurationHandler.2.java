package com.calvodex.adssp.server.configuration.mfa;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.mobile.MobileUtil;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.license.LicenseComponentUtil;
import com.calvodex.adssp.server.license.LicenseManager;
import com.calvodex.adssp.server.mfa.MFAConstants;
import com.calvodex.adssp.server.mfa.authenticators.SSPMobileAppAuthenticator;
import com.calvodex.adssp.server.mfa.util.TOTPUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MFAConfigurationHandler {

    private static Logger logger = Logger.getLogger(MFAConfigurationHandler.class.getName());

    /**
     * Authenticator IDs as stored in AUTHENTICATOR_ID, compared against rows and request data
     * below.
     */
    public static final Long PN_VERIFICATION_ID = 7L;
    public static final Long AD_SQA_VERIFICATION_ID = 12L;
    public static final Long ZOHO_ONE_AUTH_VERIFICATION_ID = 16L;
    public static final Long CUSTOM_TOTP_AUTH_VERIFICATION_ID = 18L;
    public static final Long AZURE_NPS_MFA_VERIFICATION_ID = 19L;

    public static JSONArray getAuthenticatorDetails(String sortColumn, Long policyID) {
        JSONArray sortedAuthDetails = new JSONArray();
        try {
            // Executing the query to retrieve authenticator details.
            Criteria criteria = null;
            // A null criteria fetches every authenticator; local-user policies are limited to the
            // supported local-user methods.
            if(PolicyHandler.isLocalUserPolicyID(policyID)){
                criteria = new Criteria(new Column("SSPAuthenticators", "AUTHENTICATOR_ID"), SUPPORTED_LOCAL_USER_AUTH_METHODS, QueryConstants.IN);
            }
            DataObject dataObject = DBUtil.getPersistence().get("SSPAuthenticators", criteria);
            // Rows are sorted ascending before iterating so the array follows sortColumn, which
            // must be a column of SSPAuthenticators.
            dataObject.sortRows("SSPAuthenticators", new SortColumn[] { new SortColumn("SSPAuthenticators", sortColumn, true) });
            if (!dataObject.isEmpty()) {
                // Parsing each row and retrieving details.
                Iterator iterator = dataObject.getRows("SSPAuthenticators");
                while (iterator.hasNext()) {
                    Row verificationRow = (Row) iterator.next();
                    JSONObject verificationDetail = new JSONObject();
                    for (Object columnName : verificationRow.getColumns()) {
                        // Keys are upper-cased column names.
                        verificationDetail.put(columnName.toString().toUpperCase(), verificationRow.get(columnName.toString()));
                    }
                    boolean isLicensed = true;
                    long authId = (long) verificationRow.get("AUTHENTICATOR_ID");
                    LicenseManager licenseManager = LicenseManager.getInstance();
                    // Outside trial on version 6.0 or later, licensing is decided per policy.
                    if (licenseManager.getLicenseProductVersion(null) >= 6.0 && licenseManager.isTrial()) { // In trial, professional-edition methods are marked unlicensed
                        List<Long> professionalAuth = new ArrayList<>(Arrays.asList(LicenseComponentUtil.PROFESSIONAL_SUPPORTED_AUTH_METHODS));
                        if(professionalAuth.contains(authId)) {
                            isLicensed = false;
                        }
                    } else {
                        isLicensed = LicenseComponentUtil.isAuthenticatorLicensed(authId, policyID);
                    }
                    verificationDetail.put("IS_LICENSED", isLicensed);
                    sortedAuthDetails.put(verificationDetail);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "MFAConfigurationHandler :: getAuthenticatorDetails : Exception - ", e);
        }
        return sortedAuthDetails;
    }

    public static List<Long> getUnSupportedMobileAppMethods(JSONObject requestObject,EnrollmentToken enrollmentToken) throws Exception{
        // Copied into an ArrayList because Arrays.asList is fixed-size and the checks below append
        // to it.
        List<Long> unsupportedAuths = new ArrayList<>(Arrays.asList(UNSUPPORTED_NATIVE_MOBILE_METHODS));
        if(!MobileUtil.isThisFeatureSupported(requestObject,Long.valueOf(155L),Long.valueOf(153L))){
            unsupportedAuths.add(AZURE_NPS_MFA_VERIFICATION_ID);
        }
        // Custom TOTP is dropped here only when the app lacks the feature and the enrolling policy
        // uses a hardware token.
        if(!MobileUtil.isThisFeatureSupported(requestObject,Long.valueOf(163L),Long.valueOf(158L)) && TOTPUtil.isHardwareToken(enrollmentToken.getPolicyId())){
            unsupportedAuths.add(CUSTOM_TOTP_AUTH_VERIFICATION_ID);
        }
        // This can add CUSTOM_TOTP_AUTH_VERIFICATION_ID a second time, so the list may hold
        // duplicates; callers that only test membership are unaffected.
        if (!MobileUtil.isThisFeatureSupported(requestObject, Long.valueOf(161L), Long.valueOf(157L))) {
            unsupportedAuths.add(CUSTOM_TOTP_AUTH_VERIFICATION_ID);
            unsupportedAuths.add(ZOHO_ONE_AUTH_VERIFICATION_ID);
        }
        // A missing parameter parses as false, so the same-device check runs unless
        // ALLOW_PUSH_MFA_SAME_DEVICE is explicitly "true".
        if(!Boolean.parseBoolean(ADSSPPersUtil.getSyMParameter("ALLOW_PUSH_MFA_SAME_DEVICE"))){
            JSONArray authDetails = enrollmentToken.getAuthDetails();
            for(int j=0; j<authDetails.length(); j++) {
                JSONObject authObject = authDetails.getJSONObject(j);
                Long authId = authObject.getLong("AUTHENTICATOR_ID");
                if (authId.equals(PN_VERIFICATION_ID) && requestObject.optString("ONE_AUTH_UNIQUE_TOKEN") != null) {
                    List<String> tokenList = SSPMobileAppAuthenticator.getUniqueTokenList(64L, enrollmentToken.getLoginId());
                    if (tokenList != null && !tokenList.equals("") && requestObject.optString("ONE_AUTH_UNIQUE_TOKEN") != null) {
                        String oneAuthToken = requestObject.optString("ONE_AUTH_UNIQUE_TOKEN");
                        // Push notification is withheld when the request's ONE_AUTH_UNIQUE_TOKEN
                        // is one of the tokens already stored for this login.
                        if (tokenList.contains(oneAuthToken)) {
                            unsupportedAuths.add(PN_VERIFICATION_ID);
                        }
                    }
                }
            }
        }
        return unsupportedAuths;
    }

    public static void getMFASettings(JSONObject requestObject, JSONObject responseObject) throws Exception {
        Long policyId = requestObject.optLong("POLICY_ID");
        Boolean isLocalUserPolicy = PolicyHandler.isLocalUserPolicyID(policyId);
        responseObject.put("POLICY_ID", policyId);
        JSONObject authenticatorDetails = getAuthenticatorDetails();
        // getJSONObject throws if the authenticator map has no custom TOTP entry, aborting the
        // whole response; the display name shown is the one configured for this policy, not the
        // stored default.
        authenticatorDetails.getJSONObject(Long.toString(MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID)).put("AUTHENTICATOR_DISPLAY_NAME", TOTPUtil.getConfigurationDetails(policyId, CUSTOM_TOTP_AUTH_VERIFICATION_ID).optString("AUTHENTICATOR_NAME"));
        responseObject.put("AUTHENTICATOR_DETAILS", authenticatorDetails);
        Hashtable<String, List<Long>> configuredAuths = getConfiguredAuthDetails(policyId);
        List<Long> mandatoryAuths = configuredAuths.get("MANDATORY_AUTHS");
        JSONObject enrollmentAuthDetails = new JSONObject();
        enrollmentAuthDetails.put("ENABLED_AUTHS", configuredAuths.get("ENABLED_AUTHS"));
        enrollmentAuthDetails.put("MANDATORY_AUTHS", mandatoryAuths);
        // Enrollment is enforced as soon as one method is mandatory.
        enrollmentAuthDetails.put("ENFORCE_ENROLLMENT", mandatoryAuths.size() > 0);
        responseObject.put("ENROLLMENT_AUTH_DETAILS", enrollmentAuthDetails);
        if (!PolicyHandler.isRPEnabled(policyId)) {
            responseObject.put("RP_MFA_DISABLED", true);
        }
        if (!PolicyHandler.isUAEnabled(policyId)) {
            responseObject.put("UA_MFA_DISABLED", true);
        }
        JSONArray columns = new JSONArray();
        columns.put("SYSTEM_MFA_NO_OF_FACTORS");
        // Local-user policies only read the system factor count; the per-module keys are neither
        // fetched nor returned.
        if (!isLocalUserPolicy) {
            columns.put("RP_MFA_NO_OF_FACTORS").put("UA_MFA_NO_OF_FACTORS").put("PRODUCT_MFA_NO_OF_FACTORS").put("VPN_MFA_NO_OF_FACTORS").put("SSO_APPS_MFA_NO_OF_FACTORS").put("PRODUCT_MFA_PWDLESS_LOGIN").put("SSO_APPS_MFA_PWDLESS_LOGIN").put("OWA_MFA_NO_OF_FACTORS").put("VPN_MFA_VERIFICATION_MODE");
        }
        JSONObject values = MFAUtil.getRequiredPCValues(policyId, columns, "SSPSecurity");
        responseObject.put("SYSTEM_MFA_NO_OF_FACTORS", values.optInt("SYSTEM_MFA_NO_OF_FACTORS", 1));
        // parseInt throws if the stored value is missing or not numeric, and the exception reaches
        // the caller.
        responseObject.put("OFFLINE_MFA_NO_OF_FACTORS", Integer.parseInt(MFAUtil.getRequiredPCValue(policyId, "NO_OF_FACTORS", "SSPOfflineMFASettings")));
        getWinTFASettings(policyId, requestObject, responseObject, false);
        if (!isLocalUserPolicy) {
            String[] mfaNoOfFactorsKeys = {"RP_MFA_NO_OF_FACTORS", "UA_MFA_NO_OF_FACTORS", "PRODUCT_MFA_NO_OF_FACTORS", "OWA_MFA_NO_OF_FACTORS", "VPN_MFA_NO_OF_FACTORS", "SSO_APPS_MFA_NO_OF_FACTORS", "PRODUCT_MFA_PWDLESS_LOGIN", "SSO_APPS_MFA_PWDLESS_LOGIN", "VPN_MFA_VERIFICATION_MODE"};
            for (String mfaNoOfFactorsKey : mfaNoOfFactorsKeys) {
                // The two passwordless flags are booleans; every other key, including
                // VPN_MFA_VERIFICATION_MODE, is an int defaulting to 1.
                if(mfaNoOfFactorsKey.equalsIgnoreCase("PRODUCT_MFA_PWDLESS_LOGIN") || mfaNoOfFactorsKey.equalsIgnoreCase("SSO_APPS_MFA_PWDLESS_LOGIN")) {
                    responseObject.put(mfaNoOfFactorsKey, values.optBoolean(mfaNoOfFactorsKey));
                }else {
                    responseObject.put(mfaNoOfFactorsKey, values.optInt(mfaNoOfFactorsKey, 1));
                }
            }
            responseObject.put("RP_MFA_AUTH_DETAILS", getIdentityDetails(policyId, requestObject, false, "RESET_PASSWORD", "PRODUCT", false));
            responseObject.put("UA_MFA_AUTH_DETAILS", getIdentityDetails(policyId, requestObject, false, "UNLOCK_ACCOUNT", "PRODUCT", false));
            getTFASettings(policyId, requestObject, responseObject, false);
            JSONObject enrollmentModuleFlags = MFAAdvancedConfigHandler.getModuleFlagValues(policyId, "ENROLLMENT");
            responseObject.put("HIDE_ENROLLMENT_TAB", enrollmentModuleFlags.optString("PERMIT_QA_CONFIG").equals("1"));
            responseObject.put("FORCE_ENROLLMENT", enrollmentModuleFlags.optString("FORCE_ENROLLMENT").equals("1"));
            responseObject.put("SECURE_LINK_MAIL_SETTINGS", MFAUtil.getPolNotVals(policyId, new String[]{String.valueOf(36L)}).optJSONObject(String.valueOf(36L)));
        }
        Boolean isHardwareToken=TOTPUtil.isHardwareToken(policyId);
        if(isHardwareToken){
            // Copied so the shared constant array is not changed; hardware-token policies also
            // auto-enroll custom TOTP.
            ArrayList<Long> AUTO_ENROLLMENT_MFA_METHODS = new ArrayList<>(Arrays.asList(AUTO_ENROLL_MFA_METHODS));
            AUTO_ENROLLMENT_MFA_METHODS.add(CUSTOM_TOTP_AUTH_VERIFICATION_ID);
            responseObject.put("AUTO_ENROLL_MFA_METHODS", AUTO_ENROLLMENT_MFA_METHODS);
        }else {
            responseObject.put("AUTO_ENROLL_MFA_METHODS", AUTO_ENROLL_MFA_METHODS);
        }
    }

    /**
     * Module keys and factor keys are paired by index, so WIN_TFA_DETAILS is judged against
     * SYSTEM_MFA_NO_OF_FACTORS. Never returns false; an insecure setup throws with a message key
     * instead.
     */
    public static boolean isMFAConfigurationSecure(JSONObject mfaAuthSettings) throws Exception {
        String[] mfaModuleKeys = {"RP_MFA_AUTH_DETAILS", "UA_MFA_AUTH_DETAILS", "TFA_DETAILS","SSO_APPS_MFA_DETAILS", "OWA_TFA_DETAILS", "WIN_TFA_DETAILS"};
        String[] noOfFactorKeys = {"RP_MFA_NO_OF_FACTORS", "UA_MFA_NO_OF_FACTORS", "PRODUCT_MFA_NO_OF_FACTORS", "SSO_APPS_MFA_NO_OF_FACTORS", "OWA_MFA_NO_OF_FACTORS", "SYSTEM_MFA_NO_OF_FACTORS"};
        for (int i = 0; i < mfaModuleKeys.length; i++) {
            boolean isAdsqaEnabled = false;
            int mandatoryCount = 0;
            if (mfaAuthSettings.has(mfaModuleKeys[i])) {
                JSONObject mfaAuthDetail = mfaAuthSettings.optJSONObject(mfaModuleKeys[i]) == null ? new JSONObject() : mfaAuthSettings.optJSONObject(mfaModuleKeys[i]);
                // A missing factor count reads as 0, which means the rule below never fires for
                // that module.
                int noOfFactor = mfaAuthSettings.optInt(noOfFactorKeys[i], 0);
                for (Iterator authSettings = mfaAuthDetail.keys(); authSettings.hasNext(); ) {
                    String authenticatorId = (String) authSettings.next();
                    JSONObject mfaDetail = mfaAuthDetail.getJSONObject(authenticatorId);
                    // Keys must be numeric authenticator IDs, or parseLong throws. The
                    // security-question entry is left out of the mandatory count.
                    if (MFAConfigurationHandler.AD_SQA_VERIFICATION_ID.equals(Long.parseLong(authenticatorId))) {
                        isAdsqaEnabled = mfaDetail.optBoolean("IS_ENABLED");
                        continue;
                    }
                    if (mfaDetail.optBoolean("IS_MANDATORY", false) && mfaDetail.optBoolean("IS_ENABLED", false)) {
                        mandatoryCount++;
                    }
                }
                // Rejected case: security questions enabled, one factor required and no other
                // mandatory method enabled.
                if (isAdsqaEnabled && noOfFactor == 1 && mandatoryCount == 0) {
                    throw new Exception("adssp.configuration.combine_adsqa.alert");
                }
            }
        }
        return true;
    }

    public static JSONObject getBlockingSettings(Long policyID) throws Exception {
        try {
            Criteria blockingCriteria = new Criteria(Column.getColumn("SSPBlocking", "POLICY_ID"), policyID, QueryConstants.EQUAL);
            JSONObject policyDetails = DBUtil.getRowData("SSPBlocking", blockingCriteria);
            JSONObject blockDetails = new JSONObject();
            // With no row for the policy an empty object is returned; any failure is rethrown as
            // access_denied after logging.
            if (policyDetails != null && !policyDetails.isEmpty()) {
                blockDetails.put("UNBLOCK_MODE", policyDetails.optLong("UNBLOCK_MODE"));
                blockDetails.put("BLOCKING_DURATION", policyDetails.optLong("BLOCKING_DURATION"));
                blockDetails.put("RESET_ATTEMPTS", policyDetails.optLong("RESET_ATTEMPTS"));
                blockDetails.put("MAX_ATTEMPTS", policyDetails.optLong("MAX_ATTEMPTS"));
            }
            return blockDetails;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "MFAConfigurationHandler :: getBlockingSettings :: Exception  - ", e);
            throw new Exception("adssp.common.error.access_denied");
        }

    }

    public static void setBlockingSettings(JSONObject updatedBlockingDetails) throws Exception {
        try {
            if (updatedBlockingDetails == null) {

                throw new Exception("adssp.common.text.update_failed");
            }
            // A missing POLICY_ID becomes 0 through optLong; get() below throws if any other key
            // is absent, which surfaces as update_failed.
            Criteria blockingCriteria = new Criteria(Column.getColumn("SSPBlocking", "POLICY_ID"), updatedBlockingDetails.optLong("POLICY_ID"), QueryConstants.EQUAL);
            UpdateQuery updateQuery = new UpdateQueryImpl("SSPBlocking");
            updateQuery.setCriteria(blockingCriteria);
            updateQuery.setUpdateColumn("UNBLOCK_MODE", updatedBlockingDetails.get("UNBLOCK_MODE"));
            // equals is type-sensitive, so UNBLOCK_MODE must be boxed as the same type as
            // TIMEOUT_UNBLOCK; otherwise the stored duration is left unchanged.
            if (updatedBlockingDetails.get("UNBLOCK_MODE").equals(MFAConstants.TIMEOUT_UNBLOCK)) {
                updateQuery.setUpdateColumn("BLOCKING_DURATION", updatedBlockingDetails.get("BLOCKING_DURATION"));
            }
            updateQuery.setUpdateColumn("RESET_ATTEMPTS", updatedBlockingDetails.get("RESET_ATTEMPTS"));
            updateQuery.setUpdateColumn("MAX_ATTEMPTS", updatedBlockingDetails.get("MAX_ATTEMPTS"));
            DBUtil.getPersistence().update(updateQuery);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "MFAConfigurationHandler :: setBlockingSettings :: Exception  - ", e);
            throw new Exception("adssp.common.text.update_failed");
        }
    }

}
