/*
 * Names the keys of integration status and product detail maps, such as IS_INTEGRATED, ERROR_CODE
 * and PRODUCT_URL, with product display names in a nested class.
 */
package com.calvodex.ela.server.incident.workbench.data.constants;

public class IntegrationConstants {
    public static final String IS_INTEGRATED = "IS_INTEGRATED";
    public static final String IS_PARENT_INTEGRATED = "IS_PARENT_INTEGRATED";
    public static final String IS_PRODUCT_DOWN = "IS_PRODUCT_DOWN";
    public static final String ERROR_CODE = "ERROR_CODE";
    /**
     * The value keeps the mixed-case spelling eSTATUS, and RESPONSE is lowercase; both break the
     * uppercase pattern the other keys follow.
     */
    public static final String E_STATUS = "eSTATUS";
    public static final String IAM_ERROR_STATUS = "IAM_ERROR_STATUS";
    public static final String ERROR_MESSAGE = "ERROR_MESSAGE";
    public static final String STATUS_MESSAGE = "STATUS_MESSAGE";
    public static final String SEVERITY = "SEVERITY";
    public static final String PRODUCT_DETAILS = "PRODUCT_DETAILS";
    public static final String PRODUCT_URL = "PRODUCT_URL";
    public static final String DOWNLOAD_URL = "DOWNLOAD_URL";
    public static final String URL = "URL";
    public static final String STATUS = "STATUS";
    public static final String DATA = "DATA";
    public static final String RESPONSE = "response";
    public static final String DOMAIN = "DOMAIN";

    /**
     * Display names for two products, where the first is the second followed by a suffix.
     */
    public static class IntegrationProductConstants {
        public static final String UEBA = "CalvoDex Log360 UEBA";
        public static final String LOG360 = "CalvoDex Log360";
    }
}
