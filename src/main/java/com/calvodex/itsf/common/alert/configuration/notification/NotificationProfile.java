package com.calvodex.itsf.common.alert.configuration.notification;

/**
 * The notification settings that go with a stored alert profile. An AlertProfile built from its
 * stored rows keeps the one it is given; no members are read from it yet.
 */
public class NotificationProfile {
}
