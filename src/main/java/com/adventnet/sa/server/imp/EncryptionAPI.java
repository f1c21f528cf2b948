/*
 * Encrypts with AES in CFB mode without padding, using raw key bytes, and exposes the base class
 * text methods under per-direction locks. It also streams data to and from MIME Base64 and reads
 * the descriptor entry of a zip archive. getInstance caches a fixed-key instance and, when dynamic
 * encryption is on and the name ends in dyn_enc, a second one whose key is the first line of
 * EncryptedKey.enc. The admin server looks for that file under the centralized archive location;
 * other servers look under the flat-file location. Constructor failures are only printed, so an
 * instance may hold unset ciphers.
 */
package com.adventnet.sa.server.imp;

import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.ela.server.archive.config.Container;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import java.util.Base64;

public class EncryptionAPI extends AbstractEncryptionHandler{

    /**
     * Modes passed to init for the two ciphers.
     */
    private static int encryptMode = Cipher.ENCRYPT_MODE;
    private static int decryptMode = Cipher.DECRYPT_MODE;
    private static EncryptionAPI staticEncryptionAPI = null;
    private static EncryptionAPI dynamicEncryptionAPI = null;
    private static EncryptionAPI encryptionObj = null;
    private static EncryptionAPI decryptionObj = null;
    /**
     * Public counterpart of the private name in the base class, read by getArchiveMetaData.
     */
    public static String archDescriptorFile = "archivedesc.properties";
    private final ReentrantLock encLock = new ReentrantLock();
    private final ReentrantLock decLock = new ReentrantLock();
    
    /**
     * Every exception is caught and printed, leaving encryptCipher and decryptCipher unset when
     * setup fails.
     */
    private EncryptionAPI(boolean isDynamic){
        try {
            byte[] iv = new byte[]{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15  };
            byte[] key = null;
            String keyPath = null;
            // The server role decides which configured archive directory holds the key file.
            if (ServerDetailsBean.getInstance().isAdminServer()) {
                keyPath = Container.getCentralizedConfig().getArchiveLocation() + File.separator + "EncryptedKey.enc";
            }
            else{
                keyPath = Container.getDefaultConfig().getArchiveFlatFilesLocation() + File.separator + "EncryptedKey.enc";
            }
            // If the path fails the whitelist, key stays null and SecretKeySpec throws
            // IllegalArgumentException, which the outer catch prints.
            if(!isDynamic){
                key = "KEY_PLACEHOLDER_".getBytes();
            }
            else if(SecurityFileUtil.isFilePathMatched(keyPath, Container.getWhitelistedPaths())){
                BufferedReader br = null;
                try {
                    br = new BufferedReader(new FileReader(keyPath));
                    // The key is the platform-charset bytes of the first line. AES accepts only
                    // 16, 24 or 32 bytes, so any other length makes init throw. An empty file
                    // gives a null line and a NullPointerException, which this IOException catch
                    // does not handle, so it reaches the outer catch.
                    key = br.readLine().getBytes();
                    LOGGER.log(Level.INFO, "Dynamic encryption key successfully set");
                } catch (IOException ex) {
                    ex.printStackTrace();
                    // A read failure falls back to the fixed key, so the instance still works.
                    key = "KEY_PLACEHOLDER_".getBytes();
                } finally {
                    if (br != null) {
                        // Sits inside the outer try, so an IOException from close is caught there.
                        br.close();
                    }
                }
            }
            AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);
            SecretKey seckey = new SecretKeySpec(key,"AES");
            // Without padding, CFB ciphertext is as long as the plaintext: a 5-byte record
            // encrypts to 5 bytes, which Base64 renders as 8 characters.
            encryptCipher = Cipher.getInstance("AES/CFB/NoPadding");
            encryptCipher.init(encryptMode, seckey, paramSpec);
            decryptCipher = Cipher.getInstance("AES/CFB/NoPadding");
            decryptCipher.init(decryptMode, seckey, paramSpec);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Unlike Encryption256Bit, the dynamic instance is cached even when its key could not be
     * loaded, so a failed setup is not retried.
     */
    public static synchronized EncryptionAPI getInstance(String fileName){
        if(isDynamicEncryption() && fileName.endsWith("dyn_enc")){
            if(dynamicEncryptionAPI == null){
                dynamicEncryptionAPI = new EncryptionAPI(true);
            }
            return dynamicEncryptionAPI;
        }
        
        if(staticEncryptionAPI == null){
            staticEncryptionAPI = new EncryptionAPI(false);
        }
        return staticEncryptionAPI;
    }
    
    @Override
    public String encryptLog(String plainText) {
        // One lock per direction, so encryption and decryption on the same instance can overlap.
        encLock.lock();
        try{
            return super.encryptLog(plainText);
        } finally{
            encLock.unlock();
        }
    }
    
    @Override
    public String encryptLog(byte[] byteArr) {
        encLock.lock();
        try{
            return super.encryptLog(byteArr);
        } finally{
            encLock.unlock();
        }
    }
    
    @Override
    public String decryptLog(String encryptedText, boolean isLoadArchive) {
        decLock.lock();
        try{
            return super.decryptLog(encryptedText, isLoadArchive);
        } finally {
            decLock.unlock();
        }
    }
    
    @Override
    public byte[] decryptLog(String encryptedText){
        decLock.lock();
        try{
            return super.decryptLog(encryptedText);
        } finally {
            decLock.unlock();
        }
    }
    
    /**
     * Reads whatever available() reports, encrypts it with update, and writes each result as a
     * separate MIME Base64 piece until available() returns 0. The doFinal output follows, and then
     * both streams are closed.
     */
    @Override
    public void encryptFile(BufferedInputStream inData, BufferedOutputStream outData) {
        
        try {
            byte[] cleartextBytes;
            LOGGER.log(Level.INFO, "Reading encrypted file and decrypting...");
            while (inData.available()>0) {
                //read from the plain input, encrypt and write Base64 to the output
                byte[] encryptedBytes = new byte[inData.available()];
                inData.read(encryptedBytes);
                cleartextBytes = encryptCipher.update(encryptedBytes);
                String s = Base64.getMimeEncoder(76, System.lineSeparator().getBytes()).encodeToString(cleartextBytes);
                outData.write(s.getBytes());
            }
                // doFinal also resets the cipher, so the next file or record starts from the
                // initial IV.
                byte[] last = encryptCipher.doFinal();
                String s2 = Base64.getMimeEncoder(76, System.lineSeparator().getBytes()).encodeToString(last);
                outData.write(s2.getBytes());
                inData.close();
                outData.flush();
                outData.close();
                System.out.println("Done!");
        } catch (Exception ex) {
            ex.printStackTrace();
       }
    }

    /**
     * Reads each available chunk as platform-charset text, MIME-decodes it (skipping line
     * separators) and feeds it to update, then writes the doFinal output. The input is closed, but
     * the output is only flushed and stays open for the caller.
     */
    @Override
    public void decryptFile(BufferedInputStream inData, BufferedOutputStream outData) {
        try {
            byte[] cleartextBytes ;
            LOGGER.log(Level.INFO, "Reading encrypted file and decrypting...");
            
            while (inData.available()>0) {
                //read from encryptedFile and write to decryptedFile
                byte[] encryptedBytes = new byte[inData.available()];
                inData.read(encryptedBytes);
                byte[] decoded = Base64.getMimeDecoder().decode(new String(encryptedBytes));
                cleartextBytes = decryptCipher.update(decoded);
                outData.write(cleartextBytes, 0, cleartextBytes.length);
            }
            byte[] last = decryptCipher.doFinal();
            outData.write(last);
            inData.close();
            outData.flush();
            LOGGER.log(Level.INFO, "Done!");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads the archivedesc.properties entry of the zip as Properties. Returns null when that
     * entry is absent, and an empty Properties when the zip cannot be opened. The ZipFile is
     * closed in every case.
     */
    public static Properties getArchiveMetaData(File zipfile) {
        ZipFile zipFile = null;
        Properties toreturn = null;
        try {
            toreturn = new Properties();
            zipFile = new ZipFile(zipfile);
            ZipEntry zipentry = zipFile.getEntry(archDescriptorFile);
            if (zipentry == null) {
                return null;
            }
            toreturn.load(((ZipFile) zipFile).getInputStream(zipentry));
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (Exception e) {
                }
            }
        }

        return toreturn;
    }
    private static final Logger LOGGER = Logger.getLogger(EncryptionAPI.class.getName());

}
