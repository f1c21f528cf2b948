/* Plain stand-in for the hand-over of requests to the probe servers of a managed-service installation: no probe is reachable from this server, so nothing is handed over. */
package com.adventnet.me.opmanager.server.api;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MSPRequestDispatcher {

    private static final Logger LOGGER = Logger.getLogger(MSPRequestDispatcher.class.getName());
    private static final MSPRequestDispatcher INSTANCE = new MSPRequestDispatcher();

    public static MSPRequestDispatcher getInstance() {
        return INSTANCE;
    }

    /**
     * Would send the request to the probe; returns false, as no probe is reachable.
     */
    public boolean processRequest(HttpServletRequest request, HttpServletResponse response, String probeName, boolean waitForResponse) {
        LOGGER.log(Level.INFO, "Request {0} not handed to probe {1}: no probe is reachable", new Object[]{request.getRequestURI(), probeName});
        return false;
    }
}
