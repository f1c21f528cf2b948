/*
 * Keeps correlation data for one rule identity in nested in-memory maps and persists it as
 * serialized dump files in the configured live directory. On construction and in
 * restoreDataFromDisk the field-mapping dump is read first, then document data comes from a legacy
 * dump, a V2 dump or a translated MapDB file, and both containers are registered in static maps
 * keyed by identity so a JVM shutdown hook can dump every live store. flushDataFromLive and
 * clearLiveData block access and unregister the store until restoreDataFromDisk runs again.
 * initializeAndLoadAvailableDataFromStore must run for a child identity before
 * getContainerFromExistingStore, which expects the maps it creates.
 */
package com.calvodex.ela.server.correlation.core.data.javaheap;

import com.calvodex.ela.server.correlation.core.config.CorrConfigInfo;
import com.calvodex.ela.server.correlation.core.data.DataStore;
import com.calvodex.ela.server.correlation.core.data.DocDataManager;
import com.calvodex.ela.server.correlation.core.data.RuleContainer;
import com.calvodex.ela.server.correlation.core.data.SortedContainer;
import com.calvodex.ela.server.correlation.core.data.mapdb.MapDBHandler;
import com.calvodex.ela.server.correlation.core.data.mapdb.MapDBUtil;
import com.calvodex.itsf.common.io.file.FileHandler;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mapdb.DB;
import org.mapdb.Serializer;

public class JavaHeapDataStoreImpl implements DataStore {

	/**
	 * Passed unchanged into every SortedContainer this store builds in
	 * initializeAndLoadAvailableDataFromStore.
	 */
	private final long coldDataPeriod;

	/**
	 * Rule identity used both as the key in the static registries and as the number in every dump
	 * file name.
	 */
	private final Long identity;

	/**
	 * Handed to callers through getStoreSwapLock; no method in this class acquires it.
	 */
	private final Lock dataController;

	/**
	 * Maps a child identity to the name of its controller field, the one field whose values carry
	 * field-mapping data.
	 */
	private Map<Object, String> controllerFieldMap = new HashMap<>();
	 
	/**
	 * Legacy dump name; when it exists it is read in preference to the V2 dump and then deleted.
	 */
	private static final String DUMP_FILENAME_FORMAT = "%d_JH.dmp";

	private static final String FIELD_MAP_FILENAME_FORMAT = "%d_JH_FMC.dmp";

	private static final String DUMP_V2_FILENAME_FORMAT = "%d_JH_V2.dmp";

	/**
	 * Live document containers of every constructed and not yet flushed or cleared store, keyed by
	 * identity; the shutdown hook writes each entry to its V2 dump.
	 */
	private static final Map<Long, Map<Object, Map<String, Map<String, NavigableMap<Long, List<String>>>>>> CORRELATION_DATACONTAINER;

	/**
	 * Live field-mapping containers keyed by identity; the shutdown hook writes each entry to its
	 * field-map dump.
	 */
	private static final Map<Long, Map<Object, Map<String, Map<String, Map<String, Map<String, Long>>>>>> CORRELATION_FIELD_MAPPING_CONTAINER;

	/**
	 * Child identity -> field name -> field value -> timestamp -> list of strings; the same
	 * nesting getTranslatedMapFromMapDB builds from MapDB containers.
	 */
	private Map<Object, Map<String, Map<String, NavigableMap<Long, List<String>>>>> ruleDocContainer;

	/**
	 * Child identity -> controller field -> field value -> string-keyed map of Long values, looked
	 * up per value for the controller field only.
	 */
	private Map<Object, Map<String, Map<String, Map<String, Map<String, Long>>>>> ruleFieldMappingContainer;

	private static final Logger LOGGER = Logger.getLogger(JavaHeapDataStoreImpl.class.getName());

	/**
	 * False from flushDataFromLive or clearLiveData until restoreDataFromDisk, while the container
	 * references are null.
	 */
	private final AtomicBoolean isDataAccessAllowed = new AtomicBoolean(true);

	static {
		// The live directory is created once per class load, before any store reads or writes
		// dumps in it.
		File directory = new File(CorrConfigInfo.LIVE_FILE_PATH);
		if(!(directory.exists())) {
			directory.mkdirs();
		}
		CORRELATION_DATACONTAINER = new ConcurrentHashMap<>();
		CORRELATION_FIELD_MAPPING_CONTAINER = new ConcurrentHashMap<>();
		// On JVM exit each store still registered is dumped with parallel streams on a pool sized
		// by configuration; flushed or cleared stores are absent from the registries and are not
		// written again.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			LOGGER.log(Level.INFO,"Shutdown hook received from JVM");
			ForkJoinPool customThreadPool = new ForkJoinPool(CorrConfigInfo.getDefault_mapdb_final_commit_threads());
			customThreadPool.execute(() -> {
				CORRELATION_FIELD_MAPPING_CONTAINER.entrySet().parallelStream().forEach( entry -> {
					// Field-map dumps are written before document dumps, matching the order they
					// are read back on restore.
					File file = new File(CorrConfigInfo.LIVE_FILE_PATH + File.separator + String.format(FIELD_MAP_FILENAME_FORMAT,entry.getKey()));
					FileHandler.storeObjectInFIle(entry.getValue(),file);
				});
				CORRELATION_DATACONTAINER.entrySet().parallelStream().forEach( entry -> {
					File file = new File(CorrConfigInfo.LIVE_FILE_PATH + File.separator + String.format(DUMP_V2_FILENAME_FORMAT,entry.getKey()));
					FileHandler.storeObjectInFIle(entry.getValue(),file);
				});
			});
			LOGGER.log(Level.INFO,"JAVAHeap commit request completed");
		}
		));
	}
	
	/**
	 * Returns the static registry object itself, so changes through it affect what the shutdown
	 * hook writes.
	 */
	public static Map<Long, Map<Object, Map<String, Map<String, Map<String, Map<String, Long>>>>>> getRuleFieldMappingContainer() {
		return CORRELATION_FIELD_MAPPING_CONTAINER;
	}

	/**
	 * The field container must be restored before the document data: it deletes the field-map
	 * dump, whose name also starts with "<identity>_" and would otherwise be listed as a MapDB
	 * candidate in createOrRestoreExistingData.
	 */
	public JavaHeapDataStoreImpl(Long identity, Lock controller, long coldDataPeriod, final Map<Long, String> ruleControllerFields) {
		this.controllerFieldMap.putAll(ruleControllerFields);
		this.coldDataPeriod = coldDataPeriod;
		this.identity = identity;
		this.dataController = controller;
		this.ruleFieldMappingContainer =  createOrRestoreFieldContainer(identity);
		this.ruleDocContainer = createOrRestoreExistingData();
		// Documents restored without any field mapping are converted by
		// correlationDataKeyBasedMigrator using the controller fields passed in.
		if (ruleFieldMappingContainer.isEmpty() && !(ruleDocContainer.isEmpty())) {
			this.ruleFieldMappingContainer = correlationDataKeyBasedMigrator(this.controllerFieldMap, this.ruleDocContainer);
		}
		CORRELATION_FIELD_MAPPING_CONTAINER.put(identity, ruleFieldMappingContainer);
		CORRELATION_DATACONTAINER.put(identity, this.ruleDocContainer);
	}

	// This method is used to store the live data into file
	@Override
	public void flushDataFromLive() {
		// Access is blocked first, so initializeAndLoadAvailableDataFromStore fails fast instead
		// of reaching the null containers set below.
		this.isDataAccessAllowed.set(false);
		File file;
		file = new File(CorrConfigInfo.LIVE_FILE_PATH + File.separator + String.format(FIELD_MAP_FILENAME_FORMAT,identity));
		FileHandler.storeObjectInFIle(ruleFieldMappingContainer,file);
		file = new File(CorrConfigInfo.LIVE_FILE_PATH + File.separator + String.format(DUMP_V2_FILENAME_FORMAT,identity));
		FileHandler.storeObjectInFIle(ruleDocContainer,file);
		ruleDocContainer = null;
		ruleFieldMappingContainer = null;
		// Unregistering keeps the shutdown hook from overwriting these dumps with nothing;
		// restoreDataFromDisk re-registers the store.
		CORRELATION_DATACONTAINER.remove(identity);
		CORRELATION_FIELD_MAPPING_CONTAINER.remove(identity);
	}

	@Override
	public void restoreDataFromDisk() {
		// Same sequence as the constructor; access is re-enabled only after both containers are
		// loaded and registered.
		ruleFieldMappingContainer =  createOrRestoreFieldContainer(identity);
		ruleDocContainer = createOrRestoreExistingData();
		if (ruleFieldMappingContainer.isEmpty() && !(ruleDocContainer.isEmpty())) {
			this.ruleFieldMappingContainer = correlationDataKeyBasedMigrator(this.controllerFieldMap, this.ruleDocContainer);
		}
		CORRELATION_DATACONTAINER.put(identity, ruleDocContainer);
		CORRELATION_FIELD_MAPPING_CONTAINER.put(identity, ruleFieldMappingContainer);
		this.isDataAccessAllowed.set(true);
	}

	@Override
	public String getControllerField(Object actionId) {
		return controllerFieldMap.get(actionId);
	}

	/**
	 * Chooses the dump and the MapDB source to load. The legacy "<id>_JH.dmp" wins over
	 * "<id>_JH_V2.dmp". MapDB candidates are looked for only when DocDataManager returns a rule
	 * container without throwing; otherwise the chosen dump is read directly.
	 */
	private Map<Object, Map<String, Map<String, NavigableMap<Long, List<String>>>>> createOrRestoreExistingData() {

		Map<Object, Map<String, Map<String, NavigableMap<Long, List<String>>>>> resultMap = new ConcurrentHashMap<>();
		File JHFile;

		JHFile = new File(CorrConfigInfo.LIVE_FILE_PATH + File.separator + String.format(DUMP_FILENAME_FORMAT,identity));
		if (JHFile.exists()) {
			CORRELATION_FIELD_MAPPING_CONTAINER.put(identity, this.ruleFieldMappingContainer);
		} else {
			JHFile = new File(CorrConfigInfo.LIVE_FILE_PATH + File.separator + String.format(DUMP_V2_FILENAME_FORMAT, identity));
		}



		RuleContainer ruleContainer = null;
		boolean flag = true;
		try {
			ruleContainer = DocDataManager.get().getRuleContainer(identity);
		} catch (Exception e) {
			flag = false;
			e.printStackTrace();
		}


		if (flag && ruleContainer != null) {
			File directory = new File(CorrConfigInfo.LIVE_FILE_PATH);
			// For identity 7, "7_data.db" passes the filter while "7_JH.dmp", "7_JH_V2.dmp" and
			// "17_x.db" do not: the legacy dump is excluded by name, V2 dumps by suffix, and other
			// rules by the "7_" prefix.
			String expctdFileName = identity + "_";
			String checkJHFile = identity + "_JH.dmp";
			String checkJHV2File = "_V2.dmp";
			File[] files = directory
					.listFiles((File dir, String name) -> {
						if (name.equals(checkJHFile))
							return false;
						if (name.startsWith(expctdFileName)) {
							return !(name.endsWith(checkJHV2File));
						}
						return false;
					});
			if (files == null || (files != null && files.length == 0)) {
				resultMap = readJHFile(JHFile);
				LOGGER.log(Level.INFO, "No MapDB files found for rule ID - {0} ", identity);
			} else {
				// With both a legacy dump and MapDB files present, the dump is used and every file
				// starting with "<id>_" is deleted, including any V2 dump.
				if (JHFile.exists()) {
					resultMap = readJHFile(JHFile);
					deleteMAPDBfile(identity);
					LOGGER.log(Level.INFO, "Both MapDB and JH file found for rule ID - {0} ", identity);
				} else {
					String fileName = MapDBHandler.getValidFileFromList(files);
					File mapDBFile = new File(fileName);
					// A MapDB file that fails the consistency check is discarded and the rule
					// starts with empty data; deleteOnExit retries deletion when the immediate
					// delete fails.
					if (!MapDBUtil.checkMapDBConsistency(mapDBFile)) {
						if(!mapDBFile.delete()) {
							mapDBFile.deleteOnExit();
						}
						resultMap = new ConcurrentHashMap<>();
						LOGGER.log(Level.INFO, "Corrupted MapDB file found  for rule ID - {0} ", identity);
					} else {
						resultMap = getTranslatedMapFromMapDB(mapDBFile);
						LOGGER.log(Level.INFO, "Trying to delete MapDB file for rule ID :{0} ", identity);
						if (mapDBFile.exists()) {
							boolean isdeleted = mapDBFile.delete();
							LOGGER.log(Level.INFO, "Isdeleted value : {0}", isdeleted);
							if(!isdeleted) {
							mapDBFile.deleteOnExit();
							}
						}
						LOGGER.log(Level.INFO, "MapDB file found and translated for rule ID - {0} ", identity);
					}
				}
			}
		} else {
			resultMap = readJHFile(JHFile);
		}
		return resultMap;
	}

	/**
	 * The dump is deleted in the finally block whether or not it deserializes, so a later restore
	 * cannot read the same file twice; a missing, unreadable or non-Map file yields a new empty
	 * map.
	 */
	public static Map<Object, Map<String, Map<String, Map<String, Map<String, Long>>>>> createOrRestoreFieldContainer(Object identity){
		File file = new File(CorrConfigInfo.LIVE_FILE_PATH + File.separator + String.format(FIELD_MAP_FILENAME_FORMAT,identity));
		if (file.exists()){
			try {
				Object obj = FileHandler.readObjectFromFile(file);
				if(obj != null && obj instanceof Map){
					return (Map<Object, Map<String, Map<String, Map<String, Map<String, Long>>>>>)obj;
				}
			} catch (Exception exp) {
				exp.printStackTrace();
			} finally {
				FileHandler.deleteFile(file);
			}
		}
		return new ConcurrentHashMap<>();
	}

	private void setControllerField(Object identity, String controllerField){
		this.controllerFieldMap.put(identity,controllerField);
	}

	@Override
	public Map<String, Map<String, SortedContainer>> initializeAndLoadAvailableDataFromStore(Object childIdentity, Set<String> fieldSet, String controllerField) {

		if (isDataAccessAllowed.get()) {
			Map<String, Map<String, NavigableMap<Long, List<String>>>> actionContainer
					= ruleDocContainer.get(childIdentity);
			// An existing but empty action container is replaced by a new one, not reused.
			if(actionContainer == null || actionContainer.isEmpty()){
				actionContainer = new ConcurrentHashMap<>();
				ruleDocContainer.put(childIdentity,actionContainer);
			}
			Map<String,Map<String,SortedContainer>> convertedContainer = new ConcurrentHashMap<>();
			// Called before getControllerField below, because it may record the controller field
			// for this child.
			Map<String,Map<String,Map<String,Long>>> fieldMappingContainer = initializeAndGetFieldMappingContainer(childIdentity, controllerField);

			String field;
			Iterator<String> fields = fieldSet.iterator();
			while (fields.hasNext()){
				field =  fields.next();
				Map<String,SortedContainer> convfieldSourceContainer = new ConcurrentHashMap<>();
				convertedContainer.put(field,convfieldSourceContainer);
				Map<String, NavigableMap<Long, List<String>>> fieldSourceContainer
						= actionContainer.get(field);
				if (fieldSourceContainer == null) {
					fieldSourceContainer = new ConcurrentHashMap<>();
					actionContainer.put(field, fieldSourceContainer);
				} else if (!fieldSourceContainer.isEmpty()) {
					final String finalField = field;
					fieldSourceContainer.forEach((fieldSource, sortedContainer) -> {
						Map<String, Map<String, Long>> fieldContainer = new ConcurrentHashMap<>();
						// Only the controller field's containers receive field-mapping data;
						// containers for other fields get a new, unattached empty map.
						if (finalField.equals(getControllerField(childIdentity))) {
							fieldMappingContainer
									.putIfAbsent(fieldSource, new ConcurrentHashMap<>());
							fieldContainer = fieldMappingContainer.get(fieldSource);
						}
						convfieldSourceContainer.put(fieldSource,
								new SortedContainer(coldDataPeriod, fieldSource, sortedContainer, fieldContainer));
					});
				}
			}
			return convertedContainer;
		} else {
			throw new RuntimeException("Data access blocked in store");
		}
	}

	/**
	 * Ensures the child's mapping entry exists and returns the map for controllerField. A null
	 * controllerField yields a new map that is not stored. When mappings already exist, the
	 * controller recorded for the child is the first key in the map's iteration order, which is
	 * the given field only when it is the sole key.
	 */
	public Map<String, Map<String, Map<String, Long>>> initializeAndGetFieldMappingContainer(
			Object childIdentity,
			String controllerField) {

		Map<String, Map<String, Map<String, Map<String, Long>>>> fieldMappingContainer =
				ruleFieldMappingContainer.get(childIdentity);
		if(fieldMappingContainer == null || fieldMappingContainer.isEmpty()) {
			fieldMappingContainer = new ConcurrentHashMap<>();
			ruleFieldMappingContainer.put(childIdentity, fieldMappingContainer);
		}

		if(controllerField == null) {
			return new ConcurrentHashMap<>();
		}

		Map<String, Map<String, Map<String, Long>>> fieldSourceMappingContainer =
				fieldMappingContainer.get(controllerField);
		if (fieldSourceMappingContainer == null || fieldSourceMappingContainer.isEmpty()) {
			fieldSourceMappingContainer = new ConcurrentHashMap<>();
			fieldMappingContainer.put(controllerField, fieldSourceMappingContainer);
			setControllerField(childIdentity,controllerField);
		} else {
			setControllerField(childIdentity,fieldMappingContainer.keySet().iterator().next());
		}
		return fieldSourceMappingContainer;
	}
	/**
	 * Deletes every file in the live directory whose name starts with "<ruleID>_", so dumps and
	 * MapDB files of that rule alike.
	 */
	public void deleteMAPDBfile(Long ruleID) {
		File directory = new File(CorrConfigInfo.LIVE_FILE_PATH);
		String expctdFileName = ruleID + "_";
		File[] files = directory.listFiles(
				(File file, String fileName) -> {
				if (fileName.startsWith(expctdFileName)) {
					return true;
				}
				return false;
			}
		);
		if (files.length >= 1) {
			for (File file : files) {
				FileHandler.deleteFile(file);
			}
		}
	}
	@Override
	public void clearLiveData() {
		// Unlike flushDataFromLive nothing is saved: the live data and all of the rule's files are
		// dropped.
		isDataAccessAllowed.set(false);
		ruleDocContainer = null;
		ruleFieldMappingContainer = null;
		CORRELATION_FIELD_MAPPING_CONTAINER.remove(identity);
		CORRELATION_DATACONTAINER.remove(identity);
		deleteMAPDBfile(identity);
	}

	@Override
	public Lock getStoreSwapLock() {
		return this.dataController;
	}

	@Override
	public SortedContainer getContainerFromExistingStore(Object identity, String key, String value, long coldDataPeriod) {

		Map<String, Map<String, NavigableMap<Long, List<String>>>> actionContainer = ruleDocContainer.get(identity);
		Map<String, Map<String, Map<String, Map<String, Long>>>> actionFieldContainer =  ruleFieldMappingContainer.get(identity);
		Map<String, NavigableMap<Long, List<String>>> fieldContainer = actionContainer.get(key);
		Map<String, Map<String, Long>> fieldDataContainer = null;
		NavigableMap<Long, List<String>> fieldSourceContainer = fieldContainer.get(value);
		if (fieldSourceContainer == null) {
			fieldSourceContainer = new ConcurrentSkipListMap<>();
			fieldContainer.put(value, fieldSourceContainer);
		}
		try {
			// The comparison ignores case. When no controller field is recorded for the identity,
			// getControllerField returns null and the call throws; the catch still builds the
			// container, with fieldDataContainer left null.
			if (getControllerField(identity).equalsIgnoreCase(key)) {
				Map<String, Map<String, Map<String, Long>>> fieldMapContainer = actionFieldContainer.get(key);
				fieldDataContainer = fieldMapContainer.get(value);
				if (fieldDataContainer == null) {
					fieldDataContainer = new ConcurrentHashMap<>();
					fieldMapContainer.put(value, fieldDataContainer);
				}
			}
		} catch (Exception e) {
			return new SortedContainer(coldDataPeriod, value, fieldSourceContainer, fieldDataContainer);
		}
		return new SortedContainer(coldDataPeriod, value, fieldSourceContainer, fieldDataContainer);
	}

	/**
	 * Copies every named MapDB tree map into heap maps on one worker thread with a five-minute
	 * limit. A timeout, any failure or a database without named containers gives an empty map
	 * rather than partial data. The database is closed in every path shown.
	 */
	public ConcurrentHashMap<Object, Map<String, Map<String, NavigableMap<Long, List<String>>>>> getTranslatedMapFromMapDB(File mapDBFile) {

		try {
			boolean flag = false;
			final ConcurrentHashMap<Object, Map<String, Map<String, NavigableMap<Long, List<String>>>>> translatedMap = new ConcurrentHashMap<>();
			LOGGER.log(Level.INFO, "Inside mapDB migration, going to read MapDB file for rule ID : {0} ", identity);
			ExecutorService executor = Executors.newFixedThreadPool(1);
			final DB mapDB = MapDBUtil.openMapDBFile(mapDBFile);
			final List<String> dataList = new LinkedList<>();
			if (mapDB != null) {
				mapDB.getAllNames().forEach(dataList::add);
			}
			if (mapDB != null && dataList.isEmpty()) {
				mapDB.close();
				return new ConcurrentHashMap<>();
			}

			Future<?> future = executor.submit(
					new Runnable() {
						@Override
						public void run() {
							for (String containerID : dataList) {
								// container names are "<actionID>_PRE_<fieldName>_PRE_<fieldValue>"
								String[] tokens = containerID.split("_PRE_");
								// For "12_PRE_host_PRE_alpha" the tokens give action 12 as a Long
								// key, field "host" and value "alpha".
								Long actionID = Long.parseLong(tokens[0]);
								String fieldName = tokens[1];
								String fieldValue = tokens[2];
								NavigableMap<Long, List<String>> timeMapDB = mapDB
										.treeMap(containerID)
										.counterEnable()
										.keySerializer(Serializer.LONG)
										.valueSerializer(Serializer.ELSA).createOrOpen();
								NavigableMap<Long, List<String>> timeMap = new ConcurrentSkipListMap<>();
								timeMap.putAll(timeMapDB);
								// Empty MapDB trees add no entries, so no empty field or value
								// maps are created for them.
								if (timeMap.isEmpty()) {
									continue;
								}
								if (translatedMap.containsKey(actionID)) {
									Map <String, Map<String, NavigableMap<Long, List<String>>>> fieldMap = translatedMap.get(actionID);
									if (fieldMap.containsKey(fieldName)) {
										Map <String, NavigableMap<Long, List<String>>> fieldValueMap = fieldMap.get(fieldName);
										if (fieldValueMap.containsKey(fieldValue)) {
											NavigableMap<Long, List<String>> orgTimeMap = fieldValueMap.get(fieldValue);
											Set<Long> orgtimeList = orgTimeMap.keySet();
											Set<Long> timeList = timeMap.keySet();
											// Lists at equal timestamps are concatenated: existing
											// {100:[a]} merged with {100:[b], 200:[c]} gives
											// {100:[a,b], 200:[c]}.
											for (Long timeVal : timeList) {
												if (orgtimeList.contains(timeVal)) {
													orgTimeMap.get(timeVal).addAll(timeMap.get(timeVal));
												} else {
													orgTimeMap.put(timeVal, timeMap.get(timeVal));
												}
											}
											fieldValueMap.put(fieldValue,orgTimeMap);
											fieldMap.get(fieldName).putAll(fieldValueMap);
											translatedMap.put(actionID, fieldMap);
										} else {
											Map <String, NavigableMap<Long, List<String>>> tempfieldValueMap = new ConcurrentHashMap<>();
											tempfieldValueMap.put(fieldValue, timeMap);
											fieldMap.get(fieldName).putAll(tempfieldValueMap);
											translatedMap.put(actionID, fieldMap);
										}
									} else {
										Map <String, Map<String, NavigableMap<Long, List<String>>>> tempfieldMap = new ConcurrentHashMap<>();
										Map <String, NavigableMap<Long, List<String>>> tempfieldValueMap = new ConcurrentHashMap<>();
										tempfieldValueMap.put(fieldValue, timeMap);
										tempfieldMap.put(fieldName, tempfieldValueMap);
										translatedMap.get(actionID).putAll(tempfieldMap);
									}
								} else {
									Map <String, Map<String, NavigableMap<Long, List<String>>>> tempfieldMap = new ConcurrentHashMap<>();
									Map <String, NavigableMap<Long, List<String>>> tempfieldValueMap = new ConcurrentHashMap<>();
									tempfieldValueMap.put(fieldValue, timeMap);
									tempfieldMap.put(fieldName, tempfieldValueMap);
									translatedMap.put(actionID,tempfieldMap);
								}
							}
						}
					}
			);
			executor.shutdown(); // Disable new tasks

			try {
				future.get(5L, TimeUnit.MINUTES);
				LOGGER.log(Level.INFO, "MapDB to Java Heap Migration completed for ruleID : {0} ", identity);
				flag = true;
			} catch (TimeoutException e){
				// cancel(true) interrupts the worker; the partly filled translatedMap is dropped
				// because flag stays false.
				future.cancel(true);
				LOGGER.log(Level.INFO, "MapDB to Java Heap Migration unsuccessful due to timeout for ruleID :{0} ", identity);
				flag = false;
			} catch (Exception e) {
				flag = false;
				e.printStackTrace();
			} finally {
				mapDB.close();
			}
			if (flag) {
				return translatedMap;
			} else {
				return new ConcurrentHashMap<>();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new ConcurrentHashMap<>();
	}

	/**
	 * Like createOrRestoreFieldContainer, the dump is deleted after any read attempt; a missing,
	 * unreadable or non-Map file yields a new empty map.
	 */
	public Map<Object, Map<String, Map<String, NavigableMap<Long, List<String>>>>> readJHFile(File file){
		if (file.exists()){
			try {
				Object obj = FileHandler.readObjectFromFile(file);
				if (obj != null && obj instanceof Map){
					return (Map<Object, Map<String, Map<String, NavigableMap<Long, List<String>>>>>)obj;
				}
			} catch (Exception exp) {
				exp.printStackTrace();
			} finally {
				FileHandler.deleteFile(file);
			}
		}
		return new ConcurrentHashMap<>();
	}
}
