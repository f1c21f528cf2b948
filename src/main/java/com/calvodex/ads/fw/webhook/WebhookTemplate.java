/*
 * Holds one webhook in memory, built from request JSON or from its ADSWebhookTemplate row, and
 * turns it back into JSON with serializeToJson. Both constructors pass HEADERS and PARAMS through
 * toArray. Either a JSONArray or its JSON text is therefore accepted, and both lists are non-null
 * after construction. WebhookUtil saves the serialized form.
 */
package com.calvodex.ads.fw.webhook;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A webhook: the URL it calls with its method, headers and parameters (each a list of
 * {"NAME","VALUE"}) and body. Stored as an ADSWebhookTemplate row (ID, NAME, URL, METHOD, HEADERS,
 * PARAMS, BODY, CONTENT_TYPE; lists as JSON text).
 */
public class WebhookTemplate {

    private Long id;
    private String name;
    private String url;
    private String method;
    private JSONArray headers;
    private JSONArray params;
    private String body;
    private String contentType;

    /** From its JSON form (the keys of {@link #serializeToJson()}). */
    public WebhookTemplate(JSONObject details) {
        // ID stays null when the key is absent or JSON null, and WebhookUtil then treats the
        // webhook as new.
        this.id = details.has("ID") && !details.isNull("ID") ? details.getLong("ID") : null;
        this.name = details.optString("NAME", null);
        this.url = details.optString("URL", null);
        // METHOD defaults to POST here, and serializeToJson applies the same default again.
        this.method = details.optString("METHOD", "POST");
        this.headers = toArray(details.opt("HEADERS"));
        this.params = toArray(details.opt("PARAMS"));
        this.body = details.optString("BODY", null);
        this.contentType = details.optString("CONTENT_TYPE", null);
    }

    /** The stored webhook of this id; throws when there is none. */
    public WebhookTemplate(long id) throws Exception {
        // Loads the row that matches the id; its lists are stored as JSON text and parsed by
        // toArray.
        DataObject dataObject = DBHandler.getPersistenceObject().get("ADSWebhookTemplate", new Criteria(Column.getColumn("ADSWebhookTemplate", "ID"), id, 0));
        if (dataObject.isEmpty()) {
            throw new IllegalArgumentException("No webhook with id " + id);
        }
        Row row = dataObject.getFirstRow("ADSWebhookTemplate");
        this.id = id;
        this.name = (String) row.get("NAME");
        this.url = (String) row.get("URL");
        this.method = (String) row.get("METHOD");
        this.headers = toArray(row.get("HEADERS"));
        this.params = toArray(row.get("PARAMS"));
        this.body = (String) row.get("BODY");
        this.contentType = (String) row.get("CONTENT_TYPE");
    }

    private static JSONArray toArray(Object value) {
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        // Blank text, null or any other type gives an empty array; for example, "  " gives [].
        // Text that is not a JSON array makes the JSONArray constructor throw.
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            return new JSONArray((String) value);
        }
        return new JSONArray();
    }

    public Long getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public JSONArray getHeaders() {
        return headers;
    }

    public void setHeaders(JSONArray headers) {
        this.headers = headers;
    }

    public JSONArray getParams() {
        return params;
    }

    public void setParams(JSONArray params) {
        this.params = params;
    }

    public JSONObject serializeToJson() {
        JSONObject json = new JSONObject();
        // ID is left out rather than written as null, so json.has("ID") in WebhookUtil separates
        // new webhooks from existing ones.
        if (id != null) {
            json.put("ID", id);
        }
        // NAME and URL are always present, as JSON null when unset.
        json.put("NAME", name == null ? JSONObject.NULL : name);
        json.put("URL", url == null ? JSONObject.NULL : url);
        json.put("METHOD", method == null ? "POST" : method);
        json.put("HEADERS", headers);
        json.put("PARAMS", params);
        // BODY and CONTENT_TYPE appear only when set.
        if (body != null) {
            json.put("BODY", body);
        }
        if (contentType != null) {
            json.put("CONTENT_TYPE", contentType);
        }
        return json;
    }
}
