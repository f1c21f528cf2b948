/*
 * Manages smart-card certificate configurations that are attached to policies. addNewSmartCard
 * checks that SSL is on and parses and date-checks an uploaded X.509 certificate. It then puts the
 * certificate in the trust store through SmartCardHandler, or reuses a stored file with the same
 * SHA-2 sum, and records a details row plus a separate policy-mapping row. Lookups join the
 * details table to the mapping table to list a policy's cards or the enabled ones. Deletions read
 * the mapping rows, delete them, then hand each card id to SmartCardHandler. Shared static state
 * holds the restart flag, the client-auth value read at class load, and the certificate backup
 * directory that the duplicate checks scan. Most methods catch their own exceptions and return an
 * empty list, false or null instead.
 */
package com.calvodex.adssp.server.configuration.mfa;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.smartcard.SmartCardHandler;
import com.calvodex.ads.fw.security.CipherUtil;
import com.calvodex.ads.fw.ssl.SSLHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.mfa.MFAConstants;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.ldap.LdapName;
import javax.security.cert.X509Certificate;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so the three mutable static fields below are shared by all callers in
 * the process.
 */
public class SmartCardConfigHandler {

    static Logger logger = Logger.getLogger(SmartCardConfigHandler.class.getName());

    /**
     * Starts false and changes only through setIsRestartRequired, which updateClientAuth calls
     * after comparing client-auth values.
     */
    private static Boolean isRestartRequired = false;
    /**
     * Read once in the static block; updateClientAuth compares every requested value against it,
     * so returning to this value clears the restart flag.
     */
    private static String initialClientAuthVal = null;
    /**
     * A path relative to the server.dir system property; the duplicate checks hash every file
     * directly inside this directory.
     */
    private static String certificateBackupLocation = null;

    /**
     * Table for mapping policy configuration and to fetch policy applicable
     * smart card details
     */
    public final static String SMART_CARD_VS_POLICY = "SSPSmartCardVsPolicy";
    /**
     * Store smart card details
     */
    public final static String SMART_CARD_DETAILS = "ADSSmartCardDetails";
    /**
     * Smart card database field
     */
    public final static String SMARTCARD_ID = "SMARTCARD_ID";
    /**
     * Smart card database field
     */
    public final static String CERTIFICATE_NAME = "CERTIFICATE_NAME";
    /**
     * Smart card database field
     */
    public final static String CERTIFICATE_FILE_NAME = "CERTIFICATE_FILE_NAME";
    /**
     * Smart card database field
     */
    public final static String ALIAS_NAME = "ALIAS_NAME";
    /**
     * Smart card database field
     */
    public final static String CA_NAME = "CA_DN";
    /**
     * Smart card database field
     */
    public final static String EXPIRES_ON = "EXPIRES_ON";
    /**
     * Smart card database field
     */
    public final static String CRETIFICATE_MAPPING_ATTRIBUTE = "CRETIFICATE_MAPPING_ATTRIBUTE";
    /**
     * Smart card database field
     */
    public final static String AD_MAPPING_ATTRIBUTE = "AD_MAPPING_ATTRIBUTE";
    /**
     * Smart card database field
     */
    public final static String OCSP_SERVER_NAME = "OCSP_SERVER_NAME";
    /**
     * Smart card database field
     */
    public final static String OCSP_SERVER_PORT = "OCSP_SERVER_PORT";
    /**
     * Smart card database field
     */
    public final static String IS_ENABLED = "IS_ENABLED";
    /**
     * Smart card database field
     */
    public final static String EXPIRES_ON_TIME = "EXPIRES_ON_TIME";


    /**
     * Default mapping attribute in certificate (SAN Other name)
     */
    public final static String DEFAULT_MAPPING_ATTIBIUTES_IN_CERTIFICATE = "SAN.OtherName";

    /**
     * Default mapping attribute in AD (userPrincipalName)
     */
    public final static String DEFAULT_MAPPING_ATTIBIUTES_IN_AD = "userPrincipalName";

    /**
     * Supported Mapping Attributes in certificate
     */
    public final static String[] MAPPING_ATTIBIUTES_IN_CERTIFICATE = {DEFAULT_MAPPING_ATTIBIUTES_IN_CERTIFICATE, "SAN.RFC822Name", "SAN.DNSName", "SAN.DirName", "SAN.URI", "emailaddress", "DN", "CommonName"};

    /**
     * Supported Mapping Attributes in AD
     */
    public final static String[] MAPPING_ATTIBIUTES_IN_AD = {DEFAULT_MAPPING_ATTIBIUTES_IN_AD, "sAMAccountName", "distinguishedName", "mail", "mobile", "name", "displayName", "givenName", "objectGUID", "objectSid", "cn", "employeeID", "employeeNumber"};


    /**
     * Success response flag for Smart card certificate upload and configuration
     */
    public final static String SUCCESS = "success";
    
    static {
        // The static block runs once, when the class is first initialised, so later changes to the
        // SSL client-auth setting do not update this field.
        initialClientAuthVal = SSLHandler.getClientAuthValue();
        certificateBackupLocation = CommonUtil.getProductParamValue("SMARTCARD_CERTIFICATE_BACKUP_LOCATION");
        // Falls back to the directory name "Backup" when the product parameter is absent.
        certificateBackupLocation = certificateBackupLocation != null ? certificateBackupLocation : "Backup";        
    }
    
    /**
     * Returns the shared flag as a Boolean; it can be null if a caller stored null through the
     * setter.
     */
    public static Boolean getIsRestartRequired() {
        return isRestartRequired;
    }

    /**
     * Overwrites the shared flag with no other check, so whichever caller writes last decides what
     * getIsRestartRequired reports.
     */
    public static void setIsRestartRequired(Boolean restartFlag) {
        isRestartRequired = restartFlag;
    }

    /**
     * To add new Smart card configuration
     *
     * @param licenseFileContents
     * @param licenseFileSHA2Sum
     * @param certFileName
     * @param smartCardConfig
     * @param policyId
     * @param authId
     * @return
     * @throws Exception
     */
    public static JSONObject addNewSmartCard(byte[] licenseFileContents, String licenseFileSHA2Sum, String certFileName, JSONObject smartCardConfig, Long policyId, Long authId) throws Exception {
        // Stays null until the byte array parses as a certificate, and nothing reads it before
        // that point.
        X509Certificate x509Cert = null;
        // Every return path puts either eSTATUS, an error message key, or sSTATUS, the success
        // message key, but never both.
        JSONObject result = new JSONObject();

        // Smart-card configuration needs SSL, so this returns before the bytes are parsed or
        // anything is stored.
        if (!SSLHandler.isSSLEnabled()) {
            result.put("eSTATUS", "ads.admin.logon_settings.smartcard_settings.alert_enable_ssl_port");
            return result;
        }

        // Wraps the same bytes that are parsed below; the stream is read only when a new file is
        // written to the trust store.
        InputStream fileContent = new ByteArrayInputStream(licenseFileContents);

        try {

            try {
                // On a parse failure the specific error key is stored before the rethrow, so the
                // outer catch keeps it rather than putting the generic failure key.
                x509Cert = X509Certificate.getInstance(licenseFileContents);
            } catch (Exception e) {
                result.put("eSTATUS", "ads.admin.logon_settings.smartcard_settings.alert_root_certificate_import_failed");
                throw e;
            }
            Date expiredOn = x509Cert.getNotAfter();
            Date currentDate = new Date();

            // Expired means the current time is at or after notAfter; a certificate whose notAfter
            // equals the current millisecond is rejected.
            if (!currentDate.before(expiredOn)) {
                //expired
                result.put("eSTATUS", "ads.admin.logon_settings.smartcard_settings.alert_root_certificate_expired");
                return result;
            }

            // The current time in milliseconds serves as the alias for a newly stored certificate
            // and as the fallback when no alias can be found for the file.
            Long randomAliasName = System.currentTimeMillis();
            String certificateResult = null;

            // Looks up a stored certificate file by its SHA-2 sum; when one exists it is reused
            // and nothing new is written to the trust store.
            File existingCertificateFile = SmartCardHandler.getExistingCertificateFile(licenseFileSHA2Sum);

            if (existingCertificateFile == null) {
                // Only a new certificate gets a unique file name, and only it is added to the
                // trust store under the time-based alias.
                certFileName = SmartCardHandler.getUnqiueSmartCardCerFileName(certFileName);
                certificateResult = SmartCardHandler.addCertificateToTrustedStore(certFileName, fileContent, randomAliasName);
            }
            // When an existing file was found, the first operand short-circuits, so
            // certificateResult, still null on that path, is never dereferenced; otherwise the
            // handler's result must begin with "success".
            if (existingCertificateFile != null || certificateResult.startsWith(SUCCESS)) {

                // On the reuse path the stored file's name is recorded; on the new path the
                // made-unique name is.
                String fileName = existingCertificateFile != null ? existingCertificateFile.getName() : certFileName;

                // Resolves the alias from the chosen file name; when none is found, the time-based
                // value from above is used.
                Long aliasName = SmartCardHandler.getAliasName(fileName);
                aliasName = aliasName != null ? aliasName : randomAliasName;

                // The duplicate check runs after the trust-store step, so on a duplicate the
                // method returns the duplicate key without writing any database row.
                boolean returnStatus = SmartCardConfigHandler.isConfigAlreadyPresent(x509Cert, licenseFileSHA2Sum, certFileName, smartCardConfig, policyId);
                if (returnStatus) {
                    result.put("eSTATUS", "adssp.mfa.smartcard_settings.duplicate_entry");
                    return result;
                }
                //Add smart card details to database
                addSmartCardDetails(x509Cert, smartCardConfig, fileName, aliasName, policyId, authId);
                // Reached only when addSmartCardDetails returned without throwing.
                result.put("sSTATUS", "ads.admin.logon_settings.smartcard_settings.successfully_added_smartcard");
                return result;
            } else {
                result.put("eSTATUS", "ads.admin.logon_settings.smartcard_settings.failed_to_add_smartcard");
                return result;
            }

        } catch (Exception e) {
            // Keeps a specific key that was set before a throw, such as the import failure, and
            // adds the generic failure key only when none is present.
            if (!result.has("eSTATUS")) {
                result.put("eSTATUS", "ads.admin.logon_settings.smartcard_settings.failed_to_add_smartcard");
            }
            return result;
        }

    }

    /**
     * To add smartcard details
     *
     * @param x509Cert
     * @param jsonObj
     * @param certFileName
     * @param randomAliasName
     * @param policyId
     * @throws Exception
     */
    public static void addSmartCardDetails(X509Certificate x509Cert, JSONObject jsonObj, String certFileName, Long randomAliasName, Long policyId, Long authId) throws Exception {
        // Derives the display fields from the certificate, adds them to the caller's JSON object
        // (changing it in place), then stores the row through the policy overload.
        try {
            // The subject DN string of the uploaded certificate is what gets stored under the
            // CA_DN key.
            String caName = x509Cert.getSubjectDN().getName();
            LdapName ldapName = new LdapName(caName);
            // LdapName numbers RDNs from the right, so size()-1 is the leftmost one; for "CN=Root
            // CA, O=Example, C=US" the size is 3 and getRdn(2) yields "Root CA". An empty DN makes
            // the index -1 and throws.
            String certName = ldapName.getRdn(ldapName.size() - 1).getValue().toString();
            Date expiredOn = x509Cert.getNotAfter();

            jsonObj.put(CA_NAME, caName);
            jsonObj.put(CERTIFICATE_NAME, certName);
            jsonObj.put(CERTIFICATE_FILE_NAME, certFileName);
            jsonObj.put(ALIAS_NAME, randomAliasName.toString());
            // Expiry is stored as epoch milliseconds; getSmartCardDetails and the enabled lists
            // turn it back into a Date.
            jsonObj.put(EXPIRES_ON, expiredOn.getTime());
            addSmartCardDetails(policyId, jsonObj);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in addSmartCardDetails : " + e.getMessage());
            // Rethrows so addNewSmartCard reports a failure; exceptions inside the database
            // overload are caught there and never reach this catch.
            throw e;
        }
    }

    /**
     * To add smart card details
     *
     * @param policyId
     * @param details
     */
    public static void addSmartCardDetails(Long policyId, JSONObject details) {
        // Inserts one details row from the JSON and then one mapping row linking the new card id
        // to policyId; addNewSmartCard and cloneSmartCardDetails both go through it.
        try {
            // Builds a fresh DataObject that holds only this one new row.
            DataObject dataObj = DBUtil.getPersistenceLite().constructDataObject();
            Row row = new Row(SMART_CARD_DETAILS);
            // JSONObject.get throws when a key is missing, so certificate name, CA_DN, file name,
            // alias and expiry are required; a missing one ends the method in the catch with
            // nothing added.
            row.set(CERTIFICATE_NAME, details.get(CERTIFICATE_NAME));
            row.set(CA_NAME, details.get(CA_NAME));
            row.set(CERTIFICATE_FILE_NAME, details.get(CERTIFICATE_FILE_NAME));
            row.set(ALIAS_NAME, details.get(ALIAS_NAME));
            row.set(EXPIRES_ON, details.get(EXPIRES_ON));
            // Both mapping attributes are always written as the defaults, so any mapping values in
            // details, including those copied by cloneSmartCardDetails, are ignored.
            row.set(CRETIFICATE_MAPPING_ATTRIBUTE, DEFAULT_MAPPING_ATTIBIUTES_IN_CERTIFICATE);
            row.set(AD_MAPPING_ATTRIBUTE, DEFAULT_MAPPING_ATTIBIUTES_IN_AD);
            // opt returns null for an absent key, so a configuration without OCSP stores null in
            // both OCSP columns.
            row.set(OCSP_SERVER_NAME, details.opt(OCSP_SERVER_NAME));
            row.set(OCSP_SERVER_PORT, details.opt(OCSP_SERVER_PORT));

            // IS_ENABLED is set only when the key is present; otherwise the column is left as the
            // new row starts.
            if (details.has(IS_ENABLED)) {
                row.set(IS_ENABLED, details.getBoolean(IS_ENABLED));
            }

            dataObj.addRow(row);
            // SMARTCARD_ID is read from this same row once add returns, so the id must be on the
            // row by then for the mapping to point at it.
            DBUtil.getPersistenceLite().add(dataObj);

            // The mapping goes in through a second add that catches its own exceptions, so a
            // details row can remain without a policy mapping if this step fails.
            setAuthConfigVsPolicyMapping(policyId, (Long) row.get(SMARTCARD_ID));
        } catch (Exception e) {
            // Exceptions are printed and not rethrown, so callers cannot tell whether a row was
            // stored.
            e.printStackTrace();
        }
    }

    /**
     * To check whether given smart card configuration is already added or not
     *
     * @param x509Cert
     * @param licenseFileSHA2Sum
     * @param fileName
     * @param smartCardConfig
     * @param policyId
     * @return
     */
    public static boolean isConfigAlreadyPresent(X509Certificate x509Cert, String licenseFileSHA2Sum, String fileName, JSONObject smartCardConfig, Long policyId) {
        // Derives the certificate name and DN exactly as addSmartCardDetails does, so they can
        // match stored columns; any exception is logged and treated as no duplicate.
        try {
            String caName = x509Cert.getSubjectDN().getName();
            LdapName ldapName = new LdapName(caName);
            String certName = ldapName.getRdn(ldapName.size() - 1).getValue().toString();
            return isConfigAlreadyPresent(certName, caName, licenseFileSHA2Sum, fileName, smartCardConfig, policyId);
        } catch (Exception e) {
            logger.log(Level.INFO, "Error checkIfDuplicateEntry: " + e.getMessage());
            return false;
        }
    }

    /**
     * Duplicate check for smart card configuration
     *
     * @param smartCardConfig
     * @param policyId
     * @return
     * @throws Exception
     */
    public static boolean isConfigAlreadyPresent(JSONObject smartCardConfig, Long policyId) throws Exception {
        // Used by updateSmartCardConfig: the certificate file named in the stored configuration is
        // located in the backup directory and hashed again.
        String certificateDirectory = System.getProperty("server.dir") + File.separator + certificateBackupLocation;
        String fileName = smartCardConfig.optString(CERTIFICATE_FILE_NAME, null);
        File file = FileUtils.getFile(certificateDirectory, fileName);
        CipherUtil.getSHA2Sum(file);
        // This sum is the one compared against each backup file in the main overload.
        String fileSHA2 = CipherUtil.getSHA2Sum(file);
        // Certificate name and DN come from the JSON as given, not from reparsing the file.
        String certName = smartCardConfig.optString(SmartCardConfigHandler.CERTIFICATE_NAME, null);
        String caName = smartCardConfig.optString(SmartCardConfigHandler.CA_NAME, null);

        return isConfigAlreadyPresent(certName, caName, fileSHA2, fileName, smartCardConfig, policyId);
    }

    /**
     * Duplicate check for smart card configuration
     *
     * @param certName
     * @param caName
     * @param licenseFileSHA2Sum
     * @param fileName
     * @param smartCardConfig
     * @param policyId
     * @return
     * @throws Exception
     */
    public static boolean isConfigAlreadyPresent(String certName, String caName, String licenseFileSHA2Sum, String fileName, JSONObject smartCardConfig, Long policyId) throws Exception {
        // Each backup file whose SHA-2 sum equals the given sum triggers a query for details rows
        // with the same file name, certificate name, DN and OCSP settings that are mapped to
        // policyId; the first query that returns rows makes the result true.
        String certificateDirectory = System.getProperty("server.dir") + File.separator + certificateBackupLocation;
        // A missing backup directory means no duplicate, and no database query is run.
        if (new File(certificateDirectory).exists()) {
            // With a null extension filter and recursive set to false, commons-io yields every
            // file directly inside the directory and none in subdirectories.
            Iterator it = FileUtils.iterateFiles(new File(certificateDirectory), null, false);
            while (it.hasNext()) {
                File file = (File) it.next();
                String fileSHA2 = CipherUtil.getSHA2Sum(file);
                // Compared case-insensitively; a null expected sum never matches, so the method
                // returns false.
                if (fileSHA2.equalsIgnoreCase(licenseFileSHA2Sum)) {
                    /**
                     * Checking with attributes like certificate name, ca name,
                     * OCSP name and port (if OCSP configuration is added)
                     */
                    String ocspServerName = smartCardConfig.has(OCSP_SERVER_NAME) ? smartCardConfig.optString(OCSP_SERVER_NAME, null) : null;
                    // getInt throws when the port is present but not numeric; this overload
                    // propagates the exception, while the certificate overload turns it into
                    // false.
                    Integer ocspServerPort = smartCardConfig.has(OCSP_SERVER_PORT) ? smartCardConfig.getInt(OCSP_SERVER_PORT) : null;

                    // The query conditions depend only on the arguments, not on the matching file,
                    // so several files with the same sum all run the same query.
                    Criteria criteria = new Criteria(Column.getColumn(SMART_CARD_DETAILS, CERTIFICATE_FILE_NAME), fileName, 0);

                    criteria = criteria.and(new Criteria(Column.getColumn(SMART_CARD_DETAILS, CERTIFICATE_NAME), certName, 0));
                    criteria = criteria.and(new Criteria(Column.getColumn(SMART_CARD_DETAILS, SmartCardConfigHandler.CA_NAME), caName, 0));
                    // On the update path the configuration carries its own id, and an extra
                    // condition on that id is added.
                    if (smartCardConfig.has(SmartCardConfigHandler.SMARTCARD_ID)) {
                        criteria = criteria.and(new Criteria(Column.getColumn(SMART_CARD_DETAILS, SmartCardConfigHandler.SMARTCARD_ID), smartCardConfig.optLong(SmartCardConfigHandler.SMARTCARD_ID), 1));
                    }
                    // OCSP conditions are added only when supplied, so without them a stored row
                    // matches whatever its OCSP values are.
                    if (ocspServerName != null) {
                        criteria = criteria.and(new Criteria(Column.getColumn(SMART_CARD_DETAILS, SmartCardConfigHandler.OCSP_SERVER_NAME), ocspServerName, 0));
                    }
                    if (ocspServerPort != null) {
                        criteria = criteria.and(new Criteria(Column.getColumn(SMART_CARD_DETAILS, SmartCardConfigHandler.OCSP_SERVER_PORT), ocspServerPort, 0));
                    }
                    Criteria currentCriteria = criteria;
                    // The policy condition is on the mapping table's column, so the fetch must
                    // cover both tables.
                    currentCriteria = currentCriteria.and(new Criteria(Column.getColumn(SMART_CARD_VS_POLICY, "POLICY_ID"), policyId, 0));
                    ArrayList<String> tableList = new ArrayList<>();
                    tableList.add(SMART_CARD_DETAILS);
                    tableList.add(SMART_CARD_VS_POLICY);
                    // Fetches from both tables using conditions on columns of each.
                    DataObject dobj = DBUtil.getPersistenceLite().get(tableList, currentCriteria);

                    // A duplicate needs rows from both tables; a details row without a mapping to
                    // this policy does not count.
                    if (dobj != null && !dobj.isEmpty() && dobj.containsTable(SMART_CARD_DETAILS) && dobj.containsTable(SMART_CARD_VS_POLICY)) {
                        return true;
                    }

                }
            }
        }
        return false;
    }

    /**
     * Changes only the OCSP server and port and the enabled flag of an existing card; a duplicate
     * throws an exception whose message is the duplicate key.
     */
    public static boolean updateSmartCardConfig(JSONObject smartCardDetails, Long policyId) throws Exception {
        // This check runs outside the try below, so its exceptions, such as a missing backup file,
        // reach the caller.
        if (isConfigAlreadyPresent(smartCardDetails, policyId)) {
            throw new Exception("adssp.mfa.smartcard_settings.duplicate_entry");
        }

        // The id is read as a string; optString yields null when the key is absent.
        String smartCardId = smartCardDetails.optString(SMARTCARD_ID, null);
        // An absent OCSP key gives null here, and null is then written to the row, clearing any
        // stored OCSP value.
        String ocspServerName = smartCardDetails.has(OCSP_SERVER_NAME) ? smartCardDetails.optString(OCSP_SERVER_NAME, null) : null;
        Integer ocspServerPort = smartCardDetails.has(OCSP_SERVER_PORT) ? smartCardDetails.getInt(OCSP_SERVER_PORT) : null;
        // getBoolean throws when IS_ENABLED is missing or not boolean, and this happens before the
        // try, so the caller gets the exception.
        Boolean isEnabled = smartCardDetails.getBoolean(IS_ENABLED);
        DataObject dataObj = null;
        try {
            Criteria crit = new Criteria(Column.getColumn(SMART_CARD_DETAILS, SMARTCARD_ID), smartCardId, 0);
            SelectQuery query = new SelectQueryImpl(Table.getTable(SMART_CARD_DETAILS));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(crit);
            dataObj = DBUtil.getPersistenceLite().get(query);
            // Takes the first details row returned; when the id matches nothing, no row is changed
            // but update still runs and the method returns true.
            Row row = dataObj.getRow(SMART_CARD_DETAILS, (Criteria) null);
            if (row != null) {
                row.set(OCSP_SERVER_NAME, ocspServerName);
                row.set(OCSP_SERVER_PORT, ocspServerPort);
                if (isEnabled != null) {
                    row.set(SmartCardConfigHandler.IS_ENABLED, isEnabled);
                }
                dataObj.updateRow(row);
            }
            DBUtil.getPersistenceLite().update(dataObj);
            // Returns true once update completes; any exception in the try is logged and turned
            // into false.
            return Boolean.TRUE;
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
            return false;
        }
    }

    /**
     * Adds one mapping row with no check for an existing identical mapping; failures are printed
     * and not rethrown.
     */
    public static void setAuthConfigVsPolicyMapping(Long policyId, Long configId) {
        try {
            DataObject dataObject = DBUtil.getPersistenceLite().constructDataObject();
            Row authVsPolicyRow = new Row(SMART_CARD_VS_POLICY);
            authVsPolicyRow.set("POLICY_ID", policyId);
            authVsPolicyRow.set(SMARTCARD_ID, configId);
            dataObject.addRow(authVsPolicyRow);
            DBUtil.getPersistenceLite().add(dataObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * To fetch smart card details added to the given policy id
     *
     * @param policyId
     * @param dateFormatFlag
     * @return
     */
    public static JSONArray getSmartCardDetails(Long policyId, boolean dateFormatFlag) {
        // Joins the details table to the mapping table on SMARTCARD_ID and filters on the given
        // policy id; on any exception the entries built so far are returned, which may be none.
        JSONArray smartCardList = new JSONArray();
        try {

            SelectQuery smartCardQuery = new SelectQueryImpl(Table.getTable(SMART_CARD_DETAILS));
            Criteria policyCrit = new Criteria(Column.getColumn(SMART_CARD_VS_POLICY, "POLICY_ID"), policyId, 0);
            Join policyMappingRelJoin = new Join(SMART_CARD_DETAILS, SMART_CARD_VS_POLICY, new String[]{SMARTCARD_ID}, new String[]{SMARTCARD_ID}, 2);
            smartCardQuery.addJoin(policyMappingRelJoin);
            smartCardQuery.addSelectColumn(Column.getColumn(null, "*"));
            smartCardQuery.setCriteria(policyCrit);
            DataObject smartCardDObj = DBUtil.getPersistenceLite().get(smartCardQuery);

            Iterator iterator = smartCardDObj.getRows(SMART_CARD_DETAILS);
            while (iterator.hasNext()) {
                Row r = (Row) iterator.next();
                JSONObject smartCardDetails = new JSONObject();
                Long smartCardId = (Long) r.get(SMARTCARD_ID);
                smartCardDetails.put(SMARTCARD_ID, smartCardId);
                smartCardDetails.put(CERTIFICATE_NAME, (String) r.get(CERTIFICATE_NAME));
                smartCardDetails.put(CERTIFICATE_FILE_NAME, (String) r.get(CERTIFICATE_FILE_NAME));
                smartCardDetails.put(CA_NAME, (String) r.get(CA_NAME));
                // With dateFormatFlag true the expiry becomes a Date; with false it stays the
                // stored Long, which cloneSmartCardDetails needs to insert it again.
                smartCardDetails.put(EXPIRES_ON, dateFormatFlag ? new Date(((Long) r.get(EXPIRES_ON))) : r.get(EXPIRES_ON));
                // EXPIRES_ON_TIME always carries the raw milliseconds, whichever way EXPIRES_ON
                // was formatted.
                smartCardDetails.put(SmartCardConfigHandler.EXPIRES_ON_TIME, (Long) r.get(EXPIRES_ON));
                smartCardDetails.put(SmartCardConfigHandler.CRETIFICATE_MAPPING_ATTRIBUTE, (String) r.get(SmartCardConfigHandler.CRETIFICATE_MAPPING_ATTRIBUTE));
                smartCardDetails.put(SmartCardConfigHandler.AD_MAPPING_ATTRIBUTE, (String) r.get(SmartCardConfigHandler.AD_MAPPING_ATTRIBUTE));
                smartCardDetails.put(ALIAS_NAME, r.get(ALIAS_NAME));
                // OCSP keys appear only when both name and port are stored, so a half-filled OCSP
                // pair is left out entirely.
                if (r.get(OCSP_SERVER_NAME) != null && r.get(OCSP_SERVER_PORT) != null) {
                    smartCardDetails.put(OCSP_SERVER_NAME, (String) r.get(OCSP_SERVER_NAME));
                    smartCardDetails.put(OCSP_SERVER_PORT, (Integer) r.get(OCSP_SERVER_PORT));
                }
                smartCardDetails.put(IS_ENABLED, (Boolean) r.get(IS_ENABLED));
                // These three values are the same on every entry: the product name, whether SSL is
                // off, and the global smart-card switch.
                smartCardDetails.put("PRODUCT_NAME", CommonUtil.getProductDisplayName());
                smartCardDetails.put("IS_DISABLED", !SSLHandler.isSSLEnabled());
                smartCardDetails.put("IS_SMARTCARD_ENABLED", SmartCardHandler.isSmartCardEnabled());
                smartCardList.put(smartCardDetails);
            }

        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return smartCardList;
    }

    /**
     * To fetch enabled smart card list added to the given policy id
     *
     * @param policyID
     * @return
     */
    public static ArrayList<Hashtable> getEnabledSmartCardList(Long policyID) {
        // Returns one Properties object per row that is enabled and mapped to policyID; Properties
        // extends Hashtable, which is why it fits the list type.
        ArrayList<Hashtable> smartCardList = new ArrayList<Hashtable>();
        try {
            SelectQuery smartCardQuery = new SelectQueryImpl(Table.getTable(SMART_CARD_DETAILS));
            Join policyMappingRelJoin = new Join(SMART_CARD_DETAILS, SMART_CARD_VS_POLICY, new String[]{SMARTCARD_ID}, new String[]{SMARTCARD_ID}, 2);
            smartCardQuery.addSelectColumn(Column.getColumn(null, "*"));
            Criteria enabledCriteria = new Criteria(Column.getColumn(SMART_CARD_DETAILS, IS_ENABLED), Boolean.TRUE, 0);
            Criteria policyCrit = new Criteria(Column.getColumn(SMART_CARD_VS_POLICY, "POLICY_ID"), policyID, 0);
            // The enabled condition on the details table and the policy condition on the mapping
            // table are joined with and, so both must hold.
            smartCardQuery.setCriteria(enabledCriteria.and(policyCrit));
            smartCardQuery.addJoin(policyMappingRelJoin);

            DataObject dataObj = DBUtil.getPersistenceLite().get(smartCardQuery);
            Iterator iterator = dataObj.getRows(SMART_CARD_DETAILS);
            while (iterator.hasNext()) {
                Row r = (Row) iterator.next();
                // Hashtable.put throws on a null value, so a row with a null name, DN or mapping
                // attribute stops the loop in the catch, and only the rows added before it are
                // returned.
                Properties prop = new Properties();
                Long smartCardId = (Long) r.get(SMARTCARD_ID);
                prop.put(SMARTCARD_ID, smartCardId);
                prop.put(CERTIFICATE_NAME, (String) r.get(CERTIFICATE_NAME));
                prop.put(CA_NAME, (String) r.get(CA_NAME));
                // The stored Long is unboxed into a Date here, so a null expiry also throws and
                // ends the loop.
                prop.put(EXPIRES_ON, new Date(((Long) r.get(EXPIRES_ON))));
                prop.put(CRETIFICATE_MAPPING_ATTRIBUTE, (String) r.get(CRETIFICATE_MAPPING_ATTRIBUTE));
                prop.put(AD_MAPPING_ATTRIBUTE, (String) r.get(AD_MAPPING_ATTRIBUTE));
                // As in getSmartCardDetails, OCSP values appear only when both are stored, which
                // also keeps null values out of put.
                if (r.get(OCSP_SERVER_NAME) != null && r.get(OCSP_SERVER_PORT) != null) {
                    prop.put(OCSP_SERVER_NAME, (String) r.get(OCSP_SERVER_NAME));
                    prop.put(OCSP_SERVER_PORT, (Integer) r.get(OCSP_SERVER_PORT));
                }
                prop.put(IS_ENABLED, (Boolean) r.get(IS_ENABLED));
                smartCardList.add(prop);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return smartCardList;
    }

    /**
     * Delegates removal to SmartCardHandler.
     */
    public static void deleteSmartCardDetails(Long smartCardId) {
        SmartCardHandler.deleteSmartCardDetails(smartCardId);
    }

    public static void deleteAllSmartCardForDomain(String domainName) {
        // Removes smart-card configurations for every policy that PolicyHandler returns for the
        // domain.
        ArrayList policyIds = PolicyHandler.getAllPolicyIdsForDomain(domainName);
        SmartCardConfigHandler.deleteAllSmartCardForPolicy(policyIds);
    }

    public static void deleteAllSmartCardForPolicy(ArrayList policyIds) {
        try {
            // The card ids are collected before the mapping rows are deleted below, since reading
            // them afterwards would find nothing.
            List<Long> delteSmartCardIds = new ArrayList<Long>();
            // The whole list of policy ids is passed as an array in one condition; the same
            // condition later drives the delete.
            Criteria configCriteria = new Criteria(Column.getColumn(SMART_CARD_VS_POLICY, "POLICY_ID"), policyIds.toArray(), 8);

            DataObject dataObject = DBUtil.getPersistenceLite().get(SMART_CARD_VS_POLICY, configCriteria);
            Iterator iterator = dataObject.getRows(SMART_CARD_VS_POLICY);
            while (iterator.hasNext()) {
                Row smartCardRow = (Row) iterator.next();
                Long smartCardId = (Long) smartCardRow.get(SMARTCARD_ID);
                delteSmartCardIds.add(smartCardId);
            }

            // Mapping rows are deleted first and the details rows after, one call per collected
            // id; a card with several mapping rows appears once per row and is passed to the
            // delete more than once.
            DBUtil.getPersistenceLite().delete(configCriteria);
            for (int i = 0; i < delteSmartCardIds.size(); i++) {
                deleteSmartCardDetails(delteSmartCardIds.get(i));
            }
        } catch (Exception e) {
            // A failure part way through is printed, so the mapping rows may already be gone while
            // some details rows remain.
            e.printStackTrace();
        }
    }

    /**
     * To fetch enabled smart card list across all policies
     *
     * @return
     */
    public static ArrayList<Hashtable> getEnabledSmartCardList() {
        // Same result shape as the per-policy version but with only the enabled condition, while
        // still joining to the mapping table; isAnySmartCardConfigEnabled relies on it.
        ArrayList<Hashtable> smartCardList = new ArrayList<Hashtable>();
        try {
            SelectQuery smartCardQuery = new SelectQueryImpl(Table.getTable(SMART_CARD_DETAILS));
            Criteria enabledCriteria = new Criteria(Column.getColumn(SmartCardConfigHandler.SMART_CARD_DETAILS, IS_ENABLED), Boolean.TRUE, 0);
            Join policyMappingRelJoin = new Join(SmartCardConfigHandler.SMART_CARD_DETAILS, SmartCardConfigHandler.SMART_CARD_VS_POLICY, new String[]{SmartCardConfigHandler.SMARTCARD_ID}, new String[]{SmartCardConfigHandler.SMARTCARD_ID}, 2);
            smartCardQuery.addJoin(policyMappingRelJoin);
            smartCardQuery.setCriteria(enabledCriteria);
            smartCardQuery.addSelectColumn(Column.getColumn(null, "*"));
            // The same null-value rules as in the per-policy list apply to each row put into the
            // Properties.
            DataObject dataObj = DBUtil.getPersistenceLite().get(smartCardQuery);
            Iterator iterator = dataObj.getRows(SmartCardConfigHandler.SMART_CARD_DETAILS);
            while (iterator.hasNext()) {
                Row r = (Row) iterator.next();
                Properties prop = new Properties();
                Long smartCardId = (Long) r.get(SmartCardConfigHandler.SMARTCARD_ID);
                prop.put(SmartCardConfigHandler.SMARTCARD_ID, smartCardId);
                prop.put(SmartCardConfigHandler.CERTIFICATE_NAME, (String) r.get(SmartCardConfigHandler.CERTIFICATE_NAME));
                prop.put(CA_NAME, (String) r.get(CA_NAME));
                prop.put(EXPIRES_ON, new Date(((Long) r.get(EXPIRES_ON))));
                prop.put(CRETIFICATE_MAPPING_ATTRIBUTE, (String) r.get(CRETIFICATE_MAPPING_ATTRIBUTE));
                prop.put(AD_MAPPING_ATTRIBUTE, (String) r.get(AD_MAPPING_ATTRIBUTE));
                if (r.get(OCSP_SERVER_NAME) != null && r.get(OCSP_SERVER_PORT) != null) {
                    prop.put(OCSP_SERVER_NAME, (String) r.get(OCSP_SERVER_NAME));
                    prop.put(OCSP_SERVER_PORT, (Integer) r.get(OCSP_SERVER_PORT));
                }
                prop.put(IS_ENABLED, (Boolean) r.get(IS_ENABLED));
                smartCardList.add(prop);
            }

        } catch (Exception e) {
            // Logged and swallowed, so a failed query looks the same to callers as no enabled
            // card.
            logger.log(Level.INFO, " ", e);
        }
        return smartCardList;
    }

    /**
     * Check whether SCA is enabled in policy or not
     *
     * @param policyID
     * @return
     */
    public static boolean isSCAEnabledForPolicy(Long policyID) {

        try {
            // True when the policy has an enabled SSPMFASettings row for the smart-card
            // authenticator in the product-login module; any exception also yields false.
            Criteria criteria = new Criteria(Column.getColumn("SSPMFASettings", "AUTHENTICATOR_ID"), MFAConfigurationHandler.SMART_CARD_VERIFICATION_ID, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("SSPMFASettings", "POLICY_ID"), policyID, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("SSPMFASettings", "IS_ENABLED"), Boolean.TRUE, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("SSPMFASettings", "MODULE_ID"), MFAConstants.MFAAccessModule.PRODUCT_LOGIN_MODULE_ID, 0));
            DataObject dataObject = DBUtil.getPersistenceLite().get("SSPMFASettings", criteria);
            if (dataObject.isEmpty()) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * To associate all smart card configurations to the newly created policy if
     * user select clone option
     *
     * @param oldPolicyID
     * @param newPolicyId
     */
    public static void cloneSmartCardDetails(Long oldPolicyID, Long newPolicyId) {
        // Reads the old policy's cards with raw expiry values and inserts a new details row and
        // mapping row for each under the new policy, so the clones get new ids and do not share
        // rows with the old policy.
        JSONArray smartCardDetails = getSmartCardDetails(oldPolicyID, false);
        try {
            for (int i = 0; i < smartCardDetails.length(); i++) {
                // Each copy keeps name, DN, file, alias, expiry, enabled flag and any complete
                // OCSP pair, while the mapping attributes revert to the defaults inside
                // addSmartCardDetails.
                addSmartCardDetails(newPolicyId, smartCardDetails.getJSONObject(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns policy id to which particular smart card configuration associated
     *
     * @param smartCardId
     * @return
     */
    public static Long getPolicyId(Long smartCardId) {

        try {

            // Looks up mapping rows for the card; when more than one exists, only the first row
            // the iterator returns is used.
            Criteria configCriteria = new Criteria(Column.getColumn(SMART_CARD_VS_POLICY, "SMARTCARD_ID"), smartCardId, 0);
            DataObject dataObject = DBUtil.getPersistenceLite().get(SMART_CARD_VS_POLICY, configCriteria);
            // Both this check and the iterator check return null when no mapping exists;
            // exceptions also end in null.
            if (dataObject.isEmpty()) {
                return null;
            }

            Iterator iterator = dataObject.getRows(SMART_CARD_VS_POLICY);
            if (!iterator.hasNext()) {
                return null;
            }
            Row row = (Row) iterator.next();

            return (Long) row.get("POLICY_ID");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Based on the smart card selection to factor authentication value to be
     * set for client auth attribute and restart option to be shown or not
     *
     * @param policyId
     * @param isTfaMapped
     * @param newClientAuth
     * @throws Exception
     */
    public static void updateClientAuth(Long policyId, boolean isTfaMapped, String newClientAuth) throws Exception {
        // Current SSL client-auth setting; the value written below is always "want" or "false",
        // never newClientAuth itself.
        String clientAuthValue = SSLHandler.getClientAuthValue();

        boolean isClientAuthChanged = false;
        // When the authenticator is mapped and the current value differs from the request, client
        // auth becomes "want"; the comparison ignores case.
        if (isTfaMapped && !clientAuthValue.equalsIgnoreCase(newClientAuth)) {
            //setClientAuth
            SSLHandler.setClientAuthValue("want");
            isClientAuthChanged = true;
        } else if (!isTfaMapped && clientAuthValue != null && !clientAuthValue.equalsIgnoreCase(newClientAuth)) {
            if (!SmartCardHandler.isSmartCardEnabled()) {
                SSLHandler.setClientAuthValue("false");
                isClientAuthChanged = true;
            }
        }

        // For example, with the initial value "false", current "false", mapped and request "want":
        // the setting changes to "want", the request differs from the initial value, and the flag
        // becomes true.
        if ((isClientAuthChanged && !newClientAuth.equalsIgnoreCase(initialClientAuthVal)) || (isTfaMapped && !newClientAuth.equalsIgnoreCase(initialClientAuthVal))) {
            setIsRestartRequired(true);
        }

        // Because && binds tighter than ||, this clears the flag when unmapped with no initial
        // value, when the request equals the initial value, or when unmapped with nothing changed,
        // and it overrides the line above.
        if (!isTfaMapped && initialClientAuthVal == null || (newClientAuth.equalsIgnoreCase(initialClientAuthVal)) || (!isTfaMapped && !isClientAuthChanged)) {
            setIsRestartRequired(false);
        }

    }

    /**
     * To fetch count of tfa mapped for smart card
     *
     * @return
     * @throws DataAccessException
     */
    public static int getTfaAssociatedScaCount() throws DataAccessException {
        // Counts enabled smart-card rows in the product-login module across all policies; unlike
        // most methods here, a DataAccessException reaches the caller.
        Criteria criteria = new Criteria(Column.getColumn("SSPMFASettings", "AUTHENTICATOR_ID"), MFAConfigurationHandler.SMART_CARD_VERIFICATION_ID, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("SSPMFASettings", "IS_ENABLED"), Boolean.TRUE, 0));
        criteria = criteria.and(new Criteria(Column.getColumn("SSPMFASettings", "MODULE_ID"), MFAConstants.MFAAccessModule.PRODUCT_LOGIN_MODULE_ID, 0));
        DataObject dataObject = DBUtil.getPersistenceLite().get("SSPMFASettings", criteria);
        int count = 0;
        // Rows are counted by walking the iterator, since no row count is read from the
        // DataObject.
        if (!dataObject.isEmpty()) {
            Iterator it = dataObject.getRows("SSPMFASettings");
            while (it.hasNext()) {
                count++;
                it.next();
            }
        }
        return count;
    }

    /**
     * To check whether SCA mapped for Tfa in any one of the policy
     *
     * @return
     * @throws DataAccessException
     */
    public static boolean isSmartCardAssociatedForTFA() throws DataAccessException {
        // Uses the same conditions as getTfaAssociatedScaCount, so it is true exactly when that
        // count would be above zero.
        Criteria criteria = new Criteria(Column.getColumn("SSPMFASettings", "AUTHENTICATOR_ID"), MFAConfigurationHandler.SMART_CARD_VERIFICATION_ID, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("SSPMFASettings", "IS_ENABLED"), Boolean.TRUE, 0));
        criteria = criteria.and(new Criteria(Column.getColumn("SSPMFASettings", "MODULE_ID"), MFAConstants.MFAAccessModule.PRODUCT_LOGIN_MODULE_ID, 0));
        DataObject dataObject = DBUtil.getPersistenceLite().get("SSPMFASettings", criteria);
        if (!dataObject.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * To check whether any enabled SCA is configured or not
     *
     * @return
     */
    public static boolean isAnySmartCardConfigEnabled() {
        // Any enabled card mapped to any policy is enough; a failed query returns an empty list
        // and so false.
        ArrayList<Hashtable> enabledSmartCardList = getEnabledSmartCardList();
        if (enabledSmartCardList.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Toggles one card of a policy and keeps the policy's smart-card authenticator in step with
     * whether any card stays enabled; every failure is an exception whose message is a key.
     */
    public static boolean enableDisableSCA(Long policyId, Long configId, Long authId, boolean isEnabled) throws Exception {
        List<Long> assosiatedPolicies = new ArrayList<Long>();
        assosiatedPolicies.add(policyId);
        // Fetched before the toggle, so the size is the number of enabled cards the policy had
        // before this change.
        ArrayList<Hashtable> enabledSmartCardList = SmartCardConfigHandler.getEnabledSmartCardList(policyId);
        // Disabling when only one enabled card remains and the authenticator is in use for the
        // policy is refused, and nothing is changed.
        if (!isEnabled && enabledSmartCardList.size() == 1 && MFAConfigurationHandler.isAuthenticatorInUse(assosiatedPolicies, authId)) {
            throw new Exception("adssp.config.selfservice.identity_ver.status.cannot_disable");
        } else {
            if (SmartCardHandler.enableDisableSmartCardConfig(configId, isEnabled)) {
                // Disabling the last enabled card also disables the authenticator configuration
                // for the policy.
                if (!isEnabled && enabledSmartCardList.size() == 1) {
                    MFAConfigurationHandler.disableConfiguration(authId, assosiatedPolicies);
                } else if (isEnabled && enabledSmartCardList.size() < 1) {
                    MFAConfigurationHandler.updateIdentityDetail(policyId, authId, "SSPEnrollmentSettings", isEnabled);
                }
            } else {
                // The handler reported that the toggle failed, so the authenticator settings above
                // are left untouched.
                throw new Exception("ads.admin.logon_settings.smartcard_settings.enable_disable_failed");
            }
        }
        return true;
    }
}
