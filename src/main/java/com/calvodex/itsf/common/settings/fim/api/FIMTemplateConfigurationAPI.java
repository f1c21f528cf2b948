/*
 * Singleton with five servlet handlers for FIM templates: two reads (location groups by platform,
 * location detail by ID) and add, edit and delete through FIMConfigHandler.handleTemplateJSON.
 * Every handler runs the same pipeline: resolve the request JSON with
 * FIMUtil.resolveDefaultEncryptedFields, fail with status 7426 if FIMUtil.userAccessCheck rejects
 * it, do the work, then write the locale-resolved ResponseBuilder output after the try block. A
 * thrown BaseStatusCode becomes the status as is, a JSONException becomes 7427 and any other
 * exception 7429. Add and delete each turn one specific code into success with a custom message.
 * Each handler returns null.
 */
package com.calvodex.itsf.common.settings.fim.api;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.itsf.common.settings.fim.config.FIMConfigHandler;
import com.calvodex.itsf.common.settings.fim.constants.FIMConstants;
import com.calvodex.itsf.common.settings.fim.providers.FIMTemplateDataProvider;
import com.calvodex.itsf.common.settings.fim.util.FIMUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class FIMTemplateConfigurationAPI {
    private static final Logger LOGGER = Logger.getLogger(FIMTemplateConfigurationAPI.class.getName());
    /**
     * Held by getInstance after the first call.
     */
    private static FIMTemplateConfigurationAPI instance = null;

    private FIMTemplateConfigurationAPI() {

    }

    public static FIMTemplateConfigurationAPI getInstance() {
        // Created lazily on first call; later calls return the stored instance.
        if (instance == null) {
            synchronized (FIMTemplateConfigurationAPI.class) {
                instance = new FIMTemplateConfigurationAPI();
            }
        }
        return instance;
    }

    /**
     * Writes the template location groups for a platform to the response.
     * 
     * @param req HttpServeletRequest
     * @param resp HttpServletResponse
     * @return always null; the result is written to the response
     */
    public String getTemplateData(HttpServletRequest req, HttpServletResponse resp) throws IOException,JSONException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            // Every field used below is read from this resolved object.
            JSONObject reqJsonObject = FIMUtil.resolveDefaultEncryptedFields(requestHandler);
            if (!FIMUtil.userAccessCheck(requestHandler, reqJsonObject)) {
                // Thrown inside the try so the BaseStatusCode catch below sets it as the response
                // status.
                throw BaseStatusCode.getBaseStatusCode ( 7426  );
            }
            // An absent PLATFORM passes null to the provider.
            String platform = reqJsonObject.optString("PLATFORM", null);
            JSONObject details = FIMTemplateDataProvider.getTemplateLocationGroups(platform);
            responseBuilder.setResponse(details);
            // Status 0 is the success code used by every handler here.
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
        } catch (BaseStatusCode e) {
            responseBuilder.setStatus(e);
        } catch (JSONException e) {
            // Any JSONException, from the request or the provider, maps to 7427.
            responseBuilder.setStatus( BaseStatusCode.getBaseStatusCode( 7427 ) );
        } catch (Exception e) {
            responseBuilder.setStatus( BaseStatusCode.getBaseStatusCode( 7429 ) );
        }
        // Runs after whichever branch set the status, so each path ends with one written response.
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Writes the location details of a template to the response.
     *
     * @param req HttpServeletRequest
     * @param resp HttpServletResponse
     * @return always null; the result is written to the response
     */
    public String templateConfiguration(HttpServletRequest req,
            HttpServletResponse resp) throws IOException,JSONException {

        // Same access and error pipeline as getTemplateData; only the input and the provider call
        // differ.
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            JSONObject reqJsonObject = FIMUtil.resolveDefaultEncryptedFields ( requestHandler );
            if ( !FIMUtil.userAccessCheck ( requestHandler , reqJsonObject ) ) {
                throw BaseStatusCode.getBaseStatusCode ( 7426  );
            }
            // getLong throws JSONException when ID is missing or not a number, which yields 7427.
            long id = reqJsonObject.getLong("ID");
            JSONObject locationGroup = FIMTemplateDataProvider.getTemplateLocationDetail(id);
            responseBuilder.setResponse(locationGroup);
            responseBuilder.setStatus ( BaseStatusCode.getBaseStatusCode( 0 ) );
        } catch(BaseStatusCode e) {
            responseBuilder.setStatus(e);
        } catch (JSONException e) {
            responseBuilder.setStatus( BaseStatusCode.getBaseStatusCode( 7427 ) );
        } catch(Exception e) {
            responseBuilder.setStatus( BaseStatusCode.getBaseStatusCode( 7429 ) );
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Add a new template.
     *
     * @param req HttpServeletRequest
     * @param resp HttpServletResponse
     */
    public String addTemplate(HttpServletRequest req,
            HttpServletResponse resp) throws IOException,JSONException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            String statusMessage = "";
            JSONObject reqJsonObject = FIMUtil.resolveDefaultEncryptedFields ( requestHandler );
            if ( ! FIMUtil.userAccessCheck ( requestHandler , reqJsonObject ) ) {
                throw BaseStatusCode.getBaseStatusCode ( 7426  );
            }
            // Without NAME nothing is stored, yet the status is still 0 and no custom message is
            // set.
            if (reqJsonObject.has("NAME")) {
                // handleTemplateJSON is given "title" and "locations", copied from NAME and
                // DATA.locations; a missing DATA or locations array throws JSONException and
                // yields 7427.
                reqJsonObject.put("title", (reqJsonObject.optString("NAME",null)));
                reqJsonObject.put("locations", reqJsonObject.getJSONObject("DATA").getJSONArray("locations"));
                FIMConfigHandler.handleTemplateJSON(FIMConstants.Operation.ADD, reqJsonObject);
                statusMessage = "itsf.statuscode.fim.addfimtemplatesuccess";
            }
            responseBuilder.setStatus ( BaseStatusCode.getBaseStatusCode( 0 ) );
            if (!statusMessage.isEmpty()) {
                // Only add translates the key through the locale's I18N bundle before setting it;
                // edit and delete pass the key string itself.
                statusMessage = I18N.getInstance().getBundle(requestHandler.getLocale()).getString(statusMessage);
                responseBuilder.setCustomStatusMsg(statusMessage);
            }
        }  catch (BaseStatusCode e) {
            // This one code from the handler is answered as success with the duplicatetemplate
            // message key rather than as an error.
            if ( e.getOrgStatusCode() == 1004021L ) {
                try {
                    responseBuilder.setStatus ( BaseStatusCode.getBaseStatusCode( 0 ) );
                    responseBuilder.setCustomStatusMsg ( "itsf.statuscode.fim.duplicatetemplate" );
                } catch (JSONException j) {
                    // If setting the fallback status fails, the failure is only logged and the
                    // response keeps whatever status was set before.
                    LOGGER.log(Level.SEVERE, "Exception in FIMTemplateConfigurationServlet: " + e);
                }
            } else {
                // Any other handler status is passed to the client unchanged.
                responseBuilder.setStatus(e);
            }
        } catch(JSONException e) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode( 7427 ) );
        } catch(Exception e) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode( 7429 ) );
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Edit a template.
     *
     * @param req HttpServeletRequest
     * @param resp HttpServletResponse
     */
    public String editTemplate(HttpServletRequest req,
            HttpServletResponse resp) throws IOException, JSONException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            String statusMessage = "";
            JSONObject reqJsonObject = FIMUtil.resolveDefaultEncryptedFields ( requestHandler );
            if ( !FIMUtil.userAccessCheck ( requestHandler , reqJsonObject ) ) {
                throw BaseStatusCode.getBaseStatusCode ( 7426  );
            }
            // Same field mapping as addTemplate, applied with the MODIFY operation.
            if (reqJsonObject.has("NAME")) {
                reqJsonObject.put("title", reqJsonObject.optString("NAME",null));
                reqJsonObject.put("locations",reqJsonObject.getJSONObject("DATA").getJSONArray("locations"));
                FIMConfigHandler.handleTemplateJSON(FIMConstants.Operation.MODIFY, reqJsonObject);
                statusMessage = "itsf.statuscode.fim.updatefimtempatesuccess";
            }
            // Success is set first so the custom text accompanies status 0.
            responseBuilder.setStatus ( BaseStatusCode.getBaseStatusCode( 0 ) );
            if ( !statusMessage.isEmpty() ) {
                responseBuilder.setCustomStatusMsg(statusMessage);
            }
        } catch(BaseStatusCode e) {
            responseBuilder.setStatus(e);
        } catch(JSONException e) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode( 7427 ) );
        } catch(Exception e) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429 ));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Delete template.
     *
     * @param req HttpServeletRequest
     * @param resp HttpServletResponse
     */
    public String deleteTemplate(HttpServletRequest req,
            HttpServletResponse resp) throws IOException,JSONException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            String statusMessage = "";
            JSONObject reqJsonObject = FIMUtil.resolveDefaultEncryptedFields ( requestHandler );
            if ( !FIMUtil.userAccessCheck ( requestHandler , reqJsonObject ) ) {
                throw BaseStatusCode.getBaseStatusCode ( 7426  );
            }
            // Delete passes the resolved request JSON through unchanged, with no NAME check.
            FIMConfigHandler.handleTemplateJSON(FIMConstants.Operation.DELETE, reqJsonObject);
            statusMessage = "itsf.statuscode.fim.deletefimtemplatesuccess";
            responseBuilder.setStatus ( BaseStatusCode.getBaseStatusCode( 0 ) );
            // statusMessage was just set, so this check always passes here.
            if (!statusMessage.isEmpty()) {
                responseBuilder.setCustomStatusMsg(statusMessage);
            }
        } catch(BaseStatusCode e) {
            // This code from the handler is answered as success with the
            // defaulttemplatedeletepartial message key instead of an error.
            if ( e.getOrgStatusCode() == 1004014L ) {
                try {
                    responseBuilder.setStatus ( BaseStatusCode.getBaseStatusCode( 0 ) );
                    responseBuilder.setCustomStatusMsg ( "itsf.statuscode.fim.defaulttemplatedeletepartial" );
                }catch (JSONException j) {
                    LOGGER.log(Level.SEVERE, "Exception in FIMTemplateConfigurationServlet : " + e);
                }
            } else {
                responseBuilder.setStatus(e);
            }
        } catch(JSONException e) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        } catch(Exception e) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
        }
        // The partial-delete case reaches here with status 0, so the client sees its message as a
        // success.
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }
}
