/*
 * Owns the worker pool that carries out per-device MySQL discovery: executors are pushed onto a
 * queue, and a fixed number of processors built over that same queue take them off. The instance
 * lives until stopAndReInit shuts the pool down and forgets it; after that, getInstance builds a
 * new queue and pool.
 */
package com.calvodex.ela.server.application.mysqlserver.discovery;

import com.calvodex.ela.server.application.mysqlserver.discovery.executors.MySQLCommonDiscoveryExecutor;
import com.calvodex.ela.server.application.mysqlserver.discovery.processor.MySQLDiscoveryProcessor;
import com.calvodex.itsf.common.executors.processor.ProcessorPoolExecutor;
import com.calvodex.itsf.common.executors.processor.ProcessorPoolExecutorImpl;
import com.calvodex.itsf.common.executors.queue.CommonQueueImpl;
import com.calvodex.itsf.common.util.ITSFCommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class manages the MySQL Discovery execution.
 *
 *
 */
class MySQLDiscoveryManager {

    private static MySQLDiscoveryManager instance = null;
    private CommonQueueImpl<MySQLCommonDiscoveryExecutor> mysqlPropertiesQueue;
    private ProcessorPoolExecutor executor;
    private static final Logger LOGGER = Logger.getLogger(MySQLDiscoveryManager.class.getName());

    private MySQLDiscoveryManager() {

        // Pool size comes from MAX_MYSQL_DISCOVERY_THREADS, defaulting to 4 when absent; a stored
        // value that is not an integer string makes construction throw.
        Object val = ITSFCommonUtil.getConfValueFromConfTable("SystemConfigurations", "MAX_MYSQL_DISCOVERY_THREADS");
        int maxThreads;
        if (val == null) {
            maxThreads = 4;
        } else {
            maxThreads = Integer.valueOf((String) val);
        }

        mysqlPropertiesQueue = new CommonQueueImpl<>();
        MySQLDiscoveryProcessor mySQLDiscoveryProcessor = new MySQLDiscoveryProcessor(mysqlPropertiesQueue);
        executor = new ProcessorPoolExecutorImpl(mySQLDiscoveryProcessor, maxThreads);

        // Adds one processor per thread; a processor that fails to add is printed and skipped,
        // leaving fewer workers.
        for (int i = 0; i < maxThreads; i++) {
            try {
                executor.addProcessor();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    static MySQLDiscoveryManager getInstance() {
        if (instance == null) {
            instance = new MySQLDiscoveryManager();
        }
        return instance;
    }

    /**
     * Returns false instead of throwing when the enqueue fails.
     */
    boolean addDeviceToDiscovery(MySQLCommonDiscoveryExecutor data) {
        try {
            LOGGER.log(Level.FINE, "New device {0} is being added into discovery queue", data.getDeviceName());
            mysqlPropertiesQueue.add(data);
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Exception while adding device to queue", data.getDeviceName());
        }
        return false;
    }

    /**
     * Anything still queued stays on the discarded queue, so a later getInstance starts with an
     * empty one. If forceShutdown throws, the instance reference is kept.
     */
    void stopAndReInit() throws InterruptedException {
        executor.forceShutdown();
        instance = null;
    }
}
