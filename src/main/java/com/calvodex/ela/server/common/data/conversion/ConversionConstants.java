/*
 * Key names for the converters' additional-arguments maps; the transformers store their default
 * arguments under DEFAULT_ARGS.
 */
package com.calvodex.ela.server.common.data.conversion;

public final class ConversionConstants {


    public static final String CLINET_LOCALE = "conversionLocale";
    public static final String CLINET_TIMEZONE = "clienttimezone";
    public static final Object DEFAULT_ARGS = "defaultargs";
    public static final String CLIENT_REQUEST = "clientRequest";

}
