/*
 * Creates and caches REST clients for the Elasticsearch node on localhost, and reads that node's
 * transport port from its configuration file. getRestHighLevelClientUsingTimeout builds a
 * low-level client, wraps it in a high-level one, stores both under a timeout:scheme key and links
 * them. This link lets getLowLevelClient return the client beneath any high-level client the
 * factory handed out. Nothing in this class ever removes a client from the caches, so every caller
 * with the same settings shares one instance.
 */
package com.calvodex.rmp.es;

import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;
import com.calvodex.rmp.common.LogWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpHost;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;

/**
 * Clients of the Elasticsearch node on this machine (the framework's node, on its HTTP port). One
 * client is kept per timeout and scheme.
 */
public class ESUtil {

    /**
     * Keys look like "300:false". All three maps are filled together, only inside the synchronized
     * factory.
     */
    private static final Map<String, RestClient> LOW_LEVEL_CLIENTS = new ConcurrentHashMap<String, RestClient>();
    private static final Map<RestHighLevelClient, RestClient> HIGH_TO_LOW = new ConcurrentHashMap<RestHighLevelClient, RestClient>();
    private static final Map<String, RestHighLevelClient> HIGH_LEVEL_CLIENTS = new ConcurrentHashMap<String, RestHighLevelClient>();

    /**
     * @param timeoutSeconds socket and retry timeout of the requests
     * @param useSSL         whether the node is reached over https
     */
    public static synchronized RestHighLevelClient getRestHighLevelClientUsingTimeout(int timeoutSeconds, boolean useSSL) {
        // The same timeout and scheme always return the same instance, so ESRetriever (300 s,
        // http) and isElasticsearchStarted (30 s, http) each reuse one client.
        String key = timeoutSeconds + ":" + useSSL;
        RestHighLevelClient client = HIGH_LEVEL_CLIENTS.get(key);
        if (client == null) {
            final int timeoutMillis = timeoutSeconds * 1000;
            // Socket and retry timeouts follow the argument (300 s becomes 300000 ms), while the
            // connect timeout is fixed at 5 s. The port comes from the framework's ESUtils.
            RestClientBuilder builder = RestClient.builder(new HttpHost("localhost", ESUtils.getHttpPort(), useSSL ? "https" : "http"))
                    .setMaxRetryTimeoutMillis(timeoutMillis)
                    .setRequestConfigCallback(config -> config.setConnectTimeout(5000).setSocketTimeout(timeoutMillis));
            RestClient lowLevelClient = builder.build();
            client = new RestHighLevelClient(lowLevelClient);
            LOW_LEVEL_CLIENTS.put(key, lowLevelClient);
            HIGH_LEVEL_CLIENTS.put(key, client);
            HIGH_TO_LOW.put(client, lowLevelClient);
        }
        return client;
    }

    /**
     * The low-level client beneath a client handed out by getRestHighLevelClientUsingTimeout, for
     * the index, snapshot and cluster APIs.
     */
    public static RestClient getLowLevelClient(RestHighLevelClient client) {
        // Returns null for a client that this class did not create.
        return HIGH_TO_LOW.get(client);
    }

    public static RestClient getLowLevelClient(int timeoutSeconds) {
        return getLowLevelClient(getRestHighLevelClientUsingTimeout(timeoutSeconds, false));
    }

    public static boolean isElasticsearchStarted() {
        try {
            // A connection failure is logged and reported as false, the same result as a negative
            // ping.
            return getRestHighLevelClientUsingTimeout(30, false).ping();
        } catch (Exception e) {
            LogWriter.elasticsearch.info("Elasticsearch is not reachable: " + e);
            return false;
        }
    }

    /**
     * The node's transport port (transport.tcp.port of its configuration, 9300 when not set).
     */
    public static int getlocalhostTcpPort() {
        File config = ESUtils.getConfigFile();
        // When the config file is missing, the method goes straight to the default.
        if (config.isFile()) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(config), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // Both key spellings are accepted, and the first matching line wins.
                    if (line.startsWith("transport.tcp.port:") || line.startsWith("transport.port:")) {
                        String value = line.substring(line.indexOf(':') + 1).trim().replace("\"", "");
                        // Quotes are stripped and a range keeps its lower end, so
                        // transport.tcp.port: "9300-9400" gives 9300. A malformed value is logged
                        // and the default is returned.
                        return Integer.parseInt(value.split("-")[0].trim());
                    }
                }
            } catch (Exception e) {
                LogWriter.elasticsearch.severe("Exception in ESUtil.getlocalhostTcpPort: " + LogWriter.getStackTrace(e));
            }
        }
        return 9300;
    }
}
