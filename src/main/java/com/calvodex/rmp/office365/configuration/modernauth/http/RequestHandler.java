package com.calvodex.rmp.office365.configuration.modernauth.http;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Requests to the cloud service's REST APIs with a bearer token.
 */
public class RequestHandler {

    private static final int TIMEOUT_MILLIS = 120000;

    private static final CloseableHttpClient CLIENT = HttpClients.custom()
            .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(30000).setSocketTimeout(TIMEOUT_MILLIS).build())
            .useSystemProperties()
            .build();

    /**
     * Sends the request and returns the response, whatever its status; the caller reads and
     * releases the entity. Throws when the service cannot be reached.
     *
     * @param body        the request body, or null
     * @param headers     further headers, or null
     * @param contentType the body's content type, JSON when null
     */
    public static HttpResponse makeRequest(String url, String accessToken, String method, String body, Map<String, String> headers, String contentType) throws Exception {
        RequestBuilder builder = RequestBuilder.create(method).setUri(url);
        if (accessToken != null) {
            builder.addHeader("Authorization", "Bearer " + accessToken);
        }
        builder.addHeader("Accept", "application/json");
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.addHeader(header.getKey(), header.getValue());
            }
        }
        if (body != null) {
            builder.setEntity(new StringEntity(body, contentType == null ? ContentType.APPLICATION_JSON : ContentType.create(contentType, "UTF-8")));
        }
        HttpUriRequest request = builder.build();
        return CLIENT.execute(request);
    }
}
