/*
 * Shows or hides a setting according to free disk space. The first parameter chooses whether the
 * setting shows when the default minimum space is available ("isAvailable") or when it is not
 * ("isNotAvailable").
 */
package com.calvodex.ela.server.settings.home.handlers;

import com.calvodex.ela.server.common.schedule.monitor.DiskSpaceMonitor;
import com.calvodex.itsf.common.settings.handlers.DefaultSettingsDataHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DiskSpaceDynamicCheckHandler extends DefaultSettingsDataHandler {

    private static final Logger LOGGER = Logger.getLogger(DiskSpaceDynamicCheckHandler.class.getName());

    @Override
    public boolean checkIfSettingVisible(String[] param, HttpServletRequest request) {
        boolean returnValue = Boolean.FALSE;

        // Any other first parameter hides the setting, and an empty array throws
        // ArrayIndexOutOfBoundsException.
        switch (param[0]) {
            case "isAvailable":
                returnValue = isDiskSpaceAvailable();
                break;
            case "isNotAvailable":
                returnValue = !isDiskSpaceAvailable();
                break;
            default:
                break;
        }

        return returnValue;
    }

    /**
     * A monitor error is logged and counts as no space available, so "isNotAvailable" then shows
     * the setting.
     */
    private boolean isDiskSpaceAvailable(){
        boolean returnValue = Boolean.FALSE;
        try{
            returnValue=DiskSpaceMonitor.isDefaultMinDiskSpaceAvailable();
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, ex.getMessage(), ex);
        }
        return returnValue;
    }
}
