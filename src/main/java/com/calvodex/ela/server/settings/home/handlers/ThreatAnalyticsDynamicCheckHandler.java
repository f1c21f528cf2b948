/*
 * Shows an add-on setting only while the threat analytics plugin is not available. It also adds
 * anchor and image style keys and a new-window target to the setting's result.
 */
package com.calvodex.ela.server.settings.home.handlers;

import com.calvodex.ela.server.threat.analytics.ThreatIntegrationDataHandler;
import com.calvodex.itsf.common.settings.handlers.DefaultSettingsDataHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ThreatAnalyticsDynamicCheckHandler extends DefaultSettingsDataHandler {
    private static final Logger LOGGER = Logger.getLogger(ThreatAnalyticsDynamicCheckHandler.class.getName());

    @Override
    public boolean checkIfSettingVisible(String[] params, HttpServletRequest request) {
        // Starts true, so the setting stays visible if the plugin check throws.
        boolean returnValue = Boolean.TRUE;
        try {
            returnValue = !ThreatIntegrationDataHandler.isPluginAvailable();
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, ex.getMessage(), ex);
        }
        return returnValue;
    }

    @Override
    public JSONObject customizeSettingResult(JSONObject result, HttpServletRequest request) {
        try {
            result.put("ANCHOR_CLASS",  "settings.config.threatmanagement.advancedthreatanalyticsaddon.anchorclass");
            result.put("IMAGE_CLASS",  "settings.config.threatmanagement.advancedthreatanalyticsaddon.imageclass");
            result.put("TARGET", "_blank");
        } catch (JSONException ex) {
            LOGGER.log(Level.INFO, ex.getMessage(), ex);
        }
        return result;
    }
}
