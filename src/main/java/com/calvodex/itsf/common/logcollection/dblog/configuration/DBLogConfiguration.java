/*
 * Models a DB log collection configuration and keeps it in step with the store through DBLogUtil.
 * One constructor creates an unsaved configuration bound to a connection looked up by ID, another
 * wraps an existing configuration ID with values supplied by the caller, and the single-argument
 * one loads every field from the store. A configurationID of -1 marks an unsaved record: save()
 * inserts it and takes the new ID, then later calls update. The query group is not part of either
 * save map; setQueryGroupID writes it straight to the store.
 */
package com.calvodex.itsf.common.logcollection.dblog.configuration;

import com.calvodex.itsf.common.logcollection.dblog.connection.Connection;
import com.calvodex.itsf.common.logcollection.dblog.dblogRoutes.DBLogClassRouter;
import com.calvodex.itsf.common.logcollection.dblog.utils.DBLogUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class DBLogConfiguration {

    private final Logger logger = Logger.getLogger(DBLogConfiguration.class.getName());
    private long monitoringInterval;
    private int timeLimit;
    private boolean isEnabled;
    private Connection connection;
    private Long queryLimit;
    private Long queryGroupID;
    private long instrumentId;
    private long configurationID;
    private boolean isSSL;
    private boolean isSSLVerify;

    public DBLogConfiguration(long connectionID, boolean isEnabled, long monitoringInterval, Long queryLimit, long instrumentID,
            boolean isSSL, boolean isSSLVerify, int timeLimit) {
        // Resolves the connection through the router class stored for this connection ID.
        this.connection = getConnection(connectionID);
        this.isEnabled = isEnabled;
        this.monitoringInterval = monitoringInterval;
        this.instrumentId = instrumentID;
        this.isSSL = isSSL;
        this.isSSLVerify = isSSLVerify;
        // -1 marks that no query group has been assigned yet.
        this.queryGroupID = -1L;
        this.queryLimit = queryLimit;
        // -1 makes the first save() insert a new record rather than update one.
        this.configurationID = -1L;
        this.timeLimit = timeLimit;
    }


    /**
     * Leaves connection null, instrumentId at 0 and queryGroupID null; only the values passed in
     * are set.
     */
    public DBLogConfiguration(long configurationID, boolean isEnabled, long monitoringInterval, Long queryLimit,
            boolean isSSL, boolean isSSLVerify, int timeLimit) {
        this.configurationID = configurationID;
        this.isEnabled = isEnabled;
        this.monitoringInterval = monitoringInterval;
        this.isSSL = isSSL;
        this.isSSLVerify = isSSLVerify;
        this.queryLimit = queryLimit;
        this.timeLimit = timeLimit;
    }

    public DBLogConfiguration(long configurationID) {
        this.configurationID = configurationID;
        initializeVariables();

    }

    public int getTimeLimit() {
        return timeLimit;
    }

    public boolean isSSL() {
        return isSSL;
    }

    public boolean isSSLVerify() {
        return isSSLVerify;
    }

    public long getInstrumentId() {
        return instrumentId;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public Long getQueryGroupID() {
        return queryGroupID;
    }

    public void setQueryGroupID(Long queryGroupID) {
        // The field changes only after the store call returns, so an exception from it leaves the
        // old group ID in place.
        DBLogUtil.saveQueryGroup(configurationID, queryGroupID);
        this.queryGroupID = queryGroupID;
    }

    public long getMonitoringInterval() {
        return monitoringInterval;
    }

    public long getConfigurationID() {
        return configurationID;
    }


    public Connection getConnection() {
        return this.connection;
    }

    private Connection getConnection(Long connectionID) {

        DBLogClassRouter dbLogClassRouter = DBLogUtil.getDBClassType(DBLogUtil.getRoutingClassFromDB(connectionID));
        // With assertions disabled (the JVM default), a null router reaches the next line and
        // raises NullPointerException.
        assert dbLogClassRouter != null;
        return dbLogClassRouter.getConnectionInstance(connectionID);
    }

    protected void initializeVariables() {
        Map<String, Object> connectionParams = DBLogUtil.getDBLogConfiguration(configurationID);
        // Each cast expects the stored type exactly; a missing key for TIME_LIMIT, IS_ENABLED,
        // IS_SSL, IS_SSL_VERIFY, GROUP_ID or CONNECTION_ID throws NullPointerException on
        // unboxing.
        monitoringInterval = (Long) connectionParams.get("MONITORING_INTERVAL");
        // The cast to int unboxes, so TIME_LIMIT must be stored as an Integer, not a Long.
        timeLimit = (int) connectionParams.get("TIME_LIMIT");
        isEnabled = (Boolean) connectionParams.get("IS_ENABLED");
        instrumentId = (Long) connectionParams.get("COLLECTION_CONFIG_ID");
        queryGroupID = ((Long) connectionParams.get("GROUP_ID")).longValue();
        queryLimit = (Long) connectionParams.get("QUERY_LIMIT");
        isSSL = (Boolean) connectionParams.get("IS_SSL");
        isSSLVerify = (Boolean) connectionParams.get("IS_SSL_VERIFY");
        connection = getConnection(((Long) connectionParams.get("CONNECTION_ID")).longValue());
    }

    public void save() {
        // Example: a configuration built with a connection ID starts at -1, so the first save()
        // stores the ID returned by saveConfiguration, say 42, and the next save() updates record
        // 42.
        if (configurationID != -1L) {
            DBLogUtil.updateConfiguration(configurationID, updateConfigurationMap());
            return;
        }
        configurationID = DBLogUtil.saveConfiguration(createConfigurationMap());
    }

    public void delete() {
        DBLogUtil.deleteConfiguration(configurationID);
    }

    /**
     * Used only for inserts; it is the one map carrying CONNECTION_ID and COLLECTION_CONFIG_ID,
     * and it dereferences connection, so connection must be set.
     */
    public Map<String, Object> createConfigurationMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("MONITORING_INTERVAL", monitoringInterval);
        map.put("TIME_LIMIT", timeLimit);
        map.put("IS_ENABLED", isEnabled);
        map.put("CONNECTION_ID", connection.getConnectionId());
        map.put("COLLECTION_CONFIG_ID", instrumentId);
        map.put("IS_SSL", isSSL);
        map.put("IS_SSL_VERIFY", isSSLVerify);
        map.put("QUERY_LIMIT", queryLimit);
        return map;
    }

    /**
     * Omits CONNECTION_ID and COLLECTION_CONFIG_ID, so save() cannot move a stored configuration
     * to another connection or instrument.
     */
    public Map<String, Object> updateConfigurationMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("MONITORING_INTERVAL", monitoringInterval);
        map.put("TIME_LIMIT", timeLimit);
        map.put("IS_ENABLED", isEnabled);
        map.put("IS_SSL", isSSL);
        map.put("IS_SSL_VERIFY", isSSLVerify);
        map.put("QUERY_LIMIT", queryLimit);
        return map;
    }
}
