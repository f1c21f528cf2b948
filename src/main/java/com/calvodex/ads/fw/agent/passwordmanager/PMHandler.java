package com.calvodex.ads.fw.agent.passwordmanager;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import com.calvodex.ads.fw.util.CommonUtil;

/**
 * The secrets shared with the password sync agents. The agents are given the access key
 * (product parameter PASSWORD_SYNC_AGENT_ACCESS_KEY); with it they sign their requests with a
 * time based one-time password (HmacSHA256) and encrypt passwords with a key derived per machine.
 */
public class PMHandler {

    private static final Logger LOGGER = Logger.getLogger(PMHandler.class.getName());

    public static final String ACCESS_KEY_PARAM = "PASSWORD_SYNC_AGENT_ACCESS_KEY";
    public static final String OTP_ALGORITHM = "HmacSHA256";
    static final String ACCESS_KEY_CHARACTERS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
    static final int ACCESS_KEY_LENGTH = 32;

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The agents' access key; a new one when regenerate is set or none exists yet (agents then
     * need the new key).
     */
    public static synchronized String getSyncAgentAccessKey(boolean regenerate) {
        String key = CommonUtil.getProductParamValue(ACCESS_KEY_PARAM);
        if (regenerate || key == null || key.isEmpty()) {
            key = generateAccessKey();
            CommonUtil.setProductParamValue(ACCESS_KEY_PARAM, key);
            if (!key.equals(CommonUtil.getProductParamValue(ACCESS_KEY_PARAM))) {
                LOGGER.log(Level.SEVERE, "Password sync access key could not be stored");
                return null;
            }
            LOGGER.log(Level.INFO, "New password sync access key created");
        }
        return key;
    }

    static String generateAccessKey() {
        StringBuilder key = new StringBuilder(ACCESS_KEY_LENGTH);
        for (int i = 0; i < ACCESS_KEY_LENGTH; i++) {
            key.append(ACCESS_KEY_CHARACTERS.charAt(RANDOM.nextInt(ACCESS_KEY_CHARACTERS.length())));
        }
        return key.toString();
    }

    /**
     * {ALGORITHM, SECRET_KEY} of the agents' one-time passwords; null when no access key exists
     * (a request then cannot be verified).
     */
    public static JSONObject getOTPAlgorithm() {
        String key = CommonUtil.getProductParamValue(ACCESS_KEY_PARAM);
        if (key == null || key.isEmpty()) {
            return null;
        }
        return new JSONObject().put("ALGORITHM", OTP_ALGORITHM).put("SECRET_KEY", key);
    }

    /**
     * The key that passwords from the agent on the machine of the domain are encrypted with: the
     * hex HmacSHA256, keyed with the access key, of "domain:machine" in lower case. Null when no
     * access key exists.
     */
    public static String getEncryptionKey(String domainName, String machineName) {
        String key = CommonUtil.getProductParamValue(ACCESS_KEY_PARAM);
        if (key == null || key.isEmpty() || domainName == null || machineName == null) {
            return null;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.US_ASCII), "HmacSHA256"));
            byte[] digest = mac.doFinal((domainName + ":" + machineName).toLowerCase(Locale.ENGLISH).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Encryption key not derived", e);
            return null;
        }
    }

    /**
     * Whether a change of a user not yet known to the product adds the user (product parameter
     * PASSWORD_SYNC_ALLOW_NEW_USER, off by default).
     */
    public static boolean isNewUserAllowed() {
        return Boolean.parseBoolean(CommonUtil.getProductParamValue("PASSWORD_SYNC_ALLOW_NEW_USER"));
    }
}
