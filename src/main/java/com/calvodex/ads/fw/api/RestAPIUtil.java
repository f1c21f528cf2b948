package com.calvodex.ads.fw.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The APIs of the products (ADSProductAPIs: API_ID, PRODUCT_ID, API_NAME, API_URL, MTCALL_VALUE,
 * IS_HS_REQUIRED) and plain HTTP helpers.
 */
public class RestAPIUtil {

    private static final Logger LOGGER = Logger.getLogger(RestAPIUtil.class.getName());
    private static final String APIS = "ADSProductAPIs";
    static final int TIMEOUT_MILLIS = 60000;

    /**
     * The id of the product's API of the name; null when it has none.
     */
    public static Long getAPIId(Long productId, String apiName) {
        Object apiId = getAPIDetails(productId, apiName).opt("API_ID");
        return apiId == null ? null : ((Number) apiId).longValue();
    }

    /**
     * The columns of the product's API of the name; empty when it has none.
     */
    public static JSONObject getAPIDetails(Long productId, String apiName) {
        return getAPI(new Criteria(Column.getColumn(APIS, "PRODUCT_ID"), productId, 0)
                .and(new Criteria(Column.getColumn(APIS, "API_NAME"), apiName, 0)));
    }

    /**
     * The columns of this product's API that a request reaches: its path (without the context)
     * is the API_URL and its mTCall parameter the MTCALL_VALUE (an API without one takes any; a
     * request without one reaches the API's own MTCALL_VALUE); empty when none matches.
     */
    public static JSONObject getAPIDetails(String requestAPI, JSONObject params) {
        try {
            DataObject dataObject = DBHandler.getPersistenceObject().get(APIS, new Criteria(Column.getColumn(APIS, "PRODUCT_ID"), CommonUtil.getProductId(), 0)
                    .and(new Criteria(Column.getColumn(APIS, "API_URL"), requestAPI, 0)));
            String mtCall = params.optString("mTCall", null);
            Row match = null;
            Iterator<?> rows = dataObject.getRows(APIS);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Object rowCall = row.get("MTCALL_VALUE");
                if (rowCall != null && rowCall.equals(mtCall)) {
                    match = row;
                    break;
                }
                if ((rowCall == null || mtCall == null) && match == null) {
                    match = row;
                }
            }
            return DBUtil.getRowAsJSON(match);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "API of " + requestAPI + " could not be read", e);
            return new JSONObject();
        }
    }

    static JSONObject getAPIDetails(Long apiId) {
        return getAPI(new Criteria(Column.getColumn(APIS, "API_ID"), apiId, 0));
    }

    private static JSONObject getAPI(Criteria criteria) {
        try {
            DataObject dataObject = DBHandler.getPersistenceObject().get(APIS, criteria);
            return dataObject.isEmpty() ? new JSONObject() : DBUtil.getRowAsJSON(dataObject.getFirstRow(APIS));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Product API could not be read", e);
            return new JSONObject();
        }
    }

    /**
     * The request's parameters.
     */
    public static JSONObject getParameters(HttpServletRequest request) {
        JSONObject params = new JSONObject();
        Enumeration<String> names = request.getParameterNames();
        while (names != null && names.hasMoreElements()) {
            String name = names.nextElement();
            params.put(name, request.getParameter(name));
        }
        return params;
    }

    /**
     * Whether the request calls a REST API (its path, without the context, starts with
     * /RestAPI/); the path is put in the details as REQUEST_API.
     */
    public static boolean isRestAPIRequest(HttpServletRequest request, JSONObject details) {
        String uri = request.getRequestURI();
        String context = request.getContextPath();
        if (context != null && !context.isEmpty() && uri.startsWith(context)) {
            uri = uri.substring(context.length());
        }
        details.put("REQUEST_API", uri);
        return uri.startsWith("/RestAPI/");
    }

    /**
     * The body of the answer to a POST of the form parameters (already encoded) to the URL.
     */
    public static String getConnectionResult(String url, String params) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write((params == null ? "" : params).getBytes(StandardCharsets.UTF_8));
            }
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            return in == null ? "" : getString(in);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The text of the stream (UTF-8); the stream is closed.
     */
    public static String getString(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = stream.read(buffer)) > 0) {
                bytes.write(buffer, 0, read);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
