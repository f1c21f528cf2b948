/*
 * Validates, registers and installs MSSP license XML files, and reports the installed license in a
 * display shape. An uploaded file goes through validateLicense, then registerWithLicenseServer,
 * then the private applyLicense, all sharing one LicenseXMLParser built from the file; the bundled
 * free license skips registration. Both public apply methods are static synchronized, so they
 * serialize on the class lock. componentName, read once at class load, selects the component
 * inside every license file.
 */
package com.calvodex.ads.fw.onpremise.mssp.license;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.FileUtil;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.license.LicenseXMLParser;
import com.calvodex.ads.fw.onpremise.mssp.technician.util.OnPremMSSPTechnicianUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSSPLicenseHandler {

    static String componentName = CommonUtil.getProductName();

    private static java.util.logging.Logger out = Logger.getLogger("ADSLogger");

    private static void validateLicense(File file, String fileName, LicenseXMLParser parser) throws BaseStatusCode {
        try {
            // Short-circuit order matters: the parser is queried only after the name passes the
            // xml extension and pattern check (up to 255 letters, digits, spaces and . - _ ( ) @),
            // and the file must then contain this product's component with product type MSSP,
            // compared ignoring case.
            if (!FileUtil.validateFileExtension(fileName, "LICENSE_FILE", "xml", 1000l, new String[]{"xml"}, null, "^[a-zA-Z0-9.\\-_ ()@]{0,255}$") || !parser.isComponentPresent(componentName) || !parser.getProductType(componentName).equalsIgnoreCase("MSSP")) {
                out.log(Level.INFO, "MSSPLicenseHandler.validateLicense() - Invalid MSSP License File");
                throw BaseStatusCode.getBaseStatusCode(70001);
        }
        // With technician pricing on, a license buying fewer technicians than are in use is
        // rejected with 70016 rather than 70001.
        if(OnPremMSSPTechnicianUtil.isTechnicianPricingEnabled() && isExcessTechniciansInUse(file)) {
        	out.log(Level.INFO,"MSSPLicenseHandler.validateLicense() - Less resources purchased");
        	throw BaseStatusCode.getBaseStatusCode(70016);
           }
        }catch(BaseStatusCode baseStatusCode) {
        	// Rethrown as is so the generic handler below does not turn 70016 into 70001.
        	throw baseStatusCode;
        }
        catch (Exception e) {
            out.log(Level.INFO, "Error Occurred in MSSPLicenseHandler.validateLicense()", e.getMessage());
            // A file that cannot be checked is treated as invalid
            out.log(Level.INFO, "MSSPLicenseHandler.validateLicense() - Invalid MSSP License File");
            throw BaseStatusCode.getBaseStatusCode(70001);
        }
    }

    /**
     * Registration uses the LicenseID and CustomerID of this product's component plus the whole
     * file content; any failure, including a missing key, becomes 70014.
     */
    private static void registerWithLicenseServer(LicenseXMLParser parser) throws BaseStatusCode {
        try {
            JSONObject licenseDetails = parser.getLicenseDetails(componentName);
            String licenseFileContent = parser.getLicense();
            MSSPLicenseUtil.registerWithLicenseServer(licenseDetails.getString("LicenseID"), licenseDetails.getString("CustomerID"), licenseFileContent);
        } catch (Exception e) {
            out.log(Level.SEVERE, "MSSPLicenseHandler.registerWithLicenseServer() - Failed to register MSSP License with License Server");
            throw BaseStatusCode.getBaseStatusCode(70014);
        }
    }

    private static void applyLicense(LicenseXMLParser parser) throws BaseStatusCode {
        try {
            String productLicense = parser.getComponentLicense(componentName);
            LicenseManager licenseManager = new LicenseManager(componentName, productLicense);
            licenseManager.isValidateLicense();
            licenseManager.applyLicense();
            // Refreshed only after applyLicense returns; an exception in either step skips the
            // refresh and surfaces as 70014.
            MSSPLicenseUtil.refreshLicenseDetailsCache();
        } catch (Exception e) {
            out.log(Level.SEVERE, "MSSPLicenseHandler.applyLicense() - Failed to apply MSSP License");
            throw BaseStatusCode.getBaseStatusCode(70014);
        }
    }

    /**
     * Registration runs before local installation, so a license the server rejects is never
     * applied. BaseStatusCode failures reach the caller; any other exception, for example when
     * FILE is not a File, is only logged and the method returns normally.
     */
    public static synchronized void applyLicense(JSONObject fileJson) throws BaseStatusCode {
        try {
            File file = (File) fileJson.get("FILE");
            LicenseXMLParser parser = new LicenseXMLParser(file.getAbsolutePath());
            validateLicense(file, fileJson.optString("FILE_NAME"), parser);
            registerWithLicenseServer(parser);
            applyLicense(parser);
        } catch (BaseStatusCode baseStatusCode) {
            throw baseStatusCode;
        } catch (Exception e) {
            out.log(Level.INFO, "Error Occurred in MSSPLicenseHandler.applyLicense()", e.getMessage());
        }
    }
    
    public static synchronized void applyMSSPFreeLicense() {
		try {
			// Technicians are disabled before validation, which runs the technician-count check
			// when pricing is enabled.
			if(OnPremMSSPTechnicianUtil.isTechnicianPricingEnabled()){
				OnPremMSSPTechnicianUtil.disableAllTechnicians();
			}
			File freeLicenseFile = new File(LicenseConstants.DirectoryNameConstants.LIB_DIRECTORY + "Free.xml");
			LicenseXMLParser parser = new LicenseXMLParser(freeLicenseFile.getAbsolutePath());
			// The free license is validated but not registered with the license server; every
			// exception, status codes included, is logged and not thrown.
			validateLicense(freeLicenseFile,freeLicenseFile.getName(),parser);
			applyLicense(parser);
		} catch (Exception e) {
			out.log(Level.INFO, "Exception occurred in MSSPLicenseHandler.applyFreeLicense", e);
		}
	}
    
	public static JSONObject getLicenseDetails() {
		JSONObject licenseDetails = new JSONObject();
		JSONObject purchasedLicenseDetails = LicenseManager.getLicenseDetails();
		String expiryDate = purchasedLicenseDetails.optString("EXPIRY_DATE");
		JSONObject allocatedDetails=CommonLicenseUtils.getAllocatedComponentCount();
		licenseDetails.put("COMPONENTS", MSSPLicenseUtil.formatComponentDetails(allocatedDetails, purchasedLicenseDetails.getJSONObject("COMPONENT_DETAILS")));
		licenseDetails.put("LICENSED_TO",purchasedLicenseDetails.optString("LICENSE_TO"));
		licenseDetails.put("EXPIRY_DATE", expiryDate);
		licenseDetails.put("TYPE", purchasedLicenseDetails.optString("LICENSE_TYPE"));
		licenseDetails.put("PRODUCT_VERSION", purchasedLicenseDetails.optString("VERSION"));
		licenseDetails.put("PRODUCT_BUILD_NUMBER", purchasedLicenseDetails.optString("BUILD_NO"));
		// The AMS expiry is added only for perpetual licenses.
		if(MSSPLicenseUtil.isPerpertualLicensed(expiryDate)) {
			licenseDetails.put("AMS_EXPIRY_DATE", getAMSExpiryDate(purchasedLicenseDetails));
		}
			return licenseDetails;
		}
	
    private static String getAMSExpiryDate(JSONObject purchasedLicenseDetails) {
		 String amsDaysToExpire =null;
		 try {
			 // Missing COMPONENT_DETAILS or AMS entries fall back to empty objects, so the result
			 // is null rather than an error.
			 JSONObject componentDetails=purchasedLicenseDetails.has("COMPONENT_DETAILS")?purchasedLicenseDetails.getJSONObject("COMPONENT_DETAILS"):new JSONObject();
			 JSONObject amsObject = componentDetails.has("AMS")?new JSONObject(componentDetails.optString("AMS", new JSONObject().toString())):new JSONObject();
			 if(amsObject.has("Expiry")) {
				 amsDaysToExpire = (String)amsObject.get("Expiry");	
			 }
			 if(amsDaysToExpire == null) {
				 return null;
			 }
			 // Reformats the yyyy-MM-dd Expiry value into the MMM dd, yyyy display pattern in the
			 // default locale; an unparsable value is logged and gives null.
			 SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			 Date  expiryDate = sdf.parse(amsDaysToExpire);
			 String amsExpiryDate = new SimpleDateFormat("MMM dd, yyyy").format(expiryDate.getTime());
			 return amsExpiryDate;
		 }
		 catch(ParseException e) {
			 out.log(Level.INFO,"Exception Occured in Parsing amsExpiryDate ", e);
			 return null;
		 }
	}
		
	public static boolean isExcessTechniciansInUse( File licenseFile ) throws Exception{
		JSONObject componentDetails = MSSPLicenseUtil.getNewLicenseComponentDetails(licenseFile);
		// Example: NumberOfTechnicians "5" with 6 technicians in use returns true; 5 in use
		// returns false, because equality is allowed. A non-numeric count throws
		// NumberFormatException, which validateLicense maps to 70001.
		Long purchasedCount = Long.parseLong(componentDetails.getString("NumberOfTechnicians"));
		Long usedTechniciansCount = OnPremMSSPTechnicianUtil.getUsedTechniciansCount();			
		return usedTechniciansCount > purchasedCount;
	}

}
