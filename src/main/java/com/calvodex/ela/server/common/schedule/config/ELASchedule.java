package com.calvodex.ela.server.common.schedule.config;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;

/**
 * Common contract for schedules that are built as scheduler DataObjects and stored through
 * createSchedule.
 */
public interface ELASchedule {
	
	public abstract String getScheduleExecutor();
	
	public abstract Object getScheduleId();
	
	/**
	 * Returns the configuration {@link Row} for corresponding TYPE of {@link ELASchedule} 
	 */
	public abstract Row getConfigRow() throws BaseStatusCode;
	
	/**
	 * Create job/task Schedule using the Scheduler
	 */
	public abstract DataObject createSchedule() throws DataAccessException, BaseStatusCode;
	 
	/**
	 * Rows of this DataObject are appended to the scheduler DataObject when it is built.
	 */
	public abstract void addDependentDO(DataObject dobj);
	
	/**
	 * Returns the scheduler DataObject corresponding to TYPE of {@link ELASchedule} 
	 */
	public abstract DataObject getDataObject() throws DataAccessException, BaseStatusCode;
	 
}
