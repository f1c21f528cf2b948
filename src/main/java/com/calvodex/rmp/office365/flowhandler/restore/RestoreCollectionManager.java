/*
 * Keeps one process-wide map of restores by id through the shared instance. Registration, lookup,
 * removal and stop requests all go through this map, which is concurrent.
 */
package com.calvodex.rmp.office365.flowhandler.restore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

/**
 * The restores queued or running, by restore id.
 */
public class RestoreCollectionManager {

    private static final RestoreCollectionManager INSTANCE = new RestoreCollectionManager();

    private final Map<Long, Restore> restores = new ConcurrentHashMap<Long, Restore>();

    public static RestoreCollectionManager getCollectionManager() {
        return INSTANCE;
    }

    public void registerRestore(Long restoreId, JSONArray mailboxIds) {
        // Registering an id again keeps the first Restore and its mailbox ids.
        this.restores.putIfAbsent(restoreId, new Restore(restoreId, mailboxIds));
    }

    public Restore getRestoreObject(Long restoreId) {
        return this.restores.get(restoreId);
    }

    public void removeRestore(Long restoreId) {
        this.restores.remove(restoreId);
    }

    /**
     * Asks the account's restores (restoreId -1 for all of them) to stop.
     */
    public void stopRestoresOfAccount(long accountId, long restoreId) {
        for (Restore restore : this.restores.values()) {
            // A restore whose account id is still -1, because no collector has set it, matches no
            // account and is not stopped.
            if (restore.getAccountId() == accountId && (restoreId == -1 || restore.getRestoreId() == restoreId)) {
                restore.stop();
            }
        }
    }
}
