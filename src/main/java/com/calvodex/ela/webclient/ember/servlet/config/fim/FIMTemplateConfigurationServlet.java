/*
 * Serves file integrity monitoring template requests posted as a JSON "request" parameter. It
 * returns a platform's template location groups or one template's detail, and it adds, edits or
 * deletes templates through FIMConfigHandler. ADD and EDIT first copy NAME into "title" and
 * DATA.locations into "locations" on the request object, then pass the whole object on. Two status
 * codes, partial default-template deletion and duplicate template, are reported as status 0 with
 * their key as the custom message. Every other thrown status passes through unchanged, JSON errors
 * become 7427 and any other exception becomes 7429.
 */
package com.calvodex.ela.webclient.ember.servlet.config.fim;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.fim.config.FIMConfigHandler;
import com.calvodex.ela.server.fim.constants.FIMConstants;
import com.calvodex.ela.server.fim.providers.FIMTemplateDataProvider;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class FIMTemplateConfigurationServlet extends HttpServlet {

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        ClientRequestHandler elarequestHandler = new ClientRequestHandler(req, resp);
        elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
        String request = elarequestHandler.getRequestParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();
        if(request != null) {
            try {
                JSONObject reqJsonObject = new JSONObject(request);
                String operation = reqJsonObject.optString("OPERATION",null);
                String statusMessage = "";
                switch (operation) {
                    case "GETDATA" : {
                        String platform = reqJsonObject.optString("PLATFORM",null);
                        JSONObject details = FIMTemplateDataProvider.getTemplateLocationGroups(platform);
                        responseBuilder.setResponse(details);
                        break;
                    }
                    case "CONFIGURATION" : {
                        // optLong yields 0 when ID is absent, and that 0 is passed to the detail
                        // lookup as is.
                        long id = reqJsonObject.optLong("ID");
                        JSONObject locationGroup =  FIMTemplateDataProvider.getTemplateLocationDetail(id);
                        responseBuilder.setResponse(locationGroup);
                        break;
                    }
                    case "ADD" : {
                        // Without NAME nothing is stored, yet the response is still status 0 with
                        // no custom message.
                        if(reqJsonObject.has("NAME")) {
                            reqJsonObject.put("title",reqJsonObject.optString("NAME",null));
                            // A DATA object without a "locations" array throws JSONException,
                            // which ends as status 7427.
                            reqJsonObject.put("locations",reqJsonObject.getJSONObject("DATA").getJSONArray("locations"));
                            FIMConfigHandler.handleTemplateJSON(FIMConstants.Operation.ADD, reqJsonObject);
                            statusMessage = "itsf.statuscode.fim.addfimtemplatesuccess";
                        }
                        break;
                    }
                    case "EDIT" : {
                        if(reqJsonObject.has("NAME")) {
                            reqJsonObject.put("title",reqJsonObject.optString("NAME",null));
                            reqJsonObject.put("locations",reqJsonObject.getJSONObject("DATA").getJSONArray("locations"));
                            FIMConfigHandler.handleTemplateJSON(FIMConstants.Operation.MODIFY, reqJsonObject);
                            statusMessage = "itsf.statuscode.fim.updatefimtempatesuccess";
                        }
                        break;
                    }
                    case "DELETE" : {
                        // DELETE hands the request object over unchanged, so the handler reads the
                        // template identifiers itself.
                        FIMConfigHandler.handleTemplateJSON(FIMConstants.Operation.DELETE, reqJsonObject);
                        statusMessage = "itsf.statuscode.fim.deletefimtemplatesuccess";
                        break;
                    }

                    default : {
                        throw new JSONException("Invalid Operation");
                    }
                }
                // Success status is set only after the branch finished; a branch that threw never
                // reaches it.
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                if(!statusMessage.isEmpty()) {
                    responseBuilder.setCustomStatusMsg(statusMessage);
                }
            }
            catch (BaseStatusCode e) {
                // The exceptions are matched by display text, ignoring case, and both matches turn
                // the failure into a status-0 response with that text as the message.
                if(e.getDisplayText().equalsIgnoreCase("itsf.statuscode.fim.defaulttemplatedeletepartial")) {
                    try {
                        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                        responseBuilder.setCustomStatusMsg("itsf.statuscode.fim.defaulttemplatedeletepartial");
                    } catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                    }
                } else if(e.getDisplayText().equalsIgnoreCase("itsf.statuscode.fim.duplicatetemplate")) {
                    try {
                        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                        responseBuilder.setCustomStatusMsg("itsf.statuscode.fim.duplicatetemplate");
                    } catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                    }
                } else {
                    responseBuilder.setStatus(e);
                }
            } catch (JSONException e) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            } catch (Exception e) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
            }
        }else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
    }
}
