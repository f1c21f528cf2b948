/*
 * Builds HttpURLConnection objects for outbound calls. openADSURLConnectionWithProxy opens the
 * connection, directly or through the HTTP proxy read from ProxyHandler, and getADSURLConnection
 * then gives each HTTPS connection its own SSL socket factory. That factory's trust manager is
 * rebuilt from the JVM default trust and the product trust store on each call, so certificates
 * added to the store apply to connections opened later. The only shared state is the JVM-wide
 * default Authenticator that getProxy installs for proxy credentials.
 */
package com.calvodex.ads.fw.common.ssl;

import com.calvodex.ads.fw.proxy.ProxyHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

/**
 * Opens HTTP(S) connections for the server's outbound calls. HTTPS connections trust the JVM's
 * certificate authorities and the certificates added to the product's trust store
 * (${server.home}/conf/ads.truststore, see TrustStoreUtil).
 */
public class ADSURLConnection {

    private static final Logger LOGGER = Logger.getLogger(ADSURLConnection.class.getName());

    public static final String TRUST_STORE_FILE = "ads.truststore";
    public static final String TRUST_STORE_PASSWORD = "changeit";

    protected ADSURLConnection() {
    }

    public static File getTrustStoreFile() {
        // Resolved against the server.home system property, or the working directory when it is
        // unset.
        return new File(System.getProperty("server.home", "."), "conf" + File.separator + TRUST_STORE_FILE);
    }

    /** The product's trust store, empty when the file does not exist yet. */
    public static KeyStore loadTrustStore() throws IOException, GeneralSecurityException {
        // A KeyStore must be loaded before use; loading a null stream creates an empty store, so a
        // missing file gives a store with no entries instead of an exception.
        KeyStore trustStore = KeyStore.getInstance("JKS");
        File file = getTrustStoreFile();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                // A store written with another password fails its integrity check here with an
                // IOException.
                trustStore.load(in, TRUST_STORE_PASSWORD.toCharArray());
            }
        } else {
            trustStore.load(null, TRUST_STORE_PASSWORD.toCharArray());
        }
        return trustStore;
    }

    /**
     * A trust manager that accepts a chain when either the JVM's authorities or the product's
     * trust store accept it.
     */
    public static TrustManager[] getADSTrustManager() throws IOException, GeneralSecurityException {
        // A null KeyStore makes the factory use the JVM's default trust material, the cacerts file
        // or the one named by javax.net.ssl.trustStore.
        final X509TrustManager jvmTrust = getX509TrustManager(null);
        final X509TrustManager productTrust = getX509TrustManager(loadTrustStore());
        return new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // Client chains are judged by the JVM authorities only; the product store is not
                // consulted.
                jvmTrust.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                try {
                    // The JVM check runs first, and only when it rejects the chain is the product
                    // store tried, whose CertificateException is then the one the caller sees.
                    // Example: a self-signed server certificate imported into ads.truststore fails
                    // here and passes on the next line.
                    jvmTrust.checkServerTrusted(chain, authType);
                } catch (CertificateException e) {
                    productTrust.checkServerTrusted(chain, authType);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                X509Certificate[] jvmIssuers = jvmTrust.getAcceptedIssuers();
                X509Certificate[] productIssuers = productTrust.getAcceptedIssuers();
                // The JVM issuers come first, then the product ones, with duplicates kept.
                X509Certificate[] all = new X509Certificate[jvmIssuers.length + productIssuers.length];
                System.arraycopy(jvmIssuers, 0, all, 0, jvmIssuers.length);
                System.arraycopy(productIssuers, 0, all, jvmIssuers.length, productIssuers.length);
                return all;
            }
        }};
    }

    private static X509TrustManager getX509TrustManager(KeyStore keyStore) throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        // Takes the first X509 trust manager the factory offers.
        for (TrustManager trustManager : factory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        throw new GeneralSecurityException("No X509 trust manager");
    }

    public static HttpURLConnection openADSURLConnection(String url) throws IOException {
        // A malformed string throws MalformedURLException, an IOException; a configured proxy is
        // always used.
        return openADSURLConnectionWithProxy(new URL(url), true);
    }

    /**
     * A connection with the method and the timeout (millis, 0 for none) for both connecting and
     * reading.
     */
    public static HttpURLConnection openADSURLConnection(String url, int timeout, String method) throws IOException {
        HttpURLConnection connection = openADSURLConnection(url);
        // The same timeout bounds connecting and each read; 0 waits indefinitely.
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        // Works because openConnection has not connected yet; an unknown method gives a
        // ProtocolException.
        connection.setRequestMethod(method);
        if ("POST".equalsIgnoreCase(method) || "PUT".equalsIgnoreCase(method)) {
            // Only POST and PUT enable output, so callers can write a body through
            // getOutputStream.
            connection.setDoOutput(true);
        }
        return connection;
    }

    public static HttpURLConnection openADSURLGetConnection(URL url) throws IOException {
        HttpURLConnection connection = openADSURLConnectionWithProxy(url, true);
        connection.setRequestMethod("GET");
        return connection;
    }

    /**
     * Opens the connection, through the product's proxy settings when useProxy is set and a proxy
     * is configured.
     */
    public static HttpURLConnection openADSURLConnectionWithProxy(URL url, boolean useProxy) throws IOException {
        Proxy proxy = useProxy ? getProxy() : null;
        // The cast needs an http or https URL, or a ClassCastException is thrown; openConnection
        // creates the object without any network traffic.
        HttpURLConnection connection = (HttpURLConnection) (proxy == null ? url.openConnection() : url.openConnection(proxy));
        return getADSURLConnection(connection, null, true);
    }

    /**
     * Applies the method (when given) and, for HTTPS with useADSTrust, the product's trust to the
     * connection.
     */
    public static HttpURLConnection getADSURLConnection(HttpURLConnection connection, String method, boolean useADSTrust) throws IOException {
        if (method != null) {
            connection.setRequestMethod(method);
        }
        if (useADSTrust && connection instanceof HttpsURLConnection) {
            try {
                // A fresh context per connection sets the socket factory on this connection only,
                // not as the JVM default, and rereads the trust store file.
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, getADSTrustManager(), new SecureRandom());
                ((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
            } catch (GeneralSecurityException e) {
                // Trust setup failures reach callers as ordinary I/O errors, with the URL in the
                // message.
                throw new IOException("Unable to set up the trust for " + connection.getURL(), e);
            }
        }
        return connection;
    }

    private static Proxy getProxy() {
        try {
            JSONObject settings = ProxyHandler.getProxySettings();
            // No settings or an empty SERVER_NAME means no proxy, so the caller connects directly.
            String host = settings == null ? "" : settings.optString("SERVER_NAME", "");
            if (host.isEmpty()) {
                return null;
            }
            final String userName = settings.optString("USER_NAME", "");
            final String password = settings.optString("PASSWORD", "");
            if (!userName.isEmpty()) {
                // setDefault is JVM-wide, so these credentials answer proxy challenges for every
                // connection in the process; returning null for other requestor types leaves
                // server challenges unanswered.
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return getRequestorType() == RequestorType.PROXY ? new PasswordAuthentication(userName, password.toCharArray()) : null;
                    }
                });
            }
            // PORT defaults to 80; a non-numeric port throws NumberFormatException, which the
            // catch below turns into a direct connection.
            return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, Integer.parseInt(settings.optString("PORT", "80"))));
        } catch (Exception e) {
            // Any failure, including one inside ProxyHandler, is logged and the call goes out
            // without a proxy rather than failing.
            LOGGER.log(Level.WARNING, "Proxy settings unusable, connecting directly", e);
            return null;
        }
    }
}
