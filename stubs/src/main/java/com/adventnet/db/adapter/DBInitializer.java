/* Stand-in for the platform's database initializer: checks that the configured database server answers and is of a usable version. */
package com.adventnet.db.adapter;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The database server runs outside this program (see README); starting it means waiting until it
 * accepts connections.
 */
public abstract class DBInitializer {

    private static final Logger LOGGER = Logger.getLogger(DBInitializer.class.getName());
    private static final int ATTEMPTS = 10;

    protected Properties dbProps = new Properties();
    protected String dataDirectory;

    public void initialize(Properties dbProps) {
        this.dbProps = dbProps;
        this.dataDirectory = dbProps.getProperty("data_directory");
    }

    /** Waits for the server to accept a connection; IOException when it never does or its version is too old. */
    public boolean startDBServer(int port, String host, String userName, String password) throws IOException {
        if (dbProps.getProperty("url") == null) {
            throw new IOException("No database settings name the server");
        }
        SQLException last = null;
        for (int i = 0; i < ATTEMPTS; i++) {
            try {
                Connection con = DriverManager.getConnection(dbProps.getProperty("url"), userName, password);
                con.close();
                validateVersion();
                return true;
            } catch (SQLException e) {
                last = e;
                LOGGER.log(Level.INFO, "Database server at {0}:{1} not answering yet", new Object[] {host, port});
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        throw new IOException("Database server at " + host + ":" + port + " does not answer", last);
    }

    /** The server's version, for example "15.4". */
    public String getVersion() throws IOException {
        try {
            Connection con = DriverManager.getConnection(dbProps.getProperty("url"), dbProps.getProperty("username"), dbProps.getProperty("password"));
            try {
                DatabaseMetaData meta = con.getMetaData();
                return meta.getDatabaseMajorVersion() + "." + meta.getDatabaseMinorVersion();
            } finally {
                con.close();
            }
        } catch (SQLException e) {
            throw new IOException("Unable to read the database version", e);
        }
    }

    protected abstract void validateVersion() throws IOException;
}
