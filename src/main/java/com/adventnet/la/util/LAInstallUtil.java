package com.adventnet.la.util;

import com.adventnet.mickey.installutils.PortCheckerUtil;

/**
 * The installation helpers of the log product: the port-binding file of the web server
 * (getWebServerPort) and port checks, as the installer's PortCheckerUtil gives them.
 */
public class LAInstallUtil extends PortCheckerUtil {
}
