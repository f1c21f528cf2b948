/*
 * A single shared instance schedules diagnose on one daemon thread: the first run comes one minute
 * after runPeriodically and each later run sixty minutes after the previous one ends. Each run
 * takes a connection from RelationalAPI, times a trivial query and, when the product name contains
 * "postgres", adds the database size and connection count. A success is logged at INFO and any
 * failure at WARNING. The connection is closed after each run.
 */
package com.adventnet.sa.server.util;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes the state of the database to the log every hour: whether it answers, how long a query
 * takes and, on PostgreSQL, the size of the database and its connections.
 */
public class DBDiagnostics {

    private static final Logger LOGGER = Logger.getLogger(DBDiagnostics.class.getName());

    private static final DBDiagnostics INSTANCE = new DBDiagnostics();
    private ScheduledExecutorService scheduler = null;

    public static DBDiagnostics getInstance() {
        return INSTANCE;
    }

    public synchronized void runPeriodically() {
        // The null check runs under the method's lock, so repeated or concurrent calls create only
        // one scheduler.
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, "DBDiagnostics");
                // A daemon thread does not keep the JVM running at shutdown.
                thread.setDaemon(true);
                return thread;
            });
            // With a fixed delay, the next run waits sixty minutes after the previous one
            // finishes, so runs never overlap even when the database is slow.
            scheduler.scheduleWithFixedDelay(this::diagnose, 1, 60, TimeUnit.MINUTES);
        }
    }

    void diagnose() {
        Connection connection = null;
        // The clock starts before getConnection, so the reported query time includes obtaining the
        // connection.
        long start = System.currentTimeMillis();
        try {
            connection = RelationalAPI.getInstance().getConnection();
            StringBuilder state = new StringBuilder("DB diagnostics: ");
            try (Statement statement = connection.createStatement()) {
                statement.execute("SELECT 1");
                state.append("query time ").append(System.currentTimeMillis() - start).append(" ms");
                if (connection.getMetaData().getDatabaseProductName().toLowerCase().contains("postgres")) {
                    try (ResultSet rs = statement.executeQuery("SELECT pg_database_size(current_database()), "
                            + "(SELECT count(*) FROM pg_stat_activity WHERE datname = current_database())")) {
                        if (rs.next()) {
                            // Integer division truncates the size: 52428800 bytes / 1048576 gives
                            // 50 MB, and anything under 1 MB gives 0.
                            state.append(", size ").append(rs.getLong(1) / (1024 * 1024)).append(" MB, connections ").append(rs.getLong(2));
                        }
                    }
                }
            }
            LOGGER.log(Level.INFO, state.toString());
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "DB diagnostics: database not answering", e);
        } finally {
            // This runs on success and failure alike so that each run releases its connection.
            RelationalAPI.close(connection);
        }
    }
}
