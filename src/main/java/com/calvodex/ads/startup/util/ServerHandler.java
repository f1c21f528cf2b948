/*
 * Reads the web server port with SDInstallUtil from conf/server.xml under the server.home system
 * property.
 */
package com.calvodex.ads.startup.util;

import com.adventnet.sym.adsm.start.util.SDInstallUtil;

import java.io.File;

/**
 * The web server's settings, from ${server.home}/conf/server.xml.
 */
public class ServerHandler {

    public static int getWebServerPort() {
        return SDInstallUtil.getWebServerPort(System.getProperty("server.home") + File.separator + "conf" + File.separator + "server.xml");
    }
}
