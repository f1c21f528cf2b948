package com.adventnet.sym.adsm.common.server.i18n;

import java.util.Enumeration;
import java.util.ResourceBundle;

/**
 * The product's texts in the server's language; every lookup goes to the self-service part's
 * bundle it wraps (which answers an unknown key with the key itself).
 */
public class AdventNetResourceBundle extends ResourceBundle {

    public AdventNetResourceBundle(ResourceBundle bundle) {
        setParent(bundle);
    }

    @Override
    protected Object handleGetObject(String key) {
        return null;
    }

    @Override
    public Enumeration<String> getKeys() {
        return parent.getKeys();
    }
}
