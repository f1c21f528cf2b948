/*
 * Serves the log-file import feature: it reads and writes the import source, import configuration
 * and import audit tables through the persistence layer and turns rows into JSON for format lists,
 * protocols, cloud accounts, credentials and schedule state. The write paths are updateDb and
 * updateImportStatus for progress, updateAppId and updateImportPath for single columns, and
 * updateFields for discovered fields. updateFields chains into one of the two log-type-to-field
 * writers and then clears the log type caches. State shared across calls is held in static fields:
 * a lazily filled protocol list, a lazily filled list of rejected file extensions, and two regex
 * matchers used only under the class lock. Several methods start from getDefaultImportSelectQuery
 * and add their own criteria, joins and sort order.
 */
package com.calvodex.ela.server.importlog;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.LuceneUtil;
import com.adventnet.la.util.EnDecryptImplSingleton;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.lc.FieldRepository;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.types.DomainCredentialHandler;
import com.calvodex.ads.fw.common.credentials.types.DomainCredentials;
import com.calvodex.ads.fw.common.credentials.types.Oauth2Credentials;
import com.calvodex.ads.fw.common.logtypefields.Field;
import com.calvodex.ads.fw.common.reports.util.FieldsUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.search.adapters.LogTypeCacheAdapter;
import com.calvodex.ads.fw.common.search.util.SearchUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.common.constants.RegularExpressionConstants;
import com.calvodex.ela.server.common.schedule.application.webserver.IISFormats;
import com.calvodex.ela.server.common.schedule.config.ScheduleUtil;
import com.calvodex.ela.server.importlog.datasource.FormatUtil;
import com.calvodex.ela.server.importlog.protocols.BaseProtocolHandler;
import com.calvodex.ela.server.importlog.protocols.ImportProtocolBean;
import com.calvodex.ela.server.importlog.protocols.list.S3ImportProtocol;
import com.calvodex.ela.server.logsource.device.util.ELADeviceUtil;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.calvodex.itsf.common.settings.logsourceconfig.util.ITSFFormatUtil;
import com.calvodex.itsf.common.util.FileEncodingUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.elasticsearch.common.Strings;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All static synchronized methods here (updateDb, updateImportStatus, generateNewFileName,
 * getAuditTimeForKey) lock the same class object, so they run one at a time against each other but
 * not against the unsynchronized methods.
 */
public class ImportUtils
{
    /**
     * Two persistence handles are kept. Schedule ownership changes and the Search_FormatFields row
     * go through the lite handle; most other reads and writes use the full handle or fetch it
     * again from PersistenceDBUtil.
     */
    private static final Persistence PERSISTENCELITE = PersistenceDBUtil.getPersistenceLite();
    private static final Persistence PERSISTENCE = PersistenceDBUtil.getPersistence();

    /**
     * Lazily filled by getProtocolList and then returned as is; it is refilled only while it is
     * still null or empty.
     */
    private static JSONArray protocolList = null;
    /**
     * Both matchers are created once on an empty input and reset onto each pattern before use;
     * they are only touched inside the synchronized generateNewFileName.
     */
    private static Matcher dateMatcher = RegularExpressionConstants.dynamicDateFilePatternRegex.matcher("");
    private static Matcher keywordMatcher = RegularExpressionConstants.dynamicKeywordFilePatternRegex.matcher("");
    private static final Logger LOGGER = Logger.getLogger(ImportUtils.class.getName());

    public static final int HOST=1, AWS=2;
    /**
     * Log type names that updateFields sends to updateLogtypeVsFieldTableForIIS instead of the
     * general updateLogtypeVsFieldTable.
     */
    private static final List<String> IIS_LOGTYPES = Arrays.asList("iis_w3cftp", "iis_w3cweb");

    /**
     * Builds a list of {FormatID, FormatName} objects for formats flagged
     * IS_FILE_IMPORT_SUPPORTED, sorted by description in ascending order. FormatID comes from the
     * locale mapping row, not from the format table.
     */
    public static JSONArray getAllSupportedFormatNames() throws DataAccessException, JSONException
    {
        JSONArray formatsList = new JSONArray();

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(("Parser_LogFormats")));
        // The inner join drops any format that has no locale mapping row, so such formats never
        // appear in the list.
        selectQuery.addJoin(new Join("Parser_LogFormats", "Parser_Locale2FormatMapping",new String[]{"FORMAT_ID"}, new String[]{"FORMAT_ID"}, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("Parser_LogFormats", "*"));
        selectQuery.addSelectColumn(Column.getColumn("Parser_Locale2FormatMapping", "*"));

        Criteria criteria = new Criteria(
                Column.getColumn(("Parser_LogFormats"),"IS_FILE_IMPORT_SUPPORTED"),
                (Object) true,
                QueryConstants.EQUAL
        );
        selectQuery.setCriteria(criteria);
        selectQuery.addSortColumn(new SortColumn(("Parser_LogFormats"),"FORMAT_DESC",true));
        DataObject dataObject = PERSISTENCE.get(selectQuery);
        if (dataObject != null)
        {
            Iterator rowIterator = dataObject.getRows(("Parser_LogFormats"));
            while(rowIterator.hasNext())
            {
                Row row = (Row) rowIterator.next();
                Row localeRow = dataObject.getRow("Parser_Locale2FormatMapping", row);
                // The id handed to callers is the LOCALEMAP_ID of the related mapping row, so
                // format lists and stored FORMAT_LOCALE_MAP_ID values share one id space.
                Object formatId = localeRow.get("LOCALEMAP_ID");
                Object formatName = row.get("FORMAT_DESC");
                // For this single format, matched by its description, the locale map id is
                // replaced by the HTTP entry of IISFormats.
                if(formatName.equals("IIS W3C Web Server Logs"))
                    formatId = IISFormats.HTTP.getFormatId();

                // When the isPremium system property is "true", every supported format is listed.
                // Otherwise only the two archive-file formats named here get through.
                if (formatName != null && formatId != null && (System.getProperty("isPremium").equals("true") || formatName.equals("Windows Archive File") || formatName.equals("Syslog Archive File")))
                {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("FormatID", formatId);
                    jsonObject.put("FormatName", formatName);

                    formatsList.put(jsonObject);
                }
            }
        }
        return formatsList;
    }

    /**
     * Looks up the position of LogProperties.DEFAULT_FILE_ENCODING in the given encodings array,
     * or returns -1 when it is not present.
     */
    public static int getDefFileEncodingKey(JSONArray supportedFileEncodings)
    {
        return getFileEncodingKey(LogProperties.DEFAULT_FILE_ENCODING, supportedFileEncodings);
    }

    public static int getFileEncodingKey(String encoding)
    {
        return getFileEncodingKey(encoding, FileEncodingUtil.getAllSupportedFileEncodings());
    }

    /**
     * Returns the array index of the first entry whose "key" equals the encoding, for example 1
     * for "UTF-16" in [{key:"UTF-8"},{key:"UTF-16"}]. It returns -1 when nothing matches or when
     * reading an entry throws JSONException, which is logged.
     */
    public static int getFileEncodingKey(String encoding, JSONArray supportedFileEncodings)
    {
        try
        {
            int id = 0;
            while(id < supportedFileEncodings.length())
            {
                JSONObject object = supportedFileEncodings.getJSONObject(id);
                if(object.optString("key", null).equals(encoding))
                {
                    return id;
                }
                id++;
            }
        }
        catch (JSONException e)
        {
            LOGGER.info("IMPLOG : Error while getting file encoding id."+e.getMessage());
        }
        return -1;
    }

    /**
     * Uses the same linear search as getFileEncodingKey but returns the entry's "title". When
     * there is no match or a JSON error occurs, it falls back to the default encoding constant
     * itself rather than a title.
     */
    public static String getFileEncodingName(String encoding, JSONArray supportedFileEncodings)
    {
        try
        {
            int id = 0;
            while(id < supportedFileEncodings.length())
            {
                JSONObject object = supportedFileEncodings.getJSONObject(id);
                if(object.optString("key", null).equals(encoding))
                {
                    return object.optString("title", null);
                }
                id++;
            }
        }
        catch (JSONException e)
        {
            LOGGER.info("IMPLOG : Error while getting file encoding title:"+e.getMessage());
        }
        return LogProperties.DEFAULT_FILE_ENCODING;
    }

    /**
     * Lists every LogTypeMapping row as {FormatValue: LVALUE, FormatName: LTYPE}, sorted by LTYPE
     * in ascending order.
     */
    public static JSONArray getAllWindowsLogTypes() throws DataAccessException, JSONException
    {
        JSONArray formatsList = new JSONArray();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("LogTypeMapping"));
        selectQuery.addSelectColumn(Column.getColumn("LogTypeMapping", "*"));
        selectQuery.addSortColumn(new SortColumn("LogTypeMapping","LTYPE",true));
        DataObject dataObject = PERSISTENCE.get(selectQuery);
        if (dataObject != null)
        {
            Iterator rowIterator = dataObject.getRows(("LogTypeMapping"));
            while(rowIterator.hasNext())
            {
                Row row = (Row) rowIterator.next();
                String formatType = (String) row.get("LTYPE");
                Object formatValue = row.get("LVALUE");
                // Rows with an empty or null name, or a null value, are left out instead of
                // producing partial JSON objects.
                if (!Strings.isNullOrEmpty(formatType) && formatValue != null)
                {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("FormatValue", formatValue);
                    jsonObject.put("FormatName", formatType);
                    formatsList.put(jsonObject);
                }
            }
        }
        return formatsList;
    }

    /**
     * Counts minutes since local midnight using the default time zone; at 14:35 this gives
     * 14*60+35 = 875.
     */
    public static long getCurrentMinOfDay()
    {
        Calendar now = Calendar.getInstance();
        long hr = now.get(Calendar.HOUR_OF_DAY) * 60;
        long min = now.get(Calendar.MINUTE);
        return hr + min;
    }

    /**
     * Writes the progress held in logProperty back to the database for one import source, changing
     * the format, import configuration, source and newest audit rows in one update. A source id of
     * -1 is rejected before any query runs.
     */
    public static synchronized void updateDb(LogProperties logProperty) throws DataAccessException, IllegalArgumentException
    {
        Long sourceId = logProperty.getSourceId();

        if (sourceId == -1)
        {
            throw new IllegalArgumentException();
        }

        SelectQuery selectQuery = getDefaultImportSelectQuery();
        // The left join keeps the source in the result even when it has no audit rows yet; in that
        // case only the configured-format row below can change.
        selectQuery.addJoin(new Join("ELAImportSourceConfigurations", "ELAImportLogAudit",new String[]{"SOURCE_ID"}, new String[]{"SOURCE_ID"}, Join.LEFT_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("ELAImportLogAudit", "*"));

        // The descending AUDIT_ID sort puts the newest audit row first, so only that row is
        // updated below.
        SortColumn sortColumn = new SortColumn(Column.getColumn("ELAImportLogAudit","AUDIT_ID"), false);
        selectQuery.addSortColumn(sortColumn);

        Criteria criteria = new Criteria(
                Column.getColumn("ELAImportSourceConfigurations", "SOURCE_ID"),
                sourceId,
                QueryConstants.EQUAL
        );
        selectQuery.setCriteria(criteria);

        DataObject dataObject = PERSISTENCE.get(selectQuery);

        // When nothing matches the source id, no row is touched and nothing is written.
        if (!dataObject.isEmpty())
        {
            Iterator appResourcesIterator = dataObject.getRows("ELAConfiguredLogFormats");
            Iterator importLogConfigIterator = dataObject.getRows("ELAImportLogConfigurations");
            Iterator importSourceConfigurations = dataObject.getRows("ELAImportSourceConfigurations");
            Iterator importLogAuditDetailsIterator = dataObject.getRows(("ELAImportLogAudit"));

            // A missing or non-positive FORMAT_ID on the configured format row is filled from the
            // report id, but only for positive source ids. The row is marked updated either way.
            if(appResourcesIterator.hasNext())
            {
                Row appResourcesRow = (Row) appResourcesIterator.next();
                if(logProperty.getSourceId() > 0) {
                    if(appResourcesRow.get("FORMAT_ID") == null || (Long)appResourcesRow.get("FORMAT_ID") <= 0)
                    {
                        appResourcesRow.set("FORMAT_ID", logProperty.getReportId());
                    }
                }
                dataObject.updateRow(appResourcesRow);
            }

            // The configuration, source and audit fields are set only when all three rows exist;
            // if any one is missing, none of them change.
            if (importLogConfigIterator.hasNext() && importSourceConfigurations.hasNext() && importLogAuditDetailsIterator.hasNext())
            {
                Row importLogConfigRow = (Row) importLogConfigIterator.next();
                Row importSourceDetailsRow = (Row)importSourceConfigurations.next();

                importLogConfigRow.set("IMPORT_STATUS", logProperty.getStatus());
                importSourceDetailsRow.set("FILE_NAME", logProperty.getFileName());
                importSourceDetailsRow.set("SIZE", logProperty.getSize());

                Row importLogAuditDetailsRow = (Row)importLogAuditDetailsIterator.next();

                if (logProperty.getSupportedFormatId() != null)
                {
                    importLogAuditDetailsRow.set("MATCHED_FORMAT_ID", logProperty.getSupportedFormatId());
                }

                // START_TIME is derived as end minus duration. For example, a last import of
                // 1000000 with 2500 taken gives START_TIME 997500 and END_TIME 1000000. A negative
                // time taken leaves all three columns as they were.
                if (logProperty.getLastImport() != null && logProperty.getTimeTaken() >= 0)
                {
                    importLogAuditDetailsRow.set("START_TIME", (logProperty.getLastImport() - logProperty.getTimeTaken()));
                    importLogAuditDetailsRow.set("END_TIME", logProperty.getLastImport());
                    importLogAuditDetailsRow.set("TIME_TAKEN", logProperty.getTimeTaken());
                }

                // A null or non-positive log start or end time keeps the column's previous value
                // instead of overwriting it with zero.
                if (logProperty.getLogStartsTime() != null && logProperty.getLogStartsTime() > 0)
                {
                    importLogAuditDetailsRow.set("LOG_START_TIME", logProperty.getLogStartsTime());
                }
                if (logProperty.getLogEndsTime() != null && logProperty.getLogEndsTime() > 0)
                {
                    importLogAuditDetailsRow.set("LOG_END_TIME", logProperty.getLogEndsTime());
                }

                // CURRENT_LINE_READ is always written: a null count resets it to 0, whereas a null
                // NO_OF_LINE_READ below leaves the stored value in place.
                if (logProperty.getCurrentLineCount() != null)
                {
                    importLogAuditDetailsRow.set("CURRENT_LINE_READ", logProperty.getCurrentLineCount());
                }
                else
                {
                    importLogAuditDetailsRow.set("CURRENT_LINE_READ", 0);
                }
                if (logProperty.getLineCount() != null)
                {
                    importLogAuditDetailsRow.set("NO_OF_LINE_READ", logProperty.getLineCount());
                }
                if (logProperty.getRecordMarker() != null)
                {
                    // NUL characters are removed from the marker before it is stored.
                    importLogAuditDetailsRow.set("RECORD_MARKER", logProperty.getRecordMarker().replaceAll("\0", ""));
                }
                // Both null and zero leave ALREADY_READ_SIZE as it was, so a run that read nothing
                // does not clear an earlier offset.
                if (logProperty.getAlreadyReadSize() != null && logProperty.getAlreadyReadSize() != 0)
                {
                    importLogAuditDetailsRow.set("ALREADY_READ_SIZE", logProperty.getAlreadyReadSize());
                }
                if (!Strings.isNullOrEmpty(logProperty.getHeaderLine()))
                {
                    importLogAuditDetailsRow.set("HEADER_FIELDS", logProperty.getHeaderLine());
                }
                // CONTENT_SIZE and STATUS are set on every update; the same status value also goes
                // into IMPORT_STATUS on the configuration row.
                importLogAuditDetailsRow.set("CONTENT_SIZE", logProperty.getTotalParsedSize());
                importLogAuditDetailsRow.set("STATUS",logProperty.getStatus());

                // Only positive source ids get their FORMAT_LOCALE_MAP_ID replaced with the log
                // format id.
                if (logProperty.getSourceId() > 0)
                {
                    importLogConfigRow.set("FORMAT_LOCALE_MAP_ID", logProperty.getLogFormatId());
                }

                dataObject.updateRow(importLogConfigRow);
                dataObject.updateRow(importSourceDetailsRow);
                dataObject.updateRow(importLogAuditDetailsRow);
            }
            // One update call writes every row marked with updateRow above, including the
            // configured-format row when the other three were not all present.
            PERSISTENCE.update(dataObject);
        }
    }

    /**
     * Stores a custom status message on the source's import configuration row. Database errors are
     * logged and swallowed, so callers never see a failure.
     */
    public synchronized static void updateImportStatus(LogProperties logProperty, String customStatusMsg)
    {
        try {
            Long sourceId = logProperty.getSourceId();
            SelectQuery selectQuery = getDefaultImportSelectQuery();
            Criteria criteria = new Criteria(
                    Column.getColumn("ELAImportSourceConfigurations", "SOURCE_ID"),
                    sourceId,
                    QueryConstants.EQUAL
            );
            selectQuery.setCriteria(criteria);
            DataObject dataObject = PERSISTENCE.get(selectQuery);

            if (!dataObject.isEmpty()) {
                Iterator importLogConfigIterator = dataObject.getRows("ELAImportLogConfigurations");
                if (importLogConfigIterator.hasNext()) {
                    Row importLogConfigRow = (Row) importLogConfigIterator.next();
                    // A null or empty message leaves CUSTOM_STATUS_MSG unchanged, although the row
                    // is still marked updated and written.
                    if (!Strings.isNullOrEmpty(customStatusMsg)) {
                        importLogConfigRow.set("CUSTOM_STATUS_MSG", customStatusMsg);
                    }
                    dataObject.updateRow(importLogConfigRow);
                }
                PERSISTENCE.update(dataObject);
            }
        } catch (DataAccessException e) {
            LOGGER.info("IMPLOG : Exception while updating custom error status message");
            e.printStackTrace();
        }
    }

    /**
     * Sets APP_ID on the source configuration with a direct update query, without reading the row
     * first. A null app id is rejected before any write.
     */
    public static void updateAppId(LogProperties logProperties) throws DataAccessException, IllegalArgumentException
    {
        Long sourceId = logProperties.getSourceId();
        Long appId = logProperties.getAppId();
        if(appId == null)
            throw new IllegalArgumentException("IMPLOG: Invalid AppId");

        Criteria sourceIdCriteria = new Criteria(
                Column.getColumn("ELAImportSourceConfigurations", "SOURCE_ID"),
                sourceId,
                QueryConstants.EQUAL
        );

        UpdateQuery updateQuery = new UpdateQueryImpl(("ELAImportSourceConfigurations"));
        updateQuery.setCriteria(sourceIdCriteria);
        updateQuery.setUpdateColumn(("APP_ID"), appId);
        PERSISTENCE.update(updateQuery);
    }

    /**
     * Returns NO_OF_LINE_READ from the newest audit row whose SOURCE_ID equals the given id, or 0
     * when there is no audit row or the value is null.
     */
    public static Long getAlreadyReadCount(long importId) throws DataAccessException
    {
        long count = 0;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(("ELAImportLogAudit")));
        // Sorting by AUDIT_ID in descending order makes the first row returned the most recent
        // audit entry.
        SortColumn sortColumn = new SortColumn(Column.getColumn(("ELAImportLogAudit"), "AUDIT_ID"), false);
        selectQuery.addSortColumn(sortColumn);
        selectQuery.addSelectColumn(Column.getColumn("ELAImportLogAudit", "*"));
        Criteria criteria = new Criteria(Column.getColumn(("ELAImportLogAudit"),"SOURCE_ID"), importId,QueryConstants.EQUAL);
        selectQuery.setCriteria(criteria);
        DataObject dataObject = PERSISTENCE.get(selectQuery);

        if (dataObject != null)
        {
            Iterator importLogAuditIterator = dataObject.getRows(("ELAImportLogAudit"));
            if (importLogAuditIterator.hasNext())
            {
                Row row = (Row) importLogAuditIterator.next();
                Object readCount = row.get("NO_OF_LINE_READ");
                if (readCount != null)
                {
                    return Long.parseLong(readCount.toString());
                }
            }
        }
        return count;
    }

    /**
     * Base query joining each source to its remote device configuration. It selects only the
     * remote device columns; callers add criteria.
     */
    public static SelectQuery getHostImportSelectQuery()
    {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELAImportSourceConfigurations"));
        selectQuery.addJoin(new Join("ELAImportSourceConfigurations", "ElaImportRemoteDeviceConfiguration", new String[]{"REMOTE_DEVICE_ID"}, new String[]{"REMOTE_DEVICE_ID"}, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("ElaImportRemoteDeviceConfiguration", "*"));
        return selectQuery;
    }

    /**
     * Joins sources to their protocol mapping and, optionally, to extended cloud info.
     */
    public static SelectQuery getAWSExtendedInfoQuery()
    {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELAImportSourceConfigurations"));
        selectQuery.addJoin(new Join("ELAImportSourceConfigurations","ELAImportProtocolMapping", new String[]{"PROTOCOL_CONFIG_ID"}, new String[]{"PROTOCOL_CONFIG_ID"}, Join.INNER_JOIN));
        // The left join keeps protocol mappings that have no extended info row; their extended
        // info columns stay empty.
        selectQuery.addJoin(new Join("ELAImportProtocolMapping","ELAImportAWSExtendedInfo", new String[]{"PROTOCOL_CONFIG_ID"}, new String[]{"PROTOCOL_CONFIG_ID"}, Join.LEFT_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("ELAImportSourceConfigurations", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ELAImportProtocolMapping", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ELAImportAWSExtendedInfo", "*"));
        return selectQuery;
    }

    /**
     * Same join as getHostImportSelectQuery but also selects the source configuration columns.
     */
    public static SelectQuery getAWSImportSelectQuery()
    {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELAImportSourceConfigurations"));
        selectQuery.addJoin(new Join("ELAImportSourceConfigurations", "ElaImportRemoteDeviceConfiguration", new String[]{"REMOTE_DEVICE_ID"}, new String[]{"REMOTE_DEVICE_ID"}, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("ElaImportRemoteDeviceConfiguration", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ELAImportSourceConfigurations", "*"));
        return selectQuery;
    }

    /**
     * Shared base query for one source's full import context; callers such as updateDb and
     * updateImportStatus add the SOURCE_ID criteria.
     */
    public static SelectQuery getDefaultImportSelectQuery()
    {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELAImportSourceConfigurations"));
        // Left joins here and for dynamic patterns below mean a source with no configured format
        // or no pattern is still returned.
        selectQuery.addJoin(new Join("ELAImportSourceConfigurations", "ELAConfiguredLogFormats", new String[]{"APP_ID"}, new String[]{"FORMAT_CONFIG_ID"}, Join.LEFT_JOIN));
        // Every inner join that follows (import configuration, host details, protocol mapping,
        // protocol, remote device configuration) must find a row, or the source drops out of the
        // result entirely.
        selectQuery.addJoin(new Join("ELAImportSourceConfigurations", "ELAImportLogConfigurations", new String[]{"SOURCE_ID"}, new String[]{"SOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ELAImportSourceConfigurations", "HostDetails", new String[]{"ATTACHED_DEVICE_ID"}, new String[]{"HOST_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ELAImportSourceConfigurations","ELAImportProtocolMapping", new String[]{"PROTOCOL_CONFIG_ID"}, new String[]{"PROTOCOL_CONFIG_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ELAImportProtocolMapping","ELAImportProtocols", new String[]{"PROTOCOL_ID"}, new String[]{"PROTOCOL_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ELAImportSourceConfigurations","ELADynamicPatterns", new String[]{"SOURCE_ID"}, new String[]{"SOURCE_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("ELAImportSourceConfigurations","ElaImportRemoteDeviceConfiguration", new String[]{"REMOTE_DEVICE_ID"}, new String[]{"REMOTE_DEVICE_ID"}, Join.INNER_JOIN));

        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ELAImportLogConfigurations", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ELAImportSourceConfigurations", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ELAImportProtocols", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ELAImportProtocolMapping", "*"));
        selectQuery.addSelectColumn(Column.getColumn("HostDetails", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ELADynamicPatterns", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ElaImportRemoteDeviceConfiguration", "*"));

        return selectQuery;
    }

    /**
     * Returns cached protocol descriptors (id, name, default port, custom-port and default-auth
     * flags, and the names of supported auth types), loading them on first use.
     */
    public static JSONArray getProtocolList() throws DataAccessException, JSONException
    {
        // An empty cached array counts as not loaded, so when no protocol rows exist the database
        // is queried again on every call.
        if(protocolList != null && protocolList.length() > 0)
            return protocolList;

        protocolList = new JSONArray();

        // Protocols whose TYPE is "CLOUD_AWS" are excluded from the list.
        Criteria protocolCriteria = new Criteria(Column.getColumn("ELAImportProtocols","TYPE"),"CLOUD_AWS",QueryConstants.NOT_EQUAL);
        DataObject dataObject = PERSISTENCE.get(Arrays.asList("ELAImportProtocols","ITSFImportProtocolToCredentialType","ADSAuthCredentialTypes"), protocolCriteria);

        if (!dataObject.isEmpty())
        {
            Iterator protocolsIterator = dataObject.getRows("ELAImportProtocols");
            while (protocolsIterator.hasNext())
            {
                Row protocols = (Row) protocolsIterator.next();
                Long protocolId = Long.parseLong(protocols.get("PROTOCOL_ID").toString());
                String protocolName = (String) protocols.get("PROTOCOL_NAME");
                Integer protocolDefaultPort = Integer.parseInt(protocols.get("DEFAULT_PORT").toString());
                Boolean supportCustomPort = (Boolean) protocols.get("SUPPORT_CUSTOM_PORT");
                Boolean supportDefaultAuth = (Boolean) protocols.get("SUPPORT_DEFAULT_AUTH");

                JSONObject protocolObject = new JSONObject();
                protocolObject.put("PROTOCOL_ID", protocolId);
                protocolObject.put("PROTOCOL_NAME", protocolName);
                protocolObject.put("DEFAULT_PORT", protocolDefaultPort);
                protocolObject.put("SUPPORT_CUSTOM_PORT",supportCustomPort);
                protocolObject.put("SUPPORT_DEFAULT_AUTH",supportDefaultAuth);

                // Collects auth type names by following each protocol's mapping rows to their
                // credential type rows. A protocol with no mappings gets an empty
                // SUPPORTED_AUTH_TYPES array.
                Iterator mappingRows = dataObject.getRows("ITSFImportProtocolToCredentialType", protocols);
                JSONArray supportedAuthTypes = new JSONArray();
                while(mappingRows.hasNext())
                {
                    Row mappingRow = (Row) mappingRows.next();
                    Row authTypeRow = dataObject.getRow("ADSAuthCredentialTypes", mappingRow);
                    supportedAuthTypes.put(authTypeRow.get("AUTH_TYPE_NAME"));
                }
                protocolObject.put("SUPPORTED_AUTH_TYPES", supportedAuthTypes);

                protocolList.put(protocolObject);
            }

        }
        return protocolList;
    }

    /**
     * Returns every CloudAccounts row followed by hosts linked to cloud accounts of type "AWS",
     * all as {CLOUD_NAME, CLOUD_ID}. For the hosts, CLOUD_ID holds the HOST_ID and the name is the
     * host's display name.
     */
    public static JSONArray getCloudNameList(Set<Long> allowedHosts, boolean fullAccess) throws DataAccessException, JSONException {
        JSONArray cloudNameList = new JSONArray();
        // The first table is read without criteria, so all of its accounts are listed regardless
        // of allowedHosts.
        DataObject dataObject = PERSISTENCE.get("CloudAccounts", (Criteria) null);

        if (!dataObject.isEmpty())
        {
            Iterator cloudIterator = dataObject.getRows("CloudAccounts");
            while (cloudIterator.hasNext())
            {
                Row cloudDetails = (Row) cloudIterator.next();
                String cloudName = (String) cloudDetails.get("ACCOUNT_NAME");
                Long cloudid = Long.parseLong(cloudDetails.get("ACCOUNT_ID").toString());

                JSONObject cloudObject = new JSONObject();
                cloudObject.put("CLOUD_NAME", cloudName);
                cloudObject.put("CLOUD_ID", cloudid);

                cloudNameList.put(cloudObject);
            }
        }


        //We have to get the rows from ITSCloudAccounts and make a join with Hosts table

        SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ITSCloudAccounts"));
        selectQuery.addSelectColumn(Column.getColumn("ITSCloudAccounts","UID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSCloudAccounts","CLOUD_TYPE"));

        selectQuery.addJoin(new Join("ITSCloudAccounts","ITSCloudAccountsVsHosts",new String[]{"UID"},new String[]{"CLOUD_ACCOUNT_UID"}, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("ITSCloudAccountsVsHosts","UID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSCloudAccountsVsHosts","CLOUD_ACCOUNT_UID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSCloudAccountsVsHosts","HOST_ID"));

        selectQuery.addJoin(new Join("ITSCloudAccountsVsHosts","Hosts",new String[]{"HOST_ID"},new String[]{"HOST_ID"}, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("Hosts","HOST_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Hosts","DISPLAY_NAME"));

        // Only cloud accounts with CLOUD_TYPE "AWS" contribute hosts, and the inner joins drop
        // accounts with no linked host.
        selectQuery.setCriteria(new Criteria(Column.getColumn("ITSCloudAccounts","CLOUD_TYPE"),"AWS", QueryConstants.EQUAL));

        dataObject = PERSISTENCE.get(selectQuery);

        if(!dataObject.isEmpty()) {
            Iterator itr = dataObject.getRows("Hosts");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                JSONObject cloudObject = new JSONObject();
                // With fullAccess true, the short-circuit skips the set lookup, so allowedHosts is
                // never read and may be null. Otherwise a host appears only if its HOST_ID is in
                // the set.
                if(!fullAccess && !allowedHosts.contains(row.get("HOST_ID")))
                    continue;
                cloudObject.put("CLOUD_NAME", row.get("DISPLAY_NAME"));
                cloudObject.put("CLOUD_ID",row.get("HOST_ID"));
                cloudNameList.put(cloudObject);
            }
        }

        return cloudNameList;
    }

    /**
     * Maps import ids to the schedule ids stored on their import configuration rows, in the order
     * the rows come back.
     */
    public static ArrayList<Long> getScheduleInstanceIds(ArrayList<Long> importIds) throws DataAccessException {
        ArrayList<Long> scheduleInstanceIds = new ArrayList<>();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELAImportLogConfigurations"));
        selectQuery.addSelectColumn(Column.getColumn("ELAImportLogConfigurations","*"));
        Criteria criteria = new Criteria(Column.getColumn("ELAImportLogConfigurations","IMPORT_ID"),importIds.toArray(),QueryConstants.IN);
        selectQuery.setCriteria(criteria);
        DataObject dataObject = PERSISTENCE.get(selectQuery);

        if (!dataObject.isEmpty())
        {
            Iterator iterator = dataObject.getRows("ELAImportLogConfigurations");
            while (iterator.hasNext())
            {
                Row row = (Row) iterator.next();
                // A null SCHEDULE_ID becomes the string "null", which NumberUtils turns into -1,
                // so that row adds nothing to the result.
                Long scheduleInstanceId = NumberUtils.toLong(String.valueOf(row.get("SCHEDULE_ID")), -1);
                if(scheduleInstanceId !=  -1)
                    scheduleInstanceIds.add(scheduleInstanceId);
            }
        }

        return scheduleInstanceIds;
    }

    /**
     * Reports whether the import configuration row matching the criteria has IMPORT_STATUS 12033.
     * It returns false when no row matches.
     */
    public static boolean isFormatMismatch(Criteria criteria) throws DataAccessException
    {
        DataObject dataObject = PERSISTENCE.get("ELAImportLogConfigurations", criteria);
        if (!dataObject.isEmpty())
        {
            // The same criteria is applied again to pick a row from the fetched data, so only the
            // first matching row is checked.
            Row row = dataObject.getRow("ELAImportLogConfigurations", criteria);
            Long importStatus = (Long) row.get("IMPORT_STATUS");
            if(importStatus == 12033L)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the schedule info of the import's first schedule, with IS_SCHEDULE_DISABLED added.
     * When there is no schedule, it returns an object holding only IS_SCHEDULE_DISABLED true.
     */
    public static JSONObject getIntervalJSON(long importId) throws DataAccessException, JSONException, BaseStatusCode
    {
        ArrayList<Long> importIds = new ArrayList<>();
        importIds.add(importId);

        ArrayList<Long> scheduleInstanceIds = getScheduleInstanceIds(importIds);

        if(scheduleInstanceIds.size() > 0)
        {
            JSONObject scheduleInfo = ScheduleUtil.getScheduleInfo(scheduleInstanceIds.get(0));
            int frequency = scheduleInfo.getInt("FREQUENCY");

            // A one-time schedule counts as disabled unless its time lies in the future; any other
            // frequency is always reported as enabled.
            if(ScheduleUtil.Frequency.getFrequency(frequency) == ScheduleUtil.Frequency.ONCE)
            {
                String scheduleTime = scheduleInfo.optString("SCHEDULE_TIME");
                if(scheduleTime == null || scheduleTime.isEmpty())
                {
                    scheduleInfo.put("IS_SCHEDULE_DISABLED", true);
                    return scheduleInfo;
                }
                // The pattern uses hh, the 12-hour field, and is parsed in the server's default
                // time zone. A parse failure marks the schedule disabled instead of throwing.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                try
                {
                    Date date = dateFormat.parse(scheduleTime);
                    if(date.getTime()>System.currentTimeMillis())
                    {
                        scheduleInfo.put("IS_SCHEDULE_DISABLED", false);
                        return scheduleInfo;
                    }
                    else
                    {
                        scheduleInfo.put("IS_SCHEDULE_DISABLED", true);
                        return scheduleInfo;
                    }
                }
                catch (ParseException e)
                {
                    scheduleInfo.put("IS_SCHEDULE_DISABLED", true);
                    LOGGER.info("Exception while parsing schedule time");
                    return scheduleInfo;
                }
            }
            else
            {
                scheduleInfo.put("IS_SCHEDULE_DISABLED", false);
            }
            return scheduleInfo;
        }
        else
        {
            JSONObject intervalJsonObject = new JSONObject();
            intervalJsonObject.put("IS_SCHEDULE_DISABLED", true);
            return intervalJsonObject;
        }
    }


    /**
     * Replaces ${pattern} date placeholders with the current time formatted by that pattern, then
     * replaces {{NUMBER_n}} keywords with the next sequence number zero-padded to n digits. Any
     * failure, including exceeding 100 rounds in either loop, is reported as status code 12035.
     */
    @Deprecated
    private synchronized static String generateNewFileName(String dynamicPattern, String oldName) throws BaseStatusCode
    {
        try
        {
            int count = 0;
            // Reset before each use because the matcher is shared through a static field.
            dateMatcher = dateMatcher.reset(dynamicPattern);

            // After each replacement the matcher is reset onto the changed string, so the next
            // find starts again from the beginning. The 100-round cap bounds the loop.
            while(dateMatcher.find() && count < 100)
            {
                String key = dateMatcher.group(1);
                // The captured text is used directly as a SimpleDateFormat pattern. For example
                // ${yyyyMMdd} becomes today's date in that form, and every occurrence is replaced
                // at once.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(key);
                String param = simpleDateFormat.format(new Date());
                dynamicPattern = dynamicPattern.replaceAll("\\$\\{"+key+"\\}", param);
                dateMatcher.reset(dynamicPattern);
                count++;
            }
            if (count >= 100)
            {
                throw BaseStatusCode.getBaseStatusCode(12035);
            }
            keywordMatcher = keywordMatcher.reset(dynamicPattern);

            // The sequence number comes from comparing the pattern with oldName before any keyword
            // is replaced.
            int nextNumber = getNextNumber(dynamicPattern, oldName);
            count = 0;

            while(keywordMatcher.find() && count < 100)
            {
                String key = keywordMatcher.group(1).toUpperCase();
                if(key.startsWith("NUMBER_"))
                {
                    // The digits after "NUMBER_" give the pad width. For example NUMBER_3 with
                    // next number 8 becomes "008".
                    int numberOfDigits = NumberUtils.toInt(key.substring(7), 0);
                    dynamicPattern = dynamicPattern.replaceAll("\\$\\{\\{"+key+"\\}\\}", String.format("%0"+numberOfDigits+"d", nextNumber));
                }
                keywordMatcher.reset(dynamicPattern);
                count++;
            }
            if (count >= 100)
            {
                throw BaseStatusCode.getBaseStatusCode(12035);
            }

            return dynamicPattern;
        }
        catch (Exception e)
        {
            throw BaseStatusCode.getBaseStatusCode(12035);
        }
    }

    /**
     * Derives the next sequence number from the previous file name. Without an old name, or when
     * the names do not diverge at a placeholder, it returns 1.
     */
    @Deprecated
    public static int getNextNumber(String dynamicPattern, String oldName)
    {
        int nextNumber = 0;
        // a difference starting at "$" means the old name holds a number where the pattern has a placeholder
        if(oldName != null && StringUtils.difference(oldName, dynamicPattern).startsWith("$"))
        {
            // This is the index where the pattern and the old name first differ, which is the
            // position where the old name's number begins.
            int diffIndex = StringUtils.indexOfDifference(dynamicPattern, oldName);
            StringBuilder numberStringBuilder = new StringBuilder();
            // Collects consecutive digits from that index. For pattern "log_${{NUMBER_3}}.txt" and
            // old name "log_007.txt", the index is 4 and the digits are "007".
            for (int i = diffIndex; i < oldName.length() && StringUtils.isNumeric(String.valueOf(oldName.charAt(i))); i++)
            {
                numberStringBuilder.append(oldName.charAt(i));
            }
            // "007" parses to 7, so the method returns 8. If no digits follow the index, the empty
            // string falls back to 1 and the method returns 2.
            nextNumber = NumberUtils.toInt(numberStringBuilder.toString(),1);
        }
        return nextNumber+1;
    }

    /**
     * Returns the LTYPE name of the mapping whose LVALUE equals the given number, or null when
     * none exists.
     */
    public static String getWindowsLogType(int windowsLogType) throws DataAccessException
    {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("LogTypeMapping"));
        selectQuery.addSelectColumn(Column.getColumn("LogTypeMapping", "*"));
        Criteria criteria = new Criteria(
                Column.getColumn("LogTypeMapping", "LVALUE"),
                windowsLogType,
                QueryConstants.EQUAL
        );
        // With the ascending sort, only the alphabetically first row is considered. If that row's
        // name is empty, null is returned even if other rows match.
        selectQuery.addSortColumn(new SortColumn("LogTypeMapping","LTYPE",true));
        selectQuery.setCriteria(criteria);
        DataObject dataObject = PERSISTENCE.get(selectQuery);
        if (!dataObject.isEmpty())
        {
            Iterator rowIterator = dataObject.getRows(("LogTypeMapping"));
            if(rowIterator.hasNext())
            {
                Row row = (Row) rowIterator.next();
                String formatType = (String) row.get("LTYPE");
                if (!Strings.isNullOrEmpty(formatType))
                {
                    return formatType;
                }
            }
        }
        return null;
    }

    /**
     * Builds the details shown for a format mismatch: FILE_ID, the configured FORMAT_NAME,
     * FILE_NAME, DEVICE_NAME, and SUPPORTED_FORMAT when the latest audit recorded a matched
     * format.
     */
    public static JSONObject getMisMatchFormatDetails(Long sourceId) throws DataAccessException, JSONException
    {
        JSONObject result = new JSONObject()
                .put("FILE_ID", sourceId);

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELAImportSourceConfigurations"));
        selectQuery.addJoin(new Join("ELAImportSourceConfigurations","ELAImportLogConfigurations", new String[]{"SOURCE_ID"}, new String[]{"SOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ELAImportSourceConfigurations", "ELAImportLogAudit", new String[]{"SOURCE_ID"}, new String[]{"SOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ELAImportSourceConfigurations", "Hosts", new String[]{"ATTACHED_DEVICE_ID"}, new String[]{"HOST_ID"}, Join.INNER_JOIN));

        selectQuery.addSelectColumn(Column.getColumn("ELAImportLogConfigurations", "IMPORT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAImportLogConfigurations", "FORMAT_LOCALE_MAP_ID"));
        // Three tables each have a SOURCE_ID column, so each selection gets its own alias to keep
        // them apart in the result.
        selectQuery.addSelectColumn(Column.getColumn("ELAImportLogConfigurations", "SOURCE_ID", "CONFIG_SOURCE_ID"));

        selectQuery.addSelectColumn(Column.getColumn("ELAImportSourceConfigurations", "SOURCE_ID", "SOURCE_ID_PK"));
        selectQuery.addSelectColumn(Column.getColumn("ELAImportSourceConfigurations", "FILE_NAME"));

        selectQuery.addSelectColumn(Column.getColumn("ELAImportLogAudit", "AUDIT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAImportLogAudit", "SOURCE_ID", "AUDIT_SOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAImportLogAudit", "MATCHED_FORMAT_ID"));

        selectQuery.addSelectColumn(Column.getColumn("Hosts", "*"));

        Criteria fileIdCriteria = new Criteria(Column.getColumn("ELAImportSourceConfigurations", "SOURCE_ID"), sourceId, QueryConstants.EQUAL);
        selectQuery.setCriteria(fileIdCriteria);

        // The descending sort together with the range makes the fetched audit row the newest one
        // for this source.
        SortColumn sortColumn = new SortColumn(Column.getColumn("ELAImportLogAudit","AUDIT_ID"), false);

        selectQuery.addSortColumn(sortColumn);
        selectQuery.setRange(new Range(0, 1));

        DataObject dataObject= PERSISTENCE.get(selectQuery);

        //Log Source config should contain at least one row
        if (!dataObject.isEmpty())
        {
            Iterator importLogConfigurationsIterator = dataObject.getRows("ELAImportLogConfigurations");
            if (importLogConfigurationsIterator.hasNext())
            {
                Row importLogConfigurationRow = (Row) importLogConfigurationsIterator.next();
                // A null FORMAT_LOCALE_MAP_ID becomes -1 before the description lookup.
                Long formatId = NumberUtils.toLong(String.valueOf(importLogConfigurationRow.get("FORMAT_LOCALE_MAP_ID")), -1);
                result.put("FORMAT_NAME", FormatUtil.getFormatDesc(formatId));
            }
            Iterator importFileDetailsIterator = dataObject.getRows("ELAImportSourceConfigurations");
            if (importFileDetailsIterator.hasNext())
            {
                Row importFileDetailsRow = (Row) importFileDetailsIterator.next();
                // String.valueOf turns a null file or device name into the text "null" rather than
                // leaving the key out.
                result.put("FILE_NAME", String.valueOf(importFileDetailsRow.get("FILE_NAME")));
            }
            Iterator importDeviceDetailsIterator = dataObject.getRows("Hosts");
            if (importDeviceDetailsIterator.hasNext())
            {
                Row importDeviceDetailsRow = (Row) importDeviceDetailsIterator.next();
                result.put("DEVICE_NAME", String.valueOf(importDeviceDetailsRow.get("DISPLAY_NAME")));
            }

            Iterator importAuditDetailsIterator = dataObject.getRows("ELAImportLogAudit");
            if (importAuditDetailsIterator.hasNext())
            {
                Row importAuditDetailsRow = (Row) importAuditDetailsIterator.next();
                // -4 serves as the "no match recorded" marker: a null MATCHED_FORMAT_ID becomes
                // -4, and SUPPORTED_FORMAT is then omitted.
                Long formatId = NumberUtils.toLong(String.valueOf(importAuditDetailsRow.get("MATCHED_FORMAT_ID")), -4);
                if (formatId != -4)
                {
                    String formatName = FormatUtil.getFormatDesc(formatId);
                    result.put("SUPPORTED_FORMAT", new JSONObject().put("FORMAT_ID",formatId).put("FORMAT_NAME" , formatName));
                }
            }
        }
        return result;
    }

    /**
     * Upper-cased extensions loaded once from ELAImportFileTypeFilter and kept for the life of the
     * class.
     */
    private static ArrayList<String> unsupportedFileExtensions = new ArrayList<>();
    /**
     * Reports whether the file name ends with any rejected extension, ignoring case. For example
     * "app.ZIP" matches a stored "zip".
     */
    public static boolean isInvalidFileFormat(String filename)
    {
        try
        {
            // The list is loaded only while it is empty, so an empty filter table causes a query
            // on every call. A load error is logged and the check runs against whatever was
            // loaded.
            if(unsupportedFileExtensions.size() == 0)
            {
                DataObject dataObject =  PERSISTENCE.get("ELAImportFileTypeFilter" , (Criteria) null);
                if (!dataObject.isEmpty())
                {
                    Iterator fileExtensionsIterator = dataObject.getRows("ELAImportFileTypeFilter");
                    while (fileExtensionsIterator.hasNext())
                    {
                        Row fileExtensionsRow = (Row) fileExtensionsIterator.next();
                        unsupportedFileExtensions.add(((String)fileExtensionsRow.get("FILE_EXTENTION")).toUpperCase());
                    }
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "\u00c3\u008bxception in ImportUtils.isInvalidFileFormat() "+e);
        }

        return unsupportedFileExtensions.stream().anyMatch(filename.toUpperCase()::endsWith);
    }

    /**
     * Describes the credential in use for a source without exposing a password. The JSON holds
     * AUTH_TYPE, USE_DEFAULT_CREDENTIAL and USERNAME for LOCAL and REMOTE, or
     * USE_DEFAULT_CREDENTIAL and CLIENT_KEY for CLOUD_AWS. Any other type gives an empty object.
     */
    public static JSONObject getCredentialJSON(long sourceId, String importType, String sourceName) throws Exception
    {
        JSONObject credentialJsonObject = new JSONObject();
        switch (importType)
        {
            case "LOCAL" :
            case "REMOTE" :
                //Get new credential details for remote-server
                Criteria importIdCriteria = new Criteria(Column.getColumn("ELAImportSourceConfigurations", "SOURCE_ID"), sourceId, QueryConstants.EQUAL);
                // Fetches the source row and its remote device configuration rows for the given
                // source id in one call.
                DataObject dataObject = PERSISTENCE.get(Arrays.asList("ELAImportSourceConfigurations", "ElaImportRemoteDeviceConfiguration"), importIdCriteria);

                if(!dataObject.isEmpty())
                {
                    Iterator credentialMappingIterator = dataObject.getRows("ElaImportRemoteDeviceConfiguration");
                    if(credentialMappingIterator.hasNext())
                    {
                        Row mappingConfigurationRow = (Row) credentialMappingIterator.next();
                        Long hostCredentialId = (Long) mappingConfigurationRow.get("CREDENTIAL_CONFIG_ID");
                        // When a remote device row exists but has no credential id, or the
                        // credential cannot be loaded, the result stays empty. When the source or
                        // device row is missing, the default credential is reported instead.
                        if(hostCredentialId != null )
                        {
                            BaseCredential credential = CredentialHandler.getCredential(hostCredentialId);
                            if (credential != null)
                            {
                                // Domain credentials have their user name format reset before the
                                // user name is read.
                                if(credential instanceof DomainCredentials)
                                    DomainCredentialHandler.reSetUserNameFormat((DomainCredentials) credential, null);

                                credentialJsonObject.put("AUTH_TYPE", credential.getCredentialType().getType());
                                credentialJsonObject.put("USE_DEFAULT_CREDENTIAL", false);
                                credentialJsonObject.put("USERNAME", credential.credentialObject(true).optString("USERNAME"));
                            }
                        }
                    }
                    else
                    {
                        credentialJsonObject.put("USE_DEFAULT_CREDENTIAL", true);
                    }
                }
                else
                {
                    credentialJsonObject.put("USE_DEFAULT_CREDENTIAL", true);
                }
                break;
            // For cloud sources, the default credential is looked up by source name. When none is
            // found, the object is returned empty.
            case "CLOUD_AWS" :
                //Get default credential details for AWS
                Oauth2Credentials awsCredential = ELADeviceUtil.getAWSCredential(sourceName);
                if(awsCredential != null)
                {
                    credentialJsonObject.put("USE_DEFAULT_CREDENTIAL", true);
                    credentialJsonObject.put("CLIENT_KEY", awsCredential.getClientKey());
                }
                break;
        }
        return credentialJsonObject;
    }

    /**
     * Returns USERNAME and the decrypted PASSWORD of the source's remote device credential. It
     * returns null when there is no source, no device configuration row, no credential id or no
     * credential row.
     */
    public static HashMap<String, String> getCredentials(long sourceId) throws DataAccessException, JSONException
    {
        Criteria importIdCriteria = new Criteria(Column.getColumn("ELAImportSourceConfigurations", "SOURCE_ID"), sourceId, QueryConstants.EQUAL);
        DataObject dataObject = PERSISTENCE.get(Arrays.asList("ELAImportSourceConfigurations", "ELAImportProtocolMapping", "ELAImportProtocols", "ElaImportRemoteDeviceConfiguration", "ADSCredentials"), importIdCriteria);
        HashMap<String,String> credentialHashMap = null;
        if(!dataObject.isEmpty())
        {
            Iterator deviceConfigurationIterator = dataObject.getRows("ElaImportRemoteDeviceConfiguration");
            if(deviceConfigurationIterator.hasNext())
            {
                Row deviceConfigurationRow = (Row) deviceConfigurationIterator.next();
                // Only a non-null CREDENTIAL_ID leads to reading the credential row fetched with
                // the source.
                Long credentialId = (Long) deviceConfigurationRow.get("CREDENTIAL_ID");
                if (credentialId != null)
                {
                    Iterator credentialIterator = dataObject.getRows("ADSCredentials");
                    if(credentialIterator.hasNext())
                    {
                        Row credentialRow = (Row) credentialIterator.next();
                        credentialHashMap = new HashMap<String, String>();
                        credentialHashMap.put("USERNAME", (String) credentialRow.get("USER_NAME"));
                        EnDecryptImplSingleton.getInstance();
                        credentialHashMap.put("PASSWORD", CryptoUtil.decrypt((String) credentialRow.get("PASSWORD")));

                    }
                }
            }
        }
        return credentialHashMap;
    }

    /**
     * Returns true as soon as one Unicode letter or digit is found. Both "" and "---" give false,
     * while "--a" gives true.
     */
    public static boolean hasAlphanumericCharacter(String line)
    {
        char[] charArray = line.toCharArray();
        for(char c : charArray)
        {
           if(Character.isLetterOrDigit(c))
           {
               return true;
           }
        }
        return false;
    }


    /**
     * Lists storage buckets through an S3ImportProtocol built only from the protocol bean, with no
     * path or log properties.
     */
    public static ArrayList<JSONObject> getBucketListJSON(ImportProtocolBean importProtocolBean) throws Exception
    {
        S3ImportProtocol s3import = new S3ImportProtocol(null, importProtocolBean, null);
        ArrayList<JSONObject> jsonObjects = s3import.getBucketlist();
        return jsonObjects;
    }

    /**
     * Builds the protocol handler named in the bean and lists files under filePath on the bean's
     * device.
     */
    public static ArrayList<JSONObject> getFileListAsJson(JSONObject returnObject, String filePath, ImportProtocolBean importProtocolBean) throws Exception
    {
        // The class must be a BaseProtocolHandler with a public (String, ImportProtocolBean,
        // LogProperties) constructor; a null LogProperties is passed because listing files needs
        // no import state.
        Class<?> dynamicClass = Class.forName(importProtocolBean.getProtocolHandlerClass());
        BaseProtocolHandler model = (BaseProtocolHandler) dynamicClass.getConstructor(String.class, ImportProtocolBean.class, LogProperties.class).newInstance(filePath, importProtocolBean, null);
        ArrayList<JSONObject> jsonObjects = model.listFiles(importProtocolBean.getDeviceName(), filePath, returnObject);
        // The handler is closed once listing returns.
        model.close();
        return jsonObjects;
    }

    /**
     * Moves table export schedules owned by the given users to the default admin user and writes
     * one audit entry per schedule. It does nothing on the admin server.
     */
    public static void handleTechnicianDeletion(Long ...userId) throws Exception
    {
        if(!ServerDetailsBean.getInstance().isAdminServer()) {
            //ELATableExportSchedules
            SelectQuery selectQuery = ScheduleUtil.getScheduleQuery();
            // The user id array is matched with IN, so one query covers every deleted user.
            Criteria criteria = new Criteria(
                    Column.getColumn("ELATableExportSchedules", "AUTHOR"),
                    userId,
                    QueryConstants.IN
            );

            selectQuery.setCriteria(criteria);
            DataObject dataObject = PERSISTENCELITE.get(selectQuery);

            Iterator itr = dataObject.getRows("ELATableExportSchedules");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                // The audit entry is named after the schedule, which is read from the related
                // Schedule row.
                Row scheduleRow = dataObject.getRow("Schedule", row);
                new ELATechnicianAuditEntry(
                        ELATechnicianAuditEntry.AuditModules.SCHEDULE,
                        ELATechnicianAuditEntry.AuditActions.UPDATE,
                        "AUDIT_UPDATE_SCHEDULE",
                        (String) scheduleRow.get("SCHEDULE_NAME"),
                        "ads.technician_audit.success.message"
                ).commitEntry();
                row.set("AUTHOR", TechnicianUtil.getDefaultAdminUserID());
                dataObject.updateRow(row);
            }

            // All reassigned rows are written together through the lite handle in one update.
            PERSISTENCELITE.update(dataObject);
        }
    }
    /**
     * Returns {CLASSNAME, METHODNAME} from the first FormatToClassName row for the format. It
     * returns null when no row exists or any error occurs, and the error is only printed.
     */
    public static String[] getIterator(long formatId)
    {
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("FormatToClassName","FORMATID"),formatId,QueryConstants.EQUAL);
            DataObject dobj = PersistenceDBUtil.getPersistence().get("FormatToClassName",criteria);
            if( dobj != null && !dobj.isEmpty() )
            {
                Row row = dobj.getFirstRow("FormatToClassName");
                String[] classMethod = {row.get("CLASSNAME").toString(),row.get("METHODNAME").toString()};
                return  classMethod;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True when a FormatToClassName row exists for the format. Errors print a trace and give
     * false.
     */
    public static Boolean isAnotherIterator(Long formatId)
    {
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("FormatToClassName","FORMATID"),formatId,QueryConstants.EQUAL);
            DataObject dobj = PersistenceDBUtil.getPersistence().get("FormatToClassName",criteria);
            if( dobj != null && !dobj.isEmpty() )
            {
                return true;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Makes sure every field name is mapped to the given log type. Unknown names get a new
     * String-typed custom field; the log type is found by NAME or SERVER_VALUE.
     */
    public static void updateLogtypeVsFieldTableForIIS(List<String> fields, String formatName) throws Exception
    {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSLogTypes"));
        // The inner joins mean the fetched fields are only those already mapped to some log type,
        // and the fetched log types are only those that have fields.
        selectQuery.addJoin(new Join("ADSLogTypes", "ADSLogTypeVsFields", new String[]{"LOGTYPE_ID"}, new String[]{"LOGTYPE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ADSLogTypeVsFields", "ADSFields", new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ADSFields","ADSFieldTypes", new String[]{"FIELD_TYPE_ID"}, new String[]{"FIELD_TYPE_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("ADSFields","ADSFieldRunTimeTypes", new String[]{"RUN_TIME_TYPE_ID"}, new String[]{"RUN_TIME_TYPE_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("ADSFields","ADSFieldsVsValueProviders", new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, Join.LEFT_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("ADSLogTypeVsFields","*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSLogTypes","*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSFields","*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSFieldTypes","*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSFieldRunTimeTypes","*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSFieldsVsValueProviders","*"));


        DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);

        // Default runtime and field types come from the fetched rows; new custom fields are given
        // the "String" type.
        Long stringRunTimeTypeId = FieldsUtil.getRunTimeTypeId(dataObject, "String");
        Long stringFieldTypeId = FieldsUtil.getFieldTypeId(dataObject, "String");

        Criteria logtypeCriteria = new Criteria(Column.getColumn("ADSLogTypes","NAME"), formatName, QueryConstants.EQUAL).or(new Criteria(Column.getColumn("ADSLogTypes","SERVER_VALUE"), formatName, QueryConstants.EQUAL));

        Row logTypeRow = dataObject.getRow("ADSLogTypes", logtypeCriteria);
        Long logTypeId = (Long) logTypeRow.get("LOGTYPE_ID");

        Map<String,Long> fieldNameVsIdMap = new HashMap<>();
        for (String fieldName : fields) {
            // Only the first field row with this name is examined.
            Iterator iterator = dataObject.getRows("ADSFields", new Criteria(Column.getColumn("ADSFields", "NAME"), fieldName, QueryConstants.EQUAL, true));
            if(!iterator.hasNext()) // creating a new custom field
            {
                Row newFieldRow = new Row("ADSFields");
                DataAccess.generateValues(newFieldRow);
                newFieldRow.set("NAME", fieldName);
                newFieldRow.set("DISPLAY_NAME", fieldName);
                newFieldRow.set("IS_PREDEFINED", false);
                newFieldRow.set("RUN_TIME_TYPE_ID", stringRunTimeTypeId);
                newFieldRow.set("FIELD_TYPE_ID", stringFieldTypeId);
                dataObject.addRow(newFieldRow);
                Long fieldId = (Long) newFieldRow.get("FIELD_ID");

                fieldNameVsIdMap.put(fieldName, fieldId);
            }
            else
            {
                Row existingField = (Row) iterator.next();
                Long fieldId = (Long) existingField.get("FIELD_ID");
                // A predefined field that is already mapped to this log type is left out of the
                // map, so nothing is added for it.
                if(!((Boolean) existingField.get("IS_PREDEFINED"))) // its a custom field hence the mapping is definitely present
                {
                    fieldNameVsIdMap.put(fieldName, fieldId);
                }
                else
                {
                    // A predefined field not yet mapped to this log type is not reused; a custom
                    // field with the same name is created for it instead.
                    Iterator rows = dataObject.getRows("ADSLogTypeVsFields", new Criteria(Column.getColumn("ADSLogTypeVsFields","FIELD_ID"),fieldId,QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ADSLogTypeVsFields","LOGTYPE_ID"),logTypeId,QueryConstants.EQUAL)));
                    if (!rows.hasNext())
                    {
                        Row newFieldRow = new Row("ADSFields");
                        DataAccess.generateValues(newFieldRow);
                        newFieldRow.set("NAME", fieldName);
                        newFieldRow.set("DISPLAY_NAME", fieldName);
                        newFieldRow.set("IS_PREDEFINED", false);
                        newFieldRow.set("RUN_TIME_TYPE_ID", stringRunTimeTypeId);
                        newFieldRow.set("FIELD_TYPE_ID", stringFieldTypeId);
                        dataObject.addRow(newFieldRow);
                        Long customFieldId = (Long) newFieldRow.get("FIELD_ID");

                        fieldNameVsIdMap.put(fieldName, customFieldId);
                    }
                }
            }

        }

        // Adds a mapping row for each collected field that does not have one yet, marking it both
        // indexed and viewable. A lookup error is logged and that field is skipped.
        fieldNameVsIdMap.forEach((fieldName, fieldId) -> {
            try {
                Iterator rows = dataObject.getRows("ADSLogTypeVsFields", new Criteria(Column.getColumn("ADSLogTypeVsFields","FIELD_ID"),fieldId,QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ADSLogTypeVsFields","LOGTYPE_ID"),logTypeId,QueryConstants.EQUAL)));
                if (!rows.hasNext())
                {
                    Row mapRow = new Row("ADSLogTypeVsFields");
                    mapRow.set("IS_INDEXED_FIELD", true);
                    mapRow.set("IS_VIEW_FIELD", true);
                    mapRow.set("FIELD_ID", fieldId);
                    mapRow.set("LOGTYPE_ID", logTypeId);

                    dataObject.addRow(mapRow);
                }
            } catch (DataAccessException e) {
                LOGGER.log(Level.SEVERE, "Exception while updating ADSLOGTYPEVSFIELDS table", e);
            }
        });


         // New field rows and mapping rows are written together in one update.
         PersistenceDBUtil.getPersistence().update(dataObject);

    }

    /**
     * Syncs the field names found for a format into Search_FormatFields, registers any new fields
     * against the log type, clears the log type caches, and refreshes the column maps kept by
     * LuceneUtil. An empty fieldNames collection changes nothing.
     */
    public static void updateFields( Long formatId, Collection<String> fieldNames) throws DataAccessException {

        String logTypeName = ITSFFormatUtil.getReportName(formatId);
        boolean isIisLogtypes = IIS_LOGTYPES.contains(logTypeName);
        Criteria formatIdCriteria = new Criteria(Column.getColumn("Search_FormatFields", "LOGTYPE"), logTypeName, QueryConstants.EQUAL);
        // The stored row is fetched before the skip-list check, so even skipped log types cost one
        // query.
        DataObject searchFormatFieldsDO = PERSISTENCELITE.get("Search_FormatFields", formatIdCriteria);
        List<String> newFieldsList = new ArrayList<>();

        // Log types in the skip list return here with nothing written.
        if (FieldRepository.HOSTTYPE_SKIP_LIST.contains(logTypeName))
        {
            return;
        }

        if (!fieldNames.isEmpty()) {
            if (!searchFormatFieldsDO.isEmpty()) {
                Row row = searchFormatFieldsDO.getFirstRow("Search_FormatFields");
                String fields = (String) row.get("FIELDS");

                // The stored FIELDS value is a comma-joined list; a null value is treated as no
                // stored fields.
                HashSet<String> fieldsList = fields != null ? new HashSet<>(Arrays.asList(fields.split(","))) : new HashSet<>();

                HashSet<String> finalFieldsList = fieldsList;
                // New fields are the incoming names missing from the stored list. For example,
                // stored "a,b" with incoming [b, c] gives [c].
                newFieldsList = fieldNames.stream().filter(p -> !finalFieldsList.contains(p)).collect(Collectors.toList());

                ArrayList<String> importFieldsList = new ArrayList<>();
                importFieldsList.addAll(fieldNames);

                // All three columns are overwritten with the incoming names only, so the example
                // above stores "b,c" and drops "a".
                String fieldsString = String.join(",", importFieldsList);

                row.set("VIEW_FIELDS", fieldsString);
                row.set("INDEX_FIELDS", fieldsString);
                row.set("FIELDS", fieldsString);

                searchFormatFieldsDO.updateRow(row);

                PERSISTENCELITE.update(searchFormatFieldsDO);
            }
            else
            {
                // Without a stored row, every incoming name counts as new and the row is created
                // with all of them.
                Row row = new Row("Search_FormatFields");
                row.set("LOGTYPE", logTypeName);
                row.set("FORMAT_NAME", logTypeName);

                newFieldsList.addAll(fieldNames); // its a new logtype hence everything is considered as new Fields List

                row.set("FIELDS", String.join(",",newFieldsList));
                row.set("VIEW_FIELDS", String.join(",",newFieldsList));
                row.set("INDEX_FIELDS", String.join(",",newFieldsList));

                searchFormatFieldsDO.addRow(row);
                PERSISTENCELITE.add(searchFormatFieldsDO);
            }

            // Field registration runs only when there is something new, and its failure is printed
            // without undoing the Search_FormatFields write already done.
            if(newFieldsList.size() > 0)
            {
                // Only inserting new custom fields related informations
                try
                {
                    if ( isIisLogtypes )
                        updateLogtypeVsFieldTableForIIS(newFieldsList, logTypeName);
                    else
                        updateLogtypeVsFieldTable(logTypeName,newFieldsList);
                    // Both caches are set to null after registration so that later reads see the
                    // new fields.
                    SearchUtil.setPredefinedLogTypeData(null);
                    ((LogTypeCacheAdapter) ObjectFactory.getInstance().getImpl("LOGTYPE_CACHE_IMPL")).setLogTypeFieldDetails(null);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            // For the general log type path, newFieldsList may have gained default field names
            // inside updateLogtypeVsFieldTable when the log type was created, so the combined list
            // can be longer than fieldNames. Otherwise it holds fieldNames in order with
            // duplicates removed.
            List<String> combinedList = Stream.concat(fieldNames.stream(), newFieldsList.stream()).distinct().collect(Collectors.toList()); // Combine existing and new fields
            LuceneUtil.addAppToColsMap(String.valueOf(formatId), combinedList);           // Update app-to-columns mapping
            LuceneUtil.addViewColsMap(String.valueOf(formatId), combinedList);          // Update app-to-view-columns mapping
        }
    }

    /**
     * Registers field names against a log type, creating the log type when it is missing, creating
     * custom String fields for unknown names, and adding the missing mapping rows. Everything is
     * saved with one update at the end.
     */
    public static void updateLogtypeVsFieldTable(String logtypeName , List<String> fieldNames) throws Exception
    {
        LOGGER.log(Level.INFO,"Entries for  " + "logtypeName " + logtypeName + " for fieldNames " + fieldNames.toString());
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSLogTypes"));
        // As in the IIS variant, the inner joins limit fetched log types and fields to those
        // already mapped to each other.
        selectQuery.addJoin(new Join("ADSLogTypes", "ADSLogTypeVsFields", new String[]{"LOGTYPE_ID"}, new String[]{"LOGTYPE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ADSLogTypeVsFields", "ADSFields", new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ADSFields","ADSFieldTypes", new String[]{"FIELD_TYPE_ID"}, new String[]{"FIELD_TYPE_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("ADSFields","ADSFieldRunTimeTypes", new String[]{"RUN_TIME_TYPE_ID"}, new String[]{"RUN_TIME_TYPE_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("ADSFields","ADSFieldsVsValueProviders", new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, Join.LEFT_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("ADSLogTypeVsFields","*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSLogTypes","*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSFields","*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSFieldTypes","*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSFieldRunTimeTypes","*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSFieldsVsValueProviders","*"));

        DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);

        Iterator logTypeRows = dataObject.getRows("ADSLogTypes", new Criteria(Column.getColumn("ADSLogTypes","NAME"), logtypeName, QueryConstants.EQUAL).or(new Criteria(Column.getColumn("ADSLogTypes","SERVER_VALUE"), logtypeName, QueryConstants.EQUAL)));
        Long logTypeId;
        Long stringRunTimeTypeId = FieldsUtil.getRunTimeTypeId(dataObject, "String");
        Long stringFieldTypeId = FieldsUtil.getFieldTypeId(dataObject,"String");
        boolean isPredefinedLogytpe, isNewCustomLogtype;
        // A missing log type is created as custom with PRIORITY -1; generateValues fills its
        // generated key so LOGTYPE_ID can be used for the mappings before saving.
        if(!logTypeRows.hasNext()) // logType doesn't exists
        {
            Row logtypeRow = new Row("ADSLogTypes");
            DataAccess.generateValues(logtypeRow);
            logtypeRow.set("NAME", logtypeName);
            logtypeRow.set("SERVER_VALUE", logtypeName);
            logtypeRow.set("IS_PREDEFINED", false);
            logtypeRow.set("PRIORITY", -1L);
            dataObject.addRow(logtypeRow);
            isPredefinedLogytpe = false;
            isNewCustomLogtype = true;
            logTypeId = (Long) logtypeRow.get("LOGTYPE_ID");
        }
        else // logType exists
        {
            Row logtypeRow = (Row) logTypeRows.next();
            isPredefinedLogytpe = (Boolean) logtypeRow.get("IS_PREDEFINED");
            logTypeId = (Long) logtypeRow.get("LOGTYPE_ID");
            isNewCustomLogtype = false;
        }

        // A newly created custom log type also receives the default fields from the service
        // property. They are appended to the caller's list, so that list must be modifiable and
        // the caller sees the added names.
        if(isNewCustomLogtype)
        {
            List<String> defaultFields= Arrays.asList(ObjectFactory.getServiceProperty("ads.search.fields.fieldSelection.defaultFields","").split(","));
            defaultFields.forEach(defaultField ->{
                if(!fieldNames.contains(defaultField))
                    fieldNames.add(defaultField);
            });
        }

        // Fetches the known field rows whose names are in the list, after any default fields have
        // been added.
        Iterator fieldsIterator = dataObject.getRows("ADSFields", new Criteria(Column.getColumn("ADSFields","NAME"), fieldNames.toArray(), QueryConstants.IN, true));
        Map<String, Long> fieldNameToIdMap = new HashMap<>();
        List<String> newFields = new ArrayList<>();
        // Starts with every name and removes each one found below; what remains gets a new field
        // row.
        newFields.addAll(fieldNames);

        while (fieldsIterator.hasNext())
        {
            Row fieldRow = (Row) fieldsIterator.next();
            Field field = new Field(fieldRow);
            newFields.remove(field.getName());
            // For a predefined log type, predefined fields are skipped and no mapping is added for
            // them here.
            if ( isPredefinedLogytpe && field.isPredefinedField())
            {
                continue;
            }
            else if (isPredefinedLogytpe)
            {
                // A custom field on a predefined log type is mapped only when a predefined field
                // of the same name exists and that predefined field is not yet mapped to this log
                // type.
                Iterator fieldIterator = dataObject.getRows("ADSFields", new Criteria(Column.getColumn("ADSFields", "NAME"), field.getName()  , QueryConstants.EQUAL, true).and(new Criteria(Column.getColumn("ADSFields", "IS_PREDEFINED") , true , QueryConstants.EQUAL  )));
                if (fieldIterator.hasNext())
                {
                    Field predefinedField = new Field((Row) fieldIterator.next());
                    Iterator rows = dataObject.getRows("ADSLogTypeVsFields", new Criteria(Column.getColumn("ADSLogTypeVsFields","FIELD_ID"),predefinedField.getFieldId(),QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ADSLogTypeVsFields","LOGTYPE_ID"),logTypeId,QueryConstants.EQUAL)));
                    if (!rows.hasNext())
                    {
                        fieldNameToIdMap.put(field.getName(), field.getFieldId());
                    }
                }
            }
            else
            {
                // For a custom log type, every known field found is mapped.
                fieldNameToIdMap.put(field.getName(),field.getFieldId());
            }
        }

        // Creates a String-typed custom field for each remaining name. A failure is rethrown
        // unchecked, which stops the method before anything is saved.
        newFields.forEach(newFieldName -> {
            try {
                Row newFieldRow = new Row("ADSFields");
                DataAccess.generateValues(newFieldRow);
                newFieldRow.set("NAME", newFieldName);
                newFieldRow.set("DISPLAY_NAME", newFieldName);
                newFieldRow.set("IS_PREDEFINED", false);
                newFieldRow.set("RUN_TIME_TYPE_ID", stringRunTimeTypeId);
                newFieldRow.set("FIELD_TYPE_ID", stringFieldTypeId);
                dataObject.addRow(newFieldRow);

                Long fieldId = (Long) newFieldRow.get("FIELD_ID");
                fieldNameToIdMap.put(newFieldName, fieldId);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while adding customField " + newFieldName + " for Logtype " + logtypeName);
                throw new RuntimeException(e);
            }
        });

        // Adds an indexed, viewable mapping for each collected field that lacks one. Errors are
        // rethrown unchecked so that no partial update is saved.
        fieldNameToIdMap.forEach((fieldName,fieldId)->{
            try {
                Iterator rows = dataObject.getRows("ADSLogTypeVsFields", new Criteria(Column.getColumn("ADSLogTypeVsFields","FIELD_ID"),fieldId,QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ADSLogTypeVsFields","LOGTYPE_ID"),logTypeId,QueryConstants.EQUAL)));
                if (!rows.hasNext())
                {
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

        PersistenceDBUtil.getPersistence().update(dataObject);
    }

    /**
     * Returns the first non-null value of the given audit column for the source after sorting by
     * that column. Ascending yields the earliest value and descending the latest. It returns null
     * when every value is null or no audit row exists.
     */
    public synchronized static Long getAuditTimeForKey(String key, Long sourceId, boolean isAscending) throws DataAccessException
    {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELAImportSourceConfigurations"));
        selectQuery.addJoin(new Join("ELAImportSourceConfigurations", "ELAImportLogAudit", new String[]{"SOURCE_ID"}, new String[]{"SOURCE_ID"}, Join.INNER_JOIN));

        selectQuery.addSelectColumn(Column.getColumn("ELAImportSourceConfigurations", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ELAImportLogAudit", "*"));

        Criteria criteria = new Criteria(Column.getColumn("ELAImportSourceConfigurations","SOURCE_ID"), sourceId, QueryConstants.EQUAL);
        selectQuery.setCriteria(criteria);

        // key is used both as the sort column and as the value read, so it must name a Long column
        // of ELAImportLogAudit.
        selectQuery.addSortColumn(new SortColumn("ELAImportLogAudit", key, isAscending));

        DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
        Iterator rows = dataObject.getRows("ELAImportLogAudit");
        // Null values that sort first are skipped. For example, with values [null, 300, 500] in
        // ascending order, the result is 300.
        while (rows.hasNext())
        {
            Row row = (Row) rows.next();
            Long time = (Long) row.get(key);
            if(time != null)
            {
                return time;
            }
        }
        return null;

    }

    /**
     * Sets DIRECTORY on the source configuration row. A missing row is a no-op and errors are only
     * logged.
     */
    public static void updateImportPath(Long sourceId, String path)
    {
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("ELAImportSourceConfigurations", "SOURCE_ID"), sourceId, QueryConstants.EQUAL);
            DataObject importSourceObject = PersistenceDBUtil.getPersistence().get("ELAImportSourceConfigurations", criteria);
            if(!importSourceObject.isEmpty())
            {
                Row row = importSourceObject.getFirstRow("ELAImportSourceConfigurations");
                row.set("DIRECTORY",path);
                importSourceObject.updateRow(row);
                PersistenceDBUtil.getPersistence().update(importSourceObject);
            }
        }
        catch (DataAccessException e)
        {
            LOGGER.info("Exception while updating the import file path "+e.getStackTrace());
        }
    }

    /**
     * For every import source linked through AppResources, FormatDetails and the parser format
     * tables, copies the locale mapping's LOCALEMAP_ID into the import configuration's
     * FORMAT_LOCALE_MAP_ID.
     */
    public static void importMigrationIssueHandling() throws DataAccessException
    {
        LOGGER.info("importMigrationIssueHandling Method called");
        SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ELAImportSourceConfigurations"));
        // Each join is inner, so a source that breaks the chain at any step is not touched.
        selectQuery.addJoin(new Join("ELAImportSourceConfigurations","AppResources",new String[] {"APP_ID"},new String[]{"APPID"},Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ELAImportSourceConfigurations","ELAImportLogConfigurations", new String[] {"SOURCE_ID"},new String[]{"SOURCE_ID"},Join.INNER_JOIN));
        selectQuery.addJoin(new Join("AppResources","FormatDetails", new String[] {"FORMATID"},new String[]{"FORMATID"},Join.INNER_JOIN));
        selectQuery.addJoin(new Join("FormatDetails","Parser_LogFormats",new String[] {"FORMATNAME"},new String[]{"FORMAT_NAME"},Join.INNER_JOIN));
        selectQuery.addJoin(new Join("Parser_LogFormats","Parser_Locale2FormatMapping",new String[] {"FORMAT_ID"},new String[]{"FORMAT_ID"},Join.INNER_JOIN));

        // A null table with "*" selects the columns of every joined table, which the row lookups
        // below need.
        selectQuery.addSelectColumn(Column.getColumn(null,"*"));
        selectQuery.addSortColumn(new SortColumn("ELAImportSourceConfigurations","SOURCE_ID",true));

        DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
        Iterator<Row> elaImportSourceItr = dataObject.getRows("ELAImportSourceConfigurations");
        while (elaImportSourceItr.hasNext())
        {
            Row sourceRow = elaImportSourceItr.next();
            // Follows the chain one related row at a time from the source to its locale mapping,
            // taking the first related row at each step.
            Row parserLocalForamatRow = dataObject.getRow("Parser_Locale2FormatMapping",
                    dataObject.getRow("Parser_LogFormats",
                            dataObject.getRow("FormatDetails",
                                    dataObject.getRow("AppResources", sourceRow)))
            );
            Row row = dataObject.getRow("ELAImportLogConfigurations",sourceRow);
            row.set("FORMAT_LOCALE_MAP_ID",parserLocalForamatRow.get("LOCALEMAP_ID"));
            dataObject.updateRow(row);
        }

        // All changed configuration rows are saved in one update through DataAccess.
        DataAccess.update(dataObject);
        LOGGER.info("importMigrationIssueHandling process Completed SuccessFully");
    }
}
