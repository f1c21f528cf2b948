package com.calvodex.ads.fw.common.i18n;

import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Gives the resource bundles of a locale. The framework's own texts (the system bundle,
 * {@link #getSystemInstance()}) are the parent of the product's texts ({@link #getInstance()}).
 * Bundles are properties files named BASENAME_locale.properties, looked up first in
 * ${server.home}/resources and then on the class path. A customer's own texts (written by the
 * language customization) override the product's, and an {@link I18NBundleAdapter} configured
 * as I18N_BUNDLE_ADAPTER may add further bundles.
 */
public class I18N {

    private static final Logger LOGGER = Logger.getLogger(I18N.class.getName());

    public static final String TYPE_SERVER = "SERVER";
    public static final String TYPE_CLIENT = "CLIENT";
    static final String SYSTEM_BASE_NAME = "ADSResources";
    static final String PRODUCT_BASE_NAME = "ApplicationResources";

    private static volatile ClassLoader bundleLoader = null;
    private static final I18N SYSTEM_INSTANCE = new I18N(true);
    private static final I18N INSTANCE = new I18N(false);

    private final boolean system;
    private final Map<String, ADSResourceBundle> bundles = new ConcurrentHashMap<String, ADSResourceBundle>();

    private I18N(boolean system) {
        this.system = system;
    }

    public static I18N getInstance() {
        return INSTANCE;
    }

    public static I18N getSystemInstance() {
        return SYSTEM_INSTANCE;
    }

    /**
     * Forgets every loaded bundle, so that changed property files are read again.
     */
    public static boolean clearCache() {
        ClassLoader loader = bundleLoader;
        bundleLoader = null;
        if (loader != null) {
            ResourceBundle.clearCache(loader);
        }
        SYSTEM_INSTANCE.bundles.clear();
        INSTANCE.bundles.clear();
        return true;
    }

    public ADSResourceBundle getBundle() {
        return getBundle(I18NUtil.getDefaultLocale());
    }

    public ADSResourceBundle getBundle(Locale locale) {
        return getBundle(locale, TYPE_SERVER);
    }

    public ADSResourceBundle getBundle(HttpServletRequest request) {
        return getBundle(I18NUtil.getLocale(request));
    }

    /**
     * @param type SERVER for the texts of the server, CLIENT for those of the client
     */
    public ADSResourceBundle getBundle(HttpServletRequest request, String type) {
        return getBundle(I18NUtil.getLocale(request), type);
    }

    /**
     * The bundle of the locale the user chose.
     */
    public ADSResourceBundle getBundle(Long userId) {
        return getBundle(I18NUtil.getLocale(I18NUtil.getLocaleId(userId)));
    }

    /**
     * The bundle of the given base name (kept in ${server.home}/resources or on the class path)
     * over the system bundle.
     */
    public ADSResourceBundle getBundle(String baseName, Locale locale) {
        if (locale == null) {
            locale = I18NUtil.getDefaultLocale();
        }
        String cacheKey = "BASENAME:" + baseName + ":" + locale;
        ADSResourceBundle bundle = this.bundles.get(cacheKey);
        if (bundle == null) {
            bundle = new ADSResourceBundle(load(baseName, locale), locale, SYSTEM_INSTANCE.getBundle(locale, TYPE_SERVER));
            this.bundles.put(cacheKey, bundle);
        }
        return bundle;
    }

    public ADSResourceBundle getSystemBundle(HttpServletRequest request) {
        return SYSTEM_INSTANCE.getBundle(I18NUtil.getLocale(request));
    }

    public ADSResourceBundle getBundle(Locale locale, String type) {
        if (locale == null) {
            locale = I18NUtil.getDefaultLocale();
        }
        String bundleType = type == null ? TYPE_SERVER : type.toUpperCase(Locale.ENGLISH);
        String cacheKey = bundleType + ":" + locale;
        ADSResourceBundle bundle = this.bundles.get(cacheKey);
        if (bundle == null) {
            bundle = loadBundle(locale, bundleType);
            this.bundles.put(cacheKey, bundle);
        }
        return bundle;
    }

    private ADSResourceBundle loadBundle(Locale locale, String type) {
        if (this.system) {
            return new ADSResourceBundle(load(getBaseName(SYSTEM_BASE_NAME, type), locale), locale, null);
        }
        ADSResourceBundle bundle = new ADSResourceBundle(load(getBaseName(PRODUCT_BASE_NAME, type), locale), locale,
                SYSTEM_INSTANCE.getBundle(locale, type));
        ResourceBundle customerTexts = load(I18NUtil.getCustomerExtendedBN(type), locale);
        if (customerTexts != null) {
            bundle = new ADSResourceBundle(customerTexts, locale, bundle);
        }
        try {
            Object adapter = ObjectFactory.getInstance().getImpl("I18N_BUNDLE_ADAPTER");
            if (adapter instanceof I18NBundleAdapter) {
                bundle = ((I18NBundleAdapter) adapter).getAdditionalBundles(bundle, locale);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Additional bundles could not be added", e);
        }
        return bundle;
    }

    static String getBaseName(String baseName, String type) {
        return TYPE_SERVER.equals(type) ? baseName : baseName + "_" + type;
    }

    /**
     * Loads the properties of the base name for the locale, its language and the base name
     * itself, most specific first. Returns null when none exists.
     */
    static ResourceBundle load(String baseName, Locale locale) {
        try {
            return ResourceBundle.getBundle(baseName, locale, getBundleLoader(),
                    ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
        } catch (MissingResourceException e) {
            return null;
        }
    }

    private static ClassLoader getBundleLoader() {
        ClassLoader loader = bundleLoader;
        if (loader == null) {
            synchronized (I18N.class) {
                loader = bundleLoader;
                if (loader == null) {
                    loader = I18N.class.getClassLoader();
                    try {
                        File resources = getResourcesDirectory();
                        loader = new URLClassLoader(new URL[] { resources.toURI().toURL() }, loader);
                    } catch (Exception e) {
                        LOGGER.log(Level.WARNING, "Resources folder of the server could not be used", e);
                    }
                    bundleLoader = loader;
                }
            }
        }
        return loader;
    }

    /**
     * ${server.home}/resources, where the product's and the customer's bundles are kept.
     */
    public static File getResourcesDirectory() {
        return new File(System.getProperty("server.home", "."), "resources");
    }
}
