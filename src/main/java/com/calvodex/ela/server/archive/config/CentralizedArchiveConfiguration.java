/*
 * Holds the centralized archiving settings: an on/off flag, the periodic integrity check flag,
 * retention for loaded archives and for the archive store, and a failure handling state of its
 * own. The archive location is not stored here. getArchiveLocation reads it from the
 * CentralizedArchiveSSHConfiguration singleton, so it always reflects the last value set there.
 */
package com.calvodex.ela.server.archive.config;

import com.calvodex.ela.server.archive.store.ArchiveFailureHandling;

public class CentralizedArchiveConfiguration {
    
    private boolean enableCentralizedArchiving = false;
    private boolean enablePeriodicArchiveIntegrityCheck = false;
    /**
     * Created once per instance and never replaced, so every getFailureHandling call returns this
     * same object.
     */
    private final ArchiveFailureHandling failureHandling = new ArchiveFailureHandling();
    
    /**
     * Retention is a number plus a unit string. The defaults, 7 days for loaded archives and -1
     * years for the store, match those in ArchiveConfiguration.
     */
    private long loadedArchiveRetentionTime = 7L;
    private String loadedArchiveRetentionMode = "DAYS";
    private long archiveStoreRetentionTime = -1L;
    private String archiveStoreRetentionMode = "YEARS";


    public CentralizedArchiveConfiguration(){    }
    
    public void setCentralizedArchivingEnabled(boolean enabled){
        this.enableCentralizedArchiving = enabled;
    }
    
    public boolean isCentralizedArchivingEnabled() {
        return enableCentralizedArchiving;
    }
    
    public boolean isIntegrityEnabled() {
        return enablePeriodicArchiveIntegrityCheck;
    }

    public void setArchiveIntegrity(boolean isIntegrityEnabled) {
        this.enablePeriodicArchiveIntegrityCheck = isIntegrityEnabled;
    }
    
    public long getLoadedArchiveRetentionTime(){
        return loadedArchiveRetentionTime;
    }
    
    public void setLoadedArchiveRetentionTime(long interval){
        this.loadedArchiveRetentionTime = interval;
    }

    public String getLoadedArchiveRetentionMode(){
        return loadedArchiveRetentionMode;
    }
    
    public void setLoadedArchiveRetentionMode(String mode){
        this.loadedArchiveRetentionMode = mode;
    }
    
    /**
     * Delegates to the singleton on each call, so no copy is kept in this object.
     */
    public String getArchiveLocation(){
        return CentralizedArchiveSSHConfiguration.getInstance().getArchiveLocation();
    }
    public long getarchiveStoreRetentionTime(){
        return archiveStoreRetentionTime;
    }
    
    public void setArchiveStoreRetentionTime(long interval){
        this.archiveStoreRetentionTime = interval;
    }

    public String getArchiveStoreRetentionMode(){
        return archiveStoreRetentionMode;
    }
    
    public void setArchiveStoreRetentionMode(String mode){
        this.archiveStoreRetentionMode = mode;
    }
    
    public ArchiveFailureHandling getFailureHandling(){
        return this.failureHandling;
    }
}
