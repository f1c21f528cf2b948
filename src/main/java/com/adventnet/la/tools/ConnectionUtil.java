package com.adventnet.la.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Plain JDBC connections to the product's database, for the tools that run without the
 * persistence layer (backup, collector conversion). The connection is that of
 * ${server.home}/conf/database_params.conf (drivername, url, username, password).
 */
public class ConnectionUtil {

    private static final Logger LOGGER = Logger.getLogger(ConnectionUtil.class.getName());

    private static final List<Connection> OPENED = new ArrayList<Connection>();

    static Properties getDatabaseParams() throws Exception {
        Properties props = new Properties();
        File conf = new File(System.getProperty("server.home", "."), "conf" + File.separator + "database_params.conf");
        try (InputStream in = new FileInputStream(conf)) {
            props.load(in);
        }
        return props;
    }

    /**
     * A connection as the product's database user.
     *
     * @param dbServer the database server kind (postgres, mysql, mssql) the url is for
     */
    public static Connection getConnection(String dbServer) throws Exception {
        Properties props = getDatabaseParams();
        return open(props, props.getProperty("username"), props.getProperty("password"));
    }

    /**
     * A connection as the database's super user (postgres) when asked, else as the product's
     * user, with the given password.
     */
    public static Connection getConnection(String dbServer, String password, boolean asSuperUser) throws Exception {
        Properties props = getDatabaseParams();
        String user = asSuperUser && "postgres".equals(dbServer) ? "postgres" : props.getProperty("username");
        return open(props, user, password);
    }

    private static Connection open(Properties props, String user, String password) throws Exception {
        if (props.getProperty("drivername") != null) {
            Class.forName(props.getProperty("drivername"));
        }
        Connection connection = DriverManager.getConnection(props.getProperty("url"), user, password);
        synchronized (OPENED) {
            OPENED.add(connection);
        }
        return connection;
    }

    /**
     * The name of the product's database (the last part of the url, without parameters).
     */
    public static String getDataBase() throws Exception {
        String url = getDatabaseParams().getProperty("url", "");
        String path = url.substring(url.lastIndexOf('/') + 1);
        int end = path.indexOf('?') >= 0 ? path.indexOf('?') : path.indexOf(';') >= 0 ? path.indexOf(';') : path.length();
        return path.substring(0, end);
    }

    /**
     * The names of the tables of the product's database.
     */
    public static List getTableList() throws Exception {
        List<String> tables = new ArrayList<String>();
        try (Connection connection = getConnection(null)) {
            DatabaseMetaData metaData = connection.getMetaData();
            try (ResultSet rs = metaData.getTables(connection.getCatalog(), null, "%", new String[]{"TABLE"})) {
                while (rs.next()) {
                    String schema = rs.getString("TABLE_SCHEM");
                    if (schema == null || !(schema.equals("pg_catalog") || schema.equals("information_schema"))) {
                        tables.add(rs.getString("TABLE_NAME"));
                    }
                }
            }
        }
        return tables;
    }

    /**
     * Closes the connections these tools opened; the database server itself keeps running.
     */
    public static void shutDownDB() {
        synchronized (OPENED) {
            for (Connection connection : OPENED) {
                try {
                    connection.close();
                } catch (Exception e) {
                    LOGGER.log(Level.FINE, "Connection could not be closed", e);
                }
            }
            OPENED.clear();
        }
    }
}
