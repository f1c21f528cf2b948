/*
 * Handles agent installation, agent download retries and credential updates for a web gateway
 * server, turning each outcome into a localized success or failure alert that is sent through
 * JsonResponse. installAgent and updateCretentials find the gateway by the server_id in the
 * request body, while retryAgentDownload reads no input. One lazily created instance serves all
 * requests.
 */
package com.calvodex.dsp.client.api.handler.casbop.config;

import com.calvodex.dsp.casb.component.config.src.WebGateway;
import com.calvodex.dsp.casb.component.config.src.WebGatewayManager;
import com.calvodex.dsp.casb.constants.CasbMessages;
import com.calvodex.dsp.casb.utils.CasbClientUtils;
import com.calvodex.dsp.casb.zcp.impl.base.AdapterCpServerCredentialBase;
import com.calvodex.dsp.framework.zcp.impl.ImplSwitcher;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;
import com.calvodex.fap.api.JsonResponse;
import com.me.dsp.casb.op.component.agent.CasbAgentInstallerUtil;
import com.me.dsp.casb.op.component.agent.CasbAgentManager;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class CasbManageServerRest
{
	private static volatile CasbManageServerRest instance = null;
	private static final Logger LOGGER = Logger.getLogger("CPLogger");

	/**
	 * Double-checked locking on the volatile field: only the first callers that see null take the
	 * lock, and the inner check lets just one of them construct the instance.
	 */
	public static CasbManageServerRest getInstance() {
		if (instance == null) {
			synchronized (CasbManageServerRest.class) {
				if (instance == null) {
					instance = new CasbManageServerRest();
				}
			}
		}
		return instance;
	}


	/**To install agent
	 * @param request
	 * @param response
	 */
	public void installAgent(HttpServletRequest request, HttpServletResponse response) {
		JSONObject resultJson = new JSONObject();
		try
		{
			AdapterI18NBase rb = I18NUtils.getInstance();
			// getTson maps the request body onto InstallAgentJson, and the cast is required
			// because its declared return type is more general.
			CasbAgentInstallerUtil.InstallAgentJson installAgentJson = (CasbAgentInstallerUtil.InstallAgentJson) CasbClientUtils.getTson(request, CasbAgentInstallerUtil.InstallAgentJson.class);
			//get domain and user name
			installAgentJson.parseDomainName();
			// parseDomainName has already run on the line above, so the domain and user name are
			// split out before installAgentJson reaches the install call.
			JSONObject result = CasbAgentInstallerUtil.installUninstallPackage(WebGatewayManager.getWebGatewayObject(installAgentJson.server_id), true, installAgentJson);

			//get status for success or failure from result
			if(result.getBoolean("STATUS"))
			{
				// getBoolean throws if STATUS is missing or is not a boolean, and that sends
				// control to the catch block's exception alert.
				resultJson = CasbClientUtils.getSuccessAlertJSON(CasbMessages.installed(rb));
			} else {
				resultJson = CasbClientUtils.getFailureAlertJSON(CasbMessages.installFail(rb), null);
			}
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, "Casb - installAgent - Exception : ", ex);
			// Any exception, including a request body that cannot be parsed, becomes a failure
			// alert built from that exception.
			resultJson = CasbClientUtils.getFailureAlertJSON(ex);
		}
		JsonResponse.getInstance().sendResponse(response, resultJson.toString());

	}
	/**To retry agent download
	 * @param request
	 * @param response
	 */
	public void retryAgentDownload(HttpServletRequest request, HttpServletResponse response) {

		// There is no try block here, so an exception from the download or status calls goes to
		// the caller and no response is written by this method.
		JSONObject resultJson = new JSONObject();
		AdapterI18NBase rb = I18NUtils.getInstance();
		CasbAgentManager.downloadAgent();
		// The status is read right after downloadAgent returns; only the value 2 gives the success
		// alert, and any other value gives the failure alert.
		resultJson = (CasbAgentManager.downloadStatus() == 2) ? CasbClientUtils.getSuccessAlertJSON(CasbMessages.downloadSuccess(rb)) : CasbClientUtils.getFailureAlertJSON(CasbMessages.downloadFailed(rb), null);
		
		JsonResponse.getInstance().sendResponse(response, resultJson.toString());

	}

	/**To update credential to associate
	 * @param request
	 * @param response
	 */
	public void updateCretentials(HttpServletRequest request, HttpServletResponse response) {
		JSONObject resultJson = new JSONObject();
		try
		{
			AdapterI18NBase rb = I18NUtils.getInstance();
			JSONObject inputJson = CasbClientUtils.getJson(request);
			// toString lets server_id arrive as a number or a string, so 42 and "42" both parse to
			// 42L; a missing key or non-numeric text throws and ends in the catch block.
			String serverIDStr = inputJson.get("server_id").toString();
			Long serverID = Long.parseLong(serverIDStr);
			// The credential adapter on the next line is chosen at run time by ImplSwitcher and
			// receives both the whole input JSON and this gateway object.
			WebGateway gatewayObj = WebGatewayManager.getWebGatewayObject(serverID);
			((AdapterCpServerCredentialBase)ImplSwitcher.getInstance(AdapterCpServerCredentialBase.class)).updateCred(inputJson, gatewayObj);
			// Success is reported whenever updateCred returns without throwing.
			resultJson = CasbClientUtils.getSuccessAlertJSON(CasbMessages.credentialsAssociate(rb));
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, "Casb - updateCretentials - Exception : ", ex);
			resultJson = CasbClientUtils.getFailureAlertJSON(ex);
		}
		JsonResponse.getInstance().sendResponse(response, resultJson.toString());

	}
}
