/*
 * Accepts POSTed alert export requests whose "request" parameter holds JSON with OPERATION
 * "EXPORT". Its EXPORT_REQUEST_PARAMS object is filled with the caller's ID, an admin flag, the
 * localized contents list, an optional date format, the time zone, a data source and predefined
 * column definitions. The object is then passed with the requested FORMAT to
 * AlertUtil.raiseReportExportRequest. A thrown BaseStatusCode is kept as the status, and any other
 * failure becomes 7427. The reply is JSON in the caller's locale.
 */
package com.calvodex.ela.webclient.ember.servlet.config.alerts;

import com.adventnet.la.util.ProductBundle;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureHandler;
import com.calvodex.ela.server.common.alerts.util.AlertUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.export.BaseIndexTableDataSource;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlertExportActionServlet extends HttpServlet {
	
	/**
	 * Stored in the export parameters as TABLE_ID once the column definitions are in place.
	 */
	private static final int ALERT_TABLE = 35;

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		ClientRequestHandler elarequestHandler = new ClientRequestHandler(req, resp);
		elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		String request = elarequestHandler.getRequestParameter("request");
		ResponseBuilder responseBuilder = new ResponseBuilder();
		if (request != null) {
			try {
				JSONObject reqJsonObject = new JSONObject(request);
				String action = reqJsonObject.optString("OPERATION", null);
				// A missing OPERATION is null here; the switch then throws NullPointerException,
				// which the generic catch reports as 7427.
				switch (action) {
					case "EXPORT":
						JSONObject requestParams = reqJsonObject.getJSONObject("EXPORT_REQUEST_PARAMS");
						requestParams.put("USERID", elarequestHandler.getUserID());
						// Defaults to false and is overwritten with true only for users who can
						// view all alerts.
						requestParams.put("IS_ADMIN", false);
						if (AlertUtil.hasAllAlertsViewAccess(elarequestHandler.getUserID())) {
							requestParams.put("IS_ADMIN", true);
						}
						requestParams.put("JSREPORTUSERID", elarequestHandler.getUserID());
						requestParams.put("REPORT_CONTENT_LIST", ProductBundle.getInstance().getString(elarequestHandler.getLocale(),"ela.tableexportparams.reportcontentslist.alerts"));
						// The date format comes from a separate request parameter, not from the
						// JSON, and is set only when that parameter is present.
						if (elarequestHandler.getRequestParameter("dateFormat") != null) {
							requestParams.put("dateFormat", elarequestHandler.getRequestParameter("dateFormat"));
						}
						requestParams.put("IS_SCHEDULED", false);
						requestParams.put("TIME_ZONE", elarequestHandler.getTimeZone());
						// The data source is built from the parameters gathered so far and then
						// stored in them as EXPORT_HANDLER, so the identifier created next
						// receives a params object that already holds it.
						BaseIndexTableDataSource baseIndexTableDataSource = BaseIndexTableDataSource.getDataSource(requestParams);
						requestParams.put("EXPORT_HANDLER", baseIndexTableDataSource);
						TableUniqueIdentifier identifier = new TableUniqueIdentifier(requestParams, elarequestHandler.getLocale());
						JSONArray columns = ClientTableStructureHandler.getColumnDefinition(identifier);
						requestParams.put("PREDEFINED_COLUMN_DEFINITION", columns);
						// Added after the column lookup, so the identifier built above was given
						// the params without TABLE_ID.
						requestParams.put("TABLE_ID", ALERT_TABLE);
						AlertUtil.raiseReportExportRequest(requestParams, reqJsonObject.optString("FORMAT", null));
						break;
					default:
						// Any operation other than EXPORT is rejected with 7427, via the
						// BaseStatusCode catch.
						throw BaseStatusCode.getBaseStatusCode(7427);
				}
			} catch(BaseStatusCode statusCode) {
				responseBuilder.setStatus(statusCode);
			} catch (Exception e) {
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			}
		} else {
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		// Runs on every path, so a success with no status set, or the chosen error status, is
		// always written back.
		elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
	}
}
