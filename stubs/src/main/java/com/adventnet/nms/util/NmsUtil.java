/* Stand-in for the network-monitoring host's server helpers: edition flags, parameters, texts and SQL queries over the platform database. */
package com.adventnet.nms.util;

import com.adventnet.db.api.RelationalAPI;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

public class NmsUtil {

    /** This build is a standalone server of the full edition. */
    public static boolean isOPMCentral = false;
    public static boolean isRMMCentral = false;
    public static boolean isOPMLiteEdition = false;
    public static boolean isOPMStandardEdition = false;

    /** Server role of a standalone server; 0 and 2 are the roles of servers managed by a central one. */
    private static final int STANDALONE_ROLE = 1;

    public static final Queries relapi = new Queries();

    /** The server parameter, read from the system properties; null when unset. */
    public static String getParameter(String name) {
        return System.getProperty(name);
    }

    public static int getServerRole() {
        return STANDALONE_ROLE;
    }

    /** The display text of a message key; the host's message bundles are not part of this build, so the key itself. */
    public static String GetString(String key) {
        return key;
    }

    /** No mail server of the host is configured. */
    public static boolean hasPrimaryMailServerSettings() {
        return false;
    }

    /** Runs SQL on the platform database. */
    public static class Queries {

        /** Rows of the query, read fully so that closing the result set is all the caller must do. */
        public ResultSet query(String sql) throws SQLException {
            try (Connection connection = RelationalAPI.getInstance().getConnection();
                    Statement statement = connection.createStatement();
                    ResultSet rows = statement.executeQuery(sql)) {
                CachedRowSet cached = RowSetProvider.newFactory().createCachedRowSet();
                cached.populate(rows);
                return cached;
            }
        }

        /** A statement on a pooled connection of its own; closing the statement hands the connection back. */
        public PreparedStatement getPreparedStatement(String sql) throws SQLException {
            final Connection connection = RelationalAPI.getInstance().getConnection();
            final PreparedStatement statement;
            try {
                statement = connection.prepareStatement(sql);
            } catch (SQLException e) {
                connection.close();
                throw e;
            }
            return (PreparedStatement) Proxy.newProxyInstance(NmsUtil.class.getClassLoader(), new Class<?>[] {PreparedStatement.class},
                    (proxy, method, args) -> {
                        try {
                            return method.invoke(statement, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        } finally {
                            if ("close".equals(method.getName())) {
                                connection.close();
                            }
                        }
                    });
        }
    }
}
