/*
 * Answers a POST that carries a JSON "request" parameter with the specification values stored for
 * one page. The PAGE_NAME field is resolved to a page id through ComponentSpecificationHandler.
 * That id then fetches the values, which are returned under SPECIFICATION_VALUES.
 */
package com.calvodex.itsf.common.servlet;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.itsf.common.client.component.handler.ComponentSpecificationHandler;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ComponentSpeccificationDetailsServlet extends HttpServlet {

	private static final Logger LOGGER = Logger.getLogger(ComponentSpeccificationDetailsServlet.class.getName());

	@Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
    ClientRequestHandler clientRequestHandler = new ClientRequestHandler(req, resp);
    ResponseBuilder responseBuilder = new ResponseBuilder();
    JSONObject result = new JSONObject();
    
  Long pageid = null;
    try{
    	JSONObject request = new JSONObject(clientRequestHandler.getRequestParameter("request"));
    	// A missing PAGE_NAME is passed on as an empty string rather than failing here.
    	String pageName = request.optString("PAGE_NAME", "");
    	pageid = ComponentSpecificationHandler.pageIdFromPageName(pageName);
    	result = ComponentSpecificationHandler.getSpecificationValueByPageId(pageid);
      responseBuilder.addKeyPair("SPECIFICATION_VALUES", result);
    }catch (JSONException e) {
    	LOGGER.log(Level.SEVERE, "Exception while geting Specification values ", e);
      responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
    } catch (DataAccessException e) {
    	LOGGER.log(Level.SEVERE, "Exception while geting Specification values ", e);
    	responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
		}

    // Reached after success or either caught failure, so one response is written with its status
    // message resolved in the client's locale.
    clientRequestHandler.writeResponse(responseBuilder.resolveStatusMsg(clientRequestHandler.getLocale()).getResponse());
  }

}
