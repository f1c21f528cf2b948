/*
 * Builds the XML of a SAML 2.0 AuthnRequest from an issuer, the identity provider's destination,
 * the assertion consumer URL and requested context class names, then packs it into a redirect URL.
 * Each builder fixes one random request ID when it is created, so getRequestXML, getRedirectUrl
 * and getRequestId on one instance agree on it, while IssueInstant is taken anew on every
 * getRequestXML call. getRedirectUrl calls getRequestXML, raw-deflates its UTF-8 bytes, Base64-
 * and URL-encodes them, and with a key signs the query built so far.
 */
package com.calvodex.ads.fw.iamapps.handler.sso.idpauth;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;

/**
 * Builds a SAML 2.0 authentication request of this service provider and the identity provider's
 * URL that carries it (HTTP-Redirect binding: deflated, Base64, optionally signed).
 */
public class SAMLAuthnRequestBuilder {

    /** The authentication context classes an identity provider may be asked for. */
    public enum AuthnContextClass {
        /**
         * Constant names are what callers place in the context list; they match
         * case-insensitively, so "ppt" becomes the PasswordProtectedTransport URI.
         */
        PPT("urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport"),
        PASSWORD("urn:oasis:names:tc:SAML:2.0:ac:classes:Password"),
        X509("urn:oasis:names:tc:SAML:2.0:ac:classes:X509"),
        KERBEROS("urn:oasis:names:tc:SAML:2.0:ac:classes:Kerberos"),
        WIA("urn:federation:authentication:windows"),
        UNSPECIFIED("urn:oasis:names:tc:SAML:2.0:ac:classes:unspecified");

        private final String uri;

        AuthnContextClass(String uri) {
            this.uri = uri;
        }

        public String getUri() {
            return uri;
        }
    }

    /**
     * An underscore plus the 32 hex digits of a random UUID without hyphens; the leading
     * underscore keeps the value a valid XML ID, which may not begin with a digit.
     */
    private final String requestId = "_" + UUID.randomUUID().toString().replace("-", "");
    private final String issuer;
    private final String destination;
    private final String acsUrl;
    private final JSONArray authnContexts;

    public SAMLAuthnRequestBuilder(String issuer, String destination, String acsUrl, JSONArray authnContexts) {
        this.issuer = issuer;
        this.destination = destination;
        this.acsUrl = acsUrl;
        // A null context list becomes empty, so getRequestXML leaves out RequestedAuthnContext
        // instead of failing.
        this.authnContexts = authnContexts == null ? new JSONArray() : authnContexts;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getRequestXML() {
        // A fresh formatter per call, since SimpleDateFormat keeps mutable state; the UTC zone is
        // what makes the literal 'Z' correct.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder xml = new StringBuilder();
        xml.append("<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\"")
                .append(" ID=\"").append(requestId).append("\" Version=\"2.0\" IssueInstant=\"").append(format.format(new Date())).append('"')
                .append(" Destination=\"").append(escape(destination)).append('"')
                .append(" ProtocolBinding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\"")
                .append(" AssertionConsumerServiceURL=\"").append(escape(acsUrl)).append("\">")
                .append("<saml:Issuer>").append(escape(issuer)).append("</saml:Issuer>")
                .append("<samlp:NameIDPolicy AllowCreate=\"true\" Format=\"urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified\"/>");
        // With no requested contexts the element is omitted and the identity provider picks the
        // method.
        if (authnContexts.length() > 0) {
            xml.append("<samlp:RequestedAuthnContext Comparison=\"exact\">");
            for (int i = 0; i < authnContexts.length(); i++) {
                String name = authnContexts.getString(i);
                // A name matching no constant is written verbatim, so a full class URI may be
                // passed; "kerberos" maps to the Kerberos URI, while "urn:x" stays "urn:x".
                String uri = name;
                for (AuthnContextClass context : AuthnContextClass.values()) {
                    if (context.name().equalsIgnoreCase(name)) {
                        uri = context.getUri();
                    }
                }
                xml.append("<saml:AuthnContextClassRef>").append(escape(uri)).append("</saml:AuthnContextClassRef>");
            }
            xml.append("</samlp:RequestedAuthnContext>");
        }
        xml.append("</samlp:AuthnRequest>");
        return xml.toString();
    }

    /**
     * The identity provider's login URL with SAMLRequest and RelayState; with a signing key also
     * SigAlg (RSA-SHA256) and Signature.
     */
    public String getRedirectUrl(String relayState, PrivateKey signingKey) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // nowrap true gives raw DEFLATE without zlib header and checksum, as the Redirect binding
        // expects; closing the stream finishes the deflater before toByteArray reads the bytes.
        Deflater deflater = new Deflater(Deflater.DEFLATED, true);
        try (DeflaterOutputStream out = new DeflaterOutputStream(bytes, deflater)) {
            out.write(getRequestXML().getBytes(StandardCharsets.UTF_8));
        }
        // Base64 text may hold '+', '/' and '=', which would be misread in a query string without
        // URL encoding.
        StringBuilder query = new StringBuilder("SAMLRequest=").append(URLEncoder.encode(Base64.getEncoder().encodeToString(bytes.toByteArray()), "UTF-8"));
        if (relayState != null) {
            query.append("&RelayState=").append(URLEncoder.encode(relayState, "UTF-8"));
        }
        // The signature covers SAMLRequest, RelayState and SigAlg exactly as encoded and in this
        // order, before Signature is appended; changing the order or encoding makes verification
        // fail.
        if (signingKey != null) {
            query.append("&SigAlg=").append(URLEncoder.encode("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", "UTF-8"));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(signingKey);
            signature.update(query.toString().getBytes(StandardCharsets.UTF_8));
            query.append("&Signature=").append(URLEncoder.encode(Base64.getEncoder().encodeToString(signature.sign()), "UTF-8"));
        }
        // A destination that already has a query string is extended with '&' rather than a second
        // '?'.
        return destination + (destination.contains("?") ? "&" : "?") + query;
    }

    /**
     * '&' is replaced first so the entities added afterwards are not escaped again; null becomes
     * an empty string.
     */
    private static String escape(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
