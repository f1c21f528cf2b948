/*
 * Immutable value built by ConfigureAgentAPI.getSyncStatus: all six fields are set once in the
 * constructor and only read through getters.
 */
package com.zoho.log360.agent.api;

import com.zoho.log360.agent.status.DBSyncStatus;
import com.zoho.log360.agent.status.LogSyncStatus;

/**
 * A snapshot of the agent's configuration and sync state. Times are epoch milliseconds, 0 when
 * nothing was synced yet; the token is null when the agent is not configured.
 */
public class ConfiguredInfo {

    private final String token;
    /**
     * getSyncStatus sets this true only when a token is stored and the PAUSED parameter reads
     * true.
     */
    private final boolean paused;
    /**
     * Null when no token is stored, since getSyncStatus skips the lookup then.
     */
    private final DBSyncStatus dbSyncStatus;
    private final long lastDBSyncedTimeInMills;
    /**
     * Unlike the DB status, getSyncStatus fills this even when no token is stored.
     */
    private final LogSyncStatus logSyncStatus;
    /**
     * getSyncStatus passes 0 here whenever the token is null.
     */
    private final long lastLogsSyncedTimeInMills;

    public ConfiguredInfo(String token, boolean paused, DBSyncStatus dbSyncStatus, long lastDBSyncedTimeInMills,
                          LogSyncStatus logSyncStatus, long lastLogsSyncedTimeInMills) {
        this.token = token;
        this.paused = paused;
        this.dbSyncStatus = dbSyncStatus;
        this.lastDBSyncedTimeInMills = lastDBSyncedTimeInMills;
        this.logSyncStatus = logSyncStatus;
        this.lastLogsSyncedTimeInMills = lastLogsSyncedTimeInMills;
    }

    public String getToken() {
        return token;
    }

    public boolean isPaused() {
        return paused;
    }

    public DBSyncStatus getDbSyncStatus() {
        return dbSyncStatus;
    }

    public long getLastDBSyncedTimeInMills() {
        return lastDBSyncedTimeInMills;
    }

    public LogSyncStatus getLogSyncStatus() {
        return logSyncStatus;
    }

    public long getLastLogsSyncedTimeInMills() {
        return lastLogsSyncedTimeInMills;
    }
}
