/*
 * Holds the settings and running state of one log import: source and format ids, the file to read,
 * protocol and device details, filters, encoding, time zone and audit counters. An instance is
 * built either around a caller-supplied ImportFile or from a source id. In the second case, one
 * persistence query fills the fields from the first row of each import configuration table. Line
 * counts, parsed size, log times, header and record marker are not stored here but delegated to an
 * ImportLogAuditDetails object, which resetAuditDetails clears. getJSON combines these fields with
 * further lookups into one view, and equality and hashing depend on sourceId alone.
 */
package com.calvodex.ela.server.importlog;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.io.file.pattern.DynamicPattern;
import com.calvodex.ela.server.common.io.file.pattern.PatternDetailsBean;
import com.calvodex.ela.server.common.io.file.pattern.PatternUtils;
import com.calvodex.ela.server.importlog.datasource.FormatUtil;
import com.calvodex.ela.server.importlog.protocols.ImportProtocolBean;
import com.calvodex.ela.server.importlog.protocols.ImportProtocolUtils;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.util.TimeZoneUtil;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class LogProperties {

    public static final long DISABLE = 12193;
    public static final long NOT_STARTED = 12194;
    public static final long IN_PROGRESS = 12195;
    public static final long SUCCESS = 12196;
    public static final long FAILED = 12197;
    public static final long PAUSED = 12198;
    public static final long INITIAL_PROCESSING = 12145;
    public static final long FORMAT_MISMATCH = 12033;
    public static final long IMPORT_NOT_SUPPORTED = 12200;
    public static final long IMPORT_CANCELLED = 12199;

    /**
     * One persistence handle shared by all instances; only the source-id constructor queries
     * through it.
     */
    private static final Persistence PERSISTENCELITE = PersistenceDBUtil.getPersistenceLite();

    /**
     * Taken from the JVM's file.encoding property and normalised to the charset's canonical name;
     * Charset.forName throws when the class loads if that property names an unknown charset.
     */
    public static final String DEFAULT_FILE_ENCODING = Charset.forName(System.getProperty("file.encoding")).name();
    public static final TimeZone DEFAULT_TIME_ZONE = TimeZoneUtil.DEFAULT_TIME_ZONE;

    /**
     * -1 means no source; only the source-id constructor or setSourceId changes it, and the
     * constructor does so only when a configuration row exists.
     */
    private long sourceId = -1;
    /**
     * Read from the IMPORT_ID column; getJSON passes it to the interval lookup, while its
     * IMPORT_ID key carries sourceId instead.
     */
    private Long importId = -1L;
    private Long appId = null;
    private Long status = 0L;
    private Long lineOffset = 2L;
    private Long size = null;
    private long logFormatId = -1;
    private Long supportedFormatId = null;
    private String windowsLogType = null;
    private Long alreadyReadSize = null;
    private ImportFilters importFilters = null;
    private ImportFile importFile;
    private ImportProtocolBean importProtocolBean = null;
    /**
     * Created eagerly so the many delegating getters and setters below can call it without a null
     * check.
     */
    private ImportLogAuditDetails importLogAuditDetails = new ImportLogAuditDetails();
    private DiskFileItem diskItem = null;
    private boolean isSkipPatternHandler = false;
    private Long linkedDeviceId = null;
    private boolean isThrowAway = false;
    private boolean useDefaultCredential = true;
    /**
     * -1 until getReportId resolves and caches a positive id from the format.
     */
    private long reportId = -1;
    private Long attachedDeviceId = null;
    private String attachedDeviceName = null;
    private String configSource = null;
    private boolean isLinuxShare = false;
    private boolean isPathBasedImport = false;

    public boolean isPathBasedImport() {
        return isPathBasedImport;
    }

    public void setPathBasedImport(boolean pathBasedImport) {
        isPathBasedImport = pathBasedImport;
    }

    private boolean isLocalImport = false;
    private boolean isFileRotated = false;
    private boolean isFirstScan = false;
    /**
     * Holds a LogRotation code rather than the enum; getValue(int) maps it back, falling back to
     * DEFAULT.
     */
    private int rotationType = LogRotation.DEFAULT.getValue();
    /**
     * Raw list that the constructors replace with the shared archive skip list when the name ends
     * in ".zip"; otherwise it stays empty.
     */
    private List skipExtensionList = new ArrayList();

    public TimeZone getTimeZone() {
        return timeZone;
    }

    /**
     * A null argument is ignored, so the zone stays at its current value, which starts as
     * DEFAULT_TIME_ZONE.
     */
    public void setTimeZone(TimeZone timeZone) {
        if (timeZone != null) {
            this.timeZone = timeZone;
        }
    }

    /**
     * Declared after its accessors, but field initialisers still run before any constructor body,
     * so the zone is never null.
     */
    private TimeZone timeZone = DEFAULT_TIME_ZONE;

    public String getEncoding() {
        return encoding;
    }

    /**
     * Null is ignored in the same way, keeping DEFAULT_FILE_ENCODING; the source-id constructor
     * relies on this when FILE_ENCODING is empty.
     */
    public void setEncoding(String encoding) {
        if (encoding != null) {
            this.encoding = encoding;
        }
    }

    private String encoding = DEFAULT_FILE_ENCODING;

    /**
     * A null file is rejected with status 7427. The ".zip" test is case-sensitive ("a.ZIP" does
     * not match) and is applied to the value returned by getFilePath.
     */
    public LogProperties(final ImportFile importFile) throws BaseStatusCode {
        if (importFile == null)
        {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        this.importFile = importFile;
        final String filename = this.importFile.getFilePath();
        if (filename.endsWith(".zip")) {
            skipExtensionList = com.adventnet.sa.server.imp.ImportConstants.EXTENSTION_SKIP_LIST_OF_ARCHIVES;
        }
    }

    public boolean isFirstScan() {
        return isFirstScan;
    }

    public void setFirstScan(boolean firstScan) {
        isFirstScan = firstScan;
    }

    /**
     * Runs one select with SOURCE_ID matched against the given id and fills fields from the
     * returned rows. If nothing matches, the object keeps all defaults: sourceId -1, importFile
     * and importFilters null, and no protocol bean.
     */
    public LogProperties(final Long sourceId) throws Exception{

        final SelectQuery selectQuery = ImportUtils.getDefaultImportSelectQuery();
        final Criteria criteria = new Criteria(Column.getColumn("ELAImportLogConfigurations", "SOURCE_ID"), sourceId, 0);
        selectQuery.setCriteria(criteria);

        final DataObject dataObject = PERSISTENCELITE.get(selectQuery);

        if(!dataObject.isEmpty())
        {
            final Iterator importLogConfigurationIterator = dataObject.getRows("ELAImportLogConfigurations");
            if (importLogConfigurationIterator.hasNext())
            {
                Row importLogDetailsRow = (Row) importLogConfigurationIterator.next();
                this.sourceId = sourceId;
                // String.valueOf turns a null column into "null", and NumberUtils.toLong maps
                // that, or any non-numeric text, to 0.
                importId=NumberUtils.toLong(String.valueOf(importLogDetailsRow.get("IMPORT_ID")));
                this.logFormatId=NumberUtils.toLong(String.valueOf(importLogDetailsRow.get("FORMAT_LOCALE_MAP_ID")));
            }
            final Iterator importLogSourceIterator = dataObject.getRows("ELAImportSourceConfigurations");
            final Iterator importProtocolsIterator=dataObject.getRows("ELAImportProtocols");
            final Iterator importRemoteDeviceIterator= dataObject.getRows("ElaImportRemoteDeviceConfiguration");

            // File, protocol, device, encoding and time zone are set only when all three tables
            // return a row; otherwise importFile stays null and the file-based getters return
            // null.
            if (importLogSourceIterator.hasNext() && importProtocolsIterator.hasNext() && importRemoteDeviceIterator.hasNext())
            {
                final Row importLogSourceRow= (Row) importLogSourceIterator.next();
                final Row importRemoteDeviceRow = (Row) importRemoteDeviceIterator.next();
                final String filename = (String) importLogSourceRow.get("FILE_NAME");
                final String filePath = (String) importLogSourceRow.get("DIRECTORY");
                List<DynamicPattern> dynamicPatternList = PatternUtils.getDynamicPatternList(dataObject);
                ImportFile importFile = new ImportFile(filePath, 0);
                importFile.setFilename(filename);
                // The dynamic filename patterns come from the same data object, so they match this
                // source's rows.
                importFile.setPatternDetailsBean(new PatternDetailsBean(dynamicPatternList));
                this.importFile = importFile;

                // The bean must be loaded before setLinkedDeviceName below; otherwise that method
                // would create an empty bean and the loaded protocol settings would be lost.
                this.importProtocolBean=ImportProtocolUtils.getImportProtocolBeanFromDb(sourceId);
                attachedDeviceId = NumberUtils.toLong(String.valueOf(importLogSourceRow.get("ATTACHED_DEVICE_ID")));
                // Looks up the host name for the attached device; a device id read as 0 from an
                // empty column is still passed to the lookup.
                setDeviceId(attachedDeviceId);

                // A null NAME column becomes the literal string "null" here.
                setLinkedDeviceName(String.valueOf(importRemoteDeviceRow.get("NAME")));
                setEncoding((String) importLogSourceRow.get("FILE_ENCODING"));
                if (filename.endsWith(".zip")) {
                    skipExtensionList = com.adventnet.sa.server.imp.ImportConstants.EXTENSTION_SKIP_LIST_OF_ARCHIVES;
                }
                if (importLogSourceRow.get("TIME_ZONE") != null) {
                    // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so a
                    // malformed value silently becomes GMT.
                    setTimeZone(TimeZone.getTimeZone((String) importLogSourceRow.get("TIME_ZONE")));
                }
        }
        // Built whenever the query returned rows, even if the three-table branch above was
        // skipped.
        this.importFilters=new ImportFilters(sourceId);
        }
    }

    /**
     * Directory and name are joined with no separator added, e.g. "/var/log/" + "app.log" gives
     * "/var/log/app.log"; a directory without a trailing separator would run into the name.
     */
    public String getCompleteFilePath() {
        if (importFile == null) {
            return null;
        }

        return importFile.getFilePath() + importFile.getFilename();
    }

    public String getFileDirectory() {
        if (importFile == null) {
            return null;
        }

        return importFile.getFilePath();
    }

    public long getLogFormatId() {
        return logFormatId;
    }

    public void setLogFormatId(long logFormatId) {
        this.logFormatId = logFormatId;
    }

    /**
     * Requires a protocol bean, which is supplied by setProtocolId, setImportProtocolBean,
     * setLinkedDevice, setLinkedDeviceName or the source-id constructor.
     */
    public long getProtocolId() {
        return importProtocolBean.getProtocolId();
    }

    /**
     * Creates a bean carrying the protocol when none exists; otherwise it only updates the id,
     * keeping port and device name.
     */
    public void setProtocolId(long protocol) {

        if (importProtocolBean == null) {
            importProtocolBean = new ImportProtocolBean(protocol);
        } else {
            importProtocolBean.setProtocolId(protocol);
        }
    }

    public Integer getFileSourceType() {
        if (importFile == null) {
            return null;
        }

        return importFile.getImportFileType();
    }

    /**
     * Delegates to setAttachedDeviceId, which also fetches the host name, so a failing device
     * lookup propagates from here.
     */
    public void setDeviceId(Long attachedDeviceId) throws DataAccessException, BaseStatusCode {
        setAttachedDeviceId(attachedDeviceId);
    }

    public Long getLinkedDeviceId () {
        return linkedDeviceId;
    }

    /**
     * A failure while constructing a fresh bean is rethrown as status 12034; the name is stored on
     * the bean, not in a field of this class.
     */
    public void setLinkedDeviceName(String deviceName) throws DataAccessException, BaseStatusCode {
        if (importProtocolBean == null) {
            try {
                importProtocolBean = new ImportProtocolBean();
            } catch (BaseStatusCode | DataAccessException baseStatusCode) {
                throw BaseStatusCode.getBaseStatusCode(12034);
            }
        }
        importProtocolBean.setDeviceName(deviceName);
    }

    /**
     * Uses the same id and name for both the linked and the attached device.
     */
    public void setLinkedDevice(Long linkedDeviceId, String linkedDeviceName) throws BaseStatusCode {
        setLinkedDevice(linkedDeviceId, linkedDeviceName,linkedDeviceId,linkedDeviceName);
    }
    /**
     * Unlike setAttachedDeviceId, this stores the attached name as given, without a device lookup.
     * linkedDeviceId is set before the bean is created, so it stays updated even if creation
     * fails.
     */
    public void setLinkedDevice(Long linkedDeviceId, String linkedDeviceName,Long attachedDeviceId,String attachedDeviceName) throws BaseStatusCode {
        this.linkedDeviceId = linkedDeviceId;
        if (importProtocolBean == null) {
            try {
                importProtocolBean = new ImportProtocolBean();
            } catch (BaseStatusCode | DataAccessException baseStatusCode) {
                throw BaseStatusCode.getBaseStatusCode(12034);
            }
        }
        importProtocolBean.setDeviceName(linkedDeviceName);
        this.attachedDeviceId = attachedDeviceId;
        this.attachedDeviceName = attachedDeviceName;
    }

    public Long getAttachedDeviceId () {
        return attachedDeviceId;
    }

    public void setAttachedDeviceId (Long attachedDeviceId) throws DataAccessException, BaseStatusCode {
        this.attachedDeviceId = attachedDeviceId;
        // The name comes from the Hosts.HOST_NAME value of the device details; any lookup
        // exception leaves the id already changed.
        setAttachedDeviceName((String) DeviceUtil.getDeviceDetailsDO(this.attachedDeviceId).getFirstValue("Hosts", "HOST_NAME"));
    }

    public String getAttachedDeviceName () {
        // Falls back to the protocol bean's device name when no attached name was set; that path
        // needs a bean to exist.
        return attachedDeviceName == null ? importProtocolBean.getDeviceName() : attachedDeviceName;
    }

    private void setAttachedDeviceName(String attachedDeviceName) {
        this.attachedDeviceName = attachedDeviceName;
    }

    public void setConfigSource (String configSource) {
        this.configSource = configSource;
    }

    public String getConfigSource () {
        // Unset means "IMPORT".
        return  configSource == null ? "IMPORT" : configSource;
    }

    public boolean isThrowAway() {
        return isThrowAway;
    }

    public void setThrowAway(boolean throwAway) {
        isThrowAway = throwAway;
    }

    public long getSourceId() {
        return sourceId;
    }

    /**
     * The parameter is named importId but it sets sourceId; importId is untouched.
     */
    public void setSourceId(long importId) {
        this.sourceId = importId;
    }

    public Long getStatus() {
        return status;
    }

    public void setStatus(Long status) {
        this.status = status;
    }

    public Double getTotalParsedSize() {
        return importLogAuditDetails.getTotalParsedSize();
    }

    public void setTotalParsedSize(Double totalParsedSize) {
        importLogAuditDetails.setTotalParsedSize(totalParsedSize);
    }

    public long getTimeTaken() {
        return importLogAuditDetails.getTimeTaken();
    }

    public void setTimeTaken(long timeTaken) {
        importLogAuditDetails.setTimeTaken(timeTaken);
    }

    public void setHeaderLine(String line) {
        importLogAuditDetails.setHeaderRow(line);
    }

    public String getHeaderLine(){
        return importLogAuditDetails.getHeaderRow();
    }

    public String getFileName() {
        if (importFile == null) {
            return null;
        }

        return importFile.getFilename();
    }

    public Long getLastImport() {
        return importLogAuditDetails.getLastImport();
    }

    public void setLastImport(Long lastImport) {
        importLogAuditDetails.setLastImport(lastImport);
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public Long getLineCount() {
        return importLogAuditDetails.getLineCount();
    }

    public void setLineCount(Long lineCount) {
        importLogAuditDetails.setLineCount(lineCount);
    }

    public Long getCurrentLineCount() {
        return importLogAuditDetails.getCurrentLineCount();
    }

    public void setCurrentLineCount(Long currentLineCount) {
        importLogAuditDetails.setCurrentLineCount(currentLineCount);
    }

    public ImportFilters getImportFilters() {
        return importFilters;
    }

    /**
     * Clears per-run progress: audit values, the detected supported format and the already-read
     * size. The file, protocol and filter settings are kept.
     */
    public void resetAuditDetails() {
        if (importLogAuditDetails == null) {
            importLogAuditDetails = new ImportLogAuditDetails();
        } else {
            importLogAuditDetails.reset();
        }
        supportedFormatId = null;
        alreadyReadSize = null;
    }

    public void setImportFilters(ImportFilters importFilters) {
        this.importFilters = importFilters;
    }

    public ImportProtocolBean getImportProtocolBean() {
        return importProtocolBean;
    }

    public void setImportProtocolBean(ImportProtocolBean importProtocolBean) {
        this.importProtocolBean = importProtocolBean;
    }

    public String getLinkedDeviceName() {
        if (importProtocolBean != null) {
            return importProtocolBean.getDeviceName();
        }
        return null;
    }

    /**
     * Needs a protocol bean, since the protocol id, name, type and port are read from it. FILTER
     * comes from a fresh ImportFilters built from sourceId rather than from the importFilters
     * field, and DYNAMIC_FILENAME holds only the last pattern in the list.
     */
    public JSONObject getJSON() throws Exception {
        JSONObject returnObject = new JSONObject();
        returnObject.put("IMPORT_ID", getSourceId());
        returnObject.put("FILE_NAME", getFileName());
        returnObject.put("FORMAT_ID", getLogFormatId());
        returnObject.put("PROTOCOL_USED", ImportProtocolUtils.getProtocolName(getProtocolId()));
        returnObject.put("PROTOCOL_ID", getProtocolId());
        returnObject.put("PORT", importProtocolBean.getPort());
        List dynamicPatterns = getDynamicPatternsAsList();
        if (dynamicPatterns != null && dynamicPatterns.size() > 0) {
            returnObject.put("DYNAMIC_FILENAME", dynamicPatterns.get(dynamicPatterns.size() - 1));
        }
        returnObject.put("FILTER", new ImportFilters(getSourceId()).getJSON());
        returnObject.put("INTERVAL_JSON", ImportUtils.getIntervalJSON(importId));
        String sourceName = getLinkedDeviceName();
        returnObject.put("DEVICE_NAME", sourceName);
        String type = ImportProtocolUtils.getProtocolType(getProtocolId());
        returnObject.put("TYPE", type);
        // The credential lookup reuses the protocol type and device name computed just above.
        returnObject.put("CREDENTIAL", ImportUtils.getCredentialJSON(getSourceId(), type, sourceName));
        returnObject.put("FILE_ENCODING", getEncoding());
        returnObject.put("TIME_ZONE", getTimeZone().getID());
        return returnObject;
    }

    public PatternDetailsBean getDynamicPatternDetails() {
        if (importFile == null)
        {
            return null;
        }
        return importFile.getPatternDetailsBean();
    }

    public void setDynamicPatternDetails(PatternDetailsBean dynamicFilename) {
        if (importFile != null) {
            importFile.setPatternDetailsBean(dynamicFilename);
        }
    }

    /**
     * Returns null, not an empty array, when there is no file or no pattern details.
     */
    public JSONArray getDynamicPatternsAsJson() {
        final List dynamicPatterns = getDynamicPatternsAsList();
        if (dynamicPatterns != null) {
            return new JSONArray(dynamicPatterns);
        }
        return null;
    }

    public List getDynamicPatternsAsList() {
        if (importFile == null || importFile.getPatternDetailsBean() == null) {
            return null;
        }
        return importFile.getPatternDetailsBean().getDynamicPatternList();
    }

    public void setImportFile(ImportFile importFile) {
        this.importFile = importFile;
    }

    /**
     * Caches the report id. The format lookup runs only while reportId is not positive and
     * logFormatId is positive, so a result of 0 or less is retried on the next call. A
     * DataAccessException is printed and the current value, possibly -1, is returned.
     */
    public long getReportId() {
        if (reportId > 0) {
            return reportId;
        }
        try {
            if(logFormatId > 0){
                reportId= FormatUtil.getReportID(logFormatId);
            }
        } catch (final DataAccessException e) {
            e.printStackTrace();
        }
        return reportId;
    }

    public void setReportId(long reportId) {
        this.reportId = reportId;
    }

    public Long getLogStartsTime() {
        return importLogAuditDetails.getLogStartsTime();
    }

    /**
     * Sets start and end to the same time, for logs that carry a single timestamp.
     */
    public void setLogTime(Long logTime) {
        importLogAuditDetails.setLogStartsTime(logTime);
        importLogAuditDetails.setLogEndsTime(logTime);
    }

    public void setLogStartsTime(Long time) {
        importLogAuditDetails.setLogStartsTime(time);
    }

    public void setLogEndsTime(Long time) {
        importLogAuditDetails.setLogEndsTime(time);
    }

    public Long getLogEndsTime() {
        return importLogAuditDetails.getLogEndsTime();
    }

    public String getWindowsLogType() {
        return windowsLogType;
    }

    public void setWindowsLogType(String windowsLogType) {
        this.windowsLogType = windowsLogType;
    }

    public Long getSupportedFormatId() {
        return supportedFormatId;
    }

    public void setSupportedFormatId(Long supportedFormatId) {
        this.supportedFormatId = supportedFormatId;
    }

    public boolean isUseDefaultCredential() {
        return useDefaultCredential;
    }

    public void setUseDefaultCredential(boolean useDefaultCredential) {
        this.useDefaultCredential = useDefaultCredential;
    }

    public Long getAppId() {
        return appId;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }

    public boolean isLinuxShare() {
        return isLinuxShare;
    }

    public void setLinuxShare(boolean linuxShare) {
        isLinuxShare = linuxShare;
    }

    public boolean isLocalImport() {
        return isLocalImport;
    }

    public void setLocalImport(boolean localImport) {
        isLocalImport = localImport;
    }

    /**
     * Returns the live list, so callers that change it change this object's skip list, and for
     * archives the shared constant list.
     */
    public List getSkipExtenstionList() {
        return skipExtensionList;
    }

    public String getRecordMarker() {
        return importLogAuditDetails.getRecordMarker();
    }

    public void setRecordMarker(String recordMarker) {
        importLogAuditDetails.setRecordMarker(recordMarker);
    }

    public Long getAlreadyReadSize() {
        return alreadyReadSize;
    }

    public void setAlreadyReadSize(Long alreadyReadSize) {
        this.alreadyReadSize = alreadyReadSize;
    }

    public void setFileRotated(boolean fileRotated) {
        isFileRotated = fileRotated;
    }

    public boolean isFileRotated() {
        return isFileRotated;
    }

    public void setDiskItem(DiskFileItem item) {
        this.diskItem = item;
    }

    public DiskFileItem getDiskItem() {
        return diskItem;
    }

    public void setRotationType(int type) {
        this.rotationType = type;
    }

    public int getRotationType() {
        return rotationType;
    }

    /**
     * Two instances are equal when their sourceId matches, whatever their other fields hold, so
     * all unloaded instances with -1 compare equal; hashCode uses the same single field.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj instanceof LogProperties) {
            LogProperties lpObj = (LogProperties) obj;
            return (this.sourceId==lpObj.sourceId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceId);
    }
}
