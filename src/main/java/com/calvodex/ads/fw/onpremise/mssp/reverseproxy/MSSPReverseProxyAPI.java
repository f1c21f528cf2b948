/*
 * Exposes the MSSP reverse proxy settings to HTTP callers through one lazily created shared
 * instance. One method writes the stored configuration as the JSON response body. The other saves
 * a new configuration from the request parameters and writes the handler's status object. Both
 * return null, so the result travels only in the response.
 */
package com.calvodex.ads.fw.onpremise.mssp.reverseproxy;

import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MSSPReverseProxyAPI {

    private static Logger out = Logger.getLogger("ADSLogger");
    private static volatile MSSPReverseProxyAPI instance = null;

    /**
     * Double-checked locking: the volatile field lets a second thread see the fully built
     * instance, and the inner null test keeps two threads that pass the outer test from each
     * creating one.
     */
    public static MSSPReverseProxyAPI getInstance() {
        if (instance == null) {
            synchronized (MSSPReverseProxyAPI.class) {
                if (instance == null) {
                    instance = new MSSPReverseProxyAPI();
                }
            }
        }
        return instance;
    }

    public String getMSSPReverseProxyConfig(HttpServletRequest request, HttpServletResponse response) {
        CommonUtil.setResponseJSON(response, MSSPReverseProxyHandler.getConfig());
        return null;
    }

    public String saveMSSPReverseProxyConfig(HttpServletRequest request, HttpServletResponse response) {
        CommonUtil.setResponseJSON(response, MSSPReverseProxyHandler.saveConfig(request));
        return null;
    }

}
