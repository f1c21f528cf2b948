/*
 * Handles POST requests that delete a domain, reload its objects, or add or update it, and answers
 * with a JSON status. The JSON in the "request" parameter is parsed and passed through
 * resolveDefaultEncytdFields, then dispatched on OPERATION. Thrown BaseStatusCode values and other
 * exceptions become the response status. Every request, whatever its outcome, then reinitializes
 * the IMCacheManager cache and writes the status resolved in the request locale.
 */
package com.calvodex.ela.webclient.ember.servlet.config.domain;

import com.adventnet.la.util.ProductBundle;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.incident.imworkflow.IMCacheManager;
import com.calvodex.ela.server.common.discovery.windows.domain.ADSync.SyncInitiator;
import com.calvodex.ela.server.common.handlers.domain.DomainHandler;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.credential.HostCredentialHandler;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DomainOperationServlet extends HttpServlet {
	/**
	 * Taken once per servlet instance and shared by all requests; its getString lookups take no
	 * locale, unlike the status message resolved at the end.
	 */
	ProductBundle i18n = ProductBundle.getInstance();
	private static final long serialVersionUID = 1L;

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
	        throws ServletException, IOException {
		ClientRequestHandler elarequestHandler = new ClientRequestHandler(req, resp);
		elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		String request = elarequestHandler.getRequestParameter("request");
		ResponseBuilder responseBuilder = new ResponseBuilder();
		if (request != null) {
			try {
				JSONObject reqJsonObject = new JSONObject(request);
				// Runs before any field is read, so every branch below sees the resolved values.
				elarequestHandler.resolveDefaultEncytdFields(reqJsonObject);
				String operation = reqJsonObject.optString("OPERATION", null);
				String domainName = "";
				// Only DELETE and REFRESH have their own cases; every other value, including ADD
				// and UPDATE, falls to default, which rejects anything but those two with 7427.
				switch (operation) {
					case "DELETE":
						Long domainId = reqJsonObject.getLong("DOMAIN_ID");
						// The name is looked up before the delete so the audit entry below can
						// record it.
						domainName = DomainHandler.getDomainName(domainId);
						new DomainHandler().deleteDomain(domainId);
						responseBuilder
								.setStatus(BaseStatusCode.getBaseStatusCode(0));
						responseBuilder.setCustomStatusMsg(i18n.getString("settings.domainconfig.deleted.domain.successfully"));
						// Reached only if deleteDomain returned without throwing; a failing delete
						// skips the audit and goes to a catch block.
						new ELATechnicianAuditEntry(
								ELATechnicianAuditEntry.AuditModules.DOMAIN_OPERATION,
								ELATechnicianAuditEntry.AuditActions.DELETE,
								"AUDIT_DELETE_DOMAIN", domainName, "ads.technician_audit.success.message").commitEntry();
					break;
					case "REFRESH":
						Long domainID = reqJsonObject.getLong("DOMAIN_ID");
						JSONObject domainDetails = ADSDomainHandler
						        .getDomainDetailsFromID(domainID);
						// USERS, GROUPS and ALL go through reloadDomainObjects, while COMPUTERS
						// and OU go through SyncInitiator.reSync. A type that matches no case
						// reloads nothing, yet the status below is still set to 0.
						switch (reqJsonObject.optString("OBJECT_TYPE", null)) {
							case "USERS":
								DomainHandler.reloadDomainObjects(domainDetails, 101, true);
								break;
							case "COMPUTERS":
								// The id passed here comes from the fetched domain details, not
								// from the request.
								SyncInitiator.reSync(domainDetails.getLong("DOMAIN_ID"), 3, false);
								break;
							case "OU":
								SyncInitiator.reSync(domainDetails.getLong("DOMAIN_ID"), 7, false);
								break;
							case "GROUPS":
								DomainHandler.reloadDomainObjects(domainDetails, 102, true);
								break;
							case "ALL":
								DomainHandler.reloadDomainObjects(domainDetails, 10, true);
								break;
						}
						responseBuilder
								.setStatus(BaseStatusCode.getBaseStatusCode(0));
						responseBuilder.setCustomStatusMsg(i18n.getString("settings.domainconfig.domain.reload.operation.started"));
					break;
					default:
						domainName = reqJsonObject.optString("DOMAIN_NAME", null);
						// A name of 101 or more characters is rejected with 7427 before any
						// credential is built.
						if (domainName.length() > 100) {
							throw BaseStatusCode.getBaseStatusCode(7427);
						}
						// The credential is read from the same request JSON.
						HostCredentialHandler hostCredentialHandler = new HostCredentialHandler();
						HostCredential cred = (HostCredential) hostCredentialHandler
						        .getCustomCredential(reqJsonObject);
						ArrayList<String> dcList = new ArrayList<String>();
						// A missing or null DC_LIST rejects ADD and UPDATE alike with 7427.
						if (!reqJsonObject.isNull("DC_LIST")) {
							JSONArray dcListJsonArray = reqJsonObject
							        .getJSONArray("DC_LIST");
							for (int dcIndex = 0; dcIndex < dcListJsonArray.length(); dcIndex++) {
								// String.valueOf stores non-string entries, such as numbers, as
								// their text form.
								dcList.add(String.valueOf(dcListJsonArray.get(dcIndex)));
							}
							if (operation.equals("ADD")) {
								// For ADD, the result of addDomainWithUsers becomes the response
								// body. For UPDATE, only the status and message are set.
								responseBuilder.setResponse(DomainHandler.addDomainWithUsers(
								    domainName, dcList, cred, new boolean[] { false }));
								responseBuilder.setCustomStatusMsg(i18n.getString("settings.domainconfig.added.domain.successfully"));
							}
							else if (operation.equals("UPDATE")) {
								DomainHandler.updateDomainWithUsers(domainName, dcList, cred,
								    new boolean[] { false });
								responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
								responseBuilder.setCustomStatusMsg(i18n.getString("settings.domainconfig.updated.domain.successfully"));
							}
							else {
								throw BaseStatusCode.getBaseStatusCode(7427);
							}
						}
						else {
							throw BaseStatusCode.getBaseStatusCode(7427);
						}
				}
			}
			catch (BaseStatusCode baseStatusCode) {
				responseBuilder.setStatus(baseStatusCode);
			}
			catch (JSONException e) {
				// Malformed request JSON, or a missing or non-numeric DOMAIN_ID read by getLong,
				// ends here with 6913.
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(6913));
			}
			catch (Exception e) {
				// Any other exception's message is carried into the status.
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(4097L, e.getMessage(), e.getMessage(), ""));
			}
		}
		else {
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		// Runs after success, failure and a missing request parameter alike, before the response
		// is written.
		IMCacheManager.getInstance().reInitializeCache();
		elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
	}

}
