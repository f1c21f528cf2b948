/*
 * Holds the settings for one migration: a source string, a destination string, a map of keys to
 * field-name strings, and a flag saying whether the migration must run. The flag is one
 * AtomicBoolean created with the object, so setIsMigrationNeeded changes its value and
 * getIsMigrationNeeded returns that same shared object.
 */
package com.calvodex.ela.server.migration;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class MigrationProperties {
    private String source;
    private HashMap<Object, String> migrationFieldsMap;
    private String destination;
    private AtomicBoolean isMigrationNeeded = new AtomicBoolean(false);

    public HashMap<Object, String> getMigrationFieldsMap() {
        return migrationFieldsMap;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public AtomicBoolean getIsMigrationNeeded() {
        return isMigrationNeeded;
    }

    public void setIsMigrationNeeded(boolean isMigrationNeeded) {
        this.isMigrationNeeded.set(isMigrationNeeded);
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    /**
     * Stores the caller's map reference without copying it, so later changes the caller makes show
     * through getMigrationFieldsMap.
     */
    public void setMigrationFieldsMap(HashMap<Object, String> migrationFields) {
        this.migrationFieldsMap = migrationFields;
    }

}
