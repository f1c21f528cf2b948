/*
 * Exports the HTTPS connector's key and certificate chain from its keystore as PEM files, and
 * reads those files back. generateCertificates finds the keystore through server.xml, loads it,
 * and writes server.crt and server.key into the folder from getCertificateFolder. getCertificates
 * reads whichever of the two files exist. Both fall back to the working directory when server.home
 * is unset.
 */
package com.calvodex.dsp.framework.component.admin.connection.secureServer;

import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.dsp.framework.utils.FAPPersUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The certificate the secure gateway presents for this server: the HTTPS connector's key and
 * certificate chain (its keystoreFile and keystorePass in conf/server.xml), exported as PEM files
 * to ${server.home}/conf/secureserver.
 */
public final class SecureServerCertificateGeneration {

    private static final Logger LOGGER = Logger.getLogger("AdminLogger");
    private static final SecureServerCertificateGeneration INSTANCE = new SecureServerCertificateGeneration();
    static final String CERTIFICATE_FILE = "server.crt";
    static final String KEY_FILE = "server.key";

    private SecureServerCertificateGeneration() {
    }

    public static SecureServerCertificateGeneration getInstance() {
        return INSTANCE;
    }

    /**
     * The folder is resolved on every call, so a change to server.home moves it.
     */
    static File getCertificateFolder() {
        return new File(System.getProperty("server.home", "."), "conf" + File.separator + "secureserver");
    }

    /** Exports the HTTPS connector's key and certificate chain; false when the server has no HTTPS keystore. */
    public boolean generateCertificates() {
        try {
            XMLHandler serverXml = new XMLHandler("server.xml");
            String keystoreFile = serverXml.getConnectionSettings("name", "SSL", "keystoreFile");
            String keystorePass = FAPPersUtil.getKeyStorePassword(new File(System.getProperty("server.home", "."), "conf" + File.separator + "server.xml").getPath());
            // If either value is missing there is nothing to export, and this returns false before
            // touching any file.
            if (keystoreFile == null || keystorePass == null) {
                LOGGER.log(Level.INFO, "No HTTPS keystore to export for the secure server");
                return false;
            }
            // A password written as ${name} is read from the system property of that name, and
            // becomes empty when the property is unset. For example, ${ks.pass} reads the property
            // ks.pass.
            if (keystorePass.startsWith("${") && keystorePass.endsWith("}")) {
                keystorePass = System.getProperty(keystorePass.substring(2, keystorePass.length() - 1), "");
            }
            File file = new File(keystoreFile);
            // A relative keystoreFile is resolved against server.home, not the working directory.
            if (!file.isAbsolute()) {
                file = new File(System.getProperty("server.home", "."), keystoreFile);
            }
            // The type is chosen by extension only: a .jks name loads as JKS, and every other name
            // as PKCS12.
            KeyStore keyStore = KeyStore.getInstance(keystoreFile.toLowerCase().endsWith(".jks") ? "JKS" : "PKCS12");
            try (InputStream in = new FileInputStream(file)) {
                keyStore.load(in, keystorePass.toCharArray());
            }
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                // Certificate-only entries are skipped. Only the first key entry is exported, and
                // the method returns right after it.
                if (!keyStore.isKeyEntry(alias)) {
                    continue;
                }
                // The store password also unlocks the key, so a key with its own password fails
                // here and is handled by the catch.
                Key key = keyStore.getKey(alias, keystorePass.toCharArray());
                StringBuilder chain = new StringBuilder();
                for (Certificate certificate : keyStore.getCertificateChain(alias)) {
                    chain.append(pem("CERTIFICATE", certificate.getEncoded()));
                }
                File folder = getCertificateFolder();
                folder.mkdirs();
                Files.write(new File(folder, CERTIFICATE_FILE).toPath(), chain.toString().getBytes(StandardCharsets.US_ASCII));
                // server.key is written only for a private key; for other key types only
                // server.crt is written.
                if (key instanceof PrivateKey) {
                    Files.write(new File(folder, KEY_FILE).toPath(), pem("PRIVATE KEY", key.getEncoded()).getBytes(StandardCharsets.US_ASCII));
                }
                return true;
            }
            LOGGER.log(Level.INFO, "The HTTPS keystore holds no key");
        } catch (Exception ex) {
            // Any failure, from reading server.xml to writing a file, is logged and yields false.
            LOGGER.log(Level.SEVERE, "Could not export the certificate for the secure server", ex);
        }
        return false;
    }

    private static String pem(String type, byte[] der) {
        // The MIME encoder breaks the Base64 into 64-character lines separated by a bare newline.
        // Its output has no trailing separator, hence the newline before the END line.
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der) + "\n-----END " + type + "-----\n";
    }

    /** The exported files, {server.crt, server.key}, each as PEM text; empty when none was exported. */
    public JSONObject getCertificates() throws Exception {
        JSONObject certificates = new JSONObject();
        for (String name : new String[] {CERTIFICATE_FILE, KEY_FILE}) {
            File file = new File(getCertificateFolder(), name);
            // A missing file is left out of the result instead of raising an error.
            if (file.isFile()) {
                certificates.put(name, new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII));
            }
        }
        return certificates;
    }
}
