package com.calvodex.ela.server.logcollection.logcollector.config.worker;

/**
 *Make sure that implement function process without throwing any exception.
 */
public interface LogCollectorRequestListener {
    /**
     * Processes the request.
     */
    public void process();
    /**
     * Max timeout in Seconds
     * @return will return time out for giving process
     */
    public int processTimeOut();
}
