/* Stand-in for the RADIUS client's attribute list: the attributes of a request or a reply, in order. */
package com.theorem.radius3;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Text values are UTF-8, except State (24), whose octets travel as ISO-8859-1 text so that they
 * come back unchanged.
 */
public class AttributeList {

    static final int MESSAGE_AUTHENTICATOR = 80;

    private final List<Attribute> attributes = new ArrayList<>();

    public void addAttribute(Attribute attribute) {
        attributes.add(attribute);
    }

    public void addAttribute(int type, byte[] value) {
        addAttribute(new Attribute(type, value));
    }

    public void addAttribute(int type, String value) {
        addAttribute(type, value.getBytes(charsetFor(type)));
    }

    /** A 4-byte integer value. */
    public void addAttribute(int type, int value) {
        addAttribute(type, new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value});
    }

    public void addAttribute(int type, InetAddress address) {
        addAttribute(type, address.getAddress());
    }

    /** An attribute whose value the client computes when it sends; only Message-Authenticator (80). */
    public void addAttribute(int type) {
        if (type != MESSAGE_AUTHENTICATOR) {
            throw new IllegalArgumentException("Attribute " + type + " needs a value");
        }
        addAttribute(type, new byte[16]);
    }

    public int size() {
        return attributes.size();
    }

    public boolean exists(int type) {
        return get(type) != null;
    }

    /** The first value of the type as text, or null. */
    public String getStringAttribute(int type) {
        Attribute attribute = get(type);
        return attribute == null ? null : new String(attribute.getValue(), charsetFor(type));
    }

    Attribute get(int type) {
        for (Attribute attribute : attributes) {
            if (attribute.getType() == type) {
                return attribute;
            }
        }
        return null;
    }

    /** The attributes in wire form: type, length, value. */
    byte[] toBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Attribute attribute : attributes) {
            out.write(attribute.getType());
            out.write(attribute.getValue().length + 2);
            out.write(attribute.getValue(), 0, attribute.getValue().length);
        }
        return out.toByteArray();
    }

    /** Parses attributes in wire form; null when they are malformed. */
    static AttributeList parse(byte[] data, int offset, int end) {
        AttributeList list = new AttributeList();
        while (offset < end) {
            int length = offset + 1 < end ? data[offset + 1] & 0xFF : 0;
            if (length < 2 || offset + length > end) {
                return null;
            }
            byte[] value = new byte[length - 2];
            System.arraycopy(data, offset + 2, value, 0, value.length);
            list.addAttribute(data[offset] & 0xFF, value);
            offset += length;
        }
        return list;
    }

    private static Charset charsetFor(int type) {
        return type == 24 ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8;
    }

    /** Types and value lengths only, so that no secret reaches a log. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (Attribute attribute : attributes) {
            sb.append(sb.length() > 1 ? ", " : "").append(attribute.getType()).append('(').append(attribute.getValue().length).append(')');
        }
        return sb.append(']').toString();
    }
}
