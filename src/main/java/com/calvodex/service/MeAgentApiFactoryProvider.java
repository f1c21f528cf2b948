/*
 * Creates the framework's pluggable service objects (file access, provisioning, persistence and
 * utility) from the class names that MEProductClassLoader maps to the keys in
 * MeAgentFactoryConstants. Each getter instantiates its class by reflection on first use and
 * caches it in a static field shared by the whole JVM.
 */
package com.calvodex.service;

import com.calvodex.framework.fileaccess.MEFileAccessAPI;
import com.calvodex.framework.persistence.MEPersistenceAPI;
import com.calvodex.util.MEAgentProvisionAPI;
import com.calvodex.util.MEProductClassLoader;
import com.calvodex.util.MeAgentUtilInterface;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MeAgentApiFactoryProvider {

    private static Logger logger = Logger.getLogger("MEAgentFrameworkLogger");
    /**
     * Cached instances; a field stays null while creation fails, so the next getter call tries the
     * lookup again.
     */
    private static MEFileAccessAPI meFileAccessAPI = null;
    private static MeAgentUtilInterface meAgentUtilAPI = null;
    private static MEAgentProvisionAPI meAgentProvisionAPI =  null;
    private static MEPersistenceAPI mePersistenceAPI = null;

/**
 * Used to get Java beans
 */
    public static Object getImplClassInstance(String key) {
        // A blank or missing class name, and any failure to load or construct the class, gives
        // null rather than an exception; the class needs an accessible no-argument constructor.
        String classname = null;
        try {
            classname = MEProductClassLoader.getSingleClass(key);
            if (classname == null || classname.trim().length() == 0) {
                return null;
            }

            return Class.forName(classname).newInstance();
        } catch (ClassNotFoundException ce) {
            logger.log(Level.SEVERE, "ClassNotFoundException " + " during Instantiation for " + classname, ce);
            return null;
        } catch (InstantiationException ie) {
            logger.log(Level.SEVERE, "InstantiationException " + "During Instantiation " + " for " + classname, ie);
            return null;
        } catch (IllegalAccessException ie) {
            logger.log(Level.SEVERE, "IllegalAccessException " + "During Instantiation " + " for " + classname, ie);
            return null;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception " + "During Instantiation " + " for " + classname, ex);
            return null;
        }
    }

/**
 * Used to get the FIle access Bean
 */
    public static MEFileAccessAPI getFileAccessAPI(){
        if(meFileAccessAPI == null){
            // The cast happens outside getImplClassInstance's try, so a configured class of the
            // wrong type throws ClassCastException to the caller.
            meFileAccessAPI = (MEFileAccessAPI) getImplClassInstance(MeAgentFactoryConstants.ME_FILE_CLASSNAME);
        }
        return meFileAccessAPI;
    }
/**
 * Used to get the Provisioning bean
 */
    public static MEAgentProvisionAPI getMeAgentProvisioningAPI(){
        if(meAgentProvisionAPI == null){
            meAgentProvisionAPI = (MEAgentProvisionAPI) getImplClassInstance(MeAgentFactoryConstants.ME_PROVISION_CLASSNAME);
        }
        return meAgentProvisionAPI;
    }
/**
 * Used to ge the persistence bean
 */
    public static MEPersistenceAPI getPersistenceAPIAPI() {
        // Every database call in MEStaticDBHandler goes through this instance.
        if (mePersistenceAPI == null) {
            mePersistenceAPI =
                    (MEPersistenceAPI) getImplClassInstance(MeAgentFactoryConstants.ME_PERSISTENCE_CLASSNAME);
        }
        return mePersistenceAPI;
    }
/**
 * Used to get the Util Api Bean
 */
    public static MeAgentUtilInterface getMeAgentUtilAPI() {
        if(meAgentUtilAPI == null){
            meAgentUtilAPI = (MeAgentUtilInterface) getImplClassInstance(MeAgentFactoryConstants.ME_UTIL_CLASSNAME);
        }
        return meAgentUtilAPI;
    }
}
