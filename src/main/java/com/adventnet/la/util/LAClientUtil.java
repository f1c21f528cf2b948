package com.adventnet.la.util;

import com.adventnet.mickey.installutils.PortCheckerUtil;

import java.io.File;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The address, port and protocol under which the web server of the product is reached, as
 * ${server.home}/conf/server.xml binds it: the first Connector of the Service Catalina.
 */
public class LAClientUtil {

    private static final Logger LOGGER = Logger.getLogger(LAClientUtil.class.getName());

    private static String getServerXmlPath() {
        return System.getProperty("server.home", ".") + File.separator + "conf" + File.separator + "server.xml";
    }

    public static int getWebPort() {
        return PortCheckerUtil.getWebServerPort(getServerXmlPath());
    }

    /**
     * https when the connector has SSL enabled, else http.
     */
    public static String getWebProtocol() {
        Element connector = getConnector();
        if (connector != null && ("true".equalsIgnoreCase(connector.getAttribute("SSLEnabled"))
                || "https".equalsIgnoreCase(connector.getAttribute("scheme")) || "true".equalsIgnoreCase(connector.getAttribute("secure")))) {
            return "https";
        }
        return "http";
    }

    public static String getWebPortocol() {
        return getWebProtocol();
    }

    /**
     * The address the connector binds to, the host name of this machine when it binds to all.
     */
    public static String getWebAddress() {
        Element connector = getConnector();
        String address = connector != null ? connector.getAttribute("address") : "";
        if (address.isEmpty() || "0.0.0.0".equals(address)) {
            try {
                return InetAddress.getLocalHost().getHostName();
            } catch (Exception e) {
                return "localhost";
            }
        }
        return address;
    }

    private static Element getConnector() {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            NodeList services = factory.newDocumentBuilder().parse(new File(getServerXmlPath())).getDocumentElement().getElementsByTagName("Service");
            for (int i = 0; i < services.getLength(); i++) {
                Element service = (Element) services.item(i);
                if ("Catalina".equalsIgnoreCase(service.getAttribute("name"))) {
                    return (Element) service.getElementsByTagName("Connector").item(0);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Web server connector could not be read", e);
        }
        return null;
    }
}
