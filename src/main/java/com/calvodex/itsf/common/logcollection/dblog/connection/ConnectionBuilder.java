/*
 * Serves as the base for fluent connection builders whose setters return the concrete builder type
 * by casting through builderClass. The builder values are static, so every builder instance and
 * thread shares one set, and constructing a builder clears them. getConnectionBuilder maps a
 * database type to its builder and returns null for types without one.
 */
package com.calvodex.itsf.common.logcollection.dblog.connection;

import com.calvodex.itsf.common.logcollection.dblog.constants.SQLConstants;

public abstract class ConnectionBuilder<T> {
    protected static String serverName;
    protected static String instanceName;
    protected static String databaseName;
    protected static Long port;
    protected static String driverName;
    protected final Class<T> builderClass;
    protected SQLConstants.DatabaseType databaseType;

    public ConnectionBuilder(Class<T> builderClass) {
        // each new builder resets the shared builder values
        databaseName = null;
        serverName = null;
        instanceName = null;
        // The port resets to -1, not null, so an unset port reads as -1.
        port = -1L;
        this.builderClass = builderClass;
    }

    /**
     * Only AS400 has a builder; any other type yields null, and a null type makes the switch throw
     * NullPointerException.
     */
    public static ConnectionBuilder getConnectionBuilder(SQLConstants.DatabaseType databaseType){
        switch (databaseType){
            case AS400:
                return new AS400Connection.AS400ConnectionBuilder();
            default:
                break;
        }
        return null;
    }

    public T setDatabaseName(String databaseName) {
        ConnectionBuilder.databaseName = databaseName;
        // The cast succeeds only when T is the builder's own class, as AS400ConnectionBuilder
        // passes it; otherwise it throws ClassCastException.
        return builderClass.cast(this);
    }

    public T setServerName(String serverName) {
        ConnectionBuilder.serverName = serverName;
        return builderClass.cast(this);
    }

    public T setInstanceName(String instanceName) {
        ConnectionBuilder.instanceName = instanceName;
        return builderClass.cast(this);
    }

    public T setPort(Long port) {
        ConnectionBuilder.port = port;
        return builderClass.cast(this);
    }
}
