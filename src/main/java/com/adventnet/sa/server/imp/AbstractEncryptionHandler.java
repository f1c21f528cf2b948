/*
 * Turns log records into Base64 ciphertext and back, using two Cipher objects that a subclass
 * creates and initialises in its constructor, and builds zip archives whose entries can be
 * encrypted with the same encrypt cipher. Each text call runs one record through a single doFinal,
 * so every record is a complete cipher operation. readEncryptedLine splits a character stream into
 * records on '|', which the MIME Base64 output never contains. No locking happens here;
 * Encryption256Bit and EncryptionAPI wrap these calls in their own per-direction locks. A static
 * flag decides whether their factories may return the instance keyed from a file.
 */
package com.adventnet.sa.server.imp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import java.util.Base64;

public abstract class AbstractEncryptionHandler {

    /**
     * Both ciphers must be initialised by the subclass constructor, since every method here calls
     * them without a null check.
     */
    protected Cipher encryptCipher;
    protected Cipher decryptCipher;
    /**
     * Wraps output at 76 characters with the platform line separator, so one record may span
     * several lines; the MIME decoder below skips those separators when decoding.
     */
    private Base64.Encoder base64Encoder = Base64.getMimeEncoder(76, System.lineSeparator().getBytes());
    private Base64.Decoder base64Decoder = Base64.getMimeDecoder();
    /**
     * createZipArchive stores this entry unencrypted and without the _enc suffix even when archive
     * encryption is on.
     */
    private String archDescriptorFile = "archivedesc.properties";
    private final char logDelimiter = '|';
    
    /**
     * Shared by every handler; the getInstance factories return the file-keyed instance only while
     * this is true.
     */
    private static boolean isDynamicEncryption = false;

    /**
     * Streams a whole file through the encrypt cipher; each subclass decides how, or whether, the
     * streams are read and closed.
     */
    abstract void encryptFile(BufferedInputStream inData, BufferedOutputStream outData);

    abstract void decryptFile(BufferedInputStream inData, BufferedOutputStream outData);
    
    public String encryptLog(String plainText) {
        try {
            // UTF-8 is a charset every Java platform must support, so the null branch is not
            // reached in practice.
            return encryptLog(plainText.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String encryptLog(byte[] byteArr) {
        String encryptedText = null;
        try {
            // doFinal handles the whole array and then resets the cipher to its initialised key
            // and IV, so the next record starts fresh. Any exception, including one from an unset
            // cipher, is printed and null is returned.
            byte[] encryptedTextBytes = encryptCipher.doFinal(byteArr);
            encryptedText = base64Encoder.encodeToString(encryptedTextBytes);
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return encryptedText;
    }


    /**
     * On invalid Base64, bad padding or a wrong block size the empty string is returned, not null.
     */
    public String decryptLog(String encryptedText, boolean isLoadArchive) {
        String decryptedText = "";
        try {
            byte[] encryptedTextBytes = base64Decoder.decode(encryptedText);
            byte[] decryptedTextBytes = null;
            decryptedTextBytes = decryptCipher.doFinal(encryptedTextBytes);

            if (decryptedTextBytes != null) {
                // With isLoadArchive set, the plaintext is decoded with the platform default
                // charset instead of UTF-8.
                decryptedText = isLoadArchive ? new String(decryptedTextBytes) : new String(decryptedTextBytes, "UTF8");
            }
        } catch (IOException | IllegalArgumentException ex) {
            Logger.getLogger(Encryption256Bit.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        return decryptedText;
    }
    
    /**
     * Returns the raw plaintext bytes, or null when the Base64 is invalid or the cipher rejects
     * the input.
     */
    public byte[] decryptLog(String encryptedText) {
        try {
            byte[] encryptedTextBytes = base64Decoder.decode(encryptedText);
            byte[] decryptedTextBytes = null;
            decryptedTextBytes = decryptCipher.doFinal(encryptedTextBytes);
            return decryptedTextBytes;
        } catch (IllegalArgumentException ex) {
            Logger.getLogger(Encryption256Bit.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        return null;
    }



    /**
     * Reads characters up to the next '|' or the end of the stream, consumes the delimiter, and
     * returns the trimmed text. read() gives -1 at the end, and the > 0 test also stops at a NUL
     * character. Example: "abc|  |xyz" yields "abc", then null for the blank record, then "xyz",
     * then null. A null therefore marks a blank record as well as the end of the stream.
     */
    public String readEncryptedLine(BufferedReader br) {
        int val = -1;
        StringBuilder line = new StringBuilder();
        try {
            while ((val = br.read()) > 0 && val != logDelimiter) {
                line.append((char) val);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String result = line.toString().trim();
        if(result.isEmpty()){
            return null;
        }
        return result;
    }

    public char getLogDelimiter() {
        return logDelimiter;
    }
    
    /**
     * Writes each existing non-directory File in the vector as a flat entry under its base name,
     * keeping its modification time. Nulls, missing files and directories are skipped. A failure
     * on one entry, such as a duplicate name rejected by putNextEntry, is printed and the loop
     * continues. False is returned only when opening or finishing the archive fails.
     */
    public boolean createZipArchive(File archiveFile, Vector tobeZippedFiles) {
        ZipOutputStream out = null;
        FileOutputStream stream = null;
        boolean toreturn = true;
        int BUFFER_SIZE = 10240;
        Base64.Encoder encoder = Base64.getMimeEncoder(76, System.lineSeparator().getBytes());
        try {
            FileInputStream in = null;
            byte buffer[] = new byte[BUFFER_SIZE];
            stream = new FileOutputStream(archiveFile);
            out = new ZipOutputStream(stream);
            for (int i = 0; i < tobeZippedFiles.size(); i++) {
                if (tobeZippedFiles.get(i) != null && ((File) tobeZippedFiles.get(i)).exists()) {
                    if (!((File) tobeZippedFiles.get(i)).isDirectory()) {
                        // Read again for each file; only the exact value "true" turns encryption
                        // on.
                        String isEncryptEnabled = System.getProperty("sysEnableArchiveEncrypt", "false");
                        String fileName = ((File) tobeZippedFiles.get(i)).getName();

                        if(!fileName.equals(archDescriptorFile)){
                            if(isEncryptEnabled.equals("true")){
                                fileName = fileName+"_enc";
                            }
                        }
                        LOGGER.log(Level.INFO, "Adding the file {0}", fileName);
                        ZipEntry zipAdd = new ZipEntry(fileName);
                        zipAdd.setTime(((File) tobeZippedFiles.get(i)).lastModified());
                        try {
                            out.putNextEntry(zipAdd);
                            in = new FileInputStream((File) tobeZippedFiles.get(i));
                             if(!fileName.equals(archDescriptorFile) && isEncryptEnabled.equals("true")){
                                 while (true) {
                                    int nRead = in.read(buffer, 0, buffer.length);
                                    // Each chunk of up to 10240 bytes goes through update, and its
                                    // output is Base64-encoded on its own and appended to the
                                    // entry.
                                    if(nRead > 0){
                                        byte[] utf8 = encryptCipher.update(buffer, 0, nRead);
                                        String s =  encoder.encodeToString(utf8);
                                        out.write(s.getBytes());
                                    }
                                    else {
                                        // read returns -1 at end of file, which triggers doFinal.
                                        // This flushes the remaining cipher output and resets the
                                        // cipher, so the next encrypted entry starts again from
                                        // the initial IV.
                                        byte[] utf8 = encryptCipher.doFinal();
                                        String s =  encoder.encodeToString(utf8);
                                        out.write(s.getBytes());
                                        break;
                                    }
                                 }
                            }
                            else{
                                while (true) {
                                    int nRead = in.read(buffer, 0, buffer.length);
                                    // Unencrypted entries, and the descriptor in every case, are
                                    // copied byte for byte.
                                    if (nRead <= 0) {
                                        break;
                                    }
                                    out.write(buffer, 0, nRead);
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            // Each input is closed before the next file is opened, whether its
                            // entry succeeded or not.
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                }
            }
            // Closing the zip stream writes the central directory, so success is logged only after
            // it returns.
            out.close();
            LOGGER.log(Level.INFO, "Archiving completed Successfully");

        } catch (Exception e) {
            e.printStackTrace();
            toreturn = false;
            LOGGER.log(Level.INFO, "Error: {0}", e.getMessage());
        } finally {
            // Also reached when an exception skips out.close(), so the file handle is released
            // either way.
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }
        }
        return toreturn;
    }
    
    private static final Logger LOGGER = Logger.getLogger(AbstractEncryptionHandler.class.getName());

    public static boolean isDynamicEncryption() {
        return isDynamicEncryption;
    }

    public static void setDynamicEncryption(boolean isDynamicEncryption) {
        AbstractEncryptionHandler.isDynamicEncryption = isDynamicEncryption;
    }
        
}
