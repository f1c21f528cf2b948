/*
 * Turns a cluster message body into Java-serialised bytes and back. serialize writes one object
 * through ObjectOutputStream. deserailize reads one object and casts it to a map, while its
 * resolveClass refuses, with IOException, any class whose name is outside java.lang and java.util
 * and is not an array.
 */
package com.calvodex.ads.fw.onpremise.loadbalancing.clustering;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

/**
 * Serialised form of cluster message bodies, which are maps of plain values (strings, numbers,
 * booleans, byte arrays, lists and maps of these).
 */
public class SerializationUtil {

    public static byte[] serialize(Serializable data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the object stream flushes its buffered block data into the byte stream, so
        // toByteArray runs only after the try block.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(data);
        }
        return bytes.toByteArray();
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> deserailize(byte[] data) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data)) {
            // resolveClass runs for every class descriptor in the stream, so one nested value of
            // another class inside an allowed map also ends the whole read.
            @Override
            protected Class<?> resolveClass(java.io.ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                if (!(name.startsWith("java.lang.") || name.startsWith("java.util.") || name.startsWith("[") || name.equals("java.lang.Number"))) {
                    throw new IOException("Class not allowed in a cluster message :: " + name);
                }
                return super.resolveClass(desc);
            }
        }) {
            // A stream whose single object passes the name check but is not a Map fails here with
            // ClassCastException.
            return (Map<String, Object>) in.readObject();
        }
    }
}
