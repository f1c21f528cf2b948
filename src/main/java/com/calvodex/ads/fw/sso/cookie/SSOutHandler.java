/*
 * Signs a user out of integrated products. It takes the SSO ticket cookie from the request and
 * reads every ADSProductDetails row flagged IS_INTEGRATED. For each product it POSTs to the
 * sign-out URL with the ticket sent as the same cookie, and counts the products that answer with a
 * status below 400. isSSOutEnabled reads the on/off flag, but logoutIntegratedProducts does not
 * check it, so callers must.
 */
package com.calvodex.ads.fw.sso.cookie;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.AuthConfigHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.ssl.ADSURLConnection;

import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Single sign-out: when on (SSOUT_ENABLED), signing out of this product signs the user out of
 * every integrated product too, by calling each one's sign-out URL (ADSProductDetails PROTOCOL,
 * SERVER_NAME, PORT, SSOUT_URL) with the user's SSO ticket.
 */
public class SSOutHandler {

    private static final Logger LOGGER = Logger.getLogger(SSOutHandler.class.getName());

    public static boolean isSSOutEnabled() {
        // The second argument, false, is the fallback when the parameter is not set.
        return Boolean.parseBoolean(AuthConfigHandler.getParam("SSOUT_ENABLED", "false"));
    }

    /** Calls the sign-out URL of every integrated product; the number that accepted it. */
    public int logoutIntegratedProducts(HttpServletRequest request) {
        String ticket = null;
        Cookie[] cookies = request.getCookies();
        // When several cookies carry that name, the last one wins.
        for (int i = 0; cookies != null && i < cookies.length; i++) {
            if (Ticket.COOKIE_NAME.equals(cookies[i].getName())) {
                ticket = cookies[i].getValue();
            }
        }
        if (ticket == null) {
            // Without a ticket no product is called.
            return 0;
        }
        int loggedOut = 0;
        try {
            DataObject products = DBHandler.getPersistenceObject().get("ADSProductDetails", new Criteria(Column.getColumn("ADSProductDetails", "IS_INTEGRATED"), Boolean.TRUE, 0));
            for (Iterator<?> rows = products.getRows("ADSProductDetails"); rows.hasNext();) {
                Row product = (Row) rows.next();
                // Rows without a server name are skipped and not counted.
                if (product.get("SERVER_NAME") == null) {
                    continue;
                }
                String path = product.get("SSOUT_URL") == null ? "/logout" : (String) product.get("SSOUT_URL");
                String url = (product.get("PROTOCOL") == null ? "http" : product.get("PROTOCOL")) + "://" + product.get("SERVER_NAME") + ":" + product.get("PORT") + path;
                try {
                    HttpURLConnection connection = ADSURLConnection.openADSURLConnection(url, 30000, "POST");
                    connection.setRequestProperty("Cookie", Ticket.COOKIE_NAME + "=" + ticket);
                    // getResponseCode sends the request; 2xx and 3xx answers count, and the body
                    // is never read.
                    if (connection.getResponseCode() < 400) {
                        loggedOut++;
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    LOGGER.log(Level.INFO, "Sign-out at " + url + " failed", e);
                }
            }
        } catch (Exception e) {
            // If the query or the row iteration fails, the count reached so far is returned.
            LOGGER.log(Level.WARNING, "Integrated products not readable", e);
        }
        return loggedOut;
    }
}
