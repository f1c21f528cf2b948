/*
 * Runs a log import for one import source and, for dynamic file-name patterns, follow-up imports
 * of newer matching files. addImport prepares DefaultImportLogProperties and imports the
 * configured file through startNewImport. It then reuses that same properties object for up to
 * four further files, resetting audit details and swapping in each new file name. startNewImport
 * fetches the file and either lets the product adapter claim the import or detects the log format
 * and runs the matching processor. Each attempt ends by releasing the fetcher and the source's
 * cache entry.
 */
package com.calvodex.itsf.common.logcollection.importlog.manage;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.logcollection.importlog.adapter.ImportLogAdapter;
import com.calvodex.itsf.common.logcollection.importlog.adapter.ImportLogAdapterHandler;
import com.calvodex.itsf.common.logcollection.importlog.cache.ImportLogCacheHandler;
import com.calvodex.itsf.common.logcollection.importlog.constants.ImportStatus;
import com.calvodex.itsf.common.logcollection.importlog.datasource.FileSource;
import com.calvodex.itsf.common.logcollection.importlog.file.ImportFile;
import com.calvodex.itsf.common.logcollection.importlog.file.reader.ImportBufferedReader;
import com.calvodex.itsf.common.logcollection.importlog.filepattern.DynamicPattern;
import com.calvodex.itsf.common.logcollection.importlog.filepattern.PatternDetailsBean;
import com.calvodex.itsf.common.logcollection.importlog.filepattern.PatternUtils;
import com.calvodex.itsf.common.logcollection.importlog.processor.CommonImportProcessor;
import com.calvodex.itsf.common.logcollection.importlog.properties.DefaultImportLogProperties;
import com.calvodex.itsf.common.logcollection.importlog.utils.ImportLogManagerUtils;
import com.calvodex.itsf.common.logcollection.importlog.utils.ImportUtils;
import com.calvodex.itsf.common.settings.logsourceconfig.util.Constants;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ImportLogManager {

    private static final Logger LOGGER = Logger.getLogger(ImportLogManager.class.getName());
    private static ImportLogManager importLogManager = null;

    /**
     * Lazily creates one shared manager on the first call.
     */
    public static ImportLogManager getInstance() {
        if (importLogManager == null) {
            importLogManager = new ImportLogManager();
        }
        return importLogManager;
    }

    public void addImport(String importSourceId, JSONObject importParams) throws Exception {

        DefaultImportLogProperties importLogProperties = ImportLogManagerUtils.preProcess(Long.valueOf(importSourceId));
        // A disabled source is logged and skipped without changing its status.
        if (importLogProperties.getStatus().equals(ImportStatus.DISABLED.getStatusCode())) {
            LOGGER.log(Level.SEVERE, "IMPORT: Import Disabled. returning.");
            return;
        }
        importLogProperties.setImportParams(importParams);
        // optBoolean yields false when IS_REPETITIVE is absent.
        importLogProperties.setRepetitiveImport(importParams.optBoolean("IS_REPETITIVE"));

        try {
            // The feature limit is checked before any file is fetched; if it throws one of the
            // caught types, nothing is imported and the status is recorded below.
            ImportUtils.validateFeatureLimit(Long.valueOf(importSourceId));
            startNewImport(importLogProperties);

            PatternDetailsBean patternDetailsBean = importLogProperties.getDynamicPatternDetails();

            // Further files are looked for only when the properties carry a dynamic pattern
            // object; otherwise only the configured file is imported.
            if (patternDetailsBean != null && patternDetailsBean.getDynamicPatternObject() != null) {
                LOGGER.fine("IMPORT: Processing Dynamic File Import");
                ImportFile importFile = new ImportFile(importLogProperties.getCompleteFilePath(), importLogProperties.getFileSourceType());

                DynamicPattern dynamicPattern = patternDetailsBean.getDynamicPatternObject();

                List<String> newFileList = PatternUtils.getNewFileList(dynamicPattern, importLogProperties);

                boolean isWeekDayPattern = PatternUtils.isWeekDayPattern(dynamicPattern);
                if (isWeekDayPattern) {
                    // The unsorted list is kept so that any failure while sorting by weekday falls
                    // back to the original order.
                    List<String> tempList = newFileList;
                    try {
                        newFileList = PatternUtils.sortFileListForWeekDayPattern(newFileList);
                    } catch (Exception e) {
                        newFileList = tempList;
                    }
                }

                // Remove the current file which is already imported
                newFileList.remove(importLogProperties.getFileName());

                // The counter starts at 1 and the loop stops when it reaches 5, so at most four
                // further files are imported per call; with six candidates the last two are
                // skipped.
                int i = 1;
                for (String newFileName : newFileList) {
                    if (i >= 5) {
                        break;
                    }
                    // Audit details and the audit and marker types are reset for each file because
                    // one properties object carries every import in this loop.
                    importLogProperties.resetAuditDetails();
                    importLogProperties.setAuditType(Constants.AuditType.IMPORT);
                    importLogProperties.setMarkerType(Constants.MarkerType.IMPORT);
                    importFile.setFilename(newFileName);
                    importLogProperties.setImportFile(importFile);
                    startNewImport(importLogProperties);
                    i++;
                }
            }
        } catch (IOException | ClassNotFoundException | DataAccessException | InvocationTargetException
                | IllegalAccessException | InstantiationException | NoSuchMethodException | NullPointerException | BaseStatusCode e) {
            LOGGER.log(Level.SEVERE,"Exception occurred while executing import schedule",e);
            // A BaseStatusCode keeps its own original status code, every other caught exception
            // marks the import FAILED, and checkAndUpdate then records the status. Exceptions
            // outside this list propagate to the caller.
            if(e instanceof BaseStatusCode) {
                importLogProperties.setStatus(((BaseStatusCode) e).getOrgStatusCode());
            }else {
                importLogProperties.setStatus(ImportStatus.FAILED.getStatusCode());
            }
            ImportUtils.checkAndUpdate(importLogProperties);
        }
    }

    //The method that does actual import operation
    private void startNewImport(DefaultImportLogProperties importProperties) throws Exception {
        try {
            FileSource fileSource = importProperties.getImportFileFetcher(true).fetchFile(importProperties);
            // The fetched source's buffered readers are stored on the properties before the
            // adapter or the processor reads them.
            importProperties.setBufferReaderList(fileSource.getBufferedReaders());
            ImportLogAdapter importLogAdapter = ImportLogAdapterHandler.getImportLogAdapter();
            // When the product adapter handles the import itself, format detection and generic
            // processing are skipped; the finally block still runs.
            if (importLogAdapter.processProductSpecificImport(importProperties)) {
                return;
            }
            // The log format is identified from the first reader only, so an empty reader list
            // fails here.
            ImportLogManagerUtils.identifyLogFormat(importProperties, (ImportBufferedReader) fileSource.getBufferedReaders().get(0));
            ImportUtils.updateFormatConfigId(importProperties);
            CommonImportProcessor importProcessor = ImportUtils.getImportProcessor(importProperties);
            // A schedule-history DB entry is added before processing, and only for non-continuous
            // imports for which the adapter asks for history.
            if(!importProperties.isContinuousImport() && importLogAdapter.isScheduleHistoryNeeded(importProperties)){
                importProcessor.addDBEntry(importProperties);
            }
            importProcessor.process(importProperties);
        } finally {
            // Runs on success, early return and exception alike, so the fetcher is closed and the
            // source's cached import details are dropped after every attempt.
            importProperties.getImportFileFetcher(false).close(false);
            ImportLogCacheHandler.removeImportLogDetailsCache(importProperties.getSourceId());
        }
    }
}
