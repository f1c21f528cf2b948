/*
 * Static helpers that each build one JSON section of a server information view: JVM memory, host
 * and disk settings, installation paths, correlation rule count, and license details. The
 * overloads without arguments use the bundle's default locale. A path equal to "/event" switches
 * getSystemInfo and getLicenseInfo to the EventLog branches, and any other path is treated as
 * Firewall. Most builders catch only JSONException and return whatever keys were put before a
 * failure.
 */
package com.calvodex.ela.server.settings.util;

import com.adventnet.la.LaUtil;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.correlation.core.diagnostics.CorrelationDiagnosticsDataContainer;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerInfoUtil {
    
    private static final Logger LOGGER = Logger.getLogger(ServerInfoUtil.class.getName());
    private static final String LOCALHOST = "Localhost";

    public static JSONObject getJVMMemoryInfo() {
        return getJVMMemoryInfo(ProductBundle.getInstance().getBundle().getLocale());
    }

    public static JSONObject getJVMMemoryInfo(Locale locale) {
        JSONObject memoryInfo = new JSONObject();
        ProductBundle bundle = ProductBundle.getInstance();
        // Each figure is truncated to whole MB separately. For example, total 512.9 MB and free
        // 100.2 MB become 512 and 100, so USEDMEMORY is 412.
        long totalMemory = Runtime.getRuntime().totalMemory() / (1024 * 1024);
        long freeMemory = Runtime.getRuntime().freeMemory() / (1024 * 1024);
        try {
            memoryInfo.put("TITLE", bundle.getString(locale, "Server.JVMMem"));
            memoryInfo.put("TOTALMEMORY", totalMemory);
            memoryInfo.put("USEDMEMORY", totalMemory - freeMemory);
            memoryInfo.put("FREEMEMORY", freeMemory);
            // The maximum heap the JVM may grow to, which can exceed TOTALMEMORY.
            memoryInfo.put("MAXMEMORY", Runtime.getRuntime().maxMemory() / (1024 * 1024));
            // Consumers must read this exact key spelling.
            memoryInfo.put("PROCESSER", Runtime.getRuntime().availableProcessors());
        } catch (JSONException e) {
            LOGGER.log(Level.INFO, e.getMessage(), e);
        }
        return memoryInfo;
    }

    public static JSONObject getSystemInfo() {
        // The default "/event" path and reload false give the EventLog disk minimum and the full
        // field set.
        return getSystemInfo(ProductBundle.getInstance().getBundle().getLocale(), "/event", false);
    }

    public static JSONObject getSystemInfo(Locale locale, String path, boolean reload) {
        JSONObject systemInfo = new JSONObject();
        ProductBundle bundle = ProductBundle.getInstance();
        String hostName = LOCALHOST;
        String hostAddress = LOCALHOST;
        String product = "Firewall";
        // equals is called on the literal, so a null path is simply treated as Firewall.
        if ("/event".equals(path)) {
            product = "EventLog";
        }
       
        // These calls always replace the LOCALHOST defaults set above.
        hostName = ServerDetailsBean.getInstance().getCustomisedServerName();
        hostAddress = ServerDetailsBean.getInstance().getCustomisedServerIPAddress();
        // This parse sits outside any try, so non-numeric text throws NumberFormatException to the
        // caller.
        double doubleFreeGB = Double.parseDouble(LaUtil.getFreeDiskSpace());
        double minDiskSpace = Double.valueOf(0);
        if (product.equals("Firewall")) {
            try {
                double doubleMinDiskSpace = Double.parseDouble(LaUtil.getMinDiscSpace());
                // A configured minimum of 0 counts as unset and falls back to the minDiskSpace
                // property, default "5.0".
                if (doubleMinDiskSpace == Double.valueOf(0)) {
                    minDiskSpace = Double.parseDouble(System.getProperty("minDiskSpace", "5.0"));
                } else {
                    minDiskSpace = doubleMinDiskSpace;
                }
            } catch (Exception ex) {
                // Any failure reading the configured minimum falls back to the property. A
                // non-numeric property value would throw from inside this catch.
                minDiskSpace = Double.parseDouble(System.getProperty("minDiskSpace", "5.0"));
            }
        } else {
            // EventLog reads a separate property, EC_diskSpace, with the same "5.0" default.
            minDiskSpace = Double.parseDouble(System.getProperty("EC_diskSpace", "5.0"));
        }
        try {
            // ZoneId.of throws for a null or unrecognised user.timezone. Only JSONException is
            // caught, so that error propagates.
            ZoneId zoneId = ZoneId.of(System.getProperty("user.timezone"));
            ZonedDateTime offset = Instant.now().atZone(zoneId);
            systemInfo.put("FREE_DISKSPACE", doubleFreeGB);
            systemInfo.put("MIN_DISKSPACE", minDiskSpace);
            // With reload true only the two disk figures are returned, for a lightweight refresh.
            if (!reload) {
                systemInfo.put("TITLE", bundle.getString(locale, "Server.Table2Head"));
                systemInfo.put("HOSTNAME", hostName);
                systemInfo.put("HOSTADDRESS", hostAddress);
                systemInfo.put("OSNAME", ServerDetailsBean.getInstance().getsystemOSName());
                systemInfo.put("OSVERSION", ServerDetailsBean.getInstance().getsystemOSVersion());
                // Epoch milliseconds at the time of the call.
                systemInfo.put("TIME", new Date().getTime());
                systemInfo.put("TIMEZONE", System.getProperty("user.timezone"));
                // %tz formats the numeric UTC offset, such as "+0530".
                systemInfo.put("OFFSET", String.format("%tz", offset));
                systemInfo.put("TIMEFORMAT", DateFormatUtil.getDateInClientFormat(DateFormatUtil.getDisplayDateformat()));

            }
        } catch (JSONException e) {
            LOGGER.log(Level.INFO, e.getMessage(), e);
        }
        return systemInfo;
    }

    public static JSONObject getInstallationInfo() {
        return getInstallationInfo(ProductBundle.getInstance().getBundle().getLocale());
    }

    public static JSONObject getInstallationInfo(Locale locale) {
        JSONObject installationInfo = new JSONObject();
        ProductBundle bundle = ProductBundle.getInstance();
        try {
            installationInfo.put("TITLE", bundle.getString(locale, "Server.Table3Head"));
            // An unset property yields null, and org.json's put with a null value leaves the key
            // out.
            installationInfo.put("WORKING_DIR", System.getProperty("server.dir"));
            installationInfo.put("JRE_VERSION", System.getProperty("java.version"));
            installationInfo.put("JAVA_HOME", System.getProperty("java.home"));

        } catch (JSONException e) {
            LOGGER.log(Level.INFO, e.getMessage(), e);
        }
        return installationInfo;
    }

    public static JSONObject getCorrelationInfo() {
        JSONObject correlationInfo = new JSONObject();
        try {
            // The one-argument getString uses the bundle's default locale, not a caller-supplied
            // one.
            correlationInfo.put("TITLE", ProductBundle.getInstance().getString("ela.correlation.diagnostics.infotitle"));
            correlationInfo.put("ACTIVE_CORRELATION_RULE_COUNT", CorrelationDiagnosticsDataContainer.getActiveCorrelationRuleCount());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return correlationInfo;
    }
    
    /**
     * On the "/event" path, hostCount, wsCount and inherHosts must be integer strings. Null or
     * non-numeric values throw NumberFormatException, which is not caught.
     */
    public static JSONObject getLicenseInfo(Locale locale, String path, String deviceCount, String hostCount, String wsCount, String inherHosts, String proName) throws BaseStatusCode { //No I18n

        JSONObject licenseInfo = new JSONObject();
        ProductBundle bundle = ProductBundle.getInstance();
        try {

            Wield w = Wield.getInstance();
            String productName = w.getProductName();
            String licenseType = w.getLicenseTypeString();
            if (licenseType.equals("Professional-NG")) {
                licenseType = "Professional";
            }
            String userName = w.getUserName();
            String companyName = ProductBundle.getInstance().getRebrandingString("CompanyName");
            String userType = w.getUserType();
            long trialRemainDays = w.getEvaluationDays();
            String expiryDate = w.getEvaluationExpiryDate();
            JSONObject dateTime = DateFormatUtil.getDateAndTimeFormats();
            // The expiry is converted to the client date format, and the following "never" check
            // compares the converted string.
            expiryDate = DateFormatUtil.convertToFormat(expiryDate, DateFormatUtil.getLicenseExpiryDateFormatServerDiagnostics(), dateTime.optString("date", null));
            /** *****************************
             * Start : AMS expiry for licenses that never expire **********
             */
            String amsExpiryDate = null;
            long amsRemDays = 0;
            if (expiryDate.equals("never")) {
                Properties amsProp = w.getModuleProperties("AMS");
                if (amsProp == null) {
                    LOGGER.log(Level.INFO, "No AMS Properties Specified");
                } else {
                    amsExpiryDate = amsProp.getProperty("Expiry");
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        Date dt = dateFormat.parse(amsExpiryDate);
                        // Whole days are truncated toward zero: 36 hours left gives 1, and a past
                        // date gives a negative count. On a parse failure amsRemDays stays 0 but
                        // amsExpiryDate stays set, so the AMS branch below is still chosen.
                        amsRemDays = (dt.getTime() - System.currentTimeMillis()) / (60 * 60 * 24 * 1000);
                    } catch (Exception e) {
                        LOGGER.log(Level.INFO, e.getMessage(), e);
                    }
                }
            }
            /**
             * ********************************
             * End : AMS expiry *************
             */

            /** *****************************
             * Start : EventLog Complement user **********
             */
            String compLic = null;
            Properties compLicType = w.getModuleProperties("LicenseDetails");
            if (compLicType != null) {
                // A value of "complement" later marks a Professional license as complimentary.
                compLic = compLicType.getProperty("licenseusertype");
            }
            /**
             * ********************************
             * End : EventLog Complement User *************
             */
            String noOfLicense = "Unlimited";
            Properties moduleProp = null;
            moduleProp = w.getModuleProperties("NA");
            String product = "Firewall";
            String setDevice = "Devices";
            String managedCount = deviceCount;
            String DeviceORHostKey = "Server.Devices";
            String noOfServers = null;
            String noOfWorkStations = null;
            String serverCount = null;
            String workStnCount = null;
            String inheritedHosts = null;
            boolean isNewlicense = false;
            int inheritedHostCount = 0;
            // For EventLog, the server count is hosts minus workstations. For example, 50 hosts
            // and 12 workstations give "38".
            if ("/event".equals(path)) {
                product = "EventLog";
                setDevice = "Hosts";
                managedCount = hostCount;
                workStnCount = wsCount;
                inheritedHosts = inherHosts;
                inheritedHostCount = Integer.parseInt(inheritedHosts);
                serverCount = String.valueOf(Integer.parseInt(managedCount) - Integer.parseInt(workStnCount));
                DeviceORHostKey = "Server.Hosts";
            }
            if (moduleProp == null) {
                LOGGER.log(Level.INFO, "No Module Properties Specified for " + product + " Analyzer Module");

            } else {
                String licenseLimit = null;
                licenseLimit = moduleProp.getProperty("NumberOfHosts");
                noOfServers = moduleProp.getProperty("NumberOfServers");
                // A NumberOfServers entry marks the newer license format; only then is the
                // workstation limit read.
                if (noOfServers != null) {
                    noOfWorkStations = moduleProp.getProperty("NumberOfWorkStations");
                    isNewlicense = true;
                }
                // IS_NEW is written only when the module properties exist.
                licenseInfo.put("IS_NEW", isNewlicense);
                if (licenseLimit != null) {
                    // A missing limit also leaves noOfLicense at "Unlimited". Any spelling of
                    // "unlimited" is normalized to that form.
                    if (licenseLimit.equalsIgnoreCase("unlimited")) {
                        noOfLicense = "Unlimited";
                    } else {
                        noOfLicense = licenseLimit;

                    }
                }

            }

            
            // TITLE and PRODUCT_NAME are always written, while the license-specific fields below
            // depend on proName.
            licenseInfo.put("TITLE", bundle.getString(locale, "Server.Table1Head"));
            licenseInfo.put("PRODUCT_NAME", bundle.getString(locale, "Server.ProductName"));
            if (proName != null) {
                // License-specific fields are added only when the Wield product name equals the
                // fixed prefix plus proName, ignoring case.
                if (productName.equalsIgnoreCase("AdventNet " + proName)) {
                    licenseInfo.put("DEVICE_OR_HOSTS", bundle.getString(locale, DeviceORHostKey));
                    // Substrings are checked in order, so a type containing "Prof" wins. Anything
                    // that matches no substring is labelled Trial.
                    if (licenseType.indexOf("Prof") >= 0) {
                        licenseInfo.put("LICENSE_TYPE", bundle.getString(locale, "Server.LicType.Professional"));
                        if ((compLic != null) && "complement".equals(compLic)) {
                            licenseInfo.put("IS_COMPLIMENTRY", true);
                        }
                    } else if (licenseType.indexOf("Prem") >= 0) {
                        licenseInfo.put("LICENSE_TYPE", bundle.getString(locale, "Server.LicType.Premium"));
                    } else if (licenseType.indexOf("Free") >= 0) {
                        licenseInfo.put("LICENSE_TYPE", bundle.getString(locale, "Server.LicType.Free"));
                    } else {
                        licenseInfo.put("LICENSE_TYPE", bundle.getString(locale, "Server.LicType.Trial"));
                    }
                    // Only one of these branches applies, in priority order: type T, then a
                    // non-expiring license with AMS data, then type F, then type R with a real
                    // expiry date.
                    if ((userType != null) && userType.equals("T")) {
                        licenseInfo.put("REMAINING_DAYS", trialRemainDays + " " + bundle.getString(locale, "License.Upgrade.Days"));
                        licenseInfo.put("EXPIRE_ON", expiryDate);
                        licenseInfo.put("USER_TYPE", "T");
                    }else if(amsExpiryDate != null){
                        licenseInfo.put("AMS_REMAINING_DAYS", amsRemDays + " " + bundle.getString(locale, "License.Upgrade.Days"));
                        licenseInfo.put("AMS_EXPIRY_DAYS", amsExpiryDate);
                        licenseInfo.put("USER_TYPE", "AMS");
                    } else if((userType != null) && userType.equals("F")){
                        licenseInfo.put("NUM_OF_LICENSE_USER_F", noOfLicense);
                        licenseInfo.put("USER_TYPE", "F");
                    }else if ("R".equals(userType) && !"never".equals(expiryDate)) {
                         licenseInfo.put("TRIAL_REMAINING_DAYS", trialRemainDays + " " + bundle.getString(locale, "License.Upgrade.Days"));
                         licenseInfo.put("TRIAL_EXPIRY_DAYS", expiryDate);
                         licenseInfo.put("USER_TYPE", "R");
                     }
                    // R users get their license counts whichever branch above was taken, including
                    // the AMS branch.
                    if ("R".equals(userType)){
                        licenseInfo.put("NUM_OF_LICENSE_USER_R", noOfLicense);
                        if(isNewlicense){
                            licenseInfo.put("NUM_OF_SERVERS", noOfServers);
                            licenseInfo.put("NUM_OF_WORKSTATIONS", noOfWorkStations);
                        }
                        licenseInfo.put("IS_R_TYPE_USER", true);
                    } 
                }
            }
                
            // managedCount holds deviceCount for Firewall and hostCount for EventLog.
            licenseInfo.put("CURRENT_MANAGED_COUNT", managedCount);
            if(isNewlicense){
               // serverCount and workStnCount are null outside the EventLog path, and put then
               // leaves these keys out.
               licenseInfo.put("CURRENT_SERVER_COUNT", serverCount);
               licenseInfo.put("CURRENT_WORKSTN_COUNT", workStnCount);
            }
            
            // inheritedHostCount stays 0 unless the EventLog branch parsed it.
            if(inheritedHostCount > 0){  //Its only for EventLog Inheritance.
                 licenseInfo.put("CURRENT_INHERITED_HOSTS", inheritedHosts);
                 licenseInfo.put("IS_INHERITED", inheritedHostCount);
            }
            licenseInfo.put("USERNAME", userName);
            licenseInfo.put("COMPANYNAME", companyName);

        } catch (JSONException e) {
            // Only JSON errors are swallowed here, so the result may lack every key after the
            // failing put.
            LOGGER.log(Level.INFO, e.getMessage(), e);
        }
        return licenseInfo;
    }
}
