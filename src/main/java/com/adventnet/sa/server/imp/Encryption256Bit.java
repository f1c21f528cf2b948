/*
 * Encrypts with AES-256 in CBC mode with PKCS5 padding, using a key derived by PBKDF2 with
 * HMAC-SHA1 over 65536 iterations, and serialises the base class text methods through one lock for
 * encryption and one for decryption. getInstance caches up to two instances. When dynamic
 * encryption is on and the file name ends in dyn_256_enc, it returns one whose password is the
 * first line of EncryptedKey.enc under the archive flat-file location. Every other request gets
 * one built from fixed constants. Cached instances are never rebuilt, so a key file changed later
 * is not read again.
 */
package com.adventnet.sa.server.imp;

import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.ela.server.archive.config.Container;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Encryption256Bit extends AbstractEncryptionHandler{

    /**
     * Key length in bits requested from PBKDF2, giving 32 key bytes.
     */
    private static final int KEYSIZE = 256;
    private final int pswdIterations = 65536;
    /**
     * Lazily created caches; the synchronized getInstance guards their creation.
     */
    private static Encryption256Bit staticEncryptionObj = null;
    private static Encryption256Bit dynamicEncryptionObj = null;
    /**
     * Each direction has its own Cipher, so one thread can encrypt while another decrypts.
     */
    private final ReentrantLock enc256Lock = new ReentrantLock();
    private final ReentrantLock dec256Lock = new ReentrantLock();
 
    /**
     * Salt and IV strings are converted with UTF-8. The IV bytes must total 16, or init throws
     * InvalidAlgorithmParameterException. The derived key is rewrapped as an AES key, and both
     * ciphers share it.
     */
    private Encryption256Bit(String password, String initializationVector, String salt) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidParameterSpecException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException, InvalidKeyException, InvalidAlgorithmParameterException{
        byte[] saltBytes = salt.getBytes("UTF-8");
        byte[] ivBytes = initializationVector.getBytes("UTF-8");

        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), saltBytes, pswdIterations, KEYSIZE);
        SecretKey secretKey = factory.generateSecret(spec);
        SecretKeySpec secret = new SecretKeySpec(secretKey.getEncoded(), "AES");        
        encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding"); 
        encryptCipher.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(ivBytes));
        decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        decryptCipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(ivBytes));
    }
    
    public static synchronized Encryption256Bit getInstance(String fileName){
        // Both conditions are required; otherwise control falls through to the fixed-key instance.
        if(isDynamicEncryption() && fileName.endsWith("dyn_256_enc")){
            String keyPath = Container.getDefaultConfig().getArchiveFlatFilesLocation() + File.separator+"EncryptedKey.enc";
            // If the whitelist check fails or reading throws, the field stays null and null is
            // returned; a later call tries again.
            if(dynamicEncryptionObj == null && SecurityFileUtil.isFilePathMatched(keyPath, Container.getWhitelistedPaths())){
                BufferedReader br = null;
                try {
                    br = new BufferedReader(new FileReader(keyPath));
                    // Only the first line is used. An empty file gives null, which fails in the
                    // constructor and is caught below.
                    String password = br.readLine();
                    LOGGER.log(Level.INFO, "Dynamic encryption key successfully set for 256 bit mode");
                    dynamicEncryptionObj =  new Encryption256Bit(password, "ufkyfzl@y&sq^pfb", "SALT_PLACEHOLDER");
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
            return dynamicEncryptionObj;
        }
        
        // If construction throws, null is returned and the next call retries.
        if(staticEncryptionObj == null){
            try {
                staticEncryptionObj =  new Encryption256Bit("PASSWORD_PLACEHOLDER", "ufkyfzl@y&sq^pfb", "SALT_PLACEHOLDER");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return staticEncryptionObj;
    }
    
    @Override
    public String encryptLog(String plainText) {
        // Held for the whole doFinal call, because a Cipher cannot be shared by two threads at
        // once.
        enc256Lock.lock();
        try{
            return super.encryptLog(plainText);
        } finally{
            enc256Lock.unlock();
        }
    }
    
    @Override
    public String encryptLog(byte[] byteArr) {
        enc256Lock.lock();
        try{
            return super.encryptLog(byteArr);
        } finally{
            enc256Lock.unlock();
        }
    }
    
    @Override
    public String decryptLog(String encryptedText, boolean isLoadArchive) {
        dec256Lock.lock();
        try{
            return super.decryptLog(encryptedText, isLoadArchive);
        } finally {
            dec256Lock.unlock();
        }
    }
    
    @Override
    public byte[] decryptLog(String encryptedText){
        dec256Lock.lock();
        try{
            return super.decryptLog(encryptedText);
        } finally {
            dec256Lock.unlock();
        }
    }
    
    /**
     * Left empty: neither stream is read, written or closed.
     */
    @Override
    public void encryptFile(BufferedInputStream inData, BufferedOutputStream outData) {
        
    }

    @Override
    public void decryptFile(BufferedInputStream inData, BufferedOutputStream outData) {
        
    }

    private static final Logger LOGGER = Logger.getLogger(Encryption256Bit.class.getName());
}
