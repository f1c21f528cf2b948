/*
 * Keeps one static queue of MySQL server IDs waiting for log collection and a processor pool that
 * consumes it. The queue, processor and executor are built first during class initialization, with
 * maxThreads still 4. The static block then reads MAX_MYSQL_COLLECTION_THREADS and adds that many
 * processors. Callers get the shared instance and queue a server with addScheduleForCollection.
 */
package com.calvodex.ela.server.application.mysqlserver.collection;

import com.calvodex.ela.server.application.mysqlserver.collection.processor.MySQLCollectionProcessor;
import com.calvodex.itsf.common.executors.processor.ProcessorPoolExecutor;
import com.calvodex.itsf.common.executors.processor.ProcessorPoolExecutorImpl;
import com.calvodex.itsf.common.executors.queue.CommonQueueImpl;
import com.calvodex.itsf.common.util.ITSFCommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MySQLCollectionManager {

    private static MySQLCollectionManager instance = null;
    /**
     * Holds 4 when the executor is built below; the static block may change it afterwards.
     */
    private static int maxThreads = 4;
    private static CommonQueueImpl<Long> mySQLCollectionSchedules = new CommonQueueImpl<>();
    private static MySQLCollectionProcessor mySQLCollectionProcessor = new MySQLCollectionProcessor(mySQLCollectionSchedules);
    private static ProcessorPoolExecutor executor = new ProcessorPoolExecutorImpl(mySQLCollectionProcessor, maxThreads);
    private static final Logger LOGGER = Logger.getLogger(MySQLCollectionManager.class.getName());

    static {
        // The configured value is parsed as an integer, so a non-numeric string makes class
        // initialization fail.
        Object val = ITSFCommonUtil.getConfValueFromConfTable("SystemConfigurations", "MAX_MYSQL_COLLECTION_THREADS");
        if (val == null) {
            maxThreads = 4;
        } else {
            maxThreads = Integer.valueOf((String) val);
        }

        for (int i = 0; i < maxThreads; i++) {
            try {
                executor.addProcessor();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Created on the first call; all state is static, so every instance shares the same queue and
     * pool.
     */
    public static MySQLCollectionManager getInstance() {
        if (instance == null) {
            instance = new MySQLCollectionManager();
        }
        return instance;
    }

    public void addScheduleForCollection(Long serverId) {
        LOGGER.log(Level.INFO,"Log collection is being scheduled for {0} mysql server",serverId);
        try {
            // A server that is already waiting in the queue is not added a second time.
            if (!mySQLCollectionSchedules.contains(serverId)) {
                mySQLCollectionSchedules.add(serverId);
            }
        } catch (Exception e) {
            // Failures are logged only at FINE level and are not passed on to the caller.
            LOGGER.log(Level.FINE,"Exception while adding {0} in collection queue",serverId);
        }
    }

}
