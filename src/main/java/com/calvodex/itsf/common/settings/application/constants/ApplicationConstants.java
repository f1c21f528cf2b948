/*
 * Holds the string keys and integer codes shared by the application settings handlers: request
 * keys, category names, cache keys, keys that name implementation classes, and column names. Only
 * constants live here, so nothing needs setup or a call order.
 */
package com.calvodex.itsf.common.settings.application.constants;

public class ApplicationConstants
{
    /**
     * Request key whose value ApplicationConfigHandler.configureDevices passes to
     * LogFormats.getFormat when checking for the ORACLE format.
     */
    public static final String APPTYPE = "APPTYPE";

    // App Categories
    public static final String SECURITY_APP_CATEGORY = "SECURITYAPP";

    // ApplicationView Category types.
    public static final int INTERNAL_APP_TYPE = 1;
    /**
     * Compared with the SOURCE_TYPE column in ApplicationDataHandler.getApplicationlogType, where
     * only rows with this value are kept.
     */
    public static final int EXTERNAL_APP_TYPE = 2;

    public static class CacheHandlerConstants
    {
        // FormatID cache key
        public static final String FORMATID_CACHE_KEY = "FORMATID_CACHE";

        // Cache key for application log formats
        public static final String APPLICATIONS_LOG_FORMATS_CACHE_KEY = "APPLICATIONS_LOG_FORMATS_DO";
    }

    public static class ImplementationClasses
    {
        // Keys for implementation class names
        public static final String APPLICATION_REQUEST_VALIDATOR_IMPL_CLASS = "APPLICATION_REQUEST_VALIDATOR_IMPL_CLASS";
        public static final String APPLICATION_DATA_IMPL_CLASS = "APPLICATION_DATA_IMPL_CLASS";
        public static final String LSEVENTS_OVERVIEW_IMPL_CLASS = "LSEVENTS_OVERVIEW_IMPL_CLASS";
    }

    /**
     * Column names used by the application handlers.
     */
    public static class ColumnConstants
    {
        public static final String APPID = "APPID";
        public static final String DEVICE_ID = "DEVICE_ID";
        public static final String FORMAT_ID = "FORMAT_ID";
        public static final String FORMAT_DISPLAYNAME = "FORMAT_DISPLAYNAME";
        public static final String TOTAL_COUNT = "_TOTAL_COUNT";
        public static final String FORMAT_CONFIG_ID = "FORMAT_CONFIG_ID";
        public static final String HOST_ID_COLUMN = "HOST_ID";
        public static final String HOST_DISPLAY_NAME_COLUMN = "DISPLAY_NAME";
    }
}
