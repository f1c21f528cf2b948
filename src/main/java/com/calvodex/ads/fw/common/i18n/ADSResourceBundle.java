package com.calvodex.ads.fw.common.i18n;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * The texts of one locale. A key is looked up in this bundle's texts, then in the parent bundle;
 * a key found nowhere stands for its own text, so a lookup never throws.
 */
public class ADSResourceBundle extends ResourceBundle {

    private final ResourceBundle texts;
    private final Locale locale;

    /**
     * @param texts  the texts of this bundle, may be null for none
     * @param locale the locale the texts are for
     * @param parent the bundle asked for keys this one lacks, may be null
     */
    public ADSResourceBundle(ResourceBundle texts, Locale locale, ADSResourceBundle parent) {
        this.texts = texts;
        this.locale = locale;
        if (parent != null) {
            setParent(parent);
        }
    }

    @Override
    public Object handleGetObject(String key) {
        Object value = lookup(key);
        return value != null ? value : key.trim();
    }

    /**
     * The text of the key with {0}, {1}... replaced by the parameters.
     */
    public String handleGetObject(String key, String... params) {
        String text = String.valueOf(handleGetObject(key));
        if (params == null || params.length == 0) {
            return text;
        }
        try {
            return new MessageFormat(text, this.locale != null ? this.locale : Locale.getDefault()).format(params);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    private Object lookup(String key) {
        if (key == null) {
            return null;
        }
        if (this.texts != null && this.texts.containsKey(key)) {
            return this.texts.getObject(key);
        }
        if (this.parent instanceof ADSResourceBundle) {
            return ((ADSResourceBundle) this.parent).lookup(key);
        }
        return null;
    }

    @Override
    public Enumeration<String> getKeys() {
        return Collections.enumeration(keySet());
    }

    @Override
    public Set<String> keySet() {
        Set<String> keys = new LinkedHashSet<String>();
        if (this.parent != null) {
            keys.addAll(this.parent.keySet());
        }
        if (this.texts != null) {
            keys.addAll(this.texts.keySet());
        }
        return keys;
    }

    @Override
    public Locale getLocale() {
        return this.locale;
    }
}
