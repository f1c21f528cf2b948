/*
 * Builds, loads, saves, updates and deletes schedules, and counts schedules and their generated
 * reports. It is a singleton whose static initializer fetches the frequency, custom-frequency,
 * storage and mail handlers and registers them as observers. saveObject and updateObject pass an
 * empty DataObject and the Schedule to every registered observer, then persist what the observers
 * put in it. getObject reads the DspSchedule and Schedule rows, then asks the storage, server,
 * frequency and mail parts to fill in the rest of the Schedule. The SCHEDULE_VISIBILITY_ALLADMINS
 * parameter is read once at class load and decides whether the searched count is limited to the
 * current user.
 */
package com.calvodex.dsp.schedule.functions;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.framework.utils.FAPPersUtil;
import com.calvodex.dsp.schedule.component.ServerHandlerFactory;
import com.calvodex.dsp.schedule.objects.Mail;
import com.calvodex.dsp.schedule.objects.Schedule;
import com.calvodex.dsp.schedule.objects.Storage;
import com.calvodex.dsp.schedule.objects.exceptions.ScheduleValidationException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ScheduleHandler implements Handler, ScheduleObserver {

	protected static Logger logger = Logger.getLogger("ScheduleReportLogger");

	private static volatile ScheduleHandler instance = null;

	private static Handler mailHandler;
	private static Handler frequencyHandler;
	private static Handler storageHandler;
	private static Handler customFrequencyHandler;
	private static List<Observer> observerList = new ArrayList<Observer>();

	private static boolean schedulevisibility =false;

	static {
		// Runs once at class load. The four handlers are registered in the order listed, which is
		// the order notifyObservers calls them. Each is cast to Observer, so each must implement
		// it.
		frequencyHandler = FrequencyHandler.getInstance();
		customFrequencyHandler = CustomFrequencyHandler.getInstance();
		storageHandler = StorageHandler.getInstance();
		mailHandler = MailHandler.getInstance();
		// Registering the observers.
		ScheduleHandler.getInstance().registerObserver((Observer) frequencyHandler);
		ScheduleHandler.getInstance().registerObserver((Observer) customFrequencyHandler);
		ScheduleHandler.getInstance().registerObserver((Observer) storageHandler);
		ScheduleHandler.getInstance().registerObserver((Observer) mailHandler);
		try{
			// If the parameter is missing or reading it fails, visibility stays false, and the
			// searched getCount stays limited to the current user's schedules.
			String schvisible = FAPPersUtil.getSyMParameter("SCHEDULE_VISIBILITY_ALLADMINS");
			if(schvisible != null){
				schedulevisibility = Boolean.valueOf(schvisible);
			}
		}catch(Exception e){
			logger.log(Level.WARNING, "Exception while getting schedule visibility");
		}
	}

	private ScheduleHandler() {

	}

	public static ScheduleHandler getInstance() {
		// Double Locking Mechanism Combined With instance variable being
		// volatile.
		if (instance == null) {
			synchronized (ScheduleHandler.class) {
				if (instance == null) {
					instance = new ScheduleHandler();
				}
			}
		}
		
		return instance;
	}

	public static boolean getScheduleVisibility(){
		return schedulevisibility;
	}
	@Override
	public Object createObject(Object schedule_id) throws Exception {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		Schedule schedule = new Schedule();
		FrequencyManager.getInstance().createFrequencies(schedule);
		schedule.setMail((Mail) mailHandler.createObject(null));
		schedule.setDescription(rb.getString("dsp.schedule.description.defaultmessage"));
		schedule.setStorage((Storage) storageHandler.createObject(null));
		return schedule;
	}

	@Override
	public Object getObject(Object schedule_id) throws Exception {
		// DspSchedule is left-joined to Schedule on SCHEDULE_ID and filtered by
		// DspSchedule.SCHEDULE_ID. Only the first row of each table is used.
		Schedule schedule = new Schedule();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspSchedule"));
		selectQuery.addSelectColumn(Column.getColumn("DspSchedule", "*"));
		selectQuery.addSelectColumn(Column.getColumn("Schedule", "*"));
		Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"),Column.getColumn("DspSchedule", "SCHEDULE_ID"), QueryConstants.EQUAL);
		Criteria paramCri =  new Criteria(Column.getColumn("DspSchedule", "SCHEDULE_ID"), schedule_id, QueryConstants.EQUAL);
		Join join = new Join("DspSchedule", "Schedule",c,  Join.LEFT_JOIN);
		selectQuery.addJoin(join);
		selectQuery.setCriteria(paramCri);
		DataObject dataObj = DataAccess.get(selectQuery);
		Row dspScheduleRow = dataObj.getFirstRow("DspSchedule");
		schedule.setCustomFrequency((Boolean) dspScheduleRow.get("IS_CUSTOM"));
		Row scheduleRow = dataObj.getFirstRow("Schedule");
		schedule.setDsp_schedule_id(dspScheduleRow.get("DSP_SCHEDULE_ID"));
		Long moduleId = (Long) dspScheduleRow.get("MODULE_ID");
		schedule.setModuleId(moduleId);
		schedule.setSchedule_id(scheduleRow.get("SCHEDULE_ID"));
		schedule.setDescription((String) scheduleRow.get("DESCRIPTION"));
		schedule.setScheduleName((String) scheduleRow.get("SCHEDULE_NAME"));
		// Storage, servers and mail are looked up by the DSP schedule id, not the Schedule id. The
		// server handler is picked by the module name that ScheduleModuleUtil maps from MODULE_ID,
		// for example 1 maps to fileAudit.
		schedule.setStorage((Storage) storageHandler.getObject(schedule.getDsp_schedule_id()));
		schedule.setServer((List) ServerHandlerFactory.getInstance(ScheduleModuleUtil.getModuleName(moduleId)).getObject(schedule.getDsp_schedule_id()));
		FrequencyManager.getInstance().handleFrequencies(schedule);
		schedule.setMail((Mail) mailHandler.getObject(schedule.getDsp_schedule_id()));
		schedule.setUpdate(Boolean.TRUE);
		return schedule;
	}

	@Override
	public Object deleteObject(Object schedule_id) throws Exception {
		// Deletes through DataAccess.delete by Schedule id and returns TRUE whenever that call
		// does not throw.
		Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"),schedule_id, QueryConstants.EQUAL);
		DataAccess.delete(c);
		return Boolean.TRUE;
	}
	
	public void deleteEmptyServerSchedule(Object serverId){
		try{
			// Removes every DspScheduleCategoryReport row for the server across all schedules.
			// Failures are printed and not rethrown, so the caller cannot tell whether the delete
			// happened.
			Criteria paramCri =  new Criteria(Column.getColumn("DspScheduleCategoryReport", "SERVER_ID"), serverId,QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(paramCri);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		
	}

	@Override
	public Object saveObject(Object scheduleObj) throws Exception {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		Schedule schedule = (Schedule) scheduleObj;
		// A null id checks the name against every existing schedule, so any duplicate name rejects
		// the save before anything is written.
		if (isScheduleAlreadyExists(null, schedule.getScheduleName())) {
			throw new ScheduleValidationException(rb.getString("fap.schedule.Same_schedule_name"));
		}
		DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
		// The observers add their rows to the empty dataObj, and a single add call then persists
		// all of them.
		notifyObservers(dataObj, schedule);
		CommonUtil.getPersistence().add(dataObj);
		logger.info(dataObj.toString());
		// SCHEDULE_ID is read from dataObj only after add, so it is the value held once the row
		// has been stored.
		schedule.setSchedule_id(dataObj.getFirstRow("Schedule").get("SCHEDULE_ID"));
		return schedule;
	}

	@Override
	public Object updateObject(Object scheduleObj) throws Exception {
		Schedule schedule = (Schedule) scheduleObj;
		// dataObj receives the new state built by the observers. dObj holds the stored state: the
		// DspScheduledReports personality for the schedule id plus the DspSchedule personality for
		// the DSP schedule id. updateScheduler compares the two.
		int scheduleId = (Integer) schedule.getSchedule_id();
		DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
		notifyObservers(dataObj, schedule);
		Criteria c1 = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"),Integer.valueOf(scheduleId), QueryConstants.EQUAL);
		DataObject dObj = CommonUtil.getPersistence().getForPersonality("DspScheduledReports",c1);
		c1 = new Criteria(Column.getColumn("DspSchedule", "DSP_SCHEDULE_ID"),(Integer) schedule.getDsp_schedule_id(),QueryConstants.EQUAL);
		dObj.append(CommonUtil.getPersistence().getForPersonality("DspSchedule",c1));
		return updateScheduler(dataObj, dObj);
	}

	/**
	 * The duplicate-name check excludes the schedule's own id, so keeping the same name passes.
	 * Before diffing, the new name gets a "_temp" suffix so the Schedule row always differs and
	 * appears in diffDO. After the update, that row is re-read by id and the original name is
	 * written back in a second update. For example, "Weekly" is first stored as "Weekly_temp" and
	 * then set back to "Weekly".
	 */
	private String updateScheduler(DataObject dataObject, DataObject dObj) throws Exception {
		ResourceBundleMgr.getInstance().getBundle();
		Row scheduleRow = dataObject.getFirstRow("Schedule");
		if (isScheduleAlreadyExists(dObj.getFirstRow("Schedule").get("SCHEDULE_ID"), scheduleRow.get("SCHEDULE_NAME"))) {
			throw new ScheduleValidationException("fap.schedule.Same_schedule_name");
		}
		Row taskRow = dObj.getFirstRow("Scheduled_Task");
		Row dspScheduleRow = dObj.getFirstRow("DspSchedule");
		String oldScheduleName = ""+scheduleRow.get("SCHEDULE_NAME");
		scheduleRow.set("SCHEDULE_NAME", scheduleRow.get("SCHEDULE_NAME") + "_temp");
		dataObject.updateRow(scheduleRow);
		DataObject diffDO = dObj.diff(dataObject);
		// Only when the diff carries a Scheduled_Task row is its ADMIN_STATUS reset to the stored
		// value, so the update keeps the task's enabled state. The DspSchedule CREATED_TIME is
		// likewise copied from the stored row.
		if (diffDO.size("Scheduled_Task") > 0) {
			Row row = diffDO.getFirstRow("Scheduled_Task");
			row.set("ADMIN_STATUS",taskRow.get("ADMIN_STATUS"));
			diffDO.updateRow(row);
		}
		Row dspSchedulerRow = diffDO.getFirstRow("DspSchedule");
		dspSchedulerRow.set("CREATED_TIME",dspScheduleRow.get("CREATED_TIME"));
		diffDO.updateRow(dspSchedulerRow);
		CommonUtil.getPersistence().update(diffDO);
		Criteria paramCri = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"),diffDO.getFirstRow("Schedule").get("SCHEDULE_ID"), QueryConstants.EQUAL);
		DataObject scheduledataobj = CommonUtil.getPersistence().get("Schedule", paramCri);
		scheduleRow = scheduledataobj.getFirstRow("Schedule");
		scheduleRow.set("SCHEDULE_NAME", oldScheduleName );
		scheduledataobj.updateRow(scheduleRow);
		CommonUtil.getPersistence().update(scheduledataobj);
		
		// Returns the result of updateScheduleAuditTable for the stored and re-read schedule ids,
		// both cast to Long.
		return ScheduleUIHandler.getInstance().updateScheduleAuditTable((Long) dObj.getFirstRow("Schedule").get("SCHEDULE_ID"),(Long) scheduleRow.get("SCHEDULE_ID"));
	}

	/**
	 * Returns true when a Schedule row with exactly this name exists. A non-null scheduleId is
	 * excluded from the match, so a schedule is not counted as its own duplicate.
	 */
	private boolean isScheduleAlreadyExists(Object scheduleId, Object scheduleName) throws Exception {
		Criteria paramCri = new Criteria(Column.getColumn("Schedule","SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL);
		if (scheduleId != null) {
			paramCri = paramCri.and(new Criteria(Column.getColumn("Schedule","SCHEDULE_ID"), scheduleId, QueryConstants.NOT_EQUAL));
		}
		DataObject dataObj = CommonUtil.getPersistence().get("Schedule", paramCri);
		return dataObj.containsTable("Schedule");
	}

	public int getCount(Long moduleId) throws Exception{
		// The NOT_EQUAL null criterion keeps rows that have a DSP_SCHEDULE_ID. Counts the module's
		// rows owned by the current user, or by user 1 when no credential is present. Unlike the
		// searched overload, this ignores the visibility setting.
		Criteria paramCri = new Criteria(Column.getColumn("DspSchedule", "DSP_SCHEDULE_ID"), null, QueryConstants.NOT_EQUAL);
		paramCri = paramCri.and(new Criteria(Column.getColumn("DspSchedule", "MODULE_ID"), moduleId, QueryConstants.EQUAL));
		long userId = AuthUtil.getUserCredential() == null ?1:AuthUtil.getUserCredential().getUserId();
		paramCri = paramCri.and(new Criteria(Column.getColumn("DspSchedule", "USER_ID"), userId, QueryConstants.EQUAL));
		DataObject dataObj = DataAccess.get("DspSchedule",paramCri);
		return dataObj.size("DspSchedule");
	}
	
	/**
	 * Counts the module's DspSchedule rows, limited to the current user (or user 1 without a
	 * credential) unless visibility for all admins is on. A SCHEDULE_NAME key adds a LIKE match
	 * with "*" on both sides. For example, "sales" becomes "*sales*" and matches "Q1 sales
	 * review".
	 */
	public int getCount(Long moduleId,JSONObject searchObject) throws DataAccessException
	{
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspSchedule"));
		selectQuery.addSelectColumn(Column.getColumn("DspSchedule", "*"));
		selectQuery.addSelectColumn(Column.getColumn("Schedule", "*"));
		Criteria paramCri = new Criteria(Column.getColumn("DspSchedule", "DSP_SCHEDULE_ID"), null, QueryConstants.NOT_EQUAL);
		paramCri = paramCri.and(new Criteria(Column.getColumn("DspSchedule", "MODULE_ID"), moduleId, QueryConstants.EQUAL));
		if(!ScheduleHandler.schedulevisibility){
			long userId = AuthUtil.getUserCredential() == null ?1:AuthUtil.getUserCredential().getUserId();
			paramCri =  paramCri.and(new Criteria(Column.getColumn("DspSchedule", "USER_ID"), userId, QueryConstants.EQUAL));
		}
		Join join = new Join("DspSchedule","Schedule",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN);
		selectQuery.addJoin(join);
		if(searchObject.has("SCHEDULE_NAME"))
		{
				String searchStr ="*"+ searchObject.get("SCHEDULE_NAME")+"*";
				paramCri  = paramCri.and(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), searchStr, QueryConstants.LIKE));
		}			
		selectQuery.setCriteria(paramCri);
		DataObject dataObj = DataAccess.get(selectQuery);
		return dataObj.size("DspSchedule");
	}

	/**
	 * Counts audit mapping rows for the schedule whose STATUS is not ERROR. The inner join drops
	 * audits that have no mapping row. An optional directory_name key adds the same contains-style
	 * LIKE on DIRECTORY_NAME.
	 */
	public int getGeneratedReportCount(Long scheduleId, JSONObject searchObject) throws DataAccessException {
		logger.log(Level.INFO,"ScheduleHandler.getGeneratedReportCount : Fetching count for scheduled reports popup");
		SelectQuery query = new SelectQueryImpl(Table.getTable("Schedule_Audit"));
		Criteria criteria = new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"),scheduleId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("DSPSchedulerAuditMapping", "STATUS"),"ERROR", QueryConstants.NOT_EQUAL));
		Join auditJoin = new Join("Schedule_Audit", "DSPSchedulerAuditMapping", new String[]{"AUDIT_ID"}, new String[]{"AUDIT_ID"}, Join.INNER_JOIN);
		if(searchObject.has("directory_name"))
		{
			String searchStr ="*"+ searchObject.get("directory_name")+"*";
			criteria  = criteria.and(new Criteria(Column.getColumn("DSPSchedulerAuditMapping", "DIRECTORY_NAME"), searchStr, QueryConstants.LIKE));
		}
		query.setCriteria(criteria);
		query.addSelectColumn(Column.getColumn("Schedule_Audit", "*"));
		query.addJoin(auditJoin);
		query.addSelectColumn(Column.getColumn("DSPSchedulerAuditMapping", "*"));
		DataObject dObj = DataAccess.get(query);
		return dObj.size("DSPSchedulerAuditMapping");
	}

	@Override
	public void registerObserver(Observer o) {
		// The list is static and keeps registration order. Registering the same observer twice
		// means it is notified twice.
		observerList.add(o);
	}

	@Override
	public void unregisterObserver(Observer o) {
		observerList.remove(observerList.indexOf(o));
	}

	@Override
	public void notifyObservers(DataObject dataObject, Object object) throws Exception {
		// If one observer throws, the loop stops and later observers are not called. The exception
		// then reaches saveObject or updateObject before anything is persisted.
		for (Observer observer : observerList) {
			observer.update(dataObject, object);
		}
	}

	public void deleteScheduler(Long[] scheduleIds) throws Exception{
		// One delete call removes every Schedule row whose id is in the array.
		Criteria deleteCriteria = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleIds,QueryConstants.IN);
		CommonUtil.getPersistence().delete(deleteCriteria);
	}

	public static void enableDisableScheduler(Long schedulerId, boolean status) throws Exception{
		// Every Scheduled_Task row of the schedule gets the new ADMIN_STATUS, and the DataObject
		// is written back.
		Criteria c = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"),schedulerId, QueryConstants.EQUAL);
		DataObject dob = CommonUtil.getPersistence().get("Scheduled_Task", c);
		Iterator iter = dob.getRows("Scheduled_Task");
		while (iter.hasNext()) {
			Row r = (Row) iter.next();
			// 3 enables the task, 4 disables it
			r.set("ADMIN_STATUS",Integer.valueOf(status?3:4));
			dob.updateRow(r);
			CommonUtil.getPersistence().update(dob);
		}
	}
	
}
