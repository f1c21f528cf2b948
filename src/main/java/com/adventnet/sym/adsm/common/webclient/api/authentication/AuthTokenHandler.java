package com.adventnet.sym.adsm.common.webclient.api.authentication;

import java.security.SecureRandom;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * Tokens that authenticate the mobile app's API calls within a session: one per login, held in
 * the session and in memory.
 */
public class AuthTokenHandler implements AuthConstants {

    /** How long a token stays valid, in milliseconds. */
    public static final long TOKEN_LIFETIME = 30L * 60L * 1000L;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final ConcurrentHashMap<String, Long> TOKENS = new ConcurrentHashMap<String, Long>();

    /** Drops the session's token. */
    public static void invalidateAuthToken(HttpSession session) {
        if (session == null) {
            return;
        }
        Object token = session.getAttribute(AUTH_TOKEN);
        if (token != null) {
            TOKENS.remove(token.toString());
        }
        session.removeAttribute(AUTH_TOKEN);
        session.removeAttribute(AUTH_TOKEN_EXPIRY);
    }

    /** Replaces the session's token with a new one for the login and hands it out in status. */
    public static String expireAndGenerateAuthToken(Long loginId, HttpSession session, JSONObject requestObject, JSONObject status, boolean keepOld) {
        if (!keepOld) {
            invalidateAuthToken(session);
        }
        byte[] b = new byte[32];
        RANDOM.nextBytes(b);
        StringBuilder token = new StringBuilder();
        for (byte x : b) {
            token.append(String.format("%02x", x));
        }
        long expiry = System.currentTimeMillis() + TOKEN_LIFETIME;
        TOKENS.put(token.toString(), loginId);
        session.setAttribute(AUTH_TOKEN, token.toString());
        session.setAttribute(AUTH_TOKEN_EXPIRY, Long.valueOf(expiry));
        if (status != null) {
            status.put(AUTH_TOKEN, token.toString());
        }
        return token.toString();
    }

    /** The login the token was given to, or null when it is not (or no longer) valid. */
    public static Long getLoginId(String token) {
        return token == null ? null : TOKENS.get(token);
    }
}
