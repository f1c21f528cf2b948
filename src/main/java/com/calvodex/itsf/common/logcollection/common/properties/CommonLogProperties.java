/*
 * Carries the settings and per-run state for collecting logs from one configured source: time
 * zone, file encoding, credential, log format, linked and attached devices, status and request
 * parameters. init(collectionConfigId) loads the time zone, credential and app id from the
 * database, and callers set the remaining values through setters. Scan times, line counts, log
 * time bounds, and audit and marker types live in a LogCollectionDetails object. The matching
 * methods here only forward to it, so resetAuditDetails() clears that state in one step between
 * runs.
 */
package com.calvodex.itsf.common.logcollection.common.properties;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.logcollection.common.details.LogCollectionDetails;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.base.config.LogSourceConfigUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.util.Constants;
import com.calvodex.itsf.common.settings.logsourceconfig.util.ITSFFormatUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;
import com.calvodex.itsf.common.util.TimeZoneUtil;

import java.nio.charset.Charset;
import java.util.TimeZone;

import org.json.JSONObject;

public class CommonLogProperties {

    public static final TimeZone DEFAULT_TIME_ZONE = TimeZoneUtil.DEFAULT_TIME_ZONE;
    /**
     * Resolved once at class load from the file.encoding system property, with UTF-8 when the
     * property is absent. name() gives the canonical charset name, and an unsupported name makes
     * Charset.forName throw during class initialization.
     */
    public static final String DEFAULT_FILE_ENCODING = Charset.forName(System.getProperty("file.encoding", "UTF-8")).name();

    protected TimeZone timeZone = DEFAULT_TIME_ZONE;
    protected Long supportedFormatId = null;
    /**
     * Created eagerly so the forwarding methods below work before any reset; resetAuditDetails()
     * resets this object in place instead of replacing it.
     */
    protected LogCollectionDetails logCollectionDetails = new LogCollectionDetails();

    protected BaseCredential credential = null;

    private String encoding = DEFAULT_FILE_ENCODING;
    protected long logFormatId = -1;

    private Long appId = null;
    private Long status = 0L;

    private String customStatusMessage = null;

    private Long size = null;
    private Long linkedDeviceId = null;
    private boolean useDefaultCredential = true;
    /**
     * Cached report id, -1 until getReportId() finds a positive one or setReportId() sets it.
     */
    private long reportId = -1;
    protected Long attachedDeviceId = null;
    private String attachedDeviceName = null;
    private Long collectionConfigId = null;
    private String linkedDeviceName = null;
    private String linkedDeviceDisplayName = null;

    private JSONObject params = null;
    protected String logFormatName = null;

    /**
     * Selects the configured collection with this id, joining Hosts to ELAConfiguredLogFormats on
     * HOST_ID and DEVICE_ID, and that table to ELAConfiguredLogCollection on FORMAT_CONFIG_ID.
     * Only the first collection row is read. The time zone, credential and app id are each set
     * only when their column is non-null, so with no match the defaults stay. The id passed in is
     * not stored in collectionConfigId.
     */
    public void init(Long collectionConfigId) throws Exception {
        SelectQuery selectQuery = LogSourceConfigUtil.getCommonSelectQuery();
        selectQuery.addJoin(new Join("Hosts", "ELAConfiguredLogFormats", new String[]{"HOST_ID"}, new String[]{"DEVICE_ID"}, 2));
        selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "ELAConfiguredLogCollection", new String[]{"FORMAT_CONFIG_ID"}, new String[]{"FORMAT_CONFIG_ID"}, 2));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "FORMAT_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "AUTH_CREDENTIAL_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "TIME_ZONE"));

        Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"), (Object) collectionConfigId, 0);
        selectQuery.setCriteria(criteria);

        DataObject dataObject = PersistenceHandler.getPersistence().get(selectQuery);

        if (!dataObject.isEmpty()) {
            Row configuredCollectionRow = dataObject.getFirstRow("ELAConfiguredLogCollection");
            if (configuredCollectionRow.get("TIME_ZONE") != null) {
                // TimeZone.getTimeZone returns GMT for an id it does not recognise, so an unknown
                // TIME_ZONE value becomes GMT instead of raising an error.
                this.setTimeZone(TimeZone.getTimeZone((String)configuredCollectionRow.get("TIME_ZONE")));
            }

            if (configuredCollectionRow.get("AUTH_CREDENTIAL_ID") != null) {
                this.credential = CredentialHandler.getCredential((Long)configuredCollectionRow.get("AUTH_CREDENTIAL_ID"));
            }
            if (configuredCollectionRow.get("FORMAT_CONFIG_ID") != null) {
                // The app id comes from the collection row's FORMAT_CONFIG_ID.
                this.setAppId((Long)configuredCollectionRow.get("FORMAT_CONFIG_ID"));
            }
        }
    }


    public TimeZone getTimeZone() {
        return timeZone;
    }

    /**
     * Null is ignored, so the current zone, at first DEFAULT_TIME_ZONE, is kept. The String
     * overload below does the same and maps unknown ids to GMT.
     */
    public void setTimeZone(TimeZone timeZone) {
        if (timeZone != null) {
            this.timeZone = timeZone;
        }
    }

    public void setTimeZone(String timeZone) {
        if (timeZone != null) {
            this.timeZone = TimeZone.getTimeZone(timeZone);
        }
    }

    public String getEncoding() {
        return encoding;
    }

    /**
     * Null is ignored. Any other name is stored as given, without checking that such a charset
     * exists.
     */
    public void setEncoding(String encoding) {
        if (encoding != null) {
            this.encoding = encoding;
        }
    }

    public void setDeviceId(Long attachedDeviceId) throws DataAccessException, BaseStatusCode {
        setAttachedDeviceId(attachedDeviceId);
    }

    public Long getLinkedDeviceId() {
        return linkedDeviceId;
    }

    public void setLinkedDeviceName(String deviceName) throws BaseStatusCode {
        this.linkedDeviceName = deviceName;
    }
    public void setLinkedDeviceDisplayName(String deviceName) throws BaseStatusCode {
        this.linkedDeviceDisplayName = deviceName;
    }
    /**
     * Sets the id and name together; the display name is set separately.
     */
    public void setLinkedDevice(Long linkedDeviceId, String linkedDeviceName) throws BaseStatusCode {
        this.linkedDeviceId = linkedDeviceId;
        this.linkedDeviceName = linkedDeviceName;
    }

    public Long getAttachedDeviceId() {
        return attachedDeviceId;
    }

    /**
     * The id is assigned before the host name is fetched from the first Hosts row of the device
     * details. If that lookup throws, the new id is kept next to the previous name.
     */
    public void setAttachedDeviceId(Long attachedDeviceId) throws DataAccessException, BaseStatusCode {
        this.attachedDeviceId = attachedDeviceId;
        setAttachedDeviceName((String) DeviceUtil.getDeviceDetailsDO(this.attachedDeviceId).getFirstValue("Hosts", "HOST_NAME"));
    }

    public String getAttachedDeviceName() {
        return attachedDeviceName;
    }

    private void setAttachedDeviceName(String attachedDeviceName) {
        this.attachedDeviceName = attachedDeviceName;
    }

    public long getLogFormatId() {
        return logFormatId;
    }

    public void setLogFormatId(long logFormatId) {
        this.logFormatId = logFormatId;
    }

    public String getLogFormatName() {
        return logFormatName;
    }

    public void setLogFormatName(String logFormatName) {
        this.logFormatName = logFormatName;
    }

    public Long getStatus() {
        return status;
    }

    public void setStatus(Long status) {
        this.status = status;
    }

    /**
     * Scan and timing values are kept in logCollectionDetails, so resetAuditDetails() clears them
     * together with the other audit fields.
     */
    public long getTimeTaken() {
        return logCollectionDetails.getTimeTaken();
    }

    public void setTimeTaken(long timeTaken) {
        logCollectionDetails.setTimeTaken(timeTaken);
    }

    public Long getScanStartTime() {
        return logCollectionDetails.getScanStartTime();
    }

    public void setScanStartTime(Long scanStartTime) {
        logCollectionDetails.setScanStartTime(scanStartTime);
    }

    public Long getScanEndTime() {
        return logCollectionDetails.getScanEndTime();
    }

    public void setScanEndTime(Long scanEndTime) {
        logCollectionDetails.setScanEndTime(scanEndTime);
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    /**
     * Clears per-run audit state and supportedFormatId, and leaves the configuration alone: time
     * zone, credential, devices, format and status. The details object is reset in place, so a
     * reference taken earlier from getLogCollectionDetails() sees the cleared values.
     */
    public void resetAuditDetails() {
        if (logCollectionDetails == null) {
            logCollectionDetails = new LogCollectionDetails();
        } else {
            logCollectionDetails.reset();
        }
        supportedFormatId = null;
    }

    public LogCollectionDetails getLogCollectionDetails() {
        return this.logCollectionDetails;
    }

    public String getLinkedDeviceName() {
        return linkedDeviceName;
    }

    public String getLinkedDeviceDisplayName() {
        return linkedDeviceDisplayName;
    }


    /**
     * Returns the cached id once it is positive. Otherwise, when logFormatId is positive, it asks
     * ITSFFormatUtil for the report and stores the answer. For example, with logFormatId 42 a
     * positive result is reused afterwards, while a non-positive result is looked up again on the
     * next call.
     */
    public long getReportId() throws DataAccessException {
        if (this.reportId > 0) {
            return this.reportId;
        }
        if (logFormatId > 0) {
            this.reportId = ITSFFormatUtil.getReportID(Long.valueOf(logFormatId));
        }
        return this.reportId;
    }

    public void setReportId(long reportId) {
        this.reportId = reportId;
    }

    public Long getLogStartsTime() {
        return logCollectionDetails.getLogStartsTime();
    }

    /**
     * Feeds one timestamp to both bounds, so the range only widens. With bounds 100 to 200,
     * setLogTime(250) keeps the start at 100 and moves the end to 250. The Long is unboxed, so it
     * must not be null.
     */
    public void setLogTime(Long logTime) {
        logCollectionDetails.setLogStartsTime(logTime);
        logCollectionDetails.setLogEndsTime(logTime);
    }

    /**
     * The argument is unboxed to long, so it must not be null; this applies to setLogEndsTime too.
     */
    public void setLogStartsTime(Long time) {
        this.logCollectionDetails.setLogStartsTime(time);
    }
    public void setLogEndsTime(Long time) {
        this.logCollectionDetails.setLogEndsTime(time);
    }

    public Long getLogEndsTime() {
        return logCollectionDetails.getLogEndsTime();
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

    public JSONObject getRequestParams() {
        return params;
    }

    public void setRequestParams(JSONObject params) {
        this.params = params;
    }

    public Long getCollectionConfigId() {
        return this.collectionConfigId;
    }

    public void setCollectionConfigId(Long collectionConfigId) {
        this.collectionConfigId = collectionConfigId;
    }

    public String getCustomStatusMessage() {
        return customStatusMessage;
    }

    public void setCustomStatusMessage(String customStatusMessage) {
        this.customStatusMessage = customStatusMessage;
    }

    /**
     * resetAuditDetails() does not clear this value, because LogCollectionDetails.reset() leaves
     * it unchanged.
     */
    public Long getCurrentLineCount() {
        return this.logCollectionDetails.getCurrentLineCount();
    }

    public void setCurrentLineCount(Long currentLineCount) {
        this.logCollectionDetails.setCurrentLineCount(currentLineCount);
    }

    /**
     * With no DataObject set, each call returns a new empty one that is not stored.
     */
    public DataObject getLogCollectionDo() throws DataAccessException {
        return this.logCollectionDetails.getCollectionDetailsDo();
    }

    public void setLogCollectionDo(DataObject dataObject) {
        this.logCollectionDetails.setCollectionDetailsDo(dataObject);
    }

    public Constants.AuditType getAuditType() {
        return logCollectionDetails.getAuditType();
    }

    public void setAuditType(Constants.AuditType auditType) {
        logCollectionDetails.setAuditType(auditType);
    }

    public Constants.MarkerType getMarkerType() {
        return logCollectionDetails.getMarkerType();
    }

    public void setMarkerType(Constants.MarkerType markerType) {
        logCollectionDetails.setMarkerType(markerType);
    }

    /**
     * Null until init() finds an AUTH_CREDENTIAL_ID; this class has no setter for it.
     */
    public BaseCredential getCredential() {
        return this.credential;
    }
}
