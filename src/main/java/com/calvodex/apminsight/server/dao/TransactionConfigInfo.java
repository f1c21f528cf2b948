package com.calvodex.apminsight.server.dao;

import java.util.Map;

/**
 * The settings of a key transaction by name, such as its trace thresholds.
 */
public class TransactionConfigInfo {

    private final Map<String, Object> config;

    public TransactionConfigInfo(Map<String, Object> config) {
        this.config = config;
    }

    public Map<String, Object> getConfig() {
        return config;
    }
}
