/*
 * Exposes license upgrade and license information as response-writing handlers, plus static
 * helpers that read the current license. upgradeLicense validates and applies posted license
 * content, then refreshes cached license state. getLicenseDetails adds per-component limits to the
 * static license summary and writes the result as JSON text; the summary is read from the license
 * instance and keyed by its one-letter license code. The day-count helpers return -1 for a license
 * that expires today or has expired, and the data limit helper turns a stored size into display
 * text.
 */
package com.calvodex.fap.api;

import com.adventnet.tools.prevalent.Wield;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.dsp.fileaudit.component.server.FileServerManager;
import com.calvodex.dsp.framework.component.base.ModuleInitializer;
import com.calvodex.dsp.framework.utils.LicenseUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class LicenseMgr {
    private static Logger logger = Logger.getLogger("ADSLogger");
    private static volatile  LicenseMgr instance = null;
    public static LicenseMgr getInstance(){
        if(instance == null){
            synchronized (LicenseMgr.class){
                if(instance == null){
                    instance = new LicenseMgr();
                }
            }
        }
        return instance;
    }

    public String upgradeLicense(HttpServletRequest request,HttpServletResponse response) throws Exception{
        try{
            String licenseContent = request.getParameter("license"); //No I18N
            LicenseManager licenseManager = new LicenseManager("DataSecurity", licenseContent); //No I18N
            // Validation runs before apply and any exception skips the rest, so values are reset
            // and modules updated only after a successful apply; the exception message then
            // becomes the response text.
            licenseManager.isValidateLicense();
            licenseManager.applyLicense();
            CommonUtil.setResponseText(response,"Success"); //No I18N
            LicenseUtil.resetValues();
            ModuleInitializer.getInstance().updateLicense();
        }catch (Exception e){
            logger.log(Level.INFO,"",e); //No I18N
            CommonUtil.setResponseText(response,e.getMessage());
        }
        return null;
    }

    public String getLicenseDetails(HttpServletRequest request,HttpServletResponse response) throws Exception{
    	String OLD_RA_MODULE_NAME="DataDiscovery",OLD_LICENSE_NO_OF_SERVERS="NumberOfServers";
        String RA_MODULE_NAME="DataDiscovery",DATA_LIMIT="DataLimit";
        String localeString = request.getParameter("locale"); //No I18N
        ADSResourceBundle rb = localeString != null ? I18N.getInstance().getBundle(I18NUtil.getLocale(localeString)) : I18N.getInstance().getBundle(request);
        try {
            JSONObject componentDetails = new JSONObject();
            JSONObject licenseDetails = getLicenseDetails();
            componentDetails.put("Number of file server - Auditing",FileServerManager.getInstance().getLicenseCount());
            componentDetails.put("Number of NAS server - Auditing",FileServerManager.getInstance().getNASLicenseCount());
            // A missing or zero endpoint count is reported as 50.
            String endpointCount=LicenseUtil.getLicenseProperty("Endpoint", "NumberOfEndpoints");
            if(endpointCount==null || endpointCount.equals("0")){
            	endpointCount="50";
            }
            componentDetails.put("Number of endpoints",endpointCount);
            // Server-based licenses report a server count; otherwise the size limit is read from
            // the license when size-based, else 0.5 on trial and 0.1 by default, shown through
            // getNewLicenseDataLimitText so 0.5 reads 500 GB.
            if(LicenseUtil.isRiskAnalysisServerBased()) {
            	componentDetails.put("Number of file server - Data Discovery",LicenseUtil.getLicenseProperty(OLD_RA_MODULE_NAME, OLD_LICENSE_NO_OF_SERVERS));
            }else {
                String dataLimitSize = "0.1";
                if(LicenseUtil.isRiskAnalysisSizeBased()){ //No I18N
                    dataLimitSize = LicenseUtil.getLicenseProperty(RA_MODULE_NAME, DATA_LIMIT);
                }else if(LicenseUtil.isTrialEdition()){ //No I18N
                    dataLimitSize = "0.5";
                }
                String formattedText = getNewLicenseDataLimitText(dataLimitSize);
                componentDetails.put("Risk Analysis - Data Limit",formattedText);
            }
            String cpGatewayCount="2";
            endpointCount=LicenseUtil.getLicenseProperty("Endpoint", "NumberOfEndpoints");
            // Gateway limits: 20 for a registered edition with a nonzero endpoint count, 10 for
            // trial, otherwise 2.
            if(LicenseUtil.isRegisteredEdition() && endpointCount!=null && !endpointCount.equals("0")){
            	cpGatewayCount="20";
            }else if(LicenseUtil.isTrialEdition()){
            	cpGatewayCount="10";
            }else{
            	cpGatewayCount="2";
            }
            componentDetails.put("Number of Gateway Servers",cpGatewayCount);
            licenseDetails.put("COMPONENT_DETAILS",componentDetails);
            CommonUtil.setResponseText(response,licenseDetails.toString());
        }catch(Exception e){
            logger.log(Level.INFO,"e : ",e); //No I18N
            // On failure the message goes to a request attribute and the response is left
            // unwritten.
            request.setAttribute("RESPONSE",e.getMessage());
        }
        return null;
    }


    /**
     * Builds the summary from the license instance; any failure is logged and returns whatever
     * fields were already added, possibly none. Code-specific fields are set first and common
     * fields last, so an exception in the branch also drops the common fields.
     */
    public static JSONObject getLicenseDetails() {
        JSONObject licenseDetails = new JSONObject();
        try {
            Wield licenseObj = Wield.getInstance();
            String licenseType = licenseObj.getLicenseTypeString();
            String licenseCode = LicenseManager.getLicenseCode();
            String licenseTo = licenseObj.getCompanyName();
            String productName = licenseObj.getProductName();
            String expiryDate = licenseObj.getEvaluationExpiryDate();
            String licenseMailID = null;

            try {
                // Reformats the expiry from year month day to a month-name form; a value that does
                // not parse, such as never, is kept raw.
                Date date = new SimpleDateFormat("yyyy MM dd").parse(expiryDate); //No I18N
                expiryDate = new SimpleDateFormat("MMM dd, yyyy").format(date.getTime()); //No I18N
            } catch (Exception ex) {
                logger.log(Level.INFO, "In getLicenseDetails() method. Error occurred while parsing expiryDate: " + expiryDate); //No I18N
            }

            // Code F gets DAYS_TO_EXPIRE -1; T adds expiry and days left unless it never expires;
            // R adds the licensee and primary contact, and takes days left from the AMS expiry
            // when the license itself never expires. Other codes add none of these.
            if (licenseCode.equals("F")) {
                licenseDetails.put("DAYS_TO_EXPIRE", -1L);
                licenseType = "ads.header.tab_component.license.free_edition"; //No I18N
            } else if (licenseCode.equals("T")) {
                licenseDetails.put("EXPIRY_DATE", expiryDate);
                if(!"never".equalsIgnoreCase(expiryDate)){
                    licenseDetails.put("DAYS_TO_EXPIRE", getDaysToExpire(licenseObj));
                }
                licenseType = "ads.header.tab_component.license.eval_edition"; //No I18N
            } else if (licenseCode.equals("R")) {

                licenseDetails.put("LICENSE_TO", licenseTo);
                if(!"never".equalsIgnoreCase(expiryDate)){
                    licenseDetails.put("DAYS_TO_EXPIRE", getDaysToExpire(licenseObj));
                }else{
                    licenseDetails.put("DAYS_TO_EXPIRE", getAMSDaysToExpire(licenseObj));
                }
                licenseDetails.put("EXPIRY_DATE", expiryDate);
                try {
                    licenseMailID = licenseObj.getModuleProperties("LicenseDetails").getProperty("PrimaryContact");
                } catch (Exception ex) {
                    logger.log(Level.INFO, " ", ex); //No I18N
                }
            }

            licenseDetails.put("VERSION", CommonUtil.getProductVerion());
            licenseDetails.put("BUILD_NO", CommonUtil.getBuildNumber());
            licenseDetails.put("PRODUCT_NAME", productName);
            licenseDetails.put("LICENSE_TYPE", licenseType);
            licenseDetails.put("LICENSE_TYPE_CODE", licenseCode);
            licenseDetails.put("LICENSE_MAIL_ID", licenseMailID);
            licenseDetails.put("PRODUCT_CID", CommonUtil.getCustomerId());
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }

        return licenseDetails;
    }


    /**
     * The count comes from the license's evaluation days; the date only serves to spot expiry
     * today. If parsing fails, todaysDate stays null and only a negative count yields -1.
     */
    private static long getDaysToExpire(Wield licenseObj) throws Exception {
        Long daysToExpire = licenseObj.getEvaluationDays();
        String expiryDate = licenseObj.getEvaluationExpiryDate();
        String todaysDate = null;
        try {
            Date date = new SimpleDateFormat("yyyy MM dd").parse(expiryDate); //No I18N
            expiryDate = new SimpleDateFormat("MMM dd, yyyy").format(date.getTime()); //No I18N
            todaysDate = new SimpleDateFormat("MMM dd, yyyy").format(new java.util.Date()); //No I18N
        } catch (Exception ex) {
            logger.log(Level.INFO, "In getDaysToExpire() method. Error occurred while parsing expiryDate: " + expiryDate); //No I18N
        }

        if (expiryDate.equals(todaysDate) || daysToExpire < 0) {
            daysToExpire = -1L;
        }
        return daysToExpire;
    }

    /**
     * A null argument falls back to the current license instance; a parse or read failure is
     * logged and returns null.
     */
    public static Long getAMSDaysToExpire(Wield licenseObj){
        Long daysToExpire = null;
        try {
            if (licenseObj == null) {
                licenseObj = Wield.getInstance();
            }
            String amsDaysToExpire = licenseObj.getAMSExpiry();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");  //No I18N
            Date amsExpiryDate = sdf.parse(amsDaysToExpire);
            Date currentDate = new Date();
            Long diff = amsExpiryDate.getTime() - currentDate.getTime();
            // Whole days by integer division of milliseconds by 86,400,000, truncated toward zero:
            // 36 hours left gives 1, 12 hours gives 0, and on the expiry day itself the small
            // negative truncates to 0 and the date test below turns it into -1.
            daysToExpire = diff / (24 * 60 * 60 * 1000);
            if (amsDaysToExpire.equals(sdf.format(currentDate)) || daysToExpire < 0) {
                daysToExpire = -1L;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while calculating AMS expiry days: ", e);//No I18N
        }
        return daysToExpire;
    }

    /**
     * Matches exact strings only: 0.1 gives 100 GB, 0.5 gives 500 GB, and anything else is read as
     * terabytes, so 2 gives 2 TB. A null size throws.
     */
    public static String getNewLicenseDataLimitText(String size){
        if(size.equals("0.1")){ //No I18N
            return "100 GB";
        }else if(size.equals("0.5")){ //No I18N
            return  "500 GB";
        }else{
            return size+" TB";
        }
    }
}
