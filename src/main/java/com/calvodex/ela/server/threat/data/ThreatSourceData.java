package com.calvodex.ela.server.threat.data;

import java.io.Serializable;

import org.json.JSONArray;

/**
 * This class holds the reputation and categories of a threat source value
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class ThreatSourceData implements Serializable {

    // Either field may be null. The serializer writes a presence flag for each one.
    public Long reputation;
    public JSONArray categories;

    public ThreatSourceData () {

    }

    public ThreatSourceData(Long reputation, JSONArray categories){
        this.reputation = reputation;
        this.categories = categories;
    }
}
