/*
 * Reports whether all ports should be configured, which is true only when this server is not an
 * admin server.
 */
package com.calvodex.ela.server.common.config.ports;

import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.itsf.common.settings.portconfig.PortConfigAdapter;

public class OPPortConfigImpl implements PortConfigAdapter {

    public boolean getAllPorts() {
        return !ServerDetailsBean.getInstance().isAdminServer();
    }
}
