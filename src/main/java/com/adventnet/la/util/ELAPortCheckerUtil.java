package com.adventnet.la.util;

import com.adventnet.mickey.installutils.PortCheckerUtil;

/**
 * Tells whether a port of this machine is free, by briefly binding to it.
 */
public class ELAPortCheckerUtil extends PortCheckerUtil {

    /**
     * False for a missing port.
     */
    public boolean checkPortAvailability(Long portNum, boolean tcp) {
        return portNum != null && checkPortAvailability(portNum.intValue(), tcp);
    }
}
