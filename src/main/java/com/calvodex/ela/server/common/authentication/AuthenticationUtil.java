/*
 * Static helpers behind the login flow. isValidAccount inspects an account DataObject's
 * AaaAccount, AaaPassword, AaaUserStatus and AaaAccountStatus tables and either returns true or
 * throws a LoginException carrying the localized invalid-login text. The AD and RADIUS switches
 * are stored as text under ActiveDirectoryEnabled and RadiusServerConfigured in the
 * SystemConfigurations conf table. The RADIUS methods work only on the first AAARadiusConfig row
 * and set the RADIUS switch after each save or delete. The rest read or set session attributes for
 * the login and two-factor steps, or build a summary of the external-auth settings.
 */
package com.calvodex.ela.server.common.authentication;

import com.adventnet.authentication.PAMException;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.la.i18n.ResourceBundleMgr;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.CommonUtil;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ads.fw.authentication.ADSAuthInterface;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.calvodex.itsf.common.util.ITSFCommonUtil;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.elasticsearch.common.Strings;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationUtil {

    private static final Logger LOGGER = Logger.getLogger(AuthenticationUtil.class.getName());

    /**
     * Keys in the SystemConfigurations conf table; the values are stored as text and parsed back
     * with Boolean.valueOf.
     */
    private static final String AD_LOGIN_ENABLED = "ActiveDirectoryEnabled";
    private static final String RADIUS_LOGIN_ENABLED = "RadiusServerConfigured";
    public static final String RADIUS_AUTHENTICATION = "Radius Authentication";
    public static final String USERNAME_KEY = "USERNAME",PASSWORD_KEY = "PASSWORD";

    /**
     * The method to check whether the account is valid or not. throws LoginException if the Invalid Account
     * @param accountDO   
     * @param locale
     * @return true/false
     */
    public static boolean isValidAccount(DataObject accountDO, Locale locale) throws LoginException {
        Row userStatusRow = null;
        Row accountStatusRow = null;
        ProductBundle bundle = ProductBundle.getInstance();
        try {
            // Each rejection below throws with the same invalid_login text, so the caller sees one
            // message whichever check failed; only the log line differs. Missing data throws
            // PAMException, while a disabled, deactivated or locked account throws a plain
            // LoginException, which the request overload handles differently.
            if (accountDO == null) {
                LOGGER.log(Level.INFO, "Dataobject fetched is null");
                throw new PAMException(bundle.getString(locale, "ads.login.common.error.invalid_login"));
            }

            if (!accountDO.containsTable("AaaAccount")) {
                LOGGER.log(Level.INFO, "No such account is found");
                throw new PAMException(bundle.getString(locale, "ads.login.common.error.invalid_login"));
            }

            if (!accountDO.containsTable("AaaPassword")) {
                LOGGER.log(Level.INFO, "No password is found for the user");
                throw new PAMException(bundle.getString(locale, "ads.login.common.error.invalid_login"));
            }

            if (!accountDO.containsTable("AaaUserStatus")) {
                LOGGER.log(Level.INFO, "No such user has been configured");
                throw new PAMException(bundle.getString(locale, "ads.login.common.error.invalid_login"));
            }

            if (!accountDO.containsTable("AaaAccountStatus")) {
                LOGGER.log(Level.INFO, "No such account has been configured");
                throw new PAMException(bundle.getString(locale, "ads.login.common.error.invalid_login"));
            }

            // Only the first row of each status table is consulted; a STATUS of DISABLED rejects,
            // and any other value, including null, passes.
            userStatusRow = accountDO.getFirstRow("AaaUserStatus");
            String userStatus = (String) userStatusRow.get("STATUS");
            if ("DISABLED".equals(userStatus)) {
                LOGGER.log(Level.INFO, "This user is disabled in ELA");
                throw new LoginException(bundle.getString(locale, "ads.login.common.error.invalid_login"));
            }

            accountStatusRow = accountDO.getFirstRow("AaaAccountStatus");
            String accountStatus = (String) accountStatusRow.get("STATUS");
            // DEACTIVATED and LOCKED reject; any other account status continues to the algorithm
            // check.
            if ("DEACTIVATED".equals(accountStatus)) {
                LOGGER.log(Level.INFO, "This user account is deactivated in ELA");
                throw new LoginException(bundle.getString(locale, "ads.login.common.error.invalid_login"));
            } else if ("LOCKED".equals(accountStatus)) {
                LOGGER.log(Level.INFO, "This user has been locked out of EventLog Analyzer. Please try after some time.");
                throw new LoginException(bundle.getString(locale, "ads.login.common.error.invalid_login"));
            }

            //Loading the Password for the given user account
            Row passwordRow = accountDO.getFirstRow("AaaPassword");
            String algorithm = (String)passwordRow.get("ALGORITHM");            
            // The algorithm must be exactly MD5 or bcrypt, case-sensitive. This is the only
            // return, so the method never returns false. productAuthenticate later passes the same
            // ALGORITHM value to AuthUtil.getEncryptedPassword.
            if (algorithm == null || !(algorithm.equals("MD5") || algorithm.equals("bcrypt"))) 
            {    
                LOGGER.log(Level.INFO, "Unknown algorithm only MD5 and bcrypt is supported");
                throw new LoginException(bundle.getString(locale, "ads.login.common.error.invalid_login"));
            } else {
                return true;
            }

        } catch (DataAccessException dae) {
            LOGGER.log(Level.INFO, "DataAccessException while fetching DataObject");
            // getFirstRow can raise DataAccessException; it is rewrapped as a PAMException with
            // the generic message and the original cause.
            throw new PAMException(bundle.getString(locale, "ads.login.common.error.invalid_login"), dae);
        }
    }

    /**
     * The method to check whether the account is valid or not. throws LoginException if the Invalid Account
     * @param accountDO
     * @param request
     * @return true/false
     */
    public static boolean isValidAccount(DataObject accountDO, HttpServletRequest request) throws LoginException {
        // Because the PAMException clause comes first, null input, missing tables and data-access
        // failures are rethrown without ERROR_MSG. Only the disabled, deactivated, locked and
        // algorithm rejections store their localized message in the request attribute ERROR_MSG
        // before rethrowing.
        try {
            Locale locale = ResourceBundleMgr.getInstance().getLocale(request);
            return isValidAccount(accountDO, locale);
        } catch (PAMException e) {
            throw e;
        } catch (LoginException e) {
            request.setAttribute("ERROR_MSG", e.getMessage());
            throw e;
        }
    }

    /**
     * The method to check whether the AD authentication is enabled or not
     * 
     * @return boolean true if AD authentication is enabled else false for disabled
     */
    public static boolean isADAuthEnabled() {
        Object enableStatus = ITSFCommonUtil.getConfValueFromConfTable("SystemConfigurations",
                AD_LOGIN_ENABLED);
        // Boolean.valueOf accepts "true" in any letter case; a missing value or any other text
        // gives false, so AD login is off unless explicitly set.
        return enableStatus != null ? Boolean.valueOf(enableStatus.toString()) : false;
    }

    public static boolean isRadiusEnabled() {
        Object enableStatus = ITSFCommonUtil.getConfValueFromConfTable("SystemConfigurations",
                RADIUS_LOGIN_ENABLED);
        return enableStatus != null ? Boolean.valueOf(enableStatus.toString()) : false;
    }

    private static void changeADConfig(String state) {
        ITSFCommonUtil.updateConfigurationForConfTable("SystemConfigurations",
                AD_LOGIN_ENABLED, state, true);
    }

    private static void changeRadiusConfig(String state) {
        ITSFCommonUtil.updateConfigurationForConfTable("SystemConfigurations",
                RADIUS_LOGIN_ENABLED, state, true);
    }
    
    /**
     * The method to enable AD authentication
     */
    public static void enableADAuth() {
        changeADConfig("true");
    }

    /**
     * Checks whether any AD user has been imported in to the product
     * 
     * @return boolean
     */
    public static boolean isADuserImported() {
        // Counts AaaLogin rows whose DOMAINNAME is not the local "EventLog Authentication" domain,
        // so one login mapped to any other domain makes this true.
        Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"),
                "EventLog Authentication", QueryConstants.NOT_EQUAL);
        return DBUtil.getCountLong("AaaLogin", criteria) > 0;
    }

    /**
     * The method to disable AD authentication
     */
    public static void disableADAuth() {
        changeADConfig("false");
    }

    public static void enableRadiusAuth() {
        changeRadiusConfig("true");
    }
    
    public static void disableRadiusAuth() {
        changeRadiusConfig("false");
    }

    public static JSONObject getRadiusServerConfiguration() throws JSONException, DataAccessException {
        JSONObject radiusDetails = null;
        DataObject dataObject = PersistenceDBUtil.getPersistence().get("AAARadiusConfig", (Criteria) null);
        // Returns null when the table is empty. SERVER_SECRET is written by setRadiusRowValues but
        // is not copied into the result.
        if (!dataObject.isEmpty()) {
            Row row = dataObject.getFirstRow("AAARadiusConfig");
            if (row != null) {
                radiusDetails = new JSONObject();
                radiusDetails.put("SERVER_NAME", (String) row.get("SERVER_NAME"));
                radiusDetails.put("SERVER_PORT", (Integer) row.get("SERVER_PORT"));
                radiusDetails.put("SERVER_PROTOCOL", (String) row.get("SERVER_PROTOCOL"));
                radiusDetails.put("RETRIES", (Integer) row.get("RETRIES"));
            }
        }
        return radiusDetails;
    }

    public static boolean addOrUpdateRadiusConfig(JSONObject radiusDetails) throws DataAccessException, BaseStatusCode {
        ResourceBundle bundle = ProductBundle.getInstance().getBundle();
        DataObject dataObject = PersistenceDBUtil.getPersistence().get("AAARadiusConfig", (Criteria) null);
        Row row = null;
        try {
            // An empty table gets a new row inserted; otherwise the first row is overwritten, so
            // repeated saves keep one configuration. Each branch commits its ADD or UPDATE audit
            // entry only after the persistence call returns.
            if (dataObject.isEmpty()) {
                row = new Row("AAARadiusConfig");
                setRadiusRowValues(row, radiusDetails);
                dataObject.addRow(row);
                PersistenceDBUtil.getPersistence().add(dataObject);
                new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.LOGON_SETTINGS,
                        ELATechnicianAuditEntry.AuditActions.ADD,"AUDIT_ADD_LOGON_SETTINGS", bundle.getString("settings.admin.tech.radiusConfig"),
                        "ads.technician_audit.success.message").commitEntry();
            } else {
                row = dataObject.getFirstRow("AAARadiusConfig");
                setRadiusRowValues(row, radiusDetails);
                dataObject.updateRow(row);
                PersistenceDBUtil.getPersistence().update(dataObject);
                new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.LOGON_SETTINGS,
                        ELATechnicianAuditEntry.AuditActions.UPDATE,"AUDIT_UPDATE_LOGON_SETTINGS", bundle.getString("settings.admin.tech.radiusConfig"),
                        "ads.technician_audit.success.message").commitEntry();
            }
            enableRadiusAuth();
            return true;
        } catch (JSONException ex) {
            // setRadiusRowValues throws JSONException when SERVER_PORT or RETRIES is missing or
            // cannot be read as an int. This happens before any database write, so such a payload
            // changes nothing, RADIUS is not enabled, and the caller gets status code 7427.
            throw BaseStatusCode.getBaseStatusCode(7427);
        } 
    }
    
    public static boolean deleteRadiusConfig() throws DataAccessException, BaseStatusCode {
        DataObject dobj = PersistenceDBUtil.getPersistence().get("AAARadiusConfig",(Criteria) null);
        // With nothing stored, the delete fails with the same 7427 status. Otherwise only the
        // first row is removed and the RADIUS switch is turned off.
        if (dobj.isEmpty()) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        PersistenceDBUtil.getPersistence().delete(dobj.getFirstRow("AAARadiusConfig"));
        disableRadiusAuth();
        return true;
    }
    
    public static void setRadiusRowValues(Row row,JSONObject radiusDetails) throws JSONException {
        // String fields fall back to null when absent, whereas getInt makes SERVER_PORT and
        // RETRIES mandatory. Example: {"SERVER_NAME":"radius1","SERVER_PORT":1812,"RETRIES":3}
        // saves a null protocol and a null secret.
        row.set("SERVER_NAME",radiusDetails.optString("SERVER_NAME",null));
        row.set("SERVER_PORT",radiusDetails.getInt("SERVER_PORT"));
        row.set("SERVER_PROTOCOL",radiusDetails.optString("SERVER_PROTOCOL",null));
        row.set("SERVER_SECRET",radiusDetails.optString("SERVER_SECRET",null));
        row.set("RETRIES",radiusDetails.getInt("RETRIES"));
    }
    
    public static JSONObject getExternalAuthDetails() throws JSONException, DataAccessException {
        JSONObject externAuthDetails = new JSONObject();
        externAuthDetails.put("AD_LOGIN_ENABLED", isADAuthEnabled());
        externAuthDetails.put("RADIUS_LOGIN_ENABLED", isRadiusEnabled());
        // getRadiusServerConfiguration returns null when no row exists; org.json drops a key put
        // with a null value, so an absent RADIUS_SERVER_CONFIGURATION key means no configuration.
        externAuthDetails.put("RADIUS_SERVER_CONFIGURATION", getRadiusServerConfiguration());
        externAuthDetails.put("AD_USER_CONFIGURED",isADuserImported());
        return externAuthDetails;
    }    
    
    public static void removeTFASessionAttributes(HttpSession session) {
        session.removeAttribute("MULTI_FACTOR_AUTH");
        session.removeAttribute("MULTI_FACTOR_LOGIN_NAME");
        session.removeAttribute("MULTI_FACTOR_DOMAIN_NAME");
        session.removeAttribute("TFA_LOGIN_NAME");
        session.removeAttribute("TFA_DOMAIN_NAME");
    }
      
    public static void isValidUser(ADSAuthInterface authInterface, String loginName, String domainName,HttpSession session) throws LoginException {
        boolean isValidUser = true;
        // The lookup runs only when both names are present and the session has not yet stored
        // IS_VALID_USER as true. On success the flag is cached, so later calls in the same session
        // skip authInterface. A null loginName or domainName skips validation without error.
        if(loginName != null && domainName != null && (session.getAttribute("IS_VALID_USER") == null || !(boolean) session.getAttribute("IS_VALID_USER"))) {
            isValidUser = authInterface.isValidUser(loginName, ADSAuthenticatorUtil.getAAAMappingDomainName(domainName));
            if(!isValidUser) {
                throw new LoginException("ads.login.invalid_user_exception");
            } else {
                session.setAttribute("IS_VALID_USER", true);
            }
        }
    }    
    
    public static void setCommonSessionAttributes(HttpServletRequest request) {
        HttpSession session = request.getSession();
        String timeZoneOffset = request.getParameter("clientTimeZoneID");
        LOGGER.log(Level.INFO, "clientTimeZoneID:"+timeZoneOffset);
        // An empty or missing clientTimeZoneID leaves any earlier session value in place.
        // domainName is copied even when absent, and the Servlet API treats a null value as
        // removing the attribute.
        if(!Strings.isNullOrEmpty(timeZoneOffset)) {
            session.setAttribute("clientTimeZoneID", timeZoneOffset);
        }
        session.setAttribute("domainName", request.getParameter("domainName"));
    }
    
    // False for requests coming from the admin server of a distributed setup and in demo mode
    public static boolean isTFASkippable(HttpSession session){
              
      // The attribute is compared case-insensitively, and a missing attribute makes the second
      // test true. Without the demo check, the same condition guards captchaAuthenticate in
      // ELALoginAuthenticator.authenticate.
      return (!ServerDetailsBean.getInstance().isDistributedSetup() || 
              !"true".equalsIgnoreCase((String) session.getAttribute("isAdminServerRequest")))
            && !CommonUtil.isDemo();
    }
}
