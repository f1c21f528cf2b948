/*
 * Pulls service-provider settings out of SAML metadata XML with a namespace-aware DOM parser.
 * parseSPMetadataFile finds the EntityDescriptor, which is either the root or the first one below
 * it. It then fills each value from the first matching element under it through firstElement.
 */
package com.calvodex.wsmfw.apf.module.saml.util;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a service provider's SAML metadata.
 */
public class APFSSOSAMLMetaDataUtil {

	private static final Logger LOGGER = Logger.getLogger(APFSSOSAMLMetaDataUtil.class.getName());
	private static final String MD_NS = "urn:oasis:names:tc:SAML:2.0:metadata";
	private static final String DS_NS = "http://www.w3.org/2000/09/xmldsig#";

	/**
	 * Gives ENTITY_ID, ACS_URL, SLO_URL, NAME_ID_FORMAT and CERTIFICATE, when present. Metadata
	 * that cannot be parsed, or has no entity id, gives an empty object. DTDs are refused.
	 */
	public static JSONObject parseSPMetadataFile(String metadata) {
		JSONObject parsed = new JSONObject();
		// Blank or null input returns without parsing.
		if (metadata == null || metadata.trim().isEmpty()) {
			return parsed;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness is needed for getElementsByTagNameNS and getLocalName; without
			// it no element would match.
			factory.setNamespaceAware(true);
			// Any DOCTYPE makes the parse throw, which leads to the empty result below.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// Trimming lets metadata with whitespace before the XML declaration parse.
			Document document = builder.parse(new ByteArrayInputStream(metadata.trim().getBytes(StandardCharsets.UTF_8)));
			Element root = document.getDocumentElement();
			// For an EntitiesDescriptor root, only its first EntityDescriptor is read.
			Element entity = MD_NS.equals(root.getNamespaceURI()) && "EntityDescriptor".equals(root.getLocalName()) ? root : firstElement(root, MD_NS, "EntityDescriptor");
			// getAttribute gives an empty string for a missing entityID.
			if (entity == null || entity.getAttribute("entityID").isEmpty()) {
				return parsed;
			}
			parsed.put("ENTITY_ID", entity.getAttribute("entityID"));
			// Lookups search all descendants in document order, so with several endpoints the
			// first one listed wins, whatever its index or default flag.
			Element acs = firstElement(entity, MD_NS, "AssertionConsumerService");
			if (acs != null) {
				parsed.put("ACS_URL", acs.getAttribute("Location"));
			}
			Element slo = firstElement(entity, MD_NS, "SingleLogoutService");
			if (slo != null) {
				parsed.put("SLO_URL", slo.getAttribute("Location"));
			}
			Element nameIdFormat = firstElement(entity, MD_NS, "NameIDFormat");
			if (nameIdFormat != null) {
				parsed.put("NAME_ID_FORMAT", nameIdFormat.getTextContent().trim());
			}
			Element certificate = firstElement(entity, DS_NS, "X509Certificate");
			if (certificate != null) {
				// Line breaks and spaces inside the base64 text are removed.
				parsed.put("CERTIFICATE", certificate.getTextContent().replaceAll("\\s", ""));
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Unable to parse SP metadata :: " + e.getMessage(), e);
			// A failure after some values were read still returns an empty object.
			return new JSONObject();
		}
		return parsed;
	}

	private static Element firstElement(Element parent, String namespace, String localName) {
		NodeList nodes = parent.getElementsByTagNameNS(namespace, localName);
		return nodes.getLength() > 0 ? (Element) nodes.item(0) : null;
	}
}
