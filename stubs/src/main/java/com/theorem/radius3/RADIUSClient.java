/* Stand-in for the RADIUS client: an own small RFC 2865 client that sends Access-Requests over UDP and reads the replies. */
package com.theorem.radius3;

import com.theorem.radius3.dictionary.DefaultDictionary;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.MD4Digest;

/**
 * One client sends one request at a time. The request authenticator that hides the password is
 * fixed until the request has been answered; MS-CHAP attributes follow RFC 2433, 2759 and 2548.
 */
public class RADIUSClient {

    private static final Logger LOGGER = Logger.getLogger(RADIUSClient.class.getName());

    private static final int ACCESS_REQUEST = 1;
    private static final int DEFAULT_TIMEOUT = 5000;
    private static final int MAX_PACKET = 4096;
    private static final int CHAP_PASSWORD = 3;
    private static final int VENDOR_SPECIFIC = 26;
    private static final int MICROSOFT = 311;
    private static final int MS_CHAP_RESPONSE = 1;
    private static final int MS_CHAP_CHALLENGE = 11;
    private static final int MS_CHAP2_RESPONSE = 25;

    private static final SecureRandom RANDOM = new SecureRandom();

    private final InetAddress address;
    private final int port;
    private final byte[] secret;
    private final DatagramSocket socket;
    private byte[] requestAuthenticator = new byte[16];
    private int identifier = RANDOM.nextInt(256);
    private AttributeList replyAttributes;
    private boolean debug;

    public RADIUSClient(String host, int port, String secret) throws UnknownHostException, SocketException {
        this(host, port, secret, DEFAULT_TIMEOUT);
    }

    /** @param timeout milliseconds to wait for the reply */
    public RADIUSClient(String host, int port, String secret, int timeout) throws UnknownHostException, SocketException {
        this.address = InetAddress.getByName(host);
        this.port = port;
        this.secret = secret.getBytes(StandardCharsets.UTF_8);
        this.socket = new DatagramSocket();
        this.socket.setSoTimeout(timeout);
        RANDOM.nextBytes(requestAuthenticator);
    }

    public static byte[] getBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** Attributes are addressed by number, so the dictionary adds nothing. */
    public void addDictionary(DefaultDictionary dictionary) {
    }

    /** With debug on, requests and replies are logged at INFO instead of FINE. */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public byte[] getSecret() {
        return secret.clone();
    }

    /** The authenticator of the next request. */
    public byte[] getRequestAuthenticator() {
        return requestAuthenticator.clone();
    }

    /** The attributes of the last reply. */
    public AttributeList getAttributes() {
        // Null until a reply verifies; each authenticate call first resets it, so after a timeout,
        // a failed send or a reply that gives 0 it stays null.
        return replyAttributes;
    }

    /** Adds CHAP-Password, using the request authenticator as the challenge, and sends the request. */
    public int authenticate(byte[] password, AttributeList attributes) throws ClientSendException, ClientReceiveException {
        byte chapIdent = (byte) RANDOM.nextInt(256);
        byte[] response = md5(new byte[]{chapIdent}, password, requestAuthenticator);
        byte[] value = new byte[17];
        value[0] = chapIdent;
        System.arraycopy(response, 0, value, 1, 16);
        attributes.addAttribute(CHAP_PASSWORD, value);
        return authenticate(attributes);
    }

    /**
     * Sends an Access-Request and returns the code of the reply: 2 Access-Accept, 3
     * Access-Reject, 11 Access-Challenge, or 0 for a reply that does not verify with the shared
     * secret.
     */
    public int authenticate(AttributeList attributes) throws ClientSendException, ClientReceiveException {
        replyAttributes = null;
        try {
            byte[] request = buildRequest(attributes);
            try {
                // The request goes out once, with no retransmission, so a lost datagram ends in
                // ClientReceiveException after the socket timeout.
                socket.send(new DatagramPacket(request, request.length, address, port));
            } catch (IOException e) {
                throw new ClientSendException("Unable to send the request to " + address + ":" + port, e);
            }
            log("Sent Access-Request {0} to {1}:{2} with {3}", identifier, address, port, attributes);
            byte[] buffer = new byte[MAX_PACKET];
            // Datagrams shorter than the 20-byte header or carrying another identifier are dropped
            // and the receive waits again; each receive restarts the socket timeout, so a stream
            // of stray datagrams can keep the call waiting longer than the timeout.
            while (true) {
                DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(reply);
                } catch (SocketTimeoutException e) {
                    throw new ClientReceiveException("No reply from " + address + ":" + port, e);
                } catch (IOException e) {
                    throw new ClientReceiveException("Unable to receive the reply from " + address + ":" + port, e);
                }
                if (reply.getLength() >= 20 && (buffer[1] & 0xFF) == identifier) {
                    return readReply(buffer, reply.getLength());
                }
            }
        } finally {
            // This runs even when sending or receiving fails, so every call, answered or not,
            // moves on to the next identifier (255 wraps to 0) and a fresh authenticator; a
            // User-Password hidden with getRequestAuthenticator must therefore be built right
            // before the call that sends it.
            identifier = (identifier + 1) & 0xFF;
            RANDOM.nextBytes(requestAuthenticator);
        }
    }

    /** Adds an MS-CHAP (version 1) challenge and response for the password. */
    public void createMSCHAP(byte[] password, AttributeList attributes) throws RADIUSException {
        byte[] challenge = new byte[8];
        RANDOM.nextBytes(challenge);
        byte[] response = new byte[50];
        response[0] = (byte) RANDOM.nextInt(256);
        response[1] = 1;
        System.arraycopy(challengeResponse(challenge, ntPasswordHash(password)), 0, response, 26, 24);
        attributes.addAttribute(VENDOR_SPECIFIC, microsoft(MS_CHAP_CHALLENGE, challenge));
        attributes.addAttribute(VENDOR_SPECIFIC, microsoft(MS_CHAP_RESPONSE, response));
    }

    /** Adds an MS-CHAP version 2 challenge and response for the user and password. */
    public void createMSCHAP2(byte[] userName, byte[] password, AttributeList attributes) throws RADIUSException {
        byte[] authenticatorChallenge = new byte[16];
        byte[] peerChallenge = new byte[16];
        RANDOM.nextBytes(authenticatorChallenge);
        RANDOM.nextBytes(peerChallenge);
        String name = new String(userName, StandardCharsets.UTF_8);
        byte[] strippedName = getBytes(name.substring(name.lastIndexOf('\\') + 1));
        byte[] challenge;
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(peerChallenge);
            sha1.update(authenticatorChallenge);
            sha1.update(strippedName);
            challenge = Arrays.copyOf(sha1.digest(), 8);
        } catch (NoSuchAlgorithmException e) {
            throw new RADIUSException("SHA-1 is not available", e);
        }
        byte[] response = new byte[50];
        response[0] = (byte) RANDOM.nextInt(256);
        System.arraycopy(peerChallenge, 0, response, 2, 16);
        System.arraycopy(challengeResponse(challenge, ntPasswordHash(password)), 0, response, 26, 24);
        attributes.addAttribute(VENDOR_SPECIFIC, microsoft(MS_CHAP_CHALLENGE, authenticatorChallenge));
        attributes.addAttribute(VENDOR_SPECIFIC, microsoft(MS_CHAP2_RESPONSE, response));
    }

    public void close() {
        socket.close();
    }

    private byte[] buildRequest(AttributeList attributes) {
        byte[] attributeBytes = attributes.toBytes();
        int length = 20 + attributeBytes.length;
        if (length > MAX_PACKET) {
            throw new IllegalArgumentException("The request is longer than " + MAX_PACKET + " bytes");
        }
        byte[] packet = new byte[length];
        packet[0] = ACCESS_REQUEST;
        packet[1] = (byte) identifier;
        packet[2] = (byte) (length >>> 8);
        packet[3] = (byte) length;
        System.arraycopy(requestAuthenticator, 0, packet, 4, 16);
        System.arraycopy(attributeBytes, 0, packet, 20, attributeBytes.length);
        int messageAuthenticator = findAttribute(packet, length, AttributeList.MESSAGE_AUTHENTICATOR);
        if (messageAuthenticator >= 0) {
            // RFC 3579: HMAC-MD5 of the packet with the Message-Authenticator value still zero
            Arrays.fill(packet, messageAuthenticator + 2, messageAuthenticator + 18, (byte) 0);
            try {
                Mac hmac = Mac.getInstance("HmacMD5");
                hmac.init(new SecretKeySpec(secret, "HmacMD5"));
                System.arraycopy(hmac.doFinal(packet), 0, packet, messageAuthenticator + 2, 16);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("HMAC-MD5 is not available", e);
            }
        }
        return packet;
    }

    private int readReply(byte[] buffer, int received) {
        int code = buffer[0] & 0xFF;
        int length = ((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF);
        // A reply that is too short gives 0 here rather than an exception, as does one that fails
        // the Response Authenticator check (MD5 of code, identifier, length, request
        // authenticator, attributes and secret) or has malformed attributes.
        if (length < 20 || length > received) {
            log("Reply {0} has a bad length", identifier);
            return 0;
        }
        byte[] expected = md5(Arrays.copyOfRange(buffer, 0, 4), requestAuthenticator, Arrays.copyOfRange(buffer, 20, length), secret);
        if (!MessageDigest.isEqual(expected, Arrays.copyOfRange(buffer, 4, 20))) {
            log("Reply {0} does not verify with the shared secret", identifier);
            return 0;
        }
        replyAttributes = AttributeList.parse(buffer, 20, length);
        if (replyAttributes == null) {
            log("Reply {0} has malformed attributes", identifier);
            return 0;
        }
        log("Received reply code {0} for request {1} with {2}", code, identifier, replyAttributes);
        return code;
    }

    private static int findAttribute(byte[] packet, int length, int type) {
        for (int offset = 20; offset + 1 < length; offset += packet[offset + 1] & 0xFF) {
            if ((packet[offset] & 0xFF) == type) {
                return offset;
            }
        }
        return -1;
    }

    private static byte[] md5(byte[]... parts) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            for (byte[] part : parts) {
                md5.update(part);
            }
            return md5.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("MD5 is not available", e);
        }
    }

    /** MD4 of the password in UTF-16LE. */
    private static byte[] ntPasswordHash(byte[] password) {
        byte[] unicode = new String(password, StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_16LE);
        MD4Digest md4 = new MD4Digest();
        md4.update(unicode, 0, unicode.length);
        byte[] hash = new byte[16];
        md4.doFinal(hash, 0);
        return hash;
    }

    /** The 8-byte challenge DES-encrypted under the three 7-byte thirds of the zero-padded hash. */
    private static byte[] challengeResponse(byte[] challenge, byte[] passwordHash) throws RADIUSException {
        byte[] key = Arrays.copyOf(passwordHash, 21);
        byte[] response = new byte[24];
        try {
            Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
            for (int i = 0; i < 3; i++) {
                des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(desKey(key, i * 7), "DES"));
                System.arraycopy(des.doFinal(challenge), 0, response, i * 8, 8);
            }
        } catch (GeneralSecurityException e) {
            throw new RADIUSException("DES is not available", e);
        }
        return response;
    }

    /** Spreads 56 key bits over 8 bytes, leaving the parity bit of each byte clear. */
    private static byte[] desKey(byte[] key, int offset) {
        byte[] out = new byte[8];
        long bits = 0;
        for (int i = 0; i < 7; i++) {
            bits = (bits << 8) | (key[offset + i] & 0xFF);
        }
        for (int i = 0; i < 8; i++) {
            out[i] = (byte) (((bits >>> (49 - 7 * i)) & 0x7F) << 1);
        }
        return out;
    }

    /** A Microsoft Vendor-Specific value holding one sub-attribute. */
    private static byte[] microsoft(int vendorType, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0);
        out.write(MICROSOFT >>> 8);
        out.write(MICROSOFT);
        out.write(vendorType);
        out.write(value.length + 2);
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    private void log(String message, Object... params) {
        LOGGER.log(debug ? Level.INFO : Level.FINE, message, params);
    }
}
