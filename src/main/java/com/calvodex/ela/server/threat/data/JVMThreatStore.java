/*
 * Keeps threat trees in memory as maps of long ranges and sets of strings, and saves them to disk
 * as Kryo files, one per tree and save. On the first open, onOpenLocked reads the saved files into
 * the caches, skipping servers that are disabled, and then loads the whitelisted sources from the
 * database once. onAdd and onPut record which trees have changed. onPersist writes those trees to
 * new files, deletes their older files only after every write has worked, and retries a failed
 * save up to three times. The static flags make the load run once, and they are cleared so that a
 * later open loads again.
 */
package com.calvodex.ela.server.threat.data;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.calvodex.ela.server.threat.analytics.l3cthreatanalytics.utils.L3CThreatAnalyticsUtils;
import com.calvodex.ela.server.threat.config.ThreatConfigInfo;
import com.calvodex.ela.server.threat.constants.MapName;
import com.calvodex.ela.server.threat.constants.ThreatConstants;
import com.calvodex.ela.server.threat.constants.ThreatFeedType;
import com.calvodex.ela.server.threat.constants.ThreatSourceValue;
import com.calvodex.ela.server.threat.util.ThreatUtil;
import com.calvodex.ela.server.threat.util.taxii.TAXIIServerUtils;
import com.zoho.za.commons.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class JVMThreatStore extends AbstractThreatStore<String, Long> {

    private static final Logger LOGGER = Logger.getLogger(JVMThreatStore.class.getName());

    private static AtomicBoolean isPersistedDataLoaded = new AtomicBoolean(false);

    private static AtomicBoolean isWhitelistedDataLoaded = new AtomicBoolean(false);

    /**
     * Shared by all instances and counts down on each failed save. It is set back to 3 on commit
     * and after a save that works, so later saves get their retries again.
     */
    private static int persistRetryAttemptsLeft = 3;

    public JVMThreatStore() {
        isLockRequired = false;
    }

    @Override
    public boolean isOpenLocked() {
        return true;
    }

    /**
     * Returns a new empty map on each call and does not keep it itself.
     */
    @Override
    public NavigableMap<Long, Long> getMapLocked(String treeName) {
        return new TreeMap<>();
    }

    @Override
    public Set<String> getSetLocked(String treeName) {
        return new HashSet<>();
    }

    @Override
    public void removeTreeSafe(String treeName) {
        getMapCache().remove(treeName);
    }

    @Override
    public void removeSTreeSafe(String treeName) {
        getSetCache().remove(treeName);
    }

    /**
     * Clears the loaded flag again wherever a file is skipped or cannot be read, so the next open
     * call reads every file again. Data already in the caches is kept, because the branches below
     * fill only trees that are missing or empty.
     */
    @Override
    public void onOpenLocked() {
        if (!isPersistedDataLoaded.get()) {
            // Set before the loop so a second open call does not start loading again while this
            // one runs.
            isPersistedDataLoaded.set(true);
            HashMap<String, NavigableMap<Long, Long>> mapCache = getMapCache();
            HashMap<String, Set<String>> setCache = getSetCache();
            Kryo kryo = getKryo();
            LOGGER.log(Level.INFO,"Loading persisted ThreatStore data");
            File kryoPersistDir = ThreatConfigInfo.getKryoStoragePathFile();
            // Files whose names match the persisted TA pattern are left out of this listing.
            File[] persistedFiles = kryoPersistDir.listFiles((dir, name) -> {
                return !name.matches(ThreatConstants.PERSISTED_TA_FILE_PATTERN);
            });
            for (File file : persistedFiles) {
                // Drops the timestamp part of the name. For example, "5___IP_SET_123" becomes
                // "5___IP_SET".
                String fileName = file.getName().substring(0, file.getName().lastIndexOf('_'));
                if (fileName.startsWith("TA")) {
                    // A TA file built for a data tree other than the current IP data tree cannot
                    // be used, so it is deleted rather than only skipped.
                    if (!fileName.contains(ThreatUtil.currentIPDataTree.toString())) {
                        LOGGER.log(Level.WARNING, "Skipping and deleting invalid persisted threat analytics file:{0}", new Object[]{fileName});
                        FileUtils.deleteFile(file);
                        continue;
                    }
                    if (!L3CThreatAnalyticsUtils.isServerEnabled()) {
                        LOGGER.log(Level.WARNING, "Skipping persisted threat analytics file since it is disabled. File:{0}", new Object[]{fileName});
                        isPersistedDataLoaded.set(false);/*To reload persisted data after enabling server*/
                        continue;
                    }
                } else if (!TAXIIServerUtils.isServerEnabled(Long.parseLong(fileName.substring(0, fileName.indexOf("___"))))) {
                    LOGGER.log(Level.WARNING, "Skipping disabled server's persisted file:{0}", new Object[]{fileName});
                    isPersistedDataLoaded.set(false);/*To reload persisted data after enabling server*/
                    continue;
                }
                LOGGER.log(Level.INFO,"Loading persisted file:{0}",new Object[]{fileName});
                // Drops the MAP or SET suffix as well, so "5___IP_SET" gives the tree name
                // "5___IP". This is the key that onPersist saved it under.
                String treeName = fileName.substring(0, fileName.lastIndexOf('_'));
                HashSet<String> tempSet = null;
                // URL and DOMAIN values are saved Base64-encoded by onPersist, so these sets have
                // to be decoded after they are read.
                boolean isDecodingRequired = treeName.contains("URL") || treeName.contains("DOMAIN");
                try (Input input = new Input(new FileInputStream(file));) {
                    // Reads a tree only when the cache has nothing for it, so loaded entries are
                    // never replaced by older data from disk.
                    if (fileName.endsWith("MAP") && (!mapCache.containsKey(treeName) || mapCache.get(treeName).isEmpty())) {
                        mapCache.put(treeName, kryo.readObject(input, TreeMap.class));
                    } else if (fileName.endsWith("SET") && (!setCache.containsKey(treeName) || setCache.get(treeName).isEmpty())) {
                        if (isDecodingRequired) {
                            tempSet = kryo.readObject(input, HashSet.class);
                        } else {
                            setCache.put(treeName, kryo.readObject(input, HashSet.class));
                        }
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE,"Exception when Loading persisted ThreatStore data. File:{0}, Info:{1}",new Object[]{fileName, e.getMessage()});
                    isPersistedDataLoaded.set(false);/*To reload persisted data since some data may not be stored properly
                    due to any issue like file corruption in that case data already loaded can be replaced with fresh data
                     in the next JVMStore open call*/
                }
                // A value that fails to decode is left out of the set and the loaded flag is
                // cleared. The values that did decode are still cached.
                if(isDecodingRequired){
                    HashSet<String> decodedSet = new HashSet<>();
                    if(tempSet != null) {
                        tempSet.forEach(value -> {
                            try {
                                decodedSet.add(new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8));
                            } catch (Exception e) {
                                LOGGER.log(Level.SEVERE, "Exception when loading persisted ThreatStore data. Info :{0} , Cause:{1} ", new Object[]{e.getMessage(), e.getCause() != null ? e.getCause().getMessage() : null});
                                isPersistedDataLoaded.set(false);
                            }
                        });
                        setCache.put(treeName, decodedSet);
                    }
                }
            }
            LOGGER.log(Level.INFO,"Loaded persisted ThreatStore data");
            // Runs only on the pass that loaded the persisted data. If the database read fails,
            // the flag stays false and the next full load tries again.
            if(!isWhitelistedDataLoaded.get()) {
                loadWhitelistedSources();
            }
        }
    }

    /**
     * Reads every row of the WhiteListedSources table and adds each one to the whitelist map for
     * its feed type.
     */
    private void loadWhitelistedSources(){
        LOGGER.log(Level.INFO, "Loading Whitelisted data");
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WhiteListedSources"));
            selectQuery.addSelectColumn(Column.getColumn("WhiteListedSources", "*"));
            DataObject dataObject = DataAccess.get(selectQuery);
            Iterator iterator = dataObject.getRows("WhiteListedSources");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                String threatValue = (String) row.get("WHITELISTED_SOURCE");
                ThreatFeedType threatFeedType = ThreatFeedType.valueOf((String) row.get("WHITELISTED_SOURCE_TYPE"));
                ThreatSourceValue threatSourceValue = new ThreatSourceValue(
                        threatValue.contains("-") && threatFeedType.equals(ThreatFeedType.IP) ? ThreatFeedType.CIDR : threatFeedType, threatValue
                );
                mapAddWhitelistedSourceLocked(threatSourceValue, MapName.valueOf("WHITELISTED_" + threatSourceValue.threatFeedType));
            }
            isWhitelistedDataLoaded.set(true);
            LOGGER.log(Level.INFO, "Loaded Whitelisted data");
        }catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception when loading Whitelisted data from DB.", e);
        }
    }

    /**
     * Builds a new Kryo for each load or save and registers the collection and JSON types that the
     * cached values are read and written as.
     */
    private Kryo getKryo() {
        Kryo kryo = new Kryo();
        kryo.register(HashMap.class);
        kryo.register(TreeMap.class);
        kryo.register(HashSet.class);
        kryo.register(JSONArray.class);
        kryo.register(ArrayList.class);
        kryo.register(JSONObject.class);
        return kryo;
    }

    @Override
    public void onRemovedLocked() {
    }

    @Override
    public void onCommitLocked() {
        persistRetryAttemptsLeft = 3;
    }

    /**
     * Saves any trees that changed before the store closes.
     */
    @Override
    public void onCloseLocked() {
        onPersist();
    }

    /**
     * Writes each changed tree to a new file named tree + "_MAP_" or "_SET_" + current millis.
     * IP_RANGE trees come from the map cache and all others from the set cache. A tree that is
     * empty or absent writes no file, but its older files are still deleted after a save that
     * works, so emptying a tree removes it from disk.
     */
    @Override
    public void onPersist() {
        Kryo kryo = getKryo();
        HashMap<String, NavigableMap<Long, Long>> mapCache = getMapCache();
        HashMap<String, Set<String>> setCache = getSetCache();
        if (!modifiedTrees.isEmpty()) {
            boolean[] isUpdateSuccessful = {true};
            File kryoPersistDir = ThreatConfigInfo.getKryoStoragePathFile();
            boolean oldVersionExists = false;
            // Lists the files from earlier saves before writing, so only these are treated as old
            // versions to delete or keep.
            File[] oldVersionFiles = kryoPersistDir.listFiles((dir, name) -> {
                return !name.matches(ThreatConstants.PERSISTED_TA_FILE_PATTERN);
            });
            if (oldVersionFiles.length > 0)
                oldVersionExists = true;
            for (String tree : modifiedTrees) {
                if (tree.contains("IP_RANGE")) {
                    if (mapCache.containsKey(tree) && mapCache.get(tree).size() > 0) {
                        String outputFile = ThreatConstants.KRYO_BASE_DIR + File.separator + tree + "_MAP_" + System.currentTimeMillis();
                        try (Output output = new Output(new FileOutputStream(outputFile));) {
                            kryo.writeObject(output, mapCache.get(tree));
                            LOGGER.log(Level.INFO, "Persisted tree: " + tree);
                        } catch (Exception e) {
                            isUpdateSuccessful[0] = false;
                            LOGGER.log(Level.SEVERE, "Exception occurred when persisting tree : {0}, Info : {1}", new Object[]{tree, e.getMessage()});
                        }
                    }
                } else if (setCache.containsKey(tree) && setCache.get(tree).size() > 0) {
                    String outputFile = ThreatConstants.KRYO_BASE_DIR + File.separator + tree + "_SET_" + System.currentTimeMillis();
                    boolean isEncodingRequired = tree.contains("URL") || tree.contains("DOMAIN");
                    Set<String> tempSet = new HashSet<>();
                    if (isEncodingRequired) {
                        // Each URL or DOMAIN value is written as Base64 of its UTF-8 bytes, so the
                        // load step can decode it back to the same string.
                        setCache.get(tree).forEach(value -> tempSet.add(Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8))));
                    }
                    try (Output output = new Output(new FileOutputStream(outputFile));) {
                        if (isEncodingRequired) {
                            kryo.writeObject(output, tempSet);
                        } else {
                            kryo.writeObject(output, setCache.get(tree));
                        }
                        LOGGER.log(Level.INFO, "Persisted tree:{0}", new Object[]{tree});
                    } catch (Exception e) {
                        isUpdateSuccessful[0] = false;
                        LOGGER.log(Level.SEVERE, "Exception occurred when persisting tree : {0}, Info : {1}", new Object[]{tree, e.getMessage()});
                    }
                }
            }
            if (isUpdateSuccessful[0]) {
                if (oldVersionExists) {
                    for (File oldVersionFile : oldVersionFiles) {
                        String fileName = oldVersionFile.getName();
                        // Cuts the name at its second-last underscore to get the tree name. For
                        // example, "5___IP_SET_123" gives "5___IP", which is then looked up among
                        // the changed trees.
                        if (modifiedTrees.contains(fileName.substring(0, fileName.lastIndexOf('_', fileName.lastIndexOf('_') - 1)))) {
                            oldVersionFile.delete();
                        }
                    }
                }
                persistRetryAttemptsLeft = 3;//reset value of retry attempts to attempt kryo persist when a new entry is added to store for further attempt
                // Cleared only after a save that works, so a failed save keeps the changed trees
                // for a retry or a later save.
                modifiedTrees.clear();
            } else {
                // On failure, deletes every file that is not in the earlier listing, meaning the
                // ones this save wrote. The previous files stay on disk as the last good copy.
                Set<File> allFiles = new HashSet(Arrays.asList(kryoPersistDir.listFiles((dir, name) -> {
                    return !name.matches(ThreatConstants.PERSISTED_TA_FILE_PATTERN);
                })));
                allFiles.removeAll(Arrays.asList(oldVersionFiles));
                allFiles.forEach(file -> file.delete());
                persistRetryAttemptsLeft--;
                if (persistRetryAttemptsLeft > 0) {//Retry saving data for 3 times in case of failure
                    // Calls itself again while retries remain. With the counter at 3, one save
                    // runs at most three times.
                    onPersist();
                }
            }
        }
    }

    @Override
    public void onAdd(String treeName) {
        modifiedTrees.add(treeName);
    }

    @Override
    public void onPut(String treeName) {
        modifiedTrees.add(treeName);
    }

    /**
     * Deletes every file in the storage directory whose name contains the tree name as a
     * substring.
     */
    @Override
    public void onRemoveTreeLocked(String treeName) {
        File kryoPersistDir = ThreatConfigInfo.getKryoStoragePathFile();
        File[] filesToBeRemoved = kryoPersistDir.listFiles((dir, name) -> {
            return name.contains(treeName);
        });
        for (File file : filesToBeRemoved) {
            file.delete();
            LOGGER.log(Level.INFO, "Removed persisted file of deleted server: " + file.getName());
        }
    }

    /**
     * Writes pending changes before the tree leaves the cache, so they are not lost.
     */
    @Override
    public void unloadTreeLocked(String treeName) {
        if (!modifiedTrees.isEmpty()) {
            onPersist();
        }
        getMapCache().remove(treeName);
    }

    @Override
    public void unloadSTreeLocked(String treeName) {
        if (!modifiedTrees.isEmpty()) {
            onPersist();
        }
        getSetCache().remove(treeName);
    }

    /**
     * Makes the next open call load the persisted files again.
     */
    @Override
    public void onUnloadTreeLocked() {
        isPersistedDataLoaded.set(false);
    }

    @Override
    public void onAddWhitelistingSource() {
    }

    @Override
    public void onRemoveWhitelistingSource() {
    }
}
