/*
 * Keeps named secret values in the CasbSecureParams table, one PARAM_NAME/PARAM_VALUE row per
 * name, and creates them on first read. The getters read a row and, if none exists, generate and
 * insert a value and then read it back. CK_KEY and CA_KEY are generated together as random
 * strings, while DSP_KEY comes from the server utils adapter chosen by ImplSwitcher. The
 * synchronized getters and regenerateDSPKey share the class lock, so two of them cannot both find
 * a key missing and insert it at once within one JVM. The getters log failures and return null;
 * regenerateDSPKey and getEncApiKey let exceptions reach the caller.
 */
package com.calvodex.dsp.casb.component.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;
import com.calvodex.dsp.framework.zcp.impl.ImplSwitcher;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterServerUtilsBase;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;

import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CasbSecureParams {

    private static final Logger LOGGER = Logger.getLogger("CPLogger");
    /**
     * Alphabet for genKey: 26 uppercase letters and 10 digits, 36 characters in all.
     */
    public static final String ALPHA_NUMERIC_STRING = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    public static final String CK_KEY = "CK_KEY";
    public static final String CA_KEY = "CA_KEY";
    public static final String DSP_KEY = "DSP_KEY";

// GET METHODS

    public static synchronized String getCaKey() {
        try {
            String value = getSecureParams(CA_KEY);
            if (value == null) {
                // Creates both CK_KEY and CA_KEY, not only the missing one, then reads again. If
                // the insert failed, setSecureParams has only logged it, so the second read
                // returns null.
                setKeystorePass();
                value = getSecureParams(CA_KEY);
            }
            return value;
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
        }
        return null;
    }

    public static synchronized String getCkKey() {
        try {
            String value = getSecureParams(CK_KEY);
            if (value == null) {
                setKeystorePass();
                value = getSecureParams(CK_KEY);
            }
            return value;
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
        }
        return null;
    }


    private static void setKeystorePass() {
        LOGGER.info("Casb - setKeystorePass");
        // Each key is "CASB" plus 15 random characters, 19 characters in all.
        String ck_key = genKey(ALPHA_NUMERIC_STRING, 15);
        String ca_key = genKey(ALPHA_NUMERIC_STRING, 15);
        
        setSecureParams(CK_KEY, ck_key);
        setSecureParams(CA_KEY, ca_key);
        
        // Only the strings returned by hideToSecure go to the log, never the raw keys.
        String maskedCKKey = CasbCommonUtils.hideToSecure(ck_key, 4, 4);
        String maskedCAKey = CasbCommonUtils.hideToSecure(ca_key, 4, 4);
        LOGGER.info("Casb - setKeystorePass - ck_key - " + maskedCKKey);
        LOGGER.info("Casb - setKeystorePass - ca_key - " + maskedCAKey);
    }

    public static synchronized String getDSPKey() {
        try {
            String value = getSecureParams(DSP_KEY);
            if (value == null) {
                // The adapter chosen by ImplSwitcher generates the value. It is stored and then
                // read back, so the value returned is the one held in the table.
                setSecureParams(DSP_KEY, ((AdapterServerUtilsBase) ImplSwitcher.getInstance(AdapterServerUtilsBase.class)).generateDSPKey());
                value = getSecureParams(DSP_KEY);
            }
            return value;
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
        }
        return null;
    }
    
    public static synchronized String regenerateDSPKey(String oldAccessKey) throws Exception {
            // The adapter derives the new key from oldAccessKey. updateSecureParams overwrites the
            // stored row and throws if that fails, so a new value is returned only after it has
            // been written.
            updateSecureParams(DSP_KEY, ((AdapterServerUtilsBase) ImplSwitcher.getInstance(AdapterServerUtilsBase.class)).regenerateDSPKey(oldAccessKey));
                return getSecureParams(DSP_KEY);
    }
    
    public static String getEncApiKey(String alias) throws Exception {
        // Goes through getDSPKey, so the DSP key is created here if absent, and null is passed to
        // the adapter if that lookup failed.
        String dspKey = getDSPKey();
        return ((AdapterServerUtilsBase) ImplSwitcher.getInstance(AdapterServerUtilsBase.class)).generateEncApiKey(dspKey, alias);
    }

// ASSIANATION OF ADD KEYS TO CASB DBS

    public static String genKey(String string, int length) {
        StringBuilder sb = new StringBuilder();
        sb.append("CASB");
        // Runs exactly length times; a length of zero returns just "CASB".
        while (length-- != 0) {
            // nextDouble lies in [0, 1), so scaling by the alphabet length gives an index from 0
            // to length minus one. With 36 characters, 0.5 maps to index 18, which is 'S'.
            int character = (int) (new SecureRandom().nextDouble() * string.length());
            sb.append(string.charAt(character));
        }
        return sb.toString();
    }


    /**
     * Public entry point that stores a fresh random genKey value under the given name.
     */
    public static void setSecureParams(String Key) {
        String value = genKey(ALPHA_NUMERIC_STRING, 15);
        setSecureParams(Key, value);
    }

    private static void setSecureParams(String key, String value) {
        try {
            // Builds a one-row data object and inserts it through add. Any error is logged and
            // swallowed, so callers find out only by reading the name back.
            DataObject dobj = new WritableDataObject();
            Row row = new Row("CasbSecureParams");
            row.set("PARAM_NAME", key);
            row.set("PARAM_VALUE", value);
            dobj.addRow(row);
            DBUtils.getPersistence().add(dobj);
            LOGGER.log(Level.INFO, "Casb - New Value set for CasbSecureParams  key : {0}", key);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
        }
    }
    
    private static void updateSecureParams(String key, String value) throws Exception {
        Persistence persistence = DBUtils.getPersistence();
        Criteria criteria = new Criteria(new Column("CasbSecureParams", "PARAM_NAME"), key, 12);
        // Loads the rows matching key, changes PARAM_VALUE on the first one, and writes the data
        // object back with update. Exceptions propagate.
        DataObject dataObject = persistence.get("CasbSecureParams", criteria);
        Row row = dataObject.getRow("CasbSecureParams");
        row.set("PARAM_VALUE", value);
        dataObject.updateRow(row);
        persistence.update(dataObject);
        LOGGER.log(Level.INFO, "Casb - New Regenerated Value set for CasbSecureParams  key : {0}", key);
    }

    public static Boolean isDspKeyGenerated() {
        String value;
        try {
            value = getSecureParams(DSP_KEY);
            // Only reads. Unlike getDSPKey it never generates a key, and a read failure also
            // counts as not generated.
            if (value == null) {
                return false;
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
            return false;
        }
        return true;
    }

    // Reads the stored value for the given param name; null if not present
    private static String getSecureParams(String key) throws Exception {
        DataObject sysParamDO = DBUtils.getPersistence().get("CasbSecureParams", new Criteria(Column.getColumn("CasbSecureParams", "PARAM_NAME"), key, 0));
        if (sysParamDO.isEmpty()) {
            return null;
        }
        // If several rows share the name, the first row's value is returned.
        String value = (String) sysParamDO.getFirstRow("CasbSecureParams").get("PARAM_VALUE");
        return value;
    }

}
