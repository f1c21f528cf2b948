/*
 * Loads one archived log file (zip, or gzip when the name ends in ".gz") back into storage for a
 * job row in the ArchiveLoader table, or the ESLoader table when rebuilding an index. load() reads
 * that row, resolves format, host and the zip's date, marks the job as loading, lets the subclass
 * set up through initLoader(), then calls processFile(). processFile() reads each entry line by
 * line, decrypting and joining continuation lines, parses each record into a JSON map and passes
 * it to the subclass through addEvtToFile() or addSysToFile(). At intervals it saves progress and
 * calls the subclass's temp-file and dump hooks. Status is mirrored to the SysArchivedFiles row or
 * to the import's LogProperties.
 */
package com.calvodex.ela.server.archive.load;

import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.sa.server.imp.AbstractEncryptionHandler;
import com.adventnet.sa.server.imp.Encryption256Bit;
import com.adventnet.sa.server.imp.EncryptionAPI;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.ela.server.archive.ArchiveConstants;
import com.calvodex.ela.server.archive.config.Container;
import com.calvodex.ela.server.archive.formats.ArchiveFormat;
import com.calvodex.ela.server.archive.formats.ArchiveFormatsManager;
import com.calvodex.ela.server.archive.formats.FormatDetailsCache;
import com.calvodex.ela.server.archive.load.fileidentifier.ArchiveFileIdentifier;
import com.calvodex.ela.server.archive.load.fileidentifier.ArchiveFileV1Identifier;
import com.calvodex.ela.server.archive.load.fileidentifier.ArchiveFileV2Identifier;
import com.calvodex.ela.server.archive.load.fileidentifier.ArchiveFileV3Identifier;
import com.calvodex.ela.server.archive.load.sanitizer.AS400LogSanitizer;
import com.calvodex.ela.server.archive.tools.RebuildIndexUtil;
import com.calvodex.ela.server.archive.util.ArchiveUtil;
import com.calvodex.ela.server.common.device.DeviceCache;
import com.calvodex.ela.server.importlog.ImportUtils;
import com.calvodex.ela.server.importlog.LogBuilder;
import com.calvodex.ela.server.importlog.LogProperties;
import com.calvodex.ela.server.importlog.datasource.Constants;
import com.calvodex.ela.server.importlog.datasource.FormatUtil;
import com.calvodex.ela.server.importlog.parser.field.extractor.LogFieldExtractor;
import com.calvodex.ela.server.log.converters.SyslogFacilityConverter;
import com.calvodex.ela.server.log.converters.SyslogSeverityConverter;
import com.calvodex.ela.server.log.converters.WindowsSeverityConverter;
import com.calvodex.ela.server.settings.systemdiagnostics.logflowratedetails.ELALFCacheHandler;
import com.zoho.security.api.wrapper.ZipInputStreamWrapper;
import com.zoho.security.validator.zip.ZSecZipEntry;
import com.zoho.security.validator.zip.ZipSanitizerRule;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields hold the state of one run and build up across calls; apart from minLogTime and
 * maxLogTime, load() does not reset them.
 */
public abstract class ArchiveLoader {
	private static Logger logger = Logger.getLogger(ArchiveLoader.class.getName());
	/**
	 * al_id keys the job row in tableName; ref_id is read from that row and keys the
	 * SysArchivedFiles row updated by updateImportOrLoadStatus().
	 */
	protected Long al_id = null, ref_id = null;
	protected ArchiveFormat archiveFormat;
	protected String hostName;
	/**
	 * Columns of the job row as read in load(); getReaderObj() passes it along when it records the
	 * current entry.
	 */
	private Hashtable hash = null;
	private boolean isEncryptedFile = false;
	private AbstractEncryptionHandler encryptionHandler = null;
	/**
	 * Entry names that a previous run already loaded; getReaderObj() skips them. When filled from
	 * LOADED_FILES it is a fixed-size Arrays.asList view.
	 */
	private List<String> loadedFilesList = new ArrayList<String>();
	/**
	 * minLogTime and maxLogTime start at opposite extremes so that the first record sets both;
	 * oldStartTime and oldEndTime are the row's earlier values, used when no record sets a time.
	 */
	private Long minLogTime, maxLogTime, oldStartTime,oldEndTime;
	protected Long hostId;
	private Long loadType, appformatID = null, appID = null;
	/**
	 * Year inference for records without a year. prevMonth starts at 100, above any month, so the
	 * first dated record always advances prevYear by one.
	 */
	private int prevYear, zipYear, prevMonth = 100;
	protected String archiveFormatType;

	private String zipFileName;
	private Long locationType;
	protected LogProperties logProps;
	private LogBuilder logBuilder;
	private ArchiveFileIdentifier archiveFileIdentifier;
	/**
	 * processedSize adds up the characters read (before decryption for encrypted entries) and is
	 * compared with totalSize, the zip's uncompressed size, to get loadPercentage.
	 */
	private Long totalSize = 0L, processedSize = 0L, loadPercentage = 0L;
	/**
	 * Set from the timestamp in the zip path. It serves as the fallback TIME and caps the inferred
	 * year.
	 */
	private Calendar zipDate = Calendar.getInstance();
	private String fileFormatType;
	private ArchiveLoaderProperties loadProperties;
	private Long unixFormatID;
	/**
	 * Extractor for the "Unix" format, built once in the constructor; tryParsing() uses it to read
	 * local-time fields.
	 */
	LogFieldExtractor logFieldExtractorUnixObject = null;
	private Boolean isRebuildIndex;
	private String tableName;

	/**
	 * If the Unix format lookup fails, both fields stay null. tryParsing() then throws, and
	 * updateTimeAndDate() catches that.
	 */
	public ArchiveLoader(ArchiveLoaderProperties properties) {
		this.loadProperties = properties;
		this.isRebuildIndex = properties.getRebuildIndex();
		
		try {
		    unixFormatID = FormatUtil.getFormatId("Unix");
		    logFieldExtractorUnixObject = new LogFieldExtractor(unixFormatID," ");

		}
		catch(Exception e) {
			unixFormatID= null;
			logFieldExtractorUnixObject = null;
		}

	}

	protected abstract void initLoader();

	protected abstract void addEvtToFile(JSONObject jsonObject);

	protected abstract void addSysToFile(JSONObject jsonObject);

	/**
	 * processFile() calls this with false after each flush batch and with true once when the run
	 * completes, always right after closeTempFile().
	 */
	protected abstract void dump(boolean isLastDump);

	/**
	 * Called before the first record and again after each intermediate dump, so records are always
	 * added between initTempFile() and closeTempFile().
	 */
	protected abstract void initTempFile();

	/**
	 * Reached only on the completion path, after the final dump and closeStatement().
	 */
	protected abstract void deleteTempFile();

	protected abstract void closeTempFile();

	protected abstract void closeStatement();

	/**
	 * While loading is suspended it returns without touching the job row; in rebuild mode it also
	 * stops the rebuild and updates the ES load status. An IOException during setup marks the job
	 * failed. Any other exception is only logged, and the row keeps its previous status.
	 */
	public void load() throws IOException {
		if (ArchiveLoadManager.isSuspended()) {
			logger.log(Level.INFO, "Low Disk Space Import Task Temporarily Suspended.");
			try {
				if (isRebuildIndex == true) {
					Container.stopArchiveRebuild(true);
					RebuildIndexUtil.updateESLoadedStatusWhenStop();// ES load file status if stop due to lower space
				}
			} catch (Exception ex) {
				logger.log(Level.INFO, "Exception in stop rebuild when low disk space occurs");
			}
			return;
		}
		try {
			al_id = loadProperties.getAlid();
			logBuilder = loadProperties.getLogBuilder();
			if(logBuilder != null ) {
			logProps = loadProperties.getLogBuilder().getLogProps();
			}
			// Rebuild runs track their progress in ESLoader; ordinary loads and imports use
			// ArchiveLoader. Every later status update uses this table name.
			if(isRebuildIndex) {
				tableName = "ESLoader";
			}
			else {
				tableName = "ArchiveLoader";
			}
			DataObject dObj = ArchiveUtil.getArchiveTableDO(tableName, al_id);
			hash = (ArchiveUtil.getProperties(dObj.getRow(tableName)));
			ref_id = (Long) hash.get("REF_ID");
			if (hash.get("LOADED_FILES") != null) {
				// LOADED_FILES is a comma-separated list of entry names finished in an earlier
				// run.
				loadedFilesList = Arrays.asList(hash.get("LOADED_FILES").toString().split(","));
			}
			zipFileName = (String) hash.get("FILE_NAME");
			locationType = ArchiveUtil.getLocationTypeFromAFID(ref_id);
			fileFormatType = ArchiveFormatsManager.getInstance()
					.getArchiveFormat(((Long) hash.get("ARCHIVE_FORMAT_ID"))).getFormatName();
			archiveFormat = ArchiveFormatsManager.getInstance().getArchiveFormat(fileFormatType);
			hostId = (Long) hash.get("HOST_ID");
			hostName = DeviceCache.getInstance().getDeviceProperties(hostId).getDeviceDns_name();
			// Reset to the extremes so that getFinalStartTime()/getFinalEndTime() can tell whether
			// any record was loaded in this run.
			minLogTime = Long.MAX_VALUE;
			maxLogTime = Long.MIN_VALUE;
			oldStartTime = (Long) hash.get("MIN_LOG_TIME");
			oldEndTime = (Long) hash.get("MAX_LOG_TIME");
			loadType = (Long) hash.get("LOAD_TYPE");
			totalSize = ArchiveUtil.getZipFileUncompressedSize(zipFileName);

			archiveFormatType = ArchiveUtil.sanitizeArchiveFormatType(fileFormatType,
					DeviceCache.getInstance().getDeviceProperties(hostId).getDeviceType());

			// A path whose date does not match this pattern throws ParseException, which goes to
			// the generic catch, so the job is not marked failed.
			zipDate.setTime(new SimpleDateFormat("yyyy_MM_dd_hh_mm_ss")
					.parse(ArchiveUtil.getDateFromZipPath(zipFileName)));
			// The row is marked as loading before initLoader() runs, so a failure inside the
			// subclass setup is caught after the status has already changed.
			HashMap temp = new HashMap();
			temp.put("LOAD_STATUS", ArchiveConstants.ARCHIVE_LOAD_STATUS_LOADING);
			temp.put("LOAD_START_TIME", System.currentTimeMillis());
			ArchiveUtil.updateArchiveStatus(tableName, al_id, temp);
			updateImportOrLoadStatus(loadType, ArchiveConstants.ARCHIVE_LOAD_STATUS_LOADING, logProps, tableName);
			initLoader();
		}

		catch (IOException e) {
			ArchiveUtil.updateArchiveStatus(tableName, al_id, "LOAD_STATUS", ArchiveConstants.ARCHIVE_LOAD_STATUS_FAILED);
			updateImportOrLoadStatus(loadType, ArchiveConstants.ARCHIVE_LOAD_STATUS_FAILED, logProps, tableName);
			logger.log(Level.INFO, "Exception while fetching file : {0} , {1} ", new Object[] { zipFileName,e.toString() });
			return;
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while fetching row for al_id : {0} , {1} ", new Object[] { al_id,e.toString() });
			return;
		}

		logger.log(Level.INFO, "{0} initiated for: {1} with format : {2}",
				new Object[] { tableName, zipFileName, archiveFormat.getFormatName() });
		// Reached only when every setup step succeeded; both catch blocks return early.
		processFile();
	}
	
	/**
	 * Copies the time fields found by the Unix extractor into paramMap, overwriting earlier
	 * values. HOUR is renamed HOUROFDAY, the key that updateTimeAndDate() checks.
	 */
	private void tryParsing(Hashtable paramMap, String logLine) {
		Map<String, Object> unixTimeParsedMap = logFieldExtractorUnixObject.getPrimaryParsedFields(logLine,null);
		if (unixTimeParsedMap.containsKey("MONTH")) {
			paramMap.put("MONTH", unixTimeParsedMap.get("MONTH"));
		}
		if (unixTimeParsedMap.containsKey("DATE")) {
			paramMap.put("DATE", unixTimeParsedMap.get("DATE"));
		}

		if (unixTimeParsedMap.containsKey("HOUR")) {
			paramMap.put("HOUROFDAY", unixTimeParsedMap.get("HOUR"));
		}

		if (unixTimeParsedMap.containsKey("MINUTES")) {
			paramMap.put("MINUTES", unixTimeParsedMap.get("MINUTES"));
		}

		if (unixTimeParsedMap.containsKey("SECONDS")) {
			paramMap.put("SECONDS", unixTimeParsedMap.get("SECONDS"));
		}

		if (unixTimeParsedMap.containsKey("YEAR")) {
			paramMap.put("YEAR", unixTimeParsedMap.get("YEAR"));
		}
	}
	private void processFile() throws IOException {
		FileInputStream fis = null;
		BufferedReader reader = null;

		// The wrapper applies this rule to the archive's entries, so a zip that breaks the size,
		// extension or content-type limits in ArchiveConstants fails while it is being read.
		ZipSanitizerRule rule = new ZipSanitizerRule("archive_safezip_validator", "error",
				ArchiveConstants.MAX_ARCHIVE_SIZE.longValue(), 1, 10000, null, ArchiveConstants.BLOCKED_EXTENSIONS,
				ArchiveConstants.ALLOWED_CONTENT_TYPES, null);

		try {
			fis = SecurityFileUtil.getFileInputStream(zipFileName, null, Container.getBlacklistedPaths());
			ZipInputStreamWrapper zis;
			if (zipFileName.endsWith(".gz")) {
				zis = new ZipInputStreamWrapper(new GZIPInputStream(fis), rule);
			} else {
				zis = new ZipInputStreamWrapper(fis, rule);
			}
			ZSecZipEntry eachEntry = null;
			Long lineReadForPrevFile = 0L;
			// getReaderObj() may skip past this entry to the first loadable one; it returns null
			// when none is left, and the loop below then finishes at once.
			if ((eachEntry = zis.getNextEntry()) != null) {
				reader = getReaderObj(zis, eachEntry, lineReadForPrevFile);
			}
			// READ_LINE_COUNT is the resume point saved by an earlier run. It applies only to the
			// first opened entry, because recordsFromDB is set to 0 when the next entry opens.
			Long recordsFromDB = Long.parseLong(hash.get("READ_LINE_COUNT").toString());
			Long readLineCount = 0L;
			long records = 0;
			long lastBatchDumped = 0;
			String data = null;
			// set once the last entry of the archive has been read completely
			boolean endOfArchive = false;

			initTempFile();

			zipYear = zipDate.get(Calendar.YEAR);
			// Starts one below the base year, since the first dated record always increments
			// prevYear (see prevMonth).
			prevYear = ArchiveUtil.getYearFromSysarchivedFile(ref_id, zipDate) - 1;

			while (true) {
				// All three exit conditions (no reader, archive exhausted, rebuild stopped) run
				// the same completion steps: final dump, LOADED status, 100 percent and the
				// observed time range.
				if (reader == null || endOfArchive || (Container.isArchiveRebuildStopped() && isRebuildIndex == true)) {
					closeTempFile();
					dump(true);
					closeStatement();
					deleteTempFile();
					HashMap temp10 = new HashMap();
					temp10.put("LOAD_STATUS", ArchiveConstants.ARCHIVE_LOAD_STATUS_LOADED);
					temp10.put("MIN_LOG_TIME", minLogTime);
					temp10.put("MAX_LOG_TIME", maxLogTime);
					temp10.put("READ_LINE_COUNT", new Long(readLineCount));
					temp10.put("LOAD_PERCENTAGE", 100l);
					temp10.put("LOAD_END_TIME", System.currentTimeMillis());
					ArchiveUtil.updateArchiveStatus(tableName, al_id, temp10);
					updateImportOrLoadStatus(loadType, ArchiveConstants.ARCHIVE_LOAD_STATUS_LOADED, logProps, tableName);
					logger.log(Level.INFO, "load has been completed for the file: {0} and READ_LINE_COUNT is : {1} ", new Object[] { zipFileName,readLineCount });
					break;
				}
				// True only on the first pass for the first entry after a resume. moveReadLine()
				// reads past the saved lines without parsing them, and its reads also advance
				// processedSize.
				if (readLineCount == 0 && recordsFromDB > readLineCount) {
					moveReadLine(reader, recordsFromDB);
					readLineCount = recordsFromDB;
				}

				data = getRecord(reader);
				readLineCount++;

				if (data == null) {
					// When a new entry opens, the line count restarts at 0. lineReadForPrevFile is
					// used only in getReaderObj()'s log message.
					if ((eachEntry = zis.getNextEntry()) != null) {
						lineReadForPrevFile = readLineCount;
						readLineCount = 0L;
						recordsFromDB = 0l;
						reader = getReaderObj(zis, eachEntry, lineReadForPrevFile);
					} else {
						endOfArchive = true;
					}
				} else if (!data.trim().isEmpty()) {
					// A record can span several physical lines: lines are appended with a single
					// space until the identifier accepts the joined text.
					if (!archiveFileIdentifier.isDataMatched(data)) {
						if (!data.matches("^\\s*$")) {
							do {
								String tempData = getRecord(reader);
								readLineCount++;
								if (tempData != null) {
									data += " " + tempData;
								}
							} while (!archiveFileIdentifier.isDataMatched(data));
						} else {
							// Blank lines...Nothing to do
							continue;
						}
					}
					try {
						// In this format each record line is a JSON array, and every element is
						// counted as one log.
						if (archiveFileIdentifier.isJsonFormattedData()) {
							JSONArray logList = new JSONArray(data);
							for (int i = 0; i < logList.length(); i++) {
								ELALFCacheHandler.incrementCount("ImportArchiveLogs", hostId);
								
								JSONObject logObj = logList.getJSONObject(i);
								addLogsToFile(logObj, data);
								records++;

							}
						} else if ("ibm_as400".equals(archiveFormat.getFormatName())) {
							// Preprocesing the data so that the logs can be handled in the Ibm AS 400 Log
							// Format
							Hashtable paramMap = as400Parser(data, reader);
							// An empty map means the AS400 extractor found nothing; the line is
							// dropped and not counted.
							if (paramMap.isEmpty()) {
								continue;
							}
							ELALFCacheHandler.incrementCount("ImportArchiveLogs", hostId);
							addLogsToFile(new JSONObject(paramMap), data);
							records++;
						} else {
							// HOSTID is supplied only as input to the extractor and is removed
							// right after, so an empty map still means nothing was extracted.
							Hashtable paramMap = new Hashtable();
							paramMap.put("HOSTID", hostId);
							archiveFileIdentifier.getFieldExtractor().extractFields(paramMap, data);
							paramMap.remove("HOSTID");

							if (paramMap.isEmpty()) {
								continue;
							}

							// TIME must be set before addLogsToFile(), which reads it to update
							// the min/max range.
							updateTimeAndDate(paramMap, data);
							updateSeverity(data,paramMap);
							ELALFCacheHandler.incrementCount("ImportArchiveLogs", hostId); //incrementCount here
							addLogsToFile(new JSONObject(paramMap), data);
							records++;
						}
					} catch (Exception e) {
						logger.info("Exception" + e.toString());
						logger.fine(" -- Unparsed record : " + data);
					}

					// Integer division triggers a flush once per multiple of the flush count. With
					// a count of 1000, records 999 gives 0 (no flush), 1000 gives 1 (flush), and
					// 1001 still gives 1 (no flush). A JSON array can skip several multiples in
					// one step.
					if (((records / archiveFileIdentifier.getFlushRecordsCount()) > lastBatchDumped)) {
						lastBatchDumped = records / archiveFileIdentifier.getFlushRecordsCount();
						// The saved percentage only moves forward; a lower value is not written.
						Long tempPer = (processedSize * 100) / totalSize;
						HashMap hash = new HashMap();
						hash.put("READ_LINE_COUNT", new Long(readLineCount));
						hash.put("MIN_LOG_TIME", minLogTime);
						hash.put("MAX_LOG_TIME", maxLogTime);
						if (tempPer >= loadPercentage) {
							loadPercentage = tempPer;
							hash.put("LOAD_PERCENTAGE", loadPercentage);
						}
						ArchiveUtil.updateArchiveStatus(tableName, al_id, hash);
						updateImportOrLoadStatus(loadType, ArchiveConstants.ARCHIVE_LOAD_STATUS_LOADING, logProps,
								tableName);
						closeTempFile();
						dump(false);
						// Leaving here skips the completion block, so the row keeps LOADING status
						// and the READ_LINE_COUNT just saved, which load() uses to skip those
						// lines next time.
						if (ArchiveLoadManager.isSuspended()) {
							// loading is suspended; stop without marking the file as loaded
							break;
						}
						initTempFile();
					}
				}
			}
		} catch (Exception e) {
			// Any error while reading marks the job failed. In rebuild mode it also adds one to
			// the corrupted-file count and takes one from the in-memory rebuild count.
			logger.log(Level.INFO, "Exception while loading the file : {0} , {1} ", new Object[] { zipFileName,e.toString() });
			ArchiveUtil.updateArchiveStatus(tableName, al_id, "LOAD_STATUS", ArchiveConstants.ARCHIVE_LOAD_STATUS_FAILED);
			updateImportOrLoadStatus(loadType, ArchiveConstants.ARCHIVE_LOAD_STATUS_FAILED, logProps, tableName);
			if (isRebuildIndex == true) {
				RebuildIndexUtil.fileNotAvailableWhileRebuilding(true, RebuildIndexUtil.getCountFileNotFound(),
						RebuildIndexUtil.getCorruptedFileCount() + 1);
				RebuildIndexUtil.setRebuildCountInMemory(RebuildIndexUtil.getRebuildCountInMemory() - 1);
			}
			return;
		} finally {
			try {
				if (fis != null) {
					fis.close();
					// A zip that is not stored locally was fetched into a temporary local copy,
					// and that copy is deleted once the stream is closed.
					if (!locationType.equals(ArchiveConstants.ArchiveZipLocation.LOCAL.getValue())
							&& !ArchiveUtil.deleteTempLocalFile(zipFileName)) {
						logger.log(Level.WARNING,"Exception while deleting the temp file : {0}", new Object[] { zipFileName });
					}
				}
				if (reader != null) {
					reader.close();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Reads a syslog "<n>" priority prefix. "<34>..." gives 34. A prefix with a non-digit inside,
	 * or a line not starting with '<', keeps the default 190.
	 */
	private int getPriority(String log) {
		int pri = 190;
		if (log.charAt(0) == '<') {
			try {
				int end = log.indexOf('>');
				if (end < 6) { // at most four characters between '<' and '>'
					pri = 0;
					for (int i = 1; i < end; i++) {
						if (!Character.isDigit(log.charAt(i))) {
							pri = 190;
							break;
						}
						pri = pri * 10 + Character.getNumericValue(log.charAt(i));
					}
				}
			} catch (Exception e) {
			}
		}
		return pri;
	}
	
	/**
	 * Used only when the extractor gave no SEVERITY. Priority 34 gives facility 34/8 = 4 (looked
	 * up in SYS_LOG_FACILITY_LIST) and severity 34%8 = 2. The default 190 gives facility 23 and
	 * severity 6.
	 */
	private void updateSeverity(String data,Hashtable paramMap) {
		if(!paramMap.containsKey("SEVERITY")) {
			int priVal = this.getPriority(data);
			Integer facility = priVal / 8;
			Integer severity = priVal % 8;
			paramMap.put("FACILITY", Constants.SYS_LOG_FACILITY_LIST.get(facility));
			paramMap.put("SEVERITY", severity);
		}
	}

	/**
	 * Moves through entries until it finds one that is not archivedesc.properties, not a .sgn file
	 * and not already loaded. It opens a UTF-8 reader over the shared zip stream and records the
	 * entry as current. The entry name sets the decryption handler and the format identifier.
	 * Returns null when no entry qualifies or on error.
	 */
	private BufferedReader getReaderObj(ZipInputStreamWrapper zis, ZSecZipEntry entry, Long lineReadForPrevFile) {
		BufferedReader readerObj = null;
		try {
			do { // read file from zip
				logger.log(Level.INFO, "Previous record line count :: " + lineReadForPrevFile + " Opening new file :: " + entry.getName());
				if (!((entry.getName().equals("archivedesc.properties")) || (entry.getName().endsWith(".sgn")))
						&& !loadedFilesList.contains(entry.getName())) {
					readerObj = new BufferedReader(new InputStreamReader(zis.getStream(), StandardCharsets.UTF_8));
					ArchiveUtil.updateArchiveLoaderCurrentFile(hash, loadedFilesList, al_id, entry.getName(), tableName);
					// "_256_enc" is tested inside the "_enc" case, so those entries get the
					// 256-bit handler and every other "_enc" entry gets EncryptionAPI.
					if (entry.getName().endsWith("_enc")) {
						isEncryptedFile = true;
						encryptionHandler = entry.getName().endsWith("_256_enc")
								? Encryption256Bit.getInstance(entry.getName())
								: EncryptionAPI.getInstance(entry.getName());
					} else {
						isEncryptedFile = false;
					}
					// "_v2" is tested before "_v3"; a name matching neither is read as version 1.
					if (entry.getName().contains("_v2")) {
						archiveFileIdentifier = new ArchiveFileV2Identifier(archiveFormat);
					} else if (entry.getName().contains("_v3")) {
						archiveFileIdentifier = new ArchiveFileV3Identifier(archiveFormat);
					} else {
						archiveFileIdentifier = new ArchiveFileV1Identifier(archiveFormat);
					}
					break;

				}
			} while ((entry = zis.getNextEntry()) != null);

		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while getting reader object {0} ",e.toString());
		}
		return readerObj;
	}

	/**
	 * Returns the next logical record or null at the end of the entry. Encrypted lines are
	 * decrypted directly for version 1, or decrypted and then gunzipped for later versions. If
	 * decryption fails the encrypted text is returned. Plain version 3 entries are read as
	 * CRLF-terminated records; other entries are read one line at a time.
	 */
	private String getRecord(BufferedReader br) throws IOException {
		String record = null;
		if (br == null) {
			return record;
		}
		if (isEncryptedFile) {
			record = encryptionHandler.readEncryptedLine(br);
			if (record != null) {
				processedSize += record.length();
				try {
					if (archiveFileIdentifier instanceof ArchiveFileV1Identifier) {
						record = encryptionHandler.decryptLog(record, true);
					} else {
						record = ArchiveUtil.gzipDecompress(encryptionHandler.decryptLog(record));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		else {

			if (archiveFileIdentifier instanceof ArchiveFileV3Identifier) {

				record = readFormattedJSONArchive(br);
			}
			else {
			record = br.readLine();
			}
			if (record != null) {

				processedSize += record.length();

			}
		}
		return record;
	}

	/**
	 * Moves the reader past lineNumber lines without decrypting or parsing them, adding their
	 * lengths to processedSize.
	 */
	private void moveReadLine(BufferedReader br, Long lineNumber) throws IOException {

		for (int temp = 0; temp < (lineNumber); temp++) {
			if (isEncryptedFile) {
				processedSize += encryptionHandler.readEncryptedLine(br).length();
			} else {
				processedSize += br.readLine().length();

			}
		}
	}

	/**
	 * A missing TIME throws JSONException, caught here, so the record is dropped. A TIME that is
	 * neither Long nor String makes getTime() return null, and the comparison then throws to
	 * processFile()'s per-record catch.
	 */
	private void addLogsToFile(JSONObject logObj, String data) {
		try {
			Long logTime = getTime(logObj);

			if (logTime.compareTo(maxLogTime) > 0) {
				maxLogTime = new Long(logTime);
			}

			if (logTime.compareTo(minLogTime) < 0) {
				minLogTime = new Long(logTime);
			}

			if (archiveFormat.isSyslogFormat()) {
				addSysToFile(updateSysRecord(logObj, data));
			}

			else {
				addEvtToFile(updateEvtRecord(logObj));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * When FORMAT_NAME is present and an application format ID resolves, the record is tagged as
	 * an application log; otherwise it gets the device's HOSTTYPE and HOSTID. Version 1 files
	 * store Windows severity as text, which is converted here.
	 */
	private JSONObject updateEvtRecord(JSONObject records) {
		try {
			records.put("HOSTNAME", hostName);
			Long appFormatID;

			if (records.has("FORMAT_NAME") && ((appFormatID = getAppFormatID()) != null)) {
				records.put("TYPE", "Application");
				records.put("FORMATID", appFormatID);
				records.put("APPID", getAppID());
			} else {
				if (!records.has("HOSTTYPE")) {
					records.put("HOSTTYPE", archiveFormatType);
				}
				records.put("HOSTID", hostId);
			}

			String message = records.has("FULLLOG") ? records.optString("FULLLOG", null) : null;

			if (records.has("MESSAGE") && !records.has("MSGFIELD")) {
				records.put("MSGFIELD", records.get("MESSAGE"));
			} else if (message != null) {
				if (records.has("MESSAGESTART")) {
					Integer msgStart = Integer.valueOf(Integer.parseInt((String) records.get("MESSAGESTART")));
					Integer msgLength = Integer.valueOf(Integer.parseInt((String) records.get("MESSAGELEN")));
					// Trims only when the span ends exactly at the end of FULLLOG. With a length
					// of 20, a start of 6 and a length of 15, 6+15-1 = 20, so substring(5, 20)
					// keeps the 15 characters from position 6 (counted from 1).
					if (message.length() == (msgStart + msgLength - 1)) {
						message = message.substring(msgStart - 1, msgStart + msgLength - 1);
					}
				}
				records.put("MSGFIELD", message);
			}

			if (archiveFileIdentifier instanceof ArchiveFileV1Identifier) {
				int severity;
				// if SEVERITY is '-', then get the value from COMMON_SEVERITY

				if ("-".equals(records.optString("SEVERITY", "-"))) {
					severity = WindowsSeverityConverter
							.convertString(records.optString("COMMON_SEVERITY", "Information"), 2);
				} else {
					severity = WindowsSeverityConverter
							.convertString(records.optString("SEVERITY", "Information"), 2);
				}

				records.put("SEVERITY", severity);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return records;
	}

	/**
	 * Builds the message from FULLLOG cut by MESSAGESTART/MESSAGELEN, or from MESSAGE, then
	 * MSGFIELD, then the raw line. Application records keep it as RAWLOG and others as MSGFIELD.
	 */
	private JSONObject updateSysRecord(JSONObject records, String data) {
		try {
			String message = records.has("FULLLOG") ? records.optString("FULLLOG", null) : null;
			if (records.has("MESSAGESTART")) {
				Integer msgStart = Integer.valueOf(Integer.parseInt((String) records.get("MESSAGESTART")));
				Integer msgLength = Integer.valueOf(Integer.parseInt((String) records.get("MESSAGELEN")));
				if (message.length() == (msgStart + msgLength - 1)) {
					message = message.substring(msgStart - 1, msgStart + msgLength - 1);
				} else if (message.length() < (msgStart + msgLength - 1)) {
					byte[] messageInBytes = message.getBytes(Charset.forName("UTF-8"));
					try {
						message = new String(messageInBytes, msgStart - 1, msgLength, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						// Not going to happen
						logger.log(java.util.logging.Level.SEVERE, "Exception while reading archive", e);
					}
				}
			} else {
				if (records.optString("MESSAGE", null) != null) {
					message = records.optString("MESSAGE", null);
				} else {
					message = records.optString("MSGFIELD", null);
					if (message == null) {
						message = data;
					}
				}
			}
			records.put("HOSTNAME", hostName);
			records.put("HOSTID", hostId);

			if (records.has("FORMAT_NAME")) {
				records.put("TYPE", "Application");
				records.put("FORMATID", getAppFormatID());
				records.put("APPID", getAppID());
				records.put("RAWLOG", message);
			} else {
				if (!records.has("HOSTTYPE")) {
					records.put("HOSTTYPE", archiveFormatType);
				}
				records.put("MSGFIELD", message);
			}

			// Version 1 syslog records get severity and facility from PRI. PRI "13" gives severity
			// 13%8 = 5 and facility 13/8 = 1.
			if (archiveFileIdentifier instanceof ArchiveFileV1Identifier && records.has("PRI")) {
				Integer pri = Integer.parseInt((String) records.get("PRI"));
				records.put("SEVERITY", SyslogSeverityConverter.convert(pri % 8));
				records.put("FACILITY", SyslogFacilityConverter.convert(pri / 8));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return records;
	}

	/**
	 * Cleans the line and extracts fields. If only HOSTID is left, one more record is appended
	 * with no separator and extraction is retried once. HOSTID is removed before returning, so an
	 * empty map means nothing was parsed.
	 */
	private Hashtable as400Parser(String data, BufferedReader reader) {
		AS400LogSanitizer as400LogSanitizerInstance = null;
		Hashtable paramMap = new Hashtable();

		try {
			as400LogSanitizerInstance = AS400LogSanitizer.getInstance();
			data = as400LogSanitizerInstance.sanitizeReadLog(data);
			paramMap.put("HOSTID", hostId);
			archiveFileIdentifier.getFieldExtractor().extractFields(paramMap, data);

			if (paramMap.size() == 1) // Means only hostID is present; then some part of the log is lost, which need
										// to get appended
			{
				String tempData = getRecord(reader);
				if (tempData != null) {
					data += tempData;
					archiveFileIdentifier.getFieldExtractor().extractFields(paramMap, data);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		paramMap.remove("HOSTID");
		return paramMap;

	}

	private Long getTime(JSONObject logObj) throws JSONException {
		Object time = logObj.get("TIME");
		if (time instanceof Long) {
			return ((Long) time).longValue();
		} else if (time instanceof String) {
			return Long.parseLong((String) time);
		}
		return null;
	}

	/**
	 * For ArchiveLoader jobs of index or database type, the SysArchivedFiles row gets the time
	 * range and status on LOADED and a failed status on FAILED. LOADING sends an empty map. Import
	 * jobs update LogProperties instead, and the log builder is closed on LOADED or FAILED. For
	 * ESLoader jobs only FAILED is passed on.
	 */
	private void updateImportOrLoadStatus(Long indexType, Long status, LogProperties logProps, String tablename) throws IOException {
		if (tablename.equalsIgnoreCase("ArchiveLoader")) {
			if (indexType.equals(ArchiveConstants.ARCHIVE_LOAD_TYPE_INDEX) || indexType.equals(ArchiveConstants.ARCHIVE_LOAD_TYPE_DATABASE)) {
				HashMap updateMap = new HashMap();
				if (status.equals(ArchiveConstants.ARCHIVE_LOAD_STATUS_LOADED)) {
					updateMap.put("START_TIME", getFinalStartTime());
					updateMap.put("END_TIME", getFinalEndTime());
					updateMap.put("STATUS", ArchiveConstants.ARCHIVE_LOADED);
				} else if (status.equals(ArchiveConstants.ARCHIVE_LOAD_STATUS_FAILED)) {
					updateMap.put("STATUS", ArchiveConstants.ARCHIVE_FAILED);
				}
				ArchiveUtil.updateArchiveStatus("SysArchivedFiles", this.ref_id, updateMap);
			} else if (indexType.equals(ArchiveConstants.ARCHIVE_LOAD_TYPE_IMPORT)) {
				if (status.equals(ArchiveConstants.ARCHIVE_LOAD_STATUS_LOADED)) {
					logProps.setStatus(12196L);
					logProps.setTotalParsedSize(100.0);
					logProps.setLogStartsTime(getFinalStartTime());
					logProps.setLogEndsTime(getFinalEndTime());
					try {
						ImportUtils.updateDb(logProps);
					} catch (IllegalArgumentException | DataAccessException e) {
						e.printStackTrace();
					}
					logBuilder.close();
				} else if (status.equals(ArchiveConstants.ARCHIVE_LOAD_STATUS_FAILED)) {
					logProps.setStatus(12197L);
					try {
						ImportUtils.updateDb(logProps);
					} catch (IllegalArgumentException | DataAccessException e) {
						e.printStackTrace();
					}
					logBuilder.close();
				} else if (status.equals(ArchiveConstants.ARCHIVE_LOAD_STATUS_LOADING)) {
					logProps.setStatus(12195L);
					logProps.setTotalParsedSize((double) loadPercentage);
					try {
						ImportUtils.updateDb(logProps);
					} catch (IllegalArgumentException | DataAccessException e) {
						e.printStackTrace();
					}
				}
			}

		} else {

			if (indexType.equals(ArchiveConstants.ARCHIVE_LOAD_TYPE_INDEX) || indexType.equals(ArchiveConstants.ARCHIVE_LOAD_TYPE_DATABASE)) {
				HashMap updateMap = new HashMap();
				if (status.equals(ArchiveConstants.ARCHIVE_LOAD_STATUS_FAILED)) {
					updateMap.put("STATUS", ArchiveConstants.ARCHIVE_FAILED);
				}
				ArchiveUtil.updateArchiveStatus("SysArchivedFiles", this.ref_id, updateMap);
			}
		}
	}

	/**
	 * Local-time records first take their time fields from the Unix extractor. When all of month,
	 * day, hour, minute and second are present, TIME is built from them; otherwise the zip's date
	 * is used unless TIME is already set. The date fields are removed after TIME is built from
	 * them.
	 */
	private void updateTimeAndDate(Hashtable paramMap, String logLine) {
		// If logs are in local time then parse the unixTime format to get month, date,
		// hour,minutes etc
		if (paramMap.containsKey("LOCALTIME") && (Boolean) paramMap.get("LOCALTIME")) {
			try {
				tryParsing(paramMap, logLine);

			} 
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		if (paramMap.containsKey("MONTH") && paramMap.containsKey("DATE") && paramMap.containsKey("HOUROFDAY")
				&& paramMap.containsKey("MINUTES") && paramMap.containsKey("SECONDS")) {
			try {
				int month;
				// The month can be numeric ("3") or a name, which DateFormatUtil converts.
				if (StringUtils.isNumeric((String) paramMap.get("MONTH"))) {
					month = Integer.parseInt((String) paramMap.get("MONTH"));
				} else {
					month = DateFormatUtil.getMonthInteger((String) paramMap.get("MONTH"));
				}
				int year;
				if (paramMap.containsKey("YEAR")) {
					year = Integer.parseInt(paramMap.get("YEAR").toString());
				} else {
					// Without a YEAR field, a drop in month starts a new year. If prevYear starts
					// at Y-1, "Dec" (12 < 100) gives Y and a following "Jan" (1 < 12) gives Y+1.
					if (month < prevMonth) {
						prevYear++;
					}
					year = prevYear;
				}
				prevMonth = month;
				// An inferred or parsed year past the zip's year is clamped, and prevYear follows
				// it so that later records stay in that year.
				if (year > zipYear) {
					prevYear = zipYear;
					year = zipYear;
				}
				Calendar cal = Calendar.getInstance();
				cal.set(year, month - 1, Integer.parseInt(paramMap.get("DATE").toString()),
						Integer.parseInt(paramMap.get("HOUROFDAY").toString()),
						Integer.parseInt(paramMap.get("MINUTES").toString()),
						Integer.parseInt(paramMap.get("SECONDS").toString()));
				paramMap.put("TIME", cal.getTimeInMillis());
			} catch (NumberFormatException e) {
				paramMap.put("TIME", zipDate.getTimeInMillis());
			}
			paramMap.keySet().removeAll(ArchiveConstants.DATE_KEY_REMOVAL);
		} else if (!paramMap.containsKey("TIME")) {
			paramMap.put("TIME", zipDate.getTimeInMillis());
		}

	}

	/**
	 * Cached once it resolves; a null result is looked up again on the next call.
	 */
	private Long getAppFormatID() {
		if (appformatID == null) {
			appformatID = FormatDetailsCache.getInstance().getFormatID(archiveFormat.getFormatName());
		}
		return appformatID;
	}

	/**
	 * Uses the appformatID field, so getAppFormatID() must run first; both update methods call it
	 * before this.
	 */
	private Long getAppID() {
		if (appID == null) {
			appID = FormatDetailsCache.getInstance().getAppID(hostId, appformatID);
		}
		return appID;
	}

	/**
	 * Reads characters until a CR LF pair, the end of the stream or a NUL character. When the loop
	 * ends on CR LF, the '\r' is the last character appended and is deleted. "[{...}]\r\n" gives
	 * "[{...}]". A blank result returns null, which processFile() reads as the end of the entry.
	 */
	private String readFormattedJSONArchive(BufferedReader br) {
		int val = -1;
		final StringBuilder line = new StringBuilder();
		char lf, cr = '\0';
		String result = null;

		try {
			while ((val = br.read()) > 0) {
				lf = (char) val;

				if (lf == '\n' && cr == '\r') {
					break;
				}

				cr = lf;

				line.append(lf);
			}

			if (line.length() > 0) {
				line.deleteCharAt(line.length() - 1);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		result = line.toString().trim();
		if (result.isEmpty()) {
			return null;
		}

		return result;
	}
	
	/**
	 * If no record set a time in this run, the row's earlier start time is kept.
	 */
	private Long getFinalStartTime() {
		return minLogTime == Long.MAX_VALUE ? oldStartTime : minLogTime ;
	}
	
	/**
	 * As with the start time, the row's earlier end time is kept when maxLogTime was never raised.
	 */
	private Long getFinalEndTime() {
		return maxLogTime == Long.MIN_VALUE ? oldEndTime : maxLogTime ;
	}
}
