/*
 * Manages the stored configuration of a data-enrichment log collection for the UEM and UEM_CLOUD
 * log formats, covering its read-back, enabling, disabling, removal and rescheduling. Every method
 * is static and keeps no state of its own; all state lives in the persistence tables, the
 * ScheduleManager, UEMStore and the IMCacheManager. Most write paths load rows through
 * getDataEnrichmentDO, change them in the DataObject, and persist the object in one update.
 * Turning enrichment on goes updateConfig, createSchedule, then triggerSync to start a run at
 * once. Turning it off or removing it also clears store data and disables the correlation rules
 * and alert profiles that rely on the enriched data.
 */
package com.calvodex.ela.server.dataenrichment.uem.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.credentials.types.Oauth2Credentials;
import com.calvodex.ads.fw.incident.imworkflow.IMCacheManager;
import com.calvodex.ela.server.application.others.ApplicationMgmtUtils;
import com.calvodex.ela.server.common.alerts.util.AlertUtil;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.common.schedule.config.ScheduleUtil;
import com.calvodex.ela.server.correlation.config.CorrelationConfigHandler;
import com.calvodex.ela.server.correlation.core.constants.CorrelationStatus;
import com.calvodex.ela.server.correlation.util.CorrelationUtil;
import com.calvodex.ela.server.dataenrichment.uem.common.UEMELACommonDataUtil;
import com.calvodex.ela.server.dataenrichment.uem.store.UEMStore;
import com.calvodex.ela.server.dataenrichment.uem.task.UEMDataEnrichmentTask;
import com.calvodex.itsf.common.schedule.ScheduleManager;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.LogSourceInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.base.config.LSConfigActions;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.api.DeviceAPI;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no fields, so each call starts from a fresh database read, and the order of calls matters
 * only through the rows and schedules they leave behind.
 */
public class DataEnrichmentConfigHandler {

    /**
     * Builds the edit view of one configuration with a single query whose joins are all inner, so
     * a configuration missing its host, collection, store parameters, schedule link or periodic
     * schedule gives an empty result. In that case the response comes back unchanged, without
     * IS_DATA_ENRICHMENT_ENABLED. Otherwise values are merged into the caller's response, which is
     * changed in place and also returned.
     */
    public static JSONObject getConfigDetails(long formatConfigId, JSONObject response) throws Exception {
        SelectQuery dataEnrichmentQuery = new SelectQueryImpl(Table.getTable("ELAConfiguredLogFormats"));
        dataEnrichmentQuery.addJoin(new Join("ELAConfiguredLogFormats", "Hosts", new String[]{"DEVICE_ID"}, new String[]{"HOST_ID"}, Join.INNER_JOIN));
        dataEnrichmentQuery.addJoin(new Join("ELAConfiguredLogFormats", "ELAConfiguredLogCollection", new String[]{"FORMAT_CONFIG_ID"}, new String[]{"FORMAT_CONFIG_ID"}, Join.INNER_JOIN));
        dataEnrichmentQuery.addJoin(new Join("ELAConfiguredLogCollection", "ITSStoreConfigParams", new String[]{"COLLECTION_CONFIG_ID"}, new String[]{"COLLECTION_CONFIG_ID"}, Join.INNER_JOIN));
        dataEnrichmentQuery.addJoin(new Join("ELAConfiguredLogCollection", "ITSConfiguredLogCollectionSchedules", new String[]{"COLLECTION_CONFIG_ID"}, new String[]{"COLLECTION_CONFIG_ID"}, Join.INNER_JOIN));
        dataEnrichmentQuery.addJoin(new Join("ITSConfiguredLogCollectionSchedules", "Periodic", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN));
        dataEnrichmentQuery.setCriteria(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"), formatConfigId, QueryConstants.EQUAL));
        dataEnrichmentQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"));
        dataEnrichmentQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"));
        dataEnrichmentQuery.addSelectColumn(Column.getColumn("Hosts", "HOST_NAME"));
        dataEnrichmentQuery.addSelectColumn(Column.getColumn("Hosts", "HOST_ID"));
        dataEnrichmentQuery.addSelectColumn(Column.getColumn("Hosts", "DISPLAY_NAME"));
        dataEnrichmentQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"));
        dataEnrichmentQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "AUTH_CREDENTIAL_ID"));
        dataEnrichmentQuery.addSelectColumn(Column.getColumn("ITSStoreConfigParams", "STORE_CONFIG_ID"));
        dataEnrichmentQuery.addSelectColumn(Column.getColumn("ITSStoreConfigParams", "PARAM_NAME"));
        dataEnrichmentQuery.addSelectColumn(Column.getColumn("ITSStoreConfigParams", "PARAM_VALUE"));
        dataEnrichmentQuery.addSelectColumn(Column.getColumn("Periodic", "START_DATE"));
        dataEnrichmentQuery.addSelectColumn(Column.getColumn("Periodic", "TIME_PERIOD"));
        dataEnrichmentQuery.addSelectColumn(Column.getColumn("Periodic", "UNIT_OF_TIME"));
        dataEnrichmentQuery.addSelectColumn(Column.getColumn("Periodic", "SCHEDULE_ID"));
        DataObject dataEnrichmentDO = PersistenceDBUtil.getPersistence().get(dataEnrichmentQuery);
        if(!dataEnrichmentDO.isEmpty()) {
            // Existing ACCESS_PARAMS and COMMON_PARAMS sections are reused so the caller's keys
            // survive, but any key written below replaces a caller key of the same name.
            JSONObject accessParams = response.has("ACCESS_PARAMS") ? response.getJSONObject("ACCESS_PARAMS") : new JSONObject();
            JSONObject commonParams = response.has("COMMON_PARAMS") ? response.getJSONObject("COMMON_PARAMS") : new JSONObject();
            response.put("IS_DATA_ENRICHMENT_ENABLED", true);

            // With the criteria on a single FORMAT_CONFIG_ID, the first row's FORMAT_ID stands for
            // the whole configuration.
            commonParams.put("FORMAT_ID", dataEnrichmentDO.getFirstValue("ELAConfiguredLogFormats", "FORMAT_ID"));
            String devicename = (String) dataEnrichmentDO.getFirstValue("Hosts", "DISPLAY_NAME");
            // The device is reported by its DISPLAY_NAME together with its HOST_ID.
            accessParams.put("REMOTE_DEVICE", new JSONObject().put("DEVICE_NAME", devicename).put("DEVICE_ID", dataEnrichmentDO.getFirstValue("Hosts", "HOST_ID")));

            // Each stored parameter becomes its own key in ACCESS_PARAMS. If two rows share a
            // PARAM_NAME, the last one iterated wins, and a parameter named REMOTE_DEVICE would
            // replace the object put just above.
            Iterator<Row> itr = dataEnrichmentDO.getRows("ITSStoreConfigParams");
            while (itr.hasNext()) {
                Row row = itr.next();
                accessParams.put((String) row.get("PARAM_NAME"), row.get("PARAM_VALUE"));
            }

            // Only an OAuth2 credential adds anything, its client key. Any other credential type
            // leaves ACCESS_PARAMS as it is.
            BaseCredential baseCredentials = CredentialHandler.getCredential((Long) dataEnrichmentDO.getFirstValue("ELAConfiguredLogCollection", "AUTH_CREDENTIAL_ID"));
            if (baseCredentials instanceof Oauth2Credentials) {
                Oauth2Credentials oauth2Credentials = (Oauth2Credentials) baseCredentials;
                accessParams.put("CLIENT_KEY", oauth2Credentials.getClientKey());
            }

            // SCHEDULE stays an empty object when no Periodic row is present.
            JSONObject schedule = new JSONObject();
            Row periodicSchedule = dataEnrichmentDO.getRow("Periodic");
            if (periodicSchedule!=null) {
                Object timePeriod = periodicSchedule.get("TIME_PERIOD");
                Date startDate = (Date) periodicSchedule.get("START_DATE");

                // EVERY_MINUTES takes the raw TIME_PERIOD whatever the unit, so with a unit other
                // than minutes it holds that unit's count rather than a number of minutes.
                schedule.put("EVERY_MINUTES", timePeriod);
                schedule.put("SCHEDULE_ID", periodicSchedule.get("SCHEDULE_ID"));
                // A minutes unit maps to the EVERY frequency with hour and minute zeroed. Any
                // other unit uses the start date's clock time: for example, period 1 starting at
                // 09:30 gives HOURLY with HOURS 9 and MINUTES 30, and period 24 gives DAILY.
                if ((((String) periodicSchedule.get("UNIT_OF_TIME")).equalsIgnoreCase("Minutes"))) {
                    schedule.put("FREQUENCY", ScheduleUtil.Frequency.EVERY.getValue());
                    schedule.put("HOURS", 0);
                    schedule.put("MINUTES", 0);
                } else {
                    // equals(1L) matches only a Long holding 1, so an Integer 1 would fall through
                    // to DAILY.
                    schedule.put("FREQUENCY", timePeriod.equals(1L) ? ScheduleUtil.Frequency.HOURLY.getValue() : ScheduleUtil.Frequency.DAILY.getValue());
                    // Hour and minute are read in the JVM's default time zone.
                    Calendar calendar = GregorianCalendar.getInstance();
                    calendar.setTime(startDate);
                    schedule.put("MINUTES", calendar.get(Calendar.MINUTE));
                    schedule.put("HOURS", calendar.get(Calendar.HOUR_OF_DAY));
                }
            }
            response.put("COMMON_PARAMS", commonParams);
            response.put("ACCESS_PARAMS", accessParams);
            response.put("SCHEDULE", schedule);
        }
        return response;
    }

    /**
     * Loads only collections that still hold a credential and walks each one. On enable it
     * recomputes the status and starts the schedule. On disable it marks the status DISABLED,
     * stops the schedule and clears the integration status. Status changes are kept in memory and
     * written together after the loop.
     */
    public static void enableDisableConfigs(JSONArray formatConfigIds, boolean isEnabled) throws Exception {
        DataObject configuredLogCollectionsDO = getDataEnrichmentDO(formatConfigIds, new Criteria(Column.getColumn("ELAConfiguredLogCollection", "AUTH_CREDENTIAL_ID"), null, QueryConstants.NOT_EQUAL));
        if(!configuredLogCollectionsDO.isEmpty()) {
            Iterator<Row> configuredLogCollectionsItr = configuredLogCollectionsDO.getRows("ELAConfiguredLogCollection");
            while(configuredLogCollectionsItr.hasNext()) {
                Row configuredLogCollection = configuredLogCollectionsItr.next();
                // The schedule link row is matched by this collection's COLLECTION_CONFIG_ID,
                // because the DataObject can hold rows for several collections.
                long scheduleId = (long) configuredLogCollectionsDO.getRow("ITSConfiguredLogCollectionSchedules", new Criteria(Column.getColumn("ITSConfiguredLogCollectionSchedules", "COLLECTION_CONFIG_ID"), configuredLogCollection.get("COLLECTION_CONFIG_ID"), QueryConstants.EQUAL)).get("SCHEDULE_ID");
                if(isEnabled) {
                    // A collection that is currently SCANNING keeps that status. Otherwise, no
                    // STATUS_MESSAGE parameter gives ENABLED, a message with a null value gives
                    // SUCCESS, and a non-null message gives FAILURE.
                    if(LogCollectionStatus.getStatus((int) configuredLogCollection.get("LAST_COLLECTION_STATUS")) != LogCollectionStatus.SCANNING) {
                        Row row = configuredLogCollectionsDO.getRow("ITSStoreConfigParams", new Criteria(Column.getColumn("ITSStoreConfigParams", "PARAM_NAME"), "STATUS_MESSAGE", QueryConstants.EQUAL));
                        configuredLogCollection.set("LAST_COLLECTION_STATUS", Objects.isNull(row) ? LogCollectionStatus.ENABLED.getStatus() : Objects.isNull(row.get("PARAM_VALUE")) ? LogCollectionStatus.SUCCESS.getStatus() : LogCollectionStatus.FAILURE.getStatus());
                    }
                    ScheduleManager.enableSchedule(scheduleId);
                    // Runs once per enabled collection, and it starts at most one collection that
                    // is not already scanning.
                    triggerSync();
                }
                else {
                    configuredLogCollection.set("LAST_COLLECTION_STATUS", LogCollectionStatus.DISABLED.getStatus());
                    ScheduleManager.disableSchedule(scheduleId);
                    UEMELACommonDataUtil.updateIntegrationStatus(false);
                }
                // updateRow only marks the row as changed inside the DataObject. Nothing reaches
                // the database until the update call after the loop.
                configuredLogCollectionsDO.updateRow(configuredLogCollection);
            }
            PersistenceDBUtil.getPersistence().update(configuredLogCollectionsDO);
        }
    }

    /**
     * Strips each credential-backed collection of its credential, store parameters and schedule.
     * It then clears shared UEM state, deletes the UEM_CLOUD device where one applies, and
     * disables the dependent rules and profiles. The collection and format rows themselves are
     * kept.
     */
    public static void removeConfigs(JSONArray formatConfigIds) throws Exception {
        DataObject configuredLogCollectionsDO = getDataEnrichmentDO(formatConfigIds, new Criteria(Column.getColumn("ELAConfiguredLogCollection", "AUTH_CREDENTIAL_ID"), null, QueryConstants.NOT_EQUAL));
        if(!configuredLogCollectionsDO.isEmpty()) {
            Iterator configuredLogCollectionItr = configuredLogCollectionsDO.getRows("ELAConfiguredLogCollection");
            JSONArray scheduleIds = new JSONArray();
            while(configuredLogCollectionItr.hasNext()) {
                Row configuredLogCollection = (Row) configuredLogCollectionItr.next();
                Long authId = (Long) configuredLogCollection.get("AUTH_CREDENTIAL_ID");
                // The row's credential reference is cleared and saved before the credential itself
                // is deleted.
                configuredLogCollection.set("AUTH_CREDENTIAL_ID", null);
                configuredLogCollectionsDO.updateRow(configuredLogCollection);
                // Only this collection's parameter rows are removed from the DataObject, and the
                // deletion reaches the database with the update call in this iteration.
                configuredLogCollectionsDO.deleteRows("ITSStoreConfigParams", new Criteria(Column.getColumn("ITSStoreConfigParams", "COLLECTION_CONFIG_ID"), configuredLogCollection.get("COLLECTION_CONFIG_ID"), QueryConstants.EQUAL));
                scheduleIds.put(configuredLogCollectionsDO.getRow("ITSConfiguredLogCollectionSchedules", new Criteria(Column.getColumn("ITSConfiguredLogCollectionSchedules", "COLLECTION_CONFIG_ID"), configuredLogCollection.get("COLLECTION_CONFIG_ID"), QueryConstants.EQUAL)).get("SCHEDULE_ID"));
                // The DataObject is written inside the loop, so each collection's changes are
                // saved before its credential is deleted. Schedule ids are gathered so the
                // schedules can be deleted in one batch after the loop.
                PersistenceDBUtil.getPersistenceLite().update(configuredLogCollectionsDO);
                CredentialHandler.deleteCredential(authId);
            }
            ScheduleManager.deleteSchedule(scheduleIds);
            UEMELACommonDataUtil.updateIntegrationStatus(false);
            UEMStore.getInstance().deleteStoreData();
            updateWorkflowIntegStatus(false);

            // Only the first format row is checked. If its format is UEM_CLOUD, its device is
            // deleted with the default admin as the acting user.
            Row configuredLogFormats = configuredLogCollectionsDO.getRow("ELAConfiguredLogFormats");
            if(LogFormats.UEM_CLOUD.getFormatID().equals(configuredLogFormats.get("FORMAT_ID"))) {
                DeviceAPI.deleteDevice(new Long[]{(Long) configuredLogFormats.get("DEVICE_ID")}, TechnicianUtil.getDefaultAdminUserID());
            }

            disableAlertAndCorrelationProfiles();
        }
    }

    /**
     * Exceptions are logged and swallowed so that removal and disable flows still finish. Because
     * both calls share one try block, a failure while disabling correlation rules also skips the
     * alert profile step.
     */
    public static void disableAlertAndCorrelationProfiles(){
        try {
            disableVulnerabilityCorrelationProfiles(); //Used for disabling the correlation comparator profiles
            disableVulnerabilityAlertProfiles(); //Used for disabling the alert profile conditions
        } catch(Exception exception) {
            Logger.getLogger(DataEnrichmentConfigHandler.class.getName()).severe("Exception occurred while disabling vulnerability comparator profiles. " + exception.getMessage());
        }
    }

    /**
     * Does nothing unless IS_DATA_ENRICHMENT_ENABLED is present. It requires COMMON_PARAMS and
     * ACCESS_PARAMS.REMOTE_DEVICE, since getJSONObject throws when either is absent, while a
     * missing FORMAT_ID or DEVICE_ID reads as 0 through optLong. The request is handed to the
     * format's own configuration handler before the schedule is created or removed.
     */
    public static void updateConfig(JSONObject request) throws Exception {
        if (request.has("IS_DATA_ENRICHMENT_ENABLED")) {
            long formatId = request.getJSONObject("COMMON_PARAMS").optLong("FORMAT_ID");
            long deviceId = request.getJSONObject("ACCESS_PARAMS").getJSONObject("REMOTE_DEVICE").optLong("DEVICE_ID");
            LSConfigActions lsConfigActions = DeviceAPI.getFormatConfigHandler(LogFormats.getFormat(formatId));
            LogSourceInfo logSourceInfo = new LogSourceInfo();
            logSourceInfo.setRequestedInfo(new JSONObject().put("REQUESTJSON", request));
            lsConfigActions.updateModificationInfo(null, null, request, null);

            if (request.getBoolean("IS_DATA_ENRICHMENT_ENABLED")) {
                createSchedule(request, deviceId, formatId);
                updateWorkflowIntegStatus(true);
            } else {
                // This disable path requires a FORMAT_CONFIG_ID array, because getJSONArray throws
                // without one, whereas createSchedule can derive the id instead.
                DataObject configuredLogCollections = getDataEnrichmentDO(request.getJSONArray("FORMAT_CONFIG_ID"));
                // The schedule join is a LEFT join, so a collection without a schedule gives no
                // schedule table, and then nothing is torn down.
                if(!configuredLogCollections.isEmpty() && configuredLogCollections.containsTable("ITSConfiguredLogCollectionSchedules")) {
                    long scheduleId = (long) configuredLogCollections.getFirstValue("ITSConfiguredLogCollectionSchedules", "SCHEDULE_ID");
                    // The schedule is first removed from the scheduler, and then its link row is
                    // deleted directly in the database, since this path never writes the
                    // DataObject back.
                    ScheduleManager.deleteSchedule(new JSONArray().put(scheduleId));
                    DeleteQuery deleteQuery = new DeleteQueryImpl("ITSConfiguredLogCollectionSchedules");
                    deleteQuery.setCriteria(new Criteria(Column.getColumn("ITSConfiguredLogCollectionSchedules", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
                    PersistenceDBUtil.getPersistence().delete(deleteQuery);
                    UEMELACommonDataUtil.updateIntegrationStatus(false);
                    UEMStore.getInstance().deleteStoreData();

                    disableAlertAndCorrelationProfiles();
                    updateWorkflowIntegStatus(false);
                }
            }
        }
    }

    /**
     * Replaces any existing schedule with a new periodic one that runs UEMDataEnrichmentTask. The
     * new schedule id is stored in the existing link row, or in a new link row when none exists.
     * FORMAT_CONFIG_ID comes from the request when present; otherwise it is looked up from the
     * device and format ids.
     */
    public static void createSchedule(JSONObject request, Long deviceId, long formatId) throws Exception {
        JSONObject scheduleParams = request.getJSONObject("SCHEDULE");
        JSONArray formatConfigIds = request.has("FORMAT_CONFIG_ID") ? request.getJSONArray("FORMAT_CONFIG_ID") : new JSONArray().put(ApplicationMgmtUtils.getAppid(new JSONObject().put("DEVICE_ID", deviceId).put("FORMAT_ID", formatId)));

        DataObject configuredLogCollectionDO = getDataEnrichmentDO(formatConfigIds);
        // The format's IS_ENABLED flag is read here, and a value other than 1 counts as disabled.
        boolean isEnabled = (int)configuredLogCollectionDO.getFirstValue("ELAConfiguredLogFormats", "IS_ENABLED") == 1;
        Row configuredLogCollectionSchedule = configuredLogCollectionDO.getRow("ITSConfiguredLogCollectionSchedules");
        Row configuredLogCollection = configuredLogCollectionDO.getRow("ELAConfiguredLogCollection");
        if(configuredLogCollectionSchedule!=null) {
            // The old schedule is deleted before the new one is added, so that only one schedule
            // exists per collection.
            ScheduleManager.deleteSchedule(new JSONArray().put(configuredLogCollectionSchedule.get("SCHEDULE_ID")));
        }
        // These fixed keys are written into the caller's SCHEDULE object, so the request itself is
        // changed.
        scheduleParams.put("scheduleType", "PERIODIC_SCHEDULE");
        scheduleParams.put("SCHEDULE_NAME", "UEMDataEnrichmentSchedule");
        scheduleParams.put("SCHEDULE_CLASS", UEMDataEnrichmentTask.class.getName());
        scheduleParams.put("EXECUTE_IMMEDIATELY", true);
        JSONObject configuredSchedule = ScheduleManager.addSchedule(scheduleParams);
        if(!isEnabled) {
            // A disabled format still gets a schedule, but it is turned off at once, so enabling
            // the format later only has to re-enable it.
            ScheduleManager.disableSchedule(configuredSchedule.getLong("ScheduleId"));
        }
        if(configuredLogCollectionSchedule != null) {
            configuredLogCollectionSchedule.set("SCHEDULE_ID", configuredSchedule.getLong("ScheduleId"));
            configuredLogCollectionDO.updateRow(configuredLogCollectionSchedule);
            // EXECUTE_IMMEDIATELY is set to true a few lines above, so this check always passes.
            // Only the replace path resets the status to ENABLED; a newly linked collection keeps
            // the status it was loaded with.
            if(scheduleParams.optBoolean("EXECUTE_IMMEDIATELY")) {
                configuredLogCollection.set("LAST_COLLECTION_STATUS", LogCollectionStatus.ENABLED.getStatus());
            }
        } else {
            configuredLogCollectionSchedule = new Row("ITSConfiguredLogCollectionSchedules");
            configuredLogCollectionSchedule.set("SCHEDULE_ID", configuredSchedule.getLong("ScheduleId"));
            // The new link row points at the first collection in the DataObject.
            configuredLogCollectionSchedule.set("COLLECTION_CONFIG_ID", configuredLogCollectionDO.getFirstValue("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"));
            configuredLogCollectionDO.addRow(configuredLogCollectionSchedule);
        }
        configuredLogCollectionDO.updateRow(configuredLogCollection);
        // Writes the schedule link and the collection row together in one update.
        PersistenceDBUtil.getPersistenceLite().update(configuredLogCollectionDO);
        // A sync is triggered only for an enabled format, since a disabled schedule must not start
        // a run.
        if(isEnabled) {
            triggerSync();
        }
    }

    /**
     * Finds UEM and UEM_CLOUD collections that have a schedule with a task input and are not
     * already SCANNING. If any exist, the first collection row is marked SCANNING and the first
     * task instance found is started now. At most one run is started per call.
     */
    public static void triggerSync() throws DataAccessException {
        SelectQuery logCollectionQuery = new SelectQueryImpl(Table.getTable("ELAConfiguredLogCollection"));
        logCollectionQuery.addJoin(new Join("ELAConfiguredLogCollection", "ITSConfiguredLogCollectionSchedules", new String[]{"COLLECTION_CONFIG_ID"}, new String[]{"COLLECTION_CONFIG_ID"}, Join.INNER_JOIN));
        logCollectionQuery.addJoin(new Join("ITSConfiguredLogCollectionSchedules", "Task_Input", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN));
        logCollectionQuery.addJoin(new Join("ELAConfiguredLogCollection", "ELAConfiguredLogFormats", new String[]{"FORMAT_CONFIG_ID"}, new String[]{"FORMAT_CONFIG_ID"}, Join.INNER_JOIN));
        logCollectionQuery.setCriteria(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"), new Object[]{LogFormats.UEM.getFormatID(), LogFormats.UEM_CLOUD.getFormatID()}, QueryConstants.IN).and(new Criteria(Column.getColumn("ELAConfiguredLogCollection", "LAST_COLLECTION_STATUS"), LogCollectionStatus.SCANNING.getStatus(), QueryConstants.NOT_EQUAL)));
        logCollectionQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"));
        logCollectionQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "IS_ENABLED"));
        logCollectionQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"));
        logCollectionQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "LAST_COLLECTION_STATUS"));
        logCollectionQuery.addSelectColumn(Column.getColumn("Task_Input", "TASK_ID"));
        logCollectionQuery.addSelectColumn(Column.getColumn("Task_Input", "INSTANCE_ID"));
        DataObject elaConfiguredLogCollectionDO = PersistenceDBUtil.getPersistence().get(logCollectionQuery);
        if(!elaConfiguredLogCollectionDO.isEmpty()) {
            Row elaConfiguredCollectionRow = elaConfiguredLogCollectionDO.getRow("ELAConfiguredLogCollection");
            elaConfiguredCollectionRow.set("LAST_COLLECTION_STATUS", LogCollectionStatus.SCANNING.getStatus());
            elaConfiguredLogCollectionDO.updateRow(elaConfiguredCollectionRow);
            // The SCANNING status is saved before the run starts, so later calls of this method
            // exclude this collection through the NOT_EQUAL criterion.
            PersistenceDBUtil.getPersistence().update(elaConfiguredLogCollectionDO);
            ScheduleUtil.startScheduleNow((long) elaConfiguredLogCollectionDO.getFirstValue("Task_Input", "INSTANCE_ID"));
        }
    }

    /**
     * Sets the integration flag for the incident workflow category found by its key in the IM
     * cache.
     */
    public static void updateWorkflowIntegStatus(boolean isIntegrated) {
        IMCacheManager imCacheManager = IMCacheManager.getInstance();
        imCacheManager.updateCategoryIntegration(imCacheManager.getBlockCategoryId("ads.incident_workflow.endpoint_central"), isIntegrated);
    }

    /**
     * Loads collections whose FORMAT_CONFIG_ID is in the array, ANDed with any extra criteria. A
     * call with no extra criteria passes an empty array, which the loop skips. Schedule and store
     * parameter rows are LEFT joined, so collections lacking them still load, but a matching
     * format row is required by the inner join.
     */
    private static DataObject getDataEnrichmentDO(JSONArray formatConfigIds, Criteria... externalCriterias) throws DataAccessException {
        // Every value of the JSON array becomes one IN operand, in the numeric type the JSON
        // parser produced.
        Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogCollection", "FORMAT_CONFIG_ID"), formatConfigIds.toList().toArray(), QueryConstants.IN);
        if(externalCriterias!=null) {
            for(Criteria externalCriteria: externalCriterias) {
                criteria = criteria.and(externalCriteria);
            }
        }
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELAConfiguredLogCollection"));
        selectQuery.addJoin(new Join("ELAConfiguredLogCollection", "ITSConfiguredLogCollectionSchedules", new String[]{"COLLECTION_CONFIG_ID"}, new String[]{"COLLECTION_CONFIG_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("ELAConfiguredLogCollection", "ELAConfiguredLogFormats", new String[]{"FORMAT_CONFIG_ID"}, new String[]{"FORMAT_CONFIG_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ELAConfiguredLogCollection", "ITSStoreConfigParams", new String[]{"COLLECTION_CONFIG_ID"}, new String[]{"COLLECTION_CONFIG_ID"}, Join.LEFT_JOIN));
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(Column.getColumn("ITSConfiguredLogCollectionSchedules", "LOG_COLLECTION_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSConfiguredLogCollectionSchedules", "SCHEDULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSConfiguredLogCollectionSchedules", "COLLECTION_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "LAST_COLLECTION_STATUS"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "AUTH_CREDENTIAL_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "IS_ENABLED"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSStoreConfigParams", "STORE_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSStoreConfigParams", "COLLECTION_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSStoreConfigParams", "PARAM_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ITSStoreConfigParams", "PARAM_VALUE"));
        return PersistenceDBUtil.getPersistence().get(selectQuery);
    }

    /**
     * Passes the default locale and false as the third flag, and skips the call when no matching
     * rule is returned.
     */
    private static void disableVulnerabilityCorrelationProfiles() throws DataAccessException {
        // Correlation attributes 8, 9 and 10 depend on vulnerability data enrichment
        JSONArray correlationRules = CorrelationUtil.getCorrelationRulesContainsOperation(new Object[]{8, 9, 10});
        if (correlationRules != null) {
            CorrelationConfigHandler.enableDisableCorrelationRule(correlationRules, CorrelationStatus.DISABLE, false, Locale.getDefault());
        }
    }

    public static void disableVulnerabilityAlertProfiles() throws Exception {
        
        // Alert conditions that use vulnerability comparators
        List<Integer> conditions = Arrays.asList(22, 23, 24);
        // Joins the codes into the alternation "22|23|24" for the pattern below.
        String conditionPattern = conditions.stream().map(String::valueOf)
            .collect(Collectors.joining("|"));
        
        // Matches a "condi" key with at most one space on each side of the colon, followed by one
        // of the codes and then a non-digit. For example, "condi":22, matches but "condi":225 does
        // not. A code at the very end of the text never matches, because a following character is
        // required.
        Pattern pattern = Pattern.compile("\"condi\"\\s?:\\s?(" + conditionPattern + ")[^\\d]");
        //Get all the AlertProfiles which use these conditions
        Map<Long, String> notifications = AlertUtil.getAlertProfilesBasedOnCondition(pattern);
        
        UpdateQuery updateQuery = new UpdateQueryImpl("NotificationType");

        // Only profiles currently at STATUS 1 are changed, so profiles that are already disabled
        // are left alone.
        Criteria criteria = new Criteria(Column.getColumn("NotificationType", "STATUS"),
                1L, QueryConstants.EQUAL);

        // The profile ids are the keys of the map returned by the pattern search.
        criteria = criteria.and(new Criteria(Column.getColumn("NotificationType", "NOTIFID"),
                notifications.keySet().toArray(), QueryConstants.IN));

        updateQuery.setCriteria(criteria);

        // Disable the status
        updateQuery.setUpdateColumn("STATUS", 0L);

        // A single bulk update sets STATUS to 0 on every matched row without loading the rows
        // first.
        DataAccess.update(updateQuery);

        //Logs the profiles that were disabled because they contain these conditions.
        Logger.getLogger(DataEnrichmentConfigHandler.class.getName()).info("List of disabled alert profiles with vulnerability comparators:  "+ notifications);
    }
}
