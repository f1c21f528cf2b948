/*
 * Feeds one JSON log at a time into the local record pipeline. processLog first normalises fields
 * through modifyFields, then asks LogPreProcessor whether the log is dropped. A kept log is turned
 * into a Hashtable and gets format-specific field extraction on its MESSAGE. Its flow-rate count
 * for HOSTTYPE and HOSTID is then raised before the table goes to a shared RecordReader. The
 * setRequiredFields override adds the event time in epoch milliseconds under TIME to the JSON the
 * parent builds, which subclasses read back after processing.
 */
package com.calvodex.ela.server.logcollection;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.sa.server.lc.RecordReader;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.importlog.parser.field.extractor.LogFieldExtractor;
import com.calvodex.ela.server.log.LogPreProcessor;
import com.calvodex.ela.server.logcollection.logcollector.LogCollectorUtil;
import com.calvodex.ela.server.settings.systemdiagnostics.logflowratedetails.ELALFCacheHandler;
import com.calvodex.itsf.common.logcollection.DefaultLogProcessor;
import com.calvodex.itsf.common.settings.logsourceconfig.util.ITSFFormatUtil;

import java.util.Date;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class OnpremLogProcessor extends DefaultLogProcessor {

    private static final Logger LOGGER = Logger.getLogger(OnpremLogProcessor.class.getName());

    /**
     * One RecordReader shared by every instance of this class and its subclasses.
     */
    private static final RecordReader RECORD_READER = new RecordReader();

    /**
     * Returns true once the log reaches the RecordReader and false when the pre-filter drops it; a
     * failed extractor lookup does not stop recording.
     */
    public boolean processLog(JSONObject log) {

        modifyFields(log, false);

        boolean skipLog = LogPreProcessor.doFilter(LogCollectorUtil.formatJsonLogToHT(log));

        if (!skipLog) {
            Hashtable<String, Object> paramMap = LogCollectorUtil.formatJsonLogToHT(log);
            LogFieldExtractor logFieldExtractor = null;
            try {
                // HOSTTYPE and MESSAGE must be present: toString on a missing key throws a
                // NullPointerException, which this catch does not handle.
                logFieldExtractor = new LogFieldExtractor(ITSFFormatUtil.getFormatId(paramMap.get("HOSTTYPE").toString()), paramMap.get("MESSAGE").toString());
            } catch (DataAccessException | BaseStatusCode e) {
                LOGGER.log(Level.WARNING, "Exception Occured while trying to extracting fields. Exception ", e);
            }
            // Without an extractor the log is still counted and recorded with only the fields it
            // arrived with.
            if (logFieldExtractor != null) {
                logFieldExtractor.extractFields(paramMap, paramMap.get("MESSAGE").toString());
            }
            // HOSTID must parse as a decimal long, e.g. "1204" becomes 1204; a non-numeric value
            // throws before the record is written.
            ELALFCacheHandler.incrementCount(paramMap.get("HOSTTYPE").toString(), Long.parseLong(paramMap.get("HOSTID").toString()));
            RECORD_READER.processLogs(paramMap);
            return true;
        }
        return false;
    }

    public void setRequiredFields(JSONObject log) {
    }

    @Override
    public JSONObject setRequiredFields(String hostName, Date eventTime, String type, String messageField, String source, String hostId, String accountId, String collectionConfigId) {
        JSONObject log =  super.setRequiredFields(hostName, eventTime, type, messageField, source, hostId, accountId, collectionConfigId);
        try {
            // Stores epoch milliseconds, e.g. an event 1.5 seconds after the epoch is stored as
            // 1500.
            log.put("TIME", eventTime.getTime());
        } catch (JSONException ex) {
            LOGGER.log(Level.SEVERE, "Exception Occurred while setting required fields for access logs", ex);
        }
        return log;
    }
}
