package com.calvodex.adssp.server.configuration.mfa;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.util.CommonUtil;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class MFAConfigurationHandler {

    private static Logger logger = Logger.getLogger(MFAConfigurationHandler.class.getName());
    //common authentication constants
    public final static Long SQA_VERIFICATION_ID= 1L;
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
    public final static Long BACKUP_VC_AUTHENTICATOR_ID= 21L;

    /**
     * This has the same value as LOGON_TFA and as the LOGIN module bit.
     */
    public static final Long MFA_AUTH_MODE_BIT          = 0x0002L;
    public static final int VERIFICATION_CODE_LENGTH=8;
    /**
     * The arrays below are id lists that callers check membership against. Each id appears at most
     * once per list.
     */
    public static final Long[] UNSUPPORTED_ENROLLMENT_ACKNOWLEDGEMENT_METHODS = {FINGER_PRINT_VERIFICATION_ID, QR_CODE_VERIFICATION_ID, TOTP_VERIFICATION_ID, PN_VERIFICATION_ID};
    public final static Long[] UNSUPPORTED_MFA_ENROLL_METHODS=new Long[]{FINGER_PRINT_VERIFICATION_ID,QR_CODE_VERIFICATION_ID,TOTP_VERIFICATION_ID,PN_VERIFICATION_ID,AD_SQA_VERIFICATION_ID,SMART_CARD_VERIFICATION_ID};
    public final static Long[] UNSUPPORTED_NATIVE_MOBILE_METHODS=new Long[]{QR_CODE_VERIFICATION_ID,TOTP_VERIFICATION_ID,SMART_CARD_VERIFICATION_ID,FIDO_AUTH_VERIFICATION_ID};
    public final static Long[] UNSUPPORTED_MOBILE_METHODS=new Long[]{FINGER_PRINT_VERIFICATION_ID,QR_CODE_VERIFICATION_ID,TOTP_VERIFICATION_ID,PN_VERIFICATION_ID,SMART_CARD_VERIFICATION_ID};
    public final static Long[] UNSUPPORTED_NATIVE_ENROLL_METHODS=new Long[]{DUO_VERIFICATION_ID,RSA_VERIFICATION_ID,RADIUS_VERIFICATION_ID,FINGER_PRINT_VERIFICATION_ID,QR_CODE_VERIFICATION_ID,TOTP_VERIFICATION_ID,PN_VERIFICATION_ID,SAML_IDP_VERIFICATION_ID,AD_SQA_VERIFICATION_ID,SMS_VERIFICATION_ID,MS_AUTH_VERIFICATION_ID,YUBIKEY_AUTH_VERIFICATION_ID,ZOHO_ONE_AUTH_VERIFICATION_ID,SMART_CARD_VERIFICATION_ID,CUSTOM_TOTP_AUTH_VERIFICATION_ID,AZURE_NPS_MFA_VERIFICATION_ID,FIDO_AUTH_VERIFICATION_ID};
    public final static Long[] UNSUPPORTED_MOBILE_ENROLL_METHODS=new Long[]{AD_SQA_VERIFICATION_ID,SAML_IDP_VERIFICATION_ID,RSA_VERIFICATION_ID,RADIUS_VERIFICATION_ID,SMART_CARD_VERIFICATION_ID,AZURE_NPS_MFA_VERIFICATION_ID};
    public final static Long[] AUTO_ENROLL_MFA_METHODS=new Long[]{RSA_VERIFICATION_ID,RADIUS_VERIFICATION_ID,SAML_IDP_VERIFICATION_ID,AD_SQA_VERIFICATION_ID,SMART_CARD_VERIFICATION_ID,AZURE_NPS_MFA_VERIFICATION_ID};

    public final static Long[] SUPPORTED_TECHNICIAN_AUTH_METHODS=new Long[]{SQA_VERIFICATION_ID,MAIL_VERIFICATION_ID,SMS_VERIFICATION_ID,AUTHENTICATOR_VERIFICATION_ID,MS_AUTH_VERIFICATION_ID,DUO_VERIFICATION_ID,RSA_VERIFICATION_ID,YUBIKEY_AUTH_VERIFICATION_ID,ZOHO_ONE_AUTH_VERIFICATION_ID,CUSTOM_TOTP_AUTH_VERIFICATION_ID, FIDO_AUTH_VERIFICATION_ID};

    public final static Long[] SUPPORTED_LOCAL_USER_AUTH_METHODS=new Long[]{SQA_VERIFICATION_ID,MAIL_VERIFICATION_ID,SMS_VERIFICATION_ID,AUTHENTICATOR_VERIFICATION_ID,MS_AUTH_VERIFICATION_ID,DUO_VERIFICATION_ID,ZOHO_ONE_AUTH_VERIFICATION_ID,CUSTOM_TOTP_AUTH_VERIFICATION_ID,RSA_VERIFICATION_ID};
    public final static Long[] LOCAL_USER_DEFAULT_AUTH=new Long[]{SQA_VERIFICATION_ID,MAIL_VERIFICATION_ID,SMS_VERIFICATION_ID};
    /**
     * These are the authenticator-app methods that share TOTP code verification.
     */
    public final static Long[] TOTP_BASED_MFA_METHODS=new Long[]{AUTHENTICATOR_VERIFICATION_ID,MS_AUTH_VERIFICATION_ID,ZOHO_ONE_AUTH_VERIFICATION_ID,CUSTOM_TOTP_AUTH_VERIFICATION_ID};
    public final static Long[] WIN_TFA_UNSUPPORTED_MFA_METHODS=new Long[]{FIDO_AUTH_VERIFICATION_ID};

    /**
     * LOGON_TFA and WIN_LOGON_TFA are separate bits, 2 and 4, so both can be set in one mask.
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
     * Each module except NONE owns one distinct power-of-two bit, so several modules fit in one
     * int mask. New values must take an unused power of two, or the checks in
     * updateMFAModuleBitValue would clear or set a shared bit.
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

        public int getBitValue() {
            return bitValue;
        }
    }

    /**
     * Sets or clears one module bit only when its current state differs, so repeated calls leave
     * the mask unchanged. Because the bit is checked first, adding and subtracting act like OR and
     * AND-NOT. For example, with mask 6 (LOGIN|SSO), enabling SSO keeps 6, disabling LOGIN gives
     * 4, and enabling RP on 6 gives 7. NONE has value 0 and never changes the mask.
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
     * Cache for getAuthenticatorDetails. It is null until a load finds rows.
     */
    private static JSONObject sspVerificationDetails =null;

    /**
     * Default times are kept as strings, except the VPN timeout, which is an int.
     */
    public static final String DEFAULT_RPUA_SESSION_IDLE_TIME = "2";
    public static final String DEFAULT_PRODUCT_MFA_SESSION_IDLE_TIME = "2";
    public static final String DEFAULT_SYSTEM_MFA_SESSION_EXPIRY_TIME = "2";
    public static final String DEFAULT_OWA_MFA_SESSION_IDLE_TIME = "2";
    public static final String DEFAULT_VPN_MFA_SESSION_IDLE_TIME = "2";
    public static final int DEFAULT_VPN_MFA_SESSION_TIMEOUT = 2;
    /**
     * Default offline MFA limit: type 1 with value 7.
     */
    public static final int DEFAULT_OFFLINE_MFA_LIMIT_TYPE = 1;
    public static final int DEFAULT_OFFLINE_MFA_LIMIT_VALUE = 7;
    /**
     * VPN modes 1 and 2 are distinct values, not bits.
     */
    public static final int VPN_NATIVE_MODE = 1;
    public static final int VPN_SECURE_LINK_MODE = 2;
    public static final String MFA_FORCE_ENROLLMENT_OTHER_MODULES_MASK = "MFA_FORCE_ENROLLMENT_OTHER_MODULES_MASK";

    /**
     * Returns every row of SSPAuthenticators as a JSON object keyed by the authenticator id in
     * decimal, so id 3 is found under "3". The result is cached after the first non-empty load and
     * never reloaded here. It returns null when the table is empty or the load throws, and the
     * next call queries again.
     */
    public static JSONObject getAuthenticatorDetails(){
        try{
            if( sspVerificationDetails == null){
                synchronized(MFAConfigurationHandler.class) {
                    // A null Criteria reads every row of the table.
                    DataObject dataObject = CommonUtil.getPersistence().get("SSPAuthenticators", (Criteria) null);
                    if (!dataObject.isEmpty()) {
                        // The cache is assigned before it is filled, so callers see the same
                        // object that the loop below fills in.
                        sspVerificationDetails = new JSONObject();
                        Iterator iterator = dataObject.getRows("SSPAuthenticators");
                        while (iterator.hasNext()) {
                            Row verificationRow = (Row) iterator.next();
                            JSONObject verificationDetail = new JSONObject();
                            for (Object s : verificationRow.getColumns()) {
                                // Column names are upper-cased so keys match the constants such as
                                // AUTHENTICATOR_NAME and PRIORITY. Putting a null column value
                                // with org.json removes the key, so null columns are absent rather
                                // than present as null.
                                verificationDetail.put(s.toString().toUpperCase(), verificationRow.get(s.toString()));
                            }
                            // The cast needs AUTHENTICATOR_ID to be a Long. Any other type throws,
                            // is logged below, and leaves the rows already read in the cache.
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
}
