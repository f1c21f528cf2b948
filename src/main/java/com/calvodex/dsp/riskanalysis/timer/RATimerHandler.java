/*
 * Runs a background timer that starts itself, ticks every five minutes and invokes registered
 * RATimerExecutor callbacks grouped by frequency, from 5 minutes up to 3 hours. Callers register a
 * handler under one of the frequency constants and get back an id that is later used to remove it.
 * Handlers are stored both in a per-frequency map and in a flat id map that is used to find free
 * ids. On each tick the counter advances, and callTheCallBackHandlers picks the groups that fire
 * by testing the counter against each frequency's number of ticks.
 */
package com.calvodex.dsp.riskanalysis.timer;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RATimerHandler extends Thread
{
	private static Logger logger = Logger.getLogger("RAScanLogger");
	
	//Default Timer Handler running interval time
	private Long sleepTime = 300000L;
	
	private static volatile RATimerHandler instance = null;

	/**
	 * Counts five-minute ticks from 1 to 36 and then resets to 0, so one cycle spans 180 minutes.
	 */
	private int timerIntervalCount = 0;
	
	public static final Integer FIVE_MINS = 5;
	public static final Integer TEN_MINS = 10;
	public static final Integer FIFTEEN_MINS = 15;
	public static final Integer TWENTY_MINS = 20;
	public static final Integer THIRTY_MINS = 30;
	public static final Integer FOURTY_FIVE_MINS = 45;
	public static final Integer ONE_HOUR = 60;
	public static final Integer TWO_HOURS = 120;
	public static final Integer THREE_HOURS = 180;

	/**
	 * Only the nine frequency constants have an inner map, and each inner map holds that
	 * frequency's handlers by id.
	 */
	private HashMap<Integer, HashMap<Integer, RATimerExecutor>> callBackHandlers = new HashMap<Integer, HashMap<Integer,RATimerExecutor>>();
	
	//All callback exectors
	private HashMap<Integer, RATimerExecutor> allCallBackExecutors;

	public static RATimerHandler getInstance()
	{
		if(instance == null)
		{
			synchronized (RATimerHandler.class) 
			{
				if(instance == null)
				{
					instance = new RATimerHandler();
					// The thread starts as soon as it is created, so the first tick comes five
					// minutes after the first getInstance call.
					instance.start();
				}
			}
		}

		return instance;
	}
	
	private RATimerHandler()
	{
		callBackHandlers.put(FIVE_MINS, new HashMap<Integer, RATimerExecutor>());
		callBackHandlers.put(TEN_MINS, new HashMap<Integer, RATimerExecutor>());
		callBackHandlers.put(FIFTEEN_MINS, new HashMap<Integer, RATimerExecutor>());
		callBackHandlers.put(TWENTY_MINS, new HashMap<Integer, RATimerExecutor>());
		callBackHandlers.put(THIRTY_MINS, new HashMap<Integer, RATimerExecutor>());
		callBackHandlers.put(FOURTY_FIVE_MINS, new HashMap<Integer, RATimerExecutor>());
		callBackHandlers.put(ONE_HOUR, new HashMap<Integer, RATimerExecutor>());
		callBackHandlers.put(TWO_HOURS, new HashMap<Integer, RATimerExecutor>());
		callBackHandlers.put(THREE_HOURS, new HashMap<Integer, RATimerExecutor>());
		
		allCallBackExecutors = new HashMap<Integer, RATimerExecutor>();
	}

	@Override
	public void run()
	{
		//Keeps the timer alive after an exception
		while(true)
		{
			// The outer loop restarts ticking after any exception escapes the inner loop, so the
			// thread keeps running and the counter keeps its value.
			try 
			{
				while(true)
				{
					Thread.sleep(sleepTime);
					
					timerIntervalCount++;
					
					callTheCallBackHandlers();
					
					// The reset comes after the callbacks, so tick 36 still fires the 180-minute
					// group, and the next tick is 1.
					if(timerIntervalCount >= 36)
					{
						timerIntervalCount = 0;
						
						logger.log(Level.INFO, "RATimer counter reset...");
					}
				}
			} 
			catch(Exception e) 
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * A group fires when the tick count is a multiple of its minutes divided by five. For example,
	 * at tick 12 (60 minutes) the 5, 10, 15, 20, 30 and 60 minute groups run, while the 45-minute
	 * group does not because 12 % 9 is 3.
	 */
	private void callTheCallBackHandlers()
	{
		// five_min
		 logger.log(Level.INFO, "Going to call all 5 mins callback - " + timerIntervalCount);
		 executeCallBack(callBackHandlers.get(FIVE_MINS), FIVE_MINS);
		 
		 // ten_min
		 if(timerIntervalCount%2 == 0)
		 {
			 logger.log(Level.INFO, "Going to call all 10 mins callback"); 
			 executeCallBack(callBackHandlers.get(TEN_MINS), TEN_MINS);
		 }

		 // fifteen_min
		if(timerIntervalCount%3 == 0)
		{
			logger.log(Level.INFO, "Going to call all 15 mins callback");
			executeCallBack(callBackHandlers.get(FIFTEEN_MINS), FIFTEEN_MINS);
		 }

		 // twenty_min
		 if(timerIntervalCount%4 == 0)
		 {
			 logger.log(Level.INFO, "Going to call all 20 mins callback"); 
			 executeCallBack(callBackHandlers.get(TWENTY_MINS), TWENTY_MINS);
		 }

		 // thirty_min
		 if(timerIntervalCount%6 == 0)
		 {
			 logger.log(Level.INFO, "Going to call all 30 mins callback"); 
			 executeCallBack(callBackHandlers.get(THIRTY_MINS), THIRTY_MINS);
		 }

		 // forty_five_min
		 if(timerIntervalCount%9 == 0)
		 {
			 logger.log(Level.INFO, "Going to call all 45 mins callback"); 
			 executeCallBack(callBackHandlers.get(FOURTY_FIVE_MINS), FOURTY_FIVE_MINS);
		}

		 // 1_hour
		 if(timerIntervalCount%12 == 0)
		 {
			 logger.log(Level.INFO, "Going to call all 60 mins callback"); 
			 executeCallBack(callBackHandlers.get(ONE_HOUR), ONE_HOUR);
		 }

		 // 2_hour
		 if(timerIntervalCount%24 == 0)
		 {
			 logger.log(Level.INFO, "Going to call all 120 mins callback"); 
			 executeCallBack(callBackHandlers.get(TWO_HOURS), TWO_HOURS);
		 }

		 // 3_hour
		 if(timerIntervalCount%36 == 0)
		 {
			 logger.log(Level.INFO, "Going to call all 180 mins callback");
			 executeCallBack(callBackHandlers.get(THREE_HOURS), THREE_HOURS);
		}
	}
	
	/**
	 * Each handler runs in its own try block, so one failing callback does not stop the rest of
	 * the group.
	 */
	private void executeCallBack(HashMap<Integer, RATimerExecutor> callBackHandlers, Integer timerFreq)
	{
		logger.log(Level.INFO, "Callback count - " + callBackHandlers.size());
		for(RATimerExecutor eachExecutionHandler : callBackHandlers.values())
		{
			try 
			{
				eachExecutionHandler.executeCallBack(timerFreq);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}

	public Integer registerCallBackHandler(RATimerExecutor handler, Integer timerFreq)
	{
		Integer executorId = -1;

		synchronized (callBackHandlers) 
		{
			HashMap<Integer, RATimerExecutor> freqMap = callBackHandlers.get(timerFreq);
			
			int i = 0 ;
			
			//Getting a free executor id
			for(i = 0; i < 100; i++)
			{
				// The loop checks all 100 ids without stopping, so the highest free id wins; for
				// example, with ids 99 and 98 taken, id 97 is chosen.
				if(allCallBackExecutors.get(i) ==null)
				{
					executorId = i;
				}
			}

			//Reached the limit of callback classes
			if(executorId == -1)
			{
				logger.log(Level.INFO, "RATimer limit reached..");
			}
			
			// The handler is recorded under the same id in both maps, which lets
			// removeCallBackHandler find it by id alone.
			freqMap.put(executorId, handler);
			
			allCallBackExecutors.put(executorId, handler);
		}

		logger.log(Level.INFO, "register callback ID - " + executorId + " Class - " + handler);
		return executorId;
	}

	/**
	 * Returns true in every case, and an unknown id leaves the maps unchanged. Every frequency map
	 * is scanned because the id does not record the frequency it was registered under.
	 */
	public boolean removeCallBackHandler(Integer timerId)
	{
		logger.log(Level.INFO, "Remove callback - " + timerId);
		synchronized (callBackHandlers) 
		{
			allCallBackExecutors.remove(timerId);

			for(HashMap<Integer, RATimerExecutor> eachTimerFreqMap : callBackHandlers.values())
			{
				eachTimerFreqMap.remove(timerId);
			}
		}
		return true;
	}
}
