/*
 * Wraps a Callable so every call runs runTask between preRun, which records the start time, and
 * postRun, which logs the elapsed milliseconds under the given name.
 */
package com.calvodex.dsp.framework.component.eventcollection;

import java.util.concurrent.Callable;
import java.util.logging.Logger;

public abstract class FaCallableWrapper<V> implements Callable<V> {
    protected static Logger logger = Logger.getLogger("FaDebugLogger");
    protected long startTime = 0;
    protected long endTime = 0;
    protected String name;


    public FaCallableWrapper(String name) {
        this.name = name;
    }

    /**
     * Final, so subclasses cannot skip the timing. If runTask throws, postRun is skipped and
     * nothing is logged for that run.
     */
    @Override
    public final V call() {
        V v = null;
        preRun();
        v = runTask();
        postRun();
        return v;
    }

    protected abstract V runTask();

    protected void postRun() {
        endTime = System.currentTimeMillis();
        long runTime = endTime - startTime;
        logger.info("name : "+ name + " running time : " + runTime);
    }

    protected void preRun() {
        startTime = System.currentTimeMillis();
    }
}
