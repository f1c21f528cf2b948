/* Stand-in for the RADIUS client's text helper. */
package com.theorem.radius3.radutil;

import java.nio.charset.StandardCharsets;

public class Util {

    public static byte[] toUTF8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
