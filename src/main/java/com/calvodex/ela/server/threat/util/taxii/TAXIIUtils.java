/*
 * Builds the Apache HttpClient that the TAXII request code uses to reach a configured server. One
 * pooled client is assembled from fixed timeouts, a TLS socket factory, the target host and proxy
 * settings read from ProxyHandler. The target host comes from the service URL, or else from the
 * server's own URL. Server and proxy credentials share one credentials provider. A proxy is
 * applied only when both a host and a parseable port are present. A new client is built on each
 * call and nothing is cached here.
 */
package com.calvodex.ela.server.threat.util.taxii;

import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.ela.server.threat.config.taxii.TAXIIServerSettings;

import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;

import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContextBuilder;
import org.json.JSONObject;

public class TAXIIUtils {

    private static final Logger LOGGER = Logger.getLogger(TAXIIUtils.class.getName());
    /**
     * Upper bound on pooled connections across all routes; the per-route limit is not set here, so
     * the library default applies.
     */
    private static final int MAX_HTTP_CLIENT_POOL_SIZE = 20;

    public static CloseableHttpClient getClosableHttpClient(TAXIIServerSettings taxiiServerSettings, URL serviceURL) throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        HttpClientBuilder clientBuilder = HttpClients.custom().useSystemProperties();

        // All three timeouts are 75000 ms, that is 75 seconds each for reading a response, opening
        // a connection and waiting to lease a pooled connection.
        RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(75000).setConnectTimeout(75000).setConnectionRequestTimeout(75000).build();
        clientBuilder.setDefaultRequestConfig(requestConfig);
        // No trust material is loaded into the builder, so server certificates are checked against
        // the JVM's default trust managers, and the default hostname verifier still matches the
        // certificate name.
        SSLContextBuilder builder = new SSLContextBuilder();
        SSLConnectionSocketFactory sslConnectionSocketFactory = new SSLConnectionSocketFactory(builder.build(), SSLConnectionSocketFactory.getDefaultHostnameVerifier());
        // The plain and TLS factories are keyed by scheme name, so the protocol of the target URL
        // decides which one opens the socket.
        Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create().register("http", new PlainConnectionSocketFactory()).register("https", sslConnectionSocketFactory).build();

        clientBuilder.setSSLSocketFactory(sslConnectionSocketFactory);
        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
        cm.setMaxTotal(MAX_HTTP_CLIENT_POOL_SIZE);
        // A null serviceURL means the call targets the server's configured base URL.
        URL providerUrl = serviceURL == null ? taxiiServerSettings.serverURL : serviceURL;
        // getPort() returns -1 when the URL carries no explicit port, for example one with only a
        // scheme and host; AuthScope below then treats -1 as matching any port on that host.
        HttpHost providerHost = new HttpHost(providerUrl.getHost(), providerUrl.getPort(), providerUrl.getProtocol());
        clientBuilder.setConnectionManager(cm);
        JSONObject proxySettings = ProxyHandler.getProxySettings();
        String proxyServer = proxySettings.optString("SERVER_NAME",null);
        String proxyPortStr = proxySettings.optString("PORT", null);
        Integer proxyPort = null;
        // A missing, empty or non-numeric PORT leaves proxyPort null. That disables the proxy and
        // proxy credentials further down, and a parse failure is only logged.
        if(proxyPortStr!=null && !proxyPortStr.isEmpty()) {
            try {
                proxyPort = Integer.valueOf(proxyPortStr);
            } catch(NumberFormatException ne) {
                LOGGER.log(Level.SEVERE, "Proxy connection setup failed for {0} {1}", new Object[]{taxiiServerSettings.serverName, ne});
            }
        }
        String proxyUserName = proxySettings.optString("USER_NAME",null);
        String proxyPassword = proxySettings.optString("PASSWORD",null);

        // A credentials provider is created only when the server's username and password are both
        // non-empty. Proxy credentials are registered only inside this branch, so they are
        // supplied only in that case.
        if (taxiiServerSettings.username != null && taxiiServerSettings.password != null && !taxiiServerSettings.username.equals("") && !taxiiServerSettings.password.equals("")) {
            CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            if (proxyServer != null && proxyPort != null && proxyUserName != null && proxyPassword != null) {
                AuthScope proxyAuthScope = new AuthScope(proxyServer, proxyPort);
                credentialsProvider.setCredentials(proxyAuthScope, new UsernamePasswordCredentials(proxyUserName, proxyPassword));
            }
            // The scope is limited to the provider's host and port, so these credentials are not
            // offered to other hosts such as the proxy.
            AuthScope authScope = new AuthScope(providerHost.getHostName(), providerHost.getPort());
            credentialsProvider.setCredentials(authScope, new UsernamePasswordCredentials(taxiiServerSettings.username, taxiiServerSettings.password));
            clientBuilder.setDefaultCredentialsProvider(credentialsProvider);
        }
        // Needs both a proxy host and a parsed port; proxy user name and password are optional
        // here.
        if (proxyServer != null && proxyPort != null) {
            clientBuilder.setProxy(new HttpHost(proxyServer, proxyPort)).setProxyAuthenticationStrategy(new ProxyAuthenticationStrategy());
        }
        return clientBuilder.build();
    }
}
