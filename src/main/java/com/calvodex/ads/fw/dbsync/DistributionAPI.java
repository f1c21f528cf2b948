package com.calvodex.ads.fw.dbsync;

import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;

/**
 * The REST side of distribution: another product fetches this one's events (FETCH_EVENTS) or asks
 * it to sync now (SYNC_NOW). Both write their answer to the response and return null.
 */
public class DistributionAPI {

	private static final Logger OUT = Logger.getLogger("ADSDBSyncLogger");
	private static volatile DistributionAPI instance = null;

	public static DistributionAPI getInstance() {
		if (instance == null) {
			synchronized (DistributionAPI.class) {
				if (instance == null) {
					instance = new DistributionAPI();
				}
			}
		}
		return instance;
	}

	/**
	 * The product is PRODUCT_NAME, or SEQUENCE_ID when given; LAST_EVENT_ID is the last event it
	 * has; FORCE_PUBLISH=true first republishes all existing data.
	 */
	public String fetchEvents(HttpServletRequest request, HttpServletResponse response) {
		try {
			Long productId = getRequestProductId(request);
			if ("true".equalsIgnoreCase(request.getParameter("FORCE_PUBLISH"))) {
				DBSyncModulesContainer.forcePublishModules();
			}
			Distributor distributor = DBSyncModulesContainer.getDistributor();
			JSONArray events = distributor != null ? distributor.fetchEvents(productId, request.getParameter("LAST_EVENT_ID")) : new JSONArray();
			write(response, ResponseType.APPLICATIONJSON.getResponseType(), events.toString());
		} catch (Exception e) {
			OUT.log(Level.INFO, "Unable to distribute events", e);
		}
		return null;
	}

	/**
	 * Runs one sync and answers with its status, or with the error text.
	 */
	public String synchronizeNow(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONArray result = new DBSynchronizer().synchronize();
			write(response, ResponseType.APPLICATIONJSON.getResponseType(), String.valueOf(result == null ? new JSONArray() : result));
		} catch (Exception e) {
			OUT.log(Level.INFO, "Sync now failed", e);
			try {
				write(response, ResponseType.APPLICATIONTEXT.getResponseType(), String.valueOf(e.getMessage()));
			} catch (Exception ex) {
				OUT.log(Level.INFO, "Unable to write the sync failure", ex);
			}
		}
		return null;
	}

	protected static Long getRequestProductId(HttpServletRequest request) throws Exception {
		String sequenceNo = request.getParameter("SEQUENCE_ID");
		return sequenceNo == null ? CommonUtil.getProductId(request.getParameter("PRODUCT_NAME")) : CommonUtil.getProductIdBySequenceNo(sequenceNo);
	}

	private static void write(HttpServletResponse response, String contentType, String body) throws Exception {
		response.setContentType(contentType);
		PrintWriter writer = response.getWriter();
		writer.println(body);
		writer.flush();
	}
}
