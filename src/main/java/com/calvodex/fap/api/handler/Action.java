/*
 * Runs one data backup on its own thread, using the static isRunning flag so a start while a
 * backup is active only sets an in-progress message and returns.
 */
package com.calvodex.fap.api.handler;

import com.calvodex.dsp.framework.utils.BackupTableUtil;

class Action extends Thread
{
	public static volatile boolean isRunning = false;
	public static Object lockObj = new Object();
	public static Object lock = new Object();
	public void run()
	{
		try
		{
			synchronized (lockObj)
			{
				if (isRunning)
				{
					AdminHandler.archivalMessage = "fap.admin.Archival_in_progress";
					return;
				}
				isRunning = true;
				AdminHandler.archivalMessage = "fap.admin.started_Archival_Process";
			}
			BackupTableUtil.backupData();
			synchronized (lock)
			{
				isRunning = false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
