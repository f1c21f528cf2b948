/*
 * Returns the details of all configured domains from the framework's domain handler; the request
 * is not used.
 */
package com.calvodex.rmp.settings;

import com.calvodex.ads.fw.domain.ADSDomainHandler;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;

public class DomainSettings {

    /**
     * The configured domains.
     */
    public static JSONArray get(HttpServletRequest request) {
        return ADSDomainHandler.getAllDomainDetails();
    }
}
