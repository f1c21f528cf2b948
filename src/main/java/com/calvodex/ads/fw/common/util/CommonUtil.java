/*
 * Most methods pass straight through to the product-level CommonUtil of the same name, so
 * persistence, product data and response writing behave as defined there. The methods with their
 * own code keep no state. They are a user-agent parser based on substring checks, a lookup in
 * UVHValues, an XML parser factory with DTDs and external entities switched off, two domain-name
 * checks built on precompiled patterns, and a date formatter. The patterns are immutable and
 * shared, while a new SimpleDateFormat is made on each call because that class is not thread-safe.
 */
package com.calvodex.ads.fw.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;

/**
 * The product's identity and settings, and request/response helpers; the product data is that of
 * {@link com.calvodex.ads.fw.util.CommonUtil}.
 */
public class CommonUtil {

    /**
     * One label of 1 to 63 characters, starting and ending with a letter or digit, with hyphens
     * only inside; "a", "a-b" and "web01" match, while "-a" and "a-" do not.
     */
    private static final Pattern DOMAIN_LABEL = Pattern.compile("[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?");
    private static final Pattern ALL_DIGITS = Pattern.compile("[0-9]+");

    public static Persistence getPersistence(boolean... dbSync) {
        // The varargs flag is passed on as it stands, so callers may leave it out.
        return com.calvodex.ads.fw.util.CommonUtil.getPersistence(dbSync);
    }

    public static Persistence getPersistenceLite() {
        return com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite();
    }

    public static ReadOnlyPersistence getCachedPersistence() {
        return com.calvodex.ads.fw.util.CommonUtil.getCachedPersistence();
    }

    public static String getProductName() {
        return com.calvodex.ads.fw.util.CommonUtil.getProductName();
    }

    public static Long getProductId() {
        return com.calvodex.ads.fw.util.CommonUtil.getProductId();
    }

    public static Long getProductId(String productName) {
        return com.calvodex.ads.fw.util.CommonUtil.getProductId(productName);
    }

    public static String getProductTagName() {
        return com.calvodex.ads.fw.util.CommonUtil.getProductTagName();
    }

    public static String getProductParamValue(String paramName) {
        return com.calvodex.ads.fw.util.CommonUtil.getProductParamValue(paramName);
    }

    public static JSONObject getADSProductDetails(String productName) {
        return com.calvodex.ads.fw.util.CommonUtil.getADSProductDetails(productName);
    }

    public static boolean isProductIntegrated(String productName) {
        return com.calvodex.ads.fw.util.CommonUtil.isProductIntegrated(productName);
    }

    public static String getApplicationDomainName() {
        return com.calvodex.ads.fw.util.CommonUtil.getApplicationDomainName();
    }

    public static boolean isMSSP() {
        return com.calvodex.ads.fw.util.CommonUtil.isMSSP();
    }

    public static boolean isDemo() {
        return com.calvodex.ads.fw.util.CommonUtil.isDemo();
    }

    public static void setResponseJSON(HttpServletResponse response, String json) {
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, json);
    }

    public static void setResponseJSON(HttpServletResponse response, JSONObject json) {
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, json);
    }

    public static void setResponseText(HttpServletResponse response, String text) {
        com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, text);
    }

    /**
     * Writes the display text of the status, in the default locale, with the content type.
     */
    public static void setResponseText(HttpServletResponse response, String contentType, BaseStatusCode status) {
        // The text is resolved in the server's default locale, not the request's.
        com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, contentType, status.resolveDisplayText(Locale.getDefault()).getDisplayText());
    }

    public static JSONObject getClientDetails(HttpServletRequest request) {
        return com.calvodex.ads.fw.util.CommonUtil.getClientDetails(request);
    }

    /**
     * The operating system (CLIENT_OS) and browser (CLIENT_BROWSER) a user agent names.
     */
    public static JSONObject getClientDetails(String userAgent) {
        // A null user agent is treated as empty and gives Unknown for both OS and browser, with an
        // empty USER_AGENT.
        String agent = userAgent == null ? "" : userAgent;
        String os = "Unknown";
        // The first match wins, so the order matters: Android agents also contain Linux and iPhone
        // agents also contain Mac OS X, which is why those two are checked before Linux and Mac
        // OS.
        if (agent.contains("Windows")) {
            os = "Windows";
        } else if (agent.contains("Android")) {
            os = "Android";
        } else if (agent.contains("iPhone") || agent.contains("iPad") || agent.contains("iPod")) {
            os = "iOS";
        } else if (agent.contains("Mac OS X") || agent.contains("Macintosh")) {
            os = "Mac OS";
        } else if (agent.contains("CrOS")) {
            os = "Chrome OS";
        } else if (agent.contains("Linux")) {
            os = "Linux";
        }
        String browser = "Unknown";
        // Agents carry several browser tokens: Edge and Opera agents also name Chrome and Safari,
        // and Chrome agents also name Safari, so a Safari/ match counts only when no earlier token
        // was found.
        if (agent.contains("Edg/") || agent.contains("Edge/")) {
            browser = "Edge";
        } else if (agent.contains("OPR/") || agent.contains("Opera")) {
            browser = "Opera";
        } else if (agent.contains("Firefox/")) {
            browser = "Firefox";
        } else if (agent.contains("Chrome/") || agent.contains("CriOS/")) {
            browser = "Chrome";
        } else if (agent.contains("Safari/")) {
            browser = "Safari";
        } else if (agent.contains("MSIE") || agent.contains("Trident/")) {
            browser = "Internet Explorer";
        }
        JSONObject details = new JSONObject();
        details.put("CLIENT_OS", os);
        details.put("CLIENT_BROWSER", browser);
        details.put("USER_AGENT", agent);
        return details;
    }

    /**
     * The value kept for a unique-value pattern (a mapping key), from UVHValues.
     */
    public static String getMappedValueFromMappingKey(String mappingKey) throws Exception {
        // The match on PATTERN is exact; if several rows share a pattern, the first row returned
        // is used.
        DataObject dataObject = getPersistence().get("UVHValues", new Criteria(Column.getColumn("UVHValues", "PATTERN"), mappingKey, QueryConstants.EQUAL));
        if (dataObject.isEmpty()) {
            throw new Exception("No value is mapped to " + mappingKey);
        }
        // String.valueOf turns a null GENVALUES into the text "null".
        return String.valueOf(dataObject.getFirstRow("UVHValues").get("GENVALUES"));
    }

    /**
     * A parser that reads no external entities or DTDs.
     */
    public static DocumentBuilder getSecurityDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // If the JAXP implementation does not support any one of these features, setFeature throws
        // ParserConfigurationException and no builder is returned.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder();
    }

    /**
     * A domain name such as example.com: labels of letters, digits and inner hyphens, at most 255
     * characters, the last label not all digits.
     */
    public static boolean isValidDomainName(String domainName) {
        // The 255 limit applies to the raw string, dots included.
        if (domainName == null || domainName.isEmpty() || domainName.length() > 255) {
            return false;
        }
        // The -1 limit keeps empty trailing labels, so "example.com." and "a..b" produce an empty
        // label that the pattern rejects.
        String[] labels = domainName.split("\\.", -1);
        for (String label : labels) {
            if (!DOMAIN_LABEL.matcher(label).matches()) {
                return false;
            }
        }
        return !ALL_DIGITS.matcher(labels[labels.length - 1]).matches();
    }

    /**
     * A single domain label, such as the sub-domain of a hosted account.
     */
    public static boolean isValidSubDomainName(String subDomainName) {
        // A dot makes the whole string fail, since the pattern allows none; null is rejected
        // before matching.
        return subDomainName != null && DOMAIN_LABEL.matcher(subDomainName).matches();
    }

    public static String millisecondsToDate(long milliseconds, String dateFormat, TimeZone timeZone) {
        // A pattern that SimpleDateFormat cannot parse throws IllegalArgumentException.
        SimpleDateFormat format = new SimpleDateFormat(dateFormat);
        // Without a time zone, the JVM's default zone is used.
        if (timeZone != null) {
            format.setTimeZone(timeZone);
        }
        return format.format(new Date(milliseconds));
    }
}
