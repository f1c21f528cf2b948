/*
 * A lazily created singleton background thread that records the latest event time reported for
 * each server id and, once every 100 seconds, hands each recorded time to that server's audit
 * object. updateEventTime is the only entry point that starts the thread: the first call starts
 * it, and every call stores or replaces the time in the shared map. run then loops forever,
 * reading that map. updateDB is a separate path that writes a time into the EVENT_FETCH_TIME
 * column of the DspServerConfig row for one server.
 */
package com.calvodex.dsp.fileaudit.component.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.calvodex.dsp.fileaudit.component.server.FileServerManager;
import com.calvodex.dsp.fileaudit.objects.server.AuditServerObject;
import com.calvodex.dsp.framework.utils.CommonUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpdateServerEventTime extends Thread {

	/**
	 * Volatile so the double-checked locking in getInstance never hands out a partly built object.
	 */
	private static volatile UpdateServerEventTime updateServerTime = null; 
	private static Logger logger = Logger.getLogger("ReportLogger") ;
	
	/**
	 * Only builds the object and does not start the thread; the thread starts on the first
	 * updateEventTime call.
	 */
	public static UpdateServerEventTime getInstance() {
        if(updateServerTime == null) {
            synchronized (UpdateServerEventTime.class) {
                if(updateServerTime == null) { 
                    updateServerTime = new UpdateServerEventTime();
                }
            }
        }
        return updateServerTime;
    }
	
    /**
     * Keyed by the server id as a string, so a later time for the same id replaces the earlier
     * one; the shown code never removes entries.
     */
    HashMap<String, Long> serverEventTime = new HashMap<String, Long>();
    
    private UpdateServerEventTime() {
    	logger.log(Level.INFO, "Started thread Update ServerEventTime");
    }

    /**
     * Updates DspServerConfig rows whose FILE_SERVER_ID matches serverid and returns true whenever
     * the update does not throw.
     */
    private synchronized boolean updateDB(Object serverid, Object lastEventTime) throws Exception {
    	UpdateQuery serverEvtTimeUpdateQuery = new UpdateQueryImpl("DspServerConfig");
    	serverEvtTimeUpdateQuery.setUpdateColumn("EVENT_FETCH_TIME", lastEventTime);
    	Criteria c = new Criteria(Column.getColumn("DspServerConfig", "FILE_SERVER_ID"), serverid, 0);
    	serverEvtTimeUpdateQuery.setCriteria(c);
    	CommonUtil.getPersistence().update(serverEvtTimeUpdateQuery);
    	
    	return true;
    }

    public synchronized void updateEventTime(String serverid, Long eventTime) {
        // A thread can be started only once, so the NEW check lets just the first call start it;
        // the method is synchronized so two first calls cannot both reach start.
        if(this.getState()==Thread.State.NEW)
        {
             this.setName("Update Event Time Thread");
             this.start();
        }
        serverEventTime.put(serverid, eventTime);
    }

    @Override()
    public void run(){
        while(true){
            try{
                
                Iterator<Map.Entry<String, Long>> it = serverEventTime.entrySet().iterator();
                
                // push the latest known event time of each server to its audit object
                while(it.hasNext()){
                	Map.Entry<String, Long> entry = it.next();
                	// The key must parse as a long; if it does not, the exception is caught below
                	// and the sleep for that pass is skipped.
                	Long serverID = new Long(entry.getKey());
                	AuditServerObject cObj = FileServerManager.getInstance().getAuditComputerObject(serverID);
                	// Servers unknown to FileServerManager are skipped, but their entries stay in
                	// the map for later passes.
                	if(cObj !=null)
                		cObj.updateLastEventTime(entry.getValue());
                }
                
                // Waits 100000 ms, which is 100 seconds, between passes.
                sleep(100000);
            }catch(Exception e){                                                                                                   
                // Catching here keeps the endless loop, and with it the thread, alive after any
                // failure.
                logger.log(Level.SEVERE, "Error in Updating Last Event Time DB " + serverEventTime, e);
            }
        }
    }


}
