/*
 * Exposes the MFA configuration's verification method ids under this class's own names and reads
 * two things for a policy: the flag values of its ID_VERIFICATIONS module and the ids of the
 * methods it makes mandatory. Both reads go straight to the MFA configuration handlers on every
 * call, and nothing is cached here.
 */
package com.adventnet.sym.adsm.common.server.configuration;

import com.calvodex.adssp.server.configuration.mfa.MFAAdvancedConfigHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Identity verification methods of a policy: the method ids (those of the MFA configuration) and
 * which of them the policy makes mandatory.
 */
public class IdentityVerifyHandler {

    /**
     * Used only to record a failure to read a policy's mandatory methods.
     */
    private static final Logger LOGGER = Logger.getLogger(IdentityVerifyHandler.class.getName());

    /**
     * Each id below holds the same value as the MFAConfigurationHandler constant it is assigned
     * from, so comparing against either class gives the same answer.
     */
    public static final Long SQA_VERIFICATION_ID = MFAConfigurationHandler.SQA_VERIFICATION_ID;
    /** Verification code by mail or SMS. */
    public static final Long CODE_VERIFICATION_ID = MFAConfigurationHandler.MAIL_VERIFICATION_ID;
    public static final Long AUTHENTICATOR_VERIFICATION_ID = MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID;
    public static final Long DUO_VERIFICATION_ID = MFAConfigurationHandler.DUO_VERIFICATION_ID;
    public static final Long RSA_VERIFICATION_ID = MFAConfigurationHandler.RSA_VERIFICATION_ID;
    public static final Long RADIUS_VERIFICATION_ID = MFAConfigurationHandler.RADIUS_VERIFICATION_ID;
    public static final Long PN_VERIFICATION_ID = MFAConfigurationHandler.PN_VERIFICATION_ID;
    public static final Long FINGER_PRINT_VERIFICATION_ID = MFAConfigurationHandler.FINGER_PRINT_VERIFICATION_ID;
    public static final Long QR_CODE_VERIFICATION_ID = MFAConfigurationHandler.QR_CODE_VERIFICATION_ID;
    public static final Long TOTP_VERIFICATION_ID = MFAConfigurationHandler.TOTP_VERIFICATION_ID;
    public static final Long SAML_IDP_VERIFICATION_ID = MFAConfigurationHandler.SAML_IDP_VERIFICATION_ID;
    public static final Long AD_SQA_VERIFICATION_ID = MFAConfigurationHandler.AD_SQA_VERIFICATION_ID;
    public static final Long MS_AUTH_VERIFICATION_ID = MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID;
    public static final Long YUBIKEY_AUTH_VERIFICATION_ID = MFAConfigurationHandler.YUBIKEY_AUTH_VERIFICATION_ID;
    public static final Long ZOHO_ONE_AUTH_VERIFICATION_ID = MFAConfigurationHandler.ZOHO_ONE_AUTH_VERIFICATION_ID;
    public static final Long CUSTOM_TOTP_AUTH_VERIFICATION_ID = MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID;

    /** The flags of the policy's identity verification module (flag name to "1" or "0"). */
    public static JSONObject getMFAModuleFlagValues(Long policyId) {
        // ID_VERIFICATIONS is the module name under which the advanced configuration keeps these
        // flags; passing another name would read a different module's mask.
        return MFAAdvancedConfigHandler.getModuleFlagValues(policyId, "ID_VERIFICATIONS");
    }

    /** The ids of the methods the policy makes mandatory to enroll in. */
    public static ArrayList getMandatoryVerifyList(Long policyId, HttpServletRequest request, boolean isMobile) {
        // This is a raw list filled from the configured details. It is returned empty, never null,
        // when the policy has no mandatory entry or the read fails.
        ArrayList ids = new ArrayList();
        try {
            // The configured details are a map whose MANDATORY_AUTHS entry holds the method ids.
            // That entry may be absent, which is why it is checked for null.
            List<Long> mandatory = MFAConfigurationHandler.getConfiguredAuthDetails(policyId).get("MANDATORY_AUTHS");
            if (mandatory != null) {
                ids.addAll(mandatory);
            }
        } catch (Exception e) {
            // The failure is logged and swallowed. Callers then get an empty list and cannot tell
            // it apart from a policy with no mandatory methods.
            LOGGER.log(Level.SEVERE, "Mandatory methods of policy " + policyId + " not read", e);
        }
        return ids;
    }
}
