package com.calvodex.ads.fw.mobile.pushnotification;

/**
 * Names used by push notifications.
 */
public interface PushNotificationConstants {

    String PLATFORM_ANDROID = "ANDROID";
    String PLATFORM_IOS = "IOS";

    /** MAPP_ID of the mobile app of each platform (ADSMobileApplications). */
    int ANDROID_APP_ID = 1;
    int IOS_APP_ID = 2;

    String REGISTRATION_TABLE = "ADSMobileRegistration";
    String APPLICATIONS_TABLE = "ADSMobileApplications";

    String PN_SENT_SUCCESS = "ads.push_notification.pn_sent_success_txt";
    String PN_SENT_FAILURE = "ads.push_notification.pn_sent_failure_txt";
    String PN_GATEWAY_NOT_CONFIGURED = "ads.push_notification.gateway_not_configured";
    String AUTHENTICATION_FAILURE_SUFFIX = "_AUTHENTICATION_FAILURE";

    /** Product parameters naming the push gateway (https) and its key. */
    String GATEWAY_URL_PARAM = "PUSH_NOTIFICATION_GATEWAY_URL";
    String GATEWAY_KEY_PARAM = "PUSH_NOTIFICATION_GATEWAY_KEY";
}
