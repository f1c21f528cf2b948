/*
 * Exercises the SAML identity provider: it builds a signed response from a JSON of properties,
 * decodes incoming requests, and writes IdP metadata and parses it back. One RSA key pair and a
 * certificate from SSOSAMLUtil.getX509Cert are made once per class and shared by all tests.
 * Responses are base64-decoded and parsed with the factory of SSOSAMLMetaDataUtil. Their XML
 * signatures are then checked with the JDK's XML signature API against the certificate's public
 * key. Tampering with the assertion and using an expired certificate show the failing cases.
 */
package com.calvodex.idmf.fw.iamapps.server.saml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** The SAML identity provider: the signed response for an application, reading requests, and metadata. */
public class SSOSAMLTest {

    private static KeyPair keyPair;
    private static X509Certificate certificate;

    @BeforeClass
    public static void makeSigningCertificate() throws Exception {
        // Registered so the "BC" provider name passed to generate can be resolved; certificate
        // generation fails without it.
        Security.addProvider(new BouncyCastleProvider());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        // The certificate is signed with the private key of its own key pair, so it is
        // self-signed.
        certificate = SSOSAMLUtil.getX509Cert(keyPair.getPublic(), "SHA256withRSA", new JSONObject().put("CERTIFICATE_EXPIRY_DATE", 1)).generate(keyPair.getPrivate(), "BC");
    }

    private static String pem(X509Certificate cert) throws Exception {
        StringWriter writer = new StringWriter();
        PEMWriter pemWriter = new PEMWriter(writer);
        pemWriter.writeObject(cert);
        // PEMWriter buffers its output, and closing it flushes the PEM text into the StringWriter
        // before it is read.
        pemWriter.close();
        return writer.toString();
    }

    private static JSONObject samlProps(X509Certificate cert) throws Exception {
        JSONObject props = new JSONObject();
        props.put("CERTIFICATE", pem(cert));
        // The private key is stored as base64 of its standard encoding, which is PKCS#8 for an RSA
        // key from the JDK.
        props.put("PRIVATE_KEY", Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded()));
        props.put("SHA_METHOD", "SHA256");
        props.put("SIGNED_SAML_RESPONSE", true);
        props.put("EMAIL_ID", "alice@corp.test");
        props.put("SAML_RESPONSE_ISSUER", "https://sso.corp.test/saml/app/login");
        props.put("AssertionConsumerServiceURL", "https://app.test/acs");
        props.put("Audience", "https://app.test");
        // The request ID, which the response must echo back as InResponseTo.
        props.put("ID", "_req1");
        // One extra user attribute, expected to appear as an AttributeValue in the assertion.
        props.put("USER_ATTRIB_DETAILS", new JSONArray().put(new JSONObject().put("ATTRIB_NAME", "department").put("ATTRIB_VALUE", "Sales")));
        return props;
    }

    private static boolean isValid(Element signed) throws Exception {
        // A parsed DOM does not know which attributes are IDs, so without this marking the
        // signature's same-document reference to the element would not resolve.
        signed.setIdAttribute("ID", true);
        // The first Signature element in document order below the given element is the one
        // validated.
        Element signature = (Element) signed.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
        DOMValidateContext context = new DOMValidateContext(certificate.getPublicKey(), signature);
        // validate recomputes the reference digests and checks the signature value with the
        // certificate's public key; it returns false rather than throwing when the signed content
        // has changed.
        return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context);
    }

    @Test
    public void responseIsSignedForTheUserAndApplication() throws Exception {
        String response = SSOSAMLResponseBuilder.getSAMLResponse(samlProps(certificate));
        // The lookups by namespace below find elements only when this factory parses
        // namespace-aware.
        Document document = SSOSAMLMetaDataUtil.newDocumentBuilderFactory().newDocumentBuilder()
                .parse(new ByteArrayInputStream(Base64.getDecoder().decode(response)));
        Element root = document.getDocumentElement();
        assertEquals("_req1", root.getAttribute("InResponseTo"));
        assertEquals("https://app.test/acs", root.getAttribute("Destination"));
        Element assertion = (Element) root.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Assertion").item(0);
        // "*" matches any namespace.
        assertEquals("alice@corp.test", assertion.getElementsByTagNameNS("*", "NameID").item(0).getTextContent());
        assertEquals("https://app.test", assertion.getElementsByTagNameNS("*", "Audience").item(0).getTextContent());
        assertEquals("Sales", assertion.getElementsByTagNameNS("*", "AttributeValue").item(0).getTextContent());
        // Both the assertion and the response as a whole carry a valid signature.
        assertTrue(isValid(assertion));
        assertTrue(isValid(root));

        // Changing the signed NameID after signing must make the assertion's digest check fail.
        assertion.getElementsByTagNameNS("*", "NameID").item(0).setTextContent("mallory@corp.test");
        assertFalse(isValid(assertion));
    }

    @Test
    public void expiredCertificateGivesNoResponse() throws Exception {
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        generator.setSerialNumber(BigInteger.ONE);
        generator.setIssuerDN(new X500Principal("CN=old"));
        generator.setSubjectDN(new X500Principal("CN=old"));
        // Valid from three days ago until one day ago (86400000 ms per day), so already expired
        // now.
        generator.setNotBefore(new Date(System.currentTimeMillis() - 3 * 86400000L));
        generator.setNotAfter(new Date(System.currentTimeMillis() - 86400000L));
        generator.setPublicKey(keyPair.getPublic());
        generator.setSignatureAlgorithm("SHA256withRSA");
        // A certificate past its end date makes the builder return null instead of a response.
        assertNull(SSOSAMLResponseBuilder.getSAMLResponse(samlProps(generator.generate(keyPair.getPrivate(), "BC"))));
    }

    @Test
    public void requestsOfBothBindingsAreRead() throws Exception {
        String xml = "<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\"_r\"/>";
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        // With nowrap set to true, the Deflater writes raw DEFLATE data without the zlib header
        // and checksum, the form the redirect binding sends. Closing the stream at the end of the
        // try finishes the compressed data before toByteArray reads it.
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated, new Deflater(Deflater.DEFAULT_COMPRESSION, true))) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(xml, SSOSAMLUtil.decode(Base64.getEncoder().encodeToString(deflated.toByteArray())));
        // A plain base64 request, as the POST binding sends it, decodes as well.
        assertEquals(xml, SSOSAMLUtil.decode(Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8))));
        // Input that is not valid base64 gives an empty string, not an exception.
        assertEquals("", SSOSAMLUtil.decode("not base64 at all!"));
    }

    @Test
    public void idpMetadataReadsBack() throws Exception {
        // NAMEID_FORMAT is given as the name of a NameId constant.
        JSONObject data = new JSONObject().put("IDP_ENTITY_ID", "https://sso.corp.test/idp").put("IDP_LOGIN_URL", "https://sso.corp.test/login")
                .put("IDP_LOGOUT_URL", "https://sso.corp.test/logout").put("CERTIFICATE", pem(certificate)).put("NAMEID_FORMAT", "PERSISTENT");
        String metadata = SSOSAMLMetaDataUtil.getIdPMetadata(data);
        // The metadata carries that constant's string form, not the name PERSISTENT.
        assertTrue(metadata.contains(SSOSAMLMetaDataUtil.NameId.PERSISTENT.getStringConstant()));
        JSONObject parsed = SSOSAMLMetaDataUtil.parseIDPMetadataFile(metadata);
        assertEquals("https://sso.corp.test/idp", parsed.getString("ISSUER"));
        assertEquals("https://sso.corp.test/login", parsed.getString("LOGIN_URL"));
        assertEquals("https://sso.corp.test/logout", parsed.getString("LOGOUT_URL"));
        // The PEM read back from the metadata parses to a certificate equal to the original.
        assertEquals(certificate, SSOSAMLUtil.get509Cert(parsed.getString("CERTIFICATE")));
        // Parsing the IdP metadata as service-provider metadata yields an empty result.
        assertEquals(0, SSOSAMLMetaDataUtil.parseSPMetadataFile(metadata).length());
    }
}
