/*
 * Shared constants for notification code: HTTP status codes, request method names, timeouts,
 * language and locale codes, and JSON key names for status-message notifications.
 */
package com.calvodex.ela.server.common.notification;

public class ELANotificationConstants {
    public static final String BUILD_UPDATER_CREATOR_URL = "https://creator.zoho.com/api/json/robo-update-manager/view/Robo_Update_Manager_View1?authtoken=YOUR_AUTH_TOKEN&amp;scope=creatorapi&amp;zc_ownername=example_owner&criteria="; // No I18N
    public static final String LATEST_BUILD_DB = "LATEST_BUILD_VERSION";
    /**
     * Standard HTTP status codes for OK and Created.
     */
    public static final int STATUS_CODE_OK = 200;
    public static final int STATUS_CODE_CREATED = 201;
    public static final String NOTIFIER_NAME = "NEW_BUILD_RELEASED";
    public static final String NOTIFIER_STATUS = "0";
    public static final String ACTION = "redirectToWebsite";
    /**
     * A plain country name, unlike the language_country locale tag in JAPAN_LOCALE.
     */
    public static final String JAPANESE_LANGUAGE_CODE = "Japan";
    public static final String COMMON_LANGUAGE_CODE = "ALL";
    public static final String POST = "POST";
    public static final String GET = "GET";
    public static final int CONNECTION_TIMEOUT = 60000;
    public static final int READ_TIMEOUT = 75000;

    public static final String TAG_NAME = "SystemConfigurations"; // No I18N
    public static final String JAPAN_LOCALE = "ja_JP"; // No I18N

    /**
     * Key names used in notification JSON objects to mark a status message and to set auto-close,
     * type, styling, component and size.
     */
    public static final String IS_STATUS_MESSAGE = "IS_STATUS_MESSAGE"; // No I18N
    public static final String SET_AUTO_CLOSE = "AUTOCLOSE";
    public static final String NOTIFICATION_TYPE = "TYPE";
    public static final String CLASS_NAME = "CLASS_NAME";
    public static final String CUSTOM_IMAGE_CLASS = "CUSTOM_IMAGE_CLASS";
    public static final String COMPONENT_ID = "COMPONENT_ID";
    public static final String SIZE = "SIZE";
    /**
     * Locale tags in language_country form: US English, simplified Chinese and traditional
     * Chinese.
     */
    public static final String DEFAULT_LOCALE = "en_US";
    public static final String SIMPLIFIED_CHINESE = "zh_CN";
    public static final String TRADITIONAL_CHINESE = "zh_TW";
}
