/*
 * Handles import-log requests sent as one JSON "request" parameter. doPost unescapes and parses
 * it, passes it through resolveDefaultEncytdFields, maps its OPERATION number to an
 * ImportOperations value and then runs one branch for that operation. Uploaded files arrive as
 * multipart items and are matched by name against the FILES entries, which getFilePathList reduces
 * to lowercase base names. getImportFile turns a match into an ImportFile under the shared
 * imported_files directory. Schedule work goes to an ImportScheduler made per request, field
 * extraction goes through getExtractedFields and a CustomLogProcessor, and successes and caught
 * failures both end in one response from ResponseBuilder.
 */
package com.calvodex.ela.webclient.ember.servlet.importlog;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.sa.server.fieldgen.LogFormatHandlerImpl;
import com.adventnet.sa.server.parser.DbUtil;
import com.adventnet.sa.server.util.CommonUtil;
import com.google.common.base.Strings;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.common.delegation.DelegationUtil;
import com.calvodex.ela.server.common.io.file.pattern.DynamicPattern;
import com.calvodex.ela.server.common.io.file.pattern.PatternUtils;
import com.calvodex.ela.server.importlog.ImportFile;
import com.calvodex.ela.server.importlog.ImportFilters;
import com.calvodex.ela.server.importlog.ImportScheduler;
import com.calvodex.ela.server.importlog.ImportUtils;
import com.calvodex.ela.server.importlog.LogProperties;
import com.calvodex.ela.server.importlog.datasource.FormatUtil;
import com.calvodex.ela.server.importlog.processors.CustomLogProcessor;
import com.calvodex.ela.server.importlog.protocols.ImportProtocolBean;
import com.calvodex.ela.server.importlog.protocols.ImportProtocolUtils;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.itsf.common.settings.customparser.util.ClpApi;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles POST only; no other HTTP method is overridden in this class. The FILE_PATH directory is
 * shared by all requests and is created when the class loads.
 */
public class ImportLogServlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger(ImportLogServlet.class.getName());
    /**
     * Built once at class load as <server.dir>/server/imported_files from the server.dir system
     * property. FILE_PATH is derived from it at the same moment, so reassigning this public field
     * later does not change where uploads are placed.
     */
    public static String location = System.getProperty("server.dir") + File.separator + "server" + File.separator + "imported_files";
    private static final File FILE_PATH = new File(location);
    static {
        if (!FILE_PATH.exists()) {
            FILE_PATH.mkdirs();
        }
    }

    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        // The handler wraps the request and response for reading parameters, setting the content
        // type, giving the user id and locale, and writing the final body. JSON is the default
        // content type, and several branches override it.
        ClientRequestHandler elarequestHandler = new ClientRequestHandler(req, resp);
        elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
        // The whole operation arrives as one JSON string in this parameter. Without it, the method
        // answers with status 7427.
        String request = elarequestHandler.getRequestParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();
        if (request != null) {
            try {
                // HTML entities are decoded before parsing, so a body sent with escaped quotes
                // such as &quot; still becomes valid JSON.
                request = StringEscapeUtils.unescapeHtml4(request);
                JSONObject params = new JSONObject(request);
                // Applied to the top level here and, when present, separately to the nested
                // ACCESS_PARAMS and CREDENTIAL objects, each time with an empty name array. All
                // three calls run before any value is read from params.
                elarequestHandler.resolveDefaultEncytdFields(params, new String[]{});
                if (!params.isNull("ACCESS_PARAMS")) {
                    elarequestHandler.resolveDefaultEncytdFields(params.getJSONObject("ACCESS_PARAMS"), new String[]{});
                }
                if (!params.isNull("CREDENTIAL")) {
                    elarequestHandler.resolveDefaultEncytdFields(params.getJSONObject("CREDENTIAL"), new String[]{});
                }
                // The numeric OPERATION selects the branch. Both privilege checks run before any
                // import work, so a demo rejection stops the request before files are scheduled or
                // sources are listed.
                int operationId = params.getInt("OPERATION");
                ImportOperations operation = ImportOperations.getOperation(operationId);
                checkAdminPrivilege(elarequestHandler, operation);
                checkDemoPrivilege(operation);
                // A new scheduler is made for each request. Scheduling, enabling, disabling,
                // deleting, updating and cancelling all go through it.
                ImportScheduler importScheduler = new ImportScheduler();
                switch (operation) {
                    case QUICK_IMPORT: {
                        // The client's host is recorded as the linked device name of every
                        // quick-imported file.
                        String remoteHost = req.getRemoteHost();
                        // These are the lowercase base names of the FILES entries. Uploads whose
                        // names are not in this list are skipped.
                        List<String> filePathList = getFilePathList(params);
                        DeviceCategory deviceCategory = ImportHandler.getInstance().getDeviceCategory(filePathList);
                        // The attached device id is resolved once for the whole batch, from
                        // LOG_ATTACHED_DEVICE and the device category found for the listed file
                        // names.
                        Long attachedDeviceId = ImportHandler.getDeviceId(params.getJSONObject("LOG_ATTACHED_DEVICE"), deviceCategory, elarequestHandler);
                        // IS_THROWAWAY defaults to false. Encoding and time zone come from
                        // COMMON_PARAMS and stay null when absent.
                        Boolean isThrowAway = params.optBoolean("IS_THROWAWAY", false);
                        JSONObject commonParams =  params.getJSONObject("COMMON_PARAMS");
                        // One format id from COMMON_PARAMS is applied to every file of the batch.
                        Long logFormatId = ImportHandler.getCommonFormatId(commonParams);
                        String fileEncoding = commonParams.optString("FILE_ENCODING", null);
                        String timeZone = commonParams.optString("TIME_ZONE", null);
                        ArrayList<LogProperties> quickLogProperties = new ArrayList<LogProperties>();
                        List listItems = SecurityRequestWrapper.getInstance(req).getMultipartFiles();
                        // With no multipart items, the status is set to 5000 but the method goes
                        // on: the loop does nothing and an empty list is handed to the scheduler.
                        if (listItems.size() == 0) {
                            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(5000));
                        }
                        for (Object listItem : listItems) {
                            UploadedFileItem item = (UploadedFileItem) listItem;
                            // Plain form fields among the multipart items are ignored; only file
                            // parts become imports.
                            if (!item.getDiskFileItem().isFormField()) {
                                ImportFile importFile = getImportFile(filePathList, item.getDiskFileItem());
                                // null means the upload's name matched no FILES entry, so that
                                // part is dropped without an error.
                                if (importFile == null) {
                                    continue;
                                }
                                LogProperties logProperty = new LogProperties(importFile);
                                logProperty.setLocalImport(true);
                                logProperty.setDiskItem(item.getDiskFileItem());
                                // Per-file settings from params are applied first. The device,
                                // format, throwaway flag and encoding set after that call take the
                                // batch-wide values.
                                ImportHandler.applyImportFileProperties(logProperty, params);
                                logProperty.setDeviceId(attachedDeviceId);
                                logProperty.setLinkedDeviceName(remoteHost);
                                logProperty.setLogFormatId(logFormatId);
                                logProperty.setThrowAway(isThrowAway);
                                logProperty.setEncoding(fileEncoding);
                                // TimeZone.getTimeZone returns GMT for an unknown ID, so a
                                // misspelled zone becomes GMT. Without TIME_ZONE, no zone is set
                                // here.
                                if (timeZone != null) {
                                    logProperty.setTimeZone(TimeZone.getTimeZone(timeZone));
                                }
                                quickLogProperties.add(logProperty);
                            }
                        }
                        // All matched files are scheduled in one call after the loop. The reply is
                        // then sent as plain or HTML content instead of JSON.
                        importScheduler.schedule(quickLogProperties);
                        elarequestHandler.setContentType(ResponseType.PLAINORHTML);
                        break;
                    }
                    case EXTRACT_FIELDS: {
                        // UNKNOWN stays the content type for remote extraction. Local uploads
                        // (IMPORT_TYPE 1 or absent) switch to PLAINORHTML, but only after
                        // extraction returns without throwing.
                        elarequestHandler.setContentType(ResponseType.UNKNOWN);
                        JSONObject extractedFieldsJsonObject = getExtractedFields(req, resp, params, elarequestHandler);
                        Long importType = params.isNull("IMPORT_TYPE") ? 1L : params.getLong("IMPORT_TYPE");
                        if (importType == 1L) {
                            elarequestHandler.setContentType(ResponseType.PLAINORHTML);
                        }
                        responseBuilder.setResponse(extractedFieldsJsonObject);
                        break;
                    }
                    case NEW_IMPORT: {
                        // ImportHandler does all parsing, validation and scheduling of a new
                        // import, using the multipart files of this request.
                        ImportHandler.scheduleNewImport(params, importScheduler, elarequestHandler, SecurityRequestWrapper.getInstance(req).getMultipartFiles());
                        LOGGER.info("IMPLOG : New Import Request has been scheduled.");
                        break;
                    }
                    case GET_DETAILS: {
                        Long importId = params.getLong("IMPORT_ID");
                        // The properties object is loaded from the stored import id and returned
                        // in its JSON form.
                        LogProperties importLogProperties = new LogProperties(importId);
                        responseBuilder.setResponse(importLogProperties.getJSON());
                        break;
                    }
                    case CHANGE_STATUS: {
                        JSONArray importIdsJsonArray = params.getJSONArray("IMPORT_IDS");
                        Integer importStatus = params.getInt("IMPORT_STATUS");
                        // An empty id list is rejected with 9989 before any status change is
                        // attempted.
                        if (importIdsJsonArray.length() == 0) {
                            throw BaseStatusCode.getBaseStatusCode(9989);
                        }
                        // Ids are copied as longs. A non-numeric entry throws JSONException, which
                        // the generic catch turns into 7427.
                        ArrayList<Long> importIds = new ArrayList<Long>();
                        for (int index = 0; index < importIdsJsonArray.length(); index++) {
                            importIds.add(importIdsJsonArray.getLong(index));
                        }
                        // IMPORT_STATUS picks the action: 0 enables, 1 disables, 2 deletes and 3
                        // updates the schedules in importIds, while 4 cancels the running import
                        // of SOURCE_ID. Any other value leaves the response body unset.
                        switch (importStatus) {
                            case 0:
                                importScheduler.enabledisableSchedule(importIds, true);
                                responseBuilder.setResponse("ENABLED");
                                break;

                            case 1:
                                importScheduler.enabledisableSchedule(importIds, false);
                                responseBuilder.setResponse("DISABLED");
                                break;

                            case 2:
                                importScheduler.deleteSchedule(importIds);
                                responseBuilder.setResponse("DELETED");
                                break;

                            case 3: {
                                // Only keys present in the request are copied into updateParams,
                                // so settings that were not sent are not passed to updateSchedule.
                                JSONObject updateParams = new JSONObject();
                                if (!params.isNull("LOG_FORMATID")) {
                                    Long logFormatId = params.getLong("LOG_FORMATID");
                                    updateParams.put("LOG_FORMATID", logFormatId);
                                }

                                if (!params.isNull("SCHEDULE_PARAMS")) {
                                    updateParams.put("SCHEDULE_PARAMS", params.getJSONObject("SCHEDULE_PARAMS"));
                                }
                                if (!params.isNull("CREDENTIAL")) {
                                    JSONObject credentialJsonObject = params.getJSONObject("CREDENTIAL");
                                    // TYPE is read from the top-level params, not from CREDENTIAL.
                                    // AUTH_TYPE and IS_DEFAULT come from the credential object.
                                    String type = params.optString("TYPE", null);
                                    String authType = credentialJsonObject.optString("AUTH_TYPE", null);
                                    updateParams.put("TYPE", type);
                                    updateParams.put("AUTH_TYPE", authType);
                                    boolean isDefaultCredential = credentialJsonObject.optBoolean("IS_DEFAULT", false);
                                    updateParams.put("IS_DEFAULT_CREDENTIAL", isDefaultCredential);
                                    switch (type) {
                                        case "LOCAL":
                                        case "REMOTE":
                                            // When the default credential is used, no custom user,
                                            // port, key or password is copied.
                                            if (!isDefaultCredential) {
                                                String editUsername = credentialJsonObject.optString("USERNAME", null);
                                                updateParams.put("CUSTOM_USERNAME", editUsername);
                                                // -1 marks an absent PORT, so CUSTOM_PORT is sent
                                                // only when a port was given.
                                                int port = credentialJsonObject.optInt("PORT", -1);
                                                if (port != -1) {
                                                    updateParams.put("CUSTOM_PORT", port);
                                                }
                                                if (authType.equals("SSH_PRIVATE_KEY")) {
                                                    // The private key is the text content of the first
                                                    // multipart item. An empty upload list, or a form
                                                    // field in that place, fails with 7427.
                                                    List<UploadedFileItem> uploadedFileItems = SecurityRequestWrapper.getInstance(req).getMultipartFiles();
                                                    if (uploadedFileItems.isEmpty()) {
                                                        throw BaseStatusCode.getBaseStatusCode(7427);
                                                    }
                                                    DiskFileItem diskFileItem = uploadedFileItems.get(0).getDiskFileItem();
                                                    if (diskFileItem.isFormField()) {
                                                        throw BaseStatusCode.getBaseStatusCode(7427);
                                                    }
                                                    updateParams.put("CUSTOM_SSH_PRIVATE_KEY", diskFileItem.getString());
                                                    updateParams.put("CUSTOM_SSH_PRIVATE_KEY_PASSPHRASE", credentialJsonObject.optString("SSH_PRIVATE_KEY_PASSPHRASE", null));
                                                } else {
                                                    String editPassword;
                                                    // A null PASSWORD keeps the stored one. It is looked
                                                    // up from the first id in IMPORT_IDS and sent for
                                                    // every id being updated, and 12160 is raised when
                                                    // nothing is stored.
                                                    if (credentialJsonObject.isNull("PASSWORD")) {
                                                        Long importIdLong = importIdsJsonArray.getLong(0);
                                                        HashMap<String, String> credentials = ImportUtils.getCredentials(importIdLong);
                                                        if (credentials == null) {
                                                            throw BaseStatusCode.getBaseStatusCode(12160L);
                                                        }
                                                        editPassword = credentials.get("PASSWORD");
                                                    } else {
                                                        editPassword = credentialJsonObject.optString("PASSWORD", null);
                                                    }
                                                    updateParams.put("CUSTOM_PASSWORD", editPassword);
                                                }
                                            }
                                            break;
                                        case "CLOUD_AWS":
                                            // For AWS, CLIENT_KEY and SECRET_KEY are copied only
                                            // when the default credential is not used.
                                            if (!isDefaultCredential) {
                                                String accessKey = credentialJsonObject.optString("CLIENT_KEY", null);
                                                String secretKey = credentialJsonObject.optString("SECRET_KEY", null);
                                                updateParams.put("CLIENT_KEY", accessKey);
                                                updateParams.put("SECRET_KEY", secretKey);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // DYNAMIC_FILENAME and FORCE_IMPORT are passed through in whatever
                                // JSON type they were sent.
                                if (!params.isNull("DYNAMIC_FILENAME")) {
                                    updateParams.put("DYNAMIC_FILENAME", params.get("DYNAMIC_FILENAME"));
                                }
                                if (!params.isNull("FORCE_IMPORT")) {
                                    updateParams.put("FORCE_IMPORT", params.get("FORCE_IMPORT"));
                                }
                                // The update runs with the caller's user id and locale. The reply
                                // text then reports the schedules as updated and enabled.
                                importScheduler.updateSchedule(importIds, updateParams, elarequestHandler.getUserID(), elarequestHandler.getLocale());
                                responseBuilder.setResponse("UPDATED AND ENABLED");
                                break;
                            }
                            case 4: {
                                Long sourceId = params.getLong("SOURCE_ID");
                                // Cancel acts on SOURCE_ID alone. IMPORT_IDS was used only for the
                                // non-empty check above.
                                importScheduler.cancelCurrentImport(sourceId);
                                responseBuilder.setResponse("IMPORT_CANCELLED");
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case GET_DIRECTORY_FILES: {
                        JSONObject returnObject = new JSONObject();
                        String sourceName = null;
                        Long protocolId;
                        // The protocol id comes from PROTOCOL or, when that is null, is looked up
                        // by PROTOCOL_NAME. The protocol's type then decides how the source host
                        // is resolved.
                        if (params.isNull("PROTOCOL")) {
                            protocolId = ImportProtocolUtils.getProtocolId(params.optString("PROTOCOL_NAME", null));
                        } else {
                            protocolId = params.getLong("PROTOCOL");
                        }
                        String protocolType = ImportProtocolUtils.getProtocoltype(protocolId);
                        boolean isDeviceDelegated = false;
                        switch (protocolType) {
                            case "LOCAL":
                            case "REMOTE":
                                // optLong yields 0 for an absent DEVICE_ID. In that case the host
                                // is resolved the other way round, from DEVICENAME to an id.
                                Long attachedDeviceId = params.optLong("DEVICE_ID");
                                if (attachedDeviceId > 0) {
                                    sourceName = (String) DeviceUtil.getDeviceDetailsDO(attachedDeviceId).getFirstValue("Hosts", "HOST_NAME");
                                } else {
                                    sourceName = params.optString("DEVICENAME", null);
                                    attachedDeviceId = DeviceUtil.getDeviceID(sourceName);
                                }
                                // The source counts as delegated when no positive device id was
                                // found; otherwise the user's delegation decides.
                                isDeviceDelegated = attachedDeviceId == null || attachedDeviceId <= 0 || DelegationUtil.isDeviceDelegated(elarequestHandler, new Long[]{attachedDeviceId});
                                break;

                            case "CLOUD_AWS":
                                sourceName = params.optString("DEVICENAME", null);
                                // Cloud sources skip the delegation check and take their name
                                // straight from DEVICENAME.
                                isDeviceDelegated = true;
                                break;

                            default:
                                break;
                        }
                        // Any protocol type other than LOCAL, REMOTE or CLOUD_AWS leaves
                        // sourceName null and ends here with 7940. A missing device name ends the
                        // same way.
                        if (sourceName == null) {
                            throw BaseStatusCode.getBaseStatusCode(7940);
                        }
                        String filePath;
                        // An absent or empty PATH lists from the root, which is represented by the
                        // empty string.
                        if (!params.isNull("PATH") && params.optString("PATH", null).length() > 0) {
                            filePath = params.optString("PATH", null);
                        } else {
                            filePath = "";
                        }
                        // For key authentication, the uploaded key text is put into params as
                        // SSH_PRIVATE_KEY before the listing, so it reaches getJsonFileList inside
                        // params.
                        if (params.optString("AUTH_TYPE", "").equalsIgnoreCase("SSH_PRIVATE_KEY")) {
                            List<UploadedFileItem> uploadedFiles = SecurityRequestWrapper.getInstance(req).getMultipartFiles();
                            if (uploadedFiles.isEmpty()) {
                                throw BaseStatusCode.getBaseStatusCode(7427);
                            }
                            DiskFileItem diskFileItem = uploadedFiles.get(0).getDiskFileItem();
                            if (diskFileItem.isFormField()) {
                                throw BaseStatusCode.getBaseStatusCode(7427);
                            }
                            params.put("SSH_PRIVATE_KEY", diskFileItem.getString());
                        }
                        // getJsonFileList may fill returnObject. URL is defaulted below only when
                        // the listing left it unset.
                        ArrayList<JSONObject> jsonObjects = ImportHandler.getJsonFileList(params, sourceName, returnObject, filePath, protocolId, protocolType, isDeviceDelegated);
                        int depth = 0;
                        if (!Strings.isNullOrEmpty(filePath)) {
                            // The regex matches forward slashes only. For example, "var/log/app"
                            // gives 3, and "/var/log" also gives 3 because of the empty leading
                            // segment. An empty path keeps depth 0.
                            depth = filePath.split("[\\/]").length;
                        }
                        if (returnObject.isNull("URL")) {
                            // The requested path is echoed with forward slashes turned into
                            // backslashes, so "var/log" becomes var\log.
                            returnObject.put("URL", filePath.replaceAll("/", "\\\\"));
                        }
                        returnObject.put("DEPTH", depth);
                        // Directories come first: comparing the second flag to the first sorts
                        // true before false. List.sort is stable, so each group keeps the order
                        // given by getJsonFileList. An entry without a readable isDir flag
                        // compares as equal.
                        jsonObjects.sort((o1, o2) -> {
                            try {
                                Boolean isObjectDirectory1 = o1.getBoolean("isDir");
                                Boolean isObjectDirectory2 = o2.getBoolean("isDir");
                                return isObjectDirectory2.compareTo(isObjectDirectory1);
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            return 0;
                        });
                        // The sorted list is copied into a JSONArray so it can sit under FILES in
                        // the reply.
                        JSONArray jsonArray = new JSONArray();
                        for (JSONObject jsonObject : jsonObjects) {
                            jsonArray.put(jsonObject);
                        }
                        returnObject.put("FILES", jsonArray);
                        responseBuilder.setResponse(returnObject);
                        break;
                    }
                    case GET_CLOUD_LIST: {
                        // Cloud names are filtered by the devices the user may access and by
                        // whether the user has full data access.
                        responseBuilder.setResponse(ImportUtils.getCloudNameList(DelegationUtil.getAllAllowedDevices(elarequestHandler), DelegationUtil.checkItHasFullDataAccess(elarequestHandler.getUserAccessResource())));
                        break;
                    }
                    case GET_FORMAT_DETAILS: {
                        Long fileId = params.getLong("FILE_ID");
                        // FILE_ID selects the file whose mismatched-format details are returned.
                        responseBuilder.setResponse(ImportUtils.getMisMatchFormatDetails(fileId));
                        break;
                    }
                    case GENERATE_DYNAMIC_NAME: {
                        JSONObject responseObject = new JSONObject();
                        // Each entry maps OLD_FILENAME to the name generated from DYNAMIC_PATTERN.
                        // If an old name repeats, the last result is kept, because a later put
                        // replaces an earlier key.
                        JSONArray patternList = params.getJSONArray("PATTERNS");
                        for (int index = 0; index < patternList.length(); index++) {
                            JSONObject patternObject = patternList.getJSONObject(index);
                            String dynamicPatternValue = patternObject.optString("DYNAMIC_PATTERN", null);
                            String oldName = patternObject.optString("OLD_FILENAME", null);
                            DynamicPattern dynamicPattern = new DynamicPattern(dynamicPatternValue);
                            responseObject.put(oldName, PatternUtils.generateNewFileName(dynamicPattern, oldName));
                        }
                        responseBuilder.setResponse(responseObject);
                        break;
                    }
                    case GET_BUCKET_LIST: {
                        // The bucket entries are wrapped under BUCKET_LIST in the reply object.
                        ArrayList<JSONObject> json = ImportHandler.getBucketList(params);
                        JSONObject returnBucketObject = new JSONObject();
                        JSONArray jsonBucket = new JSONArray();
                        for (JSONObject jsonObject : json) {
                            jsonBucket.put(jsonObject);
                        }
                        returnBucketObject.put("BUCKET_LIST", jsonBucket);
                        responseBuilder.setResponse(returnBucketObject);
                        break;
                    }
                    default:
                        // An operation with no branch here is answered with 7427.
                        throw BaseStatusCode.getBaseStatusCode(7427);
                }
            } catch (BaseStatusCode baseStatusCode) {
                baseStatusCode.printStackTrace();
                // A status code thrown on purpose anywhere above is sent back unchanged.
                responseBuilder.setStatus(baseStatusCode);
            } catch (Exception e) {
                e.printStackTrace();
                // Any other exception, including JSON parse failures and missing keys, becomes
                // 7427, so the client always receives a status.
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            }
        } else {
            // A request without the request parameter also gets 7427.
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        // The reply is written on every path through the method, success or caught error, after
        // the status message is resolved for the user's locale.
        elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
    }

    /**
     * In demo mode, four operations that schedule, change or list import sources are refused with
     * 7426. Lookups, name generation and field extraction still run.
     */
    private void checkDemoPrivilege(ImportOperations operation) throws BaseStatusCode {
        switch (operation) {
            case QUICK_IMPORT:
            case NEW_IMPORT:
            case CHANGE_STATUS:
            case GET_DIRECTORY_FILES: {
                if (CommonUtil.isDemo()) {
                    throw BaseStatusCode.getBaseStatusCode(7426);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Throws nothing in its body. For the five operations that may write uploads or touch
     * schedules, it recreates the import directory if it was removed after class load; all other
     * operations pass through.
     */
    private void checkAdminPrivilege(ClientRequestHandler elarequestHandler, ImportOperations operation) throws BaseStatusCode {
        switch (operation) {
            case QUICK_IMPORT:
            case EXTRACT_FIELDS:
            case NEW_IMPORT:
            case CHANGE_STATUS:
            case GET_DIRECTORY_FILES: {
                if (!FILE_PATH.exists()) {
                    FILE_PATH.mkdirs();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Builds a parser preview. It picks one file, hands it with its format and access settings to
     * a CustomLogProcessor, and returns the extracted logs plus default and custom field lists.
     * For a local import the file is the first matched upload; for a remote one it is the last
     * usable FILES entry. The isPremium system property must be "true", else 12200, and finding no
     * usable file also ends in 12200.
     */
    public JSONObject getExtractedFields(HttpServletRequest req, HttpServletResponse resp, JSONObject params, ClientRequestHandler clientRequestHandler) throws Exception {
        if (!System.getProperty("isPremium").equals("true")) {
            throw BaseStatusCode.getBaseStatusCode(12200L);
        }
        List<String> filePathList = getFilePathList(params);
        boolean isLocalImport = false;
        ImportProtocolBean importProtocolBean = null;
        // Default authentication starts as true and is reconsidered only for remote imports.
        Boolean useDefaultAuthentication = true;
        ImportFile importFile = null;
        JSONObject commonParams = params.getJSONObject("COMMON_PARAMS");
        Long logFormatId = ImportHandler.getCommonFormatId(commonParams);
        // -1 remains only when no file is found, and in that case the method throws before using
        // it.
        Long fileFormatId = -1L;

        // IMPORT_TYPE 1 or absent means the file is uploaded with the request. Any other value
        // reads it remotely through ACCESS_PARAMS.
        Long importType = params.isNull("IMPORT_TYPE") ? 1L : params.getLong("IMPORT_TYPE");
        String fileEncoding = commonParams.optString("FILE_ENCODING", null);
        String deviceName;
        if (importType == 1L) {
            deviceName = req.getRemoteHost();
            isLocalImport = true;
            List listItems = SecurityRequestWrapper.getInstance(req).getMultipartFiles();
            for (Object listItem : listItems) {
                UploadedFileItem item = (UploadedFileItem) listItem;
                if (!item.getDiskFileItem().isFormField()) {
                    importFile = getImportFile(filePathList, item.getDiskFileItem());
                    if (importFile != null) {
                        DiskFileItem diskItem = item.getDiskFileItem();
                        // The upload is written to the ImportFile's path plus name so the file
                        // exists on disk before the processor is created. The loop stops at the
                        // first matching file, so extra uploads are not previewed.
                        diskItem.write(new File(importFile.getFilePath() + importFile.getFilename()));
                        fileFormatId = logFormatId;
                        break;
                    }
                }
            }
        } else {
            JSONObject accessParams = params.getJSONObject("ACCESS_PARAMS");
            // For remote extraction, the device name comes from
            // ACCESS_PARAMS.REMOTE_DEVICE.DEVICE_NAME.
            JSONObject remoteDevice = accessParams.getJSONObject("REMOTE_DEVICE");
            deviceName = remoteDevice.optString("DEVICE_NAME", null);
            // PROTOCOL wins when given; otherwise the id is looked up from PROTOCOL_NAME.
            Long protocolId = accessParams.isNull("PROTOCOL") ? -1L : accessParams.getLong("PROTOCOL");
            String protocolName = accessParams.optString("PROTOCOL_NAME", null);
            if (protocolId.equals(-1L)) {
                protocolId = ImportProtocolUtils.getProtocolId(protocolName);
            }
            // USE_DEFAULT_AUTHENTICATION counts as true only when it is present and true.
            useDefaultAuthentication = !accessParams.isNull("USE_DEFAULT_AUTHENTICATION") && accessParams.getBoolean("USE_DEFAULT_AUTHENTICATION");
            // The protocol bean is chosen by name, not by id, and an unlisted name leaves the bean
            // null. SFTP is the only protocol that also receives the multipart files.
            switch (protocolName) {
                case "SMB-Windows":
                case "FTP":
                    importProtocolBean = ImportProtocolUtils.getHostProtocolBean(accessParams, protocolId);
                    break;

                case "SFTP": {

                    List<UploadedFileItem> uploadedFileItems = SecurityRequestWrapper.getInstance(req).getMultipartFiles();
                    importProtocolBean = ImportProtocolUtils.getSSHProtocolBean(accessParams, protocolId, uploadedFileItems);
                    break;

                }
                case "AWS-S3":
                    importProtocolBean = ImportProtocolUtils.getAwsProtocolBean(accessParams, protocolId);
                    break;

                default:
                    break;
            }
            JSONArray fileJsonArray = params.getJSONArray("FILES");
            for (int index = 0; index < fileJsonArray.length(); index++) {
                JSONObject fileParams = fileJsonArray.getJSONObject(index);
                int fileType = fileParams.getInt("TYPE");
                String filePath = fileParams.optString("PATH", null);
                // Entries with an empty path or an invalid file format are skipped. Each usable
                // entry replaces the previous one, together with its format id.
                if (!Strings.isNullOrEmpty(filePath) && !ImportUtils.isInvalidFileFormat(filePath)) {
                    importFile = new ImportFile(filePath, fileType);
                    // Format precedence is FORMAT_ID, then a new format registered from
                    // FORMAT_NAME, then the common format from COMMON_PARAMS.
                    fileFormatId = fileParams.isNull("FORMAT_ID") ? null : fileParams.getLong("FORMAT_ID");
                    if (fileFormatId == null) {
                        String fileFormatName = fileParams.isNull("FORMAT_NAME") ? null : fileParams.optString("FORMAT_NAME", null);
                        if (fileFormatName != null) {
                            fileFormatId = FormatUtil.addNewFormat(fileFormatName);
                        } else {
                            fileFormatId = logFormatId;
                        }
                    }
                }
            }
        }
        if (importFile != null) {
            LogProperties logProperty = new LogProperties(importFile);
            logProperty.setLocalImport(isLocalImport);
            // The file is passed to the processor with status 12194 and is never marked as a
            // throwaway import.
            logProperty.setStatus(12194L);
            logProperty.setImportProtocolBean(importProtocolBean);
            logProperty.setLinkedDeviceName(deviceName);
            logProperty.setLogFormatId(fileFormatId);
            logProperty.setThrowAway(false);
            logProperty.setEncoding(fileEncoding);
            logProperty.setUseDefaultCredential(useDefaultAuthentication);
            CustomLogProcessor customLogProcessor = ImportHandler.getCustomLogProcessor(useDefaultAuthentication, logProperty, clientRequestHandler);
            JSONObject response = new JSONObject();
            // The processor's LogType description is turned into a format id and then into the
            // stored format name, which selects the field lists below. The description itself is
            // returned as formatDispName.
            String formatDesc = (String) customLogProcessor.getFormatObject().get("LogType");
            long formatId = LogFormatHandlerImpl.getInstance().getFormatIdForName(formatDesc);
            String formatName = DbUtil.get_instance().getFormatName(formatId);

            response.put("Details", customLogProcessor.getExtractedLogs());
            JSONArray customFields = customLogProcessor.getCustomFields(formatName);
            // Default fields are built from the parser fields and open attributes known for the
            // format name; custom fields come from the processor.
            JSONArray defaultFields = customLogProcessor.getDefaultFields(ClpApi.getFieldsAndOpenAttributes(formatName));
            JSONObject allFields = new JSONObject();
            allFields.put("default", defaultFields);
            allFields.put("custom", customFields);
            response.put("ELAParserFields", allFields);
            response.put("FileName", customLogProcessor.getFileName());
            response.put("LogType", formatName);
            response.put("formatDispName", formatDesc);
            return response;
        } else {
            throw BaseStatusCode.getBaseStatusCode(12200L);
        }
    }

    /**
     * Reduces each FILES entry to its lowercase name after the last backslash, so
     * "C:\Logs\App.LOG" becomes "app.log". Forward slashes are kept as they are, and the entries
     * keep their order and any duplicates.
     */
    public List<String> getFilePathList(JSONObject params) throws JSONException {
        JSONArray fileJsonArray = params.getJSONArray("FILES");
        ArrayList<ImportFileBean> fileList = new ArrayList<>();
        for (int index = 0; index < fileJsonArray.length(); index++) {
            JSONObject fileObject = fileJsonArray.getJSONObject(index);
            fileList.add(new ImportFileBean(fileObject));
        }
        return fileList.stream().map(ImportFileBean::getFilePath).map(String::toLowerCase).map((fileName) -> {
            if (fileName.contains("\\")) {
                return fileName.substring(fileName.lastIndexOf("\\") + 1, fileName.length());
            }
            return fileName;
        }).collect(Collectors.toList());
    }

    /**
     * Returns null when the upload's name is empty or matches no entry of filePathList. A match
     * with an invalid format throws 12201 when at most one file was listed, and 12202 otherwise. A
     * valid match yields an ImportFile of type 0 for a new path under FILE_PATH; nothing is
     * written to disk here.
     */
    ImportFile getImportFile(List<String> filePathList, DiskFileItem item) throws Exception {
        String fileName = item.getName();
        // Strips any client-side Windows folder, so "C:\logs\app.log" becomes "app.log" and can be
        // compared with the list built by getFilePathList.
        if (fileName.contains("\\") && fileName.lastIndexOf("\\") != fileName.length()) {
            fileName = fileName.substring(fileName.lastIndexOf("\\") + 1, fileName.length());
        }
        // Matching ignores case because both sides are lowercased.
        if (!Strings.isNullOrEmpty(fileName) && filePathList.contains(fileName.toLowerCase())) {
            if (ImportUtils.isInvalidFileFormat(fileName)) {
                if (filePathList.size() <= 1) {
                    throw BaseStatusCode.getBaseStatusCode(12201L);
                } else {
                    throw BaseStatusCode.getBaseStatusCode(12202L);
                }
            }
            // Keep only the last path segment so the file stays inside the import directory
            String[] parts = fileName.split("[\\\\/]");
            // A name made only of separators splits into an empty array and is kept unchanged.
            if (parts.length > 0) {
                fileName = parts[parts.length - 1];
            }
            // A random UUID between base name and extension keeps repeated uploads of the same
            // name apart. "app.log" becomes <FILE_PATH>/app<uuid>.log, and "README" becomes
            // <FILE_PATH>/README<uuid> with no dot.
            String uploadedFilePath = FILE_PATH + "/" + FilenameUtils.removeExtension(fileName) + UUID.randomUUID();
            if (!FilenameUtils.getExtension(fileName).isEmpty()) {
                uploadedFilePath += FilenameUtils.EXTENSION_SEPARATOR_STR + FilenameUtils.getExtension(fileName);
            }
            File uploadedFile = new File(uploadedFilePath);
            // The absolute path is stored, and type 0 is used for every upload made through this
            // method.
            ImportFile importFile = new ImportFile(uploadedFile.getAbsolutePath(), 0);
            return importFile;
        } else {
            return null;
        }
    }

    /**
     * Holds one parsed FILES entry; getFilePathList uses only its path. As an inner class, each
     * instance keeps a reference to the servlet that created it.
     */
    class ImportFileBean {

        private final String filePath;
        private final String formatName;
        private final Long formatId;
        private final ArrayList<DynamicPattern> dynamicPatterns;
        private final ImportFilters importFilters;

        public ImportFileBean(JSONObject fileObject) throws JSONException {
            filePath = fileObject.optString("PATH", null);
            // A JSON null or a missing key gives null for both the format name and the format id.
            formatName = fileObject.isNull("FORMAT_NAME") ? null : fileObject.optString("FORMAT_NAME", null);
            formatId = fileObject.isNull("FORMAT_ID") ? null : fileObject.getLong("FORMAT_ID");
            // An absent DYNAMIC_FILENAME_PATTERNS gives null, while an empty array gives an empty
            // list. Each pattern is paired with its optional TIMEZONE, which may be null.
            if (fileObject.isNull("DYNAMIC_FILENAME_PATTERNS")) {
                dynamicPatterns = null;
            } else {
                dynamicPatterns = new ArrayList<>();
                JSONArray dynamicPatternArray = fileObject.getJSONArray("DYNAMIC_FILENAME_PATTERNS");
                for (int index = 0; index < dynamicPatternArray.length(); index++) {
                    JSONObject dynamicPatternObject = dynamicPatternArray.getJSONObject(index);
                    String pattern = dynamicPatternObject.optString("PATTERN", null);
                    String timeZoneID = dynamicPatternObject.isNull("TIMEZONE") ? null : dynamicPatternObject.optString("TIMEZONE", null);
                    DynamicPattern dynamicPattern = new DynamicPattern(pattern, timeZoneID);
                    dynamicPatterns.add(dynamicPattern);
                }
            }
            // FILTERS is parsed into ImportFilters only when present; otherwise the field is null.
            importFilters = fileObject.isNull("FILTERS") ? null : new ImportFilters(fileObject.getJSONObject("FILTERS"));
        }

        /**
         * Returns the raw PATH as sent, not lowercased; getFilePathList does the normalizing.
         */
        public String getFilePath() {
            return filePath;
        }

        public String getFormatName() {
            return formatName;
        }

        public Long getFormatId() {
            return formatId;
        }

        public ArrayList<DynamicPattern> getDynamicPatterns() {
            return dynamicPatterns;
        }

        public ImportFilters getImportFilters() {
            return importFilters;
        }
    }
}
