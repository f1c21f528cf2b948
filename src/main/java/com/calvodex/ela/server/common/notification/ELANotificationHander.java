/*
 * Keeps one process-wide set of recurring notification names that callers add, remove and test by
 * name.
 */
package com.calvodex.ela.server.common.notification;

import java.util.HashSet;
import java.util.Set;

public class ELANotificationHander {
    /**
     * A plain HashSet, so adding a name twice stores it once and removing an absent name does
     * nothing.
     */
    private static Set<String> recuringNotificationsToShow = new HashSet<>();

    public static void addRecuringNotificationsToShow(String name) {
        recuringNotificationsToShow.add(name);
    }
    public static void removeRecuringNotificationsToShow(String name) {
        recuringNotificationsToShow.remove(name);
    }
    public static boolean isRecuringNotificationsAvailable(String name) {
        return recuringNotificationsToShow.contains(name);
    }
}
