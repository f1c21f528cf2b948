/*
 * Wraps a set of Windows native (JNI) functions for workgroup discovery, credential checks, remote
 * registry reads, process command-line lookup, WMI queries, event-file keys and share listing.
 * Class initialisation loads the native libraries once and records in a static flag whether the
 * util library and its class-ID setup succeeded. Most public wrappers pack their arguments into a
 * Properties map, with keys such as DEVICE_NAME, DOMAIN, USERNAME and PASSWORD, and pass it to a
 * private native method. User and domain are split out of one login string by a shared helper.
 */
package com.calvodex.ela.server.common.jni.windows;

import com.adventnet.la.tray.MemoryConfig;
import com.calvodex.adk.fw.onpremise.jni.JNIUtil;
import com.calvodex.ads.fw.ldap.ad.ADSADErrorHandler;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.jni.listner.ELANativeListner;
import com.calvodex.ela.server.windows.evtfile.discovery.EvtFileDiscoveryListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.common.Strings;

public class ELANativeHandler {

    /**
     * Set true only after the util library is loaded and InitializeClassIDs has returned. It stays
     * false if the architecture is missing, the DLL file is absent or an Exception is thrown while
     * loading.
     */
    private static boolean isLibLoaded = false;
    private static final Logger LOGGER = Logger.getLogger(ELANativeHandler.class.getName());
    public static final int INVALID_CREDENTIALS = 1;
    public static final int IIS_NOT_INSTALLED = 2;
    public static final int UNABLE_TO_QUERY_REGISTRY = 3;
    public static final int SUCCESS = 5;
    public static final int PARTIAL_SUCCESS = 6;
    public static final int UNABLE_TO_CONNECT_REMOTE_MACHINE = 4;
    public static final int ACCESS_DENIED = 0;
    private static final String ITSF_SERVICE_LIBRARY = "ITSFService";
    private static final String ELA_UTIL_LIBRARY = "ElaUtil";
    /**
     * The native verifyCredentials result that verifyCredential treats as a successful logon; any
     * other value means failure.
     */
    public static final long LOGON_SUCCESS = 123;

    static {
        // Runs on first use of the class, so the libraries are bound before any native method here
        // can be called. Exception failures are caught inside loadLibrary and only logged.
        loadLibrary();
    }

    private static native void DiscoverWorkGroups();

    private static native void InitializeClassIDs(boolean verbose);
    private static native void CleanupClassIDs();
    private static native long verifyCredentials(String machineName, String domain, String username, String password);
    private static native void GetWorkgroupObjects(Properties DomainDetails, String filter, ArrayList<String> Attr, ELANativeListner listener, ADSADErrorHandler errHdlr);
    private static native Properties queryRegistry(Properties queryString, boolean isDefaultAuthentication);
    private static native Properties getProcessCommandLine(Properties session, boolean isDefaultAuth);
    private static native Properties executeWMIQuery(Properties session, boolean isDefaultAuth, String[] keysToExtract);

    public static void discoverWorkGroups() {
        DiscoverWorkGroups();
    }

    /**
     * A fresh error handler is created for each call and passed to the native side to fill. The
     * same handler is returned so the caller can inspect any errors after the listener has
     * received the objects.
     */
    public static ADSADErrorHandler getWorkGroupObjects(Properties DomainDetails, String filter, ArrayList<String> Attr, ELANativeListner listener) throws Exception {

        ADSADErrorHandler errHdlr = new ADSADErrorHandler();
        GetWorkgroupObjects(DomainDetails, filter, Attr, listener, errHdlr);
        return errHdlr;
    }

    private static void fillUserAndDomainName(String device, String username, Properties properties) {
        String domain;
        if (!Strings.isNullOrEmpty(username) && username.contains("\\") && !username.endsWith("\\")) {
            domain = username.substring(0, username.lastIndexOf("\\"));
            username = username.substring(username.lastIndexOf("\\") + 1);
        } else if (!Strings.isNullOrEmpty(username) && username.contains("@") && !username.endsWith("@")) {
            domain = username.substring(username.lastIndexOf("@") + 1);
            username = username.substring(0, username.lastIndexOf("@"));
        } else {
            domain = device;
        }
        properties.setProperty("DOMAIN", domain);
        properties.setProperty("USERNAME", username);
    }

    /**
     * Single-key form that sends the key as QUERY_VALUE. A call with exactly one key string
     * resolves here rather than to the varargs overload. Properties rejects null values, so
     * queryPath, queryKey and device must be non-null, and so must password when a username is
     * given.
     */
    public static Properties queryRegistry(String device, String username, String password, boolean isDefaultAuthentication, String queryPath, String queryKey) {
        Properties args = new Properties();
        args.setProperty("QUERY_PATH", queryPath);
        args.setProperty("QUERY_VALUE", queryKey);
        args.setProperty("DEVICE_NAME", device);
        if (username != null) {
            fillUserAndDomainName(device, username, args);
            args.setProperty("PASSWORD", password);
        }
        return queryRegistry(args, isDefaultAuthentication);
    }

    /**
     * Several keys are sent as VALUE_COUNT plus numbered entries: keys ("A", "B") become
     * VALUE_COUNT "2", "0" = "A" and "1" = "B". A null username sends no credentials, leaving
     * authentication to the isDefaultAuthentication flag on the native side.
     */
    public static Properties queryRegistry(String device, String username, String password, boolean isDefaultAuthentication, String queryPath, String... queryKey) {
        Properties args = new Properties();
        args.setProperty("QUERY_PATH", queryPath);
        int valueCount = queryKey.length;
        args.setProperty("VALUE_COUNT", String.valueOf(queryKey.length));
        for (int i = 0; i < valueCount; i++) {
            args.setProperty(String.valueOf(i), queryKey[i]);
        }
        args.setProperty("DEVICE_NAME", device);
        if (username != null) {
            fillUserAndDomainName(device, username, args);
            args.setProperty("PASSWORD", password);
        }
        return queryRegistry(args, isDefaultAuthentication);
    }

    /**
     * Loading order matters: the service libraries come first, then the util library, then
     * class-ID initialisation, which is a native method bound by that library. A null architecture
     * is turned into an Exception so that it takes the same logged-failure path as other errors.
     */
    private static void loadLibrary() {
        try {
            String processorArch = MemoryConfig.getBuildProcessorArchitecture();
            if (processorArch == null) {
                LOGGER.info(" SEVERE ERROR - Processor Architecture can't be NULL in product.conf file ");
                throw new Exception(" SEVERE ERROR - Processor Architecture can't be NULL in product.conf file ");
            }
            // On 64-bit Windows the four libraries are loaded in list order from absolute paths
            // resolved against the working directory's ../lib/native/dll_64bit. Otherwise only the
            // service library is loaded by name from the library path.
            if("64bit".equalsIgnoreCase(processorArch.trim()) && ServerDetailsBean.getInstance().isWindows()){
                String[] libraryList = {"libcrypto-1_1-x64", "libssh2", "RemoteManagement", ITSF_SERVICE_LIBRARY};
                for (String libraryName : libraryList){
                    File libraryToLoad = new File("../lib/native/dll_64bit/"+System.mapLibraryName(libraryName));
                    System.load(libraryToLoad.getAbsolutePath());
                }
            }else{
                System.loadLibrary(ITSF_SERVICE_LIBRARY);
            }
            //Util library
                    String dllName = System.getProperty("server.home") + File.separator + "lib" + File.separator + "native" + File.separator + "ElaUtil.dll";
                    File fwPath = new File(dllName);

                    // The existence check uses the server.home directory, but the load itself is
                    // by library name.
                    if (fwPath.exists()) {
                        System.loadLibrary(ELA_UTIL_LIBRARY);
                        InitializeClassIDs(JNIUtil.getNativeLoggerLevel(LOGGER));                                //Initializing ClassIDs
                        isLibLoaded = true;
                        LOGGER.info("Loaded required libraries...");
                    } else {
                        LOGGER.log(Level.INFO, "ElaUti.dll not exists , Please Contact Support");
                        isLibLoaded = false;
                    }
        } catch (Exception exp) {

            LOGGER.info("Unable to load Eventlog library");
            LOGGER.log(Level.FINE, "error occurred at loadLibrary: ", exp);
        }
    }

    public static Boolean isLibLoaded() {
        return isLibLoaded;
    }

    public static native int discoverEvtFile(String device, String username, String password, String domain, String target_user_dir, String target_evt_file, EvtFileDiscoveryListener ev);

    public static native int addEvtKey(String device, String username, String password, String domain, String target_user_dir, String target_evt_file, List<String> keys, EvtFileDiscoveryListener ev);

    public static native int removeEvtKey(String device, String username, String password, String domain, String target_user_dir, String target_evt_file, List<String> keys, EvtFileDiscoveryListener ev);

    private static native ArrayList listSharedFolders(String dnsName);

    public static ArrayList listDeviceShares(String dnsName) {
        return listSharedFolders(dnsName);
    }

    private static native long getFileHandleWithGenericWrite(String filename);

    public static long getFileHandleForWriteStream(String filename) {
        return getFileHandleWithGenericWrite(filename);
    }

    /**
     * A null domain is sent as an empty string. Success means the native result equals
     * LOGON_SUCCESS (123), and every other return value gives false.
     */
    public static boolean verifyCredential(String machineName, String domain, String username, String password) {
        if (domain == null) {
            domain = "";
        }
        return verifyCredentials(machineName, domain, username, password) == LOGON_SUCCESS;
    }

    /**
     * IS_LOCALHOST is "1" only when the device is recognised as the local host. It is "0" when it
     * is not, or when that check throws.
     */
    public static Properties getProcessCommandLine(String device, String username, String password, String processname, boolean isDefaultAuth) {
        Properties args = new Properties();
        args.setProperty("PROCESS_NAME", processname);
        args.setProperty("DEVICE_NAME", device);
        args.setProperty("WMI_AUTH_LEVEL", ServerDetailsBean.getInstance().getWmiAuthLevel());
        try {
            if (ServerDetailsBean.getInstance().isLocalHost(device)) {
                args.setProperty("IS_LOCALHOST", "1");
            } else {
                args.setProperty("IS_LOCALHOST", "0");
            }
        } catch (Exception e) {
            args.setProperty("IS_LOCALHOST", "0");
        }

        if (username != null) {
            fillUserAndDomainName(device, username, args);
            args.setProperty("PASSWORD", password);
        }
        return getProcessCommandLine(args, isDefaultAuth);
    }

    /**
     * QUERY is added only when the query is non-null and not blank. The keys list is copied to an
     * array in list order, so it must be non-null.
     */
    public static Properties executeWMIQuery(String device, String username, String password, boolean isDefaultAuth, String query, ArrayList<String> keys) {
        Properties args = new Properties();
        args.setProperty("DEVICE_NAME", device);
        if (query != null && !query.trim().equals("")) {
            args.setProperty("QUERY", query);
        }
        if (username != null) {
            fillUserAndDomainName(device, username, args);
            args.setProperty("PASSWORD", password);
        }
        String[] strArr = new String[keys.size()];
        keys.toArray(strArr);
        return executeWMIQuery(args, isDefaultAuth, strArr);
    }
}
