/*
 * Keeps certificate authority records in the DspWgCACertList table, along with their certificate
 * and keystore files in the file store, and links them to the DspWgMITMConfig rows that point
 * gateway sources at a CA. Lookups read one row by CA_ID or CA_NAME. Deletion removes the .cer
 * file, then the keystore whose name comes from the .cer name, then the row. changeCA moves every
 * config row from one CA to another and re-syncs each gateway before it deletes the old CA. Expiry
 * checks open the keystore with the password from CasbSecureParams and read the certificate under
 * alias "cacertss". Two instance methods build JSON for the UI forms.
 */
package com.calvodex.dsp.casb.component.config.ca;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.casb.component.common.CasbSecureParams;
import com.calvodex.dsp.casb.component.config.src.WebGateway;
import com.calvodex.dsp.casb.component.config.src.WebGatewayManager;
import com.calvodex.dsp.casb.component.config.src.WebGatewayUtil;
import com.calvodex.dsp.casb.constants.CasbPath;
import com.calvodex.dsp.casb.constants.enumeration.CAKeySize;
import com.calvodex.dsp.casb.constants.enumeration.CertSignAlgo;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;
import com.calvodex.dsp.casb.utils.CasbHttpUtils;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterFileStoreBase;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;
import com.calvodex.dsp.framework.zcp.impl.utils.FileStoreManager;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.json.JSONObject;

public class CAManager {
    //Manager class to handle CA related activities
    private static final Logger LOGGER = Logger.getLogger("CPLogger");
  	public static final String DEFAULT_CA_CERTNAME = "CalvoDexSelfGeneratedCACertificate";

  	/**
  	 * INSTANCE is created lazily through the holder idiom: the JVM initialises InstanceHolder on
  	 * the first call, so it is built once without locking. Only getDefaultValuesForNewCA and
  	 * getCADetailsForRegenerate need the instance; every other method is static.
  	 */
  	public static CAManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        public static final CAManager INSTANCE = new CAManager();
    }
    
    /**
     * The map uses CA_NAME as both key and value, so it works as a set of names. Rows with the
     * same name collapse into one entry, and an empty table gives an empty map.
     */
    public static Map<String, String> getCACertList() throws DataAccessException {
        DataObject  cacertObj = DBUtils.getPersistence().get("DspWgCACertList", (Criteria) null);
        Iterator rows = cacertObj.getRows("DspWgCACertList");
        Map<String, String> caList = new HashMap<>();
        while (rows.hasNext()) {
            Row caRow = (Row) rows.next();
            caList.put((String) caRow.get("CA_NAME"), (String) caRow.get("CA_NAME"));
        }
        return caList;
    }
    
    /**
     * Reads CA_NAME from the row with this CA_ID. The caller must pass an ID that exists, because
     * the row and its column value are dereferenced without a check.
     */
    public static String getCAName(Long caID) throws DataAccessException {
        Criteria crit = new Criteria(Column.getColumn("DspWgCACertList", "CA_ID"), caID, QueryConstants.EQUAL);
        DataObject dObj = DBUtils.getPersistence().get("DspWgCACertList", crit);
        Row row = dObj.getRow("DspWgCACertList");
        String caName = row.get("CA_NAME").toString();
        return caName;   
    }

    /**
     * CA_CERT_NAME is the file name under CasbPath.certificate. Other methods also turn it into
     * the keystore name by replacing "-cacert.cer" with ".jks".
     */
    public static String getCACertFileName(Long caID) throws DataAccessException {
        Criteria crit = new Criteria(Column.getColumn("DspWgCACertList", "CA_ID"), caID, QueryConstants.EQUAL);
        DataObject dObj = DBUtils.getPersistence().get("DspWgCACertList", crit);
        Row row = dObj.getRow("DspWgCACertList");
        String caCertFileName = row.get("CA_CERT_NAME").toString();
        return caCertFileName;    
    }

    /**
     * inputJson must hold oldCAID and newCAID as numbers. Each config row on the old CA gets the
     * new CA_ID and a CERT_PATH built from CasbPath.certificate plus the new CA's file name. This
     * is the same folder that deleteCA and downloadCACert use.
     */
    public static void changeCA(JSONObject inputJson) throws Exception {
        LOGGER.info("Casb - changeCA - "+ inputJson);
        Long oldCAID = inputJson.getLong("oldCAID");
        Long newCAID = inputJson.getLong("newCAID");
        Criteria critCert = new Criteria(Column.getColumn("DspWgMITMConfig", "CA_ID"), oldCAID, QueryConstants.EQUAL);
        DataObject dObjCert = DBUtils.getPersistence().get("DspWgMITMConfig", critCert);
        Iterator rows = dObjCert.getRows("DspWgMITMConfig");
        while (rows.hasNext()) {
        	Row certRow = (Row) rows.next();
            Row caRow = WebGatewayUtil.getCARow(newCAID);
            Long sourceId = (Long) certRow.get("SOURCE_ID");
            LOGGER.info("Casb - changeCA - sourceId "+ sourceId);
            String[] columnKeys = {"CA_ID", "CERT_PATH"};
            Object[] columnValues = {newCAID, CasbPath.certificate + caRow.get("CA_CERT_NAME").toString()};
            WebGatewayUtil.updateServerObject(certRow, "CERT_ID", columnKeys, columnValues);
        
            // Stamps the source's version row with the current time in CA_UPDATE_TIME before the
            // gateway is synced.
            Row syncTimeRow = WebGatewayUtil.getVersionRow(sourceId);
            String[] versionColumnKeys = {"CA_UPDATE_TIME"};
            Object[] versionColumnValues = {System.currentTimeMillis()};
            WebGatewayUtil.updateServerObject(syncTimeRow, "SYNC_ID", versionColumnKeys, versionColumnValues);

            // The manager is reinitialised on every pass, before the gateway object for this
            // source is looked up and synced.
            WebGatewayManager.initialize(null);
            WebGateway gatewayObj = WebGatewayManager.getWebGatewayObject(sourceId);
            gatewayObj.sync();
        }
        // The old CA is deleted only after every row has been moved. If a sync throws, this line
        // is never reached and the old CA stays. If no row used oldCAID, the loop is skipped and
        // the old CA is deleted at once.
        deleteCA(oldCAID);
    }

    /**
     * The CA is removed without checking whether any row still uses it; checkAndDeleteCA adds that
     * check. Files are deleted before the row. The keystore name is derived from the .cer name,
     * for example "corp-cacert.cer" becomes "corp.jks".
     */
    private static void deleteCA(Long caId) throws Exception {
        Criteria deleteCrit = new Criteria(Column.getColumn("DspWgCACertList", "CA_ID"), caId, QueryConstants.EQUAL);
        DataObject dObj = DBUtils.getPersistence().get("DspWgCACertList", deleteCrit);
        Row caRow = dObj.getRow("DspWgCACertList");
        String fileName = caRow.get("CA_CERT_NAME").toString();
        AdapterFileStoreBase fileStore = FileStoreManager.getFileStore();
        fileStore.deleteFile(CasbPath.certificate+fileName, CasbPath.certificate);
        fileStore.deleteFile(CasbPath.keyStore+fileName.replace("-cacert.cer", ".jks"), CasbPath.keyStore);
        DBUtils.getPersistence().delete(deleteCrit);       
    }

    /**
     * Returns null instead of throwing when the lookup fails, whether no row matched or the query
     * failed. The error is logged at INFO.
     */
    public static Long getCAID(String caName) {
        Long caID = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("DspWgCACertList", "CA_NAME"), caName, QueryConstants.EQUAL);
            DataObject dObj = DBUtils.getPersistence().get("DspWgCACertList", crit);
            Row row = dObj.getRow("DspWgCACertList");
            caID = Long.parseLong(row.get("CA_ID").toString());
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
        }
        return caID;
    }
    
    /**
     * certDetails must hold CA_CERT_NAME, CA_NAME, CA_KEYSIZE (int), CA_SIGNATURE_ALGO_OBJ and
     * CA_EXPIRY_DATE (long). CA_ID is not set here. It is read back from the row after update(),
     * so it holds whatever ID the persistence layer assigned.
     */
    public static Long addCAEntryinDB(JSONObject certDetails) throws DataAccessException {
        DataObject caObj =  DBUtils.getPersistence().get("DspWgCACertList", (Criteria) null);
        Row caRow = new Row("DspWgCACertList");
        caRow.set("CA_CERT_NAME", certDetails.get("CA_CERT_NAME").toString());
        caRow.set("CA_NAME", certDetails.get("CA_NAME").toString());
        caRow.set("CA_KEYSIZE", certDetails.getInt("CA_KEYSIZE"));
        caRow.set("CA_SIGNATURE_ALGO_OBJ", certDetails.get("CA_SIGNATURE_ALGO_OBJ").toString());
        caRow.set("CA_EXPIRY_DATE", certDetails.getLong("CA_EXPIRY_DATE"));
        caObj.addRow(caRow);
        DBUtils.getPersistence().update(caObj);
        return (Long) caRow.get("CA_ID");
    }
    
    /**
     * Deletes only when getAgentList finds no server for this CA. Otherwise it throws with the
     * message "CA Certificate mapped to a Server", and nothing is removed.
     */
    public static void checkAndDeleteCA(Long caID) throws Exception {
        LOGGER.info("Casb - deleteCACert - " + caID);
        List<String> configuredServersList = WebGatewayUtil.getAgentList(caID);
        if (configuredServersList.size() == 0) {
            deleteCA(caID);
        } else {    
            throw new Exception("CA Certificate mapped to a Server");
        }
    }

    /**
     * Streams the stored .cer file as a download under its own file name. The content type is
     * passed as one pipe-joined string of three MIME types.
     */
    public static void downloadCACert(Long caID, HttpServletResponse response) throws Exception {
        Criteria critCa = new Criteria(Column.getColumn("DspWgCACertList", "CA_ID"), caID, QueryConstants.EQUAL);
        DataObject dObjCa = DBUtils.getPersistence().get("DspWgCACertList", critCa);
        Row caRow = dObjCa.getRow("DspWgCACertList");
        String caCertName = caRow.get("CA_CERT_NAME").toString();
        AdapterFileStoreBase fileStore = FileStoreManager.getFileStore();
        CasbHttpUtils.sendFileInResponse(fileStore.getInputStream(CasbPath.certificate, CasbPath.certificate + caCertName), caCertName, "application/pkix-cert|application/x-x509-ca-cert|application/x-unknown-mime-type" , response);
    }
    
   /**
    * The defaults are a five-year, zero-month validity plus the enum defaults for key size and
    * signature algorithm. fixedData holds the full option lists for the two dropdowns. If a put
    * fails, the error is logged and the partly filled object is returned.
    */
   public JSONObject getDefaultValuesForNewCA(String caName) {
	   JSONObject resultJson = new JSONObject();
	   try{
		   resultJson.put("CA_NAME", caName);
		   resultJson.put("CA_KEYSIZE", CAKeySize.getDefaultJsonForUI());   
		   resultJson.put("CA_SIGNATURE_ALGO_OBJ", CertSignAlgo.getDefaultJsonForUI());
		   resultJson.put("CA_EXPIRY_DATE_YEAR", 5); 
		   resultJson.put("CA_EXPIRY_DATE_MONTH", 0);
		   JSONObject fixedData = new JSONObject();
		   fixedData.put("sign_algo_dd", CertSignAlgo.getFullJsonForUI());
		   fixedData.put("keysize_dd", CAKeySize.getFullJsonForUI());
		   resultJson.put("fixedData", fixedData);
	   }
	   catch(Exception ex)
	   {
		   LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
	   }
	   return resultJson;
   }
   
   /**
    * Rebuilds the form values from the stored certificate itself, except OLD_CA_NAME, which comes
    * from the database row. Any failure is logged and returns whatever keys were already added.
    * The keystore stream is closed in every case.
    */
   public JSONObject getCADetailsForRegenerate(Long caID) {
        InputStream localCertIn = null;
        JSONObject returnJson = new JSONObject();
        String fileName = null;
        String old_ca_name = null;
        try {
            old_ca_name = getCACertFileName(caID);
            returnJson.put("OLD_CA_NAME", getCAName(caID));
            fileName = old_ca_name.replace("-cacert.cer", ".jks");
            AdapterFileStoreBase fileStore = FileStoreManager.getFileStore();
            localCertIn = fileStore.getInputStream(CasbPath.keyStore, CasbPath.keyStore+fileName);
            KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
            keystore.load(localCertIn, CasbSecureParams.getCaKey().toCharArray());
            X509Certificate certificate = (X509Certificate) keystore.getCertificate("cacertss");
            X500Name x500name = new JcaX509CertificateHolder(certificate).getIssuer();
            RDN rdn;
            // The displayed name is taken from the issuer's first CN and falls back to the first
            // OU. If the issuer has neither, the array access throws, the catch handles it, and
            // CA_NAME is left out.
            if (x500name.getRDNs(BCStyle.CN).length > 0) {
                rdn = x500name.getRDNs(BCStyle.CN)[0];
            } else {
                rdn = x500name.getRDNs(BCStyle.OU)[0];
            }
            returnJson.put("CA_NAME",IETFUtils.valueToString(rdn.getFirst().getValue()));            
            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setTime(certificate.getNotBefore());
            Calendar endCalendar = Calendar.getInstance();
            endCalendar.setTime(certificate.getNotAfter());
            // The validity is counted in calendar months, ignoring days. Say the start is in month
            // index 2 of year Y and the end is in month index 0 of year Y+5. Then diffYear is 5
            // and diffMonth is 60 + 0 - 2 = 58, which gives 4 years and 10 months.
            long diffYear = endCalendar.get(Calendar.YEAR) - startCalendar.get(Calendar.YEAR);
            long diffMonth = diffYear * 12 + endCalendar.get(Calendar.MONTH) - startCalendar.get(Calendar.MONTH);
            returnJson.put("CA_EXPIRY_DATE_MONTH",(diffMonth % 12));
            returnJson.put("CA_EXPIRY_DATE_YEAR",(diffMonth / 12));
            PublicKey publicKey = certificate.getPublicKey();
            // The key size is the bit length of the RSA modulus. A key that is not RSA makes the
            // cast throw, so the method returns partial JSON.
            returnJson.put("CA_KEYSIZE", CAKeySize.getJsonForUI(((RSAPublicKey) publicKey).getModulus().bitLength()));
            returnJson.put("CA_SIGNATURE_ALGO_OBJ", CertSignAlgo.getJsonForUI(certificate.getSigAlgName()));
            JSONObject fixedData = new JSONObject();
            fixedData.put("sign_algo_dd", CertSignAlgo.getFullJsonForUI());
            fixedData.put("keysize_dd", CAKeySize.getFullJsonForUI());
            returnJson.put("fixedData", fixedData);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
            return returnJson;
        } finally {
            CasbCommonUtils.checkAndClose(localCertIn);
        }
        return  returnJson;
   }

   /**
    * A certificate that is expired or not yet valid raises "CERT_EXPIRED". A null certificate,
    * which getCertficateOfCaId returns on any load failure, raises "INVALID_CERT" through the
    * NullPointerException. Other exceptions are only logged, and the method returns normally.
    */
   public static void checkForCACertExpiry(Long caid) throws Exception {
       try {
            X509Certificate certificate = getCertficateOfCaId(caid);
            certificate.checkValidity();
       }  
       catch(CertificateNotYetValidException | CertificateExpiredException e) {
            throw new Exception("CERT_EXPIRED");
       }
       catch(NullPointerException e) {
           throw new Exception("INVALID_CERT");
       }
       catch (Exception ex) {
           LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
       }
   }

   /**
    * Checks only the CAs that a config row references. The day count uses ChronoUnit.DAYS.between,
    * which keeps whole days only, so 10 days and 23 hours counts as 10 and is included. A
    * certificate that has already expired gives a negative count and is also listed. The first
    * failure ends the loop, and the entries gathered so far are returned.
    */
   public static List<Map<String, Object>> getCertsAboutToExpire() {
       List<Map<String, Object>> certLists = new ArrayList<>();
       Map<String, Object> certMap = null;
       try {
            for(Long caid : getMappedCAList()) {
                X509Certificate certificate = getCertficateOfCaId(caid);
                Date certExpiryDate = certificate.getNotAfter();
                Date today = new Date(System.currentTimeMillis());
                long daysInBetween = ChronoUnit.DAYS.between(today.toInstant(), certExpiryDate.toInstant());
                if(daysInBetween <= 10) {
                    certMap = new HashMap<>();
                    certMap.put("CA_NAME", getCAName(caid));
                    certMap.put("DAYS_TO_EXPIRE", daysInBetween);
                    certMap.put("AGENT_LIST", WebGatewayUtil.getAgentList(caid));
                    certLists.add(certMap);
                }
            }
       }
       catch(Exception e) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
       }
       return certLists;
   }

   /**
    * Returns null when the row, file store, keystore load or alias lookup fails. Callers must
    * expect null.
    */
   private static X509Certificate getCertficateOfCaId(Long caid) {
        InputStream localCertIn = null;
        String fileName = null;
        X509Certificate certificate = null;
        try {
            fileName = getCACertFileName(caid).replace("-cacert.cer", ".jks");
            AdapterFileStoreBase fileStore = FileStoreManager.getFileStore();
            localCertIn = fileStore.getInputStream(CasbPath.keyStore, CasbPath.keyStore+fileName);
            KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
            keystore.load(localCertIn, CasbSecureParams.getCaKey().toCharArray());
            certificate = (X509Certificate) keystore.getCertificate("cacertss");
        } catch (Exception e) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
            return certificate;
        } finally {
            CasbCommonUtils.checkAndClose(localCertIn);
        }
        return  certificate;
   }

   /**
    * The NOT_EQUAL-null criteria selects config rows that have a CA_ID. The set removes duplicates
    * when several sources share one CA, and a query failure gives an empty set.
    */
   public static Set<Long> getMappedCAList() {
        Set<Long> caIds = new HashSet<>();
        try {
            Criteria critCert = new Criteria(Column.getColumn("DspWgMITMConfig", "CA_ID"), null, QueryConstants.NOT_EQUAL);
            DataObject dObjCert = DBUtils.getPersistence().get("DspWgMITMConfig", critCert);
            Iterator rows = dObjCert.getRows("DspWgMITMConfig");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                caIds.add((Long) row.get("CA_ID"));
            }
        } catch (DataAccessException e) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
        }
        return caIds;
   }

   /**
    * Each name is turned back into an ID and deleted without checking mappings. The first
    * exception stops the loop, so the remaining CAs stay in place.
    */
   public static void deleteAllCAs() {
        try {
            Map<String, String> caList = getCACertList();
            for (Map.Entry<String, String> entry : caList.entrySet()) {
                Long caID = CAManager.getCAID((String) entry.getValue().toString());
                deleteCA(caID);
            }
        }
        catch (Exception ex) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
        }
   }

   /**
    * Returns TRUE only when CA_NAME matches an existing name and differs from OLD_CA_NAME. Without
    * OLD_CA_NAME the fallback "/" is used for the comparison. When CA "A" is edited and keeps the
    * name "A", the result is FALSE.
    */
   public  static Boolean isDupCaName(JSONObject inputJson) throws DataAccessException {
        String newCaName = inputJson.getString("CA_NAME");
        String oldCaName = inputJson.optString("OLD_CA_NAME","/");
        Map<String, String> caList = getCACertList();    
        for (Map.Entry<String, String> entry : caList.entrySet()) {
            if ( newCaName.equals( entry.getValue().toString()) && !newCaName.equals(oldCaName) ) 
            {
                return Boolean.TRUE;
            }
        } 
        return Boolean.FALSE;
   }

}
