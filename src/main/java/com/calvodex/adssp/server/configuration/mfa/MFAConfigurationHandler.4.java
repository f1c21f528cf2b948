package com.calvodex.adssp.server.configuration.mfa;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPAuthHandler;
import com.calvodex.adssp.server.configuration.logonagent.util.LogonAgentUtils;
import com.calvodex.adssp.server.configuration.mfa.endpoint.OWAMFAHandler;
import com.calvodex.adssp.server.configuration.mfa.endpoint.OfflineMFAHandler;
import com.calvodex.adssp.server.configuration.mfa.endpoint.RadiusMFAHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.license.LicenseComponentUtil;
import com.calvodex.adssp.server.mfa.MFAConstants;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.idmf.fw.iamapps.server.saml.SSOSAMLMetaDataUtil;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class MFAConfigurationHandler {

    private static Logger logger = Logger.getLogger(MFAConfigurationHandler.class.getName());

    public static final Long SQA_VERIFICATION_ID = 1L;

    /**
     * Every key must parse as a Long, or a NumberFormatException is thrown. enabledAuths is
     * matched with equals, so it must hold Long values; an Integer 1 never matches a Long 1. An
     * empty authDetails returns true.
     */
    public static Boolean isOnlyConfiguredAuths(JSONObject authDetails, List enabledAuths) {
        Iterator iterator = authDetails.keys();
        while (iterator.hasNext()) {
            Long authId = Long.parseLong((String) iterator.next());
            if (!enabledAuths.contains(authId)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A missing IS_ENABLED or IS_MANDATORY counts as false. Mandatory is counted only when the
     * entry is also enabled, so MANDATORY_AUTH_COUNT never exceeds ENABLED_AUTH_COUNT.
     */
    public static JSONObject getAuthCountDetails(JSONObject authDetails) {
        JSONObject authCountDetails = new JSONObject();
        int enabledAuthCount = 0, mandatoryAuthCount = 0;
        Iterator iterator = authDetails.keys();
        while (iterator.hasNext()) {
            String identityId = (String) iterator.next();
            JSONObject jsonObject = authDetails.getJSONObject(identityId);
            if (jsonObject.optBoolean("IS_ENABLED") && jsonObject.optBoolean("IS_MANDATORY")) {
                mandatoryAuthCount++;
            }
            if (jsonObject.optBoolean("IS_ENABLED")) {
                enabledAuthCount++;
            }
        }
        authCountDetails.put("ENABLED_AUTH_COUNT", enabledAuthCount);
        authCountDetails.put("MANDATORY_AUTH_COUNT", mandatoryAuthCount);
        return authCountDetails;
    }

    public static void getTFASettings(Long policyId, JSONObject requestObject, JSONObject responseObject, boolean checkNonSup) throws Exception {

        // Each section is fetched twice. The call with the last argument true only sets the IS_*
        // flag through its length, and the call with false supplies the details list.
        JSONArray tfaDetails = getIdentityDetails(policyId, requestObject, checkNonSup, "LOGIN", "PRODUCT", false);

        responseObject.put("IS_LOGON_TFA_ENABLED", getIdentityDetails(policyId, requestObject, checkNonSup, "LOGIN", "PRODUCT", true).length() > 0);
        responseObject.put("TFA_DETAILS", tfaDetails);

        JSONArray ssoMfaDetails = getIdentityDetails(policyId, requestObject, checkNonSup, "LOGIN", "SSO_APPLICATIONS", false);
        responseObject.put("IS_SSO_APPS_MFA_ENABLED", getIdentityDetails(policyId, requestObject, checkNonSup, "LOGIN", "SSO_APPLICATIONS", true).length() > 0);
        responseObject.put("SSO_APPS_MFA_DETAILS", ssoMfaDetails);

        responseObject.put("IS_SSO_MFA_LICENSE_SUPPORTED", LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_SSO_MFA));
    }

    public static void getWinTFASettings(Long policyId, JSONObject requestObject, JSONObject responseObject, boolean checkNonSup) throws Exception {

        JSONArray tfaDetails = getIdentityDetails(policyId, requestObject, checkNonSup, "LOGON", "MACHINE", false);
        responseObject.put("IS_WIN_TFA_ENABLED", getIdentityDetails(policyId, requestObject, checkNonSup, "LOGON", "MACHINE", true).length() > 0);
        responseObject.put("WIN_TFA_DETAILS", tfaDetails);
        responseObject.put("IS_WIN_TFA_ENABLED_OTHER_POLICY", isMFAEnabledForAnyPolicy("LOGON", "MACHINE", policyId));

        // For local-user policies the VPN and OWA keys are never put, so callers must treat them
        // as possibly absent.
        if (!PolicyHandler.isLocalUserPolicyID(policyId)) {
            JSONArray vpnMfaDetails = RadiusMFAHandler.getRadiusMfaConfiguration(policyId, requestObject, checkNonSup, true);
            responseObject.put("IS_VPN_MFA_ENABLED", vpnMfaDetails.length() > 0);

            vpnMfaDetails = RadiusMFAHandler.getRadiusMfaConfiguration(policyId, requestObject, checkNonSup, false);
            responseObject.put("VPN_MFA_DETAILS", vpnMfaDetails);

            JSONArray owaMfaDetails = OWAMFAHandler.getOWAMfaConfiguration(policyId, requestObject, checkNonSup, true);
            responseObject.put("IS_OWA_TFA_ENABLED", owaMfaDetails.length() > 0);

            owaMfaDetails = OWAMFAHandler.getOWAMfaConfiguration(policyId, requestObject, checkNonSup, false);
            responseObject.put("OWA_TFA_DETAILS", owaMfaDetails);
        }

        JSONArray offlineAuthDetails = OfflineMFAHandler.getConfiguration(policyId, requestObject, checkNonSup, true);
        responseObject.put("IS_OFFLINE_MFA_ENABLED", offlineAuthDetails.length() > 0);

        offlineAuthDetails = OfflineMFAHandler.getConfiguration(policyId, requestObject, checkNonSup, false);
        responseObject.put("OFFLINE_MFA_DETAILS", offlineAuthDetails);

        String domainName = DomainHandler.getDomainNameFromPolicyId(policyId);
        // A local-user domain becomes null before the agent checks below.
        domainName = (CommonUtil.isLocalUserDomain(domainName)) ? null : domainName;

        responseObject.put("IS_OFFLINE_MFA_UNSUPPORTED_AGENT_PRESENT",
                LogonAgentUtils.isUnsupportedAgentPresent("WINDOWS", "6.3", domainName) ||
                        LogonAgentUtils.isUnsupportedAgentPresent("MAC", "3.0", domainName));

        // Unlike the key above, the local-user flag looks only at WINDOWS agents.
        responseObject.put("IS_LOCAL_USER_OFFLINE_MFA_UNSUPPORTED_AGENT_PRESENT",
                LogonAgentUtils.isUnsupportedAgentPresent("WINDOWS", "6.3", domainName));

        responseObject.put("IS_WIN_MFA_LICENSE_SUPPORTED", LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_MACHINE_LOGON_MFA));
        responseObject.put("IS_OWA_MFA_LICENSE_SUPPORTED", LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_OWA_MFA));
        responseObject.put("IS_VPN_MFA_LICENSE_SUPPORTED", LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_VPN_MFA));
        responseObject.put("IS_OFFLINE_MFA_LICENSE_SUPPORTED", LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_MACHINE_OFFLINE_MFA));
    }

    /**
     * Any exception is logged and reported as false, so a query failure reads the same as "not
     * enabled". With a null excludePolicyId no policy filter is added.
     */
    public static boolean isMFAEnabledForAnyPolicy(String moduleName, String endpointName, Long excludePolicyId) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("SSPMFASettings", "IS_ENABLED"), true, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("SSPMFASettings", "MODULE_ID"), MFAUtil.getMFAAccessModuleId(moduleName, endpointName), 0));

            if (excludePolicyId != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("SSPMFASettings", "POLICY_ID"), excludePolicyId, 1));
            }

            DataObject dataObject = CommonUtil.getPersistence().get("SSPMFASettings", criteria);
            return !dataObject.isEmpty();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "MFAConfigurationHandler :: isMFAEnabledForAnyPolicy : Exception - ", e);
        }
        return false;
    }

    public static boolean isMFAEnabledForPolicy(String moduleName, String endpointName, Long policyId) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("SSPMFASettings", "IS_ENABLED"), true, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("SSPMFASettings", "POLICY_ID"), policyId, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("SSPMFASettings", "MODULE_ID"), MFAUtil.getMFAAccessModuleId(moduleName, endpointName), 0));

            return DBUtil.isRowExist("SSPMFASettings", criteria);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "MFAConfigurationHandler :: isMFAEnabledForPolicy : Exception - ", e);
        }
        return false;
    }

    /**
     * An empty policyIds array adds no policy filter, so a match on any policy returns true. A
     * null array fails inside the try and returns false.
     */
    public static boolean isMFAEnabledForPolicy(String moduleName, String endpointName, String[] policyIds) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("SSPMFASettings", "IS_ENABLED"), true, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("SSPMFASettings", "MODULE_ID"), MFAUtil.getMFAAccessModuleId(moduleName, endpointName), 0));

            if (policyIds.length != 0) {
                criteria = criteria.and(new Criteria(Column.getColumn("SSPMFASettings", "POLICY_ID"), policyIds, 8));
            }

            return DBUtil.isRowExist("SSPMFASettings", criteria);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "MFAConfigurationHandler :: isMFAEnabledForPolicy : Exception - ", e);
        }
        return false;
    }

    /**
     * Adds the two MFA rows, reset and unlock, at priority 1, plus the enrollment rows, and saves
     * them all in one add call. Failures are only logged, never passed to the caller.
     */
    public static void addAuthenticatorRows(Long policyId) {
        try {
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            try {
                Row authRow = new Row("SSPMFASettings");
                authRow.set("POLICY_ID", policyId);
                authRow.set("MODULE_ID", MFAConstants.MFAAccessModule.RESET_MODULE_ID);
                authRow.set("PRIORITY", 1L);
                authRow.set("AUTHENTICATOR_ID", SQA_VERIFICATION_ID);
                authRow.set("IS_ENABLED", true);
                authRow.set("IS_MANDATORY", false);
                dataObject.addRow(authRow);

                authRow = new Row("SSPMFASettings");
                authRow.set("POLICY_ID", policyId);
                authRow.set("MODULE_ID", MFAConstants.MFAAccessModule.UNLOCK_MODULE_ID);
                authRow.set("PRIORITY", 1L);
                authRow.set("AUTHENTICATOR_ID", SQA_VERIFICATION_ID);
                authRow.set("IS_ENABLED", true);
                authRow.set("IS_MANDATORY", false);
                dataObject.addRow(authRow);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "MFAConfigurationHandler :: addAuthenticatorRows : Exception -", e);
            }

            // Enrollment rows for authenticator ids 1 to 20; only security questions start enabled
            JSONObject authenticatorDetails = getAuthenticatorDetails();
            Long i = 1L;
            while (i <= 20) {
                try {
                    // If authenticatorDetails has no entry for this id, authDetails is null and
                    // optLong throws. The catch below then skips only this id's row and the loop
                    // goes on.
                    JSONObject authDetails = authenticatorDetails.optJSONObject(i.toString());
                    Row authRow = new Row("SSPEnrollmentSettings");
                    authRow.set("POLICY_ID", policyId);
                    authRow.set("PRIORITY", authDetails.optLong("PRIORITY"));
                    authRow.set("AUTHENTICATOR_ID", i);
                    authRow.set("IS_ENABLED", i.equals(SQA_VERIFICATION_ID));
                    authRow.set("IS_MANDATORY", false);
                    dataObject.addRow(authRow);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception in addAuthenticatorRows", e);
                    logger.log(Level.SEVERE, "Error in adding auth in Enrollment Table. Auth Id - " + i);
                }
                i++;
            }

            // Nothing is saved until here, so a failure in this call leaves no rows at all for the
            // policy.
            CommonUtil.getPersistence().add(dataObject);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "MFAConfigurationHandler :: addAuthenticatorRows : Exception - ", e);
        }
    }

    public static void prePopulateDataFromRequest(HttpServletRequest request, JSONObject requestObject, JSONObject responseObject, File uploadMetadataFile) throws Exception {
        String errMsg = null;
        try {
            if (request.getParameter("SAML_IDP_CONFIG") != null) {
                JSONObject requestSAMLParams = new JSONObject(request.getParameter("SAML_IDP_CONFIG"));
                // The uploaded metadata is read only when a file is given and at least one of
                // ISSUER_URL, LOGIN_URL or PUBLIC_KEY is missing or empty. In that case all three
                // are replaced from the file, even ones the form filled in.
                if ((uploadMetadataFile != null) && ((!requestSAMLParams.has("ISSUER_URL") || "".equals(requestSAMLParams.optString("ISSUER_URL", null))) || (!requestSAMLParams.has("LOGIN_URL") || "".equals(requestSAMLParams.optString("LOGIN_URL", null))) || (!requestSAMLParams.has("PUBLIC_KEY") || "".equals(requestSAMLParams.optString("PUBLIC_KEY", null))))) {
                    String sp_metadata = SecurityUtil.getFileAsString(uploadMetadataFile);
                    JSONObject parsedIDPmetadata = SSOSAMLMetaDataUtil.parseIDPMetadataFile(sp_metadata);
                    if (!parsedIDPmetadata.has("LOGIN_URL") || !parsedIDPmetadata.has("ISSUER") || !parsedIDPmetadata.has("CERTIFICATE")) {
                        throw new Exception("adssp_login_tfa_alert_saml_metadata_file_invalid");
                    }
                    // The certificate body is wrapped in PEM markers with no line breaks. A body
                    // "X" becomes "-----BEGIN CERTIFICATE-----X-----END CERTIFICATE-----".
                    String publicKey = "-----BEGIN CERTIFICATE-----" + parsedIDPmetadata.optString("CERTIFICATE", null) + "-----END CERTIFICATE-----";
                    requestSAMLParams.put("ISSUER_URL", parsedIDPmetadata.optString("ISSUER", null));
                    requestSAMLParams.put("LOGIN_URL", parsedIDPmetadata.optString("LOGIN_URL", null));
                    requestSAMLParams.put("PUBLIC_KEY", publicKey);
                    // A logout URL from the metadata wins. Otherwise the value already on
                    // requestObject is copied into requestSAMLParams.
                    if (parsedIDPmetadata.has("LOGOUT_URL")) {
                        requestSAMLParams.put("LOGOUT_URL", parsedIDPmetadata.optString("LOGOUT_URL", null));
                    } else if (requestObject.has("LOGOUT_URL")) {
                        requestSAMLParams.put("LOGOUT_URL", requestObject.optString("LOGOUT_URL", null));
                    }
                }

                String[] samlIDPProps = {
                    "AUTHENTICATOR_ID", "policyId", "isSAMLValuesChanged", "IDP_AUTHENTICATOR_ID", "IDP_PROVIDER_LOGO_PATH",
                    "IDP_PROVIDER_LOGO_NAME", "IDP_PROVIDER_NAME", "ISSUER_URL", "LOGIN_URL", "LOGOUT_URL", "PUBLIC_KEY",
                    "AUTH_CONFIG_ID", "URL_CONFIG_ID", "AUTH_MODE_NAME", "CONFIG_ID", "SAML_LOGOUT_REQ_SIGNED", "SAML_LOGOUT_RES_SIGNED",
                    "UPDATE_AUTH_CONFIG_ID", "SAML_AUTHN_CONTEXT", "SAML_REQUEST_SIGNED", "SAML_RESPONSE_SIGNED", "SAML_ASSERTION_SIGNED",
                    "ASSERTION_SIG_ALG", "SAML_ASSERTION_ENCRYPTED", "ENCRYPTION_CERT_SELECTED", "SAML_SLO_ENABLED", "CA_SIGNED_PUBLIC_KEY",
                    "CA_SIGNED_PRIVATE_KEY", "CA_SIGNED_PUBLIC_KEY_FILE_NAME", "CA_SIGNED_PRIVATE_KEY_FILE_NAME"};
                for (String samlIDPProp : samlIDPProps) {
                    // Only the listed keys are copied, each as a string. Empty values are skipped
                    // so they never overwrite what requestObject already holds.
                    if (requestSAMLParams.has(samlIDPProp) && !"".equals(requestSAMLParams.optString(samlIDPProp, null))) {
                        requestObject.put(samlIDPProp, requestSAMLParams.optString(samlIDPProp, null));
                    }
                }
                // errMsg is assigned before the throw so the catch can report the validator's own
                // message instead of the generic one.
                if (!StringUtil.isEmpty((errMsg = SAMLIDPAuthHandler.validateSAMLConfigParams(requestObject)))) {
                    throw new Exception(errMsg);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "MFAConfigurationHandler :: prePopulateDataFromRequest : Exception - ", e);
            // errMsg is null when the failure happens before validation returns, such as bad JSON,
            // an invalid metadata file or an exception from the validator. Those all get the
            // generic metadata-invalid key.
            if (errMsg != null) {
                responseObject.put("eSTATUS", errMsg);
            } else {
                responseObject.put("eSTATUS", "adssp_login_tfa_alert_saml_metadata_file_invalid");
            }
            // The exception is rethrown after eSTATUS is set, so the caller gets both the status
            // key and the failure.
            throw e;
        }
    }
}
