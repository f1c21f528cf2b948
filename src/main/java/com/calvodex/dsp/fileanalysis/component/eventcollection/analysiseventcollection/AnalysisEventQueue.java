/*
 * Base feeder thread bound to one collector; subclasses supply run, and stopEvtQueue sets a
 * volatile flag so the running thread sees the change.
 */
package com.calvodex.dsp.fileanalysis.component.eventcollection.analysiseventcollection;

import java.util.logging.Logger;

public class AnalysisEventQueue extends Thread {
    protected static final Logger FILE_ANALYSIS_LOGGER = Logger.getLogger("FileAnalysisLogger");
    protected final AnalysisEventCollector eventCollector;
    protected volatile boolean stop = false;

    public AnalysisEventQueue(AnalysisEventCollector eventCollector) {
        this.eventCollector = eventCollector;
    }

    public void stopEvtQueue(){
        stop = true;
    }
}
