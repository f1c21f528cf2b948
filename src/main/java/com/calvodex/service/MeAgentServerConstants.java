/*
 * Holds the framework's fixed names and file keys, and loads the root directory, published URL and
 * service class from application-agent.conf under the server home. The shared instance re-reads
 * that file on every getInstance call, so getRelativeClientDataDir always sees the current config.
 * The static helpers combine these values with the util, file access and provisioning APIs from
 * MeAgentApiFactoryProvider to copy files and locate client data directories.
 */
package com.calvodex.service;

import com.calvodex.util.MeAgentUtilInterface;
import com.calvodex.util.MeApplicationUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Used to get the client data and get Server configurations from config file.
 */
public class MeAgentServerConstants {
    private static final Logger LOGGER = Logger.getLogger("MEAgentFrameworkLogger");

    //variable used to store me agent server constant value from application-agent.conf file
    private static MeAgentServerConstants meAgentServerConstants = null;
    public static final String ROOT_DIR = "ROOT_DIR";
    public static final String PUBLISHED_URL = "PUBLISHED_URL";
    public static final String SERVICE_CLASS = "SERVICE_CLASS";
    public static final String ME_AGENT_ROOT = "me-agent";
    public static final String AGENT_ROOT = "agent";
    public static final String ME_APP_AGENT_STORE = "appagentstore";


    /**
     * <p> Used to get the Me Agent framework instance. The instance is created if needed and its
     * configuration values are reloaded from the conf file on every call.</p>
     */
    public static MeAgentServerConstants getInstance() {
        // The file is re-read on each call, not only on creation. A failed read leaves the fields
        // with their previous values, or null the first time.
        if (meAgentServerConstants == null) {
            meAgentServerConstants = new MeAgentServerConstants();
        }
        meAgentServerConstants.getMeConstantsFromConf();
        return meAgentServerConstants;
    }

    /**
     * Declared above the static block, so its value is already set when the map is filled. The map
     * copies the value once, so a later assignment to this field does not change the map.
     */
    public static String meServerProvisioningFile = "server-provisioning.json";
    //FW CONSTANTS
    public static String meFwAgentMetaFile = "application-agent-store.json";
    public static final String ME_HOST_ROOT = "me-host-agent";
    public static final String ME_HOST_AGENT = "mehostagent";
    public static final String ME_ASYNC_SERVICE_CLASS = "com.calvodex.service.MEAgentAsyncService";
    public static final String ME_SERVER_PROVISIONING = "meserverprovisioning";
    public static final String ME_AGENT_APPLICATION = "ME Agent Server";
    /**
     * Maps a provisioning key to its JSON file name, for example appagentstore to
     * application-agent-store.json.
     */
    public static Map<String, String> serverProvisioningFilePath = new HashMap<>();

    static {
        serverProvisioningFilePath.put(ME_APP_AGENT_STORE, meFwAgentMetaFile);
        serverProvisioningFilePath.put(ME_HOST_AGENT, "host-agent-provisioning.json");
        serverProvisioningFilePath.put(ME_SERVER_PROVISIONING, meServerProvisioningFile);
    }

    /**
     * Filled by getMeConstantsFromConf and overwritten each time getInstance runs.
     */
    public String root_dir = null;
    public String publishedUrl = null;
    public String meUpdateServiceClass = null;

    //common
    public static final String ME_APPLICATION_TAG = "application_tag";
    public static final String ME_APPLICATION_VERSION = "application_version";
    public static final String ME_APPLICATION_LOCAL_URL = "application_local_url";
    public static final String ME_APPLICATION_PUBLISH_URL = "publish_url";
    public static final String ME_UPGRADER_PUBLISH_URL = "upgrader_publish_url";
    public static final String ME_UPGRADER_CHECKSUM = "upgrader_checksum";
    public static final String ME_INSTALLER_PUBLISH_URL = "installer_publish_url";
    public static final String ME_APPLICATION_CHECKSUM = "checksum";

    //Upgrader
    public static final String ME_APPLICATION_UPGRADER_LOCAL_URL = "application_upgrader_local_url";
    public static final String ME_APPLICATION_INSTALLER_LOCAL_URL = "application_installer_local_url";


    public static final Integer HOST_AGENT_ZIP = 0;
    public static final Integer HOST_AGENT_UPGRADER = 1;
    public static final Integer HOST_AGENT_INSTALLER = 2;


    public static final String WINDOWS = "windows";
    public static final String LINUX_OS = "linux";
    public static final String MAC_OS = "mac";

/**
 * <p> This static function used to copy source file url into target file url.</p>
 */
    public static boolean copyFileToMeAgentRootDir(String localFileUrl, String targetFile) throws Exception {
        boolean isCopied = false;
        MeAgentUtilInterface meAgentUtilAPI = MeAgentApiFactoryProvider.getMeAgentUtilAPI();
        // The server home is prepended with no separator, so localFileUrl must start with one, for
        // example /conf/a.zip.
        localFileUrl = meAgentUtilAPI.getServerHome() + localFileUrl;
        if (new File(localFileUrl).exists() && targetFile != null && !targetFile.isEmpty()) {
            // The flag is set before copying; if copyFile throws, the exception propagates and no
            // value is returned. A missing source or a null or empty target returns false without
            // copying.
            isCopied = true;
            LOGGER.log(Level.INFO, "copyFileToMeAgentRootDir: " + localFileUrl + "| " + targetFile);
            MeAgentApiFactoryProvider.getFileAccessAPI().copyFile(localFileUrl, targetFile);
        } else
            LOGGER.log(Level.INFO,
                       "copyFileToMeAgentRootDir: " + localFileUrl + " not found or target file path is empty.");
        return isCopied;
    }

    /**
     * <p>This method is used to get Client data directory for particular target, as provided by the
     * provisioning API.</p>
     */

    public static String getFullClientDataDirByTargetId(Long targetId) {
        MeAgentApiFactoryProvider.getMeAgentUtilAPI();
        String fullClientDataUrl = null;
        try {

            // The id is turned into text by concatenation, so a null id is passed as the string
            // null; an IOException is logged and gives a null result.
            fullClientDataUrl = MeAgentApiFactoryProvider.getMeAgentProvisioningAPI().getMetadataFilePath(targetId + "");
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Exception while getting Me agent server home..", e);
        }
        return fullClientDataUrl;
    }
    public static String getRelativeClientDataDir(Long targetId) {
       // Calls getInstance, which re-reads the conf file, then appends the id. For example,
       // PUBLISHED_URL=/pub and id 42 give /pub/me-agent/42.
       return getInstance().publishedUrl +File.separator +targetId;
    }

    /**
     * <p>This method is used to getting meAgent Framework Configurations.</p>
     */
    private void getMeConstantsFromConf() {
        try {
            MeAgentUtilInterface meAgentUtilInterface = MeAgentApiFactoryProvider.getMeAgentUtilAPI();
            // The path is the server home followed by conf, MEAgentFramework and
            // application-agent.conf, joined with the platform separator.
            String confFileName = meAgentUtilInterface.getServerHome()+File.separator + "conf" + File.separator + "MEAgentFramework" + File.separator + "application-agent.conf";
            Properties properties = MeApplicationUtil.getInstance().readProperties(confFileName);
            // Appends me-agent, so ROOT_DIR=/data gives /data/me-agent where the separator is /. A
            // missing property puts the text null in the path, since getProperty returns null and
            // string concatenation writes it as null.
            root_dir = properties.getProperty(ROOT_DIR) + File.separator + ME_AGENT_ROOT;
            publishedUrl = properties.getProperty(PUBLISHED_URL) + File.separator + ME_AGENT_ROOT;
            meUpdateServiceClass = properties.getProperty(SERVICE_CLASS);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting Me fw constants....", e);
        }
    }
}
