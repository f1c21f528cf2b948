package com.calvodex.ads.fw.common.util;

import java.util.List;

/**
 * One key with its list of values, e.g. a report's column field with the values it takes.
 */
public class SingleKeyMultiValHolder<K, V> {

    private K key;
    private List<V> values;

    public SingleKeyMultiValHolder(K key, List<V> values) {
        this.key = key;
        this.values = values;
    }

    public K getKey() {
        return key;
    }

    public List<V> getValues() {
        return values;
    }

    public void setValues(List<V> values) {
        this.values = values;
    }
}
