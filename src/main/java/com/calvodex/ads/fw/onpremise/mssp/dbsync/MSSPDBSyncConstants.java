/*
 * String keys for MSSP sync: REQUIRED_MODULES names the request parameter that carries a JSON list
 * of modules, and each row's MODULE_NAME is matched against that list.
 */
package com.calvodex.ads.fw.onpremise.mssp.dbsync;

public class MSSPDBSyncConstants {

    public static final String PUBLISHER_PRODUCT_ID = "PUBLISHER_PRODUCT_ID";
    public static final String MODULES_LIST = "MODULES_LIST";

    public static final class MODULE_FILTER {
        public static final String REQUIRED_MODULES = "REQUIRED_MODULES";
        public static final String MODULE_NAME = "MODULE_NAME";
    }
}
