/*
 * Handles POST requests whose "request" JSON names a string "operation" for SQL Server instance
 * management. These include discovery, adding, updating, deleting and toggling instances, column
 * changes, database, table and column listings, connection checks and counts. After parsing, one
 * switch picks a helper from SQLServerInstanceConfig, SQLServerInstanceOperations, SQLServerUtils
 * or DiscoveryHandler. Instance-level cases first map instance ids to host ids and run the
 * delegation check, throwing 7426 on refusal. Any BaseStatusCode thrown becomes the status,
 * JSONException becomes 7427 and any other exception 7429. The built response is always written
 * once at the end.
 */
package com.calvodex.ela.webclient.ember.servlet.config.appmgmt.sql;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.common.delegation.DelegationUtil;
import com.calvodex.ela.server.common.discovery.DiscoveryHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.util.JSONUtil;
import com.zoho.za.ela.api.handlers.appmgmt.sqlserver.config.SQLServerInstanceConfig;
import com.zoho.za.ela.api.handlers.appmgmt.sqlserver.discovery.SQLServerDiscoveryUtil;
import com.zoho.za.ela.api.handlers.appmgmt.sqlserver.operations.SQLServerInstanceOperations;
import com.zoho.za.ela.api.handlers.appmgmt.sqlserver.utils.SQLServerUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SQLServerServlet extends HttpServlet {

	private static final long serialVersionUID = 46L;

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		ClientRequestHandler elarequestHandler = new ClientRequestHandler(req, resp);
		elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		String request = elarequestHandler.getRequestParameter("request");
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try {
			if (request != null) {
				UserAccessResource accessControl = UserAccessResource.getUserAccessResource(elarequestHandler.getUserID(), elarequestHandler.getViewID());
				JSONObject reqJsonObject = new JSONObject(request);
				// The list is empty, so no named fields are resolved beyond whatever the handler
				// does by default.
				String[] encryptedFields = {};
				elarequestHandler.resolveDefaultEncytdFields(reqJsonObject, encryptedFields);

				// Matching is case-sensitive, exact text. An unmatched value reaches the default
				// case and throws 7427.
				String tab = reqJsonObject.optString("operation", null);
				JSONObject res = new JSONObject();
				switch (tab) {

				case "DISCOVER":
					BaseStatusCode bs = SQLServerDiscoveryUtil.getSQLServerDiscoveryStatus();
					long statuscode = bs.getOrgStatusCode();
					// While the current discovery status is 471 or 470, that status is returned
					// unchanged and no new discovery is started. Otherwise discovery is started
					// and the status read afterwards is returned.
					if (statuscode == 471 || statuscode == 470) {
						responseBuilder.setStatus(bs);
					} else {
						DiscoveryHandler.startSQLServerDiscovery();
						responseBuilder.setStatus(SQLServerDiscoveryUtil.getSQLServerDiscoveryStatus());
					}
					break;

				case "REDISCOVER":
					bs = SQLServerDiscoveryUtil.getSQLServerDiscoveryStatus();
					statuscode = bs.getOrgStatusCode();
					// Only 470 blocks here, so REDISCOVER can start a new run where DISCOVER would
					// refuse on 471.
					if (statuscode==470) {
						responseBuilder.setStatus(bs);
					} else {
						DiscoveryHandler.startSQLServerDiscovery();
						responseBuilder.setStatus(SQLServerDiscoveryUtil.getSQLServerDiscoveryStatus());
					}
					break;

				case "ADDINSTANCE":
					res = SQLServerInstanceConfig.addInstance(reqJsonObject, accessControl);
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(res.getInt("STATUS_CODE")));
					// optJSONArray yields null when the result carries no SERVER_ID, and that null
					// is set as the response body.
					responseBuilder.setResponse(res.optJSONArray("SERVER_ID"));
					break;

				case "ENABLEOPERATION":

					// An IS_INSTANCE_STATUS request checks every instance in PK_VALUE, while
					// IS_DATABASE_STATUS checks the single SERVER_ID. The instance flag wins when
					// both are set. With neither flag, changeStatus runs with no lookup.
					if (reqJsonObject.optBoolean("IS_INSTANCE_STATUS")) {
						boolean isDeviceDelegated = DelegationUtil.isDeviceDelegated(elarequestHandler,
								SQLServerUtils.getHostIdFromInstanceIds(
										JSONUtil.toLongArray(reqJsonObject.getJSONArray("PK_VALUE"))));

						if (!isDeviceDelegated) {
							throw BaseStatusCode.getBaseStatusCode(7426);
						}
					} else if (reqJsonObject.optBoolean("IS_DATABASE_STATUS")) {
						boolean isDeviceDelegated = DelegationUtil.isDeviceDelegated(elarequestHandler,
								SQLServerUtils.getHostIdFromInstanceIds(new Long[] {reqJsonObject.getLong("SERVER_ID") }));
						
						if (!isDeviceDelegated) {
							throw BaseStatusCode.getBaseStatusCode(7426);
						}
					}
					// true selects enabling, and the same helper with false disables.
					bs = SQLServerInstanceConfig.changeStatus(reqJsonObject, true);
					responseBuilder.setStatus(bs);
					break;

				case "DISABLEOPERATION":

					if (reqJsonObject.optBoolean("IS_INSTANCE_STATUS")) {
						boolean isDeviceDelegated = DelegationUtil.isDeviceDelegated(elarequestHandler,
								SQLServerUtils.getHostIdFromInstanceIds(JSONUtil.toLongArray(reqJsonObject.getJSONArray("PK_VALUE"))));

						if (!isDeviceDelegated) {
							throw BaseStatusCode.getBaseStatusCode(7426);
						}
					} else if (reqJsonObject.optBoolean("IS_DATABASE_STATUS")) {
						boolean isDeviceDelegated = DelegationUtil.isDeviceDelegated(elarequestHandler,
								SQLServerUtils.getHostIdFromInstanceIds(new Long[] {reqJsonObject.getLong("SERVER_ID") }));

						if (!isDeviceDelegated) {
							throw BaseStatusCode.getBaseStatusCode(7426);
						}
					}

					bs = SQLServerInstanceConfig.changeStatus(reqJsonObject, false);
					responseBuilder.setStatus(bs);
					break;

				case "GETINSTANCEDETAILS":

					// CHECK DELEGATION
					boolean isDeviceDelegated = DelegationUtil.isDeviceDelegated(elarequestHandler,
							SQLServerUtils.getHostIdFromInstanceIds(new Long[] { reqJsonObject.getLong("INSTANCE_ID") }));
					if (!isDeviceDelegated) {
						throw BaseStatusCode.getBaseStatusCode(7426);
					}

					res = SQLServerUtils.getDetailsOfAnInstance(reqJsonObject);
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
					responseBuilder.setResponse(res);
					break;

				case "UPDATEINSTANCE":
					// CHECK DELEGATION
					isDeviceDelegated = DelegationUtil.isDeviceDelegated(elarequestHandler, SQLServerUtils.getHostIdFromInstanceIds(new Long[] { reqJsonObject.getLong("INSTANCE_ID") }));
					if (!isDeviceDelegated) {
						throw BaseStatusCode.getBaseStatusCode(7426);
					}

					bs = SQLServerInstanceConfig.updateInstance(reqJsonObject);
					responseBuilder.setStatus(bs);
					break;

				case "DELETEINSTANCE":
					isDeviceDelegated = DelegationUtil.isDeviceDelegated(elarequestHandler,
							SQLServerUtils.getHostIdFromInstanceIds(JSONUtil.toLongArray(new JSONArray(reqJsonObject.getString("INSTANCE_ID")))));
					// delegation verification
					if (!isDeviceDelegated) {
						throw BaseStatusCode.getBaseStatusCode(7426);
					}

					bs = SQLServerInstanceConfig.deleteInstance(reqJsonObject);
					responseBuilder.setStatus(bs);
					break;

				case "ADDCOLUMN":
					// From here on, each case calls its helper directly and takes its status or
					// data, with no delegation lookup in this method.
					bs = SQLServerInstanceOperations.addColumn(reqJsonObject);
					responseBuilder.setStatus(bs);
					break;

				case "DELETECOLUMN":
					bs = SQLServerInstanceOperations.deleteColumn(reqJsonObject);
					responseBuilder.setStatus(bs);
					break;
				case "GETALLDATABASES":
					res = SQLServerUtils.getAllDatabases(reqJsonObject);
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
					responseBuilder.setResponse(res);
					break;

				case "GETALLTABLES":
					res = SQLServerUtils.getAllTables(reqJsonObject);
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
					responseBuilder.setResponse(res);
					break;

				case "GETALLCOLUMNS":
					res = SQLServerUtils.getAllColumns(reqJsonObject);
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
					responseBuilder.setResponse(res);
					break;

				case "RELOADDATABASES":
					// This reload returns only a status, unlike the GETALLDATABASES listing, which
					// returns data with fixed status 0.
					bs = SQLServerInstanceOperations.getAllDatabases(reqJsonObject);
					responseBuilder.setStatus(bs);
					break;
				case "VERIFYCONNECTION":
					boolean result = SQLServerUtils.getPropertiesAndVerifyConnection(reqJsonObject);
					// A failed verification is reported as 468 instead of throwing.
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(((result)? 0 : 468)));
					break;
				case "GETINSTANCECOUNT":
					// SERVER_ID is array text, so "[2,7]" yields ids {2, 7}, while "[]" passes a
					// zero-length array.
					JSONArray sIDs = new JSONArray(reqJsonObject.getString("SERVER_ID"));
					Long[] ids = new Long[sIDs.length()];
					for(int i=0;i<sIDs.length();i++){
						ids[i] = sIDs.getLong(i);
					}
					res = SQLServerUtils.getServersWithCount(ids);
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
					responseBuilder.setResponse(res);
					break;
				// This label is mixed-case, so the client must send exactly this spelling.
				case "getDomainWorkgroupDetails":
					res = SQLServerUtils.getDomainWorkgroupDetails(reqJsonObject);
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
					responseBuilder.setResponse(res);
					break;
				default:
					// An unknown operation answers 7427, the same code as a missing request
					// parameter.
					throw BaseStatusCode.getBaseStatusCode(7427);
				}

			} else {
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			}
		} catch (BaseStatusCode bse) {
			responseBuilder.setStatus(bse);
		} catch (JSONException e) {
			// Malformed or missing JSON fields share 7427 with bad requests, while other failures
			// answer 7429.
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		} catch (Exception e) {
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
		}
		elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
	}
}
