/*
 * Answers JSON requests from the import screen about what an import may be configured with. The
 * request parameter holds HTML-escaped JSON whose OPERATION number is mapped to an
 * ImportOperations value. The supported-formats operation gathers log formats, Windows log types,
 * file encodings and time zones, each with a default key where one applies. The protocol-list
 * operation returns ImportUtils' protocol list. Every path ends by resolving the status message in
 * the client's locale and writing the response.
 */
package com.calvodex.ela.webclient.ember.servlet.importlog;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.importlog.ImportUtils;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.itsf.common.util.FileEncodingUtil;
import com.calvodex.itsf.common.util.TimeZoneUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetImportDetails extends HttpServlet {

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		ClientRequestHandler elarequestHandler = new ClientRequestHandler(req, resp);
		elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		String request = elarequestHandler.getRequestParameter("request");
		ResponseBuilder responseBuilder = new ResponseBuilder();
		if (request != null) {
			try {
				// The client sends the JSON HTML-escaped, so it is unescaped before parsing, or
				// the JSONObject constructor would fail on entities such as &quot;.
				request = StringEscapeUtils.unescapeHtml4(request);
				JSONObject params	=	new JSONObject(request);	
				int operationId		=	params.getInt("OPERATION");
				ImportOperations operation	=	ImportOperations.getOperation(operationId);
				// If getOperation returns null, the switch throws a NullPointerException, which
				// the catch below turns into the error status.
				switch (operation) {

				case GET_SUPPORTED_FORMATS:
					JSONObject importConfigInfo = new JSONObject();
					JSONArray supportedFormats = ImportUtils.getAllSupportedFormatNames();
					JSONArray supportedFileEncodings = FileEncodingUtil.getAllSupportedFileEncodings();
					JSONArray supportedTimeZones = TimeZoneUtil.getTimeZoneListJsonArray();
					JSONArray windowsLogTypes = ImportUtils.getAllWindowsLogTypes();
					
					importConfigInfo.put("SUPPORTED_LOG_FORMATS", supportedFormats);
					importConfigInfo.put("SUPPORTED_WINDOWS_LOG_TYPES", windowsLogTypes);
					importConfigInfo.put("SUPPORTED_FILE_ENCODINGS", supportedFileEncodings);
					// The default encoding and time zone keys are chosen from the arrays fetched
					// above, so those lists must be built first.
					importConfigInfo.put("DEF_FILE_ENCODING_KEY", ImportUtils.getDefFileEncodingKey(supportedFileEncodings));
					importConfigInfo.put("TIME_ZONE_LIST", supportedTimeZones);
					importConfigInfo.put("TIME_ZONE_KEY", TimeZoneUtil.getDefTimeZoneKey(supportedTimeZones));
					
					responseBuilder.setResponse(importConfigInfo);
					break;
				case GET_PROTOCOL_LIST:
					responseBuilder.setResponse(ImportUtils.getProtocolList());					
					break;
				}	

			} catch (Exception e) {
				e.printStackTrace();
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			}
		} else {
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}

		// Runs on success and on error alike, so the client always gets a JSON body with a message
		// in its locale.
		elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
	}
}
