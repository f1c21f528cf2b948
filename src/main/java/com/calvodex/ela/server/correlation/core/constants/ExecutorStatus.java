package com.calvodex.ela.server.correlation.core.constants;

/**
 * States of a correlation executor.
 */
public enum ExecutorStatus {

    /**
     * The executor has started its task.
     */
    STARTED,

    /**
     * The executor has completed its task.
     */
    COMPLETED,

    /**
     * Idle.
     */
    IDLE,

    /**
     * Waiting in a queue.
     */
    QUEUED
}
