/*
 * Handles the callback that follows a MySQL discovery attempt. When the arguments carry
 * configurations, it passes the discovered properties and the discovery input to
 * MySQLConfigHandler to record the instance, and logs the outcome at FINE. A single shared
 * listener is handed out through getInstance.
 */
package com.calvodex.ela.server.application.mysqlserver.discovery.listener;

import com.calvodex.ela.server.application.mysqlserver.config.MySQLConfigHandler;
import com.calvodex.ela.server.application.mysqlserver.data.MySQLDiscoveryInput;
import com.calvodex.ela.server.application.mysqlserver.data.MySQLProperties;
import com.calvodex.itsf.common.callback.CallBackArguments;
import com.calvodex.itsf.common.callback.CommonCallBack;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MySQLDiscoveryListener implements CommonCallBack {

    private static MySQLDiscoveryListener instance = null;

    private static final Logger LOGGER = Logger.getLogger(MySQLDiscoveryListener.class.getName());

    public static MySQLDiscoveryListener getInstance() {
        // The listener is created on the first call, and every later call returns that same
        // object.
        if (instance == null) {
            instance = new MySQLDiscoveryListener();
        }
        return instance;
    }

    @Override
    public void callBack(CallBackArguments args) {
        // Arguments without a "CONFIGURATIONS" key are ignored with nothing logged. Only the key's
        // presence is checked, not whether its value is non-null.
        if (args != null && args.containsKey("CONFIGURATIONS")) {
            MySQLDiscoveryInput input = (MySQLDiscoveryInput) args.get("DISCOVERY_INPUT");
            MySQLProperties properties = (MySQLProperties) args.get("CONFIGURATIONS");
            try {
                if (MySQLConfigHandler.addMySQLDiscoveredInstance(properties, input)) {
                    LOGGER.log(Level.FINE, "Successfully processed discovery of MySQL instance in device {0}", input.getDeviceName());
                } else {
                    LOGGER.log(Level.FINE, "Unable to process discovery of MySQL instance in device {0}", input.getDeviceName());
                }
            } catch (Exception e) {
                // Any exception from recording the instance is logged together with the device
                // name and is not rethrown, so the caller never sees the failure.
                LOGGER.log(Level.FINE, "{0} while processing discovery of MySQL instance in device {1}", new String[]{e.getMessage(), input.getDeviceName()});
            }
        }
    }
}
