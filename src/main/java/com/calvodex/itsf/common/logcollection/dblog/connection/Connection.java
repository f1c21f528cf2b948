/*
 * Holds the base state of a monitored database connection and stores it through DBLogUtil.
 * Subclasses supply the JDBC URL and the driver Properties, and getConnection combines them with a
 * driver class name that DBLogUtil looks up by database type. A connectionID of -1 marks an
 * unsaved connection: saveConnection inserts only in that state, updateConnection rewrites the
 * editable fields, and the Long constructor loads an existing record.
 */
package com.calvodex.itsf.common.logcollection.dblog.connection;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.itsf.common.logcollection.dblog.constants.SQLConstants;
import com.calvodex.itsf.common.logcollection.dblog.utils.DBLogUtil;

import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public abstract class Connection {

    protected String serverName;
    protected String databaseName;
    protected String userName = null;
    protected String password = null;
    protected String instanceName = null;
    protected Long port = null;
    protected SQLConstants.DatabaseType databaseType;
    protected boolean isSSL = false;
    protected boolean isSSLVerify = false;
    protected Map<String,String> propertiesMap;
    protected Long connectionID;
    /**
     * Records go under DBLogUtil's logger name rather than this class's.
     */
    private static final Logger LOGGER = Logger.getLogger(DBLogUtil.class.getName());


    /**
     * Stores the given ID as is, so isSaved() reports true unless -1 is passed.
     */
    public Connection(long connId, String serverName, String instanceName, long port, String databaseName, SQLConstants.DatabaseType databaseType) {
        this.serverName = serverName;
        this.port = port;
        this.databaseName = databaseName;
        this.instanceName = instanceName;
        this.connectionID = connId;
        this.databaseType = databaseType;
        init();
    }


    public Connection(String serverName, String instanceName, long port, String databaseName, SQLConstants.DatabaseType databaseType) {
        this.serverName = serverName;
        this.port = port;
        this.databaseName = databaseName;
        this.instanceName = instanceName;
        this.databaseType = databaseType;
        this.connectionID = -1L;
        init();

    }

    /**
     * isSSL and isSSLVerify are not read from the stored record and keep their false defaults
     * until set.
     */
    public Connection(Long connectionID) {
        init();
        this.connectionID = connectionID;
        initializeVariables();
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public boolean isSSL() {
        return isSSL;
    }

    public void setSSL(boolean isSSL) {
        this.isSSL = isSSL;
    }

    public boolean isSSLVerify() {
        return isSSLVerify;
    }

    public void setSSLVerify(boolean isSSLVerify) {
        this.isSSLVerify = isSSLVerify;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public SQLConstants.DatabaseType getDatabaseType() {
        return databaseType;
    }

    public void setDatabaseType(SQLConstants.DatabaseType databaseType) {
        this.databaseType = databaseType;
    }

    public Long getPort() {
        return port;
    }

    public void setPort(Long port) {
        this.port = port;
    }

    public abstract String getConnectionString();

    public long getConnectionId() {
        return this.connectionID;
    }

    /**
     * True once an ID has been assigned by saveConnection or passed to a constructor.
     */
    public boolean isSaved() {
        return this.connectionID != -1L;
    }

    /**
     * Does nothing; all three constructors call it.
     */
    private void init() {
    }


    public void saveConnection(Long credentialID) throws DataAccessException {
        // On a saved connection this returns without writing and ignores credentialID; use
        // updateConnection for changes.
        if (connectionID == -1L) {
            connectionID = DBLogUtil.saveConnection(createConnectionMap(credentialID));
        }
    }

    public void updateConnection() {
        DBLogUtil.updateConnection(connectionID, updateConnectionMap());
    }

    /**
     * Reads the row for connectionID; PORT and DATABASE_ID must be stored as Long for the casts to
     * succeed.
     */
    protected void initializeVariables() {
        Map<String, Object> connectionParams = DBLogUtil.getConnectionParams(connectionID);
        serverName = (String) connectionParams.get("SERVER_NAME");
        instanceName = (String) connectionParams.get("INSTANCE_NAME");
        databaseName = (String) connectionParams.get("DATABASE_NAME");
        port = (Long) connectionParams.get("PORT");
        userName = (String) connectionParams.get("USERNAME");
        password = (String) connectionParams.get("PASSWORD");
        databaseType = SQLConstants.DatabaseType.getEnum((Long) connectionParams.get("DATABASE_ID"));
    }

    public Map<String, Object> createConnectionMap(Long credentialID) throws DataAccessException {
        Map<String, Object> map = new HashMap<>();
        map.put("CREDENTIAL_ID", credentialID);
        map.put("DATABASE_NAME", databaseName);
        map.put("SERVER_NAME", serverName);
        map.put("INSTANCE_NAME", instanceName);
        map.put("PORT", port);
        // The store's own ID for the type is looked up from the enum name, so the map holds that
        // ID, not the enum.
        map.put("DATABASE_ID", DBLogUtil.getDBlogDataBaseID(databaseType.name()));
        // Subclasses that return extra properties have them stored as ADDITIONAL_PARAMS; the base
        // class returns none.
        if (this.getAdditionalProperties() != null) {
            map.put("ADDITIONAL_PARAMS", this.getAdditionalProperties());
        }
        return map;
    }

    /**
     * Leaves out database name, type and credential, so updateConnection cannot change them.
     */
    public Map<String, Object> updateConnectionMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("SERVER_NAME", serverName);
        map.put("INSTANCE_NAME", instanceName);
        map.put("PORT", port);
        if (this.getAdditionalProperties() != null) {
            map.put("ADDITIONAL_PARAMS", this.getAdditionalProperties());
        }
        return map;
    }

    /**
     * Hook for subclasses to add driver options to the stored maps; returning null keeps
     * ADDITIONAL_PARAMS out of them.
     */
    public JSONObject getAdditionalProperties() {
        return null;
    }

    public abstract Properties getProperties();


    /**
     * Any failure, from a missing driver class to a refused login, is logged at SEVERE and turns
     * into a null return, so callers must check for null; the caller closes the returned
     * connection.
     */
    public java.sql.Connection getConnection()  {
        java.sql.Connection connection;
        try{
            Class.forName(getDriverString());
            Properties properties = getProperties();
            connection = DriverManager.getConnection(getConnectionString(),properties);
            return connection;
        }catch(Exception e){
            LOGGER.log(Level.SEVERE,"Exception while creating connection with the device"+e);
        }
        return null;
    }

    public String getDriverString() {
        // Looks up the driver by the type's string form; a null type is passed as "null".
        return DBLogUtil.getDeviceDriverString(databaseType+"");
    }
}
