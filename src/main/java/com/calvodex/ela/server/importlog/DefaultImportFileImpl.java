/*
 * Imports a source's log files and records each import as a row in ELAImportLogAudit. preActions
 * restores saved state from the latest audit entry before processing the first file. getFileList
 * expands the source's dynamic name patterns into candidate files. importFromFilelist then skips
 * the file already held in LogProperties and passes each other candidate through importFile. Each
 * import writes an audit row and then hands the shared LogProperties to
 * BaseLogProcessor.processNewSource.
 */
package com.calvodex.ela.server.importlog;

import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.io.file.pattern.DynamicPattern;
import com.calvodex.ela.server.common.io.file.pattern.PatternDetailsBean;
import com.calvodex.ela.server.common.io.file.pattern.PatternUtils;
import com.calvodex.ela.server.importlog.processors.BaseLogProcessor;
import com.calvodex.ela.server.importlog.protocols.ImportFileNameBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultImportFileImpl implements ImportFileAdapter
{
	private static DefaultImportFileImpl defaultImportFileImpl = null;
	private static final Persistence PERSISTENCELITE = PersistenceDBUtil.getPersistenceLite();
	static Logger logger = Logger.getLogger(DefaultImportFileImpl.class.getName());
	 


	public static DefaultImportFileImpl getInstance() {
		if (defaultImportFileImpl == null) {
			defaultImportFileImpl = new DefaultImportFileImpl();
		}
		return defaultImportFileImpl;
	}
	
	/* Restores the latest audit details, records a new audit row and starts processing the source */
	public void preActions(LogProperties logProperties, DataObject audit, Row rulesRow) throws DataAccessException, IOException, BaseStatusCode { 
		// Header line, line count, record marker and already-read size are copied from the
		// source's latest audit entry into logProperties before processing.
		ImportLogAuditDetails importLogAuditDetails = ImportLogAuditDetails.getLatestAuditDetails(logProperties.getSourceId());
		logProperties.setHeaderLine(importLogAuditDetails.getHeaderRow());
		logProperties.setLineCount(importLogAuditDetails.getLineCount());
		logProperties.setRecordMarker(importLogAuditDetails.getRecordMarker());
		logProperties.setAlreadyReadSize(importLogAuditDetails.getAlreadyReadSize());
		audit = PERSISTENCELITE.constructDataObject();
		rulesRow = new Row("ELAImportLogAudit");
		rulesRow.set("SOURCE_ID", logProperties.getSourceId());
		rulesRow.set("FILE_NAME", logProperties.getFileName());
		rulesRow.set("STATUS", 12194L);
		audit.addRow(rulesRow);
		PERSISTENCELITE.add(audit);
		logger.log(Level.INFO, "IMPLOG :: First Filename : " + logProperties.getFileName());
		BaseLogProcessor.processNewSource(logProperties);
	}
	public List<ImportFileNameBean> getFileList(LogProperties logProperties) throws Exception {

		PatternDetailsBean patternDetailsBean = logProperties.getDynamicPatternDetails();
		List<ImportFileNameBean> newFileNameBeanList = new ArrayList<>();
		ArrayList<DynamicPattern> dynamicPatterns = patternDetailsBean.getDynamicPatterns();
		// The date-pattern filter runs only when there is more than one pattern. The break removes
		// at most one pattern and stops the loop right after the index-based remove.
		if (dynamicPatterns.size() > 1) {
			for (int i = 0; i < dynamicPatterns.size(); i++) {
				DynamicPattern dynpatter = dynamicPatterns.get(i);
				Long patternID = dynpatter.getPatternResolverId();
				// A pattern qualifies when its resolver id is positive and names
				// DatePatternHandler. It is dropped when the current file name starts with the
				// name generated from it, with every ".txt" removed from that name.
				if (patternID > 0 && (PatternUtils.getPatternName(patternID)).equalsIgnoreCase("DatePatternHandler")) {
					if ((logProperties.getFileName()).startsWith((PatternUtils.generateNewFileName(dynpatter, null)).replaceAll("\\.txt", ""))) {
						dynamicPatterns.remove(i);
						break;
					}
				}
			} }

		newFileNameBeanList = PatternUtils.getNewFileList(dynamicPatterns, logProperties);
		boolean isWeekDayPattern = PatternUtils.isWeekDayPattern(dynamicPatterns);
		// Weekday-based patterns are reordered; if sorting throws, the unsorted list is kept.
		if (isWeekDayPattern) {
			List<ImportFileNameBean> tempList = newFileNameBeanList;
			try {
				newFileNameBeanList = PatternUtils.sortFileListForWeekDayPattern(newFileNameBeanList);
			} catch (Exception e) {
				newFileNameBeanList = tempList;
			}
		}
		return newFileNameBeanList;
	}
	/*Imports logs from the updated file list, skipping the file already being read */
	public void importFromFilelist(LogProperties logProperties, List<ImportFileNameBean> newFileNameBeanList) throws BaseStatusCode, DataAccessException, IOException {
		// One ImportFile is reused for the whole list; its path and file name change in place for
		// each candidate.
		ImportFile importFile = new ImportFile(logProperties.getCompleteFilePath(), logProperties.getFileSourceType());
		Iterator<ImportFileNameBean> fileNameBeanIterator = newFileNameBeanList.iterator();
		while (fileNameBeanIterator.hasNext()) {
			ImportFileNameBean fileNameBean = fileNameBeanIterator.next();
			// In a path-based import, a candidate in a new parent directory switches the import
			// path and stores it for the source. Only candidates in the current directory are
			// compared with the held file, by name and directory.
			if (logProperties.isPathBasedImport()) {
				if (!importFile.getFilePath().equals(fileNameBean.getParentDirectoryLocation())) {
					importFile.setFilePath(fileNameBean.getParentDirectoryLocation());
					ImportUtils.updateImportPath(logProperties.getSourceId(), fileNameBean.getParentDirectoryLocation());
				} else {
					if (logProperties.getFileName().equals(fileNameBean.getFileName()) && (logProperties.getFileDirectory()).equals(fileNameBean.getParentDirectoryLocation())) {
						// Removing through the iterator also drops the skipped file from the
						// caller's list.
						fileNameBeanIterator.remove();
						continue;
					}
				}
			} else {
				// For example, holding a.log with candidates a.log and b.log, a.log is removed and
				// only b.log is imported.
				if (logProperties.getFileName().equals(fileNameBean.getFileName())) {
					fileNameBeanIterator.remove();
					continue;
				}
			}
			// Details restored by preActions or left by an earlier file are reset before each new
			// file.
			logProperties.resetAuditDetails();
			String fileName = fileNameBean.getFileName();
			importFile(importFile, fileName, logProperties);
		}

	}

	/**
	 * The audit row is added before processing, so it exists even if processNewSource throws.
	 */
	public void importFile(ImportFile importFile, String fileName,LogProperties logProperties) throws DataAccessException, IOException, BaseStatusCode {
		importFile.setFilename(fileName);
		logProperties.setImportFile(importFile);
		DataObject audit = PERSISTENCELITE.constructDataObject();
		Row rulesRow = new Row("ELAImportLogAudit");
		rulesRow.set("SOURCE_ID", logProperties.getSourceId());
		rulesRow.set("FILE_NAME", logProperties.getFileName());
		rulesRow.set("STATUS", 12194L);
		audit.addRow(rulesRow);
		PERSISTENCELITE.add(audit);
		BaseLogProcessor.processNewSource(logProperties);

	}
}
