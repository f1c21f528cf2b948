/* Stand-in for the platform's SQL Server adapter; kept for the callers that read SQL Server connection URLs. */
package com.adventnet.db.adapter.mssql;

import com.adventnet.db.adapter.BackupHandler;
import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.DBInitializer;
import com.adventnet.db.adapter.SQLGenerator;

import java.sql.Connection;
import java.sql.SQLException;

public class MssqlDBAdapter extends DBAdapter {

    private final DBInitializer initializer = new DBInitializer() {
        @Override
        protected void validateVersion() {
            // every SQL Server version the driver reaches is accepted
        }
    };

    @Override
    public String getDBType() {
        return "mssql";
    }

    @Override
    public DBInitializer getDBInitializer() {
        return initializer;
    }

    @Override
    public BackupHandler getBackupHandler() {
        throw new UnsupportedOperationException("SQL Server backup is not available");
    }

    @Override
    protected SQLGenerator createSQLGenerator() {
        return new SQLGenerator();
    }

    @Override
    public boolean validateVersion(Connection con) {
        return true;
    }

    @Override
    public boolean changePassword(String userName, String oldPassword, String newPassword, Connection c) throws SQLException {
        throw new SQLException("Changing the SQL Server password is not available");
    }
}
