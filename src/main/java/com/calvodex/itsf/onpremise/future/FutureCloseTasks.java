/*
 * Collects close actions as unstarted FutureTask objects and runs them later, in the order they
 * were added. Streams are wrapped in tasks that close them, and closeTasks runs each task and logs
 * any exception that escapes run.
 */
package com.calvodex.itsf.onpremise.future;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FutureCloseTasks {
	private static final Logger LOGGER = Logger.getLogger(FutureCloseTasks.class.getName());
	
	List<FutureTask<?>> futureTaskList = null;
	public FutureCloseTasks() {
		futureTaskList = new ArrayList<FutureTask<?>>();
	}
	
	/**
	 * The null check runs inside the task, so a null stream still adds a task, and that task does
	 * nothing.
	 */
	public void closeStreamInFuture(Closeable stream) {
		
		futureTaskList.add(new FutureTask<Object>(() -> {

		        	  if(stream != null) {
		        		  stream.close();
		        	  }
		              return null;
		          })
				);
		
	}
	
	public void closeTaskInFuture(FutureTask closeTask) {
		if(closeTask != null) {
			futureTaskList.add(closeTask);
		}
	}
	
	public void closeTasks() {
		
		// A second call starts nothing new, because a completed FutureTask ignores further run
		// calls.
		for(FutureTask<?> futureCloseStreamTask: futureTaskList) {
		  try {
		    futureCloseStreamTask.run();
		  }
		  catch(Exception e) { 
		    LOGGER.log(Level.INFO, "Exception occurred while closing the stream {0}", e); 
		  }
		}
	}
	
}
