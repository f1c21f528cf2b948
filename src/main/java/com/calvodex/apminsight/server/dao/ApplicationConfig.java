package com.calvodex.apminsight.server.dao;

import org.json.simple.JSONObject;

/**
 * The settings of an application, as the host keeps them.
 */
public class ApplicationConfig {

    private final JSONObject config;

    public ApplicationConfig(JSONObject config) {
        this.config = config;
    }

    public JSONObject getConfig() {
        return config;
    }
}
