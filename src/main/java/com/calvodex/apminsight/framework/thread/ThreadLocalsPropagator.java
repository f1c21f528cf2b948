package com.calvodex.apminsight.framework.thread;

/**
 * Base of the data processors that are built on a collector request thread and run on a pool
 * thread.
 */
public abstract class ThreadLocalsPropagator {
}
