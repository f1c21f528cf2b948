package com.adventnet.la.util;

import com.adventnet.la.i18n.ResourceBundleMgr;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The texts of the log part: the properties bundle resources/MessageResources on the class path,
 * over the framework's product bundle. A key that neither holds is its own text, so data values
 * passed in come back unchanged. Brand strings (CompanyName, BrandName, SupportEMail...) may be overridden by the
 * rebranding file ${server.home}/server/conf/Rebranding.txt.
 */
public class ProductBundle {

    private static final Logger LOGGER = Logger.getLogger(ProductBundle.class.getName());

    static final String BASE_NAME = "resources.MessageResources";

    private static final ProductBundle INSTANCE = new ProductBundle();

    /**
     * The country the product was installed for (product.build_country of
     * ${server.home}/conf/product.conf, else that of the server's locale).
     */
    public final String country;

    private final Map<Locale, ResourceBundle> bundles = new ConcurrentHashMap<Locale, ResourceBundle>();
    private volatile Hashtable<Object, Object> rebrandingHash = null;

    private ProductBundle() {
        Properties product = loadProperties(getProductConf());
        String buildCountry = product != null ? product.getProperty("product.build_country") : null;
        country = buildCountry != null && !buildCountry.trim().isEmpty() ? buildCountry.trim() : Locale.getDefault().getCountry();
        populateRebrandingHash();
    }

    public static ProductBundle getInstance() {
        return INSTANCE;
    }

    /**
     * True when the product runs under an OEM's brand (isOEMRebrandingEnabled in
     * ${server.home}/conf/product.conf).
     */
    public static boolean isOEMRebranded() {
        Properties props = loadProperties(getProductConf());
        return props != null && Boolean.parseBoolean(props.getProperty("isOEMRebrandingEnabled", "false"));
    }

    /**
     * The bundle of the locale of the current request, else of the server.
     */
    public ResourceBundle getBundle() {
        return getBundle(ResourceBundleMgr.getInstance().getLocale());
    }

    public ResourceBundle getBundle(Locale locale) {
        if (locale == null) {
            locale = ResourceBundleMgr.getInstance().getServerLocale();
        }
        ResourceBundle bundle = bundles.get(locale);
        if (bundle == null) {
            bundle = new ADSResourceBundle(load(locale), locale, I18N.getInstance().getBundle(locale));
            bundles.put(locale, bundle);
        }
        return bundle;
    }

    public ResourceBundle getServerBundle() {
        return getBundle(ResourceBundleMgr.getInstance().getServerLocale());
    }

    public String getString(String key) {
        return getString(ResourceBundleMgr.getInstance().getLocale(), key);
    }

    public String getString(Locale locale, String key) {
        if (key == null) {
            return null;
        }
        return getBundle(locale).getString(key);
    }

    /**
     * A brand string: the value of the rebranding file, else the bundle's text.
     */
    public String getRebrandingString(String key) {
        Hashtable<Object, Object> hash = rebrandingHash;
        if (hash != null && hash.get(key) != null) {
            return hash.get(key).toString();
        }
        return getServerBundle().getString(key);
    }

    /**
     * The values of the rebranding file, null when there is none.
     */
    public Hashtable<Object, Object> getRebrandingHash() {
        return rebrandingHash;
    }

    /**
     * Reads the rebranding file again.
     */
    public void populateRebrandingHash() {
        Properties props = loadProperties(getRebrandingFile());
        rebrandingHash = props == null ? null : new Hashtable<Object, Object>(props);
    }

    /**
     * Drops the loaded texts and reads the rebranding file again, so that changed files take
     * effect.
     */
    public void refreshString() {
        bundles.clear();
        ResourceBundle.clearCache(ProductBundle.class.getClassLoader());
        populateRebrandingHash();
    }

    private static File getProductConf() {
        return new File(System.getProperty("server.home", "."), "conf" + File.separator + "product.conf");
    }

    private static File getRebrandingFile() {
        return new File(System.getProperty("server.home", "."), "server" + File.separator + "conf" + File.separator + "Rebranding.txt");
    }

    private static ResourceBundle load(Locale locale) {
        try {
            return ResourceBundle.getBundle(BASE_NAME, locale, ProductBundle.class.getClassLoader());
        } catch (MissingResourceException e) {
            LOGGER.log(Level.WARNING, "Bundle " + BASE_NAME + " not found for " + locale);
            return null;
        }
    }

    private static Properties loadProperties(File file) {
        if (!file.isFile()) {
            return null;
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read " + file, e);
        }
        return props;
    }
}
