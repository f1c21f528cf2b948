package com.calvodex.dataengine.controller;

import com.calvodex.dataengine.controller.engine.node.DENode;
import com.calvodex.dataengine.controller.engine.node.XNode;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Life cycle of the data engine: start brings up the nodes, checks the installed ones and loads
 * the data repositories; the state is the nodes' health (GREEN, YELLOW or RED), RED when stopped.
 */
public class DataEngineController {

    private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");

    private volatile boolean started = false;
    private volatile String state = "RED";

    public void create() throws Exception {
        LOGGER.info("DE controller created");
    }

    public void start() throws Exception {
        for (DENode node : DE.deNodes().nodes()) {
            if (node instanceof XNode) {
                try {
                    DE.adminActions().isNodeCompatible(node);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "DE node " + node.getNodeHost() + " not usable", e);
                }
            }
        }
        DE.DR().load();
        DE.DR().actions().migrateLegacyConf();
        DE.DR().actions().migrateLegacyData();
        started = true;
        state = refreshState();
        LOGGER.log(Level.INFO, "DE controller started, state {0}", state);
    }

    public void stop() throws Exception {
        started = false;
        state = "RED";
        LOGGER.info("DE controller stopped");
    }

    public void destroy() throws Exception {
        stop();
    }

    public String getState() {
        return state;
    }

    /** The worst state of the nodes, or RED when the controller is not started. */
    public String refreshState() {
        String current = "RED";
        if (started) {
            current = "GREEN";
            for (DENode node : DE.deNodes().nodes()) {
                String nodeState = node.getState();
                if ("RED".equals(nodeState) || ("YELLOW".equals(nodeState) && "GREEN".equals(current))) {
                    current = nodeState;
                }
            }
        }
        state = current;
        return current;
    }
}
