package com.calvodex.ads.fw.common.executors.processor.queue.priority;

/**
 * Order in which queued tasks are run: HIGH before MEDIUM before LOW.
 */
public enum Priority {
    HIGH, MEDIUM, LOW
}
