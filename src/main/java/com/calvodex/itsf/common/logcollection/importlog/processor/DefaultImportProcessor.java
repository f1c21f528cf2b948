package com.calvodex.itsf.common.logcollection.importlog.processor;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.itsf.common.credential.CredentialsManager;
import com.calvodex.itsf.common.log.parser.extractor.BaseFieldExtractor;
import com.calvodex.itsf.common.log.parser.extractor.LogFieldExtractor;
import com.calvodex.itsf.common.logcollection.LogProcessor;
import com.calvodex.itsf.common.logcollection.common.properties.CommonLogProperties;
import com.calvodex.itsf.common.logcollection.importlog.adapter.ImportLogAdapter;
import com.calvodex.itsf.common.logcollection.importlog.adapter.ImportLogAdapterHandler;
import com.calvodex.itsf.common.logcollection.importlog.cache.ImportLogCacheHandler;
import com.calvodex.itsf.common.logcollection.importlog.constants.ImportConstants;
import com.calvodex.itsf.common.logcollection.importlog.constants.ImportStatus;
import com.calvodex.itsf.common.logcollection.importlog.properties.DefaultImportLogProperties;
import com.calvodex.itsf.common.logcollection.importlog.utils.ImportUtils;
import com.calvodex.itsf.common.settings.logsourceconfig.util.Constants;
import com.calvodex.itsf.common.settings.logsourceconfig.util.ITSFFormatUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONObject;

/**
 * Default Implementation for Import Log Source
 */
public class DefaultImportProcessor extends CommonImportProcessor {

    private static final Logger LOGGER = Logger.getLogger(DefaultImportProcessor.class.getName());

    private static DefaultImportProcessor defaultImportProcessor = null;

    public static synchronized DefaultImportProcessor getInstance() {
        if (Objects.isNull(defaultImportProcessor)) {
            defaultImportProcessor = new DefaultImportProcessor();
        }
        return defaultImportProcessor;
    }

    /**
     * Processes the Imported log lines
     */
    @Override
    public Void process(CommonLogProperties commonImportLogProperties) throws Exception {
        DefaultImportLogProperties importLogProperties = (DefaultImportLogProperties) commonImportLogProperties;
        LOGGER.log(Level.FINE, "IMPORT: Going to process Import");
        ImportLogAdapter importLogAdapter = ImportLogAdapterHandler.getImportLogAdapter();
        LogBuilder logBuilder = null;
        boolean isIndexing = true;
        long importedTime = System.currentTimeMillis();
        try {
            LOGGER.info("IMPORT: New Import Processing started for " + importLogProperties.getCompleteFilePath());
            importLogProperties.setStatus(ImportStatus.INITIAL_PROCESSING.getStatusCode());
            String logFormatName = ITSFFormatUtil.getReportName(importLogProperties.getReportId());
            importLogProperties.setLogFormatName(logFormatName);
            HashSet<String> availableFieldNameList = getAvailableFields(logFormatName);
            importLogProperties.setScanStartTime(System.currentTimeMillis());
            logBuilder = getLogBuilder(importLogProperties);
            logBuilder.setLogLength(ImportUtils.getLogLength(logFormatName));
            /* To check whether the log source param matches with that of registered Format Id. */
            Long supportedLogFormatId = importLogProperties.getSupportedFormatId();
            if (supportedLogFormatId != null && importLogProperties.getLogFormatId() != supportedLogFormatId) {
                throw BaseStatusCode.getBaseStatusCode(1200013L);
            }
            boolean isOpen = logBuilder.open();
            Iterator<?> iterator = logBuilder.iterator();
            if (importLogProperties.getLogFormatId() < 0 || !isOpen) {    /* No supported format for the log data or the file could not be opened, so the import is marked as failed */
                importLogProperties.setStatus(ImportStatus.FAILED.getStatusCode());
                closeProcess(logBuilder, importLogProperties, true);
            }
            JSONObject continuousDetails = importLogProperties.getContinuousImportDetails();
            if (continuousDetails != null) {
                importLogProperties.setTimeTaken(importLogProperties.getTimeTaken() + continuousDetails.optLong("TIME_TAKEN"));
                importLogProperties.setCurrentLineCount(continuousDetails.optLong("NUMBER_OF_LOGS_PROCESSED"));
            }
            long indexCount = importLogProperties.getCurrentLineCount() == 0 ? 0 : importLogProperties.getCurrentLineCount();
            BaseFieldExtractor fieldExtractor = new LogFieldExtractor(importLogProperties.getLogFormatId(), logBuilder.getHeaderLine());
            fieldExtractor.setTimeZone(importLogProperties.getTimeZone());
            LOGGER.fine("IMPORT: " + importLogProperties.getCompleteFilePath() + " Import Started");
            importLogProperties.setSize(logBuilder.getTotalFileSize());
            updateDB(importLogProperties, false);
            importLogProperties.setStatus(ImportStatus.IN_PROGRESS.getStatusCode());
            importLogProperties.setTotalParsedSize(0.0);
            JSONObject cacheJson = ImportLogCacheHandler.getImportLogDetailsCache(importLogProperties.getSourceId());
            LogProcessor logProcessor = (LogProcessor) ObjectFactory.getInstance().getImpl("LOG_PROCESSOR", true);
            logProcessor.setModule(Constants.LogCollectionType.IMPORT.getType());
            logProcessor.setObjectId(importLogProperties.getCollectionConfigId() + "_" + System.currentTimeMillis());
            boolean isRunning = true;
            String logLine = null;
            Double totalParsedPercentage = 0.0D;
            while (iterator.hasNext() && isRunning) {
                Hashtable<String, Object> logData = new Hashtable<>();
                logLine = iterator.next().toString();
                if (!importLogAdapter.extractLogFields(logLine, fieldExtractor, logData, importLogProperties)) {
                    continue;
                }
                logData.put("IMPORTED_TIME", importedTime); // No I18N
                normalizeIndexingFields(availableFieldNameList, logData);
                importLogProperties.setFieldsList(logData.keySet());
                indexCount++;
                if (!logProcessor.processLog(logData)) {
                    isIndexing = false;
                    LOGGER.log(Level.SEVERE, "Log is not getting indexed stopping the current process");
                    break;
                }
                totalParsedPercentage = 1D * logBuilder.getTotalProcessedSize() / (logBuilder.getTotalFileSize()) * 100;
                importLogProperties.setTotalParsedSize(totalParsedPercentage);
                if (logProcessor.isFlushed()) {
                    importLogProperties.setCurrentLineCount(indexCount);
                    importLogProperties.setLineCount(logBuilder.getLineCount());
                    importLogProperties.setRecordMarker(logLine);
                    isRunning = updateDB(importLogProperties, true);
                }
                if (logData.containsKey("TIME")) {
                    importLogProperties.setLogTime(NumberUtils.toLong(String.valueOf(logData.get("TIME"))));
                }
                if (!importLogAdapter.handleImportTimeout(logProcessor, logBuilder, logLine, totalParsedPercentage, importLogProperties, importedTime, cacheJson)) {
                    break;
                }
                importLogProperties.setAlreadyReadSize(logBuilder.getAlreadyReadSize());
            }
            if (logBuilder.getRecordMarker() != null) {
                importLogProperties.setRecordMarker(logBuilder.getRecordMarker());
            } else {
                importLogProperties.setRecordMarker(logLine);
            }
            importLogProperties.setCurrentLineCount(indexCount);
            importLogProperties.setTimeTaken(importLogProperties.getTimeTaken() + (System.currentTimeMillis() - importLogProperties.getScanStartTime()));
            importLogProperties.setTotalParsedSize(totalParsedPercentage);
            importLogProperties.setLineCount(logBuilder.getLineCount()); // Import Only
            if (importLogProperties.getStatus().equals(ImportStatus.CONTINUOUS_SCANNING.getStatusCode())) {
                throw new RuntimeException("IMPORT: Stopping the current process");
            }
            importLogProperties.setContinuousImport(false);
            importLogProperties.setScanEndTime(System.currentTimeMillis());
            importLogProperties.setHeaderLine(fieldExtractor.getHeaderLine());
            if (logProcessor.close()) {
                importLogProperties.setStatus(ImportStatus.SUCCESS.getStatusCode());
                LOGGER.info("IMPORT: " + importLogProperties.getCompleteFilePath() + " Import Finished in(" + indexCount + " logs indexed out of " + logBuilder.getLineCount() + " lines) :" + importLogProperties.getTimeTaken() / 1000.0 + " sec");
            } else {
                isIndexing = false;
                LOGGER.log(Level.SEVERE, "Log is not getting indexed stopping the current process");
            }
        } finally {
            try {
                closeProcess(logBuilder, importLogProperties, isIndexing);
                importLogAdapter.postAction(importLogProperties);
            } catch (DataAccessException ex) {
                LOGGER.log(Level.SEVERE, "IMPORT: Exception occurred in updating DB", ex);
                throw BaseStatusCode.getBaseStatusCode(7429);
            }
            LOGGER.log(Level.INFO, "IMPORT: {0} ms Time taken to read imported file - {1}. Read size - {2} bytes", new Object[]{System.currentTimeMillis() - importedTime, importLogProperties.getFileName(), importLogProperties.getAlreadyReadSize()});
        }
        return null;
    }

    /**
     * Closes all the opened objects and request for DB updation to update after Import Processing
     *
     * @param logBuilder           - opened file reader object
     * @param importLogProperties  - LogProperties object
     * @param isIndexing           - flag to tell failed log indexing
     * @throws Exception - any exception occurred while closing log file
     */
    private void closeProcess(LogBuilder logBuilder, DefaultImportLogProperties importLogProperties, boolean isIndexing) throws Exception {
        if (logBuilder != null) {
            logBuilder.close();
        }
        if (isIndexing) {
            updateDB(importLogProperties, false);
        } else {
            super.updateDB(importLogProperties, false);
        }
        ImportUtils.updateLogTypeVsFieldTable(importLogProperties.getLogFormatName(), importLogProperties.getFieldsList());
    }

    /**
     * Gets all the available fields of the selected format
     *
     * @return returns the list of fields
     * @throws DataAccessException - exception occurred while field names
     */
    public static HashSet<String> getAvailableFields(String logFormatName) throws DataAccessException {
        HashSet<String> availableFieldNameList = new HashSet<>();
        Criteria formatIdCriteria = new Criteria(Column.getColumn("ADSLogTypes", "SERVER_VALUE"), logFormatName, 0);
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSLogTypes")); //No I18N
        selectQuery.addSelectColumn(Column.getColumn("ADSLogTypes", "LOGTYPE_ID")); //No I18N
        selectQuery.addSelectColumn(Column.getColumn("ADSLogTypes", "SERVER_VALUE")); //No I18N
        selectQuery.addJoin(new Join("ADSLogTypes", "ADSLogTypeVsFields", new String[]{"LOGTYPE_ID"}, new String[]{"LOGTYPE_ID"}, 1));
        selectQuery.addJoin(new Join("ADSLogTypeVsFields", "ADSFields", new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, 1));
        selectQuery.addSelectColumn(Column.getColumn("ADSLogTypeVsFields", "LOGTYPE_ID")); //No I18N
        selectQuery.addSelectColumn(Column.getColumn("ADSLogTypeVsFields", "FIELD_ID")); //No I18N
        selectQuery.addSelectColumn(Column.getColumn("ADSFields", "FIELD_ID")); //No I18N
        selectQuery.addSelectColumn(Column.getColumn("ADSFields", "NAME")); //No I18N
        selectQuery.setCriteria(formatIdCriteria);
        DataObject formatFields = PersistenceHandler.getPersistence().get(selectQuery);
        if (!formatFields.isEmpty()) {
            Iterator<?> formatFieldsIterator = formatFields.getRows("ADSFields");
            while (formatFieldsIterator.hasNext()) {
                Row formatFieldRow = (Row) formatFieldsIterator.next();
                String fieldName = (String) formatFieldRow.get("NAME");
                availableFieldNameList.add(fieldName);
            }
        }
        return availableFieldNameList;
    }


    @Override
    public boolean preActions(Long scheduleId, DataObject dataObject, JSONObject taskParams) throws Exception {
        return false;
    }

    /**
     * Process argument object to append Import Log related details and adds in DB
     *
     * @param commonImportLogProperties - LogProperties object
     * @throws Exception - exception occurred while processing
     */
    @Override
    public void addDBEntry(CommonLogProperties commonImportLogProperties) throws Exception {
        DefaultImportLogProperties importLogProperties = (DefaultImportLogProperties) commonImportLogProperties;
        super.addDBEntry(commonImportLogProperties);
        DataObject dataObject = importLogProperties.getLogCollectionDo();
        Row importLogDetailsRow = new Row("ITSImportLogDetails");
        Row fileAuditMarkerRow = new Row("ITSFileMarkerDetails");
        Row logCollectionDetailsRow = dataObject.getRow("ITSLogCollectionDetails");
        importLogDetailsRow.set("UID", logCollectionDetailsRow.get("UID"));
        importLogDetailsRow.set("FILE_NAME", importLogProperties.getFileName());
        fileAuditMarkerRow.set("UID", logCollectionDetailsRow.get("UID"));
        fileAuditMarkerRow.set("READ_SIZE", importLogProperties.getAlreadyReadSize());
        fileAuditMarkerRow.set("CONTENT_SIZE", importLogProperties.getTotalFileSize());
        fileAuditMarkerRow.set("TOTAL_LINES_READ", importLogProperties.getLineCount());
        dataObject.addRow(importLogDetailsRow);
        dataObject.addRow(fileAuditMarkerRow);
        importLogProperties.setLogCollectionDo(dataObject);
        super.commitDo(commonImportLogProperties);
    }

    /**
     * Updates DO with the object and updates in DB
     *
     * @param commonImportLogProperties - LogProperties object
     * @param isUpdateProgress          - flag to tell whether to update progress alone
     * @return - returns true/false to tell scan continue or stop of current process
     * @throws Exception - exception occurred in updating log details in DB or Cache.
     */
    @Override
    public boolean updateDB(CommonLogProperties commonImportLogProperties, boolean isUpdateProgress) throws Exception {
        DefaultImportLogProperties importLogProperties = (DefaultImportLogProperties) commonImportLogProperties;
        long sourceId = importLogProperties.getSourceId();
        if (sourceId == -1L) {
            throw new IllegalArgumentException("IMPORT: Invalid source ID");
        }
        boolean completed = false;
        boolean isRunning = super.updateDB(commonImportLogProperties, isUpdateProgress);
        DataObject dataObject = importLogProperties.getLogCollectionDo();
        if (!dataObject.isEmpty()) {
            Row importSourceDetailsRow = dataObject.getFirstRow("ITSImportSourceConfigurations");
            if (importSourceDetailsRow != null) {
                Row logCollectionDetailsRow = dataObject.getRow("ITSLogCollectionDetails", importSourceDetailsRow);
                Row importFileConfigRow = dataObject.getRow("ITSImportFileConfigurations", importSourceDetailsRow);
                Row importLogConfigRow = dataObject.getRow("ITSImportLogConfigurations", importFileConfigRow);
                Row importLogDetailsRow = dataObject.getRow("ITSImportLogDetails", logCollectionDetailsRow);
                Row fileAuditMarkerRow = dataObject.getRow("ITSFileMarkerDetails", logCollectionDetailsRow);
                importLogProperties.getLogCollectionDetails().setLogCollectionDetailId((Long) logCollectionDetailsRow.get("UID"));
                JSONObject cacheJson = ImportLogCacheHandler.getImportLogDetailsCache(sourceId);
                cacheJson.put("progress", importLogProperties.getTotalParsedSize() == null ? 0.0 : importLogProperties.getTotalParsedSize());
                cacheJson.put("status", importLogProperties.getStatus());
                ImportLogCacheHandler.addImportLogDetailsCache(cacheJson, sourceId);
                Long scheduleId = (Long) importLogConfigRow.get("SCHEDULE_ID");
                Long statusCode = (Long) importLogConfigRow.get("IMPORT_STATUS");
                ImportStatus status = ImportStatus.getImportStatus(statusCode);
                if (isUpdateProgress) {
                    importLogDetailsRow.set("IMPORT_PROGRESS", importLogProperties.getTotalParsedSize());
                    fileAuditMarkerRow.set("READ_SIZE", importLogProperties.getAlreadyReadSize());
                    fileAuditMarkerRow.set("RECORD_MARKER_LINE", importLogProperties.getRecordMarker().replaceAll("\u0000", ""));
                    fileAuditMarkerRow.set("TOTAL_LINES_READ", importLogProperties.getLineCount());
                    isRunning = status.isImportRunning();
                } else {
                    if (!statusCode.equals(ImportStatus.DISABLED.getStatusCode())) {
                        importLogConfigRow.set("IMPORT_STATUS", importLogProperties.getStatus());
                        if (!StringUtil.isNullOrEmpty(importLogProperties.getCustomStatusMessage())) {
                            importLogConfigRow.set("CUSTOM_STATUS_MSG", importLogProperties.getCustomStatusMessage());
                        }
                    }
                    if (!ImportStatus.getImportStatus(importLogProperties.getStatus()).isImportRunning() && scheduleId == -1) {
                        completed = true;
                    }
                    importFileConfigRow.set("FILE_NAME", importLogProperties.getFileName());
                    importLogDetailsRow.set("FILE_NAME", importLogProperties.getFileName());
                    if (importLogProperties.getSupportedFormatId() != null) {
                        importLogDetailsRow.set("MATCHED_FORMAT_ID", importLogProperties.getSupportedFormatId());
                    } else if (importLogProperties.getLogFormatId() > 0) {
                        importLogDetailsRow.set("MATCHED_FORMAT_ID", importLogProperties.getLogFormatId());
                    }
                    if (importLogProperties.getTotalParsedSize() != null) {
                        importLogDetailsRow.set("IMPORT_PROGRESS", Math.ceil(importLogProperties.getTotalParsedSize()));
                    }
                    if (importLogProperties.getLineCount() != null) {
                        fileAuditMarkerRow.set("TOTAL_LINES_READ", importLogProperties.getLineCount());
                    }
                    if (importLogProperties.getRecordMarker() != null) {
                        fileAuditMarkerRow.set("RECORD_MARKER_LINE", importLogProperties.getRecordMarker().replaceAll("\u0000", ""));
                    }
                    if (importLogProperties.getAlreadyReadSize() != null && importLogProperties.getAlreadyReadSize() != 0) {
                        fileAuditMarkerRow.set("READ_SIZE", importLogProperties.getAlreadyReadSize());
                    }
                    if (importLogProperties.getTotalFileSize() != 0) {
                        fileAuditMarkerRow.set("CONTENT_SIZE", importLogProperties.getTotalFileSize());
                    }
                    if (!StringUtil.isNullOrEmpty(importLogProperties.getHeaderLine())) {
                        importLogDetailsRow.set("HEADER_FIELDS", importLogProperties.getHeaderLine());
                    }
                    if (importLogProperties.getLogFormatId() > 0) {
                        importLogConfigRow.set("PARSER_FORMAT_ID", importLogProperties.getLogFormatId());
                    }
                    dataObject.updateRow(importFileConfigRow);
                    dataObject.updateRow(importLogConfigRow);
                    dataObject.updateRow(importSourceDetailsRow);
                }
                dataObject.updateRow(importLogDetailsRow); // DO NOT MOVE THIS LINE
                dataObject.updateRow(fileAuditMarkerRow); // DO NOT MOVE THIS LINE
            }
            importLogProperties.setLogCollectionDo(dataObject);
            if (completed) {
                ObjectFactory.getInstance().getFeatureAdapter().validateFeatureLimitAndPersist("IMPORT_LOGS", false, 1L, Persistence.class.getMethod("update", DataObject.class), ObjectFactory.getInstance().getDBAdapter().getCachedWritePersistence(), new Object[]
                        {dataObject});
            } else {
                super.commitDo(commonImportLogProperties);
            }
        }
        return isRunning;
    }

    @Override
    public void setCredentialsManager(CredentialsManager credentialsManager) {

    }

    @Override
    public void execute(JSONObject taskParams) throws Exception {

    }

    /**
     * Builds SelectQuery with columns and table tobe retrieved to update in DB
     *
     * @return - return the SelectQuery object
     */
    @Override
    public SelectQuery getAuditSelectQuery() {
        SelectQuery selectQuery = super.getAuditSelectQuery();
        selectQuery.addJoin(new Join("ITSLogCollectionDetails", "ITSImportLogDetails", new String[]{"UID"}, new String[]{"UID"}, 1)); // DO NOT MODIFY THIS ORDER SENSITIVE
        selectQuery.addJoin(new Join("ITSLogCollectionDetails", "ITSFileMarkerDetails", new String[]{"UID"}, new String[]{"UID"}, 1));  // DO NOT MODIFY THIS ORDER SENSITIVE
        selectQuery.addJoin(new Join("ITSLogCollectionDetails", "ITSImportSourceConfigurations", new String[]{"COLLECTION_CONFIG_ID"}, new String[]{"COLLECTION_CONFIG_ID"}, 1));
        selectQuery.addJoin(new Join("ITSImportSourceConfigurations", "ITSImportFileConfigurations", new String[]{"SOURCE_ID"}, new String[]{"SOURCE_ID"}, 2));
        selectQuery.addJoin(new Join("ITSImportFileConfigurations", "ITSImportLogConfigurations", new String[]{"FILE_CONFIG_ID"}, new String[]{"FILE_CONFIG_ID"}, 2));
        selectQuery.addSelectColumn(Column.getColumn("ITSImportLogDetails", "UID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSImportLogDetails", "FILE_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ITSImportLogDetails", "HEADER_FIELDS"));
        selectQuery.addSelectColumn(Column.getColumn("ITSImportLogDetails", "MATCHED_FORMAT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSImportLogDetails", "IMPORT_PROGRESS"));
        selectQuery.addSelectColumn(Column.getColumn("ITSFileMarkerDetails", "UID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSFileMarkerDetails", "CONTENT_SIZE"));
        selectQuery.addSelectColumn(Column.getColumn("ITSFileMarkerDetails", "READ_SIZE"));
        selectQuery.addSelectColumn(Column.getColumn("ITSFileMarkerDetails", "RECORD_MARKER_LINE"));
        selectQuery.addSelectColumn(Column.getColumn("ITSFileMarkerDetails", "TOTAL_LINES_READ"));
        selectQuery.addSelectColumn(Column.getColumn("ITSImportLogConfigurations", "IMPORT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSImportLogConfigurations", "FILE_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSImportLogConfigurations", "PARSER_FORMAT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSImportLogConfigurations", "IMPORT_STATUS"));
        selectQuery.addSelectColumn(Column.getColumn("ITSImportLogConfigurations", "SCHEDULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSImportLogConfigurations", "CUSTOM_STATUS_MSG"));
        selectQuery.addSelectColumn(Column.getColumn("ITSImportFileConfigurations", "FILE_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSImportFileConfigurations", "FILE_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ITSImportFileConfigurations", "SOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSImportSourceConfigurations", "SOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSImportSourceConfigurations", "COLLECTION_CONFIG_ID"));
        return selectQuery;
    }

    @Override
    public void commitDo(CommonLogProperties commonLogProperties) throws Exception {
        super.commitDo(commonLogProperties);
    }

    /**
     * To normalize the fields definition while indexing. Non existing fields will be removed from logData object
     *
     * @param availableFieldNameList - List of predefined fields
     * @param extractedFields        - Extracted or parsed fields by regex, json, etc
     */
    public static void normalizeIndexingFields(HashSet<String> availableFieldNameList, Hashtable<String, Object> extractedFields) {
        Set<String> extractedFieldKeys = extractedFields.keySet();
        List<String> extraFields = extractedFieldKeys.stream().filter(p -> availableFieldNameList.stream().noneMatch(p::equalsIgnoreCase) && ImportConstants.IMPORTED_EXCLUDED_FIELDS.stream().noneMatch(p::equalsIgnoreCase)).collect(Collectors.toList());
        for (String fieldName : extraFields) {
            extractedFields.remove(fieldName);
        }
    }

    /**
     * Return LogBuilder instance
     * @param logProperties import log properties
     * @return  LogBuilder object
     * @throws IllegalAccessException Exception  occurred when resources could not access
     * @throws DataAccessException Exception on data access
     * @throws BaseStatusCode Exception defined
     * @throws IOException Exception on IO operations
     * @throws InstantiationException If instance creation fails
     * @throws InvocationTargetException If the specified method throws any exception
     * @throws NoSuchMethodException If the specified method was not found
     */
    protected LogBuilder getLogBuilder(DefaultImportLogProperties logProperties)
            throws IllegalAccessException, DataAccessException, BaseStatusCode, IOException,
                InstantiationException, InvocationTargetException, NoSuchMethodException {
        return new LogBuilder(logProperties);
    }
}
