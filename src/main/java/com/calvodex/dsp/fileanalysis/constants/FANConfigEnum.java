/*
 * Pairs each file-analysis configuration with a fixed numeric report name id, and defines three
 * categories, each with an int config type. The ids are stored values rather than ordinals, so
 * reordering the constants leaves them unchanged.
 */
package com.calvodex.dsp.fileanalysis.constants;

public enum FANConfigEnum {
    INACTIVE_USERS_CONFIG(2),
    DUPLICATE_SCAN_CONFIG(4),
    TEMPORARY_FILES_CONFIG(5),
    NON_BUSINESS_CONFIG(6),
    STALE_CONFIG(7),
    DISK_USAGE_DAYS_CONFIG(16),
    SIZE_ON_DISK_CONFIG(17);
    public final long reportNameId;

    FANConfigEnum(int reportNameId) {
        this.reportNameId = reportNameId;
    }

    public enum FANConfigCategoryEnum {
        REPORT_CONFIG_CATEGORIES(1),
        SCAN_CONFIG_CATEGORIES(2),
        CRUNCH_CONFIG_CATEGORIES(3);
        public final int configType;

        FANConfigCategoryEnum(int configType) {
            this.configType = configType;
        }
    }
}
