/*
 * Thread that, while RestoreBackup reports isDataRestored true with error code -1, loops in
 * one-second sleeps and prints one notice that the operation cannot be stopped.
 */
package com.calvodex.ela.server.common.util;

import java.io.PrintWriter;

class ShutdownThread extends Thread
{

	private RestoreDialog dialog = null;
	private static PrintWriter out = new PrintWriter(System.out, true);

	public ShutdownThread(RestoreDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void run()
	{
		boolean first_time = true;
		while(RestoreBackup.isDataRestored() && RestoreBackup.getErrorCode() == -1)
		{
			try
			{
				Thread.sleep(1000);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			if(first_time)
			{
				out.println("Data Restoring. Cannot stop the operation");
				first_time = false;
			}

		}
		
	}

}
