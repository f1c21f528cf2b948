/*
 * Combines Store, range-map and set operations over named trees, with static helpers that return
 * the shared instance and build tree names. Each name encodes its source: TAXII names start with
 * the server ID, analytics names start with "TA_", and file imports use "TI_".
 */
package com.calvodex.ela.server.threat.data;

import com.calvodex.ela.server.threat.constants.MapName;
import com.calvodex.ela.server.threat.util.ThreatUtil;

import java.util.NavigableMap;
import java.util.Set;

public interface ThreatStore<E, K, V> extends Store, TreeRangeMap<K>, TreeSet<E> {

    /**
     * Delegates to AbstractThreatStore and passes the varargs flag on unchanged. The type
     * parameters are fixed to <String, Long, Long>.
     */
    static ThreatStore<String, Long, Long> getThreatStore(boolean... createNew) {
        return AbstractThreatStore.getThreatStore(createNew);
    }

    NavigableMap<K, V> getMap(String treeName, boolean create);

    Set<E> getSet(String treeName, boolean create);

    static void init() {
        ThreatUtil.init();
    }

    /**
     * For example, server 5 gives "5___" followed by the map name.
     */
    static String getCreatorTaxiiTreeName(Long serverId, MapName mapName){
        return serverId + "___" + mapName.toString();
    }
    
    static String getL3CAnalyticsCurrentVersionTreeName(Long providerId, MapName mapName){
        
        // MapName.URL uses ThreatUtil's URL tree field, and every other map name uses the IP
        // field. The fields are read at each call, so the names follow any changes to them.
        if ( mapName == MapName.URL )
            return "TA_" + providerId + "_"
                    + ThreatUtil.currentURLDataTree + "___" + mapName.toString();
        else
            return "TA_" + providerId + "_"
                    + ThreatUtil.currentIPDataTree + "___" + mapName.toString();
    }
    
    /**
     * Differs from the current-version name only in using ThreatUtil's new-tree fields instead of
     * the current ones.
     */
    static String getL3CAnalyticsNewVersionTreeName(Long providerId, MapName mapName){
        
        if ( mapName == MapName.URL )
            return "TA_" + providerId + "_"
                    + ThreatUtil.newURLDataTree + "___" + mapName.toString();
        else
            return "TA_" + providerId + "_"
                    + ThreatUtil.newIPDataTree + "___" + mapName.toString();
    }
    
    /**
     * Import trees carry only the map name after "TI_", so there is one tree per map name
     * regardless of provider.
     */
    static String getFileImportTreeName(MapName mapName){
        return "TI_" + mapName;
    }
}
