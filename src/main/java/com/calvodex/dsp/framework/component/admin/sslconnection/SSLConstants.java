/*
 * String key names shared by the SSL connection settings code, used as map, JSON and request keys.
 * Several values differ from the constant's name in case or spelling, for example ENABLE_SSL is
 * "enableSSL" and S_STATUS is "sSTATUS", so anything reading these keys must match the value, not
 * the identifier.
 */
package com.calvodex.dsp.framework.component.admin.sslconnection;

public class SSLConstants {
    public static final String CONNECTION_PARAMS      = "CONNECTION_PARAMS";
    public static final String DATA_OBJECT            = "DATA_OBJECT";
    public static final String TYPE                   = "TYPE";
    public static final String ERROR                  = "ERROR";
    public static final String MESSAGE                = "MESSAGE";
    /**
     * OBJECT_ID, OBJECT_NAME, CHECKBOX_VALUE and IS_MANDATORY name the fields of each entry that
     * SSLConnectionUtil.getDropDownListMap builds for the TLS version and cipher checkbox lists.
     */
    public static final String OBJECT_ID              = "OBJECT_ID";
    public static final String OBJECT_NAME            = "OBJECT_NAME";
    public static final String CHECKBOX_VALUE         = "CHECKBOX_VALUE";
    public static final String IS_MANDATORY           = "IS_MANDATORY";
    public static final String PORT_NUMBER            = "PORT_NUMBER";
    public static final String SESSION_EXPIRY_TIME    = "SESSION_EXPIRY_TIME";
    public static final String ENABLE_SSL             = "enableSSL";
    public static final String ENABLE_SSL_ENCRYPT     = "enableSSLEncrypt";
    public static final String IS_EDITING_PASSWORD    = "isEditingPassword";
    /**
     * The same literal is the port key that SecureServerSyncTask puts into its sync request, and
     * SERVERFQDN below matches that task's host name key, so changing either value changes what a
     * reader of that request sees.
     */
    public static final String SSL_PORT_NO            = "SSLPortNo";
    public static final String SELECTED_TLS_VERSIONS  = "selectedTLSVersions";
    public static final String SELECTED_CIPHERS       = "selectedCiphers";
    public static final String INET_FQDN              = "InetFQDN";
    public static final String IS_INET_DISABLED       = "IsInetDisabled";
    public static final String INTERNET_FQDN          = "InternetFQDN";
    public static final String SERVER_NAME            = "ServerName";
    public static final String SERVER_IP              = "ServerIP";
    public static final String CANONICAL_NAME         = "CANONICAL_NAME";
    public static final String HOST_NAME              = "HOST_NAME";
    public static final String IS_HTTP                = "isHTTP";
    public static final String IS_HTTPS               = "isHTTPS";
    public static final String IS_DEFAULT_SSL         = "isDefaultSSL";
    public static final String IS_ENCRYPTION_ENABLED  = "IS_ENCRYPTION_ENABLED";
    public static final String IS_PORT_CHANGED        = "IS_PORT_CHANGED";
    /**
     * Equals the connector name that SSLConnectionUtil.handleTLSEntry looks up in server.xml,
     * where it is written as a literal rather than through this constant.
     */
    public static final String SSL                    = "SSL";
    public static final String IS_ENCRYPT             = "isEncrypt";
    public static final String KEYSTORE_PASS          = "keystorePass";
    public static final String SERVERFQDN             = "ServerFQDN";
    public static final String SKIP_HTTPS_POPUP       = "SKIP_HTTPS_POPUP";
    public static final String CSR                    = "CSR";
    public static final String SELF_CERT              = "SELF_CERT";
    public static final String CERT                   = "CERT";
    public static final String S_STATUS               = "sSTATUS";
    public static final String E_STATUS               = "eSTATUS";
    public static final String CERT_APPLY_STATUS      = "CERT_APPLY_STATUS";
    public static final String UPLOAD_TYPE            = "UPLOAD_TYPE";
    public static final String ZIP                    = "ZIP";
    public static final String ZIP_PASSWORD           = "ZIP_PASSWORD";
    public static final String CERT_FILE              = "CERT_FILE";
    public static final String CA_FILES               = "CA_FILES";
    public static final String CERT_PASSWORD          = "CERT_PASSWORD";
    public static final String IS_KEYSTORE_ENCRYPT_ENABLED  = "IS_KEYSTORE_ENCRYPT_ENABLED";
    public static final String CERTIFICATE_DIR        = "CERTIFICATE_DIR";
    public static final String CSR_FILE_NAME          = "CSR_FILE_NAME";
}
