package com.zoho.log360.agent.status;

/**
 * Whether indexed logs are handed to the cloud uploader. Read for every indexed log, so the
 * current value is a plain volatile field kept up to date by the agent.
 */
public enum LogSyncStatus {
    /** no access key, or log sync switched off: logs are not queued */
    DISABLED,
    /** logs are queued and uploaded */
    SYNCING,
    /** the cloud service refused the access key; logs are not queued until it is updated */
    PAUSED,
    /** the last upload failed; logs are still queued and the upload is retried */
    FAILED;

    private static volatile LogSyncStatus current = DISABLED;

    public static LogSyncStatus getStatus() {
        return current;
    }

    public static void setStatus(LogSyncStatus status) {
        current = status == null ? DISABLED : status;
    }
}
