/*
 * Processes queued discovery requests given as JSON objects. Each request runs
 * IISDiscoveryHandler.discoverSites inside a Callable, which CommonTimerTask.execute runs with the
 * configured timeout. The resulting status is written back for the request's device, unless that
 * device's stored status is already 16130. A timeout records 16147, and any other exception
 * records 16133.
 */
package com.calvodex.ela.server.application.webserver.iis.discovery.processor;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.application.webserver.iis.IISUtil;
import com.calvodex.ela.server.application.webserver.iis.discovery.IISDiscoveryHandler;
import com.calvodex.itsf.common.executors.processor.ConcurrentQueueProcessor;
import com.calvodex.itsf.common.executors.processor.extended.CommonTimerTask;
import com.calvodex.itsf.common.executors.queue.ConcurrentQueue;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

import org.json.JSONObject;

public class IISDiscoveryProcessor extends ConcurrentQueueProcessor<JSONObject> {

    public IISDiscoveryProcessor(ConcurrentQueue<JSONObject> queue) {
        super(queue);
    }

    private static final Logger LOGGER = Logger.getLogger(IISDiscoveryProcessor.class.getName());
    @Override
    public void process(JSONObject requestJsonObject) {

        try {

            // Discover IIS sites, bounded by the configured discovery timeout
                        
            final Callable<Void> discovery = new Callable<Void>(){   
                @Override
                public Void call() throws Exception {

                    BaseStatusCode statusCode = IISDiscoveryHandler.discoverSites(requestJsonObject);

                    // The device is looked up by the request's DEVICE_NAME, with null passed when
                    // the key is absent. A stored status of 16130 is left in place and this run's
                    // status is dropped.
                    if(IISUtil.getDiscoveryStatus(requestJsonObject.optString("DEVICE_NAME", null)) != 16130L)
                    {
                        IISUtil.updateDiscoveryStatus(statusCode.getOrgStatusCode(), requestJsonObject);
                    }
                        return null;
                } 
            };

            // A TimeoutException from this call is handled apart from every other failure below.
            CommonTimerTask.execute(discovery, IISUtil.getIISDicoveryTimeout());

            
        } catch (TimeoutException e) {
            LOGGER.info("Unable to discover sites. Request timed out");
	    IISUtil.updateDiscoveryStatus(16147L, requestJsonObject);
        } 
        catch (Exception e) {
	    // Every other exception records 16133 for the request and prints its stack trace. Nothing
	    // is rethrown to the queue processor.
	    IISUtil.updateDiscoveryStatus(16133L, requestJsonObject);
            e.printStackTrace();
        }
    }
}
