/*
 * Builds the error object of a response document through a Builder that puts detail and source
 * into one JSON object; build hands the error a copy, so later setter calls leave errors already
 * built unchanged.
 */
package com.calvodex.ads.fw.common.api.jsonapi;

import org.json.JSONObject;

/**
 * An error of a response: {"detail", "source"}, those set.
 */
public class JSONAPIError {

    private final JSONObject error;

    private JSONAPIError(JSONObject error) {
        this.error = error;
    }

    public JSONObject getAsJsonObject() {
        return this.error;
    }

    public static class Builder {

        private final JSONObject error = new JSONObject();

        public Builder setDetail(String detail) {
            this.error.put("detail", detail);
            return this;
        }

        public Builder setSource(String source) {
            this.error.put("source", source);
            return this;
        }

        public JSONAPIError build() {
            return new JSONAPIError(new JSONObject(this.error.toString()));
        }
    }
}
