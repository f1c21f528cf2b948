/*
 * Builds the pending keystore that SSLHandler later installs, starting from uploaded files. A zip
 * is unpacked and its files are sorted by extension into one keystore file or a set of certificate
 * files. handleCertFile then either loads a PFX/P12/JKS keystore with the upload password and
 * saves it as PKCS12, or reads the certificate chain and looks up the matching private key. That
 * key is taken first from a PEM .key file beside the certificate, confirmed by a sign-and-verify
 * test, and otherwise from the CSR keystores that SSLGenerationTool left in the certificate
 * folder. Every failure is an exception whose message is an SSLErrorHandler code.
 */
package com.calvodex.ads.fw.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;

/**
 * Turns uploaded certificates into the pending keystore (see {@link SSLHandler}): a PFX/P12/JKS
 * keystore as it is, or a certificate (CER/CRT/PEM) joined with its private key, which is either
 * a key file beside it or the key kept when its CSR was made.
 */
public class SSLCertificationTool {

    private static final Logger LOGGER = Logger.getLogger(SSLCertificationTool.class.getName());
    /**
     * Extensions are compared after lower-casing, so "server.PFX" counts as pfx. Of these, "jks"
     * and "keystore" are loaded as JKS and the others as PKCS12.
     */
    private static final List<String> KEYSTORE_TYPES = Arrays.asList("pfx", "p12", "jks", "keystore");
    /**
     * The X.509 CertificateFactory parses files with these extensions, and it may return several
     * certificates from one file.
     */
    private static final List<String> CERTIFICATE_TYPES = Arrays.asList("cer", "crt", "pem", "der", "p7b");

    private SSLCertificationTool() {
    }

    public static void initCertDirectory() {
        File dir = SSLConstants.getCertificateDir();
        // A folder that cannot be made is only logged here. Later writes into it then fail with
        // their own exceptions.
        if (!dir.exists() && !dir.mkdirs()) {
            LOGGER.log(Level.WARNING, "Unable to create " + dir);
        }
    }

    /**
     * Unpacks the zip into a folder beside it and handles the server certificate in it; the other
     * certificates are taken as its chain.
     */
    public static void HandleZIPUpload(File zipFile, String password) throws Exception {
        // Entries are unpacked into "<zip name>_files" next to the zip, so certs.zip gives
        // certs.zip_files.
        File target = new File(zipFile.getParentFile(), zipFile.getName() + "_files");
        target.mkdirs();
        List<File> files = new ArrayList<File>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                // Each entry is reduced to its base name. Same-named files from different zip
                // folders therefore overwrite each other, and the last one written stays.
                File out = new File(target, new File(entry.getName()).getName());
                // The canonical-path check rejects any name that resolves outside target. For
                // example, an entry named ".." resolves to target's parent and fails it.
                if (!out.getCanonicalPath().startsWith(target.getCanonicalPath() + File.separator)) {
                    throw new IllegalArgumentException(SSLErrorHandler.INVALID_FILE);
                }
                try (OutputStream os = new FileOutputStream(out)) {
                    int read;
                    // This loop copies only the current entry: read signals the end of each entry,
                    // and getNextEntry then moves to the next one.
                    while ((read = zip.read(buffer)) > 0) {
                        os.write(buffer, 0, read);
                    }
                }
                files.add(out);
            }
        }
        File keystore = null;
        List<File> certificates = new ArrayList<File>();
        // Files are sorted by extension. If several keystore files are present, the last one
        // listed wins, and files with other extensions are ignored.
        for (File file : files) {
            String ext = getExtension(file);
            if (KEYSTORE_TYPES.contains(ext)) {
                keystore = file;
            } else if (CERTIFICATE_TYPES.contains(ext)) {
                certificates.add(file);
            }
        }
        // A keystore found in the zip takes precedence over any loose certificate files.
        if (keystore != null) {
            handleCertFile(keystore, certificates.toArray(new File[0]), getExtension(keystore), password);
            return;
        }
        // Without a keystore, one certificate is picked as the server certificate and the rest
        // become its CA files.
        File serverCertificate = findServerCertificate(certificates);
        if (serverCertificate == null) {
            throw new FileNotFoundException(SSLErrorHandler.NO_CERTIFICATE);
        }
        certificates.remove(serverCertificate);
        handleCertFile(serverCertificate, certificates.toArray(new File[0]), getExtension(serverCertificate), password);
    }

    /**
     * Makes the pending keystore of the certificate file (extension ext) and the CA files.
     */
    public static void handleCertFile(File certFile, File[] caFiles, String ext, String password) throws Exception {
        if (!certFile.exists()) {
            throw new FileNotFoundException(SSLErrorHandler.FILE_NOT_FOUND);
        }
        // A null ext is treated as empty, so it matches no list and ends in INVALID_FILE.
        String type = ext == null ? "" : ext.toLowerCase();
        if (KEYSTORE_TYPES.contains(type)) {
            KeyStore keyStore = KeyStore.getInstance("jks".equals(type) || "keystore".equals(type) ? "JKS" : "PKCS12");
            try (InputStream in = new FileInputStream(certFile)) {
                keyStore.load(in, password == null ? null : password.toCharArray());
            } catch (IOException e) {
                throw new IllegalArgumentException(SSLErrorHandler.WRONG_PASSWORD, e);
            }
            // The keystore is saved as PKCS12 under the upload password. savePendingKeystore
            // rejects it if it holds no private key entry.
            SSLHandler.savePendingKeystore(toPKCS12(keyStore, password), password);
            return;
        }
        if (!CERTIFICATE_TYPES.contains(type)) {
            throw new IllegalArgumentException(SSLErrorHandler.INVALID_FILE);
        }
        // The first certificate in certFile is taken as the server certificate. Certificates from
        // the CA files are appended in the order given, so the chain runs from the server
        // certificate upwards.
        List<X509Certificate> chain = new ArrayList<X509Certificate>(readCertificates(certFile));
        if (chain.isEmpty()) {
            throw new IllegalArgumentException(SSLErrorHandler.INVALID_CERTIFICATE);
        }
        for (File caFile : caFiles) {
            chain.addAll(readCertificates(caFile));
        }
        X509Certificate serverCertificate = chain.get(0);
        // The key is searched for beside certFile first, then in the CSR keystores. A null result
        // means neither source held a key for this certificate.
        Object[] keyAndPassword = findPrivateKey(serverCertificate, certFile.getParentFile(), password);
        if (keyAndPassword == null) {
            throw new IllegalArgumentException(SSLErrorHandler.NO_PRIVATE_KEY);
        }
        // The returned password protects both the key entry and the pending keystore file.
        String keystorePassword = (String) keyAndPassword[1];
        KeyStore keyStore = KeyStore.getInstance(SSLConstants.DEFAULT_KEYSTORE_TYPE);
        keyStore.load(null, null);
        keyStore.setKeyEntry(SSLConstants.KEYSTORE_ALIAS, (PrivateKey) keyAndPassword[0], keystorePassword.toCharArray(), chain.toArray(new X509Certificate[0]));
        SSLHandler.savePendingKeystore(keyStore, keystorePassword);
    }

    /**
     * A PKCS12 source is returned unchanged. A JKS source is copied alias by alias: key entries
     * are read and written again with the same password, and certificate entries are copied as
     * they are.
     */
    private static KeyStore toPKCS12(KeyStore source, String password) throws Exception {
        if ("PKCS12".equalsIgnoreCase(source.getType())) {
            return source;
        }
        KeyStore target = KeyStore.getInstance("PKCS12");
        target.load(null, null);
        for (Enumeration<String> aliases = source.aliases(); aliases.hasMoreElements();) {
            String alias = aliases.nextElement();
            if (source.isKeyEntry(alias)) {
                Key key = source.getKey(alias, password.toCharArray());
                target.setKeyEntry(alias, key, password.toCharArray(), source.getCertificateChain(alias));
            } else {
                target.setCertificateEntry(alias, source.getCertificate(alias));
            }
        }
        return target;
    }

    @SuppressWarnings("unchecked")
    static Collection<X509Certificate> readCertificates(File file) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            // The double cast is needed because generateCertificates returns Collection<? extends
            // Certificate>. An X.509 factory yields X509Certificate objects, and malformed content
            // throws CertificateException.
            return (Collection<X509Certificate>) (Collection<? extends Certificate>) CertificateFactory.getInstance("X.509").generateCertificates(in);
        }
    }

    /** The certificate that issued none of the others (the end of the chain). */
    private static File findServerCertificate(List<File> certificates) throws Exception {
        // A candidate is kept when no other file's certificate names it as issuer and its basic
        // constraints are -1, meaning it is not a CA. When several qualify the last one wins, and
        // null means none did. Example: leaf.crt is issued by Inter, and inter.crt is a CA issued
        // by Root. Inter issued leaf, so inter.crt is skipped and leaf.crt is chosen.
        File found = null;
        for (File candidate : certificates) {
            // Only the first certificate of each file is compared. A file with no certificate
            // makes next() throw NoSuchElementException.
            X509Certificate certificate = readCertificates(candidate).iterator().next();
            boolean isIssuer = false;
            for (File other : certificates) {
                if (other == candidate) {
                    continue;
                }
                X509Certificate otherCertificate = readCertificates(other).iterator().next();
                if (otherCertificate.getIssuerX500Principal().equals(certificate.getSubjectX500Principal())) {
                    isIssuer = true;
                }
            }
            if (!isIssuer && certificate.getBasicConstraints() < 0) {
                found = candidate;
            }
        }
        return found;
    }

    /**
     * The private key of the certificate with the password to protect it: from a PEM key file in
     * the folder, or from the keystores kept when CSRs were made.
     */
    private static Object[] findPrivateKey(X509Certificate certificate, File folder, String password) throws Exception {
        // .key names are matched regardless of case. listFiles returns null when the folder is
        // missing, and the PEM search is then skipped.
        File[] keyFiles = folder == null ? null : folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".key"));
        if (keyFiles != null) {
            for (File keyFile : keyFiles) {
                PrivateKey key = readPEMKey(keyFile);
                if (key != null && matches(certificate, key)) {
                    // A key taken from a PEM file is returned with the upload password, or with
                    // "changeit" when none was given, as the password for the new keystore.
                    return new Object[]{key, password == null || password.isEmpty() ? "changeit" : password};
                }
            }
        }
        File[] keystores = SSLConstants.getCertificateDir().listFiles((dir, name) -> name.endsWith(".keystore"));
        // CSR keystores are tried only when a password was given, and each is opened with that
        // same password. A keystore that fails to load with it is skipped.
        if (keystores != null && password != null) {
            for (File keystoreFile : keystores) {
                KeyStore keyStore = KeyStore.getInstance(SSLConstants.DEFAULT_KEYSTORE_TYPE);
                try (InputStream in = new FileInputStream(keystoreFile)) {
                    keyStore.load(in, password.toCharArray());
                } catch (IOException e) {
                    continue;
                }
                Key key = keyStore.getKey(SSLConstants.KEYSTORE_ALIAS, password.toCharArray());
                Certificate stored = keyStore.getCertificate(SSLConstants.KEYSTORE_ALIAS);
                // The stored certificate is the placeholder SSLGenerationTool wrote next to the
                // CSR. It carries the CSR's public key, so the signed certificate matches it by
                // public key.
                if (key instanceof PrivateKey && stored != null && stored.getPublicKey().equals(certificate.getPublicKey())) {
                    return new Object[]{key, password};
                }
            }
        }
        return null;
    }

    private static PrivateKey readPEMKey(File keyFile) {
        try (Reader reader = new FileReader(keyFile); PEMParser parser = new PEMParser(reader)) {
            // Only the first PEM object is read. A key pair or an unencrypted PKCS#8 key is
            // accepted; anything else, including encrypted keys, gives null.
            Object object = parser.readObject();
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
            if (object instanceof PEMKeyPair) {
                return converter.getKeyPair((PEMKeyPair) object).getPrivate();
            } else if (object instanceof PrivateKeyInfo) {
                return converter.getPrivateKey((PrivateKeyInfo) object);
            }
        } catch (Exception e) {
            // A failed parse is logged and gives null, so one unreadable .key file does not stop
            // the search through the others.
            LOGGER.log(Level.INFO, "Not a readable key file " + keyFile, e);
        }
        return null;
    }

    private static boolean matches(X509Certificate certificate, PrivateKey key) {
        try {
            // A fixed text is signed with the key and verified with the certificate's public key,
            // so the result is true only for a matching pair. Non-RSA keys use ECDSA, and any
            // exception (for example, from a key of another algorithm) gives false.
            java.security.Signature signer = java.security.Signature.getInstance("RSA".equals(key.getAlgorithm()) ? "SHA256withRSA" : "SHA256withECDSA");
            byte[] data = "ssl-key-check".getBytes("UTF-8");
            signer.initSign(key);
            signer.update(data);
            byte[] signature = signer.sign();
            signer.initVerify(certificate.getPublicKey());
            signer.update(data);
            return signer.verify(signature);
        } catch (Exception e) {
            return false;
        }
    }

    private static String getExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // Returns the lower-cased text after the last dot, so "Server.CRT" gives "crt", and a name
        // with no dot gives "".
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
    }
}
