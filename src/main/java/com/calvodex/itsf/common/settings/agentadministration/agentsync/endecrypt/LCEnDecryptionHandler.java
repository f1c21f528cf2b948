/*
 * Supplies the server's single RSA key pair for agent communication, used for decrypting agent
 * input and for handing out the public key. The pair is stored as a Base64 string of a
 * Java-serialized KeyPair, kept both in the AgentSecretKeyDetails table and in the
 * ENCODED_AGENT_KEY_PAIR cache entry. getAsymmetricKeyPair tries the cache first. It then tries
 * the row whose id is recorded under KEY_PAIR_ID in LogCollectorConfiguration. Only as a last
 * resort does it generate a new pair, which createNewKey inserts under a cache-based lock only if
 * the table is empty.
 */
package com.calvodex.itsf.common.settings.agentadministration.agentsync.endecrypt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.util.WhitelistedObjectInputStream;
import com.calvodex.itsf.common.executors.synchronization.CacheBasedThreadLock;
import com.calvodex.itsf.common.security.RSA;
import com.calvodex.itsf.common.util.ITSFCommonUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;

public class LCEnDecryptionHandler {
    /**
     * Used by generateKeyPair to request a 2048-bit RSA pair from KeyPairGenerator.
     */
    private static final String ALGORITHM = "RSA";
    private static final int KEYSIZE = 2048;
    private static final Logger LOGGER = Logger.getLogger(LCEnDecryptionHandler.class.getName());
    /**
     * Configuration name under which the KEY_ID of the stored key row is recorded.
     */
    private static final String KEY_PAIR_ID = "AgentKeyPairID";

    /**
     * Reverses the encoding in generateAgentkeyPair: Base64-decode, then deserialize. It returns
     * null for null input or on any failure, which is logged, so callers treat null as no usable
     * pair.
     */
    private static KeyPair extractKeyPair(String key){
        if(key == null){
            LOGGER.log(Level.FINE, "Null keypair value found");
            return null;
        }
        KeyPair keyPair = null;
        WhitelistedObjectInputStream objectInputStream = null;
        // whitelisting deserialize classes manually
        Set<String> whitelist = new HashSet<>();
        whitelist.add("java.security.KeyPair");
        whitelist.add("java.security.KeyRep");
        whitelist.add("[B");
        whitelist.add("java.security.KeyRep$Type");
        whitelist.add("java.lang.Enum");
        try {
            objectInputStream = new WhitelistedObjectInputStream(new ByteArrayInputStream(Base64.decodeBase64(key)),whitelist);
            keyPair = (KeyPair) objectInputStream.readObject();
        }catch(final Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while trying to extract keypair ", e);
        }finally {
            if(objectInputStream != null) {
                try {
                    objectInputStream.close();
                }catch(IOException e) {
                    LOGGER.log(Level.SEVERE, "Exception occurred while trying to close input stream.", e);
                }
            }
        }
        return keyPair;
    }

    private static KeyPair generateAgentkeyPair(){
        KeyPair keyPair = generateKeyPair();
        if(keyPair == null){
            LOGGER.info("Unable to generate key pair");
            return null;
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream = null;
        try{
            objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(keyPair);
            // Closing flushes the buffered object data, so toByteArray on the next line sees the
            // whole serialized pair; the close in finally then has no further effect.
            objectOutputStream.close();  // Close the output stream
            // If a key row already exists, createNewKey keeps it and returns its id, and this
            // freshly generated pair is discarded.
            Long keyPairId = createNewKey(Base64.encodeBase64String(byteArrayOutputStream.toByteArray()));
            // Records the id so that later lookups, after the cache is cleared, can load the same
            // row.
            ITSFCommonUtil.updateConfigurationForConfTable("LogCollectorConfiguration",KEY_PAIR_ID,keyPairId, true);
        }catch(final Exception e){
            LOGGER.log(Level.SEVERE, "Exception occurred while trying to store keypair.", e);
        }finally {
            if(objectOutputStream != null) {
                try {
                    objectOutputStream.close();
                }catch(IOException ex){
                    LOGGER.log(Level.SEVERE, "Exception occurred while trying to close output stream.", ex);
                }
            }
        }
        // Reads back from the cache rather than returning the pair made above, so the caller gets
        // whichever pair createNewKey left stored.
        String encodedKey = (String) CacheHandler.get("ENCODED_AGENT_KEY_PAIR",true);
        return extractKeyPair(encodedKey);
    }

    private static KeyPair generateKeyPair(){
        try{
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(ALGORITHM);
            keyPairGenerator.initialize(KEYSIZE);
            return keyPairGenerator.generateKeyPair();
        }catch(NoSuchAlgorithmException e){
            LOGGER.log(Level.SEVERE, "Exception occurred at generateKeyPair(): ", e);
        }
        return null;
    }

    public static String getAsymmetricDecryptedString(String input){
        return RSA.getInstance().decrypt(input, getAsymmetricKeyPair().getPrivate());
    }

    public static PublicKey getServerPublicKey() {
        return getAsymmetricKeyPair().getPublic();
    }

    /**
     * Looks up the cache, then the recorded DB row, then generates a new pair; returns null if
     * every step fails.
     */
    private static KeyPair getAsymmetricKeyPair() {
        KeyPair keyPair = null;
        try {
            String encodedKey = (String) CacheHandler.get("ENCODED_AGENT_KEY_PAIR", true);
            keyPair = extractKeyPair(encodedKey);
            if(keyPair == null){
                String keyPairID = (String) ITSFCommonUtil.getConfValueFromConfTable("LogCollectorConfiguration",
                        KEY_PAIR_ID);
                // A missing id or "-1" means no pair has been stored yet.
                if(keyPairID == null || ("-1").equalsIgnoreCase(keyPairID)){
                    LOGGER.info("Creating new agent key pair");
                    keyPair = generateAgentkeyPair();
                } else{
                    LOGGER.fine("Fetching agent key pair from DB");
                    // getKeyInfo also refills the cache, so the next call finds the pair there.
                    keyPair = extractKeyPair(getKeyInfo(Long.valueOf(keyPairID)));
                }
            }
        } catch (DataAccessException ex) {
            LOGGER.log(Level.SEVERE, "Execption in getAsymmetricKeyPair(): ", ex);
        }
        return keyPair;
    }

    /**
     * The GEN_KEYPAIR_LOCK serializes concurrent creators, and the empty-table check lets only the
     * first one insert, which keeps the table at one key row.
     */
    private static Long createNewKey(String key) throws Exception {
      Long keyId =   new CacheBasedThreadLock<Long>("GEN_KEYPAIR_LOCK") {
            @Override
            protected Long execute() throws Exception {
                Persistence persistence = PersistenceHandler.getPersistence();
                // A null criteria fetches all AgentSecretKeyDetails rows, so any existing row
                // makes dObj non-empty.
                DataObject dObj = persistence.get("AgentSecretKeyDetails", (Criteria) null);
                if(dObj.isEmpty()) {
                    Row row = new Row("AgentSecretKeyDetails");
                    row.set("KEY", key);
                    row.set("CREATEDTIME", System.currentTimeMillis());
                    dObj = persistence.constructDataObject();
                    dObj.addRow(row);
                    persistence.add(dObj);
                    CacheHandler.put("ENCODED_AGENT_KEY_PAIR", key, true);
                }else{
                    LOGGER.fine("KeyPair already exists!");
                }
                // Returns KEY_ID from the first row of dObj, either the existing row or the one
                // just added.
                return (Long) dObj.getFirstValue("AgentSecretKeyDetails", "KEY_ID");
            }
        }.getResult();
       return keyId;
    }

    /**
     * Loads the KEY value of the row with this KEY_ID and caches it under ENCODED_AGENT_KEY_PAIR
     * before returning it.
     */
    private static String getKeyInfo(Long keyId) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("AgentSecretKeyDetails",
                "KEY_ID"), keyId, 0);
        DataObject dataObject = PersistenceHandler.getPersistence().get("AgentSecretKeyDetails",
                criteria);
        String encodedKeyPair = (String) dataObject.getFirstValue("AgentSecretKeyDetails", "KEY");
        CacheHandler.put("ENCODED_AGENT_KEY_PAIR",encodedKeyPair, true);
        return encodedKeyPair;
    }
}
