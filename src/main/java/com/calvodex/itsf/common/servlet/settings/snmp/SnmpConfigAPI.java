/*
 * Servlet entry points that add, edit and delete SNMP credentials. Each method builds an anonymous
 * SnmpRequestHandler whose execute passes the parsed request JSON to the SNMP handler config from
 * ImplProvider and stores the returned message as the status. getConfigResult then writes the JSON
 * response itself.
 */
package com.calvodex.itsf.common.servlet.settings.snmp;

import com.calvodex.ads.fw.common.layout.LayoutAPI;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.provider.ImplProvider;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;

public class SnmpConfigAPI extends LayoutAPI {

    private static volatile SnmpConfigAPI instance = null;

    /**
     * Double-checked locking: the volatile field makes a fully constructed instance visible to
     * other threads, and the second null check inside the lock stops two threads that both saw
     * null from each creating one.
     */
    public static SnmpConfigAPI getInstance() {
        if (SnmpConfigAPI.instance == null) {
            synchronized (SnmpConfigAPI.class) {
                if (SnmpConfigAPI.instance == null) {
                    SnmpConfigAPI.instance = new SnmpConfigAPI();
                }
            }
        }
        return SnmpConfigAPI.instance;
    }

    /**
     * The returned string is always null because getConfigResult writes the response directly. If
     * the request parameter is missing, execute never runs and the handler writes an error status
     * instead.
     */
    public String SnmpAddCredentialConfig(final HttpServletRequest request, final HttpServletResponse response) throws IOException, JSONException {
      return new SnmpRequestHandler(request,response) {
          @Override
          void execute() throws BaseStatusCode, JSONException {
              String statusMsg = ImplProvider.getSnmpHandlerConfig().addCredential(reqJSONObject);
              // Code 0 is paired with the message addCredential returned; a BaseStatusCode thrown
              // instead becomes the status in getConfigResult.
              responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0, statusMsg));
          }
      }.getConfigResult();
    }

    public String SnmpEditCredentialConfig(final HttpServletRequest request, final HttpServletResponse response) throws IOException, JSONException {
        return new SnmpRequestHandler(request,response) {
            @Override
            void execute() throws BaseStatusCode, JSONException {
                // Same flow as the add method; only the implementation call differs.
                String statusMsg = ImplProvider.getSnmpHandlerConfig().editCredential(reqJSONObject);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0, statusMsg));
            }
        }.getConfigResult();
    }

    public String SnmpDeleteCredentialConfig(final HttpServletRequest request, final HttpServletResponse response) throws IOException, JSONException {
        return new SnmpRequestHandler(request,response) {
            @Override
            void execute() throws BaseStatusCode, JSONException {
                // Same flow as the add method, using deleteCredential.
                String statusMsg = ImplProvider.getSnmpHandlerConfig().deleteCredential(reqJSONObject);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0, statusMsg));
            }
        }.getConfigResult();
    }
}
