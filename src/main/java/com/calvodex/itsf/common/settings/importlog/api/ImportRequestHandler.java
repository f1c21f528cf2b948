/*
 * Base class for one import API call. The constructor parses the "request" parameter into JSON and
 * sets a JSON content type, and a subclass supplies execute(). getResult() runs execute, turns the
 * outcome into a status and writes the response. Subclasses work through the public fields,
 * setting status and filling responseBuilder.
 */
package com.calvodex.itsf.common.settings.importlog.api;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ImportRequestHandler {

  /**
   * Logs under ImportLogAPI's name, so both classes share one logger.
   */
  private static final Logger LOGGER = Logger.getLogger(com.calvodex.itsf.common.settings.importlog.api.ImportLogAPI.class.getName());
  private String method;
  public ClientRequestHandler requestHandler;
  public ResponseBuilder responseBuilder;
  public HttpServletRequest httpRequest;
  /**
   * Stays 65535 unless execute() assigns it, so an execute that finishes without setting it
   * reports that code.
   */
  public int status = 65535;
  public JSONObject reqJSONObject;

  public ImportRequestHandler(HttpServletRequest req, HttpServletResponse res) throws JSONException {
    this.requestHandler = new ClientRequestHandler(req, res);
    this.httpRequest = req;
    this.responseBuilder = new ResponseBuilder();
    this.method = req.getMethod();
    String request = this.requestHandler.getRequestParameter("request");
    this.requestHandler.setContentType(ResponseType.APPLICATIONJSON);
    // A missing parameter leaves reqJSONObject null. Malformed JSON throws JSONException from the
    // constructor, outside getResult's handlers.
    if (request != null) {
      this.reqJSONObject = new JSONObject(request);
    }

  }

  protected abstract void execute() throws Exception;

  public String getResult() throws IOException {
    // Runs execute() only when a request was parsed or the method is GET; any other call without
    // one gets 7427.
    if (this.reqJSONObject != null || this.method.equals("GET")) {
      try {
        this.execute();
        this.responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(this.status));
      } catch (BaseStatusCode statusCode) {
        this.responseBuilder.setStatus(statusCode);
      } catch (JSONException e) {
        LOGGER.log(Level.SEVERE, "Exception occurred in Import log API", e);
        this.responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
      } catch (DataAccessException e) {
        LOGGER.log(Level.SEVERE, "Exception occurred in Import log API", e);
        this.responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
      } catch (Exception e) {
        LOGGER.log(Level.SEVERE, "Exception occurred in Import log API", e);
        this.responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
      }
    } else {
      this.responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
    }
    // The response is written straight to the servlet response, with messages resolved for the
    // caller's locale, so the returned string is always null.
    this.requestHandler.writeResponse(this.responseBuilder.resolveStatusMsg(this.requestHandler.getLocale()).getResponse());
    return null;
  }

}
