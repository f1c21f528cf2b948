/*
 * Reads and writes identity provider configurations, builds the redirect that starts a sign-in,
 * keeps pending requests, and answers with service provider metadata, certificates and key checks
 * as HTTP responses. Every configuration handed out passes through toConfig, which lays the row's
 * ids, as text, over the stored JSON properties and adds the authenticator's name, so callers
 * parse AUTH_MODE_BIT from a string. saveSAMLIDPSettings validates first, then finds a row by
 * configuration id or URL_CONFIG_ID and ORs the mode bit in, so one row can serve both modes.
 * setSAMLReqProps and getSAMLReqProps store and reload a pending request by REQUEST_ID, such as
 * the IDP_SAML_REQUEST_ID getIDPLoginUrl returns.
 */
package com.calvodex.ads.fw.iamapps.handler.sso.idpauth;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Signing in through an external SAML identity provider, with this product as the service
 * provider. Each identity provider configuration is an ADSIAMIDPAuthConfig row (AUTH_CONFIG_ID,
 * URL_CONFIG_ID, AUTH_MODE_BIT, IDP_AUTHENTICATOR_ID, CONFIG_PROPS as JSON text); AUTH_MODE_BIT
 * has bit 1 for logon single sign-on (LOGIN_AUTH) and bit 2 for multi-factor (MFA_AUTH). The known
 * identity providers are ADSIAMIDPAuthenticators, the service provider's settings
 * ADSIAMIDPAuthParams, and the pending requests ADSIAMSAMLRequests.
 */
public class SAMLIDPAuthHandler {

    private static final Logger LOGGER = Logger.getLogger(SAMLIDPAuthHandler.class.getName());
    private static final String CONFIG = "ADSIAMIDPAuthConfig";
    /**
     * Bit values of AUTH_MODE_BIT; a stored 3 serves both logon and multi-factor.
     */
    public static final long LOGIN_AUTH_MODE_BIT = 1L;
    public static final long MFA_AUTH_MODE_BIT = 2L;

    private SAMLIDPAuthHandler() {
    }

    /**
     * Names match case-insensitively; any other name, null included, throws, so a mistyped mode
     * fails instead of matching nothing.
     */
    private static long getModeBit(String modeName) {
        if ("LOGIN_AUTH".equalsIgnoreCase(modeName)) {
            return LOGIN_AUTH_MODE_BIT;
        }
        if ("MFA_AUTH".equalsIgnoreCase(modeName)) {
            return MFA_AUTH_MODE_BIT;
        }
        throw new IllegalArgumentException("Unknown SAML authentication mode " + modeName);
    }

    /**
     * Row columns are put after the stored properties, so they win over same-named keys in
     * CONFIG_PROPS; each row with an authenticator costs one more query.
     */
    private static JSONObject toConfig(Row row) throws Exception {
        String props = (String) row.get("CONFIG_PROPS");
        JSONObject config = props == null ? new JSONObject() : new JSONObject(props);
        config.put("AUTH_CONFIG_ID", String.valueOf(row.get("AUTH_CONFIG_ID")));
        config.put("URL_CONFIG_ID", row.get("URL_CONFIG_ID"));
        config.put("AUTH_MODE_BIT", String.valueOf(row.get("AUTH_MODE_BIT")));
        Object authenticatorId = row.get("IDP_AUTHENTICATOR_ID");
        if (authenticatorId != null) {
            config.put("IDP_AUTHENTICATOR_ID", String.valueOf(authenticatorId));
            DataObject authenticator = DBHandler.getPersistenceObject().get("ADSIAMIDPAuthenticators",
                    new Criteria(Column.getColumn("ADSIAMIDPAuthenticators", "IDP_AUTHENTICATOR_ID"), authenticatorId, QueryConstants.EQUAL));
            if (!authenticator.isEmpty()) {
                config.put("IDP_AUTHENTICATOR", authenticator.getFirstValue("ADSIAMIDPAuthenticators", "IDP_AUTHENTICATOR"));
            }
        }
        return config;
    }

    /** The configurations of the mode (LOGIN_AUTH or MFA_AUTH), by AUTH_CONFIG_ID. */
    public static JSONObject getSAMLConfigurations(String modeName) throws Exception {
        long bit = getModeBit(modeName);
        JSONObject configs = new JSONObject();
        // A null criteria reads the whole table; the mode filter is applied in memory.
        DataObject dataObject = DBHandler.getPersistenceObject().get(CONFIG, (Criteria) null);
        for (Iterator<?> rows = dataObject.getRows(CONFIG); rows.hasNext();) {
            Row row = (Row) rows.next();
            // Keeps rows holding every bit of the mode: a stored 3 with MFA_AUTH gives 3 & 2 = 2
            // and is kept, a stored 1 gives 0 and is dropped.
            if ((((Number) row.get("AUTH_MODE_BIT")).longValue() & bit) == bit) {
                configs.put(String.valueOf(row.get("AUTH_CONFIG_ID")), toConfig(row));
            }
        }
        return configs;
    }

    /** The configuration of the id, under its id; empty when unknown. */
    public static JSONObject getSAMLConfigurations(Long authConfigId) throws Exception {
        JSONObject configs = new JSONObject();
        DataObject dataObject = DBHandler.getPersistenceObject().get(CONFIG, new Criteria(Column.getColumn(CONFIG, "AUTH_CONFIG_ID"), authConfigId, QueryConstants.EQUAL));
        // An unknown id leaves the object empty, which getIDPLoginUrl then rejects.
        if (!dataObject.isEmpty()) {
            configs.put(String.valueOf(authConfigId), toConfig(dataObject.getFirstRow(CONFIG)));
        }
        return configs;
    }

    /** The configuration whose URL_CONFIG_ID (the last part of its ACS URL) this is; empty when none. */
    public static JSONObject getSAMLConfigDetails(String urlConfigId) throws Exception {
        DataObject dataObject = DBHandler.getPersistenceObject().get(CONFIG, new Criteria(Column.getColumn(CONFIG, "URL_CONFIG_ID"), urlConfigId, QueryConstants.EQUAL));
        // Should several rows share the URL_CONFIG_ID, only the first row is used.
        return dataObject.isEmpty() ? new JSONObject() : toConfig(dataObject.getFirstRow(CONFIG));
    }

    /** The logon single sign-on configuration; empty when none. */
    public static JSONObject getSAMLSSOProperties() throws Exception {
        JSONObject configs = getSAMLConfigurations("LOGIN_AUTH");
        Iterator<String> keys = configs.keys();
        // With several logon configurations, the one returned is whichever key the JSONObject's
        // iterator yields first.
        return keys.hasNext() ? configs.getJSONObject(keys.next()) : new JSONObject();
    }

    /** A message key of what is wrong with the identity provider settings; null when they are usable. */
    public static String validateSAMLConfigParams(JSONObject details) {
        // Checks run in order and the first failing one's message key is returned: blank issuer,
        // then a LOGIN_URL that java.net.URL rejects (its MalformedURLException is an IOException,
        // and an empty value fails), then a PUBLIC_KEY that is not an X.509 certificate.
        if (details.optString("ISSUER_URL", "").trim().isEmpty()) {
            return "ads.saml.idp.issuer_required";
        }
        try {
            new URL(details.optString("LOGIN_URL", ""));
        } catch (IOException e) {
            return "ads.saml.idp.invalid_login_url";
        }
        try {
            parseCertificate(details.optString("PUBLIC_KEY", ""));
        } catch (Exception e) {
            return "ads.saml.idp.invalid_certificate";
        }
        return null;
    }

    static X509Certificate parseCertificate(String text) throws Exception {
        String pem = text.trim();
        // Accepts a full PEM block or a bare Base64 body; the body alone is wrapped in certificate
        // markers before decoding.
        if (!pem.startsWith("-----BEGIN")) {
            pem = "-----BEGIN CERTIFICATE-----\n" + pem + "\n-----END CERTIFICATE-----\n";
        }
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
    }

    /**
     * Saves the identity provider settings (ISSUER_URL, LOGIN_URL, PUBLIC_KEY, URL_CONFIG_ID,
     * AUTH_MODE_NAME, IDP_AUTHENTICATOR_ID...) as a new configuration, or into the one of
     * UPDATE_AUTH_CONFIG_ID / AUTH_CONFIG_ID / URL_CONFIG_ID, adding the mode to it.
     */
    public static boolean saveSAMLIDPSettings(JSONObject details) throws Exception {
        // Validation comes before any database access; the message key becomes the exception
        // message.
        String error = validateSAMLConfigParams(details);
        if (error != null) {
            throw new IllegalArgumentException(error);
        }
        // UPDATE_AUTH_CONFIG_ID is used when present, else AUTH_CONFIG_ID; when the chosen value
        // is empty the row is looked up by URL_CONFIG_ID, which must then exist or getString
        // throws.
        String configId = details.optString("UPDATE_AUTH_CONFIG_ID", details.optString("AUTH_CONFIG_ID", ""));
        Criteria criteria = !configId.isEmpty() ? new Criteria(Column.getColumn(CONFIG, "AUTH_CONFIG_ID"), Long.valueOf(configId), QueryConstants.EQUAL)
                : new Criteria(Column.getColumn(CONFIG, "URL_CONFIG_ID"), details.getString("URL_CONFIG_ID"), QueryConstants.EQUAL);
        DataObject dataObject = DBHandler.getPersistenceObject().get(CONFIG, criteria);
        // No matching row means a new configuration, even when an id was given.
        boolean isNew = dataObject.isEmpty();
        Row row = isNew ? new Row(CONFIG) : dataObject.getFirstRow(CONFIG);
        // Stored properties are kept and the request's keys overwrite them; the two id keys are
        // left out since the row columns hold the id.
        JSONObject props = isNew || row.get("CONFIG_PROPS") == null ? new JSONObject() : new JSONObject((String) row.get("CONFIG_PROPS"));
        for (String key : details.keySet()) {
            if (!"AUTH_CONFIG_ID".equals(key) && !"UPDATE_AUTH_CONFIG_ID".equals(key)) {
                props.put(key, details.get(key));
            }
        }
        // New rows start at 0; existing bits are kept and the named mode is added, never removed:
        // a stored 1 plus MFA_AUTH gives 3. Without AUTH_MODE_NAME a new row stays at 0 and
        // matches no mode.
        long bits = isNew ? 0L : ((Number) row.get("AUTH_MODE_BIT")).longValue();
        if (details.has("AUTH_MODE_NAME")) {
            bits |= getModeBit(details.getString("AUTH_MODE_NAME"));
        }
        // An update without URL_CONFIG_ID keeps the row's current value.
        row.set("URL_CONFIG_ID", details.optString("URL_CONFIG_ID", (String) row.get("URL_CONFIG_ID")));
        row.set("AUTH_MODE_BIT", bits);
        if (details.has("IDP_AUTHENTICATOR_ID")) {
            row.set("IDP_AUTHENTICATOR_ID", Long.valueOf(details.getString("IDP_AUTHENTICATOR_ID")));
        }
        row.set("CONFIG_PROPS", props.toString());
        // New rows need add; existing ones go through updateRow and update on the fetched data
        // object.
        if (isNew) {
            dataObject.addRow(row);
            DBHandler.getPersistenceObject().add(dataObject);
        } else {
            dataObject.updateRow(row);
            DBHandler.getPersistenceObject().update(dataObject);
        }
        return true;
    }

    /** The configuration as the settings page shows it: flags as booleans, SAML_AUTHN_CONTEXT as an array. */
    public static JSONObject parseSAMLIDPConfiguration(JSONObject config, boolean isMFA) {
        JSONObject parsed = new JSONObject();
        for (String key : config.keySet()) {
            Object value = config.get(key);
            // Only the exact strings "true" and "false" become booleans; "TRUE" stays text.
            if (value instanceof String && ("true".equals(value) || "false".equals(value))) {
                value = Boolean.valueOf((String) value);
            }
            parsed.put(key, value);
        }
        Object context = config.opt("SAML_AUTHN_CONTEXT");
        // JSON array text is parsed into an array; a missing value defaults to PPT, and any other
        // value stays as the loop copied it.
        if (context instanceof String && ((String) context).trim().startsWith("[")) {
            parsed.put("SAML_AUTHN_CONTEXT", new JSONArray((String) context));
        } else if (context == null) {
            parsed.put("SAML_AUTHN_CONTEXT", new JSONArray().put(SAMLAuthnRequestBuilder.AuthnContextClass.PPT.name()));
        }
        // Put last, so IS_MFA overrides a stored key of the same name.
        parsed.put("IS_MFA", isMFA);
        return parsed;
    }

    /** A setting of the service provider (for example AUTH_LOGIN_URL); null when unset. */
    public static String getAuthParamValue(String name) throws Exception {
        DataObject dataObject = DBHandler.getPersistenceObject().get("ADSIAMIDPAuthParams", new Criteria(Column.getColumn("ADSIAMIDPAuthParams", "PARAM_NAME"), name, QueryConstants.EQUAL));
        return dataObject.isEmpty() ? null : (String) dataObject.getFirstValue("ADSIAMIDPAuthParams", "PARAM_VALUE");
    }

    /** The identity providers one can choose. */
    public static JSONArray getSAMLIdpAuthenticators() throws Exception {
        JSONArray authenticators = new JSONArray();
        DataObject dataObject = DBHandler.getPersistenceObject().get("ADSIAMIDPAuthenticators", (Criteria) null);
        for (Iterator<?> rows = dataObject.getRows("ADSIAMIDPAuthenticators"); rows.hasNext();) {
            Row row = (Row) rows.next();
            JSONObject authenticator = new JSONObject();
            for (Object column : row.getColumns()) {
                Object value = row.get((String) column);
                // Null columns become JSONObject.NULL because putting a Java null would drop the
                // key from the object.
                authenticator.put((String) column, value == null ? JSONObject.NULL : value);
            }
            authenticators.put(authenticator);
        }
        return authenticators;
    }

    /** SP_ENTITY_ID, SP_ACS_URL and SP_SLO_URL of the configuration, under the ACCESS_URL setting. */
    public static JSONObject getSPDetails(JSONObject config) throws Exception {
        String accessUrl = getAuthParamValue("ACCESS_URL");
        String base = accessUrl == null ? "" : accessUrl;
        String loginPath = getAuthParamValue("AUTH_LOGIN_URL");
        String urlConfigId = config.optString("URL_CONFIG_ID", "");
        JSONObject sp = new JSONObject();
        sp.put("SP_ENTITY_ID", base);
        sp.put("SP_ACS_URL", base + (loginPath == null ? "" : loginPath) + "/" + urlConfigId);
        String logoutPath = getAuthParamValue("AUTH_LOGOUT_URL");
        // SP_SLO_URL is left out when AUTH_LOGOUT_URL is unset.
        if (logoutPath != null) {
            sp.put("SP_SLO_URL", base + logoutPath + "/" + urlConfigId);
        }
        return sp;
    }

    /** SIGNING_CERTIFICATE and ENCRYPTION_CERTIFICATE details (the CA-signed one when chosen). */
    public static JSONObject getSAMLCertificateDetails(JSONObject config) throws Exception {
        JSONObject signing = new JSONObject();
        SAMLIDPUtil.getDefaultCertificateDetails(signing, "SIGNING");
        JSONObject encryption = new JSONObject();
        // The signing certificate is always the default one; the encryption one comes from
        // CA_SIGNED_PUBLIC_KEY only when ENCRYPTION_CERT_SELECTED is exactly "CA_SIGNED".
        if ("CA_SIGNED".equals(config.optString("ENCRYPTION_CERT_SELECTED"))) {
            SAMLIDPUtil.getCertificateDetails(encryption, config.optString("CA_SIGNED_PUBLIC_KEY"));
        } else {
            SAMLIDPUtil.getDefaultCertificateDetails(encryption, "ENCRYPTION");
        }
        return new JSONObject().put("SIGNING_CERTIFICATE", signing).put("ENCRYPTION_CERTIFICATE", encryption);
    }

    /** Answers whether the uploaded file is a certificate: sSTATUS with CERT_DETAILS, or eSTATUS. */
    public static void validateCAPublicKey(HttpServletResponse response, File certFile) throws Exception {
        JSONObject result = new JSONObject();
        try {
            // Read as US-ASCII and decoded by parseCertificate, so PEM or a bare Base64 body both
            // pass; the certificate is re-encoded with toPEM before its details are read. Any
            // failure, including a missing CERTIFICATE key, falls to eSTATUS, and a response is
            // written in both cases.
            String text = new String(Files.readAllBytes(certFile.toPath()), StandardCharsets.US_ASCII);
            JSONObject details = new JSONObject();
            SAMLIDPUtil.getCertificateDetails(details, SAMLIDPUtil.toPEM(parseCertificate(text)));
            result.put("sSTATUS", "ads.saml.ca_certificate.valid").put("CERT_DETAILS", details).put("PUBLIC_KEY", details.getString("CERTIFICATE"));
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Not a certificate", e);
            result.put("eSTATUS", "ads.saml.ca_certificate.invalid");
        }
        write(response, "application/json", result.toString());
    }

    /** Answers whether the uploaded file is a PEM private key: sSTATUS with PRIVATE_KEY, or eSTATUS. */
    public static void validateCAPrivateKey(HttpServletResponse response, File keyFile) throws Exception {
        JSONObject result = new JSONObject();
        // Only the first PEM object is checked: a key pair or an unencrypted PKCS#8 private key
        // passes, while an empty file (null) or another object such as a certificate is rejected.
        try (Reader reader = new FileReader(keyFile); PEMParser parser = new PEMParser(reader)) {
            Object key = parser.readObject();
            if (!(key instanceof PEMKeyPair) && !(key instanceof PrivateKeyInfo)) {
                throw new IllegalArgumentException("Not a private key");
            }
            // The whole file is read again so the returned text is exactly what was uploaded.
            result.put("sSTATUS", "ads.saml.ca_private_key.valid").put("PRIVATE_KEY", new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.US_ASCII));
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Not a private key", e);
            result.put("eSTATUS", "ads.saml.ca_private_key.invalid");
        }
        write(response, "application/json", result.toString());
    }

    /** The encryption certificate (Base64 DER) the identity provider of the configuration should use. */
    public static String getEncPublicKeyInfo(String urlConfigId) throws Exception {
        JSONObject config = getSAMLConfigDetails(urlConfigId);
        // The CA-signed certificate is used only when selected and non-empty; otherwise, including
        // for an unknown urlConfigId, the self-signed ENCRYPTION certificate; getEncoded yields
        // DER.
        X509Certificate certificate = "CA_SIGNED".equals(config.optString("ENCRYPTION_CERT_SELECTED")) && !config.optString("CA_SIGNED_PUBLIC_KEY").isEmpty()
                ? parseCertificate(config.getString("CA_SIGNED_PUBLIC_KEY")) : SAMLIDPUtil.getCertificate("ENCRYPTION");
        return Base64.getEncoder().encodeToString(certificate.getEncoded());
    }

    /** Sends the service provider's metadata of the configuration as a file. */
    public static void downloadSPMetadata(String urlConfigId, String accessURL, HttpServletResponse response, JSONObject spMetadata) throws Exception {
        String loginPath = getAuthParamValue("AUTH_LOGIN_URL");
        // Built with the same formula as getSPDetails and getIDPLoginUrl; the identity provider
        // posts to this URL, so the three must stay alike.
        String acs = accessURL + (loginPath == null ? "" : loginPath) + "/" + urlConfigId;
        String signing = Base64.getEncoder().encodeToString(SAMLIDPUtil.getCertificate("SIGNING").getEncoded());
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        // The entity ID is the access URL, the same value getIDPLoginUrl sends as the request's
        // issuer.
        xml.append("<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" entityID=\"").append(accessURL).append("\">");
        xml.append("<md:SPSSODescriptor AuthnRequestsSigned=\"true\" WantAssertionsSigned=\"true\" protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">");
        xml.append(keyDescriptor("signing", signing));
        // The encryption key appears only when the flag is set and a key is given; it is inserted
        // as is, so it must be Base64 DER without PEM markers.
        if (spMetadata.optBoolean("REQUIRE_ASSERTION_ENC_KEYINFO") && spMetadata.has("SP_ENC_PUBLIC_KEY")) {
            xml.append(keyDescriptor("encryption", spMetadata.getString("SP_ENC_PUBLIC_KEY")));
        }
        xml.append("<md:NameIDFormat>urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified</md:NameIDFormat>");
        xml.append("<md:AssertionConsumerService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\" Location=\"").append(acs).append("\" index=\"0\"/>");
        xml.append("</md:SPSSODescriptor></md:EntityDescriptor>");
        // The header is set before write, which sends the body and closes the stream.
        response.setHeader("Content-Disposition", "attachment; filename=\"sp-metadata.xml\"");
        write(response, "application/xml", xml.toString());
    }

    private static String keyDescriptor(String use, String certificate) {
        return "<md:KeyDescriptor use=\"" + use + "\"><ds:KeyInfo><ds:X509Data><ds:X509Certificate>" + certificate
                + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo></md:KeyDescriptor>";
    }

    /** Sends the signing certificate as a PEM file. */
    public static void downloadSPX509Cert(String shaMethod, HttpServletResponse response) throws Exception {
        // shaMethod only shapes the file name; the certificate sent is the same SIGNING one, and
        // null gives "sha256".
        response.setHeader("Content-Disposition", "attachment; filename=\"sp-signing-" + (shaMethod == null ? "sha256" : shaMethod.toLowerCase()) + ".crt\"");
        write(response, "application/x-x509-ca-cert", SAMLIDPUtil.toPEM(SAMLIDPUtil.getCertificate("SIGNING")));
    }

    /** Sends the self-signed encryption certificate as a PEM file. */
    public static void downloadEncSelfSignedCert(HttpServletResponse response) throws Exception {
        response.setHeader("Content-Disposition", "attachment; filename=\"sp-encryption.crt\"");
        write(response, "application/x-x509-ca-cert", SAMLIDPUtil.toPEM(SAMLIDPUtil.getCertificate("ENCRYPTION")));
    }

    /** Makes new key pairs of the kind TYPE (SIGNING, ENCRYPTION or both when absent). */
    public static void regenerateSAMLSPCert(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // TYPE is matched case-insensitively; when absent both kinds are regenerated, signing
        // first.
        String type = request.getParameter("TYPE");
        JSONObject result = new JSONObject();
        try {
            if (type == null || "SIGNING".equalsIgnoreCase(type)) {
                SAMLIDPUtil.regenerate("SIGNING");
            }
            if (type == null || "ENCRYPTION".equalsIgnoreCase(type)) {
                SAMLIDPUtil.regenerate("ENCRYPTION");
            }
            result.put("sSTATUS", "ads.saml.sp_certificate.regenerated");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "SP certificates not regenerated", e);
            result.put("eSTATUS", "ads.saml.sp_certificate.regeneration_failed");
        }
        write(response, "application/json", result.toString());
    }

    /**
     * The redirect to the identity provider of the configuration for the mode: SAML_REDIRECT_URL,
     * IDP_SAML_REQUEST_ID, ACS_URL and ISSUER_URL.
     */
    public static JSONObject getIDPLoginUrl(Long modeBit, String accessUrl, Long authConfigId, String relayState) throws Exception {
        // The configuration must exist and hold every bit of modeBit; AUTH_MODE_BIT comes from
        // toConfig as text, hence parseLong. A stored "1" asked for mode 2 gives 1 & 2 = 0 and
        // throws.
        JSONObject config = getSAMLConfigurations(authConfigId).optJSONObject(String.valueOf(authConfigId));
        if (config == null || (Long.parseLong(config.getString("AUTH_MODE_BIT")) & modeBit) != modeBit) {
            throw new IllegalArgumentException("No SAML configuration " + authConfigId + " for mode " + modeBit);
        }
        String loginPath = getAuthParamValue("AUTH_LOGIN_URL");
        // Same ACS formula as getSPDetails and downloadSPMetadata.
        String acsUrl = accessUrl + (loginPath == null ? "" : loginPath) + "/" + config.getString("URL_CONFIG_ID");
        Object context = config.opt("SAML_AUTHN_CONTEXT");
        // Takes an array, JSON array text, or defaults to PPT; a plain string not starting with
        // '[' also falls back to PPT.
        JSONArray contexts = context instanceof JSONArray ? (JSONArray) context
                : context instanceof String && ((String) context).startsWith("[") ? new JSONArray((String) context) : new JSONArray().put("PPT");
        // The issuer is the access URL, matching the entityID of the metadata this product
        // publishes.
        SAMLAuthnRequestBuilder builder = new SAMLAuthnRequestBuilder(accessUrl, config.getString("LOGIN_URL"), acsUrl, contexts);
        // Only the text "true", in any case, turns signing on, using the SIGNING private key.
        boolean signed = "true".equalsIgnoreCase(config.optString("SAML_REQUEST_SIGNED"));
        JSONObject result = new JSONObject();
        result.put("SAML_REDIRECT_URL", builder.getRedirectUrl(relayState, signed ? SAMLIDPUtil.getPrivateKey("SIGNING") : null));
        result.put("IDP_SAML_REQUEST_ID", builder.getRequestId());
        result.put("ACS_URL", acsUrl);
        result.put("ISSUER_URL", config.optString("ISSUER_URL"));
        return result;
    }

    /** Keeps a pending request (REQUEST_ID, LOGIN_ID, OPERATION, PARAMS, EXPIRY_TIME). */
    public static void setSAMLReqProps(JSONObject data) throws Exception {
        DataObject dataObject = DBHandler.getPersistenceObject().constructDataObject();
        Row row = new Row("ADSIAMSAMLRequests");
        row.set("REQUEST_ID", data.getString("REQUEST_ID"));
        // Absent optional fields are stored as null; EXPIRY_TIME defaults to 0 through optLong.
        row.set("LOGIN_ID", data.has("LOGIN_ID") ? data.getLong("LOGIN_ID") : null);
        row.set("OPERATION", data.optString("OPERATION", null));
        // PARAMS is stored as text, so a JSON object is kept in its serialized form.
        row.set("PARAMS", data.has("PARAMS") ? data.get("PARAMS").toString() : null);
        row.set("EXPIRY_TIME", data.optLong("EXPIRY_TIME"));
        dataObject.addRow(row);
        DBHandler.getPersistenceObject().add(dataObject);
    }

    /** Fills the data with the pending request of its REQUEST_ID (values as text); nothing when unknown. */
    public static void getSAMLReqProps(JSONObject data) throws Exception {
        DataObject dataObject = DBHandler.getPersistenceObject().get("ADSIAMSAMLRequests",
                new Criteria(Column.getColumn("ADSIAMSAMLRequests", "REQUEST_ID"), data.optString("REQUEST_ID", null), QueryConstants.EQUAL));
        if (dataObject.isEmpty()) {
            return;
        }
        Row row = dataObject.getFirstRow("ADSIAMSAMLRequests");
        // Values come back through String.valueOf, so LOGIN_ID and EXPIRY_TIME are text; null
        // columns leave any existing key in data untouched.
        for (String column : new String[]{"LOGIN_ID", "OPERATION", "PARAMS", "EXPIRY_TIME"}) {
            if (row.get(column) != null) {
                data.put(column, String.valueOf(row.get(column)));
            }
        }
    }

    private static void write(HttpServletResponse response, String contentType, String body) throws IOException {
        response.setContentType(contentType);
        response.setCharacterEncoding("UTF-8");
        // Closing the servlet output stream ends the response, so nothing can be written after
        // this call.
        try (OutputStream out = response.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
    }
}
