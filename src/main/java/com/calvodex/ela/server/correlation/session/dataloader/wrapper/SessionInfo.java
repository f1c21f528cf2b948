package com.calvodex.ela.server.correlation.session.dataloader.wrapper;

import com.adventnet.persistence.DataObject;

import java.util.Map;

/**
 * A session as loaded for its history view: its time range, its initiator log and the
 * configuration of its provider.
 */
public class SessionInfo {

    private final Long startTime;
    private final Long endTime;
    private final Map<String, Object> log;
    private final DataObject providerData;

    public SessionInfo(Long startTime, Long endTime, Map<String, Object> log, DataObject providerData) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.log = log;
        this.providerData = providerData;
    }

    public Long getStartTime() {
        return startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    /**
     * The resolved initiator log of the session.
     */
    public Map<String, Object> getLog() {
        return log;
    }

    public DataObject getProviderData() {
        return providerData;
    }
}
