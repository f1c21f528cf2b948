package com.zoho.za.dae.notification;

/**
 * Told when an unarchive starts, progresses or ends. The class is named by notifier.unarchive in
 * dae.properties.
 */
public interface UnArchiveStatusNotifier {

    boolean sendPushNotification();
}
