/*
 * Fetches every monitored server ID and asks the crunch manager to run the given crunch on each
 * server, one after another, logging before and after each request. A failure for one server is
 * printed and the loop goes on to the next. A failure while getting the server IDs is logged as
 * severe, and then no request is made.
 */
package com.calvodex.fap.common.server;

import com.calvodex.dsp.fileanalysis.component.datacollection.CrunchManager;
import com.calvodex.dsp.fileanalysis.component.server.FileAnalysisServerManager;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * RunCrunch for all monitored servers
 */
public class RunCrunchForAllServers implements Runnable {
    
	protected Logger logger = Logger.getLogger("FileAnalysisLogger");
	
   private Long crunchId =0L;

   public RunCrunchForAllServers(Long crunchId){
        this.crunchId = crunchId;
    }

    public void run(){
        try {
            Long[] serverIds = FileAnalysisServerManager.getInstance().getServerIds();
            logger.info("Requesting crunch for all servers for crunchId : " + crunchId);
            for (Long serverId : serverIds) {
				// This try is per server, so one server whose request throws does not stop
				// requests for the servers after it.
				try {
                    logger.info("Requesting crunch from RunCrunchForAllServers for serverID " + serverId + " crunchID " + this.crunchId);
					CrunchManager.getInstance().runCrunchForCrunchId(crunchId, serverId);
				} catch (Exception e) {
					e.printStackTrace();
				}

                // This is logged even when the request above threw, because the catch only prints
                // the trace.
                logger.info("Crunch requests added from RunCrunchForAllServers for serverID " + serverId + " crunchID " + this.crunchId);
	        }
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while requesting crunch for all servers for crunch id  : " + this.crunchId + ex);
        }
    }
}
