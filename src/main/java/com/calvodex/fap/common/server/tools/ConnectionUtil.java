package com.calvodex.fap.common.server.tools;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.mssql.MssqlDBAdapter;
import com.adventnet.db.adapter.mysql.MysqlDBAdapter;
import com.adventnet.db.adapter.postgres.PostgresDBAdapter;

/**
 * Database helpers of the server tools.
 */
public final class ConnectionUtil {

    private ConnectionUtil() {
    }

    /** The adapter of the database server ("mssql", "mysql", else PostgreSQL). */
    public static DBAdapter getDBAdapter(String dbServerName) {
        if ("mssql".equalsIgnoreCase(dbServerName)) {
            return new MssqlDBAdapter();
        }
        if ("mysql".equalsIgnoreCase(dbServerName)) {
            return new MysqlDBAdapter();
        }
        return new PostgresDBAdapter();
    }
}
