package com.calvodex.rmp.azure;

public class AzureConstants {

    /** OPERATION_TYPE of AzureOperations and BACKUP_TYPE of AzureFullbackupInfo, by ordinal. */
    public enum AzureOperationType {
        INIT_BACKUP,
        FULL_BACKUP,
        INCREMENTAL_BACKUP,
        RESTORE,
        ROLLBACK
    }

    /** STATUS of AzureOperations, by ordinal. */
    public enum AzureOperationStatus {
        IN_QUEUE,
        IN_PROGRESS,
        COMPLETED,
        COMPLETED_WITH_WARNINGS,
        FAILED,
        INTERRUPTED,
        BACKUP_COMPLETED_FOR_ROLLBACK
    }
}
