/*
 * Opens a TLS connection to a host and records the certificate chain the server presents during
 * the handshake. Each presented certificate that is not already in the product trust store is
 * added, and then the store is written back to its file. The recording trust manager accepts any
 * chain, so the handshake completes whoever issued the certificates.
 */
package com.calvodex.ads.fw.ssl;

import com.calvodex.ads.fw.common.ssl.ADSURLConnection;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Adds the certificates of a server (for example an LDAP server over SSL) to the product's trust
 * store, so that the product's connections trust it.
 */
public class TrustStoreUtil {

    private static final Logger LOGGER = Logger.getLogger(TrustStoreUtil.class.getName());

    private TrustStoreUtil() {
    }

    /** Reads the certificate chain the server presents and adds each certificate; returns their count. */
    public static int installCertificateToTrustStore(String host, int port) throws Exception {
        // A one-element array lets the anonymous trust manager store the chain; it stays null if
        // checkServerTrusted is never called.
        final X509Certificate[][] presented = new X509Certificate[1][];
        TrustManager recorder = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
                // Only keeps the chain and throws nothing, which lets the handshake finish for a
                // self-signed or unknown issuer.
                presented[0] = chain;
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{recorder}, new SecureRandom());
        try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(host, port)) {
            // Sets a 30-second read timeout for the handshake; the connect inside createSocket has
            // already happened without it.
            socket.setSoTimeout(30000);
            // The socket closes right after the handshake, because only the chain is needed.
            socket.startHandshake();
        }
        if (presented[0] == null) {
            throw new IllegalStateException("No certificate presented by " + host + ":" + port);
        }
        KeyStore trustStore = ADSURLConnection.loadTrustStore();
        int added = 0;
        for (X509Certificate certificate : presented[0]) {
            // Skips certificates already present under any alias, so running this again for the
            // same server adds 0.
            if (trustStore.getCertificateAlias(certificate) == null) {
                // Host plus hex serial, lowercased; for example host DC1 and serial 255 give
                // dc1-ff.
                String alias = (host + "-" + certificate.getSerialNumber().toString(16)).toLowerCase();
                trustStore.setCertificateEntry(alias, (Certificate) certificate);
                added++;
            }
        }
        ADSURLConnection.getTrustStoreFile().getParentFile().mkdirs();
        // The store is written even when nothing was added, using the fixed TRUST_STORE_PASSWORD.
        try (OutputStream out = new FileOutputStream(ADSURLConnection.getTrustStoreFile())) {
            trustStore.store(out, ADSURLConnection.TRUST_STORE_PASSWORD.toCharArray());
        }
        LOGGER.info(added + " certificate(s) of " + host + ":" + port + " added to the trust store");
        return added;
    }
}
