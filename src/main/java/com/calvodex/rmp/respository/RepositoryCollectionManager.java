package com.calvodex.rmp.respository;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The repositories in use while the server runs, by id.
 */
public class RepositoryCollectionManager {

    private static final RepositoryCollectionManager INSTANCE = new RepositoryCollectionManager();

    private final Map<Long, RepositoryMapper> repositories = new ConcurrentHashMap<Long, RepositoryMapper>();

    public static RepositoryCollectionManager getCollectionManager() {
        return INSTANCE;
    }

    public void registerRepository(Long repositoryId) {
        this.repositories.putIfAbsent(repositoryId, new RepositoryMapper(repositoryId));
    }

    /**
     * The repository's object, registered on first use.
     */
    public RepositoryMapper getRepositoryObject(Long repositoryId) {
        registerRepository(repositoryId);
        return this.repositories.get(repositoryId);
    }
}
