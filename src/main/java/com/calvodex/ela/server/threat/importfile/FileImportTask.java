/*
 * Moves threat indicators from CSV files in bundled Import and Delete folders into ThreatStore
 * file-import trees, and saves those trees as Kryo backup files. Each run first syncs a daily
 * schedule with the properties file; only if it ends enabled are Import files added, Delete files
 * removed, and fresh backups written. The first column of each line is typed by regex as IP, CIDR,
 * URL or domain; domains share the URL tree and CIDRs become start-to-end number ranges.
 * loadTheBackUpImportedThreatFeeds replays the backups into the store. Static counters and the
 * enable flag are shared by every call.
 */
package com.calvodex.ela.server.threat.importfile;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.calvodex.ads.fw.onpremise.scheduler.config.BaseScheduleImpl;
import com.calvodex.ads.fw.onpremise.scheduler.config.CalendarScheduleImpl;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;
import com.calvodex.ela.server.threat.constants.MapName;
import com.calvodex.ela.server.threat.constants.ThreatConstants;
import com.calvodex.ela.server.threat.constants.ThreatFeedType;
import com.calvodex.ela.server.threat.data.ThreatStore;
import com.calvodex.ela.server.threat.util.SubnetUtils;
import com.calvodex.ela.server.threat.util.ThreatUtil;
import com.zoho.za.commons.utils.properties.PropertiesHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class FileImportTask implements Task {

    private static final Logger LOGGER = Logger.getLogger(FileImportTask.class.getName());
    private static final Pattern IP_ADDRESS = Pattern.compile("^(?:(?:25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])\\.){3}(?:25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])$");
    private static final Pattern CIDR_PATTERN = Pattern.compile("^([0-9]{1,3}\\.){3}[0-9]{1,3}(/([0-9]|[1-2][0-9]|3[0-2]))?$");
    /**
     * Labels of letters, digits, hyphens or underscores ending in a 2 to 11 letter suffix, e.g.
     * example.com; it is tried last, so strings with a scheme are typed URL first.
     */
    private static final Pattern DOMAIN_ADDRESS = Pattern.compile("^(?!://)([a-zA-Z0-9-_]+\\.)*[a-zA-Z0-9][a-zA-Z0-9-_]+\\.[a-zA-Z]{2,11}?$");
    private static final Pattern URL_ADDRESS = Pattern.compile("((ftp|http|https|file|info|mailto|news|nntp|snews|rlogin|telnet|tn3270|irc|data|nfs|ldap|man|Tramp)://)(www\\.)?[-a-zA-Z0-9@:%._+~#=]{1,256}(\\.)?[a-zA-Z0-9()]{1,6}\\b([-a-zA-Z0-9()@:%_+.~#!?&/=]*)");
    private static final String IMPORT_FOLDER_PATH=ThreatConstants.PATH_FOR_BUNDLED_FILES +File.separator+"ThreatImport"+File.separator+"Import";
    private static final String DELETE_FOLDER_PATH=ThreatConstants.PATH_FOR_BUNDLED_FILES +File.separator+"ThreatImport"+File.separator+"Delete";
    private static final String BACKUP_FOLDER_PATH=ThreatConstants.PATH_FOR_BUNDLED_FILES +File.separator+"ThreatImport"+File.separator+"Backup";
    /**
     * Backup file names: TI_, the feed kind, an underscore and a millisecond timestamp, e.g.
     * TI_URL_123.
     */
    private static final String PERSISTED_TI_FILE_PATTERN="TI_(IP|URL|IP_RANGE)_\\d+";
    /**
     * Count of recognised lines in the file being processed; reset before each file and read only
     * for the log message.
     */
    private static int numberOfEnteries = 0;
    /**
     * Backup attempts remaining in backupTheImportedFeeds; set back to 3 after a success or after
     * the last failed attempt.
     */
    private static int persistRetryAttemptsLeft=3;
    /**
     * Set only by checkAndUpdateThreatImportSchedule; it keeps its previous value when the
     * property is false with no schedule id, or when that method throws.
     */
    private static boolean isThreatImportScheduleEnabled=false;

    
    static {
        // Creates the three folders before any listing, because File.listFiles returns null for a
        // missing directory.
        ThreatUtil.checkAndCreateThreatFolders(IMPORT_FOLDER_PATH);
        ThreatUtil.checkAndCreateThreatFolders(DELETE_FOLDER_PATH);
        ThreatUtil.checkAndCreateThreatFolders(BACKUP_FOLDER_PATH);
    }

    @Override
    public synchronized void executeTask(TaskContext taskContext) {
        checkAndImportTheFiles();
    }

    public static void checkAndImportTheFiles(){
        LOGGER.log(Level.INFO, "Threat Import process has been started");
        checkAndUpdateThreatImportSchedule();
        if(isThreatImportScheduleEnabled){
            File directoryPath = new File(IMPORT_FOLDER_PATH);
            // Imports run before deletes, so a source listed in both folders in one run ends up
            // removed; backups are written after both so they hold the final trees.
            importAndProcessTheFile(directoryPath.listFiles(),false);
            directoryPath = new File(DELETE_FOLDER_PATH);
            importAndProcessTheFile(directoryPath.listFiles(),true);
            backupTheImportedFeeds();
        }
        LOGGER.log(Level.INFO, "Threat Import process is done");
    }

    @Override
    public void stopTask() throws TaskExecutionException {
    }

    /**
     * Reads the given CSV files and adds their sources to the map, or removes them when shouldDeletetheFeeds is set
     */
    private static void importAndProcessTheFile(File[] filesList,boolean shouldDeletetheFeeds){
        if(filesList != null){
        for (File file : filesList) {
            // Only files with a .csv extension, in any letter case, are read; other files are left
            // where they are.
            if ("csv".equalsIgnoreCase(FilenameUtils.getExtension(file.getName()))){
                LOGGER.log(Level.INFO,"Reading and Importing the File {0}",file.getName());
                try {
                    numberOfEnteries = 0;
                    processTheFile(file,shouldDeletetheFeeds);
                }catch (Exception e){
                    break;
                }
                // Deleting the processed file keeps the next run from reading it again.
                if (!file.delete()) { // Delete the file if its succesfully imported
                    LOGGER.log(Level.INFO, "The {0} file has not been deleted from the directory due to some error", file.getName());
                } else {
                	LOGGER.log(Level.INFO, "The source list inside the {0} file has been {1} successfully with {2} enteries", new Object[]{file.getName(), shouldDeletetheFeeds ? "deleted" : "imported", numberOfEnteries});
                }
            }
        }
    }
}

    private static void processTheFile(File file,boolean shouldDeletetheFeeds) throws IOException {
        try (FileReader fr = new FileReader(file);BufferedReader br = new BufferedReader(fr)) {
            String line;
            while ((line = br.readLine()) != null) {
                String[] sources = line.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
                ThreatFeedType type = getFeedType(sources[0]);
                if(type != null){
                    updateImportedFeedsinThreatStore(sources[0], type, shouldDeletetheFeeds);
                    numberOfEnteries ++;
                }
            }
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "Exception occurred while importing the file {0}. Message: {1}", new Object[]{file.getName(),e.getMessage()});
        }
    }

    
    /**
     * Sends one source to its file-import tree: IP to the IP tree, URL and DOMAIN to the URL tree,
     * CIDR to the IP_RANGE map of start to end values. IP and URL entries are deleted through
     * removeS, ranges through remove.
     */
    private static void updateImportedFeedsinThreatStore(String source,ThreatFeedType type,boolean shouldDeletetheFeeds) {
        switch (type) {
            case IP:  {
                String treename=ThreatStore.getFileImportTreeName(MapName.IP);
                if (shouldDeletetheFeeds) {
                    ThreatStore.getThreatStore().removeS(treename, source);
                } else {
                    ThreatStore.getThreatStore().add(treename, source);
                }
                break;
            }
            case DOMAIN:
            case URL : {
                String treename=ThreatStore.getFileImportTreeName(MapName.URL);
                if (shouldDeletetheFeeds) {
                    ThreatStore.getThreatStore().removeS(treename, source);
                } else {
                    ThreatStore.getThreatStore().add(treename, source);
                }
                break;
            }
            case CIDR: {
            	String treename=ThreatStore.getFileImportTreeName(getMapName(type));
                Long startRange, endRange;
                // A start-end pair of numbers, as produced when backups are replayed, e.g.
                // 100-200; anything else is parsed as a subnet, and its low and high addresses are
                // converted to integers.
                if (source.contains("-")) {
                    String[] ranges = source.split("-");
                    startRange = Long.parseLong(ranges[0]);
                    endRange = Long.parseLong(ranges[1]);
                } else {
                    SubnetUtils subnetUtils = new SubnetUtils(source);
                    SubnetUtils.SubnetInfo subnetInfo = subnetUtils.getInfo();
                    startRange = subnetInfo.asInteger(subnetInfo.getLowAddress());
                    endRange = subnetInfo.asInteger(subnetInfo.getHighAddress());
                }
                java.util.NavigableMap<Long, Long> importedSubnetRanges = ThreatStore.getThreatStore().getMap(treename, true);
                if (shouldDeletetheFeeds) {
                    // A range is removed only when an entry with the same start has exactly the
                    // same end; e.g. deleting 100-150 leaves a stored 100-200 in place.
                    if (importedSubnetRanges.get(startRange) != null && importedSubnetRanges.get(startRange).equals(endRange)) {
                        ThreatStore.getThreatStore().remove(treename, startRange);
                    }
                } else {
                    // If a stored range already covers the new one, nothing is added; stored
                    // ranges that lie inside the new one are dropped. E.g. with 100-200 stored,
                    // adding 120-150 returns at once, while adding 50-300 removes key 100 and puts
                    // 50 to 300. Partly overlapping ranges are both kept.
                    for (Long key : importedSubnetRanges.keySet()) {
                        Long endKeyValue=importedSubnetRanges.get(key);
                        if (key <=startRange && endKeyValue >=endRange) {
                            return;
                        } else if (key >=startRange && endKeyValue <=endRange) {
                            ThreatStore.getThreatStore().remove(treename, key);
                        }
                    }
                    ThreatStore.getThreatStore().put(treename, startRange, endRange);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Order matters: IP, then CIDR, then URL, then domain; the first match wins, and null makes
     * the caller skip the line.
     */
    private static ThreatFeedType getFeedType(String source) {
        Matcher matcher=IP_ADDRESS.matcher(source);
        if(matcher.find()){
            return ThreatFeedType.IP;
        }
        matcher=CIDR_PATTERN.matcher(source);
        if(matcher.find()){
            return ThreatFeedType.CIDR;
        }
        matcher=URL_ADDRESS.matcher(source);
        if(matcher.matches()){
            return ThreatFeedType.URL;
        }
        matcher=DOMAIN_ADDRESS.matcher(source);
        if(matcher.find()){
            return ThreatFeedType.DOMAIN;
        }
        return null;
    }
    
    /**
     * A fresh Kryo is built on each call, with the collection and JSON classes registered; both
     * the backup writer and the loader use it.
     */
    private static Kryo getKryo(){
        Kryo kryo = new Kryo();
        kryo.register(HashMap.class);
        kryo.register(TreeMap.class);
        kryo.register(HashSet.class);
        kryo.register(JSONArray.class);
        kryo.register(ArrayList.class);
        kryo.register(JSONObject.class);
        return kryo;
    }

    public static void loadTheBackUpImportedThreatFeeds(){
        File threatImportBackUpDirectory = new File(BACKUP_FOLDER_PATH);
        // Only files matching PERSISTED_TI_FILE_PATTERN are loaded; each one has its own try, so
        // one bad file does not stop the rest.
        File[] persistedFiles=threatImportBackUpDirectory.listFiles((dir, name) -> name.matches(PERSISTED_TI_FILE_PATTERN));
        Kryo kryo=getKryo();
        String fileName=null;
        for(File file:persistedFiles){
            try{
            	fileName=file.getName();
                LOGGER.log(Level.INFO,"Loading persisted file: "+fileName);
                Input input = new Input(new FileInputStream(file));
                // Strips the TI_ prefix and the trailing _timestamp: TI_IP_RANGE_123 gives
                // IP_RANGE and TI_URL_123 gives URL.
                String importedFileTreeType=fileName.substring(3,file.getName().lastIndexOf('_'));
                if("IP_RANGE".equalsIgnoreCase(importedFileTreeType)){
                    // Range backups hold start to end pairs, replayed as start-end strings through
                    // the CIDR branch, so the containment rules apply again.
                    HashMap<Long,Long> map=kryo.readObject(input, HashMap.class);
                    for(Long key:map.keySet()){
                        updateImportedFeedsinThreatStore(key+"-"+map.get(key), ThreatFeedType.CIDR, false);
                    }
                }else{
                    HashSet<String> set=kryo.readObject(input, HashSet.class);
                    for(String source:set){
                        // IP and URL names map straight to ThreatFeedType values; entries are only
                        // added, never deleted, so existing ones stay.
                        updateImportedFeedsinThreatStore(source, ThreatFeedType.valueOf(importedFileTreeType), false);
                    }
                }
                input.close();
                LOGGER.log(Level.INFO,"Successfully imported the back up of {0}",fileName);
            }catch(Exception e){
                LOGGER.log(Level.SEVERE,"Exception occurred when importing the back up of {0}. Info: {1}",new Object[]{fileName,e.getMessage()});
            }
        }
    }

    private static void backupTheImportedFeeds(){
        boolean oldVersionExists=false,isUpdateSuccessfull=true;
        String treeName=null;
        File threatImportBackUpDirectory = new File(BACKUP_FOLDER_PATH);
        // Old backups are listed before new ones are written, so the two sets can be told apart
        // afterwards.
        File[] oldVersionFiles=threatImportBackUpDirectory.listFiles((dir, name) -> name.matches(PERSISTED_TI_FILE_PATTERN));
        if ((oldVersionFiles).length > 0) {
            oldVersionExists = true;
        }
        try{
            for (ThreatFeedType importedFileTreeType : new ThreatFeedType[]{ThreatFeedType.IP,ThreatFeedType.CIDR,ThreatFeedType.URL}){
            	// The file is named by the tree name plus _ and the current time; the lookups
            	// below cut that suffix off at the last underscore to get the tree name back.
            	treeName=ThreatStore.getFileImportTreeName(getMapName(importedFileTreeType))+"_"+System.currentTimeMillis();
                File file=new File(BACKUP_FOLDER_PATH+File.separator+treeName);
                Output output = new Output(new FileOutputStream(file));
                Kryo kryo =getKryo();
                // The IP_RANGE tree is a NavigableMap of longs; the IP and URL trees are sets of
                // strings.
                if(importedFileTreeType==ThreatFeedType.CIDR){
                    java.util.NavigableMap<Long, Long>importedTree=ThreatStore.getThreatStore().getMap(treeName.substring(0,treeName.lastIndexOf('_')), true);
                    kryo.writeObject(output, importedTree);
                }else{
                    java.util.Set<String> importedTree = ThreatStore.getThreatStore().getSet(treeName.substring(0,treeName.lastIndexOf('_')), true);
                    kryo.writeObject(output, importedTree);
                }
                LOGGER.log(Level.INFO,"Successfully persisted {0}",treeName);
                output.close();
            }
        }catch(Exception e){
            isUpdateSuccessfull=false;
            LOGGER.log(Level.SEVERE,"Exception occurred when persisting {0}. Info: {1}",new Object[]{treeName,e.getMessage()});
        }
        finally{
            // Old backups are deleted only after all three new files were written, so a failed run
            // keeps the last good set.
            if(isUpdateSuccessfull){
                if(oldVersionExists){
                    for(File oldVersionFile:oldVersionFiles){
                        oldVersionFile.delete();
                    }
                }
                persistRetryAttemptsLeft=3;
            }
            else {
                // On failure, files matching ThreatConstants.PERSISTED_TA_FILE_PATTERN that were
                // not in the earlier listing are deleted, and the whole backup is retried by
                // recursion. Starting from 3 this allows three attempts: 3 to 2, 2 to 1, 1 to 0,
                // after which the counter is reset and no retry follows.
                Set<File> allFiles = new HashSet<>(Arrays.asList(threatImportBackUpDirectory.listFiles((dir, name) -> name.matches(ThreatConstants.PERSISTED_TA_FILE_PATTERN))));
                allFiles.removeAll(Arrays.asList(oldVersionFiles));
                allFiles.forEach(staleFile -> staleFile.delete());
                persistRetryAttemptsLeft--;
                if (persistRetryAttemptsLeft>0) {
                    backupTheImportedFeeds();
                }else{
                    persistRetryAttemptsLeft=3;
                }
            }
        }
    }
    
    /**
     * DOMAIN shares the URL map and CIDR uses IP_RANGE; any other type gives null.
     */
    private static MapName getMapName(ThreatFeedType type){
        switch(type){
            case IP:return MapName.IP;
            case URL: 
            case DOMAIN:return MapName.URL;
            case CIDR:return MapName.IP_RANGE;
            default: return null;
        }
    }
    
    private static void checkAndUpdateThreatImportSchedule(){
        try{    
            // Both values come from the threat store properties file; a missing or non-numeric id
            // makes Long.valueOf throw, and the catch below logs it and leaves the flag unchanged.
            String isThreatImportDataEnabled=PropertiesHandler.getPropertyValue(ThreatConstants.THREAT_STORE_PROPERTIES_FILE_PATH,"dae.threat.import.schedule.enable");
            Long threatImportScheduleID=Long.valueOf(PropertiesHandler.getPropertyValue(ThreatConstants.THREAT_STORE_PROPERTIES_FILE_PATH,"dae.threat.import.schedule.id"));
            if("true".equalsIgnoreCase(isThreatImportDataEnabled)){
                // An id of -1 means no schedule has been created yet.
                if(threatImportScheduleID==-1){
                    CalendarScheduleImpl calendarDailySchedule = new CalendarScheduleImpl("Threat_Import","com.calvodex.ela.server.threat.importfile.FileImportTask","A schedule to import malicious sources from user file");
                    calendarDailySchedule.setRepeatFrequency(CalendarScheduleImpl.RepeatFrequency.DAILY);
                    calendarDailySchedule.setUnitsOfTime(BaseScheduleImpl.UnitofTime.MINUTES);
                    // The time of day is 8*60 in MINUTES units; missed runs are skipped rather
                    // than run late.
                    calendarDailySchedule.setTimeOfDay((long)8*60);
                    calendarDailySchedule.setSkipMissedSchedule(true);
                    calendarDailySchedule.createSchedule();
                    Long scheduleId=(Long) calendarDailySchedule.getScheduleId();
                    if(scheduleId==null){
                        LOGGER.log(Level.SEVERE,"The process of adding new schedule for Threat Import is failed");
                        isThreatImportScheduleEnabled=false;
                    }else{
                        // Saving the new id sends later runs to the enable branch instead of
                        // creating a second schedule.
                        PropertiesHandler.updateProperties(ThreatConstants.THREAT_STORE_PROPERTIES_FILE_PATH,"dae.threat.import.schedule.id",String.valueOf(scheduleId));
                        isThreatImportScheduleEnabled=true;
                        LOGGER.log(Level.SEVERE,"The process of adding new schedule for Threat Import is successful and the scheduled ID is {0}",scheduleId);
                    }
                }else{
                    JSONArray scheduleIds=new JSONArray();
                    scheduleIds.put(threatImportScheduleID);
                    SchedulerUtil.enableDisableSchedule(scheduleIds, true);
                    isThreatImportScheduleEnabled=true;
                    LOGGER.log(Level.SEVERE,"The process of enabling the schedule for Threat Import is successful and the scheduled ID is {0}",threatImportScheduleID);
                }
            }else if("false".equalsIgnoreCase(isThreatImportDataEnabled)){
                // With no schedule id there is nothing to disable, and the flag is left as it is.
                if(threatImportScheduleID!=-1){
                    JSONArray scheduleIds=new JSONArray();
                    scheduleIds.put(threatImportScheduleID);
                    SchedulerUtil.enableDisableSchedule(scheduleIds, false);
                    isThreatImportScheduleEnabled=false;
                    LOGGER.log(Level.SEVERE,"The process of disabling the schedule for Threat Import is successful and the scheduled ID is {0}",threatImportScheduleID);
                }
            }else{
                LOGGER.log(Level.SEVERE,"Invalid value for \"dae.threat.import.schedule.enable\"");
            }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE,"Exception occurred while updating the schedule for Threat Import in database",e);
        }
    }

}
