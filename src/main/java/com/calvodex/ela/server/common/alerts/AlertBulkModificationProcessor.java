/*
 * Drains a queue of JSON bulk alert edit requests on a processor thread and hands each one to
 * AlertEditAndUpdateHandler.modifyAlerts. While the queue is empty, getData parks the thread on
 * the inherited lock and isExited condition until resumeQueueProcessor signals it. It also takes
 * nothing from the queue while an alerts unarchive is running.
 */
package com.calvodex.ela.server.common.alerts;

import com.calvodex.itsf.common.executors.processor.ConcurrentQueueProcessor;
import com.calvodex.itsf.common.executors.queue.ConcurrentQueue;
import com.zoho.za.dae.schedule.PreArchiveHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertBulkModificationProcessor extends ConcurrentQueueProcessor<JSONObject>{

	private static final Logger LOGGER = Logger.getLogger(AlertBulkModificationProcessor.class.getName());
	
	public AlertBulkModificationProcessor(ConcurrentQueue<JSONObject> queue) throws IllegalArgumentException
	{
		super(queue);
	}
	
	@Override
	public JSONObject getData() throws InterruptedException 
	{
		JSONObject queueData = null;
		
		// After the thread is woken, the size is not checked again; it goes straight on to the
		// unarchive check and the queue read.
		if(queue.size() == 0)
		{
			pauseQueueProcessor();
		}
		
		if(!PreArchiveHandler.isUnarchiveRunning() || !PreArchiveHandler.getUnarchiveRunningForType().equalsIgnoreCase("alerts_")) //nothing is taken from the queue while alerts are being unarchived
		{
			queueData = (JSONObject) queue.get(!stopQueueIfempty.get());
		}
		
		return queueData;
	}

	@Override
	public void process(JSONObject jsonObject) throws JSONException, InterruptedException 
	{
		try 
		{
			AlertEditAndUpdateHandler.modifyAlerts(jsonObject);
		} 
		catch (Exception e) 
		{
			// Every failure is logged and swallowed, so one bad request never reaches the caller
			// of process.
			LOGGER.log(Level.SEVERE,"Error occurred while processing bulk operation",e);
		}	
	}

	public void pauseQueueProcessor() throws InterruptedException 
	{
		lock.lock();
		try
		{
			isExited.await();
		}
		finally 
		{
			lock.unlock();
		}
	}
	
	public void resumeQueueProcessor()
	{
		lock.lock();
		try
		{
			isExited.signal();
		}
		finally
		{
			lock.unlock();
		}
	}
}
