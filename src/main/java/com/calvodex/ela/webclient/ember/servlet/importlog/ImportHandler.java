/*
 * Turns JSON import requests into log-import work. scheduleNewImport reads the common, access and
 * schedule sections and builds one protocol bean for the whole request. It then builds one
 * LogProperties per valid FILES entry, each sharing that bean, the linked device name and the
 * encoding, and hands the list to the ImportScheduler with the caller's user ID and locale.
 * getCustomLogProcessor fills credentials into a LogProperties just before it is processed, while
 * getBucketList and getJsonFileList build short-lived protocol beans to browse S3 buckets or
 * remote file listings. applyImportFileProperties copies filters and the Windows log type from a
 * matching FILES entry onto an existing LogProperties.
 */
package com.calvodex.ela.webclient.ember.servlet.importlog;

import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.la.util.EnDecryptImplSingleton;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.sa.server.util.CommonUtil;
import com.amazonaws.auth.AWSCredentials;
import com.google.common.base.Strings;
import com.calvodex.ads.fw.common.credentials.types.Oauth2Credentials;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.aws.AWSClient;
import com.calvodex.ela.server.common.aws.AWSUtils;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.delegation.DelegationUtil;
import com.calvodex.ela.server.common.io.file.pattern.DynamicPattern;
import com.calvodex.ela.server.common.io.file.pattern.PatternDetailsBean;
import com.calvodex.ela.server.importlog.ImportFile;
import com.calvodex.ela.server.importlog.ImportFilters;
import com.calvodex.ela.server.importlog.ImportScheduler;
import com.calvodex.ela.server.importlog.ImportUtils;
import com.calvodex.ela.server.importlog.LogProperties;
import com.calvodex.ela.server.importlog.datasource.FormatUtil;
import com.calvodex.ela.server.importlog.processors.CustomLogProcessor;
import com.calvodex.ela.server.importlog.protocols.ImportProtocolBean;
import com.calvodex.ela.server.importlog.protocols.ImportProtocolUtils;
import com.calvodex.ela.server.logsource.device.util.ELADeviceUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.credential.HostCredentialHandler;
import com.calvodex.itsf.common.credential.cloudaccounts.aws.AWSCredentialsManager;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.api.DeviceAPI;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImportHandler{

    /**
     * Lazily set singleton; the class has no instance fields, so the instance serves only the
     * instance method getDeviceCategory.
     */
    private static ImportHandler importHandler = null;

    private static final Logger LOGGER = Logger.getLogger(ImportHandler.class.getName());

    /**
     * Returns the shared instance, creating it only when the field is still null.
     */
    public static ImportHandler getInstance(){
        if(importHandler == null){
            importHandler = new ImportHandler();
        }
        return  importHandler;
    }

    /**
     * Returns the stored host credential only when the display name resolves to a positive device
     * ID and that device is delegated to the requesting user; otherwise null, and callers then
     * fall back to an empty user name and password.
     */
    public static HostCredential getCredential(String displayName, ClientRequestHandler clientRequestHandler) throws DataAccessException, JSONException {
        Long deviceId = DeviceUtil.getDeviceID(displayName);
            if (deviceId != null && deviceId > 0 &&
                    DelegationUtil.isDeviceDelegated(clientRequestHandler, new Long[]{deviceId})) {
                return HostCredentialHandler.getDeviceCredential(deviceId);
            }
        return null;
    }

    public static Long getCommonFormatId(JSONObject commonParams) throws Exception {
        // Without a usable FORMAT_ID, a new format is created from FORMAT_NAME
        Long logFormatId = commonParams.isNull("FORMAT_ID")
            ? null
            : commonParams.getLong("FORMAT_ID");
        // A FORMAT_ID below -100 is treated like a missing one. For example, -101 leads to a new
        // format named from FORMAT_NAME, while -100, 0 or any higher value is returned unchanged.
        if (logFormatId == null || logFormatId < -100L) {
            String logFormatName = commonParams.optString("FORMAT_NAME", null);
            logFormatId = FormatUtil.addNewFormat(logFormatName);
        }
        return logFormatId;
    }

    /**
     * Always returns a processor, but runs process only when logProperty is non-null. For remote
     * imports that use default authentication, the credential fields of the property's protocol
     * bean are overwritten first, so the processor sees the resolved login. Local imports and
     * imports with explicit credentials pass through unchanged.
     */
    public static CustomLogProcessor getCustomLogProcessor(Boolean useDefaultAuthentication, LogProperties logProperty, ClientRequestHandler clientRequestHandler) throws Exception {
        CustomLogProcessor customLogProcessor = new CustomLogProcessor();
        if(logProperty != null) {
	    	if(!logProperty.isLocalImport() && useDefaultAuthentication) {
                // Default authentication must be enabled on the server; otherwise status 7426 is
                // thrown before any credential lookup.
                if(!ServerDetailsBean.getInstance().isDefaultAuthenticationAllowed()){
                    throw BaseStatusCode.getBaseStatusCode(7426);
                }
	    		String protocolName = ImportProtocolUtils.getProtocolName(logProperty.getProtocolId());
	            // Protocol names other than the four listed cases leave the bean's credentials
	            // untouched.
	            switch(protocolName) {
	                case "SMB-Windows":
	                case "FTP":
	                case "SFTP":
	                    // Device credentials are pulled in only when the server is set to use them
	                    // for imports; otherwise the bean keeps the username and password it
	                    // already holds.
	                    if (ServerDetailsBean.getInstance().useDeviceCredentialForImport()) {
	                    	HostCredential credential = getCredential(logProperty.getLinkedDeviceName(), clientRequestHandler);
		                    // A missing credential, or one without a user name, yields empty
		                    // strings for both fields rather than nulls; otherwise the
		                    // domain-qualified name is used.
		                    String username = credential!=null && credential.getUserName()!=null ? credential.getUserNameWithDomain() : "";
	                        String password = null;
	                        if (Objects.nonNull(credential) && Objects.nonNull(credential.getUserName())) {
	                            // The call is made only for its side effect before
	                            // CryptoUtil.decrypt; the returned instance is not kept.
	                            EnDecryptImplSingleton.getInstance();
	                            password = CryptoUtil.decrypt(credential.getPassword());
	                        } else {
	                            password = "";
	                        }
		                    logProperty.getImportProtocolBean().setUsername(username);
		                    logProperty.getImportProtocolBean().setPassword(password);
	                    }
	                    break;
	                case "AWS-S3":
                        // S3 imports take the key pair stored with the linked device instead of a
                        // host credential, and apply it whatever useDeviceCredentialForImport
                        // says.
                        Oauth2Credentials awsCredential = ELADeviceUtil.getAWSExistingCredential(logProperty.getLinkedDeviceName());
                        logProperty.getImportProtocolBean().setAccessKey(awsCredential.getClientKey());
	                    logProperty.getImportProtocolBean().setSecretKey(awsCredential.getSecretKey());
	                    break;
	            }
	    	}
	    	
	        customLogProcessor.process(logProperty);
        }

        return customLogProcessor;
    }

    /**
     * Resolves the device the imported logs are attached to. A positive DEVICE_ID, given as a
     * number or a numeric string, is returned directly. A null, non-numeric or non-positive value
     * (for example "abc", which becomes 0) leads to registering a new device named by DEVICENAME
     * with the given category. Status 10649 is thrown when that registration yields no positive
     * ID.
     */
    public static Long getDeviceId(JSONObject deviceJsonObject, DeviceCategory deviceCategory, ClientRequestHandler elarequestHandler) throws Exception {
        Long deviceId = deviceJsonObject.isNull("DEVICE_ID") ? 0 : NumberUtils.toLong(String.valueOf(deviceJsonObject.get("DEVICE_ID")), 0);
        if(deviceId > 0){
            return deviceId;
        }
        // Domain information for the name is filled in before the device is added; the JSON built
        // here is passed only to that call.
        DeviceUtil.fillDiscoveredDomainInfo(new JSONObject()
                .put("DEVICE_NAME", deviceJsonObject.optString("DEVICENAME", null)));
        deviceId = DeviceAPI
                .addNewDevice(
                        deviceJsonObject.optString("DEVICENAME", null),
                        6,
                        deviceCategory)
                .getConfiguredDeviceID();
        if(deviceId != null && deviceId > 0) {
            return deviceId;
        }
        throw BaseStatusCode.getBaseStatusCode(10649);
    }

    public static void scheduleNewImport(JSONObject params, ImportScheduler importScheduler, ClientRequestHandler elarequesthandler, List<UploadedFileItem> uploadedFiles) throws Exception {

        // COMMON_PARAMS, ACCESS_PARAMS, REMOTE_DEVICE and FILES are required, because
        // getJSONObject and getJSONArray throw JSONException when a key is absent. SCHEDULE,
        // IS_THROWAWAY and IS_LINUX_SHARE are optional. LOG_ATTACHED_DEVICE is required once any
        // file entry is valid.
        JSONObject commonParams = params.getJSONObject("COMMON_PARAMS");
        // The common format is resolved once, before the files are read, so a new format may be
        // created even if no file entry ends up using it.
        Long logFormatId = getCommonFormatId(commonParams);
        // A common dynamic pattern is built only from a non-empty string, and is used only for
        // files that list no patterns of their own.
        DynamicPattern commonDynamicPattern = Strings.isNullOrEmpty(commonParams.optString("DYNAMIC_PATTERN", null)) ? null : new DynamicPattern(commonParams.getString("DYNAMIC_PATTERN"));

        JSONObject accessParams = params.getJSONObject("ACCESS_PARAMS");
        JSONObject remoteDevice = accessParams.getJSONObject("REMOTE_DEVICE");
        // When DEVICE_ID is present, the host name is read from the device record; otherwise
        // DEVICE_NAME is taken as given.
        String deviceName = remoteDevice.has("DEVICE_ID") ? (String) DeviceUtil.getDeviceDetailsDO(remoteDevice.getLong("DEVICE_ID")).getFirstValue("Hosts","HOST_NAME") : remoteDevice.optString("DEVICE_NAME", null);
        boolean useDefaultAuthentication = !accessParams.isNull("USE_DEFAULT_AUTHENTICATION") && accessParams.getBoolean("USE_DEFAULT_AUTHENTICATION");
        // A null PROTOCOL becomes -1, and the ID is then resolved from PROTOCOL_NAME. The switch
        // below always uses PROTOCOL_NAME, so the name must be present even when an ID is given.
        Long protocolId = accessParams.isNull("PROTOCOL") ? (long) -1 : accessParams.getLong("PROTOCOL");
        String protocolName = accessParams.optString("PROTOCOL_NAME", null);
        if(protocolId.equals((long) -1)) {
            protocolId = ImportProtocolUtils.getProtocolId(protocolName);
        }
        ImportProtocolBean importProtocolBean = null;


        // One bean is built for the whole request and shared by every LogProperties below; a
        // protocol name not listed leaves it null. FTP and SFTP both use the SSH builder, which
        // also receives the uploaded files.
        switch (protocolName){
            case "SMB-Windows":
                importProtocolBean = ImportProtocolUtils.getHostProtocolBean(accessParams, protocolId);
                break;
            case "FTP":
            case "SFTP":
                importProtocolBean = ImportProtocolUtils.getSSHProtocolBean(accessParams, protocolId, uploadedFiles);
                break;
            case "AWS-S3":
                importProtocolBean = ImportProtocolUtils.getAwsProtocolBean(accessParams, protocolId);
                break;
        }

        // Without SCHEDULE, a schedule is built with FREQUENCY 0 and a TIME of TYPE 0, with
        // SCHEDULE_AT set to the current time in milliseconds.
        JSONObject scheduleParams = params.has("SCHEDULE") ? params.getJSONObject("SCHEDULE") : null;
        // for scheduling the import
        if (scheduleParams == null) {
            scheduleParams = new JSONObject();
            JSONObject time = new JSONObject();
            time.put("TYPE", 0);
            time.put("SCHEDULE_AT", System.currentTimeMillis());

            scheduleParams.put("FREQUENCY", 0);
            scheduleParams.put("TIME", time);
    
        }
        
        Boolean isThrowAway = params.optBoolean("IS_THROWAWAY", false);
        String fileEncoding = commonParams.optString("FILE_ENCODING", null);
        String timeZone = commonParams.optString("TIME_ZONE", null);
        boolean isLinuxShare = params.optBoolean("IS_LINUX_SHARE", false);
        JSONArray fileJsonArray = params.getJSONArray("FILES");
        ArrayList<LogProperties> logProperties = new ArrayList<>();
        // Entries with an empty PATH, or one that ImportUtils reports as an invalid format, are
        // skipped silently. If none remain, an empty list is still passed to the scheduler.
        for(int index = 0; index < fileJsonArray.length(); index++){
            JSONObject fileParams = fileJsonArray.getJSONObject(index);
            int fileType = fileParams.getInt("TYPE");
            String filePath = fileParams.optString("PATH", null);
            
            if(!(Strings.isNullOrEmpty(filePath) || ImportUtils.isInvalidFileFormat(filePath))) {
            	
            	// protocolID.equals(ImportProtocolUtils.getProtocolId("FTP")) for if import is imported through FTP, protocol has FTP then filePath has convert it into full path. Example: Insights.txt(real path: /Insights.txt)
            	if (Objects.equals(protocolId, ImportProtocolUtils.getProtocolId("FTP")) && !filePath.contains("\\") && !filePath.contains("/")) {
            		// Paths that already contain either separator, such as logs/app.txt or
            		// C:\app.txt, are left unchanged.
            		filePath = "/" + filePath;
                }
            	ImportFile importFile = new ImportFile(filePath, fileType);
	            
	            // Per-file format precedence is FORMAT_ID, then a new format from FORMAT_NAME,
	            // then the common format. Unlike getCommonFormatId, a per-file ID is used even
	            // when it is below -100.
	            Long fileFormatId = fileParams.isNull("FORMAT_ID") ? null : fileParams.getLong("FORMAT_ID");
	            if (fileFormatId == null) {
	                String fileFormatName = fileParams.optString("FORMAT_NAME", null);
	                if (fileFormatName != null) {
	                    fileFormatId = FormatUtil.addNewFormat(fileFormatName);
	                } else {
	                    fileFormatId = logFormatId;
	                }
	            }

                // Only the extension decides the category: "Security.evtx" gives WINDOWS and
                // anything else gives UNKNOWN. The check is case-sensitive, so ".EVTX" also gives
                // UNKNOWN.
                DeviceCategory deviceCategory = filePath.endsWith(".evtx") ? DeviceCategory.WINDOWS : DeviceCategory.UNKNOWN;

                // Each array entry is itself a JSON string, parsed into an object with PATTERN and
                // an optional TIME_ZONE; without TIME_ZONE the JVM default zone is used. A
                // non-empty per-file list replaces the common pattern rather than adding to it.
                JSONArray dynamicPatterns = fileParams.isNull("DYNAMIC_FILENAME_PATTERNS") ? null : fileParams.getJSONArray("DYNAMIC_FILENAME_PATTERNS");
                List<DynamicPattern> dynamicPatternList = new ArrayList<DynamicPattern>();
                if(dynamicPatterns != null && dynamicPatterns.length() > 0) {
                    for (int patternIndex = 0; patternIndex < dynamicPatterns.length(); patternIndex++) {
                        JSONObject patternObject = new JSONObject(dynamicPatterns.getString(patternIndex));
                        String pattern = patternObject.optString("PATTERN", null);
                        TimeZone patternTimeZone = patternObject.isNull("TIME_ZONE") ? TimeZone.getDefault() : TimeZone.getTimeZone(patternObject.optString("TIME_ZONE", null));
                        DynamicPattern dynamicPattern = new DynamicPattern(pattern, patternTimeZone);
                        dynamicPatternList.add(dynamicPattern);
                    }
                }
                else if (commonDynamicPattern != null) {
                    dynamicPatternList.add(commonDynamicPattern);
                }
                // A PatternDetailsBean is attached only when at least one pattern exists, so files
                // without patterns keep whatever ImportFile holds by default.
                if (dynamicPatternList.size() > 0) {
                    PatternDetailsBean patternDetailsBean = new PatternDetailsBean(dynamicPatternList);
                    importFile.setPatternDetailsBean(patternDetailsBean);
                }


                LogProperties logProperty = new LogProperties(importFile);
	            ImportFilters importFilters = fileParams.isNull("FILTERS") ? null : new ImportFilters(fileParams.getJSONObject("FILTERS"));
	            if (importFilters != null) {
	               logProperty.setImportFilters(importFilters);
	            }

	            // WINDOWS_LOG_TYPE is an integer code that ImportUtils maps to a name. That name
	            // is applied further down only when the mapping gives a non-null result.
	            String windowsLogType = fileParams.isNull("WINDOWS_LOG_TYPE") ? null : ImportUtils.getWindowsLogType(fileParams.getInt("WINDOWS_LOG_TYPE"));

	            logProperty.setLogFormatId(fileFormatId);

	            // The attached device is resolved inside the loop because its category depends on
	            // each file's extension. When LOG_ATTACHED_DEVICE has no positive DEVICE_ID,
	            // getDeviceId runs again for every valid file.
	            Long attachedDeviceId = getDeviceId(params.getJSONObject("LOG_ATTACHED_DEVICE"), deviceCategory, elarequesthandler);

	            logProperty.setStatus(12194L);
                // All properties hold the same protocol bean instance, so setters called on it
                // through one property, as getCustomLogProcessor does, affect every property of
                // this request.
                logProperty.setImportProtocolBean(importProtocolBean);
	            logProperty.setDeviceId(attachedDeviceId);
	            logProperty.setLinkedDeviceName(deviceName);
	            logProperty.setThrowAway(isThrowAway);
	            logProperty.setEncoding(fileEncoding);
	            logProperty.setUseDefaultCredential(useDefaultAuthentication);
	            logProperty.setLinuxShare(isLinuxShare);
	
	            // The ID is passed to TimeZone.getTimeZone, which yields GMT for IDs it does not
	            // recognise.
	            if(timeZone != null) {
	                logProperty.setTimeZone(TimeZone.getTimeZone(timeZone));
	            }
                if(windowsLogType != null) {
	                logProperty.setWindowsLogType(windowsLogType);
	            }
	    
	            logProperties.add(logProperty);
            }
        }
        importScheduler.schedule(logProperties, scheduleParams, elarequesthandler.getUserID(), elarequesthandler.getLocale());
    }

    /**
     * Lists S3 buckets for a source. The protocol ID comes from PROTOCOL, or else from
     * PROTOCOL_NAME. An empty SOURCE_NAME is turned into null before the credential lookup.
     */
    public static ArrayList<JSONObject> getBucketList(JSONObject params) throws Exception {
        ImportProtocolBean importProtocolBean = null;

        Long protocolId;
        if(params.isNull("PROTOCOL")) {
            protocolId = ImportProtocolUtils.getProtocolId(params.optString("PROTOCOL_NAME", null));
        } else {
            protocolId = params.getLong("PROTOCOL");
        }
        String sourceName = Strings.isNullOrEmpty(params.optString("SOURCE_NAME", null)) ? null : params.getString("SOURCE_NAME");
        String sourceId = params.optString("SOURCE_ID",null);
        if(sourceName == null) {
            BaseStatusCode.getBaseStatusCode(7426);
        }
            Oauth2Credentials awsCredential = ELADeviceUtil.getAWSCredential(sourceName);
            String accessKey = null;
            String secretKey = null;
            // The stored key pair for the source name is preferred. When none exists, keys come
            // from the AWSCredentialsManager for SOURCE_ID.
            if (Objects.isNull(awsCredential)) {
                AWSCredentialsManager awsCredentialsManager = AWSCredentialsManager.getAWSCredentialsManager(sourceId);
                AWSCredentials awsCredentials = awsCredentialsManager.getAWSCredentials();
                accessKey = awsCredentials.getAWSAccessKeyId();
                secretKey = awsCredentials.getAWSSecretKey();
            } else {
                accessKey = awsCredential.getClientKey();
                secretKey = awsCredential.getSecretKey();
            }
        String importProtocolHandler = ImportProtocolUtils.getProtocolHandlerName(protocolId);

        // Bucket name and region are passed as null, since only the key pair and handler are set
        // for the bucket listing.
        importProtocolBean = new ImportProtocolBean(accessKey, secretKey, null, null);
        importProtocolBean.setProtocolId(protocolId);
        importProtocolBean.setProtocolHandlerClass(importProtocolHandler);
        return ImportUtils.getBucketListJSON(importProtocolBean);
    }

    /**
     * Builds a protocol bean chosen by protocolType and asks ImportUtils to list filePath into
     * returnObject. REMOTE and LOCAL build a host or SSH login, while CLOUD_AWS builds an S3 bean.
     * Any other protocolType leaves the bean null.
     */
    public static ArrayList<JSONObject> getJsonFileList(JSONObject params, String sourceName, JSONObject returnObject, String filePath, Long protocolId, String protocolType, boolean isDeviceDelegated) throws Exception {
        ImportProtocolBean importProtocolBean = null;
        boolean useDefaultAuthentication = !params.isNull("USE_DEFAULT_AUTHENTICATION") && params.getBoolean("USE_DEFAULT_AUTHENTICATION");
        switch (protocolType) {
            case "REMOTE":
            case "LOCAL":
                // A non-numeric PORT becomes 0 through NumberUtils.toInt, while an absent or empty
                // one gives null. Empty strings in the other fields become null, and AUTH_TYPE
                // defaults to DOMAIN.
                Integer port = Strings.isNullOrEmpty(params.optString("PORT", null)) ? null : Integer.valueOf(NumberUtils.toInt(params.getString("PORT")));
                String authType = params.optString("AUTH_TYPE", "DOMAIN");
                String username = Strings.isNullOrEmpty(params.optString("USERNAME", null)) ? null : params.getString("USERNAME");
                String password = Strings.isNullOrEmpty(params.optString("PASSWORD", null)) ? null : params.getString("PASSWORD");
                String sshPrivateKey = Strings.isNullOrEmpty(params.optString("SSH_PRIVATE_KEY",null)) ? null : params.getString("SSH_PRIVATE_KEY");
                String sshPrivateKeyPassphrase = Strings.isNullOrEmpty(params.optString("SSH_PRIVATE_KEY_PASSPHRASE", null)) ? null : params.getString("SSH_PRIVATE_KEY_PASSPHRASE");

                // A missing USERNAME forces default authentication, even when
                // USE_DEFAULT_AUTHENTICATION was false.
                if(Objects.isNull(username)) {
                    useDefaultAuthentication = true;
                }
                if(useDefaultAuthentication) {
                    // When default authentication is disabled, the status depends on the server
                    // OS: 7426 on Windows and 12161 elsewhere.
                    if(!ServerDetailsBean.getInstance().isDefaultAuthenticationAllowed()) {
                        if(ServerDetailsBean.getInstance().isWindows()) {
                            throw BaseStatusCode.getBaseStatusCode(7426);
                        } else {
                            throw BaseStatusCode.getBaseStatusCode(Long.valueOf(12161L));
                        }
                    }
                    // A stored credential is used only if the device is delegated to the caller,
                    // and one for an undelegated device raises 7426. No stored credential yields
                    // an empty username and password. With useDeviceCredentialForImport off, the
                    // request values stay, so the username stays null when it was missing.
                    if(ServerDetailsBean.getInstance().useDeviceCredentialForImport()) {
                        HostCredential credential = DeviceUtil.getExistingCredential(sourceName);
                        if(credential!=null && credential.getUserName()!=null) {
                            if(isDeviceDelegated) {
                                // The name is read after reSetUserNameFormat, not through
                                // getUserNameWithDomain as in getCustomLogProcessor.
                                credential.reSetUserNameFormat();
                                username = credential.getUserName();
                                EnDecryptImplSingleton.getInstance();
                                password = CryptoUtil.decrypt(credential.getPassword());
                            } else {
                                throw BaseStatusCode.getBaseStatusCode(7426);
                            }
                        } else {
                            username = "";
                            password = "";
                        }
                    }
                }

                String importProtocolHandler = ImportProtocolUtils.getProtocolHandlerName(protocolId);

                // SSH_PRIVATE_KEY uses the key and passphrase in place of the password. Every
                // other value, including unrecognised ones, uses password login.
                switch(authType) {
                    case "SSH_PRIVATE_KEY":
                        importProtocolBean = new ImportProtocolBean(protocolId.longValue(), username, sshPrivateKey, sshPrivateKeyPassphrase);
                        break;
                    case "DOMAIN":
                    case "SSH":
                    default:
                    	importProtocolBean = new ImportProtocolBean(protocolId.longValue(), username, password);
                        break;
                }
                importProtocolBean.setDeviceName(sourceName);
                importProtocolBean.setPort(port);
                importProtocolBean.setProtocolHandlerClass(importProtocolHandler);
                break;

            case "CLOUD_AWS":
                String bucketName = params.optString("BUCKET_NAME", null);

                String bucketRegion = params.optString("BUCKET_REGION", null);

                String accessKey = params.optString("CLIENT_KEY", null);
                String secretKey = params.optString("SECRET_KEY", null);
                String sourceId = params.optString("SOURCE_ID",null);
                // A stored key pair with a client key replaces the request keys only when the
                // request sent both keys and the device is delegated; if not delegated, 7426 is
                // thrown. If the request lacks a key, 7426 is thrown when default authentication
                // is disallowed or the server is in demo mode; otherwise the request keys stay.
                // Without a stored pair, keys come from the manager for SOURCE_ID.
                if(useDefaultAuthentication) {
                    Oauth2Credentials awsCredential = ELADeviceUtil.getAWSCredential(sourceName);
                    if (Objects.nonNull(awsCredential) && Objects.nonNull(awsCredential.getClientKey())) {
                        if (Objects.nonNull(accessKey) && Objects.nonNull(secretKey)) {
                            if (isDeviceDelegated) {
                                accessKey = awsCredential.getClientKey();
                                secretKey = awsCredential.getSecretKey();
                            } else {
                                throw BaseStatusCode.getBaseStatusCode(7426);
                            }
                        } else {
                            if (!ServerDetailsBean.getInstance().isDefaultAuthenticationAllowed() || CommonUtil.isDemo()) {
                                throw BaseStatusCode.getBaseStatusCode(7426);
                            }
                        }
                    } else {
                        AWSCredentialsManager awsCredentialsManager = AWSCredentialsManager.getAWSCredentialsManager(sourceId);
                        AWSCredentials awsCredentials = awsCredentialsManager.getAWSCredentials();
                        accessKey = awsCredentials.getAWSAccessKeyId();
                        secretKey = awsCredentials.getAWSSecretKey();
                    }
                }

                String importProtocolHandlerAWS =ImportProtocolUtils.getProtocolHandlerName(protocolId);
                // Without BUCKET_REGION, the region is looked up with the chosen keys and replaced
                // by AWSUtils.checkBucketRegion's result when that is non-null. It is then
                // reported back through returnObject. The caller's params object also gets TYPE
                // set to OAUTH2.
                if(bucketRegion == null) {
                    params.put("TYPE","OAUTH2");
                    Oauth2Credentials instance = new Oauth2Credentials();
                    instance.setClientKey(accessKey);
                    instance.setSecretKey(secretKey);
                    bucketRegion = AWSClient.getBucketRegion(instance, bucketName);
                    String checkRegion = AWSUtils.checkBucketRegion(bucketRegion);
                    if (Objects.nonNull(checkRegion)) {
                        bucketRegion = checkRegion;
                    }
                    LOGGER.log(Level.INFO, "Entering into the bucket {0} in  {1} Region  ", new Object[]{bucketName, bucketRegion});
                    returnObject.put("BUCKET_REGION", bucketRegion);
                }
                importProtocolBean = new ImportProtocolBean(accessKey, secretKey, bucketName, bucketRegion);
                importProtocolBean.setProtocolId(protocolId);
                importProtocolBean.setDeviceName(sourceName);
                importProtocolBean.setProtocolHandlerClass(importProtocolHandlerAWS);
                break;

        }

        // returnObject carries the listing back to the caller, together with any BUCKET_REGION
        // added above.
        return ImportUtils.getFileListAsJson(returnObject, filePath, importProtocolBean);

    }


    /**
     * Finds the first FILES entry whose PATH ends with the property's file name, ignoring case,
     * copies its filters and Windows log type, then stops. For example, PATH "C:\Logs\App.LOG"
     * matches "app.log", and so would "oldapp.log". Fields absent from that entry leave existing
     * values, and no match changes nothing. Every entry checked before a match must have a PATH.
     */
    public static void applyImportFileProperties(LogProperties logProperty, JSONObject params) throws JSONException, DataAccessException {
        JSONArray fileJsonArray = params.getJSONArray("FILES");
        for(int i = 0; i < fileJsonArray.length(); i++) {
            JSONObject fileParams = fileJsonArray.getJSONObject(i);
            String filePath = fileParams.optString("PATH", null).toLowerCase();
            if(!filePath.endsWith(logProperty.getFileName().toLowerCase())) {
                continue;
            }

            ImportFilters importFilters = fileParams.isNull("FILTERS") ? null : new ImportFilters(fileParams.getJSONObject("FILTERS"));
            if (importFilters != null) {
                logProperty.setImportFilters(importFilters);
            }

            String windowsLogType = fileParams.isNull("WINDOWS_LOG_TYPE") ? null : ImportUtils.getWindowsLogType(fileParams.getInt("WINDOWS_LOG_TYPE"));
            if(windowsLogType != null) {
                logProperty.setWindowsLogType(windowsLogType);
            }
            break;
        }
    }


    /**
     * Returns WINDOWS if any path in the list ends with ".evtx", checked case-sensitively, and
     * UNKNOWN otherwise, including for an empty list. This applies the same test that
     * scheduleNewImport makes per file to a whole list of paths.
     */
    public DeviceCategory getDeviceCategory(List<String> filePathList) {
        Optional containsEvtxFile = filePathList.stream().filter((filePath) -> filePath.endsWith(".evtx")).findAny();

        DeviceCategory deviceCategory;

        if(containsEvtxFile.isPresent()){
            deviceCategory = DeviceCategory.WINDOWS;
        }
        else {
            deviceCategory = DeviceCategory.UNKNOWN;
        }

        return deviceCategory;
    }
}
