/*
 * Serves the log collection filter details endpoints. Each handler wraps the servlet request and
 * response in a ClientRequestHandler, asks LogFilterManager for a JSON result, and writes it back
 * as JSON with the status message resolved for the caller's locale. The two parameterised handlers
 * read a JSON string from the "request" parameter, while the default-details handler takes no
 * input. One shared instance is handed out by getInstance, and each handler returns null after
 * writing through the request handler.
 */
package com.calvodex.itsf.common.settings.lcfilter.servlet;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.itsf.common.settings.lcfilter.util.LogFilterManager;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class LogFilterDetailsAPI
{

  private static final long serialVersionUID = 1L;

  /**
   * Declared volatile so that the double-checked locking in getInstance publishes a fully
   * constructed instance to other threads.
   */
  private static volatile LogFilterDetailsAPI instance = null;

  public static LogFilterDetailsAPI getInstance()
  {
    // The unsynchronised check skips locking once the instance exists; the second check inside the
    // lock keeps two racing threads from each creating one.
    if (instance == null) {
      synchronized (LogFilterDetailsAPI.class) {
        if (instance == null) {
          instance = new LogFilterDetailsAPI();
        }
      }
    }
    return instance;
  }

  /**
   * Has no catch, so any failure from LogFilterManager or while writing propagates to the caller
   * instead of becoming a status code.
   */
  public String GetDefaultFilterDetails(HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
    requestHandler.setContentType(ResponseType.APPLICATIONJSON);
    ResponseBuilder responseBuilder = new ResponseBuilder();
    responseBuilder.setResponse(LogFilterManager.getDefaultDetails());
    requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
    return null;
  }

  public String GetFilterProfileDetails(HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
    ResponseBuilder responseBuilder = new ResponseBuilder();
    try {
      requestHandler.setContentType(ResponseType.APPLICATIONJSON);
      String requestString = requestHandler.getRequestParameter("request");
      // A missing or malformed "request" parameter makes this constructor throw, which sends
      // control to the catch below before anything is written.
      JSONObject requestJSON = new JSONObject(requestString);

      // The caller's user ID goes along with the parsed request, so the lookup is made for that
      // user.
      long technicianId = requestHandler.getUserID();
      responseBuilder.setResponse(LogFilterManager.getFilterDetails(requestJSON, technicianId));
      requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
    }
    catch (Exception e) {
      responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
      Logger.getLogger(LogFilterDetailsAPI.class.getName()).log(Level.SEVERE, "Exception while getting Log Filter details : ", e);
    }
    return null;
  }

  public String GetFilterFieldAndDevices(HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
    ResponseBuilder responseBuilder = new ResponseBuilder();
    try {
      requestHandler.setContentType(ResponseType.APPLICATIONJSON);
      String requestString = requestHandler.getRequestParameter("request");
      JSONObject requestJSON = new JSONObject(requestString);
      // Unlike the profile lookup, no user ID is passed here; the result depends only on the
      // parsed request.
      responseBuilder.setResponse(LogFilterManager.getDevicesAndFieldsForLogType(requestJSON));
      requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
    }
    catch (Exception e) {
      responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
      Logger.getLogger(LogFilterDetailsAPI.class.getName()).log(Level.SEVERE, "Exception while getting Log Filter details : ", e);
    }
    return null;
  }

}
