/*
 * Implements the correlation DataStore on top of one MapDB file per rule identity, which it
 * obtains from MapDBHandler at construction. For each action identity it restores or creates
 * SortedContainers per field and per field value. For the action's controller field, each
 * container gets a per-value mapping taken from the shared rule field mapping structure kept by
 * JavaHeapDataStoreImpl. An access flag blocks loading while the store is flushed or cleared, and
 * restoreDataFromDisk reopens the file and lifts the block.
 */
package com.calvodex.ela.server.correlation.core.data.mapdb;

import com.calvodex.ela.server.correlation.core.config.CorrConfigInfo;
import com.calvodex.ela.server.correlation.core.data.DataStore;
import com.calvodex.ela.server.correlation.core.data.SortedContainer;
import com.calvodex.ela.server.correlation.core.data.javaheap.JavaHeapDataStoreImpl;
import com.calvodex.itsf.common.io.file.FileHandler;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MapDBDataStore implements DataStore {
    private final MapDBDataContainer dataContainer;
    private final long coldDataPeriod;
    private final Long identity;
    /**
     * Maps each action identity to the controller field recorded by
     * initializeAndGetFieldMappingContainer; getControllerField returns null until that has run
     * for the identity.
     */
    private Map<Object, String> controllerFieldMap = new HashMap<>();
    private static final String DUMP_FILENAME_FORMAT = "%d_JH.dmp";
    /**
     * Cleared by flushDataFromLive and clearLiveData and set again by restoreDataFromDisk; only
     * initializeAndLoadAvailableDataFromStore checks it.
     */
    private final AtomicBoolean isDataAccessAllowed = new AtomicBoolean(true);

    /**
     * Nested as action identity, then controller field, then field value, then a string-to-Long
     * map. The same instance is put into JavaHeapDataStoreImpl's registry, so changes made here
     * are visible there.
     */
    private Map<Object, Map<String, Map<String, Map<String, Map<String, Long>>>>> ruleFieldMappingContainer;


    private static final Logger LOGGER = Logger.getLogger(MapDBDataStore.class.getName());

    /*
      Use shutdown hook to commit and close all file stores.
    */
    static {
        // Registered once when the class loads, and it asks MapDBHandler to commit and close every
        // store it holds, not only this instance's.
        Runtime.getRuntime().addShutdownHook(new Thread(()->{
            LOGGER.log(Level.INFO, "Shutdown hook received from JVM");
            MapDBHandler.commitAndCloseAll();
            LOGGER.log(Level.INFO, "MAPDB commit request completed");
        }));
    }

    public MapDBDataStore(Long identity, Lock dataController, long coldDataPeriod) {
        this.coldDataPeriod = coldDataPeriod;
        this.identity = identity;
        this.dataContainer = MapDBHandler.createNewMapDBStore(identity,dataController);
        ruleFieldMappingContainer = JavaHeapDataStoreImpl.createOrRestoreFieldContainer(identity);
        JavaHeapDataStoreImpl.getRuleFieldMappingContainer().put(Long.parseLong(identity.toString()), ruleFieldMappingContainer);
    }

    /**
     * @param childIdentity - action identity
     * @param fieldSet      - FieldSet required for correlation
     * @param controllerField - controller/source field of the action
     * @return storeContainer - Containers available for respective fields EX:['user': [['KiteBuser': container1],['RedUser': container2]]]
     */
    @Override
    public Map<String, Map<String, SortedContainer>> initializeAndLoadAvailableDataFromStore(Object childIdentity, Set<String> fieldSet, String controllerField) {

        // While access is blocked by a flush or clear, loading fails with a RuntimeException
        // instead of reading the store.
        if (isDataAccessAllowed.get()) {

            Lock storeSwapLock = dataContainer.getStoreSwapLock();
            // Held for the whole load so the container's store is not swapped between listing
            // names and opening maps.
            storeSwapLock.lock();

            try {
                List<String> availableMapContainers = dataContainer.getavailableFieldList(); //Collect each map from Mapdb

                Map<String, Map<String, SortedContainer>> convertedContainer = new ConcurrentHashMap<>();

                // Must run before the loop below, because it records the controller field that
                // getControllerField(childIdentity) compares against.
                Map<String, Map<String, Map<String, Long>>> fieldMappingContainer = initializeAndGetFieldMappingContainer(childIdentity,controllerField);

                // An empty store yields an empty per-value map for each requested field.
                if (availableMapContainers.size() == 0) {
                    fieldSet.forEach(field -> convertedContainer.put(field, new ConcurrentHashMap<>())); //No containers available. Start populating new maps for all fields
                } else {
                    // Groups the store's map names by field, mapping each field value to its
                    // container ID. Every field in fieldSet gets an entry, possibly empty, so
                    // fieldMapping below is not null.
                    Map<String, Map<String, String>> existingContainers = MapDBUtil.getMatchingMAPContainer(availableMapContainers,childIdentity,fieldSet);

                    // existingContainers has one entry per field, so this branch is taken whenever
                    // fieldSet is non-empty. An empty fieldSet falls to the else branch with
                    // nothing to add.
                    if (existingContainers != null && existingContainers.size() > 0) {
                        fieldSet.forEach(field -> {
                            Map<String, SortedContainer> fieldSourceContainer = new ConcurrentHashMap<>();
                            convertedContainer.put(field, fieldSourceContainer);
                            Map<String, String> fieldMapping = existingContainers.get(field);
                            //In those fields which are available in the datastore,check whether respective containers are available. EX: check whether container for particular user available in 'user' field
                            fieldMapping.forEach((fieldSource, containerID) -> {
                                Map<String, Map<String, Long>> fieldContainer =  new ConcurrentHashMap<>();

                                // Only the controller field's containers share a per-value map
                                // from the mapping structure. putIfAbsent keeps an already
                                // restored map, and other fields get a fresh empty map.
                                if(field.equals(getControllerField(childIdentity))){ //restoring controller/source field container
                                    fieldMappingContainer.putIfAbsent(fieldSource, new ConcurrentHashMap<>());
                                    fieldContainer = fieldMappingContainer.get(fieldSource);
                                }
                                // Opening also registers the container in dataContainer; for
                                // example, ID 7_PRE_user_PRE_alice is placed under key alice of
                                // field user.
                                fieldSourceContainer.put(fieldSource, dataContainer.getContainerFromDB(containerID, coldDataPeriod,fieldContainer));
                                //If exist, populate fieldSource(user EX:KiteBuser), container
                            });
                        });
                    } else {
                        fieldSet.forEach(field -> convertedContainer.put(field, new ConcurrentHashMap<>()));
                    }
                }
                return convertedContainer;
            } finally {
                storeSwapLock.unlock();
            }

        } else
            throw new RuntimeException("Data access blocked in store");
    }

    /*
        Fetch the source and field required for correlation and verify if it already exist or else, it will create.
     */
    public Map<String, Map<String, Map<String, Long>>> initializeAndGetFieldMappingContainer(Object childIdentity, String controllerField) {
        // A missing or empty entry for the action is replaced by a new map that is registered in
        // ruleFieldMappingContainer.
        Map<String, Map<String, Map<String, Map<String, Long>>>> fieldMappingContainer = ruleFieldMappingContainer.get(childIdentity);
        if(fieldMappingContainer == null || fieldMappingContainer.isEmpty()) {
            fieldMappingContainer = new ConcurrentHashMap<>();
            ruleFieldMappingContainer.put(childIdentity, fieldMappingContainer);
        }
        // Without a controller field the caller gets a detached empty map, and no controller field
        // is recorded.
        if(controllerField == null){
            return new ConcurrentHashMap<>();
        }
        Map<String, Map<String, Map<String, Long>>> fieldSourceMappingContainer = fieldMappingContainer.get(controllerField);
        // A new or empty controller entry records the given controllerField. An existing entry
        // records the first key the action's map iterates to, not the argument.
        if(fieldSourceMappingContainer == null || fieldSourceMappingContainer.isEmpty()){
            fieldSourceMappingContainer = new ConcurrentHashMap<>();
            fieldMappingContainer.put(controllerField, fieldSourceMappingContainer);
            setControllerField(childIdentity,controllerField);
        } else {
            setControllerField(childIdentity,fieldMappingContainer.keySet().iterator().next());
        }
        return fieldSourceMappingContainer;
    }

    private void setControllerField(Object identity, String controllerField){
        controllerFieldMap.put(identity, controllerField);
    }

    public void deleteJHFile(Long ruleID){
        // Deletes this rule's JH dump file in the live directory, named 42_JH.dmp for rule 42.
        File file = new File(CorrConfigInfo.LIVE_FILE_PATH +File.separator+String.format(DUMP_FILENAME_FORMAT, ruleID));
        if(file.exists()){
            FileHandler.deleteFile(file);
        }
    }

    @Override
    public void clearLiveData() {
        // Access is blocked first so that no new load passes the access check while the MapDB
        // store is removed and deleted.
        isDataAccessAllowed.set(false);
        MapDBHandler.deleteRuleCache(identity);
        deleteJHFile(identity);
    }

    @Override
    public Lock getStoreSwapLock() {
        return dataContainer.getStoreSwapLock();
    }

    /*
        Open or create the container for the given field value
     */
    @Override
    public SortedContainer getContainerFromExistingStore(Object identity, String key, String value, long coldDataPeriod){
        Map<String, Map<String, Map<String, Map<String, Long>>>> actionFieldContainer = ruleFieldMappingContainer.get(identity);
         Map<String, Map<String, Long>> fieldDataContainer = null;

        try {
            // Only the controller field, compared ignoring case, gets a per-value mapping, created
            // on first use; other keys pass null. If the lookup throws, for instance when no
            // controller field is recorded for the identity, the container is still opened with
            // the mapping as far as it got.
            if (getControllerField(identity).equalsIgnoreCase(key)) {
                Map<String, Map<String, Map<String, Long>>> fieldMapContainer = actionFieldContainer.get(key);
                 fieldDataContainer = fieldMapContainer.get(value);
                if (fieldDataContainer == null) {
                    fieldDataContainer = new ConcurrentHashMap<>();
                    fieldMapContainer.put(value, fieldDataContainer);
                }
            }
        } catch(Exception e) {
            return dataContainer.getContainerFromDB(identity,key, value, coldDataPeriod, fieldDataContainer);
        }
        return dataContainer.getContainerFromDB(identity,key, value, coldDataPeriod, fieldDataContainer);
    }

    @Override
    public void flushDataFromLive() {
        // Loads are blocked before the store is committed and closed; restoreDataFromDisk lifts
        // the block.
        isDataAccessAllowed.set(false);
        MapDBUtil.commitAndCloseMapDBStore(dataContainer.getDatastore());
    }

    @Override
    public void restoreDataFromDisk() {
        // Reopens the file at the recorded path and installs it before access is re-enabled;
        // openMapDBFile returns null when that file no longer exists.
        dataContainer.changeStore(MapDBUtil.openMapDBFile(new File(dataContainer.getFilePath())));
        isDataAccessAllowed.set(true);
    }

    @Override
    public String getControllerField(Object actionId) {
        return controllerFieldMap.get(actionId);
    }
}
