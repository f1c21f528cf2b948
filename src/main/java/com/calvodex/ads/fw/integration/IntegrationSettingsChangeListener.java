package com.calvodex.ads.fw.integration;

import org.json.JSONObject;

/**
 * Steps around saving or removing an integrated product's settings (configured as
 * INTEGRATION_SETTINGS_CHANGE_LISTENER). A pre step stops the change by throwing; post steps run
 * after the settings are stored and should not throw.
 */
public interface IntegrationSettingsChangeListener {

    boolean preRemove(JSONObject existingSettings) throws Exception;

    void postRemove(JSONObject existingSettings);

    boolean preUpdate(JSONObject existingSettings) throws Exception;

    void postUpdate(JSONObject existingSettings);
}
