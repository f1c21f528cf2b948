/*
 * Runs LogsUploadHandler.compressAndUploadLogs on the request JSON in a separate thread and keeps
 * the returned JSON in outputJSONObject, which LogsUploadListener reads once the thread is no
 * longer alive. outputJSONObject stays null until the call returns. If the call throws, it is
 * cleared again and the thread interrupts itself.
 */
package com.calvodex.adssp.server.support.logsupload;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class LogsUploadThread extends Thread
{
	/**
	 * Package-visible so LogsUploadListener can read the result directly.
	 */
	JSONObject outputJSONObject;
	JSONObject inputJSONObject;
	
	private static final Logger LOGGER = Logger.getLogger(LogsUploadThread.class.getName());
	
	LogsUploadThread(JSONObject inputJSONObject)
	{
		this.inputJSONObject = inputJSONObject;
	}

	@Override
	public void run()
	{
		LOGGER.log(Level.INFO, "LogsUpload Process started at "+System.currentTimeMillis());
		try
		{
			outputJSONObject = LogsUploadHandler.compressAndUploadLogs(inputJSONObject, true);
		}
		catch (Exception exc)
		{
			LOGGER.log(Level.SEVERE, "Exception in LogsUploadThread.run :: "+exc.getMessage(), exc);
			// Clearing on failure leaves no partial result for a status query to read.
			clear();
			stopThread();
		}
		LOGGER.log(Level.INFO, "LogsUpload Process ends at "+System.currentTimeMillis());
	}
	
	public void clear()
	{
		outputJSONObject = null;
	}
	
	public void stopThread()
	{
		try
		{
			interrupt();
		}
		catch(Exception exc)
		{
			LOGGER.log(Level.SEVERE, "Exception while interrupting LogsUploadThread "+exc.getMessage(), exc);
		}
	}
}
