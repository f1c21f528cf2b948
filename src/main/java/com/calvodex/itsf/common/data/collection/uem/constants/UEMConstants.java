package com.calvodex.itsf.common.data.collection.uem.constants;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base URLs of the cloud endpoint management service for each data center, read from
 * conf/itsf/uem-datacenters.properties on the class path.
 */
public class UEMConstants {

    private static final Logger LOGGER = Logger.getLogger(UEMConstants.class.getName());

    private static final String DATA_CENTER_FILE = "/conf/itsf/uem-datacenters.properties";

    private static final Properties DATA_CENTER_URLS = load();

    private UEMConstants() {
    }

    /**
     * Base URL of the accounts server that issues and renews the OAuth tokens.
     */
    public static String getAccountsBaseUrl(String dataCenter) {
        return getUrl("accounts", dataCenter); //No I18N
    }

    /**
     * Base URL of the endpoint management API.
     */
    public static String getEndpointCentralBaseUrl(String dataCenter) {
        return getUrl("endpointcentral", dataCenter); //No I18N
    }

    private static String getUrl(String service, String dataCenter) {
        String url = DATA_CENTER_URLS.getProperty(service + "." + dataCenter);
        if (url == null || url.trim().isEmpty()) {
            throw new IllegalArgumentException("No " + service + " URL configured for data center " + dataCenter + " in " + DATA_CENTER_FILE); //No I18N
        }
        return url.trim();
    }

    private static Properties load() {
        Properties properties = new Properties();
        try (InputStream in = UEMConstants.class.getResourceAsStream(DATA_CENTER_FILE)) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException exp) {
            LOGGER.log(Level.SEVERE, "Unable to read " + DATA_CENTER_FILE, exp); //No I18N
        }
        return properties;
    }
}
