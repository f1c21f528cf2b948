package com.calvodex.ads.fw.common.api.jsonapi;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A named relationship of a resource: {"data": identifier} to one resource, {"data":
 * [identifiers]} to many.
 */
public class JSONAPIRelationship {

    private final String name;
    private final JSONObject relationship;

    /**
     * The relationship of the name as a document holds it ({"data": ...}).
     */
    JSONAPIRelationship(String name, JSONObject relationship) {
        this.name = name;
        this.relationship = relationship;
    }

    public String getName() {
        return this.name;
    }

    /**
     * {"data": ...} of the relationship.
     */
    public JSONObject getAsJsonObject() {
        return this.relationship;
    }

    /**
     * Builds a relationship; the last set wins.
     */
    public static class Builder {

        private String name;
        private Object data;

        public Builder setToOneRelationship(String name, JSONAPIResourceIdentifier identifier) {
            this.name = name;
            this.data = identifier == null ? null : identifier.getAsJsonObject();
            return this;
        }

        public Builder setToManyRelationship(String name, List<JSONAPIResourceIdentifier> identifiers) {
            this.name = name;
            JSONArray array = new JSONArray();
            for (JSONAPIResourceIdentifier identifier : identifiers) {
                array.put(identifier.getAsJsonObject());
            }
            this.data = array;
            return this;
        }

        public JSONAPIRelationship build() {
            return new JSONAPIRelationship(this.name, new JSONObject().put("data", this.data == null ? JSONObject.NULL : this.data));
        }
    }
}
