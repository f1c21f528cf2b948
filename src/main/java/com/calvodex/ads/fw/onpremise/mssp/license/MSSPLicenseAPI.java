/*
 * Serves the MSSP license HTTP endpoints through one lazily created shared instance: uploading and
 * applying a license file, reporting the current license with an expiry flag, and listing extra
 * license property options. Each endpoint fills a ResponseBuilder and writes it to the servlet
 * response at the end, turning the failures it catches into status codes or empty data. Applying a
 * file hands validation, registration and installation to MSSPLicenseHandler.
 */
package com.calvodex.ads.fw.onpremise.mssp.license;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ServletRequestHandler;
import com.calvodex.ads.fw.license.LicenseHandler;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.onpremise.mssp.util.MSSPProductDataProvider;
import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSSPLicenseAPI {

	private static volatile MSSPLicenseAPI instance = null;
	private static java.util.logging.Logger out = Logger.getLogger("ADSLogger");

	/**
	 * Double-checked locking: the second null test inside the class lock stops two threads that
	 * both saw null from creating two instances, and the volatile field makes the finished object
	 * visible to other threads.
	 */
	public static MSSPLicenseAPI getInstance()
	{
		if (instance == null)
		{
			synchronized(MSSPLicenseAPI.class)
			{
				if (instance == null)
				{
					instance = new MSSPLicenseAPI();
				}
			}
		}
		return instance;
	}
	
	public void registerAndApplyLicense(HttpServletRequest request,HttpServletResponse response) throws IOException {
        ResponseBuilder responseBuilder = new ResponseBuilder();
        // Status starts at code 0 and is replaced only when a check fails or a BaseStatusCode is
        // thrown below.
        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
        try {
            // The license server is tested for reachability before the upload is read, so an
            // unreachable server yields 70011 without touching the file.
            if (!JumpToHandler.testConnection(CommonLicenseUtils.getLicenseServerURL())) {
                throw BaseStatusCode.getBaseStatusCode(70011);
            }
            JSONObject requestParams = ServletRequestHandler.getMultipartRequestParamters(request);
            JSONObject fileJson;
            
            // Multipart parsing puts the uploaded parts under REQUEST_ITEMS; otherwise the file is
            // read straight from the request.
            if (requestParams.has("REQUEST_ITEMS")) {
                fileJson = FileUtil.getFileFromMultipartRequest((List) requestParams.get("REQUEST_ITEMS"), "LICENSE_FILE");
            } else {
                fileJson = FileUtil.getFileFromRequest(request, "LICENSE_FILE");
            }
            if (fileJson.has("FILE")) {
                MSSPLicenseHandler.applyLicense(fileJson);
            }else {
            	responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(5000));
            }
        } catch (BaseStatusCode baseStatusCode) {
            // Status codes thrown by the connection test or by the handler, such as validation and
            // registration failures, become the response status.
            responseBuilder.setStatus(baseStatusCode);
        }
        CommonUtil.setResponseText(response,responseBuilder.getResponse());
    }
	
	public void getLicenseDetails(HttpServletRequest request,HttpServletResponse response) throws IOException
	{
		JSONObject licenseDetails = new JSONObject();
		ResponseBuilder responseBuilder = new ResponseBuilder();
		JSONObject licenseDetailsJson = MSSPLicenseHandler.getLicenseDetails();
		licenseDetails.put("LICENSE_DETAILS", licenseDetailsJson);
		// Expired only when the license is not perpetual and the days left are negative: -3 days
		// gives true, while 0 days still gives false.
		licenseDetails.put("isMSSPLicenseExpired", (!MSSPLicenseUtil.isPerpertualLicensed(licenseDetailsJson.optString("EXPIRY_DATE")) && LicenseManager.getLicenseDetails().getInt("DAYS_TO_EXPIRE")<0)); 
		licenseDetails.put("IS_PRODUCT_LICENSED", LicenseHandler.isLicensePurchased());
		responseBuilder.setResponse(licenseDetails);
		
		CommonUtil.setResponseJSON(response,responseBuilder.getResponse());
	}
	
	public void getLicenseComponentAndPropertyDetails(HttpServletRequest request , HttpServletResponse response) throws IOException{
		ResponseBuilder responseBuilder = new ResponseBuilder();
		JSONArray licenseComponentAndPropertyDetails= new JSONArray();
		try {
			// If the configured provider is not an MSSPProductDataProvider, the cast fails, the
			// exception is logged, and the empty array is sent instead.
			MSSPProductDataProvider productDataProvider = (MSSPProductDataProvider) ADSObjectBuilder.getInstance().getProductDataProviderImpl();
			if(productDataProvider!=null) {
				licenseComponentAndPropertyDetails = productDataProvider.addAdditionalLicensePropertyOptions();
			}
		}
		catch(Exception exception) {
			out.log(Level.INFO,"Exception occured in MSSPLicenseAPI.getLicenseComponentAndPropertyDetails()", exception);
		}
		responseBuilder.setResponse(licenseComponentAndPropertyDetails);
		CommonUtil.setResponseJSON(response,responseBuilder.getResponse());	
	}
	
}
