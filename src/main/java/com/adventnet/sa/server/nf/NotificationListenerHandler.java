/*
 * Runs a second disk-backed queue with the same worker and resizing scheme as NotificationHandler,
 * but it passes each record to NotificationListener.process instead of notifiers. addLogIntoQueue
 * stores a Hashtable in the static messenger, processors drain it, and callNotificationListener
 * calls the listener once per comma-separated id in C_NFID. It reads the same
 * maxNotifHandlerThread and NotificationBufferSize settings but keeps its own pools, counters and
 * dump file. getInstance must come before addLogIntoQueue because the constructor creates the
 * messenger, and init starts the first worker and the resizing task.
 */
package com.adventnet.sa.server.nf;

import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.util.queue.Messenger;
import com.calvodex.ads.fw.util.queue.ObjectMessenger;
import com.calvodex.ela.server.correlation.core.listener.NotificationListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NotificationListenerHandler {

	private static final Logger LOGGER = Logger.getLogger(NotificationListenerHandler.class.getName());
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
	private static volatile NotificationListenerHandler instance = null;
    private static  Messenger<Hashtable> messenger;
    private static final File CACHE_DIR;
    
    private void printProcessedData(){
    	LOGGER.log(Level.FINE, "Received Log count  {0}", DATARECIVED.get());
    	LOGGER.log(Level.FINE, "Log updated in DB count  {0}", DATAPROCESSED.get());
    	LOGGER.log(Level.FINE, "Total executors running  {0}", PROCESSORS.size());
    }

	static {
		CONFIGURATIONS = CommonUtil.getSysConfigurations(new String[]{NOTIFICATION_HANDLER_THREADS_COUNT, NOTIFICATION_QUQUE_SIZE});
		// A separate directory from NotificationHandler's, so the two queues never share a dump
		// file.
		CACHE_DIR = new File(".." + File.separator + "data" + File.separator + "CorrelationNotificationDump");
    	String notificationHandlerExec = CONFIGURATIONS.get(NOTIFICATION_HANDLER_THREADS_COUNT);
    	MAX_EXECUTORS  = notificationHandlerExec != null ? Integer.parseInt(notificationHandlerExec) :  Runtime.getRuntime().availableProcessors();

    	String queueLimit = CONFIGURATIONS.get(NOTIFICATION_QUQUE_SIZE);
    	// A configured value below 100000 is used, and anything else gives 30000.
    	MAX_QUEUE_SIZE  = queueLimit != null ? Integer.parseInt(queueLimit) < 100000 ? Integer.parseInt(queueLimit) : 30000 : 30000;
    	SCHEDULED_EXECUTOR_SERVICE = Executors.newSingleThreadScheduledExecutor();

    	EXECUTOR_SERVICE  = Executors.newFixedThreadPool(MAX_EXECUTORS);
	}
	/**
	 * Turns a plain file at the dump path into a directory before the messenger opens it.
	 */
	private NotificationListenerHandler(){
		File file = CACHE_DIR;
        if (!file.exists()) {
        	file.mkdir();
        } else if(file.isFile()){
        	file.delete();
        	file.mkdir();
        }

    	messenger = (Messenger) new ObjectMessenger(file.getAbsolutePath(), "CorrelationNotificationRecord.dmp", MAX_QUEUE_SIZE);
		SCHEDULED_EXECUTOR_SERVICE.scheduleWithFixedDelay(()->{
			printProcessedData();
		}, 1l, 2l, TimeUnit.SECONDS);
	}
    
	public static NotificationListenerHandler getInstance() {
		if (instance == null) {
			synchronized (NotificationListenerHandler.class) {
				if (instance == null) {
					instance = new NotificationListenerHandler();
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
	 * Adds or removes one processor per tick: at capacity 30000, a depth of 7500 or more adds one
	 * up to MAX_EXECUTORS, a depth below 3000 removes one while more than one remains, and depths
	 * in between change nothing.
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
				// The stopped processor leaves its loop after its current record.
				PROCESSORS.get(totalExecutors - 1).stop();
				PROCESSORS.remove(totalExecutors - 1);
				LOGGER.log(Level.FINE, "Successfully removed existing processor, current processors {0}", PROCESSORS.size());
			}
		}
	}

	/**
	 * Workers are only flagged, not interrupted, so each exits at its next loop check.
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

	public static void addLogIntoQueue(Hashtable log){
		messenger.storeMessage(log);
		DATARECIVED.incrementAndGet();
	}

	private class NotificationProcessor implements Runnable{

		private final AtomicBoolean status = new AtomicBoolean(Boolean.TRUE);

		@Override
		public void run() {
			// Any exception is logged and counted, and the loop keeps polling.
			while(status.get()){
				try{
					Hashtable log = (Hashtable) messenger.getMessage();
					if(log != null){
						callNotificationListener(log);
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
	 * Unlike NotificationHandler, this passes the same Hashtable unchanged for every id. An id
	 * such as " 7" with a space fails Long.valueOf, is logged, and the remaining ids still run.
	 */
	private void callNotificationListener(Hashtable log)  {
		
		String notifIds = (String)log.get("C_NFID");
		if(notifIds == null) {
			return;
		}
		
		String notifIdArr[] = notifIds.split(",");
		for(String notifIdStr : notifIdArr) {
			try {
				LOGGER.log(Level.FINER, "Inside NotificationListenerHandler for notifID : {0} ", notifIdStr);
				Long notifId =  Long.valueOf(notifIdStr);
				NotificationListener.process(notifId, log);
			} catch(Exception ee) {
				LOGGER.log(Level.SEVERE, "Exception while send notification : ", ee);
			}
		}
	}

}
