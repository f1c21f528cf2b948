/*
 * Starts every registered data migration from one shared instance. run reads all rows of the
 * DataMigrationStatus table and loads the class named in each row's MIGRATION_HANDLER column
 * through a reflection helper. It then starts each new handler on its own thread and returns
 * without waiting for any of them. Any exception while reading or loading ends the loop, so
 * handlers for later rows are not started, while threads already started keep running.
 */
package com.calvodex.ela.server.migration.manager;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.ela.server.migration.handler.DataMigrationHandler;

import java.util.Iterator;
import java.util.logging.Logger;

public class DataMigrationManager {

    private static final Logger LOGGER = Logger.getLogger(DataMigrationManager.class.getName());

    /**
     * Created eagerly when the class loads; with the private constructor, getInstance is the only
     * way to reach it.
     */
    private static DataMigrationManager migrationManager = new DataMigrationManager();

    private DataMigrationManager() {
    }

    public static DataMigrationManager getInstance() {
        return migrationManager;
    }

    public void run() {
        LOGGER.info("starting migration...");
        try {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("DataMigrationStatus"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dataObject = PersistenceDBUtil.getPersistence().get(query);
            Iterator it = dataObject.getRows("DataMigrationStatus");
            WhitelistedReflectionHandler dynamicClass = new WhitelistedReflectionHandler();
            while (it.hasNext()) {
                Row row = (Row) it.next();
                String handler = row.get("MIGRATION_HANDLER").toString();
                // If the row names a class that is not a DataMigrationHandler, the cast throws and
                // no further rows are processed.
                DataMigrationHandler migrationHandler = (DataMigrationHandler) dynamicClass.forName(handler, "com.calvodex.ela.server.migration.handler.DataMigrationHandler").newInstance();
                Thread individualMigThread = new Thread(migrationHandler);
                individualMigThread.start();
            }
        } catch (Exception e) {
            // Only the exception message is logged, without its stack trace.
            LOGGER.severe("exception in data migration" + e.getMessage());
        }
    }
}
