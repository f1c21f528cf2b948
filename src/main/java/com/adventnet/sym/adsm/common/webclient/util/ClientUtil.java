package com.adventnet.sym.adsm.common.webclient.util;

/**
 * Display helpers of the web client.
 */
public class ClientUtil {

    /** Breaks words longer than the length with spaces so that a report cell can wrap them. */
    public static String getSplitString(String s, int length) {
        if (s == null || length <= 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder();
        int run = 0;
        for (char c : s.toCharArray()) {
            if (Character.isWhitespace(c)) {
                run = 0;
            } else if (run == length) {
                sb.append(' ');
                run = 0;
            }
            if (!Character.isWhitespace(c)) {
                run++;
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
