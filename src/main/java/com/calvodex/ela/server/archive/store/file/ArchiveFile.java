/*
 * Appends batches of archive records for one host and log format to a timestamped flat file under
 * the configured archive location. The constructor resolves the directory and the file name,
 * reusing today's latest file below the size threshold unless a new file is requested. It then
 * registers the file and calls openFile, which builds a character writer for encrypted or v2
 * syslog output and a byte stream otherwise. flushArchiveFile serializes each batch to match that
 * choice and tracks the earliest and latest record TIME. Construction, open and flush errors are
 * counted through checkArchiveFailure on the host's failure handler, and close releases the lock
 * and streams.
 */
package com.calvodex.ela.server.archive.store.file;

import com.adventnet.sa.server.imp.AbstractEncryptionHandler;
import com.adventnet.sa.server.imp.Encryption256Bit;
import com.adventnet.sa.server.imp.EncryptionAPI;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ela.server.archive.config.ArchiveConfiguration;
import com.calvodex.ela.server.archive.config.Container;
import com.calvodex.ela.server.archive.config.ExtendedArchiveConfiguration;
import com.calvodex.ela.server.archive.formats.ArchiveFormatsManager;
import com.calvodex.ela.server.archive.store.ArchiveFailureHandling;
import com.calvodex.ela.server.archive.store.json.ArchiveJSONArray;
import com.calvodex.ela.server.archive.store.record.ArchiveRecord;
import com.calvodex.ela.server.archive.util.ArchiveUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ArchiveFile {
	private static final Logger LOGGER = Logger.getLogger(ArchiveFile.class.getName());
	/**
	 * Plain JSON batches always end with CRLF whatever the platform, while character-mode entries
	 * end with logDelimiter.
	 */
	private final byte[] jsonCustomLogDelimiter = "\r\n".getBytes(StandardCharsets.UTF_8);
	/**
	 * The platform separator is replaced by the encryption handler's delimiter character when
	 * encryption is enabled.
	 */
	private String logDelimiter = System.getProperty("line.separator");
	/**
	 * Only the value "256" selects the 256-bit handler and the "_256_enc" suffix; any other value
	 * uses EncryptionAPI and "_enc".
	 */
	private String encAlgo = System.getProperty("AESBIT", "128");

	private String archDirName = null;
	private String fileName = null;
	private String fileExtn = null;
	private FileOutputStream foStream = null;
	private OutputStreamWriter osWriter =null;
	private BufferedWriter writer = null;
	private BufferedOutputStream bufferedOutputStream = null;
	private FileLock fLock = null;

	private AbstractEncryptionHandler encryptionBaseAPI = null;
	private ArchiveConfiguration archiveConfig = null;
	private final ArchiveFailureHandling failureHandling;
	/**
	 * Eighty percent of the configured size limit in bytes; a limit converting to 10,000 bytes
	 * gives 8,000, and only files smaller than that are reused by todaysExistingFile.
	 */
	private final long deduction = (ArchiveUtil.getFileSizeInBytes(ExtendedArchiveConfiguration.getInstance().getArchiveFileSizeLimit(), ExtendedArchiveConfiguration.getInstance().getArchiveFileSizeMode()) * 80L) / 100L;

	private boolean isEncryptionEnabled = false;
	private boolean archiveVersion2 = false;
	private boolean ioException = false;
	private boolean syslogFormat = false;
	/**
	 * Min starts at construction time and max at zero, so min only moves for records older than
	 * construction.
	 */
	private Long minRecordTime = System.currentTimeMillis();
	private Long maxRecordTime = 0L;

	public ArchiveFile(Long hostID, String hostName, String formatName, boolean newFile, boolean syslogFormat) {
		archiveConfig = Container.getConfigForHost(hostID);
		failureHandling = archiveConfig.getFailureHandling();
		// The path is location/hostName/the format's file name, made absolute below.
		this.archDirName = archiveConfig.getArchiveFlatFilesLocation() + File.separator + hostName + File.separator + ArchiveFormatsManager.getInstance().getFileName(formatName);
		File archDir = new File(archDirName);
		this.archDirName = archDir.getAbsolutePath();
		try {
			this.syslogFormat = syslogFormat;
			if (!archDir.exists()) {
				LOGGER.log(Level.INFO, "Making archive directory: {0}", archDirName);
				if (!(archDir.mkdirs())) {
					ioException = true;
					throw new IOException();
				}
			}
			if (archiveConfig.storeRawLogsOnly()) {
				archiveVersion2 = true;
			}
			// The encryption flag and archiveVersion2 must be set before getArchiveFileName,
			// because the suffix depends on both; the handler is then keyed by the resolved name.
			if (archiveConfig.isEncryptionEnabled()) {
				isEncryptionEnabled = true;
				getArchiveFileName(newFile);
				encryptionBaseAPI = encAlgo.equals("256") ? Encryption256Bit.getInstance(this.fileName) : EncryptionAPI.getInstance(this.fileName);
				logDelimiter = new String(new char[]{encryptionBaseAPI.getLogDelimiter()});
			} else {
				getArchiveFileName(newFile);
			}
			// Statuses 3 or 4 force a freshly timestamped name, and every status except 1 records
			// a flat file entry.
			int tamperStatus = ArchiveUtil.checkArchiveFlatFileTamperStatus(hostID, formatName, this);
			if (tamperStatus == 3 || tamperStatus == 4) {
				getArchiveFileName(true);
			}
			if (tamperStatus != 1)
			   ArchiveUtil.addFlatFileEntry(hostID, hostName, formatName, this.getFileName());
			openFile();
		} catch (final Exception exception) {
			checkArchiveFailure(exception);
			LOGGER.log(Level.INFO, "Exception while constructing Archive File : {0} ", exception.toString());
		}
	}

	public void openFile() {
		try {
			// With a native handle no channel lock is taken, so close finds fLock null.
			if (ArchiveUtil.shouldNativeFileHandle(this.archiveConfig))
			{
				this.foStream = ArchiveUtil.getStreamUsingWindowsHandle(this.fileName);
			}
			else
			{
				this.foStream = new FileOutputStream(new File(this.fileName), true);
			}
			// This choice must match the branches in flushArchiveFile: encrypted or v2 syslog
			// output goes through writer, everything else through bufferedOutputStream.
			if(isEncryptionEnabled || (archiveVersion2 && syslogFormat)) {
				this.osWriter = new OutputStreamWriter(this.foStream, StandardCharsets.UTF_8);
				this.writer = new BufferedWriter(osWriter);
			} else {
				bufferedOutputStream = new BufferedOutputStream(this.foStream);
			}
			if (!ArchiveUtil.shouldNativeFileHandle(this.archiveConfig))
			{
				fLock = this.foStream.getChannel().lock();
			}
			ioException = false;
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Error in opening this file in archiving process : {0} , {1} ", new Object[]{this.fileName, e.toString()});
			checkArchiveFailure(e);
		}
	}

	/**
	 * Nothing is counted while the location is already marked failed; once the returned count
	 * exceeds 10 the location is marked failed and the error check task restarted, otherwise only
	 * the reason is recorded.
	 */
	public void checkArchiveFailure(Exception e) {
		if (!failureHandling.hasLocationFailed()) {
			if (failureHandling.getAndAddFailureCount() > 10) {
				LOGGER.log(Level.INFO, "IOException in archiving process, archiving stopped for the next 600 seconds");
				failureHandling.setLocationFailed(true);
				failureHandling.restartErrorCheckTask();
			} else {
				failureHandling.setReasonForArchiveFailure(ArchiveUtil.inspectAndReturnArchiveFailureReason(e));
			}
		}
	}

	public void flushArchiveFile(List<ArchiveRecord> records) {
		try {
			// Reopening is tried only when no output exists and directory creation did not fail.
			if (writer == null && bufferedOutputStream == null && !ioException) {
				LOGGER.log(Level.WARNING, "flushArchiveFile - opening archive file again as writer not formed for: {0}", getFileName());
				openFile();
			}
			if (records.isEmpty()) {
				return;
			}
			if ((bufferedOutputStream == null && writer == null)) {
				LOGGER.warning("flushArchiveFile - dropped log as writer not formed for: " + getFileName() + " record size: " + records.size());
			} else if (this.archiveVersion2 && this.syslogFormat && writer != null) {
				for(ArchiveRecord record: records) {
					JSONObject temp = record.getJson();
					Long recordTime = CommonUtil.getLongObject(temp.get("TIME"));
					updateRecordTime(recordTime);
					if (temp.has("FULLLOG")) {
						String rawLog = ArchiveUtil.getUpdatedLogWithTime(temp);
						if (isEncryptionEnabled) {
							writer.write(encryptionBaseAPI.encryptLog(ArchiveUtil.gzipCompression(rawLog)));
							writer.write(logDelimiter);
						} else {
							writer.write(rawLog);
							writer.write(logDelimiter);
						}
					}
				}
				writer.flush();
			} else {
				// The whole batch becomes a single JSON array after LOCAL_TIME is removed from
				// each record's object, so one flush yields one array entry.
				ArchiveJSONArray recordsArray = new ArchiveJSONArray();
				for(ArchiveRecord record: records) {
					JSONObject temp = record.getJson();
					Long recordTime = CommonUtil.getLongObject(temp.get("TIME"));
					updateRecordTime(recordTime);
					temp.remove("LOCAL_TIME");
					recordsArray.put(temp);
				}
				// Encrypted output compresses and encrypts the array bytes as one line; plain
				// output writes the array followed by CRLF.
				if (isEncryptionEnabled && writer != null) {
					writer.write(encryptionBaseAPI.encryptLog(ArchiveUtil.gzipCompression(recordsArray.toByteArray())));
					writer.write(logDelimiter);
					writer.flush();
				} else if (bufferedOutputStream != null) {
					recordsArray.writeTo(bufferedOutputStream);
					bufferedOutputStream.write(jsonCustomLogDelimiter);
					bufferedOutputStream.flush();
				}
			}
		} catch (JSONException js) {
			js.printStackTrace();
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Error in flushing to this file in archiving process: {0} , {1} ", new Object[]{this.fileName, e.toString()});
			checkArchiveFailure(e);
		}
	}

	/**
	 * With min 1000 and max 0, a time of 500 sets both min and max to 500.
	 */
	private void updateRecordTime(Long time) {
		if(time < minRecordTime) {
			minRecordTime = time;
		}
		if(time > maxRecordTime) {
			maxRecordTime = time;
		}
	}

	/**
	 * Flushes whichever output openFile created.
	 */
	public void flush() {
		try {
			if(bufferedOutputStream != null) {
				bufferedOutputStream.flush();
			} else {
				writer.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The lock is released first, then the buffered wrappers, then the underlying stream.
	 */
	public void close() {
		try {
			if (fLock != null && fLock.isValid()) {
				fLock.release();
			}
			if(bufferedOutputStream != null) {
				bufferedOutputStream.close();
			}
			if(writer != null) {
				writer.close();
			}
			if(osWriter != null) {
				osWriter.close();
			}
			if(foStream != null) {
				foStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getArchiveDirectory() {
		return this.archDirName;
	}

	@Override
	public String toString() {
		return "Archive file with filename " + this.fileName;
	}

	/**
	 * The name is dir/yyyy_MM_dd_HH_mm_ss plus a suffix; for example v3 with dynamic 256-bit
	 * encryption gives "_v3_dyn_256_enc".
	 */
	private void getArchiveFileName(boolean newName) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
		String fileName = this.archDirName + File.separator + df.format(new Date());
		if (this.archiveVersion2 && syslogFormat) {
			this.fileExtn = "_v2";
		} else {
			this.fileExtn = "_v3";
		}
		if (isEncryptionEnabled) {
			if (AbstractEncryptionHandler.isDynamicEncryption()) {
				this.fileExtn = this.fileExtn + "_dyn";
			}
			if ("256".equals(encAlgo)) {
				this.fileExtn = this.fileExtn + "_256_enc";
			} else {
				this.fileExtn = this.fileExtn + "_enc";
			}
		}
		this.fileName = fileName + this.fileExtn;
		if (!newName) {
			todaysExistingFile();
		}
	}

	public String getFileName() {
		return this.fileName;
	}

	public boolean creationFailed() {
		return ioException;
	}

	/**
	 * Lists files whose names start with today's date and whose size is under deduction; because
	 * the timestamp is zero-padded, the sorted last name is the newest, and it is adopted only if
	 * it ends with the current suffix.
	 */
	private void todaysExistingFile() {
		String recentFile = null;
		File hostarchivedir = new File(this.archDirName);
		String[] todaysFile = hostarchivedir.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith(getTodaysHostArchive()) && new File(getArchiveDirectory() + File.separator + name).length() < deduction;
			}
		});
		Arrays.sort(todaysFile);
		if (todaysFile.length > 0) {
			recentFile = this.archDirName + File.separator + todaysFile[todaysFile.length - 1];
			if (recentFile.endsWith(this.fileExtn)) {
				this.fileName = recentFile;
				LOGGER.log(Level.INFO, "Using Todays Existing File:::::{0}", this.fileName);
			}
		}
	}

	private String getTodaysHostArchive() {
		SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd");
		return df.format(new Date());
	}

	public Long getMinRecordTime() {
		return minRecordTime;
	}

	public Long getMaxRecordTime() {
		return maxRecordTime;
	}

	/**
	 * Setters let a caller reset the tracked range, which updateRecordTime then widens from these
	 * values.
	 */
	public void setMinRecordTime(Long minTime) {
		this.minRecordTime = minTime;
	}

	public void setMaxRecordTime(Long maxTime) {
		this.maxRecordTime = maxTime;
	}
}
