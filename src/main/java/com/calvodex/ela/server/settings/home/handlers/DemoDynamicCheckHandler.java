/*
 * Hides its setting in demo mode: the setting is visible only when the server reports that it is
 * not a demo, and it stays hidden if that check throws.
 */
package com.calvodex.ela.server.settings.home.handlers;

import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.itsf.common.settings.handlers.DefaultSettingsDataHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DemoDynamicCheckHandler extends DefaultSettingsDataHandler {
    private static final Logger LOGGER = Logger.getLogger(DemoDynamicCheckHandler.class.getName());

    @Override
    public boolean checkIfSettingVisible(String[] params, HttpServletRequest request) {
        // Starts false, so a failed demo check, which is logged at INFO, leaves the setting
        // hidden.
        boolean returnValue = Boolean.FALSE;
        try {
            returnValue = !CommonUtil.isDemo();
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, ex.getMessage(), ex);
        }
        return returnValue;
    }
}
