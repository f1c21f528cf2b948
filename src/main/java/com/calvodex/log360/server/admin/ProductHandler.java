/*
 * Copies the web application's session timeout into the product parameters. The value comes from
 * the first session-timeout element of web.xml under server.home, or under the working directory
 * when that property is unset. A missing file or a parse failure is logged, and nothing is stored.
 */
package com.calvodex.log360.server.admin;

import com.calvodex.ads.fw.util.CommonUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class ProductHandler {

    private static final Logger LOGGER = Logger.getLogger(ProductHandler.class.getName());

    /**
     * Stores the session timeout of the web application (session-timeout of its web.xml, in
     * minutes) as the product's SESSION_EXPIRY_TIME.
     */
    public static void updateDBSessionExpiry() {
        File webXml = new File(System.getProperty("server.home", "."), "webapps" + File.separator + "event" + File.separator + "WEB-INF" + File.separator + "web.xml");
        if (!webXml.isFile()) {
            LOGGER.log(Level.INFO, "No {0} to read the session timeout from", webXml);
            return;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Any web.xml that declares a DOCTYPE is rejected by the parser; the resulting
            // exception is caught and logged below.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document document = factory.newDocumentBuilder().parse(webXml);
            NodeList timeouts = document.getElementsByTagName("session-timeout");
            // Only the first session-timeout element is used, and its trimmed text is stored
            // without checking that it is a number.
            if (timeouts.getLength() > 0) {
                CommonUtil.setProductParamValue("SESSION_EXPIRY_TIME", timeouts.item(0).getTextContent().trim());
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Session timeout could not be stored", e);
        }
    }
}
