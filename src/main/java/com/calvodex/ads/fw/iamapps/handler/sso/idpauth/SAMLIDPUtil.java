/*
 * Keeps the service provider's SAML key pairs in a PKCS12 keystore under the certificate
 * directory's saml folder and reports their certificates as JSON. getPassword supplies the
 * keystore password from sp.properties, creating it when it is first needed. getKeyStore opens the
 * keystore with that password and adds any missing signing or encryption entry through addKeyPair.
 * regenerate, getCertificate and getPrivateKey all go through getKeyStore, which reads the file
 * again on every call. The static synchronized methods share the class lock, so creating files and
 * replacing entries run one at a time, and updateSAMLCertificatesInCluster sends both files to
 * other nodes.
 */
package com.calvodex.ads.fw.iamapps.handler.sso.idpauth;

import com.calvodex.ads.fw.onpremise.loadbalancing.clustering.ClusterManager;
import com.calvodex.ads.fw.security.CipherUtil;
import com.calvodex.ads.fw.ssl.SSLConstants;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.jgroups.Address;
import org.json.JSONObject;

/**
 * The service provider's own key pairs for SAML: one signs requests (SIGNING), one lets
 * identity providers encrypt assertions (ENCRYPTION). They are kept in
 * certificates/saml/sp.keystore, made self-signed on first use.
 */
public class SAMLIDPUtil {

    private static final Logger LOGGER = Logger.getLogger(SAMLIDPUtil.class.getName());
    private static final String KEYSTORE = "sp.keystore";
    private static final String SETTINGS = "sp.properties";

    private SAMLIDPUtil() {
    }

    /**
     * Creates the saml folder when it is absent, ignoring the result, so the FileOutputStream
     * calls in this class can write into it; an existing folder is left as it is.
     */
    static File getDir() {
        File dir = new File(SSLConstants.getCertificateDir(), "saml");
        dir.mkdirs();
        return dir;
    }

    /**
     * The keystore password is kept only in sp.properties, under PASSWORD, in the form
     * CipherUtil.encrypt gives. Each call reads the file again and returns the CipherUtil.decrypt
     * result as chars.
     */
    private static synchronized char[] getPassword() throws Exception {
        File file = new File(getDir(), SETTINGS);
        Properties props = new Properties();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            }
        }
        // A new password is made and the file rewritten only when PASSWORD is missing, so an
        // existing password, and the keystore it opens, carry over to later calls.
        if (props.getProperty("PASSWORD") == null) {
            // 18 random bytes encode to exactly 24 Base64 characters with no padding, since 18 is
            // a multiple of 3. That text, not the raw bytes, becomes the password.
            byte[] random = new byte[18];
            new SecureRandom().nextBytes(random);
            props.setProperty("PASSWORD", CipherUtil.encrypt(Base64.getEncoder().encodeToString(random)));
            try (OutputStream out = new FileOutputStream(file)) {
                props.store(out, null);
            }
        }
        return CipherUtil.decrypt(props.getProperty("PASSWORD")).toCharArray();
    }

    /** The keystore with the SIGNING and ENCRYPTION entries, made when missing. */
    static synchronized KeyStore getKeyStore() throws Exception {
        File file = new File(getDir(), KEYSTORE);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = getPassword();
        // The file is opened with the password from sp.properties, so the two files have to stay a
        // matching pair; a different password makes load throw.
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                keyStore.load(in, password);
            }
        } else {
            // load(null, null) sets up an empty keystore; a KeyStore must be loaded before
            // containsAlias or setKeyEntry can be used on it.
            keyStore.load(null, null);
        }
        boolean changed = false;
        // Aliases are lower-case. getCertificate, getPrivateKey and regenerate lower-case the
        // SIGNING or ENCRYPTION type to reach them.
        for (String alias : new String[]{"signing", "encryption"}) {
            if (!keyStore.containsAlias(alias)) {
                addKeyPair(keyStore, alias, password);
                changed = true;
            }
        }
        // The file is written only when an entry was added, so plain reads leave it untouched on
        // disk.
        if (changed) {
            try (OutputStream out = new FileOutputStream(file)) {
                keyStore.store(out, password);
            }
        }
        return keyStore;
    }

    private static void addKeyPair(KeyStore keyStore, String alias, char[] password) throws Exception {
        // Each call makes a fresh 2048-bit RSA pair and a certificate for it. The certificate is
        // self-signed, because subject and issuer are the same name and it is signed with
        // SHA256withRSA by the pair's own private key.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, new SecureRandom());
        KeyPair keyPair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=SAML SP " + alias);
        // Validity starts one minute (60000 ms) before now, so a peer whose clock is slightly
        // behind still sees the certificate as valid, and ends 3650 days later. The serial is a
        // random non-negative number below 2^64.
        long now = System.currentTimeMillis();
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, new BigInteger(64, new SecureRandom()),
                new Date(now - 60000), new Date(now + TimeUnit.DAYS.toMillis(3650)), name, keyPair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
        // The key entry is protected with the keystore password itself, which is why getPrivateKey
        // passes getPassword() as the key password.
        keyStore.setKeyEntry(alias, keyPair.getPrivate(), password, new X509Certificate[]{certificate});
    }

    /** Makes a new key pair of the kind (SIGNING or ENCRYPTION), replacing the old one. */
    static synchronized void regenerate(String type) throws Exception {
        // getKeyStore first ensures both entries exist. The named one is then dropped and rebuilt
        // and the file is rewritten each time, so the other entry stays unchanged.
        KeyStore keyStore = getKeyStore();
        char[] password = getPassword();
        keyStore.deleteEntry(type.toLowerCase());
        addKeyPair(keyStore, type.toLowerCase(), password);
        try (OutputStream out = new FileOutputStream(new File(getDir(), KEYSTORE))) {
            keyStore.store(out, password);
        }
    }

    static X509Certificate getCertificate(String type) throws Exception {
        // Reads the keystore from disk and may create it first; a type other than SIGNING or
        // ENCRYPTION, in any letter case, matches no alias and gives null.
        return (X509Certificate) getKeyStore().getCertificate(type.toLowerCase());
    }

    static PrivateKey getPrivateKey(String type) throws Exception {
        return (PrivateKey) getKeyStore().getKey(type.toLowerCase(), getPassword());
    }

    static String toPEM(X509Certificate certificate) throws Exception {
        // The MIME encoder breaks the Base64 DER into 64-character lines joined by \n but adds no
        // trailing break, hence the explicit \n before the END line.
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(certificate.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
    }

    /** Puts the details of the service provider's SIGNING or ENCRYPTION certificate into the object. */
    public static void getDefaultCertificateDetails(JSONObject details, String type) throws Exception {
        fill(details, getCertificate(type));
    }

    /** Puts the details of the PEM certificate into the object; nothing for an empty one. */
    public static void getCertificateDetails(JSONObject details, String pemCertificate) throws Exception {
        // Null, empty or whitespace-only text leaves details untouched.
        if (pemCertificate == null || pemCertificate.trim().isEmpty()) {
            return;
        }
        // CertificateFactory reads the text as ASCII and accepts the Base64 block between the
        // BEGIN and END lines; text it cannot parse makes it throw a CertificateException to the
        // caller.
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pemCertificate.getBytes(StandardCharsets.US_ASCII)));
        fill(details, certificate);
    }

    private static void fill(JSONObject details, X509Certificate certificate) throws Exception {
        // SUBJECT and ISSUER use the RFC 2253 form of getName. For a certificate made by
        // addKeyPair, both read CN=SAML SP signing or CN=SAML SP encryption.
        details.put("SUBJECT", certificate.getSubjectX500Principal().getName());
        details.put("ISSUER", certificate.getIssuerX500Principal().getName());
        // The serial is lower-case hex, and VALID_FROM and VALID_TO are milliseconds since the
        // epoch.
        details.put("SERIAL_NUMBER", certificate.getSerialNumber().toString(16));
        details.put("VALID_FROM", certificate.getNotBefore().getTime());
        details.put("VALID_TO", certificate.getNotAfter().getTime());
        // The thumbprint is SHA-256 over the DER encoding: 32 bytes printed as 64 upper-case hex
        // digits without separators.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
        StringBuilder thumbprint = new StringBuilder();
        for (byte b : digest) {
            thumbprint.append(String.format("%02X", b));
        }
        details.put("THUMBPRINT", thumbprint.toString());
        details.put("CERTIFICATE", toPEM(certificate));
    }

    /** Sends the keystore to the other nodes so that every node signs with the same keys. */
    public static void updateSAMLCertificatesInCluster(List<Address> addresses) throws Exception {
        // Called for its side effect: it makes sure the keystore and sp.properties exist on disk
        // before both are read below.
        getKeyStore();
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("ACTION", "UPDATE_SAML_CERTIFICATES");
        data.put("KEYSTORE", Base64.getEncoder().encodeToString(Files.readAllBytes(new File(getDir(), KEYSTORE).toPath())));
        // sp.properties goes along because the keystore opens only with the password stored there.
        // Both files are sent as Base64 text so they fit in the message map.
        data.put("SETTINGS", Base64.getEncoder().encodeToString(Files.readAllBytes(new File(getDir(), SETTINGS).toPath())));
        ClusterManager.getInstance().sendMessage(data, addresses, 60000L);
        LOGGER.info("SAML certificates sent to " + addresses.size() + " node(s)");
    }
}
