/*
 * Loads the 64-bit native libraries from ../lib/native/dll_64bit once, at class initialisation,
 * and flags whether that worked. getUserAttributes returns null while the flag is false. Otherwise
 * it passes the JSON request and a native-logging flag to the native user-attribute lookup and
 * returns its JSON result.
 */
package com.calvodex.ela.server.common.jni.windows;

import com.calvodex.adk.fw.onpremise.jni.JNIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class UserAttributesJNI {

    private static Logger logger = Logger.getLogger(UserAttributesJNI.class.getName());
    private static boolean isLibLoaded = false;

    static {
        loadLibrary();
    }

    private static void loadLibrary() {
        try {
            String[] libraryList = {"libcrypto-1_1-x64", "libssh2", "RemoteManagement", "ITSFService", "MeOneDiscovery", "UserAnalysis"};
            JNIUtil.loadWindowsLibraries("../lib/native/dll_64bit/", libraryList);

            // Reached only when loadWindowsLibraries returned without an Exception for the whole
            // list.
            isLibLoaded = true;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while loading libraries", e);
        }

    }

    public JSONObject getUserAttributes(JSONObject requestParams) {
        if (!isLibLoaded) {
            logger.log(Level.INFO, "UserAnalysis lirary not loaded properly");
            return null;
        }
        return getUserObjectAttributes(requestParams, JNIUtil.getNativeLoggerLevel(logger));
    }

    private native JSONObject getUserObjectAttributes(JSONObject params, boolean loggerLevel);

}
