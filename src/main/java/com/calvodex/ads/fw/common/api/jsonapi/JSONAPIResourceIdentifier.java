package com.calvodex.ads.fw.common.api.jsonapi;

import org.json.JSONObject;

/**
 * A resource named by its type and id, as in a relationship: {"type", "id"}.
 */
public class JSONAPIResourceIdentifier {

    protected final String id;
    protected final String type;

    public JSONAPIResourceIdentifier(String id, String type) {
        this.id = id;
        this.type = type;
    }

    public JSONObject getAsJsonObject() {
        JSONObject json = new JSONObject();
        json.put("type", this.type);
        if (this.id != null) {
            json.put("id", this.id);
        }
        return json;
    }
}
