/* Stand-in for the sign-in service's authorization header: the ticket, cookie domain and account ids a request carries. */
package com.zoho.resource;

public class AuthHeader {

    private final String ticket;
    private final String cookieDomain;
    private String zaid;
    private String zuid;

    private AuthHeader(String ticket, String cookieDomain) {
        this.ticket = ticket;
        this.cookieDomain = cookieDomain;
    }

    public static AuthHeader getInstance(String ticket, String cookieDomain) {
        return new AuthHeader(ticket, cookieDomain);
    }

    public void setZaid(String zaid) {
        this.zaid = zaid;
    }

    public void setZuid(String zuid) {
        this.zuid = zuid;
    }

    /** Empty when there is no ticket. */
    @Override
    public String toString() {
        return ticket == null ? "" : "ticket=" + ticket + ";domain=" + cookieDomain + ";zaid=" + zaid + ";zuid=" + zuid;
    }
}
