/*
 * Generates keys and certificates from a settings object such as the one SSLHandler.getSSLSettings
 * builds. createCSR writes a PEM CSR and keeps its private key in a password-protected keystore in
 * the certificate folder. SSLCertificationTool later finds that key by public key when the signed
 * certificate is uploaded. The two self-signed variants build a certificate, either alone or
 * issued by a newly made CA, and pass the key and chain to SSLHandler.savePendingKeystore for
 * applyCertificate to install. Key type, key size, validity and subject alternative names come
 * from the settings, with defaults of RSA, 2048 bits, 90 days and the common name.
 */
package com.calvodex.ads.fw.ssl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.json.JSONObject;

/**
 * Makes key pairs, certificate signing requests and self-signed certificates from the SSL tool's
 * settings (COMMON_NAME, OU, ORGANIZATION, LOCALITY, STATE, COUNTRY_CODE, PASSWORD, KEY_LENGTH,
 * SAN_NAMES, SIGN_ALG, VALIDITY in days).
 */
public class SSLGenerationTool {

    private static final Logger LOGGER = Logger.getLogger(SSLGenerationTool.class.getName());

    /**
     * Writes the CSR as certificates/&lt;common name&gt;.csr (with * as _) and keeps its private key
     * in certificates/&lt;common name&gt;.keystore, protected by PASSWORD, for the signed certificate
     * to be joined with later.
     */
    public void createCSR(JSONObject settings) throws Exception {
        KeyPair keyPair = generateKeyPair(settings);
        X500Name subject = getSubject(settings);
        JcaPKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(subject, keyPair.getPublic());
        ExtensionsGenerator extensions = new ExtensionsGenerator();
        // The alternative names go into an extensionRequest attribute, which is where a CA reads
        // the extensions asked for in the signed certificate.
        extensions.addExtension(Extension.subjectAlternativeName, false, getSubjectAltNames(settings));
        builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions.generate());
        // The CSR is signed with its own private key, which proves possession of that key to the
        // CA.
        PKCS10CertificationRequest csr = builder.build(getSigner(settings, keyPair));

        File dir = SSLConstants.getCertificateDir();
        dir.mkdirs();
        String baseName = getFileBaseName(settings);
        // The file name comes from getFileBaseName, so a common name of "*.example.com" gives
        // "_.example.com.csr".
        try (Writer writer = new FileWriter(new File(dir, baseName + ".csr")); JcaPEMWriter pemWriter = new JcaPEMWriter(writer)) {
            pemWriter.writeObject(csr);
        }
        // A private key entry needs a certificate chain, so a self-signed placeholder with the
        // same key pair is stored with it. findPrivateKey compares that placeholder's public key
        // with the uploaded signed certificate.
        X509Certificate placeholder = buildCertificate(subject, subject, keyPair, keyPair, settings, false);
        // The password is checked only after the CSR file is written. An empty PASSWORD therefore
        // leaves a .csr with no .keystore beside it.
        String password = getPassword(settings);
        KeyStore keyStore = KeyStore.getInstance(SSLConstants.DEFAULT_KEYSTORE_TYPE);
        keyStore.load(null, null);
        keyStore.setKeyEntry(SSLConstants.KEYSTORE_ALIAS, keyPair.getPrivate(), password.toCharArray(), new X509Certificate[]{placeholder});
        try (OutputStream out = new FileOutputStream(new File(dir, baseName + ".keystore"))) {
            // The keystore file and the key entry share PASSWORD, and the upload of the signed
            // certificate must give the same password to open it.
            keyStore.store(out, password.toCharArray());
        }
        LOGGER.info("CSR generated for " + settings.optString("COMMON_NAME"));
    }

    /** Makes a self-signed certificate and leaves it as the pending keystore. */
    public void applySelfSignedCertificate(JSONObject settings) throws Exception {
        KeyPair keyPair = generateKeyPair(settings);
        X500Name subject = getSubject(settings);
        X509Certificate certificate = buildCertificate(subject, subject, keyPair, keyPair, settings, false);
        savePending(keyPair, new X509Certificate[]{certificate}, settings);
    }

    /**
     * Makes a certificate authority with the given name (kept as certificates/ca.crt) and a
     * server certificate signed by it, and leaves both as the pending keystore.
     */
    public void applySelfSignedCertificateWithCA(JSONObject settings, X500Principal caPrincipal) throws Exception {
        KeyPair caKeyPair = generateKeyPair(settings);
        // The CA principal is re-encoded as a Bouncy Castle X500Name so it can serve as both
        // issuer and subject.
        X500Name caName = X500Name.getInstance(caPrincipal.getEncoded());
        // The CA certificate is self-signed, marked as a CA and has no SAN. It takes its validity
        // from the same settings as the server certificate.
        X509Certificate caCertificate = buildCertificate(caName, caName, caKeyPair, caKeyPair, settings, true);
        KeyPair keyPair = generateKeyPair(settings);
        // The server certificate names the CA as issuer and is signed with the CA's private key,
        // while it carries its own new key pair.
        X509Certificate certificate = buildCertificate(caName, getSubject(settings), caKeyPair, keyPair, settings, false);
        File dir = SSLConstants.getCertificateDir();
        dir.mkdirs();
        // ca.crt is overwritten on each call, so it always holds the CA of the most recent run.
        try (Writer writer = new FileWriter(new File(dir, "ca.crt")); JcaPEMWriter pemWriter = new JcaPEMWriter(writer)) {
            pemWriter.writeObject(caCertificate);
        }
        // The chain is ordered server certificate first, then the CA, as a key entry expects.
        savePending(keyPair, new X509Certificate[]{certificate, caCertificate}, settings);
    }

    private void savePending(KeyPair keyPair, X509Certificate[] chain, JSONObject settings) throws Exception {
        String password = getPassword(settings);
        KeyStore keyStore = KeyStore.getInstance(SSLConstants.DEFAULT_KEYSTORE_TYPE);
        keyStore.load(null, null);
        // The key entry and the pending keystore are both protected by PASSWORD, which
        // savePendingKeystore also stores in encrypted form.
        keyStore.setKeyEntry(SSLConstants.KEYSTORE_ALIAS, keyPair.getPrivate(), password.toCharArray(), chain);
        SSLHandler.savePendingKeystore(keyStore, password);
    }

    static String getFileBaseName(JSONObject settings) {
        // getString throws a JSONException when COMMON_NAME is missing, so no file name can be
        // made without it.
        return settings.getString("COMMON_NAME").replace("*", "_");
    }

    private static String getPassword(JSONObject settings) {
        // A missing or empty PASSWORD throws WRONG_PASSWORD before any keystore is built.
        String password = settings.optString("PASSWORD", "");
        if (password.isEmpty()) {
            throw new IllegalArgumentException(SSLErrorHandler.WRONG_PASSWORD);
        }
        return password;
    }

    private static boolean isEC(JSONObject settings) {
        String algorithm = settings.optString("SIGN_ALG", "RSA");
        // Any SIGN_ALG beginning with "EC", in any case (for example "ecdsa"), selects EC keys.
        // Every other value selects RSA.
        return algorithm.toUpperCase().startsWith("EC");
    }

    private static KeyPair generateKeyPair(JSONObject settings) throws GeneralSecurityException {
        KeyPairGenerator generator;
        if (isEC(settings)) {
            generator = KeyPairGenerator.getInstance("EC");
            // EC keys are always 256 bits, and KEY_LENGTH is ignored for them.
            generator.initialize(256, new SecureRandom());
        } else {
            generator = KeyPairGenerator.getInstance("RSA");
            // KEY_LENGTH may arrive as a string or a number, so String.valueOf is applied before
            // parsing. For example, "4096" gives 4096, while a non-numeric value throws
            // NumberFormatException.
            generator.initialize(Integer.parseInt(String.valueOf(settings.opt("KEY_LENGTH") == null ? "2048" : settings.opt("KEY_LENGTH"))), new SecureRandom());
        }
        return generator.generateKeyPair();
    }

    private static ContentSigner getSigner(JSONObject settings, KeyPair signerKeys) throws Exception {
        // The signature algorithm follows the signing key's algorithm, not SIGN_ALG, so the
        // settings argument is not read here.
        String algorithm = "EC".equals(signerKeys.getPrivate().getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA";
        return new JcaContentSignerBuilder(algorithm).build(signerKeys.getPrivate());
    }

    private static X500Name getSubject(JSONObject settings) {
        X500NameBuilder builder = new X500NameBuilder(BCStyle.INSTANCE);
        // The common name is always the first RDN of the subject, and a missing COMMON_NAME throws
        // a JSONException.
        builder.addRDN(BCStyle.CN, settings.getString("COMMON_NAME"));
        addIfPresent(builder, BCStyle.OU, settings.optString("OU", null));
        addIfPresent(builder, BCStyle.O, settings.optString("ORGANIZATION", null));
        addIfPresent(builder, BCStyle.L, settings.optString("LOCALITY", null));
        addIfPresent(builder, BCStyle.ST, settings.optString("STATE", null));
        addIfPresent(builder, BCStyle.C, settings.optString("COUNTRY_CODE", null));
        return builder.build();
    }

    private static void addIfPresent(X500NameBuilder builder, org.bouncycastle.asn1.ASN1ObjectIdentifier oid, String value) {
        // Blank values are skipped and the others are trimmed. For example, " Sales " gives
        // OU=Sales.
        if (value != null && !value.trim().isEmpty()) {
            builder.addRDN(oid, value.trim());
        }
    }

    private static GeneralNames getSubjectAltNames(JSONObject settings) {
        // Without SAN_NAMES, the common name becomes the only alternative name.
        String names = settings.optString("SAN_NAMES", settings.optString("COMMON_NAME"));
        List<GeneralName> generalNames = new ArrayList<GeneralName>();
        for (String name : names.split(",")) {
            String trimmed = name.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            boolean isIP = trimmed.matches("[0-9.]+") || trimmed.contains(":");
            generalNames.add(new GeneralName(isIP ? GeneralName.iPAddress : GeneralName.dNSName, trimmed));
        }
        return new GeneralNames(generalNames.toArray(new GeneralName[0]));
    }

    private static X509Certificate buildCertificate(X500Name issuer, X500Name subject, KeyPair issuerKeys, KeyPair subjectKeys, JSONObject settings, boolean isCA)
            throws Exception {
        long now = System.currentTimeMillis();
        // VALIDITY counts days and defaults to 90. For example, "365" sets notAfter to now plus
        // 365 days.
        long validityDays = Long.parseLong(String.valueOf(settings.opt("VALIDITY") == null ? "90" : settings.opt("VALIDITY")));
        // The serial number is 64 random bits. notBefore is set five minutes in the past, so a
        // peer whose clock runs slightly behind still accepts the certificate.
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, new BigInteger(64, new SecureRandom()),
                new Date(now - TimeUnit.MINUTES.toMillis(5)), new Date(now + TimeUnit.DAYS.toMillis(validityDays)), subject, subjectKeys.getPublic());
        // Basic constraints are marked critical. For a non-CA certificate they make
        // getBasicConstraints return -1, which findServerCertificate uses to recognise a server
        // certificate.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(isCA));
        if (!isCA) {
            // Only end-entity certificates carry alternative names; the CA certificate has none.
            builder.addExtension(Extension.subjectAlternativeName, false, getSubjectAltNames(settings));
        }
        return new JcaX509CertificateConverter().getCertificate(builder.build(getSigner(settings, issuerKeys)));
    }
}
