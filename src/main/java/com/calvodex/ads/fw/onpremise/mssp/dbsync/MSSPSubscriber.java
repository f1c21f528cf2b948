/*
 * Subscriber contract adding an event fetch for one product, with an optional force-publish flag.
 */
package com.calvodex.ads.fw.onpremise.mssp.dbsync;

import com.calvodex.ads.fw.dbsync.Subscriber;

import org.json.JSONArray;

public interface MSSPSubscriber extends Subscriber {

    public JSONArray fetchEvents(Long productID, boolean... forcePublish);
    
}
