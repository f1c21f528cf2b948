/*
 * Builds and edits the stored configuration of import log sources, where files are pulled from a
 * path, upload or remote protocol such as AWS S3 instead of being collected live. configure turns
 * the request JSON into a LogSourceInfo and passes it to the inherited initiateConfigureRequest.
 * The overridden hooks share state only through that LogSourceInfo: initParentConfigInfo sets its
 * data object and format config id, includeConfigInfo adds per-file rows to that data object, and
 * commitConfigInfo persists it through the feature-limit validator. updateSingleSource loads
 * existing sources by id and changes their format, filename pattern, schedule and credential
 * before persisting the result the same way.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.importlog.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.google.common.base.Strings;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.credentials.types.Oauth2Credentials;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.logcollection.importlog.adapter.ImportLogAdapterHandler;
import com.calvodex.itsf.common.logcollection.importlog.constants.ImportStatus;
import com.calvodex.itsf.common.logcollection.importlog.file.ImportFile;
import com.calvodex.itsf.common.logcollection.importlog.filepattern.DynamicPattern;
import com.calvodex.itsf.common.logcollection.importlog.filepattern.PatternUtils;
import com.calvodex.itsf.common.logcollection.importlog.filter.ImportFilterHandler;
import com.calvodex.itsf.common.logcollection.importlog.filter.ImportFilters;
import com.calvodex.itsf.common.logcollection.importlog.utils.ImportProtocolUtils;
import com.calvodex.itsf.common.logcollection.importlog.utils.ImportUtils;
import com.calvodex.itsf.common.schedule.ScheduleManager;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws.proxy.AWSProxySetup;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws.util.AWSAccountsUtil;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.util.CommonFunctions;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.devicegroup.util.DeviceGroupUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.LogSourceInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.base.config.BaseConfigHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.base.config.LogSourceConfigUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.importlog.ImportLogStoreHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.util.Constants;
import com.calvodex.itsf.common.settings.logsourceconfig.util.ITSFFormatUtil;
import com.calvodex.itsf.common.util.JSONUtil;
import com.calvodex.itsf.common.util.OrgHandler;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Import-specific handler plugged into BaseConfigHandler; several hooks return fixed values, so
 * import sources are never treated as already configured and never take the generic modification
 * path.
 */
public class ImportConfigHandler extends BaseConfigHandler {
    private static final Logger LOGGER = Logger.getLogger(ImportConfigHandler.class.getName());
    /**
     * Created lazily by getInstance; it holds no state of its own.
     */
    private static ImportConfigHandler instance = null;

    /**
     * synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized ImportConfigHandler getInstance() {
        if (instance == null) { instance = new ImportConfigHandler(); }
        return instance;
    }

    @Override
    public JSONObject configure(JSONObject importParams, DeviceCategory category, UserAccessResource access) throws BaseStatusCode {
        JSONObject processResponseInfo = new JSONObject();
        try {
            LogSourceInfo info = new LogSourceInfo();
            LOGGER.fine("Processing Import Log Source Info...");
            info.setAccessResource(access);
            info.setDeviceCategory(category);
            importParams.put("LOG_COLLECTION_TYPE", Constants.LogCollectionType.IMPORT.getType());
            info.setRequestedInfo(importParams);
            info.setCollectorId(LCCommonDataProvider.getInbuildJDKCollector());
            info.setLogsourceGroup(DeviceGroupUtil.getDefaultGroupID());
            info.setInitiateSourceIdentity(100);
            // A missing FORMAT_ID becomes -1 and maps to LogFormats.UNKNOWN. Any value of 0 or
            // more, for example 12, is first turned into a format name and then into a LogFormats
            // value.
            long formatId = importParams.getJSONObject("COMMON_PARAMS").optLong("FORMAT_ID", -1); // default format id
            if (formatId < 0) {
                info.setLogFormat(LogFormats.UNKNOWN);
            } else {
                String formatName = ITSFFormatUtil.getFormatName(formatId);
                info.setLogFormat(LogFormats.getFormat(formatName));
            }
            JSONObject individualDeviceInfo = importParams.getJSONObject("COMMON_PARAMS").getJSONObject("LOG_ATTACHED_DEVICE");
            info.setLogsourceIdentityInfo(LogSourceConfigUtil.resolveNodeInfo(individualDeviceInfo));
            LOGGER.fine("Initiating Import Configuration Request...");
            // The same response object is passed in, so initiateConfigureRequest may add its own
            // keys before "success" is set to the boolean it returns.
            processResponseInfo.put("success", initiateConfigureRequest(processResponseInfo, info, individualDeviceInfo));
        } catch (JSONException | DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Unable to process add import request: ", e);
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        return processResponseInfo;
    }

    @Override
    public boolean isAlreadyConfigured(JSONObject processResponse, LogSourceInfo info) {
        return false;
    }

    @Override
    protected boolean initParentConfigInfo(JSONObject processResponseInfo, LogSourceInfo info) throws BaseStatusCode {
        try {
            DataObject configDO = LogSourceConfigUtil.findConfiguredDeviceEntry(info);
            if (configDO != null) {
                info.setConfiguredDeviceID((Long) configDO.getFirstValue("Hosts", "HOST_ID"));
            } else {
                configDO = PersistenceHandler.getPersistence().constructDataObject();
            }
            Object deviceId = configDO.getFirstValue("Hosts", "HOST_ID");
            Long formatConfigId = checkAndRegisterFormatConfig(deviceId, info.getLogFormat().getFormatID());
            info.setFormatConfigID(formatConfigId);
            info.setLogsourceConfigDO(configDO);
            return true;
        } catch (Exception exp) {
            //Constructing the data object throws exception
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    @Override
    protected boolean commitConfigInfo(JSONObject processResponseInfo, LogSourceInfo info) throws BaseStatusCode, DataAccessException {
        try {
            if(info.getLogsourceConfigDO() == null) {
                return false;
            }
            long importCount = info.getLogsourceConfigDO().size("ITSImportLogConfigurations");
            ObjectFactory.getInstance().getFeatureAdapter().validateFeatureLimitAndPersist("IMPORT_LOGS",true,importCount, Persistence.class.getMethod("update", DataObject.class), DBHandler.getPersistenceObject(),info.getLogsourceConfigDO());
             info.setLogsourceConfigDO(info.getLogsourceConfigDO());
            return true;
        } catch (BaseStatusCode be) {
            throw be;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to process add import request: ", e);
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    @Override
    public boolean includeConfigInfo(JSONObject processResponse, LogSourceInfo info) throws BaseStatusCode {
        JSONObject request = info.getRequestedInfo();
        try {
            JSONObject commonParams = request.getJSONObject("COMMON_PARAMS");
            DataObject dataObject = info.getLogsourceConfigDO();
            DataObject filterDataObject = null;
            Long protocolId = null;
            // CREDENTIAL_JSON must exist, but PROTOCOL_NAME is optional. Without it protocolId
            // stays null, the source rows carry no protocol and the S3 branch is skipped for every
            // file.
            String protocolName = commonParams.getJSONObject("CREDENTIAL_JSON").optString("PROTOCOL_NAME", null);
            if(protocolName != null) {
                DataObject protocolDO = ImportUtils.getProtocolInfoDO(protocolName);
                protocolId = (Long) protocolDO.getFirstValue("ITSImportProtocols", "PROTOCOL_ID");
            }
            //A file's own dynamic pattern is given priority over the common pattern.
            String pattern = commonParams.optString("DYNAMIC_PATTERN",null);
            // An empty DYNAMIC_PATTERN is treated the same as an absent one, leaving no common
            // pattern.
            DynamicPattern commonPattern = (pattern != null && !pattern.isEmpty()) ? new DynamicPattern(commonParams.getString("DYNAMIC_PATTERN")) : null;
            JSONArray fileJsonArray = request.getJSONArray("FILES");
            // One parser format id is computed from the common parameters and shared by every file
            // of the request.
            Long formatId = ImportUtils.getCommonFormatId(commonParams);
            for(int i = 0; i < fileJsonArray.length(); i++) {
                JSONObject fileParams = fileJsonArray.getJSONObject(i);
                // A missing SIZE counts as 0 when the pre-import status is chosen.
                long size = fileParams.optLong("SIZE", 0L);
                Row importSourceConfigRow = new Row("ITSImportSourceConfigurations");
                importSourceConfigRow.set("FORMAT_CONFIG_ID", info.getFormatConfigId());
                importSourceConfigRow.set("PROTOCOL_ID", protocolId);

                Row importFileConfigRow = new Row("ITSImportFileConfigurations");
                importFileConfigRow.set("SOURCE_ID",importSourceConfigRow.get("SOURCE_ID"));
                // Form file path in case of local import
                String path = fileParams.getString("PATH").trim();
                String uploadId = fileParams.optString("UPLOAD_ID");
                // The path is rewritten from the upload id only when the deployment is not
                // OnDemand and IS_LOCAL_IMPORT is true. For example, an OnDemand request marked as
                // a local import keeps its PATH as given.
                if(!OrgHandler.getDeploymentType().equals(OrgHandler.DeploymentType.OnDemand) && commonParams.optBoolean("IS_LOCAL_IMPORT", false)){

                    path= ImportUtils.formFilePath(path, uploadId, Constants.LogCollectionType.IMPORT.getType());
                }
                // ImportFile splits the path into a file name and a directory, which are stored in
                // separate columns.
                ImportFile importFile = new ImportFile(path, fileParams.getString("TYPE"));
                importFileConfigRow.set("FILE_NAME", importFile.getFilename());
                importFileConfigRow.set("FILE_DIRECTORY", importFile.getFilePath());
                importFileConfigRow.set("FILE_ENCODING", commonParams.getString("FILE_ENCODING"));
                pattern = fileParams.optString("DYNAMIC_FILENAME_PATTERN", null);
                // A file's own non-empty pattern wins. A file with an empty or missing
                // DYNAMIC_FILENAME_PATTERN falls back to the common pattern, and no pattern row is
                // written when both are absent.
                DynamicPattern dynamicPattern = (pattern != null && !pattern.isEmpty()) ? new DynamicPattern(pattern) : commonPattern;
                if(dynamicPattern != null) {
                    Row dynamicPatternRow = new Row("ITSImportDynamicFileNamePattern");
                    dynamicPatternRow.set("RESOLVER_ID", PatternUtils.getDynamicPatternResolverId(dynamicPattern.getDynamicPattern()));
                    dynamicPatternRow.set("TIME_ZONE", dynamicPattern.getTimeZone().getID());
                    dynamicPatternRow.set("DYNAMIC_FILE_PATTERN", dynamicPattern.getDynamicPattern());
                    dynamicPatternRow.set("FILE_CONFIG_ID", importFileConfigRow.get("FILE_CONFIG_ID"));

                    dataObject.addRow(dynamicPatternRow);
                }
                //aws credentials
                if (protocolId != null && ImportProtocolUtils.getProtocolName(protocolId).equalsIgnoreCase("AWS-S3")) {
                    BaseCredential credential = ImportUtils.getCredential(info.getRequestedInfo());
                    String bucketName = commonParams.getJSONObject("CREDENTIAL_JSON").getString("BUCKET_NAME");
                    String bucketRegion = commonParams.getJSONObject("CREDENTIAL_JSON").optString("BUCKET_REGION", null);
                    // When no region is given, it is looked up from the bucket using the proxy
                    // client settings and a key pair taken from the credential. That credential
                    // must be an Oauth2Credentials; any other type throws and ends in status code
                    // 7427.
                    if (Strings.isNullOrEmpty(bucketRegion)) {
                        AWSProxySetup proxyObj = new AWSProxySetup();
                        ClientConfiguration clientConfiguration = proxyObj.awsProxySettings();
                        Oauth2Credentials oauth2Credentials = (Oauth2Credentials) credential;
                        AWSCredentials awsCredentials = new BasicAWSCredentials(oauth2Credentials.getClientKey(), oauth2Credentials.getSecretKey());
                        bucketRegion = AWSAccountsUtil.getBucketLocation(bucketName, false, false, awsCredentials, clientConfiguration);
                    }
                    Row s3ExtendedInfoRow = new Row("ITSAwsExtendedInfo");
                    s3ExtendedInfoRow.set("SOURCE_ID", importSourceConfigRow.get("SOURCE_ID"));
                    s3ExtendedInfoRow.set("BUCKET_NAME", bucketName);
                    s3ExtendedInfoRow.set("BUCKET_LOCATION", bucketRegion);
                    dataObject.addRow(s3ExtendedInfoRow);
                }

                // A missing WINDOWS_LOG_TYPE gives 0, which means no Windows log type mapping row
                // is added below.
                Long evtFormatId = fileParams.optLong("WINDOWS_LOG_TYPE", 0L);
                Row importLogConfigurationRow = new Row("ITSImportLogConfigurations");
                importLogConfigurationRow.set("PARSER_FORMAT_ID", formatId);
                importLogConfigurationRow.set("FILE_CONFIG_ID", importFileConfigRow.get("FILE_CONFIG_ID"));
                importLogConfigurationRow.set("IMPORT_TYPE", fileParams.getString("TYPE"));
                importLogConfigurationRow.set("SHORT_TERM_IMPORT", commonParams.optBoolean("SHORT_TERM_IMPORT", false));
                // The initial import status is chosen by the import log adapter from the file
                // size.
                importLogConfigurationRow.set("IMPORT_STATUS", ImportLogAdapterHandler.getImportLogAdapter().getPreImportStatus(size));
                if (uploadId != null) {
                    Row importFileUploadMappingRow = new Row("ITSImportFileUploadMapping");
                    importFileUploadMappingRow.set("SOURCE_ID", importSourceConfigRow.get("SOURCE_ID"));
                    importFileUploadMappingRow.set("UPLOAD_ID", uploadId);

                    dataObject.addRow(importFileUploadMappingRow);
                }
                if (evtFormatId != 0) {
                    Row importToLogTypeMappingRow = new Row("ITSImportToWindowsLogTypeMapping");
                    importToLogTypeMappingRow.set("EVT_FORMAT_ID", evtFormatId);
                    importToLogTypeMappingRow.set("IMPORT_ID", importLogConfigurationRow.get("IMPORT_ID"));

                    dataObject.addRow(importToLogTypeMappingRow);
                }
                // The filter TYPE picks the filter handler; an unknown type yields null and no
                // filter rows are added. The filter rows are keyed by this file's IMPORT_ID and
                // appended to the shared data object.
                JSONObject filterParams = fileParams.optJSONObject("FILTERS");
                if (filterParams != null) {
                    ImportFilters importFilter = ImportFilterHandler.getHandlerClassInstanceFromType(filterParams.optString("TYPE"));
                    if(importFilter != null) {
                        filterDataObject = importFilter.includeFilterInfo(filterParams, importLogConfigurationRow.get("IMPORT_ID"));
                        if (filterDataObject != null) {
                            dataObject.append(filterDataObject);
                        }
                    }
                }

                // The three core rows of the file are added after their dependent rows, all into
                // the same data object.
                dataObject.addRow(importSourceConfigRow);
                dataObject.addRow(importFileConfigRow);
                dataObject.addRow(importLogConfigurationRow);
            }

            // The updated data object stays on the info so that commitConfigInfo can persist it.
            info.setLogsourceConfigDO(dataObject);
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while configuring import", e);
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    @Override
    protected LogStoreInfo getLogStoreInfo(JSONObject individualDeviceInfo, LogSourceInfo info) throws DataAccessException, BaseStatusCode {
        LogStoreInfo logStoreInfo = new LogStoreInfo();
        logStoreInfo.setRequestInfo(info.getRequestedInfo());
        logStoreInfo.setDeviceInfo(individualDeviceInfo);
        try{
            if(info.getRequestedInfo().getJSONObject("COMMON_PARAMS").getLong("FORMAT_ID") == -1){
                logStoreInfo.setLogFormat(LogFormats.UNKNOWN);
            }
            else{
                logStoreInfo.setLogFormat(LogFormats.getFormat(info.getRequestedInfo().getJSONObject("COMMON_PARAMS").getString("FORMAT_NAME")));
            }
        }catch(JSONException e){
            LOGGER.log(Level.INFO, "Exception occurred while getting format. Taking format as unknown.", e);
            info.setLogFormat(LogFormats.UNKNOWN);
        }
        logStoreInfo.setFormatConfigID(info.getFormatConfigId());
        logStoreInfo.setDefault(Boolean.TRUE);
        logStoreInfo.setLogSourceInfo(info);
        Long colId = info.getCollectorId();
        if(colId != null) {
            logStoreInfo.setLogCollectorID(colId);
        }
        return logStoreInfo;
    }

    @Override
    public  boolean configureLogStore(LogSourceInfo info, JSONObject individualDeviceInfo) throws BaseStatusCode {
        try {
            return ImportLogStoreHandler.getInstance().configure(getLogStoreInfo(individualDeviceInfo,info));
        } catch (DataAccessException e) {
            throw BaseStatusCode.getBaseStatusCode(7429);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while configuring import log store. Exception:", e);
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    @Override
    public void includeSelectQueryConfigurationInput(SelectQuery query, Long... identity) throws BaseStatusCode{
        ImportUtils.includeSelectQueryConfigurationInput(query, identity);
    }

    @Override
    public boolean updateModificationInfo(ResponseBuilder response, DataObject dobj, JSONObject requestInfo, DeviceCategory category) throws BaseStatusCode {
        return false;
    }

    @Override
    public void preConfigureAction(LogSourceInfo info) throws BaseStatusCode {
        try {
            ImportLogAdapterHandler.getImportLogAdapter().preConfigAction(info);
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while performing preconfig action. Exception:", e);
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

     @Override
    public boolean updateSingleSource(JSONObject updateParams, ResponseBuilder response, DeviceCategory deviceCategory) throws BaseStatusCode {
        try {
            JSONArray importIdsJsonArray = updateParams.getJSONArray("IMPORT_IDS");
            JSONObject commonParams = updateParams.optJSONObject("COMMON_PARAMS");
            Long[] sourceIds = JSONUtil.toLongArray(importIdsJsonArray);

            SelectQuery query = LogSourceConfigUtil.getCommonSelectQuery();
            includeSelectQueryConfigurationInput(query);
            // 8: IN comparator
            query.setCriteria(new Criteria(Column.getColumn("ITSImportSourceConfigurations", "SOURCE_ID"), sourceIds, 8));

            DataObject dataObject = PersistenceHandler.getPersistence().get(query);

            Iterator<?> importSourceRows = dataObject.getRows("ITSImportSourceConfigurations");
            boolean action = false;
            int inc = 0;
            int dec = 0;
            HashSet<Long> deleteCredentialIdList = new HashSet<Long>();
            while (importSourceRows.hasNext()) {
                Row importSourceRow = (Row) importSourceRows.next();

                Long sourceId = (Long) importSourceRow.get("SOURCE_ID");
                Row importFileConfigRow = dataObject.getRow("ITSImportFileConfigurations", importSourceRow);
                Row importLogRow = dataObject.getRow("ITSImportLogConfigurations", importFileConfigRow);

                //update format config
                if(!updateParams.isNull("LOG_FORMATID")) {
                    importLogRow.set("PARSER_FORMAT_ID", updateParams.get("LOG_FORMATID"));
                    //status update to write custom msg for parser updation
                    importLogRow.set("IMPORT_STATUS", ImportStatus.NOT_STARTED.getStatusCode());
                    importLogRow.set("CUSTOM_STATUS_MSG", null);
                    dataObject.updateRow(importLogRow);
                    // Trigger importing pending files
                    ImportLogAdapterHandler.getImportLogAdapter().createImportSchedule(sourceId, "REMOTE");
                }
                if (commonParams != null) {
                    //update Filename pattern
                    //If dynamic file name is modified, trigger import file listing immediately
                    if(!commonParams.isNull("DYNAMIC_PATTERN")) {
                        ImportLogAdapterHandler.getImportLogAdapter().createImportSchedule(sourceId, "REMOTE");
                        Row dynamicPatternRow = dataObject.getRow("ITSImportDynamicFileNamePattern", importFileConfigRow);
                        if(dynamicPatternRow == null) {
                            dynamicPatternRow = new Row("ITSImportDynamicFileNamePattern");
                            dynamicPatternRow.set("RESOLVER_ID", PatternUtils.getDynamicPatternResolverId(commonParams.getString("DYNAMIC_PATTERN")));
                            dynamicPatternRow.set("TIME_ZONE", TimeZone.getDefault().getID());
                            dynamicPatternRow.set("FILE_CONFIG_ID", importFileConfigRow.get("FILE_CONFIG_ID"));

                            dataObject.addRow(dynamicPatternRow);
                        }
                      dynamicPatternRow.set("DYNAMIC_FILE_PATTERN", commonParams.get("DYNAMIC_PATTERN"));
                      dataObject.updateRow(dynamicPatternRow);
                    }

                    //update schedule info
                    JSONObject scheduleParams = commonParams.optJSONObject("SCHEDULE_PARAMS");
                     // An empty SCHEDULE_PARAMS is ignored. The existing schedule is removed when
                     // scheduling is disabled or a FREQUENCY is given. A new one is added only
                     // when scheduling is not disabled.
                     if (scheduleParams != null && scheduleParams.length() != 0) {
                        boolean scheduleDisabled = scheduleParams.optBoolean("IS_SCHEDULE_DISABLED", false);
                        if (scheduleDisabled || scheduleParams.has("FREQUENCY")) {
                            Long scheduleId = (Long) importLogRow.get("SCHEDULE_ID");
                            // -1 marks "no schedule"; it is also the value written back once a
                            // schedule has been deleted.
                            if (scheduleId != -1) {
                                try {
                                    ObjectFactory.getInstance().getScheduler().deleteSchedule(new JSONArray().put(scheduleId));
                                    importLogRow.set("SCHEDULE_ID", -1L);
                                    dataObject.updateRow(importLogRow);
                                    action = false;
                                    dec++;
                                } catch (Exception e) {
                                    LOGGER.log(Level.SEVERE, "Exception occurred while updating import", e);
                                }
                            }
                            if (!scheduleDisabled) {
                                // The new schedule is tied to the source through its SOURCE_ID
                                // input and name; source 42 gives "ImportSchedule_42".
                                HashMap<String, String> defaultInputs = new HashMap<String, String>();
                                defaultInputs.put("SOURCE_ID", String.valueOf(sourceId));
                                JSONObject params = ImportLogAdapterHandler.getImportLogAdapter().getScheduleDetails(scheduleParams);
                                params.put("SCHEDULE_NAME", "ImportSchedule_" + sourceId);

                                try {
                                    // FREQUENCY picks the schedule type: 0 gives
                                    // ONE_TIME_SCHEDULE, 3, 4, 6 and higher give
                                    // CALENDAR_SCHEDULE, and 1, 2, 5 (or negatives) give
                                    // PERIODIC_SCHEDULE.
                                    if (params.getInt("FREQUENCY") == 0) {
                                        params.put("scheduleType", "ONE_TIME_SCHEDULE");
                                    } else if (params.getInt("FREQUENCY") >= 3 && params.getInt("FREQUENCY") != 5) {
                                        params.put("scheduleType", "CALENDAR_SCHEDULE");
                                    } else {
                                        params.put("scheduleType", "PERIODIC_SCHEDULE");
                                    }
                                    JSONObject scheduleResponse = ScheduleManager.addSchedule(params, defaultInputs);
                                    // When no job is created, the row keeps its current
                                    // SCHEDULE_ID and nothing is counted. A failure while adding
                                    // is logged and raised as status code 7432, which stops the
                                    // whole update.
                                    if (scheduleResponse.getBoolean("JobCreated")) {
                                        importLogRow.set("SCHEDULE_ID", scheduleResponse.get("ScheduleId"));
                                        dataObject.updateRow(importLogRow);
                                        action = true;
                                        inc++;
                                    } else {
                                        LOGGER.log(Level.INFO, "Schedule already running for this import {0}", new Object[]{sourceId});
                                    }

                                } catch (Exception e) {
                                    LOGGER.log(Level.SEVERE, "Exception occurred while updating import", e);
                                    throw BaseStatusCode.getBaseStatusCode(7432);
                                }
                            }
                        }
                    }

                    //update credential info
                    JSONObject credentialJson = commonParams.optJSONObject("CREDENTIAL_JSON");
                    // Nothing changes unless IS_AUTH_REQUIRED is true. For OAUTH2, the cloud
                    // account of the linked REMOTE_DEVICE is updated with the new access and
                    // secret keys through the AWS handler, and continue ends this source's
                    // processing.
                    if (credentialJson != null && credentialJson.length() != 0) {
                        boolean isDefaultCredential = !credentialJson.optBoolean("IS_AUTH_REQUIRED", false);
                        if (!isDefaultCredential) {
                            String authType = credentialJson.optString("AUTH_TYPE");
                            Long linkedDeviceId = credentialJson.getJSONObject("REMOTE_DEVICE").getLong("DEVICE_ID");
                            if(authType.equals("OAUTH2")) {
                                JSONObject request = new JSONObject();
                                request.put("cloudAccountId",CommonFunctions.getCloudAccountId(String.valueOf(linkedDeviceId)));
                                request.put("accesskey",credentialJson.getString("ACCESS_KEY"));
                                request.put("secretkey",credentialJson.getString("SECRET_KEY"));
                                DeviceCategory.AWS.getDeviceConfigHandler().updateModificationInfo(response,null,request,DeviceCategory.AWS);
                                continue;
                            }

                            // The credential id is reused only when the stored credential exists
                            // and its type matches AUTH_TYPE (case-insensitive). Otherwise a new
                            // entry is created and the row is pointed at it. For example,
                            // switching an existing credential to another type creates a new entry
                            // and queues the old id for deletion. The HashSet keeps each old id
                            // only once.
                            Row configuredCollectionRow = dataObject.getRow("ELAConfiguredLogCollection", importSourceRow);
                            Long credentialId = (Long) configuredCollectionRow.get("AUTH_CREDENTIAL_ID");
                            BaseCredential existingCredential = credentialId != null ? CredentialHandler.getCredential(credentialId) : null;
                            BaseCredential credential = ImportUtils.getCredential(updateParams);
                            boolean authTypeChanged = existingCredential == null || (!(existingCredential.getCredentialType().getType()).equalsIgnoreCase(authType));
                            if (credentialId != null && !authTypeChanged) {
                                credential.setAuthCredentialId(credentialId);
                                CredentialHandler.updateCredentialEntry(credential);
                            } else {
                                CredentialHandler.createNewCredentialEntry(credential);
                                configuredCollectionRow.set("AUTH_CREDENTIAL_ID", credential.getAuthCredentialId());
                                dataObject.updateRow(configuredCollectionRow);
                                if (credentialId != null) {
                                    deleteCredentialIdList.add(credentialId);
                                }
                            }
                        }
                    }
                }
            }
       // action and the count come from the schedule steps: action holds the last deletion (false)
       // or successful creation (true). The count is inc when action is true and dec otherwise, so
       // deleting then re-creating one source's schedule passes true with 1. The validator also
       // receives Persistence.update by reflection and performs the write of all changed rows.
       ObjectFactory.getInstance().getFeatureAdapter().validateFeatureLimitAndPersist("IMPORT_LOGS",action,action ? inc : dec,
            Persistence.class.getMethod("update", DataObject.class), DBHandler.getPersistenceObject(),dataObject);

            // Old credentials are deleted only after the rows pointing at their replacements have
            // been persisted.
            for (Long authCredentialID : deleteCredentialIdList) {
                CredentialHandler.deleteCredential(authCredentialID);
            }
            return true;
        } catch (BaseStatusCode be) {
            // Status codes already raised, such as 7432 from scheduling or a feature-limit
            // rejection, reach the caller unchanged.
            throw be;
        } catch(DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while updating import", e);
            throw BaseStatusCode.getBaseStatusCode(7429);
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while updating import", e);
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }
}
