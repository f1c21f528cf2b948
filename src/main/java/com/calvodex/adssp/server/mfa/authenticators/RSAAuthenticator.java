/*
 * Runs the passcode and new-PIN exchange for enrollment and login, and stores the per-policy
 * server settings and record files it depends on. Per-user state lives in the HTTP session: load
 * seeds RSA_AUTH_STATUS, doAuthenticate and doEnrollmentAction resolve a login name and call
 * validate, and validate wraps authenticate. authenticate picks an RSASDKConnector or
 * RSAAPIConnector and moves STATUS through NEW_PIN_REQUIRED, NEXT_CODE_REQUIRED and ACCESS_OK
 * across successive requests. getUserName builds the account name from a placeholder pattern,
 * which getConfiguration splits for the admin form and setConfiguration joins and checks.
 * setServerProps tests submitted settings before saving them and copies the record file into
 * bin/rsa/sdk under the mapped config id, and handleBack drops the status, user-name and API
 * session keys.
 */
package com.calvodex.adssp.server.mfa.authenticators;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mfa.audit.MFAAudit;
import com.calvodex.adssp.server.mfa.authenticators.rsa.RSAAPIConnector;
import com.calvodex.adssp.server.mfa.authenticators.rsa.RSAConnector;
import com.calvodex.adssp.server.mfa.authenticators.rsa.RSAConnector.RSAAuthnStatus;
import com.calvodex.adssp.server.mfa.authenticators.rsa.RSASDKConnector;
import com.calvodex.adssp.server.reports.ReportAttributeHandler;
import com.calvodex.adssp.server.security.ClientEncryptionHandler;
import com.calvodex.adssp.server.selfservice.SelfServiceUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import static com.calvodex.adssp.server.mfa.authenticators.rsa.RSAConnector.RSAAuthnStatus.ACCESS_DENIED;
import static com.calvodex.adssp.server.mfa.authenticators.rsa.RSAConnector.RSAAuthnStatus.ACCESS_OK;
import static com.calvodex.adssp.server.mfa.authenticators.rsa.RSAConnector.RSAAuthnStatus.NEW_PIN_REQUIRED;
import static com.calvodex.adssp.server.mfa.authenticators.rsa.RSAConnector.RSAAuthnStatus.NEXT_CODE_BAD;
import static com.calvodex.adssp.server.mfa.authenticators.rsa.RSAConnector.RSAAuthnStatus.NEXT_CODE_REQUIRED;
import static com.calvodex.adssp.server.mfa.authenticators.rsa.RSAConnector.RSAAuthnStatus.PIN_ACCEPTED;
import static com.calvodex.adssp.server.mfa.authenticators.rsa.RSAConnector.RSAAuthnStatus.PIN_REJECTED;

/**
 * Keeps no per-user fields; every per-user value is read from or written to the HttpSession found
 * under SESSION in each request object.
 */
public class RSAAuthenticator implements MultiFactAuthenticatorInterface {

    private static Logger out = Logger.getLogger(RSAAuthenticator.class.getName());

    /**
     * Maps a policy and authenticator id to a config id; getConfiguration and setServerProps look
     * up CONFIG_ID here by POLICY_ID and AUTH_ID.
     */
    public static final String CONFIG_VS_POLICY_MAPPING_TABLE = "SSPAuthConfigVsPolicies";
    /**
     * Table handed to MFAConfigurationHandler for reading and saving the server settings, and the
     * table removeConfiguration deletes from by CONFIG_ID.
     */
    public static final String RSA_CONFIG_TABLE = "SSPRSAAuthnConfiguration";
    /**
     * Request keys of the REST integration; setConfiguration decrypts the access key and, only
     * when the HMAC flag is true, the access id, and getConfiguration blanks both before sending
     * settings back to the form.
     */
    public static final String API_ACCESS_KEY = "RESTAPI_ACCESS_KEY";
    public static final String API_ACCESS_ID = "RESTAPI_ACCESS_ID";
    public static final String IS_API_HMAC_ENABLED = "RESTAPI_IS_HMAC_ENABLED";
    /**
     * Resolved once at class load from the server.dir system property; if that property is unset
     * the path begins with the text null. Per-config files live here, e.g. config 7 gives
     * sdconf_7.rec and rsa_api_7.properties in this folder.
     */
    public static final String RSA_SDK_CONFIG_PATH = System.getProperty("server.dir") + File.separator + "bin" + File.separator + "rsa" + File.separator + "sdk" + File.separator;
    public static final String RSA_SDCONF_PATH_PREFIX = RSA_SDK_CONFIG_PATH + "sdconf_";
    public static final String RSA_SDK_PROPS_PATH_PREFIX = RSA_SDK_CONFIG_PATH + "rsa_api_";
    /**
     * Parallel arrays: the label at index i names the token at index i, and getConfiguration pairs
     * them as CLIENT_VALUE and SERVER_VALUE options. Indexes 4 (%userName%), 3 (%%) and 0
     * (%domainDNSName%) are the defaults getConfiguration falls back to.
     */
    public static final String[] SUPPORTED_RSA_USER_PREFIX_SUFFIX = {"%domainDNSName%", "%domainFlatName%", "%emailId%", "%%", "%userName%", "%userPrincipalName%"};
    public static final String[] SUPPORTED_RSA_USER_PREFIX_SUFFIX_LABEL = {"domain_dns_name", "domain_flat_name", "emailId", "EMPTY", "user_name", "userPrincipalName"};
    /**
     * JSON array texts parsed on each use: index 0 is the backslash token %\%, 1 is %@% and 2 is
     * the empty token %%, and the label array holds the display text at the same index;
     * getUserName turns these into a backslash, an @ or nothing.
     */
    public static final String SUPPORTED_RSA_USER_INFIX = "[\"%\\\\%\",\"%@%\",\"%%\"]";
    public static final String SUPPORTED_RSA_USER_INFIX_LABEL = "[\"\\\\\",\"@\",\"EMPTY\"]";
    List<RSAAuthnStatus> allowedPasscodeRequests = Arrays.asList(NEXT_CODE_REQUIRED, PIN_ACCEPTED, PIN_REJECTED);

    /**
     * Chooses the connector by integration type: 1 builds an RSASDKConnector, any other value an
     * RSAAPIConnector. The type is taken first from INTEG_TYPE inside RSA_AUTH_SESSION_OBJECTS of
     * the session object, so an exchange already in progress keeps its connector kind; otherwise
     * from INTEGRATION_TYPE in the policy's saved settings, defaulting to 1 when that key is
     * absent.
     */
    private RSAConnector getRSAConnector(Long policyId, JSONObject sessionObject, String rsaUserName) throws Exception {
        int integType = 1;
        if (sessionObject.has("RSA_AUTH_SESSION_OBJECTS")) {
            // optInt yields 0 when INTEG_TYPE is missing from the nested object, and 0 is not 1,
            // so that case selects the API connector rather than the SDK default.
            integType = sessionObject.optJSONObject("RSA_AUTH_SESSION_OBJECTS").optInt("INTEG_TYPE");
        } else {
            JSONObject rsaProps = getServerProps(policyId);
            if (rsaProps.has("INTEGRATION_TYPE")) {
                integType = rsaProps.optInt("INTEGRATION_TYPE");
            }
        }
        return ( 1 == integType ) ? new RSASDKConnector(policyId, sessionObject, rsaUserName) : new RSAAPIConnector(policyId, sessionObject, rsaUserName);
    }

    /**
     * Runs one step of the exchange and returns true only when the connector reports ACCESS_OK on
     * a request without onDemandAccess. Every other path returns false, normally after putting
     * statusMessage and status into responseObject. It returns false at once when RSA_AUTH_STATUS
     * is missing or empty, so load must have run for this session first.
     */
    public boolean authenticate(String loginName, JSONObject requestObject, JSONObject responseObject) throws Exception {
        // When set, the finally block calls clearAuthnSession on the connector; it is set once a
        // step ends the current exchange, such as a PIN being set, a follow-up code being checked,
        // a denial or a final success.
        Boolean closeSession = false;
        String messageType = "error";
        JSONObject authStatus = null;
        String errMsg = "";
        String errorMessage = null;
        RSAConnector rsaConnector = null;
        // SESSION and LOCALE are Java objects placed into requestObject by the caller, not JSON
        // values, hence the casts from opt.
        HttpSession session = (HttpSession) requestObject.opt("SESSION");
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle((Locale) requestObject.opt("LOCALE"));
        try {
            authStatus = (JSONObject) session.getAttribute("RSA_AUTH_STATUS");
            // No status object means load never ran for this session, so the step is refused
            // without contacting the server.
            if (authStatus == null || authStatus.length() == 0) {
                return false;
            }
            RSAAuthnStatus status = ACCESS_DENIED;
            // Reset on every call; only the NEXT_CODE_REQUIRED branch below fills it again, with
            // an empty object.
            authStatus.put("PASS_CODE_POLICY", new JSONObject());
            EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
            // The passcode arrives encrypted by the client and is decrypted here; a request
            // without passCode hands null to the decryption call.
            String passCode = ClientEncryptionHandler.getPlainText(requestObject.optString("passCode", null),false);
            // Created on first use so later steps of the same exchange share this object through
            // the session; the connector receives it below.
            if (session.getAttribute("RSA_AUTHENTICATION") == null) {
                session.setAttribute("RSA_AUTHENTICATION", new JSONObject());
            }
            JSONObject sessionObject = (JSONObject) session.getAttribute("RSA_AUTHENTICATION");
            Long policyId = enrollmentToken.getPolicyId();
            String rsaUserName = "";
            // Prefers the account name cached by doAuthenticate; otherwise builds it from the
            // policy's USER_NAME pattern, which throws with the username error key when the
            // pattern cannot be filled.
            if (session.getAttribute("RSA_USER_NAME") != null) {
                rsaUserName = (String) session.getAttribute("RSA_USER_NAME");
            } else {
                String userName = getServerProps(policyId).optString("USER_NAME");
                rsaUserName = getUserName(userName, enrollmentToken.getDomainName(), loginName);
            }
            rsaConnector = getRSAConnector(policyId,sessionObject, rsaUserName);
            // STATUS holds the enum stored by an earlier step; with none saved, the default
            // ACCESS_DENIED sends the request through a plain verifyPasscode.
            if (authStatus.has("STATUS")) {
                status = (RSAAuthnStatus) authStatus.getEnum(RSAAuthnStatus.class, "STATUS");
            }
            // A pending new-PIN state consumes the pin field instead of the passcode and always
            // returns false here: PIN_ACCEPTED gives a success message, with one key for on-demand
            // access and another otherwise, and any other result gives the not-accepted error. The
            // new status is saved either way.
            if (NEW_PIN_REQUIRED.equals(status)) {
                String pin = ClientEncryptionHandler.getPlainText(requestObject.optString("pin", null),false);
                status = rsaConnector.setPin(pin);
                closeSession = true;
                authStatus.put("STATUS", status);
                if (PIN_ACCEPTED.equals(status)) {
                    if (requestObject.opt("onDemandAccess") != null) {
                        messageType = "success";
                        errorMessage = "adssp.login.tfa.rsa_new_oda_pin_accepted";
                        responseObject.put("statusMessage", errorMessage);
                        responseObject.put("status", messageType);
                        return false;
                    } else {
                        messageType = "success";
                        errorMessage = "adssp.login.tfa.rsa_new_pin_accepted";
                        responseObject.put("statusMessage", errorMessage);
                        responseObject.put("status", messageType);
                        return false;
                    }
                } else {
                    messageType = "error";
                    errorMessage = "adssp.login.tfa.rsa_new_pin_not_accepted";
                    responseObject.put("statusMessage", errorMessage);
                    responseObject.put("status", messageType);
                    return false;
                }
            } else if (NEXT_CODE_REQUIRED.equals(status)) {
                status = rsaConnector.verifyNextPasscode(passCode);
                authStatus.put("STATUS", status);
                closeSession = true;
            } else {
                status = rsaConnector.verifyPasscode(passCode);
            }
            // For on-demand access a success is not final: the saved state becomes
            // NEXT_CODE_REQUIRED so the next request is handled as a follow-up code, and this call
            // still returns false.
            if (ACCESS_OK.equals(status)) {
                if (requestObject.opt("onDemandAccess") == null) {
                    closeSession = true;
                    return true;
                } else {
                    authStatus.put("STATUS", NEXT_CODE_REQUIRED);
                }
            } else if (NEW_PIN_REQUIRED.equals(status)) {
                rsaConnector.handlePinChange(authStatus);
                if (authStatus.has("statusObject")) {
                    responseObject.put("statusMessage", authStatus.optJSONObject("statusObject").optString("statusMessage"));
                    responseObject.put("status", authStatus.optJSONObject("statusObject").optString("status"));
                    authStatus.remove("statusObject");
                    return false;
                }
            } else if ( ACCESS_DENIED.equals(status) || NEXT_CODE_BAD.equals(status) ) {
                closeSession = true;
                messageType = "error";
                errorMessage = "adssp.mfa.domain_user.rsa.invalid_username_or_passcode";
                authStatus.put("STATUS", status);
                responseObject.put("statusMessage", errorMessage);
                responseObject.put("status", messageType);
                return false;
            }
            // Reached when the connector asks for a second code; the saved state makes the next
            // call take the verifyNextPasscode branch.
            if (NEXT_CODE_REQUIRED.equals(status)) {
                JSONObject rsaPinData = new JSONObject();
                authStatus.put("PASS_CODE_POLICY", rsaPinData);
                authStatus.put("STATUS", NEXT_CODE_REQUIRED);
                messageType = "success";
                errorMessage = "adssp.login.tfa.rsa_next_code_required";
                responseObject.put("statusMessage", errorMessage);
                responseObject.put("status", messageType);
                return false;
            }
            // Any status not handled above returns false with messageType still set to error.
            responseObject.put("statusMessage", errorMessage);
            responseObject.put("status", messageType);
            return false;
        } catch (Exception ex) {
            if (authStatus != null) {
                try {
                    authStatus.put("AUTH_STATE", 2);
                } catch (Exception e) {
                    out.log(Level.SEVERE, "RSAAuthenticator :: authenticate :: Exception", e);
                }
            }
            // An exception whose message is exactly TWO_FACTOR writes nothing here; any other
            // message is passed through, except that a message mentioning a missing sdconf.rec is
            // replaced by its localized text from the bundle chosen by LOCALE.
            if (!"TWO_FACTOR".equals(ex.getMessage())) {
                errMsg = ex.getMessage();
                errMsg = errMsg.contains("sdconf.rec not found") ? rb.getString("adssp.configuration.rsa.sdconf_absent_error") : errMsg;
                responseObject.put("statusMessage", errMsg);
                responseObject.put("status", messageType);
            }
            // A message key already chosen before the failure replaces the exception text written
            // just above.
            if (errorMessage != null) {
                responseObject.put("statusMessage", errorMessage);
                responseObject.put("status", messageType);
            }
            return false;
        } finally {
            if (closeSession) {
                try {
                    rsaConnector.clearAuthnSession();
                } catch (Exception e) {
                    out.log(Level.SEVERE, "RSAAuthenticator :: authenticate :: Exception", e);
                }
            }
        }
    }

    public static String getUserName(String userName, String domainName, String loginName) throws Exception {
        try {
            if (CommonUtil.isADSSPDomain(domainName)) {
                userName = loginName;
            } else {
                // Detection is case-insensitive but replace matches case exactly, so only the
                // spelling %domainDNSName% is substituted; the domain value is lowercased before
                // insertion.
                if (userName.toLowerCase().contains("domainDNSName%".toLowerCase())) {
                    String domainDNSName = DomainHandler.getDomainData("DOMAIN_NAME", domainName, "DOMAIN_DNS_NAME");
                    userName = userName.replace("%domainDNSName%", domainDNSName.toLowerCase());
                }
                if (userName.toLowerCase().contains("domainFlatName%".toLowerCase())) {
                    String domainFlatName = DomainHandler.getDomainData("DOMAIN_NAME", domainName, "DOMAIN_FLAT_NAME");
                    userName = userName.replace("%domainFlatName%", domainFlatName.toLowerCase());
                }
                // The login name is lowercased before it is inserted.
                if (userName.toLowerCase().contains("userName%".toLowerCase())) {
                    userName = userName.replace("%userName%", loginName.toLowerCase());
                }
                // userPrincipalName and mail are fetched together in one directory lookup, and
                // only when the pattern asks for either; their values are inserted as stored,
                // without lowercasing.
                if (userName.toLowerCase().contains("userPrincipalName%".toLowerCase()) || userName.toLowerCase().contains("emailId%".toLowerCase())) {
                    Properties properties = DomainHandler.getUnAuthenticatedDomainDetails(domainName, "DOMAIN_NAME");
                    ArrayList<String> attrList = new ArrayList<>();
                    String userPrincipalName = "", eMail = "";
                    attrList.add("userPrincipalName");
                    attrList.add("mail");
                    Properties userDetails = UserUtil.getObjValList(loginName, properties, attrList);
                    // Each attribute comes back as a list and only its first value is used. A
                    // missing attribute fails only when the pattern needs it, e.g. a user without
                    // mail fails under a pattern with %emailId% but passes under one with only
                    // %userPrincipalName%.
                    if (userDetails.get("userPrincipalName") != null) {
                        userPrincipalName = (String) ((ArrayList) userDetails.get("userPrincipalName")).get(0);
                    } else if (userName.toLowerCase().contains("userPrincipalName%".toLowerCase()) && "".equals(userPrincipalName)) {
                        throw new Exception("adssp.login.tfa.duoweb_username_error");
                    }
                    if (userDetails.get("mail") != null) {
                        eMail = (String) ((ArrayList) userDetails.get("mail")).get(0);
                    } else if (userDetails.get("mail") == null && userName.toLowerCase().contains("emailId%".toLowerCase())) {
                        throw new Exception("adssp.login.tfa.duoweb_username_error");
                    }
                    userName = userName.replace("%userPrincipalName%", userPrincipalName);
                    userName = userName.replace("%emailId%", eMail);
                }
                // Custom report fields act as extra placeholders named %LDAP_NAME%; their values
                // are fetched in one lookup whenever any custom field exists, and a placeholder
                // whose attribute has no value becomes the empty string.
                JSONArray customfields = ReportAttributeHandler.getInstance().getFieldList();
                if (customfields.length() > 0) {
                    ArrayList<String> ldapAttributes = new ArrayList<>();
                    for (int i = 0; i < customfields.length(); i++) {
                        JSONObject prop = customfields.getJSONObject(i);
                        ldapAttributes.add(prop.optString("LDAP_NAME", null));
                    }
                    Properties properties = DomainHandler.getUnAuthenticatedDomainDetails(domainName, "DOMAIN_NAME");
                    Properties customAttrDetails = UserUtil.getObjValList(loginName, properties, ldapAttributes);
                    for (int i = 0; i < customfields.length(); i++) {
                        String customAttrValue = "";
                        JSONObject prop = customfields.getJSONObject(i);
                        if (userName.toLowerCase().contains("%" + prop.optString("LDAP_NAME").toLowerCase() + "%")) {
                            if (customAttrDetails.get(prop.optString("LDAP_NAME", null)) != null) {
                                customAttrValue = (String) ((ArrayList) customAttrDetails.get(prop.optString("LDAP_NAME", null))).get(0);
                            }
                            userName = userName.replace("%" + prop.optString("LDAP_NAME", null) + "%", customAttrValue);
                        }
                    }
                }
                // Separator tokens are turned into literal characters after the named placeholders
                // are filled, and the empty token is dropped, e.g. jdoe%\%corp becomes jdoe\corp
                // and jdoe%%  becomes jdoe.
                userName = userName.replace("%\\%", "\\");
                userName = userName.replace("%@%", "@");
                userName = userName.replace("%%", "");
                // A name reduced to nothing or to a bare separator means every filled value was
                // empty, so it is refused.
                if ("".equals(userName) || "\\".equals(userName) || "@".equals(userName)) {
                    throw new Exception("adssp.login.tfa.duoweb_username_error");
                }
            }
            return userName;
        } catch (Exception e) {
            out.log(Level.SEVERE, "RSAAuthenticator :: getUserName :: Exception", e);
            throw new Exception("adssp.login.tfa.duoweb_username_error");
        }
    }

    /**
     * Returns the position of value in infixArray, or 0 when it is absent or a lookup throws;
     * callers use the index to pick the matching label, so an unknown infix falls back to the
     * backslash label.
     */
    public static int getUserNameInfixIndex(String value, JSONArray infixArray) {
        try {
            for (int i = 0; i < infixArray.length(); i++) {
                if (value.equals(infixArray.get(i))) {
                    return i;
                }
            }
            return 0;
        } catch (Exception e) {
            out.log(Level.SEVERE, "RSAAuthenticator :: getUserNameInfixIndex :: Exception", e);
            return 0;
        }
    }

    /**
     * Returns the CLIENT_VALUE whose SERVER_VALUE equals value; if several match the last wins,
     * and no match or a failure gives the empty string.
     */
    public static String getUserNamePrefixSufixValue(String value, JSONArray array) {
        String result = "";
        try {
            for (int i = 0; i < array.length(); i++) {
                if (value.equals(array.getJSONObject(i).optString("SERVER_VALUE", null))) {
                    result = array.getJSONObject(i).optString("CLIENT_VALUE", null);
                }
            }
        } catch (Exception e) {
            out.log(Level.SEVERE, "RSAAuthenticator :: getUserNamePrefixSufixValue :: Exception", e);
        }
        return result;
    }

    /**
     * Creates the status with AUTH_STATE 1 only when none exists or it is empty, so calling it
     * again keeps an exchange in progress; the session's status object is then placed in the
     * response as RSA_AUTH_STATUS.
     */
    public void load(JSONObject requestObject, JSONObject responseObject) throws Exception {
        HttpSession session = (HttpSession) requestObject.opt("SESSION");
        JSONObject authStatus = (JSONObject) session.getAttribute("RSA_AUTH_STATUS");
        if (authStatus == null || authStatus.length() == 0) {
            authStatus = new JSONObject();
            authStatus.put("AUTH_STATE", 1);
            session.setAttribute("RSA_AUTH_STATUS", authStatus);
        }
        responseObject.put("RSA_AUTH_STATUS", authStatus);
    }

    /**
     * Logs and returns false instead of throwing, which doEnrollmentAction turns into a failure
     * response and audit entry.
     */
    public boolean remove(Long loginId) throws Exception {
        try {
            EnrollmentHandler.removeRegistered(loginId, MFAConfigurationHandler.RSA_VERIFICATION_ID);
            return true;
        } catch (Exception e) {
            out.log(Level.SEVERE, "RSAAuthenticator :: remove :: Exception", e);
            return false;
        }
    }

    /**
     * Wraps authenticate into STATUS success, failure or error plus a MESSAGE key. On failure
     * MESSAGE_TYPE carries the status authenticate wrote, which is success for informational steps
     * such as an accepted PIN, and callers use it to choose between sSTATUS and eSTATUS. error
     * with a fixed unexpected-error key is used only when the call throws.
     */
    public void validate(String loginName, JSONObject requestObject, JSONObject responseObject) throws Exception {
        String status;
        String message;
        try {
            JSONObject tmpObject = new JSONObject();
            if (authenticate(loginName, requestObject, tmpObject)) {
                responseObject.put("IS_RSA_AUTHENTICATED", true);
                status = "success";
            } else {
                status = "failure";
                responseObject.put("MESSAGE_TYPE", tmpObject.optString("status"));
            }
            // Taken for success too, so MESSAGE is whatever statusMessage authenticate left, or
            // the empty string when it set none.
            message = tmpObject.optString("statusMessage");
        } catch (Exception e) {
            status = "error";
            message = "adssp.mfa.domain_user.rsa.error_unexpected";
            out.log(Level.SEVERE, "RSAAuthenticator :: validate :: Exception", e);
        }
        responseObject.put("STATUS", status);
        responseObject.put("MESSAGE", message);
    }

    /**
     * Records the enrollment for this login with the current time, which loadListViewData later
     * formats.
     */
    public void register(Long loginId) throws Exception {
        EnrollmentHandler.register(loginId, MFAConfigurationHandler.RSA_VERIFICATION_ID, System.currentTimeMillis());
    }

    /**
     * Reports every user as enrolled, whatever the arguments.
     */
    @Override
    public String isEnrolled(Long authId, Long loginID, Long policyID, String userName, String domainName, JSONObject prop) {
        return "TRUE";
    }

    /**
     * Removes the registration for all given users in one call, then writes an audit row for each
     * user whose entry in USERS_VS_ENROLLMENT_TYPE has bit 64 set. If removal or auditing throws,
     * those users get a failure row carrying the exception message and the exception is rethrown.
     * A domain name equal, ignoring case, to the fixed literal is audited under the technician
     * policy name, any other under each user's own policy.
     */
    @Override
    public void disEnroll(String fullDomainName, String[] loginNames, boolean requiredEnrollment, Long initiatorId, Long enrollmentTypeID, JSONObject disEnrollObject) throws Exception {
        JSONObject usersEnrollmentType = disEnrollObject.optJSONObject("USERS_VS_ENROLLMENT_TYPE");
        try {
            // The derived column selects the user ids to remove, and requiredEnrollment is passed
            // on unchanged.
            DerivedColumn userIDColumn = MFAUtil.getDerivedColumnForDisenrollment(fullDomainName, loginNames, initiatorId);
            EnrollmentHandler.removeRegistered(userIDColumn, MFAConfigurationHandler.RSA_VERIFICATION_ID, requiredEnrollment);
            for (int i = 0; i < loginNames.length; i++) {
                // e.g. a type value of 65 has bit 64 set and is audited while 1 is skipped; users
                // missing from the map read as 0 and are skipped.
                if ( (usersEnrollmentType.optLong(loginNames[i]) & 64L ) == 64L) {
                    MFAAudit.addMFAEnrollmentAudit(loginNames[i], fullDomainName, disEnrollObject.optString("INITIATED_BY"), disEnrollObject.optString("INITIATER_DOMAIN_NAME"),
                            "ADSelfService Plus Authentication".equalsIgnoreCase(fullDomainName) ? PolicyHandler.getPolicyName(PolicyHandler.getTechnicianPolicyID()) : PolicyHandler.getPolicyName(PolicyHandler.getPolicyId(fullDomainName, loginNames[i])),
                            disEnrollObject.optInt("MFA_ENROLLMENT_AUDIT_TYPE_ID"), disEnrollObject.optInt("MFA_ENROLLMENT_MODULE_ID"), disEnrollObject.optInt("MFA_ENROLLMENT_ACCESS_MODE_ID"), MFAConfigurationHandler.RSA_VERIFICATION_ID,
                            MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.RSA_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME"), System.currentTimeMillis(),
                            disEnrollObject.optString("IP_ADDRESS"), disEnrollObject.optString("HOST"), disEnrollObject.optString("USER_AGENT"), 1, "adssp.common.text.success");
                }
            }
            out.log(Level.INFO, "RSAAuthenticator DisEnrolled Users ::: " + Arrays.toString(loginNames));
        } catch (Exception e) {
            for (int i = 0; i < loginNames.length; i++) {
                if ( (usersEnrollmentType.optLong(loginNames[i]) & 64L) == 64L) {
                    MFAAudit.addMFAEnrollmentAudit(loginNames[i], fullDomainName, disEnrollObject.optString("INITIATED_BY"), disEnrollObject.optString("INITIATER_DOMAIN_NAME"),
                            "ADSelfService Plus Authentication".equalsIgnoreCase(fullDomainName) ? PolicyHandler.getPolicyName(PolicyHandler.getTechnicianPolicyID()) : PolicyHandler.getPolicyName(PolicyHandler.getPolicyId(fullDomainName, loginNames[i])),
                            disEnrollObject.optInt("MFA_ENROLLMENT_AUDIT_TYPE_ID"), disEnrollObject.optInt("MFA_ENROLLMENT_MODULE_ID"), disEnrollObject.optInt("MFA_ENROLLMENT_ACCESS_MODE_ID"), MFAConfigurationHandler.RSA_VERIFICATION_ID,
                            MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.RSA_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME"), System.currentTimeMillis(),
                            disEnrollObject.optString("IP_ADDRESS"), disEnrollObject.optString("HOST"), disEnrollObject.optString("USER_AGENT"), 3, e.getMessage());
                }
            }
            throw e;
        }
    }

    /**
     * Handles one self-enrollment request. It removes the registration only when the token is
     * already enrolled or has nothing enrollable, IS_EDIT is true and ACTION is REMOVE; any other
     * request loads the form when no passCode is sent or checks the submitted code. Success is
     * signalled by throwing ADSSPException with REGISTRATION_SUCCESS or SUCCESS after the response
     * and audit are written, so callers must read those exceptions as outcomes.
     */
    @Override
    public void doEnrollmentAction(JSONObject requestObject, JSONObject responseObject) throws Exception {
        HttpSession session = (HttpSession) requestObject.opt("SESSION");
        EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
        String attributeAction = requestObject.optString("ACTION");
        boolean isEdit = requestObject.optBoolean("IS_EDIT");
        if (((!enrollmentToken.isEnrolled() && enrollmentToken.containsEnrollableAuths()) || !isEdit || !attributeAction.equalsIgnoreCase("REMOVE"))) {
            if (requestObject.has("passCode")) {
                JSONObject result = new JSONObject();
                String loginName = enrollmentToken.getLoginName();
                // When the system parameter RSA_AUTH_MAPPING_ATTR names a directory attribute, its
                // first value replaces the login name; a user without that attribute keeps the
                // login name.
                if (ADSSPPersUtil.getSyMParameter("RSA_AUTH_MAPPING_ATTR") != null) {
                    String mappingAttr = ADSSPPersUtil.getSyMParameter("RSA_AUTH_MAPPING_ATTR");
                    String domainName = enrollmentToken.getDomainName();
                    Properties properties = DomainHandler.getUnAuthenticatedDomainDetails(domainName, "DOMAIN_NAME");
                    ArrayList<String> attrList = new ArrayList<>();
                    attrList.add(mappingAttr);
                    Properties userDetails = UserUtil.getObjValList(loginName, properties, attrList);
                    if (userDetails.get(mappingAttr) != null) {
                        loginName = (String) ((ArrayList) userDetails.get(mappingAttr)).get(0);
                    }
                }
                validate(loginName, requestObject, result);
                // validate always sets STATUS, so this comparison has a value; on success the
                // enrollment time is recorded before auditing.
                if (result.optString("STATUS", null).equalsIgnoreCase("SUCCESS")) {
                    register(enrollmentToken.getLoginId());
                    responseObject.put("sSTATUS", "SUCCESS");
                    MFAAudit.addMFAEnrollmentLog(requestObject, enrollmentToken, "SELF_ENROLLMENT", "Enroll", MFAConfigurationHandler.RSA_VERIFICATION_ID, 1, "adssp.common.text.success");
                    throw new ADSSPException("REGISTRATION_SUCCESS");
                }
                // Reloads the saved status into the response so the form shows the current step;
                // the audit result code depends on whether validate reported error or a plain
                // failure.
                load(requestObject, responseObject);
                MFAAudit.addMFAEnrollmentLog(requestObject, enrollmentToken, "SELF_ENROLLMENT", "Enroll", MFAConfigurationHandler.RSA_VERIFICATION_ID, result.optString("STATUS", "").equalsIgnoreCase("error") ? 3 : 6, result.optString("MESSAGE", "adssp.common.text.failure"));
                // An informational step, such as an accepted PIN, goes out as sSTATUS so the
                // client does not show it as an error; failures go out as eSTATUS.
                responseObject.put(result.optString("MESSAGE_TYPE").equalsIgnoreCase("SUCCESS") ? "sSTATUS" : "eSTATUS", result.optString("MESSAGE", null));
            } else {
                // No code submitted: the client gets the enroll component, icon class and display
                // name from the authenticator details to draw the form.
                load(requestObject, responseObject);
                responseObject.put("LOAD", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.RSA_VERIFICATION_ID)).optString("VERIFICATION_ENROLL_COMPONENT", null));
                responseObject.put("ICON_CLASS", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.RSA_VERIFICATION_ID)).optString("AUTHENTICATOR_ICON_CLASS", null));
                responseObject.put("AUTH_DISPLAY_NAME", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.RSA_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME", null));
            }
        } else {
            // Failure is answered in the response and the audit; success also throws, like the
            // enrollment path.
            if (remove(enrollmentToken.getLoginId())) {
                responseObject.put("sSTATUS", "Success");
                MFAAudit.addMFAEnrollmentLog(requestObject, enrollmentToken, "SELF_DISENROLLMENT", "DisEnroll", MFAConfigurationHandler.RSA_VERIFICATION_ID, 1, "adssp.common.text.success");
                throw new ADSSPException("SUCCESS");
            } else {
                MFAAudit.addMFAEnrollmentLog(requestObject, enrollmentToken, "SELF_DISENROLLMENT", "DisEnroll", MFAConfigurationHandler.RSA_VERIFICATION_ID, 3, "adssp.common.text.failure");
                responseObject.put("eSTATUS", "Failure");
            }
        }
    }

    /**
     * Handles one login-time request. A passCode counts only while no new PIN is pending and a pin
     * only while one is, and either must pass the captcha unless the RSA bit of HIDE_CAPTCHA is
     * set. The account name is rebuilt and cached after validation, so authenticate uses the name
     * cached by an earlier call or builds it itself. Success is signalled by throwing
     * VERIFICATION_SUCCESS.
     */
    @Override
    public void doAuthenticate(JSONObject requestObject, JSONObject responseObject) throws Exception {
        HttpSession session = (HttpSession) requestObject.opt("SESSION");
        JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
        EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
        // The RSA bit is read from the default captcha bit map and tested against HIDE_CAPTCHA
        // both here and in the CAPTCHA flag at the end.
        Long captchaBitValueForRSA = MFAUtil.getDefaultCaptchaBitValues().getLong("RSA_AUTHENTICATOR");
        requestObject.put("LOGIN_ID", mfaProps.optLong("LOGIN_ID"));
        JSONObject authStatus = (JSONObject) session.getAttribute("RSA_AUTH_STATUS");
        // The two flags are exclusive: a saved NEW_PIN_REQUIRED makes a passCode field be ignored
        // and a pin field be acted on.
        boolean isPasscode = requestObject.has("passCode") && (!authStatus.has("STATUS") || !((RSAAuthnStatus) authStatus.getEnum(RSAAuthnStatus.class, "STATUS")).equals(RSAAuthnStatus.NEW_PIN_REQUIRED));
        boolean isPin = requestObject.has("pin") && ((RSAAuthnStatus) authStatus.getEnum(RSAAuthnStatus.class, "STATUS")).equals(RSAAuthnStatus.NEW_PIN_REQUIRED);
        if (isPasscode || isPin) {
            // Any overlap between HIDE_CAPTCHA and the RSA bit skips validateCaptcha; otherwise a
            // failed captcha leaves the response to validateCaptcha and no code is checked.
            if ((mfaProps.optLong("HIDE_CAPTCHA") & captchaBitValueForRSA) != 0 || SelfServiceUtil.validateCaptcha(requestObject, responseObject)) {
                JSONObject result = new JSONObject();
                String loginName = enrollmentToken.getLoginName();
                if (ADSSPPersUtil.getSyMParameter("RSA_AUTH_MAPPING_ATTR") != null) {
                    String mappingAttr = ADSSPPersUtil.getSyMParameter("RSA_AUTH_MAPPING_ATTR");
                    String domainName = enrollmentToken.getDomainName();
                    Properties properties = DomainHandler.getUnAuthenticatedDomainDetails(domainName, "DOMAIN_NAME");
                    ArrayList<String> attrList = new ArrayList<>();
                    attrList.add(mappingAttr);
                    Properties userDetails = UserUtil.getObjValList(loginName, properties, attrList);
                    if (userDetails.get(mappingAttr) != null) {
                        loginName = (String) ((ArrayList) userDetails.get(mappingAttr)).get(0);
                    }
                }
                validate(loginName, requestObject, result);
                String statusMessage = result.optString("MESSAGE", null);
                // Success is audited and passed to enrollBlocking as a successful attempt before
                // the outcome exception is thrown.
                if (result.optString("STATUS", null).equalsIgnoreCase("SUCCESS")) {
                    MFAAudit.addMFAAccessAuthenticatorAudit(MFAConfigurationHandler.RSA_VERIFICATION_ID, "adssp.login.tfa.rsa_heading", 1, "adssp.common.text.success");
                    MFAUtil.enrollBlocking(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(), true, requestObject);
                    throw new ADSSPException("VERIFICATION_SUCCESS");
                } else if (result.optString("STATUS").equalsIgnoreCase("FAILURE")) {
                    // Blocking on failures is on unless the session explicitly holds false for
                    // IS_MODULE_BLOCKING_ENABLED.
                    Boolean isModuleEnabled = session.getAttribute("IS_MODULE_BLOCKING_ENABLED") != null ? (Boolean)session.getAttribute("IS_MODULE_BLOCKING_ENABLED") : true;
                    // PIN-step messages are audited with the same result code as a success, even
                    // though validate reported failure.
                    if (statusMessage.equalsIgnoreCase("adssp.login.tfa.rsa_new_pin_accepted") || statusMessage.equalsIgnoreCase("adssp.login.tfa.rsa_new_pin_required")) {
                        MFAAudit.addMFAAccessAuthenticatorAudit(MFAConfigurationHandler.RSA_VERIFICATION_ID, "adssp.login.tfa.rsa_heading", 1, statusMessage);
                    } else {
                        // Wrong-passcode messages are audited with one code when blocking is on
                        // and another when it is off; any other failure gets a third code.
                        MFAAudit.addMFAAccessAuthenticatorAudit(MFAConfigurationHandler.RSA_VERIFICATION_ID, "adssp.login.tfa.rsa_heading", "adssp.login.tfa.rsa_invalid_passcode".equals(result.optString("MESSAGE")) || "adssp.mfa.domain_user.rsa.invalid_username_or_passcode".equals(result.optString("MESSAGE")) ? isModuleEnabled ? 2 : 6 : 3, result.optString("MESSAGE"));
                    }
                    // Only a wrong passcode counts toward blocking; when enrollBlocking reports
                    // the account as blocked, the saved status is dropped so the next load starts
                    // a new exchange.
                    if (("adssp.login.tfa.rsa_invalid_passcode".equals(result.optString("MESSAGE")) || "adssp.mfa.domain_user.rsa.invalid_username_or_passcode".equals(result.optString("MESSAGE"))) && isModuleEnabled) {
                        JSONObject prop = MFAUtil.enrollBlocking(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(), false, requestObject);
                        if (prop.optString("statusMsg").equals("adssp.security.que.rp.ua.page.account.blocked")) {
                            session.removeAttribute("RSA_AUTH_STATUS");
                        }
                    }
                    responseObject.put(result.optString("MESSAGE_TYPE").equalsIgnoreCase("SUCCESS") ? "sSTATUS" : "eSTATUS", result.optString("MESSAGE", null));
                }
            }
        } else {
            // A request with neither usable field only loads the page, so the client gets the
            // authentication component and icon class.
            responseObject.put("LOAD", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.RSA_VERIFICATION_ID)).optString("VERIFICATION_AUTH_COMPONENT", null));
            responseObject.put("ICON_CLASS", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.RSA_VERIFICATION_ID)).optString("AUTHENTICATOR_ICON_CLASS", null));
        }
        // Runs for every request, so a pattern that cannot be filled shows as AUTH_ERROR_MESSAGE
        // even on the first page load; on failure any name cached earlier stays in the session.
        try {
            String userName = getServerProps(enrollmentToken.getPolicyId()).optString("USER_NAME");
            String rsaUserName = getUserName(userName, enrollmentToken.getDomainName(), enrollmentToken.getLoginName());
            session.setAttribute("RSA_USER_NAME", rsaUserName);
        } catch (Exception e) {
            responseObject.put("AUTH_ERROR_MESSAGE", "adssp.login.tfa.duoweb_username_error");
            out.log(Level.SEVERE, "RSAAuthenticator :: doAuthenticate :: Exception", e);
        }
        // Called last so the response carries the status after any changes above; CAPTCHA is true
        // when the RSA bit is clear in HIDE_CAPTCHA.
        load(requestObject, responseObject);
        responseObject.put("CAPTCHA", (mfaProps.optLong("HIDE_CAPTCHA") & captchaBitValueForRSA) == 0);
    }

    /**
     * Reads the saved settings for this authenticator and policy from RSA_CONFIG_TABLE through
     * MFAConfigurationHandler; callers read USER_NAME and INTEGRATION_TYPE from the result.
     */
    public static JSONObject getServerProps(Long policyId) {
        JSONObject rsaProps = MFAConfigurationHandler.getServerProps(MFAConfigurationHandler.RSA_VERIFICATION_ID, policyId, RSAAuthenticator.RSA_CONFIG_TABLE);
        return rsaProps;
    }

    /**
     * Prepares the admin form: builds the option list from the fixed tokens plus one %LDAP_NAME%
     * option per custom field, splits the saved USER_NAME into prefix, infix and suffix tokens,
     * rewrites USER_NAME into its display form, blanks the REST credentials, and reports whether
     * the SDK is present and the record file name of the chosen config.
     */
    @Override
    public void getConfiguration(Long authId, Long policyID, JSONObject requestObject, JSONObject responseObject) throws Exception {
        JSONObject rsaProps = getServerProps(policyID);
        JSONArray prefixSufixOptions = new JSONArray();
        for (int i = 0; i < RSAAuthenticator.SUPPORTED_RSA_USER_PREFIX_SUFFIX_LABEL.length; i++) {
            prefixSufixOptions.put(new JSONObject().put("CLIENT_VALUE", RSAAuthenticator.SUPPORTED_RSA_USER_PREFIX_SUFFIX_LABEL[i]).put("SERVER_VALUE", RSAAuthenticator.SUPPORTED_RSA_USER_PREFIX_SUFFIX[i]));
        }
        JSONArray customfields = ReportAttributeHandler.getInstance().getFieldList();
        for (int i = 0; i < customfields.length(); i++) {
            JSONObject prop = customfields.getJSONObject(i);
            prefixSufixOptions.put(new JSONObject().put("CLIENT_VALUE", (String) prop.get("DISPLAY_NAME")).put("SERVER_VALUE", "%" + (String) prop.get("LDAP_NAME") + "%"));
        }
        Boolean isLocalUserPolicy=PolicyHandler.isLocalUserPolicyID(policyID);
        // With no saved pattern the defaults are %userName% followed by the empty infix and empty
        // suffix for a local-user policy, or by %@% and %domainDNSName% otherwise.
        if ("".equals(rsaProps.optString("USER_NAME"))) {
            rsaProps.put("RSA_USER_PREFIX", new JSONArray(SUPPORTED_RSA_USER_PREFIX_SUFFIX).get(4));
            rsaProps.put("RSA_USER_INFIX", isLocalUserPolicy?new JSONArray(RSAAuthenticator.SUPPORTED_RSA_USER_INFIX).get(2):new JSONArray(RSAAuthenticator.SUPPORTED_RSA_USER_INFIX).get(1));
            rsaProps.put("RSA_USER_SUFFIX",isLocalUserPolicy?new JSONArray(RSAAuthenticator.SUPPORTED_RSA_USER_PREFIX_SUFFIX).get(3): new JSONArray(RSAAuthenticator.SUPPORTED_RSA_USER_PREFIX_SUFFIX).get(0));
        } else {
            String userName = rsaProps.optString("USER_NAME");
            // The reluctant pattern takes tokens left to right, e.g. %userName%%@%%domainDNSName%
            // yields %userName%, %@% and %domainDNSName%; USER_NAME is then replaced by their
            // labels, user_name@domain_dns_name, with EMPTY labels removed.
            Pattern pattern = Pattern.compile("%(.*?)%");
            Matcher match = pattern.matcher(userName);
            String preFix = match.find() ? match.group(0) : "%userName%";
            rsaProps.put("RSA_USER_PREFIX", preFix);
            preFix = getUserNamePrefixSufixValue(match.group(0), prefixSufixOptions);
            String inFix = match.find() ? match.group(0) : "%@%";
            rsaProps.put("RSA_USER_INFIX", inFix);
            inFix = new JSONArray(RSAAuthenticator.SUPPORTED_RSA_USER_INFIX_LABEL).get(getUserNameInfixIndex(match.group(0), new JSONArray(RSAAuthenticator.SUPPORTED_RSA_USER_INFIX))).toString();
            String suFix = match.find() ? match.group(0) : "%domainDNSName%";
            rsaProps.put("RSA_USER_SUFFIX", suFix);
            suFix = getUserNamePrefixSufixValue(match.group(0), prefixSufixOptions);
            rsaProps.put("USER_NAME", (preFix + inFix + suFix).replaceAll("EMPTY", ""));
        }
        rsaProps.put("RSA_USER_PREFIX_SUFFIX_OPTIONS", prefixSufixOptions);
        rsaProps.put("SUPPORTED_RSA_USER_INFIX", new JSONArray(RSAAuthenticator.SUPPORTED_RSA_USER_INFIX));
        rsaProps.put("SUPPORTED_RSA_USER_INFIX_LABEL", new JSONArray(RSAAuthenticator.SUPPORTED_RSA_USER_INFIX_LABEL));
        rsaProps.put("RESTAPI_ACCESS_KEY", "");
        rsaProps.put("RESTAPI_ACCESS_ID", "");
        // The config id comes from the request when it has CONFIG_ID, else from the policy
        // mapping; when neither exists it stays null and no file name is reported.
        Criteria criteria = new Criteria(Column.getColumn(RSAAuthenticator.CONFIG_VS_POLICY_MAPPING_TABLE, "POLICY_ID"), policyID, 0);
        criteria = criteria.and(new Criteria(Column.getColumn(RSAAuthenticator.CONFIG_VS_POLICY_MAPPING_TABLE, "AUTH_ID"), authId, 0));
        Long configuredId = (Long) DBUtil.getColumnValue(RSAAuthenticator.CONFIG_VS_POLICY_MAPPING_TABLE, "CONFIG_ID", criteria);
        Long configId;
        if (configuredId != null) {
            configId = requestObject.has("CONFIG_ID") ? requestObject.optLong("CONFIG_ID") : configuredId;
        } else {
            configId = requestObject.has("CONFIG_ID") ? requestObject.optLong("CONFIG_ID") : null;
        }
        // Tells the form whether the SDK can be used, independent of which integration type is
        // saved.
        responseObject.put("IS_RSA_API_PRESENT", RSASDKConnector.isRSASDKPresent());
        if (configId != null) {
            String sdConf = RSASDKConnector.getNameOfSdconf(configId);
            if (sdConf != null) {
                responseObject.put("RSA_FILE_NAME", sdConf);
            }
        }
        responseObject.put("RSA_PROPS", rsaProps);
    }

    /**
     * Formats the stored enrollment time of the token's user in the request locale for the list
     * view.
     */
    @Override
    public void loadListViewData(JSONObject requestObject, JSONObject responseObject) throws Exception {
        HttpSession session = (HttpSession) requestObject.opt("SESSION");
        EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
        responseObject.put("ENROLLED_TIME", EnrollmentHandler.getFormattedEnrolledTime(enrollmentToken.getLoginId(), (Locale) requestObject.get("LOCALE"), EnrollmentHandler.getEnrolledTime(enrollmentToken.getLoginId(), MFAConfigurationHandler.RSA_VERIFICATION_ID)));
    }

    /**
     * Saves the form. When isRSAValuesChanged is false only the policy-to-config mapping is
     * updated, and only if CONFIG_ID was sent. Otherwise USER_NAME is joined from the three tokens
     * and refused when both ends are domain tokens or both ends are equal, e.g. %domainFlatName%
     * with %domainDNSName%, or %userName% at both ends. Errors come back as false with a message
     * key, texts not starting with adssp. being replaced by a fixed internal-error key, and
     * assignUnMappedPolicies runs on every exit.
     */
    @Override
    public boolean setConfiguration(Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception {
        boolean isRSAValuesChanged = requestObject.optBoolean("isRSAValuesChanged");
        Long configId = requestObject.has("CONFIG_ID") ? requestObject.getLong("CONFIG_ID") : null;
        try {
            if (isRSAValuesChanged) {
                String accountName = requestObject.getString("RSA_USER_PREFIX") + requestObject.getString("RSA_USER_INFIX") + requestObject.getString("RSA_USER_SUFFIX");
                requestObject.put("USER_NAME", accountName);
                String userPatternPrefix = requestObject.getString("RSA_USER_PREFIX");
                String userPatternSuffix = requestObject.getString("RSA_USER_SUFFIX");
                if ((userPatternPrefix.equals("%domainFlatName%") || userPatternPrefix.equals("%domainDNSName%")) && (userPatternSuffix.equals("%domainFlatName%") || userPatternSuffix.equals("%domainDNSName%"))) {
                    throw new Exception("adssp.configuration.mfa.authenticators.rsa.alert_invalid_user_name_pattern");
                }
                if (userPatternPrefix.equals(userPatternSuffix)) {
                    throw new Exception("adssp.configuration.mfa.authenticators.rsa.alert_invalid_user_name_pattern");
                }
                // A CONFIG_ID of 0 is treated as no config, so setServerProps falls back to the
                // config already mapped to the policy.
                if (configId != null && configId == 0) {
                    configId = null;
                }
                int integType = requestObject.optInt("INTEGRATION_TYPE");
                // Only integration type 2 carries credentials; they arrive client-encrypted and
                // are decrypted before being handed to setServerProps.
                if (integType == 2) {
                    requestObject.put("RESTAPI_ACCESS_KEY", ClientEncryptionHandler.getPlainText(requestObject.optString("RESTAPI_ACCESS_KEY", null),false));
                    if (requestObject.optBoolean("RESTAPI_IS_HMAC_ENABLED")) {
                        requestObject.put("RESTAPI_ACCESS_ID", ClientEncryptionHandler.getPlainText(requestObject.optString("RESTAPI_ACCESS_ID", null),false));
                    }
                }
                return setServerProps(policyId, configId, requestObject);
            } else {
                if (configId != null) {
                    MFAConfigurationHandler.setAuthConfigVsPolicyMapping(MFAConfigurationHandler.RSA_VERIFICATION_ID, policyId, configId);
                }
                return true;
            }
        } catch (Exception e) {
            String message = e.getMessage().startsWith("adssp.") ? e.getMessage() : "adssp.nonad.pwdsync.servicenow.config_internal_error";
            responseObject.put("messageType", "error");
            responseObject.put("statusMessage", message);
            return false;
        } finally {
            MFAConfigurationHandler.assignUnMappedPolicies();
        }
    }

    /**
     * Tests the submitted settings with a fresh connector before anything is saved, so a failed
     * test throws and stores nothing. For type 1 the test uses the RSA_SD_CONF object from the
     * request, tagged with the given config id or, when none, the id already mapped to the policy.
     * After setServerDetails saves, the record file is copied to sdconf_<id>.rec for the id now
     * mapped, and rsa_api_<id>.properties is written with SDCONF_LOC pointing at it.
     */
    public static boolean setServerProps(Long policyId, Long configId, JSONObject requestObject) throws Exception {
        int integType = requestObject.optInt("INTEGRATION_TYPE");
        String rsaApiProps = "";
        String sdconfPath = "";
        RSAConnector rsaConnector;
        JSONObject testParams;
        Long configuredId = null;
        if (integType == 1) {
            rsaConnector = new RSASDKConnector();
            testParams = (JSONObject) requestObject.get("RSA_SD_CONF");
            if (configId == null) {
                Criteria criteria = new Criteria(Column.getColumn(RSAAuthenticator.CONFIG_VS_POLICY_MAPPING_TABLE, "POLICY_ID"), policyId, 0);
                criteria = criteria.and(new Criteria(Column.getColumn(RSAAuthenticator.CONFIG_VS_POLICY_MAPPING_TABLE, "AUTH_ID"), MFAConfigurationHandler.RSA_VERIFICATION_ID, 0));
                configuredId = (Long) DBUtil.getColumnValue(RSAAuthenticator.CONFIG_VS_POLICY_MAPPING_TABLE, "CONFIG_ID", criteria);
                testParams.put("configId", configuredId);
            } else {
                testParams.put("configId", configId);
            }
        } else {
            rsaConnector = new RSAAPIConnector();
            // The API type tests on a copy of the whole request, so changes made during the test
            // do not reach requestObject.
            testParams = new JSONObject(requestObject.toString());
        }
        rsaConnector.test(testParams);
        // For the API type with an existing config id, that config's SDK file paths are computed
        // so they can be deleted after saving.
        if (integType == 2 && configId != null) {
            rsaApiProps = RSAAuthenticator.RSA_SDK_PROPS_PATH_PREFIX + configId + ".properties";
            sdconfPath = RSAAuthenticator.RSA_SDCONF_PATH_PREFIX + configId + ".rec";
        }
        boolean isServerDetailsSet = false;
        try {
            isServerDetailsSet = MFAConfigurationHandler.setServerDetails(MFAConfigurationHandler.RSA_VERIFICATION_ID, policyId, configId, RSA_CONFIG_TABLE, requestObject);
            if (integType == 1) {
                File recFile = null;
                String recFileName = null;
                recFileName = testParams.optString("FILE_NAME");
                // Without a new upload the file of the previously mapped config is reused, e.g.
                // configuredId 5 reads sdconf_5.rec; otherwise the uploaded File object in
                // testParams is used, and an empty file name skips the copy.
                if (configuredId != null &&(recFileName == null || "".equalsIgnoreCase(recFileName))) {
                    recFileName = RSA_SDCONF_PATH_PREFIX + configuredId + ".rec";
                    recFile = new File(recFileName);
                } else {
                    recFile = (File) testParams.opt("FILE");
                }
                if (recFileName != null && !"".equalsIgnoreCase(recFileName)) {
                    FileOutputStream outputStream = null;
                    try {
                        Criteria criteria = new Criteria(Column.getColumn(RSAAuthenticator.CONFIG_VS_POLICY_MAPPING_TABLE, "POLICY_ID"), policyId, 0);
                        criteria = criteria.and(new Criteria(Column.getColumn(RSAAuthenticator.CONFIG_VS_POLICY_MAPPING_TABLE, "AUTH_ID"), MFAConfigurationHandler.RSA_VERIFICATION_ID, 0));
                        // The mapped id is read again after setServerDetails instead of reusing
                        // configuredId, so the files follow the mapping the save left.
                        if (!DBUtil.getDataObject(RSAAuthenticator.CONFIG_VS_POLICY_MAPPING_TABLE, criteria).isEmpty()) {
                            Long newConfiguredId = (Long) DBUtil.getColumnValue(RSAAuthenticator.CONFIG_VS_POLICY_MAPPING_TABLE, "CONFIG_ID", criteria);
                            Properties rsaPropsFile = new Properties();
                            // The target path is resolved through SecurityFileUtil with the SDK
                            // folder as the only listed directory.
                            FileUtils.copyFile(recFile, SecurityFileUtil.getFile(RSA_SDCONF_PATH_PREFIX + newConfiguredId + ".rec", new String[]{RSA_SDK_CONFIG_PATH}));
                            String existingRsaAPIPropsInBin = System.getProperty("server.dir") + File.separator + "bin" + File.separator + "rsa_api.properties";
                            String existingRsaAPIProps = RSA_SDK_PROPS_PATH_PREFIX + newConfiguredId + ".properties";
                            // Existing settings are kept: the per-config properties file is loaded
                            // first, else a shared rsa_api.properties under bin, else the
                            // properties start empty; only SDCONF_LOC is overwritten before the
                            // per-config file is stored.
                            if (new File(existingRsaAPIProps).exists()) {
                                try (FileInputStream fis = new FileInputStream(existingRsaAPIProps)) {
                                    rsaPropsFile.load(fis);
                                } catch (Exception e) {
                                    out.log(Level.SEVERE, "RSAAuthenticator :: setServerProps :: Exception - Loading File", e);
                                }
                            } else if (new File(existingRsaAPIPropsInBin).exists()) {
                                try (FileInputStream fis = new FileInputStream(existingRsaAPIPropsInBin)) {
                                    rsaPropsFile.load(fis);
                                } catch (Exception e) {
                                    out.log(Level.SEVERE, "RSAAuthenticator :: setServerProps :: Exception - Loading File", e);
                                }
                            }
                            rsaPropsFile.setProperty("SDCONF_LOC", RSA_SDCONF_PATH_PREFIX + newConfiguredId + ".rec");
                            outputStream = new FileOutputStream(existingRsaAPIProps);
                            rsaPropsFile.store(outputStream, "");
                        }
                    } catch (Exception e) {
                        throw new Exception("adssp.configuration.mfa.authenticators.rsa.sdk.alert_invalid_rsa_rec_file");
                    } finally {
                        // The stream is closed here because it is not opened in a
                        // try-with-resources block like the input streams above.
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    }
                }
            }
            // Moving a config to type 2 removes its SDK record and properties files; only the
            // properties file is checked, and forceDelete throws when a path does not exist.
            if (integType == 2 && new File(rsaApiProps).exists()) {
                FileUtils.forceDelete(new File(sdconfPath));
                FileUtils.forceDelete(new File(rsaApiProps));
            }
            return isServerDetailsSet;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Deletes the config's SDK files when its properties file exists, then its settings row, then
     * runs the interface's default removal for the rest.
     */
    @Override
    public void removeConfiguration(Long configId, Long authId) throws Exception {
        try {
            String rsaApiProps = RSA_SDK_PROPS_PATH_PREFIX + configId + ".properties";
             String sdconfPath = RSA_SDCONF_PATH_PREFIX + configId + ".rec";
            if (new File(rsaApiProps).exists()) {
                FileUtils.forceDelete(new File(sdconfPath));
                FileUtils.forceDelete(new File(rsaApiProps));
            }
            DBUtil.delete(RSA_CONFIG_TABLE, "CONFIG_ID", configId, 0);
            MultiFactAuthenticatorInterface.super.removeConfiguration(configId, authId);
        } catch (Exception e) {
            throw e;
        }

    }

    /**
     * Only the MFA operation clears state: dropping RSA_AUTH_STATUS makes the next load start
     * again at AUTH_STATE 1, and dropping RSA_USER_NAME makes the account name be rebuilt. The
     * RSA_AUTHENTICATION object is left in the session.
     */
    @Override
    public void handleBack(JSONObject requestObject, String operation) throws Exception {
        if (operation.equals("MFA")) {
            HttpSession session = (HttpSession) requestObject.opt("SESSION");
            session.removeAttribute("RSA_AUTH_STATUS");
            session.removeAttribute("RSA_API_SESSION");
            session.removeAttribute("RSA_API");
            session.removeAttribute("RSA_USER_NAME");
        }
    }
}
