package com.calvodex.ela.server.archive.load;

import com.calvodex.ela.server.importlog.LogBuilder;

/**
 * What one {@link ArchiveLoader} run works on: the loader row (AL_ID of the ArchiveLoader table,
 * or of ESLoader for an index rebuild) and, for an imported archive, the import's log builder.
 */
public class ArchiveLoaderProperties {

    private final Long alid;
    private final Boolean rebuildIndex;
    private final LogBuilder logBuilder;

    public ArchiveLoaderProperties(Long alid, Boolean rebuildIndex, LogBuilder logBuilder) {
        this.alid = alid;
        this.rebuildIndex = rebuildIndex != null ? rebuildIndex : Boolean.FALSE;
        this.logBuilder = logBuilder;
    }

    public Long getAlid() {
        return alid;
    }

    /** True when the row is an ESLoader row of an index rebuild. Never null. */
    public Boolean getRebuildIndex() {
        return rebuildIndex;
    }

    /** The import's builder; null for loads started from the archive list. */
    public LogBuilder getLogBuilder() {
        return logBuilder;
    }

    @Override
    public String toString() {
        return "ArchiveLoaderProperties{alid=" + alid + ", rebuildIndex=" + rebuildIndex + ", import=" + (logBuilder != null) + "}";
    }
}
