/*
 * Converts a resource both ways: fromJsonObject reads a resource object of a document, and
 * getAsJsonObject writes one by adding attributes and relationships to the type and id the parent
 * class writes.
 */
package com.calvodex.ads.fw.common.api.jsonapi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A resource: {"type", "id" (none for one not yet created), "attributes", "relationships"}.
 */
public class JSONAPIResource extends JSONAPIResourceIdentifier {

    private final JSONObject attributes;
    private List<JSONAPIRelationship> relationships = new ArrayList<JSONAPIRelationship>();

    public JSONAPIResource(String type, JSONObject attributes) {
        this(null, type, attributes);
    }

    public JSONAPIResource(String id, String type, JSONObject attributes) {
        super(id, type);
        // A null attributes object becomes an empty one, so getAsJsonObject always writes an
        // attributes member.
        this.attributes = attributes == null ? new JSONObject() : attributes;
    }

    /**
     * The resource of a resource object of a document ({"type", "id", "attributes",
     * "relationships"}).
     */
    public static JSONAPIResource fromJsonObject(JSONObject resource) {
        // A null default leaves id null when the object has none, so the written identifier omits
        // id.
        JSONAPIResource result = new JSONAPIResource(resource.optString("id", null), resource.optString("type", null), resource.optJSONObject("attributes"));
        JSONObject relationships = resource.optJSONObject("relationships");
        if (relationships != null) {
            for (String name : relationships.keySet()) {
                // Each relationship value must be a JSON object; getJSONObject throws otherwise.
                result.relationships.add(new JSONAPIRelationship(name, relationships.getJSONObject(name)));
            }
        }
        return result;
    }

    public JSONObject getAttributes() {
        return this.attributes;
    }

    public List<JSONAPIRelationship> getRelationships() {
        return this.relationships;
    }

    public void setRelationships(List<JSONAPIRelationship> relationships) {
        // Null becomes an empty list, keeping the isEmpty check in getAsJsonObject from failing.
        this.relationships = relationships == null ? new ArrayList<JSONAPIRelationship>() : relationships;
    }

    @Override
    public JSONObject getAsJsonObject() {
        JSONObject json = super.getAsJsonObject();
        json.put("attributes", this.attributes);
        // An empty list writes no relationships member rather than an empty object.
        if (!this.relationships.isEmpty()) {
            JSONObject relationshipsJson = new JSONObject();
            for (JSONAPIRelationship relationship : this.relationships) {
                relationshipsJson.put(relationship.getName(), relationship.getAsJsonObject());
            }
            json.put("relationships", relationshipsJson);
        }
        return json;
    }
}
