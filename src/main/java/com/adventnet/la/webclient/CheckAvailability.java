package com.adventnet.la.webclient;

import com.adventnet.sa.server.util.CommonUtil;

import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tells whether a machine of the network answers.
 */
public class CheckAvailability {

    private static final Logger LOGGER = Logger.getLogger(CheckAvailability.class.getName());

    /**
     * True when the machine answers within two seconds, or answers a ping.
     */
    public static boolean pingMachine(String machineName) {
        try {
            InetAddress address = InetAddress.getByName(machineName);
            return address.isReachable(2000) || CommonUtil.isPingable(address);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Machine {0} is not reachable: {1}", new Object[]{machineName, e.getMessage()});
            return false;
        }
    }
}
