/*
 * Runs follow-up work for a server on its own thread after its drive set changes, starting itself
 * from the constructor. The work depends only on whether the JSON has the keys "runCrunch" and
 * "runScan"; their values are never read. When only runCrunch is present, the security and
 * metadata collectors are each re-crunched unless their current schedule status is null, running
 * or scheduled. When runScan is present, a scan is triggered and added to the schedule and no
 * crunch is started here.
 */
package com.calvodex.dsp.fileanalysis.objects.server;

import com.calvodex.dsp.fileanalysis.component.datacollection.CrunchManager;
import com.calvodex.dsp.fileanalysis.component.datacollection.ScheduleStatusManager;
import com.calvodex.dsp.fileanalysis.component.scan.TriggerScan;
import com.calvodex.dsp.fileanalysis.objects.datacollection.CollectorTypeEnum;
import com.calvodex.dsp.fileanalysis.objects.datacollection.datacrunch.CrunchConstants;

import org.json.JSONObject;

public class AddOrDeleteDrives extends Thread
{
	Long serverID;
	JSONObject drivesObj;
	
	public AddOrDeleteDrives(JSONObject drives,Long serverId) 
	{
		try 
		{
			this.serverID=serverId;
			this.drivesObj=drives;
			// Both fields are assigned before start(), so run sees them even though the thread
			// begins before the constructor returns.
			start();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	@Override
	public void run()
	{
		try
		{
	    	if((drivesObj.has("runCrunch")) && !drivesObj.has("runScan"))
				{
					Long securityScanStatus = ScheduleStatusManager.getCurrentStatus(this.serverID, CollectorTypeEnum.SECURITY_COLLECTOR.tablePrefix);
					Long fullScanStatus = ScheduleStatusManager.getCurrentStatus(this.serverID, CollectorTypeEnum.METADATA_COLLECTOR.tablePrefix);
				    // A null status skips the crunch, as does a status that is already RUNNING or
				    // SCHEDULED, so a second crunch is not queued on top of an active one.
				    if(securityScanStatus!=null &&!(securityScanStatus.equals(CrunchConstants.CrunchStatus.RUNNING) || securityScanStatus.equals(CrunchConstants.CrunchStatus.SCHEDULED)))
				    {
				    	CrunchManager.getInstance().runCrunch(crunchEnum -> crunchEnum.collectorType.contains(CollectorTypeEnum.SECURITY_COLLECTOR),this.serverID);
				    }
				    if(fullScanStatus!=null && !(fullScanStatus.equals(CrunchConstants.CrunchStatus.RUNNING) || fullScanStatus.equals(CrunchConstants.CrunchStatus.SCHEDULED)))
				    {
				    	// Unlike the security crunch, the metadata crunch is limited to crunch
				    	// types flagged as initiated by a scan.
				    	CrunchManager.getInstance().runCrunch(crunchEnum -> crunchEnum.collectorType.contains(CollectorTypeEnum.METADATA_COLLECTOR) && crunchEnum.initiatedByScan,this.serverID);
				    }
				}
	    	if(drivesObj.has("runScan"))TriggerScan.triggerScanAndAddToSchedule(this.serverID,null);
			
		}
		catch (Exception e) 
		{e.printStackTrace();}
	}
}
