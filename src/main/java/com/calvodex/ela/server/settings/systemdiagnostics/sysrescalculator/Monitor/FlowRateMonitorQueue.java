/*
 * Hands DomainDeviceDetails to a pool of worker threads through one bounded queue. The first
 * getInstance call builds the queue and starts the workers from SystemResourceEPSLoader, and
 * addDomainDevice enqueues work. The static isStopped flag gates enqueuing: stopEPSCalculation
 * sets it, and setProcessStatus can set or clear it.
 */
package com.calvodex.ela.server.settings.systemdiagnostics.sysrescalculator.Monitor;

import com.calvodex.ela.server.settings.systemdiagnostics.sysrescalculator.recommendation.processor.SystemResourceEPSLoader;
import com.calvodex.itsf.common.executors.queue.CommonQueueImpl;
import com.calvodex.itsf.common.executors.queue.ConcurrentQueue;

public class FlowRateMonitorQueue {
    private static FlowRateMonitorQueue instance = null;
    private static boolean isStopped = false;
    /**
     * Holds up to 1,000,000 pending devices.
     */
    private ConcurrentQueue<DomainDeviceDetails> queue = new CommonQueueImpl(1000000);
    private static final int MAX_THREAD = 20;

    /**
     * Starts MAX_THREAD threads from one loader that reads this same queue; they are named
     * EPSCalculated0 to EPSCalculated19.
     */
    private FlowRateMonitorQueue() {
        SystemResourceEPSLoader validator = new SystemResourceEPSLoader(queue);
        for (int threads = 0; threads < MAX_THREAD; threads++) {
            Thread thread = validator.start();
            thread.setName("EPSCalculated" + threads);
        }
    }

    public static FlowRateMonitorQueue getInstance() {
        if (instance == null) {
            instance = new FlowRateMonitorQueue();
        }
        return instance;
    }

    /**
     * While stopped, the device is dropped without an error.
     */
    public void addDomainDevice(DomainDeviceDetails deviceDetails) throws Exception {
        if (!isStopped) {
            queue.add(deviceDetails);
        }
    }

    public void stopEPSCalculation() {
        isStopped = true;
    }

    public boolean getIsStopped() {
        return isStopped;
    }

    /**
     * Passing false lets addDomainDevice enqueue again after stopEPSCalculation.
     */
    public void setProcessStatus(boolean status) {
        isStopped = status;
    }
    
}
