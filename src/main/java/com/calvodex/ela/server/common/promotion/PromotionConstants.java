/*
 * Constants shared by the promotion modules: a fallback promotion page path, an integration info
 * key, a product id, and product display names passed to integration lookups.
 */
package com.calvodex.ela.server.common.promotion;

public class PromotionConstants {

    public static final String LOG360_PROMOTION = "html/promotion/log360.html";

    public static final String PRODUCT_ACTIVATION_API = "PRODUCT_INTEGRATION_INFO";

    public static final Long LOG360_PRODUCT_ID = 1L;
    public static final String LOG360 = "CalvoDex Log360";
    public static final String ADAP = "CalvoDex ADAudit Plus";
}
