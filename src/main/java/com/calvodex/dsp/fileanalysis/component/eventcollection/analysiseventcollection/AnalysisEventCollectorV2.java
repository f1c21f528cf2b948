/*
 * Buffers incoming maps in a PersistentLinkedQueue under the same server.home/Tmp folder instead
 * of the base file list, and drains it with an AnalysisEventQueueV2 thread. addEventsInQueue fills
 * the queue, and pollQueue and isQueueEmpty read it. stopGracefully dumps the queue after the
 * feeder has been told to stop and running tasks have had their wait. Pausing uses the same
 * thresholds as V1, measured on the queue's temp size.
 */
package com.calvodex.dsp.fileanalysis.component.eventcollection.analysiseventcollection;

import com.calvodex.dsp.framework.component.dumptorepository.DumpFileToRepository;
import com.calvodex.dsp.framework.component.eventcollection.EvtQDumpFileProcessor;
import com.calvodex.dsp.framework.component.eventcollection.PersistentLinkedQueue;

import java.io.File;
import java.util.HashMap;
import java.util.logging.Level;

class AnalysisEventCollectorV2 extends AnalysisEventCollector{
    protected PersistentLinkedQueue<HashMap> pQueue = null;

    protected AnalysisEventCollectorV2(String threadPoolName, String tmpFolderPath, String file_WriterName, String file_WriterTmpFolder, DumpFileToRepository dumpFileToRepository) throws Exception {
        super(threadPoolName, tmpFolderPath, file_WriterName, file_WriterTmpFolder, dumpFileToRepository);
        // Created only after super returns, so anything the base constructor calls must not touch
        // pQueue.
        pQueue = new PersistentLinkedQueue<>(threadPoolName, System.getProperty("server.home") + File.separator + "Tmp" + File.separator + tmpFolderPath, 40, new EvtQDumpFileProcessor());
    }

    @Override
    public void addEventsInQueue(HashMap object){
        // If the add throws, the exception is printed and the counter is left unchanged, since the
        // increment comes after the add.
        try {
            pQueue.add(object);
            // The shared counter is updated under INCOMING_COUNTER_LOCK so concurrent callers do
            // not lose increments.
            synchronized (INCOMING_COUNTER_LOCK) {
                incomingCounter++;
                logger.log(Level.INFO, "Incoming HTTP Counter for server temp " + incomingCounter + " Time " + System.currentTimeMillis());

            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected HashMap<String, Object> pollQueue() {
        return pQueue.poll();
    }

    @Override
    AnalysisEventQueue getMonitorThread(AnalysisEventCollector analysisEventCollector){
        return new AnalysisEventQueueV2(analysisEventCollector);
    }

    @Override
    public boolean isQueueEmpty() {
        return pQueue.isEmpty();
    }


    @Override
    public void stopGracefully() {
        // The superclass stop runs first, so the stop flag is set and running tasks get up to 5
        // seconds before the queue is dumped and shut down.
        super.stopGracefully();
        logger.info("Dumping queue content.");
        pQueue.dumpAndShutdown();
    }

    // Temp files are kept by the persistent queue, so there is no file list to read.
    @Override
    protected void readTmpFileList() {}

    @Override
    public boolean getUpdatedCollectionStatus() {
        // Same 35000/20000 hysteresis as V1, applied to the persistent queue's temp size, with
        // each result logged.
        if (pQueue.getTempQueueSize() < 20000 && collectionPaused) {
            collectionPaused = false;
        }
        if (pQueue.getTempQueueSize() > 35000 && !collectionPaused) {
            collectionPaused = true;

        }
        logger.log(Level.INFO, "Collection paused status for incoming HTTP req-> " + collectionPaused);
        return collectionPaused;
    }
}
