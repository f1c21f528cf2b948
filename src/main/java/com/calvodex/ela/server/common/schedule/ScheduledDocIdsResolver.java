/*
 * Keeps a queue of DocIdsResolvedCallBack objects waiting for their documents to appear in the
 * index, and fires each one once all its documents are found. An Elasticsearch bulk listener sets
 * a flag after every bulk that returns a response. A single-threaded scheduler checks that flag
 * and, when it is set, runs one resolution pass over the queue. insert and processCallBacks share
 * a fair lock so that adding never overlaps a pass. Pending callbacks are serialized to
 * docCache.dmp by a shutdown hook and loaded back into the queue when the class initializes.
 */
package com.calvodex.ela.server.common.schedule;

import com.calvodex.ela.server.common.callback.DocIdsResolvedCallBack;
import com.calvodex.ela.server.correlation.auditdata.CorrNosqlIndexHandler;
import com.calvodex.ela.server.correlation.common.handler.ExecutorServiceHandler;
import com.calvodex.ela.server.correlation.core.config.CorrConfigInfo;
import com.calvodex.itsf.common.callback.CallBackArguments;
import com.calvodex.itsf.common.io.file.FileHandler;
import com.zoho.za.dae.elastic.BulkProcessListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;

public class ScheduledDocIdsResolver {

    private static final String DOCID_BACKUP_FILE_DIR = System.getProperty("server.dir") + File.separator + "server" + File.separator + "correlation" + File.separator + "docIdCache" + File.separator;
    private static final Logger LOGGER = Logger.getLogger(ScheduledDocIdsResolver.class.getName());
    private static final ScheduledExecutorService DISPATCHER;
    /**
     * Synchronized for single calls, but iteration relies on the shared lock because a
     * synchronized list does not guard its iterators.
     */
    private static transient List<DocIdsResolvedCallBack> callBackList;
    /**
     * Starts false, so even callbacks reloaded from disk wait until the first bulk completes after
     * startup.
     */
    private static AtomicBoolean flag = new AtomicBoolean(Boolean.FALSE);
    /**
     * A fair lock hands over access in arrival order, so insert calls and scheduled passes take
     * turns.
     */
    private static ReentrantLock lock = new ReentrantLock(true);

    static {
        callBackList = Collections.synchronizedList(new ArrayList<>());
        File directory = new File(DOCID_BACKUP_FILE_DIR);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        String path = DOCID_BACKUP_FILE_DIR + File.separator + "docCache.dmp";
        // A single worker thread means passes never overlap each other; beforeExecute renames that
        // thread for each task it runs.
        DISPATCHER = new ScheduledThreadPoolExecutor(1) {
            protected void beforeExecute(Thread thread, Runnable runnable) {
                thread.setName("DocId[index][data][dispatcher]");
                super.beforeExecute(thread, runnable);
            }
        };
        // A pass runs only after a bulk has completed since the last pass, and the flag is cleared
        // once the pass ends. Throwables are caught because an exception escaping a periodic task
        // would cancel all its later runs.
        DISPATCHER.scheduleWithFixedDelay(() -> {
            try
            {
                if (flag.get())
                {
                    processCallBacks();
                    flag.set(Boolean.FALSE);
                }
            }
            catch (Throwable throwable)
            {
                throwable.printStackTrace();
            }
        }, 0, CorrConfigInfo.getDefault_scheduled_docidresolver_delay(), TimeUnit.MILLISECONDS);
        ExecutorServiceHandler.registerExecutorForShutdown(DISPATCHER);
        BulkProcessListener.registerCallBack(new BulkProcessor.Listener() {

            @Override
            public void beforeBulk(long l, BulkRequest bulkRequest) {

            }

            @Override
            public void afterBulk(long l, BulkRequest bulkRequest, BulkResponse bulkResponse) {
                try {
                    // Only bulks that return a response set the flag; the failure overload leaves
                    // it unchanged, so new data is checked only after a successful round trip.
                    flag.set(true);
                } catch (Throwable exp) {
                    LOGGER.log(Level.WARNING, "Error occurred during doc cache processing {0}", exp.getMessage());
                }
            }

            @Override
            public void afterBulk(long l, BulkRequest bulkRequest, Throwable throwable) {

            }
        });
        try {
            File file = new File(path);
            // Deserialization is tried only when the backup file exists and has at least one line,
            // so an empty file is skipped without an error.
            if (file.exists() && new BufferedReader(new FileReader(file)).readLine() != null) {
                LOGGER.log(Level.INFO, "Loading unprocessed docId backup data");
                callBackList.addAll((List<? extends DocIdsResolvedCallBack>) FileHandler.readObjectFromFile(file));
            }
        } catch (Exception exp) {
            LOGGER.log(Level.INFO, "Failed to read docId backup data.");
            exp.printStackTrace();
        } finally {
            // The hook is registered in finally, so callbacks are still saved at shutdown even
            // when loading the backup failed. If the queue is empty, nothing is written and the
            // existing file is left as it is.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                int size = callBackList.size();
                if (size > 0) {
                    LOGGER.log(Level.INFO, "Shutdown hook : Backing up unprocessed {0} callbacks to disk.", size);
                    FileHandler.storeObjectInFIle(callBackList, new File(path));
                }
            }));
        }
    }


    /**
     * Taking the lock makes an insert wait for a running pass, so the pass's iterator never sees
     * the list change under it.
     */
    public static void insert(DocIdsResolvedCallBack callback) {
        lock.lock();
        try {
            callBackList.add(callback);
        } finally {
            lock.unlock();
        }
    }

    private static void processCallBacks() {
        lock.lock();
        try {
            // One empty argument object is shared by every callback fired in this pass.
            CallBackArguments callBackArguments = new CallBackArguments();
            Iterator<DocIdsResolvedCallBack> iterator = callBackList.iterator();
            while (iterator.hasNext()) {
                DocIdsResolvedCallBack callBack = iterator.next();
                Map<Long, LinkedHashMap<String, Object>> docDetails = callBack.getDocDetails();
                docDetails.forEach((key, docIds) -> docIds.forEach((docId, value) -> {
                    // Only String values are looked up, using the value together with its doc id;
                    // entries holding other types are skipped.
                    if (value instanceof String) {
                        Map<String, Object> data = CorrNosqlIndexHandler.getIndexedDocInfo((String) value, docId, null);
                        if (data == null) {
                            LOGGER.log(Level.FINE, "Docid {0} is not yet indexed", new Object[]{docId});
                        }
                        // The result is stored even when it is null, so the callback itself
                        // records which documents are still unindexed.
                        callBack.setResolvedValues(key, (String) value, docId, data);
                    }
                }));
                // A completed callback is fired and then removed through the iterator, which is
                // the only safe way to remove while iterating. Incomplete ones stay for the next
                // pass.
                if (callBack.isEverythingIndexed()) {
                    callBack.callBack(callBackArguments);
                    iterator.remove();
                }
            }
        } catch (Throwable err) {
            // A Throwable ends the pass early, and callbacks not yet visited wait until the next
            // flagged pass.
            LOGGER.log(Level.WARNING, "Error occurred during data resolution", err);
        } finally {
            lock.unlock();
        }
    }

}
