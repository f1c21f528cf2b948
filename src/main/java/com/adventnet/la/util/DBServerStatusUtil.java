/*
 * Names the database kind the product runs on, as postgres, mysql or mssql. A non-blank DBType
 * system property is used first. Otherwise the JDBC url in the database parameters file decides.
 */
package com.adventnet.la.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tells which database server the product runs on.
 */
public class DBServerStatusUtil {

    private static final Logger LOGGER = Logger.getLogger(DBServerStatusUtil.class.getName());

    /**
     * postgres, mysql or mssql: the DBType system property, else the kind of the url of
     * ${server.home}/conf/database_params.conf.
     */
    public static String getActiveDatabaseName() {
        String dbType = System.getProperty("DBType");
        if (dbType != null && !dbType.trim().isEmpty()) {
            // Trimmed and lower-cased, so " MySQL " gives "mysql". Any other non-blank value is
            // returned as it is, even if it names none of the three kinds.
            return dbType.trim().toLowerCase();
        }
        Properties props = new Properties();
        File conf = new File(System.getProperty("server.home", "."), "conf" + File.separator + "database_params.conf");
        try (InputStream in = new FileInputStream(conf)) {
            props.load(in);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read " + conf, e);
        }
        String url = props.getProperty("url", "");
        if (url.startsWith("jdbc:mysql")) {
            return "mysql";
        } else if (url.startsWith("jdbc:sqlserver") || url.startsWith("jdbc:jtds")) {
            return "mssql";
        }
        // Any url that is neither MySQL nor SQL Server/jTDS, including an empty one, counts as
        // postgres.
        return "postgres";
    }
}
