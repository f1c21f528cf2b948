/*
 * Collects change notices about log collectors into one static queue that an LCUpdateProcessor was
 * built to read, run by a ProcessorPoolExecutorImpl created with a count of 1. getInstance creates
 * the single manager on its first call and adds the processor to the executor at that moment. Both
 * handleUpdateRequest overloads only enqueue an LCModifiedData, so callers return without waiting
 * for it to be handled.
 */
package com.calvodex.ela.server.logcollection.logcollector.request;

import com.calvodex.ela.server.logcollection.logcollector.sync.LCUpdateProcessor;
import com.calvodex.itsf.common.executors.processor.ProcessorPoolExecutor;
import com.calvodex.itsf.common.executors.processor.ProcessorPoolExecutorImpl;
import com.calvodex.itsf.common.executors.queue.CommonQueueImpl;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedCategory;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedData;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedOperation;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LCUpdateRequestManager {
    private static LCUpdateRequestManager requestManager = null;
    /**
     * Static, so every caller and the processor share this one queue; the processor receives it
     * through its constructor below.
     */
    private static CommonQueueImpl<LCModifiedData> updateHandlerQueue = new CommonQueueImpl<>();
    private static LCUpdateProcessor updateProcessor = new LCUpdateProcessor(updateHandlerQueue);
    private static ProcessorPoolExecutor executor = new ProcessorPoolExecutorImpl(updateProcessor, 1);
    private static final Logger LOGGER = Logger.getLogger(LCUpdateRequestManager.class.getName());

    /**
     * addProcessor runs only on the call that creates the instance. Because handleUpdateRequest is
     * an instance method, every put into the queue happens after the processor has been added.
     */
    public static LCUpdateRequestManager getInstance() throws IllegalAccessException {
        if(requestManager == null) {
            requestManager = new LCUpdateRequestManager();
            executor.addProcessor();
        }
        return requestManager;
    }

    public void handleUpdateRequest(Long deviceId, LCModifiedOperation operation, LCModifiedCategory category) {
        // The constructor takes category before operation, the reverse of this method's parameter
        // order.
        LCModifiedData modifiedData = new LCModifiedData(deviceId, category, operation);
        handleUpdateRequest(modifiedData);
    }

    public void handleUpdateRequest(LCModifiedData modifiedData) {
        try {
            // A failed put is logged and printed but not reported to the caller, so that request
            // is dropped.
            updateHandlerQueue.put(modifiedData);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception during handleUpdateRequest for colID: {0} deviceID: {1}: {2}", new Object[]{modifiedData.getCollectorId(), modifiedData.getDeviceId(), e.getMessage()});
            e.printStackTrace();
        }
    }
}
