/*
 * Holds UEM enrichment data in MapDB hash maps and hash sets, opened by name through a shared
 * handler and served through one lazily built instance. Each kind of data has a primary tree and a
 * twin whose name ends in _SECONDARY; switchStore copies every secondary into its primary and then
 * empties the secondary. A map of opened trees, a snapshot of duplicate host names and a skip list
 * of names that failed DNS lookup sit in front of the store, and clearStoreCache drops all three
 * together. Database access runs under the handler's lock, and a failed open goes to the handler's
 * corruption check before one retry.
 */
package com.calvodex.ela.server.dataenrichment.uem.store;

import com.calvodex.ela.server.common.mapdb.MapDBHandler;
import com.calvodex.ela.server.dataenrichment.uem.constants.UEMELAConstants;
import com.calvodex.ela.server.dataenrichment.uem.handler.DataEnrichmentConfigHandler;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mapdb.HTreeMap;

public class UEMStore {

    public static final String MODULE = "uem";
    /**
     * Shared MapDB handler for the uem module; opens, closes, commits and clears in this class run
     * between its acquireLock and releaseLock.
     */
    private MapDBHandler dbHandler = null;
    private static final Logger LOGGER=Logger.getLogger(UEMStore.class.getName());
    /**
     * Opened primary trees keyed by tree kind. Once clearStoreCache empties it, the next getter
     * call opens the tree from the database again.
     */
    private ConcurrentHashMap<UEMELAConstants.UEM_TREE, Map<?, ?>> storeCache;
    /**
     * Number of counted getter calls since the last scheduler run; the hourly task reads it and
     * then resets it to 0. getDeploymentPolicyMap does not count.
     */
    private long lookupCount;
    /**
     * Host names whose DNS lookup failed. The field is static but is only assigned in the
     * constructor, so it stays null until getInstance has first run.
     */
    private static ConcurrentSkipListSet<String> inetLookupSkipListCache;
    /**
     * Copy of the persisted duplicate host name set; null means getDuplicateHostNameList rebuilds
     * it from the database on its next call.
     */
    private static Set<String> duplicateHostNames;

    private UEMStore() {
        this.dbHandler = MapDBHandler.getInstance(UEMELAConstants.PATH_FOR_EC_DATA, MODULE);
        // Registers reinitialiseStore as the callback the corruption handler uses to reload store
        // data.
        this.dbHandler.mapDBCorruptionHandler.setStoreDataReloader(UEMStore::reinitialiseStore);
        this.storeCache = new ConcurrentHashMap<>();
        inetLookupSkipListCache = new ConcurrentSkipListSet<>();
        // Commits pending database changes when the JVM shuts down, so writes made since the last
        // commit are flushed.
        Runtime.getRuntime().addShutdownHook(
                new Thread(
                    () -> {
                        LOGGER.log(Level.INFO,"Shutdown hook received by UEMStore");
                        this.commitChanges();
                        LOGGER.log(Level.INFO,"UEMStore Shutdown hook processing completed");
                    }
                )
            );

        // Single-thread scheduler; beforeExecute renames the worker thread before each run so it
        // shows up as UEMStore[Scheduler].
        ScheduledExecutorService scheduledExecutorService = new ScheduledThreadPoolExecutor(1){
            @Override
            protected void beforeExecute(Thread paramThread, Runnable paramRunnable) {
                super.beforeExecute(paramThread, paramRunnable);
                paramThread.setName("UEMStore[Scheduler]");
            }
        };
        // Hourly: drop the caches if no lookups happened since the last run
        scheduledExecutorService.scheduleWithFixedDelay(()->{
            // The first run starts with zero delay while the count is still 0, so it clears the
            // caches, which are empty at that point. Example: 5 lookups during an hour keep the
            // caches and reset the count to 0; a following hour with no lookups then clears them.
            if(this.lookupCount == 0){
                clearStoreCache();
            }
            this.lookupCount = 0;
        },0,1, TimeUnit.HOURS);
    }

    /**
     * Passes the handler's MapDB config to the corruption handler's init; the constructor only
     * registers the reloader and does not call this.
     */
    public void storeInit(){
        this.dbHandler.mapDBCorruptionHandler.init(this.dbHandler.getMapDBConfig());
    };
    /**
     * Holder class: the store is built the first time getInstance touches this class, and JVM
     * class initialisation runs that exactly once.
     */
    private static class InstanceHolder {
        private static UEMStore store = new UEMStore();
    }

    public static UEMStore getInstance() {
        return UEMStore.InstanceHolder.store;
    }

    /**
     * Returns the live static set, and UEMStoreUtil.resolve adds failed names straight into it.
     */
    public static ConcurrentSkipListSet<String> getInetSkipListCache() {
        return inetLookupSkipListCache;
    }

    public final void commitChanges(){
        this.dbHandler.commitDBChanges();
    }

    /**
     * Deletes the store data on the calling thread, then starts a separate thread that asks
     * DataEnrichmentConfigHandler to sync. Any exception from that sync is logged and not rethrown
     * to the caller.
     */
    public static void reinitialiseStore(){
        getInstance().deleteStoreData();
        new Thread(()->{
            try {
                DataEnrichmentConfigHandler.triggerSync();
                LOGGER.info("UEMStore reinitialization started.");
            } catch (Exception exception) {
                LOGGER.log(Level.SEVERE, "UEMStore reinitialization Failed : ", exception);
            }
        }).start();
    }

    /**
     * Under the handler lock, clears the caches, closes the database and deletes the file at the
     * configured store path. Exceptions are logged at INFO and the lock is still released in
     * finally.
     */
    public void deleteStoreData(){
        getInstance().dbHandler.acquireLock();
        try {
            clearStoreCache();
            getInstance().dbHandler.getDBInstance().close();
            new File(getInstance().dbHandler.getMapDBConfig().getStorePath()).delete();
        } catch (Exception exception) {
            LOGGER.log(Level.INFO, "Exception while deleting store", exception);
        } finally{
            getInstance().dbHandler.releaseLock();
        }
        LOGGER.info("UEMStore has been deleted.");
    }

    /**
     * Counts a lookup and returns the host-to-resource tree, either from storeCache or as opened
     * and cached by addToCache; the other counted map getters follow the same pattern for their
     * own tree kind.
     */
    public Map<Long, Long> getHostResourceMappingMap(){
        incrementLookupCount();
        return (Map<Long, Long>) this.storeCache.getOrDefault(UEMELAConstants.UEM_TREE.HOST_TO_RESOURCE, addToCache(UEMELAConstants.UEM_TREE.HOST_TO_RESOURCE));
    }

    public Map<String, Long> getHostNameResourceMappingMap(){
        incrementLookupCount();
        return (Map<String, Long>) this.storeCache.getOrDefault(UEMELAConstants.UEM_TREE.HOSTNAME_TO_RESOURCE, addToCache(UEMELAConstants.UEM_TREE.HOSTNAME_TO_RESOURCE));
    }

    public Map<Long, Set<String>> getDeployingVulnerabilitiesMap() {
        incrementLookupCount();
        return (Map<Long, Set<String>>) this.storeCache.getOrDefault(UEMELAConstants.UEM_TREE.HOST_TO_DEPLOYING_VULNERABILITIES, addToCache(UEMELAConstants.UEM_TREE.HOST_TO_DEPLOYING_VULNERABILITIES));
    }

    /**
     * Builds a HashSet copy of the persisted duplicate host name set on the first call after a
     * cache clear. Later changes in the store are not seen until clearStoreCache sets the field
     * back to null.
     */
    public Set<String> getDuplicateHostNameList() {
        incrementLookupCount();
        if (duplicateHostNames == null) {
            duplicateHostNames = new HashSet<>(getSet(UEMELAConstants.UEM_SET_TREE.DUPLICATE_HOST_NAMES));
        } return duplicateHostNames;
    }

    public Map<Long, Long> getIPResourceMappingMap(){
        incrementLookupCount();
        return (Map<Long, Long>) this.storeCache.getOrDefault(UEMELAConstants.UEM_TREE.IP_TO_RESOURCE, addToCache(UEMELAConstants.UEM_TREE.IP_TO_RESOURCE));
    }

    public Map<String, Set<Long>> getVulnerabilityMap(){
        incrementLookupCount();
        return (Map<String, Set<Long>>) this.storeCache.getOrDefault(UEMELAConstants.UEM_TREE.CVE_TO_VULNERABILITY, addToCache(UEMELAConstants.UEM_TREE.CVE_TO_VULNERABILITY));
    }

    public Map<Long, Set<Long>> getResourceVulnerabilityMap(){
        incrementLookupCount();
        return (Map<Long, Set<Long>>) this.storeCache.getOrDefault(UEMELAConstants.UEM_TREE.HOST_TO_VULNERABILITY, addToCache(UEMELAConstants.UEM_TREE.HOST_TO_VULNERABILITY));
    }

    /**
     * Opens the tree through getTree, which reloads if the tree is closed, and puts the result
     * into storeCache, replacing any earlier entry for that kind.
     */
    private Map<?, ?> addToCache(UEMELAConstants.UEM_TREE tree){
        Map<?, ?> treeVal = getTree(tree);
        this.storeCache.put(tree, treeVal);
        return treeVal;
    }

    /**
     * Opens the system health tree only when storeCache has no entry for it, and caches the tree
     * it opens.
     */
    public Map<Long, Integer> getSystemHealthMap(){
        incrementLookupCount();
        if(this.storeCache.containsKey(UEMELAConstants.UEM_TREE.RESOURCE_TO_SYSTEM_HEALTH)) {
            return (Map<Long, Integer>) this.storeCache.get(UEMELAConstants.UEM_TREE.RESOURCE_TO_SYSTEM_HEALTH);
        }
        Map<Long, Integer> systemHealthMapping = getTree(UEMELAConstants.UEM_TREE.RESOURCE_TO_SYSTEM_HEALTH);
        this.storeCache.put(UEMELAConstants.UEM_TREE.RESOURCE_TO_SYSTEM_HEALTH, systemHealthMapping);
        return systemHealthMapping;
    }

    /**
     * Opens the deployment policy tree on every call without caching it or counting a lookup.
     */
    public Map<Long, String> getDeploymentPolicyMap(){
        return getTree(UEMELAConstants.UEM_TREE.DEPLOYMENT_POLICIES);
    }

    public Map<String, Long> getMisconfigurationMap(){
        incrementLookupCount();
        return (Map<String, Long>) this.storeCache.getOrDefault(UEMELAConstants.UEM_TREE.MISCONFIGURATIONS, addToCache(UEMELAConstants.UEM_TREE.MISCONFIGURATIONS));
    }

    public Map<Long, Set<Long>> getResourceMisconfigurationMap(){
        incrementLookupCount();
        return (Map<Long, Set<Long>>) this.storeCache.getOrDefault(UEMELAConstants.UEM_TREE.HOST_TO_MISCONFIGURATION, addToCache(UEMELAConstants.UEM_TREE.HOST_TO_MISCONFIGURATION));
    }

    /**
     * Opens the named hash map with the key and value serializers that the tree kind supplies,
     * creating it if absent. A ClassCastException is logged and returns null. Any other exception
     * or Error calls the handler's corruption check with isReloadRequired and then opens the map
     * once more. That second open is not guarded, so it can throw to the caller, though finally
     * still releases the lock.
     */
    public <K, V> Map<K, V> getTree(UEMELAConstants.UEM_TREE tree, boolean isReloadRequired){
        this.dbHandler.acquireLock();
        try{
            return this.dbHandler.getDBInstance().hashMap(tree.getTreeName(), tree.getKeySerializer(), tree.getValueSerializer()).createOrOpen();
        }
        catch(ClassCastException exception){
            LOGGER.severe(exception.getMessage());
            return null;
        }
        catch (Exception | Error exception){
            this.dbHandler.checkAndHandleMapDBCorruption(isReloadRequired);
            return this.dbHandler.getDBInstance().hashMap(tree.getTreeName(), tree.getKeySerializer(), tree.getValueSerializer()).createOrOpen();
        }
        finally {
            this.dbHandler.releaseLock();
        }
    }

    /**
     * Opens with reload enabled; the result is cast to HTreeMap, and if that map reports closed it
     * is opened one more time.
     */
    public <K, V> Map<K, V> getTree(UEMELAConstants.UEM_TREE tree){
        Map<K,V> storeTree = getTree(tree, true);
        if(((HTreeMap<K, V>) storeTree).isClosed()) {
            storeTree = getTree(tree, true);
        }
        return storeTree;
    }
    /**
     * Set counterpart of getTree: opens a MapDB hash set using the set kind's single serializer,
     * with the same null-on-ClassCastException and corruption-check-then-retry paths.
     */
    public <K> Set<K> getSet(UEMELAConstants.UEM_SET_TREE tree, boolean isReloadRequired){
        this.dbHandler.acquireLock();
        try{
            return (Set<K>) this.dbHandler.getDBInstance().hashSet(tree.getTreeName(), tree.getSerializer()).createOrOpen();
        }
        catch(ClassCastException exception){
            LOGGER.severe(exception.getMessage());
            return null;
        }
        catch (Exception | Error exception) {
            this.dbHandler.checkAndHandleMapDBCorruption(isReloadRequired);
            return (Set<K>) this.dbHandler.getDBInstance().hashSet(tree.getTreeName(), tree.getSerializer()).createOrOpen();
        }
        finally {
            this.dbHandler.releaseLock();
        }
    }
    /**
     * Opens with reload enabled and checks whether the HTreeMap behind the returned key set is
     * closed; if it is, it opens the set again once.
     */
    public <K> Set<K> getSet(UEMELAConstants.UEM_SET_TREE tree){
        Set<K> storeData = getSet(tree, true);
        if(((HTreeMap.KeySet<K>) storeData).getMap().isClosed()) {
            storeData = getSet(tree, true);
        }
        return storeData;
    }

    /**
     * Opens the tree kind's staging twin, named with a _SECONDARY suffix. Failures call the
     * corruption check with false, and only Exception is caught here, so an Error propagates to
     * the caller.
     */
    public <K, V> Map<K, V> getSecondaryTree(UEMELAConstants.UEM_TREE tree){
        this.dbHandler.acquireLock();
        try{
            return this.dbHandler.getDBInstance().hashMap(tree.getTreeName() + "_SECONDARY", tree.getKeySerializer(), tree.getValueSerializer()).createOrOpen();
        }
        catch(ClassCastException exception){
            LOGGER.severe(exception.getMessage());
            return null;
        }
        catch (Exception exception){
            this.dbHandler.checkAndHandleMapDBCorruption(false);
            return this.dbHandler.getDBInstance().hashMap(tree.getTreeName() + "_SECONDARY", tree.getKeySerializer(), tree.getValueSerializer()).createOrOpen();
        }
        finally {
            this.dbHandler.releaseLock();
        }
    }
    /**
     * Staging twin of a set kind, opened with the same suffix, the same failure handling and the
     * same false reload flag as getSecondaryTree.
     */
    public <K> Set<K> getSecondarySet(UEMELAConstants.UEM_SET_TREE tree){
        this.dbHandler.acquireLock();
        try{
            return  (Set<K>) this.dbHandler.getDBInstance().hashSet(tree.getTreeName() + "_SECONDARY", tree.getSerializer()).createOrOpen();
        }
        catch(ClassCastException exception){
            LOGGER.severe(exception.getMessage());
            return null;
        }
        catch (Exception exception){
            this.dbHandler.checkAndHandleMapDBCorruption(false);
            return  (Set<K>) this.dbHandler.getDBInstance().hashSet(tree.getTreeName() + "_SECONDARY", tree.getSerializer()).createOrOpen();
        }
        finally {
            this.dbHandler.releaseLock();
        }
    }

    /**
     * Builds one "name : size" line for each primary tree kind, opening each tree through getTree,
     * then logs the text and returns it.
     */
    public static String printStoreStats(){
        StringBuilder builder = new StringBuilder();
        for (UEMELAConstants.UEM_TREE tree : UEMELAConstants.UEM_TREE.values()) {
            builder.append(tree.getTreeName()).append(" : ").append(getInstance().getTree(tree).size()).append("\n");
        }
        LOGGER.info(builder.toString());
        return builder.toString();
    }

    private void incrementLookupCount(){
        this.lookupCount++;
    }


    /**
     * Promotes staged data: for every map kind and every set kind, empties the primary, copies in
     * the secondary and then empties the secondary, all while holding the handler lock and the
     * instance monitor.
     */
    public synchronized void switchStore(){
        try {
            this.dbHandler.acquireLock();
            for (UEMELAConstants.UEM_TREE tree : UEMELAConstants.UEM_TREE.values()) {
                // Passes false as the reload flag to the corruption check for every open made
                // during the switch.
                Map<?, ?> primaryTree = getTree(tree, false);
                primaryTree.clear();
                primaryTree.putAll(getSecondaryTree(tree));
                getSecondaryTree(tree).clear();
            }
            for (UEMELAConstants.UEM_SET_TREE tree : UEMELAConstants.UEM_SET_TREE.values()) {
                Set<?> primaryTree = getSet(tree, false);
                primaryTree.clear();
                primaryTree.addAll(getSecondarySet(tree));
                getSecondarySet(tree).clear();
            }
            // Drops the cached trees, the host name snapshot and the DNS skip list, so later
            // lookups read the promoted data.
            clearStoreCache();
        }
        finally {
            this.dbHandler.releaseLock();
        }
    }

    /**
     * Resets all three caches in front of the store; the scheduler, switchStore and
     * deleteStoreData call it.
     */
    private void clearStoreCache(){
        duplicateHostNames = null;
        this.storeCache.clear();
        inetLookupSkipListCache.clear();
    }

    /**
     * Empties every secondary map and set under the handler lock and leaves the primaries
     * untouched.
     */
    public void clearSecondaryStore(){
        try{
            this.dbHandler.acquireLock();
            for (UEMELAConstants.UEM_TREE tree : UEMELAConstants.UEM_TREE.values()) {
                getSecondaryTree(tree).clear();
            }
            for (UEMELAConstants.UEM_SET_TREE tree : UEMELAConstants.UEM_SET_TREE.values()) {
                getSecondarySet(tree).clear();
            }
        }
        finally {
            this.dbHandler.releaseLock();
        }
    }

}
