package com.calvodex.ela.server.logcollection.logcollector.sync.logformat;

import com.calvodex.ela.server.logcollection.logcollector.sync.base.LCBaseSyncDataHolder;

/**
 *
 * This SyncDataHolder is used to maintain log format sync data.
 *
 */
public class LogFormatSyncDataHolder extends LCBaseSyncDataHolder {
    /**
     * Primitive long, so a format ID that was never set reads as zero rather than null.
     */
    private long logFormatId;

    public long getLogFormatId() {
        return logFormatId;
    }

    public void setLogFormatId(long logFormatId) {
        this.logFormatId = logFormatId;
    }
}
