/*
 * Three entry points obtain a log from a prepared table, from raw bytes, or from a host type with
 * field data, and all of them hand it to callHandlers. callHandlers times each stage by calling
 * stopLastAndStart before it and setStopTime at the end, so the module timers follow the stage
 * order. Transformation, threat marking and indexing share one try block, while forwarding and
 * archiving each have their own. A failure is therefore printed and the later stages still run on
 * the same log.
 */
package com.adventnet.sa.server.lc;

import com.adventnet.sa.server.nf.NotificationManager;
import com.calvodex.ela.server.archive.store.ArchiveManager;
import com.calvodex.ela.server.common.data.conversion.util.TransformerUtil;
import com.calvodex.ela.server.common.logforwarder.LogForwarderFilter;
import com.calvodex.ela.server.performance.cpu.RecordReaderSystemTimeUsage;
import com.calvodex.ela.server.settings.systemdiagnostics.logflowratedetails.ELALFCacheHandler;
import com.calvodex.ela.server.threat.util.ThreatManagementUtil;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/*
 * Passes each received log through transformation, threat check, indexing,
 * forwarding, archiving and notification.
 */
public class RecordReader {
    
    private static Logger logger = Logger.getLogger(RecordReader.class.toString());

    private ArchiveManager afManager;
    private NotificationManager nfManager;
    private LogForwarderFilter logforwarder = null;
    private RecordReaderSystemTimeUsage recordReaderSystemTimeUsage = null;

    /**
     * Replaced on each byte or host-type call; the last parsed log is kept between calls.
     */
    private Log log = null;
    /** 
     * Creates a new instance of RecordReader 
     */
    public RecordReader()
    {
        afManager =  ArchiveManager.getInstance();
        nfManager = NotificationManager.getInstance();
		logforwarder = LogForwarderFilter.getInstance();
		recordReaderSystemTimeUsage = new RecordReaderSystemTimeUsage();
    }

    //Function to process the logs as received from the agents
    public void processLogs(Hashtable<String, Object> paramMap)
    {
			// The table is passed on as is, without parsing.
			recordReaderSystemTimeUsage.setStartTime(RecordReaderSystemTimeUsage.Module.PARSELOG);
			callHandlers(paramMap);
    }
    // Parses the raw data and passes the parsed log to the handlers
    public void processLogs(byte [] data)
    {
				recordReaderSystemTimeUsage.setStartTime(RecordReaderSystemTimeUsage.Module.PARSELOG);
    		log = new Log();
    		log.putData(data);
    		// Logs that fail to parse are dropped without reaching any handler.
    		if (log.parseLog())
    		{
    				callHandlers(log);
    		}
    }
    public void processLogs(String hostType, Hashtable data)
    {
			recordReaderSystemTimeUsage.setStartTime(RecordReaderSystemTimeUsage.Module.PARSELOG);
    		log = new Log();
    		log.parseLog(hostType,data);
    		callHandlers(log);
    }
    private void callHandlers(Hashtable log)
    {
		// counting log only for FIM
		if(log.containsKey("HOSTTYPE") && log.containsKey("HOSTID") && log.get("HOSTTYPE").equals("FIM"))
		{
		  ELALFCacheHandler.incrementCount((String) log.get("HOSTTYPE"), (Long) log.get("HOSTID"));
		}
    	// Stays null if transformation, threat marking or indexing throws; archiving still runs
    	// and receives null in that case.
    	JSONObject indexrecord = null;
    	try
    	{
    		recordReaderSystemTimeUsage.stopLastAndStart(RecordReaderSystemTimeUsage.Module.TRYANDTRANSFORM);
    		TransformerUtil.tryAndTransform(log);

			recordReaderSystemTimeUsage.stopLastAndStart(RecordReaderSystemTimeUsage.Module.THREAT);
            ThreatManagementUtil.checkAndAddIsMaliciousFieldToLog(log);
			recordReaderSystemTimeUsage.stopLastAndStart(RecordReaderSystemTimeUsage.Module.INDEX);
    		// The returned record, with ESID and archive keys added, is passed to archiving
    		// together with the log.
    		indexrecord = LogDataIndexer.getInstance().indexLogData(log);
    	}catch(Exception ee)
    	{
            logger.log(Level.INFO,"Log Print : {0}", log.toString());
    		ee.printStackTrace();
    	}
    	try
    	{
			recordReaderSystemTimeUsage.stopLastAndStart(RecordReaderSystemTimeUsage.Module.FORWARD);
			logforwarder.filterAndForward(log);

    	} catch (Exception e) {
			e.printStackTrace();
		}

    	try
    	{
			recordReaderSystemTimeUsage.stopLastAndStart(RecordReaderSystemTimeUsage.Module.ARCHIVE);
    		afManager.archiveLog(indexrecord,log);
    	}catch(Exception ee)
    	{
    		ee.printStackTrace();
    	}
    	// Notification is outside any try block, so an exception from it propagates to the caller.
    	recordReaderSystemTimeUsage.stopLastAndStart(RecordReaderSystemTimeUsage.Module.NOTIFICATION);
    	if(nfManager.isProfilesEnabled())
    	{
    		nfManager.notify(log);
    	}
		recordReaderSystemTimeUsage.setStopTime();

    }

}
