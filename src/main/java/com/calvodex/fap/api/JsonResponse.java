package com.calvodex.fap.api;

import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Writes the answer of every REST handler: a JSON text as the whole body of the response, or a
 * Java object serialized to JSON by its bean properties.
 */
public class JsonResponse {

    private static final Logger LOGGER = Logger.getLogger("ClientLogger");
    private static final JsonResponse INSTANCE = new JsonResponse();
    private final ObjectMapper objectMapper = new ObjectMapper();

    private JsonResponse() {
    }

    public static JsonResponse getInstance() {
        return INSTANCE;
    }

    /**
     * Writes the text as the body, as JSON in UTF-8, and closes the writer. Failures are logged
     * and never reach the caller.
     */
    public void sendResponse(HttpServletResponse response, String jsonData) {
        try {
            response.setCharacterEncoding("UTF-8");
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.print(jsonData);
            out.flush();
            out.close();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while sending the response", ex);
        }
    }

    public void sendJsonArrayResponse(HttpServletResponse response, JSONArray jsonArray) {
        sendResponse(response, jsonArray.toString());
    }

    /** Writes the object serialized by its bean properties. */
    public void sendObjectAsJsonResponse(HttpServletResponse response, Object object) {
        try {
            sendResponse(response, objectMapper.writeValueAsString(object));
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while converting the object to JSON", ex);
            sendResponse(response, getErrorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage()));
        }
    }

    /** The object serialized by its bean properties, as a JSON object. */
    public JSONObject getJavaObjectAsJsonObject(Object object) throws Exception {
        return new JSONObject(objectMapper.writeValueAsString(object));
    }

    /** The error body: {"ERROR_CODE": code, "ERROR_MESSAGE": message}. */
    public String getErrorResponse(int errorCode, String message) {
        JSONObject error = new JSONObject();
        error.put("ERROR_CODE", errorCode);
        error.put("ERROR_MESSAGE", message == null ? JSONObject.NULL : message);
        return error.toString();
    }
}
