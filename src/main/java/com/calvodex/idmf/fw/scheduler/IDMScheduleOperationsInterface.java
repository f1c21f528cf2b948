/*
 * Declares four callbacks for a scheduled operation; only onInit and executeSchedule may throw
 * checked exceptions.
 */
package com.calvodex.idmf.fw.scheduler;

public interface IDMScheduleOperationsInterface {
	
	public void onInit () throws Exception;
	
	public void onSchedule ();

	public void onComplete ();
	
	public void executeSchedule() throws Exception;

}
