/*
 * Creates a self-signed RSA certificate authority and saves its files through the platform file
 * store. createCertKeystore must run first on the same instance. It creates the empty JKS keystore
 * that createCACert later fills. Both methods name the .jks file from the CA name plus the
 * instance's creation time, so the second write replaces the first file. createCACert builds and
 * signs the certificate with Bouncy Castle, writes it as a PEM .cer file, stores the private key
 * with the certificate under one alias, and returns a JSON summary.
 */
package com.calvodex.dsp.casb.component.config.ca;

import com.calvodex.dsp.casb.component.common.CasbSecureParams;
import com.calvodex.dsp.casb.constants.CasbPath;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterFileStoreBase;
import com.calvodex.dsp.framework.zcp.impl.utils.FileStoreManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.json.JSONObject;

public class CertManager {

	private static final Logger LOGGER = Logger.getLogger("CPLogger");
	/**
	 * Creation time in milliseconds, fixed per instance, so every file this instance writes shares
	 * one name suffix.
	 */
	Long create_time;

	File keyStoreFile = null;
	String keystoreWhiteListPath = null;
	/**
	 * Null until createCertKeystore runs; createCACert adds entries to it and stores it again.
	 */
	KeyStore keystore = null;
	/**
	 * Alias used for both entries in createCACert; the key entry set last replaces the certificate
	 * entry stored under it.
	 */
	static String caAlias = "cacertss";

	static {
		// Registers Bouncy Castle once per class load so the "BC" provider lookups in createCACert
		// can resolve.
		Security.addProvider(new BouncyCastleProvider());
	}

	public CertManager() {
		create_time = System.currentTimeMillis();
	}

	/**
	 * Builds "<CA_NAME>-<create_time>", for example "corp-123". It rejects a value with a slash or
	 * backslash, or one that File does not treat as a bare name, so the prefix stays a single file
	 * name inside the store folder.
	 */
	private String getFilePrefix(JSONObject json) throws Exception {
		String prefix = json.get("CA_NAME").toString()+"-"+create_time;
		if (prefix.indexOf('/') >= 0 || prefix.indexOf('\\') >= 0 || !new File(prefix).getName().equals(prefix)) {
			throw new IllegalArgumentException("Invalid CA name");
		}
		return prefix;
	}

	public void createCertKeystore(JSONObject json) throws Exception {
		LOGGER.info("Casb - createCertKeystore - " + json); //NO CHECKSTYLE
		keystore = KeyStore.getInstance("JKS");
		// The same CA key string is the keystore password here and the key entry password in
		// createCACert.
		char[] password = CasbSecureParams.getCaKey().toCharArray();
		// Loading from a null stream initialises an empty keystore.
		keystore.load(null, password);
		AdapterFileStoreBase fileStore = FileStoreManager.getFileStore();

		OutputStream fos = null;
		try {
			fos = fileStore.getOutputStream(CasbPath.keyStore, CasbPath.keyStore + getFilePrefix(json) + ".jks");
			keystore.store(fos, password);
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
			throw ex;
		} finally {
			fos.close();
		}
	}

	public JSONObject createCACert(JSONObject inputJson) throws Exception {

		LOGGER.info("Casb - createCACert - " + inputJson); //NO CHECKSTYLE
		JSONObject certDetails = new JSONObject();
		X509Certificate caCert = null;
		KeyPair caKeyPair;

		int caKeySize = inputJson.getJSONObject("CA_KEYSIZE").getInt("value");
		String caSignatureAlgo = inputJson.getJSONObject("CA_SIGNATURE_ALGO_OBJ").get("value").toString();
		String caName = inputJson.getString("CA_NAME");
		// Total validity in months: CA_EXPIRY_DATE_MONTH 6 and CA_EXPIRY_DATE_YEAR 2 give 6 + 24 =
		// 30. The value is written back into inputJson because the expiry branches below read it
		// from there.
		int CA_EXPIRY_DATE_MONTHCOUNT = inputJson.getInt("CA_EXPIRY_DATE_MONTH") + (inputJson.getInt("CA_EXPIRY_DATE_YEAR")*12);
		inputJson.put("CA_EXPIRY_DATE_MONTHCOUNT", CA_EXPIRY_DATE_MONTHCOUNT);

		long now = System.currentTimeMillis();

		// The start is backdated by 86,400,000 ms (one day), so the certificate is already valid
		// on a client whose clock runs behind.
		Date startDate = new Date(now - (24 * 60 * 60 * 1000));
		Date expiryDate;
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(startDate);
		// A name such as "expiredCert 5" gives substring(11) " 5", trimmed to 5 days after the
		// backdated start, so expiry is about four days from now. A negative number puts expiry
		// before the start. A suffix that is not a number falls back to the month count.
		if (caName.startsWith("expiredCert")) {
			try {
				int daystoExpire = Integer.parseInt(caName.substring(11).trim());
				calendar.add(Calendar.DAY_OF_YEAR, daystoExpire);
			} catch (Exception e) {
				LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
				calendar.add(Calendar.MONTH, inputJson.getInt("CA_EXPIRY_DATE_MONTHCOUNT"));
			}
		} else {
			calendar.add(Calendar.MONTH, inputJson.getInt("CA_EXPIRY_DATE_MONTHCOUNT"));
		}
		expiryDate = calendar.getTime();

		// The serial is the current time in milliseconds.
		BigInteger serialNumber = new BigInteger(Long.toString(now));
		KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", "BC");

		keyPairGenerator.initialize(caKeySize);
		caKeyPair = keyPairGenerator.generateKeyPair();

		// Generate certificate (Self-Sign)
		SubjectPublicKeyInfo keyInfo = SubjectPublicKeyInfo.getInstance(caKeyPair.getPublic().getEncoded());

		// Issuer and subject are the same CN, which makes the certificate self-signed.
		X509v3CertificateBuilder certGen = new X509v3CertificateBuilder(new X500Name("CN=" + caName), serialNumber,
				startDate, expiryDate, new X500Name("CN=" + caName), keyInfo);

		// caSignatureAlgo is a JCA-style name such as SHA256withRSA. The digest identifier is
		// derived from it, and the RSA private key is converted to a Bouncy Castle lightweight
		// parameter for the signer.
		AlgorithmIdentifier sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder().find(caSignatureAlgo);
		AlgorithmIdentifier digAlgId = new DefaultDigestAlgorithmIdentifierFinder().find(sigAlgId);
		AsymmetricKeyParameter aKeyParameter = PrivateKeyFactory.createKey(caKeyPair.getPrivate().getEncoded());
		ContentSigner sigGen = new BcRSAContentSignerBuilder(sigAlgId, digAlgId).build(aKeyParameter);

		// Critical basic constraints mark the certificate as a CA. Key usage allows only
		// certificate signing, and extended key usage lists server authentication.
		certGen.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		certGen.addExtension(Extension.keyUsage, false, new KeyUsage(KeyUsage.keyCertSign));
		certGen.addExtension(Extension.extendedKeyUsage, false,
				new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));

		X509CertificateHolder holder = certGen.build(sigGen);
		Certificate eeX509CertificateStructure = holder.toASN1Structure();

		// Convert to java CA certificate format.
		CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
		InputStream is1 = null;
		try {
			// Re-parses the DER bytes through the BC factory to get a java.security
			// X509Certificate the keystore accepts.
			is1 = new ByteArrayInputStream(eeX509CertificateStructure.getEncoded());
			caCert = (X509Certificate) cf.generateCertificate(is1);
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
			throw ex;
		} finally {
			is1.close();
		}

		// Store CA certificate.
		String caCertFileName = getFilePrefix(inputJson) + "-cacert.cer";
		
		AdapterFileStoreBase fileStore = FileStoreManager.getFileStore();
		OutputStream os1 = null;
		try {
			os1 = fileStore.getOutputStream(CasbPath.certificate, CasbPath.certificate + caCertFileName);
			byte[] encoded = caCert.getEncoded();
			// PEM output is the header, the DER bytes as one base64 run, then the footer.
			os1.write("-----BEGIN CERTIFICATE-----\n".getBytes("US-ASCII"));
			Base64.encode(encoded, 0, encoded.length, os1);
			os1.write("\n-----END CERTIFICATE-----\n".getBytes("US-ASCII"));
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
			throw ex;
		} finally {
			os1.close();
		}

		// One-element chain, since the self-signed certificate is its own chain for the key entry.
		X509Certificate[] certs = new X509Certificate[1];
		certs[0] = caCert;

		keystore.setCertificateEntry(caAlias, caCert);
		// setKeyEntry on an existing alias overrides the certificate entry, so the keystore ends
		// with one private-key entry holding this chain.
		keystore.setKeyEntry(caAlias, caKeyPair.getPrivate(), CasbSecureParams.getCaKey().toCharArray(), certs);

		OutputStream os2 = null;
		try {
			// Same path as in createCertKeystore, so this overwrites that empty keystore file.
			os2 = fileStore.getOutputStream(CasbPath.keyStore, CasbPath.keyStore + getFilePrefix(inputJson) + ".jks");
			keystore.store(os2, CasbSecureParams.getCaKey().toCharArray());
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
			throw ex;
		} finally {
			os2.close();
		}
		certDetails.put("CA_CERT_NAME", caCertFileName);
		certDetails.put("CA_NAME", caName);
		certDetails.put("CA_KEYSIZE", caKeySize);
		certDetails.put("CA_SIGNATURE_ALGO_OBJ", caSignatureAlgo);
		// Expiry is returned as epoch milliseconds.
		certDetails.put("CA_EXPIRY_DATE", expiryDate.getTime());
		return certDetails;
	}

}
