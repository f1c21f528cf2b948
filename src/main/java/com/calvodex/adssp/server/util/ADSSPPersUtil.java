/*
 * Stores and reads named settings in the SystemParams table, and the singleton settings row in
 * SystemUtility, through the persistence layer. It also edits the server's XML configuration files
 * in place. Each XML editor parses a file with DOM, changes Service, Connector, Valve or
 * transport-guarantee nodes, and saves the result through writeToFile2 only when something
 * matched. Several methods tie the two stores together: checkSSLEnabled and isSSLEnabled keep the
 * SSL parameter in line with the connector file, and enableSSLPort runs disableSSLPort before
 * adding a new secure connector. Nearly every method catches its exceptions and logs them, so
 * callers often get null, false or an empty JSON value instead of an error.
 */
package com.calvodex.adssp.server.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.logging.LoggerUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.ADMPResolver;
import com.calvodex.adssp.server.db.util.DBUtil;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stateless holder of static helpers and of the parameter-name constants used as PARAM_NAME keys
 * in SystemParams or as column names in SystemUtility; the logger is the only static state and is
 * shared by every method.
 */
public class ADSSPPersUtil {

    /**
     * Shared by all methods; most failures are only logged here and then turned into a default
     * return value.
     */
    private static Logger logger = Logger.getLogger(ADSSPPersUtil.class.getName());

    /**
     * Relative path using a backslash separator, so it resolves against the process working
     * directory; the SSL helpers below build their own literal "..\\conf\\..." paths and do not
     * use this constant.
     */
    public static final String WEB_FILE = "conf\\web.xml";
    /**
     * Table name for the configuration table that is read and written through its first row only,
     * always fetched with a null criteria.
     */
    public static final String SYSTEM_UTILITY_TABLE = "SystemUtility";
    /**
     * Used as a column name of the SystemUtility row, not as a SystemParams key;
     * updateUDEnableSettings writes it and getUserDisclaimerSettings and isUserDisclaimerEnabled
     * read it.
     */
    public static final String USER_DISCLAIMER_ENABLE_STATUS = "USER_DISCLAIMER_ENABLE_STATUS";
    public static final String CUSTOMIZED_HTML_LOGIN_ENABLED = "CUSTOMIZED_HTML_LOGIN_ENABLED";
    public static final String ACCESS_LOG_CONF = "ACCESS_LOG_CONF";
    public static final String ALLOWED_MOBILE_CHARS = "ALLOWED_MOBILE_CHARS";
    public static final String ALLOW_TECHNICIAN_CONCURRENT_LOGIN = "ALLOW_TECHNICIAN_CONCURRENT_LOGIN";
    public static final String AUDIOCAPTCHA ="audioCaptcha";
    public static final String DENY_CONCURRENT_LOGIN = "DENY_CONCURRENT_LOGIN";
    public static final String DEVELOPMENT_MODE = "DEVELOPMENT_MODE";
    public static final String USE_PS_CP = "USE_PS_CP";
    public static final String USE_THAI_CALENDAR="USE_THAI_CALENDAR";
    public static final String DONT_FORCE_UNLOCK_ACC_MAIL = "DONT_FORCE_UNLOCK_ACC_MAIL";
    public static final String DONT_NOTIFY_IF_NO_REPORT = "DONT_NOTIFY_IF_NO_REPORT";
    public static final String DOWN_LEVEL_USERNAME = "DOWN_LEVEL_USERNAME";
    public static final String EA_ADDON_RESTRICT_EXEMPTED = "EA_ADDON_RESTRICT_EXEMPTED";
    public static final String EDITPOLICY ="editPwdPolicy" ;
    public static final String ENABLE_ALL_FEATURES= "ENABLE_ALL_FEATURES";
    public static final String ENABLE_HTTPONLY = "ENABLE_HTTPONLY";
    public static final String ENCRYPT_PASSWORD = "ENCRYPT_PASSWORD";
    public static final String PII_CLIENT_ENCRYPTION_ENABLED = "PII_CLIENT_ENCRYPTION_ENABLED";
    public static final String COMPARE_PASSWORD_LAST_SET_ON_SYNC = "COMPARE_PASSWORD_LAST_SET_ON_SYNC";
    public static final String REDIRECT_TO_DEFAULT_TAB = "REDIRECT_TO_DEFAULT_TAB";
    public static final String SUPRESS_VPN_MFA_BACKUP_FAILURE_AUDIT = "SUPRESS_VPN_MFA_BACKUP_FAILURE_AUDIT";
    public static final String EXCLUDE_POLICY_MISMATCH = "EXCLUDE_POLICY_MISMATCH";
    public static final String FIRST_LOG_IN = "FIRST_LOG_IN";
    public static final String FREE_TOOL_REG_MAIL = "FREE_TOOL_REG_MAIL";
    public static final String FORCE_ADMIN_POPUP ="FORCE_ADMIN_POPUP";
    public static final String HIDE_MACCESS_BUTTON = "HIDE_MACCESS_BUTTON";
    public static final String HIDEADMINDIV ="hideAdminDiv";
    public static final String HIDE_MOBILE_SITE = "HIDE_MOBILE_SITE";
    public static final String HIBP = "HIBP";
    public static final String HIDE_DU_HELP = "HIDE_DU_HELP";
    public static final String HIDE_UA_MOBILE = "HIDE_UA_MOBILE";
    public static final String ISAWSIMAGE ="isAWSImage";
    public static final String INSTALL_TIME = "INSTALL_TIME";
    public static final String INCLUDE_SAML_TFA_LOGIN = "INCLUDE_SAML_TFA_LOGIN";
    public static final String IS_PASSWORD_CHANGED = "IS_PASSWORD_CHANGED";
    public static final String IP_RESTRICT_CHECKED="IP_RESTRICT_CHECKED";
    public static final String IP_RESTRICT_ADMIN_LOGIN = "IP_RESTRICT_ADMIN_LOGIN";
    public static final String IS_SAML_LOGIN_AUTO_REDIRECT = "IS_SAML_LOGIN_AUTO_REDIRECT";
    public static final String IS_SMTP_SERVER_CONFIGURED = "IS_SMTP_SERVER_CONFIGURED";
    public static final String IS_ENCRYPTION_ENABLED = "IS_ENCRYPTION_ENABLED";
    public static final String ISLANGSELECTIONENABLED = "langSelectionEnabled";
    public static final String LDAPSSL ="LdapSSL";
    public static final String LOGLEVEL = "LogLevel";
    public static final String MAX_VC_RETRY_COUNT = "MAX_VC_RETRY_COUNT";
    public static final String NOTIFY_SECONDARY = "NOTIFY_SECONDARY";
    public static final String NOTIFY_SECONDARY_MOBILE = "NOTIFY_SECONDARY_MOBILE";
    public static final String ENABLE_NOTIFY_SECONDARY_MOBILE = "ENABLE_NOTIFY_SECONDARY_MOBILE";
    public static final String ENABLE_NOTIFY_SECONDARY = "ENABLE_NOTIFY_SECONDARY";
    public static final String NOTIFY_UNUSED_LICENSE_LIMIT = "NOTIFY_UNUSED_LICENSE_LIMIT";
    public static final String ADMIN_MOBILE_NO = "ADMIN_MOBILE_NO";
    public static final String OTHERLOGINATTRIBUTES = "otherLoginAttributes";
    public static final String ORIGIN_BUILD_NUMBER = "ORIGIN_BUILD_NUMBER";
    public static final String RESTRICT_ZOHO_DOMAIN = "RESTRICT_ZOHO_DOMAIN";
    public static final String REQUEST_TIMEOUT = "REQUEST_TIMEOUT";
    public static final String RSA_AUTH_MAPPING_ATTR = "RSA_AUTH_MAPPING_ATTR";
    public static final String SINGLESIGNON = "SingleSignOn";
    public static final String SINGLE_LOGIN = "SINGLE_LOGIN";
    public static final String SELECTDOMAINOPTION = "selectDomainOption";
    public static final String SECURE_LINK_EXPIRY_TIME = "SECURE_LINK_EXPIRY_TIME";
    public static final String SESSION_EXPIRY_TIME = "SESSION_EXPIRY_TIME";
    public static final String SHOW_CAPTCHA_LOGIN_PAGE = "SHOW_CAPTCHA_LOGIN_PAGE";
    public static final String SHOW_CAPTCHA_RUL_PAGE = "SHOW_CAPTCHA_RUL_PAGE";
    public static final String SHOWDOMAINBOX = "showDomainBox";
    public static final String IS_LOCAL_USER_FEATURE_ENABLED = "IS_LOCAL_USER_FEATURE_ENABLED";
    public static final String LOGON_AGENT_REGISTRY_SYNC = "LOGON_AGENT_REGISTRY_SYNC";
    public static final String SSOAUTHTYPE = "SSOAuthType";
    /**
     * Serves two roles: it is the SystemParams key holding "true" or "false", and it is the value
     * matched, ignoring case, against the name attribute of Connector elements in the server XML.
     */
    public static final String SSL           ="SSL";
    public static final String START_SERVER_ON_BOOTUP = "START_SERVER_ON_BOOTUP";
    public static final String USAGE_STATISTICS = "USAGE_STATISTICS";
    public static final String CLICKATELL_PREFIX = "CLICKATELL_PREFIX";
    public static final String SMTP_CUSTOM_SMS = "SMTPCustomSMS";
    public static final String HTTP_CUSTOM_SMS = "HTTPCustomSMS";
    public static final String SMPP_CUSTOM_SMS = "SMPPCustomSMS";
    public static final String HTTP_SMS_ENCODING_TYPE = "HTTP_SMS_ENCODING_TYPE";
    public static final String SMS_SMPP_ENCODING_TYPE = "SMS_SMPP_ENCODING_TYPE";
    public static final String SEND_PARAMS_IN_URL_FOR_POST = "SEND_PARAMS_IN_URL_FOR_POST";
    public static final String MAIL_ATTACHMENT_MAX_SIZE = "MAIL_ATTACHMENT_MAX_SIZE";
    /**
     * Default JSON array of logon buttons; each of its three entries holds an ACTION, an
     * IS_ENABLED flag set to true and a TEXT_KEY resource key.
     */
    public static final String LOGON_BUTTON_PROPERTIES = "[{\"ACTION\":\"USER_LOGIN\",\"IS_ENABLED\":true,\"TEXT_KEY\":\"adssp.common.text.sign_in\"},{\"ACTION\":\"RESET_PWD\",\"IS_ENABLED\":true,\"TEXT_KEY\":\"adssp.login.common.text.forgot_password\"},{\"ACTION\":\"UNLOCK_ACCOUNT\",\"IS_ENABLED\":true,\"TEXT_KEY\":\"adssp.login.admin_page.self_service_admin_login.unlock_account\"}]";
    /**
     * Default help card settings as a JSON object; IS_HELP_CARD_ENABLED holds the string "false",
     * not a JSON boolean, so readers must parse it.
     */
    public static final String LOGON_HELP_CARD_PROPERTIES = "{\"IS_HELP_CARD_ENABLED\":\"false\",\"HELP_CARD_CONTENT\":\"adssp.login.help_card_content\"}";
    /**
     * Together with LOGO_PATH_WHITE this path counts as a default logo in isDefaultLogo; a default
     * logo makes getLogoProps return the white logo at a fixed size.
     */
    public static final String LOGO_PATH_BLACK = "images/ssp-logo-b@2x.png";
    public static final String LOGO_PATH_WHITE = "images/ssp-logo-w@2x.png";
    public static final String DEFAULT_FAV_ICON_PATH = "images/adssp_favicon.ico";
    public static final String DEFAULT_LOGIN_BG_IMAGE_PATH = "images/ssp-login-page.png";
    /**
     * Resource key for the title, not the literal title text.
     */
    public static final String DEFAULT_TITLE = "adssp.common.text.product_title"; // No I18N
    public static final String DENY_LOGIN_MACHINE_MFA_ENROLLMENT_CREDENTIALS_MISMATCH = "DENY_LOGIN_MACHINE_MFA_ENROLLMENT_CREDENTIALS_MISMATCH";
    public static final String PREVENT_USERNAME_ENUMERATION = "PREVENT_USERNAME_ENUMERATION";
    public static final String IS_SQA_CONFIGURED_FOR_ENUMERATION = "IS_SQA_CONFIGURED_FOR_ENUMERATION";
    public static final String IS_MAIL_CONFIGURED_FOR_ENUMERATION = "IS_MAIL_CONFIGURED_FOR_ENUMERATION";
    public static final String IS_ADVANCED_ENUMERATION_ENABLED = "IS_ADVANCED_ENUMERATION_ENABLED";
    public static final String ENUMERATION_SESSION_EXPIRY_TIME = "ENUMERATION_SESSION_EXPIRY_TIME";
    public static final String ATTACHMENT_FILES_LIMIT = "ATTACHMENT_FILES_LIMIT";
    public static final String RESTRICT_LOGON_AGENT_DEPRECATED_APIS = "RESTRICT_LOGON_AGENT_DEPRECATED_APIS";
    public static final String PURGE_PERIOD_FOR_UNUSED_AGENT_DETAILS = "PURGE_PERIOD_FOR_UNUSED_AGENT_DETAILS";
    public static final String ALLOW_YUBIKEY_MULTIUSER_ENROLLMENT = "ALLOW_YUBIKEY_MULTIUSER_ENROLLMENT";
    public static final String IS_PSA_BACKWARD_COMPATIBILITY = "IS_PSA_BACKWARD_COMPATIBILITY";
    public static final String IS_EMFA_USER_UNITS_ENABLED = "IS_EMFA_USER_UNITS_ENABLED";
    public static final String ALLOW_PUSH_MFA_SAME_DEVICE = "ALLOW_PUSH_MFA_SAME_DEVICE";
    public static final String SAME_SITE_VALUE = "SAME_SITE_VALUE";
    public static final String MAX_MAILATTACHMENT_THRESHOLD = "MAX_MAILATTACHMENT_THRESHOLD";
    public static final String ALLOW_APP_LOGIN_WITHOUT_MFA_IN_OLD_VERSION = "ALLOW_APP_LOGIN_WITHOUT_MFA_IN_OLD_VERSION";
    public static final String ENABLE_ZIP_CRYPTO = "ENABLE_ZIP_CRYPTO";
    public static final String IGNORE_ONE_AUTH_TOKEN_HASHING = "IGNORE_ONE_AUTH_TOKEN_HASHING";
    public static final String INCLUDE_CERT_DETAILS_IN_MDM = "INCLUDE_CERT_DETAILS_IN_MDM";
    public static final String RESTRICT_OWA_AGENT_DEPRECATED_VERSIONS = "RESTRICT_OWA_AGENT_DEPRECATED_VERSIONS";
    /**
     * Whitelist for getAllSystemParams: only rows whose PARAM_NAME appears here are returned, so
     * adding a name makes that parameter visible to its callers. Entries mix the constants above
     * with bare string literals, and the match is exact.
     */
    public static final String[] ALLOWED_PARAMS = {
		// Generic Params
		  "ADSSP_DEFAULT_ADMIN_MFA_BYPASS_ENABLED", ALLOW_PUSH_MFA_SAME_DEVICE, ALLOW_TECHNICIAN_CONCURRENT_LOGIN,
		  ALLOW_YUBIKEY_MULTIUSER_ENROLLMENT, ALLOWED_MOBILE_CHARS, ATTACHMENT_FILES_LIMIT, "BACKUP_VERIFICATION_CODE_LENGTH", CLICKATELL_PREFIX,
		  DONT_FORCE_UNLOCK_ACC_MAIL, DONT_NOTIFY_IF_NO_REPORT, DOWN_LEVEL_USERNAME, ENABLE_HTTPONLY,
		  "EXECUTE_SCRIPT_IF_RESET_UNLOCK_FAILS", "HIDE_APP_SUGGESTION", HTTP_CUSTOM_SMS, "HIDE_DESKTOPSITE",
		  HTTP_SMS_ENCODING_TYPE, INCLUDE_SAML_TFA_LOGIN, IS_EMFA_USER_UNITS_ENABLED,
		  "IS_OU_OPTIMIZE_SYNC_PERFORMED", IS_SAML_LOGIN_AUTO_REDIRECT, MAIL_ATTACHMENT_MAX_SIZE,
		  MAX_VC_RETRY_COUNT, "PUSH_CONFIG_ALERT_DISABLE_PERIOD", REDIRECT_TO_DEFAULT_TAB, REQUEST_TIMEOUT,
		  RSA_AUTH_MAPPING_ATTR, SECURE_LINK_EXPIRY_TIME, SEND_PARAMS_IN_URL_FOR_POST, "SHOW_LIMITED_SS_RESULT",
		  SINGLE_LOGIN, SMTP_CUSTOM_SMS, SMS_SMPP_ENCODING_TYPE, SMPP_CUSTOM_SMS,
		  SUPRESS_VPN_MFA_BACKUP_FAILURE_AUDIT, "TOTP_AUTH_VARIANCE", USE_PS_CP, USE_THAI_CALENDAR,
		  "USER_PROVISIONING_RETRY_LIMIT", "USER_PROVISIONING_RETRY_LIMIT_TIME_FRAME", RESTRICT_OWA_AGENT_DEPRECATED_VERSIONS, "SMS_MAIL_RESEND_LIMIT_TIME_FRAME", "RADIUS_AUTHN_AVOID_SESSION_DESTROY_ON_REJECT",
		  LOGON_AGENT_REGISTRY_SYNC
    };

    public static final String MAX_LIMIT_FOR_SAML_ASSERTION_MULTI_VALUED_ATTRIBUTE = "MAX_LIMIT_FOR_SAML_ASSERTION_MULTI_VALUED_ATTRIBUTE";
    public static final String IGNORE_AUTO_LOGIN_TOKEN_HASHING = "IGNORE_AUTO_LOGIN_TOKEN_HASHING";

    /**
     * Returns the value for the given parameter.
     *
     * @param paramKey
     *            Needed param
     * @return String representing parameter value
     */
    public static String getSyMParameter(String paramKey) {
        // Delegates with isCachedPersistence false, so each call goes to DBUtil's lite
        // persistence.
        return getSyMParameter(paramKey, false);
    }

    /**
     * Looks up a single SystemParams row by exact PARAM_NAME and returns its PARAM_VALUE. A null
     * return means either no row exists or the read failed, because every exception is logged and
     * mapped to null. Callers such as isSSLEnabled and getCurrentLogLevel therefore treat a failed
     * read the same as a missing parameter.
     */
    public static String getSyMParameter(String paramKey, boolean isCachedPersistence) {
        try {
            Column col = new Column("SystemParams", "PARAM_NAME");
            Criteria criteria = new Criteria(col, paramKey, QueryConstants.EQUAL);
            DataObject symParamDO = null;
            // The cached path reads through DBUtil.getCachedPersistence, the other path through
            // DBUtil.getPersistenceLite; the query and the result handling are the same for both.
            if (isCachedPersistence) {
                symParamDO = DBUtil.getCachedPersistence().get("SystemParams", criteria);
            } else {
            	symParamDO = DBUtil.getPersistenceLite().get("SystemParams", criteria);
            }
            if(symParamDO.isEmpty()) {
                return null;
            }
            // If several rows share the name, only the first one returned is used.
            Row sfrow = symParamDO.getFirstRow("SystemParams");
            // The cast assumes PARAM_VALUE is stored as a String; any other type raises a
            // ClassCastException, which the catch below turns into null.
            String paramValue = (String) sfrow.get("PARAM_VALUE");
            return paramValue;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while retrieving Parameter:" + paramKey + " from DB.", ex);
            return null;
        }
    }

    /**
     * Parses the value with Boolean.parseBoolean, so only "true" in any letter case gives true.
     * For example "TRUE" gives true while "yes" or "1" give false, and a value that
     * StrUtil.isEmpty rejects gives false before parsing.
     */
    public static Boolean getSymParamInBool(String paramKey) {
        String paramValue = getSyMParameter(paramKey);
        return StrUtil.isEmpty(paramValue) ? false : Boolean.parseBoolean(paramValue);
    }

    /**
     * Builds a JSON array of PARAM_NAME and PARAM_VALUE pairs, one per SystemParams row whose name
     * is in ALLOWED_PARAMS. Rows come sorted by name in ascending order.
     */
    public static JSONArray getAllSystemParams() {
        JSONArray paramslist = new JSONArray();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SystemParams"));
        selectQuery.addSelectColumn(Column.getColumn("SystemParams", "*"));
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("SystemParams", "PARAM_NAME"), true)); //No IIS
        // The IN criteria takes the whole ALLOWED_PARAMS array, so whitelisted names with no row
        // in the table are simply absent from the result.
        Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), ALLOWED_PARAMS, QueryConstants.IN);
        selectQuery.setCriteria(criteria);
        try {
            // CommonUtil is unqualified and not imported, so it resolves to the class of that name
            // in this package, not to the fw CommonUtil used by the other methods.
            DataObject dataObj = CommonUtil.getPersistence().get(selectQuery);
            if (!dataObj.isEmpty()) {
                Iterator rows = dataObj.getRows("SystemParams");
                while (rows.hasNext()) {
                    JSONObject params = new JSONObject();
                    Row row = (Row) rows.next();
                    params.put("PARAM_NAME", row.get("PARAM_NAME")); //No IIS
                    params.put("PARAM_VALUE", row.get("PARAM_VALUE")); //No IIS
                    paramslist.put(params);
                }
            }
        } catch (Exception e) {
            // Failures are logged at INFO with the message only, and the array built so far is
            // returned, which is empty when the query itself failed.
            logger.log(Level.INFO, "Exception in getSystemParams :" + e.getMessage()); //No IIS
        }
        return paramslist;
    }

    /**
     * Updates a SyMParameter in DB.
     */
    public static void updateSyMParameter(String paramName, String paramValue) {
        // Inserts or updates: an empty result adds a new row, otherwise the first matching row's
        // PARAM_VALUE is overwritten. Errors are logged and swallowed, so callers cannot tell
        // whether the write happened.
        try {
            Column col = new Column("SystemParams", "PARAM_NAME");
            Criteria criteria = new Criteria(col, paramName, QueryConstants.EQUAL);
            DataObject symParamDO = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("SystemParams", criteria);
            String Loginid = "";
            // The login id is appended to the log line only when a user credential is bound to the
            // current context; background or startup calls log no id.
            if (AuthUtil.getUserCredential() != null) {
                Loginid = "Login id : " + AuthUtil.getUserCredential().getLoginId();
            }

            // The same DataObject is reused in both branches: add for a new row, update for a
            // changed row.
            if (symParamDO.isEmpty()) {
                Row symParamRow = new Row("SystemParams");
                symParamRow.set("PARAM_NAME", paramName);
                symParamRow.set("PARAM_VALUE", paramValue);
                symParamDO.addRow(symParamRow);
                com.calvodex.ads.fw.util.CommonUtil.getPersistence().add(symParamDO);
                // The parameter value is written to the log in plain form on every add and update.
                logger.log(Level.INFO, "Parameter added in DB:- param name: " + paramName + "  param value: " + paramValue + " " + Loginid); //No I18N
            } else {
                Row symParamRow = symParamDO.getFirstRow("SystemParams");
                symParamRow.set("PARAM_VALUE", paramValue);
                symParamDO.updateRow(symParamRow);
                com.calvodex.ads.fw.util.CommonUtil.getPersistence().update(symParamDO);
                logger.log(Level.INFO, "Parameter updated in DB:- param name: " + paramName + "  param value: " + paramValue + " " + Loginid); //No I18N
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while updating Parameter:" + paramName + " in DB.", ex); //No I18N
        }
    }

    /**
     * Deletes every SystemParams row with this exact name; a name with no rows gives an empty
     * delete, and errors are logged and swallowed.
     */
    public static void removeSyMParameter(String paramName) {
        try {
            DeleteQuery deleteQuery = new DeleteQueryImpl("SystemParams");
            deleteQuery.setCriteria(new Criteria(new Column("SystemParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL)); //No I18N
            com.calvodex.ads.fw.util.CommonUtil.getPersistence().delete(deleteQuery);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while removig Parameter:" + paramName + " in DB.", ex); //No I18N
        }
    }

    /**
     * get the current log level from DB
     */
    public static String getCurrentLogLevel() throws Exception {
        // Reads LogLevel and, if it comes back null, stores "NORMAL" and returns it. That default
        // also fires when the read failed, since getSyMParameter returns null on errors. The value
        // is returned as stored, so it is not normalised to NORMAL or DEBUG here.
        String level = null;
        try {
            level = getSyMParameter(LOGLEVEL);
            if (level == null) {
                // If no entry is present in DB then loglevel is set to NORMAL
                level = "NORMAL"; //No I18N
                updateSyMParameter(LOGLEVEL, level);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while getting current log level. ", ex);
            throw ex;
        }
        return level;

    }

    /**
     * change access log level
     *
     * @param level
     *            new loglevel to be set
     */
    public static void changeAccessLogLevel(String level) {
        // starting accesslog pattern configuration
        if (level.equalsIgnoreCase("true")) {
            // A "true" argument, in any letter case, rewrites the access log pattern with the
            // first pattern; the local level assignment has no effect outside this method.
            level = "INFO";
            logger.log(Level.INFO, "Starts setting the accesslog pattern in server.xml-- loglevel: true"); //No I18N
            // The path is relative to the working directory and uses backslash separators; the two
            // patterns differ only in their third token.
            changeAccessLogPattern("..\\conf\\Server.xml", "%u %U %S \"%{Referer}i\" %a %A %m %t %D %s \"%{User-Agent}i\""); //No I18N
            logger.log(Level.INFO, "Finished setting the accesslog pattern in server.xml -- loglevel: true"); //No I18N
        }
        // ending accesslog pattern configuration
        else if (level.equalsIgnoreCase("false")) {
            // A "false" argument selects the second pattern; any other argument, for example
            // "INFO", leaves the file untouched.
            level = "ALL"; //No I18N
            logger.log(Level.INFO, "Starts setting the accesslog level pattern in server.xml -- loglevel: false"); //No I18N
            changeAccessLogPattern("..\\conf\\Server.xml", "%u %U %D \"%{Referer}i\" %a %A %m %t %D %s \"%{User-Agent}i\""); //No I18N
            logger.log(Level.INFO, "Finished setting the accesslog level pattern in server.xml -- loglevel: false"); //No I18N
        }
    }

    /**
     * change accesslog pattern in server.xml
     *
     * @param filePath
     *            , File path of server.xml
     * @param accessLogPattern
     *            , pattern to be entered in server.xml
     */
    public static void changeAccessLogPattern(String filePath, String accessLogPattern) {
        // Sets the pattern attribute on every Valve, inside any Service element, whose prefix
        // attribute starts with "access". The flag is set for any Valve found, even one whose
        // prefix does not match. So the file is rewritten whenever at least one Service holds a
        // Valve, and is left alone only when no Valve exists.
        try {
            logger.log(Level.INFO, "Filepath " + filePath + " \t pattern " + accessLogPattern); //No I18N
            logger.log(Level.INFO, "Changing the access log pattern starts");
            Element rootelement = null;
            boolean result = false;
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            File logfile = new File(filePath);
            Document d = factory.newDocumentBuilder().parse(logfile);
            rootelement = d.getDocumentElement();
            logger.log(Level.INFO, " RootElementName:" + rootelement.getTagName()); //No I18N
            // getElementsByTagName searches all descendants, so nested Service elements are
            // included too, unlike the direct-child scans in the other SSL methods.
            NodeList nlist = rootelement.getElementsByTagName("Service"); //No I18N

            for (int j = 0; j < nlist.getLength(); j++) {
                Node nl = nlist.item(j);
                NodeList clist = ((Element) nl).getElementsByTagName("Valve"); //No I18N
                logger.log(Level.INFO, "Valve length is " + clist.getLength()); //No I18N

                for (int k = 0; k < clist.getLength(); k++) {
                    Node cl = clist.item(k);
                    String nodeName = ((Element) cl).getAttribute("pattern"); //No I18N
                    String prefix = ((Element) cl).getAttribute("prefix"); //No I18N
                    logger.log(Level.INFO, " Replaced old pattern  " + nodeName + " with new pattern  " + accessLogPattern); //No I18N

                    // getAttribute returns an empty string, not null, for a missing attribute, so
                    // the prefix check is what decides the match.
                    if ((nodeName != null) && (prefix != null) && prefix.startsWith("access")) {
                        ((Element) cl).setAttribute("pattern", accessLogPattern); //No I18N
                    }
                    result = true;
                }

            }
            if (result) {
                logger.log(Level.INFO, "Write to file starts");
                // The root element is written back over the same path, replacing the whole file.
                writeToFile2(rootelement, filePath);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Caught exception while changing access log pattern in server.xm: " + e);
            e.printStackTrace();
        }
    }

    /**
     * ldapsl status
     *
     */
    public static String checkLDAPSSL() throws Exception {
        // Returns the LdapSSL parameter, creating it as "false" when it comes back null. Any
        // casing of "true" becomes the lowercase "true". Any other stored value, for example
        // "FALSE", is returned as stored.
        String ssl = null;
        try {
            ssl = getSyMParameter(LDAPSSL);
            if (ssl == null) {
                ssl = "false";
                updateSyMParameter(LDAPSSL, ssl);
            }
            if (ssl.equalsIgnoreCase("true")) {
                ssl = "true";
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while checking ldapssl. ", ex);
            throw ex;
        }
        return ssl;

    }

    /**
     * Scans Connector elements inside each top-level Service of the server XML and returns true if
     * any has the name SSL. When one is found and the SSL parameter does not already read true,
     * the parameter is set to "true". The file is never modified. A parse error or missing file is
     * logged and gives false.
     */
    public static Boolean checkSSLEnabled() {
        String filePath = "..\\conf\\Server.xml";
        boolean check = false;
        try {
            logger.log(Level.INFO, "Getting SSLEnabled status starts...");
            Element rootelement = null;
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            File logfile = new File(filePath);
            Document d = factory.newDocumentBuilder().parse(logfile);
            rootelement = d.getDocumentElement();
            logger.log(Level.INFO, " RootElementName:" + rootelement.getTagName()); //No I18N
            // Only direct children of the root are tested by name, so a Service nested deeper is
            // not examined here.
            NodeList childNodelist = rootelement.getChildNodes();
            int childNodelistLength = childNodelist.getLength();
            logger.log(Level.INFO, "ChildNodelist         :" + childNodelist); //No I18N
            logger.log(Level.INFO, "ChildNodelist length  :" + childNodelistLength); //No I18N

            for (int i = 0; i < childNodelistLength; i++) {
                Node childNode = childNodelist.item(i);
                String childNodeName = childNode.getNodeName();
                logger.log(Level.INFO, "ChildNodeName  :" + childNodeName); //No I18N

                if (childNodeName.equalsIgnoreCase("Service")) {
                    logger.log(Level.INFO, "Getting the Node...");
                    NodeList subChildNodelist = ((Element) childNode).getElementsByTagName("Connector"); //No I18N
                    int subChildNodelistlength = subChildNodelist.getLength();
                    logger.log(Level.INFO, "SubChildNodelist     :" + subChildNodelist); //No I18N
                    logger.log(Level.INFO, "SubChildNodelist length  :" + subChildNodelistlength); //No I18N

                    for (int j = 0; j < subChildNodelistlength; j++) {
                        Node subChildNode = subChildNodelist.item(j);
                        String subChildNodeValue = ((Element) subChildNode).getAttribute("name"); //No I18N

                        if (subChildNodeValue.equalsIgnoreCase(SSL)) {
                            check = true;
                            // isSSLEnabled stores "false" when the parameter is missing, so a
                            // first run can write "false" and then "true" in immediate succession.
                            if (!isSSLEnabled()) {
                                updateSyMParameter(SSL, "true");
                            }
                        }
                    }
                    logger.log(Level.INFO, "Getting SSLEnabled status Finished...");
                }

            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while ADSSPPersUtil.checkSSLEnabled :: ", e); //No I18N
        }
        return check;
    }

	/**
	 * Returns KEYSTORE_PASSWORD from the first SystemUtility row read through the cached
	 * persistence. It falls back to the built-in literal when there is no row, when the column is
	 * null or empty, or when the read fails. Callers therefore always receive a non-null string.
	 */
	public static String getEncryptedKeyStorePassword() {
		String keystorePass = "adventnet";
		try {
			DataObject keyStoreDO = com.calvodex.ads.fw.util.CommonUtil.getCachedPersistence()
					.get("SystemUtility", (Criteria) null);
			if (!keyStoreDO.isEmpty()) {
				Row row = keyStoreDO.getFirstRow("SystemUtility");
				String keystorePassFromDB = (String) row.get("KEYSTORE_PASSWORD");
				if (keystorePassFromDB != null && keystorePassFromDB.length() != 0) {
					keystorePass = keystorePassFromDB;
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Caught exception while retrieving the keystore password", ex);
		}
		return keystorePass;
	}
    /**
     * set key store password to DB
     */
    public static void setEncryptedKeyStorePassword(String keystorePassword) {
        // Overwrites KEYSTORE_PASSWORD in the existing SystemUtility row. When the table has no
        // row nothing is inserted and nothing is reported, and failures are only logged.
        try {
            DataObject keyStoreDO = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("SystemUtility", (Criteria) null);
            if (!keyStoreDO.isEmpty()) {
                Row row = keyStoreDO.getFirstRow("SystemUtility");
				row.set("KEYSTORE_PASSWORD", keystorePassword);
                keyStoreDO.updateRow(row);
                com.calvodex.ads.fw.util.CommonUtil.getPersistence().update(keyStoreDO);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while retrieving the keystore password", ex);
        }
    }

    /**
     * Sets keystorePass on each Connector named SSL inside top-level Service elements and saves
     * the file only if at least one such connector existed. Given a file with no SSL connector,
     * the call changes nothing and returns silently.
     */
    public static void setKeyStorePassword(String filePath, String keystorePassword) {
        try {
            logger.log(Level.INFO, "change keystorePass starts");
            String fileName = filePath;
            Element e = null;
            boolean check = false;
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            File logfile = new File(filePath);
            Document d = factory.newDocumentBuilder().parse(logfile);
            e = d.getDocumentElement();
            logger.log(Level.INFO, " Element Name:" + e.getTagName()); //No I18N
            NodeList childNodelist = e.getChildNodes();
            int childNodelistlength = childNodelist.getLength();
            logger.log(Level.INFO, "ChildNodelist    :" + childNodelist); //No I18N
            logger.log(Level.INFO, "ChildNodelist length  :" + childNodelistlength); //No I18N

            for (int i = 0; i < childNodelistlength; i++) {
                Node childNode = childNodelist.item(i);
                String childNodeName = childNode.getNodeName();

                if (childNodeName.equalsIgnoreCase("Service")) {
                    NodeList subChildNodelist = ((Element) childNode).getElementsByTagName("Connector"); //No I18N
                    int subChildNodelistlength = subChildNodelist.getLength();
                    logger.log(Level.INFO, "SubChildNodelist     :" + subChildNodelist); //No I18N
                    logger.log(Level.INFO, "SubChildNodelist length  :" + subChildNodelistlength); //No I18N

                    for (int j = 0; j < subChildNodelistlength; j++) {
                        Node subChildNode = subChildNodelist.item(j);
                        String subChildNodeValue = ((Element) subChildNode).getAttribute("name"); //No I18N

                        if (subChildNodeValue.equalsIgnoreCase(SSL)) {
                            logger.log(Level.INFO, "Inside SSL Connector");
                            check = true;
                            ((Element) subChildNode).setAttribute("keystorePass", keystorePassword);
                        } else {
                            logger.log(Level.INFO, "");
                        }
                    }
                }
            }
            if (check) {
                // The root element, not the Document, is handed to the writer, and the same path
                // is overwritten.
                writeToFile2(e, fileName);
            }
            logger.log(Level.INFO, "change keystorePass finished");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while ADSSPPersUtil.setKeyStorePassword :: ", e);
        }
    }

    /**
     * Serialises the element with indentation turned on and overwrites fileName, since FileWriter
     * truncates an existing file and uses the platform default character encoding. All the XML
     * editors in this class save through this method. Errors are logged and swallowed, so callers
     * never learn that a write failed.
     */
    public static void writeToFile2(Element e, String fileName) {
        try {
            logger.log(Level.INFO, "writeToFile2 starts");
            TransformerFactory fac = TransformerFactory.newInstance();
            Transformer trans = fac.newTransformer();
            trans.setOutputProperty(OutputKeys.INDENT, "yes");
            DOMSource domSource = new DOMSource(e);
            FileWriter writer = new FileWriter(new File(fileName));
            StreamResult streamResult = new StreamResult(writer);
            trans.transform(domSource, streamResult);

            if (writer != null) {
                writer.flush();
                writer.close();
            }
            logger.log(Level.INFO, "writeToFile2 Finished");
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while ADSSPPersUtil.writeToFile2 :: ", ex);
        }
    }

    /**
     * Returns the keystorePass attribute of the first Connector named SSL found under a top-level
     * Service. It returns null when no such connector exists or the file cannot be read. An SSL
     * connector without the attribute yields an empty string rather than null, since DOM
     * getAttribute returns that for missing attributes.
     */
    public static String getKeyStorePassword(String filePath) {
        try {
            logger.log(Level.INFO, "getting keystorePass");
            String fileName = filePath;
            Element e = null;
            boolean check = false;
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            File logfile = new File(filePath);
            Document d = factory.newDocumentBuilder().parse(logfile);
            e = d.getDocumentElement();
            logger.log(Level.INFO, " Element Name:" + e.getTagName()); //No I18N
            NodeList childNodelist = e.getChildNodes();
            int childNodelistlength = childNodelist.getLength();
            logger.log(Level.INFO, "ChildNodelist    :" + childNodelist); //No I18N
            logger.log(Level.INFO, "ChildNodelist length  :" + childNodelistlength); //No I18N

            for (int i = 0; i < childNodelistlength; i++) {
                Node childNode = childNodelist.item(i);
                String childNodeName = childNode.getNodeName();

                if (childNodeName.equalsIgnoreCase("Service")) {
                    NodeList subChildNodelist = ((Element) childNode).getElementsByTagName("Connector"); //No I18N
                    int subChildNodelistlength = subChildNodelist.getLength();
                    logger.log(Level.INFO, "SubChildNodelist     :" + subChildNodelist); //No I18N
                    logger.log(Level.INFO, "SubChildNodelist length  :" + subChildNodelistlength); //No I18N

                    for (int j = 0; j < subChildNodelistlength; j++) {
                        Node subChildNode = subChildNodelist.item(j);
                        String subChildNodeValue = ((Element) subChildNode).getAttribute("name"); //No I18N
                        String pass = ((Element) subChildNode).getAttribute("keystorePass"); //No I18N
                        if (subChildNodeValue.equalsIgnoreCase(SSL)) {
                            logger.log(Level.INFO, "Inside SSL Connector");
                            return pass;
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while ADSSPPersUtil.getKeyStorePassword :: ", e);
        }
        return null;
    }

    /**
     * Applies the level to the loggers first and then stores it under LogLevel, skipping the DB
     * write when the stored value already matches ignoring case. A null level is ignored. If
     * setLogLevel throws, for example from an unparseable level, the exception is logged and
     * rethrown and the DB is not updated.
     */
    public static void changeLogLevel(String level) throws Exception {
        if (level == null) {
            return;
        }
        try {
            logger.log(Level.INFO, "Starts setting the LogLevel");
            setLogLevel(level);
            logger.log(Level.INFO, "Finished setting the LogLevel");
            logger.log(Level.INFO, "Starts updating the LogLevel in DB");
            String dblevel = getSyMParameter(LOGLEVEL);
            if ((dblevel != null) && (dblevel.equalsIgnoreCase(level))) {
                logger.log(Level.INFO, "Both DB Loglevel and input Loglevel are same");
            } else {
                updateSyMParameter(LOGLEVEL, level);
            }
            logger.log(Level.INFO, "Finished updating the LogLevel in DB");
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while changing log level to: " + level, ex);
            throw ex;
        }
    }

    /**
     * Maps NORMAL to INFO and DEBUG to ALL in any letter case, and passes any other string to
     * Level.parse, so "WARNING" or a numeric level such as "800" also work. Level.parse sits
     * outside the per-logger try, so an invalid name throws IllegalArgumentException to the
     * caller. A failure on one logger is logged and the loop moves on to the others.
     */
    private static void setLogLevel(String level) {
        logger.log(Level.INFO, "Input loglevel string: " + level);
        if (level == null) {
            return;
        }
        if (level.equalsIgnoreCase("NORMAL")) {
            level = "INFO";
        } else if (level.equalsIgnoreCase("DEBUG")) {
            level = "ALL";
        }
        String changedLoggers = "";
        List loggerNames = new ArrayList();
        loggerNames.add("ADSMLogger");
        loggerNames.add("ADMangLogger");
        loggerNames.add("DelegLogger");
        logger.log(Level.INFO, "LoggerNames are: " + loggerNames);
        if ((loggerNames != null) && (level != null)) {
            Level l = Level.parse(level);
            int lsize = loggerNames.size();
            for (int j = 0; j < lsize; j++) {
                String loggerName = (String) loggerNames.get(j);
                try {
                    LoggerUtil.setLoggerLevel(loggerName, l, true);
                } catch (Exception exp) {
                    logger.log(Level.SEVERE, "Exception while ADSSPPersUtil.setLogLevel :: ", exp);
                }
            }
        }
    }

    /**
     * Running disableSSLPort first removes any existing SSL connector, so repeated calls do not
     * pile up connectors. The file is then edited to add a fresh SSL connector and set
     * transport-guarantee to CONFIDENTIAL. For example, port 8443 sets redirectPort="8443" on the
     * WebServer connector and adds a Connector with port="8443".
     */
    public static void enableSSLPort(int port) throws Exception {
        try {
            disableSSLPort();
            logger.log(Level.INFO, "enabling SSLPort:" + port);
            addSecurity("..\\conf\\Server.xml", port);
            addconfidential("..\\conf\\web.xml", "CONFIDENTIAL", "..\\conf\\web.dtd");
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while enableSSLPort to: " + port, ex);
            throw ex;
        }
    }

    /**
     * Removes the SSL connectors from the server XML and flips transport-guarantee back to NONE.
     * Both helpers catch their own exceptions, so file errors are logged there and do not reach
     * this catch.
     */
    private static void disableSSLPort() throws Exception {
        try {
            logger.log(Level.INFO, "disabling SSLPort:");
            removeSecurity("..\\conf\\Server.xml");
            addconfidential("..\\conf\\web.xml", "NONE", "..\\conf\\web.dtd");
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while disableSSLPort: " + ex);
            throw ex;
        }
    }

    /**
     * Makes two passes over one parsed document and saves it once. The first pass points
     * redirectPort of every Connector named WebServer, at any depth under a Service, to the new
     * port. The second appends a new SSL Connector to every top-level Service. The flag is set by
     * either pass, so the file is rewritten whenever a top-level Service exists.
     */
    private static void addSecurity(String filePath, int sslport) {
        try {
            logger.log(Level.INFO, "addSecurity starts");
            String fileName = filePath;
            Element e = null;
            boolean check = false;
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            File logfile = new File(filePath);
            Document d = factory.newDocumentBuilder().parse(logfile);
            e = d.getDocumentElement();
            logger.log(Level.INFO, " RootElementName:" + e.getTagName()); //No I18N

            NodeList nlist = e.getElementsByTagName("Service");
            logger.log(Level.INFO, "changing redirectPort");

            for (int j = 0; j < nlist.getLength(); j++) {
                Node nl = nlist.item(j);
                NodeList clist = ((Element) nl).getElementsByTagName("Connector");

                for (int k = 0; k < clist.getLength(); k++) {
                    Node cl = clist.item(k);
                    String nodeName = ((Element) cl).getAttribute("name");
                    logger.log(Level.INFO, "changing redirectPort nodeName:" + nodeName);

                    if ((nodeName != null) && nodeName.equalsIgnoreCase("WebServer")) {
                        logger.log(Level.INFO, "changed redirectPort:");
                        ((Element) cl).setAttribute("redirectPort", String.valueOf(sslport)); //No I18N
                        check = true;
                    }
                }
            }
            NodeList childNodelist = e.getChildNodes();
            int childNodelist_length = childNodelist.getLength();
            logger.log(Level.INFO, "ChildNodelist         :" + childNodelist);
            logger.log(Level.INFO, "ChildNodelist length  :" + childNodelist_length);

            for (int i = 0; i < childNodelist_length; i++) {
                Node childNode = childNodelist.item(i);
                String childNodeName = childNode.getNodeName();
                logger.log(Level.INFO, "ChildNodeName  :" + childNodeName);

                if (childNodeName.equalsIgnoreCase("Service")) {
                    logger.log(Level.INFO, "Appending the Node...");
                    // Merging adjacent text nodes before appending keeps the child list of the
                    // Service tidy for the later indented output.
                    childNode.normalize();
                    Element Connection = d.createElement("Connector");
                    Connection.setAttribute("port", String.valueOf(sslport)); //No I18N
                    Connection.setAttribute("name", SSL);
                    Connection.setAttribute("maxThreads", "150"); //No I18N
                    Connection.setAttribute("minSpareThreads", "25"); //No I18N
                    Connection.setAttribute("maxSpareThreads", "75"); //No I18N
                    Connection.setAttribute("enableLookups", "false"); //No I18N
                    Connection.setAttribute("disableUploadTimeout", "true"); //No I18N
                    Connection.setAttribute("acceptCount", "100"); //No I18N
                    Connection.setAttribute("debug", "0");
                    Connection.setAttribute("scheme", "https"); //No I18N
                    Connection.setAttribute("secure", "true"); //No I18N
                    Connection.setAttribute("clientAuth", "false"); //No I18N
                    Connection.setAttribute("sslProtocol", "TLS");
                    Connection.setAttribute("sslEnabledProtocols", "TLSv1,TLSv1.1,TLSv1.2");
                    Connection.setAttribute("sendReasonPhrase", "true");
                    Connection.setAttribute("ciphers", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,TLS_RSA_WITH_AES_128_CBC_SHA256,TLS_RSA_WITH_AES_128_CBC_SHA,TLS_RSA_WITH_AES_256_CBC_SHA256,TLS_RSA_WITH_AES_256_CBC_SHA"); //No I18N
                    Connection.setAttribute("relaxedQueryChars", "\\"); //No I18N
                    Connection.setAttribute("keystoreFile", "./conf/server.keystore");
					// Boolean.valueOf returns true only for "true" in any letter case, so a
					// missing IS_ENCRYPTION_ENABLED parameter takes the else branch. The if branch
					// writes a ${...} property reference into the file, and the else branch writes
					// the password read from SystemUtility.
					if (Boolean.valueOf(ADSSPPersUtil.getSyMParameter(IS_ENCRYPTION_ENABLED))) {
						Connection.setAttribute("keystorePass", "${adssp.keystorePass}"); // No I18N
					} else {
						Connection.setAttribute("keystorePass", getEncryptedKeyStorePassword());
					}
                    Connection.setAttribute("connectionTimeout", "20000"); //No I18N
                    Connection.setAttribute("SSLEnabled", "true"); //No I18N
                    // Appended at the end of the Service, after any existing children.
                    childNode.appendChild(Connection);
                    check = true;
                    logger.log(Level.INFO, "Appending Node Finished...");
                }
            }

            if (check) {
                writeToFile2(e, fileName);
            }
            logger.log(Level.INFO, "addSecurity finished");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while ADSSPPersUtil.addSecurity :: ", e);
        }
    }

    /**
     * Parses the file with an entity resolver built from webPath, so DTD references are looked up
     * through that resolver instead of the file's own reference. It then changes each text child
     * of every transport-guarantee element. With security CONFIDENTIAL a NONE value becomes
     * CONFIDENTIAL, and with security NONE it goes the other way. The file is rewritten only if at
     * least one value changed.
     */
    private static void addconfidential(String filePath, String security, String webPath) {
        try {
            logger.log(Level.INFO, "addconfidential starts");
            String fileName = filePath;
            Element e = null;
            File logfile = new File(filePath);
            boolean check = false;
            logger.log(Level.INFO, "logFileName:   " + logfile.getName());
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setEntityResolver(new ADMPResolver(webPath));
            Document d = builder.parse(logfile);
            e = d.getDocumentElement();
            logger.log(Level.INFO, " RootElementName:" + e.getTagName()); //No I18N
            NodeList childNodelist = e.getElementsByTagName("transport-guarantee");
            int childNodelistlength = childNodelist.getLength();
            logger.log(Level.INFO, "ChildNodelist    :" + childNodelist); //No I18N
            logger.log(Level.INFO, "ChildNodelist length  :" + childNodelistlength); //No I18N

            for (int i = 0; i < childNodelistlength; i++) {
                Node childNode = childNodelist.item(i);
                String childNodeName = childNode.getNodeName();
                logger.log(Level.INFO, "ChildNodeName    :" + childNodeName); //No I18N

                if (childNodeName.equalsIgnoreCase("transport-guarantee")) {
                    NodeList subChildNodelist = childNode.getChildNodes();
                    int subChildNodelistlength = subChildNodelist.getLength();
                    logger.log(Level.INFO, "subChildNodelist     :" + subChildNodelist); //No I18N
                    logger.log(Level.INFO, "subChildNodelist length  :" + subChildNodelistlength); //No I18N

                    for (int j = 0; j < subChildNodelistlength; j++) {
                        Node subChildNode = subChildNodelist.item(j);
                        String subChildNodeName = subChildNode.getNodeName();
                        String subChildNodeValue = subChildNode.getNodeValue();
                        logger.log(Level.INFO, "subChildNodeName    :" + subChildNodeName); //No I18N
                        logger.log(Level.INFO, "subChildNodeValue   :" + subChildNodeValue); //No I18N

                        // The comparison needs the whole text value to equal NONE or CONFIDENTIAL
                        // ignoring case, so a value with surrounding whitespace, for example "
                        // NONE ", is left as it is.
                        if (security.equalsIgnoreCase("CONFIDENTIAL") && subChildNodeValue.equalsIgnoreCase("NONE")) {
                            logger.log(Level.INFO, "Changing The Node value to CONFIDENTIAL...");
                            subChildNode.setNodeValue("CONFIDENTIAL");
                            check = true;
                        } else if (security.equalsIgnoreCase("NONE") && subChildNodeValue.equalsIgnoreCase("CONFIDENTIAL")) {
                            logger.log(Level.INFO, "Changing The Node value to NONE...");
                            subChildNode.setNodeValue("NONE");
                            check = true;
                        }
                    }
                }
            }

            if (check) {
                writeToFile2(e, fileName);
            }
            logger.log(Level.INFO, "addconfidential finished");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while ADSSPPersUtil.addconfidential :: ", e);
        }
    }

    /**
     * Removes every Connector named SSL under each top-level Service and saves the file only if
     * one was removed. Given a file with no SSL connector, the call changes nothing.
     */
    private static void removeSecurity(String filePath) {
        try {
            logger.log(Level.INFO, "removeSecurity starts");
            String fileName = filePath;
            Element e = null;
            boolean check = false;
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            File logfile = new File(filePath);
            Document d = factory.newDocumentBuilder().parse(logfile);
            e = d.getDocumentElement();
            logger.log(Level.INFO, " Element Name:" + e.getTagName()); //No I18N
            NodeList childNodelist = e.getChildNodes();
            int childNodelistlength = childNodelist.getLength();
            logger.log(Level.INFO, "ChildNodelist    :" + childNodelist); //No I18N
            logger.log(Level.INFO, "ChildNodelist length  :" + childNodelistlength); //No I18N

            for (int i = 0; i < childNodelistlength; i++) {
                Node childNode = childNodelist.item(i);
                String childNodeName = childNode.getNodeName();
                logger.log(Level.INFO, "ChildNodeName    :" + childNodeName); //No I18N

                if (childNodeName.equalsIgnoreCase("Service")) {
                    NodeList subChildNodelist = ((Element) childNode).getElementsByTagName("Connector"); //No I18N
                    int subChildNodelistlength = subChildNodelist.getLength();
                    logger.log(Level.INFO, "SubChildNodelist     :" + subChildNodelist); //No I18N
                    logger.log(Level.INFO, "SubChildNodelist length  :" + subChildNodelistlength); //No I18N

                    for (int j = 0; j < subChildNodelistlength; j++) {
                        Node subChildNode = subChildNodelist.item(j);
                        logger.log(Level.INFO, "SubChildNodeName    :" + subChildNode.getNodeName()); //No I18N
                        String subChildNodeValue = ((Element) subChildNode).getAttribute("name"); //No I18N
                        logger.log(Level.INFO, "SubChildNodeValue  :" + subChildNodeValue); //No I18N
                        if (subChildNodeValue.equalsIgnoreCase(SSL)) {
                            logger.log(Level.INFO, "yes Getting SSL:");
                            // removeChild is called on the Service itself, so the connector must
                            // be a direct child of it; DOM throws NOT_FOUND_ERR otherwise, and the
                            // catch below aborts the whole edit without saving.
                            Node reSubChildNode = childNode.removeChild(subChildNode);
                            logger.log(Level.INFO, "Removed NodeName :" + reSubChildNode.getNodeName()); //No I18N
                            check = true;
                        } else {
                            logger.log(Level.INFO, "No SSl:");
                        }
                    }
                }
            }
            if (check) {
                writeToFile2(e, fileName);
            }
            logger.log(Level.INFO, "removeSecurity finished");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while ADSSPPersUtil.removeSecurity :: ", e);
        }
    }

    /**
     * Reports the SSL parameter as a boolean that is true only for "true" ignoring case. When the
     * parameter comes back null it stores "false" first, which also happens after a failed read.
     */
    public static boolean isSSLEnabled() throws Exception {
        try {
            String ssl = getSyMParameter(SSL);
            if (ssl != null) {
                return ssl.equalsIgnoreCase("true");
            } else {
                updateSyMParameter(SSL, "false");
                return false;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while checking ssl. ", ex);
            throw ex;
        }

    }

    /**
     * Returns every LocaleDetails row, sorted by LOCALE_ID in ascending order, as objects holding
     * display name, id and a combined language_country code. Errors are logged and whatever was
     * built so far is returned, so the declared exception is never thrown from the query.
     */
    public static JSONArray getLocaleSettings() throws Exception {
        JSONArray languageList = new JSONArray();
        try {
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("LocaleDetails"));
            sq.addSelectColumn(Column.getColumn("LocaleDetails", "*"));
            sq.setCriteria(null);
            sq.addSortColumn(new SortColumn(Column.getColumn("LocaleDetails", "LOCALE_ID"), true)); //No I18N
            DataObject dObj = com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get(sq);
            if (!dObj.isEmpty()) {
                Iterator it = dObj.getRows("LocaleDetails");
                while (it.hasNext()) {
                    JSONObject locale = new JSONObject();
                    Row r = (Row) it.next();
                    locale.put("LOCALE_DISPLAY", r.get("LOCALE_DISPLAY"));
                    locale.put("LOCALE_ID", r.get("LOCALE_ID"));
                    // Joins the two columns with an underscore, for example language "en" and
                    // country "US" give "en_US"; a null column becomes the text "null" through
                    // string concatenation.
                    locale.put("LOCALE_LANG_COUNTRY", r.get("LOCALE_LANGUAGE") + "_" + r.get("LOCALE_COUNTRY"));
                    languageList.put(locale);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while ADSSPPersUtil.getLocaleSettings :: ", e);
        }

        return languageList;
    }

    /**
     * Copies four disclaimer fields into the first SystemUtility row. org.json get throws when a
     * key is missing, so all four keys must be present or nothing is saved and the error is
     * logged. The read uses the lite persistence and the write the full one, and update is called
     * even when the table had no row.
     */
    public static void updateUserDisclaimerSettings(JSONObject userDisclaimerDetails) {
        String tableName = "SystemUtility";
        try {
            DataObject dObj = com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get(tableName, (Criteria) null);
            if (!dObj.isEmpty()) {
                Row row = dObj.getFirstRow(tableName);
                row.set("USER_DISCLAIMER_TITLE", userDisclaimerDetails.get("USER_DISCLAIMER_TITLE"));
                row.set("USER_DISCLAIMER_CONTENT", userDisclaimerDetails.get("USER_DISCLAIMER_CONTENT"));
                row.set("USER_DISCLAIMER_CHKBOX_CONTENT", userDisclaimerDetails.get("USER_DISCLAIMER_CHKBOX_CONTENT"));
                row.set("USER_DISCLAIMER_AGREE_CHKBOX", userDisclaimerDetails.get("USER_DISCLAIMER_AGREE_CHKBOX"));
                dObj.updateRow(row);
            }
            com.calvodex.ads.fw.util.CommonUtil.getPersistence().update(dObj);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while ADSSPPersUtil.updateUserDisclaimerSettings :: ", e);
        }

    }

    /**
     * Stores the enable status as given into USER_DISCLAIMER_ENABLE_STATUS of the first
     * SystemUtility row; isUserDisclaimerEnabled later reads it through Boolean.valueOf, so only
     * "true" in any letter case counts as enabled.
     */
    public static void updateUDEnableSettings(String enableStatus) {
        String tableName = "SystemUtility";
        try {
            DataObject dObj = com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get(tableName, (Criteria) null);
            if (!dObj.isEmpty()) {
                Row row = dObj.getFirstRow(tableName);
                row.set(USER_DISCLAIMER_ENABLE_STATUS, enableStatus);
                dObj.updateRow(row);
            }
            com.calvodex.ads.fw.util.CommonUtil.getPersistence().update(dObj);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while ADSSPPersUtil.updateUDEnableSettings :: ", e);
        }
    }

    /**
     * Reads the disclaimer settings through the cached persistence and turns the status and
     * agree-checkbox columns into booleans by parsing their text. The content column passes
     * through removeUnsafeScripts of the package-local CommonUtil before it is returned. If any
     * step throws, the object is returned with only the keys added before the failure.
     */
    public static JSONObject getUserDisclaimerSettings() {
        JSONObject userDisclaimerDetails = new JSONObject();
        String tableName = "SystemUtility";
        try {
            DataObject dObj = com.calvodex.ads.fw.util.CommonUtil.getCachedPersistence().get(tableName, (Criteria) null);
            if (!dObj.isEmpty()) {
                Row row = dObj.getFirstRow(tableName);
                userDisclaimerDetails.put(USER_DISCLAIMER_ENABLE_STATUS, Boolean.parseBoolean(row.get(USER_DISCLAIMER_ENABLE_STATUS).toString()));
                userDisclaimerDetails.put("USER_DISCLAIMER_TITLE", row.get("USER_DISCLAIMER_TITLE"));
                userDisclaimerDetails.put("USER_DISCLAIMER_CONTENT", CommonUtil.removeUnsafeScripts((String) row.get("USER_DISCLAIMER_CONTENT")));
                userDisclaimerDetails.put("USER_DISCLAIMER_CHKBOX_CONTENT", row.get("USER_DISCLAIMER_CHKBOX_CONTENT"));
                userDisclaimerDetails.put("USER_DISCLAIMER_AGREE_CHKBOX", Boolean.parseBoolean(row.get("USER_DISCLAIMER_AGREE_CHKBOX").toString()));
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while ADSSPPersUtil.getUserDisclaimerSettings :: ", ex);
        }
        return userDisclaimerDetails;
    }

    /**
     * Copies each key of the JSON object into the column of the same name in the first
     * SystemUtility row, so keys must match real column names or the set fails and nothing is
     * saved. With no row present, nothing is inserted.
     */
    public static void updateSystemUtilityProps(JSONObject systemUtilityProps, boolean isReset) {
        try {
            DataObject dObj = com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get(SYSTEM_UTILITY_TABLE, (Criteria) null);
            if (!dObj.isEmpty()) {
                Row r = dObj.getFirstRow(SYSTEM_UTILITY_TABLE);
                Iterator keys = systemUtilityProps.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    r.set(key, systemUtilityProps.get(key));
                }
                dObj.updateRow(r);
                com.calvodex.ads.fw.util.CommonUtil.getPersistence().update(dObj);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while ADSSPPersUtil.updateSystemUtilityProps :: ", e);
        }
    }

    /**
     * Method to get the SystemUtility table details
     *
     * @return JSONObject
     */
    public static JSONObject getSystemUtilityProps() {
        // Fills the JSON object from the first SystemUtility row via DBUtil.getRowAsJSON; an empty
        // table or a failed read gives an empty object.
        JSONObject systemUtilityProps = new JSONObject();
        try {
            DataObject dataObject = com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get(SYSTEM_UTILITY_TABLE, (Criteria) null);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow(SYSTEM_UTILITY_TABLE);
                DBUtil.getRowAsJSON(row, systemUtilityProps);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while ADSSPPersUtil.getSystemUtilityProps :: ", e);
        }
        return systemUtilityProps;
    }

    /**
     * Builds logo, title and favicon settings from the first SystemUtility row, falling back to
     * the literals here when the table is empty. When a row exists all five fields are taken from
     * it, null columns included.
     */
    public static JSONObject getLogoProps() {
        JSONObject logoProps = new JSONObject();
        try {
            String imageWidth = "200";
            String imageHeight = "50";
            String changedImage = "";
            String title = "CalvoDex - ADSelfService Plus";
	        String favicon_path = "/images/ssp-favicon.ico";

            DataObject dObj = com.calvodex.ads.fw.util.CommonUtil.getCachedPersistence().get(SYSTEM_UTILITY_TABLE, (Criteria) null);

            if (!dObj.isEmpty()) {
                Row r = dObj.getFirstRow(SYSTEM_UTILITY_TABLE);

                changedImage = (String) r.get("LOGO_PATH");
                imageWidth = (String) r.get("LOGO_WIDTH");
                imageHeight = (String) r.get("LOGO_HEIGHT");
                title = (String) r.get("TITLE");
		        favicon_path = (String) r.get("FAVICON_PATH");
            }
            // A custom logo path gets a leading slash added when missing, for example
            // "images/custom.png" becomes "/images/custom.png". Width and height are parsed as
            // integers, so "120" becomes 120. A non-numeric size throws and the result keeps only
            // LOGO_PATH.
            if (!isDefaultLogo(changedImage)) {
                logoProps.put("LOGO_PATH", changedImage.startsWith("/") ? changedImage : "/".concat(changedImage));
                logoProps.put("LOGO_WIDTH", new Integer(imageWidth));
                logoProps.put("LOGO_HEIGHT", new Integer(imageHeight));
            } else {
                // Any of the default logo paths is replaced by the white logo with a fixed size of
                // 196 by 35, whatever size is stored.
                logoProps.put("LOGO_PATH", 	LOGO_PATH_WHITE);
                logoProps.put("LOGO_WIDTH", 196);
                logoProps.put("LOGO_HEIGHT", 35);
            }
            logoProps.put("TITLE", title);
	        logoProps.put("FAVICON_PATH", favicon_path);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while ADSSPPersUtil.getLogoProps :: ", e);
        }
        return logoProps;
    }

    /**
     * Reads HOME_VIEW_PROPERTIES and LOGIN_BG_IMAGE_PATH from the cached SystemUtility row and
     * lifts the two nested button and help-card entries to the top level. If HOME_VIEW_PROPERTIES
     * is not valid JSON, or lacks either nested key, the exception is logged. The result then
     * holds only the two raw columns copied before the failure.
     */
    public static JSONObject getLogonPageProps() {
        JSONObject logonPageProps = new JSONObject();
        try {
            DataObject dObj = com.calvodex.ads.fw.util.CommonUtil.getCachedPersistence().get(SYSTEM_UTILITY_TABLE, (Criteria) null);

            if (!dObj.isEmpty()) {
                Row r = dObj.getFirstRow(SYSTEM_UTILITY_TABLE);
                // The double-brace form creates an anonymous ArrayList subclass just to list the
                // two columns passed to getRowAsJSON.
                ArrayList<String> columns= new ArrayList<String>() {
                    {
                        add("HOME_VIEW_PROPERTIES");
                        add("LOGIN_BG_IMAGE_PATH");
                    }
                };
                DBUtil.getRowAsJSON(r, logonPageProps, columns);
                JSONObject homeViewProps = new JSONObject(logonPageProps.optString("HOME_VIEW_PROPERTIES", null));
                logonPageProps.put("LOGON_BUTTON_PROPERTIES", homeViewProps.get("LOGON_BUTTON_PROPERTIES"));
                logonPageProps.put("LOGON_HELP_CARD_PROPERTIES", homeViewProps.get("LOGON_HELP_CARD_PROPERTIES"));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while ADSSPPersUtil.getLogonPageProps :: ", e);
        }
        return logonPageProps;
    }

    public static Boolean isUserDisclaimerEnabled() {
        // Boolean.valueOf gives false for null or any text other than "true" ignoring case.
        return Boolean.valueOf((String) DBUtil.getColumnValue(SYSTEM_UTILITY_TABLE, USER_DISCLAIMER_ENABLE_STATUS, (Criteria) null));
    }
    
    public static boolean isUserEnumerationEnabled() {
        // Boolean.parseBoolean of a missing parameter, or of one whose read failed, is false, so
        // each of these flag readers defaults to off.
        return Boolean.parseBoolean(getSyMParameter(PREVENT_USERNAME_ENUMERATION));
    }

    public static boolean isUserEnumerationForced() {
        // Same default-off rule: only a stored "true", in any letter case, enables the flag.
        return Boolean.parseBoolean(getSyMParameter(IS_ADVANCED_ENUMERATION_ENABLED));
    }

    public static boolean isSQAConfiguredForEnumeration() {
        // Reads the parameter fresh on each call through the non-cached lookup.
        return Boolean.parseBoolean(getSyMParameter(IS_SQA_CONFIGURED_FOR_ENUMERATION));
    }

    public static boolean isMailConfiguredForEnumeration() {
        // Reads the parameter fresh on each call through the non-cached lookup.
        return Boolean.parseBoolean(getSyMParameter(IS_MAIL_CONFIGURED_FOR_ENUMERATION));
    }

    /**
     * @return whether thai calendar is enabled in persistence
     */
    public static boolean isThaiCalendarEnabled(){
        // Off unless the stored value is "true" in any letter case.
        return Boolean.parseBoolean(ADSSPPersUtil.getSyMParameter(USE_THAI_CALENDAR));
    }

    public static boolean isLocalUserFeatureEnabled() {
        // Off unless the stored value is "true" in any letter case.
        return Boolean.parseBoolean(ADSSPPersUtil.getSyMParameter(IS_LOCAL_USER_FEATURE_ENABLED));
	}

	public static boolean isRegistrySyncEnabled() {
		// Off unless the stored value is "true" in any letter case.
		return Boolean.parseBoolean(ADSSPPersUtil.getSyMParameter(LOGON_AGENT_REGISTRY_SYNC));
	}

	public static boolean isDefaultLogo(String logoPath) {
		return logoPath.equalsIgnoreCase("images/me-adssp-logo-b.png") || logoPath.equalsIgnoreCase(LOGO_PATH_BLACK) || logoPath.equalsIgnoreCase(LOGO_PATH_WHITE);
    }

    /**
     * Returns the display name which could be directly shown in the UI for a selected locale from the locale details table
     *
     * @param languageList
     * @param selectedLocale
     * @return
     */
    public static String getLocaleDisplayName(JSONArray languageList, String selectedLocale) {
        // The comparison ignores case, so "en_us" matches an entry "en_US". The loop does not stop
        // at a match, so when several entries match, the last one wins. When nothing matches or an
        // element is not a JSON object, the initial value is returned, with the error logged in
        // the latter case.
        String localeDisplayName = "";
        try {
            for (int i = 1; i < languageList.length(); i++) {
                JSONObject locale = languageList.optJSONObject(i);
                if (locale.getString("LOCALE_LANG_COUNTRY").equalsIgnoreCase(selectedLocale)) {//No IIS
                    localeDisplayName = locale.getString("LOCALE_DISPLAY"); //No IIS
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getLocaleDisplayName method :: " + e.getMessage(), e);
        }
        return localeDisplayName;
    }
}
