package com.calvodex.ela.server.application.webserver.iis.discovery;

import com.calvodex.ela.server.application.webserver.iis.discovery.processor.IISDiscoveryProcessor;
import com.calvodex.itsf.common.executors.processor.ProcessorPoolExecutor;
import com.calvodex.itsf.common.executors.processor.ProcessorPoolExecutorImpl;
import com.calvodex.itsf.common.executors.queue.CommonQueueImpl;

import org.json.JSONObject;

/**
 * Queues IIS site discovery requests for a single discovery processor.
 */
public class IISDiscoveryManager {

    private static IISDiscoveryManager instance = null;

    private final CommonQueueImpl<JSONObject> requestQueue = new CommonQueueImpl<JSONObject>();

    private IISDiscoveryManager() throws IllegalAccessException {
        ProcessorPoolExecutor poolExecutor = new ProcessorPoolExecutorImpl(new IISDiscoveryProcessor(requestQueue), 1);
        poolExecutor.addProcessor();
    }

    public static synchronized IISDiscoveryManager getInstance() throws IllegalAccessException {
        if (instance == null) {
            instance = new IISDiscoveryManager();
        }
        return instance;
    }

    /**
     * Queues the request (DEVICE_NAME and its credential details); the result is written as the
     * discovery status of the device.
     */
    public void discoverSites(JSONObject requestJsonObject) throws Exception {
        requestQueue.put(requestJsonObject);
    }
}
