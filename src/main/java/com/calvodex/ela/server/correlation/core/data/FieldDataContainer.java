/*
 * Per-rule index from field name → field value → SortedContainer, loaded from a DataStore when
 * built. The outer map is an immutable copy, so the set of fields is fixed, while the inner maps
 * from the store receive containers created lazily. store files a document under its field and
 * value and, when the log carries the controller field, also records under that controller value's
 * container that key=value was seen at that time. Lookups hold sync and, on a miss, also the
 * store's swap lock.
 */
package com.calvodex.ela.server.correlation.core.data;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.calvodex.ela.server.correlation.core.config.CorrConfigInfo;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FieldDataContainer implements Serializable {
	
	private static final long serialVersionUID = 1L;
    private final Map<String, Map<String, SortedContainer>> container;
    private final DataStore dataStore;
    private final String controllerField;
    private final Object identity;
    private final Lock sync = new ReentrantLock();
	private final long coldDataPeriod;
	
    private static final Logger LOGGER = Logger.getLogger(FieldDataContainer.class.getName());

    public FieldDataContainer(DataStore dataStore, Object identity, long coldDataPeriod){
    	// Default form: one field, DEFAULT_FIELD, and no controller field.
    	this(dataStore, identity, ImmutableSet.of(CorrConfigInfo.DEFAULT_FIELD), null, null, coldDataPeriod);
    }
    
    
    public FieldDataContainer(DataStore dataStore, Object identity, Set<String> fields, String controllerField, String variableControllerField, long coldDataPeriod){
		this.coldDataPeriod = coldDataPeriod;
		this.dataStore = Objects.requireNonNull(dataStore);
    	this.identity = Objects.requireNonNull(identity);
    	Map<String, Map<String, SortedContainer>> availableFieldMap = dataStore.initializeAndLoadAvailableDataFromStore(identity, fields, controllerField);
		// The controller field is read back from the store rather than taken from the argument.
		this.controllerField = dataStore.getControllerField(identity);
    	// ImmutableMap.copyOf rejects null keys and values, so the store must return a map without
    	// them.
    	container = ImmutableMap.copyOf(availableFieldMap);
    }
    
    
    /**
     * Example: with controller field "host" and log {host: "H1", user: "bob"}, store("user",
     * "bob", 100, d1, log) stores d1 under user/bob and records user=bob at 100 under host/"h1",
     * since the controller value is lowercased. A field the index lacks skips the document, and
     * storing the controller field itself adds no mapping.
     */
    public void store(String key, String value, Long time, String docID, Map<?, ?> log){
         SortedContainer dataContainer = getContainer(key, value); 
         if(dataContainer != null){
        	dataContainer.store(time, docID, key, value);
         } 
         Object controllerSource = null;
		if(log != null && controllerField != null) {
			controllerSource = log.get(controllerField);
		}
		if(controllerSource != null && !key.equals(controllerField)) {
			storeMappingData(controllerField, controllerSource.toString().toLowerCase(), key, value, time);
		}
    }

	public Object getControllerSource(Map log) {
    	return log.get(controllerField);
	}

    /**
     * Holds sync across both the lookup and the write, so the container cannot be swapped in
     * between.
     */
    public void storeMappingData(String field, String fieldSource, String key, String value, Long time) {
		sync.lock();
    	try {
			SortedContainer dataContainer = getContainerInternal(field, fieldSource);
			if (dataContainer != null) {
				dataContainer.storeFieldMapping(key, value, time);
			}
		}
		finally {
			sync.unlock();
		}
    }
    
    public void store(Long time, String docID){
    	store(CorrConfigInfo.DEFAULT_FIELD, CorrConfigInfo.DEFAULT_FIELD_VALUE, time, docID, null);
    }
    
    public SortedContainer getContainer(){
    	return getContainer(CorrConfigInfo.DEFAULT_FIELD, CorrConfigInfo.DEFAULT_FIELD_VALUE);
    }
    
    
    public String getControllerField() {
		return controllerField;
	}
    public SortedContainer getContainer(String key, String value){
		sync.lock();
    	try {
	    	return getContainerInternal(key, value);
		}
		finally {
			sync.unlock();
		}
    }
    
    /**
     * Callers must hold sync. An unknown field returns null; a value not yet seen is fetched from
     * the store under its swap lock and cached in the inner map for later calls.
     */
    private SortedContainer getContainerInternal(String key, String value) {
    	Map<String, SortedContainer> fieldSource = container.get(key);
    	if(fieldSource == null){
    		return null;
    	}
    	SortedContainer dataContainer = fieldSource.get(value);
    	if(dataContainer == null){
    		Lock lock = dataStore.getStoreSwapLock();
    		lock.lock();
    		try{
    			dataContainer = dataStore.getContainerFromExistingStore(identity, key, value, coldDataPeriod);
    		}
    		finally {
    			lock.unlock();
    		}
        	fieldSource.put(value, dataContainer);
        }
		return dataContainer;
    }

    
    public Map<String, Map<String, SortedContainer>> getDirectMap(){
    	return container;
    }
    
    
    
    /**
     * Asks every SortedContainer of every field to drop its cold document info, logging the rule
     * identity and field count first.
     */
    void removeColdDocInfo(){
    	LOGGER.log(Level.INFO, "Total Fields for ruleID - {0}  {1}", new Object[]{identity, container.size()});
    	container.forEach((field, fieldcon)->{
    		fieldcon.forEach( (fieldvalue, container)->{
    			container.removeColdDocInfo();
    		});
    	});
    }


	@Override
	public String toString() {
		return "FieldDataContainer{" +
				"container=" + container +
				'}';
	}
}
