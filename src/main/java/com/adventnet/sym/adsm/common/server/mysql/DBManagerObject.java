package com.adventnet.sym.adsm.common.server.mysql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * A configured external data source: its JDBC URL and account.
 */
public class DBManagerObject {

    private final String url;
    private final String userName;
    private final String password;

    public DBManagerObject(String url, String userName, String password) {
        this.url = url;
        this.userName = userName;
        this.password = password;
    }

    /** A new connection to the data source; the caller closes it. */
    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(url, userName, password);
    }
}
