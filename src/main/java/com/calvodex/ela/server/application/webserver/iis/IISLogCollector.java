/*
 * Receives callbacks from the file parser while IIS log files are imported. initialProcessor picks
 * the HTTP or FTP application for the file and marks the audit row as started. processResult
 * enriches each parsed line and forwards it to the record reader, and closeProcessor writes the
 * final audit counts and registers the fields seen. Progress for one import lives in the
 * IISLogAuditDetails row keyed by auditId, and continueExecution reports the web application's
 * status from IISApplicationStatusHolder.
 */
package com.calvodex.ela.server.application.webserver.iis;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.lc.RecordReader;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.application.others.constants.OtherServerConstants;
import com.calvodex.ela.server.common.io.file.parser.ExtractedResultListener;
import com.calvodex.ela.server.common.io.file.parser.FileDetailsBean;
import com.calvodex.ela.server.common.logforwarder.LogForwarderFilter;
import com.calvodex.ela.server.importlog.ImportUtils;
import com.calvodex.ela.server.importlog.LogBuilder;
import com.calvodex.ela.server.importlog.LogProperties;
import com.calvodex.ela.server.importlog.datasource.FormatUtil;
import com.calvodex.ela.server.importlog.processors.BaseLogProcessorBean;
import com.calvodex.ela.server.importlog.report.ReportUtil;
import com.calvodex.ela.server.settings.systemdiagnostics.logflowratedetails.ELALFCacheHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.util.ITSFFormatUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * Result listener for imported IIS log files, which enriches each parsed line and tracks the import audit.
 */
public class IISLogCollector implements ExtractedResultListener {

    /**
     * Format ID of the FTP log format, looked up once per class. If the lookup fails it stays 0,
     * and then only a file whose format ID is also 0 is treated as FTP.
     */
    private static long ftpFormatID;

    static {
        try {
            ftpFormatID = FormatUtil.getFormatId("iis_w3cftp");
        } catch (DataAccessException e) {
            Logger.getLogger(IISLogCollector.class.getName()).info("Error occurred while trying to get FTP format ID " + e.toString());
        }
    }

    /**
     * Key of the IISLogAuditDetails row that every progress write of this collector updates.
     */
    private Long auditId;

    /**
     * Application IDs for the HTTP and FTP logs of the same site; ftpAppID equals webAppID when no
     * FTP application is found.
     */
    private long webAppID, ftpAppID;

    /**
     * Field names seen across all lines this collector has processed, deduplicated in first-seen
     * order. Unlike the bean's own list, it is never cleared between files.
     */
    private Collection<String> colList = new LinkedHashSet<>();

    private static final Persistence PERSISTENCELITE = PersistenceDBUtil.getPersistenceLite();

    private Long rotationType = null;
    private BaseLogProcessorBean baseLogProcessorBean;

    private LogForwarderFilter logforwarder=null;



    private RecordReader recordReader;

    /**
     * Host name of the linked device, filled in by initialProcessor. It stays null when no device
     * is linked and is written as HOSTNAME on each line.
     */
    private String deviceName = null;

    private String siteName;

    /**
     *
     * @param auditId
     * @param siteName
     * @param appId -This is the app for HTTP Logs. FTP logs app id will be fetched internally.
     */
    public IISLogCollector(Long auditId, String siteName, Long appId) {
        this.auditId = auditId;
        this.siteName = siteName;
        this.webAppID = appId;
        this.ftpAppID = getFtpAppID(appId);
        this.recordReader = new RecordReader();
        this.baseLogProcessorBean = new BaseLogProcessorBean();
    }

    private Long getFtpAppID(Long appID) {
        // Starts from the HTTP app ID, so any failure below leaves that ID as the result.
        long ftpID = appID;
        String appResources2 = "ELAConfiguredLogFormats2";
        try {
            // Joins the configured-format table to itself (alias ELAConfiguredLogFormats2) on
            // DEVICE_ID, keeping only joined rows whose FORMAT_ID is the report ID of the
            // iis_w3cftp format.
            Criteria criteria = new Criteria( Column.getColumn("ELAConfiguredLogFormats","DEVICE_ID"), Column.getColumn(appResources2, "DEVICE_ID"), 0 ).and(new Criteria(Column.getColumn(appResources2, "FORMAT_ID"), Long.valueOf(ITSFFormatUtil.getReportID("iis_w3cftp")), 0));
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELAConfiguredLogFormats"));
            // The base row is the given HTTP application, so the join finds the FTP configuration
            // on the same device.
            selectQuery.setCriteria(new Criteria(Column.getColumn("ELAConfiguredLogFormats","FORMAT_CONFIG_ID"), appID, 0));
            selectQuery.addJoin(new Join(Table.getTable("ELAConfiguredLogFormats"), Table.getTable("ELAConfiguredLogFormats",appResources2), criteria, 2));
            selectQuery.addSelectColumn(Column.getColumn(appResources2, "*"));
            DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
            Row row = dataObject.getFirstRow(appResources2);
            // If no row matches, the failure is caught below and the HTTP app ID is kept.
            ftpID = (long) row.get("FORMAT_CONFIG_ID");
        } catch (Exception e) {
            Logger.getLogger(IISLogCollector.class.getName()).info("Error occurred while trying to get FTP App ID " + e.toString());
        }
        return ftpID;
    }

    /**
     * Implementation of method which will be called before starting to read files and parse lines
     *
     * @param logProperties holds all the required information about a log source and the imported log
     * @return null (As object has to be returned)
     * @throws DataAccessException if DAE error occurs
     * @throws BaseStatusCode
     */
    @Override
    public Object initialProcessor(LogProperties logProperties) throws DataAccessException, BaseStatusCode {

        Row iisFileAuditRow;
        // The report ID maps to a format ID; a match with the FTP format picks the FTP
        // application, and anything else picks the HTTP one.
        long formatID = FormatUtil.getFormatId(Long.valueOf(logProperties.getReportId()));
        long appId = formatID == ftpFormatID ? this.ftpAppID : this.webAppID;
        // Sets the time zone for this file's lines to UTC.
        logProperties.setTimeZone(TimeZone.getTimeZone("UTC"));
        baseLogProcessorBean.importFilters = logProperties.getImportFilters();
        // Resets the bean's per-file counters, filters and report conditions before the first line
        // is read.
        baseLogProcessorBean.indexCount = 0l;
        baseLogProcessorBean.importedTime = System.currentTimeMillis();
        baseLogProcessorBean.reportApplyWhenConditions = ReportUtil.getApplyWhenConditions(logProperties.getReportId());
        baseLogProcessorBean.colList.clear();
        logProperties.setAppId(appId);
        Criteria criteria = new Criteria(Column.getColumn("IISLogAuditDetails", "AUDIT_ID"), this.auditId, 0);
        DataObject dataObject = PERSISTENCELITE.get("IISLogAuditDetails", criteria);
        iisFileAuditRow = dataObject.getRow("IISLogAuditDetails");
        iisFileAuditRow.set("START_TIME", System.currentTimeMillis());
        // Marks the audit row as started; progress and final writes later move the same row to
        // 12196.
        iisFileAuditRow.set("STATUS", 12195l);
        dataObject.updateRow(iisFileAuditRow);
        PERSISTENCELITE.update(dataObject);

        // A linked device ID of 0 or less means no device, so deviceName keeps its current value,
        // which is null on first use.
        if (logProperties.getLinkedDeviceId() > 0) {
            this.deviceName = (String) DeviceUtil.getDeviceDetailsDO(logProperties.getLinkedDeviceId()).getFirstValue("Hosts", "HOST_NAME");
        }
        return null;
    }

    /**
     * Implementation of method which will be invoked before processing each element
     *
     * @param extractedFields extraction filter matched fields
     * @param logBuilder
     * @param logProperties
     */
    @Override
    public void setPreExtractDetails(Map<String, Object> extractedFields, LogBuilder logBuilder, LogProperties logProperties) {
        // Puts the attached device ID under HOSTID before extraction; processResult removes it and
        // then puts it back.
        extractedFields.put(OtherServerConstants.HOSTID, logProperties.getAttachedDeviceId());
    }

    /**
     * Implementation of method which will be invoked after processing each element
     *
     * @param extractedFields extraction filter matched fields
     * @param logBuilder
     * @param logProperties   logProperties holds all the required information about a log source and the imported log
     * @param scannedLines
     */
    @Override
    public void processResult(Map<String, Object> extractedFields, LogBuilder logBuilder, LogProperties logProperties, int scannedLines) {
        try {
            // RAWLOG is required: without it the MESSAGE step below fails with an exception
            // outside the caught types.
            String logLine = (String) extractedFields.get("RAWLOG");
            String formatName = FormatUtil.getFormatName(FormatUtil.getFormatId(Long.valueOf(logProperties.getReportId())));

            // A site name extracted from the line wins over the one given to the constructor.
            if (!extractedFields.containsKey("SITE_NAME")) {
                extractedFields.put("SITE_NAME", this.siteName);
            }

            // OtherServerConstants.HOSTID is the same key as "HOSTID", so after these lines the
            // key holds the attached device ID set further down.
            extractedFields.remove(OtherServerConstants.HOSTID);
            extractedFields.put("APPID", logProperties.getAppId());
            extractedFields.put("HOSTNAME", this.deviceName);
            extractedFields.put("HOSTTYPE", formatName);
            extractedFields.put("FORMATID", logProperties.getReportId());
            extractedFields.put("IMPORTED_TIME", this.baseLogProcessorBean.importedTime);
            extractedFields.put("HOSTID", logProperties.getAttachedDeviceId());
            // MESSAGE is the raw line with every timestamp removed, leaving the text around it. A
            // timestamp here is four digits, a dash, two digits, a dash, two digits, a whitespace,
            // then hh:mm:ss.
            extractedFields.put("MESSAGE", logLine.replaceAll("\\d{4}-\\d{2}-\\d{2}\\s\\d{2}:\\d{2}:\\d{2}", ""));
            extractedFields.put("RAWLOG", logLine);
            extractedFields.put("IndexAll", "true");

            // Checkpoints progress every 1000 scanned lines (at 1000, 2000 and so on) and also
            // when the count is 0; lines in between cause no database write.
            if (scannedLines % 1000 == 0) {
                Criteria criteria = new Criteria(Column.getColumn("IISLogAuditDetails", "AUDIT_ID"), this.auditId, 0);
                DataObject dataObject = PERSISTENCELITE.get("IISLogAuditDetails", criteria);
                Row iisFileAuditRow = dataObject.getRow("IISLogAuditDetails");
                iisFileAuditRow.set("END_TIME", System.currentTimeMillis());
                iisFileAuditRow.set("ALREADY_READ_COUNT", logProperties.getLineCount());
                iisFileAuditRow.set("ALREADY_READ_SIZE", logProperties.getAlreadyReadSize());
                iisFileAuditRow.set("STATUS", 12196l);
                iisFileAuditRow.set("FILE_NAME", logProperties.getFileName());
                dataObject.updateRow(iisFileAuditRow);
                PERSISTENCELITE.update(dataObject);
            }
            this.baseLogProcessorBean.computeMatchingReports(extractedFields, baseLogProcessorBean);
            // Collects every key, including the ones added above, for registration in
            // closeProcessor.
            this.colList.addAll(extractedFields.keySet());

            ELALFCacheHandler.incrementCount(formatName, logProperties.getAttachedDeviceId());

            // The map must really be a Hashtable; otherwise the cast throws a ClassCastException,
            // which this catch does not handle.
            this.recordReader.processLogs((Hashtable) extractedFields);

        } catch (JSONException | DataAccessException e) {
            // A JSON or data access failure only prints the stack trace, and processing goes on
            // with the next line. The current line is dropped if it had not yet reached the record
            // reader.
            e.printStackTrace();
        }
    }

    /**
     * Implementation of the method which will be called after all the elements of a file are parsed
     *
     * @param fileDetailsBeans File Details Bean consists of line count, file name and file size
     * @param logProperties    LogProperties holds all the required information about a log source and the imported log
     * @return true if the process is success
     * @throws DataAccessException
     */
    @Override
    public boolean closeProcessor(ArrayList<FileDetailsBean> fileDetailsBeans, LogProperties logProperties) throws DataAccessException {

        Long alreadyReadCount = 0L;
        String fileName = null;
        Long alreadyReadSize = null;
        // Each pass overwrites the values, so only the last bean counts. An empty list leaves the
        // count at 0 and the name and size null.
        for (FileDetailsBean f : fileDetailsBeans) {
            alreadyReadCount = f.getLineCount();
            fileName = f.getFileName();
            alreadyReadSize = f.getFileSize();
        }
        Criteria criteria = new Criteria(Column.getColumn("IISLogAuditDetails", "AUDIT_ID"), this.auditId, 0);
        DataObject dataObject = PERSISTENCELITE.get("IISLogAuditDetails", criteria);
        Row iisFileAuditRow = dataObject.getRow("IISLogAuditDetails");
        iisFileAuditRow.set("END_TIME", System.currentTimeMillis());
        iisFileAuditRow.set("ALREADY_READ_COUNT", alreadyReadCount);
        iisFileAuditRow.set("ALREADY_READ_SIZE", alreadyReadSize);
        iisFileAuditRow.set("STATUS", 12196L);
        iisFileAuditRow.set("FILE_NAME", fileName);
        // HEADER_FIELDS is written only when a header line was seen; otherwise any earlier value
        // is kept.
        if (logProperties.getHeaderLine() != null) {
            iisFileAuditRow.set("HEADER_FIELDS", logProperties.getHeaderLine());
        }
        dataObject.updateRow(iisFileAuditRow);
        PERSISTENCELITE.update(dataObject);

        // Drops internal bookkeeping keys so that only log fields are registered for the report.
        this.colList.removeAll(Arrays.asList(OtherServerConstants.APPID, OtherServerConstants.HOSTID, "DATE_STRING", "PARSER_KEY", "IMPORTED_TIME"));
        ImportUtils.updateFields(logProperties.getReportId(), this.colList);
        return true;
    }

    /**
     * Returns the RotationType of the file
     *
     * @return {@link Long}
     */
    public Long getRotationType() {
        return rotationType;
    }

    /**
     * Sets the RotationType of the file
     *
     * @param rotationType
     */
    public void setRotationType(Long rotationType) {
        this.rotationType = rotationType;
    }

    public Long getAuditId() {
        return auditId;
    }

    public void setAuditId(Long auditId) {
        this.auditId = auditId;
    }

    @Override
    public boolean continueExecution() {
        // Always checks the HTTP application's status, also for FTP files. An ID missing from the
        // holder reads as false, so this returns false.
        return IISApplicationStatusHolder.getInstance().getApplicationStatus(this.webAppID);
    }

}
