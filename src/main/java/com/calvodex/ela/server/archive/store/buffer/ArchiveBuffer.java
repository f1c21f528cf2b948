/*
 * Collects archive records for one host and format in memory and writes them to an ArchiveFile in
 * batches. A full batch triggers a flush, which writes it and sometimes records the file's
 * last-modified time. Callers rotate the file, close it, or mark the host deleted, which flushes,
 * closes and hides the file.
 */
package com.calvodex.ela.server.archive.store.buffer;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.ela.server.archive.formats.ArchiveFormatsManager;
import com.calvodex.ela.server.archive.store.file.ArchiveFile;
import com.calvodex.ela.server.archive.store.record.ArchiveRecord;
import com.calvodex.ela.server.archive.util.ArchiveUtil;
import com.calvodex.ela.server.security.constants.SecurityConstants;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ArchiveBuffer {

    private static final Logger LOGGER = Logger.getLogger(ArchiveBuffer.class.getName());
    private String hostName = null;
    private String formatName = null;
    private long hostID;
    private boolean syslogFormat;
    private ArchiveFile archiveFile = null;
    private List<ArchiveRecord> recordBuffer = null;
    /**
     * The batch holds 2000 records when the handleHighFlow system property is exactly true, else
     * 300; the limit also sizes each new list.
     */
    private int recordBufferMaxLimit = "true".equals(System.getProperty("handleHighFlow", "false")) ? 2000 : 300;
    private final Object lock = new Object();
    private Long flushTime;
    private boolean isDelete = false;

    public ArchiveBuffer(Long hostID, String hostName, String formatName) {
        this.hostName = hostName;
        this.formatName = formatName;
        this.hostID = hostID;
        this.syslogFormat = ArchiveFormatsManager.getInstance().isSyslogFormat(formatName);
        recordBuffer = new ArrayList<>(recordBufferMaxLimit);
        flushTime = null;
        archiveFile = new ArchiveFile(hostID, hostName, formatName, false, syslogFormat);
        LOGGER.log(Level.INFO, "Init hostarchive for host : {0} for format Name: {1}", new Object[]{this.hostName, this.formatName});
    }

    public void addRecordToBuffer(ArchiveRecord record) {
        synchronized (lock) {
            recordBuffer.add(record);
        }
        // Reaching the limit flushes on the caller's thread; with the default limit, the 300th
        // record starts the flush.
        if (recordBuffer.size() >= recordBufferMaxLimit) {
            flushRecordsToArchiveFile(false);
        }
    }

    public synchronized void flushRecordsToArchiveFile(boolean updateChecksumExplicitlyInDB) {
        // Detaches the current batch and puts an empty list of the same capacity in its place, so
        // written records are not written again.
        List<ArchiveRecord> tempBuffer = recordBuffer;
        recordBuffer = new ArrayList<>(recordBufferMaxLimit);
        LOGGER.log(Level.FINE, "flushing logs for host {0} logcount: {1}", new Object[]{hostName, tempBuffer.size()});
        archiveFile.flushArchiveFile(tempBuffer);
        long currentTime = System.currentTimeMillis();
        if (isLastModifUpdate(updateChecksumExplicitlyInDB, tempBuffer, currentTime)) {
            this.flushTime = currentTime;
            ArchiveUtil.updateLastModif(this.flushTime, archiveFile.getFileName());
        }
    }

    private boolean isLastModifUpdate(boolean shutdown, List<ArchiveRecord> tempBuffer, long currentTime) {
        // Skipped once deleted; otherwise updates on the first flush, on an explicit flush that
        // wrote records, or after more than five minutes (300000 ms), so flushes at 0 and 4
        // minutes update once.
        return !isDelete && (flushTime == null || (shutdown && !tempBuffer.isEmpty()) || (currentTime - flushTime > (5 * 60 * 1000)));
    }

    public synchronized ArchiveFile closeArchiveFile() {
        archiveFile.close();
        LOGGER.log(Level.INFO, "Closing archive file {0} ", new Object[]{archiveFile.getFileName()});
        // A deleted host's file is still closed, but callers get null instead of it.
        if (isDelete) {
            return null;
        }
        return archiveFile;
    }

    public synchronized ArchiveFile closeAndCreateArchiveFile() {
        ArchiveFile tobeClosed = archiveFile;
        // The new file opens before the old one closes; if creating it failed, null is returned
        // even though the old file is already closed.
        archiveFile = new ArchiveFile(hostID, hostName, formatName, true, syslogFormat);
        tobeClosed.close();
        LOGGER.log(Level.INFO, "Closing archive file {0} and opening new file {1} ", new Object[]{tobeClosed.getFileName(), archiveFile.getFileName()});
        if (archiveFile.creationFailed()) {
            return null;
        }
        return tobeClosed;
    }

    public synchronized ArchiveFile deleteDeviceHandler() {
        // Setting the flag first makes the final flush skip the last-modified update and makes
        // closeArchiveFile return null.
        isDelete = true;
        flushRecordsToArchiveFile(false);
        return closeArchiveFile();
    }

    public ArchiveFile getArchiveFile() {
        return archiveFile;
    }

    public Long getHostID() {
        return hostID;
    }

    public String getHostName() {
        return hostName;
    }

    public String getArchiveFormatName() {
        return formatName;
    }

    public boolean isSyslogDevice() {
        return syslogFormat;
    }

    public int getFileCount() throws IOException, BaseStatusCode {
        return SecurityFileUtil.getFile(archiveFile.getArchiveDirectory(), null, SecurityConstants.BLACKLISTED_PATHS).listFiles().length;
    }

    public boolean isCreationFailed() {
        return archiveFile.creationFailed();
    }

    public boolean islimitReached(long archivesize) {
        long filesizeinBytes = new File(archiveFile.getFileName()).length();
        // The limit counts as reached above 80 percent of archivesize; with 1000 bytes the
        // deduction is 200, so an 801-byte file returns true.
        long deduction = (20 * archivesize) / 100;
        if (filesizeinBytes > archivesize - deduction) {
            LOGGER.log(Level.INFO, "FileName: {0} size: {1}", new Object[]{archiveFile.getFileName(), archivesize});
            return true;
        }
        return false;
    }

}
