package com.adventnet.sym.adsm.common.webclient.api.authentication;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Ending of API sessions.
 */
public class AuthHandler {

    /** Drops the session's token and ends the session. */
    public static void logout(HttpServletRequest request, HttpServletResponse response) {
        HttpSession session = request.getSession(false);
        if (session != null) {
            AuthTokenHandler.invalidateAuthToken(session);
            session.invalidate();
        }
    }
}
