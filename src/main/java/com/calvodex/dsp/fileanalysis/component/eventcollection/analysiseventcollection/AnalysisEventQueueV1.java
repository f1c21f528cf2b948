/*
 * Feeder thread for the V1 collector that turns queued file names into analysis tasks.
 */
package com.calvodex.dsp.fileanalysis.component.eventcollection.analysiseventcollection;

import com.calvodex.dsp.framework.component.eventcollection.DumpRequestToFile;

import java.util.HashMap;

public class AnalysisEventQueueV1 extends AnalysisEventQueue {
    public AnalysisEventQueueV1(AnalysisEventCollector eventCollector) {
        super(eventCollector);
    }

    @Override
    public void run() {
        while (true) {
            String fileName = null;
            HashMap object;
            do {
                try {
                    // fileName is reset before each pass, so it is still non-null afterwards only
                    // when an exception ended the pass after a poll; the do-while then retries at
                    // once instead of sleeping.
                    fileName = null;
                    // Draining stops when stop is set, when the executor cannot take a task, or
                    // when the list is empty. The poll is tested last, so no name is taken when
                    // its task could not run.
                    while (!stop && eventCollector.canExecuteTask() && (fileName = eventCollector.pollDataList()) != null) {
                        object = DumpRequestToFile.ReadFromFile(fileName);
                        // Files that read back as null are skipped.
                        if ( object != null) {
                            AnalysisProcessTask task = new AnalysisProcessTask(object, eventCollector,()->{
                                return null;
                            });
                            eventCollector.executeTask(task);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } while (fileName != null);
            try {
                // An idle pass waits one second. The outer loop never ends, so after stop the
                // thread keeps waking without polling.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
