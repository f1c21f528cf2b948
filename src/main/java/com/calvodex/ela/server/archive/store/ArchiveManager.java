/*
 * Routes each incoming log to its host's archive buffer. A raw log map is wrapped as JSON and
 * turned into an ArchiveRecord. Container then resolves the host's archive configuration and its
 * buffer for the record's format. The record is buffered only when that configuration allows
 * archiving.
 */
package com.calvodex.ela.server.archive.store;

import com.adventnet.sa.server.lc.Log;
import com.calvodex.ela.server.archive.config.ArchiveConfiguration;
import com.calvodex.ela.server.archive.config.Container;
import com.calvodex.ela.server.archive.store.buffer.ArchiveBuffer;
import com.calvodex.ela.server.archive.store.record.ArchiveRecord;
import com.zoho.za.commons.data.DAEJSONObject;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Manages storing of logs into buffer
 */
public class ArchiveManager {

    private static final Logger LOGGER = Logger.getLogger(ArchiveManager.class.getName());

    private static ArchiveManager instance = null;

    private ArchiveManager() {
    }

    public static ArchiveManager getInstance() {
        if (instance == null) {
            instance = new ArchiveManager();
        }
        return instance;
    }

    public void archiveLog(final Map log) {
        archiveLog(new DAEJSONObject(log), log);
    }

    /**
     * Add archive logs to buffer
     *
     * @param log
     * @param logMap
     */
    public void archiveLog(final JSONObject log, final Map logMap) {
        // The map must be a Log, or the cast throws ClassCastException; the host ID keys both the
        // configuration and the buffer lookup.
        Long hostID = ((Log) logMap).getHostId();
        // A record counts as syslog format only when ARCHIVETYPE is present and is exactly the
        // string Unix.
        boolean syslogFormat = (log.has("ARCHIVETYPE") && ("Unix".equals(log.opt("ARCHIVETYPE"))));
        ArchiveRecord record = new ArchiveRecord(log, syslogFormat, logMap);
        String formatName = record.getFormat();
        Long configID = Container.getConfigIDForHost(hostID, true);
        ArchiveConfiguration config = Container.getConfigFromID(configID);

        if (config.canArchive()) {
            ArchiveBuffer buffer = Container.getBufferManager(configID).getBuffer(hostID, formatName);
            // With no buffer for this host and format, the log is dropped without any logging.
            if (buffer == null) {
                return;
            }
            try {
                buffer.addRecordToBuffer(record);
            } catch (Exception ee) {
                LOGGER.log(Level.WARNING, "Exception while adding logs to archive file buffer for: hostID: {0} formatName: {1} configID: {2} , {3}", new Object[]{hostID, formatName, configID, ee.toString()});
            }
        }
    }

}
