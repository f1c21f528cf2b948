/*
 * Handles a log collection filter profile import, and every outcome of the checks and the import
 * ends at the one writeResponse call at the end. The "request" parameter is first checked for
 * presence. Next come the LOG_COLLECTION_FILTER feature restriction and the caller's access, and
 * only then is the JSON parsed and dispatched on its OPERATION value. Only IMPORT_PROFILE is
 * handled: LogFilterImportUtils performs the import and the status fields it returns are mapped
 * onto response status codes. Failures inside the checks are turned into status codes rather than
 * propagated, and the shared instance comes from getInstance.
 */
package com.calvodex.itsf.common.settings.lcfilter.servlet;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.lcfilter.util.LogFilterImportUtils;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class LogFilterImportAPI
{

  private static final long serialVersionUID = 1L;

  /**
   * Volatile so the double-checked locking in getInstance hands other threads a fully built
   * instance.
   */
  private static volatile LogFilterImportAPI instance = null;

  public static LogFilterImportAPI getInstance()
  {
    if (instance == null) {
      synchronized (LogFilterImportAPI.class) {
        if (instance == null) {
          instance = new LogFilterImportAPI();
        }
      }
    }
    return instance;
  }

  private static final Logger LOGGER = Logger.getLogger(LogFilterImportAPI.class.getName());

  public String ImportFilterProfile(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
    // The response uses the PLAINORHTML type, unlike the JSON type set by the details handlers.
    requestHandler.setContentType(ResponseType.PLAINORHTML);
    String requestString = requestHandler.getRequestParameter("request");
    ResponseBuilder responseBuilder = new ResponseBuilder();

    // A missing parameter skips every check below and yields status 7427.
    if (requestString != null) {
      try {
        // BaseStatusCode is thrown as an exception, so both denial checks jump straight to the
        // BaseStatusCode catch, which puts 7426 on the response; the request JSON is never parsed
        // in that case.
        boolean isFeatureRestricted = ImplProvider.getFilterImpl().isFeatureRestricted("LOG_COLLECTION_FILTER");
        if (isFeatureRestricted) {
          throw BaseStatusCode.getBaseStatusCode(7426);
        }

        // Access is judged from the caller's user ID together with the current view ID.
        UserAccessResource accessControl = UserAccessResource.getUserAccessResource(requestHandler.getUserID(), requestHandler.getViewID());
        boolean access = ImplProvider.getFilterImpl().isAccessible(accessControl);

        if (!access) {
          throw BaseStatusCode.getBaseStatusCode(7426);
        }
        JSONObject requestJSON = new JSONObject(requestString);
        // getString throws if OPERATION is absent, which, like an unknown operation, lands in the
        // generic catch.
        switch (requestJSON.getString("OPERATION")) {

          case "IMPORT_PROFILE":
            // The raw servlet request is handed over along with the parsed JSON and the caller's
            // user ID.
            JSONObject returnObject = LogFilterImportUtils.importFilters(request, requestJSON, requestHandler.getUserID());
            responseBuilder.setResponse(returnObject);
            // A null result is still set as the response, but no status mapping is attempted for
            // it.
            if (returnObject != null) {
              // optString gives an empty string for a missing key, so a result without "status"
              // matches no case below and keeps the status the builder already holds; the success
              // message likewise needs STATUS_CODE to be exactly the string "0".
              String option = returnObject.optString("status");
              if (returnObject.optString("STATUS_CODE").equals("0")) {
                responseBuilder.setCustomStatusMsg("itsf.statuscode.logcollectionfilter.successfully.imported.filter");
              }
              switch (option) {
                case "invalidFileName":
                  responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(1004000));
                  break;
                case "duplicate":
                  responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(2000));
                  break;
                case "predefinedImport":
                  responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535, "ember_dbfilter_predefined_filter_import_failed"));
                  break;
                case "invalidImport":
                  responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535, "ads.rteditor.editorpop.attach_restrict_file"));
                  break;
              }
            }
            break;
          default:
            // Any OPERATION other than IMPORT_PROFILE throws a plain Exception, so it is reported
            // through the generic catch with the restricted-file message.
            throw new Exception();
        }
      }
      catch (BaseStatusCode bsc) {
        responseBuilder.setStatus(bsc);
      }
      catch (Exception exception) {
        // Every failure that is not a BaseStatusCode, including JSON parse errors and unknown
        // operations, gets the same 65535 status with the attach_restrict_file message key and is
        // logged.
        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535, "ads.rteditor.editorpop.attach_restrict_file"));
        LOGGER.log(Level.SEVERE, "Exception while getting Log Filter details : ", exception);
      }
    }
    else {
      responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
    }
    // Runs on every branch, so denials, missing input and import results all reach the client
    // through this one write.
    requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
    return null;
  }
}
