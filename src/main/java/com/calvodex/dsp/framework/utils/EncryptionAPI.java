package com.calvodex.dsp.framework.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import java.util.Base64;

/**
 * This a encryption util file: encrypting the text and decrypting the text using
 * crypto API and also able to read encrypted inputstream.
 */
public class EncryptionAPI {

    private static String scannerDelimitter = "[|]{1}";
    private static final char LOGDELIMITER = '|';
    public static final int ENCRYPTMODE = 1;
    public static final int DECRYPTMODE = 2;
    private Cipher ecipher;
    private Cipher dcipher;

    private static EncryptionAPI encryptionObj = null;
    private static EncryptionAPI decryptionObj = null;

    private EncryptionAPI(int mode) {

        try {
            // 16-byte initialization vector
            byte[] iv = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
            byte[] key = "KEY_PLACEHOLDER!".getBytes(StandardCharsets.UTF_8);
            AlgorithmParameterSpec paramSpec;
            paramSpec = new IvParameterSpec(iv);
            SecretKey seckey = new SecretKeySpec(key, "AES");
            
            if (mode == ENCRYPTMODE) {
                ecipher = Cipher.getInstance("AES/CFB/NoPadding");
                ecipher.init(Cipher.ENCRYPT_MODE, seckey, paramSpec);
            } else {
                dcipher = Cipher.getInstance("AES/CFB/NoPadding");
                dcipher.init(Cipher.DECRYPT_MODE, seckey, paramSpec);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     *
     * @return scannerDelimitter used for scanner delimiter
     */
    public static String getScannerDelimiter() {
        return scannerDelimitter;
    }

    public static char getLogDelimiter() {
        return LOGDELIMITER;
    }

    public static synchronized EncryptionAPI getEncryptionObj() {
        if (encryptionObj == null) {
            encryptionObj = new EncryptionAPI(ENCRYPTMODE);
        }
        return encryptionObj;
    }

    public static synchronized EncryptionAPI getDecryptionObj() {
        if (decryptionObj == null) {
            decryptionObj = new EncryptionAPI(DECRYPTMODE);
        }
        return decryptionObj;
    }

    public String encryptLog(String plainText) {
        String cipherText = null;
        try {

            byte[] utf8 = ecipher.doFinal(plainText.getBytes());
            // Encode bytes to base64 to get a string
            cipherText = Base64.getMimeEncoder(76, System.lineSeparator().getBytes()).encodeToString(utf8);
        } catch (Exception ex) {
            ex.printStackTrace();

        }
        return cipherText;
    }

    public String decryptLog(String encString) {
        String decipherText = "";
        byte[] utf8;

        try {

            // Decode base64 to get bytes
            Base64.Decoder decod = Base64.getMimeDecoder();

            utf8 = dcipher.doFinal(decod.decode(encString));

            // Decode using the platform default charset
            decipherText = new String(utf8);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return decipherText;
    }

    public static String getNextEncryptedLog(RandomAccessFile raf) throws IOException {
        StringBuffer input = new StringBuffer();
        int c;
        c = -1;

        boolean eol = false;

        while (!eol) {
            switch (c = raf.read()) {
                case -1:
                case LOGDELIMITER:
                    eol = true;
                    break;
                default:
                    input.append((char) c);

                    break;
            }
        }

        if ((c == -1) && (input.length() == 0)) {
            return null;
        }
        return input.toString();
    }

    /**
     * This is used to read the encrypted inputstream. As delimiter will be there at the end of encrypted text,
     * each encrypted text is seperated using delimiter in encrypted files. So reading stream of characters till
     * we get delimitter as end of stream.
     *
     * @param br - bufferedreader
     * @return encrypted text
     */
    public static String readEncryptedLine(BufferedReader br) {
        int val = -1;
        String line = null;
        char[] cb = new char[8 * 1024];
        int cbCount = 0;
        try {
            while ((val = br.read()) > 0) {
                if (val == LOGDELIMITER) {

                    line = new String(cb, 0, cbCount);
                    break;
                }
                cb[cbCount] = (char) val;
                cbCount++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return line;
    }
}
