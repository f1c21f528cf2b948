/*
 * Keeps one shared background upload thread and reports its progress into a caller's JSON response
 * under LOGS_UPLOAD_STATUS. initiateUpload replaces any earlier thread with a new one for each
 * request. The status methods report IS_RUNNING while that thread is alive; once it ends, they
 * copy its sSTATUS on success (and discard the thread) or its eSTATUS otherwise.
 */
package com.calvodex.adssp.server.support.logsupload;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class LogsUploadListener
{
	private static final Logger LOGGER = Logger.getLogger(LogsUploadListener.class.getName());
	
	private static LogsUploadThread logsUploadThread;
	
	public static boolean isRunning()
	{
		return logsUploadThread != null && logsUploadThread.isAlive();
	}
	
	public static void initiateUpload(JSONObject requestJSONObject)
	{
		// The earlier thread's output is cleared but the thread is not stopped; only the reference
		// is replaced.
		if(logsUploadThread != null)
		{
			logsUploadThread.clear();
		}
		logsUploadThread = new LogsUploadThread(requestJSONObject);
		logsUploadThread.start();
	}
	
	public static void getPreviousUploadFailureStatus(JSONObject responseJSONObject)
	{
		getLastUploadStatus(responseJSONObject);
		
		// A finished thread is dropped here even when it only reported eSTATUS, so a failure is
		// reported by one call and then forgotten.
		if(!isRunning() && logsUploadThread != null)
		{
			logsUploadThread.clear();
			logsUploadThread = null;
		}
	}
	
	public static void getLastUploadStatus(JSONObject responseJSONObject)
	{
		JSONObject status = new JSONObject();
		try
		{
			if(logsUploadThread != null)
			{
				responseJSONObject.put("LOGS_UPLOAD_STATUS", status);
				if(isRunning())
				{
					status.put("IS_RUNNING", true);
					status.put("wSTATUS", "adssp.support.upload_process_initiated_already");
				}
				if(!status.optBoolean("IS_RUNNING"))
				{
					// The presence of sSTATUS in the thread's output marks success; any other
					// finished output is read as eSTATUS.
					boolean isUploaded = logsUploadThread.outputJSONObject.has("sSTATUS");
					if(isUploaded)
					{
						status.put("sSTATUS", logsUploadThread.outputJSONObject.getString("sSTATUS"));
						logsUploadThread.clear();
						// Dropping the thread after success makes later calls add nothing to the
						// response.
						logsUploadThread = null;
					}
					else
					{
						status.put("eSTATUS", logsUploadThread.outputJSONObject.getString("eSTATUS"));
					}
				}
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while executing LogsUploadListener.getLastUploadStatus "+e.getMessage() ,e);
		}
	}
}
