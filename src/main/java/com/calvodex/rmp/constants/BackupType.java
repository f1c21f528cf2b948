package com.calvodex.rmp.constants;

/**
 * Kinds of full backup, stored by ordinal in the BACKUP_TYPE columns.
 */
public enum BackupType {
    InitBackup,
    Fullbackup,
    Incremental
}
