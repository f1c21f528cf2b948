/*
 * Lists why archiving can fail and maps each cause to an i18n message key, so callers store or
 * show a key rather than the enum name.
 */
package com.calvodex.ela.server.archive.store;

/**
 * Possible reasons for archive failure
 */

public enum ArchiveErrorPossibilities {

    PERMISSION_ISSUE,

    DISK_SPACE_ISSUE,

    DRIVE_DOWN_ISSUE,

    UNKNOWN_ISSUE;

    public String getI18NKeysForArchiveError() {
        String key;
        switch (this) {
            case PERMISSION_ISSUE:
                key = "archive_error_permission_issue";
                break;
            case DISK_SPACE_ISSUE:
                key = "archive_error_disk_space_issue";
                break;
            case DRIVE_DOWN_ISSUE:
                key = "archive_error_drive_down_issue";
                break;
            // UNKNOWN_ISSUE has no case of its own and lands here, getting the contact-support
            // key.
            default:
                key = "archive_error_default_message_contact_support";
                break;
        }
        return key;
    }

}
