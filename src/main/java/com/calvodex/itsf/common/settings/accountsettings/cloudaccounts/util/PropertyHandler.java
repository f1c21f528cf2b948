package com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.util;

import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.dashboard.logsource.cloudsources.CloudSourcesAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads conf/cloud-sources.properties under the server.home directory once, and answers typed
 * lookups from it with fallback defaults.
 */
public class PropertyHandler {
    private static final Logger LOGGER = Logger.getLogger(PropertyHandler.class.getName());

    private static final String SERVER_HOME = System.getProperty("server.home");

    private static final String CS_CONF_PATH = PropertyHandler.SERVER_HOME + File.separator + "conf"
            + File.separator + "cloud-sources.properties";

    // Property Key for Code Level Proxy
    private static final String CONFIG_KEY_CS_CODE_LEVEL_PROXY = "com.calvodex.itsf.proxy.manual.";

    // Property key for thread pool
    private static final String CONFIG_KEY_CS_THREAD_POOL = "com.calvodex.itsf.cs.thread.pool.";

    // Property key for cloud platforms
    private static final String CONFIG_KEY_CS_CLOUD_PLATFORM = "com.calvodex.itsf.cs.cloudplatform.list";

    // Property key for AWS CloudTrail log mode
    private static final String CONFIG_KEY_AWS_CT_LOGMODE = "com.calvodex.itsf.cs.aws.cloudtrail.logmode";

    // Property key for AWS S3 gzip max size
    private static final String CONFIG_KEY_AWS_S3_GZIP_MAX_FILE_SIZE = "com.calvodex.itsf.cs.aws.s3.gzip.maxfilesize";

    // Property key for checking whether schedule is supported.
    private static final String CONFIG_KEY_SCHEDULE_CREATION = "com.calvodex.itsf.cs.schedule.create.";

    // Property key for LogForwardingPlatform Supported List
    private static final String CONFIG_KEY_LOG_FORWARD_PLATFORM = "com.calvodex.itsf.logforwardplatform.list";

    // Property key for ImportLogsPlatform Supported List
    private static final String CONFIG_KEY_IMPORT_LOGS_PLATFORM = "com.calvodex.itsf.importlogsplatform.list";

    // Property key to check whether ALB and NLB have to include in cloud sources.
    private static final String CONFIG_KEY_INCLUDE_ALB_NLB = "com.calvodex.itsf.cloudsources.include.albnlb";

    // instance of this class
    private static PropertyHandler singleTonInstance = null;

    // cloud source properties
    private Properties csProperties = null;

    /**
     * Constructor to initialise cloud source module properties list
     */
    private PropertyHandler() {
        // When the file is absent, csProperties stays null, so boolean lookups give false and
        // string and integer lookups give null.
        if (new File(CS_CONF_PATH).exists()) {
            Properties properties = new Properties();
            try (InputStream in = new FileInputStream(CS_CONF_PATH)) {
                properties.load(in);
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE,
                        "Exception occurred while loading cloud sources properties", e);
            }
            // The set is kept even after a load error, so whatever was read before the failure is
            // still used.
            this.csProperties = properties;
        }
    }

    /**
     * Method to get instance of the class PropertyHandler
     *
     * @return PropertyHandler
     */
    public static PropertyHandler getInstance() {
        // The file is read on first use only, so edits made later are not picked up by this
        // instance.
        if (singleTonInstance == null) {
            singleTonInstance = new PropertyHandler();
        }
        return singleTonInstance;
    }

    /**
     * Method to get boolean property value by key
     *
     * @param key Property key
     * @return Boolean
     */
    public Boolean getBooleanValue(String key) {
        String value = "false";
        if (csProperties != null) {
            value = csProperties.getProperty(key, "false");
        }
        // Only "true" in any letter case gives true. A missing key, or text such as "yes" or "1",
        // gives false.
        return Boolean.parseBoolean(value);
    }

    /**
     * Method to get String property value by key
     *
     * @param key Property key
     * @return property value, null if default value is not set.
     */
    public String getStringValue(String key) {
        String value = null;
        if (csProperties != null) {
            value = csProperties.getProperty(key, null);
        }
        return value;
    }

    /**
     * Method to get Integer property value by key
     *
     * @param key Property key
     * @return property value, null if the property is not set.
     */
    public Integer getIntegerValue(String key) {
        Integer value = null;
        if (csProperties != null) {
            Object obj = csProperties.getProperty(key);
            // A value that is not an integer throws NumberFormatException to the caller instead of
            // returning null.
            value = (obj != null) ? Integer.parseInt(obj.toString()) : null;
        }
        return value;
    }

    /**
     * Method to get the property from configuration
     *
     * @param type code level proxy type
     * @return Boolean whether code level proxy is needed or not
     */
    public Boolean checkCodeLevelProxyNeeded(String type) {
        // The key is the prefix plus the lowercased type, so "AWS" looks up
        // "com.calvodex.itsf.proxy.manual.aws". A null type throws NullPointerException.
        return getBooleanValue(CONFIG_KEY_CS_CODE_LEVEL_PROXY + type.toLowerCase());
    }

    /**
     * Method to get threadpool name for specific platform
     *
     * @param type platform
     * @return value for specified property key
     */
    public String getThreadPool(String type) {
        return getStringValue(CONFIG_KEY_CS_THREAD_POOL + type.toLowerCase());
    }

    /**
     * Method to get the list of supported cloud platforms
     *
     * @return comma separated list
     */
    public String getSupportedCloudPlatforms() {
        String cloudPlatformsKey = CONFIG_KEY_CS_CLOUD_PLATFORM;
        try {
            // The adapter supplies the property key to look up, not the list itself. If the
            // adapter is missing or fails, the default platform key is used.
            CloudSourcesAdapter cloudSourcesAdapter = (CloudSourcesAdapter) ObjectFactory.getInstance().getImpl("CLOUDSOURCES_IMPL");
            cloudPlatformsKey = cloudSourcesAdapter.getSupportedCloudPlatforms();
        } catch (Exception ignored) {
            // falls back to the default cloud platform key
        }
        return getStringValue(cloudPlatformsKey);
    }

    /**
     * Method to get the list of supported log forwarding platforms
     *
     * @return comma separated list
     */
    public String getSupportedLogForwardingPlatforms() {
        return getStringValue(CONFIG_KEY_LOG_FORWARD_PLATFORM);
    }

    /**
     * Method to get the list of supported import logs platforms
     *
     * @return comma separated list
     */
    public String getImportLogsSupportedPlatforms() {
        return getStringValue(CONFIG_KEY_IMPORT_LOGS_PLATFORM);
    }

    /**
     * Method to get comma separated cloud trail log mode
     *
     * @return list of cloud trail log modes
     */
    public String getSupportedCloudTrailModes() {
        return getStringValue(CONFIG_KEY_AWS_CT_LOGMODE);
    }

    /**
     * Method to get the maximum file size for AWS S3 gzip files
     *
     * @return configured size, null if not set
     */
    public Integer getAWSS3GzipMaxFileSize() {
        return getIntegerValue(CONFIG_KEY_AWS_S3_GZIP_MAX_FILE_SIZE);
    }

    /**
     * Method to check whether schedule creation is supported for the device type
     * @param type device type
     * @return true or false
     */
    public Boolean checkScheduleCreationEnabled(String type) {
        // The key is built the same way as for the proxy lookup, with the type lowercased and
        // appended to the prefix.
        return getBooleanValue(CONFIG_KEY_SCHEDULE_CREATION + type.toLowerCase());
    }

    /**
     * Method to check whether ALB NLB need to include in the device list or not
     * @return true or false
     */
    public Boolean includeALBNLB() {
        return getBooleanValue(CONFIG_KEY_INCLUDE_ALB_NLB);
    }
}
