package com.calvodex.apminsight.server.dao;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.logging.Level;

/**
 * Turns the data objects of this package into the JSON text that is kept in the cache, and back.
 * The fields are what is written, so the objects need no setters.
 */
public class JSONConverter {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.ALL, Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /** The object the JSON text describes, or null for missing or unreadable text. */
    public static <T> T getDataAsObject(String json, Class<T> type) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return MAPPER.readValue(json, type);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Unable to read " + type.getSimpleName() + " from " + json, e);
            return null;
        }
    }

    public static String getDataAsJSON(Object data) {
        try {
            return MAPPER.writeValueAsString(data);
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to write " + data.getClass().getSimpleName() + " as JSON", e);
        }
    }
}
