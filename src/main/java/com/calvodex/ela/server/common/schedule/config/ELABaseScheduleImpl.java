package com.calvodex.ela.server.common.schedule.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Base implementation of {@link ELASchedule} Interface for all the different
 * type of Schedule they are task/job schedule Provide methods for accessing and
 * modifying the Schedule .<br>
 * <br>
 * Also provides methods to add schedule Information to the {@link DataObject}
 * During {@link ELABaseScheduleImpl#getDataObject()} Overridden classes should
 * provide the corresponding configuration {@link Row} to the created
 * {@link DataObject} apart from the Schedule details (which includes initial
 * Schedule time, Executor Class)
 * 
 **/
public abstract class ELABaseScheduleImpl implements ELASchedule {
	/**
	 * Null when the schedule was built around an existing task ID.
	 */
	private String className = null;
	protected Row scheduleRow = null;
	
	protected DataObject scheduleDobj = null;
	
	protected DataObject depedntDO = null;
	
	protected Date initialScheduleTime = null;

	private boolean isExecuteImediately = false;

	private boolean skipMissedSchedule = false;

	private ELABaseScheduleImpl.UnitofTime  unitsOfTime = null;
	
	private Object taskID = null;

	public enum UnitofTime {
		HOURS("Hours"), MINUTES("Minutes"), SECONDS("Seconds");
		String condn = null;

		UnitofTime(String type) {
			condn = type;
		}

		public String getCondnString() {
			return condn;
		}
	};
	/**
	 * Shared by all instances. Formats SCHEDULE_TIME and the Periodic start and end dates.
	 */
	public static final SimpleDateFormat DATEFORMAT = new SimpleDateFormat(
			DateFormatUtil.getCalendarDateformat());

	private static boolean checkIfScheduleWithNameExists(String scheduleName) {
		Criteria criteria = new Criteria(
				Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0);
		return DBUtil.getCountInt("Schedule", criteria) == 0 ? false : true;
	}

	/** Creates a new instance of ELABaseScheduleImpl. **/
	public ELABaseScheduleImpl(String scheduleName, String className,
			String scheduleDescription) throws BaseStatusCode {
		// Schedule names must be unique in the Schedule table; a name already in use fails with
		// status 12288.
		if (checkIfScheduleWithNameExists(scheduleName)) {
			throw BaseStatusCode
					.getBaseStatusCode(12288);
		}
		this.className = className;
		scheduleRow = new Row("Schedule");
		scheduleRow.set("SCHEDULE_NAME", scheduleName);
		scheduleRow.set("DESCRIPTION", scheduleDescription);
	}

	/**
	 * Reuses an existing task, so getDataObject adds no TaskEngine_Task row and the executor class
	 * name stays null.
	 */
	public ELABaseScheduleImpl(String scheduleName, Long taskID,String scheduleDescription) throws BaseStatusCode {
		if (checkIfScheduleWithNameExists(scheduleName)) {
			throw BaseStatusCode
			.getBaseStatusCode(12288);
		}
		this.taskID = taskID;
		scheduleRow = new Row("Schedule");
		scheduleRow.set("SCHEDULE_NAME", scheduleName);
		scheduleRow.set("DESCRIPTION", scheduleDescription);
	}

	/**
	 * Returning the corresponding ScheduleExecutor Class Name.
	 **/
	@Override
	public String getScheduleExecutor() {
		return className;
	}

	@Override
	public void addDependentDO(DataObject dobj) {
		this.depedntDO = dobj;
	}
	
	/**
	 * Create a new Schedule using Scheduler.<br>
	 **/
	@Override
	public DataObject createSchedule() throws DataAccessException, BaseStatusCode {
		// Builds the DataObject on first use. A DataAccessException passes through unchanged, and
		// any other failure becomes status 65535.
		if(scheduleDobj == null){
			getDataObject();
		}
		try {
			PersistenceDBUtil.getScheduler().updateSchedule(scheduleDobj);
		}
		catch(DataAccessException dae){
			throw dae;
		}
		catch (Exception exp) {
			throw BaseStatusCode.getBaseStatusCode(
					65535);
		}
		return this.scheduleDobj;
	}

	/**
	 * Gets the scheduler dataobject.<br>
	 * <br>
	 * Create new {@link DataObject} adding schedule details in seperate rows
	 * also {@link Row} for Scheduled_Task, TaskEngine_Task
	 * and Task_Input, and method returns all {@link Row}s in
	 * {@link DataObject}
	 * 
	 * @return the scheduler dataobject
	 **/
	@Override
	public DataObject getDataObject() throws DataAccessException, BaseStatusCode {
		// Built once and cached, so setters called afterwards do not reach the stored rows. The
		// Schedule row goes first and the subclass config row comes after the task rows. Dependent
		// rows are appended last.
		if(scheduleDobj != null){
			return scheduleDobj;
		}
		scheduleDobj = PersistenceDBUtil.getPersistence().constructDataObject();
		scheduleDobj.addRow(scheduleRow);
		if(taskID == null){
			Row taskengineRow = new Row("TaskEngine_Task");
			taskengineRow.set("TASK_NAME", scheduleRow.get("SCHEDULE_NAME"));
			taskengineRow.set("CLASS_NAME", getScheduleExecutor());
			scheduleDobj.addRow(taskengineRow);
			// Later rows take the task ID from this new row so they all refer to the same task.
			taskID = taskengineRow.get("TASK_ID");
		}
		Row row = new Row("Scheduled_Task");
		row.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
		row.set("TASK_ID", taskID);
		row.set("SKIP_MISSED_SCHEDULE", isSkipMissedSchedule());
		row.set("SCHEDULE_MODE", 1);
		scheduleDobj.addRow(row);

		
		row = new Row("Task_Input");
		row.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
		// Calls the subclass's getInitialScheduleTime, evaluated at build time.
		row.set("SCHEDULE_TIME", DATEFORMAT.format(getInitialScheduleTime()));
		row.set("TASK_ID", taskID);
		scheduleDobj.addRow(row);
		scheduleDobj.addRow(this.getConfigRow());
		if(depedntDO != null){
			scheduleDobj.append(depedntDO);
		}
		return scheduleDobj;
	}

	public boolean isExecuteImediately() {
		return isExecuteImediately;
	}

	public void setExecuteImediately(boolean isExecuteImediately) {
		this.isExecuteImediately = isExecuteImediately;
	}
	
	@Override
	public Object getScheduleId(){
		return scheduleRow.get("SCHEDULE_ID");
	}

	public void setInitialScheduleTime(Date date) {
		this.initialScheduleTime = date ;
	}
	
	/**
	 * Unset means now, recomputed on every call.
	 */
	public Date getInitialScheduleTime(){
		if(initialScheduleTime == null){
			return new Date();
		}
		return initialScheduleTime;
	}
	
	/**
	 * Adds a Default_Task_Input row for each of the given
	 * task variables
	 **/
	public void setDefaultTaskInput(HashMap<String,String> variables) throws DataAccessException, BaseStatusCode {
		// Needs the DataObject built first and a non-null, non-empty map, otherwise it fails with
		// status 7427. The rows are keyed by the Task_Input INSTANCE_ID and stored through a
		// separate add.
		if(scheduleDobj != null && !variables.isEmpty()){
			DataObject dobj = PersistenceDBUtil.getPersistence().constructDataObject();
			Long instanceId = Long.parseLong(scheduleDobj.getFirstRow("Task_Input").get("INSTANCE_ID").toString());
			Set<Map.Entry<String, String>> set = variables.entrySet();
		    Iterator<Map.Entry<String, String>> iter = set.iterator();
		    while(iter.hasNext()){
		    	Map.Entry<String, String> mapEntry = iter.next();
		    	Row row = new Row("Default_Task_Input");
		    	row.set("INSTANCE_ID", instanceId);
		    	row.set("VARIABLE_NAME", mapEntry.getKey());
		    	row.set("VARIABLE_VALUE", mapEntry.getValue());
		    	dobj.addRow(row);
		    }
		    PersistenceDBUtil.getPersistence().add(dobj);
			return;
		}
		throw BaseStatusCode.getBaseStatusCode(7427);
	}

	public Object getTaskID() {
		return taskID;
	}
	
	public UnitofTime getUnitsOfTime() {
		return unitsOfTime;
	}

	public void setUnitsOfTime(UnitofTime unitsOfTime) {
		this.unitsOfTime = unitsOfTime;
	}

	public boolean isSkipMissedSchedule() {
		return skipMissedSchedule;
	}

	public void setSkipMissedSchedule(boolean skipMissedSchedule) {
		this.skipMissedSchedule = skipMissedSchedule;
	}
}
