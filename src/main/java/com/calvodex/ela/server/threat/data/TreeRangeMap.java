package com.calvodex.ela.server.threat.data;

import java.util.Map;

/**
 * Keys and values share type K, and floorEntry returns them together.
 */
interface TreeRangeMap<K> extends TreeMap<K, K> {

    //Gets the matching entry of key using floorEntry in the given treeName
    Map.Entry<K, K> floorEntry(String treeName, K k);

    boolean isOverlapped(String treeName, K k);
}
