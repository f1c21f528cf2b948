/* Stand-in for the network-monitoring host's folder names. */
package com.adventnet.nms.util;

import java.io.File;

public class FileConstants {

    /** The server's conf folder, with a trailing separator. */
    public static final String CONF_ACTUALDIR = System.getProperty("server.home", ".") + File.separator + "conf" + File.separator;
}
