package com.adventnet.sym.adsm.common.server.util.licensing;

/**
 * The applied licence; the instance is the self-service part's licence manager.
 */
public class LicenseManager {

    public static com.calvodex.adssp.server.license.LicenseManager getInstance() {
        return com.calvodex.adssp.server.license.LicenseManager.getInstance();
    }
}
