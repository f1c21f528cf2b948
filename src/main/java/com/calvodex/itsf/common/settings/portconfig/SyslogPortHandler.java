/*
 * Declares the operations a syslog listener port backend offers; SyslogPortManagerServlet obtains
 * an implementation from ImplProvider and calls one method per HTTP action. Results travel two
 * ways: a BaseStatusCode thrown for failures, and status written into the passed ResponseBuilder,
 * which the servlet later resolves and sends.
 */
package com.calvodex.itsf.common.settings.portconfig;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;

import org.json.JSONObject;

public interface SyslogPortHandler {

    /* 
     * {
     * authCreds: {"username":"<USERNAME>", "password":"<PASSWORD>", "authKey":"<AUTH_KEY>"},
     * "portInfo": {"port":514, "protocol":"UDP", "isDefault": false}
     * }
     */
    boolean addPort(JSONObject reqJsonObject, ResponseBuilder responseBuilder) throws BaseStatusCode;

    /*
     * {"PROTOCOL": "TCP", "PORT": 516}
     */
    void deletePort(JSONObject reqJsonObject, boolean isFromAPI) throws Exception;

    /*
     * {"PROTOCOL": "TCP", "PORT": 516}
     */
    boolean setPortStatus(JSONObject reqJsonObject, boolean isEnabled, ResponseBuilder responseBuilder)
            throws BaseStatusCode, DataAccessException;

    /*
     * {"PROTOCOL": "TCP", "PORT": 516}
     */
    boolean setDefaultPort(JSONObject reqJsonObject, boolean isDefaultPort, ResponseBuilder responseBuilder)
            throws BaseStatusCode;

    /*
     * {"PROTOCOL": "TCP", "PORT": 516}
     */
    boolean updatePort(JSONObject reqJsonObject, ResponseBuilder responseBuilder) throws BaseStatusCode;

}
