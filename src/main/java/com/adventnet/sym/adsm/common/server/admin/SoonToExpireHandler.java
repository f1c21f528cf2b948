package com.adventnet.sym.adsm.common.server.admin;

/**
 * The password and account expiry notification settings; the instance is the self-service
 * part's handler.
 */
public class SoonToExpireHandler {

    public static com.calvodex.adssp.server.configuration.SoonToExpireHandler getInstance() {
        return com.calvodex.adssp.server.configuration.SoonToExpireHandler.getInstance();
    }
}
