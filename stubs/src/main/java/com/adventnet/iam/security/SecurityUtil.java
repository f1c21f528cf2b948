/* Stand-in for the platform's request-security helpers: current request, CSRF names, URI normalization, safe XML parsing and multipart handling. */
package com.adventnet.iam.security;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.owasp.encoder.Encode;

public class SecurityUtil {

    private static final ThreadLocal<HttpServletRequest> CURRENT_REQUEST = new ThreadLocal<HttpServletRequest>();

    private static final String CSRF_TOKEN_ATTRIBUTE = SecurityUtil.class.getName() + ".CSRF_TOKEN";

    private static final SecureRandom RANDOM = new SecureRandom();

    /** The request the calling thread is serving, as set by SecurityFilter; null outside a request. */
    public static HttpServletRequest getCurrentRequest() {
        return CURRENT_REQUEST.get();
    }

    static void setCurrentRequest(HttpServletRequest request) {
        if (request == null) {
            CURRENT_REQUEST.remove();
        } else {
            CURRENT_REQUEST.set(request);
        }
    }

    /** Folder of the webapp that serves the request. */
    public static String getContextPath(HttpServletRequest request) {
        return getWebappPath(request.getServletContext());
    }

    /** Canonical folder of the webapp, or its context path when it is not unpacked on disk. */
    static String getWebappPath(ServletContext context) {
        String realPath = context.getRealPath("/");
        if (realPath == null) {
            return context.getContextPath();
        }
        try {
            return new File(realPath).getCanonicalPath();
        } catch (IOException e) {
            return new File(realPath).getAbsolutePath();
        }
    }

    public static String getCSRFCookieName(HttpServletRequest request) {
        return SecurityFilterProperties.getInstance(getContextPath(request)).getCSRFCookieName();
    }

    public static String getCSRFParamName(HttpServletRequest request) {
        return SecurityFilterProperties.getInstance(getContextPath(request)).getCSRFParamName();
    }

    /** The CSRF token the request carries in its cookie, else the one issued to its session. */
    public static String getCSRFCookie(HttpServletRequest request) {
        String name = getCSRFCookieName(request);
        Cookie[] cookies = request.getCookies();
        for (int i = 0; cookies != null && i < cookies.length; i++) {
            if (name.equals(cookies[i].getName())) {
                return cookies[i].getValue();
            }
        }
        HttpSession session = request.getSession();
        synchronized (session) {
            String token = (String) session.getAttribute(CSRF_TOKEN_ATTRIBUTE);
            if (token == null) {
                byte[] bytes = new byte[32];
                RANDOM.nextBytes(bytes);
                StringBuilder hex = new StringBuilder();
                for (byte b : bytes) {
                    hex.append(String.format("%02x", b));
                }
                token = hex.toString();
                session.setAttribute(CSRF_TOKEN_ATTRIBUTE, token);
            }
            return token;
        }
    }

    /** True when the whole value matches the regular expression; false for a null pattern or value. */
    public static boolean isMatches(String regex, String value) {
        return regex != null && value != null && Pattern.matches(regex, value);
    }

    /**
     * The URI without path parameters (";jsessionid=..."), doubled slashes, "." and ".." segments;
     * ".." never climbs above the root.
     */
    public static String getNormalizedURI(String uri) {
        if (uri == null) {
            return null;
        }
        String path = uri.replaceAll(";[^/]*", "");
        Deque<String> segments = new ArrayDeque<String>();
        for (String segment : path.split("/")) {
            if (segment.isEmpty() || ".".equals(segment)) {
                continue;
            }
            if ("..".equals(segment)) {
                segments.pollLast();
            } else {
                segments.addLast(segment);
            }
        }
        String normalized = "/" + String.join("/", segments);
        return path.endsWith("/") && segments.size() > 0 ? normalized + "/" : normalized;
    }

    /** The text with '&', '<' and '>' turned into entities, so that no tag survives. */
    public static String escapeHTMLTags(String text) {
        return text == null ? null : Encode.forHtmlContent(text);
    }

    /** A parser that refuses DOCTYPE declarations and external entities. */
    public static DocumentBuilder getDocumentBuilder() {
        Properties features = new Properties();
        features.put("http://apache.org/xml/features/disallow-doctype-decl", true);
        features.put("http://xml.org/sax/features/external-general-entities", false);
        features.put("http://xml.org/sax/features/external-parameter-entities", false);
        return getDocumentBuilder(false, false, features);
    }

    /** A parser with secure processing on, no XInclude and no entity expansion, plus the given features. */
    public static DocumentBuilder getDocumentBuilder(boolean namespaceAware, boolean validating, Properties features) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(namespaceAware);
        factory.setValidating(validating);
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
        try {
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            for (Map.Entry<Object, Object> feature : features.entrySet()) {
                factory.setFeature((String) feature.getKey(), Boolean.parseBoolean(String.valueOf(feature.getValue())));
            }
            return factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException("Unable to create a secure XML parser", e);
        }
    }

    public static String getFileAsString(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Parses the multipart body of a request that no upload rule covered. */
    public static void parseAndValidateMultipartRequest(SecurityRequestWrapper request) {
        request.getMultipartFiles();
    }

    /** Deletes the temporary files left by parseAndValidateMultipartRequest. */
    public static void cleanUpAfterOfflineMultipartParsing(HttpServletRequest request) {
        SecurityRequestWrapper.getInstance(request).deleteUploads();
    }
}
