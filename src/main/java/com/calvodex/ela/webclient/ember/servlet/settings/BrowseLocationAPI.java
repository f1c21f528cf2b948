/*
 * Handles a folder-browse request by reading the JSON "request" parameter, choosing a file-browser
 * handler through FimHandlerFactory from its PLATFORM field, and returning the listing under
 * FILES. Exceptions are mapped to status codes, and the result goes out through the same response
 * path as a success. The class is a lazily created singleton with no per-request fields, so one
 * instance serves every caller.
 */
package com.calvodex.ela.webclient.ember.servlet.settings;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.agent.FimHandlerFactory;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @project EventLog Analyzer
 */
public class BrowseLocationAPI {
    
    private static final Logger LOGGER = Logger.getLogger(BrowseLocationAPI.class.getName());
    
    /**
     * Declared volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile BrowseLocationAPI instance = null;
    
    private BrowseLocationAPI() {
    }
    
    public static BrowseLocationAPI getInstance() {
        // The outer check skips the lock once the instance exists, and the inner check stops two
        // threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (BrowseLocationAPI.class) {
                if (instance == null) {
                    instance = new BrowseLocationAPI();
                }
            }
        }
        return instance;
    }
    
    
    public void browseFolder(HttpServletRequest req,HttpServletResponse resp) throws ServletException, IOException {
        ClientRequestHandler elarequestHandler = new ClientRequestHandler(req, resp);
        elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
        String request = elarequestHandler.getRequestParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();
        
        if (request != null) {
            try {
                JSONObject reqJsonObject = new JSONObject(request);
                // Runs before any field is read, so PLATFORM and the fields passed to getLocation
                // are the values left in the object afterwards.
                elarequestHandler.resolveDefaultEncytdFields(reqJsonObject);
                
                JSONObject details = new JSONObject();
                String platform="";
                // A missing PLATFORM yields null, which is passed to FimHandlerFactory unchanged.
                platform=reqJsonObject.optString("PLATFORM",null);
                FimHandlerFactory fimHandlerFactory= new FimHandlerFactory(platform);
               
                	
                // The whole request object goes to the handler's browser, so the location fields
                // it reads come straight from the client JSON.
                details.put("FILES", fimHandlerFactory.fimHandler.fileBrowser.getLocation(reqJsonObject));
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                responseBuilder.setResponse(details);
            } catch (BaseStatusCode e) {
                responseBuilder.setStatus(e);
            } catch (JSONException e) {
                // Malformed request JSON gets 7427, the same status as a missing parameter, and a
                // DataAccessException gets 7429.
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            } catch (DataAccessException e) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
            }
            catch(Exception e){
                LOGGER.log(Level.SEVERE,"Exception in FIMBrowseAPI.browseFolder(): ",e);
            }
        } else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        
        elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
        
        
    }
}
