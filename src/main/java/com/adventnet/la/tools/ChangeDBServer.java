/*
 * Switches the product to another database server kind by writing that kind as DBName into the
 * persistence configuration file under server.home, or under the working folder when that property
 * is unset. A failed write is only logged, so callers cannot tell that the setting did not change.
 */
package com.adventnet.la.tools;

import com.adventnet.persistence.ConfigurationParser;

import java.io.File;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Moves the product to another database server.
 */
public class ChangeDBServer {

    private static final Logger LOGGER = Logger.getLogger(ChangeDBServer.class.getName());

    /**
     * Names the database server (postgres, mysql, mssql) as DBName of
     * ${server.home}/conf/Persistence/persistence-configurations.xml.
     */
    public static void updateEventLogXmlConfFiles(String dbName) {
        String confFile = System.getProperty("server.home", ".") + File.separator + "conf" + File.separator + "Persistence"
                + File.separator + "persistence-configurations.xml";
        try {
            ConfigurationParser.writeExtendedPersistenceConfFile(Collections.singletonMap("DBName", dbName), null, null, confFile);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Database server could not be set to " + dbName, e);
        }
    }
}
