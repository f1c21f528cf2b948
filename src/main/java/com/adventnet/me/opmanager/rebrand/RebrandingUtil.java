package com.adventnet.me.opmanager.rebrand;

import com.adventnet.la.util.ProductBundle;

import java.util.Properties;

/**
 * The brand the product runs under: productName is the brand's product name.
 */
public class RebrandingUtil {

    private static final RebrandingUtil INSTANCE = new RebrandingUtil();

    public static RebrandingUtil getInstance() {
        return INSTANCE;
    }

    public Properties getRebrandProps() {
        Properties props = new Properties();
        props.setProperty("productName", ProductBundle.getInstance().getRebrandingString("BrandName"));
        return props;
    }
}
