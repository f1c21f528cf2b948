package com.calvodex.ads.fw.notifications.impl;

import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.common.notifications.NotificationInterface;

/**
 * Base of the product's notifier that warns when the free disk space runs low.
 */
public abstract class FreeSpaceNotifier implements NotificationInterface, NotificationConstants {
}
