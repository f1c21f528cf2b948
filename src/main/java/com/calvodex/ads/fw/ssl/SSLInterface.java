package com.calvodex.ads.fw.ssl;

/**
 * The web server's HTTPS keystore as configured in conf/server.xml, and the protection of its
 * password.
 */
public interface SSLInterface {

    /**
     * Sets the keystore to work on; a null file or type is read from server.xml.
     */
    void initalize(String keystoreFile, String keystorePass, String keystoreType, Boolean isEncrypted);

    boolean isSSLEnabled();

    /** The keystore file as server.xml names it, relative to the server home. */
    String getKeystoreFile();

    String getKeystoreType();

    /** Whether the keystore opens with the password given to initalize. */
    boolean verifyKeystorePass();

    /** Replaces the keystore password in server.xml by the macro the server resolves. */
    void setKeystoreMacro();

    /** Puts the plain keystore password back into server.xml. */
    void removeKeystoreMacro();

    /** Stores the keystore password encrypted. */
    void setEncryptedKeystorePass();

    void setKeystoreEncryptionStatus(boolean status);

    boolean isKeystoreEncryptionEnabled();
}
