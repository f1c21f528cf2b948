package com.calvodex.ads.fw.api;

import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;

import org.json.JSONObject;

/**
 * Calls an API of an integrated product (ADSProductAPIs, at the product's URL) or any URL, and
 * keeps the answer. Product APIs are posted with their mTCall (MTCALL_VALUE), this product's name
 * (PRODUCT_NAME, under which the called product knows it), the product data provider's additional
 * parameters and, unless IS_HS_REQUIRED is false, this server's handshake key. A call that cannot be made throws a
 * ServletException whose message is the error code (see {@link RestAPIErrorHandlerImpl}).
 */
public class RestAPI extends com.calvodex.ads.fw.common.api.RestAPI {

    private static final Logger LOGGER = Logger.getLogger(RestAPI.class.getName());

    /** The details of a URL call that are not parameters. */
    private static final String URL_KEY = "url";
    private static final String METHOD_KEY = "method";
    private static final String HEADER_KEY = "header";
    private static final String EXTERNAL_KEY = "IS_EXTERNAL_API";

    private String responseText;

    public void execute(Long productId, String apiName) throws ServletException {
        execute(productId, apiName, new Properties());
    }

    /**
     * Calls the product's API of the name with the parameters.
     */
    public void execute(Long productId, String apiName, Properties params) throws ServletException {
        Long apiId = RestAPIUtil.getAPIId(productId, apiName);
        if (apiId == null) {
            throw new ServletException(RestAPIErrorHandlerImpl.API_NOT_FOUND);
        }
        execute(apiId, params);
    }

    /**
     * Calls the API of the id at its product's URL.
     */
    public void execute(Long apiId, Properties params) throws ServletException {
        JSONObject api = RestAPIUtil.getAPIDetails(apiId);
        if (api.length() == 0) {
            throw new ServletException(RestAPIErrorHandlerImpl.API_NOT_FOUND);
        }
        String productURL = CommonUtil.getProductURL(api.getLong("PRODUCT_ID"));
        if (productURL == null) {
            throw new ServletException(RestAPIErrorHandlerImpl.NO_PRODUCT_CONFIGURED);
        }
        String path = api.optString("API_URL", "");
        execute(apiId, new StringBuilder(productURL).append(path.startsWith("/") || path.isEmpty() ? "" : "/").append(path), params);
    }

    /**
     * Calls the API of the id at the URL.
     */
    public void execute(Long apiId, StringBuilder url, Properties params) throws ServletException {
        JSONObject api = RestAPIUtil.getAPIDetails(apiId);
        Properties request = new Properties();
        if (params != null) {
            request.putAll(params);
        }
        if (api.has("MTCALL_VALUE")) {
            request.put("mTCall", api.get("MTCALL_VALUE"));
        }
        if (!request.containsKey("PRODUCT_NAME") && CommonUtil.getProductName() != null) {
            request.put("PRODUCT_NAME", CommonUtil.getProductName());
        }
        Properties additional = ADSObjectBuilder.getInstance().getProductDataProviderImpl().getAdditionalRestAPIParams(api.optLong("PRODUCT_ID"), apiId);
        if (additional != null) {
            request.putAll(additional);
        }
        if (api.optBoolean("IS_HS_REQUIRED", true) && !request.containsKey("HANDSHAKE_KEY") && RestAPIKey.getKey() != null) {
            request.put("HANDSHAKE_KEY", RestAPIKey.getKey());
        }
        send(url.toString(), "post", null, request, false);
    }

    public void execute(StringBuilder url, Properties details) throws ServletException {
        execute(url, details, false);
    }

    /**
     * Calls the URL with the details: method (get or post, post by default), header (a
     * Properties of request headers) and the other entries as parameters, encoded here unless
     * isEncoded.
     */
    public void execute(StringBuilder url, Properties details, boolean isEncoded) throws ServletException {
        Properties params = new Properties();
        params.putAll(details);
        String method = String.valueOf(params.getOrDefault(METHOD_KEY, "post"));
        Object header = params.get(HEADER_KEY);
        for (String key : new String[] {URL_KEY, METHOD_KEY, HEADER_KEY, EXTERNAL_KEY}) {
            params.remove(key);
        }
        send(url.toString(), method, header instanceof Properties ? (Properties) header : null, params, isEncoded);
    }

    public String getResponseText() {
        return this.responseText;
    }

    /**
     * The answer as JSON; empty when there is none.
     */
    public JSONObject getResponseJSON() {
        return isResponseAvailable() ? new JSONObject(this.responseText) : new JSONObject();
    }

    public boolean isResponseAvailable() {
        return this.responseText != null && !this.responseText.trim().isEmpty();
    }

    private void send(String url, String method, Properties header, Properties params, boolean isEncoded) throws ServletException {
        this.responseText = null;
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<Object, Object> param : params.entrySet()) {
                String value = String.valueOf(param.getValue());
                query.append(query.length() == 0 ? "" : "&").append(isEncoded ? param.getKey() : URLEncoder.encode(String.valueOf(param.getKey()), "UTF-8"))
                        .append('=').append(isEncoded ? value : URLEncoder.encode(value, "UTF-8"));
            }
            boolean isGet = "get".equalsIgnoreCase(method);
            String target = isGet && query.length() > 0 ? url + (url.contains("?") ? "&" : "?") + query : url;
            HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
            try {
                connection.setConnectTimeout(RestAPIUtil.TIMEOUT_MILLIS);
                connection.setReadTimeout(RestAPIUtil.TIMEOUT_MILLIS);
                connection.setRequestMethod(method.toUpperCase(java.util.Locale.ENGLISH));
                if (header != null) {
                    for (String name : header.stringPropertyNames()) {
                        connection.setRequestProperty(name, header.getProperty(name));
                    }
                }
                if (!isGet) {
                    connection.setDoOutput(true);
                    if (header == null || header.getProperty("Content-Type") == null) {
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    }
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(query.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                int responseCode = connection.getResponseCode();
                InputStream in = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
                this.responseText = in == null ? "" : RestAPIUtil.getString(in);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Call to " + url + " failed", e);
            throw new ServletException(RestAPIErrorHandlerImpl.SERVICE_UNAVAILABLE, e);
        }
    }
}
