/*
 * Writes the current license details and the Windows server and workstation device counts, as one
 * JSON text, to the response of a request. It is used as a lazily created singleton.
 */
package com.adventnet.sa.webclient.api;

import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ela.server.common.license.LicenseHandler;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class GetHostAndLicenseDetails {
	private static final Logger LOGGER                              = Logger.getLogger(GetHostAndLicenseDetails.class.getName());
	private static volatile GetHostAndLicenseDetails instance = null;
	
	private GetHostAndLicenseDetails() {
		
	}
	
	public static GetHostAndLicenseDetails getInstance() {
		if (instance == null) {
			synchronized (GetHostAndLicenseDetails.class) {
				if (instance == null) {
					instance = new GetHostAndLicenseDetails();
				}
			}
		}
		return instance;
	}
	
	/**
	 * SEQUENCE_ID is only logged. The full license object goes under LICENSE_RAWDATA. LICENSE_CODE
	 * and LICENSE_TYPE are copied to the top level only when the license object has them. Returns
	 * null because the body is already written.
	 */
	public String getHostDetails(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String reqSource_seqNumber = request.getParameter("SEQUENCE_ID");
		LOGGER.info("Request recived from : " + reqSource_seqNumber);
		JSONObject responseDetails = new JSONObject();
		JSONObject licenseDetails = LicenseManager.getLicenseDetails();
		responseDetails.put("LICENSE_RAWDATA", licenseDetails);
		Integer deviceCount = LicenseHandler.getInstance().getnoOfWindowsServerDevicesForADAP();
		responseDetails.put("HOST_COUNT", deviceCount);
		responseDetails.put("WORKSTATION_COUNT", LicenseHandler.getInstance().getnoOfWindowsWorkstationDevicesForADAP());
		if (licenseDetails.has("LICENSE_TYPE_CODE")) {
			responseDetails.put("LICENSE_CODE", licenseDetails.get("LICENSE_TYPE_CODE"));
		}
		if (licenseDetails.has("LICENSE_TYPE")) {
			responseDetails.put("LICENSE_TYPE", licenseDetails.get("LICENSE_TYPE"));
		}
		CommonUtil.setResponseText(response, responseDetails.toString());
		return null;
	}
}
