/*
 * Unit of HTTP log work queued by HttpLogExecutorAPI and run by HttpLogExecutor.
 */
package com.calvodex.ela.server.logcollection.httplogcollector;

public interface HttpLogProcessor {
    void process();
}
