/*
 * Buffers raw byte records in a disk-backed queue and drains them with a pool of worker threads,
 * each passing records to its own RecordReader. Callers push bytes through storeRecord.
 * processRecord starts the first worker and schedules a check every two seconds that adds a worker
 * when the queue is large and removes the newest one when it is small. A separate scheduled check
 * counts entries in the cache directory and raises a limit status and mails when the count gets
 * too high. The static block runs before INSTANCE is built, so init can use the cache directory,
 * the queue limit and the scheduler.
 */
package com.adventnet.sa.server.lc;

import com.adventnet.sa.server.EAService;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.util.queue.Messenger;
import com.calvodex.ela.server.common.notification.CachedRecordNotifier;
import com.calvodex.ela.server.settings.client.ProductNotificationManager;
import com.zoho.za.commons.persistence.queue.ByteMessenger;
import com.zoho.za.dae.utils.ElasticUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RecordStore {
    
    private static final Logger LOGGER= Logger.getLogger(RecordStore.class.getName());
    
    
    /**
     * Assigned in init while the singleton is built; every worker reads from it and getQueueUsage
     * measures it.
     */
    private static Messenger<byte[]> messenger;
    /**
     * Workers in order of creation, newest last; adjustExecutors adds at the end and removes from
     * the end.
     */
    private static final List<DataProcessor> PROCESSORS = new ArrayList<>(); 
    /**
     * Counts only records the queue accepted in storeRecord.
     */
    private static final AtomicLong DATARECIVED= new AtomicLong(0);
    /**
     * These two counters are updated by the workers, one per record taken from the queue,
     * depending on whether processing threw.
     */
    private static final AtomicLong DATAPROCESSED= new AtomicLong(0);
    private static final AtomicLong FAILEDTOPROCESS= new AtomicLong(0);
    /**
     * One thread runs the resize, stats-logging and cache-check tasks, so a slow cache check
     * delays the others.
     */
    private static final ScheduledExecutorService WAKEUPSERVICE; //NO I18N
    private static final ExecutorService EXECUTOR_SERVICE;
    public static final File CACHE_DIR;
    
    private static final int MAX_EXECUTORS;
    /**
     * Entry limit passed to the queue, also used for the resize thresholds and getQueueUsage; the
     * default is 100000.
     */
    private static final int MAX_QUEUE_SIZE;
    private static final Map<String, String> CONFIGURATIONS = CommonUtil.getSysConfigurations("internal_messenger_reader_maxthreads","internal_messenger_queue_limit","internal_messenger_queue_maxsize","internal_messenger_track_interval_sec", 
            "DataPoller_DynamicTiming","cached_record_path");
    
    static {
    String exec = CONFIGURATIONS.get("internal_messenger_reader_maxthreads");
        String queueLimit= CONFIGURATIONS.get("internal_messenger_queue_limit");
        String cachedRecordDir = CONFIGURATIONS.get("cached_record_path");
        // When not configured, the path is ../ES/CachedRecord, relative to the working directory.
        cachedRecordDir = cachedRecordDir != null ? cachedRecordDir :  ".." + File.separator + "ES" + File.separator+ "CachedRecord";
        CACHE_DIR = new File(cachedRecordDir);  
        // A non-numeric configured value makes parseInt throw here, which fails class
        // initialization.
        MAX_EXECUTORS = exec != null ? Integer.parseInt(exec)  : Runtime.getRuntime().availableProcessors();
        EXECUTOR_SERVICE = Executors.newFixedThreadPool(MAX_EXECUTORS);
        MAX_QUEUE_SIZE = queueLimit != null ? Integer.parseInt(queueLimit) : 100_000;
        WAKEUPSERVICE = Executors.newSingleThreadScheduledExecutor();
    }
    
    private RecordStore(){
        init();
    }
    
    private static final RecordStore INSTANCE= new RecordStore();
    public static RecordStore getInstance(){
        return INSTANCE;
    }
    
   
    /**
     * Each call adds a worker and schedules one more resize task and one more stats-logging task,
     * so repeated calls multiply them.
     */
    public void processRecord(){
        String trackInterval=CONFIGURATIONS.get("internal_messenger_track_interval_sec");
        addProcessor();
        WAKEUPSERVICE.scheduleWithFixedDelay(()->adjustExecutors(),1,2,TimeUnit.SECONDS);
        // Counters are logged at FINE, first after 10 seconds, then every
        // internal_messenger_track_interval_sec seconds (default 10).
        WAKEUPSERVICE.scheduleAtFixedRate(()->printProcessedeData(),10,trackInterval == null ? 10 : Integer.parseInt(trackInterval),TimeUnit.SECONDS);
    }
    
    private void init(){
        String queueSize= CONFIGURATIONS.get("internal_messenger_queue_maxsize");
        String cachePollTiming = CONFIGURATIONS.get("DataPoller_DynamicTiming");
        // The default is 300 seconds; if the setting is missing or not a number, parseInt throws
        // and 300 is kept.
        int schedulerTiming = 5 * 60;

        try {
            schedulerTiming = Integer.parseInt(cachePollTiming);
        }
        catch(Exception ex) {
            LOGGER.log(Level.INFO, "Exception while getting maxThread : {0}" +ex.getMessage());
        }
        // A plain file at this path is deleted and replaced by a directory; mkdir creates only the
        // last path element, so the parent must already exist.
        File file= CACHE_DIR;
        if(!file.exists()){
            file.mkdir();
        }else if(file.isFile()){
            file.delete();
            file.mkdir();
        }
        // The queue file CachedRecord.dmp sits in the cache directory; the last argument comes
        // from internal_messenger_queue_maxsize, with 50,000,000 as the default.
        messenger = (Messenger) new ByteMessenger(file.getAbsolutePath(), "CachedRecord.dmp", MAX_QUEUE_SIZE, queueSize != null ? Long.parseLong(queueSize) : 50_000_000);
        // Runs at once, then with schedulerTiming seconds between runs.
        WAKEUPSERVICE.scheduleWithFixedDelay(() -> analyzeCachedRecordStats(), 0, schedulerTiming, TimeUnit.SECONDS);
    }
    
    /**
     * With the default limit of 100000, a size of 25000 or more adds one worker per run until
     * MAX_EXECUTORS are running. A size below 10000 removes the newest worker while more than one
     * remains. Sizes from 10000 to 24999 change nothing. At most one worker is added or removed
     * every two seconds.
     */
    private void adjustExecutors(){
        int size=messenger.size();
        if(size >= MAX_QUEUE_SIZE / 4){
            if(MAX_EXECUTORS > PROCESSORS.size()){
                addProcessor();
            }
        }else if(size < MAX_QUEUE_SIZE / 10){
            int totalExecutors= PROCESSORS.size();
            if(totalExecutors > 1){                
                LOGGER.log(Level.FINE,"Going to remove existing processor, current processors {0}", PROCESSORS.size());
                // stop only clears the worker's flag; the worker finishes its current record,
                // leaves its loop and frees its pool thread.
                PROCESSORS.get(totalExecutors-1).stop();
                PROCESSORS.remove(totalExecutors-1);
                LOGGER.log(Level.FINE,"Successfully removed existing processor, current processors {0}", PROCESSORS.size());
            }            
        }
    }
    
    private void addProcessor(){
        LOGGER.log(Level.FINE,"Going to add new executor, current processors {0}", PROCESSORS.size());
        DataProcessor processor=new DataProcessor();
        EXECUTOR_SERVICE.execute(processor);
        PROCESSORS.add(processor);
        LOGGER.log(Level.FINE,"New executor added successfully, current processors {0}", PROCESSORS.size());
    }
    
    private void printProcessedeData(){
        LOGGER.log(Level.FINE,"Recived Log cout  {0}",DATARECIVED.get());
        LOGGER.log(Level.FINE,"Processed Log cout  {0}",DATAPROCESSED.get());
        LOGGER.log(Level.FINE,"Faild Log cout  {0}",FAILEDTOPROCESS.get());
        LOGGER.log(Level.FINE,"Total executors running  {0}",PROCESSORS.size());
    }
    
    public void destroy(){
        try{
            PROCESSORS.forEach((proc)->proc.stop());
            messenger.shutdown();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * When storeMessage returns false, the record is not counted here and nothing is retried.
     */
    public void storeRecord(byte[] data){
       if(messenger.storeMessage(data)){
        DATARECIVED.incrementAndGet();
       } 
    }
    
    
    private static class DataProcessor implements Runnable {

        /**
         * Cleared by stop; the run loop checks it before each fetch.
         */
        private final AtomicBoolean status= new AtomicBoolean(true);
        private final RecordReader recordReader= new RecordReader();
        /**
         * Shared by all workers, so the template update runs only until one worker succeeds; later
         * workers skip it.
         */
        private static final AtomicBoolean INDEXSTATUS= new AtomicBoolean(false);

        @Override
        public void run() {
            waitforEsTemplateUpdate();
            while(status.get()){
                // A null message is skipped and the loop asks again at once.
                byte[] data=   messenger.getMessage();
                if(data != null){
                    try{
                        recordReader.processLogs(data);
                        DATAPROCESSED.incrementAndGet();
                    }catch(Exception exp){
                        LOGGER.log(Level.FINE,"exception while process logs {0}",exp);
                        FAILEDTOPROCESS.incrementAndGet();
                    }

                }
              
            }
        }
        
        /**
         * Static and synchronized, so all workers wait on one lock: the first one retries every
         * 200 ms until updateIndicesTemplate returns true, and the rest then see the flag set and
         * return.
         */
        private static synchronized void waitforEsTemplateUpdate() {
            if (!INDEXSTATUS.get()) {
                LOGGER.log(Level.INFO, "Waiting for ES to update templates");
                while (!ElasticUtils.updateIndicesTemplate()) {
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException e) {
                    }
                }
                INDEXSTATUS.set(true);
                LOGGER.log(Level.INFO, "Index Template updated.");
            }
        }
       

        public void stop(){
            status.set(false);
        }
        
        
    }  
    
    public static float getQueueUsage(){
        // For example, 25000 queued entries against a limit of 100000 gives 0.25.
        return (float) messenger.size() / MAX_QUEUE_SIZE;
    }
    
	/**
	 * Compares the number of entries in the cache directory with the system property
	 * DataPoller_CachedRecordCount (default 100). With 150 entries the limit status is set and one
	 * normal mail is sent. With 1000 or more, one severe mail is sent. The system properties
	 * CachedRecordMail and CachedRecordMailSevere record sent mails, and only an empty directory
	 * clears them.
	 */
	public void analyzeCachedRecordStats() {
		try {
			int cachedRecordCount = 0;
			int cachedRecordLimitCount = 30;

			try {
				// list returns null when the path is not a readable directory; requireNonNull
				// turns that into an exception, and this run is skipped.
				cachedRecordCount = Objects.requireNonNull(CACHE_DIR.list()).length;
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "Exception while getting cachedRecordCount : {0}", e.getMessage());
				return;
			}

			try {
				String cacheRecordLimit = System.getProperty("DataPoller_CachedRecordCount", "100");
				// If the property is not a number, the initial value of 30 stays as the limit.
				cachedRecordLimitCount = cacheRecordLimit != null ? Integer.parseInt(cacheRecordLimit) : 100;
			} catch (Exception ex) {
				LOGGER.log(Level.INFO, "Exception while getting cachedRecordLimit : " + ex.getMessage());
			}

			if (cachedRecordCount >= cachedRecordLimitCount) {
				CachedRecordNotifier.getInstance().setCachedRecordLimitStatus(true);
				boolean sendNotification = Boolean.parseBoolean(ProductNotificationManager.getProductNotificationDetail("CacheRecordNotification", "IS_ENABLED"));
				if (sendNotification) {
					// Once the severe mail succeeds, both flags are set, so the normal mail is not
					// sent later either.
					if (cachedRecordCount >= 1000 && System.getProperty("CachedRecordMailSevere", "false").equalsIgnoreCase("false")) {
						LOGGER.log(Level.INFO, "Sending mail to user since cachedRecord >= {0}. Actual count = {1}", new Object[] { cachedRecordLimitCount, cachedRecordCount });
						CachedRecordNotifier.getInstance().setCachedRecordMessageSeverity(true);
						boolean result = EAService.getInstance().sendMail("CachedRecordGrowthSevere");
						// The flags are set only when sendMail reports success, so a failed mail
						// is tried again on the next run.
						if(result){
							System.setProperty("CachedRecordMailSevere", "true");
							System.setProperty("CachedRecordMail", "true");
						}
					} else if (System.getProperty("CachedRecordMail", "false").equalsIgnoreCase("false")) {
						LOGGER.log(Level.INFO, "Sending mail to user since cachedRecord >= {0}. Actual count = {1}", new Object[] { cachedRecordLimitCount, cachedRecordCount });
						boolean result = EAService.getInstance().sendMail("CachedRecordGrowth");
						if(result) {
							System.setProperty("CachedRecordMail", "true");
						}
					}
				}
			} 
			else if (cachedRecordCount == 0) {
				CachedRecordNotifier.getInstance().setCachedRecordMessageSeverity(false);
				System.setProperty("CachedRecordMail", "false");
				System.setProperty("CachedRecordMailSevere", "false");
			}

		} catch (Exception exp) {
			LOGGER.log(Level.INFO, "Exception while checking cached record stats {0}", exp.getMessage());
		}
	}

}
