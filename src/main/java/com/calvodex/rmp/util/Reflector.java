package com.calvodex.rmp.util;

import com.calvodex.rmp.common.LogWriter;

import java.lang.reflect.Method;

/**
 * Reaches the host directory management product's licence manager, whose class is named by the
 * integration parameter LICENSE_MANAGER_CLASS: licenseMgr is its refresh method and getInstance
 * the object it runs on. Both stay null when the host product does not name one.
 */
public class Reflector {

    public static Method licenseMgr;
    public static Object getInstance;

    static {
        String className = GeneralUtil.getIntegrationParam("LICENSE_MANAGER_CLASS", null);
        if (className != null) {
            try {
                Class<?> licenseClass = Class.forName(className);
                getInstance = licenseClass.getMethod("getInstance").invoke(null);
                licenseMgr = licenseClass.getMethod("updateLicenseDetails");
            } catch (Exception e) {
                LogWriter.general.severe("Licence manager of the host product not found: " + LogWriter.getStackTrace(e));
            }
        }
    }
}
