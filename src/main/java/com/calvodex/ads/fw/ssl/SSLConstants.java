package com.calvodex.ads.fw.ssl;

import java.io.File;

/**
 * Locations and names used by the SSL tools.
 */
public class SSLConstants {

    public static final String SERVER_HOME = System.getProperty("server.home", ".");

    /** The folder under the server home where keys, CSRs and uploaded certificates are kept. */
    public static final String DEFAULT_CERTIFICATE_DIR = "certificates";

    public static final String SERVER_XML = "server.xml";
    public static final String SSL_CONNECTOR = "SSL";
    public static final String DEFAULT_KEYSTORE_TYPE = "PKCS12";
    public static final String KEYSTORE_ALIAS = "server";
    public static final String KEYSTORE_PASS_MACRO = "${ADS.keystorePass}";
    public static final String APPLY_SUCCESS = "ads.ssl_tool.message.applyCertificate.success";
    public static final String APPLY_FAILURE = "ads.ssl_tool.message.applyCertificate.failure";

    private SSLConstants() {
    }

    public static File getCertificateDir() {
        return new File(SERVER_HOME, DEFAULT_CERTIFICATE_DIR);
    }
}
