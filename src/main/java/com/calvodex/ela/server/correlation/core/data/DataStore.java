/*
 * Contract for the per-rule storage behind FieldDataContainer, plus a factory and default helpers
 * that migrate stored data. getDataStore returns a JavaHeapDataStoreImpl for any StoreType given.
 * Migration runs in two steps: populateActionBasedCorrelationMigrationData regroups one action's
 * field → value → time → doc IDs data per document, then
 * convertMigrationDataToFieldMappingContainer nests each document under its controller field and
 * value. correlationDataKeyBasedMigrator drives both steps for every action.
 */
package com.calvodex.ela.server.correlation.core.data;

import com.calvodex.ela.server.correlation.core.data.javaheap.JavaHeapDataStoreImpl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;

public interface DataStore  {

	enum StoreType{

		JAVAHEAP(0),OFFHEAP_MAPDB(1);
		
		private Integer value;
		
		public Integer getValue() {
			return value;
		}

		private StoreType(int str) {
			this.value = str;
		}
		
		/**
		 * Only 0 gives JAVAHEAP; every other int gives OFFHEAP_MAPDB.
		 */
		public static StoreType getStoreType(int v) {

			if(v == 0) {
				return JAVAHEAP;
			}
			else {
				return OFFHEAP_MAPDB;
			}
		}
		
		
	}
	
	
	public Map<String, Map<String, SortedContainer>> initializeAndLoadAvailableDataFromStore(Object identity, Set<String> fields,
																							 String controllerField);
	
	public void clearLiveData();
	
	public void flushDataFromLive();
	
	public void restoreDataFromDisk();

	public String getControllerField(Object identity);
	
	/**
	 * The storeType argument is not consulted; the other arguments go to the heap implementation's
	 * constructor.
	 */
	public static DataStore getDataStore(Long identity, Lock controller, long coldDataPeriod, StoreType storeType, Map<Long, String> ruleControllerFields) {
		return new JavaHeapDataStoreImpl(identity, controller, coldDataPeriod, ruleControllerFields);
	}
	
	public Lock getStoreSwapLock();
	
	public SortedContainer getContainerFromExistingStore(Object identity, String key, String value, long coldDataPeriod);

	/**
	 * Each action's controller field is looked up under the same ID as its data, and the result
	 * keeps those action IDs as keys.
	 */
	default Map<Object, Map<String, Map<String, Map<String, Map<String, Long>>>>> correlationDataKeyBasedMigrator(Map<Object, String> controllerField, Map<Object, Map<String, Map<String, NavigableMap<Long, List<String>>>>> data) {
		Map<Object, Map<String, Map<String, Map<String, Map<String, Long>>>>> fieldMappingContainer = new ConcurrentHashMap<>();
		data.forEach((actionId, actionMap) -> {
			Map<String, CorrelationMigrationDocData> correlationMigrationDocDataMap = populateActionBasedCorrelationMigrationData(controllerField.get(actionId), actionMap);
			Map<String, Map<String, Map<String, Map<String, Long>>>> actionData = convertMigrationDataToFieldMappingContainer(correlationMigrationDocDataMap);
			fieldMappingContainer.put(actionId, actionData);
		});

		return fieldMappingContainer;
	}

	default Map<String, Map<String, Map<String, Map<String, Long>>>> convertMigrationDataToFieldMappingContainer(Map<String, CorrelationMigrationDocData> correlationMigrationDocDataMap) {
		Map<String, Map<String, Map<String, Map<String, Long>>>> fieldMappingContainer = new ConcurrentHashMap<>();
		// Any exception during the walk, such as a document with no controller entry whose
		// controllerData is null, ends it early and returns whatever was built so far.
		try {
			correlationMigrationDocDataMap.forEach((docId, correlationMigrationDocData) -> {
				CorrelationMigrationDocData.CorrelationMigrationDocValue correlationMigrationControllerData = correlationMigrationDocData.controllerData;
				fieldMappingContainer.putIfAbsent(correlationMigrationControllerData.key, new ConcurrentHashMap<>());
				fieldMappingContainer.get(correlationMigrationControllerData.key).putIfAbsent(correlationMigrationControllerData.value, new ConcurrentHashMap<>());

				correlationMigrationDocData.values.forEach(correlationMigrationDocValue -> {
					Map<String, Map<String, Long>> fieldMapping = fieldMappingContainer.get(correlationMigrationControllerData.key).get(correlationMigrationControllerData.value);
					fieldMapping.putIfAbsent(correlationMigrationDocValue.key, new ConcurrentHashMap<>());
					// Per controller value and field, each value keeps one time; when two
					// documents carry the same value, the one visited later overwrites the time.
					fieldMapping.get(correlationMigrationDocValue.key).put(correlationMigrationDocValue.value, correlationMigrationDocData.time);

					fieldMappingContainer.get(correlationMigrationControllerData.key).put(correlationMigrationControllerData.value, fieldMapping);
				});
			});
			return fieldMappingContainer;
		} catch(Exception e) {
			return fieldMappingContainer;
		}
	}

	/**
	 * Example: with controller "host", entries host=h1 at 100 for d1 and user=bob at 200 for d1
	 * yield one record for d1 whose controllerData is host=h1 and whose values hold user=bob. The
	 * time comes from whichever entry first created the record, and later entries only add fields.
	 * LinkedHashMap keeps documents in first-seen order.
	 */
	default Map<String, CorrelationMigrationDocData> populateActionBasedCorrelationMigrationData(String controllerField, Map<String, Map<String, NavigableMap<Long, List<String>>>> correlationActionData)
	{
		Map<String, CorrelationMigrationDocData> dataMap = new LinkedHashMap<>();
		correlationActionData.forEach((key, valueMap)->{
			valueMap.forEach((value, docMap)->{
				docMap.forEach((time, docList)->{
					docList.forEach(docId->{
						CorrelationMigrationDocData correlationMigrationDocData = dataMap.get(docId);
						if(correlationMigrationDocData == null) {
							correlationMigrationDocData = new CorrelationMigrationDocData(controllerField, key, value, time);
							dataMap.put(docId, correlationMigrationDocData);
						} else {
							correlationMigrationDocData.addFieldData(controllerField, key, value);
						}
					});
				});
			});
		});
		return dataMap;
	}

	/**
	 * Holds one document's fields split into its controller field entry and all other entries,
	 * plus the time taken from the entry that created it.
	 */
	public class CorrelationMigrationDocData {
		List<CorrelationMigrationDocValue> values = new ArrayList<>();
		CorrelationMigrationDocValue controllerData;
		public final Long time;

		public CorrelationMigrationDocData(String controllerField, String key, String value, Long time) {
			if(!key.equals(controllerField)) {
				values.add(new CorrelationMigrationDocValue(key, value));
			} else {
				controllerData = new CorrelationMigrationDocValue(key, value);
			}
			this.time = time;
		}

		/**
		 * A repeated controller entry replaces the earlier one, while other fields are appended,
		 * so duplicates are kept.
		 */
		public void addFieldData(String controllerField, String key, String value) {
			if(!key.equals(controllerField)) {
				values.add(new CorrelationMigrationDocValue(key, value));
			} else {
				controllerData = new CorrelationMigrationDocValue(key, value);
			}
		}

		public static class CorrelationMigrationDocValue {
			String key;
			String value;

			public CorrelationMigrationDocValue(String key, String value) {
				this.key = key ;
				this.value = value;
			}
		}
	}
}
