/*
 * Holds the settings of one archive configuration and the set of hosts it covers, identified by
 * configID. Plain setters store the intervals, retention values and log type. The two location
 * setters resolve their paths and add them to Container's whitelisted paths, and setLocationType
 * chooses the matching storage details. populateHostIDs rebuilds the host and group sets from
 * mapping tables, while populateDeviceIDs recomputes deviceIDs from sets that are already held.
 * isSelected and canArchive combine these sets with the enable flags and the failure handling
 * state to decide whether a host is archived.
 */
package com.calvodex.ela.server.archive.config;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.ela.server.archive.store.ArchiveFailureHandling;
import com.calvodex.ela.server.archive.util.ArchiveUtil;
import com.calvodex.ela.server.logsource.device.group.DeviceGroupUtil;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ArchiveConfiguration implements Comparable<ArchiveConfiguration>{

    private static final Logger LOGGER = Logger.getLogger(ArchiveConfiguration.class.getName());
    
    /**
     * When false, isSelected returns false for every host, including under the default config.
     */
    private boolean enableConfig = true;
    /**
     * Read by canArchive, which also requires failureHandling to allow archiving.
     */
    private boolean enableArchiving = true;
    private boolean enableArchiveEncryption = false;
    private boolean enableArchiveTimeStamping = false;
    private boolean enablePeriodicArchiveIntegrityCheck = false;
    private boolean getNativeFileHandle = true;
    
    /**
     * Stays 0 with storageDetails null until setLocationType is called.
     */
    private long locationType = 0L;
    private Long serverId = 0L;
    
    private String archiveFlatFilesLocation = null;
    private String archiveZipFilesLocation = null;
    private String oldArchiveLocation = null;
    
    /**
     * Each interval is a number plus a unit string; by default flat files roll every 8 hours and
     * zips every 1 day.
     */
    private long fileCreationTime = 8L;
    private String fileCreationIntervalMode = "HOURS";
    private long zipCreationTime = 1L;
    private String zipCreationIntervalMode = "DAYS";
    
    /**
     * rawLogOnly is derived from archiveLogType and is only updated through setArchiveLogType, so
     * the two fields stay consistent.
     */
    private String archiveLogType = "RAWLOG_AND_FIELDS";
    private boolean rawLogOnly = false;
    
    /**
     * Both retention settings are a number plus a unit string; loaded archives default to 7 days.
     */
    private long archiveStoreRetentionTime = -1L;
    private String archiveStoreRetentionMode = "YEARS";
    private long loadedArchiveRetentionTime = 7L;
    private String loadedArchiveRetentionMode = "DAYS";
    
    /**
     * Sort key for compareTo.
     */
    private long priority = 1L;
    
    private String name;
    private boolean isDefault = false;
    /**
     * Orders configurations by ascending priority; for example, priority 1 against priority 3
     * gives -2, so the priority 1 config sorts first.
     */
    @Override
    public int compareTo(ArchiveConfiguration config){
        return (int)(this.priority - config.getPriority());
    }
    /**
     * Two configurations are equal when their configIDs are equal, and every other setting is
     * ignored; a non-null argument is cast to ArchiveConfiguration without a type check.
     */
    @Override
    public boolean equals(Object config)
    {
        if (config == null)
        {
           return false; 
        }

        return (configID.equals(((ArchiveConfiguration)config).getConfigID()));
    } 
    
     //Common Config Attributes
    private final Long configID;
    
    //Storage Details
    private ArchiveStorageDetails storageDetails;
    //HostMonitor && Groups Mapped.
    private final Set<Long> deviceIDs = new HashSet<>();
      
    /**
     * Hosts mapped directly to this config. Together with the hosts of groupIDsConfigured they
     * make up deviceIDs, and the setter replaces the set object itself, so the caller's set is
     * shared.
     */
    private Set<Long> hostIDsConfigured = new HashSet<>();
    
    /**
     * Groups mapped to this config; their member hosts are expanded into deviceIDs.
     */
    private Set<Long> groupIDsConfigured = new HashSet<>();

    //Failure Handling
    private final ArchiveFailureHandling failureHandling = new ArchiveFailureHandling();
    
    /**
     * configID is fixed here and is the only field equals compares.
     */
    public ArchiveConfiguration(Long configID){
        this.configID = configID;
    }
    
    /**
     * Null until setLocationType is called, and also null for a location type that is neither
     * REMOTE nor CLOUD.
     */
    public ArchiveStorageDetails getStorageDetails(){
        return storageDetails;
    }
    
    public void setIsDefault(boolean isDefault){
        this.isDefault = isDefault;
    }
    
    public boolean isDefault(){
        return isDefault;
    }
    
    public void setArchivingStatus(boolean enabled) {
        this.enableArchiving = enabled;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    public String getName(){
        return this.name;
    }
    
    public boolean isArchivingEnabled() {
        return enableArchiving;
    }

    public boolean isEncryptionEnabled() {
        return enableArchiveEncryption;
    }

    public void setEncryptionStatus(boolean isEncryptionEnabled) {
        this.enableArchiveEncryption = isEncryptionEnabled;
    }

    public boolean isTimeStampingEnabled() {
        return enableArchiveTimeStamping;
    }

    public void setTimeStampingStatus(boolean isTimeStampingEnabled) {
        this.enableArchiveTimeStamping = isTimeStampingEnabled;
    }

    public boolean isIntegrityEnabled() {
        return enablePeriodicArchiveIntegrityCheck;
    }

    public void setArchiveIntegrity(boolean isIntegrityEnabled) {
        this.enablePeriodicArchiveIntegrityCheck = isIntegrityEnabled;
    }

    /**
     * The literal "archiveFlatFiles" maps to server.dir/archive/archiveFlatFiles (with server.dir
     * "/opt/srv" on Unix, "/opt/srv/archive/archiveFlatFiles"). Any other value goes through
     * ArchiveUtil.resolveArchiveLocation. The resolved path is then whitelisted unless the
     * argument as passed is a cloud location or the resolved path is among the blacklisted paths.
     */
    public void setArchiveFlatFilesLocation(String archiveFlatFilesLocation) {
        File archiveFile = new File(archiveFlatFilesLocation);
        if ("archiveFlatFiles".equals(archiveFlatFilesLocation)) {
            this.archiveFlatFilesLocation = System.getProperty("server.dir") + File.separator + "archive" + File.separator + "archiveFlatFiles";
        } else {
            this.archiveFlatFilesLocation = ArchiveUtil.resolveArchiveLocation(archiveFile, archiveFlatFilesLocation);
        }
        if(!ArchiveUtil.isCloudLocation(archiveFlatFilesLocation) && !SecurityFileUtil.isListedDirectory(this.archiveFlatFilesLocation, Container.getBlacklistedPaths())){
            Container.updateWhitelistedPaths(this.archiveFlatFilesLocation);
        }
    }
    
    /**
     * Follows the same steps as the flat-file setter; the literal "archiveZipFiles" maps to
     * server.dir/archive/archiveZipFiles.
     */
    public void setArchiveZipFilesLocation(String archiveZipFilesLocation) {
        File archiveFile = new File(archiveZipFilesLocation);
        if ("archiveZipFiles".equals(archiveZipFilesLocation)) {
            this.archiveZipFilesLocation = System.getProperty("server.dir") + File.separator + "archive" + File.separator + "archiveZipFiles";
        } else {
            this.archiveZipFilesLocation = ArchiveUtil.resolveArchiveLocation(archiveFile, archiveZipFilesLocation);
        }
        
        if(!ArchiveUtil.isCloudLocation(archiveZipFilesLocation) && !SecurityFileUtil.isListedDirectory(this.archiveZipFilesLocation, Container.getBlacklistedPaths())){
            Container.updateWhitelistedPaths(this.archiveZipFilesLocation);
        }
    }

    public String getArchiveFlatFilesLocation() {
        return archiveFlatFilesLocation;
    }

    public String getArchiveZipFilesLocation() {
        return archiveZipFilesLocation;
    }

    /**
     * Also replaces storageDetails, so the type and its details change together. locationType must
     * not be null, because getInstance calls equals on it.
     */
    public void setLocationType(Long locationType) {
        this.locationType = locationType;
        this.storageDetails = ArchiveStorageDetails.getInstance(locationType);
    }

    public Long getLocationType() {
        return locationType;
    }

    public Long getServerId() {
        return serverId;
    }

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }

    public void setFileCreationTime(long interval){
        this.fileCreationTime = interval;
    }
    
    public long getFileCreationTime(){
        return fileCreationTime;
    }   
    
    public String getFileCreationIntervalMode(){
        return fileCreationIntervalMode;
    }
    
    public void setFileCreationMode(String mode){
        this.fileCreationIntervalMode = mode;
    }
    
    public long getZipCreationtTime(){
        return zipCreationTime;
    }
    
    public void setZipCreationTime(long interval){
        this.zipCreationTime = interval;
    }
    
    public String getZipCreationIntervalMode(){
        return zipCreationIntervalMode;
    }  

    public void setZipCreationMode(String mode){
        this.zipCreationIntervalMode = mode;
    }
    
    public boolean storeRawLogsOnly(){
        return rawLogOnly;
    }
    
    public String getArchiveLogType(){
        return archiveLogType;  
    }
    
    /**
     * rawLogOnly becomes true only for the exact value "RAWLOG"; for example "RAWLOG_AND_FIELDS"
     * gives false. A null value throws NullPointerException.
     */
    public void setArchiveLogType(String value){
        this.archiveLogType = value;
        this.rawLogOnly = value.equals("RAWLOG");
    }
    
    public long getArchiveStoreRetentionTime(){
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
    
    public boolean isEnabled(){
        return this.enableConfig;
    }
    
    public void setEnableConfig(boolean enableConfig){
        this.enableConfig = enableConfig;
    }
     public long getPriority(){
        return this.priority;
    }
    
    public void setPriority(long priority){
        this.priority = priority;
    }

    public String getOldArchiveLocation() {
        return oldArchiveLocation;
    }
    /**
     * Stores the full location from ArchiveUtil.getFullArchiveLocation; unlike the other two
     * locations, it is not added to the whitelisted paths.
     */
    public void setOldArchiveLocation(String location){
        this.oldArchiveLocation = ArchiveUtil.getFullArchiveLocation(location);
    }
    public void setNativeFileHandleProperty(boolean nativeFileHandleProperty){
        this.getNativeFileHandle = nativeFileHandleProperty;
    }
    
    public boolean getNativeFileHandleProperty(){
        return this.getNativeFileHandle;
    }
    
    /**
     * Clears all three sets first, so any read that fails leaves them empty or partly filled. For
     * example, host 5 mapped directly plus group 9 holding hosts 5 and 7 gives hostIDsConfigured
     * {5}, groupIDsConfigured {9} and deviceIDs {5, 7}.
     */
    public void populateHostIDs(){
        this.deviceIDs.clear();
        this.hostIDsConfigured.clear();
        this.groupIDsConfigured.clear();
        // The default config takes every HOSTID row of HostGroupMapping as both configured and
        // device hosts, and its group set stays empty.
        if(isDefault()){
            try{
                DataObject hostDO = ArchiveUtil.getDOForTable("HostGroupMapping");
                Iterator hostIterator = hostDO.getRows("HostGroupMapping");
                while(hostIterator.hasNext()){
                    Row hostRow = (Row)hostIterator.next();
                    Long hostID = (Long)hostRow.get("HOSTID");
                    this.hostIDsConfigured.add(hostID);
                    this.deviceIDs.add(hostID);
                }
            }catch(Exception e){
                LOGGER.log(Level.WARNING, "Exception while iterating hosts table for default config - {0}", e.toString());
            }
            // The default config skips the per-config mapping tables.
            return;
        }
        // The table lookups sit outside the try blocks, so only failures while iterating rows are
        // logged. A failure in the device table still lets the groups load.
        DataObject deviceConfigMap = ArchiveUtil.getDOForTableWithRespectToID("DeviceArchiveConfigMapping", "ARCHIVE_CONFIG_ID", configID);
        try{
            Iterator deviceConfig = deviceConfigMap.getRows("DeviceArchiveConfigMapping");
            while(deviceConfig.hasNext()){
                Row row = (Row)deviceConfig.next();
                Long hostID = (Long)row.get("HOST_ID");
                this.deviceIDs.add(hostID);
                this.hostIDsConfigured.add(hostID);
            }
        }catch(Exception e){
            LOGGER.log(Level.WARNING, "Exception while iterating deviceConfigMap - {0}", e.toString());
        }
        // Each mapped group is recorded and its current member hosts are added to deviceIDs.
        DataObject groupConfigMap = ArchiveUtil.getDOForTableWithRespectToID("GroupArchiveConfigMapping", "ARCHIVE_CONFIG_ID", configID);
        try{
            Iterator groupConfig = groupConfigMap.getRows("GroupArchiveConfigMapping");
            while(groupConfig.hasNext()){
                Row row = (Row)groupConfig.next();
                Long groupID = (Long)row.get("GROUP_ID");
                this.groupIDsConfigured.add(groupID);
                Set<Long> hostIds = DeviceGroupUtil.getHostIDsInAGroup(groupID);
                // A group with no host set contributes nothing to deviceIDs but stays in
                // groupIDsConfigured.
                if(hostIds != null){
                    this.deviceIDs.addAll(hostIds);
                }
            }
        }catch(Exception e){
            LOGGER.log(Level.WARNING, "Exception while iterating groupConfigMap - {0}", e.toString());
        }
    }
    
    /**
     * Rebuilds deviceIDs from the host and group sets held in memory, without reading the mapping
     * tables. For the default config it does nothing, since that config's deviceIDs come only from
     * populateHostIDs.
     */
    public void populateDeviceIDs(){
        if(!isDefault()){
            this.deviceIDs.clear();
            this.deviceIDs.addAll(this.hostIDsConfigured);
            for(Long groupID : this.groupIDsConfigured){
                this.deviceIDs.addAll(DeviceGroupUtil.getHostIDsInAGroup(groupID));    
            }
        }
    }
    
    /**
     * Returns the live set, so later populate calls change what the caller holds.
     */
    public Set<Long> getDeviceIDs(){
        return this.deviceIDs;
    }
    
    /**
     * Builds a new set on each call from Container's host-to-config map rather than from
     * deviceIDs, keeping the hosts whose mapped config ID equals this one.
     */
    public Set<Long> getAppliedDeviceIDs(){
        Set<Long> appliedDeviceIDs = new HashSet<>();
        for(Map.Entry<Long , Long> entry: Container.getHostIDToConfigID().entrySet()){
            if(entry.getValue().equals(configID)){
                appliedDeviceIDs.add(entry.getKey());
            }
        }
        return appliedDeviceIDs;
    }
    
    /**
     * A disabled config selects no host, the default config selects every host, and any other
     * config selects only the hosts in deviceIDs.
     */
    public boolean isSelected(Long hostID){
        if(!isEnabled()){
            return false;
        }
        if(isDefault()){
            return true;
        }
        return this.deviceIDs.contains(hostID);
    }
    
    public Set<Long> hostIDsConfigured(){
        return this.hostIDsConfigured;
    }
    
    public void setHostIDsConfigured(Set<Long> hostIDsConfigured){
        this.hostIDsConfigured = hostIDsConfigured;
    }
    
    public Set<Long> groupIDsConfigured(){
        return this.groupIDsConfigured;
    }
    
    public void setGroupIDsConfigured(Set<Long> groupIDsConfigured){
        this.groupIDsConfigured = groupIDsConfigured;
    }
    
    public Long getConfigID(){
        return this.configID;
    }
    
    public boolean canArchive(){
        return this.isArchivingEnabled() && this.failureHandling.canArchive();
    }
    
    public ArchiveFailureHandling getFailureHandling(){
        return this.failureHandling;
    }
    
    /**
     * Removes the host from the direct mappings and from deviceIDs only; groupIDsConfigured is
     * untouched, so a host that also belongs to a mapped group returns at the next populate.
     */
    public void resetDeviceIdConfig(Long deviceIDsToRemove){
        this.hostIDsConfigured.remove(deviceIDsToRemove);
        this.deviceIDs.remove(deviceIDsToRemove);
    }
    
    
}
