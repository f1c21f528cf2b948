/*
 * Runs RestAPILifeCycleListener tasks on one of three fixed-size thread pools chosen by
 * RestAPIQueueType, giving each task its JSON properties first. The static pools are shared by all
 * callers, and each is created on first use under the class lock, so racing first calls still
 * build one pool per type.
 */
package com.calvodex.o365.server.restapi;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class RestAPIQueue {

    static ExecutorService restAPIExecutor = null;
    static ExecutorService advancedRestAPIExecutor = null;
    static ExecutorService exchangeObjectsRestAPIExecutor = null;

    public static void addToQueue(RestAPILifeCycleListener thread, JSONObject props, RestAPIQueueType type) throws Exception {
        synchronized (RestAPIQueue.class) {
            switch (type) {
                case ADVANCED_REST_API_QUEUE:
                    if (advancedRestAPIExecutor == null) {
                        advancedRestAPIExecutor = Executors.newFixedThreadPool(6);
                    }
                    // Properties are set before execute so the task already holds them when a pool
                    // thread runs it.
                    thread.setProps(props);
                    advancedRestAPIExecutor.execute(thread);
                    break;
                case EXCHANGE_OBJECTS_REST_API_QUEUE:
                    if (exchangeObjectsRestAPIExecutor == null) {
                        exchangeObjectsRestAPIExecutor = Executors.newFixedThreadPool(5);
                    }
                    thread.setProps(props);
                    exchangeObjectsRestAPIExecutor.execute(thread);
                    break;
                // REST_API_QUEUE lands here; a null type throws NullPointerException at the switch
                // before any pool is touched.
                default:
                    if (restAPIExecutor == null) {
                        restAPIExecutor = Executors.newFixedThreadPool(10);
                    }
                    thread.setProps(props);
                    restAPIExecutor.execute(thread);
                    break;
            }
        }
    }

    public static enum RestAPIQueueType {
        REST_API_QUEUE,
        ADVANCED_REST_API_QUEUE,
        EXCHANGE_OBJECTS_REST_API_QUEUE
    }
}
