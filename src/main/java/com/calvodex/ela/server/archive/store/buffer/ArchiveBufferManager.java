/*
 * Keeps one ArchiveBuffer per archive host directory and log format for a single archive
 * configuration, and drives those buffers on one scheduler thread. Buffers are created lazily by
 * getBuffer and held in a nested concurrent map that ZipTask instances also receive. Periodic work
 * flushes records, rotates flat files on hour boundaries, builds zips and splits oversized files;
 * one-off jobs apply config changes and close removed hosts. Zip work runs on a separate
 * single-thread executor and is only submitted when the configured flat and zip locations pass the
 * whitelist check. startTasks must run before pausing or restarting, since the task futures start
 * out null.
 */
package com.calvodex.ela.server.archive.store.buffer;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.archive.config.ArchiveConfiguration;
import com.calvodex.ela.server.archive.config.Container;
import com.calvodex.ela.server.archive.config.ExtendedArchiveConfiguration;
import com.calvodex.ela.server.archive.formats.ArchiveFormatsManager;
import com.calvodex.ela.server.archive.store.file.ArchiveFile;
import com.calvodex.ela.server.archive.store.zip.ZipTask;
import com.calvodex.ela.server.archive.util.ArchiveUtil;
import com.calvodex.ela.server.common.device.DeviceCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ArchiveBufferManager {

	private static final Logger LOGGER = Logger.getLogger(ArchiveBufferManager.class.getName());

	/**
	 * Time of the most recent full rotation; createZip compares against it to skip a rotation that
	 * happened within the last ten minutes.
	 */
	private long lastFileSplit = System.currentTimeMillis();

	/**
	 * A single thread runs zip tasks one at a time, in submission order, apart from the scheduler
	 * thread.
	 */
	private final ExecutorService zipper = Executors.newSingleThreadExecutor();

	/**
	 * Outer key is the directory name from ArchiveUtil.hostNameForArchiveDir, inner key the format
	 * name; the same map object is handed to ZipTask, so it sees later changes.
	 */
	private final Map<String, Map<String, ArchiveBuffer>> hostToBuffers = new ConcurrentHashMap<>();

	private final ArchiveConfiguration config;

	private ArchiveFormatsManager archiveFormatsManager = ArchiveFormatsManager.getInstance();

	private final DeviceCache deviceCache = DeviceCache.getInstance();

	/**
	 * Every periodic task and every one-off job share this one thread, so flushes, rotations,
	 * splits and config changes never run concurrently with each other.
	 */
	private final ScheduledExecutorService storeScheduler = Executors.newSingleThreadScheduledExecutor();
	private ScheduledFuture<?> fileCreator = null, zipCreator = null, flusher = null, splitter = null;

	public ArchiveBufferManager(ArchiveConfiguration config) {
		this.config = config;
	}

	public ArchiveConfiguration getConfig() {
		return config;
	}

	public Long getConfigID() {
		return config.getConfigID();
	}

	/**
	 * Returns null for hosts absent from the device cache, so callers must handle null. A hit is
	 * served without locking; a miss falls through to the synchronized newBuffer, which checks
	 * again.
	 */
	public ArchiveBuffer getBuffer(Long hostID, String formatName) {
		if (!this.deviceCache.containsDeviceID(hostID)) {
			LOGGER.log(Level.INFO, "Un-tracked hosts log collected, hence dropped for: {0}, formatName: {1}", new Object[]{hostID, formatName});
			return null;
		}
		String hostName = ArchiveUtil.hostNameForArchiveDir(hostID);
		if (this.hostToBuffers.containsKey(hostName) && this.hostToBuffers.get(hostName).containsKey(formatName)) {
			return this.hostToBuffers.get(hostName).get(formatName);
		} else {
			return this.newBuffer(hostID, hostName, formatName);
		}
	}

	/**
	 * Synchronized and re-checking, because another thread may have created the same buffer
	 * between getBuffer's check and acquiring the lock. The formats manager is told about archive
	 * files only when a buffer is actually created.
	 */
	private synchronized ArchiveBuffer newBuffer(Long hostID, String hostName, String formatName) {
		if (this.hostToBuffers.containsKey(hostName)) {
			Map<String, ArchiveBuffer> formatAndBuffer = this.hostToBuffers.get(hostName);
			if (formatAndBuffer.containsKey(formatName)) {
				return formatAndBuffer.get(formatName);
			}
			ArchiveBuffer newArchiveBuffer = this.formBuffer(hostID, hostName, formatName);
			formatAndBuffer.put(formatName, newArchiveBuffer);
			this.archiveFormatsManager.addArchiveFilesToRepository(hostID, hostName, formatName);
			return newArchiveBuffer;
		}
		Map<String, ArchiveBuffer> formatAndBuffer = new ConcurrentHashMap<>();
		ArchiveBuffer newArchiveBuffer = this.formBuffer(hostID, hostName, formatName);
		formatAndBuffer.put(formatName, newArchiveBuffer);
		this.hostToBuffers.put(hostName, formatAndBuffer);
		this.archiveFormatsManager.addArchiveFilesToRepository(hostID, hostName, formatName);
		return newArchiveBuffer;
	}

	private ArchiveBuffer formBuffer(Long hostID, String hostName, String formatName) {
		return new ArchiveBuffer(hostID, hostName, formatName);
	}

	/**
	 * Flushes every buffer. The periodic flusher passes false; shutdown and stopArchiving pass
	 * true to also update checksums.
	 */
	public void fileFlush(boolean checksumUpdate) {
		for (String hostName : this.hostToBuffers.keySet()) {
			for (String formatName : this.hostToBuffers.get(hostName).keySet()) {
				this.hostToBuffers.get(hostName).get(formatName).flushRecordsToArchiveFile(checksumUpdate);
			}
		}
	}

	/**
	 * Only hosts that currently have buffers are flushed, always with a checksum update.
	 */
	public void fileFlush(Set<Long> hostIDs) {
		for (Long hostID : hostIDs) {
			String hostName = ArchiveUtil.hostNameForArchiveDir(hostID);
			if (this.hostToBuffers.containsKey(hostName)) {
				for (String formatName : this.hostToBuffers.get(hostName).keySet()) {
					this.hostToBuffers.get(hostName).get(formatName).flushRecordsToArchiveFile(true);
				}
			}
		}
	}

	/**
	 * Closes every format's file for each given host and records its checksum. When
	 * zipIfActionPerformed is set, it marks the flat file status and submits one zip task per
	 * format. That task uses this manager's flat location but the host's own configuration for the
	 * zip location and options. Hosts without buffers are still collected, so removal covers every
	 * requested host.
	 */
	public void closeFiles(Set<Long> hostIDs, boolean removeBuffer, boolean zipIfActionPerformed) {
		Set<String> hostNames = new HashSet<>();
		for (Long hostID : hostIDs) {
			String hostName = ArchiveUtil.hostNameForArchiveDir(hostID);
			// Looked up for every host but only read in the zip branch.
			ArchiveConfiguration configuration = Container.getConfigForHost(hostID);
			hostNames.add(hostName);
			if (this.hostToBuffers.containsKey(hostName)) {
				for (String formatName : this.hostToBuffers.get(hostName).keySet()) {
					ArchiveFile archiveFile = this.hostToBuffers.get(hostName).get(formatName).closeArchiveFile();
					ArchiveUtil.updateCheckSumEntry(archiveFile);
					if(zipIfActionPerformed) {
						ArchiveUtil.updateFlatFileStatus(archiveFile);
						if (this.isWhiteListedPath()) {
							this.zipper.execute(new ZipTask(this.config.getArchiveFlatFilesLocation(), configuration.getArchiveZipFilesLocation(),
									Collections.singleton(hostID), this.hostToBuffers, configuration.isTimeStampingEnabled(), configuration.isDefault(),
									configuration.getConfigID(), configuration.getLocationType()));
						}
					}
				}
			}
		}
		if (removeBuffer) {
			this.removeBuffer(hostNames);
		}
	}

	/**
	 * Drops whole host entries, including all of their formats.
	 */
	private void removeBuffer(Set<String> hostNames) {
		this.hostToBuffers.keySet().removeAll(hostNames);
	}

	/**
	 * The timestamp is set both before and after rotating, so createZip's ten-minute window is
	 * measured from whichever is later. If the one-second pause is interrupted, the interrupt flag
	 * is restored and rotation still proceeds.
	 */
	public void switchFiles() {
		this.lastFileSplit = System.currentTimeMillis();
		LOGGER.log(Level.INFO, "Closing and creating new files for config : {0} and location : {1} ", new Object[]{this.getConfig().getName(), this.getConfig().getArchiveFlatFilesLocation()});
		try {
			Thread.sleep(1000);
		}
		catch(Exception e) {
			Thread.currentThread().interrupt();
			LOGGER.log(Level.INFO, "Exception while switch files when thread sleep : {0} ", new Object[]{e.toString()});
		}
		for (String hostName : this.hostToBuffers.keySet()) {
			for (String formatName : this.hostToBuffers.get(hostName).keySet()) {
				this.switchFiles(hostName ,formatName);
			}
		}
		this.lastFileSplit = System.currentTimeMillis();
	}

	/**
	 * A null closed file from the buffer causes the buffer to be discarded; its host entry goes
	 * too if this was its last format.
	 */
	private void switchFiles(String hostName, String formatName) {
		ArchiveFile archiveFileThatIsClosed = this.hostToBuffers.get(hostName).get(formatName).closeAndCreateArchiveFile();
		ArchiveUtil.updateCheckSumEntry(archiveFileThatIsClosed);
		if (archiveFileThatIsClosed == null) {
			this.removeBuffer(hostName, formatName);
		}
	}

	/**
	 * Used only at shutdown; files are closed but the buffers stay in the map.
	 */
	private void closeFiles() {
		for (String hostName : this.hostToBuffers.keySet()) {
			for (String formatName : this.hostToBuffers.get(hostName).keySet()) {
				ArchiveUtil.updateCheckSumEntry(this.hostToBuffers.get(hostName).get(formatName).closeArchiveFile());
			}
		}
	}

	/**
	 * Removing the emptied host entry keeps the map free of empty inner maps, which the loops
	 * elsewhere rely on for host removal.
	 */
	private void removeBuffer(String hostName, String formatName) {
		this.hostToBuffers.get(hostName).remove(formatName);
		if (this.hostToBuffers.get(hostName).isEmpty()) {
			this.hostToBuffers.remove(hostName);
		}
	}

	/**
	 * Rotates only the listed host and format pairs; fileSplitter builds this map for
	 * size-exceeded buffers.
	 */
	private void switchFiles(Map<String, List<String>> listOfArchivesToBeSplit) {
		for (String hostName : listOfArchivesToBeSplit.keySet()) {
			for (String formatName : listOfArchivesToBeSplit.get(hostName)) {
				this.switchFiles(hostName, formatName);
			}
		}
	}

	/**
	 * Rotation is skipped when the last split is at most 600000 ms old, unless forced. Example: a
	 * scheduled call passes false four minutes after a split; 240000 <= 600000, so only the zip is
	 * submitted. stopArchiving passes true to force rotation. The zip covers all devices the
	 * configuration applies to.
	 */
	public void createZip(boolean runCloseAndCreateNewFlatFiles) {
		LOGGER.info("In create zip");
		if (!this.config.canArchive()) {
			LOGGER.info("createZip is skipped as canArchive returned false...");
			return;
		}
		if (((System.currentTimeMillis() - this.lastFileSplit) <= (10 * 60 * 1000)) && !runCloseAndCreateNewFlatFiles) {
			LOGGER.info("Closing and creating new files skipped");
		} else {
			this.switchFiles();
		}
		if (this.isWhiteListedPath()) {
			this.zipper.execute(new ZipTask(this.config.getArchiveFlatFilesLocation(), this.config.getArchiveZipFilesLocation(),
					this.config.getAppliedDeviceIDs(), this.hostToBuffers, this.config.isTimeStampingEnabled(), this.config.isDefault(),
					this.config.getConfigID(), this.config.getLocationType()));
		}
	}

	/**
	 * Zips flat files left at the previous location into the current zip location. The old
	 * location is dropped from the whitelist whether or not a task was submitted, but not when
	 * canArchive returns false.
	 */
	public void oldLocZip(String oldLocation){
		LOGGER.log(Level.INFO, "In create zip for old archive location:  {0}", oldLocation);
		if (!this.config.canArchive()) {
			LOGGER.info("oldLocZip is skipped as canArchive returned false...");
			return;
		}
		String archiveZipLocation = this.config.getArchiveZipFilesLocation();
		if(ArchiveUtil.isWhiteListedPath(oldLocation, archiveZipLocation)) {
			this.zipper.execute(new ZipTask(oldLocation, archiveZipLocation,
					Collections.unmodifiableMap(this.hostToBuffers), true, this.config.isTimeStampingEnabled(), this.config.getConfigID(), this.config.getLocationType()));
		}
		Container.removeOldLocationFromWhitelistedPaths(oldLocation);
	}

	/**
	 * The map key is built here as name, hyphen, ID. Only buffers whose stored host ID matches are
	 * closed and removed. Removal during iteration is permitted on the concurrent inner map. A zip
	 * task for the host is submitted even when no buffer existed.
	 */
	public void deleteDeviceArchiveHandler(Long hostID, String hostName) {
		hostName = hostName+"-"+hostID;
		LOGGER.info("Archive handling for deleted host:"+hostName);
		if(this.hostToBuffers.containsKey(hostName)){
			for (String formatName : this.hostToBuffers.get(hostName).keySet()) {
				ArchiveBuffer tempBuffer = this.hostToBuffers.get(hostName).get(formatName);
				if(hostID.equals(tempBuffer.getHostID())){
					ArchiveUtil.updateCheckSumEntry(tempBuffer.deleteDeviceHandler());
					this.removeBuffer(hostName, formatName);
				}
			}
		}
		if (this.isWhiteListedPath()) {
			this.zipper.execute(new ZipTask(this.config.getArchiveFlatFilesLocation(), this.config.getArchiveZipFilesLocation(),
					hostID, hostName, true, this.config.isTimeStampingEnabled(), this.config.getConfigID(), this.config.getLocationType()));
		}
	}

	/**
	 * The file-count check takes precedence, so a buffer over the count limit is never also
	 * size-split in the same pass. Size-exceeded buffers are rotated immediately. Count-exceeded
	 * buffers are not rotated; if there are any, one zip task covering all buffers is submitted.
	 * Example: with a limit of 100 files, a buffer holding 101 lands in countSplit.
	 */
	public void fileSplitter() throws IOException, BaseStatusCode {
		Map<String, Map<String, ArchiveBuffer>> countSplit = new HashMap<>();
		Map<String, List<String>> sizeSplit = new HashMap<>();
		// The configured size value and its unit mode are converted to bytes once per pass.
		long sizeLimit = ArchiveUtil.getFileSizeInBytes(ExtendedArchiveConfiguration.getInstance().getArchiveFileSizeLimit(), ExtendedArchiveConfiguration.getInstance().getArchiveFileSizeMode());
		for (String hostName : this.hostToBuffers.keySet()) {
			for (String formatName : this.hostToBuffers.get(hostName).keySet()) {
				ArchiveBuffer tempBuffer = this.hostToBuffers.get(hostName).get(formatName);
				if (tempBuffer.getFileCount() > ExtendedArchiveConfiguration.getInstance().getNumberOfFilesInArchive()) {
					LOGGER.log(Level.INFO, "File Count Exceeded for archive dir: {0}", tempBuffer.getArchiveFile().getArchiveDirectory());
					if (countSplit.containsKey(hostName)) {
						countSplit.get(hostName).put(formatName, tempBuffer);
					} else {
						Map<String, ArchiveBuffer> tempMap = new HashMap<>();
						tempMap.put(formatName, tempBuffer);
						countSplit.put(hostName, tempMap);
					}
				} else if (tempBuffer.islimitReached(sizeLimit)) {
					LOGGER.log(Level.INFO, "File size reached Maximum for archive buffer: {0}", tempBuffer.getArchiveFile().getArchiveDirectory());
					if (sizeSplit.containsKey(hostName)) {
						sizeSplit.get(hostName).add(formatName);
					} else {
						List<String> temporaryList = new ArrayList<>();
						temporaryList.add(formatName);
						sizeSplit.put(hostName, temporaryList);
					}
				}
			}
		}
		if (!sizeSplit.isEmpty()) {
			this.switchFiles(sizeSplit);
		}
		if (!countSplit.isEmpty() && this.isWhiteListedPath()) {
			this.zipper.execute(new ZipTask(this.config.getArchiveFlatFilesLocation(), this.config.getArchiveZipFilesLocation(),
					Collections.unmodifiableMap(this.hostToBuffers), true, this.config.isTimeStampingEnabled(), this.config.getConfigID(),
					this.config.getLocationType()));
		}
	}

	/**
	 * After shutdown neither executor accepts new work. The final flush with checksums and the
	 * closing of every file run on the calling thread.
	 */
	public void shutdown() {
		this.storeScheduler.shutdown();
		this.zipper.shutdown();
		this.fileFlush(true);
		this.closeFiles();
	}

	/**
	 * Zips flat files at the current location for the older archive format, with no buffer map
	 * passed.
	 */
	public void zipOldArchives() {
		LOGGER.info("In create zip for old archive format");
		if (this.isWhiteListedPath()) {
			this.zipper.execute(new ZipTask(this.config.getArchiveFlatFilesLocation(), this.config.getArchiveZipFilesLocation(),
					true, this.config.isTimeStampingEnabled(), this.config.getConfigID(), this.config.getLocationType()));
		}
	}

	/**
	 * Each call schedules a new set of four periodic tasks and overwrites the stored futures.
	 */
	public void startTasks() {
		this.flusherTask();
		this.fileTask();
		this.zipTask();
		this.splitterTask();
	}

	/**
	 * cancel(false) lets an execution already in progress finish; it only stops future runs.
	 */
	private void pauseTasks() {
        this.flusher.cancel(false);
        this.fileCreator.cancel(false);
        this.zipCreator.cancel(false);
        this.splitter.cancel(false);
	}

	/**
	 * Delay until the next full hour, with minutes and seconds zeroed. Example: at 10:42:30 the
	 * target is 11:00:00, giving about 1,050,000 ms.
	 */
	private long getInitFileDelay() {
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(System.currentTimeMillis());
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY), 0, 0);
		cal.add(Calendar.HOUR_OF_DAY, 1);
		LOGGER.log(Level.INFO, "Archive File rotation scheduled at: {0}", cal.toString());
		return (cal.getTimeInMillis() - System.currentTimeMillis());
	}

	/**
	 * With mode DAYS the target is the next midnight, otherwise the next full hour. Example: at
	 * 22:15 with DAYS the target is 00:00, about 6,300,000 ms away.
	 */
	private long getInitZipDelay() {
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(System.currentTimeMillis());
		if ("DAYS".equals(this.config.getZipCreationIntervalMode())) {
			cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 0, 0, 0);
			cal.add(Calendar.DATE, 1);
		} else {
			cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY), 0, 0);
			cal.add(Calendar.HOUR_OF_DAY, 1);
		}
		LOGGER.log(Level.INFO, "Archive Zip compression scheduled at  {0}", cal.toString());
		return (cal.getTimeInMillis() - System.currentTimeMillis());
	}
	
	/**
	 * Runs every 300 seconds, first after 300 seconds, without checksum updates.
	 */
	private void flusherTask() {
		this.flusher = this.storeScheduler.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				LOGGER.fine("recordFlusher - invoked");
				ArchiveBufferManager.this.fileFlush(false);
			}
		}, 5*60L, 5*60L, TimeUnit.SECONDS);
	}

	/**
	 * Starts at the next hour, then repeats at the configured file creation time converted to
	 * milliseconds for its interval mode.
	 */
	private void fileTask() {
		this.fileCreator = this.storeScheduler.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				ArchiveBufferManager.this.switchFiles();
			}
		}, this.getInitFileDelay(), ArchiveUtil.getTimeInMillis(this.config.getFileCreationTime(), this.config.getFileCreationIntervalMode()), TimeUnit.MILLISECONDS);
	}

	private void zipTask() {
		// Starts at the next hour or midnight, then repeats at the configured zip interval; each
		// run is unforced, so it rotates only outside the ten-minute window.
		this.zipCreator = this.storeScheduler.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				ArchiveBufferManager.this.createZip(false);
			}
		}, this.getInitZipDelay(), ArchiveUtil.getTimeInMillis(this.config.getZipCreationtTime(), this.config.getZipCreationIntervalMode()), TimeUnit.MILLISECONDS);
	}

	private void splitterTask() {
		// initial delay and period in seconds, overridable via the "archivesplit" system property
		long initDelay = Long.parseLong(System.getProperty("archivesplit", "3607"));
		this.splitter = this.storeScheduler.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				LOGGER.info("Splitter - invoked");
				try {
					// The checked exceptions are caught and logged so one failing pass does not
					// stop later runs; a scheduled fixed-rate task that throws is not run again.
					ArchiveBufferManager.this.fileSplitter();
				} catch (IOException | BaseStatusCode e) {
					LOGGER.log(Level.INFO, "Exception while invoking file splitter ", e);
				}
			}
		}, initDelay, initDelay, TimeUnit.SECONDS);
	}

	/**
	 * Deferred onto the scheduler thread so the close runs serialized with rotation and flushing
	 * instead of on the caller's thread.
	 */
	public void closingRemovedFile(final Set<Long> hostIDsToRemove, boolean zipIfActionPerformed) {
		this.storeScheduler.schedule(new Runnable() {
			@Override
			public void run() {
				ArchiveBufferManager.this.closeRemovedFile(hostIDsToRemove, zipIfActionPerformed);
			}
		}, 10, TimeUnit.MILLISECONDS);
	}

	public void configChangeScheduler(final List<String> configChanges) {
		this.storeScheduler.schedule(new Runnable() {
			@Override
			public void run() {
				ArchiveBufferManager.this.reflectChanges(configChanges);
			}
		}, 10, TimeUnit.MILLISECONDS);
	}

	/**
	 * Toggling archiving starts or stops the tasks. A location change first rotates files so the
	 * current ones are closed before the old location is zipped, then clears the old location. The
	 * error status is reset even when no old location is set. An encryption or log type change
	 * only rotates, so later records go to fresh files. An interval change reschedules both tasks
	 * with freshly computed initial delays.
	 */
	private void reflectChanges(List<String> configChanges) {
		LOGGER.log(Level.INFO, "Archive Config Change for configID: {0} in: {1}", new Object[]{this.config.getConfigID(), configChanges.toString()});
		if (!configChanges.isEmpty()) {
			if (configChanges.contains("ENABLE_ARCHIVING")) {
				if (this.config.isArchivingEnabled()) {
					this.startTasks();
				} else {
					this.stopArchiving();
				}
			}
			if (configChanges.contains("ARCHIVE_FLATFILES_LOCATION")) {
				String oldLoc = this.config.getOldArchiveLocation();
				if(oldLoc != null) {
					this.switchFiles();
					this.oldLocZip(oldLoc);
					this.config.setOldArchiveLocation(null);
				}
				this.config.getFailureHandling().resetErrorStatus();
			} else if (configChanges.contains("ENABLE_ARCHIVE_ENCRYPTION") || configChanges.contains("ARCHIVE_LOG_TYPE")) {
				this.switchFiles();
			}
			if (configChanges.contains("FILE_CREATION_INTERVAL_TIME") || configChanges.contains("ZIP_CREATION_INTERVAL_TIME")) {
				this.restartFileTask();
				this.restartZipTask();
			}
		}
	}

	/**
	 * The periodic tasks are cancelled first so none runs during the final checksum flush and the
	 * forced rotation and zip.
	 */
	public void stopArchiving() {
		this.pauseTasks();
		this.fileFlush(true);
		this.createZip(true);
	}

	private void restartFileTask() {
		this.fileCreator.cancel(false);
		this.fileTask();
	}

	private void restartZipTask() {
		this.zipCreator.cancel(false);
		this.zipTask();
	}

	/**
	 * Flushing first makes buffered records reach the files before they are closed and the buffers
	 * removed.
	 */
	private void closeRemovedFile(final Set<Long> hostIDsToRemove, boolean zipIfActionPerformed) {
	    this.fileFlush(hostIDsToRemove);
		this.closeFiles(hostIDsToRemove, true, zipIfActionPerformed);
	}

	/**
	 * Checks this manager's own flat and zip locations, not those of individual hosts.
	 */
	private boolean isWhiteListedPath() {
		String archiveFlatFilesLocation = this.config.getArchiveFlatFilesLocation();
		String archiveZipLocation = this.config.getArchiveZipFilesLocation();
		return ArchiveUtil.isWhiteListedPath(archiveFlatFilesLocation, archiveZipLocation);
	}
}
