/*
 * Stores and reads one OAuth token row per credential in ADSOAuthToken, and sends HTTP requests
 * that carry an access token. storeToken inserts or updates the row, and getTokenUsingCredentialId
 * reads it back as a Token; both select by AUTH_CREDENTIAL_ID through getCriteria.
 * handleAPIRequest uses whatever Token it is given and does not check isValid.
 */
package com.calvodex.ads.fw.oauth.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.ads.fw.oauth.token.Token;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Keeps the OAuth tokens of stored credentials (ADSOAuthToken, one row per AUTH_CREDENTIAL_ID)
 * and sends API requests with them.
 */
public class OAuthUtil {

    private static final Logger LOGGER = Logger.getLogger(OAuthUtil.class.getName());

    private OAuthUtil() {
    }

    /** The token stored for the credential, or null when none is stored. */
    public static Token getTokenUsingCredentialId(Long authCredentialId) throws Exception {
        DataObject tokenDO = DBHandler.getPersistenceObject().get("ADSOAuthToken", getCriteria(authCredentialId));
        if (tokenDO.isEmpty()) {
            return null;
        }
        // Only the first matching row is used, even if several rows match.
        Row row = tokenDO.getFirstRow("ADSOAuthToken");
        // EXPIRY_TIME is read back as a Long, the same epoch-millis value that Token holds.
        return new Token((String) row.get("ACCESS_TOKEN"), (String) row.get("REFRESH_TOKEN"), (Long) row.get("EXPIRY_TIME"));
    }

    /** Stores the token for the credential, replacing the one stored before. */
    public static void storeToken(Token token, Long authCredentialId) throws Exception {
        DataObject tokenDO = DBHandler.getPersistenceObject().get("ADSOAuthToken", getCriteria(authCredentialId));
        if (tokenDO.isEmpty()) {
            Row row = new Row("ADSOAuthToken");
            row.set("AUTH_CREDENTIAL_ID", authCredentialId);
            setTokenValues(row, token);
            tokenDO.addRow(row);
            // A new row goes through add, an existing one through update.
            DBHandler.getPersistenceObject().add(tokenDO);
        } else {
            Row row = tokenDO.getFirstRow("ADSOAuthToken");
            setTokenValues(row, token);
            tokenDO.updateRow(row);
            DBHandler.getPersistenceObject().update(tokenDO);
        }
        LOGGER.log(Level.FINE, "Token stored for credential {0}", authCredentialId);
    }

    /**
     * Sends the request; with a token, its access token goes in a Bearer Authorization header.
     */
    public static HttpUtil.HttpResult handleAPIRequest(String url, String method, String body, JSONObject headers, Token token) throws Exception {
        // Copies the headers through their JSON text so the Authorization and Content-Type changes
        // below do not alter the caller's object.
        JSONObject requestHeaders = headers == null ? new JSONObject() : new JSONObject(headers.toString());
        if (token != null && token.getAccessToken() != null) {
            // Replaces any Authorization entry already present in the given headers.
            requestHeaders.put("Authorization", "Bearer " + token.getAccessToken());
        }
        Object requestBody = body;
        // When Content-Type mentions json and the body looks like an object, the body is sent as a
        // parsed JSONObject and the Content-Type header is dropped. For example,
        // "application/json" with {"a":1} sends a JSONObject. A body starting with "[" stays a
        // string, and a malformed object throws a JSONException out of this method.
        if (body != null && requestHeaders.optString("Content-Type").contains("json") && body.trim().startsWith("{")) {
            requestBody = new JSONObject(body);
            requestHeaders.remove("Content-Type");
        }
        return HttpUtil.processHttpRequest(url, method, requestHeaders, requestBody);
    }

    private static void setTokenValues(Row row, Token token) {
        row.set("ACCESS_TOKEN", token.getAccessToken());
        row.set("REFRESH_TOKEN", token.getRefreshToken());
        row.set("EXPIRY_TIME", token.getExpiryTime());
    }

    private static Criteria getCriteria(Long authCredentialId) {
        return new Criteria(Column.getColumn("ADSOAuthToken", "AUTH_CREDENTIAL_ID"), authCredentialId, 0);
    }
}
