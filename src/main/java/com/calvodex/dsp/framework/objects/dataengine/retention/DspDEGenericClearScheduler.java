/*
 * Scheduled retention task that reads each repository's policy and, for every enabled one, deletes
 * records older than its retention days. executeTask loads the policies through
 * GenericClearScheduleUtil.getGenericRepos and calls deleteData for each repository. deleteData
 * turns the day count into an epoch-second cutoff and sends a delete query through the data
 * engine's query console actions. Errors are logged and never passed on to the task engine.
 */
package com.calvodex.dsp.framework.objects.dataengine.retention;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.dataengine.controller.DE;
import com.calvodex.dsp.framework.objects.dataengine.retention.util.GenericClearScheduleUtil;

import java.time.Instant;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * This class is used for retention purpose
 */
public class DspDEGenericClearScheduler implements Task, DERetentionInterface {

	private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");

	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		LOGGER.log(Level.INFO,"DspDEGenericClearSchedule Started");
		try 
		{
			JSONObject repoDetails = GenericClearScheduleUtil.getGenericRepos();

			Iterator<String> iterator = repoDetails.keys();
			while (iterator.hasNext()) {
				// The try around each repository means one bad entry, such as a missing key or a
				// failed delete, does not stop the loop over the rest.
				try
				{
					String repo = iterator.next(); 
					JSONObject repoConfig = repoDetails.getJSONObject(repo);

					boolean isEnabled = repoConfig.getBoolean("IS_ENABLED");
					if (isEnabled) {
						long days = repoConfig.getLong("RETENTION_POLICY_DAYS");
						LOGGER.log(Level.INFO,"Deleting reports which are older than {0} days for {1}", new Object[] {days,repo});
						deleteData(repo, days);
					}
				}catch(Exception e) {

					LOGGER.log(Level.SEVERE, "Exception ", e);
                }
			}
			LOGGER.log(Level.INFO,"DspDEGenericClearSchedule Finished");

		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "DspDEGenericClearSchedule Failed ", e);
		}
	}

	public void stopTask() throws TaskExecutionException {
		
	}

	@Override
	public void deleteData(String repoName, long days) throws Exception {
		
		long currentTime = System.currentTimeMillis();
		GregorianCalendar calendar = new GregorianCalendar();
		// Subtracting days on a local-zone calendar keeps the time of day across a daylight saving
		// change. The cutoff is therefore calendar days back rather than an exact multiple of 24
		// hours.
		calendar.setTimeZone(TimeZone.getTimeZone(TimeZone.getDefault().getID()));    //for localtime

		calendar.setTimeInMillis(currentTime);
		calendar.add(GregorianCalendar.DAY_OF_MONTH, (int) (-days));
		Instant instant = calendar.toInstant();
		// Example: with days = 90 the cutoff is the epoch second of the same local time 90 days
		// ago, in seconds rather than milliseconds.
		long finalTime = instant.getEpochSecond();

		// The query matches records whose TIME_GENERATED lies between 0 and the cutoff, and names
		// the repository and the delete action to run.
		String queryString = "{'"+"dr_name"+"':'"+repoName+"','"+"query"+"':' *:* AND TIME_GENERATED:[0 TO "+finalTime+"] AND *:* ','"+"action"+"':'"+"dr:/dr_data_delete"+"'}";

		LOGGER.log(Level.INFO,"DspDEGenericClearSchedule Delete-Data QueryString {0}", queryString);

		JSONObject result=DE.queryConsoleViewActions().executeQuery(queryString);
		LOGGER.log(Level.INFO,"DspDEGenericClearSchedule Delete-Data Result {0}", result);
	}

}
