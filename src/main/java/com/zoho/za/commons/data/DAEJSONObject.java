package com.zoho.za.commons.data;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

/**
 * A record of the data layer that can hand out its JSON text as bytes, for writers that stream
 * many records.
 */
public class DAEJSONObject extends JSONObject {

    private byte[] buffer = null;

    public DAEJSONObject() {
        super();
    }

    public DAEJSONObject(Map<?, ?> map) {
        super(map);
    }

    /**
     * The record as UTF-8 JSON; the first getPosition() bytes are its text.
     */
    public byte[] writeAndGetBuffer() {
        buffer = toString().getBytes(StandardCharsets.UTF_8);
        return buffer;
    }

    public Integer getPosition() {
        return buffer == null ? 0 : buffer.length;
    }
}
