/*
 * Static helpers that read server-wide settings: the server bundle locale, the retention value
 * from DataManagementTiming, a mail configuration summary, version or device and disk figures
 * chosen by an operation string, and the database name from the persistence configuration file.
 * The methods share no state besides the logger, and each handles its own failures with a -1 or
 * empty result, a log line, or a thrown exception.
 */
package com.calvodex.ela.server.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.DataObject;
import com.adventnet.sa.server.util.HostDBHandler;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.settings.notification.util.NotificationSettingsUtil;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerUtil {

    private static final Logger LOGGER = Logger.getLogger(ServerUtil.class.getName());

    public static Locale getServerLocale() {
        Locale locale = ProductBundle.getInstance().getServerBundle().getLocale();
        // A locale whose text form is empty, such as the root locale, counts as missing and is
        // replaced with en_US.
        if (locale == null || locale.toString().length() == 0) {
            // Default to English
            locale = new Locale("en", "US");
        }

        return locale;
    }

    public static boolean isUnixLog(Map<String, Object> log) {
        // The key check runs first so that a log without HOSTTYPE returns false instead of calling
        // toString on null; the match ignores case, so "UNIX" also counts.
        return log.containsKey("HOSTTYPE") && log.get("HOSTTYPE").toString().equalsIgnoreCase("unix");
    }

    public static int getGlobalRetentionPeriod() {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DataManagementTiming"));
            selectQuery.addSelectColumn(Column.getColumn("DataManagementTiming", "TIMER_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("DataManagementTiming", "TIMESTAMP"));
            // Restricts the query to the row whose TIMER_NAME is SYS_DATA_WINDOW; its TIMESTAMP
            // column holds the retention value as text.
            selectQuery.setCriteria(new Criteria(Column.getColumn("DataManagementTiming", "TIMER_NAME"), "SYS_DATA_WINDOW", 0));
            DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
            String retention = (String) dataObject.getFirstValue("DataManagementTiming", "TIMESTAMP");
            return Integer.parseInt(retention);
        } catch (Exception exp) {
            exp.printStackTrace();
            return -1;
        }
    }

    public static JSONObject getMailServerInfo() {
        JSONObject response = new JSONObject();
        try {
            JSONObject mailServerInfo = NotificationSettingsUtil.getServerConfigurationSettings();
            JSONObject mailJson = mailServerInfo.getJSONObject("mail");

            // With mail turned off, or when the mail object or MAIL_PROVIDER is absent, the
            // returned object stays empty.
            if (mailJson.optBoolean("isMail")) {
                String provider = null;
                if (mailJson.optString("MAIL_SETTING_TYPE").equalsIgnoreCase("API")) {
                    // Only the exact name "Exchange Online" picks the exchange_online key, and
                    // every other provider picks the google key; the value is a bundle key, not
                    // display text.
                    provider = mailJson.getString("MAIL_PROVIDER").equals("Exchange Online") ? "ads.admin.server_settings.mail_settings.mail_provider.exchange_online" : "ads.admin.server_settings.mail_settings.mail_provider.google";
                } else {
                    // For server mail the provider is host:port, with "-" for each missing part,
                    // so empty settings give "-:-".
                    provider = mailJson.optString("serverName", "-") + ":" + mailJson.optString("port", "-");
                }

                response.put("IS_MAIL", mailJson.optBoolean("isMail"));
                response.put("MAIL_PROVIDER", provider);
            }
        } catch (JSONException exp) {
            LOGGER.log(Level.INFO, "Couldn't fetch mail server information {0}", exp.getMessage());
        }
        return response;
    }

    /**
     * Any other operation gives an empty object; BASE_VERSION must match exactly,
     * getDeviceCountAndDiskSize ignores case, and a null operation throws NullPointerException.
     */
    public static JSONObject getServerDetails(String operation) throws JSONException {
        JSONObject retJson = new JSONObject();
        if (operation.equals("BASE_VERSION")) {
            retJson.put("BASE_VERSION", ServerDetailsBean.getInstance().getProductBaseBuildVersion());
        } else if (operation.equalsIgnoreCase("getDeviceCountAndDiskSize")) {
            JSONObject details = new JSONObject();
            details.put("WINDOWS_DEVICE_COUNT", HostDBHandler.getDeviceCount("Windows"));
            details.put("TOTAL_DEVICE_COUNT", HostDBHandler.getDeviceCount(null));
            // Integer division by 1024³ truncates, so 53,687,091,200 usable bytes reports 50 and
            // anything under 1 GiB reports 0.
            long space = new File("\\").getUsableSpace() / (1024 * 1024 * 1024);
            details.put("FREE_STORAGE_GB", space);
            retJson.put("DETAILS", details);
        }
        return retJson;
    }
    
    public static String getActiveDBServer() throws Exception {
		String dbName = "";
		// Builds <server.home>/conf/Persistence/persistence-configurations.xml from the
		// server.home system property, then reads its DBName value.
		String dsfile = System.getProperty("server.home") + File.separator + "conf" + File.separator;
		dsfile += "Persistence" + File.separator + "persistence-configurations.xml";
		ConfigurationParser confParser = new ConfigurationParser(dsfile);
		dbName = confParser.getConfigurationValue("DBName");
		
		return dbName;
	}
}
