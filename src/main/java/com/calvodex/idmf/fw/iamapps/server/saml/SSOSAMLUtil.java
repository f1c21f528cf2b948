package com.calvodex.idmf.fw.iamapps.server.saml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.json.JSONObject;

/**
 * Helpers of the SAML identity provider: reading SAML requests, certificates and their
 * fingerprints, and making the provider's signing certificate.
 */
public class SSOSAMLUtil {

	private static final Logger LOGGER = Logger.getLogger(SSOSAMLUtil.class.getName());

	/** The subject and issuer of the provider's own signing certificates. */
	private static final String CERTIFICATE_NAME = "CN=SAML Identity Provider";

	/**
	 * The XML of a SAMLRequest parameter: Base64, deflated for the redirect binding or plain for
	 * the POST binding; "" when it is neither.
	 */
	public static String decode(String samlRequest) {
		try {
			byte[] bytes = Base64.getMimeDecoder().decode(samlRequest);
			try (InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(bytes), new Inflater(true))) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
					out.write(buffer, 0, read);
				}
				return out.toString("UTF-8");
			} catch (Exception notDeflated) {
				String xml = new String(bytes, StandardCharsets.UTF_8).trim();
				return xml.startsWith("<") ? xml : "";
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "SAMLRequest not decodable: " + e);
			return "";
		}
	}

	/** The 16 bytes of the UUID, most significant first. */
	public static byte[] asByteArray(UUID uuid) {
		return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
	}

	public static String base64Encode(String value) {
		return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * A generator of a self-signed certificate for the key, signed with the algorithm (e.g.
	 * SHA256withRSA), valid from now for the CERTIFICATE_EXPIRY_DATE years of the parameters (one
	 * year when not given).
	 */
	public static X509V3CertificateGenerator getX509Cert(PublicKey publicKey, String signatureAlgorithm, JSONObject certificateParams) {
		int years = certificateParams == null ? 1 : certificateParams.optInt("CERTIFICATE_EXPIRY_DATE", 1);
		Calendar validity = Calendar.getInstance();
		Date notBefore = validity.getTime();
		validity.add(Calendar.YEAR, Math.max(1, years));
		X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
		generator.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
		generator.setIssuerDN(new X500Principal(CERTIFICATE_NAME));
		generator.setSubjectDN(new X500Principal(CERTIFICATE_NAME));
		generator.setNotBefore(notBefore);
		generator.setNotAfter(validity.getTime());
		generator.setPublicKey(publicKey);
		generator.setSignatureAlgorithm(signatureAlgorithm);
		return generator;
	}

	/** The fingerprint of the certificate with the digest (SHA1 or SHA256), as upper-case hex pairs joined by colons. */
	public static String getSAMLFingerPrint(X509Certificate certificate, String digest) throws Exception {
		String algorithm = "SHA256".equalsIgnoreCase(digest) ? "SHA-256" : "SHA-1";
		byte[] hash = MessageDigest.getInstance(algorithm).digest(certificate.getEncoded());
		StringBuilder fingerprint = new StringBuilder();
		for (byte b : hash) {
			fingerprint.append(fingerprint.length() > 0 ? ":" : "").append(String.format("%02X", b));
		}
		return fingerprint.toString();
	}

	/** The certificate of a PEM text, or of its Base64 body alone. */
	public static X509Certificate get509Cert(String certificate) throws Exception {
		String body = certificate.replaceAll("-----(BEGIN|END) CERTIFICATE-----", "").replaceAll("\\s", "");
		byte[] der = Base64.getDecoder().decode(body);
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}
}
