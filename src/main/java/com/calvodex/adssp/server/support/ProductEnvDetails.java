/*
 * Gathers a snapshot of the running environment into a JSONObject and can save it as a properties
 * file. getProductEnvDetails reads product, operating system, Java, memory, database and domain
 * values. exportEnvDetails turns each value into text and writes propFile. productEnvInfo runs the
 * export and then gathers the details a second time to return them, giving null if either step
 * throws.
 */
package com.calvodex.adssp.server.support;

import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.domain.DomainHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.db.api.RelationalAPI;

import org.json.JSONObject;

/**
 * The environment the product runs in, for support: product version and build, operating system,
 * Java, memory, database and the number of configured domains. It can be written to propFile,
 * which the logs upload adds to the archive.
 */
public class ProductEnvDetails {

    private static final Logger LOGGER = Logger.getLogger(ProductEnvDetails.class.getName());

    /** Where the details are written: ${server.home}/logs/ProductEnvDetails.txt. */
    public static File propFile = new File(System.getProperty("server.home", "."), "logs" + File.separator + "ProductEnvDetails.txt");

    public static JSONObject getProductEnvDetails() {
        JSONObject details = new JSONObject();
        details.put("PRODUCT_NAME", String.valueOf(CommonUtil.getProductName()));
        details.put("PRODUCT_VERSION", String.valueOf(CommonUtil.getProductVerion()));
        details.put("BUILD_NUMBER", String.valueOf(CommonUtil.getBuildNumber()));
        details.put("BUILD_ARCHITECTURE", CommonUtil.getBuildArchitecture());
        details.put("OS_NAME", System.getProperty("os.name"));
        details.put("OS_VERSION", System.getProperty("os.version"));
        details.put("OS_ARCHITECTURE", System.getProperty("os.arch"));
        details.put("JAVA_VERSION", System.getProperty("java.version"));
        details.put("JAVA_VENDOR", System.getProperty("java.vendor"));
        details.put("PROCESSORS", Runtime.getRuntime().availableProcessors());
        // Bytes to whole megabytes, truncated: 2147483648 gives 2048.
        details.put("MAX_HEAP_MB", Runtime.getRuntime().maxMemory() / (1024 * 1024));
        // Milliseconds to whole minutes, truncated: 150000 gives 2.
        details.put("UPTIME_MINUTES", ManagementFactory.getRuntimeMXBean().getUptime() / 60000);
        details.put("SERVER_HOME", new File(System.getProperty("server.home", ".")).getAbsolutePath());
        Connection connection = null;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            DatabaseMetaData metaData = connection.getMetaData();
            details.put("DB_NAME", metaData.getDatabaseProductName());
            details.put("DB_VERSION", metaData.getDatabaseProductVersion());
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Database details not read: " + e);
        } finally {
            RelationalAPI.close(connection);
        }
        // Outside the try, so an exception from the domain list reaches the caller.
        details.put("DOMAIN_COUNT", DomainHandler.getDomainList(false).size());
        return details;
    }

    /** Writes the details to propFile. */
    public static void exportEnvDetails() throws Exception {
        JSONObject details = getProductEnvDetails();
        Properties props = new Properties();
        for (String key : details.keySet()) {
            // Every value becomes text, because Properties holds only strings.
            props.setProperty(key, String.valueOf(details.get(key)));
        }
        // Creates the logs folder first, so the file can be opened on a fresh install; the result
        // of mkdirs is not checked.
        propFile.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(propFile)) {
            props.store(out, "Product environment");
        }
    }

    /** Writes the details to propFile for a logs upload and gives them; null when they cannot be written. */
    public static JSONObject productEnvInfo(JSONObject input, boolean isOnlineMode) {
        try {
            exportEnvDetails();
            // The details are gathered again rather than reused, so values such as UPTIME_MINUTES
            // can differ from those in the file.
            return getProductEnvDetails();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Environment details not written", e);
            return null;
        }
    }
}
