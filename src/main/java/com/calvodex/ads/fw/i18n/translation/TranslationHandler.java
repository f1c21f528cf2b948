package com.calvodex.ads.fw.i18n.translation;

import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Search and change of the product's texts for the language customization page. See
 * {@link TranslationUtil} for where texts and customized texts are kept.
 * <p>
 * The page's servlet keeps the raw search results per locale id and query in
 * {@link #resultMapping}, the size of the latest result in {@link #resultLength}, and schedules a
 * {@link CacheHandler} run to empty the cache while {@link #isTimerDisabled} is true.
 */
public class TranslationHandler {

    private static final Logger LOGGER = Logger.getLogger(TranslationHandler.class.getName());

    private static final TranslationHandler INSTANCE = new TranslationHandler();

    public static HashMap<Long, HashMap<String, JSONObject>> resultMapping = new HashMap<Long, HashMap<String, JSONObject>>();

    public static int resultLength = 0;

    public static boolean isTimerDisabled = true;

    private TranslationHandler() {
    }

    public static TranslationHandler getInstance() {
        return INSTANCE;
    }

    /**
     * The texts of the locale whose key or text (product or customized) contains SEARCH_QUERY,
     * ignoring case; every text when SEARCH_QUERY is empty or missing.
     *
     * @return PATH to a JSONObject of key to product text, for each bundle with a match
     */
    public JSONObject search(Locale locale, JSONObject requestDetails) {
        String query = requestDetails == null ? null : requestDetails.optString("SEARCH_QUERY", null);
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ENGLISH);
        Map<String, Properties> customer = new HashMap<String, Properties>();
        JSONObject result = new JSONObject();
        for (Map.Entry<String, File> bundle : TranslationUtil.getBundleFiles(locale).entrySet()) {
            String type = TranslationUtil.getType(bundle.getKey());
            if (!customer.containsKey(type)) {
                customer.put(type, TranslationUtil.loadProperties(TranslationUtil.getCustomerFile(locale, type)));
            }
            Properties texts = TranslationUtil.loadProperties(bundle.getValue());
            JSONObject matches = new JSONObject();
            for (String key : texts.stringPropertyNames()) {
                String value = texts.getProperty(key);
                String modified = customer.get(type).getProperty(key);
                if (needle.isEmpty() || contains(key, needle) || contains(value, needle) || contains(modified, needle)) {
                    matches.put(key, value);
                }
            }
            if (matches.length() > 0) {
                result.put(bundle.getKey(), matches);
            }
        }
        return result;
    }

    private static boolean contains(String text, String needle) {
        return text != null && text.toLowerCase(Locale.ENGLISH).contains(needle);
    }

    /**
     * Flattens a search result into rows sorted by PATH and KEY: KEY, PATH, VALUE (the product's
     * text), MODIFIED_VALUE (the customized text, if any) and IS_MODIFIED.
     */
    public JSONArray processResult(JSONObject searchResult, JSONObject requestDetails) {
        Locale locale = getLocale(requestDetails);
        Map<String, Properties> customer = new HashMap<String, Properties>();
        JSONArray rows = new JSONArray();
        for (String path : new TreeSet<String>(searchResult.keySet())) {
            String type = TranslationUtil.getType(path);
            if (!customer.containsKey(type)) {
                customer.put(type, TranslationUtil.loadProperties(TranslationUtil.getCustomerFile(locale, type)));
            }
            JSONObject texts = searchResult.getJSONObject(path);
            for (String key : new TreeSet<String>(texts.keySet())) {
                JSONObject row = new JSONObject();
                row.put("KEY", key);
                row.put("PATH", path);
                row.put("VALUE", texts.get(key));
                String modified = customer.get(type).getProperty(key);
                row.put("IS_MODIFIED", modified != null);
                if (modified != null) {
                    row.put("MODIFIED_VALUE", modified);
                }
                rows.put(row);
            }
        }
        return rows;
    }

    /**
     * Stores VALUE as the customized text of KEY of bundle PATH. Fails (false) when the bundle has
     * no such key or the file cannot be written.
     */
    public static boolean modifyProperty(JSONObject requestDetails, Locale locale) {
        try {
            String key = requestDetails.optString("KEY", null);
            String path = requestDetails.optString("PATH", null);
            String value = requestDetails.optString("VALUE", null);
            if (key == null || value == null || TranslationUtil.getParentValueIfExist(locale, key, path) == null) {
                return false;
            }
            File file = TranslationUtil.getCustomerFile(locale, TranslationUtil.getType(path));
            synchronized (TranslationHandler.class) {
                Properties customer = TranslationUtil.loadProperties(file);
                customer.setProperty(key, value);
                TranslationUtil.storeProperties(file, customer);
            }
            forgetResults();
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to modify text", e); //No I18N
            return false;
        }
    }

    /**
     * Stores the texts of an uploaded property file (request part "FILE") as customized texts of
     * the locale. Keys that no product bundle of the locale has are skipped; a key of a bundle
     * whose PATH ends in "_CLIENT" goes to the CLIENT customer bundle. Fails (false) when nothing
     * was uploaded or nothing could be stored.
     */
    public static boolean bulkModifyPropertyFile(HttpServletRequest request, Locale locale) {
        try {
            JSONObject upload = FileUtil.getFileFromRequest(request, "FILE");
            Object fileObject = upload.opt("FILE");
            if (!(fileObject instanceof File)) {
                return false;
            }
            Properties uploaded = new Properties();
            try (InputStream in = new FileInputStream((File) fileObject)) {
                uploaded.load(in);
            } finally {
                ((File) fileObject).delete();
            }
            Map<String, File> bundles = TranslationUtil.getBundleFiles(locale);
            Map<String, Properties> bundleTexts = new HashMap<String, Properties>();
            for (Map.Entry<String, File> bundle : bundles.entrySet()) {
                bundleTexts.put(bundle.getKey(), TranslationUtil.loadProperties(bundle.getValue()));
            }
            int stored = 0;
            synchronized (TranslationHandler.class) {
                Map<String, Properties> customer = new HashMap<String, Properties>();
                for (String key : uploaded.stringPropertyNames()) {
                    for (Map.Entry<String, Properties> bundle : bundleTexts.entrySet()) {
                        if (bundle.getValue().containsKey(key)) {
                            String type = TranslationUtil.getType(bundle.getKey());
                            if (!customer.containsKey(type)) {
                                customer.put(type, TranslationUtil.loadProperties(TranslationUtil.getCustomerFile(locale, type)));
                            }
                            customer.get(type).setProperty(key, uploaded.getProperty(key));
                            stored++;
                        }
                    }
                }
                for (Map.Entry<String, Properties> entry : customer.entrySet()) {
                    TranslationUtil.storeProperties(TranslationUtil.getCustomerFile(locale, entry.getKey()), entry.getValue());
                }
            }
            forgetResults();
            return stored > 0;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to store uploaded texts", e); //No I18N
            return false;
        }
    }

    /**
     * Drops the customized text of KEY of bundle PATH, so the product's text is used again. With a
     * null key every customized text of the locale is dropped.
     */
    public static boolean reset(String key, String path, Long localeId, Locale locale) {
        try {
            synchronized (TranslationHandler.class) {
                if (key == null) {
                    for (String type : new String[] { I18N.TYPE_SERVER, I18N.TYPE_CLIENT }) {
                        TranslationUtil.storeProperties(TranslationUtil.getCustomerFile(locale, type), new Properties());
                    }
                } else {
                    File file = TranslationUtil.getCustomerFile(locale, TranslationUtil.getType(path));
                    Properties customer = TranslationUtil.loadProperties(file);
                    if (customer.remove(key) == null) {
                        return false;
                    }
                    TranslationUtil.storeProperties(file, customer);
                }
            }
            synchronized (resultMapping) {
                resultMapping.remove(localeId);
            }
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to reset text", e); //No I18N
            return false;
        }
    }

    private static void forgetResults() {
        synchronized (resultMapping) {
            resultMapping.clear();
        }
    }

    private static Locale getLocale(JSONObject requestDetails) {
        Object locale = requestDetails == null ? null : requestDetails.opt("LOCALE");
        if (locale instanceof Locale) {
            return (Locale) locale;
        }
        if (locale instanceof String) {
            return I18NUtil.getLocale((String) locale);
        }
        if (requestDetails != null && requestDetails.has("LOCALE_ID")) {
            try {
                Locale byId = I18NUtil.getLocale(requestDetails.optLong("LOCALE_ID"));
                if (byId != null) {
                    return byId;
                }
            } catch (Exception e) {
                LOGGER.log(Level.FINE, "Locale of LOCALE_ID not found", e); //No I18N
            }
        }
        return I18NUtil.getDefaultLocale();
    }
}
