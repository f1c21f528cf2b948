package com.calvodex.ads.fw.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.export.adapter.ExportAdapter;
import com.calvodex.ads.fw.common.feature.FeatureAdapter;
import com.calvodex.ads.fw.common.file.FileAdapter;
import com.calvodex.ads.fw.common.scheduler.SchedulerAdapter;
import com.calvodex.ads.fw.common.security.ADSAsymmetricEnDecrypt;
import com.calvodex.ads.fw.common.user.adapter.UserAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Gives the implementation a product configured for a key, and the service properties. Both are
 * read from the properties resource com/calvodex/ads/fw/common/util/ObjectFactory.properties and
 * then from ${server.home}/conf/ObjectFactory.properties, whose entries win. A key maps to the
 * name of a class; {@link #getImpl(String, boolean...)} keeps one instance of it.
 */
public class ObjectFactory {

    private static final Logger LOGGER = Logger.getLogger(ObjectFactory.class.getName());

    private static final String RESOURCE = "com/calvodex/ads/fw/common/util/ObjectFactory.properties";
    private static final String CONF_FILE = "conf" + File.separator + "ObjectFactory.properties";

    private static volatile Properties properties = null;
    private static ObjectFactory instance = null;
    private final Map<String, Object> impls = new ConcurrentHashMap<String, Object>();

    protected ObjectFactory() throws Exception {
    }

    public static synchronized ObjectFactory getInstance() {
        if (instance == null) {
            try {
                instance = new ObjectFactory();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "ObjectFactory could not be created", e);
            }
        }
        return instance;
    }

    private static Properties getProperties() {
        Properties loaded = properties;
        if (loaded == null) {
            synchronized (ObjectFactory.class) {
                loaded = properties;
                if (loaded == null) {
                    loaded = loadProperties();
                    properties = loaded;
                }
            }
        }
        return loaded;
    }

    private static Properties loadProperties() {
        Properties loaded = new Properties();
        try (InputStream in = ObjectFactory.class.getClassLoader().getResourceAsStream(RESOURCE)) {
            if (in != null) {
                loaded.load(in);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read " + RESOURCE, e);
        }
        File confFile = new File(System.getProperty("server.home", "."), CONF_FILE);
        if (confFile.isFile()) {
            try (InputStream in = new FileInputStream(confFile)) {
                loaded.load(in);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Could not read " + confFile, e);
            }
        }
        return loaded;
    }

    /**
     * The configured class name of the key, null when none.
     */
    public static String getProperty(String key) {
        String value = getProperties().getProperty(key);
        return value == null ? null : value.trim();
    }

    /**
     * The class of the key in the ADSClassLoader table (MODULE_NAME, IMPL_CLASS), where a product
     * switches an implementation at run time, else the configured one.
     */
    public static String getImplClass(String key) {
        try {
            Object implClass = DataAccess.get("ADSClassLoader", new Criteria(Column.getColumn("ADSClassLoader", "MODULE_NAME"), key, QueryConstants.EQUAL)).getFirstValue("ADSClassLoader", "IMPL_CLASS");
            if (implClass != null) {
                return implClass.toString().trim();
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "ADSClassLoader could not be read for " + key, e);
        }
        return getProperty(key);
    }

    /**
     * The class configured for the key; null when none is configured or it cannot be loaded (the
     * failure is logged), so callers fall back to their defaults.
     */
    public static Class getClassImpl(String key) {
        String className = getProperty(key);
        if (className == null) {
            return null;
        }
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException | LinkageError e) {
            java.util.logging.Logger.getLogger(ObjectFactory.class.getName()).log(java.util.logging.Level.SEVERE, "Class " + className + " of " + key + " could not be loaded", e);
            return null;
        }
    }

    /**
     * A new instance of the class configured for the key; null when none is configured or it
     * cannot be created (the failure is logged).
     */
    public static Object getImplClassObj(String key) {
        Class implClass = getClassImpl(key);
        if (implClass == null) {
            return null;
        }
        try {
            return implClass.newInstance();
        } catch (Exception | LinkageError e) {
            java.util.logging.Logger.getLogger(ObjectFactory.class.getName()).log(java.util.logging.Level.SEVERE, "Class " + implClass.getName() + " of " + key + " could not be created", e);
            return null;
        }
    }

    public static String getServiceProperty(String key) {
        return getProperty(key);
    }

    /**
     * The service property of the key, or the default when it is not set.
     */
    public static String getServiceProperty(String key, String defaultValue) {
        String value = getProperty(key);
        return value == null ? defaultValue : value;
    }

    /**
     * The one instance of the class configured for the key, null when none is configured or it
     * cannot be made. With reload true the configuration is read again and a new instance made.
     */
    public Object getImpl(String key, boolean... reload) {
        if (reload != null && reload.length > 0 && reload[0]) {
            properties = null;
            this.impls.remove(key);
        }
        Object impl = this.impls.get(key);
        if (impl == null) {
            String className = getProperty(key);
            if (className == null) {
                LOGGER.log(Level.FINE, "No implementation configured for {0}", key);
                return null;
            }
            try {
                impl = Class.forName(className).newInstance();
                this.impls.put(key, impl);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Implementation of " + key + " could not be made", e);
                return null;
            }
        }
        return impl;
    }

    /**
     * A new instance of the class configured for the key, made with the constructor whose
     * parameters take the given arguments.
     */
    public Object getInstance(String key, Object[] args) throws Exception {
        Class implClass = getClassImpl(key);
        if (implClass == null) {
            return null;
        }
        if (args == null) {
            return implClass.newInstance();
        }
        for (Constructor<?> constructor : implClass.getConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            if (types.length == args.length && accepts(types, args)) {
                return constructor.newInstance(args);
            }
        }
        throw new NoSuchMethodException(implClass.getName() + " has no constructor for " + args.length + " arguments");
    }

    /**
     * A new instance of the class configured for the key, made with the constructor of the given
     * parameter types.
     */
    public Object getInstance(String key, Class[] parameterTypes, Object[] args) throws Exception {
        Class implClass = getClassImpl(key);
        return implClass == null ? null : implClass.getConstructor(parameterTypes).newInstance(args);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !wrap(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) {
            return Integer.class;
        } else if (type == long.class) {
            return Long.class;
        } else if (type == boolean.class) {
            return Boolean.class;
        } else if (type == double.class) {
            return Double.class;
        } else if (type == float.class) {
            return Float.class;
        } else if (type == short.class) {
            return Short.class;
        } else if (type == byte.class) {
            return Byte.class;
        }
        return Character.class;
    }

    public FeatureAdapter getFeatureAdapter() {
        return (FeatureAdapter) getImpl("FEATURE_ADAPTER");
    }

    public SchedulerAdapter getScheduler() {
        return (SchedulerAdapter) getImpl("SCHEDULER_ADAPTER");
    }

    public FileAdapter getFileAdapter() {
        return (FileAdapter) getImpl("FILE_ADAPTER");
    }

    public ExportAdapter getExportAdapter() {
        return (ExportAdapter) getImpl("EXPORT_ADAPTER");
    }

    public UserAdapter getUserAdapter() {
        return (UserAdapter) getImpl("USER_ADAPTER");
    }

    /**
     * The configured adapter, else the framework's RSA one.
     */
    public ADSAsymmetricEnDecrypt getAsymmetricAlgorithmAdapter() {
        Object adapter = getImpl("ASYMMETRIC_ALGORITHM_ADAPTER");
        return adapter instanceof ADSAsymmetricEnDecrypt ? (ADSAsymmetricEnDecrypt) adapter : new ADSAsymmetricEnDecrypt();
    }

    /**
     * The configured database adapter, else the framework's.
     */
    public DBHandler getDBAdapter() {
        Object adapter = getImpl("DB_ADAPTER");
        return adapter instanceof DBHandler ? (DBHandler) adapter : DBHandler.getInstance();
    }
}
