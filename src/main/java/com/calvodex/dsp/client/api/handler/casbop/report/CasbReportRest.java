/*
 * Serves CASB report requests as JSON. It returns the report tree with a flag for whether a
 * gateway source is configured, the input parameters of one report with MITM and demo data, view
 * results and the CASB tab id, and it hands off exports. Each handler reads request parameters,
 * delegates to CasbReportManager, WebGatewayManager or CasbCommonUtils, and writes the JSON
 * through JsonResponse. One shared instance is created lazily through a holder class.
 */
package com.calvodex.dsp.client.api.handler.casbop.report;

import com.calvodex.dsp.casb.component.config.src.WebGateway;
import com.calvodex.dsp.casb.component.config.src.WebGatewayManager;
import com.calvodex.dsp.casb.constants.enumeration.MITMTypes;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;
import com.calvodex.fap.api.JsonResponse;
import com.me.dsp.casb.op.component.reports.CasbReportManager;
import com.me.dsp.casb.op.component.reports.objects.CasbReportView;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class CasbReportRest {

	/**
	 * Holder idiom: INSTANCE is built the first time getInstance touches this class, and JVM class
	 * initialization makes that creation thread-safe without locking.
	 */
	private static final class InstanceHolder {
		public static final CasbReportRest INSTANCE = new CasbReportRest();
	}

	public static final CasbReportRest getInstance() {
		return InstanceHolder.INSTANCE;
	}

	public void getReportsTree(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject returnJsonObject = CasbReportManager.getCatgoriesDetail(CasbCommonUtils.getReportsSubTabId());
		returnJsonObject.put("isSourceCounfigured", WebGatewayManager.isSourceCounfigured());
		JsonResponse.getInstance().sendResponse(response, returnJsonObject.toString());
	}
	
	/**
	 * Returns false only when reportID is in the upload report list and every configured gateway
	 * has mitm equal to DISABLE.value, so an upload report with no gateways also gives false. For
	 * example, an upload report with two gateways, one disabled and one with another mitm value,
	 * returns true at the second. Any report outside that list returns true.
	 */
	public boolean isMITMEnabledCheck(Long reportID) {
		if(CasbReportView.getUploadReportIDList().contains(reportID)) {
			List<WebGateway> gatewayObjList = WebGatewayManager.getConfiguredServersList();
			for (WebGateway gatewayObj : gatewayObjList) {
				if(gatewayObj.config().mitm() != MITMTypes.DISABLE.value) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	public void getReportInputParams(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject returnJsonObject = new JSONObject();
		// Long.parseLong throws NumberFormatException when REPORT_ID is missing or not numeric,
		// and that exception leaves the method with no response written.
		Long reportID = Long.parseLong(request.getParameter("REPORT_ID"));
		String reportInput = request.getParameter("REPORT_INPUT");
		returnJsonObject = CasbReportManager.getReportInputParams(reportID, reportInput);
		returnJsonObject.put("isMITMEnabled", isMITMEnabledCheck(reportID));
		// getDemoData is passed the object after isMITMEnabled has been added, so it receives that
		// flag along with the input parameters.
		returnJsonObject.put("demoData", CasbReportManager.getDemoData(returnJsonObject));
		JsonResponse.getInstance().sendResponse(response, returnJsonObject.toString());
	}

	public void getReportViewData(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject returnJsonObject = new JSONObject();
		// VIEW_PARAMS must hold a JSON object string, or the JSONObject constructor throws before
		// the manager is called.
		JSONObject jsonData = new JSONObject(request.getParameter("VIEW_PARAMS"));
		returnJsonObject = CasbReportManager.getViewResult(jsonData);
		JsonResponse.getInstance().sendResponse(response, returnJsonObject.toString());

	}

	public void getCasbTabId(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject returnJsonObject = new JSONObject();
		returnJsonObject.put("tabId", CasbCommonUtils.getCasbTabId());
		JsonResponse.getInstance().sendResponse(response, returnJsonObject.toString());
	}

	public void exportWebgatewayReport(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));

		// No JsonResponse is sent here; the request and response are passed to exportView.
		CasbReportManager.getInstance().exportView(request, response, jsonData);
	}

}
