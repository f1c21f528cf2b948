/*
 * Import strategy for logs rotated by renaming: it lists candidate files from the dynamic
 * file-name patterns, probes each file's first line against the record marker saved by the last
 * audited import, and imports only the files up to and including the first match, in reversed
 * order. preActions must run before getFileList, since it copies the saved marker, line count,
 * header and read size from the newest audit row into the LogProperties that isRecordMarkerPresent
 * reads. One ImportFile object is reused and updated as each loop moves between files.
 */
package com.calvodex.ela.server.importlog;

import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.io.file.FileUtils;
import com.calvodex.ela.server.common.io.file.pattern.DynamicPattern;
import com.calvodex.ela.server.common.io.file.pattern.PatternDetailsBean;
import com.calvodex.ela.server.common.io.file.pattern.PatternUtils;
import com.calvodex.ela.server.importlog.datasource.FileSource;
import com.calvodex.ela.server.importlog.protocols.BaseProtocolHandler;
import com.calvodex.ela.server.importlog.protocols.ImportBufferedReader;
import com.calvodex.ela.server.importlog.protocols.ImportFileNameBean;
import com.calvodex.ela.server.importlog.protocols.ImportProtocolUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public class FileRenameRotationImpl extends DefaultImportFileImpl {

    private static FileRenameRotationImpl fileRenameRotationImpl = null;
    private static final Persistence PERSISTENCELITE = PersistenceDBUtil.getPersistenceLite();
    static Logger logger = Logger.getLogger(FileRenameRotationImpl.class.getName());

    /**
     * Read from the READ_AHEAD_LIMIT system property when the class loads; the property must hold
     * an integer or Integer.parseInt throws and the class cannot initialise. It bounds how far the
     * first-line probe may read while reset can still succeed.
     */
    private static final int READ_AHEAD_LIMIT = Integer.parseInt(System.getProperty("READ_AHEAD_LIMIT"));

    /**
     * getInstance - Returns the shared FileRenameRotationImpl, creating it on first use.
     *
     * @return the FileRenameRotationImpl instance
     */
    public static FileRenameRotationImpl getInstance() {
        if (fileRenameRotationImpl == null) {
            fileRenameRotationImpl = new FileRenameRotationImpl();
        }
        return fileRenameRotationImpl;
    }

    /**
     * Copies the newest audit values into logProperties; with no audit row they are null, so for
     * RENAME_FILE rotation isRecordMarkerPresent reports no match for every file and getFileList
     * returns all of them.
     */
    public void preActions(LogProperties logProperties, DataObject dataObject, Row importLogAuditRow) throws DataAccessException {
        ImportLogAuditDetails importLogAuditDetails = ImportLogAuditDetails.getLatestAuditDetails(logProperties.getSourceId());
        logProperties.setHeaderLine(importLogAuditDetails.getHeaderRow());
        logProperties.setLineCount(importLogAuditDetails.getLineCount());
        logProperties.setRecordMarker(importLogAuditDetails.getRecordMarker());
        logProperties.setAlreadyReadSize(importLogAuditDetails.getAlreadyReadSize());
    }

    @Override
    public List<ImportFileNameBean> getFileList(LogProperties logProperties) throws Exception {

        PatternDetailsBean patternDetailsBean = logProperties.getDynamicPatternDetails();
        List<ImportFileNameBean> newFileNameBeanList = new ArrayList<>();
        ImportFile importFile = new ImportFile(logProperties.getCompleteFilePath(), logProperties.getFileSourceType());

        ArrayList<DynamicPattern> dynamicPatterns = patternDetailsBean.getDynamicPatterns();
        newFileNameBeanList = PatternUtils.getNewFileList(dynamicPatterns, logProperties);

        for (int i = 0; i < newFileNameBeanList.size(); i++) {
            String newFileName = newFileNameBeanList.get(i).getFileName();
            // The same ImportFile is renamed and set on logProperties for each candidate, because
            // isRecordMarkerPresent receives only logProperties.
            importFile.setFilename(newFileName);
            logProperties.setImportFile(importFile);

            if (isRecordMarkerPresent(logProperties)) {
                logger.info("IMPLOG :: Found recordMarker at file: " + newFileNameBeanList.get(i).getFileName());
                // Keeps the scanned files through the match: with candidates [a, b, c, d] and the
                // marker in c (i = 2), the sublist [a, b, c] is returned as [c, b, a]. subList is
                // a view, so the reverse also reorders those entries in the backing list.
                List<ImportFileNameBean> filesToBeImported = newFileNameBeanList.subList(0, i + 1);
                Collections.reverse(filesToBeImported);
                logger.log(Level.INFO, "IMPLOG :: would be importing file list of size:" + filesToBeImported.size());
                return filesToBeImported;
            }
        }

        logger.log(Level.INFO, "IMPLOG :: recordMarker didn't hit any files, hence importing all files: ");
        Collections.reverse(newFileNameBeanList);
        return newFileNameBeanList;
    }

    @Override
    public void importFromFilelist(LogProperties logProperties, List<ImportFileNameBean> newFileNameBeanList) throws BaseStatusCode, DataAccessException, IOException {

        ImportFile importFile = new ImportFile(logProperties.getCompleteFilePath(), logProperties.getFileSourceType());
        for (ImportFileNameBean fileNameBean : newFileNameBeanList) {

            // For path-based imports, each change of parent directory moves the reused ImportFile
            // there and records the new path for the source before importing; files in the same
            // directory skip this.
            if (logProperties.isPathBasedImport() && !importFile.getFilePath().equals(fileNameBean.getParentDirectoryLocation())) {
                importFile.setFilePath(fileNameBean.getParentDirectoryLocation());
                ImportUtils.updateImportPath(logProperties.getSourceId(), fileNameBean.getParentDirectoryLocation());
            }
            String fileName = fileNameBean.getFileName();
            // The inherited per-file import runs once per bean in list order, so the marker file
            // chosen by getFileList is imported first.
            importFile(importFile, fileName, logProperties);
        }

    }

    /**
     * isRecordMarkerPresent - Checks whether the first line of the current file matches the stored record marker.
     *
     * @param logProperties the log properties of the import
     * @return true if the record marker was found (or no check applies), false otherwise
     * @throws Exception
     */
    public boolean isRecordMarkerPresent(LogProperties logProperties) throws Exception {

        ImportBufferedReader.ImportLine next = null;
        boolean isOpen = false;

        try {
            BufferedReader bufferedReader;
            int bufferedReaderListIndex = 0;
            // Each probe opens the current file afresh: resolve the protocol handler, download
            // passing FileUtils.location, and take the first reader; a missing handler, source or
            // reader ends with status 5000.
            BaseProtocolHandler protocolHandler = ImportProtocolUtils.resolveProtocolHandler(logProperties);
            if (protocolHandler == null) {
                throw BaseStatusCode.getBaseStatusCode(5000);
            }
            FileSource fileSource = protocolHandler.downloadFile(FileUtils.location);
            if (fileSource == null ) {
                throw BaseStatusCode.getBaseStatusCode(5000);
            }

            ArrayList<BufferedReader> bufferedReaderList = fileSource.getBufferedReaders();
            if (bufferedReaderList == null || bufferedReaderList.size() == 0) {
                throw BaseStatusCode.getBaseStatusCode(5000);
            }
            bufferedReader = bufferedReaderList.get(bufferedReaderListIndex);

            // The mark lets reset return the reader to its start after the probe; if the first
            // line runs past READ_AHEAD_LIMIT characters, reset throws IOException, which surfaces
            // as status 6663. The cast below requires the first reader to be an
            // ImportBufferedReader.
            bufferedReader.mark(READ_AHEAD_LIMIT);
            Long alreadyReadSize = logProperties.getAlreadyReadSize();

            if (alreadyReadSize != null) {
                next = ((ImportBufferedReader) bufferedReader).readImportLine(logProperties);
                bufferedReader.reset();
                // A match needs a line to exist and either no saved marker or a marker equal to
                // the line with NUL characters stripped, so marker "start" matches line "st\0art".
                if (next != null && (logProperties.getRecordMarker() == null || (logProperties.getRecordMarker().equals(next.getLine().replaceAll("\0", ""))))) {
                    logProperties.setAlreadyReadSize(alreadyReadSize);
                    // These true/false answers apply only to RENAME_FILE rotation; for any other
                    // type every branch falls through to isOpen = true and the method returns
                    // true.
                    if (logProperties.getRotationType() == LogRotation.RENAME_FILE.getValue()) {
                        return true;
                    }
                } else {
                    if (logProperties.getRotationType() == LogRotation.RENAME_FILE.getValue()) {
                        return false;
                    }
                }
            } else {
                // Without a saved read size nothing is read, and RENAME_FILE rotation reports no
                // match.
                if (logProperties.getRotationType() == LogRotation.RENAME_FILE.getValue()) {
                    return false;
                }
            }
            isOpen = true;
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Exception occurred in FileRenameRotationImpl.isRecordMarkerPresent: ", e);
            throw BaseStatusCode.getBaseStatusCode(6663);
        } catch (InstantiationException | InvocationTargetException | NoSuchMethodException | DataAccessException | ClassNotFoundException | IllegalAccessException | JSONException e) {
            logger.log(Level.SEVERE, "Exception occurred in FileRenameRotationImpl.isRecordMarkerPresent: ", e);
            throw BaseStatusCode.getBaseStatusCode(5000);
        }
        return isOpen;
    }
}
