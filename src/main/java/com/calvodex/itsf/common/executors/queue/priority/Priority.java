package com.calvodex.itsf.common.executors.queue.priority;

/**
 * Order in which queued entries are taken: HIGH before MEDIUM before LOW.
 */
public enum Priority {
    HIGH, MEDIUM, LOW
}
