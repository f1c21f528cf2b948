package com.calvodex.ads.fw.sso.cookie;

import com.calvodex.ads.fw.security.CipherUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * A single sign-on ticket: who signed in to one of the integrated products. It travels in the
 * cookie {@link #COOKIE_NAME} as the encrypted JSON of its fields with its expiry time; a ticket
 * that cannot be read or has expired is not valid.
 */
public class Ticket {

    private static final Logger LOGGER = Logger.getLogger(Ticket.class.getName());
    public static final String COOKIE_NAME = "ADS_SSO_TICKET";

    public String loginName;
    public String domainName;
    public String serviceName;
    public boolean isDomainAuthentication;
    public boolean isValidTicket;
    public long expiryTime;

    public Ticket(String loginName, String domainName, String serviceName, boolean isDomainAuthentication, long expiryTime) {
        this.loginName = loginName;
        this.domainName = domainName;
        this.serviceName = serviceName;
        this.isDomainAuthentication = isDomainAuthentication;
        this.expiryTime = expiryTime;
        this.isValidTicket = System.currentTimeMillis() < expiryTime;
    }

    /** The ticket of the encrypted cookie value; not valid when it cannot be read or has expired. */
    public static Ticket parse(String value) {
        try {
            JSONObject json = new JSONObject(CipherUtil.decrypt(value));
            return new Ticket(json.getString("LOGIN_NAME"), json.optString("DOMAIN_NAME", null), json.optString("SERVICE_NAME", null),
                    json.optBoolean("IS_DOMAIN_AUTHENTICATION"), json.getLong("EXPIRY_TIME"));
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Unreadable SSO ticket", e);
            Ticket invalid = new Ticket(null, null, null, false, 0L);
            invalid.isValidTicket = false;
            return invalid;
        }
    }

    /** The ticket of the request's SSO cookie, null when there is no such cookie. */
    public static Ticket fromRequest(HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        for (int i = 0; cookies != null && i < cookies.length; i++) {
            if (COOKIE_NAME.equals(cookies[i].getName())) {
                return parse(cookies[i].getValue());
            }
        }
        return null;
    }

    /** The encrypted form carried in the cookie. */
    public String encode() throws Exception {
        JSONObject json = new JSONObject();
        json.put("LOGIN_NAME", loginName);
        json.put("DOMAIN_NAME", domainName == null ? JSONObject.NULL : domainName);
        json.put("SERVICE_NAME", serviceName == null ? JSONObject.NULL : serviceName);
        json.put("IS_DOMAIN_AUTHENTICATION", isDomainAuthentication);
        json.put("EXPIRY_TIME", expiryTime);
        return CipherUtil.encrypt(json.toString());
    }
}
