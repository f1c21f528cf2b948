package com.calvodex.itsf.common.settings.portconfig;

/**
 * This interface is used to share request for port config.
 *
 */
public interface PortConfigAdapter {

    /**
     * This method is used to check whether all ports config may be viewed.
     */
    boolean getAllPorts();


}
