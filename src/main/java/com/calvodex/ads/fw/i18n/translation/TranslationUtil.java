package com.calvodex.ads.fw.i18n.translation;

import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * File handling of the language customization.
 * <p>
 * The product's texts are the property files below {@code ${server.home}/resources}. A bundle is
 * named by its PATH: the file's path relative to that folder without the locale suffix, e.g.
 * "ApplicationResources", "ApplicationResources_CLIENT" or "adssp/ApplicationResources".
 * <p>
 * Customized texts are kept apart, in the customer bundle of the bundle type
 * ({@code ${server.home}/resources/<I18NUtil.getCustomerExtendedBN(type)>_<locale>.properties}),
 * which {@link I18N} lays over the product's texts. A PATH ending in "_CLIENT" belongs to the
 * CLIENT type, every other PATH to SERVER.
 */
public class TranslationUtil {

    static final String CUSTOMER_MARK = "_Customer"; //No I18N
    private static final String EXTENSION = ".properties"; //No I18N

    private TranslationUtil() {
    }

    /**
     * One page of the result: RANGE entries (default 25) from FROM_INDEX (0-based, default 0).
     */
    public static JSONArray getPagination(JSONObject requestDetails, JSONArray result) {
        int from = Math.max(0, requestDetails.optInt("FROM_INDEX", 0));
        int range = requestDetails.optInt("RANGE", 25);
        JSONArray page = new JSONArray();
        for (int i = from; i < result.length() && (range <= 0 || i < from + range); i++) {
            page.put(result.get(i));
        }
        return page;
    }

    /**
     * Number of customized texts of the locale (SERVER and CLIENT types).
     */
    public static int getModifiedCount(Locale locale) {
        int count = 0;
        for (String type : new String[] { I18N.TYPE_SERVER, I18N.TYPE_CLIENT }) {
            count += loadProperties(getCustomerFile(locale, type)).size();
        }
        return count;
    }

    /**
     * The customized texts of the locale, sorted by key: KEY, VALUE (the customized text), TYPE and
     * PATH (the first bundle of that type holding the key; absent if none does).
     */
    public static JSONArray loadCustomerExtResourceFile(Locale locale) throws IOException {
        JSONArray modified = new JSONArray();
        Map<String, File> bundles = getBundleFiles(locale);
        for (String type : new String[] { I18N.TYPE_SERVER, I18N.TYPE_CLIENT }) {
            Properties customer = loadProperties(getCustomerFile(locale, type));
            for (String key : new TreeSet<String>(customer.stringPropertyNames())) {
                JSONObject entry = new JSONObject();
                entry.put("KEY", key);
                entry.put("VALUE", customer.getProperty(key));
                entry.put("TYPE", type);
                for (Map.Entry<String, File> bundle : bundles.entrySet()) {
                    if (getType(bundle.getKey()).equals(type) && loadProperties(bundle.getValue()).containsKey(key)) {
                        entry.put("PATH", bundle.getKey());
                        break;
                    }
                }
                modified.put(entry);
            }
        }
        return modified;
    }

    /**
     * The product's own (not customized) text of the key in bundle PATH for the locale, or null.
     */
    public static String getParentValueIfExist(Locale locale, String key, String path) {
        if (key == null || path == null) {
            return null;
        }
        File file = getBundleFiles(locale).get(path);
        return file == null ? null : loadProperties(file).getProperty(key);
    }

    // ------------------------------------------------------------------ helpers for the handler

    static Locale orDefault(Locale locale) {
        return locale == null ? I18NUtil.getDefaultLocale() : locale;
    }

    static String getType(String path) {
        return path != null && path.endsWith("_" + I18N.TYPE_CLIENT) ? I18N.TYPE_CLIENT : I18N.TYPE_SERVER;
    }

    static File getCustomerFile(Locale locale, String type) {
        return new File(I18N.getResourcesDirectory(), I18NUtil.getCustomerExtendedBN(type) + "_" + orDefault(locale) + EXTENSION);
    }

    /**
     * PATH to file of every product bundle of the locale, sorted by PATH. A bundle without a file
     * for the full locale is taken in the locale's language.
     */
    static Map<String, File> getBundleFiles(Locale locale) {
        Locale loc = orDefault(locale);
        File root = I18N.getResourcesDirectory();
        List<String> candidates = new ArrayList<String>();
        collect(root, "", candidates);
        Collections.sort(candidates);
        Map<String, File> exact = new LinkedHashMap<String, File>();
        Map<String, File> language = new LinkedHashMap<String, File>();
        String fullSuffix = "_" + loc + EXTENSION;
        String languageSuffix = "_" + loc.getLanguage() + EXTENSION;
        for (String relative : candidates) {
            if (relative.contains(CUSTOMER_MARK)) {
                continue;
            }
            if (relative.endsWith(fullSuffix)) {
                exact.put(relative.substring(0, relative.length() - fullSuffix.length()), new File(root, relative));
            } else if (!loc.getCountry().isEmpty() && relative.endsWith(languageSuffix)) {
                language.put(relative.substring(0, relative.length() - languageSuffix.length()), new File(root, relative));
            }
        }
        for (Map.Entry<String, File> entry : language.entrySet()) {
            if (!exact.containsKey(entry.getKey())) {
                exact.put(entry.getKey(), entry.getValue());
            }
        }
        return exact;
    }

    private static void collect(File dir, String prefix, List<String> result) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                collect(file, prefix + file.getName() + "/", result);
            } else if (file.getName().endsWith(EXTENSION)) {
                result.add(prefix + file.getName());
            }
        }
    }

    static Properties loadProperties(File file) {
        Properties properties = new Properties();
        if (file != null && file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Unable to read " + file, e); //No I18N
            }
        }
        return properties;
    }

    static void storeProperties(File file, Properties properties) throws IOException {
        if (properties.isEmpty()) {
            if (file.exists() && !file.delete()) {
                throw new IOException("Unable to delete " + file); //No I18N
            }
            return;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Unable to create " + parent); //No I18N
        }
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, "Customized texts"); //No I18N
        }
    }
}
