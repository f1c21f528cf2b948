/*
 * Runs queued log-file imports: each queued item is checked against the stored import status,
 * prepared by a rotation-specific adapter, and, when dynamic file patterns exist, expanded into a
 * file list for that adapter to import. The static processNewSource reads one source line by line,
 * enriches each line into a field table, matches it against reports, hands it to a record reader
 * and periodically writes progress to the latest audit row. That progress write also re-reads the
 * configured status, so a status change in the database stops the read loop. Every path through
 * processNewSource ends in closeProcess unless an archive loader takes over, so indexers are
 * flushed and final state is persisted.
 */
package com.calvodex.ela.server.importlog.processors;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.lc.Log;
import com.adventnet.sa.server.lc.RecordReader;
import com.adventnet.sa.server.nf.NotificationManager;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.ela.server.archive.load.ArchiveLoadManager;
import com.calvodex.ela.server.archive.store.ArchiveManager;
import com.calvodex.ela.server.common.application.ApplicationConstants;
import com.calvodex.ela.server.common.application.util.ApplicationUtil;
import com.calvodex.ela.server.common.io.file.parser.ExtractedResultListener;
import com.calvodex.ela.server.common.io.file.pattern.PatternDetailsBean;
import com.calvodex.ela.server.common.logforwarder.LogForwarderFilter;
import com.calvodex.ela.server.importlog.ImportFile;
import com.calvodex.ela.server.importlog.ImportFileAdapterFactory;
import com.calvodex.ela.server.importlog.ImportUtils;
import com.calvodex.ela.server.importlog.LogBuilder;
import com.calvodex.ela.server.importlog.LogProperties;
import com.calvodex.ela.server.importlog.datasource.FormatUtil;
import com.calvodex.ela.server.importlog.parser.field.extractor.BaseFieldExtractor;
import com.calvodex.ela.server.importlog.parser.field.extractor.LogFieldExtractor;
import com.calvodex.ela.server.importlog.protocols.ImportFileNameBean;
import com.calvodex.ela.server.importlog.report.ReportUtil;
import com.calvodex.ela.server.settings.systemdiagnostics.logflowratedetails.ELALFCacheHandler;
import com.calvodex.itsf.common.executors.processor.ConcurrentQueueProcessor;
import com.calvodex.itsf.common.executors.queue.ConcurrentQueue;
import com.calvodex.itsf.common.settings.customparser.util.ClpApi;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.zoho.za.dae.elastic.LogIndexer;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Consumes LogProperties items from a concurrent queue, one process call per item; the static
 * helpers carry the actual import so adapters can call processNewSource directly.
 */
public class BaseLogProcessor extends ConcurrentQueueProcessor<LogProperties> {

	private static final Logger LOGGER = Logger.getLogger(BaseLogProcessor.class.getName());
	/**
	 * Shared by process and the static helpers for building data objects and for the progress
	 * query and update in updateCount.
	 */
	private static final Persistence PERSISTENCELITE = PersistenceDBUtil.getPersistenceLite();
	private static final List<String> IIS_LOGTYPES = Arrays.asList("iis_w3cftp", "iis_w3cweb");

	public BaseLogProcessor(final ConcurrentQueue<LogProperties> queue) throws IllegalArgumentException {
		super(queue);
	}

	@Override
	public void process(final LogProperties t) {
		try {
			if (checkCurrentRunningStatus(t)) {
				return;
			}
			final DataObject dataobj = PERSISTENCELITE.constructDataObject();
			final Row row = new Row("ELAImportLogAudit");
			final int rotatingType = t.getRotationType();
			ImportFileAdapterFactory.getInstance(rotatingType).preActions(t,dataobj,row);
			PatternDetailsBean patternDetailsBean = t.getDynamicPatternDetails();
			if (patternDetailsBean != null && patternDetailsBean.getDynamicPatterns() != null && patternDetailsBean.getDynamicPatterns().size() > 0) {
				
				final ImportFile files = new ImportFile(t.getCompleteFilePath(), t.getFileSourceType());
				final List<ImportFileNameBean> newFileNameBeanList = ImportFileAdapterFactory.getInstance(rotatingType).getFileList(t);
				ImportFileAdapterFactory.getInstance(rotatingType).importFromFilelist(t,newFileNameBeanList);
			}
		} 
		catch(final BaseStatusCode be)
		{

			be.printStackTrace();
			String customMsg = be.getDisplayText();
			ImportUtils.updateImportStatus(t, customMsg);
		}
		catch (final Exception ex) {
			t.setStatus(12197L);
			ImportUtils.updateImportStatus(t, null);
			ex.printStackTrace();
		}
	}

	/**
	 * Returns true when the stored IMPORT_STATUS is 12195 or 12145, the two values
	 * processNewSource sets while it is starting and running; a missing configuration row counts
	 * as not running. The lock is held per processor instance, not across instances.
	 */
	private synchronized boolean checkCurrentRunningStatus(final LogProperties t) throws DataAccessException {
		final Long sourceId = t.getSourceId();
		final Criteria criteria = new Criteria(Column.getColumn("ELAImportLogConfigurations", "SOURCE_ID"),
				sourceId, 0);
		final DataObject configDataObject = PersistenceDBUtil.getPersistence()
				.get("ELAImportLogConfigurations", criteria);
		if (!configDataObject.isEmpty()) {
			final Long status = (Long) configDataObject.getFirstValue("ELAImportLogConfigurations", "IMPORT_STATUS");
			if (status == 12195L || status == 12145L) {
				LOGGER.info("IMPLOG : Already importing.. Skipping this import");
				return true;
			}
		}
		return false;

	}

	/**
	 * Sets status 12145 and persists it before doing anything else, so a concurrent check sees the
	 * source as busy from the start. On success the status ends at 12196; on failure it becomes
	 * 12197, or 12033 when the thrown code carries that value.
	 */
	public static void processNewSource(final LogProperties t) throws BaseStatusCode, IOException {

		long timeTaken = 0L;
		LogBuilder logBuilder = null;
		boolean importOutside = false;
		BaseLogProcessorBean baseLogProcessorBean = new BaseLogProcessorBean();
		String logLine = null;
		try {
			t.setStatus(12145L);
			ImportUtils.updateDb(t);
			// Windows event-log files are recognised by extension, case-insensitively, and switch
			// on the Windows host type and the extra Windows pattern pass below.
			final boolean isEvt = t.getFileName().toLowerCase().endsWith(".evtx")
					|| t.getFileName().toLowerCase().endsWith(".evt");
			
			LOGGER.log(Level.FINE,"DEBUG : IMPLOG : New Import Processing started for " + t.getSourceId() + " "+ t.getCompleteFilePath() + " for : " + t.getAttachedDeviceName());
			t.setLastImport(System.currentTimeMillis());
			logBuilder = new LogBuilder(t);
			final boolean isOpen = logBuilder.open();
			// An application id is created for the attached device and report only on the first
			// import; later imports reuse the stored one.
			if (t.getAppId() == null) {
				final Long appId = ApplicationUtil.addAndGetAppId(t.getAttachedDeviceId(), (long)t.getReportId(), ApplicationConstants.ApplicationType.IMPORT, true, false);
				t.setAppId(appId);
			}
			ImportUtils.updateAppId(t);
			final boolean isUserDefined = FormatUtil.isUserDefined(t.getLogFormatId());
			FormatUtil.getFormatDesc(t.getLogFormatId());
			final String formatName = FormatUtil.getFormatName(t.getLogFormatId());
			// When the format names a custom iterator, the first entry is a class built with
			// (LogProperties, LogBuilder) and the second names a no-argument method on it that
			// returns the line iterator; otherwise the builder iterates itself.
			final String[] iteratorClass = ImportUtils.getIterator(t.getLogFormatId());
			Iterator<?> iterator = null;
			WhitelistedReflectionHandler dynamicClass = new WhitelistedReflectionHandler();
			if (iteratorClass != null) {
				dynamicClass.forName(iteratorClass[0],
						"com.calvodex.ela.server.importlog.LogBuilder");
				Class<?>[] intArgsClass = { LogProperties.class,
						LogBuilder.class };
				Constructor dynamicConstructor = dynamicClass.getConstructor(intArgsClass);
				Object[] intArgs = { t, logBuilder };
				Object dynamicObject = null;
				dynamicObject = dynamicConstructor.newInstance(intArgs);
				Method dynamicConMethod = dynamicClass.getDeclaredMethod(iteratorClass[1],
						"iterator");
				iterator = (Iterator<?>) dynamicConMethod.invoke(dynamicObject);
			} else {
				iterator = logBuilder.iterator();
			}
			final long start = System.currentTimeMillis();
			// A negative format id or a builder that failed to open finishes the import at once
			// with the failure status, and the read loop is never entered.
			if (t.getLogFormatId() < 0L || !isOpen) {
				t.setTimeTaken(System.currentTimeMillis() - t.getLastImport());
				t.setStatus(12197L);
				closeProcess(logBuilder, t , baseLogProcessorBean);
			} else if (formatName.equals("eventlog_archive")) {
				ArchiveLoadManager.get_instance().importArchive(logBuilder);
				importOutside = true;
			} else {
				final Long importedTime = System.currentTimeMillis();
				baseLogProcessorBean.importedTime = importedTime;
				baseLogProcessorBean.isThrowAway = t.isThrowAway();
				BaseFieldExtractor fieldExtractor = ExtractedResultListener.getFieldExtractor(t.getLogFormatId(),logBuilder);
				fieldExtractor.setTimeZone(t.getTimeZone());
				
				LOGGER.info("IMPLOG : " + t.getCompleteFilePath() + " Import Started");
				t.setStatus(12195L);
				t.setSize(logBuilder.getTotalFileSize());
				baseLogProcessorBean.importFilters = t.getImportFilters();
				ImportUtils.updateDb(t);
				t.setTotalParsedSize(0.0);
				// Last percentage at which progress was written; used to throttle writes to
				// changes of more than one point.
				Double completePercentage = 0.0;
				baseLogProcessorBean.indexCount = 0L;
				baseLogProcessorBean.reportApplyWhenConditions = ReportUtil.getApplyWhenConditions(t.getReportId());
				baseLogProcessorBean.colList.clear();
				final SelectQuery selectCountQuery = getCountQuery(t);
				final RecordReader recordReader = new RecordReader();
				String deviceName = null;
				if(t.getAttachedDeviceId() > 0)
				{
					deviceName = (String) DeviceUtil.getDeviceDetailsDO(t.getAttachedDeviceId()).getFirstValue("Hosts", "HOST_NAME");
				}
				final String appKey = (deviceName != null) ? (deviceName + "_" + formatName) : formatName;
				final ArchiveManager archiveManager = ArchiveManager.getInstance();
				final LogForwarderFilter logFwdFilter = LogForwarderFilter.getInstance();
				final NotificationManager notificationManager = NotificationManager.getInstance();
				boolean isRunning = true;
				final boolean isWinArchive = formatName.equals("win_archive");
				LogFieldExtractor winFieldExtractor = null;
				// The Windows extractor is built only for event-log files or win_archive, the only
				// cases that call it in the loop.
				if (isEvt || isWinArchive) {
				 winFieldExtractor = new LogFieldExtractor(FormatUtil.getFormatId("Windows"),null);
				}
				// isRunning is refreshed only when progress is written, so an external status
				// change takes effect at the next percentage step.
				while (iterator.hasNext() && isRunning) {
					
					logLine = iterator.next().toString();
					if (logLine != null && logLine.trim().length() == 0) {
						continue;
					}

					Hashtable extractedFields = new Log();
					if (isUserDefined)
					{
						ClpApi.applyAllCommonPatterns(logLine,extractedFields);
					}
					// Measured before the fixed keys are added, so it is true only when the common
					// patterns extracted nothing, which is always the case for formats that are
					// not user-defined.
					boolean isCommonPatternFailed = extractedFields.isEmpty();
					extractedFields.put("HOSTID", t.getAttachedDeviceId());
					extractedFields.put("APPID", t.getAppId());
					extractedFields.put("IndexAll", "true");
					if(isEvt || isWinArchive)
					{
						extractedFields.put("HOSTTYPE", "Windows");
						extractedFields.put("ISEVT", true);
					}
					else
					{
						extractedFields.put("HOSTTYPE", formatName);
					}
					extractedFields.put("HOSTNAME", t.getAttachedDeviceName());
					extractedFields.put("FORMATID", t.getReportId());
					extractedFields.put("RAWLOG", logLine);
					// The size after the fixed keys are added; if extraction leaves it unchanged,
					// the extractor added no new field.
					final int beforeExtractSize = extractedFields.size();
					fieldExtractor.extractFields(extractedFields,logLine);
					if(isEvt || isWinArchive)
					{
						winFieldExtractor.applyUserDefiedPatterns(extractedFields,logLine);
					}
					// A line is dropped when neither the common patterns nor the extractor added a
					// field and it has no alphanumeric character, for example a line of dashes, or
					// when an extractor marked it with SKIP_THIS_LOG set to "1".
					if ((isCommonPatternFailed && extractedFields.size() == beforeExtractSize && 
							!ImportUtils.hasAlphanumericCharacter(logLine)) || 
							(extractedFields.containsKey("SKIP_THIS_LOG") && extractedFields.get("SKIP_THIS_LOG").equals("1"))) {
						continue;
					}
					// Lines without a parsed time are stamped with the current clock so later time
					// handling always finds TIME.
					if(!extractedFields.containsKey("TIME")) 
					{
						extractedFields.put("TIME", System.currentTimeMillis());
					}
					extractedFields.put("IMPORTED_TIME", importedTime);
					// For formats outside this list, report matching runs without HOSTID; it is
					// put back afterwards so the record reader always receives it.
					if (!formatName.equals("ibm_as400") && !formatName.equals("sys_archive") && !formatName.equals("win_archive") && !formatName.equals("syslog") && !formatName.equals("mysql_logs"))
					{
						extractedFields.remove("HOSTID");
					}
					
					ELALFCacheHandler.incrementCount("ImportLogs",t.getAttachedDeviceId());
					boolean indexStatus;
					// Both branches match the same way; a throw-away import only adds the
					// IS_THROWAWAY flag to the fields first.
					if(t.isThrowAway())
					{
						extractedFields.put("IS_THROWAWAY",true);
						indexStatus = baseLogProcessorBean.computeMatchingReports(extractedFields,baseLogProcessorBean);
					}
					else
					{
						indexStatus = baseLogProcessorBean.computeMatchingReports(extractedFields,baseLogProcessorBean);
					}
					
					extractedFields.put("HOSTID", t.getAttachedDeviceId());
					recordReader.processLogs(extractedFields);
					// Progress as a percentage of the total size: 2,500 processed of 10,000 gives
					// 25.0. If the last written value was 23.5, the difference of 1.5 exceeds one
					// point, so 25.0 is stored and updateCount runs. A zero total yields an
					// infinite or NaN value, which fails the upper-bound test and writes nothing.
					final Double totalParsedPercentage = 1.0 * logBuilder.getTotalProcessedSize() / logBuilder.getTotalFileSize() * 100.0;
					t.setTotalParsedSize(totalParsedPercentage);
					if (Math.abs(totalParsedPercentage - completePercentage) > 1.0 && totalParsedPercentage <= 100.0) {
						completePercentage = totalParsedPercentage;
						isRunning = updateCount(t, selectCountQuery);
					}
					// The last log time advances only for lines that report matching accepted.
					if(indexStatus && extractedFields.containsKey("TIME"))
					{
						t.setLogTime(NumberUtils.toLong(String.valueOf(extractedFields.get("TIME"))));
					}
					
				}
				final Long endInMillis = System.currentTimeMillis() - start;
				t.setTotalParsedSize(logBuilder.getTotalProcessedSize() * 1.0);
				t.setStatus(12196L);
				t.setLastImport(System.currentTimeMillis());
				timeTaken = endInMillis;
				t.setHeaderLine(fieldExtractor.getHeaderLine());
				// Lines read this run are the builder's total minus the previous stored total: 150
				// now after 100 before gives 50. On a first import, with no previous total, the
				// full count is used.
				t.setCurrentLineCount((t.getLineCount() == null) ? logBuilder.getLineCount() : (logBuilder.getLineCount() - t.getLineCount()));
				t.setLineCount(logBuilder.getLineCount());
				LOGGER.info("IMPLOG : " + t.getCompleteFilePath() + " Import Finished in("+baseLogProcessorBean.indexCount+" logs indexed out of "+logBuilder.getLineCount()+" lines) :" + endInMillis / 1000.0 + " sec");
			}
			
		} catch(final BaseStatusCode be)
		{
			if(be.getOrgStatusCode() == 12033)
			{
				t.setStatus(12033L);
			}
			else
			{
				t.setStatus(12197L);
			}
			be.printStackTrace();
			String customMsg = be.getDisplayText();
			// Subtracts the pending line's byte length in the source encoding and its offset from
			// the bytes already read, so the stored read position moves back before that line.
			t.setAlreadyReadSize(t.getAlreadyReadSize() - logBuilder.getNext().getLine().getBytes(t.getEncoding()).length - logBuilder.getNext().getOffSet());
			ImportUtils.updateImportStatus(t, customMsg);
			timeTaken = System.currentTimeMillis() - t.getLastImport();
		}
		catch (final Throwable ex) {
			t.setStatus(12197L);
			ex.printStackTrace();
			t.setAlreadyReadSize(t.getAlreadyReadSize() - logBuilder.getNext().getLine().getBytes(t.getEncoding()).length - logBuilder.getNext().getOffSet());
			ImportUtils.updateImportStatus(t, null);
			timeTaken = System.currentTimeMillis() - t.getLastImport();
		} finally {
			if(logBuilder.getRecordMarker() != null)
			{
				t.setRecordMarker(logBuilder.getRecordMarker());
			}
			else
			{
				t.setRecordMarker(logLine);
			}
			t.setTimeTaken(timeTaken);
			if (!importOutside) {
				try {
					closeProcess(logBuilder, t , baseLogProcessorBean);
				} catch (final DataAccessException e) {
					// A persistence failure while closing is rethrown as status code 7429 and
					// replaces any earlier outcome.
					throw BaseStatusCode.getBaseStatusCode(7429);
				}
			}
		}
	}
	
	/**
	 * Joins the source configuration to its audit and log configuration rows for one source id,
	 * and sorts audits by AUDIT_ID descending so the first audit row returned is the newest. The
	 * query is built once per import and reused by every progress write.
	 */
	private static synchronized SelectQuery getCountQuery(final LogProperties logProperties) {
		final SelectQuery selectCountQuery = new SelectQueryImpl(
				Table.getTable("ELAImportSourceConfigurations"));
		selectCountQuery.addJoin(new Join("ELAImportSourceConfigurations", "ELAImportLogAudit",
				new String[] { "SOURCE_ID" }, new String[] { "SOURCE_ID" }, 1));
		selectCountQuery.addJoin(new Join("ELAImportSourceConfigurations", "ELAImportLogConfigurations",
				new String[] { "SOURCE_ID" }, new String[] { "SOURCE_ID" }, 2));
		selectCountQuery.addSelectColumn(Column.getColumn("ELAImportSourceConfigurations", "*"));
		selectCountQuery.addSelectColumn(Column.getColumn("ELAImportLogConfigurations", "*"));
		selectCountQuery.addSelectColumn(Column.getColumn("ELAImportLogAudit", "*"));
		final SortColumn sortColumn = new SortColumn(Column.getColumn("ELAImportLogAudit", "AUDIT_ID"), false);
		selectCountQuery.addSortColumn(sortColumn);
		final Criteria criteria = new Criteria(Column.getColumn("ELAImportLogAudit", "SOURCE_ID"),
				(long) logProperties.getSourceId(), 0);
		selectCountQuery.setCriteria(criteria);
		return selectCountQuery;
	}

	/**
	 * Flushes both indexers before the builder is closed, so documents from the last lines are
	 * written out first. For a positive report id, the collected column names are stored as report
	 * fields after the internal bookkeeping keys are removed. The full LogProperties state is then
	 * persisted.
	 */
	private static synchronized void closeProcess(LogBuilder logBuilder, LogProperties t,final BaseLogProcessorBean baseLogProcessorBean)
			throws DataAccessException, IOException {
		LogIndexer.flush();
		LogIndexingAPI.getInstance().fflush();
		if(t.getReportId() > 0)
		{
			baseLogProcessorBean.colList.removeAll(Arrays.asList("APPID","HOSTID","IndexAll","DATE_STRING","PARSER_KEY","IMPORTED_TIME","IS_THROWAWAY","ISEVT","SKIP_OTHER_PRIMARY_RULES"));
			ImportUtils.updateFields(t.getReportId(),baseLogProcessorBean.colList);
		}
		if (logBuilder != null) {
			logBuilder.close();
		}
		ImportUtils.updateDb(t);
	}

	/**
	 * Writes parsed size, timing and line counts to the newest audit row, then derives whether the
	 * import may continue from the stored IMPORT_STATUS. Any exception, an empty result or a
	 * missing configuration row returns false, which ends the caller's read loop.
	 */
	private static synchronized boolean updateCount(final LogProperties logProperty, final SelectQuery selectQuery) {
		Row importLogAuditDetailsRow = null;
		Row importLogConfigurationRow = null;
		boolean isRunning = false;
		try {
			final DataObject dataObject = PERSISTENCELITE.get(selectQuery);
			if (!dataObject.isEmpty()) {
				// only the latest audit row (sorted by AUDIT_ID descending) is updated
				final Iterator importLogAuditDetailsIterator = dataObject.getRows("ELAImportLogAudit");
				if (importLogAuditDetailsIterator.hasNext()) {
					importLogAuditDetailsRow = (Row) importLogAuditDetailsIterator.next();
					importLogAuditDetailsRow.set("CONTENT_SIZE", logProperty.getTotalParsedSize());
					// Timing is written only when a last-import time exists and the time taken is
					// not negative; the start is derived as end minus duration, for example 10,000
					// minus 4,000 gives 6,000.
					if (logProperty.getLastImport() != null && logProperty.getTimeTaken() >= 0L) {
						importLogAuditDetailsRow.set("START_TIME",
								logProperty.getLastImport() - logProperty.getTimeTaken());
						importLogAuditDetailsRow.set("END_TIME", logProperty.getLastImport());
						importLogAuditDetailsRow.set("TIME_TAKEN", logProperty.getTimeTaken());
					}
					if (logProperty.getLineCount() != null) {
						importLogAuditDetailsRow.set("NO_OF_LINE_READ", logProperty.getLineCount());
						importLogAuditDetailsRow.set("CURRENT_LINE_READ", logProperty.getCurrentLineCount());
					}
				   dataObject.updateRow(importLogAuditDetailsRow);
				   PERSISTENCELITE.update(dataObject);
				}
				final Iterator importLogConfigurationIterator = dataObject
						.getRows("ELAImportLogConfigurations");
				if (importLogConfigurationIterator.hasNext()) {
					importLogConfigurationRow = (Row) importLogConfigurationIterator.next();
					// A missing or non-numeric status falls back to 12193, which is one of the
					// stopping values below.
					final Long status = NumberUtils
							.toLong(String.valueOf(importLogConfigurationRow.get("IMPORT_STATUS")), 12193L);
					// Continues for any status other than 12193, 12196, 12197, 12198 and 12199;
					// 12196 and 12197 are the values processNewSource itself sets on success and
					// failure.
					isRunning = (status != 12193L && 
								status != 12196L && 
								status != 12197L && 
								status != 12198L && 
								status != 12199L);
				}
			}
		} catch (Exception ex) {
			LOGGER.info( "IMPLOG : Exception while updating count");
			ex.printStackTrace();

		}
		return isRunning;
	}

}
