/*
 * Shows or hides a setting according to whether the server runs as an installed service. The first
 * parameter chooses between "isInstalled" and "isNotInstalled".
 */
package com.calvodex.ela.server.settings.home.handlers;

import com.adventnet.sa.server.util.WrapperUtil;
import com.calvodex.itsf.common.settings.handlers.DefaultSettingsDataHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class EventLogServiceDynamicCheckHandler extends DefaultSettingsDataHandler {
    private static final Logger LOGGER = Logger.getLogger(EventLogServiceDynamicCheckHandler.class.getName());

    @Override
    public boolean checkIfSettingVisible(String[] params, HttpServletRequest request) {
        boolean returnValue = Boolean.FALSE;
        // Any other value hides the setting, and an empty params array throws
        // ArrayIndexOutOfBoundsException.
        switch (params[0]){
            case "isInstalled": returnValue = isServiceInstalled();
                break;
            case "isNotInstalled":
                returnValue = !isServiceInstalled();
                break;
            default:
                break;
        }
        return returnValue;
    }

    /**
     * If the lookup throws, the error is logged and the server is treated as not installed, which
     * makes "isNotInstalled" true.
     */
    private boolean isServiceInstalled() {
        boolean returnValue = Boolean.FALSE;
        try {
            returnValue = WrapperUtil.isInstalledAsService();
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, ex.getMessage(), ex);
        }
        return returnValue;
    }

}
