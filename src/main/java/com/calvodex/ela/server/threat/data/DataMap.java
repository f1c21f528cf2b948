/*
 * Read and write contract for threat data keyed either by numeric IP or by URL hash: score and
 * category lookups, full entry reads, writes into a named tree, and removing a tree from the store
 * as opposed to only unloading it from memory.
 */
package com.calvodex.ela.server.threat.data;

import org.json.JSONArray;

interface DataMap {
    Long getScore(Long ip);

    JSONArray getCategories(Long ip);

    Long getScore(String urlHash);

    JSONArray getCategories(String urlHash);

    ThreatSourceData getThreatData(Long ip);

    ThreatSourceData getThreatData(String urlHash);

    void put(String treeName, Long ip, ThreatSourceData threatSourceData);

    void put(String treeName, String urlHash, ThreatSourceData threatSourceData);

    void removeTree(String treeName); //to remove the tree from the store.
    void unloadTree(String treeName);
}
