/*
 * Provides the AS400 connection type: it builds the jdbc:as400 URL and the driver Properties from
 * the fields held in Connection. A connection can be loaded by stored ID, created with an explicit
 * ID, or made unsaved by the nested builder, whose static build() reads only the builder's shared
 * serverName.
 */
package com.calvodex.itsf.common.logcollection.dblog.connection;

import com.calvodex.itsf.common.logcollection.dblog.constants.SQLConstants;

import java.text.MessageFormat;
import java.util.Properties;
import java.util.logging.Logger;

public class AS400Connection extends Connection {

    private static final Logger LOGGER = Logger.getLogger(AS400Connection.class.getName());

    /**
     * Used only by the builder; the record is unsaved (ID -1) and the port is 0.
     */
    private AS400Connection(String serverName) {
        super(serverName, null, 0L, null, SQLConstants.DatabaseType.AS400);
    }

    public AS400Connection(long connId, String serverName) {
        super(connId, serverName, null, 0L, null, SQLConstants.DatabaseType.AS400);
    }

    /**
     * Loads server, credentials and type from the stored record.
     */
    public AS400Connection(Long connectionId) {
        super(connectionId);
    }

    @Override
    public Properties getProperties() {
        // Properties rejects null values as a Hashtable does, so userName and password must be set
        // before this is called.
        Properties properties = new Properties();
        properties.setProperty("user",userName);
        properties.setProperty("password",password);
        properties.setProperty("ssl",Boolean.toString(isSSL));
        return properties;
    }

    @Override
    public String getConnectionString() {
        // "ERROR" comes back only when both names are null; the URL itself uses serverName alone.
        if (serverName == null && databaseName == null) {
            LOGGER.info("Connection String couldn't be obtained due to Insufficient values");
            return "ERROR";
        }
        String ssLText;
        if (!isSSL) {
            ssLText = "";
        } else {
            ssLText = "secure=true";
        }
        String connectionString = "jdbc:as400://{0};user={1};password={2};prompt=false;errors=full;{3}";
        connectionString = MessageFormat.format(connectionString,serverName, userName, password,ssLText);
        return connectionString;
    }

    public static class AS400ConnectionBuilder extends ConnectionBuilder<AS400ConnectionBuilder> {

        public AS400ConnectionBuilder() {
            super(AS400ConnectionBuilder.class);
        }

        /**
         * Static, so it reads the class-wide serverName left by the last setServerName call;
         * databaseName, port and instanceName from the builder are not used.
         */
        public static AS400Connection build() {
            AS400Connection as400CONNECTION = new AS400Connection(serverName);
            return as400CONNECTION;
        }
    }
}
