package com.calvodex.ela.server.application.webserver.iis.discovery;

/**
 * Receives the IIS servers and sites found by a discovery.
 */
public interface IISDiscoveryListenerInterface {

    boolean addDiscoveredServer(String deviceName);

    /**
     * Writes the sites received so far.
     */
    boolean addDiscoveredSites();

    boolean isCompleted();
}
