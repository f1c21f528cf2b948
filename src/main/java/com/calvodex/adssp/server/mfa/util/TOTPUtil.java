/*
 * Generates, checks and tracks time-based one-time passcodes for enrollment and multi-factor
 * login. getKey makes a random Base32 secret and a QR image of its provisioning URI, while getCode
 * and verifyCode compute codes and match them across a window of time steps. validateTOTP chains
 * verification with the SSPClaimedOTPBuffer table, so an accepted code is recorded and a repeat
 * within the buffered window is refused. getConfigurationDetails resolves algorithm, digit count
 * and period per policy and authenticator, falling back to SHA1, 6 digits and 30 seconds.
 * verifyCode writes VERIFIED_TIME_STAMP into the config object it is given, and validateTOTP reads
 * it back, so the same object must pass through both calls.
 */
package com.calvodex.adssp.server.mfa.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.ImageUtil;
import com.calvodex.adssp.server.util.UserUtil;
import com.calvodex.adssp.server.util.file.FileUtil;

import java.io.File;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base32;
import org.json.JSONArray;
import org.json.JSONObject;

public class TOTPUtil {

    private static Logger logger = Logger.getLogger(TOTPUtil.class.getName());

    /**
     * Powers of ten indexed by digit count; getCode takes the truncated hash modulo
     * DIGITS_POWER[codeDigits], so only 0 to 8 digits can be indexed.
     */
    public static final Long[] DIGITS_POWER = {1L,10L,100L,1000L,10000L,100000L,1000000L,10000000L,100000000L };

    public static final String LOGO_LOCATION =  FileUtil.WEBAPP_HOME + File.separator + "images" + File.separator + "logos" + File.separator + "totp" + File.separator;
    public static final String LOGO_RELATIVE_PATH =  "images" + File.separator + "logos" + File.separator + "totp" + File.separator;
    /**
     * Bounds and fallback for the number of time steps accepted on each side of the current one;
     * getVariance maps any stored value outside 1..4 to the default of 4.
     */
    public static final int DEFAULT_TOTP_AUTH_VARIANCE = 4;
    public static final int MAX_ALLOWED_VARIANCE = 4;
    public static final int MAX_TOTP_EXPIRY_TIME = 60;
    public static final int MIN_ALLOWED_VARIANCE = 1;

    /**
     * Placeholder tokens allowed as prefix or suffix of an account-name pattern;
     * isConfigurationValid checks candidate tokens with a substring test against this JSON text,
     * and "%%" stands for an empty part.
     */
    public static final String TOTP_USER_PREFIX_SUFIX = "[\"%domainDNSName%\",\"%domainFlatName%\",\"%userName%\",\"%capsDomainDNSName%\",\"%capsDomainFlatName%\",\"%capsUserName%\",\"%%\",\"%userPrincipalName%\"]";
    public static final String TOTP_USER_PREFIX_SUFIX_LABEL = "[\"domain_dns_name\",\"domain_flat_name\",\"user_name\",\"DOMAIN_DNS_NAME\",\"DOMAIN_FLAT_NAME\",\"USER_NAME\",\"EMPTY\",\"userPrincipalName\"]";
    /**
     * Infix tokens as they appear in JSON text, so the backslash token is written here with a
     * doubled backslash; isConfigurationValid builds its candidate the same doubled way before
     * testing.
     */
    public static final String TOTP_USER_INFIX = "[\"%\\\\%\",\"%@%\",\"%%\"]";
    public static final String TOTP_USER_INFIX_LABEL = "[\"\\\\\",\"@\",\"EMPTY\"]";

    /**
     * Any exception is only printed, so the returned object can be empty or hold only
     * AUTH_SECRET_KEY if the QR step fails; callers should check both keys.
     */
    public static JSONObject getKey(String loginName, String domainName, JSONObject configDetails, ADSSPResourceBundle rb) {

        JSONObject jObject = new JSONObject();
        try {

            String issuer = rb.getString("adssp.mobile.auth.issuer");
            String issuerTitle = rb.getString("adssp.mobile.auth.issuer_title");
            String algorithm = configDetails.optString("ALGORITHM_TYPE",null);
            int period = configDetails.getInt("EXPIRY_TIME");
            int digits = configDetails.getInt("DIGITS");

            // Ten random bytes are 80 bits, which Base32 encodes into exactly 16 characters with
            // no padding, the minimum length isValidSecretKey accepts.
            byte[] buffer = new byte[10];
            new SecureRandom().nextBytes(buffer);
            Base32 codec = new Base32();
            String secret = new String(codec.encode(buffer));

            jObject.put("AUTH_SECRET_KEY", secret);

            // The account label comes from ISSUER_ACCOUNT_NAME when the config has it, otherwise
            // the login name, and is URL-encoded because it goes into the URI path.
            String accountName = URLEncoder.encode(configDetails.optString("ISSUER_ACCOUNT_NAME",loginName), StandardCharsets.UTF_8.toString());

            String secretkey = "otpauth://totp/" + issuer.trim() + ":" + accountName + "?secret=" + secret + "&issuer=" + issuerTitle+ "&algorithm=" + algorithm + "&period=" + period + "&digits=" + digits;
            // Issuer and issuer title are not URL-encoded, so spaces are escaped here to keep the
            // URI parseable by authenticator apps that scan the QR code.
            secretkey = secretkey.replace(" ", "%20");
            String qrCodeImage = ImageUtil.getQRImageAsBase64String(secretkey, 150);
            jObject.put("AUTH_QR_CODE_STRING",qrCodeImage);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return jObject;

    }

    /**
     * Computes one HOTP-style code for a given counter: the counter is written as 8 big-endian
     * bytes, signed with HMAC using the raw secret, then dynamically truncated to a 31-bit number.
     * The hash must be at least 19 bytes long, since the offset can reach 15 and four bytes are
     * read from it; SHA1 output is 20 bytes.
     */
    public static String getCode(byte[] secret, long timeUnit, String algorithm, int codeDigits) throws NoSuchAlgorithmException, InvalidKeyException {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putLong(timeUnit);
        byte[] timeBytes = buffer.array();
        // The algorithm name is appended to "Hmac", so the config must hold a value such as SHA1
        // or SHA256 that forms a JCA Mac name; a null algorithm yields "Hmacnull" and
        // NoSuchAlgorithmException.
        Mac hmac = Mac.getInstance("Hmac" + algorithm);
        SecretKeySpec macKey = new SecretKeySpec(secret, "RAW");
        hmac.init(macKey);
        byte[] hash = hmac.doFinal(timeBytes);
        // dynamic truncation: take 4 bytes at the offset given by the last nibble
        int offset = hash[hash.length - 1] & 0xf;
        // Masking the first byte with 0x7f clears the sign bit, so the four bytes form a
        // non-negative value of at most 2147483647.
        long truncatedHash = hash[offset] & 0x7f;
        for (int i = 1; i < 4; i++) {
            truncatedHash <<= 8;
            truncatedHash |= (hash[offset + i] & 0xff);
        }
        // For 6 digits the value is taken modulo 1000000; a result of 12345 becomes "12345" and
        // the loop below pads it to "012345".
        String  otp = String.valueOf(truncatedHash % DIGITS_POWER[codeDigits]);
        while (otp.length() < codeDigits) {
            otp = "0" + otp;
        }
        return otp;
    }

    /**
     * Groups a key into blocks of four for display by inserting a space before every fourth
     * character, including the first, so "ABCDEFGH" becomes " ABCD EFGH" with a leading space.
     */
    public static String parseSecretKey(String key) {
        StringBuilder secretKey = new StringBuilder();
        for (int i = 0; i < key.length(); i++) {
            if (i % 4 == 0) {
                secretKey.append(" ");
            }
            secretKey.append(key.charAt(i));
        }

        return secretKey.toString();
    }

    /**
     * Returns true if the code matches any time step from current minus variance to current plus
     * variance, and on success stores the matched step's time in configDetails under
     * VERIFIED_TIME_STAMP.
     */
    public static boolean verifyCode(
            String secret,
            String code,
            long time, JSONObject configDetails) throws Exception {
  
        int timeStep = configDetails.getInt("EXPIRY_TIME");
        String varianceStr = ADSSPPersUtil.getSyMParameter("TOTP_AUTH_VARIANCE");
        // A non-numeric stored variance makes Integer.valueOf throw NumberFormatException out of
        // this method, which validateTOTP turns into the enter-code message.
        int variance =  varianceStr != null ? getVariance(Integer.valueOf(varianceStr)) : DEFAULT_TOTP_AUTH_VARIANCE;
        // Time is turned into a step counter; for time 1000000000 ms and a 30 second step this
        // gives 1000000 / 30 = 33333, so with variance 4 the steps 33329 to 33337 are tried.
        long timeUnit = ((long) time / 1000) / timeStep;
        Base32 codec = new Base32();
        byte[] secretBytes = codec.decode(secret);
        // try the time steps before and after the current one, within the variance
        for (int i = -variance; i <= variance; ++i) {
            if (code.equals(getCode(secretBytes, timeUnit + i, configDetails.optString("ALGORITHM_TYPE",null), configDetails.getInt("DIGITS")))) {
                // Records the time of the matching step rather than the request time; a match at i
                // = -1 with a 30 second step stores time minus 30000 ms.
                configDetails.put("VERIFIED_TIME_STAMP", time + timeStep*i*1000);
                return true;
            }

        }
        return false;
    }

    /**
     * Returns null both when no row exists for the login and when the lookup throws, so callers
     * cannot tell the two apart.
     */
    public static String getRegisteredKey(Long loginId, String tableName) {

        try {
            JSONObject values = DBUtil.getColumnsValue(tableName, new String[]{"SECRET_KEY"}, new Criteria(Column.getColumn(tableName, "LOGIN_ID"), loginId, 0));
            if(values == null) {
                return null;
            }
            return values.optString("SECRET_KEY", null);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * The delete, unregistration and buffer clear run one after another with no rollback, so a
     * failure partway returns false with earlier steps already applied.
     */
    public static boolean removeEnrollment(Long loginId, String tableName, Long authId) {
        try {
            DBUtil.delete(tableName, "LOGIN_ID", loginId, 0);
            EnrollmentHandler.removeRegistered(loginId, authId);
            Long[] loginIds = {loginId};
            clearUsedTOTPBuffer(loginIds, authId);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Validates a submitted code and writes STATUS and MESSAGE into responseObject; the order is
     * verify, check the claimed-code buffer, then record the code, so a valid code is accepted
     * only once within the buffered window.
     */
    public static void validateTOTP(String secretKey,
            JSONObject requestObject,
            JSONObject responseObject, Long policyId) throws Exception{
        String status = "success";
        String statusMsg = "adssp.common.text.success";
        String strCode = requestObject.optString("AUTH_CODE", "");
        Long time = System.currentTimeMillis();
        JSONObject configDetails = getConfigurationDetails(policyId, requestObject.getLong("AUTH_ID"));
        Boolean isHardwareToken = configDetails.optBoolean("IS_HARDWARE_TOKEN");
        // An empty or missing AUTH_CODE skips verification and reports the enter-code message.
        if(!strCode.isEmpty()){
            try {
                HttpSession session = (HttpSession) requestObject.get("SESSION");
                String varianceStr = ADSSPPersUtil.getSyMParameter("TOTP_AUTH_VARIANCE");
                int variance =  varianceStr != null ? getVariance(Integer.valueOf(varianceStr)) : DEFAULT_TOTP_AUTH_VARIANCE;
                Long loginId = requestObject.optLong("LOGIN_ID");
                Long factorConfigId = requestObject.optLong("AUTH_ID");
                // verifyCode stores VERIFIED_TIME_STAMP in configDetails, which
                // addUsedTOTPToBuffer below reads, so this call must come first.
                boolean isValid = verifyCode(secretKey, strCode, (long) time, configDetails);
                if (isValid) {
                       // The config's CONFIG_ID is passed so that custom TOTP entries are scoped
                       // to one TOTP configuration in the buffer.
                       if(!isTOTPUsed(strCode,variance,time,configDetails.optInt("EXPIRY_TIME"),loginId,factorConfigId, configDetails.optLong("CONFIG_ID"))){
                           addUsedTOTPToBuffer(loginId,factorConfigId, configDetails.optLong("CONFIG_ID"), configDetails.optLong("VERIFIED_TIME_STAMP"), strCode);
                       }
                       else {
                        status = "error";
                        statusMsg = "adssp.domain_user.enrollment.auth.alert_used_totp";
                    }
                } else {
                    status = "error";
                    if(!isHardwareToken)            		
                    	statusMsg = "adssp.domain_user.enrollment.totp_auth.invalid_code";
                    else 
                    	statusMsg = "adssp.domain_user.enrollment.totp_auth.hardware_totp.invalid_code";
                }
            } catch (NumberFormatException e) {
                // Raised when the stored variance parameter is not a number, which here and in
                // verifyCode is parsed with Integer.valueOf.
                status = "error";
                statusMsg = "adssp.mfa.domain_user.mobile_app_authenticator.enter_code_here";
            } catch (Exception e) {
                logger.log(Level.INFO, e.getMessage());
                status = "error";
                statusMsg = "adssp.mfa.domain_user.mobile_app_authenticator.exception_occured";
            }
        } else {
            status = "error";
            statusMsg = "adssp.mfa.domain_user.mobile_app_authenticator.enter_code_here";
        }
        responseObject.put("STATUS", status);
        responseObject.put("MESSAGE", statusMsg);
    }

    /**
     * Upserts the secret key per login, updating only the first existing row, then registers the
     * enrollment with the current time; an exception is only printed, and registration is skipped
     * if the persistence step throws.
     */
    public static void addEnrollment(Long loginId, String secretKey, String tableName, Long authId) {

        try {
            Criteria crit = new Criteria(Column.getColumn(tableName, "LOGIN_ID"), loginId, 0);
            DataObject dobj = DBUtil.getDataObject(tableName, crit);
            if (dobj.isEmpty()) {
                Row r = new Row(tableName);
                r.set("LOGIN_ID", loginId);
                r.set("SECRET_KEY", secretKey);
                dobj.addRow(r);
                DBUtil.getPersistenceLite().add(dobj);
            } else {
                Row r = dobj.getFirstRow(tableName);
                r.set("SECRET_KEY", secretKey);
                dobj.updateRow(r);
                DBUtil.getPersistenceLite().update(dobj);
            }

            EnrollmentHandler.register(loginId, authId, System.currentTimeMillis());

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Bulk form of removeEnrollment: deletes rows whose column is matched against a derived column
     * of login ids, using comparator 8 or 9 chosen by isIN, then unregisters with the same derived
     * column and clears buffered codes for the users' login ids. Unlike the single-login form it
     * lets exceptions propagate.
     */
    public static void removeEnrollment(String domainName, String[] users, boolean isIN, Long loginId, String tableName, String columnName, Long authId) throws Exception {
        DerivedColumn derivedColumnLoginId = MFAUtil.getDerivedColumnForDisenrollment(domainName, users, loginId);
        int queryConstant = isIN ? 8 : 9;
        Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), derivedColumnLoginId, queryConstant);
        DataAccess.delete(criteria);

        EnrollmentHandler.removeRegistered(derivedColumnLoginId, authId, isIN);
        Long[] loginIds = UserUtil.getLoginIds(users, domainName);
        clearUsedTOTPBuffer(loginIds, authId);
    }
    
    /**
     * Passing any value for setDefault, even false, suppresses the SHA1, 6 digit, 30 second
     * defaults, so the caller can tell an empty result from a configured one.
     */
    public static JSONObject getConfigurationDetails(Long policyId, Long authId, Boolean ... setDefault){
        
        JSONObject configDetails = new JSONObject();
        try{
	        // Authenticators outside TOTP_BASED_MFA_METHODS skip the lookup and get the defaults,
	        // unless defaults are suppressed.
	        if(Arrays.asList(MFAConfigurationHandler.TOTP_BASED_MFA_METHODS).contains(authId)){
	            configDetails = MFAConfigurationHandler.getServerProps(authId, policyId, "SSPCustomTOTPConfiguration");
	            // When the policy has no configuration of its own, a fallback is chosen: for the
	            // technician or local-user policy the props are kept only if a mapping row ties
	            // that policy to this CONFIG_ID and auth id, otherwise they are emptied.
	            if(configDetails.optBoolean("IS_NOT_CONFIGURED_FOR_POLICY")){
	                Long technicianPolicyId = PolicyHandler.getTechnicianPolicyID();
	                Long localUserPolicyId = PolicyHandler.getLocalUserPolicyID();
	                Long configID = configDetails.optLong("CONFIG_ID",0);
	                Criteria configIDcriteria = new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "CONFIG_ID"), configID, 0);
	                Criteria technicianPolicyCriteria = new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "POLICY_ID"), technicianPolicyId, 0);
	                Criteria localUserPolicyCriteria = new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "POLICY_ID"), localUserPolicyId, 0);
	                Criteria authCriteria = new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "AUTH_ID"), authId, 0);
	                if((!policyId.equals(technicianPolicyId) && !policyId.equals(localUserPolicyId)) || DBUtil.isRowExist("SSPAuthConfigVsPolicies", (policyId.equals(technicianPolicyId)? technicianPolicyCriteria:localUserPolicyCriteria).and(configIDcriteria).and(authCriteria))){
	                    if(!policyId.equals(technicianPolicyId) && !policyId.equals(localUserPolicyId)){    
	                        if(configDetails.has("CONFIG_ID")){
	                            // For any other policy whose returned CONFIG_ID is mapped to the
	                            // technician or local-user policy, props are reloaded from a
	                            // POLICY_ID looked up for this auth id with both of those policy
	                            // ids in the criteria, or emptied if none is found.
	                            if(DBUtil.isRowExist("SSPAuthConfigVsPolicies", technicianPolicyCriteria.and(configIDcriteria)) || DBUtil.isRowExist("SSPAuthConfigVsPolicies", localUserPolicyCriteria.and(configIDcriteria))){
	                                Long resultPolicyId = (Long)DBUtil.getColumnValue("SSPAuthConfigVsPolicies", "POLICY_ID", authCriteria
	                                        .and(new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "POLICY_ID"), technicianPolicyId, 1))
	                                        .and(new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "POLICY_ID"), localUserPolicyId, 1)));
	                                configDetails = resultPolicyId != null ? MFAConfigurationHandler.getServerProps(authId, resultPolicyId, "SSPCustomTOTPConfiguration") : new JSONObject();
	                            }
	                        }
	                        else {
	                            // Props without CONFIG_ID for an ordinary policy are discarded so
	                            // that the defaults below apply.
	                            configDetails = new JSONObject();
	                        }
	                    }
	                }
	                else {
	                    configDetails = new JSONObject();
	                }
	            }
        	}
            
            // Reached after every branch above, so an emptied result also falls back to defaults;
            // an exception thrown earlier skips this step and returns whatever was built so far.
            if(configDetails.length() <= 0 && setDefault.length == 0){
                configDetails.put("ALGORITHM_TYPE", "SHA1");
                configDetails.put("DIGITS", 6);
                configDetails.put("EXPIRY_TIME", 30);
                configDetails.put("IS_HARDWARE_TOKEN", false);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return configDetails;
    }
    
    /**
     * Expands an account-name pattern into a concrete label; on any failure it returns loginName@
     * plus the domain display name, and only a failure inside that fallback lookup propagates.
     */
    public static String getAccountName(String accountName, String domainName, String loginName) throws Exception {
        try {
            // Domains recognised by CommonUtil.isADSSPDomain ignore the pattern and always get
            // loginName plus a fixed suffix.
            if(CommonUtil.isADSSPDomain(domainName)){
                accountName = loginName + "@" + "ADSelfServicePlus"; 
            }
            else {
                // The case-insensitive test on "domainDNSName%" also matches the caps variant,
                // since "capsdomaindnsname%" contains it, so one lookup serves both replacements;
                // the same holds for the flat-name and user-name checks.
                if(accountName.toLowerCase().contains("domainDNSName%".toLowerCase())){
                    String domainDNSName = DomainHandler.getDomainData("DOMAIN_NAME", domainName, "DOMAIN_DNS_NAME");
                    accountName = accountName.replace("%domainDNSName%", domainDNSName.toLowerCase());
                    accountName = accountName.replace("%capsDomainDNSName%", domainDNSName.toUpperCase());
                }
                
                 if(accountName.toLowerCase().contains("domainFlatName%".toLowerCase())){
                    String domainFlatName = DomainHandler.getDomainData("DOMAIN_NAME", domainName, "DOMAIN_FLAT_NAME");
                    accountName = accountName.replace("%domainFlatName%", domainFlatName.toLowerCase());
                    accountName = accountName.replace("%capsDomainFlatName%", domainFlatName.toUpperCase());
                }
                 
                 if(accountName.toLowerCase().contains("userName%".toLowerCase())){
                    accountName = accountName.replace("%userName%", loginName.toLowerCase());
                    accountName = accountName.replace("%capsUserName%", loginName.toUpperCase());
                }

                // A missing or empty userPrincipalName throws, which sends control to the fallback
                // label in the catch block.
                if(accountName.toLowerCase().contains("userPrincipalName%".toLowerCase())){
                    Properties properties = DomainHandler.getUnAuthenticatedDomainDetails(domainName, "DOMAIN_NAME");
                    ArrayList<String> attrList = new ArrayList<String>();
                    String userPrincipalName = "";
                    attrList.add("userPrincipalName");
                    Properties userDetails = UserUtil.getObjValList(loginName, properties, attrList);
                    if(userDetails.get("userPrincipalName") != null){
                        userPrincipalName = (String)((ArrayList) userDetails.get("userPrincipalName")).get(0);
                    }
                    if("".equals(userPrincipalName)) {
                        throw new Exception("adssp.login.tfa.duoweb_username_error");
                    }
                    accountName = accountName.replace("%userPrincipalName%", userPrincipalName);
                }
                accountName = accountName.replace("%\\%","\\");
                accountName = accountName.replace("%@%","@");
                accountName = accountName.replace("%%","");
                // A result that is empty or only a separator means no placeholder produced text,
                // so it is treated as a failure and the fallback label is used.
                if("".equals(accountName) || "\\".equals(accountName)  || "@".equals(accountName)) {
                    throw new Exception("adssp.login.tfa.duoweb_username_error");
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
            accountName = loginName + "@" +DomainHandler.getDomainData("DOMAIN_NAME", domainName, "DOMAIN_DISPLAY_NAME");
        }
        return accountName;
    }
    
    /**
     * Spaces are stripped and the key upper-cased before matching, so "abcd efgh ijkl mnop" counts
     * as 16 characters; the one authenticator id below needs Base32 letters and digits 2 to 7,
     * while others accept any alphanumerics, each within 16 to 350 characters.
     */
    public static boolean isValidSecretKey(String secretKey, Long authenticatorId){
        secretKey = secretKey.toUpperCase();
        secretKey = secretKey.replace(" ", "");
        if(authenticatorId.equals(MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID)){
            if(secretKey.matches("\\b[A-Za-z2-7]{16,350}\\b")){
                return true;
            }
        }
        else{
            if(secretKey.matches("\\b[A-Za-z0-9]{16,350}\\b")){
                return true;
            }
         }
        logger.log(Level.INFO, "The length of the Secret Key is "+secretKey.length()+" The Expected length of the secret key must be atleast in 16 digits");
            return false;
     }
    
    /**
     * Reads the custom TOTP configuration for the policy; the defaults set IS_HARDWARE_TOKEN to
     * false, so an unconfigured policy reports no hardware token.
     */
    public static boolean isHardwareToken(Long policyId){
        JSONObject configDetails = getConfigurationDetails(policyId, MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID);
        boolean isHardware = configDetails.optBoolean("IS_HARDWARE_TOKEN");
        return isHardware;
    }
    
    /**
     * Returns null when no enrollment row exists or the lookup throws, as getRegisteredKey does.
     */
    public static String getHardwareTokenSerialNumber(Long loginId) {

        try {
            JSONObject values = DBUtil.getColumnsValue("SSPCustomTOTPEnrollment", new String[]{"HARDWARE_TOKEN_SERIAL_NUMBER"}, new Criteria(Column.getColumn("SSPCustomTOTPEnrollment", "LOGIN_ID"), loginId, 0));
            if(values == null) {
                return null;
            }
            return values.optString("HARDWARE_TOKEN_SERIAL_NUMBER", null);
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.SEVERE, "Error in obtaining HardwareTokenSerialNumber" + ex.getMessage());
            return null;
        }
    
    }
    
    /**
     * After removing spaces the serial number must be 4 to 250 alphanumeric characters.
     */
    public static boolean isValidHardwareSerialNumber(String hardwareSerialNumber){
        hardwareSerialNumber = hardwareSerialNumber.toUpperCase();
        hardwareSerialNumber = hardwareSerialNumber.replace(" ", "");
            if(hardwareSerialNumber.matches("\\b[A-Za-z0-9]{4,250}\\b")){
                return true;
            }
        logger.log(Level.INFO," The Expected length of the hardware serial number must be greater than 4"
                + " and less than 250 characters");
            return false;
    }
    
    /**
     * Checks whether custom TOTP is enabled for any of the given policies; the policy list is
     * matched with comparator 8 as an array.
     */
    public static boolean isHardwareTokenEnabled(String moduleName,String endpointName,List policies){
		Boolean isEnrollmentTable = moduleName.equalsIgnoreCase("SSPEnrollmentSettings");
        String tableName = isEnrollmentTable ? "SSPEnrollmentSettings" : "SSPMFASettings";
        Criteria authEnabledcriteria = new Criteria(Column.getColumn(tableName, "AUTHENTICATOR_ID"), MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID, 0);
        authEnabledcriteria = authEnabledcriteria.and(new Criteria(Column.getColumn(tableName, "IS_ENABLED"), true, 0));
        authEnabledcriteria = authEnabledcriteria.and(new Criteria(Column.getColumn(tableName, "POLICY_ID"), policies.toArray(), 8));
        // Enrollment settings also require IS_MANDATORY and add a POLICY_ID condition against the
        // local-user policy, while MFA settings instead narrow by the module id resolved from
        // module and endpoint names.
        if(isEnrollmentTable){
            authEnabledcriteria = authEnabledcriteria.and(new Criteria(Column.getColumn(tableName, "IS_MANDATORY"), true, 0));
            authEnabledcriteria = authEnabledcriteria.and(new Criteria(Column.getColumn(tableName, "POLICY_ID"), PolicyHandler.getLocalUserPolicyID(), 1));
        }
        else {
            authEnabledcriteria = authEnabledcriteria.and(new Criteria(Column.getColumn(tableName, "MODULE_ID"), MFAUtil.getMFAAccessModuleId(moduleName, endpointName), 0));
        }
        return DBUtil.isRowExist(tableName, authEnabledcriteria);
    }
    
    /**
     * Collects distinct POLICY_ID values from mappings whose joined TOTP configuration has
     * IS_HARDWARE_TOKEN true, in the order first seen; on an exception the ids gathered so far are
     * returned.
     */
    public static List getHardwareTokenEnabledPolicies(){
		List polices = new ArrayList();
                Connection connection = null;
                DataSet dataSet = null;
        try{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("SSPAuthConfigVsPolicies"));
            Join authJoin = new Join(Table.getTable("SSPAuthConfigVsPolicies"), Table.getTable("SSPCustomTOTPConfiguration"),new String[]{"CONFIG_ID"},new String[]{"CONFIG_ID"}, 2);
            sq.addJoin(authJoin);
            Criteria hardwareCriteria = new Criteria(Column.getColumn("SSPCustomTOTPConfiguration", "IS_HARDWARE_TOKEN"), true, 0);
            sq.setCriteria(hardwareCriteria);
            sq.addSelectColumn(new Column("SSPAuthConfigVsPolicies", "POLICY_ID"));
                        RelationalAPI relationalAPI = RelationalAPI.getInstance();
                        connection = relationalAPI.getConnection();
                        dataSet = relationalAPI.executeQuery(sq, connection);
			while(dataSet.next()){
            	Long policyId = (Long)dataSet.getAsLong("POLICY_ID");
            	if(!polices.contains(policyId))
                	polices.add(policyId);
			}
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "getHardwareTokenEnabledPolicies : Exception - ",ex.getMessage());
        } finally {
                        // The connection and data set are released in finally, so every path,
                        // including a failed query, gives the connection back.
                        DBUtil.closeQuietly(connection, dataSet);
                }
		return polices;
    }
    
    /**
     * Looks for a buffered row for the same login, authenticator, code and, for custom TOTP, the
     * same TOTP configuration, with TIME_STAMP compared against a cutoff in seconds derived from
     * the accepted time window.
     */
    public static Boolean isTOTPUsed(String inputTotp, int variance, Long currentTime, int totpExpiryTime, Long loginId, Long factorConfigId, Long customTotpConfigId) throws Exception {
		// The cutoff covers the full acceptance window plus one step; at 1000000 seconds with a 30
		// second step and variance 4 it is 1000000 - 30 * 5 = 999850, and with variance 0 it would
		// be one step back.
		long currentTotpValidityTime = (long) Math.floor((currentTime / 1000L)) - ((variance > 0)? totpExpiryTime*(variance+1) : totpExpiryTime);
		
		Criteria usedotpCheckcriteria = new Criteria(Column.getColumn("SSPClaimedOTPBuffer", "LOGIN_ID"), loginId, 0);
		usedotpCheckcriteria = usedotpCheckcriteria.and(new Criteria(Column.getColumn("SSPClaimedOTPBuffer", "AUTHENTICATOR_ID"), factorConfigId, 0));
		if(factorConfigId.equals(MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID)) {
			usedotpCheckcriteria = usedotpCheckcriteria.and(new Criteria(Column.getColumn("SSPClaimedOTPBuffer", "TOTP_CONFIG_ID"), customTotpConfigId, 0));
		}
		usedotpCheckcriteria = usedotpCheckcriteria.and(new Criteria(Column.getColumn("SSPClaimedOTPBuffer", "OTP"), inputTotp, 0));
		usedotpCheckcriteria = usedotpCheckcriteria.and(new Criteria(Column.getColumn("SSPClaimedOTPBuffer", "TIME_STAMP"), currentTotpValidityTime, 5));
		
		return DBUtil.isRowExist("SSPClaimedOTPBuffer", usedotpCheckcriteria);
	}
	
	/**
	 * Stores the code in seconds at its matched step time, not the request time, and adds
	 * TOTP_CONFIG_ID only for custom TOTP so rows match the criteria isTOTPUsed builds.
	 */
	public static void addUsedTOTPToBuffer(Long loginId, Long factorConfigId, Long customTotpConfigId, Long timeStamp, String code) throws Exception{
		JSONArray otpBufferRowDetails = new JSONArray();
		JSONObject otpBufferDetails = new JSONObject();
		otpBufferDetails.put("LOGIN_ID", loginId);
		otpBufferDetails.put("AUTHENTICATOR_ID", factorConfigId);
		if(factorConfigId.equals(MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID)) {
			otpBufferDetails.put("TOTP_CONFIG_ID", customTotpConfigId);
		}
		otpBufferDetails.put("TIME_STAMP", ((long) Math.floor(timeStamp / 1000L)));
		otpBufferDetails.put("OTP", code);
		otpBufferRowDetails.put(otpBufferDetails);
		DBUtil.addRows("SSPClaimedOTPBuffer", otpBufferRowDetails);
    }
	
	/**
	 * Purges buffered codes by comparing TIME_STAMP with a cutoff five minutes (300 seconds)
	 * before now, a span larger than the 150 seconds the default 30 second step with variance 4
	 * needs.
	 */
	public static void clearUsedTOTPBuffer() throws Exception{
		long currentTime = System.currentTimeMillis();
		long currentTotpValidityTime = (long) Math.floor((currentTime / 1000L)) - (5*60);
		
		Criteria crit = new Criteria(Column.getColumn("SSPClaimedOTPBuffer", "TIME_STAMP"), currentTotpValidityTime, 6);
        DeleteQuery deleteQuery = new DeleteQueryImpl("SSPClaimedOTPBuffer");
        deleteQuery.setCriteria(crit);
        DBUtil.getPersistenceLite().delete(deleteQuery);
    }
	
	/**
	 * Removes every buffered code for the given logins under one authenticator, across all TOTP
	 * configurations, so a new enrollment does not inherit claimed codes.
	 */
	public static void clearUsedTOTPBuffer(Long[] loginIds, Long factorConfigId) throws Exception{
		Criteria clearUsedTOTPcriteria = new Criteria(Column.getColumn("SSPClaimedOTPBuffer", "LOGIN_ID"), loginIds, 8);
		clearUsedTOTPcriteria = clearUsedTOTPcriteria.and(new Criteria(Column.getColumn("SSPClaimedOTPBuffer", "AUTHENTICATOR_ID"), factorConfigId, 0));
		DBUtil.delete(clearUsedTOTPcriteria);
	}
	
	/**
	 * Returns the value only when it lies in 1..4; 0 or 7, for example, both give the default 4,
	 * so callers always get a variance of at least 1.
	 */
	public static Integer getVariance(Integer variance){
		if(variance >= MIN_ALLOWED_VARIANCE && variance <= MAX_ALLOWED_VARIANCE) {
			return variance;
		}
		logger.log(Level.INFO, "Setting default variance as the setted value exceeds or goes beyond the default variance");
		return DEFAULT_TOTP_AUTH_VARIANCE;
	}
	
	/**
	 * Validates an ACCOUNT_NAME pattern of prefix, optional infix and optional suffix tokens, and
	 * on success rewrites ACCOUNT_NAME in requestObject to the normalised pattern; any error,
	 * including indexing past the split parts, returns false.
	 */
	public static Boolean isConfigurationValid(JSONObject requestObject,Long authId) {
		String accountName = requestObject.optString("ACCOUNT_NAME");
		// Splitting "%userName%%@%%domainDNSName%" on "%" gives ["", "userName", "", "@", "",
		// "domainDNSName"], with trailing empties dropped, so the prefix is at index 1, the infix
		// at 3 and the suffix at 5.
		String[] accName = accountName.split("%");
		try {
			if(accName.length <= 0) {
				return false;
			}
			String customPrefixName = "%"+accName[1]+"%";
			String customSufixName;
			String customInfixName;
			// Two parts mean a prefix only, up to four mean prefix plus infix, and more mean all
			// three; absent parts become "%%", the empty token.
			if(accName.length <= 2) {
				customSufixName = "%%";
				customInfixName = "%%";
			}else if(accName.length <= 4) {
				// A backslash infix gets a second backslash so it can match the doubled form held
				// in TOTP_USER_INFIX.
				if(accName[3].equals("\\")) {
					customInfixName = "%"+accName[3]+"\\%";
				}else {
					customInfixName = "%"+accName[3]+"%";
				}
				customSufixName = "%%";
			}else {
				customSufixName = "%"+accName[5]+"%";
				if(accName[3].equals("\\")) {
					customInfixName = "%"+accName[3]+"\\%";
				}else {
					customInfixName = "%"+accName[3]+"%";
				}
			}
			if(!TOTP_USER_PREFIX_SUFIX.contains(customPrefixName) || !TOTP_USER_PREFIX_SUFIX.contains(customSufixName) || !TOTP_USER_INFIX.contains(customInfixName)) {
				logger.log(Level.INFO, "isConfigurationValid :: Invalid prefix and suffix in Username pattern");
				return false;
			}else if(customPrefixName.indexOf("serName%") == -1 && customPrefixName.indexOf("serPrincipalName%") == -1 && customSufixName.indexOf("serName%") == -1 && customSufixName.indexOf("serPrincipalName%") == -1) {
				logger.log(Level.INFO, "isConfigurationValid :: Username prefix and suffix have no unique value");
				return false;
			}else if(customPrefixName.equals(customSufixName) || (customPrefixName.indexOf("serName%") != -1 && customSufixName.indexOf("serName%") != -1)) {
				logger.log(Level.INFO, "isConfigurationValid :: Username prefix and suffix have the same value");
				return false;
			}else if(authId == MFAConfigurationHandler.ZOHO_ONE_AUTH_VERIFICATION_ID && customInfixName.equals("%\\\\%")) {
				logger.log(Level.INFO, "isConfigurationValid :: Invalid infix in Username pattern");
				return false;
			}
			// The infix is rebuilt with a single backslash, the form getAccountName replaces, so
			// the saved pattern expands correctly later.
			customInfixName = accName.length <= 2 ? customInfixName : ("%"+accName[3]+"%");
			requestObject.put("ACCOUNT_NAME", customPrefixName + customInfixName + customSufixName);
			return true;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "isConfigurationValid : Exception - ", e.getMessage());
			return false;
		}
	}
}
