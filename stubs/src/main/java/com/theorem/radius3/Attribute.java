/* Stand-in for a RADIUS attribute (RFC 2865 section 5): a type and its raw value. */
package com.theorem.radius3;

public class Attribute {

    private final int type;
    private final byte[] value;

    public Attribute(int type, byte[] value) {
        if (type < 1 || type > 255 || value.length > 253) {
            throw new IllegalArgumentException("Invalid RADIUS attribute type " + type + " or length " + value.length);
        }
        this.type = type;
        this.value = value.clone();
    }

    int getType() {
        return type;
    }

    byte[] getValue() {
        return value;
    }
}
