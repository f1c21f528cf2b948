/*
 * Keeps events in the base class's file data list, feeds them through an AnalysisEventQueueV1
 * thread, and reports a pause when that list grows too large.
 */
package com.calvodex.dsp.fileanalysis.component.eventcollection.analysiseventcollection;

import com.calvodex.dsp.framework.component.dumptorepository.DumpFileToRepository;

public class AnalysisEventCollectorV1 extends AnalysisEventCollector {

    protected AnalysisEventCollectorV1(String threadPoolName, String tmpFolderPath, String file_WriterName, String file_WriterTmpFolder, DumpFileToRepository dumpFileToRepository) throws Exception {
        super(threadPoolName, tmpFolderPath, file_WriterName, file_WriterTmpFolder, dumpFileToRepository);
    }

    @Override
    AnalysisEventQueue getMonitorThread(AnalysisEventCollector analysisEventCollector){
        return new AnalysisEventQueueV1(analysisEventCollector);
    }

    @Override
    public boolean getUpdatedCollectionStatus() {
        // Hysteresis: pause above 35000 entries, resume below 20000, and keep the last state in
        // between. For example, after pausing at 35001, a size of 30000 still reports paused until
        // the list drops to 19999.
        if (getDataListSize() < 20000 && collectionPaused) {
            collectionPaused = false;
        }
        if (getDataListSize() > 35000 && !collectionPaused) {
            collectionPaused = true;

        }
        return collectionPaused;
    }
}
