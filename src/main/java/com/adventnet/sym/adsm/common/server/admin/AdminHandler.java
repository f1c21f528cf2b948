package com.adventnet.sym.adsm.common.server.admin;

import com.calvodex.adssp.server.admin.AccessURLHandler;

/**
 * Server administration settings.
 */
public class AdminHandler {

    /** The URL users reach the product at, as the access URL settings give it. */
    public static String getAccessURL() {
        return AccessURLHandler.getAccessURL();
    }
}
