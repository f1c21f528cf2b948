/*
 * Bridges to native code that measures event rates. The static initializer loads two native
 * libraries when the class loads, and InitClassIDs runs only if both load. fetchEPS passes the
 * request JSON to the native FetchEPS. If loading fails, the error is logged at FINE and every
 * later fetchEPS call throws status code 9002.
 */
package com.calvodex.ela.server.settings.systemdiagnostics.sysrescalculator.jni;

import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class NativeFlowRateHandler {
    private static final Logger LOGGER = Logger.getLogger(NativeFlowRateHandler.class.getName());
    private static boolean isLoaded = false;
    
	private static final String FLOWRATE_HANDLER_DLL       = "NativeFlowRateHandler";
    private static final String FLOWRATE_HANDLER_JNI_DLL   = "NativeFlowRateHandlerJNI";

    static {
        loadLibrary();
        if (isLoaded) {
            InitClassIDs();
        }
	}

    private static native void InitClassIDs();
    
	private static native JSONObject FetchEPS(JSONObject details);

    /**
     * Throws instead of calling the native method when the libraries did not load.
     */
    public static JSONObject fetchEPS(JSONObject details) throws BaseStatusCode {
        if(isLoaded) {
            return FetchEPS(details);
        }

        throw BaseStatusCode.getBaseStatusCode(9002, "Flow Rate libraries not loaded");
    }

    private static void loadLibrary() {
    	try {
            System.loadLibrary(FLOWRATE_HANDLER_DLL);
            // isLoaded becomes true only after both calls succeed. If only the first library
            // loads, the class still reports the libraries as not loaded.
            System.loadLibrary(FLOWRATE_HANDLER_JNI_DLL);
            isLoaded = true;
            LOGGER.info("Flow rate libraries loaded successfully");
        }
        catch(Exception | UnsatisfiedLinkError ex) {
            LOGGER.log(Level.FINE, "Unable to load Flow rate libraries", ex);
        }
    }
}
