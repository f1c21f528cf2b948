package com.calvodex.itsf.common.discovery;

/**
 * One discovery run, started inline or on a DiscoveryThread.
 */
public interface Discovery {

    void startDiscovery() throws Exception;

    /**
     * Asks a running discovery to stop.
     */
    void stopDiscovery() throws Exception;

    boolean isCompleted();
}
