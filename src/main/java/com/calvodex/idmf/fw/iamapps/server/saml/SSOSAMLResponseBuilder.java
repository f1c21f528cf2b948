/*
 * Assembles a SAML Response DOM with one Assertion for a user, signs the assertion and, when
 * asked, the whole response with enveloped XML signatures, and returns the serialized XML
 * Base64-encoded. IssueInstant, Conditions and SubjectConfirmation share a single now, and both
 * expiries lie VALIDITY_MILLIS after it. The assertion must be signed before the response, because
 * the response digest covers the assertion with its signature in place.
 */
package com.calvodex.idmf.fw.iamapps.server.saml;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds the identity provider's SAML 2.0 response that signs a user (EMAIL_ID) in to a service
 * provider: issued by SAML_RESPONSE_ISSUER, for the Audience, to the AssertionConsumerServiceURL,
 * in response to the request ID when there was one, with the user's attributes
 * (USER_ATTRIB_DETAILS: ATTRIB_NAME, ATTRIB_VALUE). The assertion, and the response too when
 * SIGNED_SAML_RESPONSE, is signed with PRIVATE_KEY (Base64 PKCS#8) and carries CERTIFICATE, using
 * SHA_METHOD (SHA1 or SHA256) and the canonicalization CN_METHOD. The assertion is valid for five
 * minutes; SAML_RESPONSE_SESSION_NOTONORAFTER, when positive, ends the session after that many
 * minutes.
 */
public class SSOSAMLResponseBuilder {

	private static final Logger LOGGER = Logger.getLogger(SSOSAMLResponseBuilder.class.getName());

	private static final String SAMLP = "urn:oasis:names:tc:SAML:2.0:protocol";
	private static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
	/**
	 * Five minutes: 5 × 60 × 1000 = 300000 ms, added to now for both NotOnOrAfter values.
	 */
	private static final long VALIDITY_MILLIS = 5 * 60 * 1000L;

	/** The response, Base64-encoded for the POST binding; null when the signing certificate has expired. */
	public static String getSAMLResponse(JSONObject samlProps) throws Exception {
		X509Certificate certificate = SSOSAMLUtil.get509Cert(samlProps.getString("CERTIFICATE"));
		Date now = new Date();
		// An expired certificate stops the build before the key is read; the caller gets null, not
		// an exception.
		if (now.after(certificate.getNotAfter())) {
			LOGGER.log(Level.WARNING, "SAML signing certificate expired on {0}", certificate.getNotAfter());
			return null;
		}
		// The MIME decoder ignores line breaks, so a key stored as wrapped Base64 lines still
		// decodes.
		byte[] keyBytes = Base64.getMimeDecoder().decode(samlProps.getString("PRIVATE_KEY"));
		PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(keyBytes));

		String issuer = samlProps.optString("SAML_RESPONSE_ISSUER", "");
		String acsURL = samlProps.optString("AssertionConsumerServiceURL", "");
		// With a null default, a missing ID leaves requestId null and both InResponseTo attributes
		// are omitted, as for an unsolicited response.
		String requestId = samlProps.optString("ID", null);
		String issueInstant = format(now);
		String notOnOrAfter = format(new Date(now.getTime() + VALIDITY_MILLIS));

		Document document = SSOSAMLMetaDataUtil.newDocumentBuilderFactory().newDocumentBuilder().newDocument();
		Element response = document.createElementNS(SAMLP, "samlp:Response");
		// The namespaces are declared as attributes, so that the signatures canonicalize the tree
		// as a receiver parses it.
		response.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:samlp", SAMLP);
		response.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:saml", SAML);
		// IDs are XML IDs, which may not start with a digit; the underscore prefix keeps a UUID
		// that starts with a digit valid.
		setId(response, "_" + UUID.randomUUID());
		response.setAttribute("Version", "2.0");
		response.setAttribute("IssueInstant", issueInstant);
		response.setAttribute("Destination", acsURL);
		if (requestId != null) {
			response.setAttribute("InResponseTo", requestId);
		}
		document.appendChild(response);
		// Issuer is the first child of the Response, before Status and the later Signature, as the
		// schema orders them.
		response.appendChild(text(document, SAML, "saml:Issuer", issuer));
		Element status = document.createElementNS(SAMLP, "samlp:Status");
		Element statusCode = document.createElementNS(SAMLP, "samlp:StatusCode");
		statusCode.setAttribute("Value", "urn:oasis:names:tc:SAML:2.0:status:Success");
		status.appendChild(statusCode);
		response.appendChild(status);

		Element assertion = document.createElementNS(SAML, "saml:Assertion");
		setId(assertion, "_" + UUID.randomUUID());
		assertion.setAttribute("Version", "2.0");
		assertion.setAttribute("IssueInstant", issueInstant);
		response.appendChild(assertion);
		assertion.appendChild(text(document, SAML, "saml:Issuer", issuer));

		Element subject = document.createElementNS(SAML, "saml:Subject");
		// NAMEID_FORMAT is written verbatim as the Format attribute here; when missing, the
		// emailAddress URN is used.
		Element nameId = text(document, SAML, "saml:NameID", samlProps.optString("EMAIL_ID", ""));
		nameId.setAttribute("Format", samlProps.optString("NAMEID_FORMAT", SSOSAMLMetaDataUtil.NameId.EMAIL_ADDRESS.getStringConstant()));
		subject.appendChild(nameId);
		Element confirmation = document.createElementNS(SAML, "saml:SubjectConfirmation");
		confirmation.setAttribute("Method", "urn:oasis:names:tc:SAML:2.0:cm:bearer");
		Element confirmationData = document.createElementNS(SAML, "saml:SubjectConfirmationData");
		confirmationData.setAttribute("NotOnOrAfter", notOnOrAfter);
		confirmationData.setAttribute("Recipient", acsURL);
		if (requestId != null) {
			confirmationData.setAttribute("InResponseTo", requestId);
		}
		confirmation.appendChild(confirmationData);
		subject.appendChild(confirmation);
		assertion.appendChild(subject);

		Element conditions = document.createElementNS(SAML, "saml:Conditions");
		// The assertion is valid from its issue instant until five minutes later.
		conditions.setAttribute("NotBefore", issueInstant);
		conditions.setAttribute("NotOnOrAfter", notOnOrAfter);
		String audience = samlProps.optString("Audience", null);
		if (audience != null) {
			Element restriction = document.createElementNS(SAML, "saml:AudienceRestriction");
			restriction.appendChild(text(document, SAML, "saml:Audience", audience));
			conditions.appendChild(restriction);
		}
		assertion.appendChild(conditions);

		Element authn = document.createElementNS(SAML, "saml:AuthnStatement");
		authn.setAttribute("AuthnInstant", issueInstant);
		// The session index is the assertion's own ID.
		authn.setAttribute("SessionIndex", assertion.getAttribute("ID"));
		// The default -1, like 0 or any negative value, writes no SessionNotOnOrAfter; a value of
		// 30 adds 30 × 60000 = 1800000 ms to now.
		int sessionMinutes = samlProps.optInt("SAML_RESPONSE_SESSION_NOTONORAFTER", -1);
		if (sessionMinutes > 0) {
			authn.setAttribute("SessionNotOnOrAfter", format(new Date(now.getTime() + sessionMinutes * 60000L)));
		}
		Element context = document.createElementNS(SAML, "saml:AuthnContext");
		context.appendChild(text(document, SAML, "saml:AuthnContextClassRef", "urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport"));
		authn.appendChild(context);
		assertion.appendChild(authn);

		JSONArray attributes = samlProps.optJSONArray("USER_ATTRIB_DETAILS");
		if (attributes != null && attributes.length() > 0) {
			Element statement = document.createElementNS(SAML, "saml:AttributeStatement");
			for (int i = 0; i < attributes.length(); i++) {
				// getJSONObject throws when an entry is not an object, failing the whole response;
				// a missing ATTRIB_VALUE gives an empty AttributeValue.
				JSONObject attribute = attributes.getJSONObject(i);
				Element element = document.createElementNS(SAML, "saml:Attribute");
				element.setAttribute("Name", attribute.optString("ATTRIB_NAME"));
				element.appendChild(text(document, SAML, "saml:AttributeValue", attribute.optString("ATTRIB_VALUE", "")));
				statement.appendChild(element);
			}
			assertion.appendChild(statement);
		}

		String shaMethod = samlProps.optString("SHA_METHOD", "SHA256");
		String canonicalization = samlProps.optString("CN_METHOD", CanonicalizationMethod.EXCLUSIVE);
		// Child 0 of the assertion is its Issuer, so inserting before child 1 (Subject) puts the
		// signature right after Issuer, where the schema requires it; for the response, child 1 is
		// Status, with the same effect.
		sign(assertion, assertion.getChildNodes().item(1), privateKey, certificate, shaMethod, canonicalization);
		// The response is signed only after the assertion, so its digest covers the assertion's
		// finished signature; the other order would leave the response signature not matching the
		// final content.
		if (samlProps.optBoolean("SIGNED_SAML_RESPONSE")) {
			sign(response, response.getChildNodes().item(1), privateKey, certificate, shaMethod, canonicalization);
		}
		StringWriter xml = new StringWriter();
		// No indenting here: whitespace added after signing would change the canonical form the
		// digests cover.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(xml));
		return Base64.getEncoder().encodeToString(xml.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Signs the element (by its ID) with an enveloped signature placed before the given node. */
	private static void sign(Element element, Node nextSibling, PrivateKey privateKey, X509Certificate certificate, String shaMethod, String canonicalization) throws Exception {
		XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
		// Only "SHA1", in any case, selects SHA-1 for both digest and signature; every other value
		// selects SHA-256.
		boolean sha1 = "SHA1".equalsIgnoreCase(shaMethod);
		List<Transform> transforms = new ArrayList<Transform>();
		// The enveloped transform leaves the Signature element itself out of the digest; the
		// reference is always canonicalized exclusively, and CN_METHOD applies only to SignedInfo.
		transforms.add(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null));
		transforms.add(factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null));
		// The "#ID" reference resolves only because setId marked ID as an ID attribute.
		Reference reference = factory.newReference("#" + element.getAttribute("ID"),
				factory.newDigestMethod(sha1 ? DigestMethod.SHA1 : DigestMethod.SHA256, null), transforms, null, null);
		SignedInfo signedInfo = factory.newSignedInfo(factory.newCanonicalizationMethod(canonicalization, (C14NMethodParameterSpec) null),
				factory.newSignatureMethod(sha1 ? "http://www.w3.org/2000/09/xmldsig#rsa-sha1" : "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null),
				Collections.singletonList(reference));
		KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
		// The certificate is embedded in KeyInfo so that a receiver can check the signature
		// against it.
		KeyInfo keyInfo = keyInfoFactory.newKeyInfo(Collections.singletonList(keyInfoFactory.newX509Data(Collections.singletonList(certificate))));
		// The Signature element becomes a child of element, inserted before nextSibling.
		DOMSignContext context = new DOMSignContext(privateKey, element, nextSibling);
		XMLSignature signature = factory.newXMLSignature(signedInfo, keyInfo);
		signature.sign(context);
	}

	private static void setId(Element element, String id) {
		element.setAttribute("ID", id);
		// Without this the DOM knows no ID attribute and the signer cannot resolve the "#ID"
		// reference.
		element.setIdAttribute("ID", true);
	}

	private static Element text(Document document, String namespace, String name, String value) {
		Element element = document.createElementNS(namespace, name);
		element.setTextContent(value);
		return element;
	}

	private static String format(Date date) {
		// A SimpleDateFormat must not be shared across threads, so each call makes its own; the
		// zone is UTC so that the literal 'Z' suffix matches the time written.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}
}
