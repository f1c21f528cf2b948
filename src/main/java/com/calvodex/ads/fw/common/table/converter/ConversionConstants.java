package com.calvodex.ads.fw.common.table.converter;

/**
 * Keys of the additional arguments handed to a transformer.
 */
public final class ConversionConstants {

    public static final String CLIENT_LOCALE = "conversionLocale";
    public static final String CLIENT_TIMEZONE = "clienttimezone";
    public static final String DATE_FORMAT = "dateFormat";
    public static final String CLIENT_REQUEST = "clientRequest";
    /**
     * Key under which transformers put their default arguments.
     */
    public static final Object DEFAULT_ARGS = "defaultargs";

    private ConversionConstants() {
    }
}
