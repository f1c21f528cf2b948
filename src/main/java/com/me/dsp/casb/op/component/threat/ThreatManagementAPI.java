package com.me.dsp.casb.op.component.threat;

import com.calvodex.dsp.casb.constants.enumeration.ThreatAnlyticsEnum;
import com.calvodex.dsp.casb.constants.threat.MapDBMapName;
import com.calvodex.dsp.casb.constants.threat.ThreatConstants;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;
import com.me.dsp.casb.op.component.threat.data.ThreatFeedPoll;
import com.me.dsp.casb.op.component.threat.utils.ThreatUtils;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.Serializer;

/**
 * Threat lookups of the web gateway part, over the local threat store that ThreatFeedPoll fills:
 * reputation and category ids per URL hash (the MD5 of the trimmed host name).
 */
public class ThreatManagementAPI {

    private static final Logger LOGGER = Logger.getLogger("CPLogger");

    public static final int UNKNOWN = -1;
    private static final String CATEGORY_KEY_PREFIX = "dsp.casb.threat.category.";

    private static DB store;
    private static Map<String, Integer> reputationMap;
    private static Map<String, String> categoryMap;

    /** Display name of a category id; the id itself when no name is known for it. */
    public static String getStringForCategoryID(String categoryId) {
        if (categoryId == null || categoryId.trim().isEmpty() || categoryId.trim().equals(String.valueOf(UNKNOWN))) {
            return "-";
        }
        String id = categoryId.trim();
        try {
            String name = I18NUtils.getInstance().getString(CATEGORY_KEY_PREFIX + id);
            if (name != null && !name.equals(CATEGORY_KEY_PREFIX + id)) {
                return name;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.FINE, "Casb - no name for threat category " + id, ex);
        }
        return id;
    }

    public static JSONArray getCategoriesForCategoryIDs(String[] categoryIDs) {
        JSONArray categories = new JSONArray();
        if (categoryIDs == null) {
            return categories;
        }
        for (String categoryID : categoryIDs) {
            if (categoryID == null || categoryID.trim().isEmpty() || categoryID.trim().equals(String.valueOf(UNKNOWN))) {
                continue;
            }
            categories.put(getStringForCategoryID(categoryID));
        }
        return categories;
    }

    /**
     * Threat data of a domain or URL: its hash, the original and trimmed forms, the reputation and
     * the categories (the first one is the primary), and whether the store knows it.
     */
    public static JSONObject getThreatDataFor(String domain) {
        JSONObject threatData = new JSONObject();
        String trimmedUrl = trimUrl(domain);
        String urlHash = DigestUtils.md5Hex(trimmedUrl);
        threatData.put(ThreatAnlyticsEnum.ORIGINAL_URL.name(), domain);
        threatData.put(ThreatAnlyticsEnum.TRIMMED_URL.name(), trimmedUrl);
        threatData.put(ThreatAnlyticsEnum.URL_HASH.name(), urlHash);
        Integer reputation = null;
        String categories = null;
        synchronized (ThreatManagementAPI.class) {
            if (openStore()) {
                reputation = reputationMap.get(urlHash);
                categories = categoryMap.get(urlHash);
            }
        }
        boolean found = reputation != null || categories != null;
        threatData.put(ThreatAnlyticsEnum.IS_FOUND_DATA.name(), found);
        threatData.put(ThreatAnlyticsEnum.REPUTATION.name(), reputation == null ? UNKNOWN : reputation);
        String categoryIds = categories == null || categories.isEmpty() ? String.valueOf(UNKNOWN) : categories;
        threatData.put(ThreatAnlyticsEnum.CATEGORIES.name(), categoryIds);
        threatData.put(ThreatAnlyticsEnum.PRIMARY_CATEGORY.name(), Integer.parseInt(categoryIds.split(",")[0].trim()));
        return threatData;
    }

    /** Removes the saved key; the store and its version go too, so a new key starts afresh. */
    public static void resetAPIKey() throws Exception {
        ThreatUtils.clearThreatParams();
        synchronized (ThreatManagementAPI.class) {
            closeStore();
            new File(ThreatConstants.getThreatStorePath()).delete();
        }
        LOGGER.info("Casb - threat feed key reset");
    }

    /**
     * Checks the key against the feed host and saves it only when the host accepts it; then starts
     * a poll in the background.
     */
    public static void testAndSaveAPIKey(String threatFeedsKey) throws Exception {
        ThreatFeedPoll.testKey(threatFeedsKey);
        ThreatUtils.setThreatAuthToken(threatFeedsKey);
        Thread poll = new Thread(ThreatFeedPoll::poll, "CasbThreatFeedPoll");
        poll.setDaemon(true);
        poll.start();
    }

    /** Host part of a URL in lower case, without scheme, credentials, port, path or "www.". */
    public static String trimUrl(String url) {
        String host = url == null ? "" : url.trim().toLowerCase(Locale.ENGLISH);
        int scheme = host.indexOf("://");
        if (scheme >= 0) {
            host = host.substring(scheme + 3);
        }
        for (char end : new char[]{'/', '?', '#'}) {
            int index = host.indexOf(end);
            if (index >= 0) {
                host = host.substring(0, index);
            }
        }
        int at = host.lastIndexOf('@');
        if (at >= 0) {
            host = host.substring(at + 1);
        }
        int colon = host.indexOf(':');
        if (colon >= 0) {
            host = host.substring(0, colon);
        }
        if (host.startsWith("www.")) {
            host = host.substring(4);
        }
        return host;
    }

    /** Opens the store read-only when it exists; false when there is none yet. */
    private static boolean openStore() {
        if (store != null) {
            return true;
        }
        File storeFile = new File(ThreatConstants.getThreatStorePath());
        if (!storeFile.isFile()) {
            return false;
        }
        try {
            store = DBMaker.fileDB(storeFile).readOnly().make();
            reputationMap = store.hashMap(MapDBMapName.URLHASH_REPUTATION.name(), Serializer.STRING, Serializer.INTEGER).open();
            categoryMap = store.hashMap(MapDBMapName.URLHASH_CATEGORY_IDS.name(), Serializer.STRING, Serializer.STRING).open();
            return true;
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
            closeStore();
            return false;
        }
    }

    /** Closes the store so that the poll can replace its file; the next lookup opens it again. */
    public static synchronized void closeStore() {
        if (store != null) {
            try {
                store.close();
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
            }
        }
        store = null;
        reputationMap = null;
        categoryMap = null;
    }
}
