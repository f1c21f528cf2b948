/*
 * Manages smart-card logon through a product switch and the HTTPS connector's client-certificate
 * setting. Certificate-authority configurations are database rows with their domain links, and a
 * JKS trust store file holds each authority's certificate under the configuration's alias.
 * Certificates are copied into a smartcard folder, and the trust store is loaded from its file and
 * written back whole on each change. Deleting a configuration removes its file and trust entry
 * only when no other row names that file. User certificates can also be checked against an OCSP
 * responder, with the trust store used to find the issuer, and their subject alternative names
 * read.
 */
package com.calvodex.ads.fw.authentication.smartcard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.AuthConfigHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.security.CipherUtil;
import com.calvodex.ads.fw.ssl.SSLConstants;
import com.calvodex.ads.fw.ssl.SSLHandler;
import com.calvodex.ads.fw.util.XMLHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Smart-card logon: the certificate authorities whose user certificates are accepted
 * (ADSSmartCardDetails rows, the certificates kept in certificates/smartcard and trusted through
 * conf/smartcard.truststore), the domains each is linked to (ADSSmartCardVsDomain) and the
 * client-certificate request of the HTTPS connector.
 */
public class SmartCardHandler {

    private static final Logger LOGGER = Logger.getLogger(SmartCardHandler.class.getName());
    private static final String DETAILS = "ADSSmartCardDetails";
    private static final String DOMAINS = "ADSSmartCardVsDomain";
    /**
     * Relative to the server home; the same path, with forward slashes, is also written as the
     * connector's trust store file.
     */
    private static final String TRUST_STORE = "conf" + File.separator + "smartcard.truststore";
    private static final String TRUST_STORE_PASSWORD = "changeit";
    /**
     * Set when the connector settings were rewritten; nothing here sets it back to false, so it
     * stays true afterwards.
     */
    private static boolean isRestartRequired = false;

    private SmartCardHandler() {
    }

    /**
     * Creates the folder on each call when absent, so callers can list or write into it without
     * checking first.
     */
    private static File getCertificateDir() {
        File dir = new File(SSLConstants.getCertificateDir(), "smartcard");
        dir.mkdirs();
        return dir;
    }

    private static File getTrustStoreFile() {
        return new File(SSLConstants.SERVER_HOME, TRUST_STORE);
    }

    /** Whether smart-card logon is switched on for the product. */
    public static boolean isSmartCardEnabled() {
        // A missing parameter reads as false, and any text other than true, in any letter case,
        // also counts as false.
        return Boolean.parseBoolean(AuthConfigHandler.getParam("SMARTCARD_ENABLED", "false"));
    }

    /**
     * Switches smart-card logon on or off: the HTTPS connector then asks for (want) or stops asking
     * for client certificates, trusted through the smart-card trust store. A restart is needed
     * when the connector changed.
     */
    public static void enableDisableSmarCard(boolean isEnabled) throws Exception {
        // The switch is saved before the XML is touched, so an exception from the XML update
        // leaves the new switch saved while the connector is unchanged.
        AuthConfigHandler.setParam("SMARTCARD_ENABLED", String.valueOf(isEnabled));
        String wanted = isEnabled ? "want" : "false";
        // The server XML is rewritten only when the connector's current clientAuth differs, so
        // repeating the current setting neither writes the file nor asks for a restart.
        if (!wanted.equals(SSLHandler.getClientAuthValue())) {
            XMLHandler serverXML = new XMLHandler(SSLConstants.SERVER_XML);
            serverXML.updateConnectionSettings("name", SSLConstants.SSL_CONNECTOR, "clientAuth", wanted);
            if (isEnabled) {
                // Only enabling sets the trust store attributes; disabling changes clientAuth
                // alone and leaves them as they were.
                serverXML.updateConnectionSettings("name", SSLConstants.SSL_CONNECTOR, "truststoreFile", TRUST_STORE.replace(File.separatorChar, '/'));
                serverXML.updateConnectionSettings("name", SSLConstants.SSL_CONNECTOR, "truststorePass", TRUST_STORE_PASSWORD);
            }
            serverXML.writeToFile();
            isRestartRequired = true;
        }
    }

    public static boolean getIsRestartRequired() {
        return isRestartRequired;
    }

    public static boolean isAnySmartCardConfigEnabled() {
        try {
            // Any read failure is logged and treated as no enabled configuration.
            return !DBHandler.getPersistenceObject().get(DETAILS, new Criteria(Column.getColumn(DETAILS, "IS_ENABLED"), Boolean.TRUE, 0)).isEmpty();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to read the smart card configurations", e);
            return false;
        }
    }

    public static int getTotalSmartCardCount() throws Exception {
        // A null criteria fetches every row, so this counts all configurations, enabled or not.
        return DBHandler.getPersistenceObject().get(DETAILS, (Criteria) null).size(DETAILS);
    }

    /** Enables or disables one configuration; false when there is no such configuration. */
    public static boolean enableDisableSmartCardConfig(Long smartCardId, Boolean isEnabled) throws Exception {
        DataObject dataObject = DBHandler.getPersistenceObject().get(DETAILS, new Criteria(Column.getColumn(DETAILS, "SMARTCARD_ID"), smartCardId, 0));
        if (dataObject.isEmpty()) {
            return false;
        }
        // Only the first row with the id is changed and written back.
        Row row = dataObject.getFirstRow(DETAILS);
        row.set("IS_ENABLED", isEnabled);
        dataObject.updateRow(row);
        DBHandler.getPersistenceObject().update(dataObject);
        return true;
    }

    public static ArrayList<String> getAllLinkedDomains(Long smartCardId) throws Exception {
        ArrayList<String> domains = new ArrayList<String>();
        DataObject dataObject = DBHandler.getPersistenceObject().get(DOMAINS, new Criteria(Column.getColumn(DOMAINS, "SMARTCARD_ID"), smartCardId, 0));
        // Returns an empty list when the configuration has no links.
        for (Iterator<?> rows = dataObject.getRows(DOMAINS); rows.hasNext();) {
            domains.add((String) ((Row) rows.next()).get("DOMAIN_NAME"));
        }
        return domains;
    }

    /** Deletes the configuration with its domain links, its certificate and its trust entry. */
    public static void deleteSmartCardDetails(Long smartCardId) {
        try {
            DataObject dataObject = DBHandler.getPersistenceObject().get(DETAILS, new Criteria(Column.getColumn(DETAILS, "SMARTCARD_ID"), smartCardId, 0));
            // The links are deleted before the existence check, so they go even when no details
            // row exists.
            DBHandler.getPersistenceObject().delete(new Criteria(Column.getColumn(DOMAINS, "SMARTCARD_ID"), smartCardId, 0));
            if (dataObject.isEmpty()) {
                return;
            }
            Row row = dataObject.getFirstRow(DETAILS);
            DBHandler.getPersistenceObject().delete(new Criteria(Column.getColumn(DETAILS, "SMARTCARD_ID"), smartCardId, 0));
            String fileName = (String) row.get("CERTIFICATE_FILE_NAME");
            // Checked after this row is deleted, so true means another configuration still names
            // the same certificate file.
            boolean stillUsed = fileName != null
                    && !DBHandler.getPersistenceObject().get(DETAILS, new Criteria(Column.getColumn(DETAILS, "CERTIFICATE_FILE_NAME"), fileName, 0)).isEmpty();
            // A shared file keeps both the file and the trust entry; this row's alias is removed
            // only together with its file.
            if (fileName != null && !stillUsed) {
                new File(getCertificateDir(), fileName).delete();
                Object alias = row.get("ALIAS_NAME");
                if (alias != null) {
                    KeyStore trustStore = loadTrustStore();
                    // Aliases are stored as the decimal text of the number, the same form
                    // addCertificateToTrustedStore uses.
                    trustStore.deleteEntry(String.valueOf(alias));
                    storeTrustStore(trustStore);
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            // Checked exceptions are wrapped in an unchecked one; runtime exceptions are rethrown
            // above unchanged so they are not wrapped twice.
            throw new IllegalStateException("deleteSmartCardDetails failed", e);
        }
    }

    /** Unlinks the configuration from the given domains only. */
    public static void deleteSmartCardDetails(Long smartCardId, ArrayList<String> domains) {
        try {
            // An empty list returns without touching the database.
            if (domains.isEmpty()) {
                return;
            }
            // Only this configuration's links whose domain is in the list are removed; the details
            // row, certificate file and trust entry remain.
            DBHandler.getPersistenceObject().delete(new Criteria(Column.getColumn(DOMAINS, "SMARTCARD_ID"), smartCardId, 0)
                    .and(new Criteria(Column.getColumn(DOMAINS, "DOMAIN_NAME"), domains.toArray(), QueryConstants.IN)));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("deleteSmartCardDetails failed", e);
        }
    }

    /** The certificate file already kept with this SHA-256 sum, or null. */
    public static File getExistingCertificateFile(String sha2Sum) throws Exception {
        File[] files = getCertificateDir().listFiles();
        // listFiles gives null when the folder cannot be read; a null sum also returns null
        // without hashing anything.
        if (files == null || sha2Sum == null) {
            return null;
        }
        for (File file : files) {
            // Each file is hashed in turn and the comparison ignores letter case; the first match
            // is returned.
            if (file.isFile() && sha2Sum.equalsIgnoreCase(CipherUtil.getSHA2Sum(file))) {
                return file;
            }
        }
        return null;
    }

    /** The file name, with a number added before the extension while one of that name exists. */
    public static String getUnqiueSmartCardCerFileName(String fileName) {
        File dir = getCertificateDir();
        // Splits at the last dot: with ca.cer and ca_1.cer present, ca.cer becomes ca_2.cer,
        // a.b.cer keeps a.b as its base, and a name without a dot gets _1 at its end.
        int dot = fileName.lastIndexOf('.');
        String base = dot < 0 ? fileName : fileName.substring(0, dot);
        String ext = dot < 0 ? "" : fileName.substring(dot);
        String candidate = fileName;
        for (int i = 1; new File(dir, candidate).exists(); i++) {
            candidate = base + "_" + i + ext;
        }
        return candidate;
    }

    /**
     * Keeps the certificate as the file and trusts it under the alias; "success" or a failure
     * message.
     */
    public static String addCertificateToTrustedStore(String fileName, InputStream content, Long aliasName) {
        try {
            // getName drops any directory part of the given name, so the copy always lands in the
            // smartcard folder.
            File target = new File(getCertificateDir(), new File(fileName).getName());
            // Files.copy without options throws when the target exists, which ends in a failure
            // message; getUnqiueSmartCardCerFileName gives a free name.
            Files.copy(content, target.toPath());
            X509Certificate certificate;
            try (InputStream in = new FileInputStream(target)) {
                certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            }
            KeyStore trustStore = loadTrustStore();
            // The alias is the number's decimal text; an existing trusted entry under that alias
            // is replaced.
            trustStore.setCertificateEntry(String.valueOf(aliasName), certificate);
            storeTrustStore(trustStore);
            return "success";
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to trust " + fileName, e);
            return "failure: " + e.getMessage();
        }
    }

    /** The trust alias of the configuration kept with this certificate file, or null. */
    public static Long getAliasName(String fileName) throws Exception {
        DataObject dataObject = DBHandler.getPersistenceObject().get(DETAILS, new Criteria(Column.getColumn(DETAILS, "CERTIFICATE_FILE_NAME"), fileName, 0));
        if (dataObject.isEmpty()) {
            return null;
        }
        // With several rows naming the file, the first row's alias is returned.
        Object alias = dataObject.getFirstValue(DETAILS, "ALIAS_NAME");
        return alias == null ? null : Long.valueOf(alias.toString());
    }

    /**
     * Asks the OCSP responder at the server and port about the certificate, whose issuer must be
     * a trusted smart-card authority: SUCCESS when it is good, REVOKED, UNKNOWN or an error text.
     */
    public static String ocspValidate(X509Certificate certificate, String serverName, Integer port) throws Exception {
        // The issuer must be in the smart-card trust store; otherwise no request is sent.
        X509Certificate issuer = findIssuer(certificate);
        if (issuer == null) {
            return "ISSUER_NOT_TRUSTED";
        }
        // The request identifies the certificate by SHA-1 hashes of the issuer's name and key
        // together with the certificate's serial number.
        CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1), new JcaX509CertificateHolder(issuer),
                certificate.getSerialNumber());
        OCSPReq ocspReq = new OCSPReqBuilder().addRequest(id).build();
        String url = serverName.startsWith("http") ? serverName : "http://" + serverName + ":" + port;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // Connecting and reading each give up after 30 seconds.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Content-Type", "application/ocsp-request");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(ocspReq.getEncoded());
        }
        OCSPResp response;
        // HttpURLConnection throws an IOException here for HTTP error codes, and it propagates to
        // the caller.
        try (InputStream in = connection.getInputStream()) {
            response = new OCSPResp(in);
        }
        // A responder status other than successful is returned as its code number after
        // OCSP_ERROR_.
        if (response.getStatus() != OCSPResp.SUCCESSFUL) {
            return "OCSP_ERROR_" + response.getStatus();
        }
        BasicOCSPResp basic = (BasicOCSPResp) response.getResponseObject();
        for (SingleResp single : basic.getResponses()) {
            // Responses are matched to the certificate by serial number only.
            if (single.getCertID().getSerialNumber().equals(certificate.getSerialNumber())) {
                Object status = single.getCertStatus();
                // BouncyCastle reports a good status as null.
                if (status == null) {
                    return "SUCCESS";
                }
                return status instanceof org.bouncycastle.cert.ocsp.RevokedStatus ? "REVOKED" : "UNKNOWN";
            }
        }
        // Also reached when no single response carries the certificate's serial number.
        return "UNKNOWN";
    }

    private static X509Certificate findIssuer(X509Certificate certificate) throws Exception {
        KeyStore trustStore = loadTrustStore();
        // A trust entry matches when its subject name equals the certificate's issuer name; the
        // first match is used.
        for (Enumeration<String> aliases = trustStore.aliases(); aliases.hasMoreElements();) {
            Certificate candidate = trustStore.getCertificate(aliases.nextElement());
            if (candidate instanceof X509Certificate
                    && ((X509Certificate) candidate).getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
                return (X509Certificate) candidate;
            }
        }
        return null;
    }

    /**
     * The value of a subject alternative name: SAN_UPN (the user principal name), SAN_EMAIL or
     * SAN_RFC822, SAN_DNS; null when the certificate has none of that kind.
     */
    public static String getSANValue(Collection<List<?>> subjectAlternativeNames, String attribute) {
        if (subjectAlternativeNames == null) {
            return null;
        }
        String kind = attribute.toUpperCase();
        // Maps the attribute to a GeneralName type: SAN_UPN becomes 0 (other name), SAN_EMAIL 1
        // (rfc822 name), SAN_DNS 2; an unknown attribute gives -1, which matches nothing and
        // returns null.
        int wanted = kind.contains("UPN") || kind.contains("OTHER") ? 0 : kind.contains("EMAIL") || kind.contains("RFC822") ? 1 : kind.contains("DNS") ? 2 : -1;
        for (List<?> name : subjectAlternativeNames) {
            // Each entry from X509Certificate.getSubjectAlternativeNames is a list whose first
            // item is the type number and whose second is the value.
            if (((Number) name.get(0)).intValue() != wanted) {
                continue;
            }
            Object value = name.get(1);
            // Email and DNS names come as strings; other names come as their DER bytes.
            if (value instanceof String) {
                return (String) value;
            }
            if (value instanceof byte[]) {
                // An other name that yields no string is skipped and the search goes on to later
                // entries.
                String upn = parseOtherName((byte[]) value);
                if (upn != null) {
                    return upn;
                }
            }
        }
        return null;
    }

    private static String parseOtherName(byte[] encoded) {
        try {
            // The DER bytes may carry an outer tag around the otherName sequence, which is removed
            // first.
            ASN1Primitive primitive = ASN1Primitive.fromByteArray(encoded);
            if (primitive instanceof ASN1TaggedObject) {
                primitive = ((ASN1TaggedObject) primitive).getBaseObject().toASN1Primitive();
            }
            ASN1Sequence sequence = ASN1Sequence.getInstance(primitive);
            // The value is the second element of the sequence, after the type identifier, and may
            // sit inside one or more explicit tags.
            ASN1Encodable value = sequence.getObjectAt(1);
            while (value instanceof ASN1TaggedObject) {
                value = ((ASN1TaggedObject) value).getBaseObject();
            }
            return value instanceof ASN1String ? ((ASN1String) value).getString() : null;
        } catch (IOException | RuntimeException e) {
            LOGGER.log(Level.FINE, "Unreadable other name", e);
            return null;
        }
    }

    /** Bytes of a hexadecimal text, two digits a byte. */
    public static byte[] hexStringToByteArray(String hex) {
        int length = hex.length();
        byte[] bytes = new byte[length / 2];
        // Two digits make one byte: 0aFF gives 10 and then 255, stored as -1; with an odd length
        // such as abc the last digit is ignored and one byte results.
        for (int i = 0; i + 1 < length; i += 2) {
            bytes[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        }
        return bytes;
    }

    private static KeyStore loadTrustStore() throws Exception {
        KeyStore trustStore = KeyStore.getInstance("JKS");
        File file = getTrustStoreFile();
        // A missing file yields an empty store, so the first certificate added creates the file.
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                trustStore.load(in, TRUST_STORE_PASSWORD.toCharArray());
            }
        } else {
            trustStore.load(null, TRUST_STORE_PASSWORD.toCharArray());
        }
        return trustStore;
    }

    private static void storeTrustStore(KeyStore trustStore) throws Exception {
        File file = getTrustStoreFile();
        // Creates the conf folder when absent; the whole store overwrites the file.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            trustStore.store(out, TRUST_STORE_PASSWORD.toCharArray());
        }
    }
}
