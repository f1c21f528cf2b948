/*
 * Holds the process-wide encrypt/decrypt implementation and the keys the server uses for stored
 * credentials, all in static state. getInstance or initializeELAED loads the implementation class
 * named in eventlog_configurations.conf, falling back to ELAEncryptDecryptImpl when that file
 * can't be read. It then caches the implementation's MSSQL master key and an enterprise key, which
 * is read from the SystemConfigurations table over plain JDBC and decrypted with that same
 * implementation. Key files are found through manage_key.conf, whose last line gives their path.
 * getSecureKey turns the cached enterprise key into SQL encrypt or decrypt expressions.
 */
package com.calvodex.ela.server.security.encryption;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.la.util.ResourceCheckerUtil;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.common.security.ELAEncryptDecryptImpl;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Facade class which is used to get the Product secure key which used to encrypt or decrypt the product credentials
 */
public class ELAEncryptionAPI {

    /**
     * Set before initialization runs, so a re-entrant getInstance call made during initialization
     * returns this instance instead of starting again.
     */
    private static ELAEncryptionAPI elaapi = null;
    /**
     * Shared implementation returned by getELAED; set once by initializeELAED, but get32BitKey
     * replaces it with a fresh instance.
     */
    private static ELAEncryptDecrypt elaEncryptDecrypt = null;
    /**
     * Decrypted enterprise key from the ELAED configuration row; getSecureKey embeds it in SQL and
     * loads it lazily while it is null.
     */
    private static String elaMasterKey = null;
    private static final Logger log = Logger.getLogger(ELAEncryptionAPI.class.getName());
    private static Properties dbProps = new Properties();
    private static final String home = System.getProperty("server.home");
    private static boolean isCustomEDClass = false;
    private static final boolean isWindows = System.getProperty("os.name").toLowerCase().indexOf("windows") != -1;
    /**
     * Stays null unless setMSSQLMasterKey received a value that passes isValid.
     */
    private static String mssqlMasterKey = null;

    // Flag used to decide whether to use old Decryption or not
    public static boolean useOldDecryption = false;
    // Flag used to decide whether to use Null based Decryption or not
    public static boolean useNullDecryption = false;

    /**
     * Returns a reference to the ELAEncryptionAPI Class
     *
     * @return ELAEncryptionAPI - Reference to the ELAEncryptionAPI class
     * @throws Exception
     */
    public static ELAEncryptionAPI getInstance() throws Exception {
        // Not synchronized itself; the one-time work happens in the synchronized initializeELAED,
        // which only loads the implementation while the field is still null.
        if (elaapi == null) {
            elaapi = new ELAEncryptionAPI();
            // Set ED-API
            initializeELAED();
        }
        return elaapi;
    }

    /**
     * Returns a reference to the implementation class
     *
     * @return ELAEncryptDecrypt
     */
    public ELAEncryptDecrypt getELAED() {
        return elaEncryptDecrypt;
    }

    public static void setELAKey(String key) {
        elaMasterKey = key;
    }

    public static String getELAKey() {
        return elaMasterKey;
    }

    /**
     * Order matters: the implementation must be assigned before getEnterpriseKey runs, because
     * that method decrypts through getInstance().getELAED(). Because elaapi is already set by
     * then, that nested getInstance call returns at once.
     */
    public static synchronized void initializeELAED() throws Exception {
        if (elaapi == null) {
            elaapi = new ELAEncryptionAPI();
        }
        if (elaEncryptDecrypt == null) {
            try {
                elaEncryptDecrypt = getEDClass();
                // Only the default implementation gets generateCryptographicKey called here;
                // custom implementations skip this step.
                if (elaEncryptDecrypt instanceof ELAEncryptDecryptImpl) {
                    elaEncryptDecrypt = (ELAEncryptDecryptImpl) elaEncryptDecrypt;
                    elaEncryptDecrypt.generateCryptographicKey();
                }
                // An empty, null or "null" master key is stored as null, so getMSSQLMasterKey
                // never returns such a value.
                setMSSQLMasterKey(elaEncryptDecrypt.getMSSQLMasterKey());
                setELAKey(getEnterpriseKey());
                log.info(" ## ELA ## Encryptor ## Decryptor ## - Class initialized successfully with "
                        + elaEncryptDecrypt.getClass().getName());
            } catch (Exception ex) {
                log.log(Level.SEVERE, "Exception while initializing ELA Cryptography." + ex.getMessage(), ex);
                ex.printStackTrace();
                ConsoleOut.println("Error: Exception while initializing ELA Cryptography. " + ex.toString());
                // The caller gets only a generic message; the original cause goes to the log and
                // the console.
                throwException("Error while initializing Cryptography for ELA.");
            }
        }
    }

    // Loads and returns the implementation class for the encrypt decrypt operations
    public static ELAEncryptDecrypt getEDClass() throws Exception {
        Object elaEDObj = null;
        String edClassName = null;
        try {
            // Get EncryptDecrypt implementation class name
            edClassName = getEDClassName();

            // Load class using context class loader
            elaEDObj = Thread.currentThread().getContextClassLoader().loadClass(edClassName).newInstance();
            if (!(elaEDObj instanceof ELAEncryptDecrypt)) {
                throw new Exception("Not a valid implementation Class for ELAEncryptDecrypt interface");
            }
        } catch (ClassNotFoundException cnfe) {
            ConsoleOut.println("\n Error : Place the jar file inside <ELA_HOME>/lib folder\n");
            cnfe.printStackTrace();
            throw cnfe;
        }
        return (ELAEncryptDecrypt) elaEDObj;
    }

    /**
     * Builds a separate throwaway instance and leaves the cached implementation alone; any failure
     * to load or create the class counts as a custom class, so the result is true.
     */
    public static boolean isCustomEDClassInUse() {
        Boolean isCustomEDInUse = false;
        try {
            Object elaEDObj = Thread.currentThread().getContextClassLoader().loadClass(getEDClassName()).newInstance();
            if (!(elaEDObj instanceof ELAEncryptDecryptImpl)) {
                isCustomEDInUse = true;
            }
        } catch (Exception ex) {
            log.log(Level.SEVERE, "Exception while getting ELAED class " + ex.getMessage(), ex);
            ex.printStackTrace();
            isCustomEDInUse = true;
        }
        return isCustomEDInUse;
    }

    // Returns the implementation class name, by reading the configuration file.
    public static String getEDClassName() throws Exception {
        String edClassName = "";
        String home = System.getProperty("server.home");

        String edFileName = home + File.separator + "conf" + File.separator + "eventlog_configurations.conf";

        // Canonical form resolves relative parts of server.home before the file is opened.
        File edConfFile = new File(edFileName).getCanonicalFile();
        Properties props = new Properties();
        try {
            props.load(new FileInputStream(edConfFile));
            edClassName = props.getProperty("encryptdecrypt.implementation");
        } catch (Exception ex) {
            log.log(Level.SEVERE, "Exception while getting ELAED Class Name. " + ex.getMessage(), ex);
            ex.printStackTrace();
            log.info("using default class name as ELAEncryptDecryptImpl");
            // Fall back to the default implementation when no custom Encrypt Decrypt class can be read.
            edClassName = "com.calvodex.ela.server.common.security.ELAEncryptDecryptImpl";
        }
        return edClassName;
    }

    @SuppressWarnings("unchecked")
    public static void updateKeyGeneratedEntry(String confValue) throws Exception {
        try {
            DataObject keyDO = DataAccess.get("SystemConfigurations", new Criteria(Column.getColumn(
                    "SystemConfigurations", "CONF_NAME"), "ENCRYPTION_KEY_TYPE", 0));
            if (!keyDO.isEmpty()) {
                log.info("Adding updating row.. since  keydo is not empty");
                Row keyRw = keyDO.getFirstRow("SystemConfigurations");
                keyRw.set("CONF_VALUE", confValue);
                keyDO.updateRow(keyRw);
            } else {
                Row newKeyRow = new Row("SystemConfigurations");
                newKeyRow.set("CONF_NAME", "ENCRYPTION_KEY_TYPE");
                newKeyRow.set("CONF_VALUE", confValue);
                keyDO.addRow(newKeyRow);
            }
            DataAccess.update(keyDO);
        } catch (Exception e) {
            log.info("Exception while using persistence update in updateKeyGeneratedEntry : " + e.toString());
        }

    }

    public static String getEnterpriseKey() throws Exception {
        String enterpriseKey = null;
        String notesOwner = null;
        String errorMessage = null;
        String homedir = System.getProperty("server.home");
        String dbFileName = homedir + File.separator + "conf" + File.separator + "database_params.conf";
        // Connection settings come from database_params.conf, looked up under productName.
        HashMap DBParams = ResourceCheckerUtil.getConstraints(dbFileName, productName);
        String dbusername = (String) DBParams.get("DBUser");
        String dbpassword = (String) DBParams.get("DBPass");
        String dbURL = (String) DBParams.get("DBUrl");
        Connection conn = null;
        Statement stat = null;
        ResultSet rs = null;
        try {
            // Uses a direct JDBC connection with the configured driver, not the DataAccess
            // persistence layer the other methods use.
            Class.forName((String) DBParams.get("DBDriver"));
            conn = DriverManager.getConnection(dbURL, dbusername, dbpassword);
            stat = conn.createStatement();
            String query = "Select * from SystemConfigurations where CONF_NAME = 'ELAED'";
            rs = stat.executeQuery(query);
            // The second column holds the encrypted key; if several ELAED rows exist, the last one
            // read wins, and with no row the result stays null.
            while (rs.next()) {
                enterpriseKey = rs.getString(2);
                enterpriseKey = getInstance().getELAED().decryptPassword(enterpriseKey);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
                if (stat != null) {
                    stat.close();
                }
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return enterpriseKey;
    }

    /**
     * Returns the ENCRYPTIONKEY property from the key file named by manage_key.conf. A missing or
     * invalid property throws an exception, and an unreadable file is rethrown as a plain
     * Exception naming the path.
     */
    public static String get32BitELAConfKey() throws Exception {
        String fileName = getConfKeyPath();
        String elaKey = null;
        try {
            File keyFile = new File(fileName);
            Properties props = new Properties();
            props.load(new FileInputStream(keyFile));
            elaKey = props.getProperty("ENCRYPTIONKEY");
            if (!isValid(elaKey)) {
                ConsoleOut.println("Error: Improper ELA encryption key file. ENCRYPTIONKEY property is not available in " + fileName);
                throw new Exception("Error: Improper ELA encryption key file. ENCRYPTIONKEY property is not available in " + fileName);
            }
        } catch (FileNotFoundException fnfe) {
            log.info("Exception while fetching file ela_key : " + fnfe.getMessage());
            throw new Exception("Error fetching file ela_key " + fileName);
        } catch (IOException e) {
            ConsoleOut.println("Error: ELA encryption key file is not available in " + fileName);
            e.printStackTrace();
            throw new Exception("ELA encryption key file is not available in " + fileName);
        }
        return elaKey;
    }

    public static void setMSSQLMasterKey(String masterKey) {
        if (!isValid(masterKey)) {
            masterKey = null;
        } else {
            log.log(Level.INFO, "MSSQL DB Master Encryption key is obtained. So assuming that Always-On failover cluster is used as back-end.");
        }
        mssqlMasterKey = masterKey;
    }

    public static String getMSSQLMasterKey() {
        return mssqlMasterKey;
    }

    /**
     * Never throws: a missing file, an absent MASTERKEY property, an invalid value such as "null",
     * or any read error all give null.
     */
    public static String readMSSQLMasterKey() {
        String masterKey = null;
        try {
            String fileName = getConfKeyPath();
            File keyFile = new File(fileName);
            if (keyFile.exists()) {
                Properties props = new Properties();
                props.load(new FileInputStream(keyFile));
                if (props.containsKey("MASTERKEY")) {
                    masterKey = props.getProperty("MASTERKEY");
                    if (!isValid(masterKey)) {
                        masterKey = null;
                        log.log(Level.FINEST, "DB Master Encryption key is not placed up in ela_key.key file.");
                    }
                }
            }
        } catch (Exception e) {
            log.log(Level.INFO, "Exception occured while trying to read DB Master encryption key from ela_key file" + e.getMessage(), e);
            log.log(Level.FINEST, e.getMessage(), e);
            masterKey = null;
        }
        return masterKey;
    }

    /**
     * Replaces the shared implementation field as a side effect, so getELAED afterwards returns
     * this new instance, on which generateCryptographicKey has not been called. The default class
     * reads its key from the key file; a custom class supplies its own.
     */
    public static String get32BitKey() throws Exception {
        String key = null;
        String elaEDClassName = getEDClassName();
        elaEncryptDecrypt = (ELAEncryptDecrypt) Thread.currentThread().getContextClassLoader().loadClass(elaEDClassName).newInstance();
        if (elaEncryptDecrypt instanceof ELAEncryptDecryptImpl) {
            key = get32BitELAConfKey();
        } else {
            key = elaEncryptDecrypt.getEla32BitKey();
        }
        return key;
    }

    public static String getConfKeyPath() throws Exception {
        // server.dir takes precedence; server.home is used only when server.dir is unset.
        String homeDir = System.getProperty("server.dir");
        homeDir = homeDir == null ? System.getProperty("server.home") : homeDir;
        DataInputStream dis = null;
        BufferedInputStream bis = null;
        FileInputStream fis = null;
        String record = null;
        String path = null;
        String fileName = Paths.get(homeDir, "conf", "manage_key.conf").toString();
        try {
            File f = new File(fileName).getCanonicalFile();
            fis = new FileInputStream(f);
            bis = new BufferedInputStream(fis);
            dis = new DataInputStream(bis);
            // Only the last line of manage_key.conf is kept, so earlier lines act as history or
            // comments.
            while ((record = dis.readLine()) != null) {
                path = record;
            }
            // A path starting with "./" (or ".\" on Windows) is resolved against homeDir; for
            // example, with homeDir /opt/srv, "./conf/ela_key.key" becomes
            // /opt/srv/./conf/ela_key.key, which is not normalized.
            if (path.startsWith("." + File.separator)) {
                path = Paths.get(homeDir, path).toString();
            }
        } catch (FileNotFoundException fnfe) {
            log.info("Exception while fetching file manage_key : " + fnfe.getMessage());
            throw new Exception("Error in opening " + fileName);
        } catch (IOException e) {
            e.printStackTrace();
            ConsoleOut.println("Error in opening " + fileName);
            throw new Exception("Error in opening " + fileName);
        } finally {
            // Closing the outer DataInputStream also closes the wrapped streams; the later close
            // calls are tolerated because their exceptions are ignored.
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                }
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception e) {
                }
            }
        }
        return path;
    }

    // used to check whether 32 bit key is generated or not
    public static boolean is32BitKeyGenerated() throws Exception {
        // Defaults to true: only the exact value "none" means no key was generated, so a null or
        // unknown type counts as generated.
        boolean isKeyGenerated = true;
        String keyTypeConfValue = get32BitKeyTypeConfValue();
        if (isValid(keyTypeConfValue) && keyTypeConfValue.equals("none")) {
            isKeyGenerated = false;
        }
        return isKeyGenerated;
    }

    // used to get key generated type
    @SuppressWarnings("unchecked")
    public static String get32BitKeyTypeConfValue() throws Exception {

        String value = null;
        // When isPPMKeyGenerationRequired is set, the first call presets "none" and marks the
        // check as done, and later calls preset "conf_file". A value read from the table below
        // replaces this preset.
        if (isPPMKeyGenerationRequired && !isPPMKeyGenerationChecked) {
            log.info("IsPPM check is true and isPPMChecked value is false so setting value as none");
            value = "none";
            isPPMKeyGenerationChecked = true;
        } else if (isPPMKeyGenerationRequired) {
            log.info("Isppm and isPPMchecked is true and setting value as conf_file");
            value = "conf_file";
        }

        try {
            DataObject keyDO = DataAccess.get("SystemConfigurations", new Criteria(Column.getColumn("SystemConfigurations", "CONF_NAME"), "ENCRYPTION_KEY_TYPE", 0));
            Row keyRw = keyDO.getFirstRow("SystemConfigurations");
            value = (String) keyRw.get("CONF_VALUE");
        } catch (Exception exp) {
            log.info("Exception while get32BitKeyTypeConfValue:" + exp.toString() + " \n so checking for file");
            try {
                if (isValid(get32BitELAConfKey())) {
                    log.info("Key is present so updating entry now");
                    updateKeyGeneratedEntry("conf_file");
                    value = "conf_file";
                }
            } catch (Exception e) {
                log.info("Exception while trying to get value from file manage_key : " + e.getMessage());
            }
        }
        return value;
    }

    /**
     * Treats null, the empty string and the literal text "null" as invalid; for values that aren't
     * strings, only null fails, because the equals checks compare against strings.
     */
    public static boolean isValid(Object value) {
        return (value != null && !value.equals("null") && !value.equals("")) ? true : false;
    }

    private static void throwException(String errorMessage) throws Exception {
        throw new Exception(errorMessage);
    }

    /**
     * Never returns false: an invalid key throws an exception. The length check counts characters,
     * so a 31-character key is rejected and a 32-character one passes.
     */
    public static boolean isValidKey(String cryptoKey) throws Exception {
        if (!isValid(cryptoKey)) {
            ConsoleOut.println("Not a valid Encryption Key, either empty or null");
            throwException("Not a valid Encryption Key, either empty or null");
        } else if (cryptoKey.length() < 32) {
            ConsoleOut.println("Encryption Key size too small. Provide atleast a 32 bit key.");
            throwException("Encryption Key size too small. Provide atleast a 32 bit key.");
        }
        return true;
    }

    /**
     * Stores the crypto key entered by the user in to a custom_key.key
     */
    public static void storeCustomKey(String customCryptoKey) throws Exception {
        String homeDir = System.getProperty("server.dir");
        homeDir = homeDir == null ? System.getProperty("server.home") : homeDir;
        String keyFileName = Paths.get(homeDir, "conf", "custom_key.key").toString();
        BufferedWriter buffWriter = null;
        BufferedReader buffReader = null;
        FileWriter fw = null;
        try {
            File customKeyFile = new File(keyFileName).getCanonicalFile();
            // With an existing file, every line read so far is kept but commented out with '#'.
            // For example, "CUSTOMENCRYPTIONKEY=abc" becomes "#CUSTOMENCRYPTIONKEY=abc". A
            // timestamp comment and the new key are then added, so the new key is the only active
            // entry.
            if (customKeyFile.exists()) {
                // Read old custom key file
                String line = null;
                StringBuilder contents = new StringBuilder();
                buffReader = new BufferedReader(new FileReader(customKeyFile));
                // Reading stops at the first line that fails isValid, such as an empty line, so
                // only the lines before it are carried into the rewritten file.
                while (isValid(line = buffReader.readLine())) {
                    line = line.startsWith("#") ? line : "#" + line;
                    contents.append(line + "\n");
                }
                contents.append("#" + new Date().toString() + "\n");
                contents.append("CUSTOMENCRYPTIONKEY" + "=" + customCryptoKey);

                // Delete the old custom key file
                customKeyFile.delete();
                // Opened with append set to false, so the file contains only the rebuilt contents.
                fw = new FileWriter(customKeyFile, false);

                // Create the new custom key file with new key
                fw.write(contents.toString());
                fw.flush();
            } else {
                // For a new file, Properties.store writes its own timestamp comment and escapes
                // the key as a properties value.
                buffWriter = new BufferedWriter(new FileWriter(customKeyFile));
                Properties properties = new Properties();
                properties.setProperty("CUSTOMENCRYPTIONKEY", customCryptoKey);
                properties.store(buffWriter, null);
            }
        } catch (IOException e) {
            e.printStackTrace();
            ConsoleOut.println("Error in opening " + keyFileName);
            throw new Exception("Error in opening " + keyFileName);
        } finally {
            safeClose(fw);
            safeClose(buffReader);
            safeClose(buffWriter);
        }
    }

    /**
     * Safely close the stream.
     *
     * @param stream
     */
    public static void safeClose(Closeable stream) {
        // A null stream is ignored and a close failure is only printed, so this never throws.
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Lets getSecureKey fall back to a database lookup once; after one lookup attempt returns, a
     * null key no longer triggers another lookup.
     */
    public static boolean passwordCheckForNull = true;
    /**
     * Passed to ResourceCheckerUtil.getConstraints by getEnterpriseKey when reading the database
     * settings.
     */
    public static String productName = "eventlog";

    /**
     * Builds SQL around the cached enterprise key: id 1 gives an AES_ENCRYPT expression, 2 gives
     * an AES_DECRYPT expression cast to char, 3 gives the bare key, and any other id gives null.
     * For example, value "col" with key k and id 1 gives "AES_ENCRYPT(col, 'k')"; value is
     * inserted as-is, so it may be a column name or an already-quoted literal.
     */
    public static String getSecureKey(String value, int id) {
        try {
            String key = null;
            String password = null;
            password = getELAKey();
            // If the lookup also yields null, the text "null" ends up inside the quotes of the
            // expression.
            if (password == null && passwordCheckForNull == true) {
                try {
                    setELAKey(getEnterpriseKey());
                    password = getELAKey();
                    passwordCheckForNull = false;
                } catch (Exception e) {
                    log.info("Exception while getting securekey using getEnterpriseKey : " + e.getMessage());
                }
            }
            if (id == 1) {
                key = "AES_ENCRYPT(" + value + ", '" + password + "')";
            } else if (id == 2) {
                key = "cast(AES_DECRYPT(" + value + ", '" + password + "') as char)";
            } else if (id == 3) {
                key = password;
            }
            return key;
        } catch (Exception ex) {
            log.info("Exception while getting value from get secure key");
            log.log(Level.INFO, ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Read and updated only by get32BitKeyTypeConfValue, which uses this pair to report "none" on
     * its first call and "conf_file" after that.
     */
    public static boolean isPPMKeyGenerationRequired = false; // Flag used to skip key generation for the first time
    public static boolean isPPMKeyGenerationChecked = false; // Set once the first-time skip has been applied
}
