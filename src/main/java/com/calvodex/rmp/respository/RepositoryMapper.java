package com.calvodex.rmp.respository;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What a repository (or the node holding it) is being used for right now, so that conflicting
 * work waits: operations on the node itself, or the moving of a backup's data to another
 * repository.
 */
public class RepositoryMapper {

    public enum Modules {
        NODE_OPERATIONS,
        EXCHANGE_REPOSITORY_CHANGE,
        EXCHANGE_BACKUP
    }

    private final long repositoryId;
    private final Map<String, Integer> inUse = new ConcurrentHashMap<String, Integer>();

    public RepositoryMapper(long repositoryId) {
        this.repositoryId = repositoryId;
    }

    public long getRepositoryId() {
        return this.repositoryId;
    }

    private static String key(Modules module, Long id) {
        return module.name() + (id == null ? "" : ":" + id);
    }

    public boolean isNodeInUse(Modules module) {
        return isNodeInUse(module, null);
    }

    /**
     * Whether the module uses the repository for the given id (e.g. backup id), or at all when
     * the id is null.
     */
    public boolean isNodeInUse(Modules module, Long id) {
        if (id != null) {
            return this.inUse.containsKey(key(module, id));
        }
        for (String key : this.inUse.keySet()) {
            if (key.equals(module.name()) || key.startsWith(module.name() + ":")) {
                return true;
            }
        }
        return false;
    }

    public synchronized void acquire(Modules module, Long id) {
        this.inUse.merge(key(module, id), 1, Integer::sum);
    }

    public synchronized void release(Modules module, Long id) {
        this.inUse.computeIfPresent(key(module, id), (key, count) -> count > 1 ? count - 1 : null);
    }
}
