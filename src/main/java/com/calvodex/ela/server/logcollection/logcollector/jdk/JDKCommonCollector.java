/*
 * Contract a collector implements so a scheduler can start, stop, validate and track it by
 * schedule.
 */
package com.calvodex.ela.server.logcollection.logcollector.jdk;

public interface JDKCommonCollector {
	
	public void begin() throws Exception;
	
	public boolean isCompleted();
	
	public void stop() throws Exception;
	
	public boolean isValid() throws Exception;
	
	public Long getScheduleId() throws Exception;
	

}
