/*
 * Looks up Office 365 account settings by account id and caches them in memory. getAccountsCache
 * checks the static map first. On a miss it queries O365AccountConfiguration and stores the first
 * matching row as JSON. Only accounts that were found are cached. A missing account or a read
 * error returns a new empty object, so the next call queries again.
 */
package com.calvodex.o365.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The configured Office 365 accounts (O365AccountConfiguration), read once each.
 */
public class Office365Handler {

    private static final Logger LOGGER = Logger.getLogger(Office365Handler.class.getName());
    /**
     * Shared by all callers across threads. The shown code never removes entries, so later changes
     * to a cached account are not seen.
     */
    private static final Map<Long, JSONObject> ACCOUNTS = new ConcurrentHashMap<Long, JSONObject>();

    /**
     * The account's columns (O365_ACCOUNT, ...); empty when it does not exist.
     */
    public static JSONObject getAccountsCache(Long accountId) {
        // The account id must not be null, because ConcurrentHashMap rejects null keys and this
        // lookup is outside the try.
        JSONObject account = ACCOUNTS.get(accountId);
        if (account == null) {
            try {
                DataObject dataObject = CommonUtil.getPersistence().get("O365AccountConfiguration",
                        new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
                if (dataObject.isEmpty()) {
                    return new JSONObject();
                }
                // When several rows match, only the first is kept.
                account = dataObject.getFirstRow("O365AccountConfiguration").getAsJSON();
                // Two threads that miss at the same time both query, and the later put replaces
                // the earlier, equal result.
                ACCOUNTS.put(accountId, account);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Account " + accountId + " could not be read", e);
                return new JSONObject();
            }
        }
        return account;
    }
}
