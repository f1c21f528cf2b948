package com.calvodex.ads.fw.onpremise.alarm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.util.CommonUtil;

/**
 * Configuration for the down-time alarm, which is raised from outside the server (by the service
 * wrapper) after the server stopped unexpectedly. The server therefore keeps what the alarm needs
 * in ${server.home}/conf/crashalarm.properties: IS_MAIL_ENABLED and IS_SMS_ENABLED, the mail
 * server (MAIL_*) and the selected SMS provider (SMS_PROVIDER_ID). No password is written there.
 */
public class DownTimeAlarm {

    private static final Logger LOGGER = Logger.getLogger(DownTimeAlarm.class.getName());

    static final String FILE_NAME = "crashalarm.properties";

    private static final Object LOCK = new Object();

    static File getConfigFile() {
        return new File(System.getProperty("server.home", "."), "conf" + File.separator + FILE_NAME);
    }

    /**
     * Sets one entry of the crash alarm configuration.
     */
    public static void setCrashMailConfig(String key, String value) {
        synchronized (LOCK) {
            try {
                Properties properties = load();
                if (value == null) {
                    properties.remove(key);
                } else {
                    properties.setProperty(key, value);
                }
                store(properties);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Crash alarm setting " + key + " could not be stored", e);
            }
        }
    }

    /**
     * One entry of the crash alarm configuration, or null when it is not set.
     */
    public static String getCrashMailConfig(String key) throws Exception {
        synchronized (LOCK) {
            return load().getProperty(key);
        }
    }

    /**
     * Copies the current mail server and SMS provider into the crash alarm configuration. Called
     * after either of them changes.
     */
    public static void storeConfig() {
        synchronized (LOCK) {
            try {
                Properties properties = load();
                for (String name : properties.stringPropertyNames()) {
                    if (name.startsWith("MAIL_") || name.startsWith("SMS_")) {
                        properties.remove(name);
                    }
                }
                JSONObject mailSettings = MailHandler.getMailSettings();
                for (String key : mailSettings.keySet()) {
                    if (!key.toUpperCase().contains("PASSWORD")) {
                        properties.setProperty("MAIL_" + key, String.valueOf(mailSettings.get(key)));
                    }
                }
                DataObject smsDO = CommonUtil.getPersistence().get("ADSSMSServerConfig",
                        new Criteria(Column.getColumn("ADSSMSServerConfig", "IS_SELECTED"), Boolean.TRUE, QueryConstants.EQUAL));
                Iterator<?> rows = smsDO.getRows("ADSSMSServerConfig");
                if (rows.hasNext()) {
                    Object providerId = ((com.adventnet.persistence.Row) rows.next()).get("PROVIDER_ID");
                    if (providerId != null) {
                        properties.setProperty("SMS_PROVIDER_ID", String.valueOf(providerId));
                    }
                }
                properties.setProperty("PRODUCT_NAME", String.valueOf(CommonUtil.getProductName()));
                store(properties);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Crash alarm configuration could not be stored", e);
            }
        }
    }

    static Properties load() throws Exception {
        Properties properties = new Properties();
        File file = getConfigFile();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            }
        }
        return properties;
    }

    static void store(Properties properties) throws Exception {
        File file = getConfigFile();
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, "Down time alarm");
        }
    }
}
