package com.calvodex.ads.fw.onpremise.mssp.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.onpremise.mssp.license.ClientLicenseHandler;
import com.calvodex.ads.fw.servlet.UpdateProductDetails;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class handles the add/remove of parent product details
 *
 */
public class MSSPUpdateProductDetails extends UpdateProductDetails {

	/**
	 * doPost
	 * @param request Http servlet request
	 * @param response Http servlet response
	 * @throws ServletException - the exception occurs in servlet
	 * @throws IOException - the exception occurs in input output operations
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if(CommonUtil.isMSSP()) {
			CommonUtil.setResponseText(response, "Failed");
			return;
		}
		
		super.doPost(request, response);
		String parentProductName = request.getParameter("INTEGRATED_PRODUCT_NAME");
		Long parentProductId = CommonUtil.getProductId(parentProductName);

		String updateType = request.getParameter("UPDATE_TYPE");

		if(!updateType.equalsIgnoreCase("remove") && CommonUtil.isProductIntegrated(parentProductId)) {
			/* Read feature details if available */
			String additionalParams = request.getParameter("ADDITIONAL_PARAMS");

			if(additionalParams!=null && JSONUtil.isJSONValid(additionalParams)) {
				JSONObject additionParamsJSON = new JSONObject(additionalParams);
				JSONArray features = additionParamsJSON.optJSONArray("FEATURES");

				for(int i=0;features != null && i<features.length();i++) {
					JSONObject feature = (JSONObject) features.get(i);
					FeatureUtil.setFeatureDetails(parentProductId, feature.getString("FEATURE_NAME"), feature.getBoolean("IS_ENABLED"), feature.optString("DB_SYNC_MODULE_NAME"), feature.getBoolean("IS_DB_SYNC_ENABLED"), new boolean[] { false });
				}
			}
		}
	}

	/**
	 * This method removes the integration with the given parent product
	 **/
	public void removeProductIntegration(String productName) throws DataAccessException {
		Long productId = CommonUtil.getProductId(productName);
		ArrayList<Long> productIds = new ArrayList<Long>();
		productIds.add(productId);

		/* Removing or resetting Database sync related data */
		DBSyncModulesContainer.resetSubscription(productIds);
		DBSyncModulesContainer.resetDistribution(productIds);

		// Deleting product details from db
		Criteria cri = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productId, 0);
		try {
			FeatureUtil.setProductFeatureStatus("MSSP_SUPPORT", false);
			FeatureUtil.resetProductFeatures();
			DBUtil.deleteRow("ADSProductDetails", cri);
		} catch (BaseStatusCode bs) {
			out.log(Level.SEVERE, "MSSPUpdateProductDetails.removeParent() - failed", bs);
		}

		// Remove product config from productconfig json
		StartupUtil.removeParentProduct(CommonUtil.getProductTagName(CommonUtil.getProductId(productName)));
		
		// free up the license
		ClientLicenseHandler.applyFreeLicense();

	}

	/**
	 * This method will return the first parent host name which can be reached from this server
	 **/
	public String getReachableHostName(HttpServletRequest request) throws Exception {
		
		String protocol = request.getParameter("PROTOCOL");
		int parentPort = Integer.parseInt(request.getParameter("PORT"));
		int serverPort = Integer.parseInt(CommonUtil.getServerDetails().getString("PORT"));
		String context = request.getParameter("CONTEXT");
		JSONArray hostList;
		try {
			String hostNames=request.getParameter("HOST_NAMES");
			if (hostNames != null) {
				hostList = new JSONArray(hostNames);
				// Request remote host and request host are also tried
				hostList.put(request.getRemoteHost());
				hostList.put(request.getParameter("HOST"));

				for (int i = 0; i < hostList.length(); i++) {
					try {
						// Skip this server's own host when the port is also the same
						if (CommonUtil.isSameHost(hostList.optString(i, null)) && (parentPort == serverPort)) {
							continue;
						}
						
						if (JumpToHandler.testConnection(CommonUtil.constructURL(protocol, hostList.optString(i, null), parentPort, context).toString())) {
							return hostList.optString(i, null);
						}
					} catch (Exception e) {
						out.log(Level.INFO, "Unable to reach the host : " + hostList.optString(i, null));
					}
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO, "Unable to get reachable host name from HOST_NAMES", e.getMessage());
		}

		String failureMsg = new JSONObject().put("STATUS_MESSAGE", "ads.admin.integration_settings.message.failed_integrate").toString();
		throw new Exception(failureMsg);
	}
}
