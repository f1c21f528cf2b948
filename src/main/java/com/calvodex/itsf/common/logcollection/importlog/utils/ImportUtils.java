/*
 * Static helpers behind log import: they read import settings from the ITSImport* tables with
 * joined select queries, build DefaultImportLogProperties from them, choose the processor,
 * credential and file fetcher for a run, and write status, audit and format-config changes back.
 * getLogPropertiesForImportSchedule depends on includeSelectQueryConfigurationInput for its joins,
 * on getLogProperties for the properties object and on isFirstScan for the first-scan flag.
 * checkAndUpdate either updates the newest audit rows in place or falls back to updateStatus and
 * inserts new audit rows. validateFeatureLimit counts imports through getImportRunningStatusArray
 * and getTotalNoOfConfiguredImports. The only shared state is the extension-pattern list that
 * isValidFileFormat fills lazily.
 */
package com.calvodex.itsf.common.logcollection.importlog.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.types.DomainCredentialHandler;
import com.calvodex.ads.fw.common.credentials.types.DomainCredentials;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.feature.FeatureAdapter;
import com.calvodex.ads.fw.common.logtypefields.Field;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.credential.cloudaccounts.aws.AWSCredentialsManager;
import com.calvodex.itsf.common.log.parser.format.ParserFormatIdentifier;
import com.calvodex.itsf.common.logcollection.common.properties.CommonLogProperties;
import com.calvodex.itsf.common.logcollection.importlog.adapter.ImportLogAdapterHandler;
import com.calvodex.itsf.common.logcollection.importlog.constants.ImportConstants;
import com.calvodex.itsf.common.logcollection.importlog.constants.ImportStatus;
import com.calvodex.itsf.common.logcollection.importlog.details.ImportLogDetails;
import com.calvodex.itsf.common.logcollection.importlog.file.BasicImportFileFetcher;
import com.calvodex.itsf.common.logcollection.importlog.file.ImportFile;
import com.calvodex.itsf.common.logcollection.importlog.file.ImportFileFetchAdapter;
import com.calvodex.itsf.common.logcollection.importlog.filepattern.DynamicPattern;
import com.calvodex.itsf.common.logcollection.importlog.filepattern.PatternDetailsBean;
import com.calvodex.itsf.common.logcollection.importlog.filepattern.PatternUtils;
import com.calvodex.itsf.common.logcollection.importlog.filter.ImportFilterHandler;
import com.calvodex.itsf.common.logcollection.importlog.filter.ImportFilters;
import com.calvodex.itsf.common.logcollection.importlog.processor.CommonImportProcessor;
import com.calvodex.itsf.common.logcollection.importlog.processor.DefaultImportProcessor;
import com.calvodex.itsf.common.logcollection.importlog.properties.DefaultImportLogProperties;
import com.calvodex.itsf.common.logcollection.importlog.protocols.ImportProtocolBean;
import com.calvodex.itsf.common.logcollection.logcollector.jdk.JDKCommonCollector;
import com.calvodex.itsf.common.logformats.util.LogFormatUtil;
import com.calvodex.itsf.common.network.node.cache.NetworkNodeInfo;
import com.calvodex.itsf.common.network.node.cache.NodeCacheHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.base.config.LogSourceConfigUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.util.Constants;
import com.calvodex.itsf.common.settings.logsourceconfig.util.ITSFFormatUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This util will have the import log specific methods which are used in import page.
 */
public class ImportUtils {

    /**
     * Upper-cased extension regexes loaded from ITSImportFileTypeFilter. Only isValidFileFormat
     * fills this list, and only while it is empty, and nothing here ever clears it. Table rows
     * added after the first successful load are therefore not seen. If the table is empty, the
     * load is tried again on every call.
     */
    private static final ArrayList<Pattern> SUPPORTED_FILE_EXTENSION_PATTERNS = new ArrayList<>();
    private static final Logger LOGGER = Logger.getLogger(ImportUtils.class.getName());

    /**
     * @param protocolName - Protocol Name
     * @return DataObject which has the corresponding row for the protocol.
     * @throws DataAccessException
     */
    public static DataObject getProtocolInfoDO(String protocolName) throws DataAccessException {
        // Plain equality on PROTOCOL_NAME against ITSImportProtocols alone, with no joins, so the
        // result holds only that table's matching rows.
        Criteria criteria = new Criteria(Column.getColumn("ITSImportProtocols", "PROTOCOL_NAME"), protocolName, QueryConstants.EQUAL);
        return PersistenceHandler.getPersistence().get("ITSImportProtocols", criteria);
    }

    /**
     * Builds the run properties for one import source from a single joined query. Each getRow call
     * below takes the first matching row, so the caller's criteria should narrow the result to one
     * source; with several sources, the values come from whichever source row is first. The
     * criteria may name any table joined by includeSelectQueryConfigurationInput.
     */
    public static DefaultImportLogProperties getLogPropertiesForImportSchedule(Criteria criteria) throws DataAccessException, BaseStatusCode, JSONException {
        SelectQuery selectQuery = LogSourceConfigUtil.getCommonSelectQuery();
        // The joins and select columns must be added before the query runs, because every getRow
        // call below reads tables that exist in the result only through these joins.
        includeSelectQueryConfigurationInput(selectQuery);
        selectQuery.setCriteria(criteria);
        DataObject dataObject = PersistenceHandler.getPersistence().get(selectQuery);
        // Each getRow(table, parentRow) follows the join from the given parent row. The source
        // configuration row therefore anchors the file, log, collection and format rows. The
        // remote-node and Windows-mapping tables are left-joined, so their rows can be null.
        Row importLogSourceConfigRow = dataObject.getRow("ITSImportSourceConfigurations");
        Row importLogFileConfigRow = dataObject.getRow("ITSImportFileConfigurations", importLogSourceConfigRow);
        Row importLogConfigRow = dataObject.getRow("ITSImportLogConfigurations", importLogFileConfigRow);
        Row importConfiguredCollectionRow = dataObject.getRow("ELAConfiguredLogCollection", importLogSourceConfigRow);
        Row importRemoteDeviceMappingRow = dataObject.getRow("ITSCollectionVsRemoteNodeMapping", importConfiguredCollectionRow);
        Row importLogConfiguredFormatsTable = dataObject.getRow("ELAConfiguredLogFormats", importLogSourceConfigRow);
        Row ImportWindowsLogTypeMappingRow = dataObject.getRow("ITSImportToWindowsLogTypeMapping", importLogConfigRow);

        // IMPORT_STATUS decides below whether the run is a continuous import or carries a one-off
        // status code.
        Long status = (Long) importLogConfigRow.get("IMPORT_STATUS");
        String filePath = (String) importLogFileConfigRow.get("FILE_DIRECTORY");
        String fileName = (String) importLogFileConfigRow.get("FILE_NAME");
        String importType = (String) importLogConfigRow.get("IMPORT_TYPE");
        Long formatConfigId = (Long) importLogSourceConfigRow.get("FORMAT_CONFIG_ID");
        Long sourceId = (Long) importLogSourceConfigRow.get("SOURCE_ID");
        Long protocolID = (Long) importLogSourceConfigRow.get("PROTOCOL_ID");
        // The dynamic file-name pattern is read from the ITSImportDynamicFileNamePattern rows in
        // the same DataObject, which is left-joined on FILE_CONFIG_ID.
        DynamicPattern dynamicPattern = PatternUtils.getDynamicPattern(dataObject);
        ImportFile importFile = new ImportFile(filePath, importType);
        importFile.setFilename(fileName);
        importFile.setPatternDetailsBean(new PatternDetailsBean(dynamicPattern));
        // getLogProperties("DEFAULT") always builds a DefaultImportLogProperties, so this cast
        // holds. init(importFile) runs before every setter that follows.
        DefaultImportLogProperties logProperty = (DefaultImportLogProperties) ImportUtils.getLogProperties("DEFAULT");
        logProperty.init(importFile);
        logProperty.setSourceId(sourceId);
        logProperty.setAppId(formatConfigId);
        logProperty.setCollectionConfigId((Long) importConfiguredCollectionRow.get("COLLECTION_CONFIG_ID"));
        // Only the exact string "LOCAL" marks a local import; any other IMPORT_TYPE value is
        // treated as remote.
        logProperty.setLocalImport(importType.equals("LOCAL"));
        // A stored CONTINUOUS_SCANNING code sets the continuous flag and is not copied into the
        // status, so the properties keep their own status value. Every other stored code is copied
        // as it is.
        if (status.equals(ImportStatus.CONTINUOUS_SCANNING.getStatusCode())) {
            logProperty.setContinuousImport(true);
        } else {
            logProperty.setStatus(status);
        }
        // With no PARSER_FORMAT_ID, the format id becomes -1L, so later code sees a number rather
        // than null.
        if (importLogConfigRow.get("PARSER_FORMAT_ID") != null) {
            logProperty.setLogFormatId((Long) importLogConfigRow.get("PARSER_FORMAT_ID"));
        } else {
            logProperty.setLogFormatId(-1L);
        }
        // The Windows log-type mapping is optional. The Windows log type is set only when the
        // mapping row exists and LogFormatUtil resolves its EVT_FORMAT_ID to a name.
        if (ImportWindowsLogTypeMappingRow != null) {
            Long evtFormatId = (Long) ImportWindowsLogTypeMappingRow.get("EVT_FORMAT_ID");
            String windowsLogType = LogFormatUtil.getWindowsLogType(evtFormatId);
            if (windowsLogType != null) {
                logProperty.setWindowsLogType(windowsLogType);
            }
        }
        // A protocol bean is built only for sources that have a PROTOCOL_ID. It is read from the
        // same DataObject, which already carries the protocol and credential tables selected by
        // includeSelectQueryConfigurationInput.
        if (protocolID != null) {
            ImportProtocolBean importProtocolBean = ImportProtocolUtils.getImportProtocolBeanFromDb(dataObject);
            logProperty.setImportProtocolBean(importProtocolBean);
        }
        logProperty.setAttachedDeviceId((Long) importLogConfiguredFormatsTable.get("DEVICE_ID"));
        NetworkNodeInfo info = NodeCacheHandler.getNetworkNodeInfo((Long) importRemoteDeviceMappingRow.get("NODE_INFO_ID"));
        logProperty.setLinkedDeviceName(info.getName());
        logProperty.setLinkedDeviceDisplayName(info.getDisplayname() == null ? info.getName() : info.getDisplayname());
        logProperty.setAuditType(Constants.AuditType.IMPORT);
        logProperty.setMarkerType(Constants.MarkerType.IMPORT);
        logProperty.setImportFilters(ImportFilterHandler.getHandlerClassInstanceFromId(logProperty.getSourceId()));
        logProperty.setThrowAway((Boolean) importLogConfigRow.get("SHORT_TERM_IMPORT"));
        logProperty.setEncoding((String) importLogFileConfigRow.get("FILE_ENCODING"));
        logProperty.setTimeZone((String) importConfiguredCollectionRow.get("TIME_ZONE"));
        // isFirstScan issues a separate query. It returns true until the source's collection
        // configuration has at least one ITSLogCollectionDetails row.
        logProperty.setFirstScan(ImportUtils.isFirstScan(sourceId));
        return logProperty;
    }


    /**
     * Based on the report id of the logProperties, we will get the importProcessor class and creates its object.
     *
     * @param importLogProperties - logProperties which will have the report id and we can get the log collector class name from it.
     * @return ImportProcessor class obtained from the log collector class name. If no class found, the Default ImportProcessor class is returned.
     */
    public static CommonImportProcessor getImportProcessor(CommonLogProperties importLogProperties) {
        CommonImportProcessor importProcessor = null;
        String className = null;
        try {
            // Maps the properties' report id to a collector class through
            // ITSLogFormatToLogCollectorMapping. If several rows match, only the first one found
            // by the iterator is used.
            DataObject dod = DBHandler.getPersistenceObject()
                    .get("ITSLogFormatToLogCollectorMapping",
                            new Criteria(Column.getColumn("ITSLogFormatToLogCollectorMapping", "FORMAT_ID"), importLogProperties.getReportId(), QueryConstants.EQUAL));
            Iterator<?> iterator = dod.getRows("ITSLogFormatToLogCollectorMapping");

            if (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                className = row.get("LOGCOLLECTOR_CLASS").toString();
            }

            if (className != null) {
                WhitelistedReflectionHandler whitelistedReflectionHandler = new WhitelistedReflectionHandler();
                whitelistedReflectionHandler.forName(className, CommonImportProcessor.class.getName(), JDKCommonCollector.class.getName());
                importProcessor = (CommonImportProcessor) whitelistedReflectionHandler.getDeclaredMethod("getInstance", "getInstance").invoke(null);
            }
        } catch (Exception e) {
            // Any failure, such as an unmapped format, a class not accepted by the whitelist or an
            // invocation error, is only logged. Control then reaches the default fallback below.
            LOGGER.log(Level.SEVERE, "Exception occurred while getting import processor", e);
        }

        // The default processor is used both when no mapping row exists and when the lookup
        // failed, so this method never returns null.
        if (importProcessor == null) {
            importProcessor = DefaultImportProcessor.getInstance();
        }
        return importProcessor;
    }

    /**
     * Adds to the caller's query every join and column that getLogPropertiesForImportSchedule
     * reads, and returns that same query object. The inner joins mean a source missing its host,
     * configured format, file configuration, log configuration or collection drops out of the
     * result entirely. The left-joined tables are optional and may be absent for a source.
     */
    public static SelectQuery includeSelectQueryConfigurationInput(SelectQuery query, Long... identity) {
        // Hosts is joined but none of its columns are selected below, so it only limits the rows
        // to formats whose DEVICE_ID matches a host.
        query.addJoin(new Join("Hosts", "ELAConfiguredLogFormats", new String[]{"HOST_ID"}, new String[]{"DEVICE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ELAConfiguredLogFormats", "ITSImportSourceConfigurations", new String[]{"FORMAT_CONFIG_ID"}, new String[]{"FORMAT_CONFIG_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ITSImportSourceConfigurations", "ITSImportProtocols", new String[]{"PROTOCOL_ID"}, new String[]{"PROTOCOL_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("ITSImportSourceConfigurations", "ITSImportFileConfigurations", new String[]{"SOURCE_ID"}, new String[]{"SOURCE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ITSImportFileConfigurations", "ITSImportDynamicFileNamePattern", new String[]{"FILE_CONFIG_ID"}, new String[]{"FILE_CONFIG_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("ITSImportFileConfigurations", "ITSImportLogConfigurations", new String[]{"FILE_CONFIG_ID"}, new String[]{"FILE_CONFIG_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ITSImportSourceConfigurations", "ELAConfiguredLogCollection", new String[]{"COLLECTION_CONFIG_ID"}, new String[]{"COLLECTION_CONFIG_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ELAConfiguredLogCollection", "ITSCollectionVsRemoteNodeMapping", new String[]{"COLLECTION_CONFIG_ID"}, new String[]{"COLLECTION_CONFIG_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("ITSImportSourceConfigurations", "ITSAwsExtendedInfo", new String[]{"SOURCE_ID"}, new String[]{"SOURCE_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("ITSImportLogConfigurations", "ITSImportToWindowsLogTypeMapping", new String[]{"IMPORT_ID"}, new String[]{"IMPORT_ID"}, Join.LEFT_JOIN));

        // The credential chain is left-joined, so sources without stored credentials still match.
        // These rows give ImportProtocolUtils.getImportProtocolBeanFromDb the data it needs for
        // domain, key-based, OAuth2 or SSH authentication.
        query.addJoin(new Join("ELAConfiguredLogCollection", "ADSAuthCredentials", new String[]{"AUTH_CREDENTIAL_ID"}, new String[]{"AUTH_CREDENTIAL_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("ADSAuthCredentials", "ADSAuthCredentialTypes", new String[]{"AUTH_TYPE_ID"}, new String[]{"AUTH_TYPE_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("ADSAuthCredentials", "ADSDomainAuthCredentials", new String[]{"AUTH_CREDENTIAL_ID"}, new String[]{"AUTH_CREDENTIAL_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("ADSDomainAuthCredentials", "ADSCredentials", new String[]{"CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("ADSAuthCredentials", "ADSKeyBasedAuthCredentials", new String[]{"AUTH_CREDENTIAL_ID"}, new String[]{"AUTH_CREDENTIAL_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("ADSAuthCredentials", "ADSOAuth2AuthCredentials", new String[]{"AUTH_CREDENTIAL_ID"}, new String[]{"AUTH_CREDENTIAL_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("ADSAuthCredentials", "ADSSSHAuthCredentials", new String[]{"AUTH_CREDENTIAL_ID"}, new String[]{"AUTH_CREDENTIAL_ID"}, Join.LEFT_JOIN));

        // Every column of each joined table except Hosts is selected, so the Row objects read
        // later carry all their fields.
        query.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "*"));
        query.addSelectColumn(Column.getColumn("ITSImportSourceConfigurations", "*"));
        query.addSelectColumn(Column.getColumn("ITSImportProtocols", "*"));
        query.addSelectColumn(Column.getColumn("ITSImportFileConfigurations", "*"));
        query.addSelectColumn(Column.getColumn("ITSImportDynamicFileNamePattern", "*"));
        query.addSelectColumn(Column.getColumn("ITSImportLogConfigurations", "*"));
        query.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "*"));
        query.addSelectColumn(Column.getColumn("ITSAwsExtendedInfo", "*"));
        query.addSelectColumn(Column.getColumn("ITSImportToWindowsLogTypeMapping", "*"));
        query.addSelectColumn(Column.getColumn("ADSAuthCredentials", "*"));
        query.addSelectColumn(Column.getColumn("ADSAuthCredentialTypes", "*"));
        query.addSelectColumn(Column.getColumn("ADSDomainAuthCredentials", "*"));
        query.addSelectColumn(Column.getColumn("ADSCredentials", "*"));
        query.addSelectColumn(Column.getColumn("ADSKeyBasedAuthCredentials", "*"));
        query.addSelectColumn(Column.getColumn("ADSOAuth2AuthCredentials", "*"));
        query.addSelectColumn(Column.getColumn("ADSSSHAuthCredentials", "*"));
        query.addSelectColumn(Column.getColumn("ITSCollectionVsRemoteNodeMapping", "*"));
        return query;
    }

    public static JSONObject getServerInfo() {
        // The server details come from the active import-log adapter; getDefaultCredential reads
        // IS_DEFAULT_AUTHENTICATION_ALLOWED from this JSON.
        return ImportLogAdapterHandler.getImportLogAdapter().getServerDetails();
    }

    /**
     * Returns true as soon as one Unicode letter or digit appears, so "---" gives false and "--a"
     * or "é" gives true. An empty line gives false.
     */
    public static boolean hasAlphanumericCharacter(String line) {
        char[] charArray = line.toCharArray();
        for (char c : charArray) {
            if (Character.isLetterOrDigit(c)) {
                return true;
            }
        }
        return false;
    }


    public static int getDefFileEncodingKey(JSONArray supportedFileEncodings) throws JSONException {
        // Looks up the position of DefaultImportLogProperties.DEFAULT_FILE_ENCODING in the
        // supported list, or -1 when it is not listed.
        return getFileEncodingKey(DefaultImportLogProperties.DEFAULT_FILE_ENCODING, supportedFileEncodings);
    }

    /**
     * A linear scan that returns the array index of the first entry whose "key" equals the
     * encoding, not the key itself. For [{"key":"UTF-8"},{"key":"UTF-16"}] and "UTF-16", it
     * returns 1; an unlisted encoding returns -1.
     */
    public static int getFileEncodingKey(String encoding, JSONArray supportedFileEncodings) throws JSONException {
        for (int id = 0; id < supportedFileEncodings.length(); id++) {
            JSONObject object = supportedFileEncodings.getJSONObject(id);
            if (object.optString("key", null).equals(encoding)) {
                return id;
            }
        }
        return -1;
    }

    /**
     * This will check whether the file extension is allowed or not based on the ITSImportFileTypeFilter table values.
     * Add new supporting file extension in the table if required.
     *
     * @param fileNameExtension File name extension
     * @return true if allowed else false.
     * @throws DataAccessException
     */
    public static boolean isValidFileFormat(String fileNameExtension) throws DataAccessException {
        // The pattern list loads on the first call that finds it empty. The whole table is read
        // with a null criteria.
        if (SUPPORTED_FILE_EXTENSION_PATTERNS.size() == 0) {
            DataObject dataObject = PersistenceHandler.getPersistence().get("ITSImportFileTypeFilter", (Criteria) null);
            if (!dataObject.isEmpty()) {
                Iterator<?> fileExtensionsIterator = dataObject.getRows("ITSImportFileTypeFilter");
                while (fileExtensionsIterator.hasNext()) {
                    Row fileExtensionsRow = (Row) fileExtensionsIterator.next();
                    // Each extension is upper-cased and compiled as a regular expression, so table
                    // entries may use regex syntax. Matching is case-sensitive and uses find(),
                    // which looks for a substring. The pattern "CSV" therefore matches "CSV" and
                    // "XCSVX" but not "csv", so callers must pass upper-case extensions.
                    String extension = ((String) fileExtensionsRow.get("FILE_EXTENSION")).toUpperCase();
                    SUPPORTED_FILE_EXTENSION_PATTERNS.add(Pattern.compile(extension));
                }
            }
        }
        // A null or empty extension returns true at the first pattern, but only if at least one
        // pattern was loaded. With an empty list, the loop never runs and every input, empty or
        // not, gives false.
        for (Pattern pattern : SUPPORTED_FILE_EXTENSION_PATTERNS) {
            if (!StringUtil.isNullOrEmpty(fileNameExtension)) {
                Matcher matcher = pattern.matcher(fileNameExtension);
                if (matcher.find()) {
                    return true;
                }
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the JSON that describes a format mismatch for one source. FILE_ID is always present.
     * FORMAT_NAME, FILE_NAME and DEVICE_NAME are added when their tables appear in the result.
     * SUPPORTED_FORMAT is added only when the newest import details row holds a readable
     * MATCHED_FORMAT_ID.
     */
    public static JSONObject getMisMatchFormatDetails(Long sourceId) throws DataAccessException, JSONException {
        JSONObject result = new JSONObject().put("FILE_ID", sourceId);
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ITSImportSourceConfigurations"));
        selectQuery.addJoin(new Join("ITSImportSourceConfigurations", "ELAConfiguredLogCollection", new String[]{"COLLECTION_CONFIG_ID"}, new String[]{"COLLECTION_CONFIG_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("ELAConfiguredLogCollection", "ELAConfiguredLogFormats", new String[]{"FORMAT_CONFIG_ID"}, new String[]{"FORMAT_CONFIG_ID"}, Join.LEFT_JOIN));
        // This is the only inner join, so a source whose configured format has no Hosts row yields
        // an empty result and only FILE_ID is returned.
        selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "Hosts", new String[]{"DEVICE_ID"}, new String[]{"HOST_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ELAConfiguredLogCollection", "ITSCollectionVsRemoteNodeMapping", new String[]{"COLLECTION_CONFIG_ID"}, new String[]{"COLLECTION_CONFIG_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("ITSCollectionVsRemoteNodeMapping", "ELANetworkNodeInfo", new String[]{"NODE_INFO_ID"}, new String[]{"NODE_INFO_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("ITSImportSourceConfigurations", "ITSImportFileConfigurations", new String[]{"SOURCE_ID"}, new String[]{"SOURCE_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("ITSImportFileConfigurations", "ITSImportLogConfigurations", new String[]{"FILE_CONFIG_ID"}, new String[]{"FILE_CONFIG_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("ITSImportSourceConfigurations", "ITSLogCollectionDetails", new String[]{"COLLECTION_CONFIG_ID"}, new String[]{"COLLECTION_CONFIG_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("ITSLogCollectionDetails", "ITSImportLogDetails", new String[]{"UID"}, new String[]{"UID"}, Join.LEFT_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("ITSImportLogConfigurations", "IMPORT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSImportLogConfigurations", "PARSER_FORMAT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSImportFileConfigurations", "FILE_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ITSImportLogDetails", "UID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSImportLogDetails", "MATCHED_FORMAT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Hosts", "*"));
        Criteria sourceIdCriteria = new Criteria(Column.getColumn("ITSImportSourceConfigurations", "SOURCE_ID"), sourceId, QueryConstants.EQUAL);
        selectQuery.setCriteria(sourceIdCriteria);
        // Sorting by UID in descending order and limiting the range to one row makes the newest
        // ITSLogCollectionDetails entry the one whose matched format is reported.
        SortColumn sortColumn = new SortColumn(Column.getColumn("ITSImportLogDetails", "UID"), false);
        selectQuery.addSortColumn(sortColumn);
        selectQuery.setRange(new Range(0, 1));
        DataObject dataObject = PersistenceHandler.getPersistence().get(selectQuery);
        if (!dataObject.isEmpty()) {
            if (dataObject.containsTable("ITSImportLogConfigurations")) {
                // getFirstValue can return null, and String.valueOf(null) is "null", which
                // NumberUtils.toLong cannot parse. A missing PARSER_FORMAT_ID therefore becomes -1
                // before its description is looked up.
                Long formatId = NumberUtils.toLong(String.valueOf(dataObject.getFirstValue("ITSImportLogConfigurations", "PARSER_FORMAT_ID")), -1L);
                result.put("FORMAT_NAME", ITSFFormatUtil.getFormatDesc(formatId));
            }
            if (dataObject.containsTable("ITSImportFileConfigurations")) {
                result.put("FILE_NAME", String.valueOf(dataObject.getFirstValue("ITSImportFileConfigurations", "FILE_NAME")));
            }
            if (dataObject.containsTable("Hosts")) {
                // DEVICE_NAME is taken from the host's DISPLAY_NAME column; a null value becomes
                // the string "null".
                result.put("DEVICE_NAME", String.valueOf(dataObject.getFirstValue("Hosts", "DISPLAY_NAME")));
            }
            if (dataObject.containsTable("ITSImportLogDetails")) {
                // -4 is used as the fallback for a missing or unparsable MATCHED_FORMAT_ID. When
                // it comes back, SUPPORTED_FORMAT is left out; any real id adds both FORMAT_ID and
                // its description.
                Long formatId = NumberUtils.toLong(String.valueOf(dataObject.getFirstValue("ITSImportLogDetails", "MATCHED_FORMAT_ID")), -4L);
                if (formatId.longValue() != -4L) {
                    String formatName = ITSFFormatUtil.getFormatDesc(formatId);
                    result.put("SUPPORTED_FORMAT", (new JSONObject()).put("FORMAT_ID", formatId).put("FORMAT_NAME", formatName));
                }
            }
        }
        return result;
    }

    public static JSONObject getScheduleDetails(Long importId, TimeZone timeZone) throws Exception {
        JSONObject intervalJson = new JSONObject();
        // TIME_ZONE holds the TimeZone object as given, and IS_SCHEDULE_DISABLED starts as true.
        // Local imports return only these two keys.
        intervalJson.put("TIME_ZONE", timeZone);
        intervalJson.put("IS_SCHEDULE_DISABLED", true);
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ITSImportLogConfigurations"));
        selectQuery.addSelectColumn(Column.getColumn("ITSImportLogConfigurations", "*"));
        Criteria criteria = new Criteria(Column.getColumn("ITSImportLogConfigurations", "IMPORT_ID"), importId, QueryConstants.EQUAL);
        selectQuery.setCriteria(criteria);
        DataObject dataObject = PersistenceHandler.getPersistence().get(selectQuery);
        // Only the first matching configuration row is read, which fits because IMPORT_ID selects
        // a single import.
        String importType = (String) dataObject.getFirstValue("ITSImportLogConfigurations", "IMPORT_TYPE");
        Long scheduleId = (Long) dataObject.getFirstValue("ITSImportLogConfigurations", "SCHEDULE_ID");
        if (!importType.equals("LOCAL")) {
            // For non-local imports, the adapter writes the schedule interval for SCHEDULE_ID into
            // intervalJson in place, which may override the defaults set above.
            ImportLogAdapterHandler.getImportLogAdapter().getScheduleIntervalJson(scheduleId, intervalJson);
        }
        return intervalJson;
    }

    /**
     * This will return the fileNames corresponding to the sourceId's given in the array format.
     *
     * @param importSourceIds SourceId's whose file names are requested.
     * @return ArrayList
     * @throws Exception
     */
    public static ArrayList<String> getImportFileNames(JSONArray importSourceIds) throws Exception {
        ArrayList<String> importFileNames = new ArrayList<>();
        Long[] importSourceIdsArray = new Long[importSourceIds.length()];
        for (int i = 0; i < importSourceIds.length(); i++) {
            // optLong yields 0 for any entry that cannot be read as a number, so such entries are
            // queried as source id 0.
            importSourceIdsArray[i] = importSourceIds.optLong(i);
        }
        // The IN criteria and the inner join return one FILE_NAME per file configuration row of
        // the requested sources. Sources without a file configuration give no name. The list
        // follows the DataObject's row order, not the order of the input array.
        Criteria criteria = new Criteria(Column.getColumn("ITSImportSourceConfigurations", "SOURCE_ID"), importSourceIdsArray, QueryConstants.IN);
        SelectQuery query = new SelectQueryImpl(Table.getTable("ITSImportSourceConfigurations"));
        query.addSelectColumn(Column.getColumn("ITSImportFileConfigurations", "FILE_NAME"));
        query.addSelectColumn(Column.getColumn("ITSImportFileConfigurations", "FILE_CONFIG_ID"));
        query.addSelectColumn(Column.getColumn("ITSImportSourceConfigurations", "SOURCE_ID"));
        query.addSelectColumn(Column.getColumn("ITSImportFileConfigurations", "SOURCE_ID"));
        query.addJoin(new Join("ITSImportSourceConfigurations", "ITSImportFileConfigurations", new String[]{"SOURCE_ID"}, new String[]{"SOURCE_ID"}, Join.INNER_JOIN));
        query.setCriteria(criteria);
        DataObject dataObject = PersistenceHandler.getPersistence().get(query);
        if (!dataObject.isEmpty()) {
            Iterator<?> importFilesIterator = dataObject.getRows("ITSImportFileConfigurations");
            while (importFilesIterator.hasNext()) {
                Row importLogFilesRow = (Row) importFilesIterator.next();
                importFileNames.add((String) importLogFilesRow.get("FILE_NAME"));
            }
        }
        return importFileNames;
    }

    public static BaseCredential getCredential(JSONObject params) throws Exception {
        // COMMON_PARAMS, CREDENTIAL_JSON and REMOTE_DEVICE are required; getJSONObject throws
        // JSONException when any of them is missing.
        JSONObject commonParams = params.getJSONObject("COMMON_PARAMS");
        JSONObject credentialJson = commonParams.getJSONObject("CREDENTIAL_JSON");
        JSONObject deviceJsonObject = credentialJson.getJSONObject("REMOTE_DEVICE");
        boolean isLocalImport = commonParams.optBoolean("IS_LOCAL_IMPORT", false);
        boolean isDelegated = deviceJsonObject.optBoolean("IS_DEVICE_DELEGATED", false);
        String protocolName = credentialJson.optString("PROTOCOL_NAME", null);
        // A DEVICE_NAME that is JSON null or an empty string becomes a Java null, which
        // getDefaultCredential then receives.
        String deviceName = !deviceJsonObject.isNull("DEVICE_NAME") && !StringUtil.isNullOrEmpty(deviceJsonObject.optString("DEVICE_NAME", null)) ? deviceJsonObject.optString("DEVICE_NAME", null) : null;
        // Default authentication applies whenever IS_AUTH_REQUIRED is false or absent.
        boolean useDefaultAuthentication = !credentialJson.optBoolean("IS_AUTH_REQUIRED", false);
        // Without a PROTOCOL_NAME, the method skips all checks and returns a domain credential
        // built from three empty strings.
        if (protocolName != null) {
            String authType = credentialJson.optString("AUTH_TYPE");
            // credentialJson is changed in place, so the caller's params object also gains TYPE
            // and, for the two SSH types, AUTH_CHALLENGE or PASSPHRASE. A missing AUTH_TYPE gives
            // "", which matches no case and leaves the JSON otherwise unchanged.
            credentialJson.put("TYPE", authType);
            switch (authType) {
                case "SSH":
                    credentialJson.put("AUTH_CHALLENGE", credentialJson.optString("PASSWORD"));
                    break;
                case "SSH_PRIVATE_KEY":
                    credentialJson.put("PASSPHRASE", credentialJson.optString("SSH_PRIVATE_KEY_PASSPHRASE", null));
                    break;
            }
            String username = StringUtil.isNullOrEmpty(credentialJson.optString("USERNAME", null)) ? null : credentialJson.getString("USERNAME");
            // A missing or empty USERNAME fails with status 7426 only for a remote import that
            // requires authentication and does not use AWS-S3. Local imports, default
            // authentication and AWS-S3 may go on without a username.
            if (username == null && !protocolName.equalsIgnoreCase("AWS-S3")
                    && useDefaultAuthentication != true && isLocalImport != true) {
                throw BaseStatusCode.getBaseStatusCode(7426);
            }
            // For a remote import with default authentication, a delegated device gets the stored
            // default credential, and a non-delegated one fails with 7426. For example, SFTP with
            // IS_AUTH_REQUIRED false, IS_LOCAL_IMPORT false and IS_DEVICE_DELEGATED true calls
            // getDefaultCredential. Local imports and explicit authentication build a custom
            // credential from the rewritten credentialJson.
            if (isLocalImport != true && useDefaultAuthentication == true) {
                if (isDelegated != true) {
                    throw BaseStatusCode.getBaseStatusCode(7426);
                } else {
                    return ImportUtils.getDefaultCredential(protocolName, deviceName);
                }
            } else {
                return CredentialHandler.getCustomCredential(credentialJson);
            }
        } else {
            return DomainCredentialHandler.getCredential("", "", "");
        }
    }


    public static BaseCredential getDefaultCredential(String protocolName, String deviceName) throws Exception {
        JSONObject serverInfo = getServerInfo();
        BaseCredential credential = null;
        // The outcome depends only on the protocol name. Names other than the four listed fall
        // through the switch, and the method returns null.
        switch (protocolName) {
            case "SMB-Windows":
            case "SFTP":
            case "FTP":
                // SMB-Windows, SFTP and FTP reuse the credential already stored for the device
                // name, if there is one.
                HostCredential deviceCredential = DeviceUtil.getExistingCredential(deviceName);
                // The domain and user name are split out only when a password is present;
                // otherwise the stored user name is used as it is.
                if (deviceCredential != null && deviceCredential.getPassword() != null) {
                    deviceCredential.resolveDomainAndUserName();
                }
                if (deviceCredential != null && deviceCredential.getUserName() != null) {
                    credential = DomainCredentialHandler.getCredential(deviceCredential.getUserName(), deviceCredential.getPassword(), deviceCredential.getDomain());
                } else {
                    // With no stored user name, the method returns an empty DomainCredentials only
                    // when the server info allows default authentication. Otherwise it fails with
                    // status 7426.
                    boolean isDefaultAuthenticationAllowed = serverInfo.optBoolean("IS_DEFAULT_AUTHENTICATION_ALLOWED", false);
                    if (isDefaultAuthenticationAllowed != true) {
                        throw BaseStatusCode.getBaseStatusCode(7426);
                    } else
                        return new DomainCredentials();
                }
                break;
            case "AWS-S3":
                JSONObject credentialJson = new JSONObject();
                credentialJson.put("TYPE", "AWS");
                // AWS-S3 keys the credentials manager by the device id converted to a string. The
                // credentials come from that manager rather than from the JSON built above.
                Long deviceId = DeviceUtil.getDeviceId(deviceName);
                credential = AWSCredentialsManager.getAWSCredentialsManager(String.valueOf(deviceId)).getCredentials();
                break;
        }
        return credential;
    }


    public static boolean isFirstScan(Long sourceId) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ITSImportSourceConfigurations"));
        // Both joins are inner joins, so the result is empty until ITSLogCollectionDetails has a
        // row for the source's collection configuration. An empty result or a missing details
        // table means a first scan.
        selectQuery.addJoin(new Join("ITSImportSourceConfigurations", "ELAConfiguredLogCollection", new String[]{"COLLECTION_CONFIG_ID"}, new String[]{"COLLECTION_CONFIG_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ELAConfiguredLogCollection", "ITSLogCollectionDetails", new String[]{"COLLECTION_CONFIG_ID"}, new String[]{"COLLECTION_CONFIG_ID"}, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("ITSImportSourceConfigurations", "SOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSLogCollectionDetails", "*"));
        Criteria criteria = new Criteria(Column.getColumn("ITSImportSourceConfigurations", "SOURCE_ID"), sourceId, QueryConstants.EQUAL);
        selectQuery.setCriteria(criteria);
        DataObject dataObject = PersistenceHandler.getPersistence().get(selectQuery);
        return dataObject.isEmpty() || !dataObject.containsTable("ITSLogCollectionDetails");
    }

    /**
     * A null filter means the log is not filtered, so the method returns false. Otherwise the
     * filter decides from the import id and the extracted fields.
     */
    public static boolean isLogFiltered(Long importId, ImportFilters importFilter, Hashtable<String, Object> extractedFields) throws DataAccessException, JSONException {
        boolean status = false;

        if (importFilter != null) {
            status = importFilter.applyAllFilters(importId, extractedFields);
        }

        return status;
    }

    public static Long getCommonFormatId(JSONObject commonParams) throws Exception {
        Long logFormatId;
        // A JSON null or missing FORMAT_ID is read as null; otherwise getLong converts the stored
        // value.
        logFormatId = commonParams.isNull("FORMAT_ID") ? null : Long.valueOf(commonParams.getLong("FORMAT_ID"));
        // A new format is created when the id is null or below -100. The new id is written back
        // into commonParams so later readers see it. For example, -150 with FORMAT_NAME "x" calls
        // createNewFormat(-150, "x", empty list), while 5 or -1 pass through unchanged.
        if (logFormatId == null || logFormatId < -100L) {
            String logFormatName = commonParams.optString("FORMAT_NAME", null);
            logFormatId = ParserFormatIdentifier.createNewFormat(logFormatId, logFormatName, new ArrayList<>());
            commonParams.put("FORMAT_ID", logFormatId);
        }
        // -1 becomes null for the caller, so FORMAT_ID -1 returns null and 5 returns 5.
        return (logFormatId.longValue() == -1L ? null : logFormatId);
    }

    public static CommonLogProperties getLogProperties(String type) {

        // Only "DEFAULT" yields the import-specific properties class. Any other type string gets a
        // plain CommonLogProperties.
        switch (type) {
            case "DEFAULT":
                return new DefaultImportLogProperties();
        }
        return new CommonLogProperties();
    }

    /**
     * update status simple will take criteria and updates the status column value in import log configurations table with the status
     * value that was given as argument to it
     *
     * @param criteria criteria which will be used as filter in queries that are getting executed inside this method
     * @param status   status code that need to be updated corresponding status column in import log configurations table based on filter defined in criteria param
     */
    public static void updateStatus(Criteria criteria, long status) {
        // Passes no custom message, so CUSTOM_STATUS_MSG keeps whatever value the rows already
        // hold.
        updateStatus(criteria, status, null);
    }

    /**
     * update status simple will take criteria and updates the status column value in import log configurations table with the status
     * value that was given as argument to it
     *
     * @param criteria         criteria which will be used as filter in queries that are getting executed inside this method
     * @param status           status code that need to be updated corresponding status column in import log configurations table based on filter defined in criteria param
     * @param customStatusMsg  Custom Status message to be shown in UI for the importStatusCode.
     */
    public static void updateStatus(Criteria criteria, long status, String customStatusMsg) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ITSImportSourceConfigurations"));
            // The left join to ITSImportFileUploadMapping lets callers filter by UPLOAD_ID without
            // excluding sources that have no upload. The criteria may name any of the four joined
            // tables.
            query.addJoin(new Join("ITSImportSourceConfigurations", "ITSImportFileUploadMapping", new String[]{"SOURCE_ID"}, new String[]{"SOURCE_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("ITSImportSourceConfigurations", "ITSImportFileConfigurations", new String[]{"SOURCE_ID"}, new String[]{"SOURCE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ITSImportFileConfigurations", "ITSImportLogConfigurations", new String[]{"FILE_CONFIG_ID"}, new String[]{"FILE_CONFIG_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("ITSImportLogConfigurations", "IMPORT_ID"));
            query.addSelectColumn(Column.getColumn("ITSImportLogConfigurations", "SCHEDULE_ID"));
            query.addSelectColumn(Column.getColumn("ITSImportLogConfigurations", "IMPORT_STATUS"));
            query.setCriteria(criteria);
            DataObject dataObject = PersistenceHandler.getPersistence().get(query);
            int completed = 0;
            if (!dataObject.isEmpty()) {
                Iterator<?> importLogConfigIterator = dataObject.getRows("ITSImportLogConfigurations");
                while (importLogConfigIterator.hasNext()) {
                    Row importLogConfigRow = (Row) importLogConfigIterator.next();
                    // Every matching import configuration row receives the new status, not just
                    // the first one.
                    importLogConfigRow.set("IMPORT_STATUS", status);
                    Long scheduleId = (Long) importLogConfigRow.get("SCHEDULE_ID");
                    // A null message leaves CUSTOM_STATUS_MSG untouched, and any other value
                    // overwrites it.
                    if (customStatusMsg != null) {
                        importLogConfigRow.set("CUSTOM_STATUS_MSG", customStatusMsg);
                    }
                    dataObject.updateRow(importLogConfigRow);
                    // one-time imports (no schedule) that are no longer running count as completed
                    if (!ImportStatus.getImportStatus(status).isImportRunning() && scheduleId.longValue() == -1L) {
                        ++completed;
                    }
                }
                // The write goes through the feature adapter, not a direct update call. It
                // receives the count of completed one-time imports, the reflected
                // Persistence.update method, the cached write persistence and the DataObject
                // holding the changed rows. For two matched unscheduled rows and a non-running
                // status, completed is 2.
                ObjectFactory.getInstance().getFeatureAdapter().validateFeatureLimitAndPersist("IMPORT_LOGS",
                        false, completed, Persistence.class.getMethod("update", DataObject.class),
                        ObjectFactory.getInstance().getDBAdapter().getCachedWritePersistence(), new Object[]{dataObject});
            }
        } catch (Exception e) {
            // Every failure, including a failed persistence write, is only logged here, so callers
            // get no sign that the status did not change.
            LOGGER.log(Level.SEVERE, "IMPORT: Exception while updating error status message", e);
        }
    }

    public static Long getImportStatus(String uploadId) throws DataAccessException {
        // Finds the import status through the upload id. The inner joins require an upload
        // mapping, a file configuration and a log configuration.
        Criteria criteria = new Criteria(Column.getColumn("ITSImportFileUploadMapping", "UPLOAD_ID"), uploadId, QueryConstants.EQUAL);
        SelectQuery query = new SelectQueryImpl(Table.getTable("ITSImportSourceConfigurations"));
        query.addJoin(new Join("ITSImportSourceConfigurations", "ITSImportFileUploadMapping", new String[]{"SOURCE_ID"}, new String[]{"SOURCE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ITSImportSourceConfigurations", "ITSImportFileConfigurations", new String[]{"SOURCE_ID"}, new String[]{"SOURCE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ITSImportFileConfigurations", "ITSImportLogConfigurations", new String[]{"FILE_CONFIG_ID"}, new String[]{"FILE_CONFIG_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ITSImportLogConfigurations", "IMPORT_ID"));
        query.addSelectColumn(Column.getColumn("ITSImportLogConfigurations", "IMPORT_STATUS"));
        query.setCriteria(criteria);
        DataObject dataObject = PersistenceHandler.getPersistence().get(query);
        if (!dataObject.isEmpty()) {
            Row importLogConfigRow = dataObject.getFirstRow("ITSImportLogConfigurations");
            return (Long) importLogConfigRow.get("IMPORT_STATUS");
        }
        // 0L is returned when no import matches the upload id, so callers cannot tell a missing
        // upload from a stored status code of 0.
        return 0L;
    }

    /**
     * Updates the import status in the ITSImportLogConfigurations table and the latest log collection details row,
     * or adds new log collection detail rows when the existing ones are not to be reused.
     */
    public static void checkAndUpdate(DefaultImportLogProperties importLogProperties) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ITSImportSourceConfigurations", "SOURCE_ID"), importLogProperties.getSourceId(), QueryConstants.EQUAL);
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ITSImportSourceConfigurations"));
        // The inner join with ITSLogCollectionDetails makes the result empty for a source that has
        // never had a collection details row.
        selectQuery.addJoin(new Join("ITSImportSourceConfigurations", "ITSLogCollectionDetails", new String[]{"COLLECTION_CONFIG_ID"}, new String[]{"COLLECTION_CONFIG_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ITSImportSourceConfigurations", "ITSImportFileConfigurations", new String[]{"SOURCE_ID"}, new String[]{"SOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ITSImportFileConfigurations", "ITSImportLogConfigurations", new String[]{"FILE_CONFIG_ID"}, new String[]{"FILE_CONFIG_ID"}, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("ITSImportLogConfigurations", "IMPORT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSImportLogConfigurations", "FILE_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSImportLogConfigurations", "IMPORT_STATUS"));
        selectQuery.addSelectColumn(Column.getColumn("ITSImportLogConfigurations", "CUSTOM_STATUS_MSG"));
        selectQuery.addSelectColumn(Column.getColumn("ITSLogCollectionDetails", "UID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSLogCollectionDetails", "STATUS"));
        selectQuery.addSelectColumn(Column.getColumn("ITSLogCollectionDetails", "SCAN_END_TIME"));
        selectQuery.addSelectColumn(Column.getColumn("ITSLogCollectionDetails", "COLLECTION_CONFIG_ID"));
        SortColumn sortColumn = new SortColumn(Column.getColumn("ITSLogCollectionDetails", "UID"), false);
        selectQuery.setCriteria(criteria);
        selectQuery.addSortColumn(sortColumn);
        DataObject dataObject = PersistenceHandler.getPersistence().get(selectQuery);
        if (!dataObject.isEmpty() && importLogProperties.getLogCollectionDetails().getLogCollectionDetailId() != null || ImportLogAdapterHandler.getImportLogAdapter().isScheduleHistoryNeeded(importLogProperties) == false) {
            Iterator<?> importLogConfigIterator = dataObject.getRows("ITSImportLogConfigurations");
            if (importLogConfigIterator.hasNext()) {
                Row importLogConfigRow = (Row) importLogConfigIterator.next();
                importLogConfigRow.set("IMPORT_STATUS", importLogProperties.getStatus());
                importLogConfigRow.set("CUSTOM_STATUS_MSG", importLogProperties.getCustomStatusMsg());
                dataObject.updateRow(importLogConfigRow);
            }
            // Only the newest details row gets the status and the current time as SCAN_END_TIME;
            // older rows keep their values.
            Row logCollectionDetailsRow = dataObject.getFirstRow("ITSLogCollectionDetails");
            logCollectionDetailsRow.set("STATUS", importLogProperties.getStatus());
            logCollectionDetailsRow.set("SCAN_END_TIME", System.currentTimeMillis());
            //TODO update table fileAuditMarker
            dataObject.updateRow(logCollectionDetailsRow);
            // A single update call persists both the import configuration change and the details
            // change.
            PersistenceHandler.getPersistence().update(dataObject);
        } else {
            // The status goes through updateStatus, which also updates the feature-limit count for
            // finished one-time imports, before the new audit rows are built.
            ImportUtils.updateStatus(criteria, importLogProperties.getStatus(), importLogProperties.getCustomStatusMsg());
            DataObject newDataObject = new WritableDataObject();
            Row logCollectionDetailsRow = new Row("ITSLogCollectionDetails");
            logCollectionDetailsRow.set("COLLECTION_CONFIG_ID", importLogProperties.getCollectionConfigId());
            logCollectionDetailsRow.set("AUDIT_TYPE", importLogProperties.getAuditType().getType());
            logCollectionDetailsRow.set("MARKER_TYPE", importLogProperties.getMarkerType().getType());
            logCollectionDetailsRow.set("STATUS", importLogProperties.getStatus());
            logCollectionDetailsRow.set("SCAN_START_TIME", System.currentTimeMillis());
            // SCAN_END_TIME falls back to the current time when the properties carry no end time.
            logCollectionDetailsRow.set("SCAN_END_TIME", importLogProperties.getScanEndTime() == null ? System.currentTimeMillis() : importLogProperties.getScanEndTime());
            Row importLogDetailsRow = new Row("ITSImportLogDetails");
            Row fileAuditMarkerRow = new Row("ITSFileMarkerDetails");
            // The UID value of the new collection details row is copied into the import details
            // and file marker rows, so all three share one key when persisted.
            importLogDetailsRow.set("UID", logCollectionDetailsRow.get("UID"));
            importLogDetailsRow.set("FILE_NAME", importLogProperties.getFileName());
            fileAuditMarkerRow.set("UID", logCollectionDetailsRow.get("UID"));
            fileAuditMarkerRow.set("READ_SIZE", importLogProperties.getAlreadyReadSize());
            fileAuditMarkerRow.set("CONTENT_SIZE", importLogProperties.getTotalFileSize());
            fileAuditMarkerRow.set("TOTAL_LINES_READ", importLogProperties.getLineCount());
            newDataObject.addRow(importLogDetailsRow);
            newDataObject.addRow(fileAuditMarkerRow);
            newDataObject.addRow(logCollectionDetailsRow);
            // All three new rows are persisted together in one update call.
            PersistenceHandler.getPersistence().update(newDataObject);
        }
    }

    /**
     * The path is relative to the working directory under imported_files. With an upload id, the
     * module and upload id are prefixed to the name. For example, ("a.log", "42", "IMPORT") gives
     * imported_files/IMPORT_42_a.log on a system whose separator is "/", and a null upload id
     * gives imported_files/a.log.
     */
    public static String formFilePath(String fileName, String uploadId, String module) {
        String uploadedFilePath = "imported_files" + File.separator;
        if (uploadId != null) {
            uploadedFilePath = uploadedFilePath + module + "_" + uploadId + "_" + fileName;
        } else {
            uploadedFilePath = uploadedFilePath + fileName;
        }
        return uploadedFilePath;
    }

    /**
     * Only "sap_erp_audit_logs" has a configured length, 400. Every other format name, including
     * null, returns 0. The map is rebuilt on every call.
     */
    public static int getLogLength(String formatName) {
        Map<String, Integer> logLength = new HashMap<>();
        logLength.put("sap_erp_audit_logs", 400);
        Iterator<Map.Entry<String, Integer>> itr = logLength.entrySet().iterator();
        int logLen = 0;
        while (itr.hasNext()) {
            String key = itr.next().getKey();
            if (key.equals(formatName)) {
                logLen = logLength.get(key);
                break;
            }
        }
        return logLen;
    }

    public static void updateLogTypeVsFieldTable(String logTypeName, Collection<String> fieldNamesCollection) throws Exception {
        // Field names are lower-cased before the lookup, so the ADSFields query compares
        // lower-case names.
        List<String> fieldNames = fieldNamesCollection.stream().map(String::toLowerCase).collect(Collectors.toList());

        // With no criteria, this loads every log type that already has at least one field mapping,
        // because both joins are inner joins.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSLogTypes"));
        selectQuery.addJoin(new Join("ADSLogTypes", "ADSLogTypeVsFields", new String[]{"LOGTYPE_ID"}, new String[]{"LOGTYPE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ADSLogTypeVsFields", "ADSFields", new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("ADSLogTypeVsFields", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSLogTypes", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSFields", "*"));
        DataObject existingDataObject = DBHandler.getPersistence().get(selectQuery);
        // The type is looked up by exact NAME or by lower-cased SERVER_VALUE. If it is found among
        // the already-mapped types, the method changes nothing.
        Row logTypeRow = existingDataObject.getRow("ADSLogTypes", new Criteria(Column.getColumn("ADSLogTypes", "NAME"), logTypeName, QueryConstants.EQUAL).or(new Criteria(Column.getColumn("ADSLogTypes", "SERVER_VALUE"), logTypeName.toLowerCase(), QueryConstants.EQUAL)));

        if (logTypeRow == null) {
            LOGGER.log(Level.FINE, "Entries for LogTypeName " + logTypeName + " for fieldNames " + fieldNames.toString());
            // Only a log type with no mappings yet gets here. It is looked up directly by
            // SERVER_VALUE; if it is absent, the method returns without writing.
            Row customLogTypeRow = DBUtil.getRowFromTable("ADSLogTypes", new Criteria(Column.getColumn("ADSLogTypes", "SERVER_VALUE"), logTypeName.toLowerCase(), QueryConstants.EQUAL));
            if (customLogTypeRow == null) {
                LOGGER.log(Level.FINE, "No Entry in ADSLogTypes for the format: " + logTypeName);
                return;
            }
            Long logTypeId = (Long) customLogTypeRow.get("LOGTYPE_ID");
            Iterator<?> fieldsIterator = DBUtil.getRows("ADSFields", new Criteria(Column.getColumn("ADSFields", "NAME"), fieldNames.toArray(), QueryConstants.IN, true));
            Map<String, Long> fieldNameToIdMap = new HashMap<>();
            while (fieldsIterator != null && fieldsIterator.hasNext()) {
                Row fieldRow = (Row) fieldsIterator.next();
                Field field = new Field(fieldRow);
                // Fields listed in ImportConstants.INTERNAL_FIELDS are never mapped, even when
                // their names are passed in.
                if (!ImportConstants.INTERNAL_FIELDS.contains(field.getName())) {
                    fieldNameToIdMap.put(field.getName(), field.getFieldId());
                }
            }
            DataObject dataObject = DBHandler.getPersistence().constructDataObject();
            fieldNameToIdMap.forEach((fieldName, fieldId) -> {
                try {
                    Iterator<?> rows = DBUtil.getRows("ADSLogTypeVsFields", new Criteria(Column.getColumn("ADSLogTypeVsFields", "FIELD_ID"), fieldId, QueryConstants.EQUAL)
                            .and(new Criteria(Column.getColumn("ADSLogTypeVsFields", "LOGTYPE_ID"), logTypeId, QueryConstants.EQUAL)));
                    // A null iterator from DBUtil.getRows is taken to mean that the field is not
                    // yet mapped to this log type. New mappings are marked as both indexed and
                    // view fields.
                    if (rows == null) {
                        Row mapRow = new Row("ADSLogTypeVsFields");
                        mapRow.set("IS_INDEXED_FIELD", true);
                        mapRow.set("IS_VIEW_FIELD", true);
                        mapRow.set("FIELD_ID", fieldId);
                        mapRow.set("LOGTYPE_ID", logTypeId);
                        dataObject.addRow(mapRow);
                    }
                } catch (DataAccessException e) {
                    LOGGER.log(Level.SEVERE, "Exception while updating ADSLOGTYPEVSFIELDS table", e);
                    throw new RuntimeException(e);
                }
            });
            // All new mapping rows are written in one update call.
            DBHandler.getPersistence().update(dataObject);
        }
    }

    /**
     * This method checks if format id is already present. If not it adds the format
     * id to the ELAConfiguredLogFormats table
     *
     * @param deviceId     the device id that needs to be added
     * @param formatId     the format id that needs to be checked/added
     * @return the format config id.
     * @throws DataAccessException
     */
    public static Long checkAndUpdateFormatId(Long deviceId, Long formatId) throws DataAccessException {

        // Both FORMAT_ID and DEVICE_ID must match, so the same format on another device counts as
        // absent.
        Criteria cri = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"), formatId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), deviceId, QueryConstants.EQUAL));
        DataObject dataObject = PersistenceHandler.getPersistence().get("ELAConfiguredLogFormats", cri);
        if (dataObject.isEmpty()) {
            dataObject = PersistenceHandler.getPersistence().constructDataObject();
            Row formatRegistration = new Row("ELAConfiguredLogFormats");
            formatRegistration.set("DEVICE_ID", deviceId);
            formatRegistration.set("FORMAT_ID", formatId);
            dataObject.addRow(formatRegistration);
            PersistenceHandler.getPersistence().add(dataObject);
        }
        return (Long) dataObject.getFirstValue("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID");
    }

    public static void updateFormatConfigId(DefaultImportLogProperties importLogProperties) throws Exception {
        Long formatId = importLogProperties.getReportId();
        Long deviceId = importLogProperties.getAttachedDeviceId();
        Long sourceId = importLogProperties.getSourceId();
        // The adapter supplies the format configuration id for the device and report format.
        Long formatConfigId = ImportLogAdapterHandler.getImportLogAdapter().updateAndGetFormatConfigId(deviceId, formatId);
        // The properties receive the id before the null check, so they already hold null when the
        // exception below is thrown.
        importLogProperties.setAppId(formatConfigId);
        if (formatConfigId == null) {
            throw new IllegalArgumentException("IMPORT: Invalid formatConfigId");
        }
        Persistence persistence = ObjectFactory.getInstance().getDBAdapter().getCachedWritePersistence();
        Criteria criteria = new Criteria(Column.getColumn("ITSImportSourceConfigurations", "SOURCE_ID"), sourceId, QueryConstants.EQUAL);
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ITSImportSourceConfigurations"));
        selectQuery.addJoin(new Join("ITSImportSourceConfigurations", "ELAConfiguredLogCollection", new String[]{"COLLECTION_CONFIG_ID"}, new String[]{"COLLECTION_CONFIG_ID"}, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("ITSImportSourceConfigurations", "FORMAT_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSImportSourceConfigurations", "SOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSImportSourceConfigurations", "COLLECTION_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "FORMAT_CONFIG_ID"));
        selectQuery.setCriteria(criteria);
        DataObject dataObject = persistence.get(selectQuery);
        if (!dataObject.isEmpty()) {
            Iterator<?> importLogSourceIterator = dataObject.getRows("ITSImportSourceConfigurations");
            if (importLogSourceIterator.hasNext()) {
                Row importLogSourceRow = (Row) importLogSourceIterator.next();
                Row configuredCollectionRow = dataObject.getRow("ELAConfiguredLogCollection", importLogSourceRow);
                // The source configuration and its collection row both get the new
                // FORMAT_CONFIG_ID, so the two tables stay in step.
                importLogSourceRow.set("FORMAT_CONFIG_ID", formatConfigId);
                configuredCollectionRow.set("FORMAT_CONFIG_ID", formatConfigId);
                dataObject.updateRow(importLogSourceRow);
                dataObject.updateRow(configuredCollectionRow);
                persistence.update(dataObject);
            }
        }
    }

    public static ImportLogDetails getLatestAuditDetails(DefaultImportLogProperties importLogProperties) throws Exception {
        ImportLogDetails importLogDetails = new ImportLogDetails();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELAConfiguredLogCollection"));
        selectQuery.addJoin(new Join("ELAConfiguredLogCollection", "ITSLogCollectionDetails", new String[]{"COLLECTION_CONFIG_ID"}, new String[]{"COLLECTION_CONFIG_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ITSLogCollectionDetails", "ITSImportLogDetails", new String[]{"UID"}, new String[]{"UID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("ITSLogCollectionDetails", "ITSFileMarkerDetails", new String[]{"UID"}, new String[]{"UID"}, Join.LEFT_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSImportLogDetails", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ITSFileMarkerDetails", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ITSLogCollectionDetails", "*"));
        SortColumn sortColumn = new SortColumn(Column.getColumn("ITSLogCollectionDetails", "UID"), false);
        selectQuery.addSortColumn(sortColumn);
        selectQuery.setCriteria(new Criteria(Column.getColumn("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"), importLogProperties.getCollectionConfigId(), QueryConstants.EQUAL));
        // This read uses the cached read persistence, whereas the updates elsewhere use other
        // persistence handles.
        DataObject dataObject = ObjectFactory.getInstance().getDBAdapter().getCachedReadPersistence().get(selectQuery);
        if (null != dataObject && dataObject.containsTable("ITSLogCollectionDetails")) {
            // The descending sort on UID makes this the newest collection details row for the
            // collection configuration.
            Row logCollectionDetailsRow = dataObject.getFirstRow("ITSLogCollectionDetails");
            if (logCollectionDetailsRow != null) {
                // The import details and file marker rows are found through the newest row's UID.
                // Both come from left joins.
                Row importLogAudit = dataObject.getRow("ITSImportLogDetails", logCollectionDetailsRow);
                Row fileAuditMarker = dataObject.getRow("ITSFileMarkerDetails", logCollectionDetailsRow);
                Long readCount = (Long) fileAuditMarker.get("TOTAL_LINES_READ");
                String headerRow = (String) importLogAudit.get("HEADER_FIELDS");
                String recordMarker = (String) fileAuditMarker.get("RECORD_MARKER_LINE");
                Long alreadyReadSize = (Long) fileAuditMarker.get("READ_SIZE");
                Double totalParsedSize = (Double) importLogAudit.get("IMPORT_PROGRESS");
                importLogDetails.setAlreadyReadSize(alreadyReadSize);
                importLogDetails.setHeaderRow(headerRow);
                importLogDetails.setLineCount(readCount);
                importLogDetails.setRecordMarker(recordMarker);
                importLogDetails.setTotalParsedSize(totalParsedSize);
                // Only continuous imports also carry the newest row's TIME_TAKEN and
                // NUMBER_OF_LOGS_PROCESSED.
                if (importLogProperties.isContinuousImport()) {
                    JSONObject continuousImportDetails = new JSONObject();
                    continuousImportDetails.put("TIME_TAKEN", logCollectionDetailsRow.get("TIME_TAKEN"));
                    continuousImportDetails.put("NUMBER_OF_LOGS_PROCESSED", logCollectionDetailsRow.get("NUMBER_OF_LOGS_PROCESSED"));
                    importLogDetails.setContinuousImportDetails(continuousImportDetails);
                }
            }
        }
        return importLogDetails;
    }


    /**
     * check whether the source id of the import log properties object passed is already being imported. Checks
     * the status of the import and if these checks returned true then the import should be skipped.
     *
     * @param importLogProperties The import log properties object whose liveness needs to be checked.
     * @return A boolean value denoting the liveness of the import process.
     */
    public static boolean isLogCollectionAlreadyRunning(DefaultImportLogProperties importLogProperties) throws Exception {
        Long sourceId = importLogProperties.getSourceId();
        Criteria criteria = new Criteria(Column.getColumn("ITSImportSourceConfigurations", "SOURCE_ID"), sourceId, QueryConstants.EQUAL);
        SelectQuery query = new SelectQueryImpl(Table.getTable("ITSImportSourceConfigurations"));
        query.addJoin(new Join("ITSImportSourceConfigurations", "ITSImportFileConfigurations", new String[]{"SOURCE_ID"}, new String[]{"SOURCE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ITSImportFileConfigurations", "ITSImportLogConfigurations", new String[]{"FILE_CONFIG_ID"}, new String[]{"FILE_CONFIG_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ITSImportLogConfigurations", "IMPORT_ID"));
        query.addSelectColumn(Column.getColumn("ITSImportLogConfigurations", "IMPORT_STATUS"));
        query.setCriteria(criteria);
        // The stored status is read through the cached read persistence.
        DataObject dataObject = ObjectFactory.getInstance().getDBAdapter().getCachedReadPersistence().get(query);
        if (!dataObject.isEmpty()) {
            Long status = (Long) dataObject.getFirstValue("ITSImportLogConfigurations", "IMPORT_STATUS");
            // A stored IN_PROGRESS or INITIAL_PROCESSING status blocks the run unless the new
            // run's own status is CONTINUOUS_SCANNING. A stored CONTINUOUS_SCANNING status blocks
            // any run that is not a continuous import. For example, a stored IN_PROGRESS status
            // with a new status of NOT_STARTED returns true.
            if ((status.equals(ImportStatus.IN_PROGRESS.getStatusCode()) || status.equals(ImportStatus.INITIAL_PROCESSING.getStatusCode()))
                    && !importLogProperties.getStatus().equals(ImportStatus.CONTINUOUS_SCANNING.getStatusCode())) {
                LOGGER.info("IMPORT: Already importing.. Skipping this import. sourceId:" + sourceId);
                return true;
            } else if (status.equals(ImportStatus.CONTINUOUS_SCANNING.getStatusCode()) && importLogProperties.isContinuousImport() == false) {
                LOGGER.info("IMPORT: Already importing.. Skipping this Schedule for the import. sourceId:" + sourceId);
                return true;
            }
        }
        // False is also returned when the source has no import configuration row.
        return false;
    }

    public static int getTotalNoOfConfiguredImports(Criteria criteria) throws DataAccessException {
        List<String> tableList = Arrays.asList("ITSImportLogConfigurations", "ITSImportFileConfigurations", "ITSImportSourceConfigurations");
        // Counts the ITSImportSourceConfigurations rows returned when the three tables are fetched
        // with the given criteria. The criteria may name columns of any of them.
        return DBHandler.getPersistenceObject().get(tableList, criteria).size("ITSImportSourceConfigurations");
    }

    /**
     * This method validates the import feature limit, counting the enabled scheduled imports and the
     * running one-time imports of all sources other than the given one.
     *
     * @param sourceId
     * @throws BaseStatusCode
     */
    public static void validateFeatureLimit(Long sourceId) throws BaseStatusCode {
        try {
            // Scheduled imports count when they are not DISABLED and have a schedule, meaning
            // SCHEDULE_ID is not -1.
            Criteria scheduledCriteria = new Criteria(Column.getColumn("ITSImportLogConfigurations", "IMPORT_STATUS"), ImportStatus.DISABLED.getStatusCode(), QueryConstants.NOT_EQUAL);
            scheduledCriteria = scheduledCriteria.and(Column.getColumn("ITSImportLogConfigurations", "SCHEDULE_ID"), Long.valueOf(-1L), QueryConstants.NOT_EQUAL);
            // One-time imports, with SCHEDULE_ID -1, count only while their status is one of the
            // running codes from getImportRunningStatusArray.
            Criteria oneTimeCriteria = new Criteria(Column.getColumn("ITSImportLogConfigurations", "IMPORT_STATUS"), ImportUtils.getImportRunningStatusArray(), QueryConstants.IN);
            oneTimeCriteria = oneTimeCriteria.and(Column.getColumn("ITSImportLogConfigurations", "SCHEDULE_ID"), Long.valueOf(-1L), QueryConstants.EQUAL);
            // The given source is left out of the count. For example, three enabled scheduled
            // imports and two running one-time imports elsewhere give 5.
            Criteria criteria = scheduledCriteria.or(oneTimeCriteria).and(new Criteria(Column.getColumn("ITSImportSourceConfigurations", "SOURCE_ID"), sourceId, QueryConstants.NOT_EQUAL));
            int currentImportCount = ImportUtils.getTotalNoOfConfiguredImports(criteria);
            FeatureAdapter featureAdapter = ObjectFactory.getInstance().getFeatureAdapter();
            // The limit check receives the current count together with 1. Any failure in counting
            // or checking is rethrown, wrapped in a RuntimeException.
            featureAdapter.validateFeatureLimit("IMPORT_LOGS", new Object[]{currentImportCount, 1});
        } catch (Exception e) {
            throw new RuntimeException("Exception while validating license", e);
        }
    }

    public static ImportFileFetchAdapter getFileFetchInstance(boolean isLocalImport) {
        // Local imports use the adapter's local fetcher. Remote imports get a new
        // BasicImportFileFetcher on each call.
        if (isLocalImport) {
            return ImportLogAdapterHandler.getLocalImportFileFetchAdapter();
        }
        return new BasicImportFileFetcher();
    }

    /**
     * Return Array of import execution status
     */
    public static Long[] getImportRunningStatusArray() {
        // These five codes count as running. validateFeatureLimit uses them in an IN criteria to
        // count active one-time imports.
        ArrayList<Long> statuses = new ArrayList<>(Arrays.asList(ImportStatus.INITIAL_PROCESSING.getStatusCode(),
                ImportStatus.PAUSED.getStatusCode(),
                ImportStatus.IN_PROGRESS.getStatusCode(),
                ImportStatus.NOT_STARTED.getStatusCode(),
                ImportStatus.CONTINUOUS_SCANNING.getStatusCode()));
        return statuses.toArray(new Long[0]);
    }
}
