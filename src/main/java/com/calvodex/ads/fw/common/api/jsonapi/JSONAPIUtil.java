package com.calvodex.ads.fw.common.api.jsonapi;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the parts of JSON:API documents as plain JSON: documents ({"data", "meta"} or
 * {"errors"}), resource objects ({"type", "id", "attributes", "relationships"}) and errors
 * ({"detail", "source"}).
 */
public class JSONAPIUtil {

    private static final Logger LOGGER = Logger.getLogger(JSONAPIUtil.class.getName());

    public static final String CONTENT_TYPE = "application/vnd.api+json;charset=UTF-8";

    /**
     * An error with the detail (a message or resource key).
     */
    public static JSONObject getBaseErrorObject(String detail) {
        return new JSONObject().put("detail", detail);
    }

    /**
     * An error with the detail.
     */
    public static JSONObject getErrorObject(String detail) {
        return getBaseErrorObject(detail);
    }

    /**
     * An error with the detail about the source (the item it concerns, e.g. a user's name).
     */
    public static JSONObject getErrorObject(String source, String detail) {
        return getBaseErrorObject(detail).put("source", source);
    }

    /**
     * The document of the errors: {"errors": errors}.
     */
    public static JSONObject getErrorObject(JSONArray errors) {
        return new JSONObject().put("errors", errors);
    }

    /**
     * The document of the data (a resource, a list of resources or any JSON): {"data": data}.
     */
    public static JSONObject getResourceObject(Object data) {
        return new JSONObject().put("data", data == null ? JSONObject.NULL : data);
    }

    /**
     * {"data": data, "meta": meta}.
     */
    public static JSONObject getResourceObject(Object data, JSONObject meta) {
        JSONObject document = getResourceObject(data);
        if (meta != null) {
            document.put("meta", meta);
        }
        return document;
    }

    /**
     * The identifier of a resource: {"type", "id"}.
     */
    public static JSONObject getResourceObject(String type, String id) {
        return getResourceObject(type, id, null, null);
    }

    public static JSONObject getResourceObject(String type, String id, JSONObject attributes) {
        return getResourceObject(type, id, attributes, null);
    }

    /**
     * A resource object; the attributes and relationships are left out when null.
     */
    public static JSONObject getResourceObject(String type, String id, JSONObject attributes, JSONObject relationships) {
        JSONObject resource = new JSONObject().put("type", type).put("id", id);
        if (attributes != null) {
            resource.put("attributes", attributes);
        }
        if (relationships != null) {
            resource.put("relationships", relationships);
        }
        return resource;
    }

    /**
     * The resource identifier {"type", "id"}.
     */
    public static JSONObject getResourceIdentifierObject(String type, String id) {
        return getResourceObject(type, id);
    }

    /**
     * Adds the page of a paged list to the meta: {"pagination": {"page", "size", "total",
     * "pages"}}; returns the meta.
     */
    public static JSONObject getPaginationMeta(JSONObject meta, int pageNumber, int pageSize, long totalCount) {
        JSONObject pagination = new JSONObject();
        pagination.put("page", pageNumber);
        pagination.put("size", pageSize);
        pagination.put("total", totalCount);
        pagination.put("pages", pageSize > 0 ? (totalCount + pageSize - 1) / pageSize : 1);
        return meta.put("pagination", pagination);
    }

    /**
     * The request as JSON: its parameters, and the members of its body when that is a JSON
     * object.
     */
    public static JSONObject getRequest(HttpServletRequest request) throws IOException {
        JSONObject params = new JSONObject();
        Enumeration<String> names = request.getParameterNames();
        while (names != null && names.hasMoreElements()) {
            String name = names.nextElement();
            params.put(name, request.getParameter(name));
        }
        StringBuilder body = new StringBuilder();
        BufferedReader reader = request.getReader();
        if (reader != null) {
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line).append('\n');
            }
        }
        String text = body.toString().trim();
        if (text.startsWith("{")) {
            JSONObject json = new JSONObject(text);
            for (String key : json.keySet()) {
                params.put(key, json.get(key));
            }
        }
        return params;
    }

    /**
     * Writes the document as the response.
     */
    public static void setResponseJSON(HttpServletResponse response, JSONObject json) {
        response.setContentType(CONTENT_TYPE);
        try {
            response.getWriter().write(json.toString());
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "Could not write the response", ex);
        }
    }
}
