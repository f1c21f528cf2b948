/*
 * Builds ImportProtocolBean objects that describe how to reach a log import source, either from
 * stored configuration rows or from request JSON, and uses them to create a protocol handler by
 * reflection. Metadata for each protocol is read from ELAImportProtocols into five static caches
 * keyed by protocol id, and the name, handler, type and extended-table getters all read from them.
 * Stored sources go through getImportProtocolBeanFromDb, which fills in credentials according to
 * the protocol type. Unsaved sources come from getImportProtocolBean and its builders for each
 * protocol. resolveProtocolHandler joins both paths and returns a handler only when its target
 * file exists.
 */
package com.calvodex.ela.server.importlog.protocols;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.la.LaUtil;
import com.adventnet.la.util.EnDecryptImplSingleton;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.amazonaws.auth.AWSCredentials;
import com.google.common.base.Strings;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.types.DomainCredentialHandler;
import com.calvodex.ads.fw.common.credentials.types.DomainCredentials;
import com.calvodex.ads.fw.common.credentials.types.Oauth2Credentials;
import com.calvodex.ads.fw.common.credentials.types.SSHCredentials;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.cache.Cache;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.importlog.ImportUtils;
import com.calvodex.ela.server.importlog.LogProperties;
import com.calvodex.ela.server.logsource.device.util.ELADeviceUtil;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.credential.HostCredentialHandler;
import com.calvodex.itsf.common.credential.cloudaccounts.aws.AWSCredentialsManager;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ImportProtocolUtils {

    /**
     * Single persistence handle for every query in this class, resolved once at class load.
     */
    private static final Persistence PERSISTENCELITE=PersistenceDBUtil.getPersistenceLite();

    /**
     * These caches are keyed by protocol id and are all filled together by populateProtocolDetails
     * from one row, so a lookup through any getter also fills the others for that id.
     */
    private static Cache<Long, String> importProtocolHandlerCache = new Cache<>();
    private static Cache<Long, String> importProtocolNameCache = new Cache<>();
    private static Cache<Long, String> importProtocolType = new Cache<>();
    private static Cache<Long, String> importExtendedTableCache = new Cache<>();

    /**
     * Holds CREDENTIAL_TYPE for each protocol id and is filled together with the other caches.
     */
    private static Cache<Long, String> importCredentialType = new Cache<>();

    /**
     * Builds a row that is not yet saved for the protocol's extended-info table, and only when the
     * protocol name is AWS-S3 (case ignored). The row carries bucket name and region keyed by
     * protocolConfigId. Any other protocol returns null, so callers must read null as "no extended
     * row".
     */
    public static Row getExtendedInfoConfigRow(ImportProtocolBean importProtocolBean, Long protocolConfigId) throws DataAccessException {
        if (getProtocolName(importProtocolBean.getProtocolId()).equalsIgnoreCase("AWS-S3")) {
            String extendedTableName = getExtendedTableName(importProtocolBean.getProtocolId());
            Row extendedInfoTable = new Row(extendedTableName);
            extendedInfoTable.set("PROTOCOL_CONFIG_ID", protocolConfigId);
            extendedInfoTable.set("BUCKET_NAME", importProtocolBean.getBucketName());
            extendedInfoTable.set("BUCKET_LOCATION", importProtocolBean.getBucketRegion());

            return extendedInfoTable;
        }
        return null;
    }

    /**
     * The getters below all check the cache first: a missing key or a cached null triggers
     * populateProtocolDetails, and the result is whatever that query cached. An id with no
     * ELAImportProtocols row is queried again on every call, because nothing gets cached for it.
     */
    public static String getExtendedTableName(Long protocolId) throws DataAccessException {
        if (importExtendedTableCache.containsKey(protocolId)) {
            if (importExtendedTableCache.get(protocolId) != null) {
                return importExtendedTableCache.get(protocolId);
            }
        }
        populateProtocolDetails(protocolId);
        return importExtendedTableCache.get(protocolId);
    }

    public static String getProtocolName(Long protocolId) throws DataAccessException {
        if (importProtocolNameCache.containsKey(protocolId)) {
            if (importProtocolNameCache.get(protocolId) != null) {
                return importProtocolNameCache.get(protocolId);
            }
        }
        populateProtocolDetails(protocolId);
        return importProtocolNameCache.get(protocolId);
    }

    public static String getProtocolHandlerName(Long protocolId) throws DataAccessException {
        if (importProtocolHandlerCache.containsKey(protocolId)) {
            if (importProtocolHandlerCache.get(protocolId) != null) {
                return importProtocolHandlerCache.get(protocolId);
            }
        }
        populateProtocolDetails(protocolId);
        return importProtocolHandlerCache.get(protocolId);
    }

    public static String getProtocolType(Long protocolId) throws DataAccessException {
        if (importProtocolType.containsKey(protocolId)) {
            if (importProtocolType.get(protocolId) != null) {
                return importProtocolType.get(protocolId);
            }
        }
        populateProtocolDetails(protocolId);
        return importProtocolType.get(protocolId);
    }

    /**
     * Selects all columns of the row for this id and writes its name, handler class, type,
     * extended table and credential type into the caches. When no row matches, no cache is
     * touched.
     */
    private static void populateProtocolDetails(Long protocolId) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELAImportProtocols"));
        Column pkColumn = Column.getColumn("ELAImportProtocols", "PROTOCOL_ID");
        selectQuery.addSelectColumn(Column.getColumn("ELAImportProtocols", "*"));

        Criteria criteria = new Criteria(pkColumn, protocolId, 0);
        selectQuery.setCriteria(criteria);

        DataObject dataObject = PERSISTENCELITE.get(selectQuery);
        if (dataObject != null) {
            Iterator iterator = dataObject.getRows("ELAImportProtocols");
            if (iterator.hasNext()) {

                Row protocolDetailsRow = (Row) iterator.next();

                String protocolName = (String) protocolDetailsRow.get("PROTOCOL_NAME");
                String protocolHandler = (String) protocolDetailsRow.get("PROTOCOL_HANDLER");
                String type = (String) protocolDetailsRow.get("TYPE");
                String extendedTableName = (String) protocolDetailsRow.get("EXT_INFO_TABLE");
                String credentialType=(String)protocolDetailsRow.get("CREDENTIAL_TYPE");
                importProtocolNameCache.put(protocolId, protocolName);
                importProtocolHandlerCache.put(protocolId, protocolHandler);
                importProtocolType.put(protocolId, type);
                importExtendedTableCache.put(protocolId, extendedTableName);
                importCredentialType.put(protocolId,credentialType);
            }
        }
    }

    /**
     * Rebuilds the bean for a saved import source. The default import query is filtered by
     * SOURCE_ID, and the first row of the source, protocol and remote-device tables is used. If
     * any of the three is missing, null is returned. Base fields come from the protocol row and
     * the device NAME; credentials depend on TYPE.
     */
    public static ImportProtocolBean getImportProtocolBeanFromDb(Long sourceId) throws Exception {

        ImportProtocolBean importProtocolBean = null;
        SelectQuery selectQuery = ImportUtils.getDefaultImportSelectQuery();
        Criteria criteria = new Criteria(Column.getColumn("ELAImportSourceConfigurations", "SOURCE_ID"), sourceId, 0);
        selectQuery.setCriteria(criteria);
        DataObject dataObject = PERSISTENCELITE.get(selectQuery);
        if (!dataObject.isEmpty()) {
            Iterator importSourceConfigurationIterator = dataObject.getRows("ELAImportSourceConfigurations");
            Iterator protocolIterator = dataObject.getRows("ELAImportProtocols");
            Iterator remoteDeviceIterator = dataObject.getRows("ElaImportRemoteDeviceConfiguration");
            if (importSourceConfigurationIterator.hasNext() && protocolIterator.hasNext() && remoteDeviceIterator.hasNext()) {

                Row importSourceConfigurationRow = (Row) importSourceConfigurationIterator.next();
                Row protocolsRow = (Row) protocolIterator.next();
                Row remoteDeviceRow = (Row) remoteDeviceIterator.next();

                String deviceAddress = (String) remoteDeviceRow.get("NAME");
                // NumberUtils.toLong gives 0 for text that is not a number, so "abc" gives 0 and
                // no exception is thrown. Calling toString here requires PROTOCOL_CONFIG_ID to be
                // non-null.
                Long protocolConfigId = NumberUtils.toLong(importSourceConfigurationRow.get("PROTOCOL_CONFIG_ID").toString());
                Long credentialConfigID = (Long) remoteDeviceRow.get("CREDENTIAL_CONFIG_ID");

                String protocolName = (String) protocolsRow.get("PROTOCOL_NAME");
                Object default_port = protocolsRow.get("DEFAULT_PORT");
                String protocolHandlerClass = (String) protocolsRow.get("PROTOCOL_HANDLER");
                Long protocolID = (Long) protocolsRow.get("PROTOCOL_ID");
                String type = (String) protocolsRow.get("TYPE");

                importProtocolBean = new ImportProtocolBean(protocolID);
                importProtocolBean.setDeviceName(deviceAddress);
                importProtocolBean.setProtocolName(protocolName);
                importProtocolBean.setProtocolHandlerClass(protocolHandlerClass);
                importProtocolBean.setType(type);
                // LOCAL and REMOTE share the credential handling, and CLOUD_AWS gets keys and
                // bucket details. Any other type keeps only the base fields set above.
                switch (type) {
                    case "LOCAL":
                    case "REMOTE":
                        // A linked credential config takes precedence. Only when there is none is
                        // the device's own host credential considered, and only if the server
                        // setting allows it.
                        if(credentialConfigID!=null){
                            BaseCredential credential=CredentialHandler.getCredential(credentialConfigID);
                            // The credential store keeps the secrets plain; the bean holds them encrypted.
                            EnDecryptImplSingleton.getInstance();
                            switch (credential.getCredentialType().getType()){
                                case "DOMAIN":
                                    DomainCredentials domainCredentials=(DomainCredentials)credential;
                                    // The user name format is reset for the device name before
                                    // getUserName is read, so these two calls must stay in this
                                    // order.
                                    DomainCredentialHandler.reSetUserNameFormat(domainCredentials,importProtocolBean.getDeviceName());
                                    importProtocolBean.setUsername(domainCredentials.getUserName());
                                    importProtocolBean.setPassword(CryptoUtil.encrypt(domainCredentials.getPassword()));
                                    break;
                                case "SSH":
                                    SSHCredentials sshCredentials=(SSHCredentials)credential;
                                    importProtocolBean.setUsername(sshCredentials.getUserName());
                                    // The SSH auth challenge is stored, encrypted, as the bean's
                                    // password, and the port comes from the credential rather than
                                    // the protocol default.
                                    importProtocolBean.setPassword(CryptoUtil.encrypt(sshCredentials.getAuthChallenge()));
                                    importProtocolBean.setPort(sshCredentials.getPort());
                                    break;
                                case "SSH_PRIVATE_KEY":
                                    SSHCredentials privateKeyCredentials=(SSHCredentials)credential;
                                    importProtocolBean.setUsername(privateKeyCredentials.getUserName());
                                    // For key auth the same challenge field holds the private key.
                                    // Both the key and its passphrase are encrypted before they
                                    // are stored in the bean.
                                    importProtocolBean.setSshPrivateKey(CryptoUtil.encrypt(privateKeyCredentials.getAuthChallenge()));
                                    importProtocolBean.setPort(privateKeyCredentials.getPort());
                                    importProtocolBean.setSshPrivateKeyPassphrase(CryptoUtil.encrypt(privateKeyCredentials.getPassphrase()));
                                    break;
                                default:break;
                            }
                        }else {
                            if(ServerDetailsBean.getInstance().useDeviceCredentialForImport()){
                                HostCredential hostCredential = HostCredentialHandler.getDeviceCredential(deviceAddress);
                                if(hostCredential!=null){
                                    hostCredential.reSetUserNameFormat();
                                    importProtocolBean.setUsername(hostCredential.getUserName());
                                    importProtocolBean.setPassword(hostCredential.getPassword());
                                    // With no credential-specific port, the protocol's
                                    // DEFAULT_PORT is used, and this cast requires that column to
                                    // hold an Integer.
                                    importProtocolBean.setPort((Integer)default_port);
                                }
                            }
                        }
                        break;
                    case "CLOUD_AWS":
                        //accessKey and secretKey come from the device's AWS credential, else from the AWS credentials manager
                        Oauth2Credentials awsCredential = ELADeviceUtil.getAWSCredential(deviceAddress);
                        String accessKey = null;
                        String secretKey = null;
                        if (awsCredential == null) {
                            try {
                                // Fallback keys are looked up by the host id of the device
                                // address. Any failure in this block is reported as status 7175,
                                // and the original exception is not kept.
                                AWSCredentialsManager awsCredentialsManager = AWSCredentialsManager.getAWSCredentialsManager(String.valueOf(LaUtil.getHostID(deviceAddress)));
                                AWSCredentials awsCredentials = awsCredentialsManager.getAWSCredentials();
                                accessKey = awsCredentials.getAWSAccessKeyId();
                                secretKey = awsCredentials.getAWSSecretKey();
                            } catch (Exception ex) {
                                throw BaseStatusCode.getBaseStatusCode(7175);
                            }
                        } else {
                            accessKey = awsCredential.getClientKey();
                            secretKey = awsCredential.getSecretKey();
                        }
                        importProtocolBean.setAccessKey(accessKey);
                        importProtocolBean.setSecretKey(secretKey);
                        // Bucket name and region come from the AWS extended-info table, matched on
                        // this source's PROTOCOL_CONFIG_ID. When no row exists, the bucket fields
                        // stay unset on the bean.
                        Criteria extendInfoCriteria = new Criteria(Column.getColumn("ELAImportSourceConfigurations", "PROTOCOL_CONFIG_ID"), protocolConfigId, 0);
                        SelectQuery extendedInfoQuery = ImportUtils.getAWSExtendedInfoQuery();
                        extendedInfoQuery.setCriteria(extendInfoCriteria);
                        DataObject extendedInfoObject = PERSISTENCELITE.get(extendedInfoQuery);
                        Iterator extendedInfoIterator = extendedInfoObject.getRows("ELAImportAWSExtendedInfo");
                        if (extendedInfoIterator.hasNext()) {

                            Row extendedCredentialRow = (Row) extendedInfoIterator.next();
                            String bucketName = (String) extendedCredentialRow.get("BUCKET_NAME");
                            String bucketRegion = (String) extendedCredentialRow.get("BUCKET_LOCATION");

                            importProtocolBean.setBucketName(bucketName);
                            importProtocolBean.setBucketRegion(bucketRegion);
                        }
                        break;
                    default:break;
                }
            }
        }

        return importProtocolBean;
    }

    /**
     * Builds a file-browser entry. The id keeps only the ASCII letters and digits of location plus
     * file name: location "C:\logs\" with "app.log" gives "Clogsapplog". display_name turns
     * backslashes into forward slashes, so "sub\a.log" shows as "sub/a.log".
     */
    public static JSONObject getFileJSONObject(boolean isDir, String location, String fileName) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        if (isDir) {
            jsonObject.put("isDir", true);
        } else {
            jsonObject.put("isDir", false);
        }
        jsonObject.put("id", (location + fileName).replaceAll("[^a-zA-Z0-9]", ""));
        jsonObject.put("display_name", fileName.replace("\\", "/"));

        return jsonObject;
    }

    /**
     * Treats an address as local when its resolved host name matches this machine's (case ignored)
     * or it is a loopback address. Failing both, it is local when its IP text equals the local
     * host's address. If either lookup throws UnknownHostException, the stack trace is printed and
     * false is returned.
     */
    public static boolean isIpAddressLocal(String ipAddress) {
        try {
            InetAddress addr = InetAddress.getByName(ipAddress);
            boolean status = addr.getHostName().equalsIgnoreCase(InetAddress.getLocalHost().getHostName()) || addr.isLoopbackAddress();
            if (!status)
                status = addr.getHostAddress().equals(InetAddress.getLocalHost().getHostAddress());
            return status;
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Resolves a protocol name to its id with a direct query that skips the caches. A null or
     * empty name, or no matching row, throws status 12034. A PROTOCOL_ID whose text is not a
     * number becomes 0 through NumberUtils.toLong.
     */
    public static Long getProtocolId(String protocolName) throws BaseStatusCode, DataAccessException {
        if (protocolName != null && !protocolName.isEmpty()) {
            Criteria criteria = new Criteria(Column.getColumn("ELAImportProtocols", "PROTOCOL_NAME"), protocolName, 0);
            DataObject protocolDataObject = PERSISTENCELITE.get("ELAImportProtocols", criteria);
            if (!protocolDataObject.isEmpty()) {
                Iterator protocolIterator = protocolDataObject.getRows("ELAImportProtocols");
                if (protocolIterator.hasNext()) {
                    Row protocolRow = (Row) protocolIterator.next();
                    return NumberUtils.toLong(String.valueOf(protocolRow.get("PROTOCOL_ID")));
                }
            }
            throw BaseStatusCode.getBaseStatusCode(12034);
        }
        throw BaseStatusCode.getBaseStatusCode(12034);
    }

    /**
     * Reads TYPE straight from ELAImportProtocols without the caches that getProtocolType uses. A
     * null id or a missing row throws status 7427.
     */
    public static String getProtocoltype(Long protocolID) throws BaseStatusCode, DataAccessException {
        if (protocolID == null) throw BaseStatusCode.getBaseStatusCode(7427);
        Criteria criteria = new Criteria(Column.getColumn("ELAImportProtocols", "PROTOCOL_ID"), protocolID, 0);
        DataObject protocolDataObject = PERSISTENCELITE.get("ELAImportProtocols", criteria);
        if (!protocolDataObject.isEmpty()) {
            Iterator protocolIterator = protocolDataObject.getRows("ELAImportProtocols");
            if (protocolIterator.hasNext()) {
                Row protocolRow = (Row) protocolIterator.next();
                return (String) protocolRow.get("TYPE");
            }
        }
        throw BaseStatusCode.getBaseStatusCode(7427);
    }

    /**
     * Returns a protocol handler for the file named in logProperties, or null when that file does
     * not exist.
     */
    public static BaseProtocolHandler resolveProtocolHandler(LogProperties logProperties) throws Exception {
        Long sourceId = logProperties.getSourceId();
        ImportProtocolBean importProtocolBean = logProperties.getImportProtocolBean();

        // A negative source id with a supplied bean marks a source that is not saved, so only its
        // handler class is filled in from the protocol id. In every other case the bean is rebuilt
        // from the stored source and replaces any bean held in logProperties.
        if(sourceId < 0 && importProtocolBean != null){
            String importProtocolHandler = ImportProtocolUtils.getProtocolHandlerName(importProtocolBean.getProtocolId());
            importProtocolBean.setProtocolHandlerClass(importProtocolHandler);
        } else {
            importProtocolBean = ImportProtocolUtils.getImportProtocolBeanFromDb(sourceId);
        }
        // The handler class must be loadable, since Class.forName throws ClassNotFoundException
        // otherwise. It must also extend BaseProtocolHandler and expose a public constructor
        // taking the file path, bean and properties.
        Class<?> dynamicClass = Class.forName(importProtocolBean.getProtocolHandlerClass());
        if (dynamicClass == null) {
            throw BaseStatusCode.getBaseStatusCode(12034);
        }
        BaseProtocolHandler model = (BaseProtocolHandler) dynamicClass.getConstructor(String.class, ImportProtocolBean.class, LogProperties.class).newInstance(logProperties.getCompleteFilePath(), importProtocolBean, logProperties);
        // When the target file is absent, the handler is closed before null is returned, so
        // callers receive either an open handler or null.
        if(model.checkFileExistence()) {
            return model;
        }
        model.close();
        return null;
    }


    /**
     * Builds a bean for an unsaved source from request JSON. A PROTOCOL_ID that is absent or JSON
     * null becomes -1 and is then resolved from PROTOCOL_NAME. The name, not the id, picks the
     * builder, and names other than SMB-Windows, FTP, SFTP and AWS-S3 give null. FTP and SFTP pass
     * no uploaded files, so SSH_PRIVATE_KEY auth here throws status 7427.
     */
    public static ImportProtocolBean getImportProtocolBean(JSONObject accessParams) throws Exception
    {
        Long protocolId = accessParams.isNull("PROTOCOL_ID") ? -1 : accessParams.getLong("PROTOCOL_ID");
        String protocolName = accessParams.optString("PROTOCOL_NAME",null);

        if (protocolId.equals(-1L)) protocolId = ImportProtocolUtils.getProtocolId(protocolName);

        ImportProtocolBean importProtocolBean = null;

        switch (protocolName) {
            case "SMB-Windows":
                importProtocolBean = getHostProtocolBean(accessParams, protocolId);
                break;
            case "FTP":
            case "SFTP":
                importProtocolBean = getSSHProtocolBean(accessParams, protocolId, null);
                break;

            case "AWS-S3":
                importProtocolBean = getAwsProtocolBean(accessParams, protocolId);
                break;
        }
        return importProtocolBean;
    }

    /**
     * Bucket and key fields are taken straight from the JSON, each null when absent. The handler
     * class comes from the cached protocol metadata.
     */
    public static ImportProtocolBean getAwsProtocolBean(JSONObject accessParams, Long protocolId) throws Exception {
        String bucketName = accessParams.optString("BUCKET_NAME",null);
        String bucketRegion = accessParams.optString("BUCKET_REGION",null);
        String accessKey = accessParams.optString("CLIENT_KEY",null);
        String secretKey = accessParams.optString("SECRET_KEY",null);

        String importProtocolHandler = ImportProtocolUtils.getProtocolHandlerName(protocolId);
        ImportProtocolBean importProtocolBean = new ImportProtocolBean(accessKey, secretKey, bucketName, bucketRegion);
        importProtocolBean.setProtocolHandlerClass(importProtocolHandler);
        importProtocolBean.setProtocolId(protocolId);
        return importProtocolBean;
    }

    /**
     * An empty or absent USERNAME or PASSWORD becomes null, so {"USERNAME":""} gives a null user
     * name. The auth type is always set to DOMAIN.
     */
    public static ImportProtocolBean getHostProtocolBean(JSONObject accessParams, Long protocolId) throws Exception {
        String username = Strings.isNullOrEmpty(accessParams.optString("USERNAME",null)) ? null : accessParams.getString("USERNAME");
        String password = Strings.isNullOrEmpty(accessParams.optString("PASSWORD",null)) ? null : accessParams.getString("PASSWORD");

        ImportProtocolBean importProtocolBean = new ImportProtocolBean(protocolId, username, password);
        String importProtocolHandler = ImportProtocolUtils.getProtocolHandlerName(protocolId);
        importProtocolBean.setProtocolHandlerClass(importProtocolHandler);
        importProtocolBean.setAuthType("DOMAIN");

        return importProtocolBean;
    }

    /**
     * AUTH_TYPE defaults to DOMAIN, which falls into the default case and reads PASSWORD the same
     * way SSH does. A PORT that is absent or JSON null gives a null port, and getInt throws a
     * JSONException when it is present but not numeric.
     */
    public static ImportProtocolBean getSSHProtocolBean(JSONObject accessParams, Long protocolId, List<UploadedFileItem> uploadedFiles) throws Exception {


        String authType = accessParams.optString("AUTH_TYPE","DOMAIN");
        ImportProtocolBean importProtocolBean = new ImportProtocolBean(protocolId);
        String username = Strings.isNullOrEmpty(accessParams.optString("USERNAME",null)) ? null : accessParams.getString("USERNAME");
        Integer port = accessParams.isNull("PORT") ? null : accessParams.getInt("PORT");

        importProtocolBean.setAuthType(authType);
        importProtocolBean.setUsername(username);
        importProtocolBean.setPort(port);
        importProtocolBean.setProtocolHandlerClass(ImportProtocolUtils.getProtocolHandlerName(protocolId));

        switch(authType) {
            case "SSH_PRIVATE_KEY":
                // Key auth needs at least one uploaded item, and only the first is read. That item
                // must be a file part, not a form field, or status 7427 is thrown. Its whole
                // content is encrypted and kept as the private key, and the passphrase comes from
                // SSH_PRIVATE_KEY_PASSPHRASE or stays null.
                if (uploadedFiles != null && !uploadedFiles.isEmpty()) {
                    UploadedFileItem fileItem = uploadedFiles.get(0);
                    DiskFileItem diskFileItem = fileItem.getDiskFileItem();
                    if (diskFileItem.isFormField()) {
                        throw BaseStatusCode.getBaseStatusCode(7427);
                    }
                    importProtocolBean.setSshPrivateKey(CryptoUtil.encrypt(diskFileItem.getString()));
                    importProtocolBean.setSshPrivateKeyPassphrase(accessParams.optString("SSH_PRIVATE_KEY_PASSPHRASE",null));
                } else {
                    throw BaseStatusCode.getBaseStatusCode(7427);
                }
                break;
            case "SSH":
            default:
                importProtocolBean.setPassword(Strings.isNullOrEmpty(accessParams.optString("PASSWORD",null)) ? null : accessParams.getString("PASSWORD"));
                break;
        }
        return importProtocolBean;
    }

}
