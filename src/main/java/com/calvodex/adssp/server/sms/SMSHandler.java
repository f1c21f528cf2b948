/*
 * Reads and writes SMS gateway configuration from the provider, server-config and API-settings
 * tables. It sends messages through a provider class loaded by reflection and tracks licensed
 * message credit. getSMSSettings builds one JSON object from the provider rows and the selected
 * account, and most other paths start from it. sendSMS takes the selected provider, checks credit
 * with getCreditAvailableErrorStatus, builds property sets for the reflective overload, then
 * counts the sent segments through setSMSSentCount, which writes back through setSMSSettings.
 * Troubleshooting details for a failed send come from the error and step tables. Bulk
 * notifications run on an Action thread that sends to each user's numbers in turn and writes the
 * audit records once at the end.
 */
package com.calvodex.adssp.server.sms;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.AdminHandler;
import com.adventnet.sym.adsm.common.server.mail.SendMailAPI;
import com.adventnet.sym.adsm.common.server.sms.SMSErrorHandler;
import com.adventnet.sym.adsm.common.server.util.EnrollmentNotificationUtil;
import com.adventnet.sym.adsm.common.server.util.ServerUtil;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.onpremise.alarm.DownTimeAlarm;
import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.ads.fw.sms.SMSProvider;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.adssp.server.audit.AuditAPI;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseManager;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.FormatUtil;
import com.calvodex.adssp.server.util.StringUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Apart from the singleton, every member that holds state or does work is static. The instance
 * exists because Action is a non-static inner class and needs an enclosing SMSHandler.
 */
public class SMSHandler {

    /**
     * volatile so that the double-checked locking in getInstance gives other threads a fully built
     * object.
     */
    private static volatile SMSHandler instance = null;

    private static Logger logger = Logger.getLogger(SMSHandler.class.getName());

    /**
     * Segment length passed to StringUtil.stringSplitCount when counting the credits a message
     * uses. The credit check and the sent-count update both pass it, so they count the same way.
     */
    public static final int UNICODE_CHAR_LIMIT = 63;
    /**
     * Option lists that getSMSSettings sends to the client. Each entry pairs a stored SERVER_VALUE
     * with a CLIENT_VALUE resource key or label. getSMSSettings parses these strings into a new
     * JSONArray on every call.
     */
    private static final String SMPP_ADDRESS_TON = "[{\"SERVER_VALUE\":0,\"CLIENT_VALUE\":\"adssp.common.text.unknown\"},{\"SERVER_VALUE\":1,\"CLIENT_VALUE\":\"adssp.common.text.international\"},{\"SERVER_VALUE\":2,\"CLIENT_VALUE\":\"adssp.common.text.national\"},{\"SERVER_VALUE\":3,\"CLIENT_VALUE\":\"adssp.common.text.network_specific\"},{\"SERVER_VALUE\":4,\"CLIENT_VALUE\":\"adssp.common.text.sub_number\"},{\"SERVER_VALUE\":5,\"CLIENT_VALUE\":\"adssp.common.text.alphanumeric\"},{\"SERVER_VALUE\":6,\"CLIENT_VALUE\":\"adssp.common.text.abbreviated\"}]";
    private static final String SMPP_ADDRESS_NPI = "[{\"SERVER_VALUE\":0,\"CLIENT_VALUE\":\"adssp.common.text.unknown\"},{\"SERVER_VALUE\":1,\"CLIENT_VALUE\":\"adssp.common.text.isdn\"},{\"SERVER_VALUE\":3,\"CLIENT_VALUE\":\"adssp.common.text.data\"},{\"SERVER_VALUE\":4,\"CLIENT_VALUE\":\"adssp.common.text.telex\"},{\"SERVER_VALUE\":6,\"CLIENT_VALUE\":\"adssp.common.text.land_mobile\"},{\"SERVER_VALUE\":8,\"CLIENT_VALUE\":\"adssp.common.text.national\"},{\"SERVER_VALUE\":9,\"CLIENT_VALUE\":\"adssp.common.text.private\"},{\"SERVER_VALUE\":10,\"CLIENT_VALUE\":\"adssp.common.text.ermes\"},{\"SERVER_VALUE\":14,\"CLIENT_VALUE\":\"adssp.common.text.internet_ip\"},{\"SERVER_VALUE\":18,\"CLIENT_VALUE\":\"adssp.common.text.wap_client_id\"}]";
    private static final String SMTP_CONNECTION_SECURITY = "[{\"SERVER_VALUE\":\"\",\"CLIENT_VALUE\":\"adssp.common.text.none\"},{\"SERVER_VALUE\":\"TLS\",\"CLIENT_VALUE\":\"TLS\"},{\"SERVER_VALUE\":\"SSL\",\"CLIENT_VALUE\":\"SSL\"}]";
    /**
     * Public, unlike the option lists above. Here each SERVER_VALUE equals its CLIENT_VALUE,
     * running from 5 to 30 in steps of 5.
     */
    public static final String SUPPORTED_TIME_OUT = "[{\"SERVER_VALUE\":5,\"CLIENT_VALUE\":5},{\"SERVER_VALUE\":10,\"CLIENT_VALUE\":10},{\"SERVER_VALUE\":15,\"CLIENT_VALUE\":15},{\"SERVER_VALUE\":20,\"CLIENT_VALUE\":20},{\"SERVER_VALUE\":25,\"CLIENT_VALUE\":25},{\"SERVER_VALUE\":30,\"CLIENT_VALUE\":30}]";
    public static final String SUPPORTED_BIND_TYPE = "[{\"SERVER_VALUE\":2,\"CLIENT_VALUE\":\"adssp.common.text.bind_transmitter\"},{\"SERVER_VALUE\":9,\"CLIENT_VALUE\":\"adssp.common.text.bind_transceiver\"}]";

    /**
     * Table and column names for the error table that setTrobleShootingSteps queries. A row links
     * a provider's server error code and provider type to an internal SSP_ERROR_CODE, a server
     * message and a description.
     */
    class ERROR_TABLE {

        public static final String NAME = "SSPErrorCodeDetails";
        public static final String SSP_ERROR_CODE = "SSP_ERROR_CODE";
        public static final String SERVER_ERROR_CODE = "SERVER_ERROR_CODE";
        public static final String SERVER_ERROR_MESSAGE = "SERVER_ERROR_MESSAGE";
        public static final String NOTIFICATION_TYPE = "NOTIFICATION_TYPE";
        public static final String PROVIDER_TYPE = "PROVIDER_TYPE";
        public static final String ERROR_DESCRIPTION = "ERROR_DESCRIPTION";

    }

    /**
     * Troubleshooting steps keyed by the internal error code. STEPS_ID is the column that
     * setTrobleShootingSteps sorts on, so it sets the display order.
     */
    class TROUBLESHOOT_TABLE {

        public static final String NAME = "SSPErrorTrobleshootingStep";
        public static final String STEPS_ID = "STEPS_ID";
        public static final String ERROR_CODE = "ERROR_CODE";
        public static final String TROUBLESHOOTING_STEP = "TROUBLESHOOTING_STEP";

    }
    
    /**
     * Provider catalogue. CLASS_NAME holds the SMSProvider implementation that sendSMS loads with
     * Class.forName. getSMSSettings does not select that column, so sendSMS fetches it separately
     * through getProviderClass.
     */
    class ADSSMSPROVIDER_TABLE {
        public static final String NAME = "ADSSMSProvider";
        public static final String PROVIDER_ID = "PROVIDER_ID";
        public static final String PROVIDER_NAME = "PROVIDER_NAME";
        public static final String CLASS_NAME = "CLASS_NAME";
        public static final String DISPLAY_NAME = "DISPLAY_NAME";
    }

    /**
     * Creates the instance lazily. The second null check inside the lock stops two threads that
     * both saw null from each building one.
     */
    public static SMSHandler getInstance() {
        if (instance == null) {
            synchronized (SMSHandler.class) {
                if (instance == null) {
                    instance = new SMSHandler();
                }
            }
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private SMSHandler() {
    }

    /**
     * @return JSONObject which contains Provider List and selected one.
     */
    public static JSONObject getSMSSettings() {
        // Stays empty when the provider table has no rows or the first query fails. Callers
        // therefore test for keys such as SELECTED_PROVIDER rather than assume them.
        JSONObject smsSettings = new JSONObject();
        try {
            // The loop below copies exactly these selected columns into each provider entry. A
            // column added here therefore shows up in the client's provider list.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ADSSMSPROVIDER_TABLE.NAME));
            selectQuery.addSelectColumn(Column.getColumn(ADSSMSPROVIDER_TABLE.NAME, ADSSMSPROVIDER_TABLE.PROVIDER_ID));
            selectQuery.addSelectColumn(Column.getColumn(ADSSMSPROVIDER_TABLE.NAME, ADSSMSPROVIDER_TABLE.DISPLAY_NAME));
            selectQuery.addSelectColumn(Column.getColumn(ADSSMSPROVIDER_TABLE.NAME, ADSSMSPROVIDER_TABLE.PROVIDER_NAME));
            DataObject obj = DBUtil.getPersistence().get(selectQuery);
            if (!obj.isEmpty()) {
                JSONArray providers = new JSONArray();
                Iterator providerIt = obj.getRows(ADSSMSPROVIDER_TABLE.NAME);
                while (providerIt.hasNext()) {
                    Row providerRow = (Row) providerIt.next();
                    Long providerId = (Long) providerRow.get(ADSSMSPROVIDER_TABLE.PROVIDER_ID);
                    JSONObject provider = new JSONObject();
                    // Null column values become empty strings, so every provider entry carries
                    // every selected key.
                    for (Column column : selectQuery.getSelectColumns()) {
                        String columnName = column.getColumnName();
                        Object rowValue = providerRow.get(columnName);
                        provider.put(columnName, rowValue != null ? rowValue : "");
                    }
                    providers.put(provider);
                    // For each provider, looks for its account row flagged IS_SELECTED. A provider
                    // without a selected account appears only in PROVIDERS.
                    Criteria accCri = new Criteria(Column.getColumn("ADSSMSServerConfig", "PROVIDER_ID"), providerId, QueryConstants.EQUAL);
                    accCri = accCri.and(new Criteria(Column.getColumn("ADSSMSServerConfig", "IS_SELECTED"), true, QueryConstants.EQUAL));
                    DataObject accDO = CommonUtil.getPersistence().get("ADSSMSServerConfig", accCri);
                    if (!accDO.isEmpty()) {
                        JSONObject smsAccount = new JSONObject();
                        Row accRow = accDO.getRow("ADSSMSServerConfig");
                        // Copies every column of the account row, including NO_OF_SMS_SENT, which
                        // the credit methods parse later.
                        for (Object columnObject : accRow.getColumns()) {
                            String columnName = (String) columnObject;
                            Object rowValue = accRow.get(columnName);
                            smsAccount.put(columnName, rowValue != null ? rowValue : "");
                        }
                        // SMS_ACCOUNT, API_SETTINGS and SELECTED_PROVIDER are put only inside this
                        // branch, so they are present only when some provider has a selected
                        // account. isSMSConfigured relies on this.
                        smsSettings.put("SMS_ACCOUNT", smsAccount);
                        Criteria apiCri = new Criteria(Column.getColumn("ADSSMSAPISettings", "PROVIDER_ID"), providerId, QueryConstants.EQUAL);
                        DataObject apiDO = CommonUtil.getPersistence().get("ADSSMSAPISettings", apiCri);
                        if (!apiDO.isEmpty()) {
                            JSONObject apiSettings = new JSONObject();
                            // setSMSSettings keys API rows by provider and API_TYPE together, so a
                            // provider can have more than one. Only the first row found is
                            // returned here.
                            Row apiRow = apiDO.getFirstRow("ADSSMSAPISettings");
                            for (Object apiColumnObject : apiRow.getColumns()) {
                                String columnName = (String) apiColumnObject;
                                Object rowValue = apiRow.get(columnName);
                                apiSettings.put(columnName, rowValue != null ? rowValue : "");
                            }
                            smsSettings.put("API_SETTINGS", apiSettings);
                        }
                        smsSettings.put("SELECTED_PROVIDER", (String) providerRow.get("PROVIDER_NAME"));
                    }
                }
                // The provider list, option lists and mail fields below are added only when at
                // least one provider row exists.
                smsSettings.put("PROVIDERS", providers);
                smsSettings.put("IS_SMS_ADDON_PURCHASED", isSMSAddonConfigured());
                smsSettings.put("CUSTOM_SMS_TYPE", new JSONArray("['HTTP','SMTP','SMPP']"));
                smsSettings.put("ADDRESS_TON", new JSONArray(SMPP_ADDRESS_TON));
                smsSettings.put("ADDRESS_NPI", new JSONArray(SMPP_ADDRESS_NPI));
                smsSettings.put("SMTP_CONNECTION_SECURITY", new JSONArray(SMTP_CONNECTION_SECURITY));
                smsSettings.put("SUPPORTED_TIME_OUT", new JSONArray(SUPPORTED_TIME_OUT));
                smsSettings.put("SUPPORTED_BIND_TYPE", new JSONArray(SUPPORTED_BIND_TYPE));
                boolean isMailServerConfigured = MailHandler.isMailConfigured();
                smsSettings.put("IS_MAIL_SERVER_CONFIGURED", isMailServerConfigured);
                JSONObject mailSettings = MailHandler.getMailSettings();
                // Uses an empty string when the mail settings have no FROM_MAIL_ID key.
                String adminMail = mailSettings.has("FROM_MAIL_ID") ? mailSettings.optString("FROM_MAIL_ID", null) : "";
                smsSettings.put("ADMIN_FROM_ADDRESS", adminMail);
            }

        } catch (Exception e) {
            // A failure partway through is logged at INFO and the object is returned as filled so
            // far, so callers may get some keys and not others.
            logger.log(Level.INFO, "Exception in getSMSSettings :" + e.getMessage());
        }
        return smsSettings;
    }

    /**
     * @param smsSettings settings holding PROVIDER_ID and, optionally, API_SETTINGS and SMS_ACCOUNT objects
     */
    public static void setSMSSettings(JSONObject smsSettings) {
        try {
            DataObject obj;
            Criteria c;
            Row r;
            Iterator keys;
            JSONObject jsonObj;
            // getLong throws when PROVIDER_ID is missing or not numeric. The catch at the end then
            // swallows it, so nothing is written.
            Long providerId = smsSettings.getLong("PROVIDER_ID");
            if (!smsSettings.isNull("API_SETTINGS")) {
                jsonObj = smsSettings.getJSONObject("API_SETTINGS");
                // API settings are written only when API_TYPE is given, because the existing row
                // is found by provider and API type together.
                if (!jsonObj.isNull("API_TYPE")) {
                    String apiType = jsonObj.optString("API_TYPE", null);
                    c = new Criteria(Column.getColumn("ADSSMSAPISettings", "PROVIDER_ID"), providerId, QueryConstants.EQUAL);
                    c = c.and(new Criteria(Column.getColumn("ADSSMSAPISettings", "API_TYPE"), apiType, QueryConstants.EQUAL));
                    obj = CommonUtil.getPersistence().get("ADSSMSAPISettings", c);
                    // Updates the matching row or builds a new one. Every key in API_SETTINGS is
                    // set as a column, so the keys must match column names of that table.
                    r = !obj.isEmpty() ? obj.getRow("ADSSMSAPISettings") : new Row("ADSSMSAPISettings");
                    keys = jsonObj.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        // An empty-string value is stored as null, so a field cleared in the
                        // client clears the column.
                        if (!"".equalsIgnoreCase(jsonObj.optString(key, null))) {
                            r.set(key, jsonObj.get(key));
                        } else {
                            r.set(key, null);
                        }
                    }
                    // obj still holds the result of the fetch, so whether it was empty decides
                    // between update and add.
                    if (!obj.isEmpty()) {
                        obj.updateRow(r);
                        CommonUtil.getPersistence().update(obj);
                    } else {
                        obj.addRow(r);
                        CommonUtil.getPersistence().add(obj);
                    }
                }
            }
            if (!smsSettings.isNull("SMS_ACCOUNT")) {
                obj = null;
                jsonObj = smsSettings.getJSONObject("SMS_ACCOUNT");
                Iterator rows;
                // When IS_SELECTED is supplied, every account row is first set to false. Only the
                // row written below can then carry a true flag.
                if (!jsonObj.isNull("IS_SELECTED")) {
                    obj = CommonUtil.getPersistence().get("ADSSMSServerConfig", (Criteria) null);
                    if (!obj.isEmpty()) {
                        rows = obj.getRows("ADSSMSServerConfig");
                        while (rows.hasNext()) {
                            r = (Row) rows.next();
                            r.set("IS_SELECTED", Boolean.FALSE);
                            obj.updateRow(r);
                        }
                        // This bulk reset is saved with getPersistenceLite, while the other writes
                        // in this method use getPersistence.
                        CommonUtil.getPersistenceLite().update(obj);
                    }
                }
                c = new Criteria(Column.getColumn("ADSSMSServerConfig", "PROVIDER_ID"), providerId, QueryConstants.EQUAL);
                obj = CommonUtil.getPersistence().get("ADSSMSServerConfig", c);
                r = !obj.isEmpty() ? obj.getRow("ADSSMSServerConfig") : new Row("ADSSMSServerConfig");
                keys = jsonObj.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    // Unlike the API-settings loop, empty strings are skipped here rather than
                    // stored as null, so an empty field keeps its stored value.
                    // setSMSSentCount(String, Long) relies on this when it passes only PROVIDER_ID
                    // and NO_OF_SMS_SENT and expects the other columns to stay unchanged.
                    if (!jsonObj.get(key).equals("")) {
                        r.set(key, jsonObj.get(key));
                    }
                }
                if (!obj.isEmpty()) {
                    obj.updateRow(r);
                    CommonUtil.getPersistence().update(obj);
                } else {
                    // A new account starts its counter at the string "0", overriding any
                    // NO_OF_SMS_SENT passed in. The credit methods read the counter back with
                    // Long.parseLong.
                    r.set("NO_OF_SMS_SENT", "0");
                    obj.addRow(r);
                    CommonUtil.getPersistence().add(obj);
                }
                // Runs only after an account write, not when the call changes API settings alone.
                DownTimeAlarm.storeConfig();
            }
        } catch (Exception e) {
            // Errors are printed and not rethrown, so callers cannot tell whether the write took
            // place.
            e.printStackTrace();
        }
    }

    /**
     * Wraps the single number in an array and follows the same path as the array version.
     */
    public static String sendSMS(String mobileNo, String msg) {
        return sendSMS(new String[]{mobileNo}, msg);
    }

    public static String sendSMS(String[] mobileNos, String msg) {
        // The result is a resource key or the provider's delivery status. It is an empty string if
        // an exception cuts the send short.
        String statusMessage = "";
        HashMap prop = new HashMap();
        try {
            JSONObject smsSettings = getSMSSettings();
            // Without a selected provider nothing is sent and the no-provider key is returned.
            if (!smsSettings.isNull("SELECTED_PROVIDER")) {
                String selectedProvider = smsSettings.optString("SELECTED_PROVIDER", null);
                JSONObject accDetails = smsSettings.getJSONObject("SMS_ACCOUNT");
                // A non-null status stops the send before any provider class is loaded. Only the
                // licensed provider is ever limited.
                String errorStatus = getCreditAvailableErrorStatus(selectedProvider, msg, accDetails);
                if (errorStatus != null) {
                    return errorStatus;
                }
                Class classToInvoke = null;
                JSONArray providers = smsSettings.getJSONArray("PROVIDERS");
                // Finds the entry whose PROVIDER_NAME equals the selected name. Its CLASS_NAME is
                // read from the provider table, trimmed, and loaded.
                for (int i = 0; i < providers.length(); i++) {
                    JSONObject provider = providers.getJSONObject(i);
                    if (selectedProvider.equals(provider.optString("PROVIDER_NAME", null))) {
                        classToInvoke = Class.forName(SMSHandler.getProviderClass(provider.optString("PROVIDER_NAME", null)).trim());
                    }
                }
                Properties providerProps = new Properties();
                // getJSONObject throws if the selected provider has no API settings row. The catch
                // below then returns an empty status.
                JSONObject apiSettings = smsSettings.getJSONObject("API_SETTINGS");
                Iterator keys = apiSettings.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    Object val = apiSettings.get(key);
                    // Each API settings column becomes a provider property under its column name.
                    // Null values become empty strings.
                    providerProps.put(key, val != null ? val : "");
                }
                // Proxy settings are passed only when present and non-empty, as a nested
                // Properties under PROXY_SETTINGS.
                JSONObject proxySet = ProxyHandler.getProxySettings();
                if (proxySet != null) {
                    Properties proxySettings = JSONUtil.getProperties(proxySet);
                    if (!proxySettings.isEmpty()) {
                        providerProps.put("PROXY_SETTINGS", proxySettings);
                    }
                }
                Properties msgProps = new Properties();
                // NUMBERS holds the String array itself, not a joined string.
                msgProps.put("NUMBERS", mobileNos);
                msgProps.put("MESSAGE", msg);
                prop = sendSMS(classToInvoke, providerProps, msgProps);
                statusMessage = (String) prop.get("statusMessage");
                // Credits are counted only when the provider reports success.
                boolean isMsgSent = (Boolean) prop.get("isMsgSent");
                if (isMsgSent) {
                    setSMSSentCount(selectedProvider, msg, accDetails);
                }
            } else {
                statusMessage = "adssp.admin.server_settings.no_provider_configured";
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in sendSMS:" + e);
        }
        return statusMessage;
    }

    /**
     * Builds the provider with its public no-argument constructor, hands it both property sets,
     * sends, and returns a map with isMsgSent and statusMessage.
     */
    public static HashMap sendSMS(Class classToInvoke, Properties providerProps, Properties msgProps) {
        HashMap prop = new HashMap();
        // Stays true unless the provider's own isMsgSent is read below. It is also the value
        // returned if an exception occurs before that point.
        Boolean isMsgSent = true;
        String statusMessage = "";
        try {
            SMSProvider providerClass = (SMSProvider) classToInvoke.newInstance();
            providerClass.setSMSProperties(providerProps, msgProps);
            providerClass.sendSMS();
            // Only providers that declare isMsgSent themselves report the send result
            Method[] methods = classToInvoke.getDeclaredMethods();
            for (Method method : methods) {
                if (method.getName().equalsIgnoreCase("isMsgSent")) {
                    isMsgSent = providerClass.isMsgSent();
                }
            }
            // The provider's status string becomes the value the String-returning sendSMS gives
            // back to callers.
            statusMessage = providerClass.getDeliveryStatus();
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in sendSMS:" + e);
        }
        // Both keys are always put, even after an exception. The caller's unboxing cast of
        // isMsgSent therefore never meets a missing entry.
        prop.put("isMsgSent", isMsgSent);
        prop.put("statusMessage", statusMessage);
        return prop;
    }

    /**
     * Returns true when a fetch over the provider and API settings tables, filtered by one
     * hard-coded provider name, finds rows. Returns false when it finds none or when the fetch
     * throws.
     */
    public static boolean isSMSAddonConfigured() {
        try {
            ArrayList smsTables = new ArrayList();
            smsTables.add("ADSSMSProvider");
            smsTables.add("ADSSMSAPISettings");
            Criteria crit = new Criteria(Column.getColumn("ADSSMSProvider", "PROVIDER_NAME"), "Clickatell", QueryConstants.EQUAL, false);
            DataObject obj = CommonUtil.getPersistence().get(smsTables, crit);
            if (obj.isEmpty()) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs the whole getSMSSettings query just to test for SELECTED_PROVIDER, which exists only
     * when some provider has a selected account.
     */
    public static boolean isSMSConfigured() {
        return getSMSSettings().has("SELECTED_PROVIDER");
    }

    /**
     * The same selected-account lookup as in getSMSSettings, but for one provider. Unlike most
     * methods here, it lets persistence exceptions reach the caller.
     */
    public static boolean isSMSServerConfigured(Long providerId) throws Exception {
        Criteria accCri = new Criteria(Column.getColumn("ADSSMSServerConfig", "PROVIDER_ID"), providerId, QueryConstants.EQUAL);
        accCri = accCri.and(new Criteria(Column.getColumn("ADSSMSServerConfig", "IS_SELECTED"), true, QueryConstants.EQUAL));
        DataObject accDO = CommonUtil.getPersistence().get("ADSSMSServerConfig", accCri);
        if (!accDO.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Each helper reads one column of the first provider row that matches another column. Each
     * returns null when no row matches or the lookup fails.
     */
    public static Long getProviderId(String providerName) {
        return (Long) getProviderData(ADSSMSPROVIDER_TABLE.PROVIDER_NAME, providerName, ADSSMSPROVIDER_TABLE.PROVIDER_ID);
    }

    public static String getProviderName(Long providerId) {
        return (String) getProviderData(ADSSMSPROVIDER_TABLE.PROVIDER_ID, providerId, ADSSMSPROVIDER_TABLE.PROVIDER_NAME);
    }

    public static String getProviderClass(String providerName) {
        return (String) getProviderData(ADSSMSPROVIDER_TABLE.PROVIDER_NAME, providerName, ADSSMSPROVIDER_TABLE.CLASS_NAME);
    }

    /**
     * Single-value lookup over the provider table. The caller casts the result, so respColumnName
     * must name a column of the type the caller expects.
     */
    public static Object getProviderData(String criteriaColumnName, Object criteriaColumnValue, String respColumnName) {
        try {
            Criteria c = new Criteria(Column.getColumn(ADSSMSPROVIDER_TABLE.NAME, criteriaColumnName), criteriaColumnValue, QueryConstants.EQUAL);
            Row row = DBUtil.getFirstRow(ADSSMSPROVIDER_TABLE.NAME, c);
            if (row == null) {
                return null;
            }
            return row.get(respColumnName);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getProviderData : " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * The sent key returns at once as a success response whose responseMsg is that key. Any other
     * status is marked as a failure and passed to setTrobleShootingSteps to fill in.
     */
    public static JSONObject getServerResponse(String error, String type) {
        JSONObject serverResponse = new JSONObject();
        try {
            if (error.equalsIgnoreCase("adssp.common.text.smssent")) {
                serverResponse.put("isResponseFailure", false);
                serverResponse.put("isTroubleShooingExists", false);
                serverResponse.put("responseMsg", error);
                return serverResponse;
            }
            String errorMessage = error;
            serverResponse.put("isResponseFailure", true);
            // setTrobleShootingSteps overwrites this false with whether the error table matched.
            serverResponse.put("isTroubleShooingExists", false);
            setTrobleShootingSteps(errorMessage, serverResponse, type);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return serverResponse;
    }

    /**
     * Fills serverResponse in place. Each error row that matches status and type adds an entry
     * with header, server message, description and its steps. The first row's description becomes
     * responseMsg unless one is already set.
     */
    public static void setTrobleShootingSteps(String status, JSONObject serverResponse, String type) {
        JSONArray troubleShootingsSteps = new JSONArray();
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        try {
            boolean hasErrorInDB = false;
            troubleShootingsSteps = new JSONArray();
            Criteria crit = new Criteria(Column.getColumn(ERROR_TABLE.NAME, ERROR_TABLE.SERVER_ERROR_CODE), status, 2);
            crit = crit.and(new Criteria(Column.getColumn(ERROR_TABLE.NAME, ERROR_TABLE.PROVIDER_TYPE), type, 2));
            DataObject dObj = DataAccess.get(ERROR_TABLE.NAME, crit);
            if (!dObj.isEmpty()) {
                Iterator it = dObj.getRows(ERROR_TABLE.NAME);
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    hasErrorInDB = true;
                    String errorDes = (String) r.get(ERROR_TABLE.ERROR_DESCRIPTION);
                    // Only the first matching row sets responseMsg. Later rows add troubleshooting
                    // entries without changing the main message.
                    if (!serverResponse.has("responseMsg")) {
                        serverResponse.put("responseMsg", errorDes);
                    }
                    String providerType = (String) r.get(ERROR_TABLE.PROVIDER_TYPE);
                    JSONObject errorJSON = new JSONObject();
                    errorJSON.put("tBHeader", providerType);
                    errorJSON.put("tBHeaderMsg", (String) r.get(ERROR_TABLE.SERVER_ERROR_MESSAGE));
                    errorJSON.put("tBMsg", errorDes);
                    JSONArray tbSteps = new JSONArray();
                    Iterator stepIt;
                    String sspErrorCode = (String) r.get(ERROR_TABLE.SSP_ERROR_CODE);
                    SelectQuery query = new SelectQueryImpl(Table.getTable(TROUBLESHOOT_TABLE.NAME));
                    query.addSelectColumn(Column.getColumn(TROUBLESHOOT_TABLE.NAME, TROUBLESHOOT_TABLE.ERROR_CODE));
                    query.addSelectColumn(Column.getColumn(TROUBLESHOOT_TABLE.NAME, TROUBLESHOOT_TABLE.STEPS_ID));
                    query.addSelectColumn(Column.getColumn(TROUBLESHOOT_TABLE.NAME, TROUBLESHOOT_TABLE.TROUBLESHOOTING_STEP));
                    // Steps come back sorted by STEPS_ID, so they appear in stored order.
                    SortColumn sortCol = new SortColumn(Column.getColumn(TROUBLESHOOT_TABLE.NAME, TROUBLESHOOT_TABLE.STEPS_ID), true);
                    query.addSortColumn(sortCol);
                    Criteria errorCodeCrit = new Criteria(Column.getColumn(TROUBLESHOOT_TABLE.NAME, TROUBLESHOOT_TABLE.ERROR_CODE), sspErrorCode, QueryConstants.EQUAL, false);
                    query.setCriteria(errorCodeCrit);
                    DataObject obj = CommonUtil.getPersistence().get(query);
                    if (!obj.isEmpty()) {
                        stepIt = obj.getRows(TROUBLESHOOT_TABLE.NAME);
                        while (stepIt.hasNext()) {
                            Row stepRow = (Row) stepIt.next();
                            String tb = (String) stepRow.get(TROUBLESHOOT_TABLE.TROUBLESHOOTING_STEP);
                            tbSteps.put(tb);
                        }
                    } else {
                        // An error with no steps gets one line showing the raw server code, so no
                        // entry has an empty step list.
                        tbSteps.put("Server Error Code : " + status);
                    }
                    errorJSON.put("tbSteps", tbSteps);
                    troubleShootingsSteps.put(errorJSON);
                }
            }

            // With no matching row, the status itself is used as a resource key. For example, the
            // no-provider key from sendSMS finds no error row and becomes the bundle's text for
            // that key.
            if (hasErrorInDB) {
                serverResponse.put("isTroubleShooingExists", hasErrorInDB);
                serverResponse.put("troubleShootingsSteps", troubleShootingsSteps);
            } else {
                serverResponse.put("isTroubleShooingExists", hasErrorInDB);
                serverResponse.put("responseMsg", rb.getString(status));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a stored provider name and its access parameters to an SMS_PROVIDERS name. Either modem
     * name, in any case, gives GSMModem without reading accessParams. Otherwise CUSTOM_SMS_TYPE is
     * read from accessParams when it parses as JSON, or the whole string is taken as the type.
     * Example: Custom with {"CUSTOM_SMS_TYPE":"smpp"} gives SMPP, Custom with the plain string
     * HTTP gives HTTP, and any other unmatched pair gives an empty string.
     */
    public static String getProviderName(String providerName, String accessParams) throws Exception {
        String type = "";
        String customSMSType = "";
        String selectedProvider = providerName;
        if (!"GSMModem".equalsIgnoreCase(selectedProvider) && !"Modem".equalsIgnoreCase(selectedProvider)) {
            try {
                customSMSType = new JSONObject(accessParams).optString("CUSTOM_SMS_TYPE", null);
            } catch (Exception e) {
                customSMSType = accessParams;
            }
            if ("Clickatell".equalsIgnoreCase(selectedProvider)) {
                return SMS_PROVIDERS.CLICKATELL.toString();
            } else if ("SMPP".equalsIgnoreCase(customSMSType) && "Custom".equalsIgnoreCase(selectedProvider)) {
                return SMS_PROVIDERS.SMPP.toString();
            } else if ("HTTP".equalsIgnoreCase(customSMSType) && "Custom".equalsIgnoreCase(selectedProvider)) {
                return SMS_PROVIDERS.HTTP.toString();
            } else if ("SMTP".equalsIgnoreCase(customSMSType) && "Custom".equalsIgnoreCase(selectedProvider)) {
                return SMS_PROVIDERS.SMTP.toString();
            } else {
                return type;
            }
        } else {
            return SMS_PROVIDERS.GSMModem.toString();
        }
    }

    /**
     * Returns null when sending may go ahead, otherwise a resource key. Example: 100 purchased and
     * 98 sent leaves a balance of 2. A message counted as 3 segments gives 2 - 3 < 0 and the
     * shortage key, while a 1-segment message passes. A balance of 0 or less gives the no-credit
     * key whatever the length.
     */
    public static String getCreditAvailableErrorStatus(String providerName, String message, JSONObject accDetails) throws Exception {
        try {
            // NO_OF_SMS_SENT is parsed before the license comparison. A missing or non-numeric
            // count therefore reaches the catch and returns the shortage key, whatever the
            // provider.
            Long noOfSMSSent = Long.parseLong(accDetails.optString("NO_OF_SMS_SENT", null));
            String licensedProvider = LicenseManager.getInstance().getLicenseProperty("SMSGateway", "ProviderName");
            // Any provider other than the one named in the SMSGateway license is not limited by
            // credit.
            if (!providerName.equals(licensedProvider)) {
                return null;
            }
            Long noOfSMSPurchased = Long.parseLong(LicenseManager.getInstance().getLicenseProperty("SMSGateway", "NumberOfSMS"));
            Long balanceLeft = noOfSMSPurchased - noOfSMSSent;
            if (balanceLeft <= 0) {
                return "adssp.sms_gateway.common.no_credit_left";
            }
            int concatCount = StringUtil.stringSplitCount(message, UNICODE_CHAR_LIMIT);
            if ((balanceLeft - concatCount) >= 0) {
                return null;
            } else {
                return "adssp.admin.server_settings.smssettings.error_description221";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception, such as an unparsable purchased count, ends here and blocks the send with
        // the shortage key.
        return "adssp.admin.server_settings.smssettings.error_description221";
    }

    /**
     * For the licensed provider only, adds the message's segment count to the sent count, saves
     * it, and updates accDetails. It mails the admin when the balance is at or below the
     * threshold. Example: 100 purchased, 95 sent and a 2-segment message give 97 sent and a
     * balance of 3. With NOTIFY_ADMIN "1" and threshold 5, the alert goes out. License values come
     * from the sym CommonUtil here but from LicenseManager in the credit check.
     */
    public static void setSMSSentCount(String providerName, String message, JSONObject accDetails) {
        try {
            Long noOfSMSSent = Long.parseLong(accDetails.optString("NO_OF_SMS_SENT", null));
            String licensedProvider = com.adventnet.sym.adsm.common.server.util.CommonUtil.getLicenseProperty("SMSGateway", "ProviderName");
            if (providerName.equals(licensedProvider)) {
                int concatCount = StringUtil.stringSplitCount(message, UNICODE_CHAR_LIMIT);
                noOfSMSSent = noOfSMSSent + concatCount;
                setSMSSentCount(providerName, noOfSMSSent);
                // Keeps the caller's account object in line with the stored count.
                accDetails.put("NO_OF_SMS_SENT", noOfSMSSent.toString());
                ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
                String notifyAdmin = accDetails.optString("NOTIFY_ADMIN", null);
                String threshold = accDetails.optString("ACCOUNT_THRESHOLD", null);
                String adminMailId = accDetails.optString("EMAIL_ID", null);
                Long noOfSMSPurchased = Long.parseLong(com.adventnet.sym.adsm.common.server.util.CommonUtil.getLicenseProperty("SMSGateway", "NumberOfSMS"));
                Long balanceLeft = noOfSMSPurchased - noOfSMSSent;
                // The condition is checked on every send, so an alert goes out each time while the
                // balance stays at or below the threshold, not only the first time.
                if (notifyAdmin.equals("1") && (balanceLeft <= Long.parseLong(threshold))) {
                    HashMap map = new HashMap();
                    // EMAIL_ID may hold several addresses separated by commas. Each becomes a
                    // separate recipient.
                    map.put("MAIL_IDS", adminMailId.split(","));
                    map.put("MAIL_SUBJECT", rb.getString("adssp.admin.server_settings.sms_balance_alert_sub"));
                    map.put("MAIL_CONTENT", rb.getString("adssp.admin.server_settings.sms_balance_alert_body"));
                    Hashtable auditProps = new Hashtable();
                    try {
                        String status = SendMailAPI.getInstance().sendMail(map, auditProps, ServerUtil.getMailServerSettings());
                        AuditAPI.notifyDeliveryReport(adminMailId, "ADSelfService Plus Authentication", "", "adssp.reports.audit_report.notification_delivery_report.clickatell_credit_notification", "adssp.reports.audit_report.notification_delivery_report.category.admin", "adssp.reports.audit_report.notification_delivery_report.mail", status, adminMailId);
                        logger.log(Level.INFO, "Send notification to admin");
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "::Exception in setSmsCount ", e);
                    }
                    logger.log(Level.INFO, "Send notification to admin");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins the provider and server-config tables by provider name and parses the count from the
     * server-config row. Returns 0 when nothing matches or the read fails.
     */
    public static Long getSMSSentCount(String providerName) {
        Long noOfSMSSent = new Long(0);
        try {
            ArrayList smsTables = new ArrayList();
            smsTables.add("ADSSMSProvider");
            smsTables.add("ADSSMSServerConfig");
            Criteria crit = new Criteria(Column.getColumn(ADSSMSPROVIDER_TABLE.NAME, ADSSMSPROVIDER_TABLE.PROVIDER_NAME), providerName, QueryConstants.EQUAL);
            DataObject obj = CommonUtil.getPersistence().get(smsTables, crit);
            if (!obj.isEmpty()) {
                Row r = obj.getRow("ADSSMSServerConfig");
                noOfSMSSent = Long.parseLong((String) r.get("NO_OF_SMS_SENT"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return noOfSMSSent;
    }

    /**
     * Saves a count by building a minimal settings object and reusing setSMSSettings. SMS_ACCOUNT
     * has no IS_SELECTED key, so the selection flags stay as they are, and only the given columns
     * are set. If the provider has no account row yet, the new row's zero default replaces the
     * given count.
     */
    public static void setSMSSentCount(String providerName, Long noOfSMSSent) {
        try {
            Criteria c = new Criteria(Column.getColumn(ADSSMSPROVIDER_TABLE.NAME, ADSSMSPROVIDER_TABLE.PROVIDER_NAME), providerName, QueryConstants.EQUAL);
            DataObject obj = CommonUtil.getPersistence().get(ADSSMSPROVIDER_TABLE.NAME, c);
            if (!obj.isEmpty()) {
                Row r = obj.getRow(ADSSMSPROVIDER_TABLE.NAME);
                Long providerId = (Long) r.get(ADSSMSPROVIDER_TABLE.PROVIDER_ID);
                JSONObject smsAccount = new JSONObject();
                smsAccount.put("PROVIDER_ID", providerId);
                smsAccount.put("NO_OF_SMS_SENT", noOfSMSSent.toString());
                JSONObject smsSettings = new JSONObject();
                smsSettings.put("PROVIDER_ID", providerId);
                smsSettings.put("SMS_ACCOUNT", smsAccount);
                setSMSSettings(smsSettings);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * An instance method because Action needs an enclosing SMSHandler. The provider type is
	 * resolved once here and the sending runs on a new thread, so this returns before any message
	 * goes out.
	 */
	public void sendSMSNotification(ArrayList userList, String smsContent, String domainName) {

		try {
			String smsType = getSMSProviderType();
			Action smsAction = new Action(userList, smsContent, domainName, smsType);
			smsAction.start();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "::Exception in sendSMSNotification::", e);
		}
	}

    /**
     * Each userList entry is read as a Properties holding contact and secContact lists, name,
     * samAccountName, objectGUID, actionName and an optional scheduleName.
     */
    public class Action extends Thread {

        private ArrayList userList = null;
        private String smsContent;
        private String domainName;
        private String smsType;

        public Action(ArrayList userList, String smsContent, String domainName, String smsType) {
            this.userList = userList;
            this.smsContent = smsContent;
            this.domainName = domainName;
            this.smsType = smsType;
        }

        /**
         * Keeps one audit record per objectGUID. Later calls for the same user overwrite its
         * fields, so the last number tried sets the stored STATUS. The same sentTo object is
         * passed for every number of a user.
         */
        public void addAuditList(Hashtable updateStatus, String notificationType, String status, String domainName, Long smsSentTime, String actionName, String samAccountName, String objectGUID, String scheduleName, Object sentTo) {
            Hashtable smsAuditProps = (Hashtable) updateStatus.getOrDefault(objectGUID, new Hashtable());
            smsAuditProps.put("NOTIFICATION_TYPE", notificationType);
            smsAuditProps.put("STATUS", status);
            smsAuditProps.put("DOMAIN_NAME", domainName);
            // DELIVERED_TIME is taken at each call, while MAIL_SENT_TIME is the time captured
            // before the user's first send.
            smsAuditProps.put("DELIVERED_TIME", System.currentTimeMillis());
            smsAuditProps.put("MAIL_SENT_TIME", smsSentTime);
            smsAuditProps.put("ACTION_NAME", actionName);
            smsAuditProps.put("NAME", samAccountName);
            smsAuditProps.put("SCHEDULE_NAME", scheduleName);
			smsAuditProps.put("NOTIFICATION_SENT_TO", sentTo);
            updateStatus.put(objectGUID, smsAuditProps);
        }

        @Override
        public void run() {
            // Results for all users collect here and are written once after the loop.
            Hashtable updateStatus = new Hashtable();
            ArrayList successList = new ArrayList();
            String accessURL = AdminHandler.getAccessURL();
            for (int i = 0; i < userList.size(); i++) {
                // The try covers one user, so a failure skips only that user and the loop goes on.
                try {
                    Properties p = (Properties) userList.get(i);
					ArrayList mobileNos = (ArrayList) p.get("contact") != null ? (ArrayList) p.get("contact") : new ArrayList();
					ArrayList secMobileNos = (ArrayList) p.get("secContact") != null ? (ArrayList) p.get("secContact") : new ArrayList();
					JSONObject sentToObject = new JSONObject();
                    String smsContent = this.smsContent;
                    String name = (String) p.get("name");
                    String samAccountName = (String) p.get("samAccountName");
                    String objectGUID = (String) p.get("objectGUID");
                    String actionName = (String) p.get("actionName");
                    String scheduleName = (String) p.getOrDefault("scheduleName", "");
                    Long smsSentTime = System.currentTimeMillis();
                    String notificationType = "adssp.reports.audit_report.notification_delivery_report.sms";
                    Boolean isSmsNotificationSent = false;
                    // The account name replaces a missing display name in the message. If
                    // objectGUID is also missing, it becomes the audit key too.
                    if (name == null) {
                        name = samAccountName;
                    }
					// Read once per user. When false, sending stops at the first primary number
					// that succeeds and secondary numbers are never tried.
					Boolean notifySecondary = ADSSPPersUtil.getSymParamInBool("NOTIFY_SECONDARY_MOBILE");
                    Hashtable keyPairValue = new Hashtable();
                    keyPairValue.put("userName", name);
                    keyPairValue.put("accessURL", accessURL);
                    // With a GUID, name formatting is given objectGUID to work with. Without one,
                    // the name becomes the key for this user's audit record.
                    if (!StringUtil.isEmpty(objectGUID)) {
                        smsContent = FormatUtil.getNameFormats(domainName, smsContent, objectGUID, "objectGUID", keyPairValue);
                    } else {
                        objectGUID = name;
                        smsContent = FormatUtil.getNameFormats(domainName, smsContent, keyPairValue);
                    }
					// LinkedHashSet drops duplicate primary numbers and keeps their order.
					// Removing primary numbers from the secondary list keeps a number from getting
					// the message twice, and it changes the secContact list held in the caller's
					// Properties.
					HashSet<String> uniqueMobileNumbers = new LinkedHashSet<>(mobileNos);
					secMobileNos.removeAll(mobileNos);
					for (Object mobileNo : uniqueMobileNumbers) {
						// Each number goes through the static sendSMS, so settings and credit are
						// read again for every message.
						String responseMsg = String.valueOf(SMSHandler.sendSMS((String) mobileNo, smsContent));
						// SMSErrorHandler turns the raw status into response text. Success is
						// recognised when the sent key comes back as responseMsg.
						JSONObject serverResponseDetails = SMSErrorHandler.getServerResponse(responseMsg, smsType);
						responseMsg = serverResponseDetails.optString("responseMsg", null);
						AuditAPI.getInstance().updateNotificationDeliveryStatusDetails(sentToObject, responseMsg, (String) mobileNo);
						addAuditList(updateStatus, notificationType, responseMsg, domainName, smsSentTime, actionName, samAccountName, objectGUID, scheduleName, sentToObject);
						if (responseMsg.equals("adssp.common.text.smssent")) {
							isSmsNotificationSent = true;
							if (!notifySecondary) {
								break;
							}
						}

					}
					// When enabled, every secondary number is tried, whatever happened with the
					// primary numbers.
					if (notifySecondary) {
						for (Object mobileNo : secMobileNos) {
							String responseMsg = String.valueOf(SMSHandler.sendSMS((String) mobileNo, smsContent));
							JSONObject serverResponseDetails = SMSErrorHandler.getServerResponse(responseMsg, smsType);
							responseMsg = serverResponseDetails.optString("responseMsg", null);
							AuditAPI.getInstance().updateNotificationDeliveryStatusDetails(sentToObject, responseMsg, (String) mobileNo);
							addAuditList(updateStatus, notificationType, responseMsg, domainName, smsSentTime, actionName, samAccountName, objectGUID, scheduleName, sentToObject);
							if (responseMsg.equals("adssp.common.text.smssent")) {
								isSmsNotificationSent = true;
							}
						}
					}

                    // A user counts as delivered if any number succeeded. Only those users' GUIDs
                    // go to the enrollment delivery status.
                    if (isSmsNotificationSent) {
                        Properties guidProp = new Properties();
                        guidProp.setProperty("objectGUID", objectGUID);
                        successList.add(guidProp);
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception in SMSAction:Action", e);
                }
            }
            AuditAPI.getInstance();
            // The audit logs and the enrollment delivery status are written once, after all users
            // have been processed.
            AuditAPI.addNotificationAuditLogs(updateStatus);
            EnrollmentNotificationUtil.addToEnrollDeliveryStatus(successList, domainName);
        }
    }


    /**
     * Returns the SMS_PROVIDERS name for the selected provider. Returns an empty string when no
     * API settings are present or the lookup fails.
     */
    public static String getSMSProviderType() {
        String name = "";
        try {
            JSONObject smsSettingsCofigured = getSMSSettings();
            if (smsSettingsCofigured.has("API_SETTINGS")) {
                JSONObject smsSettings = smsSettingsCofigured.getJSONObject("API_SETTINGS");
                String providerName = smsSettingsCofigured.optString("SELECTED_PROVIDER", null);
                String accessParams = smsSettings.optString("ACCESS_PARAM", null);
                name = getProviderName(providerName, accessParams);
            }
            return name;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getProviderName", e);
            return name;
        }
    }

    /**
     * Names returned by getProviderName(String, String). Action passes that name as the type to
     * the error-response lookup.
     */
    public enum SMS_PROVIDERS {
        GSMModem,
        CLICKATELL,
        SMTP,
        HTTP,
        SMPP,
    }

}
