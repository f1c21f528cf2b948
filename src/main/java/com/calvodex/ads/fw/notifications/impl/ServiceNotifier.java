package com.calvodex.ads.fw.notifications.impl;

import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.common.notifications.NotificationInterface;

/**
 * Base of the product's notifier that asks to install the server as a service.
 */
public abstract class ServiceNotifier implements NotificationInterface, NotificationConstants {
}
