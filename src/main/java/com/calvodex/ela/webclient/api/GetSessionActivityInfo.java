/*
 * Serves session activity queries by parsing a JSON object from the "request" parameter and, for a
 * getData request, dispatching on its TYPE to the matching PMPSessionDataHandler call, whose
 * result goes into a ResponseBuilder. The two activity history queries first check through
 * ArchiveManager that free space is available for the requested time range under the "corr_"
 * prefix. Status-code failures and other exceptions become status fields on the same builder. The
 * finally block writes the builder's JSON to the response writer.
 */
package com.calvodex.ela.webclient.api;

import com.adventnet.la.TimePack;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ela.server.correlation.session.data.PMPSessionDataHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.util.CommonUtil;
import com.zoho.za.dae.schedule.ArchiveManager;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class GetSessionActivityInfo {

	private static volatile GetSessionActivityInfo instance = null;

	public GetSessionActivityInfo() {
	}

	/**
	 * Double-checked locking: the volatile field lets the unsynchronized first read see a fully
	 * built instance, and the second check inside the lock keeps two racing threads from both
	 * creating one.
	 */
	public static GetSessionActivityInfo getInstance() {
		if (instance == null) {
			synchronized (GetSessionActivityInfo.class) {
				if (instance == null) {
					instance = new GetSessionActivityInfo();
				}
			}
		}
		return instance;
	}

	public String getSessionActivityInfo(HttpServletRequest req, HttpServletResponse res) throws Exception {
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try {
			JSONObject requestInfoParams = new JSONObject(req.getParameter("request"));
			if (requestInfoParams.has("REQUEST_TYPE")
					&& "getData".equalsIgnoreCase(requestInfoParams.optString("REQUEST_TYPE", null))) {
				res.setContentType("application/json");
				ClientRequestHandler elaRequestHandler = new ClientRequestHandler(req, res, false);
				TimePack timePack = CommonUtil.getTimePack(elaRequestHandler);
				// A missing TYPE yields a null switch value, which throws NullPointerException and
				// ends in the generic 7427 status; an unknown TYPE matches no case and leaves the
				// response unset.
				switch (requestInfoParams.optString("TYPE", null)) {
				case "GET_ACTIVITY_HISTORY_INFO":
					if (!ArchiveManager.isFreeSpaceAvailable(timePack.getStartTimeInLong(), timePack.getEndTimeInLong(),
							"corr_")) {
						throw BaseStatusCode.getBaseStatusCode(6666);
					}
					responseBuilder.setResponse(PMPSessionDataHandler.getActivityHistoryInfo(requestInfoParams));
					break;
				case "GET_ACTIVITY_HISTORY_DATA":
					if (!ArchiveManager.isFreeSpaceAvailable(timePack.getStartTimeInLong(), timePack.getEndTimeInLong(),
							"corr_")) {
						throw BaseStatusCode.getBaseStatusCode(6666);
					}
					responseBuilder.setResponse(PMPSessionDataHandler.getActivityHistoryData(requestInfoParams));
					break;
				case "GET_RAW_LOG_DATA":
					responseBuilder.setResponse(PMPSessionDataHandler.getRawLogData(requestInfoParams));
					break;
				}
			} else {
				res.setContentType("text/html;charset=UTF-8");
				return "result";
			}
		} catch (BaseStatusCode e) {
			e.printStackTrace();
			// The troubleshoot flag is true only when the original status code is 41001.
			responseBuilder.addKeyPair("IS_TROUBLESHOOT_NEEDED",
					e.getOrgStatusCode() == 41001L);
			responseBuilder.setStatus(e.resolveDisplayText(Locale.ENGLISH));
			responseBuilder.setCustomStatusMsg(e.getDisplayText());
		} catch (Exception e) {
			e.printStackTrace();
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			responseBuilder.setCustomStatusMsg(
					BaseStatusCode.getBaseStatusCode(7427).resolveDisplayText(Locale.ENGLISH).getDisplayText());
		} finally {
			res.setContentType("application/json");
			res.getWriter().write(responseBuilder.getResponse());
		}
		return null;
	}

}
