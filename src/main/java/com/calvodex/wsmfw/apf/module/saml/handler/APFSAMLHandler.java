/*
 * Keeps per-configuration SAML data in three tables and reuses the OAuth handler's module check
 * for SSO status. Response attributes are read with a fallback to the app's defaults and written
 * as new rows, so replacing them means a flush and then a set. renewCertificate creates a key
 * pair, self-signs a certificate, swaps the stored certificate row and returns the public part.
 */
package com.calvodex.wsmfw.apf.module.saml.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.module.oauth.handler.APFOAuthHandler;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SAML SSO of application configurations: whether it is on, the attributes put in the SAML
 * response (APFSAMLResponseAttributes), and the signing certificate of each configuration
 * (APFSAMLCertificates).
 */
public class APFSAMLHandler {

	/**
	 * Ten years of 365 days: 10 × 365 × 86,400,000 = 315,360,000,000 ms, with leap days not
	 * counted. The 10L keeps the product in long arithmetic.
	 */
	private static final long CERTIFICATE_VALIDITY_MS = 10L * 365 * 24 * 60 * 60 * 1000;

	public static boolean isSSOConfiguredForApp(Long appConfigId, boolean checkEnabled) throws Exception {
		return APFOAuthHandler.isModuleEnabled(appConfigId, "SAML_SSO", checkEnabled);
	}

	/**
	 * The attributes chosen for the configuration; a configuration with none chosen gets the
	 * app's defaults (rows with APP_CONFIG_ID -1 and the app's APP_ID).
	 */
	public static JSONArray getSAMLResponseAttributes(Long appConfigId, Long appId) throws Exception {
		// Defaults are read only when the configuration has no rows and appId is given; with a
		// null appId an empty array comes back.
		JSONArray attributes = readAttributes(new Criteria(Column.getColumn("APFSAMLResponseAttributes", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));
		if (attributes.length() == 0 && appId != null) {
			Criteria defaults = new Criteria(Column.getColumn("APFSAMLResponseAttributes", "APP_CONFIG_ID"), -1L, QueryConstants.EQUAL);
			attributes = readAttributes(defaults.and(new Criteria(Column.getColumn("APFSAMLResponseAttributes", "APP_ID"), appId, QueryConstants.EQUAL)));
		}
		return attributes;
	}

	private static JSONArray readAttributes(Criteria criteria) throws Exception {
		JSONArray attributes = new JSONArray();
		DataObject attributesDO = CommonUtil.getPersistence().get("APFSAMLResponseAttributes", criteria);
		Iterator<Row> rows = attributesDO.getRows("APFSAMLResponseAttributes");
		while (rows.hasNext()) {
			Row row = rows.next();
			// org.json drops a key whose value is null, so an attribute with no value gives an
			// object holding only ATTRIBUTE_NAME.
			attributes.put(new JSONObject().put("ATTRIBUTE_NAME", row.get("ATTRIBUTE_NAME")).put("ATTRIBUTE_VALUE", row.get("ATTRIBUTE_VALUE")));
		}
		return attributes;
	}

	public static void flushMappedSamlResponseAttribDetails(Long appConfigId) throws Exception {
		// Only this configuration's rows are deleted; the app defaults stored under -1 stay.
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("APFSAMLResponseAttributes", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));
	}

	/**
	 * Each entry is an object with ATTRIBUTE_NAME and ATTRIBUTE_VALUE, or a plain name.
	 */
	public static void setSAMLResponseAttribute(Long appConfigId, JSONArray selectedAttributes) throws Exception {
		Persistence persistence = CommonUtil.getPersistence();
		DataObject attributesDO = persistence.constructDataObject();
		for (int i = 0; i < selectedAttributes.length(); i++) {
			Object entry = selectedAttributes.get(i);
			Row row = new Row("APFSAMLResponseAttributes");
			row.set("APP_CONFIG_ID", appConfigId);
			if (entry instanceof JSONObject) {
				// A JSON object without ATTRIBUTE_NAME makes getString throw, and nothing is
				// stored, since the rows are added only at the end.
				row.set("ATTRIBUTE_NAME", ((JSONObject) entry).getString("ATTRIBUTE_NAME"));
				row.set("ATTRIBUTE_VALUE", ((JSONObject) entry).optString("ATTRIBUTE_VALUE", null));
			} else {
				// A plain entry leaves ATTRIBUTE_VALUE unset.
				row.set("ATTRIBUTE_NAME", entry.toString());
			}
			attributesDO.addRow(row);
		}
		// Existing rows stay; call flushMappedSamlResponseAttribDetails first to replace them.
		persistence.add(attributesDO);
	}

	/**
	 * Makes a new self-signed RSA signing certificate for the configuration, replacing the stored
	 * one, and answers with the certificate (base64 DER) and its expiry time.
	 */
	public static JSONObject renewCertificate(String appName, String appConfigId) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keyPair = generator.generateKeyPair();
		long now = System.currentTimeMillis();
		Date notAfter = new Date(now + CERTIFICATE_VALIDITY_MS);
		// Characters with meaning in X.500 names become underscores so the name parses. App "A,B"
		// with configuration 7 gives "CN=A_B-7", and a null app name gives "CN=application-7".
		X500Name subject = new X500Name("CN=" + (appName == null ? "application" : appName.replaceAll("[,=+<>#;\"\\\\]", "_")) + "-" + appConfigId);
		// Issuer and subject are the same name, the serial is the creation time in ms, and
		// validity runs from now to notAfter.
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(now), new Date(now), notAfter, subject, keyPair.getPublic());
		// Signing with the pair's own private key is what makes the certificate self-signed.
		X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
		String certificateText = Base64.getEncoder().encodeToString(certificate.getEncoded());

		// A non-numeric id throws here, after key generation but before any row is deleted.
		Long configId = Long.parseLong(appConfigId);
		Persistence persistence = CommonUtil.getPersistence();
		// The old row is deleted first, so the configuration keeps one certificate row.
		persistence.delete(new Criteria(Column.getColumn("APFSAMLCertificates", "APP_CONFIG_ID"), configId, QueryConstants.EQUAL));
		DataObject certificateDO = persistence.constructDataObject();
		Row row = new Row("APFSAMLCertificates");
		row.set("APP_CONFIG_ID", configId);
		row.set("CERTIFICATE", certificateText);
		// The private key is stored as base64 of its PKCS#8 encoding.
		row.set("PRIVATE_KEY", Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded()));
		row.set("EXPIRY_TIME", notAfter.getTime());
		certificateDO.addRow(row);
		persistence.add(certificateDO);

		// The id is echoed as the string passed in, and the private key is not returned.
		return new JSONObject().put("APP_CONFIG_ID", appConfigId).put("CERTIFICATE", certificateText).put("EXPIRY_TIME", notAfter.getTime());
	}
}
