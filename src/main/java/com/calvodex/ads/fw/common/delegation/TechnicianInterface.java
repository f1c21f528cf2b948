package com.calvodex.ads.fw.common.delegation;

import org.json.JSONArray;

/**
 * The product's view of the roles delegated to its technicians.
 */
public interface TechnicianInterface {

    /** The roles delegated to the user. */
    JSONArray getDelegatedRoles(Long userId);
}
