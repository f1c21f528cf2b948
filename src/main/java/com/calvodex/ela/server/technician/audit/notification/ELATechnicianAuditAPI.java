/*
 * Serves the HTTP endpoints behind technician audit: reading and saving the current user's audit
 * field choice, building a formatted old and new change log for one stored audit document, and
 * reporting whether any audit notification rule exists. Each handler wraps the servlet request and
 * response in a ClientRequestHandler, fills a ResponseBuilder, resolves the status message in the
 * request locale and writes JSON. getFields and saveFields catch every exception and report it as
 * a status code. The other two handlers have no catch, so their failures reach the caller.
 */
package com.calvodex.ela.server.technician.audit.notification;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ela.server.technician.audit.handler.ELATechnicianAuditFieldHandler;
import com.calvodex.ela.server.technician.audit.util.ELATechnicianAuditUtil;
import com.zoho.za.dae.elastic.Node;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ELATechnicianAuditAPI {
	private static final Logger LOGGER = Logger.getLogger(ELATechnicianAuditAPI.class.getName());

	private ELATechnicianAuditAPI() {
		// private constructor to disallow instantiation
	}

	/**
	 * The JVM initializes this holder once, on the first call to getInstance, so every caller gets
	 * the same instance.
	 */
	private static class ELATechnicianAuditAPIInstanceProvider {
		private static final ELATechnicianAuditAPI ELA_TECH_AUDIT_API_INSTANCE = new ELATechnicianAuditAPI();
	}

	public static ELATechnicianAuditAPI getInstance() {
		return ELATechnicianAuditAPIInstanceProvider.ELA_TECH_AUDIT_API_INSTANCE;
	}

	public void getFields(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		// Zero means success, and a failure inside the try changes it to 0xFFFF. The status and
		// the response are written after the try, so the client gets a reply on both paths.
		int status = 0;
		try {
			// Fields are read for the user id that UserHandler reports for the current request.
			responseBuilder.setResponse(ELATechnicianAuditFieldHandler.getFields(UserHandler.getUserId()));
		} catch (Exception e) {
			status = 0xFFFF;
			LOGGER.log(Level.SEVERE, "Exception while getFields()", e);
		}
		responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
	}

	public void saveFields(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		int status = 0;
		try {
			// The "request" parameter must hold JSON with a FIELDS member. A missing parameter,
			// bad JSON or a missing key throws before anything is saved, and the client gets the
			// failure status.
			String requestString = request.getParameter("request");
			JSONObject requestJSON = new JSONObject(requestString);
			// Going through String.valueOf and parsing again accepts FIELDS either as a JSON array
			// or as a string that holds array text.
			JSONArray fields = new JSONArray(String.valueOf(requestJSON.get("FIELDS")));
			ELATechnicianAuditFieldHandler.saveFields(UserHandler.getUserId(), fields);
		} catch (Exception e) {
			status = 0xFFFF;
			LOGGER.log(Level.SEVERE, "Exception while saveFields()", e);
		}
		responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
	}

	public void getAuditChangeLogDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		JSONObject requestJson = new JSONObject(request.getParameter("request"));

		// A missing INDEX_NAME or DOC_ID becomes an empty string rather than an error.
		String indexName = requestJson.optString("INDEX_NAME", "");
		String docId = requestJson.optString("DOC_ID", "");

		// Fetches one document of type "logs" by id and uses its source fields as a map.
		Map<String, Object> dataMap = Node.getClient().prepareGet(indexName, "logs", docId).execute().actionGet().getSource();

		JSONObject result = new JSONObject();
		// The prefix is used to read USERNAME from the source and to name the output keys, for
		// example TECHNICIAN_AUDIT_OLDVALUE.
		String tableName = "TECHNICIAN_AUDIT_";
		Map<Object, Object> additionalArgs = new HashMap<>();

		// The username goes to the formatter through additionalArgs and not in the value arrays.
		additionalArgs.put("USERNAME", dataMap.get(tableName + "USERNAME"));

		ADSResourceBundle resourceBundle = I18N.getInstance().getBundle();

		String[] fields = new String[] {"OLDVALUE", "NEWVALUE"};
		for (int i = 0; i < fields.length; i++) {
			// Old and new values are read under unprefixed keys. A document without NEWVALUE
			// parses as an empty array through the "[]" default.
			Object fieldValue = dataMap.getOrDefault(fields[i], "[]");
			JSONArray valueArr = new JSONArray(fieldValue.toString());
			JSONArray resultArray = ELATechnicianAuditUtil.formatChangeLogAudit(valueArr, resourceBundle,
					requestHandler.getTimeZone(), additionalArgs);
			// The result holds the formatted array as JSON text, not as a nested array.
			fieldValue = resultArray.toString();
			result.put(tableName + fields[i], fieldValue);
		}

		responseBuilder.setResponse(new JSONArray().put(result));
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
	}

	/*
	 * API to check the table "NotificationEnabledAuditActions" has any row if
	 * rows are present in table the audit notification is configured.
	 */
	public void getNotificationEnabledStatus(HttpServletRequest request, HttpServletResponse response) throws IOException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		Boolean isAuditNotificationEnabled = false;
		// With null criteria every row is counted, so a single row is enough to report
		// notifications as enabled.
		if (DBUtil.getCount("NotificationEnabledAuditActions", null) > 0) {
			isAuditNotificationEnabled = true;
		}

		responseBuilder.setResponse(new JSONObject().put("isAuditNotificationEnabled", isAuditNotificationEnabled));
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
	}
}
