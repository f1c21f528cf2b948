/*
 * Writes the identity provider's own SAML 2.0 metadata XML from JSON settings, and reads
 * service-provider or identity-provider metadata text back into JSON settings. Both readers use
 * parse to find the EntityDescriptor and first to take the first descendant with a given local
 * name in any namespace, so the first match in document order wins whatever its binding or use.
 * All documents come from newDocumentBuilderFactory, which the response builder also uses.
 */
package com.calvodex.idmf.fw.iamapps.server.saml;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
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
import org.w3c.dom.NodeList;

/**
 * SAML 2.0 metadata: the identity provider's own, and reading the metadata files of service
 * providers and of external identity providers.
 */
public class SSOSAMLMetaDataUtil {

	private static final Logger LOGGER = Logger.getLogger(SSOSAMLMetaDataUtil.class.getName());

	private static final String MD = "urn:oasis:names:tc:SAML:2.0:metadata";
	private static final String DS = "http://www.w3.org/2000/09/xmldsig#";
	private static final String REDIRECT_BINDING = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";
	private static final String POST_BINDING = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";

	/** The name identifier formats, with their URNs. */
	public enum NameId {
		/**
		 * The constant's name (e.g. EMAIL_ADDRESS) is what NAMEID_FORMAT holds in the JSON
		 * settings; the URN is what appears in the XML.
		 */
		EMAIL_ADDRESS("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress"),
		UNSPECIFIED("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified"),
		PERSISTENT("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent"),
		TRANSIENT("urn:oasis:names:tc:SAML:2.0:nameid-format:transient");

		private final String stringConstant;

		NameId(String stringConstant) {
			this.stringConstant = stringConstant;
		}

		public String getStringConstant() {
			return stringConstant;
		}
	}

	/**
	 * The identity provider's metadata: entity IDP_ENTITY_ID, its signing CERTIFICATE, the
	 * NAMEID_FORMAT (a NameId name or a URN), and the single sign-on (IDP_LOGIN_URL) and logout
	 * (IDP_LOGOUT_URL) services.
	 */
	public static String getIdPMetadata(JSONObject data) throws Exception {
		Document document = newDocumentBuilderFactory().newDocumentBuilder().newDocument();
		Element entity = document.createElementNS(MD, "md:EntityDescriptor");
		entity.setAttribute("entityID", data.optString("IDP_ENTITY_ID", ""));
		document.appendChild(entity);
		Element idp = document.createElementNS(MD, "md:IDPSSODescriptor");
		idp.setAttribute("protocolSupportEnumeration", "urn:oasis:names:tc:SAML:2.0:protocol");
		entity.appendChild(idp);
		String certificate = data.optString("CERTIFICATE", "");
		if (!certificate.isEmpty()) {
			Element keyDescriptor = document.createElementNS(MD, "md:KeyDescriptor");
			keyDescriptor.setAttribute("use", "signing");
			Element keyInfo = document.createElementNS(DS, "ds:KeyInfo");
			Element x509Data = document.createElementNS(DS, "ds:X509Data");
			Element x509Certificate = document.createElementNS(DS, "ds:X509Certificate");
			// The PEM armor lines and all whitespace are stripped, leaving the bare Base64 body
			// that ds:X509Certificate holds.
			x509Certificate.setTextContent(certificate.replaceAll("-----(BEGIN|END) CERTIFICATE-----", "").replaceAll("\\s", ""));
			x509Data.appendChild(x509Certificate);
			keyInfo.appendChild(x509Data);
			keyDescriptor.appendChild(keyInfo);
			idp.appendChild(keyDescriptor);
		}
		// Children are appended in the order the IDPSSODescriptor schema sequence requires:
		// KeyDescriptor, SingleLogoutService, NameIDFormat, then SingleSignOnService.
		String logoutURL = data.optString("IDP_LOGOUT_URL", "");
		if (!logoutURL.isEmpty()) {
			idp.appendChild(service(document, "md:SingleLogoutService", REDIRECT_BINDING, logoutURL));
		}
		Element nameIdFormat = document.createElementNS(MD, "md:NameIDFormat");
		String format = data.optString("NAMEID_FORMAT", NameId.EMAIL_ADDRESS.name());
		// A value starting with "urn:" is written as is; any other must be a NameId name, since
		// NameId.valueOf throws IllegalArgumentException otherwise. The default gives the
		// emailAddress URN.
		nameIdFormat.setTextContent(format.startsWith("urn:") ? format : NameId.valueOf(format).getStringConstant());
		idp.appendChild(nameIdFormat);
		String loginURL = data.optString("IDP_LOGIN_URL", "");
		// Both sign-on services are always written, with the same location, even when
		// IDP_LOGIN_URL is empty.
		idp.appendChild(service(document, "md:SingleSignOnService", REDIRECT_BINDING, loginURL));
		idp.appendChild(service(document, "md:SingleSignOnService", POST_BINDING, loginURL));
		StringWriter xml = new StringWriter();
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.transform(new DOMSource(document), new StreamResult(xml));
		return xml.toString();
	}

	private static Element service(Document document, String name, String binding, String location) {
		Element service = document.createElementNS(MD, name);
		service.setAttribute("Binding", binding);
		service.setAttribute("Location", location);
		return service;
	}

	/**
	 * A service provider's metadata as ENTITY_ID, ACS_URL (its first assertion consumer service),
	 * LOGOUT_URL, NAMEID_FORMAT and CERTIFICATE (Base64 body) where given; empty when the text is
	 * no SP metadata.
	 */
	public static JSONObject parseSPMetadataFile(String metadata) {
		JSONObject parsed = new JSONObject();
		Element entity = parse(metadata);
		// The empty object is returned both for unreadable text and for an entity that describes
		// only an identity provider.
		if (entity == null || first(entity, "SPSSODescriptor") == null) {
			return parsed;
		}
		// getAttribute gives "" for a missing attribute; emptyToNull turns that into null, and
		// putOpt then leaves ENTITY_ID out.
		parsed.putOpt("ENTITY_ID", emptyToNull(entity.getAttribute("entityID")));
		// The first AssertionConsumerService in document order is taken, regardless of any index
		// or isDefault attribute.
		Element acs = first(entity, "AssertionConsumerService");
		if (acs != null) {
			parsed.put("ACS_URL", acs.getAttribute("Location"));
		}
		Element logout = first(entity, "SingleLogoutService");
		if (logout != null) {
			parsed.put("LOGOUT_URL", logout.getAttribute("Location"));
		}
		Element nameIdFormat = first(entity, "NameIDFormat");
		if (nameIdFormat != null) {
			// Only a trimmed text equal to one of the four URNs sets NAMEID_FORMAT, stored as the
			// constant's name; any other format leaves the key out.
			for (NameId nameId : NameId.values()) {
				if (nameId.getStringConstant().equals(nameIdFormat.getTextContent().trim())) {
					parsed.put("NAMEID_FORMAT", nameId.name());
				}
			}
		}
		// The first certificate in document order is taken, whether its KeyDescriptor is for
		// signing or for encryption.
		Element certificate = first(entity, "X509Certificate");
		if (certificate != null) {
			parsed.put("CERTIFICATE", certificate.getTextContent().replaceAll("\\s", ""));
		}
		return parsed;
	}

	/**
	 * An external identity provider's metadata as ISSUER (its entity id), LOGIN_URL (single
	 * sign-on service), LOGOUT_URL and CERTIFICATE (Base64 body) where given.
	 */
	public static JSONObject parseIDPMetadataFile(String metadata) {
		JSONObject parsed = new JSONObject();
		Element entity = parse(metadata);
		if (entity == null || first(entity, "IDPSSODescriptor") == null) {
			return parsed;
		}
		parsed.putOpt("ISSUER", emptyToNull(entity.getAttribute("entityID")));
		// The first SingleSignOnService is taken whatever its binding.
		Element login = first(entity, "SingleSignOnService");
		if (login != null) {
			parsed.put("LOGIN_URL", login.getAttribute("Location"));
		}
		Element logout = first(entity, "SingleLogoutService");
		if (logout != null) {
			parsed.put("LOGOUT_URL", logout.getAttribute("Location"));
		}
		Element certificate = first(entity, "X509Certificate");
		if (certificate != null) {
			parsed.put("CERTIFICATE", certificate.getTextContent().replaceAll("\\s", ""));
		}
		return parsed;
	}

	private static Element parse(String metadata) {
		if (metadata == null || metadata.trim().isEmpty()) {
			return null;
		}
		try {
			// The text is trimmed first because an XML declaration preceded by whitespace is a
			// parse error.
			Document document = newDocumentBuilderFactory().newDocumentBuilder().parse(new ByteArrayInputStream(metadata.trim().getBytes(StandardCharsets.UTF_8)));
			Element root = document.getDocumentElement();
			// The root is used when it is an EntityDescriptor; otherwise, as with an
			// EntitiesDescriptor wrapper, the first EntityDescriptor inside it, or null when there
			// is none.
			return "EntityDescriptor".equals(root.getLocalName()) ? root : first(root, "EntityDescriptor");
		} catch (Exception e) {
			// Any parse failure, including a DOCTYPE refused by the factory, is logged and turned
			// into null, so the callers return an empty result.
			LOGGER.log(Level.INFO, "Metadata not readable: " + e);
			return null;
		}
	}

	private static Element first(Element parent, String localName) {
		// The "*" namespace matches any namespace, so prefixed and unprefixed elements are found
		// alike; this relies on the namespace-aware factory.
		NodeList nodes = parent.getElementsByTagNameNS("*", localName);
		return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
	}

	private static String emptyToNull(String value) {
		return value == null || value.isEmpty() ? null : value;
	}

	static DocumentBuilderFactory newDocumentBuilderFactory() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness makes getLocalName and getElementsByTagNameNS work; without it
		// getLocalName returns null and parse would find no EntityDescriptor.
		factory.setNamespaceAware(true);
		// With this feature any document that declares a DOCTYPE fails to parse, so no DTD or
		// external entity is processed.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		factory.setExpandEntityReferences(false);
		return factory;
	}
}
