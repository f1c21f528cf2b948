/*
 * Keeps named trees in a storage engine: sorted maps from K to K, used as start-to-end ranges, and
 * sets of E, used for membership lists such as whitelisted sources. Public final wrappers take
 * commitLock when isLockRequired is set and then call abstract *Locked methods, which a subclass
 * implements for its engine. Data operations go through *Safe methods with a retry. On
 * IllegalAccessError the tree handle is fetched again without the cache and the call is retried.
 * On other throwables the corruption counter goes up, and if the store reports closed it is
 * reopened and the call retried. The constructor opens storage, schedules a periodic
 * commit-then-persist, and registers a shutdown hook that commits and then closes.
 */
package com.calvodex.ela.server.threat.data;

import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ela.server.threat.config.ThreatConfigInfo;
import com.calvodex.ela.server.threat.constants.MapName;
import com.calvodex.ela.server.threat.constants.ThreatConstants;
import com.calvodex.ela.server.threat.constants.ThreatFeedType;
import com.calvodex.ela.server.threat.constants.ThreatSourceValue;
import com.calvodex.ela.server.threat.util.IPtoCIDR;
import com.calvodex.ela.server.threat.util.SubnetUtils;
import com.calvodex.ela.server.threat.util.ThreatUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;
import org.mapdb.DBException;

/**
 * K is both the key type and the value type of every map tree, so one entry holds a range from
 * start to end; Comparable is needed for the floor lookups.
 */
public abstract class AbstractThreatStore<E, K extends Comparable<K>> implements ThreatStore<E, K, K>, WhitelistingStore<E, K, K> {

    /**
     * Serialises every *Locked call, including the scheduled commit and the shutdown hook; being
     * reentrant, it lets a locked method call another locking wrapper on the same thread, as
     * isWhitelistedLocked does through exists and getSet.
     */
    private final ReentrantLock commitLock = new ReentrantLock();
    /**
     * Set true just before lock() and reset just after unlock(), so it reads true while a thread
     * is waiting for or holding commitLock; isLocked exposes it.
     */
    private final AtomicBoolean commitLockTryOptimisation = new AtomicBoolean(false);

    private static final Logger LOGGER = Logger.getLogger(AbstractThreatStore.class.getName());
    /**
     * Static, so it is shared by every instance; when false, each wrapper calls its *Locked method
     * directly with no locking.
     */
    protected static boolean isLockRequired = true;

    /**
     * Volatile so the unsynchronised first check in getThreatStore sees an instance that is fully
     * built.
     */
    private static volatile ThreatStore threatStore;
    protected static HashSet<String> modifiedTrees = new HashSet<>();

    /**
     * onOpen runs first so that storage is open before the scheduler or the shutdown hook can
     * commit; each new instance gets its own scheduler thread and shutdown hook.
     */
    public AbstractThreatStore() {
        onOpen();
        // A single worker thread, so commit/persist runs never overlap; beforeExecute renames the
        // worker before each task.
        ScheduledExecutorService SCHEDULED_EXECUTOR_SERVICE = new ScheduledThreadPoolExecutor(1) {

            @Override
            protected void beforeExecute(Thread paramThread, Runnable paramRunnable) {
                super.beforeExecute(paramThread, paramRunnable);
                paramThread.setName("threatmanagement[scheduler]");
            }
        };

        // With a fixed delay, the next run starts one period after the previous run ends; an
        // exception escaping the task would stop all later runs, which is why onCommit swallows
        // NullPointerException under the lock.
        SCHEDULED_EXECUTOR_SERVICE.scheduleWithFixedDelay(() -> {
            onCommit();
            onPersist();
        }, ThreatConstants.THREAT_SCHEDULES_INITIAL_DELAY, ThreatConfigInfo.getDefaultMapdbCompactTimeperiod(), TimeUnit.MILLISECONDS);

        // Commits before closing so pending changes reach storage; both calls take commitLock, so
        // the hook waits for a scheduled commit that is already running.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            LOGGER.log(Level.INFO, "Shutdown hook received by ThreatStore");
            onCommit();
            onClose();
            LOGGER.log(Level.INFO, "ThreatStore Shutdown hook processing completed");
        }));
    }

    /**
     * With no argument or false, the existing instance is reused; true forces a new one. The class
     * name comes from ObjectFactory under THREAT_STORE_CLASS and is built through its no-arg
     * constructor. Any failure returns null to the caller and leaves the field unchanged.
     */
    public static ThreatStore<String, Long, Long> getThreatStore(boolean... createNew) {
        if (threatStore == null || (createNew.length > 0 && createNew[0])) {
            synchronized (AbstractThreatStore.class) {
                try {
                    // Checked again inside the monitor so that concurrent callers that all saw
                    // null build only one instance.
                    if (threatStore == null || (createNew.length > 0 && createNew[0])) {
                        String dbImplClass = ObjectFactory.getImplClass("THREAT_STORE_CLASS");
                        threatStore = (ThreatStore) Class.forName(dbImplClass).newInstance();
                    }
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return threatStore;
    }

    /**
     * A NullPointerException raised by the lookup is reported as the tree not existing.
     */
    public final boolean exists(String treeName) {
        if (isLockRequired) {

            commitLockTryOptimisation.set(true);
            commitLock.lock();

            try {
                return existsLocked(treeName);
            } catch (NullPointerException nullPointerException) {
                return false;
            } finally {
                commitLock.unlock();
                commitLockTryOptimisation.set(false);
            }
        } else {
            return existsLocked(treeName);
        }
    }

    /**
     * Only the in-memory caches are checked, so a tree that is present in storage but was never
     * loaded through getMap or getSet reports false.
     */
    public boolean existsLocked(String treeName) {
        return mapCache.containsKey(treeName) || setCache.containsKey(treeName);
    }

    /**
     * Builds JSON mapping each cached tree name to its size; a set with the same name as a map
     * overwrites the map's entry. If size() throws IllegalAccessError, a freshly fetched handle is
     * measured instead.
     */
    public String getStats() {
        JSONObject stats = new JSONObject();
        mapCache.forEach((k, v) -> {
                                try {
                                    stats.put(k, v.size());
                                } catch (JSONException e) {
                                    LOGGER.log(Level.SEVERE, "Exception when getting stats for mapCache :{0} , Info:{1} ", new Object[]{k, e.getMessage()});
                                } catch (IllegalAccessError e) {
                                    stats.put(k, getMap(k, false).size());
                                }
                            }
        );
        setCache.forEach((k, v) -> {
                        try {
                            stats.put(k, v.size());
                        } catch (JSONException e) {
                            LOGGER.log(Level.SEVERE, "Exception when getting stats for setCache : {0} , Info:{1} ", new Object[]{k, e.getMessage()});
                        } catch (IllegalAccessError e) {
                            stats.put(k, getSet(k, false).size());
                        }
                }
        );
        return stats.toString();
    }

    /**
     * A NullPointerException counts as closed, and that sends the recovery branches below into
     * onOpen.
     */
    public final boolean isOpen() {
        if (isLockRequired) {

            commitLockTryOptimisation.set(true);
            commitLock.lock();

            try {
                return isOpenLocked();
            } catch (NullPointerException nullPointerException) {
                return false;
            } finally {
                commitLock.unlock();
                commitLockTryOptimisation.set(false);
            }
        } else {
            return isOpenLocked();
        }
    }

    /**
     * True only when locking is enabled and some thread is currently between setting and clearing
     * commitLockTryOptimisation.
     */
    public boolean isLocked() {
        return isLockRequired && commitLockTryOptimisation.get();
    }

    public abstract boolean isOpenLocked();

    /**
     * Tree name to map handle; a plain HashMap, read and written by getMapLocked under commitLock,
     * and exposed to subclasses through getMapCache.
     */
    private final HashMap<String, NavigableMap<K, K>> mapCache = new HashMap<>();

    protected HashMap<String, NavigableMap<K, K>> getMapCache() {
        return mapCache;
    }

    /**
     * When cache is true an existing handle is reused; when false the handle is always fetched
     * again from the subclass and replaces the cached one.
     */
    public final NavigableMap<K, K> getMap(String treeName, boolean cache) {
        if (isLockRequired) {

            commitLockTryOptimisation.set(true);
            commitLock.lock();

            try {
                return getMapLocked(treeName, cache);
            } finally {
                commitLock.unlock();
                commitLockTryOptimisation.set(false);
            }
        } else {
            return getMapLocked(treeName, cache);
        }
    }

    protected final NavigableMap<K, K> getMapLocked(String treeName, boolean cache) {
        try {
            // If the fetch returns null, HashMap.compute removes the mapping, so a missing tree
            // leaves no cache entry behind.
            return mapCache.compute(treeName, (tN, value) -> cache && value != null ? value : getMapLocked(tN));
        } catch (NullPointerException | DBException exception) {
            LOGGER.log(Level.SEVERE, "Exception occurred in getMapLocked. treeName::{0} , Info:{1} ", new Object[]{treeName, exception.getMessage()});
            // Returning null here is why removeSafe, putSafe and the floor lookups check the
            // handle for null.
            return null;
        }

    }

    /**
     * Fetches the map handle for treeName from storage; returning null drops the name from
     * mapCache.
     */
    public abstract NavigableMap<K, K> getMapLocked(String treeName);

    /**
     * Tree name to set handle, kept the same way as mapCache.
     */
    private final HashMap<String, Set<E>> setCache = new HashMap<>();

    protected HashMap<String, Set<E>> getSetCache() {
        return setCache;
    }

    public final Set<E> getSet(String treeName, boolean cache) {
        if (isLockRequired) {

            commitLockTryOptimisation.set(true);
            commitLock.lock();

            try {
                return getSetLocked(treeName, cache);
            } finally {
                commitLock.unlock();
                commitLockTryOptimisation.set(false);
            }
        } else {
            return getSetLocked(treeName, cache);
        }
    }

    protected final Set<E> getSetLocked(String treeName, boolean cache) {
        try {
            // Same caching rule as getMapLocked: a cached handle is reused only when cache is
            // true, and a null fetch removes the entry.
            return setCache.compute(treeName, (tN, value) -> cache && value != null ? value : getSetLocked(tN));
        } catch (NullPointerException | DBException exception) {
            LOGGER.log(Level.SEVERE, "Exception occurred in getSetLocked. treeName: :{0} , Info:{1} ", new Object[]{treeName, exception.getMessage()});
            return null;
        }

    }

    /**
     * Fetches the set handle for treeName from storage; a null result drops it from setCache.
     */
    public abstract Set<E> getSetLocked(String treeName);


    /**
     * On NullPointerException or IllegalAccessError the handle is refreshed and the removal
     * retried once, and a second failure propagates. Other throwables retry only after a reopen
     * when the store reports closed. onRemoveTree then receives the name with a suffix, for
     * example "t1" becomes "t1_MAP".
     */
    public final void removeTree(String treeName) {
        try {
            removeTreeSafe(treeName);
        } catch (NullPointerException | IllegalAccessError e) {
            try {
                getMap(treeName, false);
            } catch (DBException ex) {
                MapDBCorruptionHandler.incrementCorruptionCounter();
                LOGGER.log(Level.SEVERE, "DBException when calling getMap Info : ", e);
            }
            removeTreeSafe(treeName);
        } catch (Error | Exception e) {
            MapDBCorruptionHandler.incrementCorruptionCounter();
            if (!isOpen()) {
                onOpen();
                removeTreeSafe(treeName);
            }
        }
        onRemoveTree(treeName + "_MAP");
    }

    /**
     * Same recovery as removeTree but for set trees; the hook gets the "_SET" suffix, so the
     * subclass can tell the two kinds of tree apart.
     */
    public final void removeSTree(String treeName) {
        try {
            removeSTreeSafe(treeName);
        } catch (NullPointerException | IllegalAccessError e) {
            try {
                getSet(treeName, false);
            } catch (DBException ex) {
                MapDBCorruptionHandler.incrementCorruptionCounter();
                LOGGER.log(Level.SEVERE, "DBException when calling getSet. Info : " + ex.getMessage());
            }
            removeSTreeSafe(treeName);
        } catch (Error | Exception e) {
            MapDBCorruptionHandler.incrementCorruptionCounter();
            if (!isOpen()) {
                onOpen();
                removeSTreeSafe(treeName);
            }
        }
        onRemoveTree(treeName + "_SET");
    }

    /**
     * Called by removeTree outside commitLock; the locking is left to the implementation.
     */
    public abstract void removeTreeSafe(String treeName);

    public abstract void removeSTreeSafe(String treeName);

    /**
     * Called by the constructor and by every recovery branch that finds the store closed.
     */
    public final void onOpen() {
        if (isLockRequired) {

            commitLockTryOptimisation.set(true);
            commitLock.lock();

            try {
                onOpenLocked();
            } finally {
                commitLock.unlock();
                commitLockTryOptimisation.set(false);
            }
        } else {
            onOpenLocked();
        }
    }

    /**
     * Opens the underlying storage; runs under commitLock when locking is enabled.
     */
    public abstract void onOpenLocked();

    public final void onRemoveTree(String treeName) {
        if (isLockRequired) {
            commitLockTryOptimisation.set(true);
            commitLock.lock();

            try {
                onRemoveTreeLocked(treeName);
            } finally {
                commitLock.unlock();
                commitLockTryOptimisation.set(false);
            }
        } else {
            onRemoveTreeLocked(treeName);
        }
    }

    public abstract void onRemoveTreeLocked(String treeName);

    public final void onRemove() {
        if (isLockRequired) {
            commitLockTryOptimisation.set(true);
            commitLock.lock();

            try {
                onRemovedLocked();
            } finally {
                commitLock.unlock();
                commitLockTryOptimisation.set(false);
            }
        } else {
            onRemovedLocked();
        }
    }

    public abstract void onRemovedLocked();

    /**
     * A NullPointerException from the commit is swallowed only on the locked path; with locking
     * off it propagates to the caller or the scheduler.
     */
    public final void onCommit() {
        if (isLockRequired) {
            commitLockTryOptimisation.set(true);
            commitLock.lock();

            try {
                onCommitLocked();
            } catch (NullPointerException e) {
                return ;
            } finally {
                commitLock.unlock();
                commitLockTryOptimisation.set(false);
            }
        } else {
            onCommitLocked();
        }
    }
    public abstract void onCommitLocked();

    /**
     * As with onCommit, a NullPointerException during close is swallowed only when locking is
     * enabled.
     */
    public final void onClose() {
        if (isLockRequired) {
            commitLockTryOptimisation.set(true);
            commitLock.lock();

            try {
                onCloseLocked();
            }catch (NullPointerException e){
                return ;
            }
            finally {
                commitLock.unlock();
                commitLockTryOptimisation.set(false);
            }
        } else {
            onCloseLocked();
        }
    }
    public abstract void onCloseLocked();

    /**
     * Only IllegalAccessError takes the refresh-and-retry path here; a NullPointerException falls
     * into the general branch instead.
     */
    public final void remove(String treeName, K key) {
        try {
            removeSafe(treeName, key);
        } catch (IllegalAccessError e) {
            try {
                getMap(treeName, false);
            } catch (DBException ex) {
                MapDBCorruptionHandler.incrementCorruptionCounter();
                LOGGER.log(Level.SEVERE, "DBException when calling getMap. Info: " + ex.getMessage());
            }
            removeSafe(treeName, key);
        } catch (Error | Exception e) {
            MapDBCorruptionHandler.incrementCorruptionCounter();
            if (!isOpen()) {
                onOpen();
                removeSafe(treeName, key);
            }
        }
    }

    /**
     * A tree that cannot be loaded (null handle) is left alone, and the call does nothing.
     */
    public void removeSafe(String treeName, K key) {
        NavigableMap<K, K> treeMap = getMap(treeName, true);
        if (treeMap != null) treeMap.remove(key);
    }

    public final void put(String treeName, K key, K value) {
        try {
            putSafe(treeName, key, value);
        } catch (IllegalAccessError e) {
            try {
                getMap(treeName, false);
            } catch (DBException ex) {
                MapDBCorruptionHandler.incrementCorruptionCounter();
                LOGGER.log(Level.SEVERE, "DBException when calling getMap. Info: " + ex.getMessage());
            }
            putSafe(treeName, key, value);
        } catch (Error | Exception e) {
            MapDBCorruptionHandler.incrementCorruptionCounter();
            if (!isOpen()) {
                onOpen();
                putSafe(treeName, key, value);
            }
        }
    }

    /**
     * onPut runs only after an insertion into a loaded tree, so the subclass hears about each
     * changed tree name.
     */
    public void putSafe(String treeName, K key, K value) {
        NavigableMap<K, K> treeMap = getMap(treeName, true);
        if (treeMap != null) {
            treeMap.put(key, value);
            onPut(treeName);
        }
    }

    /**
     * When a general failure occurs and the store is still open, the answer is false.
     */
    public final boolean isOverlapped(String treeName, K key) {
        try {
            return isOverlappedSafe(treeName, key);
        } catch (IllegalAccessError e) {
            try {
                getMap(treeName, false);
            } catch (DBException ex) {
                MapDBCorruptionHandler.incrementCorruptionCounter();
                LOGGER.log(Level.SEVERE, "DBException when calling getMap. Info: " + ex.getMessage());
            }
            return isOverlappedSafe(treeName, key);
        } catch (Error | Exception e) {
            MapDBCorruptionHandler.incrementCorruptionCounter();
            if (!isOpen()) {
                onOpen();
                return isOverlappedSafe(treeName, key);
            }
            return false;
        }
    }

    /**
     * Treats each entry as a closed range. With {10→20}, key 15 finds floor 10→20 and 15≤20,
     * giving true; key 25 gives false because 25>20; key 5 has no floor entry and gives false.
     */
    public boolean isOverlappedSafe(String treeName, K key) {
        NavigableMap<K, K> treeMap = getMap(treeName, true);
        if (treeMap != null) {
            Map.Entry<K, K> floorEntry = treeMap.floorEntry(key);
            return floorEntry != null && (key.compareTo(floorEntry.getValue()) <= 0);
        }
        return false;
    }

    /**
     * Returns null when a general failure occurs and the store is still open.
     */
    public final Map.Entry<K, K> floorEntry(String treeName, K key) {
        try {
            return floorEntrySafe(treeName, key);
        } catch (IllegalAccessError e) {
            try {
                getMap(treeName, false);
            } catch (DBException ex) {
                MapDBCorruptionHandler.incrementCorruptionCounter();
                LOGGER.log(Level.SEVERE, "DBException when calling getMap. Info: " + ex.getMessage());
            }
            return floorEntrySafe(treeName, key);
        } catch (Error | Exception e) {
            MapDBCorruptionHandler.incrementCorruptionCounter();
            if (!isOpen()) {
                onOpen();
                return floorEntrySafe(treeName, key);
            }
            return null;
        }
    }

    /**
     * Returns the range that contains key, or null. With {10→20, 30→40}, key 35 returns 30→40; key
     * 25 finds floor 10→20 but 25>20, so it returns null.
     */
    public Map.Entry<K, K> floorEntrySafe(String treeName, K key) {
        NavigableMap<K, K> treeMap = getMap(treeName, true);
        if (treeMap != null) {
            Map.Entry<K, K> floorEntry = treeMap.floorEntry(key);
            if (null != floorEntry && floorEntry.getKey() != null && (key.compareTo(floorEntry.getValue()) <= 0)) {
                return floorEntry;
            }
        }
        return null;
    }

    /**
     * Same retry pattern as put, but the refresh goes through getSet.
     */
    public final void add(String treeName, E entry) {
        try {
            addSafe(treeName, entry);
        } catch (IllegalAccessError e) {
            try {
                getSet(treeName, false);
            } catch (DBException ex) {
                MapDBCorruptionHandler.incrementCorruptionCounter();
                LOGGER.log(Level.SEVERE, "DBException when calling getSet. Info: " + ex.getMessage());
            }
            addSafe(treeName, entry);
        } catch (Error | Exception e) {
            MapDBCorruptionHandler.incrementCorruptionCounter();
            if (!isOpen()) {
                onOpen();
                addSafe(treeName, entry);
            }
        }
    }

    /**
     * No null check: an unloadable set makes add() raise a NullPointerException, which is handled
     * by the general branch of add.
     */
    public void addSafe(String treeName, E entry) {
        Set<E> treeSet = getSet(treeName, true);
        treeSet.add(entry);
        onAdd(treeName);
    }

    /**
     * Called after each successful addSafe with the tree name.
     */
    public abstract void onAdd(String treeName);

    public abstract void onPut(String treeName);

    /**
     * onRemove runs after every path that does not throw, in addition to the direct
     * onRemovedLocked call inside removeSSafe.
     */
    public final void removeS(String treeName, E entry) {
        try {
            removeSSafe(treeName, entry);
        } catch (IllegalAccessError e) {
            try {
                getSet(treeName, false);
            } catch (DBException ex) {
                MapDBCorruptionHandler.incrementCorruptionCounter();
                LOGGER.log(Level.SEVERE, "DBException when calling getSet. Info: " + ex.getMessage());
            }
            removeSSafe(treeName, entry);
        } catch (Error | Exception e) {
            MapDBCorruptionHandler.incrementCorruptionCounter();
            if (!isOpen()) {
                onOpen();
                removeSSafe(treeName, entry);
            }
        }
        onRemove();
    }

    public void removeSSafe(String treeName, E entry) {
        Set<E> treeSet = getSet(treeName, true);
        treeSet.remove(entry);
        // Calls the hook directly, not through the onRemove wrapper.
        onRemovedLocked();
    }

   public abstract void onAddWhitelistingSource();

    public abstract void onRemoveWhitelistingSource();


    /**
     * Returns false when a general failure occurs and the store is still open.
     */
    public final boolean contains(String treeName, E entry) {
        try {
            return containsSafe(treeName, entry);
        } catch (IllegalAccessError e) {
            try {
                getSet(treeName, false);
            } catch (DBException ex) {
                MapDBCorruptionHandler.incrementCorruptionCounter();
                LOGGER.log(Level.SEVERE, "DBException when calling getSet. Info: " + ex.getMessage());
            }
            return containsSafe(treeName, entry);
        } catch (Error | Exception e) {
            MapDBCorruptionHandler.incrementCorruptionCounter();
            if (!isOpen()) {
                onOpen();
                return containsSafe(treeName, entry);
            }
            return false;
        }
    }

    /**
     * Throws NullPointerException when the set cannot be loaded; contains turns that into its
     * recovery branches.
     */
    public boolean containsSafe(String treeName, E entry) {
        Set<E> treeSet = getSet(treeName, true);
        return treeSet.contains(entry);
    }

    @Override
    public boolean isWhitelisted(ThreatSourceValue threatSourceValue, MapName mapName) {
        if (isLockRequired) {
            commitLockTryOptimisation.set(true);
            commitLock.lock();
            try {
                return isWhitelistedLocked(threatSourceValue,mapName);
            } finally {
                commitLock.unlock();
                commitLockTryOptimisation.set(false);
            }
        } else {
            return isWhitelistedLocked(threatSourceValue, mapName);
        }
    }

    /**
     * A null threatValue gives false. The tree must already be cached in the store returned by
     * ThreatStore.getThreatStore(), because exists reads only the caches. On IllegalAccessError a
     * fresh set is fetched from that store, without the cache, and checked instead.
     */
    public boolean isWhitelistedLocked(ThreatSourceValue threatSourceValue, MapName mapName) {
        if (null != threatSourceValue.threatValue) {
            String treeName = mapName.toString();
            if (ThreatStore.getThreatStore().exists(treeName)) {
                Set whitelistedSources = getSet(treeName, true);
                try {
                    return whitelistedSources.contains(threatSourceValue.threatValue);
                } catch (IllegalAccessError e) {
                    Set<String> whitelistedSources1 = ThreatStore.getThreatStore().getSet(treeName, false);
                    return whitelistedSources1.contains(threatSourceValue.threatValue);
                }
            }
        }
        return false;
    }

    @Override
    public boolean isAddressInWhitelistedSubnetRanges(K value) {
        if (isLockRequired) {
            commitLockTryOptimisation.set(true);
            commitLock.lock();
            try {
                return isAddressInWhitelistedSubnetRangesLocked(value);
            } finally {
                commitLock.unlock();
                commitLockTryOptimisation.set(false);
            }
        } else {
            return isAddressInWhitelistedSubnetRangesLocked(value);
        }
    }

    /**
     * The WHITELISTED_CIDR map holds start→end as Long values, and the casts rely on K being Long.
     * With {100→200}: value 150 finds floor 100 and 150≤200, giving true; 250 gives false; 50 has
     * no floor key and gives false.
     */
    public boolean isAddressInWhitelistedSubnetRangesLocked(K value) {
        String fileName = MapName.WHITELISTED_CIDR.toString();
        if (exists(fileName)) {
            NavigableMap<K, K> whitelistedSubnetRanges = getMap(fileName, true);
            try {
                if (whitelistedSubnetRanges.floorKey(value) == null) {
                    return false;
                }
                Long currentFloorKey = (Long) whitelistedSubnetRanges.floorKey(value);
                return currentFloorKey != null && (Long)value <= (Long)whitelistedSubnetRanges.get(currentFloorKey);
            } catch (IllegalAccessError e) {
                NavigableMap<K, K> whitelistedSubnetRanges1 = getMap(fileName, false);
                if (whitelistedSubnetRanges1.floorKey(value) != null) {
                    Long currentFloorKey = (Long) whitelistedSubnetRanges1.floorKey(value);
                    return currentFloorKey != null && (Long)value <= (Long)whitelistedSubnetRanges1.get(currentFloorKey);
                }
                return false;
            }
        }
        return false;
    }

    @Override
    public JSONObject mapAddWhitelistedSource(ThreatSourceValue threatSourceValue, MapName mapName) throws Exception {
        if (isLockRequired) {
            commitLockTryOptimisation.set(true);
            commitLock.lock();
            try {
                return mapAddWhitelistedSourceLocked(threatSourceValue,mapName);
            } finally {
                commitLock.unlock();
                commitLockTryOptimisation.set(false);
            }
        } else {
            return mapAddWhitelistedSourceLocked(threatSourceValue,mapName);
        }
    }

    /**
     * Returns JSON with STATUS, plus OVERLAPPED_RANGES and OVERLAP_RANGE_TYPE on failure. For
     * WHITELISTED_CIDR with a null value it returns an empty object. Other map names add the raw
     * value to their set.
     */
    public JSONObject mapAddWhitelistedSourceLocked(ThreatSourceValue threatSourceValue, MapName mapName) throws Exception {
        JSONObject responseJson = new JSONObject();
        if (mapName == MapName.WHITELISTED_CIDR) {
            if (null != threatSourceValue.threatValue) {
                String treeName = mapName.toString();
                // The value must have the form "start-end"; without a '-', ranges[1] throws and
                // the exception propagates. Each end is converted to a Long by
                // SubnetUtils.toInteger.
                String[] ranges = threatSourceValue.threatValue.split("-");
                Long startIP = new SubnetUtils((ranges[0].trim()) + "/32").toInteger(ranges[0].trim());
                Long endIP = new SubnetUtils((ranges[1].trim()) + "/32").toInteger(ranges[1].trim());
                NavigableMap<K, K> whitelistedSubnetRanges = getMap(treeName, true);
                try {
                    StringBuilder overlappedRanges = new StringBuilder();
                    // Each stored range is compared with the new one; a partial overlap, such as
                    // stored 10→15 with new 12→20, matches neither branch and is kept.
                    for (K key : whitelistedSubnetRanges.keySet()) {
                        Long endKeyValue = (Long) whitelistedSubnetRanges.get(key);
                        String startIPRange = IPtoCIDR.long2ip((Long) key);
                        String endIPRange = IPtoCIDR.long2ip(endKeyValue);
                        // Type 1: a stored range already covers the new one. For example, stored
                        // 10→20 and new 12→15 returns failed with "10-20", and nothing is stored.
                        if (((Long) key <= startIP) && (endKeyValue >= endIP)) {
                            responseJson.put("STATUS", "failed");
                            responseJson.put("OVERLAPPED_RANGES", (startIPRange + "-" + endIPRange));
                            responseJson.put("OVERLAP_RANGE_TYPE", 1);
                            return responseJson;
                        } else if (((Long) key >= startIP) && (endKeyValue <= endIP)) {
                            ThreatUtil.deleteWhitelistedSources(new ThreatSourceValue(ThreatFeedType.CIDR, startIPRange + "-" + endIPRange));
                            overlappedRanges.append(" ").append(startIPRange).append("-").append(endIPRange);
                        }
                    }
                    ((NavigableMap) whitelistedSubnetRanges).put(startIP, endIP);

                    // For type 2, STATUS is "failed" and lists the removed ranges, even though the
                    // new range is already stored; onAddWhitelistingSource is not called in this
                    // case.
                    if (overlappedRanges.length() > 0) {
                        responseJson.put("STATUS", "failed");
                        responseJson.put("OVERLAPPED_RANGES", overlappedRanges);
                        responseJson.put("OVERLAP_RANGE_TYPE", 2);
                        return responseJson;
                    }
                    onAddWhitelistingSource();
                    responseJson.put("STATUS", "success");
                    return responseJson;
                } catch (IllegalAccessError e) {
                    NavigableMap<K, K> whitelistedSubnetRanges1 = getMap(treeName, false);
                    StringBuilder overlappedRanges = new StringBuilder();
                    for (K key : whitelistedSubnetRanges1.keySet()) {
                        Long endKeyValue = (Long) whitelistedSubnetRanges1.get(key);
                        String startIPRange = IPtoCIDR.long2ip((Long) key);
                        String endIPRange = IPtoCIDR.long2ip(endKeyValue);
                        if (((Long) key <= startIP) && (endKeyValue >= endIP)) {
                            responseJson.put("STATUS", "failed");
                            responseJson.put("OVERLAPPED_RANGES", (startIPRange + "-" + endIPRange));
                            responseJson.put("OVERLAP_RANGE_TYPE", 1);
                            return responseJson;
                        } else if (((Long) key >= startIP) && (endKeyValue <= endIP)) {
                            ThreatUtil.deleteWhitelistedSources(new ThreatSourceValue(ThreatFeedType.CIDR, startIPRange + "-" + endIPRange));
                            overlappedRanges.append(" ").append(startIPRange).append("-").append(endIPRange);
                        }
                    }
                    ((NavigableMap) whitelistedSubnetRanges1).put(startIP, endIP);
                    mapCache.put(treeName,whitelistedSubnetRanges1);
                    if (overlappedRanges.length() > 0) {
                        responseJson.put("STATUS", "failed");
                        responseJson.put("OVERLAPPED_RANGES", overlappedRanges);
                        responseJson.put("OVERLAP_RANGE_TYPE", 2);
                        return responseJson;
                    }
                    onAddWhitelistingSource();
                    responseJson.put("STATUS", "success");
                    return responseJson;
                }
            }
        } else {
            // For set-backed lists, STATUS is "Success" with a capital S, unlike the lowercase
            // "success" of the CIDR branch.
            if (null != threatSourceValue.threatValue) {
                String treeName = mapName.toString();
                Set<E> whitelistedSources = getSet(treeName, true);
                try {
                    whitelistedSources.add((E) threatSourceValue.threatValue);
                    onAddWhitelistingSource();
                    responseJson.put("STATUS", "Success");
                } catch (IllegalAccessError e) {
                    Set<E> whitelistedSources1 = getSet(treeName, false);
                    whitelistedSources1.add((E) threatSourceValue.threatValue);
                    setCache.put(treeName,whitelistedSources1);
                    onAddWhitelistingSource();
                    responseJson.put("STATUS", "Success");
                }
            }
        }
        return responseJson;
    }

    @Override
    public void mapRemoveWhitelistedSource(ThreatSourceValue threatSourceValue, MapName mapName) {
        if (isLockRequired) {
            commitLockTryOptimisation.set(true);
            commitLock.lock();
            try {
                mapRemoveWhitelistedSourceLocked(threatSourceValue,mapName);
            } finally {
                commitLock.unlock();
                commitLockTryOptimisation.set(false);
            }
        } else {
            mapRemoveWhitelistedSourceLocked(threatSourceValue, mapName);
        }
    }

    /**
     * A CIDR range is removed only when the start key maps exactly to the given end. With 10→20
     * stored, "10-15" leaves it in place. The remove hook runs only on the normal path, not after
     * an IllegalAccessError.
     */
    public void mapRemoveWhitelistedSourceLocked(ThreatSourceValue threatSourceValue, MapName mapName) {
        if (mapName == MapName.WHITELISTED_CIDR) {
            String treeName = mapName.toString();
            if (null != threatSourceValue.threatValue && exists(treeName)) {
                String[] ranges = threatSourceValue.threatValue.split("-");
                Long startIP = new SubnetUtils((ranges[0].trim()) + "/32").toInteger(ranges[0].trim());
                Long endIP = new SubnetUtils((ranges[1].trim()) + "/32").toInteger(ranges[1].trim());
                NavigableMap<K, K> whitelistedSubnetRanges = getMap(treeName, true);
                try {
                    if (whitelistedSubnetRanges.get(startIP) != null && whitelistedSubnetRanges.get(startIP).equals(endIP)) {
                        whitelistedSubnetRanges.remove(startIP);
                        onRemoveWhitelistingSource();
                    }
                } catch (IllegalAccessError e) {
                    NavigableMap<K, K> whitelistedSubnetRanges1 = getMap(treeName, false);
                    if (whitelistedSubnetRanges1.get(startIP) != null && whitelistedSubnetRanges1.get(startIP).equals(endIP)) {
                        if(whitelistedSubnetRanges1.remove(startIP) != null) {
                            mapCache.put(treeName,whitelistedSubnetRanges1);
                        }
                    }
                }
            }
        } else {
            String treeName = mapName.toString();
            if (null != threatSourceValue.threatValue && exists(treeName)) {
                Set<E> whitelistedSources = getSet(treeName, true);
                try {
                    // The hook runs whether or not the value was present in the set.
                    whitelistedSources.remove(threatSourceValue.threatValue);
                    onRemoveWhitelistingSource();
                } catch (IllegalAccessError e) {
                    // After a refresh, the cache is updated only when the value was actually
                    // removed.
                    Set<E> whitelistedSources1 = getSet(treeName, false);
                    if(whitelistedSources1.remove(threatSourceValue.threatValue)){
                        setCache.put(treeName,whitelistedSources1);
                    }
                }
            }
        }
    }

    /**
     * unloadTreeLocked is called here without taking commitLock. onUnloadTree then takes the lock
     * to run the subclass hook, and that happens after every path that does not throw.
     */
    public final void unloadTree(String treeName) {
        try {
            unloadTreeLocked(treeName);
        } catch (NullPointerException | IllegalAccessError e) {
            try {
                getMap(treeName, false);
            } catch (DBException ex) {
                MapDBCorruptionHandler.incrementCorruptionCounter();
                LOGGER.log(Level.SEVERE, "DBException when calling getMap. Info : " + ex.getMessage());
            }
            unloadTreeLocked(treeName);
        } catch (Error | Exception e) {
            MapDBCorruptionHandler.incrementCorruptionCounter();
            if (!isOpen()) {
                onOpen();
                unloadTreeLocked(treeName);
            }
        }
        onUnloadTree();
    }

    /**
     * Same flow as unloadTree for set trees, with the refresh done through getSet.
     */
    public final void unloadSTree(String treeName) {
        try {
           unloadSTreeLocked(treeName);
        } catch (NullPointerException | IllegalAccessError e) {
            try {
                getSet(treeName, false);
            } catch (DBException ex) {
                MapDBCorruptionHandler.incrementCorruptionCounter();
                LOGGER.log(Level.SEVERE, "DBException when calling getSet. Info : " + ex.getMessage());
            }
            unloadSTreeLocked(treeName);
        } catch (Error | Exception e) {
            MapDBCorruptionHandler.incrementCorruptionCounter();
            if (!isOpen()) {
                onOpen();
                unloadSTreeLocked(treeName);
            }
        }
        onUnloadTree();
    }

    public abstract void unloadTreeLocked(String treeName);

    public abstract void unloadSTreeLocked(String treeName);

    /**
     * Wraps the subclass unload hook in commitLock when locking is enabled.
     */
    public final void onUnloadTree() {
        if (isLockRequired) {
            commitLockTryOptimisation.set(true);
            commitLock.lock();

            try {
                onUnloadTreeLocked();
            } finally {
                commitLock.unlock();
                commitLockTryOptimisation.set(false);
            }
        } else {
            onUnloadTreeLocked();
        }
    }

    public abstract void onUnloadTreeLocked();
}
