/*
 * Error module codes are built by appending a two-digit suffix to a four-digit product id, giving
 * six-character strings. For example, ADS_APF "0001" plus "01" gives APF_COMMON_ERRORS "000101".
 * The group constants below depend on ProductIds, so changing a product id changes every code
 * built from it.
 */
package com.calvodex.ads.fw.common.exception;

public interface ErrorModules {
    /*
    * 6 digit long, First 4 will be the loader id and last 2 digits will be the general Error codes.
    * */
    public static interface ProductIds {

        public static final String ADS_MAIN                 =   "0000";
        public static final String ADS_APF                  =   "0001";
        public static final String ADS_PM                   =   "0002";
        public static final String ID360                    =   "0900";
        public static final String LOG360                   =   "1000";

    }
    /**
     * Evaluates to "000000"; ZAPP_ERRORS below evaluates to "000010".
     */
    public static final String INTERNAL_ERRORS              = ProductIds.ADS_MAIN + "00";
    public static final String COMMON_ERRORS                = ProductIds.ADS_MAIN + "01";
    public static final String ZAPP_ERRORS                  = ProductIds.ADS_MAIN + "10";
    public static final String APF_COMMON_ERRORS            = ProductIds.ADS_APF + "01";
    public static final String PM_COMMON_ERRORS             = ProductIds.ADS_PM + "01";
    public static final String ID360_COMMON_ERRORS          = ProductIds.ID360 + "00";
    public static final String LOG360CLOUD_COMMON_ERRORS    = ProductIds.LOG360 + "10";
}
