/*
 * Creates, edits, enables, cancels and deletes scheduled log-file imports, and runs them as a
 * task-engine job. A new import goes through schedule: a schedule row may be created, then
 * protocol mapping, remote device, source configuration, import configuration and dynamic pattern
 * rows are inserted, and a first scan may start at once. Every run path ends in executeSchedule:
 * the immediate scan, an update with a new format or FORCE_IMPORT, an enable, and executeTask on a
 * timer. executeSchedule reads the stored rows back, rebuilds a LogProperties and hands it to the
 * shared ImportLogManager. All instances share static state: the manager set by the constructor,
 * the suspend flag checked before new imports, and the whitelisted upload directory.
 */
package com.calvodex.ela.server.importlog;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.DBUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.credentials.types.Oauth2Credentials;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.ela.server.archive.ArchiveConstants;
import com.calvodex.ela.server.archive.load.ArchiveLoadExecutor;
import com.calvodex.ela.server.common.aws.AWSClient;
import com.calvodex.ela.server.common.io.file.pattern.DynamicPattern;
import com.calvodex.ela.server.common.io.file.pattern.PatternDetailsBean;
import com.calvodex.ela.server.common.io.file.pattern.PatternUtils;
import com.calvodex.ela.server.common.schedule.config.ScheduleUtil;
import com.calvodex.ela.server.importlog.datasource.FormatUtil;
import com.calvodex.ela.server.importlog.protocols.ImportProtocolBean;
import com.calvodex.ela.server.importlog.protocols.ImportProtocolUtils;
import com.calvodex.itsf.common.util.ITSFDBUtil;
import com.calvodex.itsf.common.util.JSONUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Logger;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scheduler for import log task
 * Schedule class for Import Log
 */

@SuppressWarnings({ "java:S6203", "java:S6204"})
public class ImportScheduler implements Task {
	private static final Persistence PERSISTENCELITE = PersistenceDBUtil.getPersistenceLite();
	// Every read and write in this class goes through this handle, except one
	// ELATableExportSchedules lookup in deleteSchedule that fetches the persistence again, and the
	// calls made through ITSFDBUtil, DBUtil, ScheduleUtil and CredentialHandler.
	private static final Persistence PERSISTENCE = PersistenceDBUtil.getPersistence();
	private static final Logger LOGGER = Logger.getLogger(ImportScheduler.class.getName());
	/**
	 * ImportLogManager instance
	 */
	private static ImportLogManager importLogManager = null;
	/**
	 * Format identities whose configured apps are deleted along with the import
	 */
	private static final String[] APP_FORMAT_TO_DELETE_AFTER_IMPORT_DELETE = {"win_archive","sys_archive","syslog","ibm_as400"};

	/**
	 * Suspends new imports when set
	 */
	private static Boolean isSuspended = false;

	/**
	 * Whitelisted paths
	 */
	private static final ArrayList<String> WHITELISTED_PATHS = new ArrayList<>();

	static {
		// The only whitelist entry is the server.dir system property followed by
		// server/imported_files/ with a trailing separator. Uploaded files in schedule are
		// resolved against this list. If the property is unset, string concatenation turns the
		// entry into a path starting with "null".
		WHITELISTED_PATHS.add(System.getProperty("server.dir") + File.separator + "server" + File.separator + "imported_files" + File.separator);
	}

	public static Boolean getIsSuspended() {
		return isSuspended;
	}

	// While this is true, the list form of schedule throws before any row is written. Timed runs
	// through executeTask and the update, enable and delete paths do not read the flag.
	public static void setIsSuspended(Boolean isSuspended) {
		ImportScheduler.isSuspended = isSuspended;
	}

	//For schedule enable/disable, edit, delete operation
	public ImportScheduler() throws IllegalAccessException {

		// The manager is fetched once and kept in the static field for all instances.
		// executeSchedule calls addNewFile on it, so an instance must have been built before any
		// run.
		if(importLogManager == null){
			importLogManager = ImportLogManager.getInstance();
		}
	}

	/**
	 * Send a log to import loger by intializing log properties and schedule it as new entity
	 *
	 * @param logProperties : log properties
	 * @throws BaseStatusCode : when importing is suspended
	 */
	public boolean schedule(ArrayList<LogProperties> logProperties) throws BaseStatusCode {

		// With null schedule parameters, addAndGetScheduleID returns -1 for every file. Each
		// import is therefore stored with SCHEDULE_ID -1, which executeSchedule later reads as a
		// local import.
		return schedule(logProperties, null, null, null);
	}

	/**
	 * Send a log to import loger by intializing log properties and schedule it as new entity
	 *
	 * @param logProperties : log properties
	 * @param locale : user locale from servlet
	 * @param userId: user ID from servlet
	 * @param scheduleParams: import schedule parameter
	 * @throws BaseStatusCode : when importing is suspended
	 */
	public boolean schedule(ArrayList<LogProperties> logProperties, JSONObject scheduleParams, Long userId, Locale locale) throws BaseStatusCode {
		// The check comes before the loop, so a suspended call writes nothing for any file in the
		// list.
		if(isSuspended) {
			LOGGER.info("IMPLOG : Importing File(s) are suspended now. Possible reasons are 1.Low Disk space, 2.Licence Expired");
			throw BaseStatusCode.getBaseStatusCode(12036);
		}
		// Each file gets its own schedule row and export id. For example, two files with
		// scheduleParams produce two schedule rows, each created from the same JSON object after
		// it is mutated again.
		for (LogProperties logProperty : logProperties) {
			Long scheduleId;
			try {
				scheduleId = addAndGetScheduleID(scheduleParams, userId, locale);
			} catch (Exception e) {
				LOGGER.info("unable to add schedule");
				// If the schedule row cannot be created, the file is still imported with schedule
				// id -1. It gets no recurring run and is treated as a local import when scanned.
				scheduleId = -1L;
			}
			// executeImmediately is true, so every file is scanned right away. The per-file result
			// is ignored, and failures are recorded by the inner schedule method as a status on
			// the LogProperties.
			schedule(logProperty, scheduleId, true);
		}
		return true;
	}

	//Add EXPORT ID
	public long addAndGetScheduleID(JSONObject scheduleParams, Long userId, Locale locale) throws Exception {
		Long scheduleInstanceId;
		// A null scheduleParams means no recurring schedule. -1 is the marker that executeSchedule
		// turns into a local import (schedule id below zero).
		if(scheduleParams == null) {
			scheduleInstanceId = -1L;
		} else {
			String scheduleDisplayName = scheduleParams.optString("SCHEDULE_TYPE","Import_new_schedule");
			// The current millis are appended so repeated calls give distinct names. Without
			// SCHEDULE_TYPE the display name becomes "ImportSchedule_Import_new_schedule" followed
			// by the timestamp. Note that scheduleParams is changed in place for the caller as
			// well.
			String scheduleName = scheduleDisplayName + System.currentTimeMillis();
			scheduleParams.put("SCHEDULE_DISPLAY_NAME" , "ImportSchedule_" + scheduleName);
			// The schedule record names this class as its schedule class, and executeTask below
			// receives the task context for such runs.
			scheduleParams.put("SCHEDULE_CLASS", ImportScheduler.class.getCanonicalName());
			scheduleParams.remove("SCHEDULE_NAME");
			DataObject scheduleDataObject = com.calvodex.ela.server.common.schedule.config.ScheduleUtil.getNewScheduleDO(scheduleParams , userId, locale);
			PersistenceDBUtil.getScheduler().updateSchedule(scheduleDataObject);
			// EXPORT_ID is read from the data object after updateSchedule has processed it. This
			// id, not the task schedule id, is what ELAImportLogConfigurations.SCHEDULE_ID stores.
			scheduleInstanceId = (Long) scheduleDataObject.getFirstValue("ELATableExportSchedules", "EXPORT_ID");
		}
		return scheduleInstanceId;
	}

	/**
	 * Send a particular log to Import loger by initializing log properties and scheduling for new entity rows
	 *
	 * @param scheduleInstanceId : schedule instance id stored in ::ELAImportLogConfigurations
	 * @param executeImmediately : flag for immediate scan
	 * @param logProperty    : log properties like the logformat, filenanme etc
	 */
	public boolean schedule(LogProperties logProperty, Long scheduleInstanceId, boolean executeImmediately) {

		/*
		 * Add the Import details to DB Logformat(Device format),SourceFile,path,frequency(schedule id ) are stored
		 * in DB table ELAImportLogConfigurations
		 */

		try {
			// credentialId stays null unless the protocol is LOCAL or REMOTE and a username is
			// supplied. A null value is stored on the remote device row.
			Long credentialId = null;
			// The source, import configuration, dynamic pattern and extended info rows are
			// collected here and added in one call further down.
			DataObject dataObject = PERSISTENCE.constructDataObject();
			ImportProtocolBean importProtocolBean = logProperty.getImportProtocolBean();
			String protocolType = ImportProtocolUtils.getProtocoltype(logProperty.getProtocolId()) ;
			// This inserts the protocol mapping row at once, separately from dataObject, so the
			// row exists even if a later step throws.
			Long protocolConfigId = getCustomProtocolConfigRow(logProperty);
			// The extended info row can be null, and is only added when present.
			Row extendedInfoRowConfig = ImportProtocolUtils.getExtendedInfoConfigRow(importProtocolBean, protocolConfigId);
			if(extendedInfoRowConfig!=null){
				dataObject.addRow(extendedInfoRowConfig);
			}
			// A null protocolType would throw from the String switch. The outer catch then marks
			// the import with status 12197.
			switch (protocolType) {
				case "LOCAL":
				case "REMOTE":
					if (importProtocolBean.getUsername() != null) {
						// The domain is always passed as an empty string here. getHostJson only
						// stores it for the DOMAIN auth type.
						JSONObject credentialJson = getHostJson(importProtocolBean.getAuthType(),
								importProtocolBean.getUsername(), importProtocolBean.getPassword(),
								"", importProtocolBean.getSshPrivateKey(),
								importProtocolBean.getSshPrivateKeyPassphrase(), importProtocolBean.getPort());
						BaseCredential credential = CredentialHandler.getCustomCredential(credentialJson);
						CredentialHandler.createNewCredentialEntry(credential);
						// The credential id is read after createNewCredentialEntry, so it is the
						// id assigned to the stored credential. deleteSchedule deletes it later
						// through the remote device row.
						credentialId = credential.getAuthCredentialId();
					}
					break;
				// CLOUD_AWS and any other protocol store no credential at creation time. Their
				// remote device row keeps a null CREDENTIAL_CONFIG_ID.
				case "CLOUD_AWS":
				default:
					break;
			}

			// Building the source row also writes a new remote device row, so one device row
			// exists per import even when device names repeat.
			Row importSourceConfigRow = getImportSourceConfigRow(logProperty, importProtocolBean, credentialId, protocolConfigId);
			Row importLogConfigurations = getImportConfigRow(logProperty, scheduleInstanceId, importSourceConfigRow);

			PatternDetailsBean patternDetailsBean = logProperty.getDynamicPatternDetails();
			// Each dynamic pattern becomes one ELADynamicPatterns row. It carries the SOURCE_ID
			// value taken from the source row before the add, so all rows in dataObject share that
			// key.
			if (patternDetailsBean!= null && patternDetailsBean.getDynamicPatterns() !=null){
				for (DynamicPattern dynamicPattern : patternDetailsBean.getDynamicPatterns()){
					Row dynamicPatternRow = new Row("ELADynamicPatterns");
					dynamicPatternRow.set("RESOLVER_ID", PatternUtils.getDynamicPatternResolverId(dynamicPattern.getDynamicPattern()));
					dynamicPatternRow.set("SOURCE_ID", importSourceConfigRow.get("SOURCE_ID"));
					dynamicPatternRow.set("DYNAMIC_PATTERN", dynamicPattern.getDynamicPattern());
					// Each DynamicPattern must have a non-null time zone, or this throws and the
					// import is marked 12197.
					dynamicPatternRow.set("TIME_ZONE", dynamicPattern.getTimeZone().getID());
					dataObject.addRow(dynamicPatternRow);
				}
			}

			dataObject.addRow(importSourceConfigRow);
			dataObject.addRow(importLogConfigurations);
			// One add writes the source row, the import configuration row, the pattern rows and
			// any extended info row together.
			PERSISTENCE.add(dataObject);
			// The source id is parsed from the row's string form after the add. updateFileName and
			// the filters below depend on it being set here.
			logProperty.setSourceId(Long.parseLong(importSourceConfigRow.get("SOURCE_ID").toString()));

			// Filters are keyed by IMPORT_ID, not SOURCE_ID.
			if(logProperty.getImportFilters() != null)
				logProperty.getImportFilters().addFiltersToDatabase(importLogConfigurations.get("IMPORT_ID"));

			if (logProperty.getDiskItem() != null) {
				try {
					// The stored name is prefixed with the source id. For source 42 and file
					// app.log it becomes IMP_42_app.log inside the file directory, and the path
					// must resolve under the whitelist. A failure here is only printed, and the
					// import rows stay in place.
					String fileName = "IMP_" + importSourceConfigRow.get("SOURCE_ID").toString() + "_" + logProperty.getFileName();
					logProperty.getDiskItem().write(SecurityFileUtil.getFile(logProperty.getFileDirectory() + fileName, WHITELISTED_PATHS));
					// This overwrites the FILE_NAME stored from logProperty with the prefixed
					// name, so later scans read the written copy.
					updateFileName(fileName, logProperty);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// The first scan matches on IMPORT_ID and passes isFirstScan true. The timed and
			// update paths pass false.
			if (executeImmediately) {
				Column column = Column.getColumn("ELAImportLogConfigurations", "IMPORT_ID");
				Criteria criteria = new Criteria(column, importLogConfigurations.get("IMPORT_ID"),
						0);

				executeSchedule(criteria, true);
			}

		} catch (Exception e) {
			// On any failure the LogProperties status is set to 12197 and written through
			// ImportUtils.updateDb. Rows written by earlier separate calls (protocol mapping,
			// remote device, credential) are not removed here.
			e.printStackTrace();
			try{
				logProperty.setStatus((long) 12197);
				ImportUtils.updateDb(logProperty);
			} catch (DataAccessException ex) {
				ex.printStackTrace();
			}
		}
		// The result is true whether or not the import succeeded. Callers must look at the stored
		// status instead.
		return true;
	}

	/**
	 * Update the DB with Filename that is stored in the configured Directory
	 *
	 * @param fileName : filename with identity and extn
	 * @throws DataAccessException : while accessing database
	 */

	private void updateFileName(String fileName, LogProperties logProperty) throws DataAccessException {
		// The source row is looked up by the source id set in schedule, so that id must be
		// assigned before this is called.
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ELAImportSourceConfigurations"));
		Criteria criteria = new Criteria(new Column("ELAImportSourceConfigurations", "SOURCE_ID"),
				logProperty.getSourceId(), 0);
		sql.setCriteria(criteria);
		sql.addSelectColumn(new Column("ELAImportSourceConfigurations", "*"));

		DataObject dataObject = PERSISTENCE.get(sql);
		Row importSourceConfigurationRow = dataObject.getRow("ELAImportSourceConfigurations");

		// Only FILE_NAME changes; the rest of the fetched source row is written back as read.
		importSourceConfigurationRow.set("FILE_NAME", fileName);
		dataObject.updateRow(importSourceConfigurationRow);

		PERSISTENCE.update(dataObject);
	}

	/**
	 * Creates configuration row of imports for a log resource such as source folder, filename, frequency, etc.
	 * @param logProperty: importlog properties
	 * @param importSourceConfigurationRow: importlog source config row
	 * @param scheduleInstanceId: SCHEDULE ID of import
	 * @return Row object with the values of the import configuration
	 */
	private Row getImportConfigRow(LogProperties logProperty, Long scheduleInstanceId,
								   Row importSourceConfigurationRow) {
		// The new configuration row shares SOURCE_ID with the source row built just before it.
		// SCHEDULE_ID holds the export id, or -1 when no schedule exists.
		Row importLogConfigurations = new Row("ELAImportLogConfigurations");
		//Insert new schedule
		importLogConfigurations.set("SCHEDULE_ID", scheduleInstanceId);
		importLogConfigurations.set("FORMAT_LOCALE_MAP_ID", logProperty.getLogFormatId());
		importLogConfigurations.set("SOURCE_ID",importSourceConfigurationRow.get("SOURCE_ID"));
		importLogConfigurations.set("IMPORT_TYPE", logProperty.getFileSourceType());
		importLogConfigurations.set("IS_THROWAWAY", logProperty.isThrowAway());
		importLogConfigurations.set("WIN_EVT_FORMAT", logProperty.getWindowsLogType());
		// A status of 0 means none was set, and it is replaced by 12194. This is the same code
		// enabledisableSchedule writes when enabling.
		if(logProperty.getStatus() == 0) {
			importLogConfigurations.set("IMPORT_STATUS", (long) 12194);
		} else {
			importLogConfigurations.set("IMPORT_STATUS", logProperty.getStatus());
		}
		
		return importLogConfigurations;
	}

	//To add System config row
	private static Long getCustomProtocolConfigRow(LogProperties logProperty) throws DataAccessException {
		// Only PROTOCOL_ID is set. The PROTOCOL_CONFIG_ID returned is read from the data object
		// given back by createNewRowGETDO after the insert.
		Row importProtocolMappingRow = new Row("ELAImportProtocolMapping");
		importProtocolMappingRow.set("PROTOCOL_ID",logProperty.getProtocolId());
		DataObject dataObject = ITSFDBUtil.createNewRowGETDO(importProtocolMappingRow);
		importProtocolMappingRow = dataObject.getFirstRow("ELAImportProtocolMapping");
		return (Long) importProtocolMappingRow.get("PROTOCOL_CONFIG_ID");
	}

	/**
	 * Returns import source configuration row for a particular import log source
	 * @param logProperty: importlog properties
	 * @param importProtocolBean: importlog custom protocol bean
	 * @param credentialId Constant for selecting Authentication credential ID
	 * @return Row object with the source configuration values.
	 * @throws DataAccessException: while adding row to database
	 */
	
	private static Row getImportSourceConfigRow(LogProperties logProperty, ImportProtocolBean importProtocolBean, Long credentialId, Long protocolConfiId) throws DataAccessException {
		// This row is only built here, not stored. schedule adds it, but the remote device call
		// below writes its own row straight away.
		Row importSourceConfigurationRow = new Row("ELAImportSourceConfigurations");

		//fill configuration from file
		importSourceConfigurationRow.set("PROTOCOL_CONFIG_ID", protocolConfiId);
		importSourceConfigurationRow.set("APP_ID", logProperty.getAppId());
		// A new remote device row is written for every call, carrying the device name and the
		// possibly null credential id.
		importSourceConfigurationRow.set("REMOTE_DEVICE_ID", addAndGetRemoteDeviceId(logProperty.getLinkedDeviceName(), credentialId));
		importSourceConfigurationRow.set("ATTACHED_DEVICE_ID", logProperty.getAttachedDeviceId());
		importSourceConfigurationRow.set("FILE_NAME", logProperty.getFileName());
		importSourceConfigurationRow.set("DIRECTORY", logProperty.getFileDirectory());
		importSourceConfigurationRow.set("IS_LINUX_SHARE", logProperty.isLinuxShare());
		// SIZE is only set for a positive size; null or zero leaves the column unset.
		if(logProperty.getSize() != null && logProperty.getSize() > 0)
			importSourceConfigurationRow.set("SIZE", logProperty.getSize());
		importSourceConfigurationRow.set("FILE_ENCODING", logProperty.getEncoding());
		// getTimeZone must not return null here, or building the row throws.
		importSourceConfigurationRow.set("TIME_ZONE", logProperty.getTimeZone().getID());
		importSourceConfigurationRow.set("ROTATION_TYPE", logProperty.getRotationType());
		importSourceConfigurationRow.set("CONFIG_SOURCE", logProperty.getConfigSource());
		return importSourceConfigurationRow;
	}

	/**
	 * Adds a new remote device row to the database and returns its Remote Device ID
	 * @param deviceName The device name of the Import log source
	 * @return Remote Device ID
	 * @throws DataAccessException: Error while adding to Database
	 */

	private static Long addAndGetRemoteDeviceId(String deviceName, Long credentialId) throws DataAccessException {
		// The row is written by calling update on a fresh data object that holds only this row.
		// REMOTE_DEVICE_ID is then read back from that same object.
		Row row = new Row("ElaImportRemoteDeviceConfiguration");
		row.set("CREDENTIAL_CONFIG_ID", credentialId);
		row.set("NAME", deviceName);
		DataObject dataObject = PERSISTENCE.constructDataObject();
		dataObject.addRow(row);
		PERSISTENCE.update(dataObject);
		return (Long) dataObject.getFirstValue("ElaImportRemoteDeviceConfiguration", "REMOTE_DEVICE_ID");
	}

	/**
	 * Schedule the list of log file for import log when user updates the log file
	 *
	 * @param importIds     : import ID
	 * @param updateParams 		: parameters of update
	 * @param userId		: user ID of sender servlet
	 * @param locale		: locale of the user from the servlet
	 *
	 * @throws Exception : exception while updating schedule
	 */
	@SuppressWarnings("RedundantThrows")
	public void updateSchedule(ArrayList<Long> importIds, JSONObject updateParams, Long userId, Locale locale) throws Exception {
		//update schedule
		/*
		 * 1. Get Schedule instance ID from Database using sourceId
		 * 2. Pass the sched_insteace Id to Edit  here to update
		 */
		for(Long importId : importIds) {
			// Each import id is looked up on its own, so a missing schedule for one id gives -1
			// for that id only.
			ArrayList<Long> list = new ArrayList<>();
			list.add(importId);
			list = ImportUtils.getScheduleInstanceIds(list);
			Long exportId;
			// -1 means no schedule row is known. The enable step near the end is then skipped for
			// this id.
			if(list.size() > 0) {
				exportId = list.get(0);
			} else {
				exportId = -1L;
			}
			// With null or empty updateParams, only the enable step and no FORCE_IMPORT remain, so
			// the call just re-enables the known schedule.
			if (updateParams != null && updateParams.length() > 0) {

				//in case only format update is requested, we need not check for format mismatch
				if (updateParams.isNull("LOG_FORMATID")) {
					//stop when the format is not available any more
					Criteria criteria = new Criteria(Column.getColumn("ELAImportLogConfigurations", "IMPORT_ID"), importId, 0);
					// A format mismatch returns from the whole method. The remaining ids in
					// importIds are not processed and nothing is enabled.
					if (ImportUtils.isFormatMismatch(criteria)) {
						return;
					}
				}

				// This LogProperties is only used here for its source id when dynamic patterns are
				// written.
				LogProperties logProperties = new LogProperties(importId);

				//update logformat

				if (!updateParams.isNull("LOG_FORMATID")) {
					// A format change is handled on its own. After the rescan the method returns,
					// so any schedule, credential, pattern or FORCE_IMPORT keys in the same
					// request are ignored, as are the remaining ids.
					UpdateQuery updateQuery = new UpdateQueryImpl("ELAImportLogConfigurations");
					Column column = Column.getColumn("ELAImportLogConfigurations", "SOURCE_ID");

					Criteria formatCriteria = new Criteria(column, importId, 0);
					updateQuery.setCriteria(formatCriteria);

					updateQuery.setUpdateColumn("FORMAT_LOCALE_MAP_ID", updateParams.getLong("LOG_FORMATID"));
					PERSISTENCE.update(updateQuery);

					//Execute schedule again for the new format.
					executeSchedule(formatCriteria);

					return;
				}
				
				// Update dynamic filename
				if (!updateParams.isNull("DYNAMIC_FILENAME")) {
					// Execute schedule with old dynamic filename before updating it
					executeSchedule(new Criteria(Column.getColumn("ELAImportLogConfigurations", "SOURCE_ID"), importId, 0));

					// A rescan with the old pattern runs first, then the new pattern is stored. A
					// missing value is stored as null via the optString default.
					String dynamicPatternStr = updateParams.optString("DYNAMIC_FILENAME", null);
					Criteria sourceIdCriteria = new Criteria(Column.getColumn("ELADynamicPatterns", "SOURCE_ID"), logProperties.getSourceId(), 0);
					DataObject dataObject = PERSISTENCE.get("ELADynamicPatterns", sourceIdCriteria);
					// Without an existing pattern row, one is inserted using the JVM default time
					// zone. Otherwise only DYNAMIC_PATTERN is changed, and the stored RESOLVER_ID
					// and TIME_ZONE are kept.
					if(dataObject.isEmpty()){
						dataObject = PERSISTENCE.constructDataObject();
						Row dynamicPatternRow = new Row("ELADynamicPatterns");
						dynamicPatternRow.set("RESOLVER_ID", PatternUtils.getDynamicPatternResolverId(dynamicPatternStr));
						dynamicPatternRow.set("SOURCE_ID", logProperties.getSourceId());
						dynamicPatternRow.set("DYNAMIC_PATTERN", dynamicPatternStr);
						dynamicPatternRow.set("TIME_ZONE", TimeZone.getDefault().getID());
						dataObject.addRow(dynamicPatternRow);
						PERSISTENCE.add(dataObject);
					}else {
						UpdateQuery updateQuery = new UpdateQueryImpl("ELADynamicPatterns");
						updateQuery.setCriteria(sourceIdCriteria);
						updateQuery.setUpdateColumn("DYNAMIC_PATTERN", dynamicPatternStr);
						PERSISTENCE.update(updateQuery);
					}
				}

				//update schedule
				if (!updateParams.isNull("SCHEDULE_PARAMS")) {
					/*
					 * 4. fetch the Schedule instance Id
					 */
					JSONObject scheduleParams = updateParams.getJSONObject("SCHEDULE_PARAMS");
					/* 5.fetch scheduleinstance id */
					JSONObject oldScheduleInfo = ScheduleUtil.getScheduleInfo(exportId);

					// The looked-up export id is used unless the caller already supplied one.
					if (!scheduleParams.has("EXPORT_ID")) {
						scheduleParams.put("EXPORT_ID", exportId);
					}
					/* 6. Check schedule edit or schedule remove update */
					Boolean removeSchedule = scheduleParams.optBoolean("IS_SCHEDULE_DISABLED", false);
					// Disabling rewrites the schedule rather than deleting it: FREQUENCY becomes 0
					// and TIME is set to type 0 at the current millis. The request then follows
					// the same update path as an edit.
					if (removeSchedule) {
						JSONObject time = new JSONObject();
						time.put("TYPE", 0);
						time.put("SCHEDULE_AT", System.currentTimeMillis());
						scheduleParams.put("FREQUENCY", 0);
						scheduleParams.put("TIME", time);
					}

					// Moving from ONCE to any other frequency deletes the old schedule and creates
					// a new one with a new export id. Every other change updates the existing
					// schedule in place. For example, ONCE to EVERY takes the first branch, while
					// EVERY to ONCE takes the second.
					if (oldScheduleInfo.getInt("FREQUENCY") == ScheduleUtil.Frequency.ONCE.getValue() && scheduleParams.getInt("FREQUENCY") != ScheduleUtil.Frequency.ONCE.getValue()) {
						/* 7.schedule entry */
						ScheduleUtil.deleteSchedule(new JSONArray().put(oldScheduleInfo.getLong("SCHEDULE_ID")));
						scheduleParams.put("SCHEDULE_CLASS",ImportScheduler.class.getCanonicalName());
						scheduleParams.put("SCHEDULE_DISPLAY_NAME", "Import_new_schedule" + System.currentTimeMillis());

						DataObject newScheduleDobj = com.calvodex.ela.server.common.schedule.config.ScheduleUtil.getNewScheduleDO(scheduleParams, userId, locale);
						PersistenceDBUtil.getScheduler().updateSchedule(newScheduleDobj);
						exportId = (Long) newScheduleDobj.getFirstValue("ELATableExportSchedules", "EXPORT_ID");
					} else {
						/* 6. update schedule */
						scheduleParams.put("SCHEDULE_CLASS",ImportScheduler.class.getCanonicalName());
						// For EVERY, hours and minutes in TIME are reset to 0. org.json put
						// returns the same object, so the chained calls edit the caller's TIME in
						// place.
						if(scheduleParams.getInt("FREQUENCY") == ScheduleUtil.Frequency.EVERY.getValue()){
							scheduleParams.put("TIME", scheduleParams.getJSONObject("TIME").put("HOURS", 0).put("MINUTES", 0));
						}
						
						DataObject updateScheduleDobj = com.calvodex.ela.server.common.schedule.config.ScheduleUtil.getUpdatedScheduleDO(scheduleParams);
						// The export id is taken from the updated data object before it is stored,
						// so it reflects any EXPORT_ID in scheduleParams.
						exportId = (Long)updateScheduleDobj.getFirstValue("ELATableExportSchedules","EXPORT_ID");
						PersistenceDBUtil.getScheduler().updateSchedule(updateScheduleDobj);
					}

					//update exportId
					UpdateQuery updateQuery = new UpdateQueryImpl("ELAImportLogConfigurations");
					// The resulting export id, new or unchanged, is written back so later timed
					// runs and enables find this import.
					updateQuery.setUpdateColumn("SCHEDULE_ID", exportId);

					Criteria criteria = new Criteria(Column.getColumn("ELAImportLogConfigurations", "SOURCE_ID"), importId, 0);

					updateQuery.setCriteria(criteria);

					PERSISTENCE.update(updateQuery);
				}

				/**
				 * Update the host or cloud credentials
				 */

				if (!updateParams.isNull("TYPE")){
					// TYPE picks which credential is replaced. IS_DEFAULT_CREDENTIAL is read with
					// getBoolean, which throws if the key is missing, so it is required whenever
					// TYPE is sent.
					String type = updateParams.optString("TYPE", null);
					String authType = updateParams.optString("AUTH_TYPE");
					Long credentialConfigId = null;
					Long newCredentialId = null;
					boolean isDefaultCredential = updateParams.getBoolean("IS_DEFAULT_CREDENTIAL");
					boolean authTypeChanged = false;

					// The source, remote device and protocol rows for this import are fetched
					// together. The remote device row supplies the current credential and name.
					DataObject dataObject = PERSISTENCE.get(Arrays.asList("ELAImportSourceConfigurations", "ElaImportRemoteDeviceConfiguration",
								"ELAImportProtocolMapping", "ELAImportProtocols"),
					new Criteria(Column.getColumn("ELAImportSourceConfigurations", "SOURCE_ID"), importId, 0));

					switch (type) {
						case "LOCAL":
						case "REMOTE":
							credentialConfigId = (Long) dataObject.getFirstValue("ElaImportRemoteDeviceConfiguration", "CREDENTIAL_CONFIG_ID");

							//update localhost
							if (!updateParams.isNull("IS_DEFAULT_CREDENTIAL") && !isDefaultCredential) {
								String customUsername = updateParams.optString("CUSTOM_USERNAME", null);
								String customPassword = updateParams.optString("CUSTOM_PASSWORD", null);
								String customSshPrivateKey = updateParams.optString("CUSTOM_SSH_PRIVATE_KEY", null);
								String customSshPrivateKeyPassphrase = updateParams.optString("CUSTOM_SSH_PRIVATE_KEY_PASSPHRASE", null);
								// The port defaults to 22 when CUSTOM_PORT is absent.
								int customPort = updateParams.optInt("CUSTOM_PORT", 22);
								BaseCredential existingCredential = null;
								if(credentialConfigId != null) {
									existingCredential = CredentialHandler.getCredential(credentialConfigId);
								}
								JSONObject credentialJson = getHostJson(authType, customUsername, customPassword, "", customSshPrivateKey, customSshPrivateKeyPassphrase, customPort);

								// If the stored credential has the same auth type, it is rebuilt
								// from the new values and updated under its old id. Otherwise a
								// new credential is created and the old one is marked for
								// deletion. For example, SSH changed to SSH_PRIVATE_KEY creates a
								// new entry and removes the SSH one afterwards.
								if (existingCredential != null && existingCredential.getCredentialType().getType().equalsIgnoreCase(authType)) {
									existingCredential = CredentialHandler.getCustomCredential(credentialJson);
									existingCredential.setAuthCredentialId(credentialConfigId);
									CredentialHandler.updateCredentialEntry(existingCredential);
									newCredentialId = credentialConfigId;
								} else {
									BaseCredential credential = CredentialHandler.getCustomCredential(credentialJson);
									CredentialHandler.createNewCredentialEntry(credential);
									newCredentialId = credential.getAuthCredentialId();
									authTypeChanged = true;
								}
							}
							break;
						case "CLOUD_AWS":
							if(!updateParams.isNull("CLIENT_KEY")) {
								// The AWS account is found by matching the remote device NAME to
								// CloudAccounts.ACCOUNT_NAME. The new keys are verified through
								// AWSClient before being stored under the account's
								// AWS_ACCOUNT_ID, and a failed verification throws before anything
								// is updated.
								String cloudName = (String) dataObject.getFirstValue("ElaImportRemoteDeviceConfiguration", "NAME");
								DataObject cloudObjects = PERSISTENCE.get("CloudAccounts",
										new Criteria(Column.getColumn("CloudAccounts", "ACCOUNT_NAME"), cloudName, 0));
								if(!cloudObjects.isEmpty()) {
									Long awsId = (Long) cloudObjects.getFirstValue("CloudAccounts", "AWS_ACCOUNT_ID");
									String accessKey = updateParams.optString("CLIENT_KEY", null);
									String secretKey = updateParams.optString("SECRET_KEY", null);
									JSONObject credentialJson = getAWSJson(accessKey, secretKey, null, null);
									BaseCredential credential = CredentialHandler.getCustomCredential(credentialJson);
									credential.setAuthCredentialId(awsId);
									AWSClient.verifyCredentials((Oauth2Credentials) credential);
									CredentialHandler.updateCredentialEntry(credential);
								}
							}
							break;
						default:
							break;
					}

					UpdateQuery updateQuery = new UpdateQueryImpl("ElaImportRemoteDeviceConfiguration");
					updateQuery.setUpdateColumn("CREDENTIAL_CONFIG_ID", newCredentialId);

					Criteria criteria = new Criteria(Column.getColumn("ElaImportRemoteDeviceConfiguration", "REMOTE_DEVICE_ID"),
							dataObject.getFirstValue("ELAImportSourceConfigurations", "REMOTE_DEVICE_ID"), 0);

					updateQuery.setCriteria(criteria);
					PERSISTENCE.update(updateQuery);

					// The old credential is deleted only after the device row points at the new
					// one.
					if(authTypeChanged && credentialConfigId != null) {
						CredentialHandler.deleteCredential(credentialConfigId);
					}
				}
			}

			// The schedule is enabled whenever an export id is known, including calls with no
			// updateParams.
			if(exportId != -1){
				ArrayList<Long> exportIdList = new ArrayList<>();
				exportIdList.add(exportId);
				/* 7.enable the schedule */
				ScheduleUtil.enableDisableELASchedules(new JSONArray(exportIdList), true);
			}
			// FORCE_IMPORT runs a normal scan (not a first scan) after all other changes for this
			// id are stored.
			if(updateParams != null && !updateParams.isNull("FORCE_IMPORT") && updateParams.getBoolean("FORCE_IMPORT")) {
				//Execute schedule
				Column column = Column.getColumn("ELAImportLogConfigurations", "SOURCE_ID");
				Criteria executeCriteria = new Criteria(column, importId, 0);
				executeSchedule(executeCriteria);
			}
		}
	}

	/**
	 * Enables/Stops scheduling for the list of log file
	 * @param importIds 	: import id
	 * @param status 		: status of schedule
	 *
	 * @throws Exception	: exception while disable or enable
	 */
	@SuppressWarnings("RedundantThrows")
	public void enabledisableSchedule(ArrayList<Long> importIds, boolean status) throws Exception {
		// execute defaults to true, so enabling also starts a scan for each schedule.
		enabledisableSchedule(importIds, status, true);
	}

	/**
	 * Enables/Stops scheduling for the list of log file
	 * @param importIds 	: import id
	 * @param status 		: status of schedule
	 *
	 * @throws Exception	: exception while disable or enable
	 */
	@SuppressWarnings("RedundantThrows")
	public void enabledisableSchedule(ArrayList<Long> importIds, boolean status, boolean execute) throws Exception {
		// Schedule ids are resolved for the whole list before any check, and one combined update
		// is made later.
		ArrayList<Long> scheduleInstaceIds = ImportUtils.getScheduleInstanceIds(importIds);
		for(Iterator<Long> importId = importIds.iterator(); importId.hasNext();) {
			Criteria criteria = new Criteria(Column.getColumn("ELAImportLogConfigurations", "IMPORT_ID"), importId.next(), 0);
			// Any import with a format mismatch aborts the whole call, so no schedule in the list
			// is enabled or disabled.
			if (ImportUtils.isFormatMismatch(criteria)) {
				return;
			}
		}

		JSONArray exportIdArray = new JSONArray(scheduleInstaceIds);

		ScheduleUtil.enableDisableELASchedules(exportIdArray, status);

		UpdateQuery updateQuery = new UpdateQueryImpl("ELAImportLogConfigurations");
		// Enabling writes 12194 and disabling writes 12193 to every configuration row whose
		// SCHEDULE_ID is in the resolved list.
		updateQuery.setUpdateColumn("IMPORT_STATUS", (status) ? (Long) 12194L : (Long) 12193L);

		Criteria criteria = new Criteria(Column.getColumn("ELAImportLogConfigurations",
				"SCHEDULE_ID"),
				scheduleInstaceIds.toArray(), 8);

		updateQuery.setCriteria(criteria);

		PERSISTENCE.update(updateQuery);

		// A scan is started per schedule id only when enabling with execute set. Disabling never
		// triggers a scan.
		if (execute && status) {
			for (Long scheduleId : scheduleInstaceIds) {
				criteria = new Criteria(Column.getColumn("ELAImportLogConfigurations", "SCHEDULE_ID"), scheduleId, 0);
				executeSchedule(criteria);
			}
		}
	}

	/**
	 * Method to cancel the currently running import
	 * @throws BaseStatusCode Throws exception if the import could not be stopped
	 * @param sourceId 	: source id of log file
	 */
	public void cancelCurrentImport(final Long sourceId) throws BaseStatusCode {
		try {
			// Cancelling only writes status 12199 to the configuration rows for this source; no
			// call to the manager is made here. Any failure is reported as status code 1.
			UpdateQuery updateQuery = new UpdateQueryImpl("ELAImportLogConfigurations");
			Column column = Column.getColumn("ELAImportLogConfigurations", "SOURCE_ID");
			Criteria cancelCriteria = new Criteria(column, sourceId, 0);
			updateQuery.setCriteria(cancelCriteria);
			updateQuery.setUpdateColumn("IMPORT_STATUS",
					12199L);
			PERSISTENCE.update(updateQuery);
		} catch (final Exception e) {
			throw BaseStatusCode.getBaseStatusCode(1);
		}
	}

	public void deleteSchedule(ArrayList<Long> sourceIds) throws BaseStatusCode {
		// Passing false lets deleteSchedule also remove configured apps that no remaining import
		// uses.
		deleteSchedule(sourceIds , false );	
	}

	/**
	 * Deletes the schedule for which the File is imported from DB
	 * @param sourceIds 	: List of source IDs to delete
	 * @param persistAppresource 	: if false, application is deleted else not
	 *
	 * @throws BaseStatusCode 	: error while deleting
	 */
	public void deleteSchedule(ArrayList<Long> sourceIds , boolean persistAppresource) throws BaseStatusCode {
		try {
			// One fetch gathers the source, remote device and configuration rows for all given
			// source ids, and the later deletes work from these rows.
			Criteria criteria = new Criteria(Column.getColumn("ELAImportLogConfigurations", "SOURCE_ID"), sourceIds.toArray(), 8);

			DataObject dataObject = PERSISTENCE.get(Arrays.asList("ELAImportSourceConfigurations", "ElaImportRemoteDeviceConfiguration",
					"ELAImportLogConfigurations"), criteria);
			if(!dataObject.isEmpty()) {
				Set<Long> credentialConfiIds = new HashSet<>();
				Set<Long> remoteConfigIds = new HashSet<>();
				Set<Long> protocolConfigId = new HashSet<>();
				Set<Long> remoteDeviceId = new HashSet<>();
				Iterator configurationIterator = dataObject.getRows("ELAImportLogConfigurations");
				/* 5.fetch scheduleinstance id */
				JSONArray exportIdList = new JSONArray();
				while (configurationIterator.hasNext()) {
					Row row = (Row) configurationIterator.next();
					// A missing or non-numeric SCHEDULE_ID becomes -1 through the NumberUtils
					// default, so local imports add -1 and match no export schedule.
					exportIdList.put(NumberUtils.toLong(String.valueOf(row.get("SCHEDULE_ID")),-1) );
					//delete archive data for arhive type imports
					String formatName = FormatUtil.getFormatName((Long)row.get("FORMAT_LOCALE_MAP_ID"));
					// eventlog_archive imports have their loaded archive data unloaded before
					// their rows are removed.
					if(formatName != null && formatName.equals("eventlog_archive")) {
						ArchiveLoadExecutor.unloadArchiveData((Long)row.get("SOURCE_ID"), ArchiveConstants.ARCHIVE_LOAD_TYPE_IMPORT, null);
					}
				}
				// Configuration rows hold export ids, so these are mapped to the task schedule ids
				// that ScheduleUtil.deleteSchedule expects.
				Criteria delCriteria = new Criteria(Column.getColumn(
						"ELATableExportSchedules",
						"EXPORT_ID"),
						JSONUtil.toLongArray(exportIdList), 8);
				DataObject dobj = PersistenceDBUtil.getPersistence().get("ELATableExportSchedules", delCriteria);
				Iterator<?> iter = dobj.getRows("ELATableExportSchedules");
				if (iter.hasNext()) {
					/* 5.fetch scheduleinstance id */
					JSONArray scheduleIDs = new JSONArray();
					while (iter.hasNext()) {
						Row row = (Row) iter.next();
						scheduleIDs.put( row.get("SCHEDULE_ID"));
					}
					ScheduleUtil.deleteSchedule(scheduleIDs);
				}

				Iterator remoteDeviceIterator = dataObject.getRows("ElaImportRemoteDeviceConfiguration");
				while (remoteDeviceIterator.hasNext()) {
					Row row = (Row) remoteDeviceIterator.next();
					// Remote device ids and their non-null credential ids are collected for
					// deletion after the source rows go.
					remoteDeviceId.add(NumberUtils.toLong( row.get("REMOTE_DEVICE_ID").toString()) );
					Object credentialId = row.get("CREDENTIAL_CONFIG_ID");
					if(credentialId != null) {
						credentialConfiIds.add(NumberUtils.toLong(String.valueOf(credentialId)));
					}
				}

				Iterator<?> importSourceRowIterator = dataObject.getRows("ELAImportSourceConfigurations");
				List<Long> appIdDeleteList = new ArrayList<>();
				while(importSourceRowIterator.hasNext()) {
					Row importSourceRow = (Row)importSourceRowIterator.next();
					Long appId = (Long) importSourceRow.get("APP_ID");
					protocolConfigId.add((Long)importSourceRow.get("PROTOCOL_CONFIG_ID"));
					Criteria appIdCriteria = new Criteria(Column.getColumn("ELAImportSourceConfigurations", "APP_ID"), appId, 0);
					int totalAppIdCount = DBUtil.getCountInt("ELAImportSourceConfigurations", appIdCriteria);
					// An app is deleted only if no import outside this delete still uses it. For
					// several sources, the total count of sources using the app must equal the
					// count within sourceIds. For example, an app used by sources 1, 2 and 3 is
					// kept when deleting [1, 2] (3 is not equal to 2). For a single source, the
					// app must be used by exactly one source.
					if(sourceIds.size() > 1) {
						Criteria sourceIdCriteria = new Criteria(Column.getColumn("ELAImportSourceConfigurations", "SOURCE_ID"), sourceIds.toArray(), 8);
						sourceIdCriteria = appIdCriteria.and(sourceIdCriteria);
						if(totalAppIdCount == DBUtil.getCountInt("ELAImportSourceConfigurations", sourceIdCriteria)) {
							appIdDeleteList.add(appId);
						}
					} else if(totalAppIdCount == 1){
						//only one import
						appIdDeleteList.add(appId);
					}
				}

				// The protocol mapping rows created per import in schedule are removed here.
				if(protocolConfigId.size() > 0) {
					DeleteQuery deleteQuery = new DeleteQueryImpl("ELAImportProtocolMapping");
					Criteria credentialCriteria = new Criteria(
							Column.getColumn("ELAImportProtocolMapping", "PROTOCOL_CONFIG_ID"),
							protocolConfigId.toArray(), 8);
					deleteQuery.setCriteria(credentialCriteria);
					PERSISTENCE.delete(deleteQuery);
				}


				// Only configured formats whose identity is in the fixed list are deleted,
				// matching APP_ID values against FORMAT_CONFIG_ID. Apps of any other format are
				// kept even when unused.
				if(!persistAppresource && appIdDeleteList.size() > 0) {
					DeleteQuery deleteQuery = new DeleteQueryImpl("ELAConfiguredLogFormats");
					deleteQuery.addJoin(new Join("ELAConfiguredLogFormats", "ELALogFormatDetails",
							new String[]{"FORMAT_ID"}, new String[]{"FORMAT_ID"}, 2));
					Criteria appDeleteCriteria = new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_IDENTITY"), APP_FORMAT_TO_DELETE_AFTER_IMPORT_DELETE, 8);
					appDeleteCriteria = appDeleteCriteria.and(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"), appIdDeleteList.toArray(new Long[] {}), 8));
					deleteQuery.setCriteria(appDeleteCriteria);
					PERSISTENCE.delete(deleteQuery);
				}
				
				//Delete source entries
				Criteria fileIdCriteria = new Criteria(Column.getColumn("ELAImportSourceConfigurations", "SOURCE_ID"), sourceIds.toArray(), 8);
				// The source rows are deleted before the remote device rows they point to.
				PERSISTENCE.delete(fileIdCriteria);

				if(remoteDeviceId.size() > 0) {
					DeleteQuery deleteQuery = new DeleteQueryImpl("ElaImportRemoteDeviceConfiguration");
					Criteria credentialCriteria = new Criteria(
							Column.getColumn("ElaImportRemoteDeviceConfiguration", "REMOTE_DEVICE_ID"),
							remoteDeviceId.toArray(), 8);
					deleteQuery.setCriteria(credentialCriteria);
					PERSISTENCE.delete(deleteQuery);
				}

				if(!credentialConfiIds.isEmpty()) {
					// Credentials are deleted last, after no remote device row refers to them.
					credentialConfiIds.forEach(CredentialHandler::deleteCredential);
				}
			}



		} catch (Exception e) {
			// Every failure is reported as status 7427. Deletes already made before the failure
			// are not reverted here.
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}

	/**
	 * Executes a scheduled task
	 * @param taskContext Context for executing a task
	 */
	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		try {
			// This is the task engine's schedule id, which is different from the export id stored
			// on the configuration rows.
			Long scheduleId = taskContext.getScheduleID();

			//check for format mismatch
			Criteria formatMismatchCriteria = new Criteria(Column.getColumn("ELAImportLogConfigurations", "SCHEDULE_ID"),scheduleId,0);
			if(ImportUtils.isFormatMismatch(formatMismatchCriteria)) {
				return;
			}

			Column column = Column.getColumn("ELAImportLogConfigurations", "SCHEDULE_ID");
			// The task schedule id is mapped to its EXPORT_ID, because
			// ELAImportLogConfigurations.SCHEDULE_ID holds export ids.
			Criteria criteria = new Criteria(Column.getColumn("ELATableExportSchedules", "SCHEDULE_ID"), scheduleId, 0);

			DataObject dobj = PERSISTENCE.get("ELATableExportSchedules", criteria);
			Long exportId = (Long) dobj.getFirstValue("ELATableExportSchedules", "EXPORT_ID");
			Criteria scheduleCriteria = new Criteria(column, exportId, 0);

			// Timed runs pass isFirstScan false. Only DataAccessException is caught here;
			// executeSchedule handles its own errors.
			executeSchedule(scheduleCriteria);
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Schedule to import the log file in regular intervals
	 * Method call to get import log bean and add it to the import log manager
	 * @param criteria : criteria
	 */
	private void executeSchedule(Criteria criteria) {
		// Every call path except the immediate scan in schedule comes through here, so only that
		// one is a first scan.
		executeSchedule(criteria, false);
	}

	/**
	 * Schedule to import the log file in regular intervals and immediate scan if requested
	 * Method call to get import log bean and add it to the import log manager
	 * @param criteria : criteria
	 * @param isFirstScan : for immediate scan
	 */
	private void executeSchedule(Criteria criteria, boolean isFirstScan) {
		// The default query supplies the joined import tables, and only the criteria differ
		// between callers.
		SelectQuery selectQuery = ImportUtils.getDefaultImportSelectQuery();
		selectQuery.setCriteria(criteria);

		try {

			DataObject dataObject = PERSISTENCE.get(selectQuery);
			if (dataObject != null) {

				Iterator importLogConfigIterator = dataObject.getRows("ELAImportLogConfigurations");
				Iterator importLogSourceConfigIterator = dataObject.getRows("ELAImportSourceConfigurations");
				Iterator importRemoteDeviceConfigIterator = dataObject.getRows("ElaImportRemoteDeviceConfiguration");
				Iterator importLogProtocolsIterator = dataObject.getRows("ELAImportProtocols");

				// Only the first row of each table is used, so a criteria matching several imports
				// starts a scan for one of them only.
				if (importLogConfigIterator.hasNext() && importLogSourceConfigIterator.hasNext() &&
					importLogProtocolsIterator.hasNext()) {
					Row importLogConfigRow = (Row) importLogConfigIterator.next();
					Row importSourceDetailsRow = (Row) importLogSourceConfigIterator.next();
					Row importRemoteDeviceRow = (Row) importRemoteDeviceConfigIterator.next();


					String filePath = (String) importSourceDetailsRow.get("DIRECTORY");
					String fileName = (String) importSourceDetailsRow.get("FILE_NAME");
					// IMPORT_TYPE is parsed from its string form, and a non-numeric value becomes
					// 0 through the NumberUtils default.
					int importType = NumberUtils.toInt(importLogConfigRow.get("IMPORT_TYPE").toString());
					Long appId = (Long) importSourceDetailsRow.get("APP_ID");
					Long sourceId = NumberUtils.toLong(importSourceDetailsRow.get("SOURCE_ID").toString());
					List<DynamicPattern> dynamicPatterns = PatternUtils.getDynamicPatternList(dataObject);

					ImportFile importFile = new ImportFile(filePath, importType);
					importFile.setFilename(fileName);
					importFile.setPatternDetailsBean(new PatternDetailsBean(dynamicPatterns));

					LogProperties logProperty = new LogProperties(importFile);
					logProperty.setSourceId(sourceId);
					logProperty.setAppId(appId);
					// A negative schedule id, such as the -1 stored when no schedule was created,
					// marks the import as local.
					logProperty.setLocalImport((Long) importLogConfigRow.get("SCHEDULE_ID") < 0);
					logProperty.setLogFormatId(NumberUtils.toLong(importLogConfigRow.get("FORMAT_LOCALE_MAP_ID").toString()));


					// The protocol bean is reloaded from the database by source id instead of
					// being built from the fetched rows.
					ImportProtocolBean importProtocolBean = ImportProtocolUtils.getImportProtocolBeanFromDb(sourceId);
					logProperty.setImportProtocolBean(importProtocolBean);

					Long attachedDeviceId = NumberUtils.toLong(importSourceDetailsRow.get("ATTACHED_DEVICE_ID").toString());
					logProperty.setAttachedDeviceId(attachedDeviceId);
					logProperty.setFirstScan(isFirstScan);

					String deviceName = (String) importRemoteDeviceRow.get("NAME");
					logProperty.setLinkedDeviceName(deviceName);

					logProperty.setThrowAway((Boolean) importLogConfigRow.get("IS_THROWAWAY"));

					logProperty.setEncoding((String) importSourceDetailsRow.get("FILE_ENCODING"));
					// With no stored time zone, the LogProperties keeps whatever default its
					// constructor gave it.
					if (importSourceDetailsRow.get("TIME_ZONE") != null) {
						logProperty.setTimeZone(TimeZone.getTimeZone((String) importSourceDetailsRow.get("TIME_ZONE")));
					}

					logProperty.setRotationType((Integer) importSourceDetailsRow.get("ROTATION_TYPE"));

					logProperty.setImportFilters(new ImportFilters(logProperty.getSourceId()));

					logProperty.setWindowsLogType((String) importLogConfigRow.get("WIN_EVT_FORMAT"));

					// The rebuilt properties go to the shared manager. Any exception up to here is
					// only printed, so callers never see a failed scan.
					importLogManager.addNewFile(logProperty);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns JSON representation of host sent in the form data
	 */

	public JSONObject getHostJson(String authType, String username, String password, String domain, String sshPrivateKey, String sshPrivateKeyPassphrase, Integer port) throws JSONException {
		// USERNAME and TYPE are always set. The fields after them depend on authType, and a null
		// authType throws from the String switch.
		JSONObject obj = new JSONObject();
		obj.put("USERNAME", username);
		obj.put("TYPE", authType);

		// DOMAIN keeps the password and domain. SSH keeps the password as AUTH_CHALLENGE plus the
		// port. SSH_PRIVATE_KEY keeps the key as AUTH_CHALLENGE plus passphrase and port. Any
		// other type keeps only USERNAME and TYPE. org.json drops keys whose value is null.
		switch (authType) {
			case "DOMAIN":
				obj.put("PASSWORD", password);
				obj.put("DOMAIN_NAME", domain);
				break;
			case "SSH":
				obj.put("AUTH_CHALLENGE", password);
				obj.put("PORT", port);
				break;
			case "SSH_PRIVATE_KEY":
				obj.put("AUTH_CHALLENGE", sshPrivateKey);
				obj.put("PASSPHRASE", sshPrivateKeyPassphrase);
				obj.put("PORT", port);
				break;
			default:
				break;
		}
		return obj;
	}

    // Builds the OAUTH2 credential JSON for an AWS account. The update path passes null bucket
    // name and location, and org.json put leaves those keys out.
    public JSONObject getAWSJson(String accessKey, String secretKey, String bucketName, String bucketLocation) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("TYPE", "OAUTH2");
        obj.put("CLIENT_KEY", accessKey);
        obj.put("SECRET_KEY", secretKey);
		obj.put("BUCKET_NAME", bucketName);
		obj.put("BUCKET_LOCATION", bucketLocation);
        return obj;
    }

	/**
	 * Stops a task scheduled
	 */
	@Override
	public void stopTask() throws TaskExecutionException {
	}

}
