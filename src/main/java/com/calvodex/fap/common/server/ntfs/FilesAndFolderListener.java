/*
 * Collects file and folder records for one share and tags them with the share's server and domain.
 * The constructor reads the share settings and seeds the run counters from getUpdateCount.
 * doAction then hands the share paths, the counters and this listener itself to
 * ADHandler.getFilesAndFolders. Incoming rows reach addRow: pending rows are tagged and their
 * newest creation time is tracked in maxFileTime. A closing row with isCompleted "true" ends the
 * batch and passes that time to updateRecentFileTime.
 */
package com.calvodex.fap.common.server.ntfs;

import com.calvodex.dsp.framework.component.adobjects.ObjectListener;
import com.calvodex.dsp.framework.utils.TimeUtil;
import com.calvodex.fap.common.server.ADHandler;
import com.calvodex.fap.common.server.model.NativeListener;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class FilesAndFolderListener extends ObjectListener {

    private String sharePath = null;
    private String shareLocalPath = null;
    private long updateCount = 0L;
    private long lastFileCreatedTime = 0L;
    private long recentEventTime = 0L;
    private long maxFileTime = 0L;
    private String serverName = null;
    private static Logger reportLogger = Logger.getLogger("ReportLogger");
    private String domainName = null;
    private ArrayList clusterNodes = null;

    public FilesAndFolderListener(Properties shareProperites, FileUpdateTask fileUpdateTask) {
        sharePath = shareProperites.getProperty("sharePath");
        shareLocalPath = shareProperites.getProperty("shareLocalPath");
        shareProperites.getProperty("tableName");
        serverName = shareProperites.getProperty("serverName");
        domainName = shareProperites.getProperty("domainName");
        // Index 0 of the returned pair is the update count and index 1 is the last file creation
        // time; no other slots are read.
        long updateTimes[] = getUpdateCount(sharePath);
        updateCount = updateTimes[0];
        lastFileCreatedTime = updateTimes[1];
        reportLogger.log(Level.INFO, "Started Getting Files for  server [{0}], share [{1}]: ", new Object[]{serverName, sharePath});
        reportLogger.log(Level.INFO, "FFL updateCount : " + updateCount);
        reportLogger.log(Level.INFO, "FFL recentEventTime : " + recentEventTime);
        reportLogger.log(Level.INFO, "FFL lastFileCreatedTime : " + lastFileCreatedTime);
    }

    @Override
    protected void checkAttributeList(ArrayList attributeList) {
    }

    @Override
    public void addRow(Properties prop) {
        try {
            // Every attribute arrives as a list whose first element is the string value. A missing
            // key or a non-list value throws and falls to the catch below, which drops the row.
            String isFinished = (String) ((ArrayList) prop.get("isCompleted")).get(0);
            if (isFinished.equalsIgnoreCase("false")) {
                // Creation Time is parsed as a Windows file time, which counts 100-nanosecond
                // ticks rather than Unix milliseconds.
                long creationTime = Long.parseLong((String) ((ArrayList) prop.get("Creation Time")).get(0));

                // The filter compares in Unix time, but maxFileTime below keeps the raw file-time
                // value. Rows newer than recentEventTime are left untagged and do not move
                // maxFileTime.
                if (TimeUtil.getUnixTimeFromFileTime(creationTime) <= recentEventTime) {
                    prop.setProperty("serverName", this.serverName);
                    prop.setProperty("domainName", this.domainName);
                    // This keeps the largest creation time among tagged rows, so the row order of
                    // the batch does not matter.
                    if (creationTime > maxFileTime) {
                        maxFileTime = creationTime;
                    }
                }
            } else {
                if (isFinished.equalsIgnoreCase("true")) {
                    long maxFileTimeFirst = Long.parseLong((String) ((ArrayList) prop.get("MaxFileTime")).get(0));
                    // On a first run (update count zero), the MaxFileTime reported by the
                    // completion row replaces whatever was tracked from individual rows.
                    if (updateCount == 0) {
                        maxFileTime = maxFileTimeFirst;
                    }
                    // A zero or negative maximum means there is nothing to record, so no update
                    // call is made.
                    if (maxFileTime > 0) {
                        updateRecentFileTime(sharePath, maxFileTime);
                    } else {
                        return;
                    }
                }
            }
        } catch (Exception ex) {
            // Parse and cast failures are only printed; the exception is not rethrown to the
            // caller.
            ex.printStackTrace();
        }
    }

    public void updateRecentFileTime(String uncPath, long maxFiletime) {
    }

    /**
     * As written, this returns {0, 0} whatever sharePath is given, so every listener starts as a
     * first run.
     */
    public long[] getUpdateCount(String sharePath) {
        long updateCount = 0L;
        long lastFileCreatedTime = 0L;
        long[] updateTimes = new long[2];
        updateTimes[0] = updateCount;
        updateTimes[1] = lastFileCreatedTime;
        return updateTimes;
        
    }

    @Override
    protected void doAction(Long domainId, Long loginId, ArrayList attributeList, NativeListener listener) throws Exception {
        // The SID and GUID attributes are removed from the caller's list itself before the request
        // is made.
        attributeList.remove("objectSID");
        attributeList.remove("objectGUID");
        ADHandler.getFilesAndFolders(domainId, sharePath, shareLocalPath, lastFileCreatedTime, updateCount, loginId, attributeList, this);
    }

    @Override
    protected void doAction(JSONObject serverObject, NativeListener listener) throws Exception {
    }
}
