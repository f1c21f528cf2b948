package com.zoho.za.dae.schedule;

import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.notification.UnArchiveStatusNotifier;

import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * State of the unarchive that runs, and what an unarchive of a time range would involve.
 */
public class PreArchiveHandler {

    private static final Logger LOGGER = Logger.getLogger(PreArchiveHandler.class.getName());

    private static String runningForType = "";
    private static int totalFiles = 0;
    private static int completedFiles = 0;
    private static boolean running = false;

    public static synchronized boolean isUnarchiveRunning() {
        return running;
    }

    /**
     * Index prefix of the unarchive that runs, or "" when none does.
     */
    public static synchronized String getUnarchiveRunningForType() {
        return runningForType;
    }

    public static synchronized JSONObject getUnarchiveStatus() {
        JSONObject status = new JSONObject();
        status.put("IS_ARCHIVE_LOCKED", running);
        status.put("TOTAL_FILES_COUNT", totalFiles);
        status.put("COMPLETED_FILES_COUNT", completedFiles);
        status.put("INDEX_PREFIX", runningForType);
        return status;
    }

    /**
     * Whether a range starting at startTime (milliseconds) reaches past the days indices stay
     * live, into archived data.
     */
    public static boolean isUnarchiveNeeded(long startTime, Long indexArchiveDays) {
        if (indexArchiveDays == null || indexArchiveDays <= 0) {
            return false;
        }
        return startTime < System.currentTimeMillis() - TimeUnit.DAYS.toMillis(indexArchiveDays);
    }

    /**
     * Adds to the details the archived indices of the prefix that meet the range (milliseconds)
     * and are not live: their count to TOTAL_FILES_COUNT, their names to INDICES.
     */
    public static JSONObject getUnarchiveDetails(long startTime, long endTime, String prefix, Long indexArchiveDays, JSONObject details) {
        if (!isUnarchiveNeeded(startTime, indexArchiveDays)) {
            return details;
        }
        Set<String> toRestore = ArchiveManager.getArchivedIndicesInRange(startTime, endTime, prefix);
        details.put("TOTAL_FILES_COUNT", details.optInt("TOTAL_FILES_COUNT") + toRestore.size());
        for (String index : toRestore) {
            details.append("INDICES", index);
        }
        return details;
    }

    static void unarchiveStarted(String prefix, int total) {
        synchronized (PreArchiveHandler.class) {
            running = true;
            runningForType = prefix;
            totalFiles = total;
            completedFiles = 0;
        }
        notifyStatus();
    }

    static void fileCompleted() {
        synchronized (PreArchiveHandler.class) {
            completedFiles++;
        }
        notifyStatus();
    }

    static void unarchiveEnded() {
        synchronized (PreArchiveHandler.class) {
            running = false;
            runningForType = "";
            totalFiles = 0;
            completedFiles = 0;
        }
        notifyStatus();
    }

    private static void notifyStatus() {
        String notifier = Node.getDaeProperties().getProperty("notifier.unarchive");
        if (notifier == null || notifier.isEmpty()) {
            return;
        }
        try {
            ((UnArchiveStatusNotifier) Class.forName(notifier).newInstance()).sendPushNotification();
        } catch (Throwable e) {
            LOGGER.log(Level.FINE, "Unarchive notice not sent: {0}", e.toString());
        }
    }
}
