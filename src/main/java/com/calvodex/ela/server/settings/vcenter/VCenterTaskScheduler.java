/*
 * Collects vCenter events and completed tasks for one configured host and hands each one, as a
 * field map, to the log pipeline. The public fetchvCenterLogs reads the host's connection settings
 * and decrypted password from the database. The private overload then sets a time window, logs in
 * through initAll, builds history collectors over that window and drains events before tasks.
 * Every parsed map passes through addLogToFile, which raises str_last_msg_time to the newest
 * record time; the caller writes that value and the next scan time back. sessionMap keeps one
 * vCenter session string per service URL across runs until shutdown logs them out.
 */
package com.calvodex.ela.server.settings.vcenter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.EnDecryptImplSingleton;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.lc.Log;
import com.adventnet.sa.server.lc.RecordReader;
import com.adventnet.sa.server.nf.NotificationManager;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ela.server.importlog.datasource.FormatUtil;
import com.calvodex.ela.server.importlog.parser.field.extractor.LogFieldExtractor;
import com.calvodex.ela.server.logcollection.logcollector.jdk.JDKCollectorConfigInfo;
import com.calvodex.ela.server.settings.systemdiagnostics.logflowratedetails.ELALFCacheHandler;
import com.vmware.vim25.ClusterEvent;
import com.vmware.vim25.ClusterStatusChangedEvent;
import com.vmware.vim25.DatacenterCreatedEvent;
import com.vmware.vim25.DatacenterEvent;
import com.vmware.vim25.DatacenterRenamedEvent;
import com.vmware.vim25.DatastoreCapacityIncreasedEvent;
import com.vmware.vim25.DatastoreEvent;
import com.vmware.vim25.DatastoreFileCopiedEvent;
import com.vmware.vim25.DatastoreFileDeletedEvent;
import com.vmware.vim25.DatastoreFileMovedEvent;
import com.vmware.vim25.DatastorePrincipalConfigured;
import com.vmware.vim25.DatastoreRenamedEvent;
import com.vmware.vim25.DatastoreRenamedOnHostEvent;
import com.vmware.vim25.EntityEventArgument;
import com.vmware.vim25.Event;
import com.vmware.vim25.EventFilterSpec;
import com.vmware.vim25.EventFilterSpecByTime;
import com.vmware.vim25.HostCnxFailedAlreadyManagedEvent;
import com.vmware.vim25.HostDisconnectedEvent;
import com.vmware.vim25.HostEvent;
import com.vmware.vim25.HostInventoryFullEvent;
import com.vmware.vim25.HostIpChangedEvent;
import com.vmware.vim25.HostIpInconsistentEvent;
import com.vmware.vim25.HostIsolationIpPingFailedEvent;
import com.vmware.vim25.HostMonitoringStateChangedEvent;
import com.vmware.vim25.HostNoAvailableNetworksEvent;
import com.vmware.vim25.HostShortNameInconsistentEvent;
import com.vmware.vim25.HostShutdownEvent;
import com.vmware.vim25.HostStatusChangedEvent;
import com.vmware.vim25.HostSyncFailedEvent;
import com.vmware.vim25.InvalidState;
import com.vmware.vim25.PermissionAddedEvent;
import com.vmware.vim25.PermissionEvent;
import com.vmware.vim25.PermissionRemovedEvent;
import com.vmware.vim25.PermissionUpdatedEvent;
import com.vmware.vim25.ResourcePoolCreatedEvent;
import com.vmware.vim25.ResourcePoolDestroyedEvent;
import com.vmware.vim25.ResourcePoolEvent;
import com.vmware.vim25.ResourcePoolMovedEvent;
import com.vmware.vim25.ResourcePoolReconfiguredEvent;
import com.vmware.vim25.RoleAddedEvent;
import com.vmware.vim25.RoleEvent;
import com.vmware.vim25.RoleRemovedEvent;
import com.vmware.vim25.RoleUpdatedEvent;
import com.vmware.vim25.TaskFilterSpec;
import com.vmware.vim25.TaskFilterSpecByTime;
import com.vmware.vim25.TaskFilterSpecTimeOption;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskReason;
import com.vmware.vim25.TaskReasonUser;
import com.vmware.vim25.VmAcquiredTicketEvent;
import com.vmware.vim25.VmAutoRenameEvent;
import com.vmware.vim25.VmBeingClonedEvent;
import com.vmware.vim25.VmBeingClonedNoFolderEvent;
import com.vmware.vim25.VmBeingDeployedEvent;
import com.vmware.vim25.VmBeingHotMigratedEvent;
import com.vmware.vim25.VmBeingMigratedEvent;
import com.vmware.vim25.VmBeingRelocatedEvent;
import com.vmware.vim25.VmCloneFailedEvent;
import com.vmware.vim25.VmClonedEvent;
import com.vmware.vim25.VmDeployFailedEvent;
import com.vmware.vim25.VmDeployedEvent;
import com.vmware.vim25.VmDiskFailedEvent;
import com.vmware.vim25.VmEvent;
import com.vmware.vim25.VmFailedMigrateEvent;
import com.vmware.vim25.VmFailedRelayoutEvent;
import com.vmware.vim25.VmFailedStartingSecondaryEvent;
import com.vmware.vim25.VmFailedToPowerOffEvent;
import com.vmware.vim25.VmFailedToPowerOnEvent;
import com.vmware.vim25.VmFailedToRebootGuestEvent;
import com.vmware.vim25.VmFailedToResetEvent;
import com.vmware.vim25.VmFailedToShutdownGuestEvent;
import com.vmware.vim25.VmFailedToStandbyGuestEvent;
import com.vmware.vim25.VmFailedToSuspendEvent;
import com.vmware.vim25.VmFaultToleranceStateChangedEvent;
import com.vmware.vim25.VmFaultToleranceVmTerminatedEvent;
import com.vmware.vim25.VmHealthMonitoringStateChangedEvent;
import com.vmware.vim25.VmMigratedEvent;
import com.vmware.vim25.VmNoNetworkAccessEvent;
import com.vmware.vim25.VmPrimaryFailoverEvent;
import com.vmware.vim25.VmRenamedEvent;
import com.vmware.vim25.VmResourcePoolMovedEvent;
import com.vmware.vim25.VmRestartedOnAlternateHostEvent;
import com.vmware.vim25.VmStaticMacConflictEvent;
import com.vmware.vim25.mo.EventHistoryCollector;
import com.vmware.vim25.mo.EventManager;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.TaskHistoryCollector;
import com.vmware.vim25.mo.TaskManager;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.sql.Date;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Used as one shared instance from getInstance. The per-host fields are overwritten by each call
 * to the public fetchvCenterLogs, so they hold the settings of the most recent host.
 */
public class VCenterTaskScheduler	{

	private static final Logger LOGGER = Logger.getLogger(VCenterTaskScheduler.class.getName());
	
	/**
	 * Path segment that formURL appends after the host and optional port.
	 */
	private static final String APIFOLDER = "sdk";
	
	/**
	 * Maps a service URL built by formURL to a vCenter session string, so a later fetch for the
	 * same URL can resume that session instead of logging in again. It is static, so it outlives a
	 * single fetch and is shared by every host.
	 */
	private static HashMap<String, String> sessionMap = new HashMap<String, String>();
	
	private Long hostId = null;
	private String hostName = null;
	private String dnsName = null;
	private String hostType = null;
	private String userName = null;
	private String password = null;
	
	/**
	 * Truncates a time to the start of its hour, e.g. 14:37:12 becomes 14:00:00; used for the HOUR
	 * field of both events and tasks.
	 */
	private final FastDateFormat hourDf = FastDateFormat.getInstance("yyyy-MM-dd HH:00:00");
	/**
	 * Epoch milliseconds held as a string. It is read from LAST_MSG_TIME, used by setTime as the
	 * window start, raised by addLogToFile to the newest record time and written back after the
	 * fetch.
	 */
	private String str_last_msg_time = null;
	/**
	 * Minutes between scans, read from MON_INTERVAL.
	 */
	private Long mon_interval;

	private String protocol=null;

	/**
	 * Current vCenter connection; replaced by initAll on each fetch and by shutdown while it logs
	 * cached sessions out.
	 */
	private ServiceInstance serverInstance=null;

	private String serviceURL=null;

	private int port;

	private TaskManager taskManager=null;
	private EventManager eventManager=null;
	private TaskHistoryCollector taskCollector=null;
	private EventHistoryCollector eventCollector=null;

	/**
	 * Window bounds set by setTime. Both history collector filters read them, so setTime must run
	 * before initAll creates the collectors.
	 */
	private Calendar startDate = null;

	private Calendar endDate = null;

	private final NotificationManager notifyManager = NotificationManager.getInstance();
	private static VCenterTaskScheduler instance = null;
	/**
	 * Receives every finished record map from addLogToFile.
	 */
	private RecordReader recordReader = new RecordReader();
	/**
	 * Built at the start of each public fetch and set to null in its finally block; addLogToFile
	 * skips field extraction while it is null.
	 */
	private LogFieldExtractor logFieldExtractor;

	/**
	 * Maps an event class simple name to a severity string. It is loaded once from the
	 * vCenterEvent table when the class loads; if the query fails the map stays empty and
	 * parseEventFields falls back to its default severity.
	 */
	private static HashMap<String, String> eventSevMap = new HashMap<String, String>();
	static{
		try{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("vCenterEvent"));
			sql.addSelectColumn(Column.getColumn("vCenterEvent", "*"));
			DataObject hostDO = DataAccess.get(sql);
			if (hostDO != null && !hostDO.isEmpty()) {
				Iterator<?> keyIT = hostDO.getRows("vCenterEvent");
				while (keyIT.hasNext()) {
					Row row = (Row)keyIT.next();
					// Only EVENTNAME and SEVERITY are kept from each row; a repeated EVENTNAME
					// keeps the severity of the last row read.
					eventSevMap.put((String)row.get("EVENTNAME"), (String)row.get("SEVERITY"));
				}
			}
		}catch(Exception e){
			// A failed load is only logged, so the class still loads with an empty severity map.
			LOGGER.log(Level.INFO, e.getMessage(),e);
		}
		
	}

	/**
	 * Creates the instance lazily under the class lock, so two first callers cannot each create an
	 * instance.
	 */
	public static VCenterTaskScheduler getInstance() {
		synchronized (VCenterTaskScheduler.class) {
			if (instance == null) {
				instance = new VCenterTaskScheduler();
			}
		}
		return instance;
	}
	
	/**
	 * Runs one collection cycle for the device in the config: it loads the device's rows, fetches,
	 * then stores the status, next scan time and new last message time. Any exception while
	 * loading or saving is logged and the cycle ends without updating the database.
	 */
	public void fetchvCenterLogs(JDKCollectorConfigInfo jdkCollectorConfigInfo) 
	{
		try {
			// A failure here only leaves the extractor null; collection still goes ahead without
			// extracted fields.
			this.logFieldExtractor = new LogFieldExtractor(FormatUtil.getFormatId("vCenter"), null);
		} catch (Exception exp) {
			LOGGER.log(Level.INFO,"Exception occured during the fetchvCenterLogs");
			LOGGER.log(Level.INFO,exp.getMessage(), exp);
		}
		// hostName is the device name and is what formURL puts into the service URL; dnsName, read
		// below, only labels the records.
		hostName=jdkCollectorConfigInfo.getDeviceName();
		long next_scan_time = 0;
		try{
			String[] host_id = {"HOST_ID"};
			SelectQueryImpl hostSql = new SelectQueryImpl(Table.getTable("AddOnHosts"));
			hostSql.addSelectColumn(Column.getColumn("AddOnHosts", "*"));
			hostSql.addSelectColumn(Column.getColumn("AddOnHostDetails", "*"));
			hostSql.addSelectColumn(Column.getColumn("HostDetails", "*"));
			// Joins both detail tables to AddOnHosts on HOST_ID and HOSTID and filters on the
			// device id from the config, so the first row of each table belongs to this host.
			hostSql.addJoin(new Join(Table.getTable("AddOnHosts"), Table.getTable("AddOnHostDetails"),host_id, host_id, 1));
			hostSql.addJoin(new Join(Table.getTable("AddOnHosts"), Table.getTable("HostDetails"),new String[]{"HOSTID"}, host_id, 1));
			hostSql.setCriteria(new Criteria(Column.getColumn("AddOnHosts", "HOSTID"), jdkCollectorConfigInfo.getDeviceID(), 0));
			DataObject hostDO = DataAccess.get(hostSql);
			Row hostRow = hostDO.getFirstRow("AddOnHosts");
			Row hostDetailsRow = hostDO.getFirstRow("AddOnHostDetails");
			Row hostDetails = hostDO.getFirstRow("HostDetails");
			this.hostId = (Long)hostRow.get("HOSTID");
			this.dnsName = (String)hostRow.get("DNS_NAME");
			this.hostType = (String)hostDetailsRow.get("HOST_TYPE");
			this.userName = (String)hostDetailsRow.get("USERNAME");
			EnDecryptImplSingleton.getInstance();
			// The decrypted password is held in this field and is used by initAll only when no
			// cached session works.
			this.password = CryptoUtil.decrypt((String)hostDetailsRow.get("PASSWORD"));
			this.mon_interval = (Long)hostDetailsRow.get("MON_INTERVAL");
			this.str_last_msg_time = (String)hostDetailsRow.get("LAST_MSG_TIME");
			this.protocol = (String)hostDetailsRow.get("PROTOCOL");
			// PORT is stored as a string; a non-numeric value throws here and the outer catch ends
			// the cycle.
			this.port = Integer.valueOf((String) hostDetailsRow.get("PORT"));
			long current_time = System.currentTimeMillis();
			// Computed from the time before fetching, so the fetch duration does not push the next
			// scan back; e.g. a MON_INTERVAL of 5 gives now plus 300000 ms.
			next_scan_time = current_time + ( mon_interval * 60 * 1000 );
			try{
				// Status 1 is stored when the connection and both fetches ran; 2 is stored when
				// initAll could not connect or an exception escaped the fetch.
				if(fetchvCenterLogs()){
					 hostDetailsRow.set("LOG_COLLECTION_STATUS",new Integer(1));	
				}else{
					 hostDetailsRow.set("LOG_COLLECTION_STATUS",new Integer(2));
				}			
			}catch(Exception e){
				LOGGER.log(Level.INFO, e.getMessage(),e);
				hostDetailsRow.set("LOG_COLLECTION_STATUS",new Integer(2));
			}
			// NEXT_SCAN_TIME is stored as a string of epoch milliseconds.
			hostDetailsRow.set("NEXT_SCAN_TIME",Long.toString(next_scan_time));
			// The same high-water mark goes to both tables. If no record was processed, it is the
			// value read earlier, unchanged.
			hostDetailsRow.set("LAST_MSG_TIME",str_last_msg_time);
			hostDetails.set("LAST_MSG_TIME",str_last_msg_time);
			hostDO.updateRow(hostDetailsRow);
			hostDO.updateRow(hostDetails);
			DataAccess.update(hostDO);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, e.getMessage(),e);
			return;
		}finally{
			// Dropped after every cycle, whether it succeeded or failed, so the next call builds a
			// fresh extractor.
			logFieldExtractor = null;
		}
	}

	/**
	 * Order matters: setTime fixes the window that the collectors built in initAll filter on, and
	 * events are drained before tasks. Returns false only when no connection could be made; errors
	 * while fetching are handled inside the fetch loops.
	 */
	private boolean fetchvCenterLogs() throws Exception
	{
		setTime();
		if(initAll()) {
			fetchAllEvents();
			fetchAllTasks();
			return true;
		}
		return false;
	}

	private void setTime()
	{
		long logTime;
		long last_msg_time = 0;
		// lastFetchTime is in hours and defaults to 1, which gives a window of 3600000 ms.
		logTime = Long.parseLong(System.getProperty("lastFetchTime","1"))*60*60*1000;
		// a last message time older than the fetch window is ignored and the window is used instead
		if((str_last_msg_time != null) && (!("".equals(str_last_msg_time)))){
			last_msg_time = Long.parseLong(str_last_msg_time);
			// Example with a 1-hour window: a last time 30 minutes old is kept as the start, while
			// one 2 hours old is reset to 0, so the start falls back to now minus 1 hour.
			last_msg_time = ((System.currentTimeMillis()) - last_msg_time) > logTime ? 0 : last_msg_time;
		}
		// A first run, or a last message time older than the window, therefore looks back exactly
		// one window; records older than that start are not fetched.
		long start_time = last_msg_time != 0 ? last_msg_time : (System.currentTimeMillis() - logTime);
		long end_time = System.currentTimeMillis();
		// The java.sql.Date only carries the milliseconds here; the resulting Calendars use the
		// default time zone.
		this.startDate = dateToCalendarConverter(new Date(start_time));
		this.endDate = dateToCalendarConverter(new Date(end_time));

		// The start and end are only logged; nothing below changes the window.
		long lmtime = start_time;
		Calendar cal = Calendar.getInstance();
		FastDateFormat sdf = FastDateFormat.getInstance("MMM dd yyyy HH:mm");
		cal.setTimeInMillis(lmtime);
		LOGGER.log(Level.INFO,"Schedule start time "+sdf.format(cal.getTime()));

		lmtime = end_time;
		cal.setTimeInMillis(lmtime);
		LOGGER.log(Level.INFO,"Schedule end time "+sdf.format(cal.getTime()));
	}

	private Calendar dateToCalendarConverter(final Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		return cal;
	}

	/**
	 * Needs serverInstance connected and startDate and endDate already set; both collectors are
	 * created over the same window.
	 */
	private void createCollectors() throws Exception
	{
		taskManager = serverInstance.getTaskManager();
		eventManager = serverInstance.getEventManager();
		createEventHistoryCollector();
		createTaskHistoryCollector();
	}

	/**
	 * Tries the cached session string for this URL first. If that fails for any reason, the entry
	 * is dropped and a fresh login with the stored user name and password is made, and its session
	 * string is cached. Returns true only after collectors were created on one of the two paths;
	 * any exception that reaches the outer catches is logged and yields false.
	 */
	private boolean initAll()
	{
		boolean connectionSuccess=false;

		serviceURL = formURL(protocol,hostName,port);

		LOGGER.log(Level.INFO,"vCenter sessionMap : " + sessionMap.keySet());
		try {						
			if(sessionMap.containsKey(serviceURL)) {
				try {
					// Resumes with the cached session string rather than with the credentials.
					serverInstance = new ServiceInstance(new URL(serviceURL),sessionMap.get(serviceURL), false);
					if(serverInstance != null) {
						createCollectors();
						connectionSuccess=true;
					}
				} catch (InvalidState e) {
					// The cached entry is removed first, so the next fetch will not try this
					// session string again even if the logout below throws.
					sessionMap.remove(serviceURL);
					serverInstance.getServerConnection().logout();
					LOGGER.log(Level.INFO,"vCenter session reached InvalidState");
				} catch(Exception e) {
					sessionMap.remove(serviceURL);
					LOGGER.log(Level.INFO,e.getMessage(),e);
				}
			}
			// Reached on first contact with this URL or after the cached session failed.
			if(!connectionSuccess) {
				serverInstance = new ServiceInstance(new URL(serviceURL),userName,password, false);
				if(null != serverInstance) {
					createCollectors();
					connectionSuccess=true;
				}
				// Caches the new session string for the next fetch of the same URL, replacing any
				// earlier entry for that key.
				sessionMap.put(serviceURL, serverInstance.getServerConnection().getSessionStr());
			}
		} catch (RemoteException e1) {
			LOGGER.log(Level.INFO,e1.getMessage(),e1);
		} catch (MalformedURLException e) {
			LOGGER.log(Level.INFO,e.getMessage(),e);
		} catch(Exception e) {
			LOGGER.log(Level.INFO,e.getMessage(),e);
		}

		return connectionSuccess;
	}

	private void createTaskHistoryCollector() throws RemoteException
	{
		// Filters on completion time, so only tasks that finished inside the window are read.
		TaskFilterSpec taskFilter = new TaskFilterSpec();
		TaskFilterSpecByTime task = new TaskFilterSpecByTime();
		task.setBeginTime(startDate);
		task.setEndTime(endDate);
		task.setTimeType(TaskFilterSpecTimeOption.completedTime);
		taskFilter.setTime(task);
		this.taskCollector = this.taskManager.createCollectorForTasks(taskFilter);
		// fetchAllTasks reads from this collector in batches of 50.
		this.taskCollector.setCollectorPageSize(1000);
		
	}

    /**
     * Reads batches until the collector returns null or an empty array. A NullPointerException,
     * whether from reading or from handling any task, ends task collection at once. Other
     * exceptions are logged and the loop reads the next batch, so the rest of the current batch is
     * skipped.
     */
    private void fetchAllTasks() {
    	 Hashtable<String, Object> tasksMap = null;    	
		while(true)
		{
			
			try 
			{
				TaskInfo[] tasks = taskCollector.readNextTasks(50);
				if(tasks ==null || tasks.length == 0){
					break;
				}
				LOGGER.log(Level.INFO,"task count is "+tasks.length);
				
				for(int i=0;i<tasks.length;i++)
				{
					TaskInfo task = tasks[i];
					tasksMap = parseTasks(task);
					addLogToFile(tasksMap);
				}
				
			
			} catch(NullPointerException nexp) {
				LOGGER.log(Level.INFO,nexp.getMessage(),nexp);
				return;
			} catch(Exception e) {
				LOGGER.log(Level.INFO,e.getMessage(),e);
			}	
		}
		LOGGER.log(Level.INFO,"task count is empty");	
		
	}
		
	
	/**
	 * TYPE is always set, even for a null task; other fields follow only when the task and the
	 * value are non-null. Any exception, e.g. from a task with no entity, is logged and the fields
	 * collected so far are returned.
	 */
	private  Hashtable<String, Object> parseTasks(TaskInfo task) {
    	
		Hashtable<String, Object> tasksMap = new Hashtable<String, Object>(); 
		try {
			tasksMap.put("TYPE", "TASK");			
			if(task!=null){
				
				if(null!= task.getName()){
					tasksMap.put("TASK", task.getName());					
				}
				if(null != task.getEntityName()){
					tasksMap.put("TARGET", task.getEntityName());					
				}
				if(null != task.getEntity().getType()){
					tasksMap.put("TARGETTYPE", task.getEntity().getType());					
				}
				// The description id, not a formatted sentence, becomes MESSAGE, which
				// addLogToFile passes to the field extractor.
				if(null != task.getDescriptionId()){
					tasksMap.put("MESSAGE", task.getDescriptionId());
				}
				if(null != task.getStartTime()){
					tasksMap.put("STARTTIME",task.getStartTime().getTimeInMillis());					
				}
				// TIME comes only from the complete time, and addLogToFile unboxes TIME, so it
				// relies on this entry being set.
				if(null != task.getCompleteTime()){
					Calendar endTime = task.getCompleteTime();
					tasksMap.put("ENDTIME",endTime.getTimeInMillis());
					tasksMap.put("TIME",endTime.getTimeInMillis());					
					tasksMap.put("HOUROFDAY", "" + endTime.get(Calendar.HOUR_OF_DAY));
					tasksMap.put("HOUR",hourDf.format(endTime.getTime()));
				}			
				if(null != task.getState() ){				
					tasksMap.put("STATE", task.getState());					
				}
				TaskReason reason = task.getReason();
				
				// Only tasks started by a user carry a user name; other reasons leave USERNAME
				// out.
				if(reason != null && reason instanceof TaskReasonUser){
					tasksMap.put("USERNAME",((TaskReasonUser)reason).getUserName());
				}
				if(task.getError() != null){
					tasksMap.put("ERRORMESSAGE",task.getError().getLocalizedMessage() );		
				}
			}

			
		} catch(Exception e) {
			LOGGER.log(Level.INFO, e.getMessage(),e);
		}
		return tasksMap;
	}
     

    
    /**
     * Filters events whose time falls between startDate and endDate; fetchAllEvents reads from
     * this collector in batches of 100.
     */
    private void createEventHistoryCollector() throws RemoteException
	{
    	EventFilterSpec eventFilter = new EventFilterSpec();
    	EventFilterSpecByTime event = new EventFilterSpecByTime();
    	event.setBeginTime(startDate);
    	event.setEndTime(endDate);
    	eventFilter.setTime(event);
		this.eventCollector = this.eventManager.createCollectorForEvents(eventFilter);
		this.eventCollector.setCollectorPageSize(1000);
	}
    
    /**
     * Same loop as fetchAllTasks with batches of 100: a null or empty batch ends it, a
     * NullPointerException ends event collection, and any other exception skips the rest of the
     * batch and reads the next one.
     */
    private void fetchAllEvents() 
    { 
		Hashtable<String, Object> eventsMap = null;		
		
		while(true) 
		{
			try
			
			{
				Event[] events = eventCollector.readNextEvents(100);
				if(events ==null || events.length == 0) {
					break;
				}
				LOGGER.log(Level.INFO,"No of events received is :"+events.length);
				for(int i=0;i<events.length;i++)
				{
					com.vmware.vim25.Event event = events[i];					
					eventsMap = parseEventFields(event);
					addLogToFile(eventsMap);					
				}

			} catch(NullPointerException e) {
				LOGGER.log(Level.INFO,e.getMessage(),e);
				return;
			} catch(Exception e) {
				LOGGER.log(Level.INFO,e.getMessage(),e);		
			}

		}
		LOGGER.log(Level.INFO,"Event count is empty");
	
	}
    
    /**
     * Finishes a record and hands it on. It raises str_last_msg_time to the larger of TIME and the
     * current mark, adds host fields, extracts fields from MESSAGE and counts the record. Example:
     * a mark of 1000 and a TIME of 1500 give a mark of 1500, and a later TIME of 1200 leaves it at
     * 1500.
     */
    private void addLogToFile(final Hashtable<String, Object> paramMap) {
    	if(paramMap.isEmpty()) {
    		return;
    	}

    	Calendar cal;
    	FastDateFormat sdf;
    	// TIME must be present in the map, since it is unboxed here.
    	long last_time = (long)paramMap.get("TIME");
    	// A missing mark counts as 0, so the first record always sets it.
    	if(null == str_last_msg_time){
    	str_last_msg_time = "0";
    	}
    	last_time = (last_time > Long.valueOf(str_last_msg_time)? last_time : Long.valueOf(str_last_msg_time) );
    	str_last_msg_time = last_time+"";
    	cal = Calendar.getInstance();
    	sdf = FastDateFormat.getInstance("MMM dd yyyy HH:mm");
    	cal.setTimeInMillis((long)paramMap.get("TIME"));
    	LOGGER.log(Level.FINER, "Last msg time is : "+sdf.format(cal.getTime()));
    	new Log();
    	// Rewrites TIME with the same milliseconds that were read above.
    	paramMap.put("TIME",cal.getTimeInMillis());
		paramMap.put("HOSTID",this.hostId);

		// HOSTNAME carries the DNS name, not the device name used for the connection.
		paramMap.put("HOSTNAME", this.dnsName);
		paramMap.put("HOSTTYPE", this.hostType);

		if(logFieldExtractor!=null)
		{
			// Runs before processLogs, so anything the extractor adds to the map goes along with
			// the record.
			logFieldExtractor.extractFields(paramMap, (String)paramMap.get("MESSAGE"));
		}
		
		// Counted once per record under the literal "VCenter" key and this host id, before the
		// record is processed.
		ELALFCacheHandler.incrementCount("VCenter", this.hostId);
		recordReader.processLogs(this.hostType, paramMap);
	}
    
    /**
     * Builds the fields common to all events, then mapEventType adds fields for the event's
     * category and subtype. The simple name of the event's class serves both as EVENTNAME and as
     * the key for severity.
     */
    private  Hashtable<String, Object> parseEventFields(Event event) {
    	
		Hashtable<String, Object> eventsMap = new Hashtable<String, Object>();	
		eventsMap.put("TYPE", "EVENT");
		String message=event.getFullFormattedMessage();
		String eventName = event.getClass().getSimpleName();		
		eventsMap.put("EVENTNAME", eventName);
		eventsMap.put("USERNAME",event.getUserName());
		eventsMap.put("MESSAGE", message);
		Calendar cal = event.getCreatedTime();
		eventsMap.put("TIME", cal.getTimeInMillis());			
		eventsMap.put("HOUROFDAY", "" + cal.get(Calendar.HOUR_OF_DAY));
		eventsMap.put("HOUR",hourDf.format(cal.getTime()));
		LOGGER.log(Level.FINER,"Event received is : "+eventName);		
		// Matches the first dotted IPv4 address whose four parts are each 0 to 255; the \b anchors
		// keep a match from starting or ending inside a longer run of digits.
		String IPADDRESS_PATTERN = "\\b(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\b";
		try {
			Pattern pattern = Pattern.compile(IPADDRESS_PATTERN);
			Matcher matcher = pattern.matcher(message);
			if (matcher.find()) {			
				// Only the first address found in the message is stored, even when it holds
				// several.
				eventsMap.put("REMOTEIP",matcher.group());
			}
			
		} catch(Exception e) {
			LOGGER.log(Level.INFO,e.getMessage(),e);
		}		
		if (null != event.getComputeResource()) {
			eventsMap.put("COMPUTERRESOURCE", event.getComputeResource().getName());
		}
		if (null != event.getDatacenter()) {
			eventsMap.put("DATACENTER", event.getDatacenter().getName());	
		}
		if (null != event.getDs()) {
			eventsMap.put("DATASTORE", event.getDs().getName());				
		}
		if (null != event.getDvs()) {
			eventsMap.put("DVS",event.getDvs().getName());
		}
		if (null != event.getHost()) {
			eventsMap.put("VMHOST",event.getHost().getName());			
		}
		if (null != event.getNet()) {
			eventsMap.put("NETWORK",event.getNet().getName());			
		}		
		if (null != event.getVm()) {
			eventsMap.put("VIRTUALMACHINE",event.getVm().getName());
		}
		// Events whose class name has no row in vCenterEvent get the fixed severity "6".
		if(eventSevMap.containsKey(eventName)) {
			eventsMap.put("SEVERITY",eventSevMap.get(eventName));
		}
		else {
			eventsMap.put("SEVERITY","6");
		}
		
		// Category and subtype fields are added after the common ones.
		this.mapEventType(event, eventsMap);
		return eventsMap;
    	
    }
    
    /**
     * The first matching category wins and sets OBJECTTYPE; an event in none of these categories
     * keeps only the common fields.
     */
    private void mapEventType(Event event,Hashtable<String, Object> eventsMap){
    	
		if(event instanceof HostEvent) {	
			eventsMap.put("OBJECTTYPE","Host");
			parseHostEvents(event,eventsMap);
		} else if(event instanceof VmEvent) {	
			eventsMap.put("OBJECTTYPE","VM");
			parseVMEvents(event,eventsMap);
		}else if(event instanceof ClusterEvent) {	
			eventsMap.put("OBJECTTYPE","Cluster");
			parseClusterEvent(event,eventsMap);
		}else if(event instanceof DatastoreEvent) {	
			eventsMap.put("OBJECTTYPE","DataStore");
			parseDataStoreEvent(event,eventsMap);
		} else if(event instanceof ResourcePoolEvent) {	
			eventsMap.put("OBJECTTYPE","ResourcePool");
			parseResourcePoolEvent(event,eventsMap);
		}else if(event instanceof DatacenterEvent) {	
			eventsMap.put("OBJECTTYPE","DataCenter");
			parseDataCenterEvent(event,eventsMap);
		}else if(event instanceof PermissionEvent) {	
			eventsMap.put("OBJECTTYPE","Permission");
			parsePermissionEvent(event,eventsMap);
		}else if(event instanceof RoleEvent) {	
			eventsMap.put("OBJECTTYPE","Role");
			parseRoleEvents(event,eventsMap);
		}
    }
    
    /**
     * Only a status change adds fields: the old and new cluster status as OLDVALUE and NEWVALUE.
     */
    private void parseClusterEvent(Event event, Hashtable<String, Object> eventsMap) {
		if(event instanceof ClusterStatusChangedEvent) {
			eventsMap.put("OLDVALUE",((ClusterStatusChangedEvent)event).getOldStatus());
			eventsMap.put("NEWVALUE",((ClusterStatusChangedEvent)event).getNewStatus());			
		}

	}
    
    /**
     * Added and updated roles record the role name and their privileges joined by formRoleString;
     * a removed role records only its name.
     */
    private void parseRoleEvents(Event event, Hashtable<String, Object> eventsMap) {
		if(event instanceof RoleAddedEvent) {
			String[] roleList = ((RoleAddedEvent)event).getPrivilegeList();
			eventsMap.put("ROLE",((RoleAddedEvent)event).getRole().getName());
			eventsMap.put("ROLELIST",formRoleString(roleList));
		} else if(event instanceof RoleUpdatedEvent) {
			String[] roleList = ((RoleUpdatedEvent)event).getPrivilegeList();
			eventsMap.put("ROLE",((RoleUpdatedEvent)event).getRole().getName());
			eventsMap.put("ROLELIST",formRoleString(roleList));
		} else if(event instanceof RoleRemovedEvent) {
			eventsMap.put("ROLE",((RoleRemovedEvent)event).getRole().getName());
		}
	}

	/**
	 * Puts ", " between items and nothing after the last one; e.g. {"A","B","C"} gives "A, B, C".
	 */
	private String formRoleString(String[] roleList) {
		StringBuffer buffer=new StringBuffer();
		
		int j = roleList.length-1;
		for(int i=0;  i<roleList.length;  i++) {
			buffer.append(roleList[i]);
			if(i!=j) {
				buffer.append(", ");
			}
		}
		return buffer.toString();
	}

	/**
	 * Each pool subtype records the pool name; a move also records the old and new parent names as
	 * SOURCE and DESTINATION.
	 */
	private void parseResourcePoolEvent(Event event,
			Hashtable<String, Object> eventsMap) {
		
		if(event instanceof ResourcePoolEvent) {
			if(event instanceof ResourcePoolCreatedEvent){
				eventsMap.put("RESOURCEPOOL",((ResourcePoolCreatedEvent)event).getResourcePool().getName());
			}
			else if(event instanceof ResourcePoolDestroyedEvent){
				eventsMap.put("RESOURCEPOOL",((ResourcePoolDestroyedEvent)event).getResourcePool().getName());
			}			
			else if(event instanceof ResourcePoolMovedEvent){
				eventsMap.put("RESOURCEPOOL",((ResourcePoolMovedEvent)event).getResourcePool().getName());
				eventsMap.put("SOURCE",((ResourcePoolMovedEvent)event).getOldParent().getName());
				eventsMap.put("DESTINATION",((ResourcePoolMovedEvent)event).getNewParent().getName());
			}		
			else if(event instanceof ResourcePoolReconfiguredEvent){
				eventsMap.put("RESOURCEPOOL",((ResourcePoolReconfiguredEvent)event).getResourcePool().getName());
			}			
		}
		
	}

	/**
	 * Each host subtype adds its own keys. OLDVALUE and NEWVALUE hold the before and after values,
	 * and DUPLICATE1 and DUPLICATE2 hold the two clashing values. Subtypes not listed add nothing.
	 */
	private  void parseHostEvents(Event event, Hashtable<String, Object> eventsMap) {
		if(event instanceof HostCnxFailedAlreadyManagedEvent) {
			eventsMap.put("SERVER",((HostCnxFailedAlreadyManagedEvent)event).getServerName());
			
		} else if(event instanceof HostDisconnectedEvent) {
			eventsMap.put("REASON",((HostDisconnectedEvent)event).getReason());			
			
		} else if(event instanceof HostInventoryFullEvent) {
			eventsMap.put("CAPACITY",((HostInventoryFullEvent)event).getCapacity());			
						
		} else if(event instanceof HostIpChangedEvent){
			eventsMap.put("OLDVALUE",((HostIpChangedEvent)event).getOldIP());
			eventsMap.put("NEWVALUE",((HostIpChangedEvent)event).getNewIP());
			
		} else if(event instanceof HostIpInconsistentEvent) {
			eventsMap.put("DUPLICATE1",((HostIpInconsistentEvent)event).getIpAddress());
			eventsMap.put("DUPLICATE2",((HostIpInconsistentEvent)event).getIpAddress2());
				
		} else if(event instanceof HostMonitoringStateChangedEvent) {
			eventsMap.put("STATE",((HostMonitoringStateChangedEvent)event).getState());
			
		} else if(event instanceof HostNoAvailableNetworksEvent) {
			eventsMap.put("IPS",((HostNoAvailableNetworksEvent)event).getIps());
			
		} else if(event instanceof HostShortNameInconsistentEvent) {
			eventsMap.put("DUPLICATE1",((HostShortNameInconsistentEvent)event).getShortName());
			eventsMap.put("DUPLICATE2",((HostShortNameInconsistentEvent)event).getShortName2());
			
		} else if(event instanceof HostShutdownEvent) {
			eventsMap.put("REASON",((HostShutdownEvent)event).getReason());
		
		} else if(event instanceof HostIsolationIpPingFailedEvent) {
			eventsMap.put("ISOLATIONIP",((HostIsolationIpPingFailedEvent)event).getIsolationIp());
		
		} else if(event instanceof HostStatusChangedEvent) {
			eventsMap.put("OLDVALUE",((HostStatusChangedEvent)event).getOldStatus());
			eventsMap.put("NEWVALUE",((HostStatusChangedEvent)event).getNewStatus());
		
		} else if(event instanceof HostSyncFailedEvent){
			eventsMap.put("REASON",((HostSyncFailedEvent)event).getReason());
		}
	}

	/**
	 * Tested top to bottom and only the first matching subtype adds fields, so a subtype that
	 * extends another listed type gets the fields of whichever test comes first.
	 */
	private  void parseVMEvents(Event event, Hashtable<String, Object> eventsMap) {
		if(event instanceof VmAcquiredTicketEvent) {
			eventsMap.put("TICKETTYPE",((VmAcquiredTicketEvent)event).getTicketType());
			
		} else if(event instanceof VmAutoRenameEvent){
			eventsMap.put("OLDVALUE",((VmAutoRenameEvent)event).getOldName());
			eventsMap.put("NEWVALUE",((VmAutoRenameEvent)event).getNewName());
			
		} else if(event instanceof VmBeingClonedEvent){
			eventsMap.put("DESTINATIONFOLDER",((VmBeingClonedEvent)event).getDestName());
			eventsMap.put("DESTINATIONHOST",((VmBeingClonedEvent)event).getDestHost());
		
		} else if(event instanceof VmBeingClonedNoFolderEvent){
			eventsMap.put("DESTINATIONFOLDER",((VmBeingClonedNoFolderEvent)event).getDestName());
			eventsMap.put("DESTINATIONHOST",((VmBeingClonedNoFolderEvent)event).getDestHost());
			
		} else if(event instanceof VmBeingDeployedEvent){
			eventsMap.put("TEMPLATE",((VmBeingDeployedEvent)event).getSrcTemplate().getName());
			
		} else if(event instanceof VmBeingHotMigratedEvent){
			eventsMap.put("DESTINATIONHOST",((VmBeingHotMigratedEvent)event).getDestHost().getName());
			eventsMap.put("DESTINATIONDATACENTER",((VmBeingHotMigratedEvent)event).getDestDatacenter().getName());
			
		}else if(event instanceof VmBeingMigratedEvent){
			eventsMap.put("DESTINATIONHOST",((VmBeingMigratedEvent)event).getDestHost().getName());
			eventsMap.put("DESTINATIONDATACENTER",((VmBeingMigratedEvent)event).getDestDatacenter().getName());
			
		}else if(event instanceof VmBeingRelocatedEvent){
			eventsMap.put("DESTINATIONHOST",((VmBeingRelocatedEvent)event).getDestHost().getName());
						
		} else if(event instanceof VmClonedEvent){
			eventsMap.put("SOURCEVM",((VmClonedEvent)event).getSourceVm().getName());
			
		} else if(event instanceof VmCloneFailedEvent){
			// Failure reasons are stored as their toString text, unlike the host reasons, which
			// are stored as returned.
			eventsMap.put("REASON",((VmCloneFailedEvent)event).getReason().toString());
					
		} else if(event instanceof VmDeployedEvent){
			eventsMap.put("TEMPLATE",((VmDeployedEvent)event).getSrcTemplate().getName());
						
		} else if(event instanceof VmDeployFailedEvent){
			eventsMap.put("REASON",((VmDeployFailedEvent)event).getReason().toString());
			
		} else if(event instanceof VmDiskFailedEvent){
			eventsMap.put("DISK",((VmDiskFailedEvent)event).getDisk());
			
		} else if(event instanceof VmFailedMigrateEvent){
			eventsMap.put("DESTINATIONHOST",((VmFailedMigrateEvent)event).getDestHost().getName());
						
		} else if(event instanceof VmFailedRelayoutEvent){
			eventsMap.put("REASON",((VmFailedRelayoutEvent)event).getReason().toString());
						
		} else if(event instanceof VmFailedStartingSecondaryEvent){
			eventsMap.put("REASON",((VmFailedStartingSecondaryEvent)event).getReason().toString());
			
		} else if(event instanceof VmFailedToPowerOffEvent){
			eventsMap.put("REASON",((VmFailedToPowerOffEvent)event).getReason().toString());
						
		} else if(event instanceof VmFailedToPowerOnEvent){
			eventsMap.put("REASON",((VmFailedToPowerOnEvent)event).getReason().toString());
			
		} else if(event instanceof VmFailedToRebootGuestEvent){
			eventsMap.put("REASON",((VmFailedToRebootGuestEvent)event).getReason().toString());
			
		} else if(event instanceof VmFailedToResetEvent){
			eventsMap.put("REASON",((VmFailedToResetEvent)event).getReason().toString());
			
		} else if(event instanceof VmFailedToShutdownGuestEvent){
			eventsMap.put("REASON",((VmFailedToShutdownGuestEvent)event).getReason().toString());
		
		} else if(event instanceof VmFailedToStandbyGuestEvent){
			eventsMap.put("REASON",((VmFailedToStandbyGuestEvent)event).getReason().toString());
		
		} else if(event instanceof VmFailedToSuspendEvent){
			eventsMap.put("REASON",((VmFailedToSuspendEvent)event).getReason().toString());
		
		} else if(event instanceof VmFaultToleranceStateChangedEvent){
			eventsMap.put("OLDVALUE",((VmFaultToleranceStateChangedEvent)event).getOldState());
			eventsMap.put("NEWVALUE",((VmFaultToleranceStateChangedEvent)event).getNewState());
		
		} else if(event instanceof VmFaultToleranceVmTerminatedEvent){
			eventsMap.put("REASON",((VmFaultToleranceVmTerminatedEvent)event).getReason());
		
		} else if(event instanceof VmHealthMonitoringStateChangedEvent){
			eventsMap.put("STATE",((VmHealthMonitoringStateChangedEvent)event).getState());
			
		} else if(event instanceof VmMigratedEvent){
			eventsMap.put("SOURCEHOST",((VmMigratedEvent)event).getSourceHost().getName());
	
		} else if(event instanceof VmNoNetworkAccessEvent){
			eventsMap.put("DESTINATIONHOST",((VmNoNetworkAccessEvent)event).getDestHost().getName());
			
		} else if(event instanceof VmPrimaryFailoverEvent){
			eventsMap.put("REASON",((VmPrimaryFailoverEvent)event).getReason());
		
		} else if(event instanceof VmRenamedEvent){
			eventsMap.put("OLDVALUE",((VmRenamedEvent)event).getOldName());
			eventsMap.put("NEWVALUE",((VmRenamedEvent)event).getNewName());
	
		} else if(event instanceof VmResourcePoolMovedEvent){
			eventsMap.put("SOURCE",((VmResourcePoolMovedEvent)event).getOldParent().getName());
			eventsMap.put("DESTINATION",((VmResourcePoolMovedEvent)event).getNewParent().getName());
			
		} else if(event instanceof VmRestartedOnAlternateHostEvent){
			eventsMap.put("SOURCEHOST",((VmRestartedOnAlternateHostEvent)event).getSourceHost().getName());
			
		} else if(event instanceof VmStaticMacConflictEvent){
			eventsMap.put("MACADDRESS",((VmStaticMacConflictEvent)event).getMac());
			eventsMap.put("CONFLICTEDVM",((VmStaticMacConflictEvent)event).getConflictedVm().getName());
		}
	}

	/**
	 * Three separate ifs rather than an else-if chain, so each permission subtype is tested on its
	 * own. Added and updated events store the propagate flag under the key PROPOGATION.
	 */
	private void parsePermissionEvent(Event event,Hashtable<String, Object> eventsMap) {
		if(event instanceof PermissionAddedEvent){
			eventsMap.put("PRINCIPAL",((PermissionAddedEvent)event).getPrincipal());			
			eventsMap.put("ROLE",((PermissionAddedEvent)event).getRole().getName());
			eventsMap.put("ENTITY",((PermissionAddedEvent)event).getEntity().getName());
			eventsMap.put("ENTITYTYPE",((PermissionAddedEvent)event).getEntity().getEntity().getType());
			eventsMap.put("PROPOGATION",((PermissionAddedEvent)event).isPropagate());
		} 
		if(event instanceof PermissionRemovedEvent){		
			eventsMap.put("PRINCIPAL",((PermissionRemovedEvent)event).getPrincipal());
			eventsMap.put("ENTITY",((PermissionRemovedEvent)event).getEntity().getName());
			eventsMap.put("ENTITYTYPE",((PermissionRemovedEvent)event).getEntity().getEntity().getType());
		} 
		if(event instanceof PermissionUpdatedEvent){
			eventsMap.put("PRINCIPAL",((PermissionUpdatedEvent)event).getPrincipal());
			eventsMap.put("ROLE",((PermissionUpdatedEvent)event).getRole().getName());
			eventsMap.put("ENTITY",((PermissionUpdatedEvent)event).getEntity().getName());
			eventsMap.put("PROPOGATION",((PermissionUpdatedEvent)event).isPropagate());
		}
	}
	
	/**
	 * The copied-file test stands alone, so the else-if chain that follows is still tested for the
	 * same event; the file, rename, capacity and principal subtypes each store their own keys.
	 */
	private void parseDataStoreEvent(Event event,
			Hashtable<String, Object> eventsMap) {

		if(event instanceof DatastoreEvent){
			
			 if(event instanceof DatastoreFileCopiedEvent){
				 eventsMap.put("SOURCE",((DatastoreFileCopiedEvent)event).getSourceFile());
				 eventsMap.put("TARGET",((DatastoreFileCopiedEvent)event).getTargetFile());
				 eventsMap.put("SOURCEDATASTORE",((DatastoreFileCopiedEvent)event).getSourceDatastore().getName());				
			}
			 if(event instanceof DatastoreFileMovedEvent){
				 eventsMap.put("SOURCE",((DatastoreFileMovedEvent)event).getSourceFile());
				 eventsMap.put("TARGET",((DatastoreFileMovedEvent)event).getTargetFile());
				 eventsMap.put("SOURCEDATASTORE",((DatastoreFileMovedEvent)event).getSourceDatastore().getName());	
			 }
			 else if(event instanceof DatastoreFileDeletedEvent){
				 eventsMap.put("FILE", ((DatastoreFileDeletedEvent)event).getTargetFile());
			}
			 else if(event instanceof DatastoreRenamedEvent){
				 eventsMap.put("OLDVALUE",((DatastoreRenamedEvent)event).getOldName());
				 eventsMap.put("NEWVALUE",((DatastoreRenamedEvent)event).getNewName());
			}
			 else if(event instanceof DatastoreRenamedOnHostEvent){
				 eventsMap.put("OLDVALUE",((DatastoreRenamedOnHostEvent)event).getOldName());
				 eventsMap.put("NEWVALUE",((DatastoreRenamedOnHostEvent)event).getNewName());
			}
			 else if(event instanceof DatastoreCapacityIncreasedEvent){
				 eventsMap.put("OLDVALUE",((DatastoreCapacityIncreasedEvent)event).getOldCapacity());
				 eventsMap.put("NEWVALUE",((DatastoreCapacityIncreasedEvent)event).getNewCapacity());
			}
			 else if(event instanceof DatastorePrincipalConfigured){
				 eventsMap.put("PRINCIPAL",((DatastorePrincipalConfigured)event).getDatastorePrincipal());
			 }
		}		
	}
	
	/**
	 * A created datacenter records its parent's name as FOLDERNAME; a rename records the old and
	 * new names as OLDVALUE and NEWVALUE.
	 */
	private void parseDataCenterEvent(Event event,Hashtable<String, Object> eventsMap){			
	
		if(event instanceof DatacenterCreatedEvent){
			EntityEventArgument es = ((DatacenterCreatedEvent)event).getParent();			
			 eventsMap.put("FOLDERNAME",es.getName());			
		}		
		else if(event instanceof DatacenterRenamedEvent){
			String newname=((DatacenterRenamedEvent)event).getNewName();
			String oldname=((DatacenterRenamedEvent)event).getOldName();			
			eventsMap.put("OLDVALUE",oldname);
			eventsMap.put("NEWVALUE",newname);
		}
	}
	
	public void stopTask() throws TaskExecutionException {		
		
	}
	private String formURL(String protocol,String hostIp,int port)
	{
		StringBuffer urlBuf = new StringBuffer(protocol);
		urlBuf.append("://");
		urlBuf.append(hostIp);
		// A protocol other than http or https never gets a port appended.
		if(    (protocol.equals("http")&&port!=80)
			|| (protocol.equals("https")&&port!=443))
		{
			urlBuf.append(":");
			urlBuf.append(port);
		}
		urlBuf.append("/");
		urlBuf.append(APIFOLDER);
		
		return urlBuf.toString();
	}

	/**
	 * Logs out every cached session by resuming it from its URL and session string. It then
	 * removes each entry whether or not the logout succeeded, leaving sessionMap empty; the
	 * serverInstance field is overwritten along the way.
	 */
	public void shutdown() 
	{
		Iterator<?> it = sessionMap.entrySet().iterator();
		while (it.hasNext()) 
		{
			Map.Entry pair = (Map.Entry)it.next();
			try
			{
				serverInstance = null;	
				serverInstance = new ServiceInstance(new URL((String) pair.getKey()),(String)pair.getValue(), false);
				if(serverInstance != null)
				{
				      serverInstance.getServerConnection().logout();
				}
			}
			catch(Exception e)
			{
				LOGGER.log(Level.INFO,e.getMessage(),e);
				
			}
		    // Removing through the iterator avoids a ConcurrentModificationException while walking
		    // the map.
		    it.remove(); 
		}
		
	}
	
}
