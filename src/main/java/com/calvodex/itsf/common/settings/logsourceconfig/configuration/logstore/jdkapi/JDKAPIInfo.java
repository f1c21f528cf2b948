/*
 * Holds one task ID, set only at construction through the package-private constructor and private
 * setter.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.jdkapi;

public class JDKAPIInfo
{
	private Long taskID = null;

	JDKAPIInfo(Long taskID)
	{
		this.setTaskID(taskID);
	}

	public Long getTaskID() {
		return taskID;
	}

	private void setTaskID(Long taskID) {
		this.taskID = taskID;
	}
}
