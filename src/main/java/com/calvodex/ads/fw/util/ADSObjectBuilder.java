package com.calvodex.ads.fw.util;

import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.ssl.SSLImpl;
import com.calvodex.ads.fw.ssl.SSLInterface;

/**
 * Gives the product's implementations of the framework's hooks.
 */
public class ADSObjectBuilder {

    private static final ADSObjectBuilder INSTANCE = new ADSObjectBuilder();
    private ProductDataProvider defaultProvider = null;

    public static ADSObjectBuilder getInstance() {
        return INSTANCE;
    }

    /**
     * The product's data provider (PRODUCT_DATA_PROVIDER), else the framework's defaults.
     */
    public synchronized ProductDataProvider getProductDataProviderImpl() {
        Object provider = ObjectFactory.getInstance().getImpl("PRODUCT_DATA_PROVIDER");
        if (provider instanceof ProductDataProvider) {
            return (ProductDataProvider) provider;
        }
        if (this.defaultProvider == null) {
            this.defaultProvider = new ProductDataProvider();
        }
        return this.defaultProvider;
    }

    /**
     * A new SSL handler: an instance of the product's class (ObjectFactory key SSL_IMPL), else the
     * framework's {@link SSLImpl}. Each call gives a fresh instance, as callers initialize it with
     * their own keystore details.
     */
    public SSLInterface getSSLImpl() {
        String className = ObjectFactory.getImplClass("SSL_IMPL");
        if (className != null) {
            try {
                Object impl = Class.forName(className).newInstance();
                if (impl instanceof SSLInterface) {
                    return (SSLInterface) impl;
                }
            } catch (Exception e) {
                java.util.logging.Logger.getLogger(ADSObjectBuilder.class.getName()).log(java.util.logging.Level.WARNING, "SSL_IMPL " + className + " could not be created", e);
            }
        }
        return new SSLImpl();
    }
}
