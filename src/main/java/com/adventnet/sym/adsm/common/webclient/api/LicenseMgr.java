package com.adventnet.sym.adsm.common.webclient.api;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Licence changes that concern an integrated parent product.
 */
public class LicenseMgr {

    private static final Logger LOGGER = Logger.getLogger(LicenseMgr.class.getName());

    /**
     * After an upgrade, keeps a copy of the applied licence file under conf/parentapp_license.xml
     * when the licence names a parent product (PARENT_APP in its details).
     */
    public static void handleParentAppLicense(String licensePath, JSONObject licenseDetails) throws Exception {
        if (licenseDetails == null || !licenseDetails.has("PARENT_APP")) {
            return;
        }
        File target = new File(System.getProperty("server.home", "."), "conf" + File.separator + "parentapp_license.xml");
        Files.copy(new File(licensePath).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        LOGGER.log(Level.INFO, "Licence of parent product {0} kept", licenseDetails.opt("PARENT_APP"));
    }
}
