package com.calvodex.ela.server.threat.util.taxii;

import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * DOM helpers for TAXII content.
 */
public final class DOMUtil {

    private static final Logger LOGGER = Logger.getLogger(DOMUtil.class.getName());

    private DOMUtil() {
    }

    /**
     * The XML text of a DOM node (an Element of a TAXII content block), without the XML
     * declaration. Anything that is not a DOM node, or fails to serialize, gives null.
     */
    public static String serializeElement(Object element) {
        if (!(element instanceof Node)) {
            return null;
        }
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            try {
                factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
                factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
            } catch (IllegalArgumentException e) {
                // transformer without JAXP 1.5 properties
            }
            Transformer transformer = factory.newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource((Node) element), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to serialize TAXII content", e);
            return null;
        }
    }
}
