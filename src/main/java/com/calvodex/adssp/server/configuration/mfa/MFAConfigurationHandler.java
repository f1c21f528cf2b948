/*
 * Reads and writes per-policy MFA configuration in three tables. SSPEnrollmentSettings holds which
 * authenticators a policy offers and requires, SSPMFASettings holds which of them each module and
 * endpoint uses, and SSPAuthConfigVsPolicies maps each policy to a shared authenticator
 * configuration. getConfiguredAuthDetails supplies the policy's enabled and mandatory enrollment
 * lists that most readers and save checks filter against. setMFASettings validates the sections of
 * a settings request, writes each module through setIdentityDetails and ends by rebuilding the
 * legacy ID_VERIFICATIONS bitmask. Authenticator metadata from SSPAuthenticators is cached once in
 * a static object that several methods share and some modify.
 */
package com.calvodex.adssp.server.configuration.mfa;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.util.CommonUtil;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.adsm.common.server.configuration.APCModuleHandler;
import com.adventnet.sym.adsm.common.server.mobile.MobileUtil;
import com.adventnet.sym.adsm.common.server.util.APCUtil;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPAuthHandler;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.onpremise.loadbalancing.clustering.ClusterManager;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.admin.AgentSchedulerHandler;
import com.calvodex.adssp.server.authorization.PrivilegeAuthorizer;
import com.calvodex.adssp.server.configuration.logonagent.util.LogonAgentUtils;
import com.calvodex.adssp.server.configuration.mfa.endpoint.OWAMFAHandler;
import com.calvodex.adssp.server.configuration.mfa.endpoint.OfflineMFAHandler;
import com.calvodex.adssp.server.configuration.mfa.endpoint.RadiusMFAHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseComponentUtil;
import com.calvodex.adssp.server.license.LicenseManager;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.mfa.MFAConstants;
import com.calvodex.adssp.server.mfa.authenticators.ADQuestionsAuthenticator;
import com.calvodex.adssp.server.mfa.authenticators.DUOAuthenticator;
import com.calvodex.adssp.server.mfa.authenticators.MultiFactAuthenticatorInterface;
import com.calvodex.adssp.server.mfa.authenticators.RSAAuthenticator;
import com.calvodex.adssp.server.mfa.authenticators.SSPMobileAppAuthenticator;
import com.calvodex.adssp.server.mfa.util.TOTPUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.sms.SMSHandler;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.file.FileUtil;
import com.calvodex.idmf.fw.iamapps.server.saml.SSOSAMLMetaDataUtil;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import org.json.JSONArray;

/**
 * Applies a policy's MFA settings from one request. Each section of AUTH_SETTINGS is checked and
 * then saved on its own. The exception message is a resource-bundle key, or for the licence errors
 * an already formatted text.
 *
 * Server-side helpers that read and write MFA configuration rows and policy mappings,
 * and that work out which authenticators are enabled.
 */
public class MFAConfigurationHandler {

    private static Logger logger = Logger.getLogger(MFAConfigurationHandler.class.getName());
    //common authentication constants
    public final static Long SQA_VERIFICATION_ID= 1L;
    /**
     * Authenticator ids, matching AUTHENTICATOR_ID in SSPAuthenticators, SSPEnrollmentSettings and
     * SSPMFASettings. The flagBitVals table in setDataForDeprecatedMFATable is indexed by these
     * values, and updateParams, addAuthenticatorRows and getUserDisabledAuths work over ids 1 to
     * 20.
     */
    public final static Long MAIL_VERIFICATION_ID= 2L;
    public static final Long AUTHENTICATOR_VERIFICATION_ID = 3L;
    public final static Long DUO_VERIFICATION_ID= 4L;
    public final static Long RSA_VERIFICATION_ID= 5L;
    public final static Long RADIUS_VERIFICATION_ID= 6L;
    public final static Long PN_VERIFICATION_ID= 7L;
    public final static Long FINGER_PRINT_VERIFICATION_ID= 8L;
    public final static Long QR_CODE_VERIFICATION_ID= 9L;
    public static final Long TOTP_VERIFICATION_ID = 10L;
    public final static Long SAML_IDP_VERIFICATION_ID= 11L;
    public final static Long AD_SQA_VERIFICATION_ID= 12L;
    public final static Long SMS_VERIFICATION_ID= 13L;
    public static final Long MS_AUTH_VERIFICATION_ID= 14L;
    public final static Long YUBIKEY_AUTH_VERIFICATION_ID= 15L;
    public final static Long ZOHO_ONE_AUTH_VERIFICATION_ID= 16L;
    public final static Long SMART_CARD_VERIFICATION_ID= 17L;
    public final static Long CUSTOM_TOTP_AUTH_VERIFICATION_ID= 18L;
    public final static Long AZURE_NPS_MFA_VERIFICATION_ID= 19L;
    public final static Long FIDO_AUTH_VERIFICATION_ID= 20L;
    /**
     * At 21 this id lies outside the 1 to 20 range that updateParams accepts and that
     * addAuthenticatorRows and getUserDisabledAuths iterate.
     */
    public final static Long BACKUP_VC_AUTHENTICATOR_ID= 21L;

    public static final Long MFA_AUTH_MODE_BIT          = 0x0002L;
    /**
     * Equals the fallback length returned by getVerificationCodeLength, which writes the literal 8
     * rather than using this constant.
     */
    public static final int VERIFICATION_CODE_LENGTH=8;
    public static final Long[] UNSUPPORTED_ENROLLMENT_ACKNOWLEDGEMENT_METHODS = {FINGER_PRINT_VERIFICATION_ID, QR_CODE_VERIFICATION_ID, TOTP_VERIFICATION_ID, PN_VERIFICATION_ID};
    public final static Long[] UNSUPPORTED_MFA_ENROLL_METHODS=new Long[]{FINGER_PRINT_VERIFICATION_ID,QR_CODE_VERIFICATION_ID,TOTP_VERIFICATION_ID,PN_VERIFICATION_ID,AD_SQA_VERIFICATION_ID,SMART_CARD_VERIFICATION_ID};
    public final static Long[] UNSUPPORTED_NATIVE_MOBILE_METHODS=new Long[]{QR_CODE_VERIFICATION_ID,TOTP_VERIFICATION_ID,SMART_CARD_VERIFICATION_ID,FIDO_AUTH_VERIFICATION_ID};
    public final static Long[] UNSUPPORTED_MOBILE_METHODS=new Long[]{FINGER_PRINT_VERIFICATION_ID,QR_CODE_VERIFICATION_ID,TOTP_VERIFICATION_ID,PN_VERIFICATION_ID,SMART_CARD_VERIFICATION_ID};
    public final static Long[] UNSUPPORTED_NATIVE_ENROLL_METHODS=new Long[]{DUO_VERIFICATION_ID,RSA_VERIFICATION_ID,RADIUS_VERIFICATION_ID,FINGER_PRINT_VERIFICATION_ID,QR_CODE_VERIFICATION_ID,TOTP_VERIFICATION_ID,PN_VERIFICATION_ID,SAML_IDP_VERIFICATION_ID,AD_SQA_VERIFICATION_ID,SMS_VERIFICATION_ID,MS_AUTH_VERIFICATION_ID,YUBIKEY_AUTH_VERIFICATION_ID,ZOHO_ONE_AUTH_VERIFICATION_ID,SMART_CARD_VERIFICATION_ID,CUSTOM_TOTP_AUTH_VERIFICATION_ID,AZURE_NPS_MFA_VERIFICATION_ID,FIDO_AUTH_VERIFICATION_ID};
    /**
     * Both getIdentityDetails overloads let an id in this list report IS_MANDATORY even when
     * enrollment does not mark it mandatory. A hardware-token policy adds
     * CUSTOM_TOTP_AUTH_VERIFICATION_ID to a copy of the list.
     */
    public final static Long[] UNSUPPORTED_MOBILE_ENROLL_METHODS=new Long[]{AD_SQA_VERIFICATION_ID,SAML_IDP_VERIFICATION_ID,RSA_VERIFICATION_ID,RADIUS_VERIFICATION_ID,SMART_CARD_VERIFICATION_ID,AZURE_NPS_MFA_VERIFICATION_ID};
    /**
     * getMFASettings sends this as AUTO_ENROLL_MFA_METHODS. For a hardware-token policy it sends a
     * copy with CUSTOM_TOTP_AUTH_VERIFICATION_ID appended, so this array itself is not altered.
     */
    public final static Long[] AUTO_ENROLL_MFA_METHODS=new Long[]{RSA_VERIFICATION_ID,RADIUS_VERIFICATION_ID,SAML_IDP_VERIFICATION_ID,AD_SQA_VERIFICATION_ID,SMART_CARD_VERIFICATION_ID,AZURE_NPS_MFA_VERIFICATION_ID};

    public final static Long[] SUPPORTED_TECHNICIAN_AUTH_METHODS=new Long[]{SQA_VERIFICATION_ID,MAIL_VERIFICATION_ID,SMS_VERIFICATION_ID,AUTHENTICATOR_VERIFICATION_ID,MS_AUTH_VERIFICATION_ID,DUO_VERIFICATION_ID,RSA_VERIFICATION_ID,YUBIKEY_AUTH_VERIFICATION_ID,ZOHO_ONE_AUTH_VERIFICATION_ID,CUSTOM_TOTP_AUTH_VERIFICATION_ID, FIDO_AUTH_VERIFICATION_ID};

    /**
     * getAuthenticatorDetails(String, Long) restricts the authenticator rows to these ids when the
     * policy is a local-user policy.
     */
    public final static Long[] SUPPORTED_LOCAL_USER_AUTH_METHODS=new Long[]{SQA_VERIFICATION_ID,MAIL_VERIFICATION_ID,SMS_VERIFICATION_ID,AUTHENTICATOR_VERIFICATION_ID,MS_AUTH_VERIFICATION_ID,DUO_VERIFICATION_ID,ZOHO_ONE_AUTH_VERIFICATION_ID,CUSTOM_TOTP_AUTH_VERIFICATION_ID,RSA_VERIFICATION_ID};
    public final static Long[] LOCAL_USER_DEFAULT_AUTH=new Long[]{SQA_VERIFICATION_ID,MAIL_VERIFICATION_ID,SMS_VERIFICATION_ID};
    /**
     * assignUnMappedPolicies never maps these ids to the technician or local-user policy. It also
     * looks up a different configuration when the one it found is shared by both of those
     * policies.
     */
    public final static Long[] TOTP_BASED_MFA_METHODS=new Long[]{AUTHENTICATOR_VERIFICATION_ID,MS_AUTH_VERIFICATION_ID,ZOHO_ONE_AUTH_VERIFICATION_ID,CUSTOM_TOTP_AUTH_VERIFICATION_ID};
    /**
     * setMFASettings rejects a WIN_TFA_DETAILS object that has any of these ids as a key, enabled
     * or not. Separately, both getIdentityDetails overloads drop FIDO_AUTH_VERIFICATION_ID from
     * machine-logon listings with hard-coded checks.
     */
    public final static Long[] WIN_TFA_UNSUPPORTED_MFA_METHODS=new Long[]{FIDO_AUTH_VERIFICATION_ID};

    /**
     * Two separate bits, 2 and 4, so both can be held in one mask.
     */
    public static final Long                        LOGON_TFA            = 0x0002L;
    public static final Long                        WIN_LOGON_TFA        = 0x0004L;
    public static final String WINDOWS_LOGON_TFA="WINDOWS_LOGON_TFA";

    public static final String RADIUS_MFA_TABLE="SSPRADIUSMFAVerificationsSettings";


    public static final String IS_LOGON_TFA_ENABLED = "IS_LOGON_TFA_ENABLED";
    public static final String IS_SSO_APPS_MFA_ENABLED = "IS_SSO_APPS_MFA_ENABLED";
    public static final String IS_WIN_TFA_ENABLED = "IS_WIN_TFA_ENABLED";
    public static final String IS_OWA_TFA_ENABLED = "IS_OWA_TFA_ENABLED";
    public static final String IS_VPN_MFA_ENABLED = "IS_VPN_MFA_ENABLED";
    public static final String IS_OFFLINE_MFA_ENABLED = "IS_OFFLINE_MFA_ENABLED";
    /**
     * Each module is one power-of-two bit, so any set of modules fits in one int mask. NONE is 0
     * and therefore never changes a mask. Example: LOGIN plus SSO is 2 + 4 = 6.
     */
    public enum MFAModule {
        NONE(0),
        RP(1),
        LOGIN(2),
        SSO(4),
        EPMachine(8),
        EPVPN(16),
        EPOWA(32),
        EPMachineOffline(64),
        UA(128);

        // Bit of this module within a module mask
        private final int bitValue;

        private MFAModule(int mfaBitValue) {
            this.bitValue = mfaBitValue;
        }

        public Integer getBitValue() {
            return bitValue;
        }
    }

    /**
     * Sets or clears one module's bit. The presence test before adding or subtracting makes the
     * call idempotent, because adding a bit that is already set would carry into a higher bit.
     * Example: mask 5 (RP and SSO) with LOGIN enabled gives 7, then SSO disabled gives 3, and
     * enabling LOGIN again leaves 3.
     */
    public static int updateMFAModuleBitValue(MFAModule scenario, boolean isEnabled, int bitValueMask) {
        int scenarioBitValue = scenario.getBitValue();
        if (isEnabled && ((bitValueMask & scenarioBitValue) == 0)) {
            bitValueMask += scenarioBitValue;
        } else if (!isEnabled && ((bitValueMask & scenarioBitValue) != 0)) {
            bitValueMask -= scenarioBitValue;
        }
        return bitValueMask;
    }

    /**
     * Request and response keys for the enrollment sections. setMFASettings reads only the first
     * of the SELFSERVICE, ENDPOINT and APPLICATION variants that is present.
     */
    public static final String ENROLLMENT_AUTH_DETAILS= "ENROLLMENT_AUTH_DETAILS";
    public static final String SELFSERVICE_ENROLLMENT_AUTH_DETAILS= "SELFSERVICE_ENROLLMENT_AUTH_DETAILS";
    public static final String ENDPOINT_ENROLLMENT_AUTH_DETAILS= "ENDPOINT_ENROLLMENT_AUTH_DETAILS";
    public static final String APPLICATION_ENROLLMENT_AUTH_DETAILS= "APPLICATION_ENROLLMENT_AUTH_DETAILS";

    public static final String HIDE_ENROLLMENT_TAB= "HIDE_ENROLLMENT_TAB";
    public static final String MFA_NO_OF_FACTORS= "MFA_NO_OF_FACTORS";
    
    //MFA for R&P detail keys
    public static final String RP_MFA_AUTH_DETAILS = "RP_MFA_AUTH_DETAILS";
    public static final String UA_MFA_AUTH_DETAILS = "UA_MFA_AUTH_DETAILS";
    public static final String IS_MANDATORY = "IS_MANDATORY";

    public static final String IS_ENABLED = "IS_ENABLED";

    public static final String ENABLED_AUTH_COUNT = "ENABLED_AUTH_COUNT";

    public static final String MANDATORY_AUTH_COUNT = "MANDATORY_AUTH_COUNT";

    public static final String DISPLAY_NAME = "DISPLAY_NAME";

    /**
     * Keys of the per-module detail objects in AUTH_SETTINGS. Each object maps authenticator id
     * strings to entries with IS_ENABLED, IS_MANDATORY and PRIORITY, as setIdentityDetails
     * expects.
     */
    public static final String TFA_DETAILS = "TFA_DETAILS";
    public static final String SSO_APPS_MFA_DETAILS="SSO_APPS_MFA_DETAILS";
    public static final String TFA_FOR_SSO = "EXCLUDE_TFA_FOR_SSO";

    public static final String WIN_TFA_DETAILS = "WIN_TFA_DETAILS";
    public static final String OWA_TFA_DETAILS = "OWA_TFA_DETAILS";
    public static final String VPN_MFA_DETAILS = "VPN_MFA_DETAILS";
    public static final String OFFLINE_MFA_DETAILS = "OFFLINE_MFA_DETAILS";
    public static final String BYPASS_ADSSPSERVER_UNREACH = "BYPASS_ADSSPSERVER_UNREACH";

    public static final String AUTHENTICATOR_DETAILS = "AUTHENTICATOR_DETAILS";
    public static final String AUTHENTICATOR_ID = "AUTHENTICATOR_ID";
    public static final String MODULE_ID = "MODULE_ID";
    public static final String AUTHENTICATOR_NAME = "AUTHENTICATOR_NAME";
    public static final String AUTHENTICATOR_CLASS = "AUTHENTICATOR_CLASS";
    public static final String VERIFICATION_AUTH_COMPONENT = "VERIFICATION_AUTH_COMPONENT";
    public static final String VERIFICATION_ENROLL_COMPONENT = "VERIFICATION_ENROLL_COMPONENT";
    public static final String AUTHENTICATOR_DISPLAY_NAME = "AUTHENTICATOR_DISPLAY_NAME";
    public static final String AUTHENTICATOR_ICON_CLASS = "AUTHENTICATOR_ICON_CLASS";
    public static final String TFA_AUDIT_TYPE ="TFA_AUDIT_TYPE";
    public static final String AUTHENTICATOR_PRIORITY ="PRIORITY";
    public static final String CAPTCHA_BIT_VALUE = "CAPTCHA_BIT_VALUE";

    /**
     * SSPSecurity column names that hold each module's required number of factors. getMFASettings
     * and setMFASettings treat a missing value as 1.
     */
    public static final String RP_MFA_NO_OF_FACTORS="RP_MFA_NO_OF_FACTORS";
    public static final String UA_MFA_NO_OF_FACTORS="UA_MFA_NO_OF_FACTORS";
    public static final String PRODUCT_MFA_NO_OF_FACTORS="PRODUCT_MFA_NO_OF_FACTORS";
    public static final String SSO_APPS_MFA_NO_OF_FACTORS="SSO_APPS_MFA_NO_OF_FACTORS";
    public static final String SYSTEM_MFA_NO_OF_FACTORS="SYSTEM_MFA_NO_OF_FACTORS";
    public static final String OWA_MFA_NO_OF_FACTORS="OWA_MFA_NO_OF_FACTORS";
    public static final String VPN_MFA_NO_OF_FACTORS="VPN_MFA_NO_OF_FACTORS";
    public static final String ADSSP_AUTH_DISPLAY = "ADSelfServicePlus";

    public static final String DISABLED_TFA_AUTHS = "DISABLED_TFA_AUTHS";
    public static final String DISABLED_SSO_APPS_MFA_AUTHS = "DISABLED_SSO_APPS_MFA_AUTHS";
    public static final String DISABLED_WIN_TFA_AUTHS = "DISABLED_WIN_TFA_AUTHS";
    public static final String DISABLED_OWA_MFA_AUTHS = "DISABLED_OWA_MFA_AUTHS";
    public static final int TOTAL_AUTH_COUNT = 20;
    /**
     * Lazily filled cache of every SSPAuthenticators row, keyed by the authenticator id as a
     * string. getMFASettings and updateParams both write AUTHENTICATOR_DISPLAY_NAME of the custom
     * TOTP entry into this shared object, so later readers see whichever value was written last.
     */
    private static JSONObject sspVerificationDetails =null;

    public static final String DEFAULT_RPUA_SESSION_IDLE_TIME = "2";
    public static final String DEFAULT_PRODUCT_MFA_SESSION_IDLE_TIME = "2";
    public static final String DEFAULT_SYSTEM_MFA_SESSION_EXPIRY_TIME = "2";
    public static final String DEFAULT_OWA_MFA_SESSION_IDLE_TIME = "2";
    public static final String DEFAULT_VPN_MFA_SESSION_IDLE_TIME = "2";
    public static final int DEFAULT_VPN_MFA_SESSION_TIMEOUT = 2;
    public static final int DEFAULT_OFFLINE_MFA_LIMIT_TYPE = 1;
    public static final int DEFAULT_OFFLINE_MFA_LIMIT_VALUE = 7;
    /**
     * Values of VPN_MFA_VERIFICATION_MODE. setMFASettings applies the exact-count and
     * RADIUS-support rules to mode 1, and the mail rules to mode 2.
     */
    public static final int VPN_NATIVE_MODE = 1;
    public static final int VPN_SECURE_LINK_MODE = 2;
    public static final String MFA_FORCE_ENROLLMENT_OTHER_MODULES_MASK = "MFA_FORCE_ENROLLMENT_OTHER_MODULES_MASK";

    /**
     * Loads the SSPAuthenticators table on first use and afterwards returns the same JSONObject on
     * every call. Each row becomes an object whose keys are the upper-cased column names, stored
     * under its AUTHENTICATOR_ID as a string. When the table is empty or the load fails the result
     * is null, so callers that chain getJSONObject on it then throw.
     */
    public static JSONObject getAuthenticatorDetails(){
        try{
            if( sspVerificationDetails == null){
                synchronized(MFAConfigurationHandler.class) {
                    DataObject dataObject = CommonUtil.getPersistence().get("SSPAuthenticators", (Criteria) null);
                    if (!dataObject.isEmpty()) {
                        sspVerificationDetails = new JSONObject();
                        Iterator iterator = dataObject.getRows("SSPAuthenticators");
                        while (iterator.hasNext()) {
                            Row verificationRow = (Row) iterator.next();
                            JSONObject verificationDetail = new JSONObject();
                            for (Object s : verificationRow.getColumns()) {
                                verificationDetail.put(s.toString().toUpperCase(), verificationRow.get(s.toString()));
                            }
                            // Keying by Long.toString lets callers look entries up with the id's
                            // string form, as getMFASettings and updateParams do.
                            sspVerificationDetails.put(Long.toString((Long) verificationRow.get("AUTHENTICATOR_ID")), verificationDetail);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE,"MFAConfigurationHandler :: getAuthenticatorDetails : Exception - ",e);
        }
        return sspVerificationDetails;
    }

    /**
     * Returns authenticator rows sorted ascending by the given column, each with an added
     * IS_LICENSED flag. Unlike the cached overload, it queries the table on every call and filters
     * for local-user policies. It returns an empty array, not null, when nothing is found; after a
     * failure the rows read so far are kept.
     */
    public static JSONArray getAuthenticatorDetails(String sortColumn, Long policyID) {
        JSONArray sortedAuthDetails = new JSONArray();
        try {
            // Executing the query to retrieve authenticator details.
            Criteria criteria = null;
            if(PolicyHandler.isLocalUserPolicyID(policyID)){
                criteria = new Criteria(new Column("SSPAuthenticators", "AUTHENTICATOR_ID"), SUPPORTED_LOCAL_USER_AUTH_METHODS, QueryConstants.IN);
            }
            // A null criteria fetches every authenticator row.
            DataObject dataObject = DBUtil.getPersistence().get("SSPAuthenticators", criteria);
            // sortColumn must name a SSPAuthenticators column; the rows are reordered in memory
            // after the fetch.
            dataObject.sortRows("SSPAuthenticators", new SortColumn[] { new SortColumn("SSPAuthenticators", sortColumn, true) });
            if (!dataObject.isEmpty()) {
                // Parsing each row and retrieving details.
                Iterator iterator = dataObject.getRows("SSPAuthenticators");
                while (iterator.hasNext()) {
                    Row verificationRow = (Row) iterator.next();
                    JSONObject verificationDetail = new JSONObject();
                    for (Object columnName : verificationRow.getColumns()) {
                        verificationDetail.put(columnName.toString().toUpperCase(), verificationRow.get(columnName.toString()));
                    }
                    boolean isLicensed = true;
                    // The cast unboxes AUTHENTICATOR_ID, so a row with a null id throws and ends
                    // the loop through the outer catch.
                    long authId = (long) verificationRow.get("AUTHENTICATOR_ID");
                    LicenseManager licenseManager = LicenseManager.getInstance();
                    if (licenseManager.getLicenseProductVersion(null) >= 6.0 && licenseManager.isTrial()) { // In trial, professional-edition methods are marked unlicensed
                        List<Long> professionalAuth = new ArrayList<>(Arrays.asList(LicenseComponentUtil.PROFESSIONAL_SUPPORTED_AUTH_METHODS));
                        if(professionalAuth.contains(authId)) {
                            isLicensed = false;
                        }
                    } else {
                        // Outside the trial case the decision depends on the policy as well as the
                        // id.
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

    /**
     * Builds the list of authenticator ids a mobile client cannot use. It starts from
     * UNSUPPORTED_NATIVE_MOBILE_METHODS and adds ids whenever MobileUtil.isThisFeatureSupported
     * reports the client lacks the feature given by the paired numbers. The result can hold
     * CUSTOM_TOTP_AUTH_VERIFICATION_ID twice when both related checks fail.
     */
    public static List<Long> getUnSupportedMobileAppMethods(JSONObject requestObject,EnrollmentToken enrollmentToken) throws Exception{
        List<Long> unsupportedAuths = new ArrayList<>(Arrays.asList(UNSUPPORTED_NATIVE_MOBILE_METHODS));
        if(!MobileUtil.isThisFeatureSupported(requestObject,Long.valueOf(155L),Long.valueOf(153L))){
            unsupportedAuths.add(AZURE_NPS_MFA_VERIFICATION_ID);
        }
        // The && short-circuits, so the hardware-token lookup, and its use of enrollmentToken,
        // runs only when the feature is missing.
        if(!MobileUtil.isThisFeatureSupported(requestObject,Long.valueOf(163L),Long.valueOf(158L)) && TOTPUtil.isHardwareToken(enrollmentToken.getPolicyId())){
            unsupportedAuths.add(CUSTOM_TOTP_AUTH_VERIFICATION_ID);
        }
        if (!MobileUtil.isThisFeatureSupported(requestObject, Long.valueOf(161L), Long.valueOf(157L))) {
            unsupportedAuths.add(CUSTOM_TOTP_AUTH_VERIFICATION_ID);
            unsupportedAuths.add(ZOHO_ONE_AUTH_VERIFICATION_ID);
        }
        // Boolean.parseBoolean reads a missing parameter as false, so the same-device check runs
        // unless the parameter is true, in any case.
        if(!Boolean.parseBoolean(ADSSPPersUtil.getSyMParameter("ALLOW_PUSH_MFA_SAME_DEVICE"))){
            JSONArray authDetails = enrollmentToken.getAuthDetails();
            for(int j=0; j<authDetails.length(); j++) {
                JSONObject authObject = authDetails.getJSONObject(j);
                Long authId = authObject.getLong("AUTHENTICATOR_ID");
                // Push is marked unsupported when the request's ONE_AUTH_UNIQUE_TOKEN is in the
                // token list returned for this login id.
                if (authId.equals(PN_VERIFICATION_ID) && requestObject.optString("ONE_AUTH_UNIQUE_TOKEN") != null) {
                    List<String> tokenList = SSPMobileAppAuthenticator.getUniqueTokenList(64L, enrollmentToken.getLoginId());
                    if (tokenList != null && !tokenList.equals("") && requestObject.optString("ONE_AUTH_UNIQUE_TOKEN") != null) {
                        String oneAuthToken = requestObject.optString("ONE_AUTH_UNIQUE_TOKEN");
                        if (tokenList.contains(oneAuthToken)) {
                            unsupportedAuths.add(PN_VERIFICATION_ID);
                        }
                    }
                }
            }
        }
        return unsupportedAuths;
    }

    /**
     * Fills responseObject with what the MFA settings page shows for POLICY_ID: authenticator
     * metadata, the enrollment lists, per-module factor counts and per-module authenticator lists.
     * Local-user policies receive only the machine-logon, offline and system-factor parts. A
     * missing POLICY_ID becomes 0 through optLong. Each helper called here runs its own queries,
     * so getConfiguredAuthDetails is evaluated many times per call.
     */
    public static void getMFASettings(JSONObject requestObject, JSONObject responseObject) throws Exception {
        Long policyId = requestObject.optLong("POLICY_ID");
        Boolean isLocalUserPolicy = PolicyHandler.isLocalUserPolicyID(policyId);
        responseObject.put("POLICY_ID", policyId);
        JSONObject authenticatorDetails = getAuthenticatorDetails();
        // This writes into the shared cached object from getAuthenticatorDetails, replacing the
        // custom TOTP display name with the name configured for this policy. It throws if the
        // cache is null or lacks that id.
        authenticatorDetails.getJSONObject(Long.toString(MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID)).put("AUTHENTICATOR_DISPLAY_NAME", TOTPUtil.getConfigurationDetails(policyId, CUSTOM_TOTP_AUTH_VERIFICATION_ID).optString("AUTHENTICATOR_NAME"));
        responseObject.put("AUTHENTICATOR_DETAILS", authenticatorDetails);
        Hashtable<String, List<Long>> configuredAuths = getConfiguredAuthDetails(policyId);
        List<Long> mandatoryAuths = configuredAuths.get("MANDATORY_AUTHS");
        JSONObject enrollmentAuthDetails = new JSONObject();
        enrollmentAuthDetails.put("ENABLED_AUTHS", configuredAuths.get("ENABLED_AUTHS"));
        enrollmentAuthDetails.put("MANDATORY_AUTHS", mandatoryAuths);
        // ENFORCE_ENROLLMENT is derived, not stored: it is true when at least one enrolled
        // authenticator is mandatory.
        enrollmentAuthDetails.put("ENFORCE_ENROLLMENT", mandatoryAuths.size() > 0);
        responseObject.put("ENROLLMENT_AUTH_DETAILS", enrollmentAuthDetails);
        if (!PolicyHandler.isRPEnabled(policyId)) {
            responseObject.put("RP_MFA_DISABLED", true);
        }
        if (!PolicyHandler.isUAEnabled(policyId)) {
            responseObject.put("UA_MFA_DISABLED", true);
        }
        // The column list is trimmed for local-user policies, so only SYSTEM_MFA_NO_OF_FACTORS is
        // read from SSPSecurity.
        JSONArray columns = new JSONArray();
        columns.put("SYSTEM_MFA_NO_OF_FACTORS");
        if (!isLocalUserPolicy) {
            columns.put("RP_MFA_NO_OF_FACTORS").put("UA_MFA_NO_OF_FACTORS").put("PRODUCT_MFA_NO_OF_FACTORS").put("VPN_MFA_NO_OF_FACTORS").put("SSO_APPS_MFA_NO_OF_FACTORS").put("PRODUCT_MFA_PWDLESS_LOGIN").put("SSO_APPS_MFA_PWDLESS_LOGIN").put("OWA_MFA_NO_OF_FACTORS").put("VPN_MFA_VERIFICATION_MODE");
        }
        JSONObject values = MFAUtil.getRequiredPCValues(policyId, columns, "SSPSecurity");
        responseObject.put("SYSTEM_MFA_NO_OF_FACTORS", values.optInt("SYSTEM_MFA_NO_OF_FACTORS", 1));
        // Integer.parseInt throws if the offline NO_OF_FACTORS value is missing or not a number,
        // which fails the whole call.
        responseObject.put("OFFLINE_MFA_NO_OF_FACTORS", Integer.parseInt(MFAUtil.getRequiredPCValue(policyId, "NO_OF_FACTORS", "SSPOfflineMFASettings")));
        getWinTFASettings(policyId, requestObject, responseObject, false);
        if (!isLocalUserPolicy) {
            String[] mfaNoOfFactorsKeys = {"RP_MFA_NO_OF_FACTORS", "UA_MFA_NO_OF_FACTORS", "PRODUCT_MFA_NO_OF_FACTORS", "OWA_MFA_NO_OF_FACTORS", "VPN_MFA_NO_OF_FACTORS", "SSO_APPS_MFA_NO_OF_FACTORS", "PRODUCT_MFA_PWDLESS_LOGIN", "SSO_APPS_MFA_PWDLESS_LOGIN", "VPN_MFA_VERIFICATION_MODE"};
            for (String mfaNoOfFactorsKey : mfaNoOfFactorsKeys) {
                // The two password-less keys are booleans that default to false; every other key
                // is a factor count or mode that defaults to 1.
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
            // Both flags are stored as the strings 1 and 0; any other stored value reads as false.
            responseObject.put("HIDE_ENROLLMENT_TAB", enrollmentModuleFlags.optString("PERMIT_QA_CONFIG").equals("1"));
            responseObject.put("FORCE_ENROLLMENT", enrollmentModuleFlags.optString("FORCE_ENROLLMENT").equals("1"));
            // Returns the notification values that setMFASettings stores under id 36 for the
            // secure-link mail.
            responseObject.put("SECURE_LINK_MAIL_SETTINGS", MFAUtil.getPolNotVals(policyId, new String[]{String.valueOf(36L)}).optJSONObject(String.valueOf(36L)));
        }
        Boolean isHardwareToken=TOTPUtil.isHardwareToken(policyId);
        if(isHardwareToken){
            // A copy is extended, so the shared AUTO_ENROLL_MFA_METHODS array stays unchanged.
            ArrayList<Long> AUTO_ENROLLMENT_MFA_METHODS = new ArrayList<>(Arrays.asList(AUTO_ENROLL_MFA_METHODS));
            AUTO_ENROLLMENT_MFA_METHODS.add(CUSTOM_TOTP_AUTH_VERIFICATION_ID);
            responseObject.put("AUTO_ENROLL_MFA_METHODS", AUTO_ENROLLMENT_MFA_METHODS);
        }else {
            responseObject.put("AUTO_ENROLL_MFA_METHODS", AUTO_ENROLL_MFA_METHODS);
        }
    }

    /**
     * Rejects a module where AD_SQA_VERIFICATION_ID is enabled, one factor is required, and no
     * other authenticator is both enabled and mandatory. The two arrays pair by index, so
     * WIN_TFA_DETAILS is checked against SYSTEM_MFA_NO_OF_FACTORS. A missing factor key reads as
     * 0, which never trips the check. The method never returns false: it returns true or throws
     * with a resource key.
     */
    public static boolean isMFAConfigurationSecure(JSONObject mfaAuthSettings) throws Exception {
        String[] mfaModuleKeys = {"RP_MFA_AUTH_DETAILS", "UA_MFA_AUTH_DETAILS", "TFA_DETAILS","SSO_APPS_MFA_DETAILS", "OWA_TFA_DETAILS", "WIN_TFA_DETAILS"};
        String[] noOfFactorKeys = {"RP_MFA_NO_OF_FACTORS", "UA_MFA_NO_OF_FACTORS", "PRODUCT_MFA_NO_OF_FACTORS", "SSO_APPS_MFA_NO_OF_FACTORS", "OWA_MFA_NO_OF_FACTORS", "SYSTEM_MFA_NO_OF_FACTORS"};
        for (int i = 0; i < mfaModuleKeys.length; i++) {
            boolean isAdsqaEnabled = false;
            int mandatoryCount = 0;
            if (mfaAuthSettings.has(mfaModuleKeys[i])) {
                JSONObject mfaAuthDetail = mfaAuthSettings.optJSONObject(mfaModuleKeys[i]) == null ? new JSONObject() : mfaAuthSettings.optJSONObject(mfaModuleKeys[i]);
                int noOfFactor = mfaAuthSettings.optInt(noOfFactorKeys[i], 0);
                for (Iterator authSettings = mfaAuthDetail.keys(); authSettings.hasNext(); ) {
                    String authenticatorId = (String) authSettings.next();
                    JSONObject mfaDetail = mfaAuthDetail.getJSONObject(authenticatorId);
                    // AD_SQA is left out of mandatoryCount, so it cannot satisfy the rule by
                    // itself. A key that does not parse as a long throws NumberFormatException to
                    // the caller.
                    if (MFAConfigurationHandler.AD_SQA_VERIFICATION_ID.equals(Long.parseLong(authenticatorId))) {
                        isAdsqaEnabled = mfaDetail.optBoolean("IS_ENABLED");
                        continue;
                    }
                    if (mfaDetail.optBoolean("IS_MANDATORY", false) && mfaDetail.optBoolean("IS_ENABLED", false)) {
                        mandatoryCount++;
                    }
                }
                // Example: RP_MFA_AUTH_DETAILS with 12 and 1 both enabled and RP_MFA_NO_OF_FACTORS
                // 1 throws. Marking 1 mandatory raises mandatoryCount to 1 and the module passes;
                // raising the factors to 2 also passes.
                if (isAdsqaEnabled && noOfFactor == 1 && mandatoryCount == 0) {
                    throw new Exception("adssp.configuration.combine_adsqa.alert");
                }
            }
        }
        return true;
    }

    /**
     * Returns one policy's SSPBlocking values as longs, or an empty object when the policy has no
     * row; optLong turns a missing column into 0. Any failure is logged and replaced by the
     * access_denied key, so the cause reaches only the log.
     */
    public static JSONObject getBlockingSettings(Long policyID) throws Exception {
        try {
            Criteria blockingCriteria = new Criteria(Column.getColumn("SSPBlocking", "POLICY_ID"), policyID, QueryConstants.EQUAL);
            JSONObject policyDetails = DBUtil.getRowData("SSPBlocking", blockingCriteria);
            JSONObject blockDetails = new JSONObject();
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

    /**
     * Updates the SSPBlocking row that matches POLICY_ID. UNBLOCK_MODE, RESET_ATTEMPTS and
     * MAX_ATTEMPTS must be present, because get throws on a missing key. Every failure, including
     * a null argument, reaches the caller as the update_failed key.
     */
    public static void setBlockingSettings(JSONObject updatedBlockingDetails) throws Exception {
        try {
            if (updatedBlockingDetails == null) {

                throw new Exception("adssp.common.text.update_failed");
            }
            // A missing POLICY_ID reads as 0, so the update then matches only a row with policy id
            // 0.
            Criteria blockingCriteria = new Criteria(Column.getColumn("SSPBlocking", "POLICY_ID"), updatedBlockingDetails.optLong("POLICY_ID"), QueryConstants.EQUAL);
            UpdateQuery updateQuery = new UpdateQueryImpl("SSPBlocking");
            updateQuery.setCriteria(blockingCriteria);
            updateQuery.setUpdateColumn("UNBLOCK_MODE", updatedBlockingDetails.get("UNBLOCK_MODE"));
            // BLOCKING_DURATION is written only in timeout mode and otherwise keeps its old value.
            // equals is type-sensitive, so the JSON value must be the same boxed type as
            // MFAConstants.TIMEOUT_UNBLOCK to match.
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

	/**
	 * Runs the sections of AUTH_SETTINGS in a fixed order: enrollment, reset password, unlock
	 * account, product login, SSO apps, machine logon, offline, VPN, secure-link mail and OWA.
	 * Because each section writes before the next is checked, a failure later on leaves the
	 * earlier sections stored. After the sections it refreshes smart-card client authentication
	 * and the session's enrollment token, then rebuilds the legacy ID_VERIFICATIONS bitmask.
	 */
	public static void setMFASettings(HttpServletRequest request, JSONObject requestObject, JSONObject responseObject) throws Exception
	{
		boolean isMFAModLicensed;
		final Long policyId = requestObject.optLong("POLICY_ID");

		final ADSSPResourceBundle rb=ResourceBundleMgr.getInstance().getBundle((Locale)requestObject.opt("LOCALE"));
		LicenseManager licenseMgr=LicenseManager.getInstance();
		// The ENDPOINT_MFA module license gates the whole endpoint block further down.
		isMFAModLicensed = licenseMgr.isModuleLicensed("ENDPOINT_MFA");

		// AUTH_SETTINGS arrives as a JSON string and is parsed once here.
		JSONObject authSettings = new JSONObject(requestObject.optString("AUTH_SETTINGS", null));
	
		// The configured list is read once, before the enrollment section runs, so every later
		// "only configured" check sees the enrollment state as it was when the request arrived.
		Hashtable<String, List<Long>> configuredAuths = MFAConfigurationHandler.getConfiguredAuthDetails(policyId);
		List enabledAuths = configuredAuths.get("ENABLED_AUTHS");
		
		if(authSettings.has("ENROLLMENT_AUTH_DETAILS"))
		{
			logger.log(Level.INFO,"setMFASettings : Updating MFA Enrollment details");

			JSONArray enrollmentDetails = authSettings.getJSONArray("ENROLLMENT_AUTH_DETAILS");
			// Every id in the enrollment array must be licensed for the policy and already
			// configured. The array lists the mandatory ids: setMandatory marks them enabled and
			// mandatory and clears the mandatory flag on all other rows.
			checkAuthenticatorAllowed(policyId,enrollmentDetails,enabledAuths);
			setMandatory(policyId, enrollmentDetails, "SSPEnrollmentSettings",false);
			if(authSettings.has("HIDE_ENROLLMENT_TAB") && authSettings.has("FORCE_ENROLLMENT"))
			{
				String hideEnrollmentTab = authSettings.optBoolean("HIDE_ENROLLMENT_TAB")?"1":"0";
				String forceEnrollment = authSettings.optBoolean("FORCE_ENROLLMENT")?"1":"0";
				// Enrollment privilege access is the inverse of HIDE_ENROLLMENT_TAB. Both flags
				// are saved only when both keys are present.
				PrivilegeAuthorizer.Handler.setPrivilegeAccess(PrivilegeAuthorizer.PERMISSION.ENROLLMENT,policyId,!authSettings.optBoolean("HIDE_ENROLLMENT_TAB"));
				MFAAdvancedConfigHandler.setModuleValues(policyId, new JSONObject().put("PERMIT_QA_CONFIG",hideEnrollmentTab).put("FORCE_ENROLLMENT",forceEnrollment),"ENROLLMENT");
			}
		}
		// Only the first of the three keys found is used; if a request carries more than one, the
		// others are ignored.
		JSONArray array = authSettings.has("SELFSERVICE_ENROLLMENT_AUTH_DETAILS") ? authSettings.getJSONArray("SELFSERVICE_ENROLLMENT_AUTH_DETAILS") : authSettings.has("ENDPOINT_ENROLLMENT_AUTH_DETAILS") ? authSettings.getJSONArray("ENDPOINT_ENROLLMENT_AUTH_DETAILS") :authSettings.has("APPLICATION_ENROLLMENT_AUTH_DETAILS") ? authSettings.getJSONArray("APPLICATION_ENROLLMENT_AUTH_DETAILS") : null;
		if(array !=null)
		{
			checkAuthenticatorAllowed(policyId,array,enabledAuths);
			// With update true, ids missing from the array keep their flags, so this path can only
			// add mandatory authenticators.
			setMandatory(policyId, array, "SSPEnrollmentSettings",true);
		}
		// Runs after the enrollment writes above, so its exception leaves those writes in place.
		isMFAConfigurationSecure(authSettings);
		// isSSLEnabledinAccessUrl gates the SAML IdP check, the version-4 WEB_SDK check, SSO apps
		// and the endpoint block. isSSLEnabled is used only for smart-card client authentication.
		Boolean isSSLEnabledinAccessUrl = AccessURLHandler.isHttpsEnabled();
		Boolean isSSLEnabled = ADSSPPersUtil.checkSSLEnabled();

		// The RP section is skipped without error when reset password is off for the policy; the
		// UA section below is skipped the same way for unlock account.
		if(authSettings.has("RP_MFA_AUTH_DETAILS") && PolicyHandler.isRPEnabled(policyId))
		{
			logger.log(Level.INFO,"setMFASettings : Updating RP/UA MFA details");
			final int mfaNoOfFactors = authSettings.optInt("RP_MFA_NO_OF_FACTORS", 1);
			JSONObject mfaAuthDetail = authSettings.getJSONObject("RP_MFA_AUTH_DETAILS");
			if(!isOnlyConfiguredAuths(mfaAuthDetail,enabledAuths))
			{
				throw new Exception("adssp.configuration.mfa_settings.select_only_configured");
			}
			if(!isSSLEnabledinAccessUrl && isAuthenticatorEnabled(mfaAuthDetail,SAML_IDP_VERIFICATION_ID))
			{
				throw new Exception("adssp.configuration.mfa_settings.must_sslenabled");
			}
			if(!isSSLEnabledinAccessUrl && isAuthenticatorEnabled(mfaAuthDetail,DUO_VERIFICATION_ID)){
				// A configuration without WEB_SDK_VERSION is treated as version 2 and passes
				// without HTTPS.
				if(DUOAuthenticator.getServerProps(policyId).optInt("WEB_SDK_VERSION",2)==4)
				{
					throw new Exception("adssp.configuration.mfa.duo_mfa.ssl_alert.connection_settings");
				}
			}
			JSONObject mfaAuthCountDetails = MFAConfigurationHandler.getAuthCountDetails(mfaAuthDetail);
			// Example: with three enabled authenticators of which one is mandatory, factor counts
			// 1 to 3 pass. A count of 4 fails this check and a count of 0 fails the mandatory
			// check below.
			if(mfaNoOfFactors > mfaAuthCountDetails.optInt("ENABLED_AUTH_COUNT"))
			{
				throw new Exception("adssp.configuration.mfa.auth_settings.mfa.factors_greater_than_enabled_auths");
			}
			if(mfaNoOfFactors < mfaAuthCountDetails.optInt("MANDATORY_AUTH_COUNT"))
			{
				throw new Exception("adssp.configuration.mfa.auth_settings.mfa.mandatory.greater_than_factors");
			}
			// The factor count is saved before setIdentityDetails. A license failure there
			// therefore leaves the new count stored alongside the old authenticator rows.
			MFAUtil.setRequestedPCValues(policyId, "SSPSecurity", new JSONObject().put("RP_MFA_NO_OF_FACTORS", mfaNoOfFactors));
			setIdentityDetails(policyId, mfaAuthDetail, "RESET_PASSWORD", "PRODUCT");
		}
		if(authSettings.has("UA_MFA_AUTH_DETAILS") && PolicyHandler.isUAEnabled(policyId))
		{
			logger.log(Level.INFO,"setMFASettings : Updating RP/UA MFA details");
			final int mfaNoOfFactors = authSettings.optInt("UA_MFA_NO_OF_FACTORS", 1);
			JSONObject mfaAuthDetail = authSettings.getJSONObject("UA_MFA_AUTH_DETAILS");
			if(!isOnlyConfiguredAuths(mfaAuthDetail,enabledAuths))
			{
				throw new Exception("adssp.configuration.mfa_settings.select_only_configured");
			}
			if(!isSSLEnabledinAccessUrl && isAuthenticatorEnabled(mfaAuthDetail,SAML_IDP_VERIFICATION_ID))
			{
				throw new Exception("adssp.configuration.mfa_settings.must_sslenabled");
			}
			if(!isSSLEnabledinAccessUrl && isAuthenticatorEnabled(mfaAuthDetail,DUO_VERIFICATION_ID)){
				if(DUOAuthenticator.getServerProps(policyId).optInt("WEB_SDK_VERSION",2)==4)
				{
					throw new Exception("adssp.configuration.mfa.duo_mfa.ssl_alert.connection_settings");
				}
			}
			JSONObject mfaAuthCountDetails = MFAConfigurationHandler.getAuthCountDetails(mfaAuthDetail);
			if(mfaNoOfFactors > mfaAuthCountDetails.optInt("ENABLED_AUTH_COUNT"))
			{
				throw new Exception("adssp.configuration.mfa.auth_settings.mfa.factors_greater_than_enabled_auths");
			}
			if(mfaNoOfFactors < mfaAuthCountDetails.optInt("MANDATORY_AUTH_COUNT"))
			{
				throw new Exception("adssp.configuration.mfa.auth_settings.mfa.mandatory.greater_than_factors");
			}
			MFAUtil.setRequestedPCValues(policyId, "SSPSecurity", new JSONObject().put("UA_MFA_NO_OF_FACTORS", mfaNoOfFactors));
			setIdentityDetails(policyId, mfaAuthDetail, "UNLOCK_ACCOUNT", "PRODUCT");
		}
		if(authSettings.has("TFA_DETAILS"))
		{
			logger.log(Level.INFO,"setMFASettings : Updating ADSSP login MFA details");
			JSONObject tfaAuthDetail = authSettings.optJSONObject("TFA_DETAILS");
			if(!isOnlyConfiguredAuths(tfaAuthDetail,enabledAuths))
			{
				throw new Exception("adssp.configuration.mfa_settings.select_only_configured");
			}
			final int tfaNoOfFactors = authSettings.optInt("PRODUCT_MFA_NO_OF_FACTORS", 1);
			if(!isSSLEnabledinAccessUrl && isAuthenticatorEnabled(tfaAuthDetail,SAML_IDP_VERIFICATION_ID))
			{
				throw new Exception("adssp.configuration.mfa_settings.must_sslenabled");
			}
			if(!isSSLEnabledinAccessUrl && isAuthenticatorEnabled(tfaAuthDetail,DUO_VERIFICATION_ID)){
				if(DUOAuthenticator.getServerProps(policyId).optInt("WEB_SDK_VERSION",2)==4)
				{
					throw new Exception("adssp.configuration.mfa.duo_mfa.ssl_alert.connection_settings");
				}
			}
			JSONObject tfaAuthCountDetails = MFAConfigurationHandler.getAuthCountDetails(tfaAuthDetail);
			// Unlike the RP and UA sections, the count checks here apply only while
			// IS_LOGON_TFA_ENABLED is true.
			if(tfaNoOfFactors > tfaAuthCountDetails.optInt("ENABLED_AUTH_COUNT") && authSettings.optBoolean("IS_LOGON_TFA_ENABLED"))
			{
				throw new Exception("adssp.configuration.mfa.auth_settings.mfa.factors_greater_than_enabled_auths");
			}
			if(tfaNoOfFactors < tfaAuthCountDetails.optInt("MANDATORY_AUTH_COUNT") && authSettings.optBoolean("IS_LOGON_TFA_ENABLED"))
			{
				throw new Exception("adssp.configuration.mfa.auth_settings.mfa.mandatory.greater_than_factors");
			}
			// Turning login MFA off, or sending no authenticators, saves an empty set. That
			// deletes every login row for the policy and also resets EXCLUDE_TFA_FOR_SAML to 0.
			if((!authSettings.optBoolean("IS_LOGON_TFA_ENABLED")) || (tfaAuthDetail == null || tfaAuthDetail.length() <= 0))
			{
				tfaAuthDetail = new JSONObject();
				MFAUtil.setRequestedPCValues(policyId, "SSPSECURITY", new JSONObject().put("EXCLUDE_TFA_FOR_SAML", "0"));
			}
			JSONObject sspSecurityTableSettings = new JSONObject().put("PRODUCT_MFA_NO_OF_FACTORS", tfaNoOfFactors);
			// With no authenticators left, password-less login is forced off as well.
			if(tfaAuthDetail.length() == 0)
			{
				sspSecurityTableSettings.put("PRODUCT_MFA_PWDLESS_LOGIN", false);
			}
			MFAUtil.setRequestedPCValues(policyId, "SSPSecurity", sspSecurityTableSettings);
			setIdentityDetails(policyId, tfaAuthDetail, "LOGIN", "PRODUCT");
		}
		if(authSettings.has("SSO_APPS_MFA_DETAILS"))
		{
			logger.log(Level.INFO,"setMFASettings : Updating ADSSP SSO MFA details");
			JSONObject ssoMfaAuthDetail = authSettings.optJSONObject("SSO_APPS_MFA_DETAILS");
			// SSO settings are saved only with the ENDPOINT_SSO_MFA feature and HTTPS. Without
			// them, an empty SSO detail is accepted and ignored, while a non-empty one raises
			// license.not_free.
			if(LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_SSO_MFA) && isSSLEnabledinAccessUrl)
			{
				if(!isOnlyConfiguredAuths(ssoMfaAuthDetail,enabledAuths))
				{
					throw new Exception("adssp.configuration.mfa_settings.select_only_configured");
				}
				final int ssoNoOfFactors = authSettings.optInt("SSO_APPS_MFA_NO_OF_FACTORS", 1);
				if(!isSSLEnabledinAccessUrl && isAuthenticatorEnabled(ssoMfaAuthDetail,SAML_IDP_VERIFICATION_ID))
				{
					throw new Exception("adssp.configuration.mfa_settings.must_sslenabled");
				}
				if(!isSSLEnabledinAccessUrl && isAuthenticatorEnabled(ssoMfaAuthDetail,DUO_VERIFICATION_ID)){
					if(DUOAuthenticator.getServerProps(policyId).optInt("WEB_SDK_VERSION",2)==4)
					{
						throw new Exception("adssp.configuration.mfa.duo_mfa.ssl_alert.connection_settings");
					}
				}
				JSONObject ssoAuthCountDetails = MFAConfigurationHandler.getAuthCountDetails(ssoMfaAuthDetail);
				if(ssoNoOfFactors > ssoAuthCountDetails.optInt("ENABLED_AUTH_COUNT") && authSettings.optBoolean("IS_SSO_APPS_MFA_ENABLED"))
				{
					throw new Exception("adssp.configuration.mfa.auth_settings.mfa.factors_greater_than_enabled_auths");
				}
				if(ssoNoOfFactors < ssoAuthCountDetails.optInt("MANDATORY_AUTH_COUNT") && authSettings.optBoolean("IS_SSO_APPS_MFA_ENABLED"))
				{
					throw new Exception("adssp.configuration.mfa.auth_settings.mfa.mandatory.greater_than_factors");
				}
				if((!authSettings.optBoolean("IS_SSO_APPS_MFA_ENABLED")) || (ssoMfaAuthDetail == null || ssoMfaAuthDetail.length() <= 0))
				{
					ssoMfaAuthDetail = new JSONObject();
				}
				JSONObject sspSecurityTableSettings = new JSONObject().put("SSO_APPS_MFA_NO_OF_FACTORS", ssoNoOfFactors);
				if(ssoMfaAuthDetail.length() == 0)
				{
					sspSecurityTableSettings.put("SSO_APPS_MFA_PWDLESS_LOGIN", false);
				}
				MFAUtil.setRequestedPCValues(policyId, "SSPSecurity", sspSecurityTableSettings);
				// SSO rows are stored under the LOGIN module of the SSO_APPLICATIONS endpoint.
				setIdentityDetails(policyId, ssoMfaAuthDetail, "LOGIN", "SSO_APPLICATIONS");
			}
			else{
				if(!ssoMfaAuthDetail.isEmpty())
				{
					throw new Exception("adssp.common.text.license.not_free");
				}
			}
		}

		// Any endpoint key, even the secure-link mail settings alone, requires HTTPS and the
		// ENDPOINT_MFA license.
		if(authSettings.has("WIN_TFA_DETAILS") || authSettings.has("VPN_MFA_DETAILS") || authSettings.has("OWA_TFA_DETAILS") || authSettings.has("SECURE_LINK_MAIL_SETTINGS"))
		{
			if(!isSSLEnabledinAccessUrl || !isMFAModLicensed)
			{
				throw new Exception("adssp.license.addon_buy.endpoint_mfa");
			}

			logger.log(Level.INFO,"setMFASettings : Updating Endpoint MFA details");
			// Without the ENDPOINT_MACHINE_LOGON_MFA feature, the machine-logon detail is skipped
			// without an error.
			if(authSettings.has("WIN_TFA_DETAILS") && LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_MACHINE_LOGON_MFA))
			{
				JSONObject mfaAuthDetail = authSettings.optJSONObject("WIN_TFA_DETAILS");
				final List unsupportedAuth = Arrays.asList(WIN_TFA_UNSUPPORTED_MFA_METHODS);
				for(Iterator iterator = mfaAuthDetail.keys(); iterator.hasNext();)
				{
					final String identityId = (String)iterator.next();
					// Unsupported keys are rejected before isOnlyConfiguredAuths runs, and this
					// message is plain text rather than a resource key.
					if(unsupportedAuth.contains(Long.parseLong(identityId)))
						{throw new Exception("Not a Machine Login supported MFA factor");}
				}
				if(!isOnlyConfiguredAuths(mfaAuthDetail,enabledAuths))
				{
					throw new Exception("adssp.configuration.mfa_settings.select_only_configured");
				}
				final int winTfaNoOfFactors = authSettings.optInt("SYSTEM_MFA_NO_OF_FACTORS", 1);
				JSONObject winTfaAuthCountDetails = MFAConfigurationHandler.getAuthCountDetails(mfaAuthDetail);
				if(winTfaNoOfFactors > winTfaAuthCountDetails.optInt("ENABLED_AUTH_COUNT") && authSettings.optBoolean("IS_WIN_TFA_ENABLED"))
				{
					throw new Exception("adssp.configuration.mfa.auth_settings.mfa.factors_greater_than_enabled_auths");
				}
				if(winTfaNoOfFactors < winTfaAuthCountDetails.optInt("MANDATORY_AUTH_COUNT") && authSettings.optBoolean("IS_WIN_TFA_ENABLED"))
				{
					throw new Exception("adssp.configuration.mfa.auth_settings.mfa.mandatory.greater_than_factors");
				}
				if((!authSettings.optBoolean("IS_WIN_TFA_ENABLED")) || (mfaAuthDetail == null || mfaAuthDetail.length() <= 0))
				{
					mfaAuthDetail = new JSONObject();
				}
				MFAUtil.setRequestedPCValues(policyId, "SSPSecurity", new JSONObject().put("SYSTEM_MFA_NO_OF_FACTORS", winTfaNoOfFactors));
				setIdentityDetails(policyId, mfaAuthDetail, "LOGON", "MACHINE");
				// The agent property is true when this policy's detail has entries, or when any
				// policy has an enabled machine-logon row. That query runs after this policy's
				// rows were rewritten, so it includes them.
				AgentSchedulerHandler.setCustomPropValue("WINDOWS_LOGON_TFA", mfaAuthDetail.length() > 0 || isMFAEnabledForAnyPolicy("LOGON", "MACHINE", null));
			}
			// Checked even when no offline detail is sent, as long as both toggles are on.
			if(!LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_MACHINE_OFFLINE_MFA) && authSettings.optBoolean("IS_WIN_TFA_ENABLED") && authSettings.optBoolean("IS_OFFLINE_MFA_ENABLED"))
			{
				throw new Exception(MessageFormat.format(rb.getString("adssp.license.addon_buy.professional_endpoint_mfa_for_feature"), rb.getString("adssp.configuration.mfa.endpoint.offline_mfa.module_name")));
			}
			if(authSettings.has("OFFLINE_MFA_DETAILS") && authSettings.has("WIN_TFA_DETAILS"))
			{
				JSONObject mfaAuthDetail = authSettings.optJSONObject("WIN_TFA_DETAILS");
				JSONObject offlineMfaAuthDetail = authSettings.optJSONObject("OFFLINE_MFA_DETAILS");
				// Offline MFA is saved only when machine-logon and offline MFA are both on with
				// non-empty details; in every other case an empty detail is saved, which clears
				// it.
				if((!authSettings.optBoolean("IS_OFFLINE_MFA_ENABLED")) || (offlineMfaAuthDetail == null || offlineMfaAuthDetail.length() <= 0) || (!authSettings.optBoolean("IS_WIN_TFA_ENABLED")) || (mfaAuthDetail == null || mfaAuthDetail.length() <= 0))
				{
					offlineMfaAuthDetail = new JSONObject();
				}
				// NO_OF_FACTORS is stored even when the detail was cleared above.
				MFAUtil.setRequestedPCValues(policyId, "SSPOfflineMFASettings", new JSONObject().put("NO_OF_FACTORS", authSettings.optInt("OFFLINE_MFA_NO_OF_FACTORS", 1)));
				OfflineMFAHandler.setConfiguration(policyId, offlineMfaAuthDetail);
				AgentSchedulerHandler.setCustomPropValue("OFFLINE_MFA", offlineMfaAuthDetail.length() > 0 || isMFAEnabledForAnyPolicy("OFFLINE_LOGIN", "MACHINE", null));
			}
			// The VPN license check is waived when the request carries SECURE_LINK_MAIL_SETTINGS.
			if(!LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_VPN_MFA) && authSettings.optBoolean("IS_VPN_MFA_ENABLED")  && !authSettings.has("SECURE_LINK_MAIL_SETTINGS"))
			{
				throw new Exception(MessageFormat.format(rb.getString("adssp.license.addon_buy.professional_endpoint_mfa_for_feature"), rb.getString("adssp.configuration.mfa.endpoint.vpn_mfa.module_name")));
			}
			if(authSettings.has("VPN_MFA_DETAILS"))
			{
			  	JSONObject mfaAuthDetail = authSettings.optJSONObject("VPN_MFA_DETAILS");
				if(!isOnlyConfiguredAuths(mfaAuthDetail,enabledAuths))
				{
				    throw new Exception("adssp.configuration.mfa_settings.select_only_configured");
				}
				final int vpnMfaNoOfFactors = authSettings.optInt("VPN_MFA_NO_OF_FACTORS", 1);
				JSONObject vpnMfaAuthCountDetails = MFAConfigurationHandler.getAuthCountDetails(mfaAuthDetail);
				if(authSettings.optBoolean("IS_VPN_MFA_ENABLED")){
					// Mode 1, which is also the default when the key is absent, has two rules. The
					// factor count must equal the number of enabled authenticators exactly, and
					// every enabled one must pass RadiusMFAHandler.isRADIUSSupportedAuth. Example:
					// three enabled with factors 2 fails.
					if(authSettings.optInt("VPN_MFA_VERIFICATION_MODE", 1)==1)
					{
						if(vpnMfaNoOfFactors != vpnMfaAuthCountDetails.optInt("ENABLED_AUTH_COUNT") && authSettings.optBoolean("IS_VPN_MFA_ENABLED"))
						{
							throw new Exception("adssp.configuration.tfa.auth_settings.vpn_mfa.factors_greater_than_enabled_auths");
						}
						for(Iterator iterator = mfaAuthDetail.keys(); iterator.hasNext();){
							Long authId = Long.parseLong((String) iterator.next());
							// getBoolean throws if an entry lacks IS_ENABLED, unlike the
							// optBoolean reads used elsewhere.
							if(!RadiusMFAHandler.isRADIUSSupportedAuth(authId) && mfaAuthDetail.getJSONObject(String.valueOf(authId)).getBoolean("IS_ENABLED"))
							{
								throw new Exception("adssp.configuration.tfa.auth_settings.vpn_mfa.unsupported_modes");
							}	
						}
					}else if(authSettings.optInt("VPN_MFA_VERIFICATION_MODE")==2){
						// Mode 2 rejects an enabled mail authenticator. The detail must contain an
						// entry for MAIL_VERIFICATION_ID, since getJSONObject throws without one.
						if(mfaAuthDetail.getJSONObject(String.valueOf(MAIL_VERIFICATION_ID)).getBoolean("IS_ENABLED"))
						{
							throw new Exception("adssp.configuration.tfa.auth_settings.vpn_mfa.unsupported_modes");
						}
					}
				}
				// In mode 2 only this upper bound applies, so fewer factors than enabled
				// authenticators is allowed.
				if(vpnMfaNoOfFactors > vpnMfaAuthCountDetails.optInt("ENABLED_AUTH_COUNT") && authSettings.optBoolean("IS_VPN_MFA_ENABLED") && authSettings.optInt("VPN_MFA_VERIFICATION_MODE", 1)==2)
				{
					throw new Exception("adssp.configuration.tfa.auth_settings.vpn_mfa.factors_greater_than_enabled_auths");
				}
				if(!MailHandler.isMailConfigured() && authSettings.optBoolean("IS_VPN_MFA_ENABLED") && authSettings.optInt("VPN_MFA_VERIFICATION_MODE", 1)==2)
				{
					throw new Exception("adssp.configuration.tfa.auth_settings.vpn_mfa.mailsettings_not_configured");
				}
				if(vpnMfaNoOfFactors < vpnMfaAuthCountDetails.optInt("MANDATORY_AUTH_COUNT") && authSettings.optBoolean("IS_VPN_MFA_ENABLED"))
				{
					throw new Exception("adssp.configuration.mfa.auth_settings.mfa.mandatory.greater_than_factors");
				}
				if((!authSettings.optBoolean("IS_VPN_MFA_ENABLED")) || (mfaAuthDetail == null || mfaAuthDetail.length() <= 0))
				{
					mfaAuthDetail = new JSONObject();
				}
				// The mode is stored with the same default of 1 that the checks above use.
				MFAUtil.setRequestedPCValues(policyId, "SSPSecurity", new JSONObject().put("VPN_MFA_NO_OF_FACTORS", vpnMfaNoOfFactors).put("VPN_MFA_VERIFICATION_MODE",  authSettings.optInt("VPN_MFA_VERIFICATION_MODE", 1)));//No I18N
				setIdentityDetails(policyId, mfaAuthDetail, "LOGIN", "VPN");
			}

			// The secure-link mail is saved only for enabled VPN MFA in mode 2. Its MAIL_CONTENT
			// must contain the %secureLink% macro, compared ignoring case.
			if(authSettings.optBoolean("IS_VPN_MFA_ENABLED") && authSettings.has("SECURE_LINK_MAIL_SETTINGS") && authSettings.optInt("VPN_MFA_VERIFICATION_MODE", 1)==2)//No I18N
			{
				JSONObject secureLinkNotProps = new JSONObject();
				JSONObject secureLinkMailSettings = authSettings.optJSONObject("SECURE_LINK_MAIL_SETTINGS");//No I18N
				if(StringUtil.isEmpty(secureLinkMailSettings.optString("MAIL_CONTENT")) || !secureLinkMailSettings.optString("MAIL_CONTENT").toLowerCase().contains("%secureLink%".toLowerCase()))//No I18N
					{throw new Exception("adssp.configuration.mfa.endpoint.vpn_mfa.secure_link.mandatory_macro");}//No I18N
				// The whole settings object is stored under notification id 36; NOTIFICATION_IDS
				// tells setPolNotVals which entries to write.
				secureLinkNotProps.put(Long.toString(36L), authSettings.optJSONObject("SECURE_LINK_MAIL_SETTINGS"));
				secureLinkNotProps.put("NOTIFICATION_IDS", new String[]{String.valueOf(36L)});//No I18N
				MFAUtil.setPolNotVals(policyId, secureLinkNotProps);
			}
			// Same license rule as the VPN and offline checks, here for OWA.
			if(!LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_OWA_MFA) && authSettings.optBoolean("IS_OWA_TFA_ENABLED"))
			{
				throw new Exception(MessageFormat.format(rb.getString("adssp.license.addon_buy.professional_endpoint_mfa_for_feature"), rb.getString("adssp.configuration.mfa.endpoint.owa_mfa.module_name")));
			}
			if(authSettings.has("OWA_TFA_DETAILS"))
			{
			  	JSONObject mfaAuthDetail = authSettings.optJSONObject("OWA_TFA_DETAILS");
				if(!isOnlyConfiguredAuths(mfaAuthDetail,enabledAuths))
				{
				    throw new Exception("adssp.configuration.mfa_settings.select_only_configured");
				}
				final int owaMfaNoOfFactors = authSettings.optInt("OWA_MFA_NO_OF_FACTORS", 1);
				JSONObject owaMfaAuthCountDetails = MFAConfigurationHandler.getAuthCountDetails(mfaAuthDetail);
				if(owaMfaNoOfFactors > owaMfaAuthCountDetails.optInt("ENABLED_AUTH_COUNT") && authSettings.optBoolean("IS_OWA_TFA_ENABLED"))
				{
					throw new Exception("adssp.configuration.mfa.auth_settings.mfa.factors_greater_than_enabled_auths");
				}
				if(owaMfaNoOfFactors < owaMfaAuthCountDetails.optInt("MANDATORY_AUTH_COUNT") && authSettings.optBoolean("IS_OWA_TFA_ENABLED"))
				{
					throw new Exception("adssp.configuration.mfa.auth_settings.mfa.mandatory.greater_than_factors");
				}
				if((!authSettings.optBoolean("IS_OWA_TFA_ENABLED")) || (mfaAuthDetail == null || mfaAuthDetail.length() <= 0))
				{
					mfaAuthDetail = new JSONObject();
				}
				MFAUtil.setRequestedPCValues(policyId, "SSPSecurity", new JSONObject().put("OWA_MFA_NO_OF_FACTORS", owaMfaNoOfFactors));
				setIdentityDetails(policyId, mfaAuthDetail, "LOGIN", "OWA");
			}
		}
		// Smart-card client authentication is refreshed on every save except one carrying
		// secure-link mail settings.
		if(!authSettings.has("SECURE_LINK_MAIL_SETTINGS"))//No I18n
		{
			handleSmartCardClientAuth(policyId, isSSLEnabled, responseObject);
		}
		HttpSession session = request.getSession();
		// An enrollment token already in the session is rebuilt, so the new settings take effect
		// at once, or removed when enrollment is no longer enabled for its policy and login.
		if(session.getAttribute("ENROLLMENT_TOKEN") != null)
		{
			EnrollmentToken enrollmentToken = (EnrollmentToken)session.getAttribute("ENROLLMENT_TOKEN");
			if(EnrollmentHandler.isEnrollmentEnabled(enrollmentToken.getPolicyId(), enrollmentToken.getLoginId()))
			{
				enrollmentToken = EnrollmentHandler.getProductEnrollmentToken(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(), requestObject);
				session.setAttribute("ENROLLMENT_TOKEN",enrollmentToken);
			}
			else
			{
				session.removeAttribute("ENROLLMENT_TOKEN");
			}
		}
		else if(session.getAttribute("POLICY_ID") != null)
		{
			// Without a token, the session's POLICY_ID and the current credential's login id are
			// used to create one, but only when enrollment is enabled.
			Long loginId = AuthUtil.getUserCredential().getLoginId();
			Long technicianPolicyId = (Long) session.getAttribute("POLICY_ID");
			if(EnrollmentHandler.isEnrollmentEnabled(technicianPolicyId, loginId))
			{
				EnrollmentToken prodEnrollmentToken = EnrollmentHandler.getProductEnrollmentToken(loginId, technicianPolicyId, requestObject);
				session.setAttribute("ENROLLMENT_TOKEN", prodEnrollmentToken);
			}
		}
		// Runs last so that the legacy bitmask reflects every section written above.
		setDataForDeprecatedMFATable(policyId);
	}

    /**
     * Returns false as soon as one key is not in enabledAuths, whether or not that entry is
     * enabled; an empty object returns true. Keys must parse as longs, and enabledAuths must hold
     * Long values for contains to match.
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
     * Counts enabled entries and entries that are both enabled and mandatory; a mandatory flag on
     * a disabled entry is ignored. Example: 1 enabled and mandatory, 2 enabled, 3 only mandatory
     * gives ENABLED_AUTH_COUNT 2 and MANDATORY_AUTH_COUNT 1.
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

    /**
     * Queries each module twice through getIdentityDetails. With getOnlyEnabled true, a non-empty
     * result sets the IS_*_ENABLED flag. With false, the full list also includes configured but
     * disabled authenticators.
     */
    public static void getTFASettings(Long policyId, JSONObject requestObject, JSONObject responseObject, boolean checkNonSup) throws Exception {

        JSONArray tfaDetails = getIdentityDetails(policyId, requestObject, checkNonSup, "LOGIN", "PRODUCT", false);

        responseObject.put("IS_LOGON_TFA_ENABLED", getIdentityDetails(policyId, requestObject, checkNonSup, "LOGIN", "PRODUCT", true).length() > 0);
        responseObject.put("TFA_DETAILS", tfaDetails);

        JSONArray ssoMfaDetails = getIdentityDetails(policyId, requestObject, checkNonSup, "LOGIN", "SSO_APPLICATIONS", false);
        responseObject.put("IS_SSO_APPS_MFA_ENABLED", getIdentityDetails(policyId, requestObject, checkNonSup, "LOGIN", "SSO_APPLICATIONS", true).length() > 0);
        responseObject.put("SSO_APPS_MFA_DETAILS", ssoMfaDetails);

        responseObject.put("IS_SSO_MFA_LICENSE_SUPPORTED", LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_SSO_MFA));
    }

    /**
     * Adds machine-logon, VPN, OWA and offline MFA state, agent warnings and license flags to
     * responseObject. IS_WIN_TFA_ENABLED_OTHER_POLICY excludes the given policy, so it tells
     * whether another policy still uses machine-logon MFA. VPN and OWA are skipped for local-user
     * policies.
     */
    public static void getWinTFASettings(Long policyId, JSONObject requestObject, JSONObject responseObject, boolean checkNonSup) throws Exception {

        JSONArray tfaDetails = getIdentityDetails(policyId, requestObject, checkNonSup, "LOGON", "MACHINE", false);
        responseObject.put("IS_WIN_TFA_ENABLED", getIdentityDetails(policyId, requestObject, checkNonSup, "LOGON", "MACHINE", true).length() > 0);
        responseObject.put("WIN_TFA_DETAILS", tfaDetails);
        responseObject.put("IS_WIN_TFA_ENABLED_OTHER_POLICY", isMFAEnabledForAnyPolicy("LOGON", "MACHINE", policyId));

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

        // A local-user domain is replaced by null before the agent checks.
        String domainName = DomainHandler.getDomainNameFromPolicyId(policyId);
        domainName = (CommonUtil.isLocalUserDomain(domainName)) ? null : domainName;

        // The version strings are passed to LogonAgentUtils as given; the local-user flag below
        // checks only the WINDOWS agent.
        responseObject.put("IS_OFFLINE_MFA_UNSUPPORTED_AGENT_PRESENT",
                LogonAgentUtils.isUnsupportedAgentPresent("WINDOWS", "6.3", domainName) ||
                        LogonAgentUtils.isUnsupportedAgentPresent("MAC", "3.0", domainName));

        responseObject.put("IS_LOCAL_USER_OFFLINE_MFA_UNSUPPORTED_AGENT_PRESENT",
                LogonAgentUtils.isUnsupportedAgentPresent("WINDOWS", "6.3", domainName));

        responseObject.put("IS_WIN_MFA_LICENSE_SUPPORTED", LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_MACHINE_LOGON_MFA));
        responseObject.put("IS_OWA_MFA_LICENSE_SUPPORTED", LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_OWA_MFA));
        responseObject.put("IS_VPN_MFA_LICENSE_SUPPORTED", LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_VPN_MFA));
        responseObject.put("IS_OFFLINE_MFA_LICENSE_SUPPORTED", LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_MACHINE_OFFLINE_MFA));
    }

    /**
     * True when SSPMFASettings holds at least one enabled row for the module and endpoint in any
     * policy, optionally leaving one policy out. A null excludePolicyId applies no policy filter.
     * Any failure returns false.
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

    /**
     * Same test for one policy, using DBUtil.isRowExist instead of loading the rows.
     */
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
     * Variant for several policy ids given as strings. An empty array drops the policy filter, so
     * the call then answers for every policy.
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
     * Seeds a new policy with default rows. SQA becomes an enabled, non-mandatory authenticator
     * for the reset and unlock modules, and SSPEnrollmentSettings gets one row per id from 1 to 20
     * with PRIORITY taken from the cached metadata. Failures are logged only.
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
                    // An id missing from the cached metadata gives a null authDetails. That id's
                    // row is then skipped and logged while the loop continues with the next id.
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

            // All rows were collected into one DataObject, so nothing reaches the database before
            // this single add.
            CommonUtil.getPersistence().add(dataObject);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "MFAConfigurationHandler :: addAuthenticatorRows : Exception - ", e);
        }
    }

    /**
     * Prepares SAML IdP settings from the SAML_IDP_CONFIG request parameter. When a metadata file
     * was uploaded and the issuer, login URL or public key is missing or empty, those values come
     * from the parsed metadata. Listed non-empty properties are copied into requestObject as
     * strings and checked by SAMLIDPAuthHandler.validateSAMLConfigParams. Any failure sets eSTATUS
     * and is rethrown; without the parameter nothing happens.
     */
    public static void prePopulateDataFromRequest(HttpServletRequest request, JSONObject requestObject, JSONObject responseObject, File uploadMetadataFile) throws Exception {
        String errMsg = null;
        try {
            if (request.getParameter("SAML_IDP_CONFIG") != null) {
                JSONObject requestSAMLParams = new JSONObject(request.getParameter("SAML_IDP_CONFIG"));
                // The metadata is consulted only when at least one of the three values is absent
                // or empty. When all three are present, the uploaded file is ignored.
                if ((uploadMetadataFile != null) && ((!requestSAMLParams.has("ISSUER_URL") || "".equals(requestSAMLParams.optString("ISSUER_URL", null))) || (!requestSAMLParams.has("LOGIN_URL") || "".equals(requestSAMLParams.optString("LOGIN_URL", null))) || (!requestSAMLParams.has("PUBLIC_KEY") || "".equals(requestSAMLParams.optString("PUBLIC_KEY", null))))) {
                    String sp_metadata = SecurityUtil.getFileAsString(uploadMetadataFile);
                    JSONObject parsedIDPmetadata = SSOSAMLMetaDataUtil.parseIDPMetadataFile(sp_metadata);
                    if (!parsedIDPmetadata.has("LOGIN_URL") || !parsedIDPmetadata.has("ISSUER") || !parsedIDPmetadata.has("CERTIFICATE")) {
                        throw new Exception("adssp_login_tfa_alert_saml_metadata_file_invalid");
                    }
                    // The certificate text is wrapped in PEM header and footer lines, with no line
                    // breaks between them and the body.
                    String publicKey = "-----BEGIN CERTIFICATE-----" + parsedIDPmetadata.optString("CERTIFICATE", null) + "-----END CERTIFICATE-----";
                    requestSAMLParams.put("ISSUER_URL", parsedIDPmetadata.optString("ISSUER", null));
                    requestSAMLParams.put("LOGIN_URL", parsedIDPmetadata.optString("LOGIN_URL", null));
                    requestSAMLParams.put("PUBLIC_KEY", publicKey);
                    // A logout URL from the metadata takes precedence over one already in
                    // requestObject.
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
                    // Empty strings are skipped, so a blank field never overwrites a value already
                    // in requestObject. Every copied value becomes a string through optString.
                    if (requestSAMLParams.has(samlIDPProp) && !"".equals(requestSAMLParams.optString(samlIDPProp, null))) {
                        requestObject.put(samlIDPProp, requestSAMLParams.optString(samlIDPProp, null));
                    }
                }
                // errMsg is captured before the throw, so the catch can report the validator's
                // message instead of the generic metadata error.
                if (!StringUtil.isEmpty((errMsg = SAMLIDPAuthHandler.validateSAMLConfigParams(requestObject)))) {
                    throw new Exception(errMsg);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "MFAConfigurationHandler :: prePopulateDataFromRequest : Exception - ", e);
            // Any other failure, such as an unparsable parameter or invalid metadata, reports the
            // generic metadata-invalid key.
            if (errMsg != null) {
                responseObject.put("eSTATUS", errMsg);
            } else {
                responseObject.put("eSTATUS", "adssp_login_tfa_alert_saml_metadata_file_invalid");
            }
            throw e;
        }
    }

   /**
    * Saves one authenticator's configuration for a policy, then its enrollment enabled flag. The
    * class named in AUTHENTICATOR_CLASS is created by reflection and stores its own settings
    * through setConfiguration. Results go into responseObject: sSTATUS on success, eSTATUS on
    * error, and RELOAD as well when the policy no longer exists. Exceptions are caught and their
    * message becomes eSTATUS.
    */
   public static void updateParams(JSONObject requestObject,JSONObject responseObject) throws Exception
    {
        try
        {
            ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle((Locale) requestObject.opt("LOCALE"));
            // A request without policyId returns with nothing written and no status set.
            if(!requestObject.has("policyId"))
            {
                return;
            }
            Long policyId = requestObject.getLong("policyId");
            Long verificationId = requestObject.getLong("AUTHENTICATOR_ID");
            if(!PolicyHandler.isPolicyPresent(policyId))
            {
                responseObject.put("eSTATUS", rb.getString("adssp.common.text.unexpected_error"));
                responseObject.put("RELOAD", true);
                return;
            }
            // Ids outside 1 to 20 return silently, with no status.
            if(verificationId<=0 || verificationId>20) 
            {
                return;
            }
            // RSA_VERIFICATION_ID is refused when clustering is on and ClusterUtil does not allow
            // file updates.
            if(RSA_VERIFICATION_ID == verificationId && ClusterUtil.isClusteringEnabled() && !ClusterUtil.isFileUpdateAllowed())
            {
                responseObject.put("eSTATUS", I18N.getInstance().getBundle().getString("ads.cluster.file_update_not_allowed"));
                return;
            }

            // The enrollment row is created first, so updateIdentityDetail below has a row to
            // change.
            addIdentityDetail(policyId, verificationId);
            JSONObject authenticatorDetail = getAuthenticatorDetails().getJSONObject(Long.toString(verificationId));
            // Requires a public no-argument constructor on the class named in the metadata.
            MultiFactAuthenticatorInterface mfaObject = (MultiFactAuthenticatorInterface) Class.forName(authenticatorDetail.optString("AUTHENTICATOR_CLASS", null)).getConstructor().newInstance();
            // When setConfiguration returns false, the enabled flag is left alone. statusMessage
            // is copied to eSTATUS only when the authenticator also set messageType.
            if(!mfaObject.setConfiguration(policyId,requestObject,responseObject))
            {
                if(responseObject.has("messageType"))
                {
                    responseObject.put("eSTATUS", responseObject.optString("statusMessage", "adssp.common.text.failure"));
                }
                return;
            }
            // A request without IS_ENABLED counts as enabling the authenticator.
            boolean isVerificationEnabled = !requestObject.has("IS_ENABLED") || requestObject.optBoolean("IS_ENABLED");
            JSONArray enabledModes = isAuthEnabled(policyId,verificationId);
            // Disabling is refused while any module still uses the authenticator, and the message
            // lists those modules. For keys A, B and C the loop appends "A, " and then "B and C.",
            // giving "A, B and C."; two keys give "A and B." and one gives "A.".
            if(!isVerificationEnabled && enabledModes != null)
            {
                String errorStatus = rb.getString("adssp.config.selfservice.identity_ver.status.cannot_disable_one_mode") + " ";
                int  noOfEnabledModes = enabledModes.length();
                if(noOfEnabledModes > 1)
                {
                    for(int i=0;i<noOfEnabledModes-1;i++)
                    {
                        errorStatus += rb.getString(enabledModes.getString(i)) + ( (i<noOfEnabledModes-2 ) ? ", " : " and "+rb.getString(enabledModes.getString(i+1))+".");
                    }
                }
                else if(noOfEnabledModes == 1)
                {
                    errorStatus += rb.getString(enabledModes.getString(0)) +".";
                }
                responseObject.put("eSTATUS", errorStatus);
                return;
            }
            updateIdentityDetail(policyId, verificationId, "SSPEnrollmentSettings", isVerificationEnabled);
            JSONObject authenticatorDetails = MFAConfigurationHandler.getAuthenticatorDetails();
            // Resets the custom TOTP display name in the shared cache to a resource key, so
            // rb.getString below can resolve it; getMFASettings puts a configured name there
            // instead.
            authenticatorDetails.getJSONObject(Long.toString(CUSTOM_TOTP_AUTH_VERIFICATION_ID)).put("AUTHENTICATOR_DISPLAY_NAME", "adssp.domain.enrollment.custom_totp_auth.heading");
            String authFactorName = rb.getString(authenticatorDetails.getJSONObject(verificationId.toString()).optString("AUTHENTICATOR_DISPLAY_NAME", null));
            String statusString = rb.getString("adssp.common.text.configured");
            Boolean isLocalUserPolicy = PolicyHandler.isLocalUserPolicyID(policyId);
            String statusMessage;
            // For these ids the message says enabled or disabled and adds the associate hint only
            // when enabling. Every other id gets the configured wording with the hint always
            // added.
            if (Arrays.asList(MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID, MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID, MFAConfigurationHandler.ZOHO_ONE_AUTH_VERIFICATION_ID, MFAConfigurationHandler.RSA_VERIFICATION_ID, MFAConfigurationHandler.PN_VERIFICATION_ID, MFAConfigurationHandler.FINGER_PRINT_VERIFICATION_ID, MFAConfigurationHandler.QR_CODE_VERIFICATION_ID, MFAConfigurationHandler.TOTP_VERIFICATION_ID, MFAConfigurationHandler.SMART_CARD_VERIFICATION_ID).contains(verificationId)) {
                statusString = isVerificationEnabled ? rb.getString("ads.common.text.enabled") : rb.getString("adssp.admin.common.text.disabled");
                statusMessage = MessageFormat.format(rb.getString("adssp.config.selfservice.identity_ver.status.success_update"), authFactorName, statusString) + (isVerificationEnabled ? (isLocalUserPolicy ? " " + rb.getString("adssp.configuration.selfservice.mfa.local_user_mfa.identity_ver.status.success_update.associate_auth") : " " + rb.getString("adssp.config.selfservice.identity_ver.status.success_update.associate_auth")) : "");

                // For RSA_VERIFICATION_ID with INTEGRATION_TYPE 1, the configuration mapped to
                // this policy is pushed to the cluster.
                if (verificationId == MFAConfigurationHandler.RSA_VERIFICATION_ID && 1 == requestObject.optInt("INTEGRATION_TYPE")) {
                    Criteria criteria = new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "POLICY_ID"), policyId, 0);
                    criteria = criteria.and(new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "AUTH_ID"), MFAConfigurationHandler.RSA_VERIFICATION_ID, 0));
                    Long configuredId = (Long) DBUtil.getColumnValue("SSPAuthConfigVsPolicies", "CONFIG_ID", criteria);
                    MFAConfigurationHandler.updateSDConfInCluster(configuredId);
                }
            } else
            {
                statusMessage = MessageFormat.format(rb.getString("adssp.config.selfservice.identity_ver.status.success_update"), authFactorName, statusString) + " " + ((isLocalUserPolicy) ? (rb.getString("adssp.configuration.selfservice.mfa.local_user_mfa.identity_ver.status.success_update.associate_auth")) : (rb.getString("adssp.config.selfservice.identity_ver.status.success_update.associate_auth")));
            }
            responseObject.put("sSTATUS", statusMessage);
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "MFAConfigurationHandler :: updateParams : Exception - ",e);
            responseObject.put("eSTATUS", e.getMessage());
        }
    }

/**
 * Sends the RSA_SDK properties file and .rec file of one configuration to the cluster as an
 * UPDATE_FILES message, keyed by their paths, under the UPDATE_SDCONF lock. It first opens
 * sdconf.rec under server.dir/bin; if that file is missing, nothing is sent and the miss is logged
 * at INFO. Other failures are logged as well, and the method never throws.
 */
public static void updateSDConfInCluster(Long configId){
        try (FileInputStream inputStream = new FileInputStream(System.getProperty("server.dir") + File.separator + "bin" + File.separator + "sdconf.rec")){
            if(ClusterUtil.isClusteringEnabledAndActive())
            {
                // The lock is taken only when clustering is enabled and active, and the finally
                // block unlocks under the same test.
                ClusterManager.getInstance().lock("UPDATE_SDCONF");
                byte[] bytes = new byte[inputStream.available()];
                inputStream.read(bytes);
                HashMap<String, Object> data = ClusterUtil.constructData("UPDATE_FILES");
                HashMap<String, byte[]> files = new HashMap<>();
                byte[] rsaAPIPropsBytes = FileUtil.getFileContentAsBytes(RSAAuthenticator.RSA_SDK_PROPS_PATH_PREFIX+ configId + ".properties", FileUtil.WHITE_LISTED_FILE_PATHS.RSA_SDK);
                byte[] sdConfBytes = FileUtil.getFileContentAsBytes(RSAAuthenticator.RSA_SDCONF_PATH_PREFIX + configId + ".rec", FileUtil.WHITE_LISTED_FILE_PATHS.RSA_SDK);
                files.put(RSAAuthenticator.RSA_SDK_PROPS_PATH_PREFIX+ configId + ".properties", rsaAPIPropsBytes);
                files.put(RSAAuthenticator.RSA_SDCONF_PATH_PREFIX + configId + ".rec", sdConfBytes);
                data.put("FILES", files);
                ClusterManager.getInstance().sendMessage(data, (List) null, -1L);
            }
                } catch (FileNotFoundException e) {
                    logger.log(Level.INFO,"sdconf dont exists, hence not copying");
                } catch (Exception e) {
            logger.log(Level.INFO,"Error copying sdconf file to cluster",e);
        }
        finally
            {
            if(ClusterUtil.isClusteringEnabledAndActive())
            {
              ClusterManager.getInstance().unlock("UPDATE_SDCONF");
            }
            }
    }

    /**
     * Returns ENABLED_AUTHS and MANDATORY_AUTHS from a policy's enrollment rows, mandatory rows
     * first and then by ascending PRIORITY. Three ids override the stored IS_ENABLED: mail follows
     * MailHandler.isMailConfigured, SMS follows SMSHandler.isSMSConfigured, and SQA is always
     * enabled. Both lists are new on every call. On a query failure neither key is present, so get
     * returns null.
     */
    public static Hashtable<String, List<Long>> getConfiguredAuthDetails(Long policyId) 
    {
        Hashtable<String, List<Long>> configurationDetails = new Hashtable<>();
        List<Long> enabledVerifications = new ArrayList<>();
        List<Long> mandatoryVerifications = new ArrayList<>();
        Boolean isHardwareToken = TOTPUtil.isHardwareToken(policyId);
        try 
        {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SSPEnrollmentSettings"));
            Criteria cri = new Criteria(Column.getColumn("SSPEnrollmentSettings", "POLICY_ID"), policyId, 0);
            List<SortColumn> sortColumn = new ArrayList<>();
            // The false flag sorts IS_MANDATORY descending so mandatory rows come first; PRIORITY
            // then sorts ascending.
            sortColumn.add(new SortColumn("SSPEnrollmentSettings", "IS_MANDATORY", false));
            sortColumn.add(new SortColumn("SSPEnrollmentSettings", "PRIORITY", true));
            selectQuery.setCriteria(cri);
            selectQuery.addSortColumns(sortColumn);
            selectQuery.addSelectColumn(Column.getColumn("SSPEnrollmentSettings", "*"));
            DataObject dataObj = DBUtil.getPersistence().get(selectQuery);
            if(!dataObj.isEmpty()) 
            {
                Iterator it = dataObj.getRows("SSPEnrollmentSettings");
                while(it.hasNext()) 
                {
                    Row r = (Row) it.next();
                    Long verificationId = (Long) r.get("AUTHENTICATOR_ID");
                    boolean isEnabled = (boolean) r.get("IS_ENABLED");
                    if(verificationId.equals(MAIL_VERIFICATION_ID)) {
                        isEnabled = MailHandler.isMailConfigured();
                    }
                    else if(verificationId.equals(SMS_VERIFICATION_ID)) {
                        isEnabled = SMSHandler.isSMSConfigured();
                    }
                    else if (verificationId.equals(SQA_VERIFICATION_ID)) {
                        isEnabled = true;
                    }
                    if (isEnabled) {
                        enabledVerifications.add(verificationId);
                        // An enabled id counts as mandatory only if its row says so and it is none
                        // of these: RADIUS, RSA, SAML IdP, AD_SQA, AZURE_NPS, or CUSTOM_TOTP on a
                        // hardware-token policy. Example: an enabled, mandatory SMS row is
                        // mandatory only while SMS is configured.
                        if (!verificationId.equals(RADIUS_VERIFICATION_ID) && !verificationId.equals(RSA_VERIFICATION_ID) && !verificationId.equals(SAML_IDP_VERIFICATION_ID) && !verificationId.equals(AD_SQA_VERIFICATION_ID) && !verificationId.equals(AZURE_NPS_MFA_VERIFICATION_ID) && (!verificationId.equals(CUSTOM_TOTP_AUTH_VERIFICATION_ID) || !isHardwareToken) && (boolean) r.get("IS_MANDATORY")) {
                            mandatoryVerifications.add(verificationId);
                        }
                    }
                }
            }
            configurationDetails.put("ENABLED_AUTHS", enabledVerifications);
            configurationDetails.put("MANDATORY_AUTHS", mandatoryVerifications);
        }
        catch(Exception e) 
        {
            logger.log(Level.SEVERE, "MFAConfigurationHandler :: getConfiguredAuthDetails : Exception - ",e);
        }
        return configurationDetails;
    }

    /**
     * True when the query finds an enabled SSPEnrollmentSettings row for the given ids. No
     * POLICY_ID filter is applied, so any policy counts. Returns false on failure.
     */
    public static boolean isConfigured(Long... authId) 
    {
        try 
        {
            Criteria criteria = new Criteria(Column.getColumn("SSPEnrollmentSettings", "AUTHENTICATOR_ID"), authId, 8);
            criteria = criteria.and(new Criteria(Column.getColumn("SSPEnrollmentSettings","IS_ENABLED"), true, 0));
            return !(CommonUtil.getPersistence().get("SSPEnrollmentSettings", criteria).isEmpty());
        }
        catch(Exception e) 
        {
            logger.log(Level.SEVERE, "MFAConfigurationHandler :: isConfigured : Exception - ",e);
            return false;
        }
    }

    /**
     * Builds the per-module authenticator list from a table that has POLICY_ID, AUTHENTICATOR_ID,
     * PRIORITY, IS_ENABLED and IS_MANDATORY columns. Only ids enabled in enrollment are queried.
     * Enabled rows come first, mandatory then by priority. With getOnlyEnabled false, each
     * remaining configured id follows as a disabled entry without PRIORITY. A failure returns what
     * was built so far.
     */
    public static JSONArray getIdentityDetails(Long policyId, JSONObject requestObject, boolean checkNonSup,String tableName, boolean getOnlyEnabled)
    {
        JSONArray identDetails = new JSONArray();
        Hashtable<String, List<Long>> configuredAuths = getConfiguredAuthDetails(policyId);
        try 
        {
            List<Long> enabledAuths = configuredAuths.get("ENABLED_AUTHS");
            List<Long> mandatoryAuths = configuredAuths.get("MANDATORY_AUTHS");
            // SKIP_NATIVE_CHECK switches off the native-app filtering of AD_SQA below.
            Boolean isNativeApp =  requestObject.optBoolean("IS_NATIVE_APP") && !requestObject.optBoolean("SKIP_NATIVE_CHECK");
            List<String> nonSupList = CommonUtil.jsonArrayToArrayList(requestObject.optJSONArray("NON_SUPPORTED_LIST"));
            /*
             * # As these authenticators are not supported in mobile enroll
             * # If it is enabled, then the authenticator should be marked as mandatory directly
             */
            List<Long> unsupportedMobileEnrollMethods = new ArrayList<>(Arrays.asList(UNSUPPORTED_MOBILE_ENROLL_METHODS));
            /*
             * # The configured hardware token is treated like the mobile-unsupported authenticators
             * # (it will be marked as mandatory when enabled)
             */
            Boolean isHardwareToken = TOTPUtil.isHardwareToken(policyId);
            if(isHardwareToken)
            {
            	unsupportedMobileEnrollMethods.add(CUSTOM_TOTP_AUTH_VERIFICATION_ID);
            }
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
            Criteria cri = new Criteria(Column.getColumn(tableName, "POLICY_ID"), policyId, QueryConstants.EQUAL);
            // The IN list is the configured enabled ids, so rows for unconfigured authenticators
            // never reach the output.
            cri = cri.and(new Criteria(Column.getColumn(tableName, "AUTHENTICATOR_ID"), (Object[])enabledAuths.toArray(), QueryConstants.IN));
            
            selectQuery.setCriteria(cri);
            List<SortColumn> sortColumn = new ArrayList<SortColumn>();
            sortColumn.add(new SortColumn(tableName, "IS_MANDATORY", false));
            sortColumn.add(new SortColumn(tableName, "PRIORITY", true));
            selectQuery.addSortColumns(sortColumn);
            
            selectQuery.addSelectColumn(Column.getColumn(tableName, "AUTHENTICATOR_ID"));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "PRIORITY"));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "IS_ENABLED"));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "IS_MANDATORY"));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "POLICY_ID"));
            DataObject dataObj = DBUtil.getPersistence().get(selectQuery);
            if (!dataObj.isEmpty())
            {
                Iterator it = dataObj.getRows(tableName);
                while (it.hasNext())
                {
                    JSONObject json = new JSONObject();
                    Row r = (Row) it.next();
                    if((Boolean)r.get("IS_ENABLED")){
                    	Long verificationId = (Long) r.get("AUTHENTICATOR_ID");
                    	json.put("AUTHENTICATOR_ID", verificationId);
						json.put("PRIORITY", r.get("PRIORITY"));
						json.put("IS_ENABLED", r.get("IS_ENABLED"));
						// IS_MANDATORY needs all three: the id is mobile-unsupported or mandatory
						// in enrollment; it is not in NON_SUPPORTED_LIST when checkNonSup is set;
						// and the row itself is mandatory. Example: an enabled, mandatory RSA row
						// stays mandatory because RSA is in UNSUPPORTED_MOBILE_ENROLL_METHODS. An
						// enabled, mandatory SQA row that enrollment does not mark mandatory
						// reports false.
						json.put("IS_MANDATORY", (
								(unsupportedMobileEnrollMethods.contains(verificationId) || mandatoryAuths
								.contains(verificationId)) && (!checkNonSup
								|| nonSupList == null || !nonSupList
								.contains(verificationId.toString())) && 
								(Boolean) r.get("IS_MANDATORY")) ? true : false);
                    	// An AD_SQA row skipped here is not removed from enabledAuths. In the full
                    	// listing it therefore reappears at the end as a disabled entry.
                    	if((verificationId.equals(FIDO_AUTH_VERIFICATION_ID) && tableName.equalsIgnoreCase("SSPWinTFAVerificationsSettings")) 
                    			|| (isNativeApp && verificationId.equals(AD_SQA_VERIFICATION_ID) && !requestObject.optBoolean("IS_NATIVE_ADSQA_SUPPORT")))
							{
								continue;
							}
                    	identDetails.put(json);
                    	// Removing the id marks it as listed, so the loop below sees only unlisted
                    	// configured ids. enabledAuths is this call's own list from
                    	// getConfiguredAuthDetails.
                    	enabledAuths.remove(verificationId);
                    }
                }
            }
            if(!getOnlyEnabled && enabledAuths.size() > 0)
        	{
				for (Long authId : enabledAuths) 
				{
					// FIDO_AUTH_VERIFICATION_ID is left out of SSPWinTFAVerificationsSettings
					// listings, whether enabled or not.
					if(authId.equals(FIDO_AUTH_VERIFICATION_ID) && tableName.equalsIgnoreCase("SSPWinTFAVerificationsSettings")){
						continue;
					}
					JSONObject json = new JSONObject();
					json.put("AUTHENTICATOR_ID", authId);
					json.put("IS_ENABLED", false);
					json.put("IS_MANDATORY", false);
					identDetails.put(json);
				}
        	}
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "MFAConfigurationHandler :: getIdentityDetails : Exception - ", e);
        }
        return identDetails;
    }

    /**
     * Lists the authenticators of one module and endpoint pair, joining SSPMFASettings to
     * SSPMFAEndpointModule and SSPMFAEndpoint so rows are selected by MODULE_NAME and
     * ENDPOINT_NAME. Row selection, the IS_MANDATORY rule and the trailing disabled entries follow
     * the table overload. FIDO_AUTH_VERIFICATION_ID is dropped for LOGON on MACHINE. With
     * getOnlyEnabled true, an empty result means the module has no enabled row.
     */
    public static JSONArray getIdentityDetails(Long policyId, JSONObject requestObject, boolean checkNonSup, String moduleName, String endpointName,boolean getOnlyEnabled)
    {
        JSONArray identDetails = new JSONArray();
        Hashtable<String, List<Long>> configuredAuths = getConfiguredAuthDetails(policyId);
        try 
        {
            List<Long> enabledAuths = configuredAuths.get("ENABLED_AUTHS");
            List<Long> mandatoryAuths = configuredAuths.get("MANDATORY_AUTHS");
            Boolean isNativeApp =  requestObject.optBoolean("IS_NATIVE_APP") && !requestObject.optBoolean("SKIP_NATIVE_CHECK");
            List<String> nonSupList = CommonUtil.jsonArrayToArrayList(requestObject.optJSONArray("NON_SUPPORTED_LIST"));
            /*
             * # As these authenticators are not supported in mobile enroll
             * # If it is enabled, then the authenticator should be marked as mandatory directly
             */
            List<Long> unsupportedMobileEnrollMethods = new ArrayList<>(Arrays.asList(UNSUPPORTED_MOBILE_ENROLL_METHODS));
            /*
             * # The configured hardware token is treated like the mobile-unsupported authenticators
             * # (it will be marked as mandatory when enabled)
             */
            Boolean isHardwareToken = TOTPUtil.isHardwareToken(policyId);
            if(isHardwareToken)
            {
            	unsupportedMobileEnrollMethods.add(CUSTOM_TOTP_AUTH_VERIFICATION_ID);
            }
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SSPMFASettings"));
            Join join1 = new Join(Table.getTable("SSPMFASettings"), Table.getTable("SSPMFAEndpointModule"), new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, Join.INNER_JOIN);
            Join join2 = new Join(Table.getTable("SSPMFAEndpointModule"), Table.getTable("SSPMFAEndpoint"), new String[]{"ENDPOINT_ID"}, new String[]{"ENDPOINT_ID"}, Join.INNER_JOIN);

            Criteria mfaModuleIdCrit = new Criteria(Column.getColumn("SSPMFAEndpoint", "ENDPOINT_NAME"), endpointName, QueryConstants.EQUAL);
            mfaModuleIdCrit = mfaModuleIdCrit.and(new Criteria(Column.getColumn("SSPMFAEndpointModule", "MODULE_NAME"), moduleName, QueryConstants.EQUAL));
            
            Criteria cri = new Criteria(Column.getColumn("SSPMFASettings", "POLICY_ID"), policyId, QueryConstants.EQUAL);
            cri = cri.and(new Criteria(Column.getColumn("SSPMFASettings", "AUTHENTICATOR_ID"), (Object[])enabledAuths.toArray(), QueryConstants.IN));
            
            selectQuery.addJoin(join1);
            selectQuery.addJoin(join2);
            selectQuery.setCriteria(mfaModuleIdCrit.and(cri));//Module and endpoint filter applied through the joins.
            List<SortColumn> sortColumn = new ArrayList<SortColumn>();
            sortColumn.add(new SortColumn("SSPMFASettings", "IS_MANDATORY", false));
            sortColumn.add(new SortColumn("SSPMFASettings", "PRIORITY", true));
            selectQuery.addSortColumns(sortColumn);
            
            selectQuery.addSelectColumn(Column.getColumn("SSPMFASettings", "AUTHENTICATOR_ID"));
            selectQuery.addSelectColumn(Column.getColumn("SSPMFASettings", "PRIORITY"));
            selectQuery.addSelectColumn(Column.getColumn("SSPMFASettings", "IS_ENABLED"));
            selectQuery.addSelectColumn(Column.getColumn("SSPMFASettings", "IS_MANDATORY"));
            selectQuery.addSelectColumn(Column.getColumn("SSPMFASettings", "POLICY_ID"));
            DataObject dataObj = DBUtil.getPersistence().get(selectQuery);
            if (!dataObj.isEmpty())
            {
                Iterator it = dataObj.getRows("SSPMFASettings");
                while (it.hasNext())
                {
                    JSONObject json = new JSONObject();
                    Row r = (Row) it.next();
                    if((Boolean)r.get("IS_ENABLED")){
                    	Long verificationId = (Long) r.get("AUTHENTICATOR_ID");
                    	json.put("AUTHENTICATOR_ID", verificationId);
						json.put("PRIORITY", r.get("PRIORITY"));
						json.put("IS_ENABLED", r.get("IS_ENABLED"));
						json.put("IS_MANDATORY", (
								(unsupportedMobileEnrollMethods.contains(verificationId) || mandatoryAuths
								.contains(verificationId)) && (!checkNonSup
								|| nonSupList == null || !nonSupList
								.contains(verificationId.toString())) && 
								(Boolean) r.get("IS_MANDATORY")) ? true : false);
                    	// IS_NATIVE_ADSQA_SUPPORT comes from the request, so a native app that
                    	// declares support still receives AD_SQA.
                    	if((verificationId.equals(FIDO_AUTH_VERIFICATION_ID) && endpointName.equalsIgnoreCase("MACHINE") && moduleName.equalsIgnoreCase("LOGON")) 
                    			|| (isNativeApp && verificationId.equals(AD_SQA_VERIFICATION_ID) && !requestObject.optBoolean("IS_NATIVE_ADSQA_SUPPORT")))
							{
								continue;
							}
                    	identDetails.put(json);
                    	enabledAuths.remove(verificationId);
                    }
                }
            }
            if(!getOnlyEnabled && enabledAuths.size() > 0) 
            {
				for (Long authId : enabledAuths) 
				{
					if(authId.equals(FIDO_AUTH_VERIFICATION_ID) && endpointName.equalsIgnoreCase("MACHINE") && moduleName.equalsIgnoreCase("LOGON")){
						continue;
					}
					JSONObject json = new JSONObject();
					json.put("AUTHENTICATOR_ID", authId);
					json.put("IS_ENABLED", false);
					json.put("IS_MANDATORY", false);
					identDetails.put(json);
				}
			}
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "MFAConfigurationHandler :: getIdentityDetails : Exception - ", e);
        }
        return identDetails;
    }

    /**
     * Returns the AUTHENTICATOR_ID values among enabledAuths that are enabled for the policy, and
     * also mandatory when isMandatory is true. Passing SSPEnrollmentSettings as moduleName
     * switches to the enrollment table and ignores endpointName. Any other name selects
     * SSPMFASettings for that pair's module id. isMandatory must be non-null because it is
     * unboxed, and failures return an empty list.
     */
    public static List getEnabledAuthIdList(Long policyId, String moduleName, String endpointName, List enabledAuths, Boolean isMandatory)
    {
        List enabledList = new ArrayList();
        Boolean isEnrollmentTable =moduleName.equalsIgnoreCase("SSPEnrollmentSettings");
        String tableName = isEnrollmentTable ? "SSPEnrollmentSettings" : "SSPMFASettings";
        try
        {
            Criteria cri = new Criteria(Column.getColumn(tableName, "POLICY_ID"), policyId, QueryConstants.EQUAL);
            cri = cri.and(new Criteria(Column.getColumn(tableName, "AUTHENTICATOR_ID"), (Object[])enabledAuths.toArray(), QueryConstants.IN));
            cri = cri.and(new Criteria(Column.getColumn(tableName, "IS_ENABLED"), true, QueryConstants.EQUAL));
            if(!isEnrollmentTable)
            {
            	cri = cri.and(new Criteria(Column.getColumn(tableName, "MODULE_ID"), MFAUtil.getMFAAccessModuleId(moduleName, endpointName), QueryConstants.EQUAL));
            }
            if(isMandatory)
            {
            	cri = cri.and(new Criteria(Column.getColumn(tableName, "IS_MANDATORY"), true, QueryConstants.EQUAL));
            }
            enabledList = DBUtil.getColumnValues(tableName, "AUTHENTICATOR_ID", cri);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "MFAConfigurationHandler :: getEnabledAuthIdList : Exception - ", e);
        }
        return enabledList;
    }

    /**
     * Checks the ids in order and stops at the first problem. An unlicensed id raises
     * ADSSPException; an id not in enabledAuths raises the select_only_configured key. A
     * non-numeric entry reads as 0 through optLong.
     */
    public static void checkAuthenticatorAllowed(Long policyId,JSONArray authIds,List enabledAuths)throws Exception
    {
    	for(int i = 0; i < authIds.length(); i++)
		{
    		Long authId = authIds.optLong(i);
    		if(!LicenseComponentUtil.isAuthenticatorLicensed(authId,policyId))
    		{
				throw new ADSSPException("adssp.configuration.mfa.authenticators_enabled_required_professional_license");
			}
    		if(!enabledAuths.contains(authId))
			{
				throw new Exception("adssp.configuration.mfa_settings.select_only_configured");
			}
		}
    }

    /**
     * Applies a list of mandatory ids to every row of the policy in tableName, and a listed id
     * becomes enabled and mandatory. With update false, unlisted ids lose their mandatory flag;
     * with update true, unlisted rows are left alone. Example: rows 1, 2, 3 and list [2]. Update
     * false leaves only 2 mandatory; update true changes only row 2. Failures are logged only.
     */
    public static void setMandatory(Long policyId,JSONArray authIds,String tableName,boolean update)
    {
    	try{
    		Criteria cri = new Criteria(Column.getColumn(tableName, "POLICY_ID"), policyId, QueryConstants.EQUAL);
    		DataObject dataObject = CommonUtil.getPersistence().get(tableName, cri);
    		Iterator iterator = dataObject.getRows(tableName);
    		List authList = CommonUtil.jsonArrayToArrayList(authIds);
    		while(iterator.hasNext())
    		{
    		   Row row = (Row)iterator.next();
    		   // The row id is parsed to an Integer before contains, so a match needs the
    		   // converted list to hold Integer values.
    		   boolean addMandatory = authList.contains(Integer.parseInt(row.get("AUTHENTICATOR_ID").toString()));
    		   if(addMandatory)
    		   {
    			   row.set("IS_ENABLED",addMandatory);
    		   }
    		   if(!update || addMandatory)
    		   {
    			   row.set("IS_MANDATORY",addMandatory);
    		   }
    		   dataObject.updateRow(row);
    	   }
    		CommonUtil.getPersistence().update(dataObject);
    	}
    	catch(Exception ex) {
            logger.log(Level.SEVERE, "MFAConfigurationHandler :: setMandatory : Exception - ", ex);
        }
    }

    /**
     * Sets the enrollment flags of one policy and authenticator. A null argument leaves that
     * column unchanged, and when no row matches nothing is written.
     */
    public static void setAuthDetails(Long policyId,Long authId, Boolean isEnabled, Boolean isMandatory)
    {
    	try{
    		Criteria cri = new Criteria(Column.getColumn("SSPEnrollmentSettings", "POLICY_ID"), policyId, QueryConstants.EQUAL);
    		cri = cri.and(new Criteria(Column.getColumn("SSPEnrollmentSettings", "AUTHENTICATOR_ID"), authId, QueryConstants.EQUAL));
    		DataObject dataObject = CommonUtil.getPersistence().get("SSPEnrollmentSettings", cri);
    		Iterator iterator = dataObject.getRows("SSPEnrollmentSettings");
    		while(iterator.hasNext())
    		{
    		   Row row = (Row)iterator.next();
    		   if(isMandatory != null)
    		   {
    			   row.set("IS_MANDATORY",isMandatory);
    		   }
    		   if(isEnabled != null)
    		   {
    			   row.set("IS_ENABLED",isEnabled);
    		   }
    		   dataObject.updateRow(row);
    	   }
    		CommonUtil.getPersistence().update(dataObject);
    	}
    	catch(Exception ex) {
            logger.log(Level.SEVERE, "MFAConfigurationHandler :: setAuthDetails : Exception - ", ex);
        }
    }

	/**
	 * Replaces all SSPMFASettings rows of one policy and module with the entries of json, keyed by
	 * authenticator id. The license loop runs before any write, so an unlicensed enabled entry
	 * leaves the stored rows unchanged. The delete and the insert are separate calls, and
	 * exceptions from either are logged, not rethrown. An empty json leaves the module with no
	 * rows, which readers report as disabled.
	 */
	public static void setIdentityDetails(Long policyId, JSONObject json, String moduleName,String endpointName) throws Exception
	{
		// Reject enabling any authenticator that the license does not cover
		Iterator iterator = json.keys();
		while(iterator.hasNext())
		{
			String identityId = (String) iterator.next();
			JSONObject jsonObject = json.getJSONObject(identityId);
			Long verificationId = Long.parseLong(identityId);
			if(jsonObject.optBoolean("IS_ENABLED") && !LicenseComponentUtil.isAuthenticatorLicensed(verificationId, policyId)){
				throw new ADSSPException("adssp.configuration.mfa.authenticators_enabled_required_professional_license");
			}
		}
		
		try
		{
        	int moduleId = MFAUtil.getMFAAccessModuleId(moduleName, endpointName);
        	Criteria cri = new Criteria(Column.getColumn("SSPMFASettings", "POLICY_ID"), policyId, QueryConstants.EQUAL);
        	cri = cri.and(new Criteria(Column.getColumn("SSPMFASettings", "MODULE_ID"), moduleId, QueryConstants.EQUAL));
	    	CommonUtil.getPersistence().delete(cri);
	    	DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
	    	iterator = json.keys();
	    	while(iterator.hasNext())
	    	{
	    		String identityId = (String) iterator.next();
	    		JSONObject jsonObject = json.getJSONObject(identityId);
	    		Row row = new Row("SSPMFASettings");
	    		row.set("MODULE_ID", moduleId);
	    		row.set("POLICY_ID", policyId);
	    		row.set("AUTHENTICATOR_ID", identityId);
	    		// PRIORITY is required: getLong throws without it, and that ends the insert
	    		// through the catch below after the delete has already run.
	    		row.set("PRIORITY", jsonObject.getLong("PRIORITY"));
	    		row.set("IS_ENABLED", jsonObject.optBoolean("IS_ENABLED"));
	    		row.set("IS_MANDATORY", jsonObject.optBoolean("IS_MANDATORY"));
	    		dataObject.addRow(row);
	    	}
	    	CommonUtil.getPersistence().update(dataObject);
		}
		catch(Exception ex) {
            logger.log(Level.SEVERE, "MFAConfigurationHandler :: setIdentityDetails : Exception - ", ex);
        }
	}

	/**
	 * Sets IS_ENABLED on one row of the given table. Disabling also clears IS_MANDATORY and
	 * updates the ID_VERIFICATIONS module through APCModuleHandler.updateModule. When no row
	 * matches nothing changes, and failures are logged only.
	 */
	public static void updateIdentityDetail(Long policyID, Long verificationID, String verificationTableName, boolean isEnabled)
	{
		try
		{
			Criteria cri = new Criteria(Column.getColumn(verificationTableName, "POLICY_ID"), policyID, 0);
			cri = cri.and(new Criteria(Column.getColumn(verificationTableName, "AUTHENTICATOR_ID"), verificationID, 0));
			DataObject dataObject = CommonUtil.getPersistence().get(verificationTableName, cri);
			if(!dataObject.isEmpty())
			{
				Row row = dataObject.getFirstRow(verificationTableName);
				row.set("IS_ENABLED", isEnabled);	
				if(isEnabled==false)
				{
					row.set("IS_MANDATORY", isEnabled); // Resetting "is mandatory" if the verification method is disabled
					int ad_moduleID = APCModuleHandler.getModuleId("ID_VERIFICATIONS");
					APCModuleHandler.updateModule(policyID, verificationID, ad_moduleID);
				}
				dataObject.updateRow(row);
			}
			CommonUtil.getPersistence().update(dataObject);
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "MFAConfigurationHandler :: updateIdentityDetail : Exception - ", ex);
		}
	}

	/**
	 * Reads VERIFICATION_CODE_LENGTH from SSPSecurity. It falls back to 8 when the value is null,
	 * empty, -1, not a number, or outside 1 to 10. Example: 6 gives 6, 0 or 12 gives 8, and abc
	 * gives 8 after the parse error is logged.
	 */
	public static int getVerificationCodeLength(Long policyID)
	{
		try
		{
			String vcLengthStr = MFAUtil.getRequiredPCValue(policyID, "VERIFICATION_CODE_LENGTH", "SSPSecurity");
			if(vcLengthStr==null || vcLengthStr.equals("") || vcLengthStr.equals("-1"))
			{	return 8;	}
			int vcLength = Integer.parseInt(vcLengthStr);
			if(vcLength<=0 || vcLength>10)
			{	return 8;	}
			return vcLength;
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "MFAConfigurationHandler :: getVerificationCodeLength : Exception - ", ex);
		}
		return 8;
	}

	/**
	 * Passes the policy's code length and a localized string from the bundle to
	 * StringUtil.generateUniqueCode.
	 */
	public static String generateVerificationCode(Long policyID, ADSSPResourceBundle rb)
	{
		return StringUtil.generateUniqueCode(getVerificationCodeLength(policyID), rb.getString("adssp.common.verification.code"));
	}

	/**
	 * Copies security-question settings from the request into the policy's SSPQASettings row, then
	 * writes HIDE_ANSWER and ENCRYPT_TWO_WAY into its SSPSecurity row. Request values are strings,
	 * converted to each column's type with MetaDataUtil.convert. All failures, including the limit
	 * checks below, are caught and logged, so the caller is not told.
	 */
	public static void setQASettings(Long policyID, JSONObject requestObject)
	{
		try
		{
			Criteria crit = new Criteria(Column.getColumn("SSPQASettings", "POLICY_ID"), policyID, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("SSPQASettings", crit);
			Row r = dataObject.getFirstRow("SSPQASettings");
			
			JSONObject sqaCount= MFAUtil.getRequiredPCValues(policyID, new JSONArray().put("PRE_DEFINED_QUESTIONS").put("USER_DEFINED_QUESTIONS"), "SSPQASettings");
			Long adSqaCount = (long) ADQuestionsAuthenticator.getMFAADSecurityQuestions(policyID, null).size();

				if(r != null)
				{
					List columnList = r.getColumns(); 
					for(int j=1 ; j<columnList.size() ; j++) // the first column is skipped
					{
						String column = (String) columnList.get(j);
						// -2 marks an absent key, so only columns present in the request are
						// changed.
						String value  = requestObject.optString(column,"-2");
						if(value!=null && !value.equals("-2"))
						{
							String columnType = r.getColumnType(column);
							Object columnValue = MetaDataUtil.convert(value, columnType);
							if(column.equals("RANDOM_QUES"))
							{
								// Example: with 3 predefined and 2 user-defined questions, a
								// RANDOM_QUES of 6 is rejected and neither row is saved, while 5
								// is accepted. The (Long) cast expects the column to convert to a
								// Long.
								if((Long)columnValue > sqaCount.getLong("PRE_DEFINED_QUESTIONS") + sqaCount.getLong("USER_DEFINED_QUESTIONS"))
								{
									throw new Exception("adssp.configuration.mfa.advanced.failure");
								}
							}
							else if(column.equals("AD_SECQA_RANDOM_QUES"))
							{
								// The AD limit is the number of AD security questions returned for
								// the policy.
								if((Long)columnValue > adSqaCount)
								{
									throw new Exception("adssp.configuration.mfa.advanced.failure");
								} 
							}
							r.set(column, columnValue);
						}
					}
					// Overrides any POLICY_ID value the request may have supplied for this row.
					r.set("POLICY_ID", policyID);
					dataObject.updateRow(r);
				}
				CommonUtil.getPersistence().update(dataObject);
		
				crit = new Criteria(Column.getColumn("SSPSecurity", "POLICY_ID"), policyID, 0);
				dataObject = CommonUtil.getPersistence().get("SSPSecurity", crit);
				
				Row row = dataObject.getFirstRow("SSPSecurity");
				
				if(row != null)
				{
					// A missing HIDE_ANSWER or ENCRYPT_TWO_WAY is written as 0 rather than left
					// unchanged.
					String value = requestObject.optString("HIDE_ANSWER", "0");
					if(value != null)
					{
						String columnType = row.getColumnType("HIDE_ANSWER");
						Object columnValue = MetaDataUtil.convert(value, columnType);
						row.set("HIDE_ANSWER", columnValue);
					}
					
					value = requestObject.optString("ENCRYPT_TWO_WAY", "0");
					if(value != null)
					{
						String columnType = row.getColumnType("ENCRYPT_TWO_WAY");
						Object columnValue = MetaDataUtil.convert(value, columnType);
						row.set("ENCRYPT_TWO_WAY", columnValue);
					}
					
					dataObject.updateRow(row);
				}
				CommonUtil.getPersistence().update(dataObject);
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "MFAConfigurationHandler :: setQASettings : Exception - ", ex);
		}
	}

	/**
	 * Lists the policy ids mapped to one configuration of one authenticator. Returns an empty
	 * array when there are no rows or the query fails.
	 */
	public static JSONArray getPoliciesForConfig(Long configId,Long authId)
	{
		JSONArray resultArray = new JSONArray();
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "CONFIG_ID"), configId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "AUTH_ID"), authId, 0));
			DataObject dataObject = CommonUtil.getPersistence().get("SSPAuthConfigVsPolicies", criteria);
			if(!dataObject.isEmpty())
			{
				Iterator rowsIterator = dataObject.getRows("SSPAuthConfigVsPolicies");
				while(rowsIterator.hasNext())
				{
					Row row = (Row) rowsIterator.next();
					resultArray.put((Object)row.get("POLICY_ID"));
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "MFAConfigurationHandler :: getPoliciesForConfig : Exception - ", e);
		}
		return resultArray;
	}

	/**
	 * Deletes the configurations that only this policy uses, for the authenticators in the map
	 * below; the mapping rows themselves are not touched. For each authenticator, the policy's
	 * mapping gives a CONFIG_ID. The configuration row is deleted when exactly one mapping row
	 * references that CONFIG_ID and authenticator. Errors are logged, not rethrown.
	 */
	public static void removeAuthConfiguration(Long policyID) throws Exception
	{
		try
		{
			final Long policyId = policyID;
			String tableName="";
			String columnName="CONFIG_ID";
			// Local-user policies only consider the DUO_VERIFICATION_ID and custom TOTP tables.
			// RADIUS and AZURE_NPS share SSPRadiusConfiguration.
			HashMap<Long,String> authConfigurations = new HashMap<Long, String>()
			{
				{
					if(!PolicyHandler.isLocalUserPolicyID(policyId))
					{
						put(MFAConfigurationHandler.RADIUS_VERIFICATION_ID, "SSPRadiusConfiguration");
						put(MFAConfigurationHandler.AZURE_NPS_MFA_VERIFICATION_ID, "SSPRadiusConfiguration");
						put(MFAConfigurationHandler.SAML_IDP_VERIFICATION_ID, "ADSIAMIDPAuthConfig");
						put(MFAConfigurationHandler.YUBIKEY_AUTH_VERIFICATION_ID, "SSPYubikeyConfiguration");
						put(MFAConfigurationHandler.FIDO_AUTH_VERIFICATION_ID, "SSPFIDOConfiguration");

					}
					put(MFAConfigurationHandler.DUO_VERIFICATION_ID, "SSPDuoConfiguration");
					put(MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID, "SSPCustomTOTPConfiguration");
				}
			};
			for(Long authId:authConfigurations.keySet())
			{
				// The SAML IdP table is keyed by AUTH_CONFIG_ID instead of CONFIG_ID.
				if(authId.equals(SAML_IDP_VERIFICATION_ID))
				{
					columnName="AUTH_CONFIG_ID";
				}
				else
				{
					columnName="CONFIG_ID";
				}
				tableName=authConfigurations.get(authId);
				Criteria criteria = new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "POLICY_ID"), policyID, 0);
				criteria = criteria.and(new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "AUTH_ID"), authId, 0));

				DataObject dataObj = CommonUtil.getPersistence().get("SSPAuthConfigVsPolicies", criteria);
				if(!dataObj.isEmpty())
				{
					Row row = dataObj.getFirstRow("SSPAuthConfigVsPolicies");
					Long configId = (Long) row.get("CONFIG_ID");
					Criteria policyCriteria = new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "CONFIG_ID"), configId, 0);
					policyCriteria = policyCriteria.and(new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "AUTH_ID"), authId, 0));
 					
					DataObject dataObjPolicyCount = CommonUtil.getPersistence().get("SSPAuthConfigVsPolicies", policyCriteria);
					// the configuration is deleted only when this policy is its last user
					if(dataObjPolicyCount.size("SSPAuthConfigVsPolicies")==1)
					{
						DBUtil.delete(tableName, columnName, configId, 0);
					}
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Error While deleting the unnecessary configurations...");
			logger.log(Level.SEVERE, "MFAConfigurationHandler :: removeAuthConfiguration : Exception - ", e);
		}
	}

	/**
	 * Lets the authenticator's own class remove the configuration, then remaps every policy left
	 * without one through assignUnMappedPolicies. Throws if the metadata has no entry for authId.
	 */
	public static void removeAuthConfiguration(Long configId,Long authId) throws Exception
	{
		JSONObject authenticatorDetail = getAuthenticatorDetails().getJSONObject(Long.toString(authId));
		MultiFactAuthenticatorInterface mfaObject = (MultiFactAuthenticatorInterface) Class.forName(authenticatorDetail.optString("AUTHENTICATOR_CLASS", null)).getConstructor().newInstance();
		mfaObject.removeConfiguration(configId, authId);
		assignUnMappedPolicies();
	}

	/**
	 * Returns the CONFIG_ID of the policy's own mapping for authId. The technician and local-user
	 * policies never fall back to another mapping. Returns null when nothing matches or a failure
	 * occurs.
	 */
	public static Long getConfigId(Long authId,Long policyId)
	{
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "POLICY_ID"), policyId, 0);
			Criteria authCriteria= new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "AUTH_ID"), authId, 0);
			DataObject dataObject = DBUtil.getPersistence().get("SSPAuthConfigVsPolicies", criteria.and(authCriteria));
			// fall back to a configuration of any policy other than the technician and local user policies
			if(dataObject.isEmpty() && !(policyId.equals(PolicyHandler.getTechnicianPolicyID())|| PolicyHandler.isLocalUserPolicyID(policyId)) )
			{
				Criteria cri = new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "POLICY_ID"), new String[] {PolicyHandler.getTechnicianPolicyID().toString(),PolicyHandler.getLocalUserPolicyID().toString()}, 9);
				dataObject = DBUtil.getPersistence().get("SSPAuthConfigVsPolicies", authCriteria.and(cri));
				dataObject.sortRows("SSPAuthConfigVsPolicies",new SortColumn[] {new SortColumn(Column.getColumn("SSPAuthConfigVsPolicies","AUTH_ID"), true)});	
			}
			if(dataObject.isEmpty())
			{
				return null;
			}
			return (Long) dataObject.getFirstRow("SSPAuthConfigVsPolicies").get("CONFIG_ID");
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "MFAConfigurationHandler :: getConfigId : Exception - ", e);
		}
		return null;
		
	}

	/**
	 * Policy ids that map this authenticator to any configuration. Returns an empty list on
	 * failure.
	 */
	public static List<Long> getAllAssignedPolicies(Long authID)
	{
		List<Long> policies = new ArrayList<Long>();
		try
		{
			Criteria authCriteria= new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "AUTH_ID"), authID, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("SSPAuthConfigVsPolicies", authCriteria);
			if(!dataObject.isEmpty())
			{
				Iterator iterator = dataObject.getRows("SSPAuthConfigVsPolicies");
				while(iterator.hasNext())
				{
					Row row = (Row) iterator.next();
					policies.add((Long)row.get("POLICY_ID"));
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "MFAConfigurationHandler :: getAllAssignedPolicies : Exception - ", e);
		}
		return policies;
	}

	/**
	 * Policy ids mapped to this configuration, across all authenticators. Returns an empty list on
	 * failure.
	 */
	public static List<Long> getAllAssignedPoliciesForConfig(Long configId)
	{
		List<Long> policies = new ArrayList<Long>();
		try
		{
			Criteria authCriteria= new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "CONFIG_ID"), configId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("SSPAuthConfigVsPolicies", authCriteria);
			if(!dataObject.isEmpty())
			{
				Iterator iterator = dataObject.getRows("SSPAuthConfigVsPolicies");
				while(iterator.hasNext())
				{
					Row row = (Row) iterator.next();
					policies.add((Long)row.get("POLICY_ID"));
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "MFAConfigurationHandler :: getAllAssignedPoliciesForConfig : Exception - ", e);
		}
		return policies;
	}

	/**
	 * Gives each policy without a mapping for one of the listed authenticators the configuration
	 * that getConfigId finds for it. For an unmapped policy that is another policy's
	 * configuration, so the technician and local-user policies get none this way. Each new mapping
	 * also ensures an enrollment row exists and enables it.
	 */
	public static void assignUnMappedPolicies() throws DataAccessException
	{
		Long[] authIds = {DUO_VERIFICATION_ID, RADIUS_VERIFICATION_ID, SAML_IDP_VERIFICATION_ID,YUBIKEY_AUTH_VERIFICATION_ID,CUSTOM_TOTP_AUTH_VERIFICATION_ID,AZURE_NPS_MFA_VERIFICATION_ID,FIDO_AUTH_VERIFICATION_ID, AUTHENTICATOR_VERIFICATION_ID, MS_AUTH_VERIFICATION_ID, ZOHO_ONE_AUTH_VERIFICATION_ID, RSA_VERIFICATION_ID};
		List<Long> policyIds = PolicyHandler.getAllPolicyIds();
		if(!policyIds.isEmpty())
		{
			Long localUserPolicyId = PolicyHandler.getLocalUserPolicyID();
			for (Long authId : authIds) 
			{
				List<Long> configuredPolicies =getAllAssignedPolicies(authId);
				Long technicianPolicyId = PolicyHandler.getTechnicianPolicyID();
				for(Long policyId:policyIds) 
				{
				
					// A policy is handled only if it has no mapping for authId yet and, for
					// TOTP-based ids, is neither the technician nor the local-user policy.
					if((!(Arrays.asList(TOTP_BASED_MFA_METHODS).contains(authId) && (policyId.equals(technicianPolicyId) || policyId.equals(localUserPolicyId) ))) && !configuredPolicies.contains(policyId) )
					{
						Long configId = getConfigId(authId, policyId);
						Long technicianConfigId = getConfigId(authId, technicianPolicyId);
						Long localUserConfigId = getConfigId(authId, localUserPolicyId);

						// For a TOTP-based id, a configuration found that is also used by both the
						// technician and local-user policies is replaced by another CONFIG_ID.
						// That lookup filters POLICY_ID against those two policies, and a null
						// result leaves the policy unmapped.
						if(Arrays.asList(TOTP_BASED_MFA_METHODS).contains(authId) && !(policyId.equals(technicianPolicyId)) && technicianConfigId!= null && configId!=null && configId.equals(technicianConfigId) && !(policyId.equals(localUserPolicyId)) && localUserConfigId!=null && configId.equals(localUserConfigId))
						{
							Long resultConfigId = (Long) DBUtil.getColumnValue("SSPAuthConfigVsPolicies", "CONFIG_ID", (new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "AUTH_ID"), authId, 0)).and(new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "POLICY_ID"), technicianPolicyId, 1)).and((new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "POLICY_ID"), localUserPolicyId, 1))));
							configId = resultConfigId!=null?resultConfigId:null;
						}
						if(configId != null)
						{
							setAuthConfigVsPolicyMapping(authId, policyId, configId);
							addIdentityDetail(policyId, authId);
							// Only IS_ENABLED is set; null keeps the stored mandatory flag.
							setAuthDetails(policyId, authId, true , null);
						}
					}
				}
			
			}
		}
	}

	/**
	 * Returns the configuration the policy resolves to through getConfigId, with upper-cased
	 * column names. It adds IS_NOT_CONFIGURED_FOR_POLICY, which is true when no mapping row links
	 * this policy to that configuration, as when it came from another policy. It also adds the
	 * policies using it. Failures return what was gathered.
	 */
	public static JSONObject getServerProps(Long authId, Long policyId, String tableName)
	{
		JSONObject result = new JSONObject();
		try
		{
			Long configId = getConfigId(authId, policyId);
			result = getConfiguration(configId, tableName);
			Criteria criteria = new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "CONFIG_ID"), configId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "AUTH_ID"), authId, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "POLICY_ID"), policyId, QueryConstants.EQUAL));
			result.put("IS_NOT_CONFIGURED_FOR_POLICY", !DBUtil.isRowExist("SSPAuthConfigVsPolicies", criteria));
			if (result.length() > 0)
				result.put("CONFIGURED_POLICIES", getPoliciesForConfig(configId, authId));
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "MFAConfigurationHandler :: getServerProps : Exception - ", e);
		}
		return result;
	}

	/**
	 * Reads one configuration row by CONFIG_ID into an object with upper-cased column names. A
	 * null id, no row or a failure gives an empty object.
	 */
	public static JSONObject getConfiguration(Long configId, String tableName)
	{
		JSONObject result = new JSONObject();
		try
		{
			if (configId == null)
				return new JSONObject();
			Criteria criteria = new Criteria(Column.getColumn(tableName, "CONFIG_ID"), configId, QueryConstants.EQUAL);
			DataObject dataObject = DBUtil.getDataObject(tableName, criteria);
			if (!dataObject.isEmpty())
			{
				Row row = dataObject.getFirstRow(tableName);
				List columnNames = row.getColumns();
				for(Object colName : columnNames)
				{
					result.put(colName.toString().toUpperCase(), row.get(colName.toString()));
				}
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "MFAConfigurationHandler :: getConfiguration : Exception - ", e);
		}
		return result;
	}

	/**
	 * Saves the configuration values and maps the policy to the resulting CONFIG_ID. Returns false
	 * only when setConfigDetails throws; setAuthConfigVsPolicyMapping logs its own failures, which
	 * still yield true.
	 */
	public static boolean setServerDetails(Long authId, Long policyId, Long configId, String tableName, JSONObject requestObject)
	{
		try
		{
			setAuthConfigVsPolicyMapping(authId, policyId, setConfigDetails(configId, tableName, requestObject));
			return true;
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "MFAConfigurationHandler :: setServerDetails : Exception - ", e);
			return false;
		}
	}

	/**
	 * Always inserts a new configuration row.
	 */
	public static Long setConfigDetails(String tableName, JSONObject configProps) throws Exception
	{
		return setConfigDetails(null, tableName, configProps);
	}

	/**
	 * Inserts a row when configId is null or unknown, and otherwise updates that row. It copies
	 * each column except CONFIG_ID whose upper-cased name is a key of configProps. Columns without
	 * a key keep their value on update and stay unset on insert. Returns the row's CONFIG_ID after
	 * the write; exceptions pass to the caller.
	 */
	public static Long setConfigDetails(Long configId, String tableName, JSONObject configProps) throws Exception
	{
		DataObject dataObject = CommonUtil.getPersistence().get(tableName, new Criteria(Column.getColumn(tableName, "CONFIG_ID"), configId, QueryConstants.EQUAL));
		boolean isAdd = ( configId == null || dataObject.isEmpty() );
		Row configRow;
		if(isAdd)
			configRow = new Row(tableName);
		else
			configRow = dataObject.getFirstRow(tableName);
		List columnList = configRow.getColumns();
		for(int i=0; i<columnList.size(); i++)
		{
			String key = columnList.get(i).toString();
			if(key.equalsIgnoreCase("CONFIG_ID"))
			{
				continue;
			}
			if(configProps.has(key.toUpperCase()))
			{
				configRow.set(key, configProps.get(key.toUpperCase()));
			}
		}
		if(isAdd)
		{
			dataObject.addRow(configRow);
			CommonUtil.getPersistence().add(dataObject);
		}
		else
		{
			// On update the known id is written back into the row before it is saved.
			configRow.set("CONFIG_ID", configId);
			dataObject.updateRow(configRow);
			CommonUtil.getPersistence().update(dataObject);
		}
		return (Long) configRow.get("CONFIG_ID");
	}

	/**
	 * Deletes the policy's existing mapping for authId and inserts one pointing at configId, so
	 * this method leaves at most one mapping per policy and authenticator. Failures are logged
	 * only; an insert failure leaves the policy with no mapping.
	 */
	public static void setAuthConfigVsPolicyMapping(Long authId, Long policyId, Long configId)
	{
		try
		{
			Criteria criteria  = new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "POLICY_ID"), policyId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "AUTH_ID"), authId, QueryConstants.EQUAL));
			CommonUtil.getPersistence().delete(criteria);

			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			Row authVsPolicyRow = new Row("SSPAuthConfigVsPolicies");
			authVsPolicyRow.set("POLICY_ID",policyId);
			authVsPolicyRow.set("AUTH_ID", authId);
			authVsPolicyRow.set("CONFIG_ID", configId);
			dataObject.addRow(authVsPolicyRow);
			CommonUtil.getPersistence().add(dataObject);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "MFAConfigurationHandler :: setAuthConfigVsPolicyMapping : Exception - ", e);
		}
	}

	/**
	 * Lists the enabled authenticators of one MFA module id, among those enabled in enrollment,
	 * and which of them count as mandatory. Rows are read through RelationalAPI as a DataSet,
	 * mandatory first and then by priority. Unlike getConfiguredAuthDetails, both keys are always
	 * present. On failure the lists hold whatever was read before it.
	 */
	public static Hashtable<String, List<Long>> getAuthDetails(Long policyId, int moduleId)
	{
		Hashtable<String, List<Long>> result = new Hashtable<>();
		List<Long> enabledAuths = new ArrayList<>();
		List<Long> mandatoryAuths = new ArrayList<>();

		Hashtable<String, List<Long>> configuredAuths = getConfiguredAuthDetails(policyId);

		try
		{
			List<Long> enabledAuthsEnrollment = configuredAuths.get("ENABLED_AUTHS");
			List<Long> mandatoryAuthsEnrollment = configuredAuths.get("MANDATORY_AUTHS");
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SSPMFASettings"));
			Criteria cri = new Criteria(Column.getColumn("SSPMFASettings", "POLICY_ID"), policyId, QueryConstants.EQUAL);
			cri = cri.and(new Criteria(Column.getColumn("SSPMFASettings", "AUTHENTICATOR_ID"), enabledAuthsEnrollment.toArray(), QueryConstants.IN));
			cri = cri.and(new Criteria(Column.getColumn("SSPMFASettings", "MODULE_ID"), moduleId, QueryConstants.EQUAL));
			selectQuery.setCriteria(cri);
			List<SortColumn> sortColumn = new ArrayList<>();
			sortColumn.add(new SortColumn("SSPMFASettings", "IS_MANDATORY", false));
			sortColumn.add(new SortColumn("SSPMFASettings", "PRIORITY", true));
			selectQuery.addSortColumns(sortColumn);
			selectQuery.addSelectColumn(Column.getColumn("SSPMFASettings", "AUTHENTICATOR_ID"));
			selectQuery.addSelectColumn(Column.getColumn("SSPMFASettings", "IS_ENABLED"));
			selectQuery.addSelectColumn(Column.getColumn("SSPMFASettings", "IS_MANDATORY"));
			selectQuery.addSelectColumn(Column.getColumn("SSPMFASettings", "POLICY_ID"));
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			try(Connection connection = relationalAPI.getConnection())
			{
				DataSet dataSet = relationalAPI.executeQuery(selectQuery, connection);
				while (dataSet.next())
				{
					if (dataSet.getAsBoolean("IS_ENABLED"))
					{
						Long verificationId = (Long) dataSet.getAsLong("AUTHENTICATOR_ID");
						enabledAuths.add(verificationId);
						// Some authenticators need no enrollment; the rest count as mandatory only if enrollment makes them mandatory
						if((verificationId.equals(SAML_IDP_VERIFICATION_ID) || verificationId.equals(AD_SQA_VERIFICATION_ID)
								|| verificationId.equals(RADIUS_VERIFICATION_ID) || verificationId.equals(AZURE_NPS_MFA_VERIFICATION_ID)
								|| verificationId.equals(RSA_VERIFICATION_ID) || verificationId.equals(SMART_CARD_VERIFICATION_ID)
								|| mandatoryAuthsEnrollment.contains(verificationId)) && dataSet.getAsBoolean("IS_ENABLED") && dataSet.getAsBoolean("IS_MANDATORY"))
						{
							// Example: an enabled, mandatory RSA row counts as mandatory here,
							// although getConfiguredAuthDetails never lists RSA as mandatory. An
							// enabled, mandatory SQA row needs SQA to be mandatory in enrollment.
							mandatoryAuths.add(verificationId);
						}
					}
				}
				// The DataSet is closed here, and try-with-resources then closes the connection.
				dataSet.close();
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "MFAConfigurationHandler :: getAuthDetails : Exception - ", e);
		}
		result.put("ENABLED_AUTHS", enabledAuths);
		result.put("MANDATORY_AUTHS", mandatoryAuths);

		return result;
	}

	/**
	 * Decodes the user's bitmask in columnName of SSPUserPropertyMap into authenticator ids 1 to
	 * 20. An id is listed when every bit of its EnrollmentHandler.authIdVsEnrollment mask is set,
	 * so a mask of 0 always matches. Example: for an id whose mask is 8, a stored value of 12
	 * lists it and 4 does not. No row, 0 or a null value give an empty list.
	 */
	public static ArrayList<Long> getUserDisabledAuths(Long loginId, String columnName)
	{
		ArrayList<Long> userDisabledList = new ArrayList<>();
		try
		{
			Long disabledAuths = 0L;

			Criteria criteria = new Criteria(Column.getColumn("SSPUserPropertyMap", "USER_LOGIN_ID"), loginId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("SSPUserPropertyMap", criteria);
			if (!dataObject.isEmpty())
			{
				Row row = dataObject.getFirstRow("SSPUserPropertyMap");
				disabledAuths = (Long) row.get(columnName);
			}
			if(disabledAuths != 0)
			{
				for(long authId = 1; authId <= 20; authId++)
				{
					Long enrollMode = EnrollmentHandler.authIdVsEnrollment[(int)authId];
					if((enrollMode & disabledAuths) == enrollMode)
					{
						userDisabledList.add(authId);
					}
				}
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "MFAConfigurationHandler :: getUserDisabledAuths : Exception - ", e);
		}

		return userDisabledList;
	}

	/**
	 * Rebuilds the legacy ID_VERIFICATIONS bitmask for the policy. It combines the enabled rows of
	 * every MFA module with the mandatory enrollment rows, then sets four notification enable
	 * flags from whether mail and SMS appear. The endpoint modules count only with HTTPS and the
	 * license test below. Ids can repeat across modules, and OR-ing makes repeats harmless.
	 */
	public static void setDataForDeprecatedMFATable(Long policyId) throws Exception
	{
		Long bitVal = 0L;
		boolean isVCPresent = false, isMailEnabled = false, isMobileEnabled = false;
		// Legacy flag bit per authenticator id; SMS shares the mail verification-code bit
		Long[] flagBitVals = {0L,1L,2L,4L,8L,16L,32L,64L,128L,256L,512L,1024L,2048L,0L,4096L,8192L,16384L, 32768L, 65536L, 131072L, 262144L };
		Hashtable<String, List<Long>> configuredAuths = getConfiguredAuthDetails(policyId);
		List<Long> enabledAuths = configuredAuths.get("ENABLED_AUTHS");

		List totalEnabledAuthIdList = new ArrayList();
		List rpMfaEnabledAuthIdList = getEnabledAuthIdList(policyId, "RESET_PASSWORD", "PRODUCT", enabledAuths, false);
		if(rpMfaEnabledAuthIdList != null)
			totalEnabledAuthIdList.addAll(rpMfaEnabledAuthIdList);

		List uaMfaEnabledAuthIdList = getEnabledAuthIdList(policyId, "UNLOCK_ACCOUNT", "PRODUCT", enabledAuths, false);
		if(uaMfaEnabledAuthIdList != null)
			totalEnabledAuthIdList.addAll(uaMfaEnabledAuthIdList);

		List tfaEnabledAuthIdList = getEnabledAuthIdList(policyId, "LOGIN", "PRODUCT", enabledAuths, false);
		if(tfaEnabledAuthIdList !=null)
			totalEnabledAuthIdList.addAll(tfaEnabledAuthIdList);

		List ssoMfaEnabledAuthIdList = getEnabledAuthIdList(policyId, "LOGIN", "SSO_APPLICATIONS", enabledAuths, false);
		if(ssoMfaEnabledAuthIdList != null)
			totalEnabledAuthIdList.addAll(ssoMfaEnabledAuthIdList);

		// For enrollment only mandatory rows are counted, through the SSPEnrollmentSettings switch
		// of getEnabledAuthIdList.
		List enrollEnabledAuthIdList = getEnabledAuthIdList(policyId, "SSPEnrollmentSettings", "PRODUCT", enabledAuths, true);
		if(enrollEnabledAuthIdList != null)
			totalEnabledAuthIdList.addAll(enrollEnabledAuthIdList);

		LicenseManager licenseMgr = LicenseManager.getInstance();
		// The module counts as licensed when the user type is T or when no license message is
		// needed.
		Boolean isModuleLicensed = "T".equals(licenseMgr.getUserType()) || !LicenseUtil.isLicenseMessageNeeded();
		Boolean isSSLEnabledinAccessUrl=AccessURLHandler.isHttpsEnabled();

		if(isSSLEnabledinAccessUrl && isModuleLicensed)
		{
			List winTfaEnabledAuthIdList = getEnabledAuthIdList(policyId, "LOGON", "MACHINE", enabledAuths, false);
			if(winTfaEnabledAuthIdList != null)
				totalEnabledAuthIdList.addAll(winTfaEnabledAuthIdList);

			List offlineMfaEnabledAuthIdList = getEnabledAuthIdList(policyId, "OFFLINE_LOGIN", "MACHINE", enabledAuths, false);
			if(offlineMfaEnabledAuthIdList != null)
				totalEnabledAuthIdList.addAll(offlineMfaEnabledAuthIdList);

			List owaMfaEnabledAuthIdList = getEnabledAuthIdList(policyId, "LOGIN", "OWA", enabledAuths, false);
			if(owaMfaEnabledAuthIdList != null)
				totalEnabledAuthIdList.addAll(owaMfaEnabledAuthIdList);

			List vpnMfaEnabledAuthIdList = getEnabledAuthIdList(policyId, "LOGIN", "VPN", enabledAuths, false);
			if(vpnMfaEnabledAuthIdList != null)
				totalEnabledAuthIdList.addAll(vpnMfaEnabledAuthIdList);
		}

		for(int i=0; i<totalEnabledAuthIdList.size(); i++)
		{
			Long identityId = (Long) totalEnabledAuthIdList.get(i);
			// Mail and SMS both set flagBitVals[2], which is 2; every other id sets the bit at its
			// own index. Example: ids 1, 3 and 13 give 1 | 4 | 2 = 7. An id above 20 has no slot
			// in the table and throws.
			if( identityId.equals(MAIL_VERIFICATION_ID) || identityId.equals(SMS_VERIFICATION_ID))
			{
				if(identityId.equals(MAIL_VERIFICATION_ID))
					isMailEnabled = true;
				else
					isMobileEnabled = true;
				if(!isVCPresent)
				{
					bitVal |= flagBitVals[Integer.parseInt(MAIL_VERIFICATION_ID.toString())];
				}
			}
			else
				bitVal |= flagBitVals[Integer.parseInt(identityId.toString())];
		}

		APCModuleHandler.setModule(APCModuleHandler.getModuleId("ID_VERIFICATIONS"), policyId, bitVal);
		Hashtable det = new Hashtable();
		Hashtable kv = new Hashtable();
		// Notification keys 4 and 34 share one flag object driven by mail; keys 5 and 35 share
		// another driven by SMS.
		kv.put("ENABLED", isMailEnabled ? "1" : "0");
		det.put(4L, kv);
		det.put(34L, kv);
		kv = new Hashtable();
		kv.put("ENABLED", isMobileEnabled ? "1" : "0");
		det.put(5L, kv);
		det.put(35L, kv);
		det.put("NOTIFICATION_IDS", new String[]{ Long.toString(4L), Long.toString(5L), Long.toString(34L), Long.toString(35L)});
		APCUtil.setPolNotVals(policyId, det);

	}

	/**
	 * Returns the resource keys of the modules where authId is enabled for the policy, in the
	 * order of the three parallel arrays, or null when there are none. updateParams builds its
	 * cannot-disable message from these keys. Each module is read through getAuthDetails, which
	 * recomputes the enrollment lists every time.
	 */
	public static JSONArray isAuthEnabled(Long policyId, Long authId)
	{
		String[] moduleNames = new String[] { "RESET_PASSWORD", "UNLOCK_ACCOUNT", "LOGIN", "LOGIN", "LOGON", "LOGIN", "LOGIN", "OFFLINE_LOGIN"};
		String[] endpointNames = new String[] { "PRODUCT", "PRODUCT", "PRODUCT", "SSO_APPLICATIONS", "MACHINE", "VPN", "OWA", "MACHINE"};
		String[] authModes = new String[] {
											"adssp.selfservice.enrollment.configured_modes.reset_password",
											"adssp.selfservice.enrollment.configured_modes.unlock_account",
											"adssp.selfservice.enrollment.configured_modes.adssp_login",
											"adssp.selfservice.enrollment.configured_modes.sso_apps_login",
											"adssp.selfservice.enrollment.configured_modes.windows_login",
											"adssp.configuration.mfa.endpoint.vpn_mfa.module_name",
											"adssp.configuration.mfa.endpoint.owa_mfa.module_name",
											"adssp.configuration.mfa.endpoint.offline_mfa.module_name"
		};
		JSONArray enabledModes = new JSONArray();
		for(int i=0; i< moduleNames.length; i++)
		{
			Hashtable<String, List<Long>> configuredAuths = getAuthDetails(policyId, MFAUtil.getMFAAccessModuleId(moduleNames[i], endpointNames[i]));
			List<Long> enabledAuths = configuredAuths.get("ENABLED_AUTHS");
			if(enabledAuths.contains(authId))
			{
				enabledModes.put(authModes[i]);
			}
		}
		return enabledModes.length()>0 ? enabledModes : null;
	}

    /**
     * True as soon as one of the eight module and endpoint pairs has an enabled SSPMFASettings row
     * for authId in any of the given policies. Database errors propagate to the caller.
     */
    public static boolean isAuthenticatorInUse(List<Long> associatedPolicies, Long authId) throws Exception {
        String moduleNames[] = {"RESET_PASSWORD", "UNLOCK_ACCOUNT", "LOGIN", "LOGIN", "LOGON", "LOGIN", "LOGIN", "OFFLINE_LOGIN"};
        String endpointNames[] = {"PRODUCT", "PRODUCT", "PRODUCT", "SSO_APPLICATIONS", "MACHINE", "VPN", "OWA", "MACHINE"};
        for (int i = 0; i < moduleNames.length; i++) {
            Criteria criteria = new Criteria(Column.getColumn("SSPMFASettings", "AUTHENTICATOR_ID"), authId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("SSPMFASettings", "POLICY_ID"), associatedPolicies.toArray(), 8));

            criteria = criteria.and(new Criteria(Column.getColumn("SSPMFASettings", "IS_ENABLED"), true, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("SSPMFASettings", "MODULE_ID"), (MFAUtil.getMFAAccessModuleId(moduleNames[i], endpointNames[i])), 0));
            DataObject dataObject = CommonUtil.getPersistence().get("SSPMFASettings", criteria);
            if (!dataObject.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears IS_ENABLED on the enrollment rows of authId in the given policies with one update
     * query, leaving IS_MANDATORY as it is. Any failure becomes
     * ERROR_WHILE_DISABLING_CONFIGURATION.
     */
    public static void disableConfiguration(Long authId, List<Long> associatedPolicies) throws Exception {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("SSPEnrollmentSettings");
            Criteria criteria = new Criteria(Column.getColumn("SSPEnrollmentSettings", "AUTHENTICATOR_ID"), authId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("SSPEnrollmentSettings", "POLICY_ID"), associatedPolicies.toArray(), 8));
            updateQuery.setCriteria(criteria);
            updateQuery.setUpdateColumn("IS_ENABLED", false);
            CommonUtil.getPersistence().update(updateQuery);
        } catch (Exception e) {
            throw new Exception("ERROR_WHILE_DISABLING_CONFIGURATION");
        }
    }

    /**
     * Creates a disabled, non-mandatory enrollment row with the authenticator's default PRIORITY
     * when the policy has none for this id, and leaves an existing row alone. The priority is read
     * first, so an id missing from SSPAuthenticators fails and is logged before anything is
     * written.
     */
    public static void addIdentityDetail(Long policyId, Long verificationId) {
        try {
            Criteria cri = new Criteria(Column.getColumn("SSPEnrollmentSettings", "POLICY_ID"), policyId, 0);
            cri = cri.and(new Criteria(Column.getColumn("SSPEnrollmentSettings", "AUTHENTICATOR_ID"), verificationId, 0));
            DataObject authDO = CommonUtil.getPersistence().get("SSPAuthenticators", new Criteria(Column.getColumn("SSPAuthenticators", "AUTHENTICATOR_ID"), verificationId, 0));
            Long priority = (Long) authDO.getFirstRow("SSPAuthenticators").get("PRIORITY");

            if (!DBUtil.isRowExist("SSPEnrollmentSettings", cri)) {
                Row row = new Row("SSPEnrollmentSettings");
                row.set("POLICY_ID", policyId);
                row.set("AUTHENTICATOR_ID", verificationId);
                row.set("IS_ENABLED", false);
                row.set("PRIORITY", priority);
                row.set("IS_MANDATORY", false);
                DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
                dataObject.addRow(row);
                CommonUtil.getPersistence().update(dataObject);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "MFAConfigurationHandler :: addIdentityDetail : Exception - ", ex);
        }
    }

    /**
     * True when any policy has an enabled row for the authenticator; no POLICY_ID filter is
     * applied. For SSPMFASettings the row must also belong to the named module and endpoint,
     * matched through the two joins. For other tables, moduleName and endpointName are ignored.
     */
    public static boolean isAuthenticatorEnabled(Long authenticatorID, String moduleName, String endpointName, String tableName) {
        Criteria criteria = new Criteria(Column.getColumn(tableName, "AUTHENTICATOR_ID"), authenticatorID, 0);
        criteria = criteria.and(new Criteria(Column.getColumn(tableName, "IS_ENABLED"), true, 0));
        if (tableName.equalsIgnoreCase("SSPMFASettings")) {
            try {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SSPMFASettings"));
                Join join1 = new Join(Table.getTable("SSPMFASettings"), Table.getTable("SSPMFAEndpointModule"), new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, 2);
                Join join2 = new Join(Table.getTable("SSPMFAEndpointModule"), Table.getTable("SSPMFAEndpoint"), new String[]{"ENDPOINT_ID"}, new String[]{"ENDPOINT_ID"}, 2);
                criteria = criteria.and(new Criteria(Column.getColumn("SSPMFAEndpoint", "ENDPOINT_NAME"), endpointName, 0));
                criteria = criteria.and(new Criteria(Column.getColumn("SSPMFAEndpointModule", "MODULE_NAME"), moduleName, 0));
                selectQuery.addJoin(join1);
                selectQuery.addJoin(join2);
                selectQuery.setCriteria(criteria);
                selectQuery.addSelectColumn(Column.getColumn("SSPMFASettings", "*"));
                DataObject dataObject = DBUtil.getPersistence().get(selectQuery);
                return !dataObject.isEmpty();
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception occurs in isAuthenticatorEnabled method: " + e.getMessage());
            }
        }
        return DBUtil.isRowExist(tableName, criteria);
    }

    /**
     * Each of these wrappers checks one module and endpoint pair across all policies.
     */
    public static boolean isEndpointMFAEnabledForAuthenticator(Long authenticatorID) {
        return isAuthenticatorEnabled(authenticatorID, "LOGON", "MACHINE", "SSPMFASettings"); // No I18N
    }

    public static boolean isOWAMFAEnabledForAuthenticator(Long authenticatorID) {
        return isAuthenticatorEnabled(authenticatorID, "LOGIN", "OWA", "SSPMFASettings"); // No I18N
    }

    public static boolean isVPNMFAEnabledForAuthenticator(Long authenticatorID) {
        return isAuthenticatorEnabled(authenticatorID, "LOGIN", "VPN", "SSPMFASettings"); // No I18N
    }

    public static boolean isSSPLogonMFAEnabledForAuthenticator(Long authenticatorID) {
        return isAuthenticatorEnabled(authenticatorID, "LOGIN", "PRODUCT", "SSPMFASettings"); // No I18N
    }

    public static boolean isSSPSSOMFAEnabledForAuthenticator(Long authenticatorID) {
        return isAuthenticatorEnabled(authenticatorID, "LOGIN", "SSO_APPLICATIONS", "SSPMFASettings"); // No I18N
    }

    public static boolean isRPMFAEnabledForAuthenticator(Long authenticatorID) {
        return isAuthenticatorEnabled(authenticatorID, "RESET_PASSWORD", "PRODUCT", "SSPMFASettings"); // No I18N
    }

    public static boolean isUAMFAEnabledForAuthenticator(Long authenticatorID) {
        return isAuthenticatorEnabled(authenticatorID, "UNLOCK_ACCOUNT", "PRODUCT", "SSPMFASettings"); // No I18N
    }

    /**
     * Stops at the first module that reports the authenticator; offline machine login is not among
     * the modules checked.
     */
    public static boolean isAuthenticatorAssociatedToAnyModule(Long authId){
        return isEndpointMFAEnabledForAuthenticator(authId) ||
            isSSPLogonMFAEnabledForAuthenticator(authId) ||
            isSSPSSOMFAEnabledForAuthenticator(authId) ||
            isRPMFAEnabledForAuthenticator(authId) ||
                isUAMFAEnabledForAuthenticator(authId)||
                isOWAMFAEnabledForAuthenticator(authId)||
                isVPNMFAEnabledForAuthenticator(authId);
    }

    /**
     * Only an MFA_MODULE of radius, in any case, returns properties; any other value, or none,
     * returns null.
     */
    public static JSONObject getMFAProps(Long policyId, JSONObject requestObject) {
        String mfaModule = requestObject.optString("MFA_MODULE", null);
        return "radius".equalsIgnoreCase(mfaModule) ? RadiusMFAHandler.getRadiusMfaModeProps(policyId, requestObject) : null;
    }

    /**
     * True when any policy has machine-logon, SSO app or OWA MFA on, or when RadiusMFAHandler
     * reports VPN MFA for any policy. Offline MFA is not checked.
     */
    public static boolean isEndpointMFAEnabled() {
        return isMFAEnabledForAnyPolicy("LOGON", "MACHINE", null) ||
                isMFAEnabledForAnyPolicy("LOGIN", "SSO_APPLICATIONS", null) ||
                isMFAEnabledForAnyPolicy("LOGIN", "OWA", null) ||
                RadiusMFAHandler.isRadiusMFAEnabledForAnyPolicy(null);
    }

    /**
     * Sets client-certificate authentication to want when any policy enables the smart-card
     * authenticator in one of six modules, and to false otherwise. Machine logon is not among
     * those modules. Enabling requires isSSLEnabled; without it the sca SSL key is thrown. A
     * restart need reported by SmartCardConfigHandler becomes wSTATUS.
     */
    private static void handleSmartCardClientAuth(Long policyId, Boolean isSSLEnabled, JSONObject responseObject) throws Exception {
        boolean clientAuthFlag = false;
        String clientAuthvalue = "false";
        if (isRPMFAEnabledForAuthenticator(SMART_CARD_VERIFICATION_ID) || isUAMFAEnabledForAuthenticator(SMART_CARD_VERIFICATION_ID)
                || isSSPLogonMFAEnabledForAuthenticator(SMART_CARD_VERIFICATION_ID) || isSSPSSOMFAEnabledForAuthenticator(SMART_CARD_VERIFICATION_ID)
                || isOWAMFAEnabledForAuthenticator(SMART_CARD_VERIFICATION_ID) || isVPNMFAEnabledForAuthenticator(SMART_CARD_VERIFICATION_ID)) {
            if (!isSSLEnabled) {
                throw new Exception("adssp.sca.tfa.ssl.error.alert");
            }
            clientAuthFlag = true;
            clientAuthvalue = "want";
        }
        SmartCardConfigHandler.updateClientAuth(policyId, clientAuthFlag, clientAuthvalue);
        if (SmartCardConfigHandler.getIsRestartRequired()) {
            responseObject.put("wSTATUS", true);
        }
    }

    /**
     * Returns the IS_ENABLED value of the entry whose key parses to authId, or false when there is
     * none. A key that does not parse ends the scan; the error is logged and what was found so far
     * is returned.
     */
    public static Boolean isAuthenticatorEnabled(JSONObject mfaAuthDetails, Long authId) throws Exception{
        Boolean isEnabled = false;
        try {
            Iterator iterator=mfaAuthDetails.keys();
            while(iterator.hasNext())
            {
                String identityId=(String) iterator.next();
                JSONObject jsonObject = mfaAuthDetails.getJSONObject(identityId);
                if(authId.equals(Long.parseLong(identityId))){
                    isEnabled=jsonObject.optBoolean("IS_ENABLED");
                }
            }
        } catch(Exception e){
            logger.log(Level.SEVERE,":: Exception in isAuthenticatorEnabled :: "+e.getMessage(), e);
        }
        return isEnabled;
    }

    /**
     * Counts mappings of DUO_VERIFICATION_ID whose joined configuration has WEB_SDK_VERSION 4.
     * Returns true when at least one exists, false on failure.
     */
    public static boolean isDuoV4ConfiguredInAnyPolicies(){
        try {
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SSPDuoConfiguration")); // No I18N
            String[] configID = {"CONFIG_ID"};
            Join join = new Join("SSPDuoConfiguration", "SSPAuthConfigVsPolicies", configID, configID, 2); // No I18N
            sq.addJoin(join);
            Criteria duoV4Criteria = new Criteria(Column.getColumn("SSPDuoConfiguration", "WEB_SDK_VERSION"), new Integer(4), 0); // No I18N
            Criteria duoAuthIDCriteria = new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "AUTH_ID"), DUO_VERIFICATION_ID, 0); // No I18N
            Criteria criteria = duoV4Criteria.and(duoAuthIDCriteria);
            sq.setCriteria(criteria);
            Integer noOfDuoV4ConfiguredPolicies = DBUtil.getCount(sq);
            return noOfDuoV4ConfiguredPolicies != null && noOfDuoV4ConfiguredPolicies>0 ;
        }catch (Exception e){
            logger.log(Level.INFO,"Exception while getting the rows for Duo V4 enabled policies: "+e.getMessage());
            return false;
        }
    }

    /**
     * True when the user has fewer usable authenticators than noOfFactor. Usable means enrolled,
     * enabled for the module and not disabled. Example: enrolled 1, 3 and 13, module enables 1 and
     * 3, 3 disabled leaves one usable, so noOfFactor 2 gives true. A failure returns false, the
     * same as satisfied.
     */
    public static boolean isNoOfAuthFactorNotSatisfied(EnrollmentToken enrollmentToken, int noOfFactor,int moduleId,JSONArray disabledAuthsArray) throws Exception{
        try {
            List<Long> disabledAuthList = CommonUtil.jsonArrayToArrayListLong(disabledAuthsArray);
            List<Long> moduleEnabledAuthsList = getAuthDetails(enrollmentToken.getPolicyId(),moduleId).get("ENABLED_AUTHS");
            List<Long> userEnrolledAuths = new ArrayList<>(enrollmentToken.getEnrolledAuths());
            // The enrolled list is copied first, so retainAll and removeAll change only this copy.
            userEnrolledAuths.retainAll(moduleEnabledAuthsList);
            userEnrolledAuths.removeAll(disabledAuthList);
            return (userEnrolledAuths.size() < noOfFactor);
        } catch(Exception e){
            logger.log(Level.SEVERE,"Exception in isNoOfAuthFactorNotSatisfied method ",e);
            return false;
        }
    }

    /**
     * Sets IS_DISABLED on each entry, by its AUTH_ID, according to whether disabledAuthList
     * contains it. contains compares boxed values, so the list must hold Long values to match.
     */
    public static void setDisabledAuthStatus(JSONArray authParams,JSONArray disabledAuthList){
        for(int i=0;i<authParams.length();i++){
            JSONObject authDetail = authParams.getJSONObject(i);
            Long authId = ((JSONObject) authParams.get(i)).getLong("AUTH_ID");
            if(disabledAuthList.toList().contains(authId)){
                authDetail.put("IS_DISABLED",true);
            } else {
                authDetail.put("IS_DISABLED",false);
            }
        }
    }

    /**
     * Merges the enabled authenticators of reset password and unlock account into one list:
     * mandatory entries first, in RP then UA order, then the non-mandatory ones. A non-mandatory
     * id made mandatory by UA is dropped from the tail. Example: RP [1 mandatory, 3 optional] and
     * UA [3 mandatory, 13 optional] give 1, 3, 13, with 3 listed as mandatory.
     */
    public static JSONArray getRPUAIdentityDetails(Long policyId, JSONObject requestObject, boolean checkNonSup, boolean getOnlyEnabled){
        JSONArray mfaDetails = new JSONArray();
        JSONArray rpDetails = MFAConfigurationHandler.getIdentityDetails(policyId,requestObject,checkNonSup,"RESET_PASSWORD","PRODUCT",true);
        JSONArray uaDetails = MFAConfigurationHandler.getIdentityDetails(policyId,requestObject,checkNonSup,"UNLOCK_ACCOUNT","PRODUCT",true);
        Set<Long> authIdList = new HashSet<>();
        JSONArray nonMandatoryAuthDetails = new JSONArray();
        getRPUAAuthDetails(rpDetails,mfaDetails,nonMandatoryAuthDetails,authIdList);
        Set<Long> repeatingAuthId = getRPUAAuthDetails(uaDetails,mfaDetails,nonMandatoryAuthDetails,authIdList);
        for (int i=0;i<nonMandatoryAuthDetails.length();i++){
            JSONObject authDetail = nonMandatoryAuthDetails.getJSONObject(i);
            Long authId = authDetail.getLong("AUTHENTICATOR_ID");
            if(!repeatingAuthId.contains(authId)){
                mfaDetails.put(nonMandatoryAuthDetails.get(i));
            }
        }
        return mfaDetails;
    }

    /**
     * Sorts moduleDetails into mandatoryAuth and nonMandatoryAuth, recording each id in
     * authIdList, which is shared across calls. A non-mandatory id already in authIdList is
     * skipped. A mandatory one is added again and returned in the set of repeats.
     */
    public static Set<Long> getRPUAAuthDetails(JSONArray moduleDetails, JSONArray mandatoryAuth,JSONArray nonMandatoryAuth,Set authIdList){
        Set<Long> repeatingAuthId = new HashSet<>();
        for (int i=0;i<moduleDetails.length();i++){
            JSONObject authDetail = moduleDetails.getJSONObject(i);
            Long authId = authDetail.getLong("AUTHENTICATOR_ID");
            Boolean isMandatory = authDetail.getBoolean("IS_MANDATORY");
            if(authIdList.contains(authId)){
                if(!isMandatory){
                    continue;
                }
                repeatingAuthId.add(authId);
            }
            if(isMandatory){
                mandatoryAuth.put(authDetail);
                authIdList.add(authId);
            } else {
                nonMandatoryAuth.put(authDetail);
                authIdList.add(authId);
            }
        }
        return repeatingAuthId;
    }

    /**
     * Applies each SCENARIO and IS_ENABLED pair to the machine MFA usage mask and returns the new
     * mask. Names are matched ignoring case against MachineMFAUsageScenario, and unknown names are
     * skipped. Turning on a bit not already set needs the scenario's license feature, else
     * ADSSPException. At least one enabled, licensed scenario must remain, else
     * select_atleast_one_scenario is thrown.
     */
    public static int getComputedMFAUsageScenarioMask(JSONArray usageScenarios,int mfaBitValueMask) throws Exception{
        int enabledScenarioCount = 0;
        List<String> mfaUseCases = Stream.of(MFAConstants.MachineMFAUsageScenario.values()).map(MFAConstants.MachineMFAUsageScenario::name)
                .collect(Collectors.toList());
        for (int index = 0; index < usageScenarios.length(); index++) {
            JSONObject usageScenario = usageScenarios.getJSONObject(index);
            String scenario = usageScenario.getString("SCENARIO");
            boolean isEnabled = usageScenario.getBoolean("IS_ENABLED");
            LicenseComponentUtil.LICENSE_FEATURES feature;
            if (mfaUseCases.contains(scenario.toUpperCase())) {
                Integer mfaUsageScenarioBitVal = MFAConstants.MachineMFAUsageScenario.valueOf(scenario.toUpperCase()).getBitValue();
                feature = LogonAgentUtils.getWindowsFeatureType(mfaUsageScenarioBitVal);
                // A scenario already in the mask may stay enabled without a license, but it then
                // does not count toward the required one.
                if (isEnabled && ((mfaBitValueMask & mfaUsageScenarioBitVal) == 0) && !LicenseComponentUtil.isFeatureLicensed(feature)) {
                    logger.log(Level.INFO, "MFAConfig :: getComputedMFAUsageScenarioMask : feature is not allowed for the current license : " + feature.getFeatureName());
                    throw new ADSSPException("adssp.common.text.eval_profess2");
                } else if (isEnabled && LicenseComponentUtil.isFeatureLicensed(feature)) {
                    enabledScenarioCount++;
                }
                mfaBitValueMask = MFAUtil.updateMFABitValueMask(MFAConstants.MachineMFAUsageScenario.valueOf(scenario.toUpperCase()), isEnabled, mfaBitValueMask);
            }
        }
        if(enabledScenarioCount <= 0){
            throw new ADSSPException("adssp.configuration.mfa.computer.select_atleast_one_scenario");
        }
        return mfaBitValueMask;
    }
}
