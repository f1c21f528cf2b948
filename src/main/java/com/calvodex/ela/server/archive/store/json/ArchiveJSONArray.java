/*
 * Collects JSON objects and writes them as JSON array text to a byte stream, separating elements
 * with a comma and newline. DAEJSONObject elements are copied from their own buffer up to their
 * position, and others go through toString encoded as UTF-8.
 */
package com.calvodex.ela.server.archive.store.json;

import com.zoho.za.commons.data.DAEJSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONObject;

public class ArchiveJSONArray {
    private final ArrayList<JSONObject> myArrayList = new ArrayList<>();

    @Override
    public String toString() {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        writeTo(bs);
        // The bytes are decoded with the platform default charset here.
        return bs.toString();
    }

    public byte[] toByteArray() {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        writeTo(bs);
        return bs.toByteArray();
    }

    /**
     * Two objects a and b produce "[a,\nb]" and an empty list produces "[]"; an IOException is
     * printed, not thrown, leaving any partial output in the stream.
     */
    public void writeTo(final OutputStream stream) {
        int i;
        try {
            final int len = this.myArrayList.size();
            stream.write('[');
            for (i = 0; i < len; i++) {
                if (i > 0) {
                    stream.write(',');
                    stream.write('\n');
                }
                if (this.myArrayList.get(i) instanceof DAEJSONObject) {
                    stream.write(((DAEJSONObject) this.myArrayList.get(i)).writeAndGetBuffer(), 0, ((DAEJSONObject) this.myArrayList.get(i)).getPosition().intValue());
                } else {
                    stream.write(this.myArrayList.get(i).toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            stream.write(']');
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    public void put(JSONObject jsonObject) {
        this.myArrayList.add(jsonObject);
    }
}
