/*
 * Shows a cloud tab unless a system configuration flag marks it hidden; the params and the request
 * are ignored.
 */
package com.calvodex.ela.server.settings.home.handlers;

import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.itsf.common.settings.handlers.DefaultSettingsDataHandler;

import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class Log360CloudAgentDynamicCheckHandler extends DefaultSettingsDataHandler {
    public static final Logger LOGGER = Logger.getLogger(Log360CloudAgentDynamicCheckHandler.class.getName());

    public boolean checkIfSettingVisible(String[] params, HttpServletRequest request) {
        return log360CloudHideCheck();
    }

    /**
     * Returns visibility: true when the configuration lookup returns entries and the hide value
     * does not parse as true. A missing key also reads as visible. An empty result or any
     * exception leaves the tab hidden.
     */
    public boolean log360CloudHideCheck() {
        boolean isVisible = Boolean.FALSE;

        try {
            String[] params = {"Log360CloudTabHide"};

            Map<String, String> customParams = CommonUtil.getSysConfigurations(params);
            if(customParams.size() != 0){
                isVisible = !Boolean.parseBoolean(customParams.get("Log360CloudTabHide"));
            }
        } catch (Exception e) {
            // Only the message is logged at INFO; the stack trace goes to standard error.
            LOGGER.info(" Exception occurred while log360CloudHideCheck , exception details : " + e.getMessage());
            e.printStackTrace();
        }

        return  isVisible;
    }
}
