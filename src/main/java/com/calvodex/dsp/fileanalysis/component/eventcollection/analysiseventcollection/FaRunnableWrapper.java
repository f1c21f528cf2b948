/*
 * Base for tasks that records timing around a subclass's work. The constructor stamps the creation
 * time and sets status 1, and run() calls preRun, runTask and postRun in that order. postRun logs
 * the wait as start minus creation and the run time as end minus start.
 */
package com.calvodex.dsp.fileanalysis.component.eventcollection.analysiseventcollection;

import java.util.logging.Logger;

public abstract class FaRunnableWrapper implements Runnable{
    protected static Logger logger = Logger.getLogger("FaDebugLogger");
    protected long startTime = 0;
    protected long endTime = 0;
    protected int status = 0;
    protected long creationTime = 0;
    protected String name;

    protected static enum Status {

        NOT_RUNNING, WAITING, RUNNING, COMPLETED;
    }

    public FaRunnableWrapper(String name) {
        this.name = name;
        creationTime = System.currentTimeMillis();
        status = 1;
    }

    @Override
    public final void run() {
        preRun();
        // A runtime exception from runTask skips postRun, so status 3 and the timing log never
        // happen.
        runTask();
        postRun();
    }

    protected abstract void runTask();
    
    protected void postRun() {
        long waitTime, runTime;
        endTime = System.currentTimeMillis();
        status = 3;
        waitTime = (startTime - creationTime);
        runTime = (endTime - startTime);
        logger.info("name : " + name + " wait time : " + waitTime + " running time : " + runTime);
    }
    
    protected void preRun(){
        startTime = System.currentTimeMillis();
        status = 2;
    }
    
}
