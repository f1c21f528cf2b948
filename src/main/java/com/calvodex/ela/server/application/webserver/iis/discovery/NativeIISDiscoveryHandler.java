package com.calvodex.ela.server.application.webserver.iis.discovery;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ela.server.common.jni.windows.ELANativeHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Discovers the IIS sites of a Windows host through the product's native library, which reads the
 * IIS configuration over the Windows management interfaces. Without the library nothing is
 * discovered, and the configuration file is read instead.
 */
public class NativeIISDiscoveryHandler {

    private static final Logger LOGGER = Logger.getLogger(NativeIISDiscoveryHandler.class.getName());

    private final String deviceName;
    private final String userName;
    private final String password;

    public NativeIISDiscoveryHandler(String deviceName, String userName, String password) {
        this.deviceName = deviceName;
        this.userName = userName;
        this.password = password;
    }

    /**
     * @param siteType     1 for web sites, 2 for FTP sites
     * @param tableUpdated not null when the server row was already written by an earlier pass
     * @return true when the sites of that type were discovered
     */
    public boolean discoverSites(int siteType, Long tableUpdated) {
        if (!ELANativeHandler.isLibLoaded()) {
            LOGGER.log(Level.FINE, "Native library not loaded; IIS sites of {0} not discovered natively", deviceName);
            return false;
        }
        try {
            IISDiscoveryListener listener = new IISDiscoveryListener();
            if (tableUpdated == null && !listener.addDiscoveredServer(deviceName)) {
                return false;
            }
            int status = discoverIISSites(deviceName, userName, password, siteType, listener);
            return status == ELANativeHandler.SUCCESS && listener.addDiscoveredSites();
        } catch (DataAccessException | UnsatisfiedLinkError exp) {
            LOGGER.log(Level.WARNING, "Native IIS discovery failed for " + deviceName, exp);
            return false;
        }
    }

    /**
     * Passes each site found to the listener's addRow; returns an ELANativeHandler status.
     */
    private static native int discoverIISSites(String device, String username, String password, int siteType, IISDiscoveryListener listener);
}
