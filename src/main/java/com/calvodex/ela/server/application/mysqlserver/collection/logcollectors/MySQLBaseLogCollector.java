/*
 * Acts as the listener for a file parser that imports MySQL log records for one server, host,
 * file, log entry and audit entry. initialProcessor fills the log properties, sets status 12145 on
 * the log and audit and prepares the processor bean. processResult then adds app, host, format and
 * time fields to each record, matches it to reports, notes its TIME and keys, counts it and passes
 * it to RecordReader. closeProcessor registers the collected columns, sets status 12196, stores
 * the read counts and last line in the audit and updates LAST_MSG_TIME. continueExecution checks
 * the server's application status.
 */
package com.calvodex.ela.server.application.mysqlserver.collection.logcollectors;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Persistence;
import com.adventnet.sa.server.lc.RecordReader;
import com.calvodex.ela.server.application.mysqlserver.MysqlApplicationStatusHolder;
import com.calvodex.ela.server.application.mysqlserver.util.MySQLUtil;
import com.calvodex.ela.server.common.io.file.parser.ExtractedResultListener;
import com.calvodex.ela.server.common.io.file.parser.FileDetailsBean;
import com.calvodex.ela.server.importlog.ImportUtils;
import com.calvodex.ela.server.importlog.LogBuilder;
import com.calvodex.ela.server.importlog.LogProperties;
import com.calvodex.ela.server.importlog.datasource.FormatUtil;
import com.calvodex.ela.server.importlog.processors.BaseLogProcessorBean;
import com.calvodex.ela.server.importlog.report.ReportUtil;
import com.calvodex.ela.server.settings.systemdiagnostics.logflowratedetails.ELALFCacheHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.util.ITSFFormatUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Map;

import org.json.JSONException;

public class MySQLBaseLogCollector implements ExtractedResultListener {
    private long appId;
    private long serverId;
    private long hostId;
    private long logId;
    private String fileName;
    private long auditId;
    /**
     * Holds the lines already read before this run, or 0 if none; closeProcessor subtracts it to
     * get the lines read in this run.
     */
    private Long cumulativeCount;
    /**
     * Holds the TIME of the most recent record. It stays null until a record carries one, and
     * while null, closeProcessor skips the LAST_MSG_TIME update.
     */
    private Long lastMessageTime;
    /**
     * Collects the field names seen across all records; the set drops duplicates and keeps
     * first-seen order.
     */
    private Collection<String> columnList = new LinkedHashSet<>();
    protected static Persistence PERSISTENCE = PersistenceDBUtil.getPersistenceLite();
    private BaseLogProcessorBean processorBean;
    private RecordReader recordReader;

    /**
     * The ID parameters are unboxed into primitives, so a null serverId, appId, hostId, auditId or
     * logId throws NullPointerException; only lastReadCount may be null.
     */
    public MySQLBaseLogCollector(Long serverId, Long appId, Long hostId, String fileName, Long auditId, Long lastReadCount, String lastReadLine, Long logId) {
        this.appId = appId;
        this.serverId = serverId;
        this.hostId = hostId;
        this.fileName = fileName;
        this.auditId = auditId;
        this.cumulativeCount = (lastReadCount == null) ? 0L : lastReadCount.longValue();
        this.logId = logId;
        this.lastMessageTime = null;
        recordReader = new RecordReader();
        processorBean = new BaseLogProcessorBean();
    }

    @Override
    public Object initialProcessor(LogProperties logProperties) throws Exception {
        logProperties.setAppId(this.appId);
        logProperties.setLogFormatId(FormatUtil.getFormatId("mysql_logs"));
        logProperties.setReportId(ITSFFormatUtil.getReportID("mysql_logs"));
        logProperties.setStatus(12145L);
        MySQLUtil.updateLogStatus(this.logId, 12145L);
        processorBean.importFilters = logProperties.getImportFilters();
        processorBean.indexCount = 0L;
        // All records from this run share this import time.
        processorBean.importedTime = System.currentTimeMillis();
        processorBean.reportApplyWhenConditions = ReportUtil.getApplyWhenConditions(logProperties.getReportId());
        processorBean.colList.clear();
        // Stores only the start time and file name; the end time and counts are filled in by
        // closeProcessor.
        MySQLUtil.updateAuditStatus(this.auditId, 12145L, System.currentTimeMillis(), null, this.fileName, null, null, null, null, null);
        return null;
    }

    @Override
    public void setPreExtractDetails(Map<String, Object> extractedFields, LogBuilder logBuilder, LogProperties logProperties) {
        extractedFields.put("HOSTID",this.hostId);
    }

    @Override
    public void processResult(Map<String, Object> extractedFields, LogBuilder logBuilder, LogProperties logProperties, int scannedLines) {
        try{
            String logLine = (String) extractedFields.get("RAWLOG");
            // The format name is found from the report ID through its format ID and is stored as
            // HOSTTYPE and used for the flow count.
            String formatName = FormatUtil.getFormatName(FormatUtil.getFormatId(Long.valueOf(logProperties.getReportId())));
            // A FILE_NAME from the parser is kept; this collector's file name is only a fallback.
            if (!extractedFields.containsKey("FILE_NAME")){
                extractedFields.put("FILE_NAME",this.fileName);
            }
            extractedFields.put("APPID",this.appId);
            extractedFields.put("HOSTNAME",logProperties.getLinkedDeviceName());
            extractedFields.put("HOSTTYPE", formatName);
            extractedFields.put("FORMATID",logProperties.getReportId());
            extractedFields.put("IMPORTED_TIME", processorBean.importedTime);
            // message is the raw line without its ISO-8601 timestamp
            extractedFields.put("MESSAGE", logLine.replaceAll("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d+.*\\d*Z",""));
            extractedFields.put("RAWLOG", logLine);
            extractedFields.put("IndexAll","true");

            // Runs before the keys are collected, so any fields it adds also reach columnList.
            processorBean.computeMatchingReports(extractedFields,processorBean);

            // Overwritten for every record, so after the last record it holds that record's TIME.
            this.lastMessageTime = (Long) extractedFields.get("TIME");
            columnList.addAll(extractedFields.keySet());

            ELALFCacheHandler.incrementCount(formatName,hostId);

            // The map must really be a Hashtable; a ClassCastException is not caught below.
            recordReader.processLogs((Hashtable) extractedFields);
        } catch (JSONException | DataAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean closeProcessor(ArrayList<FileDetailsBean> fileDetailsBeans, LogProperties logProperties) throws DataAccessException {
        // Only the last file bean is used; an empty list throws IndexOutOfBoundsException.
        FileDetailsBean bean = fileDetailsBeans.get(fileDetailsBeans.size() - 1);

        // Internal and bookkeeping fields are removed so that only log content fields are
        // registered for the report.
        columnList.removeAll(Arrays.asList("APPID", "HOSTID", "DATE_STRING", "PARSER_KEY",
                "IMPORTED_TIME", "FILE_NAME", "SKIP_OTHER_PRIMARY_RULES", "INDEX_NAME"));

        ImportUtils.updateFields(logProperties.getReportId(), columnList);

        MySQLUtil.updateLogStatus(this.logId, 12196L);
        Long currentTime = System.currentTimeMillis();

        long lastReadCount;
        // With cumulativeCount 100 and a bean line count of 250, an unrotated file records 150 new
        // lines, while a rotated file records all 250.
        if (logProperties.isFileRotated()) {
            lastReadCount = bean.getLineCount();
        } else {
            lastReadCount = bean.getLineCount() - this.cumulativeCount;
        }

        // A null already-read size is stored as 0.
        MySQLUtil.updateAuditStatus(this.auditId, 12196L, null, currentTime, bean.getFileName(), lastReadCount, bean.getLineCount(), bean.getLastLine(), logProperties.getHeaderLine(),
                logProperties.getAlreadyReadSize() != null ? logProperties.getAlreadyReadSize().longValue() : 0L);

        // Runs only when some record had a TIME, but it stores the close time, not that TIME, for
        // the rows picked by APP_ID.
        if (lastMessageTime != null) {
            UpdateQuery query = new UpdateQueryImpl("MySQLServers");
            query.setCriteria(new Criteria(Column.getColumn("MySQLServers", "APP_ID"), Long.valueOf(this.appId), 0));
            query.setUpdateColumn("LAST_MSG_TIME", currentTime);
            PersistenceDBUtil.getPersistence().update(query);
        }

        // Always reports success; failures surface as DataAccessException instead.
        return true;
    }

    @Override
    public boolean continueExecution() {
        // The decision is made by the shared application status holder for this server ID.
        return MysqlApplicationStatusHolder.getInstance().getApplicationStatus(this.serverId);
    }
}
