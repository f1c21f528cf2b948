/* Stand-in for the platform's output encoder; hands on to the OWASP Java Encoder. */
package com.adventnet.iam.xss;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.owasp.encoder.Encode;

public class IAMEncoder {

    public static String encodeHTML(String value) {
        return value == null ? null : Encode.forHtml(value);
    }

    public static String encodeHTMLAttribute(String value) {
        return value == null ? null : Encode.forHtmlAttribute(value);
    }

    /** Percent-encodes a URL component; with formEncoding a space becomes '+' as in form data. */
    public static String encodeURL(String value, boolean formEncoding) {
        if (value == null) {
            return null;
        }
        if (!formEncoding) {
            return Encode.forUriComponent(value);
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
