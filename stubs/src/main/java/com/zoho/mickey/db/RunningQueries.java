/* Stand-in for the platform's running-query dumper base: connections come from ${server.home}/conf/database_params.conf. */
package com.zoho.mickey.db;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public abstract class RunningQueries {

    /** Writes the database's current activity to the diagnostic logs. */
    public abstract void dumpQueryInformation() throws SQLException;

    /** A new connection with the url, username and password of database_params.conf; the caller closes it. */
    protected Connection getConnection() throws SQLException {
        File paramsFile = new File(System.getProperty("server.home", "."), "conf" + File.separator + "database_params.conf");
        Properties params = new Properties();
        try (InputStream in = new FileInputStream(paramsFile)) {
            params.load(in);
        } catch (IOException e) {
            throw new SQLException("Unable to read " + paramsFile, e);
        }
        return DriverManager.getConnection(params.getProperty("url"), params.getProperty("username"), params.getProperty("password"));
    }
}
