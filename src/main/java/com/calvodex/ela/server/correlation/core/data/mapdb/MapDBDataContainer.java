/*
 * Wraps one MapDB file store together with its path, an owner identity and two locks, and opens
 * sorted per-container maps from it. Each container ID names a tree map inside the store.
 * getContainerFromDB wraps that map in a SortedContainer and records it in a registry keyed by the
 * ID. The store and path can be replaced through changeStore and changeFilePath, so callers
 * coordinate through the exposed store swap lock.
 */
package com.calvodex.ela.server.correlation.core.data.mapdb;

import com.calvodex.ela.server.correlation.core.data.SortedContainer;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.mapdb.DB;
import org.mapdb.Serializer;

class MapDBDataContainer {

    private String filePath;
    private DB datastore;
    /**
     * Registry of containers opened through getContainerFromDB. A repeated container ID replaces
     * the earlier entry, and package code reads or clears it through the accessors below.
     */
    private final Map<String,SortedContainer> registeredSubContainers = new HashMap<>();
    private final Object identity;
    private static final String FIELD_MAP_FILENAME_FORMAT = "%d_JH_FMC.dmp";         //Field Mapping Container File Name
    /**
     * Guards swapping of the mapdb store
     */
    private final Lock storeSwapLock = new ReentrantLock(true);
    private final Lock processingControl;

    public MapDBDataContainer(Object identity, DB datastore, String filepath,
                              Lock processingControl) {
        this.datastore = Objects.requireNonNull(datastore);
        this.filePath = Objects.requireNonNull(filepath);
        this.identity = Objects.requireNonNull(identity);
        this.processingControl = Objects.requireNonNull(processingControl);
    }

    public DB getDatastore(){
        return datastore;
    }

    public String getFilePath(){return filePath;}

    void changeStore(DB datastore){
        this.datastore = Objects.requireNonNull(datastore);
    }

    void changeFilePath(String filePath){this.filePath = Objects.requireNonNull(filePath);}

    Map<String,SortedContainer> getRegisteredContainers() {
        return registeredSubContainers;
    }

    void clearRegisteredContainers(){registeredSubContainers.clear();}

    public SortedContainer getContainerFromDB(Object identity,String field, String fieldvalue, Long coldDataPeriod, Map<String, Map<String, Long>> fieldContainer) {
        // The ID joins identity, field and value in the identity_PRE_field_PRE_value pattern, so
        // the same triple reopens the same named map.
        String containerID = MapDBUtil.getFormattedContainerID(identity.toString(),field,fieldvalue);
        return getContainerFromDB(containerID, coldDataPeriod, fieldContainer);
    }

    public SortedContainer getContainerFromDB(String containerID, Long coldDataPeriod, Map<String, Map<String, Long>> fieldContainer){
        ConcurrentNavigableMap<Long, List<String>> offHeapMap = getMapFromDB(containerID);
        SortedContainer sortedContainer = new SortedContainer(coldDataPeriod, containerID, offHeapMap, fieldContainer);
        // Each call builds a new SortedContainer over the map and replaces any registry entry with
        // the same ID.
        registeredSubContainers.put(containerID, sortedContainer);
        return sortedContainer;
    }

    public ConcurrentNavigableMap<Long, List<String>> getMapFromDB(String containerID){
        // createOrOpen returns the existing tree map of this name or creates it. Keys are Long,
        // values are string lists serialized with ELSA, and the counter keeps a stored size.
        return datastore.treeMap(containerID).counterEnable().
                valuesOutsideNodesEnable().
                keySerializer(Serializer.LONG).
                valueSerializer(Serializer.ELSA).
                createOrOpen();
    }

    /**
     * Lists the names of all named objects in the current store; MapDBDataStore matches these
     * against container ID prefixes.
     */
    public List<String> getavailableFieldList(){
        List<String> dataList = new LinkedList<>();
        datastore.getAllNames().forEach(dataList::add);
        return dataList;
    }

    public Lock getStoreSwapLock(){
        return storeSwapLock;
    }

    public Object getIdentity() {
        return identity;
    }

    public Lock getProcessingLock() {
        return processingControl;
    }

}
