/*
 * Base for the threat data store: a lazily created singleton that caches named trees (maps of
 * ThreatSourceData keyed by IP or by URL hash) in a HashMap and leaves loading, committing,
 * opening, closing, removal and unloading to subclasses through abstract Locked hooks. Each public
 * operation runs its Locked counterpart under one shared ReentrantLock unless the static
 * isLockRequired flag is off. Lookups and writes treat IllegalAccessError as a sign of MapDB
 * corruption: they bump MapDBCorruptionHandler's counter, force a reload of the tree and retry
 * once. A background thread commits and persists on a fixed delay, and a shutdown hook commits and
 * closes.
 */
package com.calvodex.ela.server.threat.data;

import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ela.server.threat.config.ThreatConfigInfo;
import com.calvodex.ela.server.threat.constants.MapName;
import com.calvodex.ela.server.threat.constants.ThreatConstants;
import com.calvodex.ela.server.threat.util.ThreatUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.NavigableMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mapdb.DBException;

abstract class AbstractDataStore implements DataStore {
    private static final Logger LOGGER = Logger.getLogger(AbstractDataStore.class.getName());

    /**
     * Maps each tree name to its loaded map; it is a plain HashMap, so the wrappers rely on
     * commitLock to serialise access to it.
     */
    private final HashMap<String, NavigableMap<?, ?>> trees;
    /**
     * Volatile so that the unsynchronised first null check in getDataStore sees a fully published
     * instance.
     */
    private static volatile DataStore dataStore;
    /**
     * Static, so turning it off removes locking for every instance; the wrappers then call their
     * Locked variants directly and skip all of their recovery handling.
     */
    protected static boolean isLockRequired = true;
    /**
     * Reentrant, which lets a wrapper call another wrapper while it already holds the lock, for
     * example getThreatData retrying through getTree.
     */
    private final ReentrantLock commitLock;
    /**
     * Set before lock() and cleared after unlock(), so isLocked reports that some thread holds or
     * is waiting for commitLock; it is one flag rather than a count, so the first of several
     * overlapping calls to finish clears it.
     */
    private final AtomicBoolean commitLockTryOptimisation;

    protected static HashSet<String> modifiedTrees = new HashSet<>();

    /**
     * Starts one background thread that runs onCommit and then onPersist, first after
     * THREAT_SCHEDULES_INITIAL_DELAY and then the configured compact period in milliseconds after
     * each run ends. It also registers a shutdown hook that commits and then closes. Each new
     * instance gets its own thread and hook, so every instance that getDataStore forces adds
     * another of each.
     */
    public AbstractDataStore() {
        trees = new HashMap<>();
        commitLock = new ReentrantLock();
        commitLockTryOptimisation = new AtomicBoolean(false);

        // beforeExecute renames the worker thread before each task, so the scheduler can be told
        // apart in thread dumps.
        final ScheduledExecutorService SCHEDULED_EXECUTOR_SERVICE = new ScheduledThreadPoolExecutor(1) {
            protected void beforeExecute(Thread thread, Runnable runnable) {
                super.beforeExecute(thread, runnable);
                thread.setName("threatmanagement[scheduler]");
            }
        };
        SCHEDULED_EXECUTOR_SERVICE.scheduleWithFixedDelay(() -> {
            this.onCommit();
            this.onPersist();
        }, ThreatConstants.THREAT_SCHEDULES_INITIAL_DELAY, ThreatConfigInfo.getDefaultMapdbCompactTimeperiod(), TimeUnit.MILLISECONDS);

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            LOGGER.log(Level.INFO, "Shutdown hook received by DataStore");
            this.onCommit();
            this.onClose();
            LOGGER.log(Level.INFO, "DataStore Shutdown hook processing completed");
        }));
    }

    /**
     * Lazily creates the singleton from the class name that ObjectFactory maps to
     * THREAT_DATA_CLASS; that class needs an accessible no-argument constructor. Passing true
     * replaces any existing instance. If creation fails for any reason, the method logs the error
     * and returns null, and the dataStore field keeps its previous value.
     */
    public static DataStore getDataStore(boolean ...createNew) {
        if (dataStore == null || (createNew.length>0 && createNew[0])) {
            // Locks on the AbstractThreatStore class object; the second check stops two threads
            // that both saw null from creating two instances.
            synchronized (AbstractThreatStore.class) {
                if (dataStore == null || (createNew.length>0 && createNew[0])) {
                    try {
                        dataStore = (DataStore) Class.forName(ObjectFactory.getImplClass("THREAT_DATA_CLASS")).newInstance();
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Exception when creating DataStore object.", e);
                        return null;
                    }
                }
            }
        }
        return dataStore;
    }

    /**
     * Reads the IP entry under the lock. On an IllegalAccessError it counts a corruption, reloads
     * the current IP tree while bypassing the cache, and retries once; a second failure propagates
     * to the caller.
     */
    @Override
    public final ThreatSourceData getThreatData(Long ip) {
        if (isLockRequired) {
            commitLockTryOptimisation.set(true);
            commitLock.lock();
            try {
                return getThreatDataLocked(ip);
            } catch (IllegalAccessError e) {
                MapDBCorruptionHandler.incrementCorruptionCounter();
                getTree(ThreatStore.getL3CAnalyticsCurrentVersionTreeName(ThreatUtil.providerId, MapName.IP), false);
                return getThreatDataLocked(ip);
            } finally {
                commitLock.unlock();
                commitLockTryOptimisation.set(false);
            }
        }else {
            return getThreatDataLocked(ip);
        }
    }

    /**
     * Finds the current-version IP tree for the active provider through a cached getTree, which
     * re-enters the lock; returns null when the tree cannot be loaded or the IP is absent.
     */
    public ThreatSourceData getThreatDataLocked(Long ip) {
        NavigableMap<Long, ThreatSourceData> ipThreatInfos = (NavigableMap<Long, ThreatSourceData>) getTree(ThreatStore.getL3CAnalyticsCurrentVersionTreeName(ThreatUtil.providerId, MapName.IP), true);
        if (ipThreatInfos != null) {
            return ipThreatInfos.get(ip);
        }
        return null;
    }

    /**
     * Uses the same corruption retry as the IP overload, against the URL tree.
     */
    @Override
    public final ThreatSourceData getThreatData(String urlHash) {
        if (isLockRequired) {
            commitLockTryOptimisation.set(true);
            commitLock.lock();
            try {
                return getThreatDataLocked(urlHash);
            } catch (IllegalAccessError e) {
                MapDBCorruptionHandler.incrementCorruptionCounter();
                getTree(ThreatStore.getL3CAnalyticsCurrentVersionTreeName(ThreatUtil.providerId, MapName.URL), false);
                return getThreatDataLocked(urlHash);
            } finally {
                commitLock.unlock();
                commitLockTryOptimisation.set(false);
            }
        }else {
            return getThreatDataLocked(urlHash);
        }
    }

    /**
     * URL-hash counterpart of the IP lookup; returns null when the tree or the key is missing.
     */
    public ThreatSourceData getThreatDataLocked(String urlHash) {
        NavigableMap<String, ThreatSourceData> urlThreatInfos = (NavigableMap<String, ThreatSourceData>) getTree(ThreatStore.getL3CAnalyticsCurrentVersionTreeName(ThreatUtil.providerId, MapName.URL), true);
        if (urlThreatInfos != null) {
            return urlThreatInfos.get(urlHash);
        }
        return null;
    }

    /**
     * Fetches a tree under the lock; passing cache as false reloads it through the subclass loader
     * even when it is already cached, which is how the corruption paths replace a broken map.
     */
    public NavigableMap<?, ?> getTree(String treeName, boolean cache) {
        if (isLockRequired) {
            commitLockTryOptimisation.set(true);
            commitLock.lock();
            try {
                return getTreeLocked(treeName, cache);
            } finally {
                commitLock.unlock();
                commitLockTryOptimisation.set(false);
            }
        }else {
            return getTreeLocked(treeName, cache);
        }
    }

    /**
     * compute keeps the cached map only when cache is true and a map exists. Otherwise it calls
     * the abstract loader and stores the result, and a null result removes the entry. A
     * NullPointerException or DBException is logged and yields null, and the earlier entry stays
     * as it was.
     */
    protected NavigableMap<?, ?> getTreeLocked(String treeName, boolean cache) {
        try {
            // without cache the tree is reloaded and replaces the cached entry
            return trees.compute(treeName, (tN, value) -> cache && value != null ? value : getTreeLocked(tN));
        } catch (NullPointerException | DBException e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in getTreeLocked. treeName: {0}, exception:{1}", new Object[]{treeName, e.getMessage()});
            return null;
        }
    }

    /**
     * Returns the live cache map itself, so the lock covers only the return and not what the
     * caller later does with the map.
     */
    protected HashMap<String, NavigableMap<?, ?>> getTrees() {
        if (isLockRequired) {
            commitLockTryOptimisation.set(true);
            commitLock.lock();
            try {
                return getTreesLocked();
            } finally {
                commitLock.unlock();
                commitLockTryOptimisation.set(false);
            }
        }else {
            return getTreesLocked();
        }
    }

    protected HashMap<String, NavigableMap<?, ?>> getTreesLocked() {
        try {
            return trees;
        } catch (NullPointerException nullPointerException) {
            return null;
        }
    }

    /**
     * Subclass hook that loads one tree by name from the backing store; it is called from inside
     * the cache's compute.
     */
    protected abstract NavigableMap<?, ThreatSourceData> getTreeLocked(String treeName);

    @Override
    public final boolean exists(String treeName) {
        if (isLockRequired) {
            commitLockTryOptimisation.set(true);
            commitLock.lock();
            try {
                return existsLocked(treeName);
            } finally {
                commitLock.unlock();
                commitLockTryOptimisation.set(false);
            }
        }else {
            return existsLocked(treeName);
        }
    }

    /**
     * Checks only the in-memory cache, so a tree that exists in the store but has not been loaded
     * yet reports false.
     */
    protected boolean existsLocked(String treeName) {
        return trees.containsKey(treeName);
    }

    /**
     * Builds a JSON object of tree name to entry count without taking the lock. A JSONException is
     * logged and that tree is skipped; an IllegalAccessError counts a corruption and records the
     * size of a freshly reloaded copy instead.
     */
    @Override
    public String getStats() {
        JSONObject stats = new JSONObject();
        trees.keySet().forEach(tree -> {
            try {
                stats.put(tree, trees.get(tree).size());
            } catch (JSONException e) {
                LOGGER.log(Level.SEVERE, "Exception when getting stats for treeName: {0}, exception:{1}", new Object[]{tree, e.getMessage()});
            } catch (IllegalAccessError e) {
                MapDBCorruptionHandler.incrementCorruptionCounter();
                stats.put(tree, getTree(tree, false).size());
            }
        });
        return stats.toString();
    }

    @Override
    public final boolean isOpen() {
        if (isLockRequired) {
            commitLockTryOptimisation.set(true);
            commitLock.lock();
            try {
                return isOpenLocked();
            } finally {
                commitLock.unlock();
                commitLockTryOptimisation.set(false);
            }
        }else {
            return isOpenLocked();
        }
    }

    protected abstract boolean isOpenLocked();

    @Override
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
        }else {
            onOpenLocked();
        }
    }

    protected abstract void onOpenLocked();

    /**
     * Removes a tree under the lock, with two recovery paths. A NullPointerException or
     * IllegalAccessError counts a corruption, reloads the tree and retries once. Any other
     * throwable counts a corruption and retries only if the store reports closed and is reopened;
     * otherwise the failure is dropped. With locking off, no recovery runs and exceptions
     * propagate.
     */
    @Override
    public final void removeTree(String treeName) {
        if (isLockRequired) {
            commitLockTryOptimisation.set(true);
            commitLock.lock();
            try {
                removeTreeLocked(treeName);
            } catch (NullPointerException | IllegalAccessError e) {
                MapDBCorruptionHandler.incrementCorruptionCounter();
                getTree(treeName, false);
                removeTreeLocked(treeName);
            } catch (Error | Exception e) {
                MapDBCorruptionHandler.incrementCorruptionCounter();
                if(!isOpen()){
                    onOpen();
                    removeTreeLocked(treeName);
                }
            } finally {
                commitLock.unlock();
                commitLockTryOptimisation.set(false);
            }
        }else {
            removeTreeLocked(treeName);
        }
        // Runs after the lock is released and takes the lock again on its own, so the notification
        // is not atomic with the removal.
        onRemoveTree(treeName);
    }

    protected abstract void removeTreeLocked(String treeName);

    /**
     * Called by the scheduler and the shutdown hook as well as by other callers; the lock keeps a
     * commit from interleaving with wrapped reads and writes.
     */
    @Override
    public final void onCommit() {
        if (isLockRequired) {
            commitLockTryOptimisation.set(true);
            commitLock.lock();
            try {
                onCommitLocked();
            } finally {
                commitLock.unlock();
                commitLockTryOptimisation.set(false);
            }
        }else {
            onCommitLocked();
        }
    }

    protected abstract void onCommitLocked();

    @Override
    public final void onClose() {
        if (isLockRequired) {
            commitLockTryOptimisation.set(true);
            commitLock.lock();
            try {
                onCloseLocked();
            } finally {
                commitLock.unlock();
                commitLockTryOptimisation.set(false);
            }
        }else {
            onCloseLocked();
        }
    }

    protected abstract void onCloseLocked();

    /**
     * Returns the flag rather than querying the lock itself, and always returns false when locking
     * is off.
     */
    @Override
    public boolean isLocked() {
        return isLockRequired ? commitLockTryOptimisation.get() : false;
    }

    @Override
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
        }else {
            onRemoveTreeLocked(treeName);
        }
    }

    protected abstract void onRemoveTreeLocked(String treeName);

    /**
     * Also catches NullPointerException for the retry, because getScoreLocked loads through the
     * cache directly, so a loader failure reaches this method uncaught.
     */
    @Override
    public Long getScore(Long ip) {
        if (isLockRequired) {
            commitLockTryOptimisation.set(true);
            commitLock.lock();
            try {
                return getScoreLocked(ip);
            } catch (NullPointerException | IllegalAccessError e) {
                MapDBCorruptionHandler.incrementCorruptionCounter();
                getTree(ThreatStore.getL3CAnalyticsCurrentVersionTreeName(ThreatUtil.providerId, MapName.IP), false);
                return getScoreLocked(ip);
            } finally {
                commitLock.unlock();
                commitLockTryOptimisation.set(false);
            }
        }else {
            return getScoreLocked(ip);
        }
    }

    /**
     * Calls compute on the cache directly instead of getTree, and loads the IP tree only when it
     * is absent; returns the entry's reputation, or null when the tree or the entry is missing.
     */
    public Long getScoreLocked(Long ip) {
        Long reputation = null;
        String treeName = ThreatStore.getL3CAnalyticsCurrentVersionTreeName(ThreatUtil.providerId, MapName.IP);
        NavigableMap<Long, ThreatSourceData> ipThreatInfos = (NavigableMap<Long, ThreatSourceData>) trees.compute(treeName, (key, value) -> value != null ? value : getTreeLocked(treeName));
        if (ipThreatInfos != null) {
            ThreatSourceData ipThreatData = ipThreatInfos.get(ip);
            reputation = ipThreatData != null ? ipThreatData.reputation : null;
        }
        return reputation;
    }

    /**
     * Same retry as getScore, returning the stored categories.
     */
    @Override
    public JSONArray getCategories(Long ip) {
        if (isLockRequired) {
            commitLockTryOptimisation.set(true);
            commitLock.lock();
            try {
                return getCategoriesLocked(ip);
            } catch (NullPointerException | IllegalAccessError e) {
                MapDBCorruptionHandler.incrementCorruptionCounter();
                getTree(ThreatStore.getL3CAnalyticsCurrentVersionTreeName(ThreatUtil.providerId, MapName.IP), false);
                return getCategoriesLocked(ip);
            } finally {
                commitLock.unlock();
                commitLockTryOptimisation.set(false);
            }
        }else {
            return getCategoriesLocked(ip);
        }
    }

    /**
     * Returns the entry's categories array itself rather than a copy, or null when the tree or the
     * entry is missing.
     */
    public JSONArray getCategoriesLocked(Long ip) {
        JSONArray categories = null;
        String treeName = ThreatStore.getL3CAnalyticsCurrentVersionTreeName(ThreatUtil.providerId, MapName.IP);
        NavigableMap<Long, ThreatSourceData> ipThreatInfos = (NavigableMap<Long, ThreatSourceData>) trees.compute(treeName, (key, value) -> value != null ? value : getTreeLocked(treeName));
        if (ipThreatInfos != null) {
            ThreatSourceData ipThreatData = ipThreatInfos.get(ip);
            categories = ipThreatData != null ? ipThreatData.categories : null;
        }
        return categories;
    }

    /**
     * URL-hash counterpart of the IP score lookup, with the same retry.
     */
    @Override
    public Long getScore(String urlHash) {
        if (isLockRequired) {
            commitLockTryOptimisation.set(true);
            commitLock.lock();
            try {
                return getScoreLocked(urlHash);
            } catch (NullPointerException | IllegalAccessError e) {
                MapDBCorruptionHandler.incrementCorruptionCounter();
                getTree(ThreatStore.getL3CAnalyticsCurrentVersionTreeName(ThreatUtil.providerId, MapName.URL), false);
                return getScoreLocked(urlHash);
            } finally {
                commitLock.unlock();
                commitLockTryOptimisation.set(false);
            }
        }else {
            return getScoreLocked(urlHash);
        }
    }

    public Long getScoreLocked(String urlHash) {
        Long reputation = null;
        String treeName = ThreatStore.getL3CAnalyticsCurrentVersionTreeName(ThreatUtil.providerId, MapName.URL);
        NavigableMap<String, ThreatSourceData> urlThreatInfos = (NavigableMap<String, ThreatSourceData>) trees.compute(treeName, (key, value) -> value != null ? value : getTreeLocked(treeName));
        if (urlThreatInfos != null) {
            ThreatSourceData urlThreatData = urlThreatInfos.get(urlHash);
            reputation = urlThreatData != null ? urlThreatData.reputation : null;
        }
        return reputation;
    }

    @Override
    public JSONArray getCategories(String urlHash) {
        if (isLockRequired) {
            commitLockTryOptimisation.set(true);
            commitLock.lock();
            try {
                return getCategoriesLocked(urlHash);
            } catch (NullPointerException | IllegalAccessError e) {
                MapDBCorruptionHandler.incrementCorruptionCounter();
                getTree(ThreatStore.getL3CAnalyticsCurrentVersionTreeName(ThreatUtil.providerId, MapName.URL), false);
                return getCategoriesLocked(urlHash);
            } finally {
                commitLock.unlock();
                commitLockTryOptimisation.set(false);
            }
        }else {
            return getCategoriesLocked(urlHash);
        }
    }

    public JSONArray getCategoriesLocked(String urlHash) {
        JSONArray categories = null;
        String treeName = ThreatStore.getL3CAnalyticsCurrentVersionTreeName(ThreatUtil.providerId, MapName.URL);
        NavigableMap<String, ThreatSourceData> urlThreatInfos = (NavigableMap<String, ThreatSourceData>) trees.compute(treeName, (key, value) -> value != null ? value : getTreeLocked(treeName));
        if (urlThreatInfos != null) {
            ThreatSourceData urlThreatData = urlThreatInfos.get(urlHash);
            categories = urlThreatData != null ? urlThreatData.categories : null;
        }
        return categories;
    }

    /**
     * Not wrapped in the lock itself; putSafe takes it only inside getTree. An IllegalAccessError
     * reloads the tree and retries once. Any other throwable counts a corruption, and the write is
     * retried only if the store reports closed and is reopened; otherwise the write is lost.
     */
    @Override
    public void put(String treeName, Long ip, ThreatSourceData threatSourceData) {
        try {
            putSafe(treeName, ip, threatSourceData);
        } catch (IllegalAccessError e) {
            MapDBCorruptionHandler.incrementCorruptionCounter();
            getTree(treeName, false);
            putSafe(treeName, ip, threatSourceData);
        } catch (Error | Exception e) {
            MapDBCorruptionHandler.incrementCorruptionCounter();
            if(!isOpen()){
                onOpen();
                putSafe(treeName, ip, threatSourceData);
            }
        }
    }

    /**
     * Fetches the cached tree, writes the entry and notifies onPut. When the tree cannot be
     * loaded, nothing is written and onPut is not called. The map write and onPut run after
     * getTree has released the lock.
     */
    public void putSafe(String treeName, Long ip, ThreatSourceData threatSourceData) {
        NavigableMap<Long, ThreatSourceData> ipTree = (NavigableMap<Long, ThreatSourceData>) getTree(treeName, true);
        if (ipTree != null) {
            ipTree.put(ip, threatSourceData);
            onPut(treeName);
        }
    }

    /**
     * URL-hash counterpart of the IP write, with the same recovery.
     */
    @Override
    public void put(String treeName, String urlHash, ThreatSourceData threatSourceData) {
        try {
            putSafe(treeName, urlHash, threatSourceData);
        } catch (IllegalAccessError e) {
            MapDBCorruptionHandler.incrementCorruptionCounter();
            getTree(treeName, false);
            putSafe(treeName, urlHash, threatSourceData);
        } catch (Error | Exception e) {
            MapDBCorruptionHandler.incrementCorruptionCounter();
            if(!isOpen()){
                onOpen();
                putSafe(treeName, urlHash, threatSourceData);
            }
        }
    }

    public void putSafe(String treeName, String urlHash, ThreatSourceData threatSourceData) {
        NavigableMap<String, ThreatSourceData> urlTree = (NavigableMap<String, ThreatSourceData>) getTree(treeName, true);
        if (urlTree != null) {
            urlTree.put(urlHash, threatSourceData);
            onPut(treeName);
        }
    }

    /**
     * Subclass hook told the tree name after each write made through putSafe.
     */
    protected abstract void onPut(String treeName);

    /**
     * Uses the same recovery as removeTree around the subclass unload, then calls onUnloadTree,
     * which takes the lock again separately.
     */
    @Override //to remove the tree from the jvm heap.
    public final void unloadTree(String treeName) {
        if (isLockRequired) {
            commitLockTryOptimisation.set(true);
            commitLock.lock();
            try {
                unloadTreeLocked(treeName);
            } catch (NullPointerException | IllegalAccessError e) {
                MapDBCorruptionHandler.incrementCorruptionCounter();
                getTree(treeName, false);
                unloadTreeLocked(treeName);
            } catch (Error | Exception e) {
                MapDBCorruptionHandler.incrementCorruptionCounter();
                if(!isOpen()){
                    onOpen();
                    unloadTreeLocked(treeName);
                }
            }
            finally {
                commitLock.unlock();
                commitLockTryOptimisation.set(false);
            }
        }else {
            unloadTreeLocked(treeName);
        }
        onUnloadTree();
    }

    protected abstract void unloadTreeLocked(String treeName);

    @Override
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
        }else {
            onUnloadTreeLocked();
        }
    }

    protected abstract void onUnloadTreeLocked();
}
