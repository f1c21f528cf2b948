/*
 * Runs one data migration as a Runnable, so each migration can go on its own thread. run first
 * calls the no-argument setMigrationProperties so the subclass supplies its properties, and
 * proceeds only if those properties flag the migration as needed. It then marks the migration
 * running and calls the pre, main and post steps in that order. An exception skips the remaining
 * steps and is printed, and the running flag is cleared whether or not a step throws.
 */
package com.calvodex.ela.server.migration.handler;

import com.calvodex.ela.server.migration.MigrationProperties;

import java.util.logging.Logger;

public abstract class DataMigrationHandler implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(DataMigrationHandler.class.getName());
    protected MigrationProperties migrationProperties;

    public void setMigrationProperties(MigrationProperties migrationProperties) {
        this.migrationProperties = migrationProperties;
    }

    /**
     * Must leave migrationProperties non-null, because run reads it right after this call.
     */
    public abstract void setMigrationProperties();

    @Override
    public void run() {
        setMigrationProperties();
        if (migrationProperties.getIsMigrationNeeded().get()) {
            try {
                setIsMigrationRunning(true);
                preMigrationProcess();
                migrationProcess();
                postMigrationProcess();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                setIsMigrationRunning(false);
            }
        }
    }
    public abstract void preMigrationProcess();

    public abstract void migrationProcess();

    public abstract void postMigrationProcess();

    public abstract void setIsMigrationRunning(boolean isRunning);
}
