/*
 * Feeder thread for the V2 collector that drains the persistent queue into analysis tasks,
 * limiting the tasks in flight with a 10-permit semaphore.
 */
package com.calvodex.dsp.fileanalysis.component.eventcollection.analysiseventcollection;

import java.util.HashMap;
import java.util.concurrent.Semaphore;

public class AnalysisEventQueueV2 extends AnalysisEventQueue {

    /**
     * A permit is taken before each task is submitted and given back by that task's callback, so
     * an 11th submission blocks until one of the earlier tasks releases its permit.
     */
    private Semaphore sem = new Semaphore(10);

    public AnalysisEventQueueV2(AnalysisEventCollector eventCollector) {
        super(eventCollector);
    }

    @Override
    public void run() {
        while (true) {
            try {
                while (!eventCollector.isQueueEmpty()) {
                    HashMap object = eventCollector.pollQueue();
                    if (object == null) {
                        return;
                    }
                    AnalysisProcessTask task = new AnalysisProcessTask(object, eventCollector, () -> {
                        sem.release();
                        FILE_ANALYSIS_LOGGER.info("sem released "+sem.availablePermits());
                        return null;
                    });
                    sem.acquire();
                    FILE_ANALYSIS_LOGGER.info("sem acquired"+sem.availablePermits());
                    eventCollector.executeTask(task);
                }
                // When the queue is empty, the thread waits 500 ms before checking again;
                // exceptions are printed and the loop continues.
                Thread.sleep(500);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
