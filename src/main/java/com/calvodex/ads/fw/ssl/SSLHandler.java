/*
 * Installs the pending keystore made by the SSL tools and keeps the SSL connector in server.xml in
 * step with it. savePendingKeystore writes pending.keystore and pending.properties (type and
 * encrypted password) into the certificate folder. applyCertificate needs both files: it copies
 * the keystore to conf/server.keystore and points the connector's keystoreFile, keystoreType and
 * keystorePass at it. It deletes the pending pair only after server.xml has been written. Results
 * are status objects carrying sSTATUS or eSTATUS message keys, and restartProduct is a separate
 * step that starts the server's restart script.
 */
package com.calvodex.ads.fw.ssl;

import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.security.CipherUtil;
import com.calvodex.ads.fw.util.XMLHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Applies certificates to the web server. The SSL tools leave the keystore they build as the
 * pending keystore in the certificate folder; {@link #applyCertificate} installs it as
 * conf/server.keystore and points the SSL connector of server.xml at it.
 */
public class SSLHandler {

    private static final Logger LOGGER = Logger.getLogger(SSLHandler.class.getName());

    /**
     * Both pending files live in the certificate folder. savePendingKeystore writes them, and
     * applyCertificate reads and then deletes them.
     */
    static final String PENDING_KEYSTORE = "pending.keystore";
    static final String PENDING_PROPERTIES = "pending.properties";
    /**
     * This path is resolved against SERVER_HOME and written to server.xml with '/' separators, so
     * it reads conf/server.keystore on Windows as well.
     */
    static final String SERVER_KEYSTORE = "conf" + File.separator + "server.keystore";

    public static boolean isSSLEnabled() {
        // optBoolean gives false when IS_SSL_ENABLED is absent.
        return new XMLHandler(SSLConstants.SERVER_XML).getConnectionDetails().optBoolean("IS_SSL_ENABLED");
    }

    /** The clientAuth of the SSL connector (false, want or true); false when unset. */
    public static String getClientAuthValue() {
        String value = new XMLHandler(SSLConstants.SERVER_XML).getConnectionSettings("name", SSLConstants.SSL_CONNECTOR, "clientAuth");
        return value == null ? "false" : value;
    }

    public static void setClientAuthValue(String value) {
        XMLHandler serverXML = new XMLHandler(SSLConstants.SERVER_XML);
        // server.xml is written only when the update reports success. Otherwise the file is left
        // as it is and a warning is logged.
        if (serverXML.updateConnectionSettings("name", SSLConstants.SSL_CONNECTOR, "clientAuth", value)) {
            serverXML.writeToFile();
        } else {
            LOGGER.log(Level.WARNING, "No SSL connector in server.xml, clientAuth not set");
        }
    }

    /**
     * The certificate details of the SSL tool's form; the password arrives encrypted with the
     * server's key.
     */
    public static JSONObject getSSLSettings(HttpServletRequest request) throws Exception {
        JSONObject settings = new JSONObject();
        String commonName = request.getParameter("COMMON_NAME");
        // Form field names are mapped to the keys SSLGenerationTool reads: ORGANIZATION_UNIT
        // becomes OU, CITY becomes LOCALITY, and PUBLIC_KEY_LENGTH becomes KEY_LENGTH.
        settings.put("COMMON_NAME", commonName);
        settings.put("OU", request.getParameter("ORGANIZATION_UNIT"));
        settings.put("ORGANIZATION", request.getParameter("ORGANIZATION"));
        settings.put("LOCALITY", request.getParameter("CITY"));
        settings.put("STATE", request.getParameter("STATE"));
        settings.put("COUNTRY_CODE", request.getParameter("COUNTRY_CODE"));
        String password = request.getParameter("PASSWORD");
        if (password != null && !password.isEmpty()) {
            try {
                password = ObjectFactory.getInstance().getAsymmetricAlgorithmAdapter().decrypt(password);
            } catch (GeneralSecurityException e) {
                LOGGER.log(Level.FINE, "Password taken as sent", e);
            }
        }
        settings.put("PASSWORD", password);
        String keyLength = request.getParameter("PUBLIC_KEY_LENGTH");
        settings.put("KEY_LENGTH", keyLength != null ? keyLength : "2048");
        String sanNames = request.getParameter("SAN_NAMES");
        // An empty or missing SAN_NAMES falls back to the common name, the same default that
        // SSLGenerationTool uses.
        settings.put("SAN_NAMES", sanNames != null && !sanNames.isEmpty() ? sanNames : commonName);
        String algorithm = request.getParameter("SIGN_ALG");
        settings.put("SIGN_ALG", algorithm != null ? algorithm : "RSA");
        String validity = request.getParameter("VALIDITY");
        settings.put("VALIDITY", validity != null ? validity : "90");
        return settings;
    }

    /**
     * Installs the pending keystore and points the SSL connector at it. One status object is added
     * to statusArr: sSTATUS on success, eSTATUS on failure.
     */
    public void applyCertificate(JSONObject requestParams, JSONArray statusArr) {
        JSONObject status = new JSONObject();
        try {
            File pending = new File(SSLConstants.getCertificateDir(), PENDING_KEYSTORE);
            Properties pendingProps = loadPendingProperties();
            // Both pending files are required; if either is missing, NO_CERTIFICATE is reported.
            if (!pending.exists() || pendingProps == null) {
                throw new IllegalStateException(SSLErrorHandler.NO_CERTIFICATE);
            }
            String password = CipherUtil.decrypt(pendingProps.getProperty("KEYSTORE_PASSWORD"));
            String type = pendingProps.getProperty("KEYSTORE_TYPE", SSLConstants.DEFAULT_KEYSTORE_TYPE);
            KeyStore keyStore = KeyStore.getInstance(type);
            try (InputStream in = new FileInputStream(pending)) {
                // Loading the keystore first confirms that the stored password still opens it,
                // before anything is installed.
                keyStore.load(in, password.toCharArray());
            }
            File target = new File(SSLConstants.SERVER_HOME, SERVER_KEYSTORE);
            target.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(target)) {
                keyStore.store(out, password.toCharArray());
            }
            XMLHandler serverXML = new XMLHandler(SSLConstants.SERVER_XML);
            // The keystoreFile update must succeed. If it returns false, UNKNOWN is thrown and
            // server.xml is not written, although the keystore file has already been replaced.
            if (!serverXML.updateConnectionSettings("name", SSLConstants.SSL_CONNECTOR, "keystoreFile", SERVER_KEYSTORE.replace(File.separatorChar, '/'))) {
                throw new IllegalStateException(SSLErrorHandler.UNKNOWN);
            }
            // The results of the keystoreType and keystorePass updates are not checked.
            serverXML.updateConnectionSettings("name", SSLConstants.SSL_CONNECTOR, "keystoreType", type);
            serverXML.updateConnectionSettings("name", SSLConstants.SSL_CONNECTOR, "keystorePass", password);
            serverXML.writeToFile();
            // The pending files are deleted only after server.xml is written, so a failure at any
            // earlier step leaves them in place for another attempt.
            pending.delete();
            new File(SSLConstants.getCertificateDir(), PENDING_PROPERTIES).delete();
            status.put("sSTATUS", SSLConstants.APPLY_SUCCESS);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Certificate could not be applied", e);
            // The exception message is looked up as an error code. For example, NO_CERTIFICATE
            // gives the no_certificate key, while any message that is not a code gives the general
            // failure key.
            status.put("eSTATUS", SSLErrorHandler.getErrorObject(e.getMessage()).getString("STATUS_MESSAGE"));
        }
        // Exactly one object is appended on both the success and failure paths.
        // SSLAPI.addNewCertificate reads it at index 0.
        statusArr.put(status);
    }

    /**
     * Asks for a restart so that the web server takes the new certificate: the restart script of
     * the server's bin folder is started when there is one.
     */
    public static JSONObject restartProduct(Object requestDetails, boolean restartNow) {
        JSONObject result = new JSONObject();
        File binDir = new File(SSLConstants.SERVER_HOME, "bin");
        // An os.name containing "win" selects restart.bat; any other system uses restart.sh.
        String script = System.getProperty("os.name", "").toLowerCase().contains("win") ? "restart.bat" : "restart.sh";
        File restartScript = new File(binDir, script);
        // When restartNow is false, the method only reports that a restart is required, without
        // checking for the script.
        if (!restartNow) {
            result.put("sSTATUS", "ads.ssl_tool.message.restart_required");
            return result;
        }
        if (!restartScript.exists()) {
            result.put("eSTATUS", "ads.ssl_tool.message.restart_manually");
            return result;
        }
        try {
            // The script runs in the bin folder and is not waited for, so sSTATUS means only that
            // the process started.
            new ProcessBuilder(restartScript.getAbsolutePath()).directory(binDir).start();
            result.put("sSTATUS", "ads.ssl_tool.message.restarting");
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Restart could not be started", e);
            result.put("eSTATUS", "ads.ssl_tool.message.restart_manually");
        }
        return result;
    }

    /**
     * Keeps the keystore as the pending one with its password encrypted; it must hold a private
     * key.
     */
    static void savePendingKeystore(KeyStore keyStore, String password) throws Exception {
        boolean hasKey = false;
        // One key entry is enough. A keystore holding only certificates is rejected with
        // NO_PRIVATE_KEY before any file is written.
        for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();) {
            if (keyStore.isKeyEntry(aliases.nextElement())) {
                hasKey = true;
            }
        }
        if (!hasKey) {
            throw new IllegalArgumentException(SSLErrorHandler.NO_PRIVATE_KEY);
        }
        File dir = SSLConstants.getCertificateDir();
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, PENDING_KEYSTORE))) {
            // The keystore is written before the properties file. If writing the properties fails,
            // the keystore is left without properties, and applyCertificate then reports
            // NO_CERTIFICATE.
            keyStore.store(out, password.toCharArray());
        }
        Properties props = new Properties();
        props.setProperty("KEYSTORE_TYPE", keyStore.getType());
        // The keystore's own type is recorded so that applyCertificate loads it with the same
        // type. The password is kept only in encrypted form.
        props.setProperty("KEYSTORE_PASSWORD", CipherUtil.encrypt(password));
        try (OutputStream out = new FileOutputStream(new File(dir, PENDING_PROPERTIES))) {
            props.store(out, null);
        }
    }

    private static Properties loadPendingProperties() throws IOException {
        File file = new File(SSLConstants.getCertificateDir(), PENDING_PROPERTIES);
        // A missing file gives null, which applyCertificate treats as having no certificate to
        // apply.
        if (!file.exists()) {
            return null;
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        return props;
    }
}
