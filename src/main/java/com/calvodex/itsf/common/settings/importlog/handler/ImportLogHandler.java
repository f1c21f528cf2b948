/*
 * Backs the import-log settings actions: quick import setup, browsing remote directories, sample
 * field extraction, credential lookup for a device and polling import progress. The static methods
 * read request JSON (COMMON_PARAMS, FILES, CREDENTIAL_JSON) and pass the work to device, protocol,
 * format and cache utilities. A quick import runs in a fixed order: collect the file names, reject
 * unsupported extensions, pick a category from the names, make sure the attached device exists by
 * writing its DEVICE_ID back into the request, then add the import config. Field extraction builds
 * one DefaultImportLogProperties, passes it through the file fetcher and format detection, and
 * hands it to CustomLogProcessor. The time-zone and encoding lists are loaded once at class load
 * and shared by all callers.
 */
package com.calvodex.itsf.common.settings.importlog.handler;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.google.common.base.Strings;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.credential.HostCredentialHandler;
import com.calvodex.itsf.common.logcollection.importlog.cache.ImportLogCacheHandler;
import com.calvodex.itsf.common.logcollection.importlog.constants.ImportStatus;
import com.calvodex.itsf.common.logcollection.importlog.datasource.FileSource;
import com.calvodex.itsf.common.logcollection.importlog.file.BasicImportFileFetcher;
import com.calvodex.itsf.common.logcollection.importlog.file.ImportFile;
import com.calvodex.itsf.common.logcollection.importlog.file.reader.ImportBufferedReader;
import com.calvodex.itsf.common.logcollection.importlog.processor.CustomLogProcessor;
import com.calvodex.itsf.common.logcollection.importlog.properties.DefaultImportLogProperties;
import com.calvodex.itsf.common.logcollection.importlog.protocols.ImportProtocolBean;
import com.calvodex.itsf.common.logcollection.importlog.utils.ImportLogManagerUtils;
import com.calvodex.itsf.common.logcollection.importlog.utils.ImportProtocolUtils;
import com.calvodex.itsf.common.logcollection.importlog.utils.ImportUtils;
import com.calvodex.itsf.common.logformats.handler.LogFormatHandler;
import com.calvodex.itsf.common.logformats.util.LogFormatUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.importlog.transformer.ImportTransformMethodHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.LogSourceInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.api.DeviceAPI;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.util.Constants;
import com.calvodex.itsf.common.settings.logsourceconfig.util.ITSFFormatUtil;
import com.calvodex.itsf.common.util.FileEncodingUtil;
import com.calvodex.itsf.common.util.JSONUtil;
import com.calvodex.itsf.common.util.OrgHandler;
import com.calvodex.itsf.common.util.TimeZoneUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImportLogHandler {

    /**
     * Loaded once by the static initializer; stays null if that lookup throws, because the
     * exception is only logged.
     */
    private static JSONArray supported_time_zones;

    private static JSONArray supported_file_encodings;

    private static final Logger LOGGER = Logger.getLogger(ImportLogHandler.class.getName());

    static {
        // Any failure is logged at INFO and swallowed so the class still loads; getImportLogInfo
        // then returns whatever values these fields hold.
        try {
            supported_time_zones = TimeZoneUtil.getTimeZoneListJsonArray();
            supported_file_encodings = FileEncodingUtil.getAllSupportedFileEncodings();

        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception occurred in ImportLog", e);
        }
    }

    /**
     * Returns 0 when the config is added and 7427 when it is not; an unsupported file throws from
     * validateFiles instead. The device step must run before addNewImportConfig because it writes
     * DEVICE_ID into requestParams, which that call then receives.
     */
    public static int processQuickImport(JSONObject requestParams, Long userId) throws Exception {

        List<String> filePathList = getFilePathList(requestParams);
        validateFiles(filePathList);
        String category = getCategory(filePathList);
        checkAndAddDevicesForImportConfig(requestParams, category, userId);
        LOGGER.fine("Adding Import Configurations...");
        if (DeviceAPI.addNewImportConfig(requestParams, category, userId)) {
            return 0;
        }
        return 7427;
    }

    /**
     * Only acts when LOG_ATTACHED_DEVICE has no DEVICE_ID (optLong falls back to -1). It first
     * looks the device up by NAME and, if still -1, creates it with the inbuilt collector and the
     * given category. The resulting id is put into deviceParams, which is the object nested inside
     * requestParams, so the caller sees the change.
     */
    public static void checkAndAddDevicesForImportConfig(JSONObject requestParams, String category, Long userId) throws JSONException, DataAccessException, BaseStatusCode {
        JSONObject deviceParams = requestParams.getJSONObject("COMMON_PARAMS").getJSONObject("LOG_ATTACHED_DEVICE");
        Long deviceId = deviceParams.optLong("DEVICE_ID", -1);
        String deviceName = deviceParams.getString("NAME");
        if (deviceId == -1) {
            deviceId = DeviceUtil.getDeviceId(deviceName);
            if (deviceId == -1) {

                JSONObject deviceInfo = new JSONObject();
                deviceInfo.put("LOGSOURCE_INFO", DeviceUtil.loadDeviceDetailsFromJSON(new JSONObject().put("DEVICE_NAME", deviceName)));
                deviceInfo.put("COLLECTOR_ID", LCCommonDataProvider.getInbuildJDKCollector());
                LogSourceInfo info = DeviceAPI.addNewDevice(deviceInfo, DeviceCategory.getCategory(category), userId);
                deviceParams.put("DEVICE_ID", info.getConfiguredDeviceID());
            } else {
                deviceParams.put("DEVICE_ID", deviceId);
            }
        }
    }

    /**
     * Lowercases each PATH and keeps only the text after the last backslash, e.g.
     * "C:\Logs\App.EVTX" becomes "app.evtx". Forward slashes are not split on, so "logs/app.log"
     * is kept whole.
     */
    public static List<String> getFilePathList(JSONObject params) throws JSONException {
        JSONArray fileJsonArray = params.getJSONArray("FILES");
        ArrayList<String> fileList = new ArrayList<>();
        for (int index = 0; index < fileJsonArray.length(); index++) {
            JSONObject fileObject = fileJsonArray.getJSONObject(index);
            String path = fileObject.optString("PATH", null).toLowerCase();
            if (path.contains("\\")) {
                path = path.substring(path.lastIndexOf("\\") + 1);
            }
            fileList.add(path);
        }
        return fileList;
    }

    /**
     * The names are already lowercased by getFilePathList, so ".EVTX" matches too. One .evtx file
     * anywhere in the batch makes the whole import WINDOWS.
     */
    private static String getCategory(List<String> filePathList) {
        Optional<String> containsEvtxFile = filePathList.stream().filter(filePath -> filePath.endsWith(".evtx")).findAny();
        if (containsEvtxFile.isPresent()) {
            return DeviceCategory.WINDOWS.getCategoryName();
        }
        return DeviceCategory.UNKNOWN.getCategoryName();
    }


    /**
     * optLong yields 0 when IMPORT_ID is absent. The cast requires the "DEFAULT" properties to be
     * a DefaultImportLogProperties, and init must run before getJSON so the JSON reflects that
     * import.
     */
    public static JSONObject getImportDetails(JSONObject requestParams) throws Exception {
        Long importId = requestParams.optLong("IMPORT_ID");
        DefaultImportLogProperties importLogProperties = (DefaultImportLogProperties) ImportUtils.getLogProperties("DEFAULT");
        importLogProperties.init(importId);
        return importLogProperties.getJSON();
    }

    /**
     * Assembles the option lists for the import form; the default encoding and time-zone keys are
     * derived from the same cached lists that are returned.
     */
    public static JSONObject getImportLogInfo() throws JSONException, DataAccessException {

        JSONObject importConfigInfo = new JSONObject();
        importConfigInfo.put("SUPPORTED_LOG_FORMATS", LogFormatUtil.getAllImportSupportedFormatNames());
        importConfigInfo.put("SUPPORTED_WINDOWS_LOG_TYPES", LogFormatUtil.getAllWindowsLogTypes());
        importConfigInfo.put("SUPPORTED_FILE_ENCODINGS", supported_file_encodings);
        importConfigInfo.put("DEF_FILE_ENCODING_KEY", ImportUtils.getDefFileEncodingKey(supported_file_encodings));

        importConfigInfo.put("TIME_ZONE_LIST", supported_time_zones);
        importConfigInfo.put("TIME_ZONE_KEY", TimeZoneUtil.getDefTimeZoneKey(supported_time_zones));

        importConfigInfo.put("PROTOCOL_LIST", ImportProtocolUtils.getProtocolList());

        return importConfigInfo;
    }

    public static JSONObject getDirectoryFiles(JSONObject requestParams) throws Exception {

        JSONObject returnObject = new JSONObject();
        long protocolId;
        JSONObject credentialJson = requestParams.getJSONObject("COMMON_PARAMS").getJSONObject("CREDENTIAL_JSON");

        // When the credential JSON has no PROTOCOL, or it is null, the id is resolved from
        // PROTOCOL_NAME; otherwise it is read from the top-level PROTOCOL of the request.
        if (credentialJson.isNull("PROTOCOL")) {
            protocolId = ImportProtocolUtils.getProtocolId(credentialJson.optString("PROTOCOL_NAME", null));
        } else {
            protocolId = requestParams.getLong("PROTOCOL");
        }

        // A missing, null or empty PATH becomes "", which lists from the root and gives depth 0.
        String filePath = !requestParams.isNull("PATH") && requestParams.optString("PATH", null).length() > 0 ? requestParams.optString("PATH", null) : "";

        // returnObject is passed in so the lister can set fields on it; the URL fallback below
        // applies only when no URL was set.
        ArrayList<JSONObject> jsonObjects = ImportProtocolUtils.getJsonFileList(requestParams, returnObject, filePath, protocolId);

        int depth = 0;
        if (filePath != null && !filePath.isEmpty()) {
            // The pattern splits on either slash, e.g. "C:\logs\app" gives depth 3; trailing empty
            // segments are dropped, so "C:\logs\" gives 2.
            depth = filePath.split("[\\/]").length;
        }

        if (returnObject.isNull("URL")) {
            // Forward slashes become backslashes and the platform separator is appended unless
            // already present, e.g. "logs/app" becomes "logs\app" plus the separator; an empty
            // path yields just the separator.
            String path = filePath.replaceAll("/", "\\\\");
            returnObject.put("URL", path.endsWith(File.separator) ? path : path + File.separator);
        }

        returnObject.put("DEPTH", depth);

        // Comparing o2 to o1 puts entries with isDir true first. List.sort is stable, so the
        // lister's order is kept within each group; an entry without isDir compares as equal after
        // logging.
        jsonObjects.sort((o1, o2) -> {
            try {
                Boolean isObjectDirectory1 = o1.getBoolean("isDir");
                Boolean isObjectDirectory2 = o2.getBoolean("isDir");
                return isObjectDirectory2.compareTo(isObjectDirectory1);
            } catch (JSONException e) {
                LOGGER.log(Level.INFO, "Exception occurred in ImportLog", e);
            }
            return 0;
        });

        JSONArray jsonArray = new JSONArray();
        for (JSONObject jsonObject : jsonObjects) {
            jsonArray.put(jsonObject);
        }
        returnObject.put("FILES", jsonArray);
        return returnObject;
    }

    public static JSONObject getExtractedFields(JSONObject params) throws Exception {

        boolean isLocalImport = false;
        String deviceName = null;
        ImportProtocolBean importProtocolBean = null;
        Boolean useDefaultAuthentication = true;

        ImportFile importFile = null;
        Long protocolId = null;

        JSONObject commonParams = params.getJSONObject("COMMON_PARAMS");
        JSONObject credentialJson = commonParams.getJSONObject("CREDENTIAL_JSON");

        Long logFormatId = ImportUtils.getCommonFormatId(commonParams);
        Long fileFormatId = -1L;

        // A missing IMPORT_TYPE means 1, an uploaded file; any other value takes the remote
        // branch.
        Long importType = params.isNull("IMPORT_TYPE") ? 1L : params.getLong("IMPORT_TYPE");
        String fileEncoding = commonParams.optString("FILE_ENCODING", null);
        // Falls back to "SMB-WINDOWS" when no PROTOCOL_NAME is given; the id is resolved for both
        // branches and stored on the properties.
        protocolId = ImportProtocolUtils.getProtocolId(credentialJson.optString("PROTOCOL_NAME", "SMB-WINDOWS"));

        if (importType == 1L) {  //File upload import
            isLocalImport = true;
            JSONArray fileJsonArray = params.getJSONArray("FILES");
            // Each iteration replaces importFile, so only the last entry in FILES is used for
            // extraction. fileFormatId stays -1 on this branch.
            for (int index = 0; index < fileJsonArray.length(); index++) {
                JSONObject fileParams = fileJsonArray.getJSONObject(index);
                String fileType = fileParams.getString("TYPE");
                String filePath = fileParams.optString("PATH", null);
                String uploadId = fileParams.optString("UPLOAD_ID");

                // The upload path is rebuilt from the upload id only outside OnDemand deployments
                // and only when IS_LOCAL_IMPORT is true.
                if (!(OrgHandler.getDeploymentType().equals(OrgHandler.DeploymentType.OnDemand)) && commonParams.optBoolean("IS_LOCAL_IMPORT", false)) {
                    filePath = ImportUtils.formFilePath(filePath, uploadId, Constants.LogCollectionType.IMPORT.getType());
                }
                importFile = new ImportFile(filePath, fileType);
            }
        } else {  //Remote file import
            JSONObject remoteDevice = credentialJson.getJSONObject("REMOTE_DEVICE");
            deviceName = remoteDevice.optString("DEVICE_NAME", null);

            importProtocolBean = new ImportProtocolBean(protocolId);
            importProtocolBean.setDeviceName(deviceName);

            String importProtocolHandler = ImportProtocolUtils.getProtocolHandlerName(protocolId);
            importProtocolBean.setProtocolHandlerClass(importProtocolHandler);

            BaseCredential credential = ImportUtils.getCredential(params);
            importProtocolBean.setCredential(credential);

            JSONArray fileJsonArray = params.getJSONArray("FILES");
            for (int index = 0; index < fileJsonArray.length(); index++) {
                JSONObject fileParams = fileJsonArray.getJSONObject(index);
                String fileType = fileParams.getString("TYPE");
                String filePath = fileParams.optString("PATH", null);

                // Entries with an empty path or a format rejected by isValidFileFormat are
                // skipped; if none pass, importFile stays null and the method throws
                // IMPORT_NOT_SUPPORTED.
                if (!Strings.isNullOrEmpty(filePath) && ImportUtils.isValidFileFormat(filePath)) {
                    importFile = new ImportFile(filePath, fileType);

                    // Format id resolution order: FORMAT_ID, then FORMAT_NAME (registered as a
                    // custom APPLICATION format with file import enabled), then the common format
                    // id. toLong yields -1 when the new format's id does not parse as a number.
                    fileFormatId = fileParams.isNull("FORMAT_ID") ? null : fileParams.getLong("FORMAT_ID");
                    if (fileFormatId == null) {
                        String fileFormatName = fileParams.isNull("FORMAT_NAME") ? null : fileParams.optString("FORMAT_NAME", null);
                        if (fileFormatName != null) {
                            JSONObject customFormatDetails = new JSONObject();
                            customFormatDetails.put("IS_FILE_IMPORT_SUPPORTED", true);
                            customFormatDetails.put("IS_AGENT_SUPPORTED", 0);
                            customFormatDetails.put("GROUP_ID", 4);
                            String formatName = LogFormatHandler.addCustomFormat(fileFormatName, "APPLICATION", customFormatDetails);
                            fileFormatId = NumberUtils.toLong(String.valueOf(ITSFFormatUtil.getFormatId(formatName)), -1L);
                        } else {
                            fileFormatId = logFormatId;
                        }
                    }
                }
            }
        }
        // Properties are marked NOT_STARTED, not thrown away and flagged for custom field
        // extraction; useDefaultAuthentication is set true above and never changed.
        if (importFile != null) {
            DefaultImportLogProperties logProperty = (DefaultImportLogProperties) ImportUtils.getLogProperties("DEFAULT");
            logProperty.init(importFile);
            logProperty.setLocalImport(isLocalImport);
            logProperty.setStatus(ImportStatus.NOT_STARTED.getStatusCode());
            logProperty.setImportProtocolBean(importProtocolBean);
            logProperty.setLinkedDeviceName(deviceName);
            logProperty.setProtocolId(protocolId);
            logProperty.setLogFormatId(fileFormatId);
            logProperty.setThrowAway(false);
            logProperty.setEncoding(fileEncoding);
            logProperty.setUseDefaultCredential(useDefaultAuthentication);
            logProperty.setRequestParams(params);
            logProperty.setIsCustomFieldExtraction(true);

            CustomLogProcessor customLogProcessor = extractFieldsUsingProcessor(logProperty);
            JSONObject response = new JSONObject();
            response.put("Details", customLogProcessor.getExtractedLogs());
            response.put("ELAParserFields", customLogProcessor.getParsedFieldKeys());
            response.put("FileName", customLogProcessor.getFileName());

            // The response reads formatDispName and LogType from the processor's format object;
            // getString throws if LogType is absent.
            String formatDesc = (String) customLogProcessor.getFormatObject().get("formatDispName");
            response.put("LogType", customLogProcessor.getFormatObject().getString("LogType"));
            response.put("formatDispName", formatDesc);
            return response;
        }
        // Reached when FILES is empty or no remote entry was accepted.
        throw BaseStatusCode.getBaseStatusCode(ImportStatus.IMPORT_NOT_SUPPORTED.getStatusCode());
    }

    public static JSONObject getAuthenticationDetails(JSONObject requestParams) throws Exception {
        JSONObject deviceDetails = new JSONObject();
        // optString returns an empty string rather than null for a missing key, so this branch
        // runs even without DEVICE_NAME.
        String deviceName = requestParams.optString("DEVICE_NAME");
        if (deviceName != null) {
            Long domainId = null;
            DataObject dObj = DeviceUtil.getDeviceDetailsDO(deviceName);
            if (dObj != null && dObj.containsTable("ELANetworkNodeInfo")) {
                domainId = (Long) dObj.getFirstValue("ELANetworkNodeInfo", "DOMAIN_ID");
            }
            HostCredential credential = DeviceUtil.getCredential(deviceName);
            // The device's own credential is preferred; the domain credential replaces it only
            // when the device has no username and a domain id was found in ELANetworkNodeInfo.
            if ((credential == null || credential.getUserName() == null) && domainId != null) {
                HostCredential domainCredential = HostCredentialHandler.getCredentialFromDomainID(domainId);
                if (domainCredential.getUserName() != null) {
                    credential = domainCredential;
                }
            }
            // USERNAME and LOGON_TYPE 1 are returned only for a delegated device with a resolved
            // username; otherwise the result is an empty object.
            if (credential != null && credential.getUserName() != null && requestParams.optBoolean("IS_DEVICE_DELEGATED", false)) {
                deviceDetails.put("USERNAME", credential.getUserName());
                deviceDetails.put("LOGON_TYPE", 1);
            }
        }
        return deviceDetails;
    }

    /**
     * With a null logProperty the processor is returned unprocessed. Otherwise the file is
     * fetched, its readers are stored on the properties, the log format is identified from the
     * first reader only, and process runs last so it sees both. At least one reader must exist for
     * get(0).
     */
    public static CustomLogProcessor extractFieldsUsingProcessor(DefaultImportLogProperties logProperty) throws Exception {
        CustomLogProcessor customLogProcessor = CustomLogProcessor.getInstance();
        if (logProperty != null) {
            BasicImportFileFetcher basicImportFileFetcher = new BasicImportFileFetcher();
            FileSource fileSource = basicImportFileFetcher.fetchFile(logProperty);
            logProperty.setBufferReaderList(fileSource.getBufferedReaders());
            ImportLogManagerUtils.identifyLogFormat(logProperty, (ImportBufferedReader) fileSource.getBufferedReaders().get(0));
            customLogProcessor.process(logProperty);
        }
        return customLogProcessor;
    }

    /**
     * The extension is checked in upper case but reported lowercased with a dot, and the set
     * removes duplicates: "a.xyz" and "b.xyz" give ".xyz" once. The message fills status 1200010's
     * localized text with the joined extensions in HashSet order.
     */
    public static void validateFiles(List<String> filePathList) throws Exception {
        Set<String> unSupportedFileFormats = new HashSet<>();
        for (String filePath : filePathList) {
            String fileNameExtension = FilenameUtils.getExtension(filePath.toUpperCase());
            if (!ImportUtils.isValidFileFormat(fileNameExtension)) {
                unSupportedFileFormats.add("." + fileNameExtension.toLowerCase());
            }
        }
        if (!unSupportedFileFormats.isEmpty()) {
            BaseStatusCode bse = BaseStatusCode.getBaseStatusCode(Long.valueOf(1200010L));
            String statusMessage = MessageFormat.format(I18N.getInstance().getBundle().getString(bse.getDisplayText()), String.join(",", unSupportedFileFormats));
            throw BaseStatusCode.getBaseStatusCode(Long.valueOf(1200010L), statusMessage);
        }
    }

    public static JSONArray getImportProgressFromCache(JSONArray importIdsJsonArray, Locale locale) throws DataAccessException, JSONException {
        JSONArray response = new JSONArray();
        Long[] sourceIds = JSONUtil.toLongArray(importIdsJsonArray);
        List<Object> cacheObjects = ImportLogCacheHandler.getBatchImportLogDetailsCache(sourceIds);
        // The cache list is read by the same index as sourceIds. Ids with no cached entry are left
        // out, so the response can be shorter than the input. Missing progress and status default
        // to 0.
        for (int i = 0; i < sourceIds.length; i++) {
            Object cacheObject = cacheObjects.get(i);
            JSONObject responseObject = new JSONObject();
            if (cacheObject != null) {
                JSONObject cacheJson = new JSONObject(cacheObject.toString());
                responseObject.put("SOURCE_ID", sourceIds[i]);
                Double progress = cacheJson.optDouble("progress", 0);
                responseObject.put("STATUS", cacheJson.optLong("status", 0L));
                JSONObject progressObject = ImportTransformMethodHandler.getProgressBarJSONObject(locale, cacheJson.optLong("status", 0L), sourceIds[i], progress, null);
                responseObject.put("PROGRESS", progressObject);
                response.put(responseObject);
            }
        }
        return response;
    }


}
