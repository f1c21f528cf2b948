/* Stand-in for the platform's MySQL adapter; kept so the project's MySQL adapter compiles, while this build runs on PostgreSQL. */
package com.adventnet.db.adapter.mysql;

import com.adventnet.db.adapter.BackupHandler;
import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.DBInitializer;
import com.adventnet.db.adapter.SQLGenerator;

import java.sql.Connection;
import java.sql.SQLException;

public class MysqlDBAdapter extends DBAdapter {

    private final DBInitializer initializer = new MySqlDBInitializer();

    @Override
    public String getDBType() {
        return "mysql";
    }

    @Override
    public DBInitializer getDBInitializer() {
        return initializer;
    }

    /** MySQL backups are not available in this build. */
    @Override
    public BackupHandler getBackupHandler() {
        throw new UnsupportedOperationException("MySQL backup is not available");
    }

    @Override
    protected SQLGenerator createSQLGenerator() {
        return new MysqlSQLGenerator();
    }

    @Override
    public boolean validateVersion(Connection con) {
        return true;
    }

    @Override
    public boolean changePassword(String userName, String oldPassword, String newPassword, Connection c) throws SQLException {
        throw new SQLException("Changing the MySQL password is not available");
    }
}
