package com.calvodex.ads.fw.sas.util;

/**
 * Names shared by the hosted (multi-tenant) edition.
 */
public class ADSSaSCommonConstants {

    /** The service name under which the product's app accounts are registered. */
    public static final String SERVICE_NAME = System.getProperty("ads.sas.service.name", "ADSelfService");

    private ADSSaSCommonConstants() {
    }
}
