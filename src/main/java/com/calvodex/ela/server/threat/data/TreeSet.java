package com.calvodex.ela.server.threat.data;

/**
 * The S suffix on these methods keeps them distinct from TreeMap's same-shaped methods once both
 * are combined in ThreatStore.
 */
interface TreeSet<E> {

    //Adds the value in the given treeTaxii
    void add(String treeTaxii, E e);

    //Removes the value from the given treeTaxii
    void removeS(String treeTaxii, E e);

    //Unloads the given treeTaxii from the memory
    void unloadSTree(String treeTaxii);

    //Removes the given treeTaxii
    void removeSTree(String treeTaxii);

    void onRemove();

    //Checks whether the value is in the given treeTaxii
    boolean contains(String treeTaxii, E e);
}
