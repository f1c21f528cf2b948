/* Stand-in for the platform's PostgreSQL adapter. */
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.BackupHandler;
import com.adventnet.db.adapter.DBInitializer;
import com.adventnet.db.adapter.SQLGenerator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PostgresDBAdapter extends com.adventnet.db.adapter.DBAdapter {

    private static final Logger LOGGER = Logger.getLogger(PostgresDBAdapter.class.getName());
    private static final int MIN_MAJOR_VERSION = 10;

    private DBInitializer initializer;

    @Override
    public String getDBType() {
        return "postgres";
    }

    /** The DBInitializer of the persistence configuration "postgres", by default DefaultPostgresDBInitializer. */
    @Override
    public synchronized DBInitializer getDBInitializer() {
        if (initializer == null) {
            initializer = plugIn("DBInitializer", DBInitializer.class, DefaultPostgresDBInitializer.class);
        }
        return initializer;
    }

    /** The BackupHandler of the persistence configuration "postgres", by default PostgresBackupHandler. */
    @Override
    public BackupHandler getBackupHandler() {
        return plugIn("BackupHandler", BackupHandler.class, PostgresBackupHandler.class);
    }

    @Override
    protected SQLGenerator createSQLGenerator() {
        return new PostgresSQLGenerator();
    }

    @Override
    public boolean validateVersion(Connection con) {
        try {
            return con.getMetaData().getDatabaseMajorVersion() >= MIN_MAJOR_VERSION;
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Unable to read the database version", e);
            return false;
        }
    }

    /** Changes the role's password; the statement text is built by the server from the bound values. */
    @Override
    public boolean changePassword(String userName, String oldPassword, String newPassword, Connection c) throws SQLException {
        if (oldPassword != null && oldPassword.equals(newPassword)) {
            return false;
        }
        PreparedStatement ps = c.prepareStatement("SELECT format('ALTER ROLE %I PASSWORD %L', CAST(? AS TEXT), CAST(? AS TEXT))");
        String sql;
        try {
            ps.setString(1, userName);
            ps.setString(2, newPassword);
            ResultSet rs = ps.executeQuery();
            rs.next();
            sql = rs.getString(1);
        } finally {
            ps.close();
        }
        Statement stmt = c.createStatement();
        try {
            stmt.execute(sql);
        } finally {
            stmt.close();
        }
        return true;
    }
}
