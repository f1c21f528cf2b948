package com.zoho.log360.agent.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Runs the agent's HTTP requests to the cloud service. The proxy comes from the JVM's system
 * properties (http(s).proxyHost ...). Transport failures are thrown as IOException; any HTTP answer,
 * success or not, comes back as a {@link HttpResult}.
 */
public class HttpUtils {

    private static final int CONNECT_TIMEOUT = 30 * 1000;
    private static final int SOCKET_TIMEOUT = 5 * 60 * 1000;

    /**
     * The status and body of one answer. A body that is absent is "".
     */
    public static class HttpResult {
        private final int status;
        private final String content;

        public HttpResult(int status, String content) {
            this.status = status;
            this.content = content == null ? "" : content;
        }

        public int getStatus() {
            return status;
        }

        public String getContent() {
            return content;
        }

        /**
         * A 2xx status.
         */
        public boolean isSuccess() {
            return status >= 200 && status < 300;
        }

        @Override
        public String toString() {
            String body = content.length() > 500 ? content.substring(0, 500) + "..." : content;
            return "HttpResult[status=" + status + ", content=" + body + "]";
        }
    }

    private static CloseableHttpClient createClient() {
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(CONNECT_TIMEOUT)
                .setConnectionRequestTimeout(CONNECT_TIMEOUT)
                .setSocketTimeout(SOCKET_TIMEOUT)
                .build();
        return HttpClients.custom().useSystemProperties().setDefaultRequestConfig(config).build();
    }

    /**
     * Sends the request and reads the whole answer as UTF-8 text.
     */
    public static HttpResult getResponse(HttpRequestBase request) throws IOException {
        if (request.getURI() == null || request.getURI().getHost() == null) {
            throw new IOException("No host in the request URI " + request.getURI());
        }
        try (CloseableHttpClient client = createClient();
             CloseableHttpResponse response = client.execute(request)) {
            HttpEntity entity = response.getEntity();
            String content = entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8);
            return new HttpResult(response.getStatusLine().getStatusCode(), content);
        } finally {
            request.releaseConnection();
        }
    }

    /**
     * A GET of the URL.
     */
    public static HttpResult getUrlResponseString(String url) throws IOException {
        if (url == null) {
            throw new IOException("No URL to request");
        }
        HttpGet get;
        try {
            get = new HttpGet(url);
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid URL " + url, e);
        }
        return getResponse(get);
    }
}
