/*
 * Resolves import-protocol metadata and builds the protocol handlers that list and fetch remote
 * log files. Protocol rows in ITSImportProtocols are looked up by id or name, and a source
 * configuration is joined to its protocol, file, log, collection and remote-node rows to fill an
 * ImportProtocolBean with device name, credential and extended info. resolveProtocolHandler and
 * getJsonFileList both read a handler class name from that table, load it through
 * WhitelistedReflectionHandler and call its (String, ImportProtocolBean,
 * DefaultImportLogProperties) constructor. getProtocolList serves a JSON protocol catalogue,
 * caching its text form after the first database read.
 */
package com.calvodex.itsf.common.logcollection.importlog.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.CredentialType;
import com.calvodex.ads.fw.common.credentials.handler.types.DomainCredentialHandler;
import com.calvodex.ads.fw.common.credentials.types.DomainCredentials;
import com.calvodex.ads.fw.common.credentials.types.Oauth2Credentials;
import com.calvodex.ads.fw.common.credentials.types.SSHCredentials;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.itsf.common.logcollection.importlog.properties.DefaultImportLogProperties;
import com.calvodex.itsf.common.logcollection.importlog.protocols.BaseProtocolHandler;
import com.calvodex.itsf.common.logcollection.importlog.protocols.ImportProtocolBean;
import com.calvodex.itsf.common.logcollection.importlog.protocols.list.extendedinfo.S3ProtocolExtendedInfo;
import com.calvodex.itsf.common.network.node.cache.NodeCacheHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.base.config.LogSourceConfigUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImportProtocolUtils {
    private static final Logger LOGGER = Logger.getLogger(ImportProtocolUtils.class.getName());

    /**
     * Returns PROTOCOL_NAME of the first row whose PROTOCOL_ID matches; a null column value comes
     * back as the string "null" because of String.valueOf.
     */
    public static String getProtocolName(Long protocolId) throws DataAccessException, BaseStatusCode {
        Criteria criteria = new Criteria(Column.getColumn("ITSImportProtocols", "PROTOCOL_ID"), protocolId, QueryConstants.EQUAL);
        DataObject protocolDataObject = PersistenceHandler.getPersistence().get("ITSImportProtocols", criteria);
        if (!protocolDataObject.isEmpty()) {
            Iterator<?> protocolIterator = protocolDataObject.getRows("ITSImportProtocols");
            if (protocolIterator.hasNext()) {
                Row protocolRow = (Row) protocolIterator.next();
                return String.valueOf(protocolRow.get("PROTOCOL_NAME"));
            }
        }
        // Reached when no row matches the id, including a null id that selects nothing.
        throw BaseStatusCode.getBaseStatusCode(Long.valueOf(1200012L));
    }

    /**
     * Same lookup as getProtocolName but returns the PROTOCOL_HANDLER column, the class name that
     * the reflection code below loads.
     */
    public static String getProtocolHandlerName(Long protocolId) throws BaseStatusCode, DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("ITSImportProtocols", "PROTOCOL_ID"), protocolId, QueryConstants.EQUAL);
        DataObject protocolDataObject = PersistenceHandler.getPersistence().get("ITSImportProtocols", criteria);
        if (!protocolDataObject.isEmpty()) {
            Iterator<?> protocolIterator = protocolDataObject.getRows("ITSImportProtocols");
            if (protocolIterator.hasNext()) {
                Row protocolRow = (Row) protocolIterator.next();
                return String.valueOf(protocolRow.get("PROTOCOL_HANDLER"));
            }
        }
        throw BaseStatusCode.getBaseStatusCode(Long.valueOf(1200012L));
    }

    /**
     * get Protocol & File config bean using its id
     *
     * @param sourceId Long
     * @return ImportProtocolBean
     */
    public static ImportProtocolBean getImportProtocolBeanFromDb(Long sourceId) throws DataAccessException, JSONException {
        SelectQuery selectQuery = LogSourceConfigUtil.getCommonSelectQuery();
        // The common query is widened with the import configuration tables so that the DataObject
        // overload below can walk from the source row to its related rows.
        ImportUtils.includeSelectQueryConfigurationInput(selectQuery);
        Criteria criteria = new Criteria(Column.getColumn("ITSImportSourceConfigurations", "SOURCE_ID"), sourceId, QueryConstants.EQUAL);
        selectQuery.setCriteria(criteria);
        return getImportProtocolBeanFromDb(PersistenceHandler.getPersistence().get(selectQuery));
    }

    /**
     * Returns null when the DataObject is empty or has no ITSImportSourceConfigurations row; only
     * the first source row is used.
     */
    public static ImportProtocolBean getImportProtocolBeanFromDb(DataObject dataObject) throws DataAccessException, JSONException {
        ImportProtocolBean importProtocolBean = null;
        if (!dataObject.isEmpty()) {
            Iterator<?> importSourceConfigurationIterator = dataObject.getRows("ITSImportSourceConfigurations");
            if (importSourceConfigurationIterator.hasNext()) {
                Row importSourceConfigurationRow = (Row) importSourceConfigurationIterator.next();
                // Each getRow call follows the join from the given row, so the file row must be
                // read before its log-configuration row and the collection row before its
                // remote-node mapping.
                Row protocolsRow = dataObject.getRow("ITSImportProtocols", importSourceConfigurationRow);
                Row importLogFileConfigRow = dataObject.getRow("ITSImportFileConfigurations", importSourceConfigurationRow);
                Row importLogConfigRow = dataObject.getRow("ITSImportLogConfigurations", importLogFileConfigRow);
                Row configuredCollectionRow = dataObject.getRow("ELAConfiguredLogCollection", importSourceConfigurationRow);
                Row remoteDeviceRow = dataObject.getRow("ITSCollectionVsRemoteNodeMapping", configuredCollectionRow);
                // The device name comes from the node cache, keyed by the NODE_INFO_ID of the
                // mapped remote node.
                String deviceAddress = NodeCacheHandler.getNetworkNodeInfo((Long) remoteDeviceRow.get("NODE_INFO_ID")).getName();

                Long credentialConfigID = (Long) configuredCollectionRow.get("AUTH_CREDENTIAL_ID");
                String protocolName = (String) protocolsRow.get("PROTOCOL_NAME");
                String protocolHandlerClass = (String) protocolsRow.get("PROTOCOL_HANDLER");
                Long protocolID = (Long) protocolsRow.get("PROTOCOL_ID");
                // IMPORT_TYPE "LOCAL" means the files are read from this machine, so no credential
                // is fetched below.
                boolean isLocalImport = importLogConfigRow.get("IMPORT_TYPE").equals("LOCAL");
                importProtocolBean = new ImportProtocolBean(protocolID);
                importProtocolBean.setProtocolName(protocolName);
                importProtocolBean.setProtocolHandlerClass(protocolHandlerClass);
                importProtocolBean.setDeviceName(deviceAddress);
                // Credential failures are caught and logged, so the bean is still returned, just
                // without a credential.
                try {
                    BaseCredential credential = null;
                    // An explicitly configured AUTH_CREDENTIAL_ID wins; otherwise a default
                    // credential is looked up by protocol name and device address.
                    if (!isLocalImport) {
                        if (credentialConfigID != null) {
                            credential = CredentialHandler.getCredential(credentialConfigID);
                        } else {
                            credential = ImportUtils.getDefaultCredential(protocolName, deviceAddress);
                        }
                    }
                    if (credential != null) {
                        CredentialType credentialType = credential.getCredentialType();
                        if (credentialType != null) {
                            // Only the types named here get a credential set; any other non-null
                            // type leaves the bean without one.
                            switch (credentialType.getType()) {
                                case "DOMAIN":
                                    // The username format is reset before the credential is
                                    // attached, so the bean receives the already reformatted
                                    // object.
                                    DomainCredentialHandler.reSetUserNameFormat((DomainCredentials) credential, null);
                                    importProtocolBean.setCredential(credential);
                                    break;
                                case "OAUTH2":
                                case "AWS": {
                                    // The assert is checked only when the JVM runs with assertions
                                    // enabled; the cast on the next line does the real type check.
                                    assert credential instanceof Oauth2Credentials;
                                    Oauth2Credentials oauth2Credential = (Oauth2Credentials) credential;
                                    importProtocolBean.setCredential(oauth2Credential);

                                    //Get the bucket details as extended info
                                    Row awsExtendedInfoRow = dataObject.getRow("ITSAwsExtendedInfo", importSourceConfigurationRow);
                                    S3ProtocolExtendedInfo extendedInfo = new S3ProtocolExtendedInfo();
                                    extendedInfo.setBucketName((String) awsExtendedInfoRow.get("BUCKET_NAME"));
                                    extendedInfo.setBucketRegion((String) awsExtendedInfoRow.get("BUCKET_LOCATION"));
                                    importProtocolBean.setExtendedInfo(extendedInfo);
                                    break;
                                }
                                case "SSH":
                                case "SSH_PRIVATE_KEY":
                                    assert credential instanceof SSHCredentials;
                                    importProtocolBean.setCredential(credential);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // A credential without a type is attached unchanged.
                            importProtocolBean.setCredential(credential);
                        }
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception while getting protocol :", e);
                }
            }
        }
        // Null when no source configuration row was found.
        return importProtocolBean;
    }

    /**
     * method to get fileJSON.
     *
     * @param isDir    boolean
     * @param location String
     * @param fileName String
     * @param size     long
     * @return JSONObject
     */
    public static JSONObject getFileJSONObject(boolean isDir, String location, String fileName, long size) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("isDir", isDir);
        jsonObject.put("size", size);
        // The id keeps only ASCII letters and digits of location plus file name, e.g. "C:\logs\" +
        // "app.log" gives "Clogsapplog".
        jsonObject.put("id", (location + fileName).replaceAll("[^a-zA-Z0-9]", ""));
        // Backslashes become forward slashes for display, e.g. "sub\app.log" shows as
        // "sub/app.log".
        jsonObject.put("display_name", fileName.replace("\\", "/"));
        return jsonObject;
    }

    /**
     * check whether ipAddress is local or not.
     *
     * @param ipAddress String
     * @return boolean
     */
    public static boolean isIpAddressLocal(String ipAddress) {
        try {
            // Throws UnknownHostException when the name cannot be resolved, which the catch turns
            // into false.
            InetAddress addr = InetAddress.getByName(ipAddress);
            // Local when the resolved host name matches this machine's host name, ignoring case,
            // or when the address is a loopback address such as 127.0.0.1.
            boolean status = addr.getHostName().equalsIgnoreCase(InetAddress.getLocalHost().getHostName())
                    || addr.isLoopbackAddress();
            if (!status) {
                // Fallback compares textual IP addresses, covering hosts whose names differ but
                // which resolve to this machine's address.
                status = addr.getHostAddress().equals(InetAddress.getLocalHost().getHostAddress());
            }
            return status;
        } catch (UnknownHostException e) {
            LOGGER.log(Level.SEVERE, "Exception occurred", e);
            return false;
        }
    }

    /**
     * get Protocol id from Protocol name
     *
     * @param protocolName String
     * @return Long
     * @throws BaseStatusCode
     * @throws DataAccessException
     */
    public static Long getProtocolId(String protocolName) throws BaseStatusCode, DataAccessException {
        // A null or empty name throws the same status code as an unknown name, so callers cannot
        // tell the two apart.
        if (protocolName != null && !protocolName.isEmpty()) {
            Criteria criteria = new Criteria(Column.getColumn("ITSImportProtocols", "PROTOCOL_NAME"), protocolName, QueryConstants.EQUAL);
            DataObject protocolDataObject = PersistenceHandler.getPersistence().get("ITSImportProtocols", criteria);
            if (!protocolDataObject.isEmpty()) {
                Iterator<?> protocolIterator = protocolDataObject.getRows("ITSImportProtocols");
                if (protocolIterator.hasNext()) {
                    Row protocolRow = (Row) protocolIterator.next();
                    // NumberUtils.toLong returns 0 when the text is not a valid long, so a null
                    // PROTOCOL_ID yields 0 rather than an exception.
                    return NumberUtils.toLong(String.valueOf(protocolRow.get("PROTOCOL_ID")));
                }
            }
        } else {
            throw BaseStatusCode.getBaseStatusCode(Long.valueOf(1200012L));
        }
        // Reached when a non-empty name matches no protocol row.
        throw BaseStatusCode.getBaseStatusCode(Long.valueOf(1200012L));
    }

    public static BaseProtocolHandler resolveProtocolHandler(DefaultImportLogProperties logProperties) throws DataAccessException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, BaseStatusCode, IOException, JSONException {
        long sourceId = logProperties.getSourceId();
        ImportProtocolBean importProtocolBean = logProperties.getImportProtocolBean();
        // A negative source id with a supplied bean stands for a configuration not yet stored, so
        // only the handler class name is filled in from the bean's protocol id.
        if (sourceId < 0 && importProtocolBean != null) {
            String importProtocolHandler = getProtocolHandlerName(importProtocolBean.getProtocolId());
            importProtocolBean.setProtocolHandlerClass(importProtocolHandler);
        } else {
            // Local imports get a fresh bean whose handler name is looked up from the protocol id
            // that the no-argument constructor leaves, with the linked device as its device name.
            if (logProperties.isLocalImport()) {
                importProtocolBean = new ImportProtocolBean();
                importProtocolBean.setProtocolHandlerClass(getProtocolHandlerName(importProtocolBean.getProtocolId()));
                importProtocolBean.setDeviceName(logProperties.getLinkedDeviceName());
            } else {
                // Saved remote sources rebuild the whole bean, credential included, from the
                // database.
                importProtocolBean = getImportProtocolBeanFromDb(sourceId);
            }
        }
        WhitelistedReflectionHandler whitelistedReflectionHandler = new WhitelistedReflectionHandler();
        // The class is loaded through the whitelisted reflection helper, with
        // BaseProtocolHandler's class name passed alongside the handler name.
        Class<?> dynamicClass = whitelistedReflectionHandler.forName(importProtocolBean.getProtocolHandlerClass(), BaseProtocolHandler.class.getName(), "");
        // A null class means the handler name could not be loaded, and it is reported with the
        // same status code as an unknown protocol.
        if (dynamicClass == null) {
            throw BaseStatusCode.getBaseStatusCode(Long.valueOf(1200012L));
        }
        // Each handler class must declare a public constructor taking file path, bean and
        // properties, or getConstructor throws NoSuchMethodException.
        BaseProtocolHandler model = (BaseProtocolHandler) dynamicClass.getConstructor(String.class, ImportProtocolBean.class, DefaultImportLogProperties.class).newInstance(logProperties.getCompleteFilePath(), importProtocolBean, logProperties);
        //Let the handler build the extended info when none was loaded
        if (importProtocolBean.getExtendedInfo() == null) {
            // Extended info already loaded from the database, such as S3 bucket details, is kept;
            // otherwise the handler builds it from the request parameters and credential.
            importProtocolBean.setExtendedInfo(model.getExtendedInfo(logProperties.getRequestParams(), importProtocolBean.getCredential()));
        }
        // Null is returned when the handler reports that the target file does not exist, so
        // callers must check the result.
        if (model.checkFileExistence()) {
            return model;
        }
        return null;
    }

    public static ArrayList<JSONObject> getJsonFileList(JSONObject params, JSONObject returnObject, String filePath, Long protocolId) throws Exception {
        ImportProtocolBean importProtocolBean = new ImportProtocolBean(protocolId);
        String importProtocolHandler = getProtocolHandlerName(protocolId);
        importProtocolBean.setProtocolHandlerClass(importProtocolHandler);
        // params must contain COMMON_PARAMS.CREDENTIAL_JSON.REMOTE_DEVICE as nested objects; a
        // missing level makes getJSONObject throw JSONException.
        JSONObject credentialJson = params.getJSONObject("COMMON_PARAMS").getJSONObject("CREDENTIAL_JSON");
        BaseCredential credential = ImportUtils.getCredential(params);
        // DEVICE_NAME is optional and leaves the bean's device name unset when absent.
        String deviceName = credentialJson.getJSONObject("REMOTE_DEVICE").optString("DEVICE_NAME", null);
        if (deviceName != null) {
            importProtocolBean.setDeviceName(deviceName);
        }
        importProtocolBean.setCredential(credential);
        WhitelistedReflectionHandler whitelistedReflectionHandler = new WhitelistedReflectionHandler();
        Class<?> dynamicClass = whitelistedReflectionHandler.forName(importProtocolBean.getProtocolHandlerClass(), BaseProtocolHandler.class.getName(), "");
        // No import properties exist when browsing files, so the handler is built with null in
        // that argument.
        BaseProtocolHandler model = (BaseProtocolHandler) dynamicClass.getConstructor(String.class, ImportProtocolBean.class, DefaultImportLogProperties.class).newInstance(filePath, importProtocolBean, null);
        // Extended info always comes from the handler here, since this bean never reads a database
        // row.
        importProtocolBean.setExtendedInfo(model.getExtendedInfo(params, credential));
        ArrayList<JSONObject> jsonObjects = model.listFiles(filePath, returnObject);
        // The handler is closed after listing, so the returned list does not depend on a live
        // connection.
        model.close();
        return jsonObjects;
    }

    public static JSONArray getProtocolList() throws DataAccessException, JSONException {
        // A cached string is parsed into a new JSONArray on each call, so callers may change the
        // result without affecting the cache.
        String protocolListString = (String) CacheHandler.get("IMPORT_PROTOCOL_DETAILS_CACHE");
        if (protocolListString != null) {
            return new JSONArray(protocolListString);
        }
        JSONArray protocolList = new JSONArray();
        // The AWS-S3 protocol is left out of the catalogue.
        Criteria protocolCriteria = new Criteria(Column.getColumn("ITSImportProtocols", "PROTOCOL_NAME"), "AWS-S3", QueryConstants.NOT_EQUAL);
        // One read pulls protocols, their credential-type mappings and the auth-type names, and
        // the loop below walks those joins in memory.
        DataObject dataObject = PersistenceHandler.getPersistenceLite().get(Arrays.asList("ITSImportProtocols", "ITSFImportProtocolToCredentialType", "ADSAuthCredentialTypes"), protocolCriteria);
        if (!dataObject.isEmpty()) {
            Iterator<?> protocolsIterator = dataObject.getRows("ITSImportProtocols");
            while (protocolsIterator.hasNext()) {
                Row protocols = (Row) protocolsIterator.next();

                Long protocolId = Long.parseLong(protocols.get("PROTOCOL_ID").toString());
                String protocolName = (String) protocols.get("PROTOCOL_NAME");
                // DEFAULT_PORT is parsed from its text form; a null column value would throw
                // NullPointerException on toString.
                Integer protocolDefaultPort = Integer.parseInt(protocols.get("DEFAULT_PORT").toString());
                Boolean supportCustomPort = (Boolean) protocols.get("SUPPORT_CUSTOM_PORT");
                Boolean supportDefaultAuth = (Boolean) protocols.get("SUPPORT_DEFAULT_AUTH");

                JSONObject protocolObject = new JSONObject();
                protocolObject.put("PROTOCOL_ID", protocolId);
                protocolObject.put("PROTOCOL_NAME", protocolName);
                protocolObject.put("DEFAULT_PORT", protocolDefaultPort);
                protocolObject.put("SUPPORT_CUSTOM_PORT", supportCustomPort);
                protocolObject.put("SUPPORT_DEFAULT_AUTH", supportDefaultAuth);

                // Each protocol lists its supported auth type names by following every mapping row
                // to its ADSAuthCredentialTypes row, e.g. a protocol mapped to two types gets a
                // two-element array.
                Iterator<?> mappingRows = dataObject.getRows("ITSFImportProtocolToCredentialType", protocols);
                JSONArray supportedAuthTypes = new JSONArray();
                while (mappingRows.hasNext()) {
                    Row mappingRow = (Row) mappingRows.next();
                    Row authTypeRow = dataObject.getRow("ADSAuthCredentialTypes", mappingRow);
                    supportedAuthTypes.put(authTypeRow.get("AUTH_TYPE_NAME"));
                }
                protocolObject.put("SUPPORTED_AUTH_TYPES", supportedAuthTypes);
                protocolList.put(protocolObject);
            }
        }
        // The text form is cached even when no protocols were found, so later calls return "[]"
        // without querying.
        CacheHandler.put("IMPORT_PROTOCOL_DETAILS_CACHE", protocolList.toString());
        return protocolList;
    }
}
