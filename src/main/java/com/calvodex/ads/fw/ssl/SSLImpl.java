/*
 * Reads and edits the SSL connector entry of the server's XML configuration through XMLHandler,
 * and keeps the encrypted keystore password and an encryption flag in ssl.properties under the
 * server home's conf directory. A keystore file or type given to initalize takes precedence over
 * server.xml. The keystore password comes from initalize, and removeKeystoreMacro alone falls back
 * to the stored encrypted copy. Each server.xml edit builds a fresh handler, changes attributes
 * and writes the file back, so edits are not batched across calls. The settings file is reread on
 * every read and rewritten whole on every write.
 */
package com.calvodex.ads.fw.ssl;

import com.calvodex.ads.fw.security.CipherUtil;
import com.calvodex.ads.fw.util.XMLHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The framework's {@link SSLInterface}: reads and edits the SSL connector of conf/server.xml and
 * keeps the encrypted keystore password and its status in conf/ssl.properties.
 */
public class SSLImpl implements SSLInterface {

    private static final Logger LOGGER = Logger.getLogger(SSLImpl.class.getName());
    private static final String SETTINGS_FILE = "ssl.properties";

    /**
     * Null means not given, and getKeystoreFile then reads the connector's keystoreFile attribute
     * instead; keystoreType works the same way.
     */
    protected String keystoreFile = null;
    /**
     * When null, verifyKeystorePass returns false and removeKeystoreMacro uses the stored
     * encrypted password.
     */
    protected String keystorePass = null;
    protected String keystoreType = null;
    protected Boolean isEncrypted = null;

    @Override
    public void initalize(String keystoreFile, String keystorePass, String keystoreType, Boolean isEncrypted) {
        this.keystoreFile = keystoreFile;
        this.keystorePass = keystorePass;
        this.keystoreType = keystoreType;
        this.isEncrypted = isEncrypted;
    }

    /**
     * A new handler is built on every call and the method is protected, so a subclass can supply a
     * different handler.
     */
    protected XMLHandler getServerXML() {
        return new XMLHandler(SSLConstants.SERVER_XML);
    }

    @Override
    public boolean isSSLEnabled() {
        return getServerXML().getConnectionDetails().optBoolean("IS_SSL_ENABLED");
    }

    @Override
    public String getKeystoreFile() {
        if (keystoreFile != null) {
            return keystoreFile;
        }
        return getServerXML().getConnectionSettings("name", SSLConstants.SSL_CONNECTOR, "keystoreFile");
    }

    @Override
    public String getKeystoreType() {
        if (keystoreType != null) {
            return keystoreType;
        }
        String type = getServerXML().getConnectionSettings("name", SSLConstants.SSL_CONNECTOR, "keystoreType");
        // Without a keystoreType attribute the JVM default keystore type from
        // KeyStore.getDefaultType is used.
        return type != null ? type : KeyStore.getDefaultType();
    }

    @Override
    public boolean verifyKeystorePass() {
        String file = getKeystoreFile();
        if (file == null || keystorePass == null) {
            return false;
        }
        File keystore = new File(file);
        // A relative path such as conf/server.keystore is resolved against SERVER_HOME, not
        // against the process working directory.
        if (!keystore.isAbsolute()) {
            keystore = new File(SSLConstants.SERVER_HOME, file);
        }
        try (InputStream in = new FileInputStream(keystore)) {
            // Loading fails when the password does not match the keystore's integrity check; a
            // wrong password, a missing file and an unknown type all end in the catch and give
            // false.
            KeyStore.getInstance(getKeystoreType()).load(in, keystorePass.toCharArray());
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Keystore " + keystore + " does not open with the given password", e);
            return false;
        }
    }

    public String getMaskedKeystorePass() {
        return SSLConstants.KEYSTORE_PASS_MACRO;
    }

    @Override
    public void setKeystoreMacro() {
        XMLHandler serverXML = getServerXML();
        // The macro replaces the real password in server.xml, so the real one should first be
        // stored with setEncryptedKeystorePass; otherwise removeKeystoreMacro has nothing to
        // restore when keystorePass is unset.
        serverXML.updateConnectionSettings("name", SSLConstants.SSL_CONNECTOR, "keystorePass", getMaskedKeystorePass());
        serverXML.writeToFile();
    }

    @Override
    public void removeKeystoreMacro() {
        // The password from initalize wins; the decrypted stored copy is used only when none was
        // given.
        String password = keystorePass;
        if (password == null) {
            password = getDecryptedKeystorePass();
        }
        if (password == null) {
            LOGGER.log(Level.WARNING, "No keystore password known, server.xml left unchanged");
            return;
        }
        XMLHandler serverXML = getServerXML();
        serverXML.updateConnectionSettings("name", SSLConstants.SSL_CONNECTOR, "keystorePass", password);
        serverXML.writeToFile();
    }

    @Override
    public void setEncryptedKeystorePass() {
        try {
            // Any failure, checked or not, is rethrown as an unchecked exception, so callers need
            // no throws clause.
            setSetting("KEYSTORE_PASSWORD", CipherUtil.encrypt(keystorePass));
        } catch (Exception e) {
            throw new IllegalStateException("Unable to store the keystore password", e);
        }
    }

    public String getEncryptedKeystorePass() {
        return getSettings().getProperty("KEYSTORE_PASSWORD");
    }

    /** The stored keystore password in plain text, null when none is stored. */
    public String getDecryptedKeystorePass() {
        String encrypted = getEncryptedKeystorePass();
        try {
            return encrypted == null ? null : CipherUtil.decrypt(encrypted);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to decrypt the stored keystore password", e);
            return null;
        }
    }

    @Override
    public void setKeystoreEncryptionStatus(boolean status) {
        setSetting("IS_ENCRYPTION_ENABLED", String.valueOf(status));
    }

    @Override
    public boolean isKeystoreEncryptionEnabled() {
        // A missing file or key reads as false, and so does any value other than true in any
        // letter case.
        return Boolean.parseBoolean(getSettings().getProperty("IS_ENCRYPTION_ENABLED", "false"));
    }

    /** Marks the SSL connector of server.xml as the secure HTTPS one. */
    public void enableSSLConfiguration() {
        XMLHandler serverXML = getServerXML();
        serverXML.updateConnectionSettings("name", SSLConstants.SSL_CONNECTOR, "SSLEnabled", "true");
        serverXML.updateConnectionSettings("name", SSLConstants.SSL_CONNECTOR, "scheme", "https");
        serverXML.updateConnectionSettings("name", SSLConstants.SSL_CONNECTOR, "secure", "true");
        serverXML.writeToFile();
    }

    private static File getSettingsFile() {
        return new File(SSLConstants.SERVER_HOME, "conf" + File.separator + SETTINGS_FILE);
    }

    /**
     * Synchronized on the class together with setSetting, so within one JVM a read never
     * interleaves with another thread's rewrite; a missing or unreadable file gives empty
     * properties.
     */
    private static synchronized Properties getSettings() {
        Properties settings = new Properties();
        File file = getSettingsFile();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                settings.load(in);
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Unable to read " + file, e);
            }
        }
        return settings;
    }

    /**
     * Read-modify-write: the whole file is reloaded, one key is changed and all keys are stored
     * again, so the other key survives; if the read failed, the rewritten file holds only this
     * key.
     */
    private static synchronized void setSetting(String key, String value) {
        Properties settings = getSettings();
        settings.setProperty(key, value);
        File file = getSettingsFile();
        // Creates conf when it is absent; the result is not checked, so a failure surfaces as the
        // FileOutputStream error below.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            settings.store(out, null);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to write " + file, e);
        }
    }
}
