/*
 * Runs an hourly timer callback that reads all schedule details and logs a message for each whose
 * LAST_SCHEDULE_STATUS_W is ABRUPT_STOP. The registeredTimerId field initializer registers the
 * instance with RATimerHandler during construction, so the timer starts when initiateTimer first
 * creates the single instance.
 */
package com.calvodex.dsp.riskanalysis.schedule;

import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.riskanalysis.timer.RATimerExecutor;
import com.calvodex.dsp.riskanalysis.timer.RATimerHandler;
import com.calvodex.fap.common.server.dlp.DLPScheduleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ScheduleRestartTimer implements RATimerExecutor 
{
	private static Logger logger = Logger.getLogger("RAScanLogger");
	private static volatile ScheduleRestartTimer instance = null; 
	private int registeredTimerId = RATimerHandler.getInstance().registerCallBackHandler(this, RATimerHandler.ONE_HOUR);
	
	public static void initiateTimer()
	{
		// Double-checked locking on a volatile field creates one instance at most, and so
		// registers the timer only once.
		if(instance == null)
		{
			synchronized (ScheduleRestartTimer.class)
			{
				if(instance == null)
				{
					instance = new ScheduleRestartTimer();
				}
			}
		}
	}
	
	private ScheduleRestartTimer()
	{
		
	}
	
	@Override
	public void executeCallBack(Integer timerFreq) 
	{
		ResourceBundleMgr.getInstance().getBundle();
		ArrayList<HashMap<String,Object>> scheduleList = DLPScheduleUtil.getAllScheduleDetails(null, null);
		for(HashMap<String,Object> map : scheduleList)
		{
			// Calling equals on the constant means a missing or null status value simply fails the
			// test.
			if("ABRUPT_STOP".equals(map.get("LAST_SCHEDULE_STATUS_W")))
			{
				Long scheduleId = (Long)map.get("EXECUTION_SCHEDULE_ID");
				try 
				{
					logger.log(Level.INFO,"second with policy, Regular schedule status call -> ");
				} 
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

}
