/*
 * Runs SNMP device discovery for a servlet request. The anonymous SnmpRequestHandler hands the
 * parsed request JSON to the discovery implementation from ImplProvider and puts the resulting
 * JSONArray under the ROWS key. getConfigResult writes the response directly, so DiscoverDevices
 * returns null.
 */
package com.calvodex.itsf.common.servlet.settings.snmp;

import com.calvodex.ads.fw.common.layout.LayoutAPI;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.provider.ImplProvider;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;

public class SnmpDiscoveryAPI extends LayoutAPI
{

    private static volatile SnmpDiscoveryAPI instance = null;

    /**
     * Lazily created singleton, using the same double-checked locking as SnmpConfigAPI.
     */
    public static SnmpDiscoveryAPI getInstance() {
        if (SnmpDiscoveryAPI.instance == null) {
            synchronized (SnmpDiscoveryAPI.class) {
                if (SnmpDiscoveryAPI.instance == null) {
                    SnmpDiscoveryAPI.instance = new SnmpDiscoveryAPI();
                }
            }
        }
        return SnmpDiscoveryAPI.instance;
    }

    public String DiscoverDevices(final HttpServletRequest request, final HttpServletResponse response) throws IOException, JSONException {
        return new SnmpRequestHandler(request,response) {
            @Override
            void execute() throws BaseStatusCode, JSONException {
                JSONArray rows = ImplProvider.getSnmpDiscoveryImpl().discover(reqJSONObject);
                // No status is set here; a BaseStatusCode thrown by discover becomes the response
                // status instead, via getConfigResult.
                responseBuilder.addKeyPair("ROWS", rows);
            }
        }.getConfigResult();
    }
}
