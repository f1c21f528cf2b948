/*
 * Scheduled task that starts Active Directory object updates one domain at a time for its
 * schedule. It first removes the schedule's domain mapping and reads the configured domains, and
 * if any domain update is already running it returns without starting anything. Otherwise, before
 * each domain it polls DomainProcess every five seconds until no update is in progress, then calls
 * DomainHandler.scheduleUpdate with that domain name and the schedule id. Exceptions are printed
 * and never rethrown to the task engine.
 */
package com.calvodex.adssp.server.taskengine;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.process.DomainProcess;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ADObjectsUpdateTask implements Task
{
	private static Logger out = Logger.getLogger(ADObjectsUpdateTask.class.getName());

	public void executeTask(final TaskContext m_taskContext) throws TaskExecutionException
	{
		out.log(Level.INFO, "Scheduling ADObjectsUpdateTask Starts");
		try
		{
			final Long scheduleId=m_taskContext.getScheduleID();
			// Runs before the in-progress check, so the mapping is removed even when this run
			// returns early.
			SchedulerHandler.getInstance().deleteScheduleDomainMapping(scheduleId);
			JSONObject domains = DomainHandler.getConfiguredDomains();

			if (DomainProcess.getInstance().isAnyDomainUpdateInProgress())
			{
				out.log(Level.INFO, "Scheduling ADObjectsUpdateTask Ends.");
				return;
			}
			Iterator itr = domains.keys();
			while (itr.hasNext())
			{
				int count = 0;
				String distinName = (String) itr.next();
				JSONObject p = (JSONObject) domains.get(distinName);
				String domainName = (String) p.get("DOMAIN_NAME");
				// There is no upper bound on waiting; after 120 polls, about ten minutes, a
				// waiting message is logged on each further poll.
				while (DomainProcess.getInstance().isAnyDomainUpdateInProgress())
				{
					try
					{

						if (count >= 120)
						{
							out.log(Level.INFO,"ADObjectsUpdateTask Waiting for the Previous domain update completion to start the next domain...");
						}
						Thread.sleep(5000l);
						count++;
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				DomainHandler.scheduleUpdate(domainName,scheduleId);
			}
		}

		catch (Exception e)
		{
			e.printStackTrace();
		}
		out.log(Level.INFO, "Scheduling ADObjectsUpdateTask Ends.");
	}

	public void stopTask() throws TaskExecutionException {}

	public String toString()
	{
		return "ADObjectsUpdateTask";
	}

}
