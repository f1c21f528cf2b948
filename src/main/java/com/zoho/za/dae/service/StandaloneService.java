package com.zoho.za.dae.service;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.zoho.za.dae.elastic.Node;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

/**
 * Service that starts the search node with the server, before the services that index into it,
 * and stops it last.
 */
public class StandaloneService implements Service {

    private static final Logger LOGGER = Logger.getLogger(StandaloneService.class.getName());

    public static final AtomicBoolean IS_SERVICE_STARTED = new AtomicBoolean(false);

    @Override
    public void create(DataObject serviceDO) throws Exception {
    }

    @Override
    public void start() throws Exception {
        Node.startNode();
        IS_SERVICE_STARTED.set(true);
        LOGGER.info("Standalone search service started");
    }

    @Override
    public void stop() throws Exception {
        IS_SERVICE_STARTED.set(false);
        Node.stopNode();
    }

    @Override
    public void destroy() throws Exception {
    }
}
