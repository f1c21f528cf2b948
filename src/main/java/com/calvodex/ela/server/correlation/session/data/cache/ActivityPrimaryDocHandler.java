/*
 * Holds activity docs whose primary log may not be indexed yet, and hands each one to its
 * provider's listener once Elasticsearch returns the indexed document. insert queues entries. The
 * bulk callback registered by init sets a flag, and a single-thread dispatcher polling every 10
 * seconds runs resolveCachedData when that flag is set or when entries have waited through two
 * unsignalled polls. The queue survives restarts: init reads it back from docCache.dmp and deletes
 * the file, and a shutdown hook writes any leftover entries there.
 */
package com.calvodex.ela.server.correlation.session.data.cache;

import com.calvodex.ela.server.correlation.auditdata.CorrNosqlIndexHandler;
import com.calvodex.ela.server.correlation.common.handler.ExecutorServiceHandler;
import com.calvodex.ela.server.correlation.core.config.CorrConfigInfo;
import com.calvodex.ela.server.correlation.session.config.ActivityProfileContainer;
import com.calvodex.ela.server.correlation.session.data.ActivityDocData;
import com.calvodex.ela.server.correlation.session.info.ActivityProviderInfo;
import com.calvodex.ela.server.correlation.session.util.ActivityUtil;
import com.calvodex.itsf.common.io.file.FileHandler;
import com.zoho.za.dae.elastic.BulkProcessListener;
import com.zoho.za.dae.elastic.LogIndexer;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;

public class ActivityPrimaryDocHandler {

	private static final Logger LOGGER = Logger.getLogger(ActivityPrimaryDocHandler.class.getName());

	private static final ScheduledExecutorService DISPATCHER;

	/**
	 * init may replace this public field with the queue loaded from disk, so the field must be
	 * read each time rather than kept as a reference.
	 */
	public static Queue<ActivityDocData> primaryDocIDCache = new ConcurrentLinkedQueue<>();

	/**
	 * The bulk callback sets this; the dispatcher clears it after every resolve run.
	 */
	private static AtomicBoolean flag = new AtomicBoolean(Boolean.FALSE);

	/**
	 * Counts dispatcher polls that found entries waiting without a bulk signal.
	 */
	private static AtomicInteger rejectCount = new AtomicInteger(0);
	
	static{
		// The store directory is created up front so that the shutdown hook can write docCache.dmp
		// into it.
		File directory = new File(CorrConfigInfo.ACTIVITY_STORE_PATH);
		if(!directory.exists()){
			directory.mkdirs();
		}

		// A single thread means resolve runs never overlap. Iterator removal in resolveCachedData
		// therefore competes only with insert, which the concurrent queue allows.
		DISPATCHER = new ScheduledThreadPoolExecutor(1){
			@Override
			protected void beforeExecute(Thread paramThread, Runnable paramRunnable) {
				paramThread.setName("correlation[session][data][dispatcher]");
				super.beforeExecute(paramThread, paramRunnable);
			}
		};
		DISPATCHER.scheduleWithFixedDelay(() -> {
			try{
				// Example: with entries queued and no bulk signal, the first poll raises
				// rejectCount to 1 and the second to 2. The third poll sees 2 > 1 and resolves,
				// about 20 seconds after the first. A bulk signal instead resolves on the next
				// poll.
				if(flag.get() || rejectCount.get() >1){
					try{
						resolveCachedData();
					}finally{
						// The finally clears both triggers after every run, whatever the outcome.
						// Entries still unindexed then wait for the next bulk signal or three more
						// unsignalled polls.
						flag.set(Boolean.FALSE);
						rejectCount.set(0);
					}
				}else if(!primaryDocIDCache.isEmpty()){
					rejectCount.incrementAndGet();
				}
			}catch(Throwable err){
				LOGGER.log(Level.WARNING, "Exception occurred during activity cache resolve {0}", err.getMessage());
			}
		}, 0, 10000, TimeUnit.MILLISECONDS);

		ExecutorServiceHandler.registerExecutorForShutdown(DISPATCHER);
	}
	
	/**
	 * Each call registers another bulk callback and another shutdown hook, and each call can
	 * replace the queue.
	 */
	public static void init() {
		String path = CorrConfigInfo.ACTIVITY_STORE_PATH + File.separator + "docCache.dmp";
		BulkProcessListener.registerCallBack(new BulkProcessor.Listener() {
			@Override
			public void beforeBulk(long l, BulkRequest bulkRequest) {}

			@Override
			public void afterBulk(long l, BulkRequest bulkRequest, BulkResponse bulkResponse) {
				try {
					// Signal the dispatcher to resolve the cached docs once a bulk has completed.
					flag.set(true);
				} catch(Throwable exp){
					LOGGER.log(Level.WARNING, "Error occurred during activity doc cache processing {0}", new Object[]{exp.getMessage()});
				}
			}

			@Override
			public void afterBulk(long l, BulkRequest bulkRequest, Throwable throwable) {}
		});

		File file = new File(path);
		try {
			if(file.exists()){
				LOGGER.log(Level.INFO, "Loading activity unprocessed data");
				// The loaded queue replaces the current one, so entries inserted before init runs
				// are no longer in primaryDocIDCache. A file holding another type makes the cast
				// throw, which is then logged.
				primaryDocIDCache = (ConcurrentLinkedQueue<ActivityDocData>) FileHandler.readObjectFromFile(file);
			}
		} catch (Exception exp){
			LOGGER.log(Level.INFO, "Failed to read activity data. {0}",exp.getMessage());
		} finally{
			// The dump is deleted whether or not it loaded, so a bad file is read at most once.
			FileHandler.deleteFile(file);
			// The hook reads the field at shutdown and saves whichever queue is current then. An
			// empty queue writes no file.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				int size = primaryDocIDCache.size();
				if(size > 0){
					LOGGER.log(Level.INFO, "Shutdown hook : Backing up unprocessed {0} logs to disk.", size);
					FileHandler.storeObjectInFIle(primaryDocIDCache, new File(path));
				}
			}));
		}
	}

	public static void insert(ActivityDocData data) {
		primaryDocIDCache.add(data);
		LOGGER.log(Level.FINER, "Primary docID cached {0} for rule {1}", new Object[]{data.getDocID(), data.getRuleType()});
	}

	private static void resolveCachedData(){
		try{
			LOGGER.log(Level.FINE, "Bulkprocessor listener callback received for activity. Total docs to process = {0}", primaryDocIDCache.size());
			Iterator<ActivityDocData> cacheIterator = primaryDocIDCache.iterator();
			boolean isEverythingIndexed = true;
			while(cacheIterator.hasNext()){
				ActivityDocData docEntry = cacheIterator.next();
				try{
					String primaryDocID = docEntry.getDocID();
					// The index name is derived from the entry's time, so only that one index is
					// checked for the primary doc.
					String indexName = LogIndexer.getIndexName(docEntry.getTime());
					Map<String, Object> data = CorrNosqlIndexHandler.getIndexedDocInfo(indexName, primaryDocID, null);
					// An unindexed entry stays queued and is retried on a later run.
					if(data==null){
						LOGGER.log(Level.FINE, "Cached doc is not yet indexed {0}", new Object[]{primaryDocID});
						isEverythingIndexed = false;
						continue;
					}
					ActivityProviderInfo providerInfo = ActivityProfileContainer.get().getProviderInfo(docEntry.getProfileID(), docEntry.getProviderID());
					// If processResolvedLog returns false, the entry is kept for another run. An
					// exception from the listener also keeps the entry, since the catch below only
					// logs it.
					boolean isProcessed = ActivityUtil.getListener(providerInfo).processResolvedLog(docEntry, data, false);
					if(isProcessed){
						cacheIterator.remove();
					}else{
						LOGGER.log(Level.FINER,"[Z]processResolvedLog returned false.");
					}
				} catch(Exception exp){
					LOGGER.log(Level.WARNING, "Error occurred during activity data processing for entry {0}. StackTrace = {1}", new Object[]{docEntry, exp.getMessage()});
				}
			}
			if(isEverythingIndexed){
				flag.set(Boolean.FALSE);
			}
		} catch (Throwable err){
			LOGGER.log(Level.WARNING, "Error occurred during data resolution", err);
		}
	}
}
