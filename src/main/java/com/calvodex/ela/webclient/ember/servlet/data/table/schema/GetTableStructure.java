/*
 * Serves a JSON description of one or more tables. It reads a JSON "request" parameter and walks
 * its TABLES array. For each entry, ClientTableStructure builds the structure from that entry and
 * the request locale, and the result is added to a ResponseBuilder keyed by the entry's TABLE_ID
 * as a string. The response is then written after its status message is resolved for the same
 * locale.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.schema;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.common.client.structure.ClientTableStructure;
import com.calvodex.ela.server.common.client.structure.TableUniqueIdentifier;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetTableStructure extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * The loop stops at the first entry that fails, for example one without TABLE_ID. Status 7427
	 * covers a missing parameter and any non-status exception, while a thrown BaseStatusCode is
	 * kept as is.
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		ClientRequestHandler elaReqHandler = new ClientRequestHandler(req, resp);
		elaReqHandler.setContentType(ResponseType.APPLICATIONJSON);
		ResponseBuilder builder = new ResponseBuilder();
		try {
			String request = elaReqHandler.getRequestParameter("request");
			if (request == null) {
				throw BaseStatusCode.getBaseStatusCode(7427);
			}
			JSONObject reqJsonObject = new JSONObject(request);
			JSONArray array = reqJsonObject.getJSONArray("TABLES");
			for (int index = 0; index < array.length(); index++) {
				Integer tableID = array.getJSONObject(index).getInt("TABLE_ID");
				JSONObject result = ClientTableStructure
						.getTableStructure(new TableUniqueIdentifier(array.getJSONObject(index), elaReqHandler.getLocale()));
				// The key is the decimal text of the id, so the entry {"TABLE_ID":5} is answered
				// under "5".
				builder.addKeyPair(tableID.toString(), result);
			}
		} catch (BaseStatusCode statusCode) {
			builder.setStatus(statusCode);
		} catch (Exception exp) {
			builder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		elaReqHandler.writeResponse(builder.resolveStatusMsg(elaReqHandler.getLocale()).getResponse());
	}

}
