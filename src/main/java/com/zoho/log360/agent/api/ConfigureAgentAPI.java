package com.zoho.log360.agent.api;

import com.zoho.log360.agent.exception.AgentException;
import com.zoho.log360.agent.service.AgentService;
import com.zoho.log360.agent.status.DBSyncStatus;
import com.zoho.log360.agent.status.LogSyncStatus;
import com.zoho.log360.agent.util.ConnectionUtils;
import com.zoho.log360.agent.util.DBUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Configures the agent that uploads logs to the cloud service: the access key, whether logs are
 * synced, and the sync state shown on the settings page.
 */
public class ConfigureAgentAPI {

    private static final Logger LOGGER = Logger.getLogger(ConfigureAgentAPI.class.getName());

    private static final ConfigureAgentAPI INSTANCE = new ConfigureAgentAPI();

    public static ConfigureAgentAPI getInstance() {
        return INSTANCE;
    }

    private static String requireToken(String token) throws AgentException {
        if (token == null || token.trim().isEmpty()) {
            throw new AgentException(AgentException.ErrorCode.TOKEN_NOT_CONFIGURED, "No access key given");
        }
        return token.trim();
    }

    private static void requireConfigured() throws AgentException {
        if (DBUtils.getAuthToken() == null) {
            throw new AgentException(AgentException.ErrorCode.TOKEN_NOT_CONFIGURED, "The agent is not configured");
        }
    }

    /**
     * Checks the access key with the service, stores it, switches log sync on and starts a full
     * sync of the configuration tables. Nothing is stored when the service refuses the key.
     */
    public synchronized void configure(String token) throws Exception {
        token = requireToken(token);
        ConnectionUtils.testAccessKey(token);
        DBUtils.setAuthToken(token);
        DBUtils.setParam(DBUtils.PAUSED, null);
        DBUtils.setParam(DBUtils.LOG_SYNC_ENABLED, "true");
        ConnectionUtils.cleanLoginDetails();
        AgentService.refreshStatus();
        AgentService.scheduleDBSync();
        LOGGER.log(Level.INFO, "Cloud agent configured");
    }

    /**
     * Replaces the access key after checking it; a pause caused by the old key ends, the log sync
     * switch is kept.
     */
    public synchronized void updateAccessKey(String token) throws Exception {
        token = requireToken(token);
        ConnectionUtils.testAccessKey(token);
        DBUtils.setAuthToken(token);
        DBUtils.setParam(DBUtils.PAUSED, null);
        ConnectionUtils.cleanLoginDetails();
        AgentService.refreshStatus();
        AgentService.scheduleDBSync();
        LOGGER.log(Level.INFO, "Cloud agent access key updated");
    }

    /**
     * Resumes a paused agent with the stored key, after checking it again.
     */
    public synchronized void enable() throws Exception {
        requireConfigured();
        ConnectionUtils.cleanLoginDetails();
        ConnectionUtils.testAccessKey(DBUtils.getAuthToken());
        DBUtils.setParam(DBUtils.PAUSED, null);
        AgentService.refreshStatus();
        AgentService.scheduleDBSync();
    }

    public synchronized void enableSync() throws Exception {
        requireConfigured();
        DBUtils.setParam(DBUtils.LOG_SYNC_ENABLED, "true");
        AgentService.refreshStatus();
        AgentService.scheduleDBSync();
    }

    /**
     * Stops uploading logs; the queued ones are dropped.
     */
    public synchronized void disableSync() throws Exception {
        requireConfigured();
        DBUtils.setParam(DBUtils.LOG_SYNC_ENABLED, "false");
        AgentService.refreshStatus();
    }

    /**
     * Forgets the access key and the sync state and stops uploading.
     */
    public synchronized void unConfigure() throws Exception {
        AgentService.stop();
        DBUtils.setAuthToken(null);
        for (String name : new String[]{DBUtils.PAUSED, DBUtils.LOG_SYNC_ENABLED, DBUtils.DB_SYNC_STATUS,
                DBUtils.LAST_DB_SYNC_TIME, DBUtils.LAST_LOG_SYNC_TIME}) {
            DBUtils.setParam(name, null);
        }
        AgentService.refreshStatus();
        LOGGER.log(Level.INFO, "Cloud agent unconfigured");
    }

    /**
     * Starts a full sync of the configuration tables now.
     */
    public void dbSyncNow() throws Exception {
        requireConfigured();
        AgentService.scheduleDBSync();
    }

    public ConfiguredInfo getSyncStatus() {
        String token = DBUtils.getAuthToken();
        boolean paused = token != null && DBUtils.getBoolean(DBUtils.PAUSED, false);
        DBSyncStatus dbSyncStatus = token == null ? null : DBSyncStatus.fromName(DBUtils.getParam(DBUtils.DB_SYNC_STATUS));
        LogSyncStatus logSyncStatus = LogSyncStatus.getStatus();
        return new ConfiguredInfo(token, paused, dbSyncStatus, DBUtils.getLong(DBUtils.LAST_DB_SYNC_TIME),
                logSyncStatus, token == null ? 0L : AgentService.getLastLogSyncTime());
    }

    /**
     * True when an access key of the threat analytics service is stored.
     */
    public boolean isThreatSourceConfigured() {
        return DBUtils.getThreatAuthToken() != null;
    }
}
