/*
 * Wraps Apache HttpClient for outgoing calls. Every request goes through getHttpResponse, which
 * builds a new client per call from the system properties and the proxy settings of ProxyHandler.
 * It executes the request, reads the whole body as text, and collects status, content type and
 * headers into an HttpResult. Client and response are both closed before the result is returned,
 * so the result holds only plain values. postHttpResponse and processHttpRequest only assemble
 * requests for it, and constructUrl and splitQuery work on query strings without any network
 * access.
 */
package com.calvodex.ads.fw.common.util;

import com.calvodex.ads.fw.proxy.ProxyHandler;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * HTTP calls to other servers, through the configured proxy when there is one.
 */
public class HttpUtil {

    /**
     * The status, content type, headers and body of an answer.
     */
    public static class HttpResult {

        /**
         * Set once in the constructor; content and contentType are null when the answer had no
         * body.
         */
        private final int status;
        private final String contentType;
        private final String content;
        private final JSONObject headers;

        public HttpResult(int status, String contentType, String content, JSONObject headers) {
            this.status = status;
            this.contentType = contentType;
            this.content = content;
            this.headers = headers;
        }

        /**
         * The headers of the answer, name to value (the last value of a repeated header).
         */
        public JSONObject getHeaders() {
            return this.headers;
        }

        public int getStatus() {
            return this.status;
        }

        /**
         * Whether the status is 2xx.
         */
        public boolean isSuccess() {
            // Example: 204 counts as success, while 304 and 404 do not.
            return this.status >= 200 && this.status < 300;
        }

        public String getContent() {
            return this.content;
        }

        public String getResponseMsg() {
            return this.content;
        }

        public JSONObject getContentAsJSONObject() {
            // Throws JSONException when the body is not the text of a JSON object.
            return new JSONObject(this.content);
        }

        public String getContentType() {
            return this.contentType;
        }

        public boolean isContentTypeJSON() {
            // This is a substring check, so "application/json; charset=UTF-8" and
            // "application/problem+json" both count.
            return this.contentType != null && this.contentType.toLowerCase().contains("json");
        }

        public boolean isContentTypeHTML() {
            return this.contentType != null && this.contentType.toLowerCase().contains("html");
        }
    }

    /**
     * The URL with the name/value pairs (name, value, name, value...) appended as its query.
     */
    public static String constructUrl(String url, String... nameValues) throws java.io.UnsupportedEncodingException {
        StringBuilder result = new StringBuilder(url);
        // Appends with & when the URL already has a query.
        char separator = url.contains("?") ? '&' : '?';
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            result.append(separator).append(URLEncoder.encode(nameValues[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(nameValues[i + 1] == null ? "" : nameValues[i + 1], "UTF-8"));
            separator = '&';
        }
        return result.toString();
    }

    /**
     * The parameters of the URL's query, each name with its values.
     */
    public static Map<String, List<String>> splitQuery(URL url) throws Exception {
        Map<String, List<String>> parameters = new LinkedHashMap<String, List<String>>();
        // getQuery returns the query still encoded, and each pair is decoded below.
        String query = url.getQuery();
        if (query == null || query.isEmpty()) {
            return parameters;
        }
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            // A pair without = gets a null value while "a=" gets an empty string; repeated names
            // collect their values in order. Example: "a=1&b&a=2" gives a=[1, 2], b=[null].
            String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8");
            String value = equals < 0 ? null : URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
            List<String> values = parameters.get(name);
            if (values == null) {
                values = new ArrayList<String>();
                parameters.put(name, values);
            }
            values.add(value);
        }
        return parameters;
    }

    /**
     * Sends the request and reads the whole answer.
     */
    public static HttpResult getHttpResponse(HttpRequestBase request) throws Exception {
        // The client is closed along with the response, so connections are not reused across
        // calls.
        try (CloseableHttpClient client = buildClient(); CloseableHttpResponse response = client.execute(request)) {
            HttpEntity entity = response.getEntity();
            // EntityUtils uses the charset the answer declares and falls back to UTF-8 only when
            // none is declared.
            String content = entity == null ? null : EntityUtils.toString(entity, StandardCharsets.UTF_8);
            String contentType = entity == null || entity.getContentType() == null ? null : entity.getContentType().getValue();
            JSONObject headers = new JSONObject();
            // Header names keep the case the server sent, and JSONObject keys are case-sensitive,
            // so lookups must match that case exactly.
            for (Header header : response.getAllHeaders()) {
                headers.put(header.getName(), header.getValue());
            }
            return new HttpResult(response.getStatusLine().getStatusCode(), contentType, content, headers);
        }
    }

    /**
     * Posts the name/value pairs (name, value, name, value...) as a form.
     */
    public static HttpResult postHttpResponse(String url, String... nameValues) throws Exception {
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        // As in constructUrl, an unpaired last name is dropped; null values are passed on as they
        // are.
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            form.add(new BasicNameValuePair(nameValues[i], nameValues[i + 1]));
        }
        HttpPost post = new HttpPost(url);
        // The body is sent as application/x-www-form-urlencoded, encoded in UTF-8.
        post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
        return getHttpResponse(post);
    }

    /**
     * Sends a request of the method with the headers (name to value) and the body (a JSON
     * object is sent as JSON, anything else as text).
     */
    public static HttpResult processHttpRequest(String url, String method, JSONObject headers, Object body) throws Exception {
        RequestBuilder builder = RequestBuilder.create(method).setUri(url);
        if (headers != null) {
            for (String name : headers.keySet()) {
                builder.addHeader(name, headers.getString(name));
            }
        }
        // GET and HEAD are never given a body, and a null or JSONObject.NULL body sends none for
        // any method.
        if (body != null && !JSONObject.NULL.equals(body) && !"GET".equalsIgnoreCase(method) && !"HEAD".equalsIgnoreCase(method)) {
            // Any other body type, a JSONArray included, is sent as plain text through toString.
            ContentType contentType = body instanceof JSONObject ? ContentType.APPLICATION_JSON : ContentType.create("text/plain", StandardCharsets.UTF_8);
            builder.setEntity(new StringEntity(body.toString(), contentType));
        }
        return getHttpResponse((HttpRequestBase) builder.build());
    }

    private static CloseableHttpClient buildClient() {
        // Besides the JVM's system properties, a proxy from ProxyHandler is set on the default
        // request config.
        HttpClientBuilder builder = HttpClientBuilder.create().useSystemProperties();
        JSONObject proxy = ProxyHandler.getProxySettings();
        String proxyHost = proxy.optString("SERVER_NAME", "");
        // An empty or missing SERVER_NAME means no proxy is used.
        if (!proxyHost.isEmpty()) {
            // PORT defaults to 80 when absent; a non-numeric value throws NumberFormatException,
            // and then no client is built.
            HttpHost proxyServer = new HttpHost(proxyHost, Integer.parseInt(proxy.optString("PORT", "80")));
            builder.setDefaultRequestConfig(RequestConfig.custom().setProxy(proxyServer).build());
            String userName = proxy.optString("USER_NAME", "");
            if (!userName.isEmpty()) {
                BasicCredentialsProvider credentials = new BasicCredentialsProvider();
                // The credentials are scoped to the proxy's host and port only, so they go to the
                // proxy alone; a missing password becomes an empty one.
                credentials.setCredentials(new AuthScope(proxyServer), new UsernamePasswordCredentials(userName, proxy.optString("PASSWORD", "")));
                builder.setDefaultCredentialsProvider(credentials);
            }
        }
        return builder.build();
    }
}
