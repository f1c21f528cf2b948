package com.calvodex.framework.persistence;

import com.adventnet.persistence.Persistence;

/**
 * Database access of the agent framework. The implementation is named by
 * ME_PERSISTENCE_CLASSNAME of conf/MEProductLoaderProperties/MEProductLoader.properties.
 */
public interface MEPersistenceAPI {

    Persistence getPersistence();
}
