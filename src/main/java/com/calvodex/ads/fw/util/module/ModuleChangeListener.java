package com.calvodex.ads.fw.util.module;

/**
 * Told before and after the framework changes the settings of a module (e.g. MAIL_SETTINGS_CONFIG,
 * CONNECTION_SETTINGS_CONFIG). The product's listener is configured as MODULE_CHANGE_LISTENER.
 */
public interface ModuleChangeListener {

    void preUpdate(String moduleName, Object data) throws Exception;

    void postUpdate(String moduleName, Object data) throws Exception;
}
