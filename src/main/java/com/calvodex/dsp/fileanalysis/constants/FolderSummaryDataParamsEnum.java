/*
 * Lists the folder summary columns and, for those marked as needing processing, how a child
 * folder's value is folded into its parent's: counts and sizes are summed, and times take the
 * larger value. Entries that need no processing carry a null combiner, so callers must check
 * requiresProcessing before using folderProcessorMethod.
 */
package com.calvodex.dsp.fileanalysis.constants;

import com.calvodex.dsp.fileanalysis.component.base.ProcessFolderData;

import java.util.stream.Stream;

public enum FolderSummaryDataParamsEnum {
    LAST_ACCESS_TIME("LAST_ACCESS_TIME", null, false),
    LAST_WRITE_TIME("LAST_WRITE_TIME", null, false),
    CREATION_TIME("CREATION_TIME", null, false),
    FILE_OWNER("FILE_OWNER", null, false),
    FILE_FOLDER_NAME("FILE_FOLDER_NAME", null, false),
    LOCAL_PATH("LOCAL_PATH", null, false),
    NODE_INDEX("NODE_INDEX", null, false),
    SUBLEVEL("SUBLEVEL", null, false),
    STALE_COUNT("STALE_COUNT", Long::sum, true),
    STALE_SIZE("STALE_SIZE", Long::sum, true),
    STALE_SIZE_ON_DISK("STALE_SIZE_ON_DISK", Long::sum, true),
    NON_BUSINESS_COUNT("NON_BUSINESS_COUNT", Long::sum, true),
    NON_BUSINESS_SIZE("NON_BUSINESS_SIZE", Long::sum, true),
    NON_BUSINESS_SIZE_ON_DISK("NON_BUSINESS_SIZE_ON_DISK", Long::sum, true),
    DUPLICATE_COUNT("DUPLICATE_COUNT", Long::sum, true),
    DUPLICATE_SIZE("DUPLICATE_SIZE", Long::sum, true),
    JUNK_COUNT("JUNK_COUNT", Long::sum, true),
    JUNK_SIZE("JUNK_SIZE", Long::sum, true),
    JUNK_SIZE_ON_DISK("JUNK_SIZE_ON_DISK", Long::sum, true),
    /**
     * Adds one beyond the sum so that the child folder itself is counted: a parent with 3 inner
     * folders and a child with 2 gives 3 + 2 + 1 = 6.
     */
    INNER_FOLDER_COUNT("INNER_FOLDER_COUNT", (parentVal, childVal) -> parentVal + childVal + 1L, true),
    FOLDER_SIZE("FOLDER_SIZE", Long::sum, true),
    FOLDER_SIZE_ON_DISK("FOLDER_SIZE_ON_DISK", Long::sum, true),
    INNER_FILE_COUNT("INNER_FILE_COUNT", Long::sum, true),
    /**
     * These column names differ from the constant names (INNER_FILES_ versus INNER_), so lookups
     * by column must use columnName, not name().
     */
    INNER_MAX_ACCESS_TIME("INNER_FILES_MAX_ACCESS_TIME", Long::max, true),
    INNER_MAX_WRITE_TIME("INNER_FILES_MAX_WRITE_TIME", Long::max, true),
    INNER_MAX_CREATION_TIME("INNER_FILES_MAX_CREATION_TIME", Long::max, true),
    EFFECTIVE_LAST_ACCESS_TIME("EFFECTIVE_LAST_ACCESS_TIME", Long::max, true),
    EFFECTIVE_LAST_WRITE_TIME("EFFECTIVE_LAST_WRITE_TIME", Long::max, true),
    EFFECTIVE_LAST_CREATION_TIME("EFFECTIVE_LAST_CREATION_TIME", Long::max, true);
    public final String columnName;
    public final boolean requiresProcessing;
    public final ProcessFolderData folderProcessorMethod;

    FolderSummaryDataParamsEnum(String columnName, ProcessFolderData folderProcessorMethod, boolean requiresProcessing) {
        this.columnName = columnName;
        this.folderProcessorMethod = folderProcessorMethod;
        this.requiresProcessing = requiresProcessing;
    }

    /**
     * values() returns a new array on each call, so every stream covers all the constants in
     * declaration order.
     */
    public static Stream<FolderSummaryDataParamsEnum> stream() {
        return Stream.of(FolderSummaryDataParamsEnum.values());
    }
}
