/* Stand-in for the platform's web service: runs Tomcat from ${server.home}/conf/server.xml, whose ${...} values come from system properties set before start. */
package com.adventnet.mfw.service;

import com.adventnet.persistence.DataObject;

import java.io.File;
import java.util.logging.Logger;

import org.apache.catalina.LifecycleState;
import org.apache.catalina.Server;
import org.apache.catalina.Service;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Catalina;

public class WebService implements com.adventnet.mfw.service.Service {

    private static final Logger LOGGER = Logger.getLogger(WebService.class.getName());

    private Catalina catalina;

    @Override
    public void create(DataObject serviceDO) throws Exception {
    }

    /**
     * Loads conf/server.xml with server.home as the Tomcat base, so the web applications are
     * deployed from ${server.home}/webapps (the event application from webapps/event). Throws when
     * the server or one of its connectors did not start.
     */
    @Override
    public void start() throws Exception {
        String home = new File(System.getProperty("server.home", ".")).getCanonicalPath();
        System.setProperty("catalina.home", home);
        System.setProperty("catalina.base", home);
        catalina = new Catalina();
        catalina.setParentClassLoader(WebService.class.getClassLoader());
        catalina.setUseNaming(false);
        catalina.setUseShutdownHook(false);
        catalina.setAwait(false);
        catalina.setConfigFile(new File(home, "conf" + File.separator + "server.xml").getPath());
        catalina.start();
        String failure = null;
        Server server = catalina.getServer();
        if (server == null || server.getState() != LifecycleState.STARTED) {
            failure = "The web server did not start from " + catalina.getConfigFile();
        } else {
            for (Service service : server.findServices()) {
                for (Connector connector : service.findConnectors()) {
                    if (connector.getState() != LifecycleState.STARTED) {
                        failure = "The web connector on port " + connector.getPort() + " did not start";
                    } else {
                        LOGGER.info("Web server listening on port " + connector.getLocalPort());
                    }
                }
            }
        }
        if (failure != null) {
            stop();
            destroy();
            throw new Exception(failure);
        }
    }

    @Override
    public void stop() throws Exception {
        if (catalina != null && catalina.getServer() != null && catalina.getServer().getState().isAvailable()) {
            catalina.getServer().stop();
        }
    }

    @Override
    public void destroy() throws Exception {
        if (catalina != null && catalina.getServer() != null) {
            catalina.getServer().destroy();
        }
        catalina = null;
    }
}
