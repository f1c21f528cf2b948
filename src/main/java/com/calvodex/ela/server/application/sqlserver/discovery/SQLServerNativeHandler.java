/*
 * Wraps the native SQL Server discovery call. The SQLDiscovery library is loaded once when the
 * class initializes, and the loaded flag records whether that succeeded.
 */
package com.calvodex.ela.server.application.sqlserver.discovery;

import com.calvodex.ela.server.common.jni.listner.ELANativeListner;
import com.calvodex.itsf.common.util.ITSFCommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SQLServerNativeHandler {

    private static boolean isLibLoaded = false;

    private static final Logger LOGGER = Logger.getLogger(SQLServerNativeHandler.class.getName());

    private static native int discoverSQLServers(ELANativeListner elaNativeListner);

    public static boolean discoverSQLServer(ELANativeListner elaNativeListner) throws Exception{
        // Success means the native call reported more than zero servers; zero or a negative result
        // gives false.
        return discoverSQLServers(elaNativeListner) > 0;
    }

    public static boolean isLibLoaded() {
        return isLibLoaded;
    }

    private static void loadLibrary() {
        try {
            LOGGER.info("Going to load library");
            System.loadLibrary("SQLDiscovery");
            LOGGER.info("Library loaded");
            isLibLoaded = true;
        }catch (Exception exp){
            exp.printStackTrace();
        }finally {
            // Whenever loading leaves the flag false, the failure is logged and the SQL_Discovery
            // entry of SystemConfigurations is set to "2".
            if(!isLibLoaded()){
                LOGGER.log(Level.SEVERE,"Unable to load SQL Discovery library");
                ITSFCommonUtil.updateConfigurationForConfTable("SystemConfigurations", "SQL_Discovery", "2", true);
            }
        }
    }

    static {
        loadLibrary();
    }

}
