/*
 * Answers a JSON query about this server. The query comes from the "request" parameter or, when
 * that is absent, from the raw request body, and its operation name decides which values go into
 * the reply. "BASE_VERSION" returns the base build version and the default admin user ID, and
 * "getDeviceCountAndDiskSize" forwards the DETAILS object that ServerUtil returns. Any other
 * operation, and any failure, still writes a response, only without those keys.
 */
package com.calvodex.ela.webclient.ember.servlet.data.custom.global;

import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.common.util.IOUtil;
import com.calvodex.ela.server.common.util.ServerUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class GetManagedServerData extends HttpServlet{
	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(GetManagedServerData.class.getName());
	@Override protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		ClientRequestHandler elarequestHandler = new ClientRequestHandler(req,resp);
		elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		String request = elarequestHandler.getRequestParameter("request");
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try{
			if (request == null){
				// Falling back to the body lets a client send the JSON as the request body instead
				// of as a query parameter.
				request = IOUtil.getString(elarequestHandler.getRequest().getInputStream());
			}
			JSONObject reqJsonObject = new JSONObject(request);
			// The lookup order is the "OPERATION" key, then the "operation" key, then a separate
			// "operation" request parameter. If all three are missing the result is null, so the
			// equals call below throws and control goes to the catch.
			String operation = reqJsonObject.optString("OPERATION",reqJsonObject.optString("operation", elarequestHandler.getRequestParameter("operation")));
			// This match is case-sensitive, while the next one ignores case.
			if (operation.equals("BASE_VERSION"))
			{
				ServerDetailsBean details = ServerDetailsBean.getInstance();
				responseBuilder.addKeyPair("BASE_VERSION", details.getProductBaseBuildVersion());
				responseBuilder.addKeyPair("ADMINUSERID", TechnicianUtil.getDefaultAdminUserID());
			} else if (operation.equalsIgnoreCase("getDeviceCountAndDiskSize")) {
				responseBuilder.addKeyPair("DETAILS",ServerUtil.getServerDetails(operation).optJSONObject("DETAILS"));
			}
		}catch(Exception exp){
			// Failures are only logged. The response written below then holds whatever keys were
			// added before the exception.
			LOGGER.log(Level.INFO, "Exception in ManagedServer data ", exp);
		}
		elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
	}
}
