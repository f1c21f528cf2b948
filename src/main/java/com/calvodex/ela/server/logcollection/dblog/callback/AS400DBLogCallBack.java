/*
 * Callback used by the database-log collector for one device type. preProcess records the scan
 * time and starts fetching logs for the device behind an instrument id. indexingMapToRecordReader
 * takes each fetched row as a Hashtable, extracts fields by FORMAT_ID, filters it and records kept
 * rows. postProcess updates device status and the last message time from a result map. Each step
 * catches and prints its own exceptions, so a failure never reaches the caller.
 */
package com.calvodex.ela.server.logcollection.dblog.callback;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.sa.server.lc.RecordReader;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.importlog.parser.field.extractor.LogFieldExtractor;
import com.calvodex.ela.server.log.LogPreProcessor;
import com.calvodex.ela.server.logcollection.logcollector.jdk.ibm.AS400ScheduleTask;
import com.calvodex.ela.server.logcollection.logcollector.jdk.ibm.IBMCollectorUtil;
import com.calvodex.ela.server.logsource.device.util.ELADeviceUtil;
import com.calvodex.ela.server.settings.systemdiagnostics.logflowratedetails.ELALFCacheHandler;
import com.calvodex.itsf.common.callback.CallBackArguments;
import com.calvodex.itsf.common.logcollection.dblog.callback.DBLogCommonCallBack;
import com.calvodex.itsf.common.logcollection.dblog.utils.DBLogUtil;

import java.util.Hashtable;

public class AS400DBLogCallBack extends DBLogCommonCallBack {

    /**
     * Created once from the first FORMAT_ID seen and reused for later rows, even if their
     * FORMAT_ID differs.
     */
    private LogFieldExtractor logFieldExtractor = null;
    /**
     * The pre-processor and RecordReader are static, so all instances share them.
     */
    private static LogPreProcessor logPreProcessor = new LogPreProcessor();
    private static RecordReader recordReader = new RecordReader();
    private String dateFormat = null;

    private void initLogFieldExtractor(Long formatID) throws DataAccessException, BaseStatusCode {
        if (logFieldExtractor==null) {
            logFieldExtractor = new LogFieldExtractor(formatID, null);
        }
    }

    protected void indexingMapToRecordReader(CallBackArguments arguments) {
        Hashtable<String, Object> log = (Hashtable<String, Object>) arguments.get("VALUE");
        Long formatId = (Long) log.get("FORMAT_ID");
        // Rows without FORMAT_ID are skipped entirely: not extracted, counted or recorded.
        if (formatId!=null) {
            try {
                initLogFieldExtractor(formatId);
                logFieldExtractor.extractFields(log, "CUSTOM");
                // Filtering runs after extraction; doFilter returning true drops the row before
                // counting.
                if (!logPreProcessor.doFilter(log)) {
                    ELALFCacheHandler.incrementCount((String) log.get("HOSTTYPE"), (Long) log.get("HOSTID"));
                    recordReader.processLogs(log);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void preProcess(CallBackArguments arguments) {
        try {
            Long instrumentId = (Long) arguments.get("VALUE");
            Long monitoringInterval = (Long) arguments.get("MONITORING_INTERVAL");
            String deviceName = DBLogUtil.getDeviceNameFromInstrumentId(instrumentId);
            AS400ScheduleTask as400ScheduleTask = new AS400ScheduleTask();
            // The scan time is updated before fetching, so it is recorded even if the fetch
            // throws.
            IBMCollectorUtil.updateLastScanTimeForAS400(instrumentId, monitoringInterval);
            as400ScheduleTask.fetchAS400Logs(deviceName);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void postProcess(CallBackArguments arguments) {
        try {
            Hashtable<String, Object> map = (Hashtable<String, Object>) arguments.get("VALUE");
            Long instrumentId = (Long) map.get("INSTRUMENT_ID");
            Boolean status = (Boolean) map.get("STATUS");
            Double version = IBMCollectorUtil.getIbmAs400VersionFromCache(instrumentId);
            // Status and last message time change only when the cached version is 7.3 or later;
            // e.g. 7.2 leaves the device untouched.
            if (version>=7.3) {
                ELADeviceUtil.deviceUpdateStatus(status, instrumentId);
                // VALUE is taken as the last message time only when the run succeeded.
                if(status) {
                    String value = (String) map.get("VALUE");
                    IBMCollectorUtil.updateLastMsgTimeForAS400(instrumentId, value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
