package com.zoho.log360.agent.status;

/**
 * State of the last copy of the configuration tables to the cloud.
 */
public enum DBSyncStatus {
    NOT_SYNCED,
    SYNCING,
    SYNCED,
    FAILED;

    /**
     * The constant of a stored name, NOT_SYNCED for null or an unknown name.
     */
    public static DBSyncStatus fromName(String name) {
        if (name != null) {
            for (DBSyncStatus status : values()) {
                if (status.name().equals(name)) {
                    return status;
                }
            }
        }
        return NOT_SYNCED;
    }
}
