package com.calvodex.ela.server.threat.data;

/**
 * ThreatStore inherits onRemove from both this interface and TreeSet, so one implementation serves
 * both.
 */
interface TreeMap<K, V> {

    //Adds the value for the key in the given treeName
    void put(String treeName, K k, V v);

    //Removes the value for the key in the given treeName
    void remove(String treeName, K k);

    //Unloads the given treeName from the memory
    void unloadTree(String treeName);

    //Removes the given treeName
    void removeTree(String treeName);

    void onRemove();
}
