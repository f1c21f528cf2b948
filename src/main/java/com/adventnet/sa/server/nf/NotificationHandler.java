/*
 * Buffers incoming log records in a disk-backed queue and sends them to notification profiles on a
 * pool of worker threads. addLogIntoQueue stores a Hashtable in the static messenger, and each
 * NotificationProcessor takes records and calls sendNotifications. That method copies the record
 * once per comma-separated NOTIFID, runs the profile's notifiers subject to limitReached,
 * decorates the copy in processAlertLog, indexes it and hands it to the incident rule queue. A
 * scheduled task grows or shrinks the worker count from the queue depth. getInstance must run
 * before addLogIntoQueue because the constructor creates the messenger, and init starts the first
 * worker.
 */
package com.adventnet.sa.server.nf;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.util.queue.Messenger;
import com.calvodex.ads.fw.util.queue.ObjectMessenger;
import com.calvodex.ela.server.common.alerts.AlertsConstants;
import com.calvodex.ela.server.incident.rule.ELAIncidentRuleHandler;
import com.calvodex.itsf.common.util.JSONUtil;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.utils.DAEUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationHandler {

	private static final Logger LOGGER = Logger.getLogger(NotificationHandler.class.getName());
	private NotificationManager nmInstance = NotificationManager.getInstance();
	private static final AtomicLong DATARECIVED = new AtomicLong(0);
	private static final AtomicLong DATAPROCESSED = new AtomicLong(0);
	private static final AtomicLong FAILED_TO_PROCESS = new AtomicLong(0);
	private static final String NOTIFICATION_HANDLER_THREADS_COUNT = "maxNotifHandlerThread";
	private static final String NOTIFICATION_QUQUE_SIZE = "NotificationBufferSize";
	private static final int MAX_QUEUE_SIZE;
	private static final Map<String,String> CONFIGURATIONS;
	private static final int MAX_EXECUTORS;
	private static final ExecutorService EXECUTOR_SERVICE;
	private static final List<NotificationProcessor> PROCESSORS = new ArrayList<>();
	private static final ScheduledExecutorService SCHEDULED_EXECUTOR_SERVICE;
	private static volatile NotificationHandler instance = null;
    /**
     * Static but assigned by the constructor, so it stays null until getInstance has run once.
     */
    private static  Messenger<Hashtable> messenger;
    private static final File CACHE_DIR;
    
    private void printProcessedData(){
    	LOGGER.log(Level.FINE, "Received Log count  {0}", DATARECIVED.get());
    	LOGGER.log(Level.FINE, "Log updated in DB count  {0}", DATAPROCESSED.get());
    	LOGGER.log(Level.FINE, "Total executors running  {0}", PROCESSORS.size());
    }

	private static enum DBType {
		MYSQL("mysql"), MSSQL("mssql");
		String dbName;

		DBType(String dbName) {
			this.dbName = dbName;
		}

		public String getDBName() {
			return dbName;
		}
	}
	/**
	 * Any DBType system property other than mysql selects MSSQL; only processAlertLog reads it.
	 */
	private DBType dbType = "mysql".equals(System.getProperty("DBType", "mysql")) ? DBType.MYSQL : DBType.MSSQL;
	
	static {
		CONFIGURATIONS = CommonUtil.getSysConfigurations(new String[]{NOTIFICATION_HANDLER_THREADS_COUNT, NOTIFICATION_QUQUE_SIZE});
		CACHE_DIR = new File(".." + File.separator + "data" + File.separator + "NotificationDump");
    	String notificationHandlerExec = CONFIGURATIONS.get(NOTIFICATION_HANDLER_THREADS_COUNT);
    	MAX_EXECUTORS  = notificationHandlerExec != null ? Integer.parseInt(notificationHandlerExec) :  Runtime.getRuntime().availableProcessors();

    	String queueLimit = CONFIGURATIONS.get(NOTIFICATION_QUQUE_SIZE);
    	// A configured value below 100000 is used as is, and anything else falls back to 30000;
    	// for example 50000 stays 50000 and 200000 becomes 30000.
    	MAX_QUEUE_SIZE  = queueLimit != null ? Integer.parseInt(queueLimit) < 100000 ? Integer.parseInt(queueLimit) : 30000 : 30000;
    	SCHEDULED_EXECUTOR_SERVICE = Executors.newSingleThreadScheduledExecutor();

    	EXECUTOR_SERVICE  = Executors.newFixedThreadPool(MAX_EXECUTORS);
	}
	/**
	 * Makes sure the dump directory exists as a directory, replacing a plain file of that name,
	 * before the messenger is opened in it with MAX_QUEUE_SIZE as capacity.
	 */
	private NotificationHandler(){
		File file = CACHE_DIR;
        if (!file.exists()) {
        	file.mkdir();
        } else if(file.isFile()){
        	file.delete();
        	file.mkdir();
        }

    	messenger = (Messenger) new ObjectMessenger(file.getAbsolutePath(), "NotificationRecord.dmp", MAX_QUEUE_SIZE);
		SCHEDULED_EXECUTOR_SERVICE.scheduleWithFixedDelay(()->{
			printProcessedData();
		}, 1l, 2l, TimeUnit.SECONDS);
	}
    
	public static NotificationHandler getInstance() {
		if (instance == null) {
			synchronized (NotificationHandler.class) {
				if (instance == null) {
					instance = new NotificationHandler();
				}
			}
		}
		return instance;
	}

	public void init(){
		addProcessor();
		SCHEDULED_EXECUTOR_SERVICE.scheduleWithFixedDelay(()->{
			adjustExecutors();
		}, 1l, 2l, TimeUnit.SECONDS);
	}

	private void addProcessor(){
		LOGGER.log(Level.FINE, "Going to add new executor, current processors {0}", PROCESSORS.size());
		NotificationProcessor processor = new NotificationProcessor();
		EXECUTOR_SERVICE.execute(processor);
		PROCESSORS.add(processor);
		LOGGER.log(Level.FINE, "New executor added successfully, current processors {0}", PROCESSORS.size());
	}

	/**
	 * Changes the count by one processor per tick, with a dead band between the two thresholds: at
	 * capacity 30000, a depth of 7500 or more adds a processor up to MAX_EXECUTORS, and a depth
	 * below 3000 removes one while more than one remains.
	 */
	private void adjustExecutors(){
		int size = messenger.size();
		if(size >= (MAX_QUEUE_SIZE / 4)){
			if(MAX_EXECUTORS > PROCESSORS.size()){
				addProcessor();
			}
		} else if(size < (MAX_QUEUE_SIZE / 10)){
			int totalExecutors = PROCESSORS.size();
			if(totalExecutors > 1){
				LOGGER.log(Level.FINE, "Going to remove existing processor, current processors {0}", PROCESSORS.size());
				// Only the newest processor is stopped; it finishes its current record and then
				// leaves its loop.
				PROCESSORS.get(totalExecutors - 1).stop();
				PROCESSORS.remove(totalExecutors - 1);
				LOGGER.log(Level.FINE, "Successfully removed existing processor, current processors {0}", PROCESSORS.size());
			}
		}
	}

	/**
	 * ExecutorService.shutdown does not interrupt running tasks, so each worker exits only when
	 * its loop next checks its flag.
	 */
	public void destroy(){
		try{
			PROCESSORS.forEach(proc -> proc.stop());
			messenger.shutdown();
			EXECUTOR_SERVICE.shutdown();
			SCHEDULED_EXECUTOR_SERVICE.shutdown();
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Throws a NullPointerException if getInstance has not yet created the messenger.
	 */
	public static void addLogIntoQueue(Hashtable log){
		messenger.storeMessage(log);
		DATARECIVED.incrementAndGet();
	}

	private class NotificationProcessor implements Runnable{

		private final AtomicBoolean status = new AtomicBoolean(Boolean.TRUE);

		/**
		 * A null message is skipped, and any exception is logged and counted in FAILED_TO_PROCESS
		 * so the worker keeps polling.
		 */
		@Override
		public void run() {
			while(status.get()){
				try{
					Hashtable log = (Hashtable) messenger.getMessage();
					if(log != null){
						sendNotifications(log);
						DATAPROCESSED.incrementAndGet();
					}
				} catch(Exception exp){
					LOGGER.log(Level.SEVERE, "Exception while processing notification data : ", exp);
					FAILED_TO_PROCESS.incrementAndGet();
				}
			}
		}

		public void stop(){
			status.set(Boolean.FALSE);
		}
	}

	/**
	 * Handles each comma-separated id in NOTIFID on a new JSONObject filled from the record, so
	 * top-level keys added or removed for one id do not carry over to the next; an exception for
	 * one id is logged and the loop moves on.
	 */
	private void sendNotifications(Hashtable log)  {
		String notifIds = (String)log.get("NOTIFID");
		
		if(notifIds == null) {
			return;
		}
		
		String notifIdArr[] = notifIds.split(",");
		LOGGER.log(Level.FINER, "notification criteria matched for {0} notifIds, with log {1}", new Object[] {notifIdArr.length, log} );
		for(String notifIdStr : notifIdArr) {
			try {
				JSONObject alertLog = new JSONObject();
				JSONUtil.putMap(alertLog, log);
				alertLog.put("NOTIFID", notifIdStr);
				alertLog.remove("C_NFID");

				String thresholdNfId = alertLog.optString("thresholdAlertId", null);
				// Threshold details stay only in the copy for the id named by thresholdAlertId;
				// for example, with ids 5,7 and thresholdAlertId 7, the copy for 5 loses them.
				if(thresholdNfId != null && !(notifIdStr.equalsIgnoreCase(thresholdNfId))){
					alertLog.remove("thresholdAlertId");
					alertLog.remove("configuredThreshold");
					alertLog.remove("thresholdData");
				}

				boolean status = true;
				// A non-numeric id throws here, so only that id is skipped; an id with no profile
				// produces no alert, index entry or incident.
				NotificationProfile profile = nmInstance.getNotificationProfile(Long.parseLong(notifIdStr));
				if(profile != null) {
					Object timeValue = alertLog.opt("TIME");

					String indexName = alertLog.optString("alert_indexName", null);
					if(indexName == null){
						indexName = LogIndexer.getIndexName(DAEUtils.IndexType.ALERTINDEX, "alerts_", timeValue);
					}

					String uuid = alertLog.optString("UUID", null);
					// A UUID already in the record is reused for every id, so alerts from one
					// record differ only in the $notifId suffix of docId.
					if(uuid == null) {
						uuid = UUID.randomUUID().toString();
						alertLog.put("UUID", uuid);
					}

					String docId = uuid + "$" + profile.getNotifId();
					String ticket_uuid = indexName + "###" + docId;
					alertLog.put("alert_id", ticket_uuid);

					for(Notifier notifier : profile.getNotifiers()) {
						// Checked before each notifier; a check that finds the period expired
						// moves the stored profiletime forward.
						boolean limitstatus = limitReached(profile);
						LOGGER.log(Level.FINER, "Advanced Notifier Limit Status {0}", limitstatus );

						if(!limitstatus) {
							try {
								JSONObject statusJson = notifier.notify(profile, alertLog);
								// A missing STATUS_CODE reads as 0, meaning success; any non-zero
								// code or thrown error makes the profile's status false.
								boolean singleStatus = statusJson.optInt("STATUS_CODE") == 0; 
								status &= singleStatus;
								notifier.updateNotificationStatus(profile, alertLog, statusJson);
							} catch(Throwable throwable) {
								status = false;
								LOGGER.log(Level.FINER, "Failed to process notification \n{0}", throwable);
							}
						}
					}
					Long exec_id =  (Long)alertLog.remove("IM_WF_EXEC_ID");
					alertLog.remove("FIELD_VALUES");
					alertLog.remove("alert_id");
					// The alert is decorated, given ESID and indexed before ALERT_ID is added, so
					// ALERT_ID goes only to the incident rule queue.
					processAlertLog(alertLog,profile, status,exec_id);
					alertLog.put("ESID", docId);
					LogIndexer.indexRecord(indexName, alertLog.toString());
					alertLog.put("ALERT_ID", indexName + "###" + docId);
					ELAIncidentRuleHandler.addLogInIncidentRuleQueue(alertLog);
				}
			} catch(Exception ee) {
				LOGGER.log(Level.SEVERE, "Exception while send notification : ", ee);
			}
		}
	}


	/**
	 * Writes the timer JSON to the LAExpression row matched on EXP_ID; errors are printed and
	 * swallowed so the limit check still returns.
	 */
	private void updateExpId(Long expid, String jsonString) {
		try {
			LOGGER.log(Level.FINER, "Advanced Notifiers jsonString {0} and expid {1}", new Object[] {jsonString,expid} );
			UpdateQueryImpl updatequery = new UpdateQueryImpl("LAExpression");
			updatequery.setCriteria(new Criteria(Column.getColumn("LAExpression", "EXP_ID"), (Object) expid, 0));
			updatequery.setUpdateColumn("VALUE", (Object) jsonString);
			PersistenceDBUtil.getPersistence().update(updatequery);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only when the timer is enabled and profiletime is still in the future. When the
	 * period has passed, profiletime is moved to the start of the next period and saved, and the
	 * call returns false so notification goes ahead; an absent or disabled timer, or any
	 * exception, also gives false.
	 */
	private boolean limitReached(NotificationProfile profile) {
		try {
			JSONObject advNotifiers = profile.getJSonNotifTimer();
			LOGGER.log(Level.FINER, "Custom Alert Profile -> {0} &  JSON Advanced Notifier -> {1}", new Object[] {profile,advNotifiers});
			if(advNotifiers == null) {
				return false;
			}
			long timeinmillis = System.currentTimeMillis();
			if(!advNotifiers.optBoolean("notifstatus")) {
				return false;
			}
			long lastnotiftime = ((Long)advNotifiers.get("profiletime")).longValue();
			long updatedtime = 0L;
			if(timeinmillis < lastnotiftime) {
				LOGGER.log(Level.FINER, "Advanced Alert Notifier only once limit reached hence not notifying" );
				return true;
			}
			// A current time exactly equal to profiletime matches neither branch and notifies
			// without a reset.
			if(timeinmillis > lastnotiftime) {
				String timertype = (String)advNotifiers.get("notiftimertype");
				Calendar cal = (Calendar)(new GregorianCalendar());
				// At 15:00 on the 10th, the new limit becomes 00:00 on the 11th by the local
				// calendar.
				if("day".equals(timertype)) {
					cal.add(Calendar.DAY_OF_MONTH, 1);
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
					updatedtime = cal.getTimeInMillis();
				} else if( "week".equals(timertype)) {
					cal.add(Calendar.WEEK_OF_YEAR, 1);
					cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
					updatedtime = cal.getTimeInMillis();
				} else if( "month".equals(timertype)) {
					cal.add(Calendar.MONTH, 1);
					cal.set(Calendar.DAY_OF_MONTH, 1);
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
					updatedtime = cal.getTimeInMillis();
				} else if("custom".equals(timertype)) {
					// One day, two hours and 30 minutes give (86400 + 7200 + 1800) * 1000 =
					// 95400000 ms from now. Any other timer type leaves updatedtime at 0.
					long customdays = Long.parseLong((String)advNotifiers.get("notifdays"));
					long customhours = Long.parseLong((String)advNotifiers.get("notifhours"));
					long custommins = Long.parseLong((String)advNotifiers.get("notifminutes"));
					long customduration = (customdays * 24 * 60 * 60 + customhours * 60  * 60 + custommins * 60) * 1000;
					updatedtime = timeinmillis + customduration;

				}
				synchronized(advNotifiers){
					advNotifiers.put("profiletime", updatedtime);
				}
				updateExpId(profile.getExpId(), advNotifiers.toString());
				LOGGER.log(Level.FINER, "Advanced Notifier Expired hence resetting the profile to future time" );
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}


	/**
	 * Sets STATUS to 1 on success and -1 on failure, adds the NF_* profile fields and fixed
	 * defaults, and rebuilds MESSAGE in place.
	 */
	private JSONObject processAlertLog(JSONObject alertLog, NotificationProfile profile, boolean status,Long exec_id) throws JSONException {
		alertLog.put("NF_ID",  profile.getNotifId());
		alertLog.put("NF_TYPE",  profile.getNotificationType());
		alertLog.put("NF_NAME",  profile.getResolvedProfileName());
		alertLog.put("NF_SOURCE", alertLog.optString("DISPLAY_NAME", "null"));
		alertLog.put("STATE", 1);
		alertLog.put("NOTES", "-");
		alertLog.put("EXECUTION_ID", exec_id != null ? exec_id.longValue() : 0L);
		alertLog.put("RECORD_ID", 0);
		alertLog.put("RECORD_COLUMN", "");
		alertLog.put("STATUS", status ? 1 : -1);
		alertLog.put("ISRESOLVENEEDED", profile.getIsResolveNeeded());
		alertLog.put("ALERTSEVERITY", profile.getCriticality());
		String logMesg = "-";
		// On MySQL, backslashes in FILENAME are doubled, and single quotes are doubled for every
		// database, so C:\a'b becomes C:\\a''b.
		boolean isFim = alertLog.optString("HOSTTYPE").equalsIgnoreCase("FIM");
		if(isFim){
			logMesg = (String)alertLog.get("FILENAME");
			if(dbType == DBType.MYSQL) {
				logMesg = logMesg.replace("\\", "\\\\");
			}
		} else {
			logMesg = (String)alertLog.opt("MESSAGE");
			if(logMesg == null) {
				logMesg = (String)alertLog.opt("RAWLOG");
			}
		}
		if(logMesg == null){
			logMesg = "-";
		}
		logMesg = logMesg.replaceAll("'","''");
		if(isFim){
			Object userName = alertLog.opt("USERNAME");
			// A USERNAME of "-" counts as absent, giving ":CHANGETYPE -> file".
			if(userName != null && !"-".equals(userName)) {
				alertLog.put("MESSAGE", ":" + userName + " " + alertLog.opt("CHANGETYPE") + " -> " + logMesg);
			} else {
				alertLog.put("MESSAGE", ":" + alertLog.opt("CHANGETYPE") + " -> " + logMesg);
			}
		}
		else {
			String source = alertLog.optString("SOURCE", null);
			// With no SOURCE the prefix is Details, as in Details:disk full.
			String sourceStr = (source != null) ? source : "Details";
			alertLog.put("MESSAGE", sourceStr + ":" + logMesg);
		}
		if(!alertLog.has("HOSTID")) {
			alertLog.put("HOSTID", AlertsConstants.EMPTY_ID);
		}
		alertLog.put("NF_KEY", profile.getUnresolvedProfileName());
		return alertLog;
	}
}
