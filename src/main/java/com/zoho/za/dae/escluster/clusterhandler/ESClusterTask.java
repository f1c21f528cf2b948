/*
 * Runs a named cluster action on whatever thread executes it. Only "RESTARTES" has an effect:
 * restartES(true, false). Any other name is only logged.
 */
package com.zoho.za.dae.escluster.clusterhandler;

import com.zoho.za.dae.elastic.Elasticsearch;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A cluster action run off the caller's thread, e.g. RESTARTES.
 */
public class ESClusterTask implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(ESClusterTask.class.getName());

    private final String action;

    public ESClusterTask(String action) {
        this.action = action;
    }

    @Override
    public void run() {
        if ("RESTARTES".equals(action)) {
            Elasticsearch.restartES(true, false);
        } else {
            LOGGER.log(Level.WARNING, "Unknown cluster action {0}", action);
        }
    }
}
