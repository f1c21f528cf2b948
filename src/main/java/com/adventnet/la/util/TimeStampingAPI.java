package com.adventnet.la.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Signs archive zips so that a later change of their content can be found. The archiver feeds
 * each block it writes (a buffer of {@link #BLOCK_SIZE} bytes, whole) to the signature and stores
 * the signature as the zip entry NAME.sgn; verification feeds the entries in the same blocks.
 * The key pair is made once and kept in ${server.home}/conf/timestamping.key and
 * timestamping.pub.
 */
public class TimeStampingAPI {

    private static final Logger LOGGER = Logger.getLogger(TimeStampingAPI.class.getName());

    static final int BLOCK_SIZE = 8192;
    private static final String ALGORITHM = "SHA256withRSA";
    private static TimeStampingAPI instance = null;

    private final PrivateKey privateKey;
    private final PublicKey publicKey;

    private TimeStampingAPI(KeyPair keyPair) {
        this.privateKey = keyPair.getPrivate();
        this.publicKey = keyPair.getPublic();
    }

    public static synchronized TimeStampingAPI getInstance() {
        if (instance == null) {
            instance = new TimeStampingAPI(loadKeyPair());
        }
        return instance;
    }

    /**
     * A signature ready to sign, null when it cannot be made.
     */
    public Signature getSignatureObjToSign() {
        try {
            Signature signature = Signature.getInstance(ALGORITHM);
            signature.initSign(privateKey);
            return signature;
        } catch (GeneralSecurityException e) {
            LOGGER.log(Level.SEVERE, "Signature could not be made", e);
            return null;
        }
    }

    public void updateDataIntoSignature(Signature signature, byte[] data) {
        try {
            signature.update(data);
        } catch (GeneralSecurityException e) {
            LOGGER.log(Level.SEVERE, "Data could not be signed", e);
        }
    }

    /**
     * The signature of the data fed, in Base64; null when it cannot be made.
     */
    public String getSignedString(Signature signature) {
        try {
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (GeneralSecurityException e) {
            LOGGER.log(Level.SEVERE, "Signature could not be made", e);
            return null;
        }
    }

    /**
     * Checks the zip against its signature entry: 0 when its content is as signed, 1 when it
     * changed, -1 when it cannot be checked.
     */
    public int verify(ZipFile zipFile, String signFileName) {
        try {
            ZipEntry signEntry = zipFile.getEntry(signFileName);
            if (signEntry == null) {
                return -1;
            }
            String signed;
            try (InputStream in = zipFile.getInputStream(signEntry)) {
                signed = new String(readAll(in), StandardCharsets.UTF_8).trim();
            }
            Signature signature = Signature.getInstance(ALGORITHM);
            signature.initVerify(publicKey);
            byte[] block = new byte[BLOCK_SIZE];
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.getName().equals(signFileName) || entry.getName().endsWith(".properties")) {
                    continue;
                }
                try (InputStream in = zipFile.getInputStream(entry)) {
                    while (fill(in, block) > 0) {
                        signature.update(block);
                    }
                }
            }
            return signature.verify(Base64.getDecoder().decode(signed)) ? 0 : 1;
        } catch (IllegalArgumentException e) {
            return 1;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Signature of " + zipFile.getName() + " could not be checked", e);
            return -1;
        }
    }

    /**
     * Reads up to a whole block; the rest of the block keeps its earlier bytes, as the
     * archiver's buffer does.
     */
    private static int fill(InputStream in, byte[] block) throws IOException {
        int total = 0;
        int n;
        while (total < block.length && (n = in.read(block, total, block.length - total)) > 0) {
            total += n;
        }
        return total;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static KeyPair loadKeyPair() {
        File conf = new File(System.getProperty("server.home", "."), "conf");
        File privateFile = new File(conf, "timestamping.key");
        File publicFile = new File(conf, "timestamping.pub");
        try {
            KeyFactory factory = KeyFactory.getInstance("RSA");
            if (privateFile.isFile() && publicFile.isFile()) {
                return new KeyPair(factory.generatePublic(new X509EncodedKeySpec(Files.readAllBytes(publicFile.toPath()))),
                        factory.generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(privateFile.toPath()))));
            }
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair keyPair = generator.generateKeyPair();
            conf.mkdirs();
            Files.write(privateFile.toPath(), keyPair.getPrivate().getEncoded());
            Files.write(publicFile.toPath(), keyPair.getPublic().getEncoded());
            return keyPair;
        } catch (Exception e) {
            throw new IllegalStateException("Time stamping keys could not be loaded", e);
        }
    }
}
