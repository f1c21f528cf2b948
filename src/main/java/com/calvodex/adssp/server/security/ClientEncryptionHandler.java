/*
 * Keeps per-session key material so that sensitive request values encrypted by the client can be
 * decrypted on the server. Calling isEnabled with initialize true creates that state: it reads the
 * product parameter and, when the feature is on, stores a 2048-bit RSA key pair, a random AES key
 * and the enabled flag in the HTTP session. getPublicKey and getAESSecretKey hand out that
 * material Base64-encoded, and getPlainText later decrypts with it. Each method finds the session
 * through SecurityUtil's current request, falls back to IDMThreadLocal's, and logs failures rather
 * than throwing them.
 */
package com.calvodex.adssp.server.security;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.idmf.fw.util.IDMThreadLocal;

import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;

public class ClientEncryptionHandler
{
    private static Logger logger                                     = Logger.getLogger(ClientEncryptionHandler.class.getName());
    public static final String PII_CLIENT_ENCRYPTION_KEYPAIR         = "PII_CLIENT_ENCRYPTION_KEYPAIR";
    public static final String PII_CLIENT_ENCRYPTION_PUBLIC_KEY      = "PII_CLIENT_ENCRYPTION_PUBLIC_KEY";
    public static final String PII_CLIENT_ENCRYPTION_AES_KEY         = "PII_CLIENT_ENCRYPTION_AES_KEY";
    /**
     * A 2048-bit RSA key gives 256 bytes of cipher text, and Base64 turns that into ceil(256/3)*4
     * = 86*4 = 344 characters.
     */
    public static final int RSA_CIPHER_TEXT_MAX_LENGTH = 344;
    
    /** 
     * Checks whether the feature is enabled or not.
     * */
    public static Boolean isEnabled(Boolean initialize) throws Exception
    {
        Boolean isClientEncryptionEnabled = false;
        try
        {
            // getSession() creates a session when the request has none; if neither source has a
            // request, the resulting exception is caught and false is returned.
            HttpSession session = (SecurityUtil.getCurrentRequest() != null ? SecurityUtil.getCurrentRequest() : IDMThreadLocal.getCurrentRequest()).getSession();
            // The cached answer needs both the flag and the key pair; a stored false has no key
            // pair, so with initialize true the product parameter is read again on every call.
            if(session.getAttribute("PII_CLIENT_ENCRYPTION_ENABLED") != null && (session.getAttribute(PII_CLIENT_ENCRYPTION_KEYPAIR) != null))
            {
                isClientEncryptionEnabled = Boolean.valueOf(String.valueOf(session.getAttribute("PII_CLIENT_ENCRYPTION_ENABLED")));
            }
            else if(initialize)
            {
                isClientEncryptionEnabled = Boolean.valueOf(CommonUtil.getProductParamValue("PII_CLIENT_ENCRYPTION_ENABLED"));
                if(isClientEncryptionEnabled)
                {
                    KeyPair pair = SecurityHandler.generateKeyPair("RSA", 2048);
                    session.setAttribute(PII_CLIENT_ENCRYPTION_KEYPAIR, pair);
                    // 16 random bytes give a 128-bit AES key, stored as a 24-character Base64
                    // string.
                    String aesKey = Base64.encodeBase64String(SecurityHandler.generateRandom(16));
                    session.setAttribute(PII_CLIENT_ENCRYPTION_AES_KEY, aesKey);
                }
                // The keys are stored before the flag, so a stored true always has keys beside it.
                session.setAttribute("PII_CLIENT_ENCRYPTION_ENABLED", isClientEncryptionEnabled);
            }
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "Exception occurred while decrypting the encrypted data - IsEnabled():", e.getMessage());
        }
        return isClientEncryptionEnabled;
    }
    
    /** 
     * Returns client encryption public key from the session if set or else return null.
     * */
    public static String getPublicKey() throws Exception
    {
        try
        {
            HttpSession session = (SecurityUtil.getCurrentRequest() != null ? SecurityUtil.getCurrentRequest() : IDMThreadLocal.getCurrentRequest()).getSession();
            KeyPair pair = (KeyPair) session.getAttribute(PII_CLIENT_ENCRYPTION_KEYPAIR);
            if(pair == null)
            {
                return null;
            }
            RSAPublicKey publicKey = (RSAPublicKey) pair.getPublic();
            return Base64.encodeBase64String(publicKey.getEncoded());
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "Exception occurred - getPiiClientEncryptionPublicKey():", e.getMessage());
        }
        return null;
    }
    
    /**
     * Returns AES Key from the session if set or else return null.
     */
    public static String getAESSecretKey()
    {
        try
        {
            HttpSession session = (SecurityUtil.getCurrentRequest() != null ? SecurityUtil.getCurrentRequest() : IDMThreadLocal.getCurrentRequest()).getSession();
            String secretKey = (String) session.getAttribute(PII_CLIENT_ENCRYPTION_AES_KEY);
            return secretKey != null ? secretKey : null;
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "Exception occurred - getAESSecretKey():", e.getMessage());
        }
        return null;
    }
    
    public static String getPlainText(String cipherText) throws Exception
    {
        return getPlainText(cipherText, false);
    }
    
    public static String getPlainText(String cipherText, boolean isAESEncrypted) throws Exception
    {
        try
        {
            // Passing false means this check never creates keys; when the feature is off or the
            // value is empty, the input comes back unchanged.
            if(!StringUtil.isEmpty(cipherText) && ClientEncryptionHandler.isEnabled(false))
            {
                HttpSession session = (SecurityUtil.getCurrentRequest() != null ? SecurityUtil.getCurrentRequest() : IDMThreadLocal.getCurrentRequest()).getSession();
                // Values up to 344 characters go to RSA unless the caller marks them as AES; a
                // 345-character value goes to AES even with isAESEncrypted false.
                if(cipherText.length() <= RSA_CIPHER_TEXT_MAX_LENGTH && !isAESEncrypted)
                {
                    KeyPair pair = (KeyPair) session.getAttribute(PII_CLIENT_ENCRYPTION_KEYPAIR);
                    cipherText = SecurityHandler.decryptMessageUsingPrivateKey((RSAPrivateKey) pair.getPrivate(), Base64.decodeBase64(cipherText));
                    logger.log(Level.INFO, "getPlainText() - Encrypted sensitive param was decrypted successfully with RSA.");
                }
                else
                {
                    String aesKey = (String) session.getAttribute(PII_CLIENT_ENCRYPTION_AES_KEY);
                    cipherText = SecurityHandler.decryptAESCipher(aesKey, cipherText);
                    logger.log(Level.INFO, "getPlainText() - Encrypted sensitive param was decrypted successfully with AES.");
                }
            }
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "getPlainText() - cipher decryption process failed  -", e.getMessage());
        }
        // After a logged decryption failure the original text is returned, so the result alone
        // does not show whether decryption happened.
        return cipherText;
    }
}
