/*
 * Defines the string keys of one notification object passed between the notification centre and
 * its sources, and the icon levels a notification can carry. The keys are plain constants, so a
 * source builds and reads notifications as JSON objects under these names.
 */
package com.calvodex.ads.fw.common.notifications;

/**
 * Keys of a notification of the notification centre, and its icons.
 */
public interface NotificationConstants {

    String NOTIFICATION_ID = "NOTIFICATION_ID";
    String NOTIFICATION_NAME = "NOTIFICATION_NAME";
    String NOTIFICATION_TYPE = "NOTIFICATION_TYPE";
    String ICON = "ICON";
    String MESSAGE = "MESSAGE";
    String ACTION = "ACTION";
    String ACTION_TEXT = "ACTION_TEXT";
    String IS_ENABLED = "IS_ENABLED";
    String IS_DISMISSABLE = "IS_DISMISSABLE";
    String IS_CRITICAL = "IS_CRITICAL";
    String IS_STATUS_MESSAGE = "IS_STATUS_MESSAGE";
    String SET_AUTO_CLOSE = "SET_AUTO_CLOSE";
    String CLASS_NAME = "CLASS_NAME";
    String CUSTOM_IMAGE_CLASS = "CUSTOM_IMAGE_CLASS";
    String COMPONENT_ID = "COMPONENT_ID";
    String SIZE = "SIZE";

    /**
     * Declared in the order CRITICAL, WARNING, NORMAL, so ordinal() and values() follow that
     * order.
     */
    enum Icon {
        CRITICAL, WARNING, NORMAL
    }
}
