/*
 * Lazily created singleton that holds global archive settings: a file size limit with its unit, a
 * file count per archive, a notifier email, a loading thread count and several timestamps. The
 * instance initializer sets the defaults, which are 250 MB, 8 files, no email, 1 thread and zero
 * for every time. Most members are plain get and set pairs; setActualIndexAvailableTime derives
 * the earliest time for which index data is kept by going back a number of days from the start of
 * the current day, and can also stamp the time of the last change.
 */
package com.calvodex.ela.server.archive.config;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

public class ExtendedArchiveConfiguration {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static ExtendedArchiveConfiguration instance = null;

    public static ExtendedArchiveConfiguration getInstance() {
        if (instance == null) {
            instance = new ExtendedArchiveConfiguration();
        }
        return instance;
    }

    private ExtendedArchiveConfiguration() {
        // Do nothing
    }

    private long archiveFileSizeLimit;
    private String archiveFileSizeMode;
    private long numberOfFilesInArchive;
    private String archiveNotifierEmail;
    private long loadingProcessorThreads;
    private long indexDataAvailableStartTime;
    private long actualIndexAvailableStartTime;
    private long lastRetentionScheduleTime;
    private long dwsChangedTime;

    {
        // Paired with archiveFileSizeMode, so the default limit reads as 250 MB.
        archiveFileSizeLimit = 250;
        archiveFileSizeMode = "MB";
        numberOfFilesInArchive = 8;
        archiveNotifierEmail = null;
        loadingProcessorThreads = 1L;
        // Zero means no start time has been set yet.
        indexDataAvailableStartTime = 0;
        lastRetentionScheduleTime = 0;
        actualIndexAvailableStartTime = 0;
        dwsChangedTime = 0;
    }

    public long getArchiveFileSizeLimit() {
        return archiveFileSizeLimit;
    }

    public void setArchiveFileSizeLimit(long archiveFileSizeLimit) {
        this.archiveFileSizeLimit = archiveFileSizeLimit;
    }

    public String getArchiveFileSizeMode() {
        return archiveFileSizeMode;
    }

    public void setArchiveFileSizeMode(String mode) {
        this.archiveFileSizeMode = mode;
    }

    public long getNumberOfFilesInArchive() {
        return numberOfFilesInArchive;
    }

    public void setNumberOfFilesInArchive(long numberOfFilesInArchive) {
        this.numberOfFilesInArchive = numberOfFilesInArchive;
    }

    public String getArchiveNotifierEmail() {
        return archiveNotifierEmail;
    }

    public void setArchiveNotifierEmail(String email) {
        this.archiveNotifierEmail = email;
    }

    public long getLoadingProcessorThreads() {
        return loadingProcessorThreads;
    }

    public void setLoadingProcessorThreads(long loadingProcessorThreads) {
        this.loadingProcessorThreads = loadingProcessorThreads;
    }

    public long getIndexDataAvailableStartTime() {
        return indexDataAvailableStartTime;
    }

    public void setIndexDataAvailableStartTime(long indexDataAvailableStartTime) {
        this.indexDataAvailableStartTime = indexDataAvailableStartTime;
    }

    public long getLastRetentionScheduleTime() {
        return lastRetentionScheduleTime;
    }

    public void setLastRetentionScheduleTime(long lastRetentionScheduleTime) {
        this.lastRetentionScheduleTime = lastRetentionScheduleTime;
    }

    public void setActualIndexAvailableTime(Integer indexDeleteDays, boolean dwsChanged){
        Calendar cal = new GregorianCalendar();
        // Keeps the current date in the default time zone and sets the hour, minute and second to
        // zero.
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        // The change time is stamped only when the flag is true; otherwise the earlier value
        // stays.
        if(dwsChanged){
            this.dwsChangedTime = System.currentTimeMillis();
        }
        // Days are converted to milliseconds and subtracted; for example, 7 days is 604,800,000 ms
        // before 00:00:00 today.
        this.actualIndexAvailableStartTime  = cal.getTimeInMillis() - TimeUnit.MILLISECONDS.convert(indexDeleteDays, TimeUnit.DAYS);
    }

    public long getactualIndexAvailableStartTime() {
        return actualIndexAvailableStartTime;
    }

    /**
     * Returns zero until setActualIndexAvailableTime has been called with dwsChanged true.
     */
    public long dwsChangedTime(){
        return dwsChangedTime;
    }
}
