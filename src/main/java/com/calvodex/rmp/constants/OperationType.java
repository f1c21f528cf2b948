package com.calvodex.rmp.constants;

/**
 * Kinds of operation recorded in RMPOperationInfo.OPERATION_TYPE (by ordinal).
 */
public enum OperationType {
    Backup,
    Restore,
    BackupArchive,
    IndexArchive
}
