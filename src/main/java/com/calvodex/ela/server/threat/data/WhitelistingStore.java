/*
 * Extends the Store, TreeRangeMap and TreeSet contracts with whitelist lookups, a subnet-range
 * membership test for an address, and adding or removing sources within a chosen MapName.
 */
package com.calvodex.ela.server.threat.data;

import com.calvodex.ela.server.threat.constants.MapName;
import com.calvodex.ela.server.threat.constants.ThreatSourceValue;

import org.json.JSONObject;

public interface WhitelistingStore<E, K, V> extends Store, TreeRangeMap<K>, TreeSet<E> {
    boolean isWhitelisted(ThreatSourceValue threatSourceValue, MapName mapName);

    boolean isAddressInWhitelistedSubnetRanges(K ip);

    JSONObject mapAddWhitelistedSource(ThreatSourceValue threatSourceValue, MapName mapName) throws Exception;

    void mapRemoveWhitelistedSource(ThreatSourceValue threatSourceValue, MapName mapName);
}
