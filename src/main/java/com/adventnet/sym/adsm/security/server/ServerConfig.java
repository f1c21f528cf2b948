/*
 * Reads and writes the session-timeout of conf/web.xml under server.home. Each call parses the
 * whole file into a DOM, and setSessionTime writes the entire document back to the same path.
 */
package com.adventnet.sym.adsm.security.server;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The session timeout of the web application (session-timeout of its web.xml, in minutes).
 */
public class ServerConfig {

    static File getWebXml() {
        return new File(System.getProperty("server.home", "."), "conf" + File.separator + "web.xml");
    }

    static Document read() throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        // With external DTD loading off, the file parses without fetching the DTD its DOCTYPE
        // names.
        f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return f.newDocumentBuilder().parse(getWebXml());
    }

    public static String getSessionTime() throws Exception {
        NodeList timeouts = read().getElementsByTagName("session-timeout");
        // Only the first session-timeout counts. With none, the text "30" is returned, and the
        // text is not checked to be a number.
        return timeouts.getLength() == 0 ? "30" : timeouts.item(0).getTextContent().trim();
    }

    public static void setSessionTime(int minutes) throws Exception {
        Document d = read();
        NodeList timeouts = d.getElementsByTagName("session-timeout");
        if (timeouts.getLength() == 0) {
            // A missing element is an error here instead of being created, unlike the getter's
            // default.
            throw new IllegalStateException("web.xml has no session-timeout");
        }
        timeouts.item(0).setTextContent(String.valueOf(minutes));
        // The output goes to getWebXml() again, so it overwrites the file that read() parsed.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(d), new StreamResult(getWebXml()));
    }
}
