package com.calvodex.log360.server.util;

import com.calvodex.ads.fw.util.CommonUtil;

import java.io.File;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpers of the integrated product: product ids, the kind of integration in progress, and the
 * files an upgrade leaves behind.
 */
public class Log360Util {

    private static final Logger LOGGER = Logger.getLogger(Log360Util.class.getName());
    private static final String INTEGRATION_TYPE = "INTEGRATION_TYPE";
    public static final String INTEG_UPDATE = "INTEG_UPDATE";

    public static Long getProductId(String productName) {
        return CommonUtil.getProductId(productName);
    }

    /**
     * Records the kind of integration going on (INTEG, or INTEG_UPDATE while an integrated product
     * is being updated).
     */
    public static void setIntegrationType(String integrationType) {
        CommonUtil.setProductParamValue(INTEGRATION_TYPE, integrationType);
    }

    public static boolean isIntegUpdate() {
        return INTEG_UPDATE.equalsIgnoreCase(CommonUtil.getProductParamValue(INTEGRATION_TYPE, null));
    }

    /**
     * Deletes files, given relative to the server folder, that an upgrade no longer uses.
     */
    public static void removePPMPatchFiles(Set<String> files) {
        File home = new File(System.getProperty("server.home", "."));
        for (String name : files) {
            File file = new File(home, name);
            if (file.exists() && !file.delete()) {
                LOGGER.log(Level.INFO, "Unused file {0} could not be deleted", file);
            }
        }
    }
}
