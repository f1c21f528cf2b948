package com.calvodex.ads.fw.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads and edits the web server's configuration files: conf/server.xml, whose connectors are
 * named WebServer (HTTP) and SSL (HTTPS), and a web application's web.xml. Changes are kept in
 * memory until {@link #writeToFile()}.
 */
public class XMLHandler {

    private static final Logger LOGGER = Logger.getLogger(XMLHandler.class.getName());

    private static final String HTTP_CONNECTOR = "WebServer";
    private static final String HTTPS_CONNECTOR = "SSL";

    protected String fileName;
    protected Document document;
    protected Element rootElement;

    /**
     * @param fileName a file of ${server.home}/conf when it is a bare name, else a path under
     *                 ${server.home} (or an absolute path)
     */
    public XMLHandler(String fileName) {
        File file = new File(fileName);
        if (!file.isAbsolute()) {
            String home = System.getProperty("server.home", ".");
            file = fileName.contains(File.separator) || fileName.contains("/") ? new File(home, fileName) : new File(home, "conf" + File.separator + fileName);
        }
        this.fileName = file.getPath();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            this.document = factory.newDocumentBuilder().parse(file);
            this.rootElement = this.document.getDocumentElement();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read " + this.fileName, e);
        }
    }

    /**
     * @param directory a folder under ${server.home}
     */
    public XMLHandler(String directory, String fileName) {
        this(directory + File.separator + fileName);
    }

    private List<Element> getElements(String attributeName, String attributeValue) {
        List<Element> elements = new ArrayList<Element>();
        NodeList all = this.rootElement.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element element = (Element) all.item(i);
            if (element.hasAttribute(attributeName) && element.getAttribute(attributeName).equalsIgnoreCase(attributeValue)) {
                elements.add(element);
            }
        }
        return elements;
    }

    private Element getElement(String attributeName, String attributeValue) {
        List<Element> elements = getElements(attributeName, attributeValue);
        return elements.isEmpty() ? null : elements.get(0);
    }

    /**
     * The attribute of the first element whose attribute (attributeName) has the value, null
     * when there is none.
     */
    public String getConnectionSettings(String attributeName, String attributeValue, String attribute) {
        Element element = getElement(attributeName, attributeValue);
        return element == null || !element.hasAttribute(attribute) ? null : element.getAttribute(attribute);
    }

    /**
     * Sets the attribute of the elements whose attribute (attributeName) has the value; false
     * when there are none.
     */
    public boolean updateConnectionSettings(String attributeName, String attributeValue, String attribute, String value) {
        List<Element> elements = getElements(attributeName, attributeValue);
        for (Element element : elements) {
            element.setAttribute(attribute, value);
        }
        return !elements.isEmpty();
    }

    public boolean deleteAttribute(String attributeName, String attributeValue, String attribute) {
        List<Element> elements = getElements(attributeName, attributeValue);
        for (Element element : elements) {
            element.removeAttribute(attribute);
        }
        return !elements.isEmpty();
    }

    /**
     * The address the connectors bind to, null when none is set.
     */
    public String getBindAddress() {
        NodeList connectors = this.rootElement.getElementsByTagName("Connector");
        for (int i = 0; i < connectors.getLength(); i++) {
            Element connector = (Element) connectors.item(i);
            if (connector.hasAttribute("address")) {
                return connector.getAttribute("address");
            }
        }
        return null;
    }

    /**
     * Binds every connector to the address and writes the file.
     */
    public void updateBindAddress(String address) {
        NodeList connectors = this.rootElement.getElementsByTagName("Connector");
        for (int i = 0; i < connectors.getLength(); i++) {
            ((Element) connectors.item(i)).setAttribute("address", address);
        }
        writeToFile();
    }

    /**
     * HTTP_PORT, HTTPS_PORT (when there is an HTTPS connector) and IS_SSL_ENABLED.
     */
    public JSONObject getConnectionDetails() {
        JSONObject details = new JSONObject();
        String httpPort = getConnectionSettings("name", HTTP_CONNECTOR, "port");
        String httpsPort = getConnectionSettings("name", HTTPS_CONNECTOR, "port");
        if (httpPort != null) {
            details.put("HTTP_PORT", Integer.parseInt(httpPort));
        }
        if (httpsPort != null) {
            details.put("HTTPS_PORT", Integer.parseInt(httpsPort));
        }
        details.put("IS_SSL_ENABLED", httpsPort != null);
        return details;
    }

    /**
     * The ports as text: HTTP, and HTTPS when there is an HTTPS connector.
     */
    public JSONObject getConnectionSettings() {
        JSONObject settings = new JSONObject();
        String httpPort = getConnectionSettings("name", HTTP_CONNECTOR, "port");
        String httpsPort = getConnectionSettings("name", HTTPS_CONNECTOR, "port");
        if (httpPort != null) {
            settings.put("HTTP", httpPort);
        }
        if (httpsPort != null) {
            settings.put("HTTPS", httpsPort);
        }
        return settings;
    }

    /**
     * The protocols (SSL_ENABLED_PROTOCOLS_LIST) and ciphers (CIPHERS_LIST) of the HTTPS
     * connector.
     */
    public JSONObject getAdvancedConnectionSettings() {
        JSONObject settings = new JSONObject();
        String protocols = getConnectionSettings("name", HTTPS_CONNECTOR, "sslEnabledProtocols");
        String ciphers = getConnectionSettings("name", HTTPS_CONNECTOR, "ciphers");
        if (protocols != null) {
            settings.put("SSL_ENABLED_PROTOCOLS_LIST", protocols);
        }
        if (ciphers != null) {
            settings.put("CIPHERS_LIST", ciphers);
        }
        return settings;
    }

    /**
     * Sets the ports of the HTTP and HTTPS connectors.
     */
    public void updateConnectionSettings(String httpPort, String httpsPort) {
        updateConnectionSettings("name", HTTP_CONNECTOR, "port", httpPort);
        updateConnectionSettings("name", HTTPS_CONNECTOR, "port", httpsPort);
        if (getElement("name", HTTP_CONNECTOR) != null && getElement("name", HTTP_CONNECTOR).hasAttribute("redirectPort")) {
            updateConnectionSettings("name", HTTP_CONNECTOR, "redirectPort", httpsPort);
        }
    }

    /**
     * Switches HTTPS on (adding an HTTPS connector beside the HTTP one, to which HTTP requests
     * are redirected when redirect is true) or off (removing it), and sets the ports.
     */
    public void updateConnectionSettings(Boolean isSSLEnabled, String httpPort, String httpsPort, boolean redirect) {
        Element http = getElement("name", HTTP_CONNECTOR);
        Element https = getElement("name", HTTPS_CONNECTOR);
        if (Boolean.TRUE.equals(isSSLEnabled)) {
            if (https == null && http != null) {
                https = (Element) http.cloneNode(true);
                https.setAttribute("name", HTTPS_CONNECTOR);
                https.setAttribute("SSLEnabled", "true");
                https.setAttribute("scheme", "https");
                https.setAttribute("secure", "true");
                https.removeAttribute("redirectPort");
                http.getParentNode().insertBefore(https, http.getNextSibling());
            }
            if (redirect && http != null) {
                http.setAttribute("redirectPort", httpsPort);
            }
        } else {
            if (https != null) {
                https.getParentNode().removeChild(https);
            }
            if (http != null) {
                http.removeAttribute("redirectPort");
            }
        }
        updateConnectionSettings(httpPort, httpsPort);
    }

    /**
     * Makes the HTTPS connector use the PKCS12 keystore of ${server.home}/conf with the password,
     * and writes the file; false when there is no HTTPS connector.
     */
    public boolean updatePFXCertificateSettings(String pfxFileName, String password) {
        if (!updateConnectionSettings("name", HTTPS_CONNECTOR, "keystoreFile", "conf/" + pfxFileName)) {
            return false;
        }
        updateConnectionSettings("name", HTTPS_CONNECTOR, "keystoreType", "PKCS12");
        if (password != null) {
            updateConnectionSettings("name", HTTPS_CONNECTOR, "keystorePass", password);
        }
        writeToFile();
        return true;
    }

    /**
     * The context path of the web application (of the Context element), "" for the root.
     */
    public String getContextPath() {
        NodeList contexts = this.rootElement.getElementsByTagName("Context");
        return contexts.getLength() == 0 ? "" : ((Element) contexts.item(0)).getAttribute("path");
    }

    /**
     * The session timeout of web.xml, in minutes.
     */
    public String getSessionSettings() {
        NodeList timeouts = this.rootElement.getElementsByTagName("session-timeout");
        return timeouts.getLength() == 0 ? null : timeouts.item(0).getTextContent().trim();
    }

    /**
     * Makes web.xml require HTTPS (CONFIDENTIAL) or not (NONE).
     */
    public void updateConfidential(boolean isConfidential) {
        NodeList guarantees = this.rootElement.getElementsByTagName("transport-guarantee");
        for (int i = 0; i < guarantees.getLength(); i++) {
            guarantees.item(i).setTextContent(isConfidential ? "CONFIDENTIAL" : "NONE");
        }
        writeToFile();
    }

    public void updateConfidential(Boolean isConfidential) {
        updateConfidential(Boolean.TRUE.equals(isConfidential));
    }

    /**
     * Writes the document back to its file.
     */
    public void writeToFile() {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            if (this.document.getDoctype() != null) {
                Node doctype = this.document.getDoctype();
                if (((org.w3c.dom.DocumentType) doctype).getSystemId() != null) {
                    transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, ((org.w3c.dom.DocumentType) doctype).getSystemId());
                }
            }
            transformer.transform(new DOMSource(this.document), new StreamResult(new File(this.fileName)));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Could not write " + this.fileName, e);
        }
    }
}
