/*
 * Each test starts a Responder on a free loopback UDP port, points RADIUSUtil at it through props,
 * and checks either the returned JSON or the message of the thrown exception. The Responder parses
 * every Access-Request, verifies its Message-Authenticator with HMAC-MD5 under SECRET and recovers
 * the hidden User-Password. It then answers Accept, Reject or Challenge, signing the Response
 * Authenticator with its own replySecret. After each test, stop closes the socket, which ends the
 * responder thread.
 */
package com.calvodex.adssp.server.mfa.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.login.LoginException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/**
 * Runs RADIUSUtil against a RADIUS server on loopback that checks the hidden User-Password and the
 * Message-Authenticator of each Access-Request.
 */
public class RADIUSUtilTest {

    private static final String SECRET = "s3cret";
    /**
     * The State holds a zero byte and bytes above 0x7F. A client that turned it into text and back
     * through a lossy charset would send different bytes, and the responder would reject it.
     */
    private static final byte[] STATE = {0, (byte) 0xFF, (byte) 0x80, 'S'};

    private Responder responder;

    @After
    public void stop() {
        // Closing the socket makes the blocked receive throw, which ends the run loop. Every test
        // must set responder, or this line throws NullPointerException.
        responder.socket.close();
    }

    @Test
    public void papIsAcceptedOnlyWithTheRightPassword() throws Exception {
        responder = new Responder(SECRET, false);
        // With the last argument true, a reject comes back as a response code; with false, it is
        // thrown as a LoginException carrying the message key.
        JSONObject accepted = RADIUSUtil.sendRequest("alice", "correct-horse-battery-staple", null, props(), true);
        assertEquals(RADIUSUtil.ACCESS_ACCEPT, accepted.getInt("RESPONSE_CODE"));
        assertEquals("success", accepted.getString("STATUS"));
        assertEquals(RADIUSUtil.ACCESS_REJECT, RADIUSUtil.sendRequest("alice", "wrong", null, props(), true).getInt("RESPONSE_CODE"));
        try {
            RADIUSUtil.sendRequest("alice", "wrong", null, props(), false);
            throw new AssertionError("reject not reported");
        } catch (LoginException e) {
            assertEquals("adssp.login.radius.error.access_reject", e.getMessage());
        }
    }

    @Test
    public void challengeStateComesBackUnchanged() throws Exception {
        responder = new Responder(SECRET, true);
        // In challenge mode the first request, which carries the password and no State, gets code
        // 11 with a State and a Reply-Message. The State returned as RADIUS_STATE is sent back
        // with the code, and the responder accepts only if its bytes equal STATE exactly.
        JSONObject challenge = RADIUSUtil.sendRequest("alice", "correct-horse-battery-staple", null, props(), true);
        assertEquals("radius_challenge", challenge.getString("STATUS"));
        assertEquals("Enter the code", challenge.getString("RADIUS_REPLY_MESSAGE"));
        JSONObject accepted = RADIUSUtil.sendRequest("alice", "123456", challenge.getString("RADIUS_STATE"), props(), true);
        assertEquals(RADIUSUtil.ACCESS_ACCEPT, accepted.getInt("RESPONSE_CODE"));
    }

    @Test
    public void replyFromAServerWithAnotherSecretIsABadPacket() throws Exception {
        responder = new Responder("other", false);
        // The responder signs its reply with other while the client checks against SECRET, so the
        // Response Authenticator does not match and ACCESS_BADPACKET is expected.
        assertEquals(RADIUSUtil.ACCESS_BADPACKET, RADIUSUtil.sendRequest("alice", "correct-horse-battery-staple", null, props(), true).getInt("RESPONSE_CODE"));
    }

    @Test
    public void silentServerIsReportedAsNoResponse() throws Exception {
        responder = new Responder(SECRET, false);
        // A silent responder still receives requests but never replies, so the TIME_OUT of 1 in
        // props runs out and isValidRadiusServer must throw with the no_response key.
        responder.silent = true;
        try {
            RADIUSUtil.isValidRadiusServer(props(), new HashMap<String, String>());
            throw new AssertionError("timeout not reported");
        } catch (Exception e) {
            assertEquals("adssp.admin.configuration.mfa.radius.error.no_response", e.getMessage());
        }
    }

    private JSONObject props() {
        // Reads the port the responder is bound to, so responder must be created first. The client
        // is always given SECRET, whatever replySecret the responder uses.
        return new JSONObject().put(RADIUSUtil.SERVER_NAME, InetAddress.getLoopbackAddress().getHostAddress())
                .put(RADIUSUtil.SERVER_PORT, responder.socket.getLocalPort()).put(RADIUSUtil.SERVER_SECRET, SECRET)
                .put(RADIUSUtil.TIME_OUT, "1").put(RADIUSUtil.SERVER_PROTOCOL, "PAP");
    }

    /** Answers Access-Requests for alice; in challenge mode the password is asked first, then the code. */
    private static class Responder extends Thread {

        final DatagramSocket socket;
        /**
         * Used only to sign replies; requests are always checked with SECRET.
         */
        final byte[] replySecret;
        final boolean challenge;
        /**
         * Volatile, so a change made on the test thread is seen by the receive loop without
         * locking.
         */
        volatile boolean silent;

        Responder(String replySecret, boolean challenge) throws Exception {
            // Port 0 lets the system pick a free port, and binding to loopback keeps the server
            // local.
            this.socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            this.replySecret = replySecret.getBytes(StandardCharsets.UTF_8);
            this.challenge = challenge;
            // As a daemon, a responder left running does not keep the JVM alive.
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            byte[] buffer = new byte[4096];
            try {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    // Only the received length is copied, because the buffer is reused and a
                    // longer earlier packet would leave its bytes behind.
                    byte[] request = Arrays.copyOf(buffer, packet.getLength());
                    if (!silent) {
                        byte[] reply = answer(request);
                        socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                    }
                }
            } catch (Exception closed) {
                // socket closed by the test
            }
        }

        private byte[] answer(byte[] request) throws Exception {
            byte[] secret = SECRET.getBytes(StandardCharsets.UTF_8);
            byte[] authenticator = Arrays.copyOfRange(request, 4, 20);
            Map<Integer, byte[]> attributes = new HashMap<>();
            int messageAuthenticator = -1;
            // Attributes follow the 20-byte header as type, length and value, and the length byte
            // counts its own two header bytes. A User-Name of alice is therefore type 1 with
            // length 7, and its value is the bytes from offset+2 to offset+7. If a type repeats,
            // the later value replaces the earlier one in the map.
            for (int offset = 20; offset < request.length; offset += request[offset + 1] & 0xFF) {
                int type = request[offset] & 0xFF;
                attributes.put(type, Arrays.copyOfRange(request, offset + 2, offset + (request[offset + 1] & 0xFF)));
                // Type 80 is Message-Authenticator; the position of its value is kept so it can be
                // zeroed for the check.
                if (type == 80) {
                    messageAuthenticator = offset + 2;
                }
            }
            // Code 1 is Access-Request.
            assertEquals(1, request[0]);
            assertTrue("Message-Authenticator missing", messageAuthenticator > 0);
            // The HMAC over the whole packet, with the 16 Message-Authenticator bytes zeroed, must
            // equal the value sent. A failed assertion is an Error, which the run loop's catch
            // does not take, so the thread stops and the client gets no reply.
            byte[] zeroed = request.clone();
            Arrays.fill(zeroed, messageAuthenticator, messageAuthenticator + 16, (byte) 0);
            Mac hmac = Mac.getInstance("HmacMD5");
            hmac.init(new SecretKeySpec(secret, "HmacMD5"));
            assertArrayEquals(hmac.doFinal(zeroed), attributes.get(80));

            // Type 2 is User-Password and type 1 is User-Name.
            String password = reveal(attributes.get(2), secret, authenticator);
            boolean userOk = "alice".equals(new String(attributes.get(1), StandardCharsets.UTF_8));
            int code;
            ByteArrayOutputStream replyAttributes = new ByteArrayOutputStream();
            // A challenge is sent only when no State (type 24) has arrived yet and the password is
            // right. Code 11 is Access-Challenge, and type 18 is Reply-Message.
            if (challenge && attributes.get(24) == null && userOk && password.equals("correct-horse-battery-staple")) {
                code = 11;
                addAttribute(replyAttributes, 24, STATE);
                addAttribute(replyAttributes, 18, "Enter the code".getBytes(StandardCharsets.UTF_8));
            } else if (challenge) {
                // In the second round, code 2 (Accept) needs the exact STATE bytes and 123456;
                // anything else, including a wrong first password, gets code 3 (Reject).
                code = userOk && Arrays.equals(STATE, attributes.get(24)) && password.equals("123456") ? 2 : 3;
            } else {
                code = userOk && password.equals("correct-horse-battery-staple") ? 2 : 3;
            }
            // The header holds the code, the identifier copied from the request so the client can
            // pair them, and a 16-bit big-endian length. A challenge reply is 20 + (2+4) + (2+14)
            // = 42 bytes, so reply[2] is 0 and reply[3] is 42.
            byte[] reply = new byte[20 + replyAttributes.size()];
            reply[0] = (byte) code;
            reply[1] = request[1];
            reply[2] = (byte) (reply.length >> 8);
            reply[3] = (byte) reply.length;
            System.arraycopy(replyAttributes.toByteArray(), 0, reply, 20, replyAttributes.size());
            // The Response Authenticator is MD5 of the first four header bytes, the request
            // authenticator, the reply attributes and replySecret. It is written into bytes 4 to
            // 19, which are still zero while hashing.
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(reply, 0, 4);
            md5.update(authenticator);
            md5.update(reply, 20, reply.length - 20);
            md5.update(replySecret);
            System.arraycopy(md5.digest(), 0, reply, 4, 16);
            return reply;
        }

        /** RFC 2865 5.2 in reverse: each block XOR MD5(secret + previous cipher block). */
        private static String reveal(byte[] hidden, byte[] secret, byte[] authenticator) throws Exception {
            // Expects a length that is a multiple of 16, as the padding gives; the 28-character
            // password arrives as 32 bytes in two blocks. The mask of each block is chained on the
            // previous cipher block, starting from the request authenticator.
            byte[] plain = new byte[hidden.length];
            byte[] previous = authenticator;
            for (int block = 0; block < hidden.length; block += 16) {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                md5.update(secret);
                md5.update(previous);
                byte[] mask = md5.digest();
                for (int i = 0; i < 16; i++) {
                    plain[block + i] = (byte) (hidden[block + i] ^ mask[i]);
                }
                previous = Arrays.copyOfRange(hidden, block, block + 16);
            }
            // Trailing zero bytes are padding and are stripped, so a password that itself ended in
            // a zero byte would lose it too.
            int end = plain.length;
            while (end > 0 && plain[end - 1] == 0) {
                end--;
            }
            return new String(plain, 0, end, StandardCharsets.UTF_8);
        }

        /**
         * The length byte is the value length plus 2; write keeps only the low 8 bits of it.
         */
        private static void addAttribute(ByteArrayOutputStream out, int type, byte[] value) {
            out.write(type);
            out.write(value.length + 2);
            out.write(value, 0, value.length);
        }
    }
}
