/*
 * Public entry type that joins Store and DataMap; getDataStore hands off to AbstractDataStore's
 * singleton factory.
 */
package com.calvodex.ela.server.threat.data;

public interface DataStore extends Store, DataMap {

    static DataStore getDataStore(boolean ...createNew){
        return AbstractDataStore.getDataStore(createNew);
    }
}
