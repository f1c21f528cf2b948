/*
 * Wraps the license library's Wield and Validation singletons to answer questions about the
 * installed license: its type code (F, T or R), its edition string, the expiry countdown, module
 * properties and module-specific entitlements. Module properties are cached per module in a static
 * table. updateLicenseFiles and upgradeLicense empty that table through resetValues, so the next
 * getLicenseProperty reloads from the library. Professional-evaluation and data-discovery trial
 * checks read a start time in epoch seconds from the DspSystemParams table and treat the 30 days
 * after it as the trial window. getLicenseInfo gathers these answers into one map for display, and
 * the remaining helpers parse and format storage sizes in 1024-based units.
 */
package com.calvodex.dsp.framework.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.tools.prevalent.CMDClass;
import com.adventnet.tools.prevalent.ConsoleOut;
import com.adventnet.tools.prevalent.LUtil;
import com.adventnet.tools.prevalent.Validation;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.base.ModuleInitializer;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.mail.SendMailAPI;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * This class is used for get the license user type,
 * license expiry date etc.
 */
public class LicenseUtil
{
    /**
     * Holds the last code computed by getLicenseType. It is shared by all callers and overwritten
     * on every call.
     */
    private static String licenseType = "";
    /**
     * Maps a module name to its license properties. getLicenseProperty fills it lazily and
     * resetValues empties it. A module absent from the license is never stored, so it is asked of
     * the library again on each lookup.
     */
    private static Hashtable<String, Properties> licenseProp = new Hashtable();
    private static Logger logger = Logger.getLogger("ReportLogger");
    /**
     * Three of these constants name the same "DataDiscovery" module and two name the same
     * "NumberOfServers" property, so the risk-assessment, old-module and data-limit lookups all
     * share one cache entry.
     */
    private final static String RISK_ASSESSMENT_MODULE = "DataDiscovery";
    private final static String NO_OF_SERVERS = "NumberOfServers";
    private final static String OLD_RA_MODULE_NAME="DataDiscovery";
    private final static String OLD_LICENSE_NO_OF_SERVERS = "NumberOfServers";
    private final static String RA_MODULE_NAME = "DataDiscovery";
    private final static String DATA_LIMIT = "DataLimit";
    private final static String FAN_MODULE_NAME = "FileAnalysis";
    private final static String FAN_DATA_SIZE = "DataSize";
    
    static {
        // Validates the license once at class load, so the first call to any method sees a loaded
        // license and an empty property cache.
        updateLicenseFiles();
    }

    /**
     * Loads and validates the license from "lib" under the server.home system property. It then
     * drops cached module properties so they are re-read from the new state. When isBare reports
     * false, it logs the license as expired and applies the free license. Being static
     * synchronized, it cannot interleave with upgradeLicense, getLicenseProperty or the other
     * synchronized methods.
     */
    public synchronized static void updateLicenseFiles() { //No I18N
        Wield.getInstance().validateInvoke("CalvoDex FileAudit Plus", System.getProperty("server.home"), false, "lib", true);
        // The reset must follow validateInvoke; if it came first, a lookup in between could cache
        // properties of the previous license.
        resetValues();
        if (!Wield.getInstance().isBare()) {
            logger.info("Licesne is expired. Going to apply free license");
            moveToFreeLicense();            
        }
    }    

    /**
     * getLicenseType() - Returns the license type, e.g. "T" for Trial and "R" for Registered; "F" when none is set
     *
     * @return String for the License Type
     */
    public static String getLicenseType() //No I18N
    {
        try {
            Wield wield = Wield.getInstance();
            licenseType = wield.getUserType(); //R,T
            // A null or empty user type, or any exception below, maps to "F", so callers always
            // receive a non-null code.
            if(licenseType == null || licenseType.equals("")){
                licenseType = "F";
            }
        } catch (Exception e) {
            e.printStackTrace();
            licenseType = "F";
        }
        return licenseType;
    }
    /**
     * getLicenseTypeString() - Returns the license type string, e.g. "Standard"
     *
     * @return String for the License Type
     */

    public static String getLicenseTypeString() //No I18N
    {
        Wield wield = Wield.getInstance();
        String licensType = wield.getLicenseTypeString();
        return licensType;
    }

    public static String getUserType() //No I18N
    {
        return Wield.getInstance().getUserType();
    }

    public static String getProductName()
    {
        return "CalvoDex DataSecurity Plus"; //No I18N
    }

    public static String getCompanyName() //No I18N
    {
        return Wield.getInstance().getCompanyName();
    }

    public static String getLicensedTo() //No I18N
    {
        return Wield.getInstance().getCompanyName();
    }

    public static String getEvaluationExpiryDate()
    {
        return Wield.getInstance().getEvaluationExpiryDate();
    }

    /**
     * Returns 0 when the license never expires and when more than 20 evaluation days remain, so a
     * positive result only appears in the last 20 days. Otherwise it returns the library's day
     * count, except on the final day as worked out below.
     */
    public static long getExpiryDays(boolean isLicenseBar) //No I18N
    {
        if (getEvaluationExpiryDate().equalsIgnoreCase("never")) //No I18N
        {
            return 0;
        }
        long days = Wield.getInstance().getEvaluationDays();

        if ((days <= 20L) ) {
            Boolean isLastDay = Boolean.FALSE;
            // The library reports 0 days both on the last day and after expiry, so the stored date
            // is parsed to tell these apart.
            if (days == 0) {
                try {
                    String expiryDate = Wield.getInstance().getEvaluationExpiryDate();                    
                    // Expects three space-separated numeric fields: year, month, day. A parse
                    // failure leaves isLastDay false, and the method then returns the 0 days.
                    String[] dateSplit = expiryDate.split(" ");
                    int expiryMonth = Integer.parseInt(dateSplit[1]);
                    int expiryDay = Integer.parseInt(dateSplit[2]);
                    int expiryYear = Integer.parseInt(dateSplit[0]);
                    LocalDate today = LocalDate.now();
                    int currentMonth = today.getMonthValue();
                    int currentDay = today.getDayOfMonth();
                    int currentYear = today.getYear();
                    // Each field is compared separately, with the day strictly earlier. For
                    // example, today at month 6 day 14 against an expiry of month 6 day 15 in the
                    // same year counts as the last day, while day 15 itself does not.
                    if(currentYear <= expiryYear && currentMonth <= expiryMonth && currentDay < expiryDay){
                        isLastDay = Boolean.TRUE;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }         
            if (isLastDay) {
                if(isLicenseBar) {
                    return -1; //the license bar gets -1 when less than a day remains
                }
                // Non-bar callers get 1 so the count stays positive. That lets the "> 0" check in
                // sendLicenseExpiryAlert still send the about-to-expire mail on the final day.
                return 1;
            } else {
                return days;
            }
        }

        return 0;
    }

    /**
     * Get the specified license property.
     *
     * @param module - license module whose properties are looked up
     * @param property - After finding the module, we need to find the property
     * @Returns String - property for this module.
     */
    public synchronized static String getLicenseProperty(String module, String property)
    {
        String val = null;
        Properties moduleProp = null;
        // On a cache miss the properties come from Wield and are cached only if the module is
        // present. The result is null when Wield is unavailable, the module is absent, or the
        // property is missing.
        if (licenseProp.get(module) == null) {
            Wield wield = Wield.getInstance();
            if (wield == null) {
                logger.info("License API not Initialized");
                return null;
            }
            if (wield.isModulePresent(module)) {
                moduleProp = wield.getModuleProperties(module);
                licenseProp.put(module, moduleProp);
            }
        } else {
            moduleProp = (Properties)licenseProp.get(module);
        }
        if (moduleProp != null) {
            val = moduleProp.getProperty(property);
        }
        return val;
    }

    /*
     * A Standard license counts as professional only while the
     * professional evaluation period (30 days from the stored start time) lasts.
     */
    public static boolean isProfEdn() {
        // Any edition string other than "Standard" (ignoring case) counts as professional without
        // consulting the database.
        return (getLicenseTypeString().equalsIgnoreCase("Standard") ? isProfEvalPeriod() : true); //No I18N
    }
    
    /**
     * Reads the ProfEvalPeriod row's PARAM_VALUE as a start time in epoch seconds. It returns true
     * while fewer than 2,592,000 seconds (30 days) have passed. For example, a start of 1,000,000
     * and a current time of 3,000,000 give a difference of 2,000,000, so the result is true. A
     * missing row or a DataAccessException gives false.
     */
    public static boolean isProfEvalPeriod() {
        boolean isProfEval = false;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("DspSystemParams"));
            Criteria criteria = new Criteria(Column.getColumn("DspSystemParams", "PARAM_NAME"), "ProfEvalPeriod", 0);
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("DspSystemParams", "*"));
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (!dataObj.isEmpty()) {
                Row row = dataObj.getRow("DspSystemParams");
                // The value is stored as a string. A non-numeric value throws
                // NumberFormatException, which is not caught here and reaches the caller.
                Long startingTime = Long.parseLong((String)row.get("PARAM_VALUE"));
                Long timeDiff = (System.currentTimeMillis() / 1000) - startingTime;
                if (timeDiff < (30 * 24 * 60 * 60)) {
                    isProfEval = true;
                }
            }
        } catch (DataAccessException ex) {
            ex.printStackTrace();
        }
        return isProfEval;
    }

    public static void resetValues()
    {
        // Replaces the whole table, so a lookup already holding the old table keeps reading from
        // it.
        licenseProp = new Hashtable();
    }

    /**
     * A free license triggers the free-edition notice. A registered license with a positive
     * getExpiryDays result triggers the about-to-expire mail with the day count filled in. Any
     * other case leaves the message empty, and nothing is sent.
     */
    public static void sendLicenseExpiryAlert() throws Exception {
        AdventNetResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
        String message = ""; //No I18N
        String subject = ""; //No I18N
        if (LicenseUtil.getLicenseType().equals("F")) {//No I18N
            subject = RB.getString("dsp.mail.license.free_edition.subject");
            message = RB.getString("dsp.mail.license.free_edition.content");
        } else if ((LicenseUtil.getLicenseType().equals("R")) && (LicenseUtil.getExpiryDays(false) > 0)) {//No I18N                    
            subject = RB.getString("dsp.mail.license.about_to_expire.subject");
            message = RB.handleGetObject("dsp.mail.license.about_to_expire.content", new String[]{Long.toString(LicenseUtil.getExpiryDays(false))}); //No I18N
        }
        if (!message.isEmpty()) {
            HashMap sendMailMap = new HashMap();
            String toAddress = MailServerUtil.getAdminEmailAddress();
            if (toAddress != null) {
                // The admin address may hold several recipients separated by commas. When no admin
                // address is configured, no mail is sent.
                sendMailMap.put("toAddress", toAddress.split(",")); //No I18N
                sendMailMap.put("subject", subject);
                sendMailMap.put("message", message);
                SendMailAPI.getInstance().sendMail(sendMailMap);
            }
        }
    }  
    
    
    /**
     * Builds a string-keyed map for display: edition label, module details, product data, expiry
     * date and countdown, AMS expiry and support type. Any exception is printed and stops further
     * filling, and the partly filled map is still returned.
     */
    public static HashMap getLicenseInfo()
    {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        HashMap licenseDetails  = new HashMap();
        HashMap<String,Object> licenseAllModDetails = new  HashMap();
        try{
            String licenseTypeString = "Unknown"; 
            // Starts as true, so a type code other than F, T or R is reported as free or trial
            // with the label "Unknown".
            Boolean isFreeOrTrailVersion =true;
            if(LicenseUtil.getLicenseType().equalsIgnoreCase("F"))
            {
                isFreeOrTrailVersion = true;
                licenseTypeString = rb.getString("fap.license.free_edition");
            }
            else if(LicenseUtil.getLicenseType().equalsIgnoreCase("T")){
                isFreeOrTrailVersion = true;
                if(isProfEdn()) {
                    licenseTypeString = rb.getString("fap.license.Evaluation_Professional_Edition");
                } else {
                    licenseTypeString = rb.getString("fap.license.Evaluation_Standard_Edition");
                }
            }
            else if(LicenseUtil.getLicenseType().equalsIgnoreCase("R")){
                isFreeOrTrailVersion = false;
                if(isProfEdn()) {
                    licenseTypeString = rb.getString("fap.license.Registered_Professional_Edition");
                } else {
                    licenseTypeString = rb.getString("fap.license.Registered_Standard_Edition");
                }
            }
            licenseAllModDetails = ModuleInitializer.getInstance().getAllModLicenseDetails();
            licenseDetails.put("LicenseModDetials",licenseAllModDetails);
            licenseDetails.put("licenseType", licenseTypeString); //No i18n
            licenseDetails.put("licensedTo", LicenseUtil.getCompanyName());
            licenseDetails.put("productName", LicenseUtil.getProductName());
            licenseDetails.put("productVersion", CommonUtil.getProductVersion());
            licenseDetails.put("buildNumber", CommonUtil.getBuildNumber());
            licenseDetails.put("isFreeOrTrailVersion", isFreeOrTrailVersion);
            if (LicenseUtil.getLicenseType().equalsIgnoreCase("F")) {
                licenseDetails.put("expiryDate", "-");
            } else {
                try {
                    // Parses the expiry as "yyyy MM dd" and reformats it with the pattern from
                    // TimeUtil.getDate(). If parsing fails, for example on "never", the raw
                    // library string is stored instead.
                    Date date = new SimpleDateFormat("yyyy MM dd").parse(LicenseUtil.getEvaluationExpiryDate());
                    SimpleDateFormat formatter = new SimpleDateFormat(TimeUtil.getDate());
                    String strDate = formatter.format(date);
                    licenseDetails.put("expiryDate", strDate); //No i18n
                } catch (Exception e) {
                    licenseDetails.put("expiryDate", LicenseUtil.getEvaluationExpiryDate());
                }
            }
            licenseDetails.put("licenseExpiryDays", LicenseUtil.getExpiryDays(false));
            // The AMS Expiry value is expected as "yyyy-MM-dd" and shown as "MMM dd,yyyy". A parse
            // failure throws to the outer catch, so the support entries after it are not filled.
            Properties ams = Validation.getInstance().getModuleProperties("AMS");
            if( (ams!=null) && !ams.isEmpty()){
                String amsExpiryDate = ams.getProperty("Expiry");
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd,yyyy");
                Date amsDate = new SimpleDateFormat("yyyy-MM-dd").parse(amsExpiryDate);
                String amsExpiry = simpleDateFormat.format(amsDate);
                licenseDetails.put("amsExpiryDate", amsExpiry); //No i18n
                // The parsed date is midnight at the start of the expiry day, so any time during
                // that day already reports amsExpired as true.
                boolean hasAmsExpired = amsDate.compareTo(new Date()) < 0;
                licenseDetails.put("amsExpired", hasAmsExpired); //No i18n
            }
            Properties support = Validation.getInstance().getModuleProperties("SupportType");
            boolean hasPremiumSupport=false;
            String supportType;
            String expiryDate = "";
            if((support!=null) && !support.isEmpty()){
                supportType = support.getProperty("Type");
                expiryDate  = support.getProperty("Expiry");
                // Support counts as premium only when Type is exactly "Premium". If an Expiry is
                // given, that date's midnight must also be no earlier than now; a premium entry
                // without an Expiry stays premium.
                hasPremiumSupport = ((supportType!=null) && (supportType.equals("Premium")));
                if(hasPremiumSupport && (expiryDate!=null) ){
                    Date expDate = new SimpleDateFormat("yyyy-MM-dd").parse(expiryDate);
                    hasPremiumSupport = expDate.compareTo(new Date())>=0;
                }
            }else{
                hasPremiumSupport = false;
            }
            if(hasPremiumSupport) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd,yyyy");
                Date premiumSupportExpiryDate = new SimpleDateFormat("yyyy-MM-dd").parse(expiryDate);
                String supportExpiry = simpleDateFormat.format(premiumSupportExpiryDate);
                licenseDetails.put("supportType", rb.getString("dsp.license.support_type_premium")); //No i18n
                licenseDetails.put("supportExpiryDate", supportExpiry); //No i18n
            }else{
                licenseDetails.put("supportType", rb.getString("dsp.license.support_type_classic")); //No i18n
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return licenseDetails;
    }
    
    /**
     * Validates the license file at licensePath against the server.dir directory for the first
     * user listed in that file. On success it copies the file into place, reloads the license,
     * clears the cache, tells ModuleInitializer to update and stores the new user type in the
     * session. On rejection it still reloads the current license so the library state matches the
     * installed file. Any exception returns false.
     */
    public synchronized static boolean upgradeLicense(HttpServletRequest request, String licensePath)
    {
        boolean upgradestatus = false;
        Validation valid;
        String productHomeDir = System.getProperty("server.dir");
        String upgradestatusmsg = "";
        try {
            String existing_license_dir = productHomeDir + File.separator;
            // Points the library at the "lib" directory before CMDClass and Validation read
            // license files.
            LUtil.setLicenseDir("lib");
            CMDClass cmd = new CMDClass();
            boolean success = false;
            Wield.getInstance();
            valid = Validation.getInstance();   
            // An empty user list makes elementAt(0) throw. The catch below handles it, and the
            // method returns false.
            String user = (String)cmd.getUserList(licensePath).elementAt(0);
            success = Wield.getInstance().doValidation(existing_license_dir, user, licensePath, false, true);
            if (success) {
                valid.copyLicenseFile(existing_license_dir, licensePath);
                updateLicenseFiles();
                resetValues();
                ModuleInitializer.getInstance().updateLicense();
                request.getSession().setAttribute("licenseType", Validation.getInstance().getUserType());
                upgradestatus = true;
            }else{
                updateLicenseFiles();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return upgradestatus;
    }
    
    /**
     * Does nothing unless lib/Free.xml exists under the server.dir system property. It reads
     * server.dir, while updateLicenseFiles validates from server.home. If the file exists, it is
     * validated for "Evaluation User" and then copied in as the license file.
     */
    public synchronized static void moveToFreeLicense()
    {
        String homeDir = System.getProperty("server.dir");
        String freeXmlPath = homeDir + File.separatorChar + "lib" + File.separatorChar + "Free.xml"; //NO I18N
        File freeXmlFile= new File(freeXmlPath);
        if(freeXmlFile.exists()){
            Validation valid = Validation.getInstance();
            valid.doValidation(homeDir, "Evaluation User", freeXmlPath, false);
            ConsoleOut.println("Moving action from action from license util"); //No I18N
            ConsoleOut.println("Your license has expired. Moving to free edition"); //No I18N
            valid.copyLicenseFile(homeDir, freeXmlPath);
        }
    }
    
    /**
     * This and the two edition checks below each call getLicenseType, which queries Wield again on
     * every call.
     */
    public static boolean isFreeEdition()
    {
        if (getLicenseType().equalsIgnoreCase("F")) { //No I18N
            return true;
        }

        return false;
    }

    public static boolean isTrialEdition() {
        if (getLicenseType().equalsIgnoreCase("T"))
            return true;

        return false;
    }

    public static boolean isRegisteredEdition() {
        if (getLicenseType().equalsIgnoreCase("R"))
            return true;

        return false;
    }

    /**
     * A trial license is always allowed. Without a NumberOfServers value, a registered license is
     * allowed only inside the 30-day data discovery trial. With a value, any integer, including
     * "0", allows it, and a non-integer value refuses it.
     */
    public synchronized static boolean isRiskAssessmentAllowed() {
        if(isTrialEdition()){
            return true;
        }
        
        String noOfServersStr = getLicenseProperty(RISK_ASSESSMENT_MODULE, NO_OF_SERVERS);
        if (noOfServersStr == null) {
            if (isRegisteredEdition()) {
                if(isDataDiscoveryTrialLicense()) {
                    return true;
                }
            }
            return false;
        }
        try {
            Integer noOfServers = Integer.parseInt(noOfServersStr);
            if (noOfServers == null) {
                return false;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns the days left in the 30-day data discovery trial, not a date. It is null when a
     * server count is licensed, the license is not registered, no start row exists, or the window
     * has passed.
     */
    public static Integer getDataDiscoveryTrialExpiryDate()
    {
        Integer expiryDay = null;
        try{
            String noOfServersStr = getLicenseProperty(RISK_ASSESSMENT_MODULE, NO_OF_SERVERS);
            if (noOfServersStr == null) {
                if (getLicenseType().equalsIgnoreCase("R")) {
                    SelectQuery query = new SelectQueryImpl(Table.getTable("DspSystemParams"));
                    Criteria criteria = new Criteria(Column.getColumn("DspSystemParams", "PARAM_NAME"),"DataDiscoveryStartTime", 0);
                    query.setCriteria(criteria);
                    query.addSelectColumn(Column.getColumn("DspSystemParams", "*"));
                    DataObject dataObj = CommonUtil.getPersistence().get(query);
                    if (!dataObj.isEmpty()) {
                        Row row = dataObj.getRow("DspSystemParams");
                        Long startingTime = Long.parseLong((String) row.get("PARAM_VALUE"));
                        Long timeDiff = (System.currentTimeMillis()/1000) - startingTime;
                        if (timeDiff < (30 * 24 * 60 * 60)) {
                            // Integer division truncates the elapsed days. For example, 453,600
                            // seconds (5 days 3 hours) gives 5 whole days, so 25 is returned.
                            expiryDay = new Integer((int) (30 - timeDiff / (24 * 60 * 60)));
                        }
                    }
                }
            }
        }catch(DataAccessException ex){
            ex.printStackTrace();
        }
        return expiryDay;
    }
    /**
     * A trial license gets 2. A missing, "0" or non-integer count gives 2 for a registered license
     * inside the data discovery trial, and 0 otherwise. Any other value is returned parsed, so "5"
     * gives 5.
     */
    public synchronized static Integer getDataDiscoveryServersCount() {
        if(isTrialEdition()){
            return 2;
        }

        Integer serversCount = 0;

        String noOfServersStr = getLicenseProperty(RISK_ASSESSMENT_MODULE, NO_OF_SERVERS);
        if ((noOfServersStr == null) || "0".equals(noOfServersStr) || !checkStringToInt(noOfServersStr)) {
            if (isRegisteredEdition()) {
                if (isDataDiscoveryTrialLicense()) {
                    return 2;
                }
            }
            return serversCount;
        }
        try {
        	Integer noOfServers = Integer.parseInt(noOfServersStr);
            if (noOfServers == null) {
            	return serversCount;
            }
            return noOfServers;
        }
        catch (Exception e) {
        	e.printStackTrace();
            return serversCount;
        }
    }
        /**
         * Uses the same 30-day test as isProfEvalPeriod, here against the DataDiscoveryStartTime
         * row. A missing row or a database error gives false.
         */
        public static boolean isDataDiscoveryTrialLicense() {
        boolean isTrial = false;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("DspSystemParams"));
            Criteria criteria = new Criteria(Column.getColumn("DspSystemParams", "PARAM_NAME"),"DataDiscoveryStartTime", 0); //No i18n
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("DspSystemParams", "*"));
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (!dataObj.isEmpty()) {
                Row row = dataObj.getRow("DspSystemParams");
                Long startingTime = Long.parseLong((String) row.get("PARAM_VALUE"));
                Long timeDiff = (System.currentTimeMillis()/1000) - startingTime;
                if (timeDiff < (30 * 24 * 60 * 60)) { //No i18n
                    isTrial = true;
                }
            }
        } catch (DataAccessException ex) {
            ex.printStackTrace();
        }
        return isTrial;
    }

    public static boolean isRiskAnalysisSizeBased() { //No I18N
        String sizeInString = getLicenseProperty(RA_MODULE_NAME, DATA_LIMIT);
        // A value is size based unless it is null, exactly "0" or blank after trimming. " 0" is
        // not exactly "0" and not blank, so it counts.
        if ((sizeInString != null) && !"0".equals(sizeInString) && !sizeInString.trim().isEmpty()) {
            return true;
        }
        return false;
    }

    public static boolean isRiskAnalysisServerBased() {
        // Reads the same module and property as getDataDiscoveryServersCount. Only a non-zero
        // integer value makes the license server based.
        String noOfServersStr = getLicenseProperty(OLD_RA_MODULE_NAME, OLD_LICENSE_NO_OF_SERVERS);
        if ((noOfServersStr != null) && !"0".equals(noOfServersStr) && checkStringToInt(noOfServersStr)) {
            return true;
        }
        return false;
    }
    
    /**
     * Any DataSize value makes the license size based, unless IsServerBased is present and parses
     * as true. Boolean.parseBoolean accepts "true" in any case and treats everything else as
     * false.
     */
    public static boolean isFileAnalysisSizeBased() {
        String sizeInString = getLicenseProperty(FAN_MODULE_NAME, FAN_DATA_SIZE);
        boolean isSizeBasedLicense = sizeInString != null;
        if(isSizeBasedLicense) {
            String isServerBasedString = getLicenseProperty(FAN_MODULE_NAME, "IsServerBased");
            if(isServerBasedString != null) {
                boolean isServerBased = Boolean.parseBoolean(isServerBasedString);
                isSizeBasedLicense = !isServerBased;
            }
        }
        return isSizeBasedLicense;
    }

    public static boolean checkStringToInt(String str) {
        try {
            Integer.parseInt(str);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Collects digits and dots in order and skips other characters until the first "GB" (either
     * case). It returns terabytes, dividing gigabyte values by 1024. "500GB" collects "0500" and
     * gives 500/1024 = 0.48828125, while "2TB" gives 2.0. More than one dot makes parsing throw.
     */
    public static Float getSizeLimitInFloat(String licenseLimit) {
        int length = licenseLimit.length();
        // The leading "0" lets input with no digits parse as 0.0 and does not change the value of
        // any other number.
        String val = "0";
        Boolean unitIsTB = true;
        for (int i = 0; i < length; i++) {
            char c = licenseLimit.charAt(i);
            if (Character.isDigit(c) || c=='.') {
                val += c;
            } else if ((c == 'G' || c == 'g') && (licenseLimit.charAt(i + 1) == 'B' || licenseLimit.charAt(i + 1) == 'b')) {
                unitIsTB = false;
                break;
            }
        }
        Float licenseSize = Float.parseFloat(val);
        if (!unitIsTB) {
            licenseSize = convertGBtoTB(licenseSize);
        }
        return licenseSize;
    }

    public static Float convertGBtoTB(Float gbVal) {
        int byteSize = 1024;
        return gbVal / byteSize;
    }
    
    /**
     * Picks the largest unit the value reaches and truncates by integer division. For example,
     * 1,610,612,736 bytes (1.5 GiB) becomes "1 GB". Zero becomes "0" without a unit, and negative
     * values fall through to the "Bytes" form.
     */
    public static String convertBytesToSuitableSize(Long value){
        String valueWithSize = null;
        long tb = 1024L * 1024L * 1024L * 1024L;
        long gb = 1024L * 1024L * 1024L;
        long mb = 1024L * 1024L;
        long kb = 1024L;
        if (value >= tb) {//Converts Bytes value to TB value
            valueWithSize = convertBytestoTB(value) + " TB";
        }  else if (value < tb && value >= gb) {//Converts Bytes value to GB value
            valueWithSize = convertBytestoGB(value) + " GB";
        } else if (value < gb && value >= mb) {//Converts Bytes value to MB value
            valueWithSize = convertBytestoMB(value) + " MB";
        } else if (value < mb && value >= kb) { //Converts Bytes value to KB value
            valueWithSize = convertBytestoKB(value) + " KB";
        } else if (value.equals(0L)) {
            valueWithSize = "0";
        } else {
            valueWithSize = value + " Bytes";
        }
        return valueWithSize;
    }
    public static long convertBytestoTB(long val) {
        long tb = 1024L * 1024L * 1024L * 1024L;
        return val / tb;  
    }
    public static long convertBytestoGB(long val) {
        long gb = 1024L * 1024L * 1024L;
        return val / gb; 
    }
    /**
     * Values above 8,589,934,591 overflow the long result.
     */
    public static long convertGBtoBytes(long val) {
        return val * 1024L * 1024L * 1024L; 
    }
    public static long convertBytestoMB(long val) {
        long mb =  1024L * 1024L;
        return val / mb;
    }
    private static long convertBytestoKB(long val) {
        long kb =1024L;
        return val / kb;
    }
    public static String getFormattedLicenseText (String size ) { // Example for size is "0.1" -> 100 GB, "0.5" -> 500 GB , "1" -> 1 TB, "2"->2 TB
        // Only exact "0.1" and "0.5" get gigabyte labels. Any other string that parses as a float,
        // for example "0.25", gets " TB" appended unchanged. Strings that do not parse, such as
        // "200GB", go to splitSizeUnit.
        if(size.equals("0.1")){
            return "100 GB";
        } else if(size.equals("0.5")) {
            return "500 GB";
        } else if(checkStringToFloat(size)) {
        	return size + " TB";
        }
        return splitSizeUnit(size);
    }

    /**
     * Scans the same way as getSizeLimitInFloat but keeps the unit and truncates to an int.
     * "200GB" gives "200 GB" and "1.5TB" gives "1 TB".
     */
    private static String splitSizeUnit(String size) {
        int length = size.length();
        String val = "0";
        Boolean unitIsTB = true;
        for (int i = 0; i < length; i++) {
            char c = size.charAt(i);
            if (Character.isDigit(c) || c=='.') {
                val += c;
            } else if ((c == 'G' || c == 'g') && (size.charAt(i + 1) == 'B' || size.charAt(i + 1) == 'b')) {
                unitIsTB = false;
                break;
            }
        }
        int licenseSize = (int) Float.parseFloat(val);
        if (!unitIsTB) {
            return licenseSize+" GB";
        }
        return licenseSize+" TB";
    }
    private static boolean checkStringToFloat(String str) {
    	try {
            Float.parseFloat(str);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
