/* Stand-in for the platform's HTML filter; hands on to the OWASP Java HTML Sanitizer. */
package com.adventnet.iam.xss;

import org.owasp.html.PolicyFactory;
import org.owasp.html.Sanitizers;

public class XSSUtil {

    private final PolicyFactory policy;

    public XSSUtil(PolicyFactory policy) {
        this.policy = policy;
    }

    /** The HTML with scripts, event handlers and other active content removed. */
    public String filterXSS(String html) {
        return html == null ? null : policy.sanitize(html);
    }

    /** Formatting, block, link, image, style and table markup pass; anything else is dropped. */
    public static XSSUtil getDefault() {
        return new XSSUtil(Sanitizers.FORMATTING.and(Sanitizers.BLOCKS).and(Sanitizers.LINKS).and(Sanitizers.IMAGES)
                .and(Sanitizers.STYLES).and(Sanitizers.TABLES));
    }
}
