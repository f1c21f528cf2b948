package com.zoho.za.dae.elastic;

/**
 * Told when the node has recovered its indices after a start. The class is named by
 * notifier.esrecovery in dae.properties.
 */
public interface ESRecoveryNotifier {

    boolean sendPushNotification();
}
