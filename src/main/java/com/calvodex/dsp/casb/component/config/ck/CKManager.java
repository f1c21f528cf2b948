/*
 * Keeps a client keystore of trusted certificates in the file store and mirrors each entry as a
 * row in the DspWgCKCertList table, matched on serial number and issuer DN. Uploads, deletions and
 * restores each follow the same steps. They load the keystore with the CasbSecureParams key,
 * change it in memory, and write it back to the same path. They then insert or update the table
 * rows and call updateClientKeyStoreTime so every configured web gateway updates and syncs. When
 * the keystore file is missing, getCkKsFromFS first builds a default one from the Windows root
 * store or the JRE trust store, and this also truncates the CK and CC tables.
 */
package com.calvodex.dsp.casb.component.config.ck;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.dsp.casb.component.common.CasbSecureParams;
import com.calvodex.dsp.casb.component.config.cc.CCManager;
import com.calvodex.dsp.casb.component.config.src.WebGateway;
import com.calvodex.dsp.casb.component.config.src.WebGatewayManager;
import com.calvodex.dsp.casb.constants.CasbPath;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;
import com.calvodex.dsp.casb.utils.CasbHttpUtils;
import com.calvodex.dsp.casb.utils.CasbOsUtils;
import com.calvodex.dsp.framework.zcp.impl.ImplSwitcher;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterFileStoreBase;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterIamBase;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;
import com.calvodex.dsp.framework.zcp.impl.utils.FileStoreManager;
import com.calvodex.dsp.framework.zcp.utils.ZcpUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.json.JSONArray;

/**
 * Holds no instance fields, so every call works on the shared file store and database, whichever
 * instance makes it.
 */
public class CKManager {

    private static final Logger LOGGER = Logger.getLogger("CPLogger");

    /**
     * The holder class is only initialised on the first call, so the single instance is created
     * lazily and the JVM's class-initialisation locking makes that creation thread-safe.
     */
    public static CKManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {

        public static final CKManager INSTANCE = new CKManager();
    }

    /**
     * Copies every certificate from the Windows-ROOT store into javaKS under the same alias, and
     * does nothing on other systems. javaKS must already be loaded, because setCertificateEntry
     * throws on an uninitialised keystore. An alias already present in javaKS is overwritten.
     */
    private static void loadWindowsKeyStore(KeyStore javaKS) throws Exception {
        LOGGER.info("Casb - CKManager -loadWindowsKeyStore - start");
        if (CasbOsUtils.isWindows()) {
            LOGGER.info("Casb - CKManager -loadWindowsKeyStore - isWindows : true");
            KeyStore windowsKS = KeyStore.getInstance("Windows-ROOT");
            windowsKS.load(null, null);
            Enumeration en = windowsKS.aliases();
            while (en.hasMoreElements()) {
                String aliasKey = (String) en.nextElement();
                Certificate c = windowsKS.getCertificate(aliasKey);
                javaKS.setCertificateEntry(aliasKey, c);
            }
        }
        LOGGER.info("Casb - CKManager -loadWindowsKeyStore - end");
    }

    private static void loadUnixKeyStore(KeyStore javaKS) {
        LOGGER.info("Casb - CKManager -loadUnixKeyStore - start");
        if (CasbOsUtils.isUnix()) {
            LOGGER.info("Casb - CKManager -loadUnixKeyStore - isUnix : true");
            int i = 0;
        }
        LOGGER.info("Casb - CKManager -loadUnixKeyStore - end");
    }

    /**
     * Takes the name from the subject DN in order of preference: first CN, then first OU, then
     * first O, and returns null when none is present. For example, "CN=Example Root, O=Example
     * Org" gives "Example Root", and "OU=Unit, O=Org" gives "Unit". Callers must handle the null
     * result.
     */
    public String getCertName(X509Certificate certificate) throws Exception {
        LOGGER.info("Casb - CKManager -getCertName - start");
        String certificateName = null;
        X500Name x500name = new JcaX509CertificateHolder(certificate).getSubject();
        RDN rdn;
        if (x500name.getRDNs(BCStyle.CN).length > 0) {
            rdn = x500name.getRDNs(BCStyle.CN)[0];
        } else if (x500name.getRDNs(BCStyle.OU).length > 0) {
            rdn = x500name.getRDNs(BCStyle.OU)[0];
        } else if (x500name.getRDNs(BCStyle.O).length > 0) {
            rdn = x500name.getRDNs(BCStyle.O)[0];
        } else {
            return certificateName;
        }
        // An RDN can be multi-valued, and only its first attribute value is used.
        certificateName = IETFUtils.valueToString(rdn.getFirst().getValue());
        LOGGER.info("Casb - CKManager -getCertName - certificateName : " + certificateName);
        LOGGER.info("Casb - CKManager -getCertName - end");
        return certificateName;
    }

    /**
     * Looks up the alias in the client keystore and streams its DER-encoded certificate back as a
     * .cer attachment. Any failure is logged and swallowed, so the caller gets no exception and
     * this method writes nothing to the response.
     */
    public void downloadCertEntry(String alias, HttpServletResponse response) {
        String fileName = null;
        InputStream ckInputStream = null;
        try {
            LOGGER.info("Casb - CKManager -downloadCertEntry - start");
            AdapterFileStoreBase fileStore = FileStoreManager.getFileStore();
            // getCkKsFromFS may first create the default keystore if the file is absent, which
            // also truncates the CK and CC tables.
            ckInputStream = fileStore.getInputStream(getCkKsPath(), getCkKsFromFS());
            char[] ckPassword = CasbSecureParams.getCkKey().toCharArray();
            KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
            keystore.load(ckInputStream, ckPassword);
            X509Certificate certificate = (X509Certificate) keystore.getCertificate(alias);
            String certName = getCertName(certificate);
            byte[] buf = certificate.getEncoded();
            // Keeps only letters, digits, whitespace and '+', then appends the current time so
            // repeated downloads get different names. For example, "My CA, Inc." at 1700000000000
            // ms becomes "My CA Inc-1700000000000.cer".
            fileName = certName.replaceAll("[^a-zA-Z0-9\\s+]", "") + "-" + System.currentTimeMillis() + ".cer";
            LOGGER.info("Casb - CKManager -downloadCertEntry - fileName : " + fileName);
            CasbHttpUtils.sendFileInResponse(buf, fileName, "application/pkix-cert|application/x-x509-ca-cert|application/x-unknown-mime-type", response);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
        } finally {
            CasbCommonUtils.checkAndClose(ckInputStream);
        }
        LOGGER.info("Casb - CKManager -downloadCertEntry - end");
    }

    /**
     * Removes each listed alias from the keystore and marks its table row IS_DELETED rather than
     * deleting the row. It writes the keystore once, after the loop, and then notifies gateways.
     * Each row update is persisted immediately. If a later alias fails, the exception is rethrown
     * after earlier rows were already marked, while the keystore file is left unwritten.
     */
    public void deleteCertEntry(JSONArray aliasList) throws Exception {
        LOGGER.info("Casb - CKManager -deleteCertEntry - start");
        LOGGER.info("Casb - CKManager -deleteCertEntry - aliasList : " + aliasList);
        InputStream ckInputStream = null;
        OutputStream ckOutputStream = null;
        try {
            AdapterFileStoreBase fileStore = FileStoreManager.getFileStore();
            ckInputStream = fileStore.getInputStream(getCkKsPath(), getCkKsFromFS());
            char[] ckPassword = CasbSecureParams.getCkKey().toCharArray();
            KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
            keystore.load(ckInputStream, ckPassword);
            LOGGER.info("Casb - CKManager -deleteCertEntry - keystore loaded successfully");
            // Once loaded, the keystore is fully in memory, so the input is closed here, before
            // the same path is opened for output below.
            CasbCommonUtils.checkAndClose(ckInputStream);
            DataObject dataObject = null;
            for (int i = 0; i < aliasList.length(); i++) {
                String alias = aliasList.get(i).toString();
                // The certificate is read before deleteEntry because its serial number and issuer
                // are needed for the table lookup after the entry is gone.
                X509Certificate certificate = (X509Certificate) keystore.getCertificate(alias);
                keystore.deleteEntry(alias);
                LOGGER.info("Casb - CKManager -deleteCertEntry - certificate removed from keystore with alias : " + alias);
                String serialNumStr = certificate.getSerialNumber().toString();
                String caName = certificate.getIssuerDN().toString();
                Criteria criteria = new Criteria(Column.getColumn("DspWgCKCertList", "CERT_SERIAL_NUM"), serialNumStr, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("DspWgCKCertList", "CA_NAME"), caName, 0));
                dataObject = DBUtils.getPersistence().get("DspWgCKCertList", criteria);
                if (!dataObject.isEmpty()) {
                    // Passing a null alias leaves the ALIAS column as it was and only sets
                    // IS_DELETED.
                    updateCKCertEntryToDB(dataObject, Boolean.TRUE, null);
                    LOGGER.info("Casb - CKManager -deleteCertEntry - certificate removed from DB with caName : " + caName + " cert_serial_num : " + serialNumStr);
                }
            }
            // This path is the same one getCkKsFromFS returns, so the stored keystore overwrites
            // the file it was read from.
            ckOutputStream = fileStore.getOutputStream(getCkKsPath(), getCkKsPath() + CasbPath.ck_ks_name);
            keystore.store(ckOutputStream, ckPassword);
            LOGGER.info("Casb - CKManager -deleteCertEntry - keystore stored succesfully");
            updateClientKeyStoreTime();
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
            throw ex;
        } finally {
            CasbCommonUtils.checkAndClose(ckOutputStream);
            CasbCommonUtils.checkAndClose(ckInputStream);

        }
        LOGGER.info("Casb - CKManager -deleteCertEntry - end");
    }

    /**
     * Returns true when an entry under any alias other than targetAlias has the same serial number
     * and an issuer DN equal ignoring case. The serial numbers are compared numerically, so 0x1A
     * and 26 match. Excluding targetAlias lets a caller check right after adding the new entry
     * without that entry matching itself.
     */
    private static Boolean checkCertificateExistence(String targetAlias, BigInteger serialNumber, String issuerDN, KeyStore keystore) throws Exception {
        LOGGER.info("Casb - CKManager -checkCertificateExistence - start");
        try {
            for (Iterator<String> it = keystore.aliases().asIterator(); it.hasNext();) {
                String alias = it.next();
                X509Certificate certificate = (X509Certificate) keystore.getCertificate(alias);
                if (serialNumber.compareTo(certificate.getSerialNumber()) == 0) {
                    if (issuerDN.equalsIgnoreCase(certificate.getIssuerDN().toString()) && !targetAlias.equals(alias)) {
                        LOGGER.info("Casb - CKManager -checkCertificateExistence - iscertExists : true");
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
            throw ex;
        }
        LOGGER.info("Casb - CKManager -checkCertificateExistence - iscertExists : false");
        LOGGER.info("Casb - CKManager -checkCertificateExistence - end");
        return false;
    }

    /**
     * Only adds a row to the given in-memory DataObject. The caller must persist it with a
     * persistence add, and repeated calls on one DataObject build up a batch for a single add.
     */
    public void saveCKCertEntryToDB(DataObject dobj, String serialNumber, String alias, String caName, String certName, Long begins_on, Long expires_on, Boolean is_deleted, Boolean isDefault) throws Exception {
        LOGGER.info("Casb - CKManager -saveCKCertEntryToDB - start");
        Row row = new Row("DspWgCKCertList");
        row.set("ALIAS", alias);
        row.set("CERT_SERIAL_NUM", serialNumber);
        row.set("CA_NAME", caName);
        row.set("CERT_NAME", certName);
        row.set("BEGINS_ON_M1", begins_on);
        row.set("EXPIRES_ON_M1", expires_on);
        row.set("IS_DELETED", is_deleted);
        row.set("IS_DEFAULT", isDefault);
        dobj.addRow(row);
        LOGGER.info("Casb - CKManager -saveCKCertEntryToDB - end");
    }

    /**
     * Updates the DspWgCKCertList row returned by getRow on the DataObject: it sets IS_DELETED,
     * sets ALIAS only when alias is non-null, and persists at once. When the lookup matched
     * several rows, only that one row is changed.
     */
    public void updateCKCertEntryToDB(DataObject dataObject, Boolean isDeleted, String alias) throws Exception {
        LOGGER.info("Casb - CKManager -updateCKCertEntryToDB - start");
        Row row = dataObject.getRow("DspWgCKCertList");
        if (alias != null) {
            row.set("ALIAS", alias);
        }
        row.set("IS_DELETED", isDeleted);
        dataObject.updateRow(row);
        DBUtils.getPersistence().update(dataObject);
        LOGGER.info("Casb - CKManager -updateCKCertEntryToDB - end");
    }

    /**
     * Parses the uploaded certificate into the in-memory keystore under a new alias, then rejects
     * it if no name can be read, an equal serial/issuer entry already exists, or it is outside its
     * validity period. The messages INVALID_CERT, DUP_CERT and CERT_EXPIRED tell callers which
     * check failed. The certificate name is added to certNameList before the duplicate and expiry
     * checks, so it is there even when those throw.
     */
    public void createNewCertificateEntry(InputStream inputStream, List<String> certNameList) throws Exception {
        LOGGER.info("Casb - CKManager -createNewCertificateEntry - start");
        InputStream ckInputStream = null;
        OutputStream ckOutputStream = null;
        try {
            AdapterFileStoreBase fileStore = FileStoreManager.getFileStore();
            char[] ckPassword = CasbSecureParams.getCkKey().toCharArray();
            ckInputStream = fileStore.getInputStream(getCkKsPath(), getCkKsFromFS());
            KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
            keystore.load(ckInputStream, ckPassword);
            LOGGER.info("Casb - CKManager -createNewCertificateEntry - keystore loaded successfully");
            CasbCommonUtils.checkAndClose(ckInputStream);
            // The alias is built from the current time, for example "me-1700000000000" for an
            // upload at 1700000000000 ms.
            String alias = "me-" + System.currentTimeMillis();
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // Every certificate parsed is set under the same alias, so with a two-certificate
            // bundle the entry ends up holding the second one.
            while (inputStream.available() > 0) {
                Certificate cert = cf.generateCertificate(inputStream);
                keystore.setCertificateEntry(alias, cert);
            }
            X509Certificate certificate = (X509Certificate) keystore.getCertificate(alias);
            String certName = getCertName(certificate);
            if (certName == null) {
                LOGGER.log(Level.WARNING, "Casb - {0} - unable to parse cert name from uploaded certificate", CKManager.class.getSimpleName());
                throw new CertificateException("INVALID_CERT");
            }
            certNameList.add(certName);
            BigInteger serialNumber = certificate.getSerialNumber();
            String issuerDN = certificate.getIssuerDN().toString();
            LOGGER.info("Casb - CKManager -createNewCertificateEntry - issuerDN : " + issuerDN);
            // The check runs after the new entry is added, and passing the new alias as
            // targetAlias means only older copies of the same certificate count.
            if (checkCertificateExistence(alias, serialNumber, issuerDN, keystore)) {
                throw new Exception("DUP_CERT");
            }
            if (isExpiredCert(certificate)) {
                throw new Exception("CERT_EXPIRED");
            }
            // The file is only written after every check has passed. If any check throws, the
            // changed in-memory keystore is dropped and the file stays as it was.
            ckOutputStream = fileStore.getOutputStream(getCkKsPath(), getCkKsPath() + CasbPath.ck_ks_name);
            keystore.store(ckOutputStream, ckPassword);
            LOGGER.info("Casb - CKManager -createNewCertificateEntry - keystore stored successfully");
            Long begins_on = certificate.getNotBefore().getTime();
            Long expires_on = certificate.getNotAfter().getTime();
            if (certName != null) {
                String serialNumberStr = serialNumber.toString();
                Criteria criteria = new Criteria(Column.getColumn("DspWgCKCertList", "CERT_SERIAL_NUM"), serialNumberStr, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("DspWgCKCertList", "CA_NAME"), issuerDN, 0));
                DataObject dataObject = DBUtils.getPersistence().get("DspWgCKCertList", criteria);
                // With no existing row, a new one is inserted with IS_DELETED and IS_DEFAULT both
                // false. Otherwise the earlier row, for example one left by deleteCertEntry, is
                // made active again and pointed at the new alias.
                if (dataObject.isEmpty()) {
                    DataObject dobj = new WritableDataObject();
                    saveCKCertEntryToDB(dobj, serialNumberStr, alias, issuerDN, certName, begins_on, expires_on, Boolean.FALSE, Boolean.FALSE);
                    DBUtils.getPersistence().add(dobj);
                } else {
                    updateCKCertEntryToDB(dataObject, Boolean.FALSE, alias);
                }
            }
            updateClientKeyStoreTime();
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
            throw ex;
        } finally {
            CasbCommonUtils.checkAndClose(ckOutputStream);
            CasbCommonUtils.checkAndClose(ckInputStream);
        }
        LOGGER.info("Casb - CKManager -createNewCertificateEntry - end");
    }

    /**
     * Tells each configured gateway that the client keystore changed and syncs it. The loop sits
     * inside the try, so an exception from one gateway is logged and the gateways after it are
     * skipped. Nothing is rethrown.
     */
    public void updateClientKeyStoreTime() {
        LOGGER.info("Casb - CKManager -updateClientKeyStoreTime - start");
        try {
            List<WebGateway> gatewayObjList = WebGatewayManager.getConfiguredServersList();
            for (WebGateway gatewayObj : gatewayObjList) {
                gatewayObj.updateClientKeyStoreTime();
                gatewayObj.sync();
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
        }
        LOGGER.info("Casb - CKManager -updateClientKeyStoreTime - end");
    }

    /**
     * Deletes every row of DspWgCKCertList, because the delete query has no criteria.
     */
    public void truncateCKTable() throws Exception {
        LOGGER.info("Casb - CKManager -truncateCKTable - start");
        DeleteQuery deleteQ = new DeleteQueryImpl("DspWgCKCertList");
        DBUtils.getPersistenceLite().delete(deleteQ);
        LOGGER.info("Casb - CKManager -truncateCKTable - end");
    }

    /**
     * Brings the client keystore back in line with a system certificate source. If the file cannot
     * be loaded, it starts from an empty keystore and truncates both tables. If resetCK is true,
     * it removes all trusted-certificate entries and truncates the CK table. Otherwise it removes
     * only expired entries and marks their rows deleted. It then imports source certificates that
     * are absent from both the keystore and the table, stores the file, adds the new rows, and
     * notifies gateways.
     */
    public void restoreClientKeystore(Boolean resetCK) throws Exception {
        LOGGER.info("Casb - CKManager -restoreClientKeystore - restoreAllCerts : " + resetCK);
        InputStream ckInputStream = null;
        OutputStream ckOutputStream = null;
        try {
            AdapterFileStoreBase fileStore = FileStoreManager.getFileStore();
            char[] ckPassword = CasbSecureParams.getCkKey().toCharArray();
            ckInputStream = fileStore.getInputStream(getCkKsPath(), getCkKsFromFS());
            KeyStore keystoreTarget = KeyStore.getInstance(KeyStore.getDefaultType());
            // When this returns false, it has already loaded the file's contents into
            // keystoreTarget, which the branches below rely on.
            Boolean isKeystoreCorrupt = isKeyStoreCorrupted(keystoreTarget, ckInputStream, ckPassword);
            if (isKeystoreCorrupt) {
                LOGGER.info("Casb - CKManager -restoreClientKeystore - Client keystore is corrupted - Initiating new keystore file and deleting DB entries");
                // Loading from a null stream gives an empty, initialised keystore, which is needed
                // before entries can be added and before store.
                keystoreTarget.load(null, ckPassword);
                // Only this branch also truncates the CC table.
                CCManager.getInstance().truncateCCTable();
                CKManager.getInstance().truncateCKTable();
            } else if (resetCK) {
                LOGGER.info("Casb - CKManager -restoreClientKeystore - Resetting CK - Removing all CK-Certs");
                Enumeration<String> aliases = keystoreTarget.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    // Key entries are kept, and only trusted-certificate entries are removed.
                    if (!keystoreTarget.isKeyEntry(alias)) {
                        keystoreTarget.deleteEntry(alias);
                    }
                }
                CKManager.getInstance().truncateCKTable();
            } else {
                LOGGER.info("Casb - CKManager -restoreClientKeystore - Removing expired certs");
                Enumeration<String> aliasListTarget = keystoreTarget.aliases();
                while (aliasListTarget.hasMoreElements()) {
                    String alias = aliasListTarget.nextElement();
                    X509Certificate certificate = (X509Certificate) keystoreTarget.getCertificate(alias);
                    String serialNumStr = certificate.getSerialNumber().toString();
                    // The rows of expired certificates are kept with IS_DELETED true and the alias
                    // set. The import step below then finds them and does not add the certificate
                    // back.
                    if (isExpiredCert(certificate)) {
                        keystoreTarget.deleteEntry(alias);
                        String caName = certificate.getIssuerDN().toString();
                        LOGGER.info("Casb - CKManager - restoreClientKeystore - isExpiredCert : true - caName : " + caName);
                        Criteria criteria = new Criteria(Column.getColumn("DspWgCKCertList", "CERT_SERIAL_NUM"), serialNumStr, 0);
                        criteria = criteria.and(new Criteria(Column.getColumn("DspWgCKCertList", "CA_NAME"), caName, 0));
                        DataObject dataObject = DBUtils.getPersistence().get("DspWgCKCertList", criteria);
                        if (!dataObject.isEmpty()) {
                            updateCKCertEntryToDB(dataObject, Boolean.TRUE, alias);
                        }
                    }
                }
            }
            // The input is closed before the same path is opened for output further down.
            CasbCommonUtils.checkAndClose(ckInputStream);
            KeyStore keystoreSource = KeyStore.getInstance(KeyStore.getDefaultType());
            // The source is the Windows root store when not under ZCP and running on Windows, and
            // the JRE trust store at CasbPath.jreCert under ZCP.
            if (!ZcpUtils.isZcp()) {
                if (CasbOsUtils.isWindows()) {
                    keystoreSource = KeyStore.getInstance("Windows-ROOT");
                    keystoreSource.load(null, null);
                }
            } else {
                String javaHome = new File(System.getProperty("java.home")).getCanonicalPath() + File.separator + CasbPath.jreCert;
                keystoreSource.load(new FileInputStream(javaHome), "changeit".toCharArray());
            }
            // New rows are collected here and added in one batch after the keystore file is
            // written.
            DataObject dobj = new WritableDataObject();
            Enumeration<String> aliasListSource = keystoreSource.aliases();
            while (aliasListSource.hasMoreElements()) {
                String aliasSource = aliasListSource.nextElement();
                X509Certificate certificateSource = (X509Certificate) keystoreSource.getCertificate(aliasSource);
                BigInteger serialNumber = certificateSource.getSerialNumber();
                String caName = certificateSource.getIssuerDN().toString();
                // Source certs missing from the client keystore and unknown to the DB are imported
                if (!checkCertificateExistence("", serialNumber, caName, keystoreTarget)) {
                    Criteria criteria = new Criteria(Column.getColumn("DspWgCKCertList", "CERT_SERIAL_NUM"), serialNumber, 0);
                    criteria = criteria.and(new Criteria(Column.getColumn("DspWgCKCertList", "CA_NAME"), caName, 0));
                    DataObject dataObject = DBUtils.getPersistence().get("DspWgCKCertList", criteria);
                    Boolean is_deleted_cert = null;
                    // Any existing row makes the loop skip this certificate. A row with IS_DELETED
                    // true, from a user deletion or expiry, keeps it from being brought back,
                    // while a row with IS_DELETED false is only logged.
                    if (!dataObject.isEmpty()) {
                        Row row = dataObject.getRow("DspWgCKCertList");
                        is_deleted_cert = Boolean.parseBoolean(row.get("IS_DELETED").toString());
                        if (!is_deleted_cert) {
                            LOGGER.info("Casb - CKManager - restoreClientKeystore - cert present in DB [is_deleted='false'] but not in CK");
                        }
                        continue;
                    }
                    String certName = CKManager.getInstance().getCertName(certificateSource);
                    Long begins_on = certificateSource.getNotBefore().getTime();
                    Long expires_on = certificateSource.getNotAfter().getTime();
                    // An expired source certificate still gets a row, with IS_DELETED true, but is
                    // not put in the keystore, so later runs skip it because of that row.
                    is_deleted_cert = isExpiredCert(certificateSource);
                    LOGGER.info("Casb - CKManager -restoreClientKeystore - reimporting new certificate :: caName : " + caName + " - certName : " + certName + " - serialNum : " + serialNumber);
                    // IS_DEFAULT is true for rows imported from the system source, while uploaded
                    // certificates get false in createNewCertificateEntry.
                    CKManager.getInstance().saveCKCertEntryToDB(dobj, serialNumber.toString(), aliasSource, caName, certName, begins_on, expires_on, is_deleted_cert, Boolean.TRUE);
                    if (!is_deleted_cert) {
                        keystoreTarget.setCertificateEntry(aliasSource, certificateSource);
                    } else {
                        LOGGER.info("Casb - CKManager -restoreClientKeystore - new cert " + caName + " is a expired one");
                    }
                }
            }
            // The keystore file is written before the rows are added. If the add fails, the
            // exception is rethrown with the file already updated.
            ckOutputStream = fileStore.getOutputStream(getCkKsPath(), getCkKsPath() + CasbPath.ck_ks_name);
            keystoreTarget.store(ckOutputStream, ckPassword);
            DBUtils.getPersistence().add(dobj);
            updateClientKeyStoreTime();
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
            throw ex;
        } finally {
            CasbCommonUtils.checkAndClose(ckOutputStream);
            CasbCommonUtils.checkAndClose(ckInputStream);
        }
        LOGGER.info("Casb - CKManager -restoreClientKeystore - end");
    }

    /**
     * Runs a restore with resetCK false, so only expired certificates are removed and new source
     * certificates are imported. Exceptions are logged and not rethrown.
     */
    public static void reimportCKDailyTask() {
        try {
            LOGGER.info("Casb - CKManager -reimportCKDailyTask - start");
            CKManager.getInstance().restoreClientKeystore(Boolean.FALSE);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
        }
        LOGGER.info("Casb - CKManager -reimportCKDailyTask - end");
    }

    /**
     * Treats any load failure as corruption. That includes a wrong password, because KeyStore.load
     * reports it as an IOException. On success the keystore passed in is left loaded.
     */
    private boolean isKeyStoreCorrupted(KeyStore keystoreTarget, InputStream ckInputStreamTarget, char[] ckPassword) {
        LOGGER.info("Casb - CKManager -isKeyStoreCorrupted - start");
        try {
            keystoreTarget.load(ckInputStreamTarget, ckPassword);
            LOGGER.info("Casb - CKManager -isKeyStoreCorrupted - false");
            return false;
        } catch (NoSuchAlgorithmException | CertificateException | IOException e) {
            LOGGER.info("Casb - CKManager -isKeyStoreCorrupted - true");
            return true;
        }
    }

    public static boolean isCkKsAvailableInFS() throws Exception {
        LOGGER.info("Casb - CKManager -isCkKsAvailableInFS");
        AdapterFileStoreBase fileStore = FileStoreManager.getFileStore();
        return fileStore.isFileExists(getCkKsPath() + CasbPath.ck_ks_name);
    }

    /**
     * Always returns the keystore file path and creates the default keystore first when the file
     * is absent. saveDefaultCkKsToFSAndDB swallows its own exceptions, so the path is returned
     * even if that creation failed.
     */
    public static String getCkKsFromFS() throws Exception {
        LOGGER.info("Casb - CKManager -getCkKsFromFS");
        if (!isCkKsAvailableInFS()) {
            saveDefaultCkKsToFSAndDB();
        }
        return getCkKsPath() + CasbPath.ck_ks_name;
    }

    /**
     * Under ZCP each tenant gets its own directory: CasbPath.ck_ks followed by the current zaaid
     * and a separator, for example CasbPath.ck_ks + "123" + File.separator for zaaid 123.
     * Otherwise CasbPath.ck_ks is used as it is.
     */
    public static String getCkKsPath() throws Exception {
        LOGGER.info("Casb - CKManager -getCkKsPath - start");
        return ZcpUtils.isZcp() ? CasbPath.ck_ks + ((AdapterIamBase) ImplSwitcher.getInstance(AdapterIamBase.class)).getCurrentZaaid() + File.separator : CasbPath.ck_ks;
    }

    /**
     * Adds one row per keystore entry with IS_DELETED false and IS_DEFAULT true, then persists the
     * batch. An entry whose serial and issuer match a row already in this batch is deleted from
     * the keystore, so a later store leaves file and table one-to-one. It mutates the keystore it
     * is given, and the caller must store it.
     */
    public static void saveCkKsToDB(KeyStore keystore) throws Exception {
        LOGGER.info("Casb - CKManager -saveCkKsToDB - start");
        DataObject dobj = new WritableDataObject();
        Enumeration<String> aliasListSource = keystore.aliases();
        while (aliasListSource.hasMoreElements()) {
            String aliasSource = aliasListSource.nextElement();
            X509Certificate certificateSource = (X509Certificate) keystore.getCertificate(aliasSource);
            String serialNumber = certificateSource.getSerialNumber().toString();
            String caName = certificateSource.getIssuerDN().toString();
            Criteria criteria = new Criteria(Column.getColumn("DspWgCKCertList", "CERT_SERIAL_NUM"), serialNumber, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("DspWgCKCertList", "CA_NAME"), caName, 0));
            // This filters the in-memory batch, not the database, so rows already in the table are
            // not seen. saveDefaultCkKsToFSAndDB truncates the table first for that reason.
            DataObject dataObject = dobj.getDataObject("DspWgCKCertList", criteria);
            if (dataObject.isEmpty()) {
                String certName = CKManager.getInstance().getCertName(certificateSource);
                Long begins_on = certificateSource.getNotBefore().getTime();
                Long expires_on = certificateSource.getNotAfter().getTime();
                CKManager.getInstance().saveCKCertEntryToDB(dobj, serialNumber, aliasSource, caName, certName, begins_on, expires_on, Boolean.FALSE, Boolean.TRUE);
            } else {
                LOGGER.log(Level.INFO, "Casb - CKManager - saveCkKsToDB - skipping duplicate entry - serial num - {0}, caName - {1}, alias - {2}", new String[]{serialNumber, caName, aliasSource});
                keystore.deleteEntry(aliasSource);
            }
        }
        DBUtils.getPersistence().add(dobj);
        LOGGER.info("Casb - CKManager - saveCkKsToDB - end");
    }

    /**
     * Builds a fresh default keystore and replaces both the file and the table rows. Outside ZCP
     * it starts empty and copies in Windows root certificates when on Windows. Under ZCP it loads
     * the JRE trust store. Expired certificates are dropped first. Any exception is logged and
     * swallowed.
     */
    public static void saveDefaultCkKsToFSAndDB() throws Exception {
        LOGGER.info("Casb - CKManager - saveDefaultCkKsToFSAndDB - start");
        OutputStream ckOutStream = null;
        try {
            char[] ckPassword = CasbSecureParams.getCkKey().toCharArray();
            KeyStore javaKS = KeyStore.getInstance(KeyStore.getDefaultType());
            if (!ZcpUtils.isZcp()) {
                javaKS.load(null, ckPassword);
                loadWindowsKeyStore(javaKS);
                loadUnixKeyStore(javaKS);
            } else {
                String javaHome = new File(System.getProperty("java.home")).getCanonicalPath() + File.separator + CasbPath.jreCert;
                javaKS.load(new FileInputStream(javaHome), "changeit".toCharArray());
            }
            Enumeration<String> aliasListSource = javaKS.aliases();
            while (aliasListSource.hasMoreElements()) {
                String aliasSource = aliasListSource.nextElement();
                X509Certificate certificateSource = (X509Certificate) javaKS.getCertificate(aliasSource);
                if (isExpiredCert(certificateSource)) {
                    LOGGER.info("Casb - CKManager - saveDefaultCkKsToFSAndDB - cert : " + certificateSource.getIssuerDN().toString() + "expired cert : true");
                    javaKS.deleteEntry(aliasSource);
                }
            }
            AdapterFileStoreBase fileStore = FileStoreManager.getFileStore();
            String fs_file = getCkKsPath() + CasbPath.ck_ks_name;
            ckOutStream = fileStore.getOutputStream(getCkKsPath(), fs_file);
            // The tables are truncated before saveCkKsToDB because that method only removes
            // duplicates within its own batch.
            CKManager.getInstance().truncateCKTable();
            CCManager.getInstance().truncateCCTable();
            saveCkKsToDB(javaKS);
            // The store happens after saveCkKsToDB, so the duplicates it removed from javaKS are
            // also left out of the file.
            javaKS.store(ckOutStream, ckPassword);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
        } finally {
            CasbCommonUtils.checkAndClose(ckOutStream);
        }
        LOGGER.info("Casb - CKManager - saveDefaultCkKsToFSAndDB - end");
    }

    /**
     * Checks validity against the current time. It returns true for certificates that are not yet
     * valid as well as expired ones, and for any other exception checkValidity throws.
     */
    private static Boolean isExpiredCert(X509Certificate certificate) {
        LOGGER.info("Casb - CKManager - isExpiredCert - start");
        try {
            certificate.checkValidity();
            LOGGER.info("Casb - CKManager - isExpiredCert - false");
            return Boolean.FALSE;
        } catch (Exception ex) {
            LOGGER.info("Casb - CKManager - isExpiredCert - true");
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
            return Boolean.TRUE;
        }
    }

    /**
     * Removes the keystore file. The next getCkKsFromFS call then rebuilds the default keystore
     * and truncates the CK and CC tables.
     */
    public static void deleteCkKsFile() throws Exception {
        LOGGER.info("Casb - CKManager - deleteCkKsFile - start");
        FileStoreManager.getFileStore().deleteFile(getCkKsPath() + CasbPath.ck_ks_name, getCkKsPath());
        LOGGER.info("Casb - CKManager - deleteCkKsFile - end");
    }
}
