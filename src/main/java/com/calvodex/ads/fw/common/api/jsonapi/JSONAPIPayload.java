package com.calvodex.ads.fw.common.api.jsonapi;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A request or response document: {"data": resource or [resources]} or {"errors": [errors]},
 * with "included" and "meta" when given.
 */
public class JSONAPIPayload {

    private final JSONObject document;

    public JSONAPIPayload(JSONObject document) {
        this.document = document;
    }

    /**
     * The resource of the document's data (the first when it holds many); null when it has none.
     */
    public JSONAPIResource getData() {
        Object data = this.document.opt("data");
        if (data instanceof JSONArray) {
            data = ((JSONArray) data).length() > 0 ? ((JSONArray) data).get(0) : null;
        }
        return data instanceof JSONObject ? JSONAPIResource.fromJsonObject((JSONObject) data) : null;
    }

    public JSONObject getAsJsonObject() {
        return this.document;
    }

    /**
     * Builds a document. Data given as a JSON that is itself a document ({"data": ...}) gives its
     * data.
     */
    public static class Builder {

        private final JSONObject document = new JSONObject();

        public Builder setData(JSONObject data) {
            this.document.remove("errors");
            this.document.put("data", data.has("data") ? data.get("data") : data);
            return this;
        }

        public Builder setData(JSONAPIResource data) {
            return setData(data.getAsJsonObject());
        }

        public Builder setData(List<JSONAPIResource> data) {
            JSONArray resources = new JSONArray();
            for (JSONAPIResource resource : data) {
                resources.put(resource.getAsJsonObject());
            }
            this.document.remove("errors");
            this.document.put("data", resources);
            return this;
        }

        public Builder setErrors(List<JSONAPIError> errors) {
            JSONArray errorsJson = new JSONArray();
            for (JSONAPIError error : errors) {
                errorsJson.put(error.getAsJsonObject());
            }
            this.document.remove("data");
            this.document.put("errors", errorsJson);
            return this;
        }

        public Builder setError(JSONAPIError error) {
            return setErrors(java.util.Collections.singletonList(error));
        }

        /**
         * The resources the data refers to ("included").
         */
        public Builder setIncluded(List<JSONAPIResource> included) {
            JSONArray resources = new JSONArray();
            for (JSONAPIResource resource : included) {
                resources.put(resource.getAsJsonObject());
            }
            this.document.put("included", resources);
            return this;
        }

        public Builder setMeta(JSONObject meta) {
            this.document.put("meta", meta);
            return this;
        }

        public JSONAPIPayload build() {
            return new JSONAPIPayload(new JSONObject(this.document.toString()));
        }
    }
}
