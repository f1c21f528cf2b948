/*
 * Holds string constants for notifier names, grouped in a nested class so callers write them as
 * NotificationNames fields.
 */
package com.calvodex.ela.server.common.notification.constants;

public class ELANotifierConstants {

    public static class NotificationNames {

        public static final String DBBACKUP_REMOTE_LOCATION_NOTIFIER = "DBBACKUP_REMOTE_LOCATION_NOTIFIER";
    }
}
