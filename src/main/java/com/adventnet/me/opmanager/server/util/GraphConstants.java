package com.adventnet.me.opmanager.server.util;

/**
 * Keys of the graph details of a monitor.
 */
public class GraphConstants {

    public static final String GRAPHNAME = "GRAPHNAME";
    public static final String DISPLAYNAME = "DISPLAYNAME";
    public static final String YAXISTEXT = "YAXISTEXT";
}
