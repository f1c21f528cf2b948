package com.calvodex.ads.fw.common.response;

/**
 * Base of the products' numeric status code constants. A code is turned into a response status
 * with {@link BaseStatusCode#getBaseStatusCode(long)}.
 */
public class PredefinedStatusCodes {

    public static final int SUCCESS = 0;
    public static final int FAILED = 1;
    public static final int UNKNOWN_ERROR = 65535;
}
