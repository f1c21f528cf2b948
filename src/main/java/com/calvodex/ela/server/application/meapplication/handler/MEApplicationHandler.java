/*
 * Handles the server-side create, edit, read, enable/disable and delete of managed applications
 * that pair a device with a log format, and optionally with a scheduled remote log import, syslog
 * forwarding, HTTP log forwarding and data enrichment. Adding goes through addorupdateApplication,
 * which may first register the device, then add the format configuration, then build one import
 * entry per template file row for the format and hand them to the import scheduler. Updating and
 * enabling both find existing import rows through getImportDataDO, limited to the given format
 * config IDs. Syslog and collector changes go through enableDisableSyslogCollection, which then
 * calls enableDisableCollector. All database work except one schedule lookup in
 * deleteMEApplication uses the shared PERSISTENCE_LITE handle.
 */
package com.calvodex.ela.server.application.meapplication.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.google.common.base.Strings;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ela.server.agent.FimHandlerFactory;
import com.calvodex.ela.server.application.meapplication.util.MEApplicationUtil;
import com.calvodex.ela.server.application.others.ApplicationMgmtUtils;
import com.calvodex.ela.server.common.application.ApplicationConstants;
import com.calvodex.ela.server.common.application.util.ApplicationUtil;
import com.calvodex.ela.server.common.io.file.pattern.DynamicPattern;
import com.calvodex.ela.server.common.io.file.pattern.PatternDetailsBean;
import com.calvodex.ela.server.common.io.file.pattern.PatternUtils;
import com.calvodex.ela.server.common.schedule.config.ScheduleUtil;
import com.calvodex.ela.server.correlation.session.util.ActivityUtil;
import com.calvodex.ela.server.dataenrichment.uem.handler.DataEnrichmentConfigHandler;
import com.calvodex.ela.server.importlog.ImportFile;
import com.calvodex.ela.server.importlog.ImportScheduler;
import com.calvodex.ela.server.importlog.ImportUtils;
import com.calvodex.ela.server.importlog.LogProperties;
import com.calvodex.ela.server.importlog.LogRotation;
import com.calvodex.ela.server.importlog.protocols.ImportFileNameBean;
import com.calvodex.ela.server.importlog.protocols.ImportProtocolBean;
import com.calvodex.ela.server.importlog.protocols.ImportProtocolUtils;
import com.calvodex.itsf.common.logcollection.httplogcollector.meapplication.MEConstants;
import com.calvodex.itsf.common.logcollection.httplogcollector.meapplication.MELogCollectorUtil;
import com.calvodex.itsf.common.logformats.handler.LogFormatHandler;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.ITSFLogCollectorUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedCategory;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedData;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedOperation;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.api.DeviceAPI;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.api.adapter.DeviceAPIClientAdapter;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.AgentLogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.util.ITSFFormatUtil;
import com.calvodex.itsf.common.util.JSONUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class MEApplicationHandler {

    /**
     * Shared persistence handle for every query, update, add and delete in this class except the
     * export-schedule lookup in deleteMEApplication.
     */
    private static final Persistence PERSISTENCE_LITE = PersistenceDBUtil.getPersistenceLite();

    /**
     * Entry point for new applications; it runs the shared path with isEdit false, so device
     * registration and format configuration happen before any import setup.
     */
    public static int addApplication(JSONObject reqJSONObject, ClientRequestHandler requestHandler, ResponseBuilder responseBuilder, ImportProtocolBean importProtocolBean) throws Exception{
        return addorupdateApplication(reqJSONObject, requestHandler, responseBuilder, importProtocolBean, false);
    }

    /**
     * Validates the schedule first and rejects an invalid one with status 7427. When isEdit is
     * false it checks credentials, rejects a duplicate device and format pair, registers the
     * device if no DEVICE_ID was given, and adds the format configuration. It then creates the
     * import, the data enrichment schedule and the PMP notice, each only if its flag or format
     * matches. When isEdit is true, as from updateMEApplication, the device steps are skipped and
     * the deviceid taken from the request is used as is. Returns 0 or throws.
     */
    public static int addorupdateApplication(JSONObject reqJSONObject , ClientRequestHandler requestHandler, ResponseBuilder responseBuilder, ImportProtocolBean importProtocolBean, boolean isEdit)throws Exception {
        JSONObject accessParams = reqJSONObject.getJSONObject("ACCESS_PARAMS");
        JSONObject commonParams = reqJSONObject.getJSONObject("COMMON_PARAMS");
        JSONObject remoteDevice = accessParams.getJSONObject("REMOTE_DEVICE");
        // A missing FORMAT_ID becomes -1, and that value then reaches the duplicate check and the
        // import setup.
        long formatID = commonParams.optLong("FORMAT_ID", -1);
        Long deviceid = remoteDevice.has("DEVICE_ID") ? remoteDevice.getLong("DEVICE_ID") : null;
        // With a DEVICE_ID, the name is read from the stored Hosts row (HOST_NAME), so a
        // DEVICE_NAME in the request is ignored. Without one, DEVICE_NAME is used, or null if it
        // is absent.
        String deviceName = remoteDevice.has("DEVICE_ID") ? (String) DeviceUtil.getDeviceDetailsDO(remoteDevice.getLong("DEVICE_ID")).getFirstValue("Hosts", "HOST_NAME") : remoteDevice.optString("DEVICE_NAME", null);
        String formatname = commonParams.optString("FORMAT_NAME", null);
        if(!MEApplicationUtil.isValidSchedule(reqJSONObject)){
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        if (!isEdit) {
            boolean deviceAddStatus = false;
            // Credentials are only tested for imports, because only the import path needs to reach
            // the remote files; validCredential throws its own status if browsing fails.
            if (reqJSONObject.optBoolean("IS_LOG_IMPORT")) {
                JSONObject credJson = getCredentialJson(reqJSONObject, remoteDevice, accessParams);

                if (!validCredential(credJson)) {
                    throw BaseStatusCode.getBaseStatusCode(7426);
                }
            }

            // Only an already-known device can be checked here; a device that is about to be added
            // has no ID yet, so its duplicates are caught later from the add response.
            if (deviceid != null && duplicateMEApplication(formatID, deviceid)) {
                throw BaseStatusCode.getBaseStatusCode(7431, "itsf.statuscode.displaytext.duplicatedevice");
            }

            // The request to the device API carries the device name and uses the format name as
            // APPTYPE; the DEVICE_SOURCE_ID and the force flags are passed through as fixed
            // values.
            JSONObject deviceJson = new JSONObject().put("DEVICE_SOURCE_ID", "8").put("FORCE_VERIFY", true).put("FORCE_CATEGORY", true).put("DEVICE_NAME", deviceName).put("APPTYPE", formatname);
            DeviceCategory deviceCategory;
            // The category is chosen as follows. A UEM cloud format is always INTERNAL. Otherwise
            // DEVICE_TYPE, which defaults to "Unix", is compared with the Windows category name:
            // "Windows" gives EXTENDED_APPL_WINDOWS, and "Unix" or any other value gives
            // EXTENDED_APPL_SYSLOG.
            if (LogFormats.getFormat(formatname) == LogFormats.UEM_CLOUD) {
                deviceCategory = DeviceCategory.INTERNAL;
            } else {
                if (remoteDevice.optString("DEVICE_TYPE", "Unix").equals(DeviceCategory.WINDOWS.getCategoryName())) {
                    deviceCategory = DeviceCategory.EXTENDED_APPL_WINDOWS;
                } else {
                    deviceCategory = DeviceCategory.EXTENDED_APPL_SYSLOG;
                }
            }

            // No ID means the device is new. It is added with the ADDSERVER operation and DNS
            // pre-verification turned off, and deviceAddStatus records whether this call created
            // it, which the rollback below depends on.
            if (deviceid == null) {
                deviceJson.put("OPERATION", "ADDSERVER");
                JSONArray deviceDetails = DeviceUtil.loadDeviceDetailsFromJSON(deviceJson);
                deviceJson.put("LOGSOURCE_INFO", deviceDetails);
                deviceJson.put("PRE_DNS_VERIFICATION" , Boolean.FALSE);
                deviceAddStatus = DeviceAPIClientAdapter.addNewDevices(deviceJson, responseBuilder, deviceCategory, Long.valueOf(reqJSONObject.optLong("USERID")));
                // When the add fails and the response builder holds an already-configured key for
                // either Windows or syslog, the failure is reported as a duplicate device, the
                // same status the known-device check uses.
                if (!deviceAddStatus && (responseBuilder.hasKey("ALREADY_CONFIGURED_WINDOWS") || responseBuilder.hasKey("ALREADY_CONFIGURED_SYSLOG"))) {
                    throw BaseStatusCode.getBaseStatusCode(7431 , "itsf.statuscode.displaytext.duplicatedevice");
                }
                // The new device's ID is read from the first element of the DEVICE_ID array that
                // the add call leaves in the response JSON.
                deviceid = responseBuilder.getResponseJson().getJSONArray("DEVICE_ID").getLong(0);
            }
            deviceJson.put("DEVICE_ID", deviceid);

            // The log source details are loaded again now that DEVICE_ID is set. The syslog flag
            // goes on the first entry, and the whole request is attached as REQUESTJSON so the
            // format configuration step can read it.
            JSONArray deviceDetails = DeviceUtil.loadDeviceDetailsFromJSON(deviceJson);
            deviceDetails.getJSONObject(0).put("ENABLE_SYSLOG", reqJSONObject.optBoolean("IS_LOG_FORWARD"));
            deviceJson.put("LOGSOURCE_INFO", deviceDetails).put("REQUESTJSON", reqJSONObject);

            try{
                DeviceAPIClientAdapter.addNewFormatConfig(deviceJson, responseBuilder, deviceCategory, formatname, reqJSONObject.optLong("USERID"));
            }catch (Exception exception){
                // Rollback removes the device only if this call created it, so a pre-existing
                // device is not deleted when adding its format fails; the original exception is
                // then rethrown.
                if(deviceAddStatus) {
                    DeviceAPI.deleteDevice(new Long[]{deviceid}, reqJSONObject.optLong("USERID"));
                }
                throw exception;
            }
        }
        //ImportConfiguration Code Starts Here
        if (reqJSONObject.optBoolean("IS_LOG_IMPORT")) {
            handleImportconfiguration(reqJSONObject, importProtocolBean, deviceid, formatID, deviceName, requestHandler);
         }
        //End Here
        if(reqJSONObject.optBoolean("IS_DATA_ENRICHMENT_ENABLED")) {
            DataEnrichmentConfigHandler.createSchedule(reqJSONObject, deviceid, formatID);
        }

        // Only the PMP format triggers the activity notice, and it runs after the import and
        // enrichment steps have succeeded.
        if(LogFormats.getFormat(formatname) == LogFormats.PMP) {
            ActivityUtil.postPMPApplicationAddCall();
        }
        return 0;
    }

    /**
     * Builds one LogProperties per file template row of the format and schedules them all in a
     * single call. The application ID is obtained (or created) first, so every entry shares it.
     * The directory comes from the first FILES entry only. Each entry's file name comes from the
     * template's PATTERN, and its rotation type comes from the template's ROTATION_TYPE.
     */
    private static void handleImportconfiguration (JSONObject reqJSONObject, ImportProtocolBean importProtocolBean, Long deviceid, long formatID, String deviceName, ClientRequestHandler requestHandler) throws Exception {
        JSONObject accessParams = reqJSONObject.getJSONObject("ACCESS_PARAMS");
        JSONObject commonParams = reqJSONObject.getJSONObject("COMMON_PARAMS");
        String logFormatName = commonParams.optString("FORMAT_NAME",null);
        JSONObject folderPathJson = reqJSONObject.getJSONArray("FILES").getJSONObject(0);
        String filePath = folderPathJson.getString("PATH");
        // Forward slashes become backslashes, for example "C:/logs/app" becomes "C:\logs\app",
        // because the file paths below are joined with a backslash separator.
        filePath = filePath.replaceAll("/","\\\\");

        ArrayList<LogProperties> logProperties = new ArrayList<>();
        // The application ID is created or fetched before the loop and set on every scheduled
        // entry, tying the imports to this device and format.
        long appid = ApplicationUtil.addAndGetAppId(deviceid,formatID, ApplicationConstants.ApplicationType.ADVANCED,false,false);

        ImportScheduler importScheduler = new ImportScheduler();
        JSONObject scheduleParams = reqJSONObject.has("SCHEDULE") ? reqJSONObject.getJSONObject("SCHEDULE") : null;
        // Without a SCHEDULE in the request, a schedule is built with FREQUENCY 0 and a TIME of
        // type 0, stamped with the current time.
        if (scheduleParams == null) {
            scheduleParams = new JSONObject();
            JSONObject time = new JSONObject();
            time.put("TYPE", 0);
            time.put("SCHEDULE_AT", System.currentTimeMillis());
            scheduleParams.put("FREQUENCY", 0);
            scheduleParams.put("TIME", time);
        }
        String scheduleName = "MEApplication_Import";
        // The schedule type is always overwritten, even on a schedule supplied by the caller.
        scheduleParams.put("SCHEDULE_TYPE", scheduleName);
        Boolean isThrowAway = reqJSONObject.optBoolean("IS_THROWAWAY",false);

        // Defaults used when the request omits them: windows-1252 encoding and the Asia/Calcutta
        // time zone. Because timeZone therefore has a default, the null check further down only
        // applies when the request sets TIME_ZONE to null.
        String fileEncoding = commonParams.optString("FILE_ENCODING" , "windows-1252");
        String timeZone =  commonParams.optString("TIME_ZONE" , "Asia/Calcutta");
        boolean isLinuxShare =  reqJSONObject.optBoolean("IS_LINUX_SHARE",false);

        String elaLogFormatName = commonParams.getString("FORMAT_NAME");
        // The format name is resolved to the ITSF template ID, whose ITSFLogFileTemplates rows
        // list the files to import. getFirstRow assumes the template exists.
        Criteria criteria = new Criteria(new Column("ITSFLogFormatTemplates", "FORMAT_ID"), LogFormatHandler.getFormatID(elaLogFormatName), 0);
        Long templateID = (Long) PERSISTENCE_LITE.get("ITSFLogFormatTemplates", criteria).getFirstRow("ITSFLogFormatTemplates").get("TEMPLATE_ID");

        Criteria fileListCri = new Criteria(new Column("ITSFLogFileTemplates", "TEMPLATE_ID"), templateID, 0);
        DataObject fileObject = PERSISTENCE_LITE.get("ITSFLogFileTemplates", fileListCri);
        if(fileObject != null) {
            Iterator fileListIterator = fileObject.getRows("ITSFLogFileTemplates");

            while (fileListIterator.hasNext()) {
                Row importFileRow = (Row) fileListIterator.next();
                ImportFile importFile;
                // The file type and the protocol are read from the request on every pass, so they
                // are the same for every template row.
                int fileType = folderPathJson.optInt("TYPE", 0);
                LogRotation logRotationType = LogRotation.DEFAULT;

                // A null or missing PROTOCOL becomes -1, which matches no protocol ID, so the FTP
                // adjustment below is skipped.
                Long protocolId =  accessParams.isNull("PROTOCOL") ? -1L : accessParams.getLong("PROTOCOL");

                // filePath is the same on every pass. A path that is empty or fails the format
                // check therefore skips all rows, and the scheduler gets an empty list.
                if(Strings.isNullOrEmpty(filePath) || ImportUtils.isInvalidFileFormat(filePath)){
                    continue;
                }

                if (Objects.equals(protocolId, ImportProtocolUtils.getProtocolId("FTP")) && !filePath.contains("\\") && !filePath.contains("/")){
                    filePath = "/" + filePath;
                }

                Long parserFormatId = ITSFFormatUtil.getFormatId(elaLogFormatName);
                String pattern = (String) importFileRow.get("PATTERN");
                logRotationType = LogRotation.getValue(Integer.parseInt(importFileRow.get("ROTATION_TYPE").toString()));

                ArrayList<DynamicPattern> dynamicPatternList = new ArrayList<>();
                DynamicPattern dynamicPattern = new DynamicPattern(pattern,TimeZone.getDefault());
                dynamicPatternList.add(dynamicPattern);
                // With DEFAULT rotation, a numbered variant of the pattern is added next to the
                // plain one, so rotated copies such as "app_1.txt" are matched too.
                if (logRotationType.equals(LogRotation.DEFAULT)) {
                    addIncrementalPattern(dynamicPatternList, pattern);
                }
                PatternDetailsBean patternDetailsBean = new PatternDetailsBean(dynamicPatternList);
                // A wildcard name is built from the pattern and joined to the directory, adding a
                // backslash only if the directory does not already end in one.
                String newFileName = PatternUtils.generateStarPattern(dynamicPattern,null);
                String importfilePath = filePath.endsWith("\\") ? filePath + newFileName : filePath + "\\" + newFileName;
                importFile = new ImportFile(importfilePath, fileType);
                // This first LogProperties is used only to look up a real file name:
                // getNewFileList resolves the patterns against the location. If a file is found,
                // the first match and the property's directory replace the wildcard path.
                LogProperties logProperty = new LogProperties(importFile);
                logProperty.setImportProtocolBean(importProtocolBean);
                logProperty.setDeviceId(deviceid);
                logProperty.setLinkedDeviceName(deviceName);
                logProperty.setDynamicPatternDetails(patternDetailsBean);
                List<ImportFileNameBean> newFileList = PatternUtils.getNewFileList(dynamicPatternList, logProperty);
                if(newFileList.size()>0){
                    newFileName = newFileList.get(0).getFileName();
                    importfilePath =  logProperty.getFileDirectory().endsWith("\\") ? logProperty.getFileDirectory() + newFileName :  logProperty.getFileDirectory() + "\\" + newFileName;
                }
                // A separate pattern list is built for the scheduled entry instead of reusing the
                // list that was passed to the lookup.
                ArrayList<DynamicPattern> dynamicPatternList2 = new ArrayList<>();
                DynamicPattern dynamicPattern2 = new DynamicPattern(pattern,TimeZone.getDefault());
                dynamicPatternList2.add(dynamicPattern2);
                if (logRotationType.equals(LogRotation.DEFAULT)) {
                    addIncrementalPattern(dynamicPatternList2, pattern);
                }
                // This is the entry that gets scheduled. It has no import filters, no Windows log
                // type and no default credential, and status 12194. It is tagged ME_APPS_IMPORT so
                // that updateMEApplication and getMEAppConfigDetails can find it again.
                importFile = new ImportFile(importfilePath, fileType);
                logProperty = new LogProperties(importFile);
                logProperty.setImportProtocolBean(importProtocolBean);
                logProperty.setImportFilters(null);
                logProperty.setAppId(appid);
                logProperty.setStatus(12194L);
                logProperty.setDeviceId(deviceid);
                logProperty.setLinkedDeviceName(deviceName);
                logProperty.setThrowAway(isThrowAway);
                logProperty.setEncoding(fileEncoding);
                logProperty.setUseDefaultCredential(false);
                logProperty.setLinuxShare(isLinuxShare);
                logProperty.setWindowsLogType(null);
                logProperty.setLogFormatId(parserFormatId);
                logProperty.setDynamicPatternDetails(new PatternDetailsBean(dynamicPatternList2));
                logProperty.setRotationType(logRotationType.getValue());
                logProperty.setConfigSource("ME_APPS_IMPORT");

                if (timeZone != null) {
                    logProperty.setTimeZone(TimeZone.getTimeZone(timeZone));
                }

                logProperties.add(logProperty);
            }
        }

        // All entries are scheduled together under the requesting user and locale, even if the
        // list is empty.
        importScheduler.schedule(logProperties, scheduleParams, requestHandler.getUserID(), requestHandler.getLocale());
    }

    /**
     * Applies edits to an existing application. It validates the schedule, then loads only the
     * ME_APPS_IMPORT import rows for the given format config IDs. What happens next depends on
     * IS_LOG_IMPORT and on whether import rows exist: the import is updated, created or removed.
     * Syslog forwarding, data enrichment and, when IS_HTTP_LOG_FORWARD_ENABLED is present, the
     * HTTP forwarding key are then synced from the request. Returns 0 or throws.
     */
    public static int updateMEApplication(JSONObject reqJSONObject, ClientRequestHandler requestHandler, ResponseBuilder responseBuilder, ImportProtocolBean importProtocolBean) throws Exception {
        JSONArray formatConfigIdArray = reqJSONObject.getJSONArray("FORMAT_CONFIG_ID");
        if(!MEApplicationUtil.isValidSchedule(reqJSONObject)){
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        ArrayList<Long> importIds = new ArrayList<>();
        ArrayList<Long> sourceIds = new ArrayList<>();
        ImportScheduler importScheduler = new ImportScheduler();
        Criteria criteria = new Criteria(Column.getColumn("ELAImportSourceConfigurations", "CONFIG_SOURCE"), "ME_APPS_IMPORT", 0);
        // The extra criterion keeps imports created by other screens out, so they are not updated
        // or deleted from here.
        DataObject importDo = getImportDataDO(formatConfigIdArray, criteria);
        if (importDo != null) {
            Iterator logConfitr = importDo.getRows("ELAImportLogConfigurations");
            while (logConfitr.hasNext()) {
                Row r = (Row) logConfitr.next();
                importIds.add((Long) r.get("IMPORT_ID"));
            }
            Iterator sourceConfitr = importDo.getRows("ELAImportSourceConfigurations");
            while (sourceConfitr.hasNext()) {
                Row r = (Row) sourceConfitr.next();
                sourceIds.add((Long) r.get("SOURCE_ID"));
            }
        }
        if (reqJSONObject.optBoolean("IS_LOG_IMPORT")) {
            JSONObject accessParams = reqJSONObject.getJSONObject("ACCESS_PARAMS");
            // Existing imports are edited in place. Creating them is only done when none exist,
            // through the isEdit path of addorupdateApplication.
            if (importIds.size() > 0) {
                // The update carries the request's schedule plus remote custom credentials.
                // Missing username, password or port values become empty strings through
                // optString.
                JSONObject updateParams = new JSONObject();                              //HOLDS FIELDS FOR UPDATE COMMAND
                updateParams.put("SCHEDULE_PARAMS", reqJSONObject.get("SCHEDULE"));  //ADDING SCHEDULE PARAMS TO UPDATEPARAMS
                updateParams.put("TYPE", "REMOTE");    //SETTING TYPE TO REMOTE
                updateParams.put("AUTH_TYPE", accessParams.optString("AUTH_TYPE"));                                         //SETTING AUTH_TYPE
                updateParams.put("IS_DEFAULT_CREDENTIAL", false);
                updateParams.put("CUSTOM_USERNAME", accessParams.optString("USERNAME"));
                updateParams.put("CUSTOM_PASSWORD", accessParams.optString("PASSWORD"));
                updateParams.put("CUSTOM_PORT", accessParams.optString("PORT"));

                // Each import ID is updated on its own. EXPORT_ID is removed from the shared
                // schedule JSON before every call, so no earlier value is carried into the next
                // update.
                for ( Long id  :  importIds) {
                    ArrayList<Long> idLists = new ArrayList<>();
                    idLists.add(id);
                    updateParams.getJSONObject("SCHEDULE_PARAMS").remove("EXPORT_ID");
                    importScheduler.updateSchedule(idLists, updateParams, requestHandler.getUserID(), requestHandler.getLocale());
                }

                // A missing PATH gives an empty string, which skips the directory update.
                // Otherwise slashes are converted in the same way as when the import was created.
                String dirPath = reqJSONObject.getJSONArray("FILES").getJSONObject(0).optString("PATH");
                dirPath = dirPath.replaceAll("/","\\\\");

                if(sourceIds.size()>0 && !dirPath.equals("")) {
                    for (int i = 0; i < sourceIds.size(); i++) {
                        UpdateQuery query = new UpdateQueryImpl("ELAImportSourceConfigurations");
                        // The criteria covers every collected source ID at once, so all sources
                        // get the new directory.
                        query.setCriteria(new Criteria(Column.getColumn("ELAImportSourceConfigurations", "SOURCE_ID"), sourceIds.toArray(), 8));
                        query.setUpdateColumn("DIRECTORY", dirPath);
                        PERSISTENCE_LITE.update(query);
                    }
                }
            }
            else{
                // With no ME_APPS_IMPORT rows yet, import creation reuses the add path with isEdit
                // true. That path also creates the data enrichment schedule or the PMP notice if
                // their flags or format match.
                addorupdateApplication(reqJSONObject, requestHandler, responseBuilder, importProtocolBean, true);
            }
        }
        else{
            if (importIds.size() > 0) {
                // Turning import off removes the schedules of the collected sources. When no
                // import rows exist, nothing is removed.
                importScheduler.deleteSchedule(sourceIds,true);
            }
        }

        if (reqJSONObject.optBoolean("IS_LOG_FORWARD")) {
            enableDisableSyslogCollection(formatConfigIdArray, true);
        } else {
            enableDisableSyslogCollection(formatConfigIdArray, false);
        }
        DataEnrichmentConfigHandler.updateConfig(reqJSONObject);
        if (reqJSONObject.has("IS_HTTP_LOG_FORWARD_ENABLED")) {
            // HTTP forwarding is keyed by the first format config ID only, stored as APPID.
            Criteria appResourceCriteria = new Criteria(Column.getColumn("AppResourceUniqueIdentifier", "APPID"), formatConfigIdArray.get(0), 0);
            if (reqJSONObject.optBoolean("IS_HTTP_LOG_FORWARD_ENABLED")) {
                // A key row is added only when none exists, so enabling twice keeps the first key.
                // The key is a new code of MEConstants.APPLICATION_KEY.LENGTH characters, drawn
                // from the character set passed in. Disabling deletes the row.
                if(PERSISTENCE_LITE.get("AppResourceUniqueIdentifier", appResourceCriteria).getRow("AppResourceUniqueIdentifier") == null) {
                    DataObject dataObject = PERSISTENCE_LITE.constructDataObject();
                    Row appResourceIdentifier = new Row("AppResourceUniqueIdentifier");
                    appResourceIdentifier.set("APPID",  formatConfigIdArray.get(0));
                    appResourceIdentifier.set("APPLICATION_KEY", MELogCollectorUtil.generateUniqueCode(MEConstants.APPLICATION_KEY.LENGTH, "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890"));
                    dataObject.addRow(appResourceIdentifier);
                    PERSISTENCE_LITE.add(dataObject);
                }
            } else {
                PERSISTENCE_LITE.delete( appResourceCriteria);
            }

        }
        return 0;
    }

    /**
     * Only the first format config ID is used. The query joins the format row to its collection
     * row and that row's syslog store row, so the presence of each table tells how far syslog is
     * already set up. Enabling adds only the missing rows. Disabling deletes the store rows of the
     * collection. Both end by notifying the collector.
     */
    private static void enableDisableSyslogCollection(JSONArray formatConfigIdArray, boolean status) throws DataAccessException {
        long formatConfigId = formatConfigIdArray.getLong(0);
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELAConfiguredLogFormats"));
        selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "ELAConfiguredLogCollection", new String[]{"FORMAT_CONFIG_ID"}, new String[]{"FORMAT_CONFIG_ID"}, 1));
        selectQuery.addJoin(new Join("ELAConfiguredLogCollection", "ELASysLogStoreConfig", new String[]{"COLLECTION_CONFIG_ID"}, new String[]{"STORE_ID"}, 1));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELASysLogStoreConfig", "STORE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "FORMAT_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"), formatConfigId, 0));
        DataObject syslogDo = PERSISTENCE_LITE.get(selectQuery);
        // getFirstRow assumes the format config row exists; the device ID is needed only if a
        // collection row has to be created.
        Long deviceId = (Long) syslogDo.getFirstRow("ELAConfiguredLogFormats").get("DEVICE_ID");
        long collectionConfigId = 0;
        // collectionConfigId stays 0 when no collection row exists, and 0 is what both branches
        // below test for.
        if (syslogDo.containsTable("ELAConfiguredLogCollection")) {
            collectionConfigId = (Long) syslogDo.getFirstRow("ELAConfiguredLogCollection").get("COLLECTION_CONFIG_ID");
        }
        if (status) {
            // An existing store row means syslog is already on, so nothing is added and only the
            // collector is notified.
            if (!syslogDo.containsTable("ELASysLogStoreConfig")) {
                DataObject doo = DataAccess.constructDataObject();
                Row configuredCollectionRow = new Row("ELAConfiguredLogCollection");
                if (collectionConfigId == 0L) {
                    // For a new collection row, the collector is the remote collector associated
                    // with the device, or the built-in native collector if there is none.
                    Long colId = ITSFLogCollectorUtil.getAssociatedRLCID(deviceId);
                    if (colId == null) {
                        colId = LCCommonDataProvider.getInbuildNativeCollector();
                    }
                    configuredCollectionRow.set("FORMAT_CONFIG_ID", formatConfigId);
                    configuredCollectionRow.set("COLLECTOR_ID", colId);
                    doo.addRow(configuredCollectionRow);
                }
                Row row = new Row("ELASysLogStoreConfig");
                // With a new collection row, the store row takes that row's COLLECTION_CONFIG_ID,
                // so both rows go into one add and stay linked.
                row.set("STORE_ID", (collectionConfigId == 0L) ? configuredCollectionRow.get("COLLECTION_CONFIG_ID") : collectionConfigId);
                row.set("PRIORITY", 0);
                doo.addRow(row);
                PERSISTENCE_LITE.add(doo);
            }
        } else {
            DeleteQueryImpl deleteQuery = new DeleteQueryImpl("ELASysLogStoreConfig");
            deleteQuery.setCriteria(new Criteria(Column.getColumn("ELASysLogStoreConfig", "STORE_ID"), collectionConfigId, 0));
            PERSISTENCE_LITE.delete(deleteQuery);
        }
        // The collector is notified only after the rows are changed. It acts only if the app is on
        // the default native collector.
        enableDisableCollector(formatConfigId, status);
    }

    /**
     * Does nothing unless the app is linked to the default native collector. Otherwise it reads
     * the format identity, maps it to the agent format ID, and sends an ADD (enable) or DELETE
     * (disable) change for the app's device, marked as a remote app device on the default native
     * collector, to the collector update implementation.
     */
    private static void enableDisableCollector(long appId, boolean status) throws DataAccessException {
        if (isNativeLogCollector(appId)) {
            SelectQuery appquery = getApplicationDO(appId);
            DataObject appDO = PERSISTENCE_LITE.get(appquery);
            String formatname = (String) appDO.getFirstRow("ELALogFormatDetails").get("FORMAT_IDENTITY");
            LCModifiedOperation lcoperator = status ? LCModifiedOperation.ADD : LCModifiedOperation.DELETE;
            LCModifiedData modifiedDataRemote = new LCModifiedData(ApplicationUtil.getDeviceIDFromAPPID(appId), LCModifiedCategory.REMOTE_APP_DEVICE, lcoperator);
            modifiedDataRemote.setCollectorId(LCCommonDataProvider.getDefaultnativeCollectorID());
            modifiedDataRemote.setFormatId(AgentLogFormats.getFormat(formatname).getFormatId());
            ImplProvider.getLCUpdateImpl().handleUpdateRequest(modifiedDataRemote);
        }
    }

    /**
     * True when at least one collection row links this format config to the default native
     * collector; other collectors give false.
     */
    private static boolean isNativeLogCollector(long appId) throws DataAccessException {
        return PERSISTENCE_LITE.get("ELAConfiguredLogCollection", new Criteria(Column.getColumn("ELAConfiguredLogCollection", "FORMAT_CONFIG_ID"), appId, 0).and(new Criteria(Column.getColumn("ELAConfiguredLogCollection", "COLLECTOR_ID"), LCCommonDataProvider.getDefaultnativeCollectorID(), 0))).size("ELAConfiguredLogCollection") > 0;
    }

    /**
     * Returns a query, not data; the caller runs it. The query joins the format config to its host
     * and to its format details, which hold the FORMAT_IDENTITY that enableDisableCollector reads.
     */
    private static SelectQuery getApplicationDO(long appId) {
        SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ELAConfiguredLogFormats"));
        selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "Hosts", new String[]{"DEVICE_ID"}, new String[]{"HOST_ID"}, 1));
        selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "ELALogFormatDetails", new String[]{"FORMAT_ID"}, new String[]{"FORMAT_ID"}, 1));
        selectQuery.setCriteria(new Criteria(new Column("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"), appId, 0));
        selectQuery.addSelectColumn(new Column("ELAConfiguredLogFormats", "*"));
        selectQuery.addSelectColumn(new Column("Hosts", "*"));
        selectQuery.addSelectColumn(new Column("ELALogFormatDetails", "*"));
        return selectQuery;
    }

    /**
     * Every ".txt" in the pattern becomes "_${{NUMBER_1}}.txt", so "access.txt" becomes
     * "access_${{NUMBER_1}}.txt". The backslash before the dollar sign keeps it literal in the
     * replacement. A pattern with no ".txt" adds a copy of the original.
     */
    private static void addIncrementalPattern(ArrayList<DynamicPattern> dynamicPatternList, String pattern) {
        pattern = pattern.replaceAll("\\.txt", "_\\${{NUMBER_1}}.txt");
        DynamicPattern dynamicPattern = new DynamicPattern(pattern, TimeZone.getDefault());
        dynamicPatternList.add(dynamicPattern);
    }

    /**
     * True when a format configuration already exists for the same format and device, which
     * addorupdateApplication treats as a duplicate.
     */
    private static boolean duplicateMEApplication(long formatID, Long deviceid) throws DataAccessException {
        SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ELAConfiguredLogFormats"));
        selectQuery.setCriteria(new Criteria(new Column("ELAConfiguredLogFormats" , "FORMAT_ID"), formatID, 0).and(new Criteria(new Column("ELAConfiguredLogFormats" , "DEVICE_ID"), deviceid, 0)));
        selectQuery.addSelectColumn(new Column("ELAConfiguredLogFormats", "*"));
        DataObject doo = PERSISTENCE_LITE.get(selectQuery);
        return doo.size("ELAConfiguredLogFormats") > 0;
    }

    /**
     * Delegates the full listing to MEApplicationUtil and returns 0.
     */
    public static int getAllMEApplicationFormatDetails(ResponseBuilder responseBuilder) throws DataAccessException {
        responseBuilder.setResponse(MEApplicationUtil.getAllMEApplicationFormatDetails());
        return 0;
    }

    /**
     * Removes the application's schedules, its data enrichment configs and finally the app server
     * entries for the given format config IDs. The order matters: the import rows are read before
     * deleteAppServer runs.
     */
    public static int deleteMEApplication( JSONObject reqJSONObject ) throws Exception {
        JSONArray formatConfigId = reqJSONObject.getJSONArray("FORMAT_CONFIG_ID");
        DataObject doo = getImportDataDO(formatConfigId);
        JSONArray exportIdList = new JSONArray();
        if (doo != null) {
            // The SCHEDULE_ID of each import row is collected and then matched against EXPORT_ID
            // in ELATableExportSchedules. The schedules actually deleted are the SCHEDULE_IDs of
            // those matching rows.
            Iterator itr = doo.getRows("ELAImportLogConfigurations");
            while (itr.hasNext()) {
                Row r = (Row) itr.next();
                exportIdList.put((Long) r.get("SCHEDULE_ID"));
            }
        }
        Criteria delCriteria = new Criteria(Column.getColumn("ELATableExportSchedules", "EXPORT_ID"), JSONUtil.toLongArray(exportIdList), 8);
        // This lookup uses the full persistence handle rather than PERSISTENCE_LITE.
        DataObject dobj = PersistenceDBUtil.getPersistence().get("ELATableExportSchedules", delCriteria);
        Iterator iter = dobj.getRows("ELATableExportSchedules");
        // ScheduleUtil is called only when at least one export row matched.
        if(iter.hasNext()) {
            JSONArray scheduleIDs = new JSONArray();
            while (iter.hasNext()) {
                Row row = (Row)iter.next();
                scheduleIDs.put(row.get("SCHEDULE_ID"));
            }
            ScheduleUtil.deleteSchedule(scheduleIDs);
        }
        DataEnrichmentConfigHandler.removeConfigs(formatConfigId);
        int[] formatConfigIds = new int[formatConfigId.length()];
        for (int i = 0; i < formatConfigId.length(); i++) {
            formatConfigIds[i] = formatConfigId.getInt(i);
        }
        // The format config IDs are passed to deleteAppServer under the "deletehosts" key.
        ApplicationMgmtUtils.deleteAppServer(new JSONObject().put("deletehosts", formatConfigId));
        return 0;
    }

    /**
     * An empty ID array is rejected with status 9989. If getImportDataDO returns null, 65535 is
     * returned and nothing changes. Otherwise the import schedules, each app's collector, the
     * IS_ENABLED flag (1 or 0) and the data enrichment configs are all switched to IS_ENABLED,
     * which defaults to false when absent.
     */
    public static int enableDisableMEApplication( JSONObject reqJSONObject ) throws Exception {
        JSONArray formatConfigIdJsonArray = reqJSONObject.optJSONArray("FORMAT_CONFIG_ID");
        boolean status = reqJSONObject.optBoolean("IS_ENABLED");
        if(formatConfigIdJsonArray.length() == 0) {
            throw BaseStatusCode.getBaseStatusCode(9989);
        }
        DataObject doo = getImportDataDO(formatConfigIdJsonArray);
        if (doo != null) {
            ArrayList<Long> importIds = new ArrayList<>();
            Iterator itr = doo.getRows("ELAImportLogConfigurations");
            while (itr.hasNext()) {
                Row r = (Row) itr.next();
                importIds.add((Long) r.get("IMPORT_ID"));
            }
            enableDisableImportApplication(importIds, status);
            for(int i=0; i<formatConfigIdJsonArray.length(); i++) {
                // IDs may arrive as numbers or numeric strings; toString then parseLong accepts
                // both.
                Long formatConfigId = Long.parseLong(formatConfigIdJsonArray.get(i).toString());
                enableDisableCollector(formatConfigId, status);
            }
            int statusInt = status?1:0;
            UpdateQuery query = new UpdateQueryImpl("ELAConfiguredLogFormats");
            query.setCriteria(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"), formatConfigIdJsonArray.toList().toArray(), 8));
            query.setUpdateColumn("IS_ENABLED", statusInt);
            PERSISTENCE_LITE.update(query);
            DataEnrichmentConfigHandler.enableDisableConfigs( formatConfigIdJsonArray , status);
        } else {
            return  65535;
        }
        return 0;
    }

    /**
     * Switches every collected import schedule in one call. The false argument is passed through
     * as given.
     */
    private static void enableDisableImportApplication(ArrayList<Long> importIds, boolean status) throws Exception {
        ImportScheduler importScheduler = new ImportScheduler();
        importScheduler.enabledisableSchedule(importIds, status,false);
    }

    /**
     * Same as the two-argument form with no extra filter.
     */
    private static DataObject getImportDataDO(JSONArray formatConfigIdArray) throws DataAccessException {
        return getImportDataDO(formatConfigIdArray, null);
    }
    /**
     * Joins import log rows to their source rows by SOURCE_ID, and the sources to the format
     * configs through APP_ID equal to FORMAT_CONFIG_ID. It keeps only the given format config IDs
     * and ANDs in the optional extra criteria. The result therefore holds rows of all three tables
     * for callers to iterate.
     */
    private static DataObject getImportDataDO(JSONArray formatConfigIdArray, Criteria criteria) throws DataAccessException {
        SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ELAImportLogConfigurations"));
        selectQuery.addJoin(new Join("ELAImportLogConfigurations", "ELAImportSourceConfigurations", new String[]{"SOURCE_ID"}, new String[]{"SOURCE_ID"}, 1));
        selectQuery.addJoin(new Join("ELAImportSourceConfigurations", "ELAConfiguredLogFormats", new String[]{"APP_ID"}, new String[]{"FORMAT_CONFIG_ID"}, 1));
        selectQuery.addSelectColumn(new Column("ELAImportLogConfigurations","*"));
        selectQuery.addSelectColumn(new Column("ELAImportSourceConfigurations","*"));
        selectQuery.addSelectColumn(new Column("ELAConfiguredLogFormats" , "*"));
        Criteria existingCriteria = new Criteria(new Column("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"), formatConfigIdArray.toList().toArray(), 8);
        if(criteria != null){
            existingCriteria = existingCriteria.and(criteria);
        }
        selectQuery.setCriteria(existingCriteria);
        return PERSISTENCE_LITE.get(selectQuery);
    }


    /**
     * Builds the edit form JSON from three lookups: the ME_APPS_IMPORT import, the syslog setup
     * and the HTTP forwarding key. commonParams and accessParams are shared, so each later lookup
     * that finds rows overwrites FORMAT_ID and REMOTE_DEVICE. Data enrichment details are added
     * last.
     */
    public static int getMEAppConfigDetails(JSONObject reqJSONObject, ResponseBuilder responseBuilder) throws Exception {
        Long formatConfigId = reqJSONObject.getLong("FORMAT_CONFIG_ID");
        JSONObject response = new JSONObject();
        SelectQuery selectQuery = ImportUtils.getDefaultImportSelectQuery();
        selectQuery.setCriteria(
                new Criteria(new Column("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"), formatConfigId, 0).
                        and(new Criteria(Column.getColumn("ELAImportSourceConfigurations", "CONFIG_SOURCE"), "ME_APPS_IMPORT", 0)));
        DataObject configDO = PERSISTENCE_LITE.get(selectQuery);
        JSONObject accessParams = new JSONObject();
        JSONObject commonParams = new JSONObject();
        if (configDO != null && configDO.size("ELAConfiguredLogFormats") > 0) {
            response.put("COMMON_PARAMS", commonParams.put("FORMAT_ID", configDO.getFirstValue("ELAConfiguredLogFormats", "FORMAT_ID")));
            // The device name here comes from the import's remote device record, and the protocol
            // type chosen from the protocol ID decides how the stored credential is turned into
            // JSON.
            String devicename = (String) configDO.getFirstValue("ElaImportRemoteDeviceConfiguration", "NAME");
            Long protocolID = (Long)configDO.getFirstValue("ELAImportProtocols", "PROTOCOL_ID") ;
            accessParams.put("PROTOCOL_NAME", configDO.getFirstValue("ELAImportProtocols", "PROTOCOL_NAME"))
                    .put("PROTOCOL_ID", protocolID);
            String type = ImportProtocolUtils.getProtocolType(protocolID);
            accessParams.put("CREDENTIAL", ImportUtils.getCredentialJSON((Long) configDO.getFirstValue("ELAImportSourceConfigurations", "SOURCE_ID"), type, devicename));
            // The port comes from the stored credential object and is 0 when it has none.
            accessParams.put("PORT" , CredentialHandler.getCredential((Long) configDO.getFirstValue("ElaImportRemoteDeviceConfiguration", "CREDENTIAL_CONFIG_ID")).credentialObject(true).optInt("PORT", 0));
            accessParams.put("REMOTE_DEVICE", new JSONObject().put("DEVICE_NAME", devicename).put("DEVICE_ID", configDO.getFirstValue("ELAConfiguredLogFormats", "DEVICE_ID")));
            response.put("ACCESS_PARAMS", accessParams);
            JSONArray file = new JSONArray();
            file.put(new JSONObject().put("PATH", configDO.getFirstValue("ELAImportSourceConfigurations","DIRECTORY")));
            response.put("FILES", file);
            response.put("SCHEDULE", ImportUtils.getIntervalJSON((Long) configDO.getFirstValue("ELAImportLogConfigurations", "IMPORT_ID")));
            response.put("IS_LOG_IMPORT_ENABLED", true);
        }
        SelectQuery selectQuery1 = new SelectQueryImpl(Table.getTable("ELAConfiguredLogFormats"));
        selectQuery1.addJoin(new Join("ELAConfiguredLogFormats", "Hosts", new String[]{"DEVICE_ID"}, new String[]{"HOST_ID"}, 1));
        selectQuery1.addJoin(new Join("ELAConfiguredLogFormats", "ELAConfiguredLogCollection", new String[]{"FORMAT_CONFIG_ID"}, new String[]{"FORMAT_CONFIG_ID"}, 1));
        selectQuery1.addJoin(new Join("ELAConfiguredLogCollection", "ELASysLogStoreConfig", new String[]{"COLLECTION_CONFIG_ID"}, new String[]{"STORE_ID"}, 1));
        selectQuery1.addSelectColumn(new Column("ELAConfiguredLogFormats", "*"));
        selectQuery1.addSelectColumn(new Column("ELAConfiguredLogCollection", "*"));
        selectQuery1.addSelectColumn(new Column("ELASysLogStoreConfig", "*"));
        selectQuery1.addSelectColumn(new Column("Hosts", "*"));
        selectQuery1.setCriteria(new Criteria(new Column("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"), formatConfigId, 0));
        DataObject configDO2 = PERSISTENCE_LITE.get(selectQuery1);
        if (configDO2 != null && configDO2.size("ELAConfiguredLogFormats") > 0) {
            response.put("COMMON_PARAMS", commonParams.put("FORMAT_ID", configDO2.getFirstValue("ELAConfiguredLogFormats", "FORMAT_ID")));
            // When the format row exists, this replaces the import's device name with the host's
            // DISPLAY_NAME.
            String devicename = (String) configDO2.getFirstValue("Hosts", "DISPLAY_NAME");
            accessParams.put("REMOTE_DEVICE", new JSONObject().put("DEVICE_NAME", devicename).put("DEVICE_ID", configDO2.getFirstValue("ELAConfiguredLogFormats", "DEVICE_ID")));
            response.put("ACCESS_PARAMS", accessParams);
            // Syslog forwarding counts as enabled when any store row is joined to the app's
            // collection.
            response.put("IS_LOG_FORWARD_ENABLED", configDO2.size("ELASysLogStoreConfig") > 0);
        }

        SelectQuery httpLogForwardQuery = new SelectQueryImpl(Table.getTable("ELAConfiguredLogFormats"));
        httpLogForwardQuery.addJoin(new Join("ELAConfiguredLogFormats", "Hosts", new String[]{"DEVICE_ID"}, new String[]{"HOST_ID"}, 2));
        httpLogForwardQuery.addJoin(new Join("ELAConfiguredLogFormats", "AppResourceUniqueIdentifier", new String[]{"FORMAT_CONFIG_ID"}, new String[]{"APPID"}, 2));
        httpLogForwardQuery.setCriteria(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"), formatConfigId, 0));
        httpLogForwardQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"));
        httpLogForwardQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"));
        httpLogForwardQuery.addSelectColumn(Column.getColumn("Hosts", "HOST_NAME"));
        httpLogForwardQuery.addSelectColumn(Column.getColumn("Hosts", "HOST_ID"));
        httpLogForwardQuery.addSelectColumn(Column.getColumn("Hosts", "DISPLAY_NAME"));
        httpLogForwardQuery.addSelectColumn(Column.getColumn("AppResourceUniqueIdentifier", "APPLICATION_KEY"));

        DataObject httpLogForwardDO = PERSISTENCE_LITE.get(httpLogForwardQuery);
        // The HTTP flag is added only when a key row exists; otherwise IS_HTTP_LOG_FORWARD_ENABLED
        // is left out of the response. DEVICE_ID here is taken from the Hosts row.
        if (httpLogForwardDO != null && httpLogForwardDO.size("AppResourceUniqueIdentifier") > 0) {
            response.put("IS_HTTP_LOG_FORWARD_ENABLED", true);
            response.put("COMMON_PARAMS", commonParams.put("FORMAT_ID", httpLogForwardDO.getFirstValue("ELAConfiguredLogFormats", "FORMAT_ID")));
            String devicename = (String) httpLogForwardDO.getFirstValue("Hosts", "DISPLAY_NAME");
            accessParams.put("REMOTE_DEVICE", new JSONObject().put("DEVICE_NAME", devicename).put("DEVICE_ID", httpLogForwardDO.getFirstValue("Hosts", "HOST_ID")));
            response.put("ACCESS_PARAMS", accessParams);
        }
        DataEnrichmentConfigHandler.getConfigDetails(formatConfigId, response);
        responseBuilder.setResponse(response);
        return 0;
    }

    /**
     * Builds the JSON that validCredential browses. The location is the raw first FILES path,
     * without slash conversion. A port of 0, which is also what a missing PORT gives, selects SMB;
     * any other port uses PROTOCOL_NAME.
     */
    private static JSONObject getCredentialJson(JSONObject reqJSONObject, JSONObject remoteDevice, JSONObject accessParams) {
        JSONObject folderPathJson = reqJSONObject.getJSONArray("FILES").getJSONObject(0);
        String filePath = folderPathJson.getString("PATH");
        JSONObject credentialJson = new JSONObject();
        credentialJson.put("PLATFORM", reqJSONObject.optString("PLATFORM","Windows"));
        credentialJson.put("DEVICENAME", remoteDevice.optString("DEVICE_NAME"));
        credentialJson.put("USERNAME", accessParams.optString("USERNAME"));
        credentialJson.put("PASSWORD", accessParams.optString("PASSWORD"));
        int port = accessParams.optInt("PORT");
        credentialJson.put("PROTOCOL", (port == 0)?"SMB" : accessParams.optString("PROTOCOL_NAME") );
        credentialJson.put("PORT", port);
        credentialJson.put("LOCATION", filePath);
        credentialJson.put("BROWSE_FOLDER_ONLY", false);
        return credentialJson;
    }

    /**
     * Browses the location with the platform's file browser. Any exception becomes status 12163;
     * an empty result returns false, which the caller turns into status 7426.
     */
    private static boolean validCredential(JSONObject credJson) throws BaseStatusCode {
        FimHandlerFactory fimHandlerFactory = new FimHandlerFactory(credJson.getString("PLATFORM"));
        JSONArray locationarr = null;
        try {
            locationarr = fimHandlerFactory.fimHandler.fileBrowser.getLocation(credJson);
        } catch (Exception e) {
            throw BaseStatusCode.getBaseStatusCode(Long.valueOf(12163L));
        }
        return !locationarr.isEmpty();
    }

    /**
     * Accepts FORMAT_CONFIG_ID either as one number or as an array. optLong returns 0 for an array
     * or a missing value, and then the array itself is used. Returns the DEVICE_ID of each
     * matching format config, in row order; the array is empty when none match.
     */
    public static JSONArray getHostIDSDetails(JSONObject request) throws DataAccessException {
        Long formatConfigId = request.optLong("FORMAT_CONFIG_ID", 0);
        JSONArray formatConfigIdArray = new JSONArray();
        formatConfigIdArray = formatConfigId!=0 ? formatConfigIdArray.put(formatConfigId)  : request.optJSONArray("FORMAT_CONFIG_ID");
        JSONArray hostids = new JSONArray();
        SelectQuery appQuery = new SelectQueryImpl(Table.getTable("ELAConfiguredLogFormats"));
        appQuery.addSelectColumn(new Column("ELAConfiguredLogFormats", "*"));
        // The IDs are converted to strings for the criteria.
        appQuery.setCriteria(new Criteria(new Column("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"), JSONUtil.toStringArray(formatConfigIdArray), 8));
        DataObject appDO = PERSISTENCE_LITE.get(appQuery);
        if (appDO != null && !appDO.isEmpty() ) {
            Iterator appitr = appDO.getRows("ELAConfiguredLogFormats");
            while(appitr.hasNext()) {
                Row row = (Row)appitr.next();
                hostids.put(row.get("DEVICE_ID"));
            }
        }
        return hostids;
    }
}
