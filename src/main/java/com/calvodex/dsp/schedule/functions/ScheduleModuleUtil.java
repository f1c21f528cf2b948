/*
 * Maps module names to numeric ids and back by enum ordinal: UNKNOWN is 0, fileAudit 1,
 * fileAnalysis 2.
 */
package com.calvodex.dsp.schedule.functions;

public class ScheduleModuleUtil {

	public enum modules{
		UNKNOWN,fileAudit,fileAnalysis;
	}
	
	public static Long getModuleId(String module){
		return (long) modules.valueOf(module).ordinal();
	}
	
	public static String getModuleName(Long moduleId){
		return modules.values()[Integer.parseInt(moduleId.toString())].name();
	}
}
