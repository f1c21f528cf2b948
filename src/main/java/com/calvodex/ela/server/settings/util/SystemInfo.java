/*
 * Builds a JSON object describing the server for display: a localized title, host name and
 * address, OS name and version, current time in epoch milliseconds, time zone and offset, display
 * date format, working directory, build number and, when not on the admin server, data paths. The
 * interface's getInfo uses the bundle's locale and the non-admin case. Long paths come with a
 * short status form and an isTruncate flag. isIssueExists reports no issue value.
 */
package com.calvodex.ela.server.settings.util;

import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.ProductBundle;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.zoho.za.dae.schedule.ESClusterStats;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemInfo implements ServerInfoInterface{

    private static final Logger LOGGER = Logger.getLogger(SystemInfo.class.getName());

    @Override
    public JSONObject getInfo() {
        // Passing false means the interface call always includes ES_DATA_PATH.
        return SystemInfo.getInfo(ProductBundle.getInstance().getBundle().getLocale(),false);
    }

    public static JSONObject getInfo(Locale locale, boolean isAdminServer){
        JSONObject systemInfo = new JSONObject();
        ProductBundle bundle = ProductBundle.getInstance();
        ServerDetailsBean bean = ServerDetailsBean.getInstance();

        try {
            String hostName = ServerDetailsBean.getInstance().getCustomisedServerName();
            String hostAddress = ServerDetailsBean.getInstance().getCustomisedServerIPAddress();

            // user.timezone must be a valid zone ID; a missing or invalid value makes ZoneId.of
            // throw, and the JSONException handler does not catch it.
            ZoneId zoneId = ZoneId.of(System.getProperty("user.timezone"));
            ZonedDateTime offset = Instant.now().atZone(zoneId);
            systemInfo.put("TITLE", bundle.getString(locale,"Server.Table2Head"));
            systemInfo.put("HOSTNAME",hostName);
            systemInfo.put("HOSTADDRESS",hostAddress);
            systemInfo.put("OSNAME",ServerDetailsBean.getInstance().getsystemOSName());
            systemInfo.put("OSVERSION",ServerDetailsBean.getInstance().getsystemOSVersion());
            systemInfo.put("TIME",new Date().getTime());
            systemInfo.put("TIMEZONE",System.getProperty("user.timezone"));
            // %tz prints the numeric offset, for example "+0530".
            systemInfo.put("OFFSET",String.format("%tz", offset));
            // Upper-cases the year and day tokens, so "dd-MM-yyyy" becomes "DD-MM-YYYY"; other
            // tokens stay as they are.
            systemInfo.put("TIMEFORMAT",DateFormatUtil.getDisplayDateformat().replace("yyyy","YYYY").replace("dd","DD"));
            systemInfo.put("WORKING_DIR",getWorkingDir());
            systemInfo.put("BUILD_NO",bean.getProductbuildNumber());
            if(!isAdminServer){
                systemInfo.put("ES_DATA_PATH",getESDataPath());
            }
        }catch (JSONException e) {
            LOGGER.log(Level.INFO, e.getMessage(), e);
        }
        return systemInfo;
    }

    /**
     * Paths over 100 characters are cut to 75 characters for statusMessage: a 120-character path
     * gives its first 75 with isTruncate true, while exactly 100 characters stays whole.
     */
    public static JSONObject getWorkingDir(){
        JSONObject working_dir = new JSONObject();
        String dir = System.getProperty("server.dir");
        working_dir.put("fullMessage",dir);
        if(dir.length() > 100){
             working_dir.put("isTruncate",true);
             working_dir.put("statusMessage",dir.substring(0, 75));
        }
        else{
            working_dir.put("statusMessage",dir);
            working_dir.put("isTruncate",false);
        }
        return working_dir;
    }

    /**
     * Only the first path gets a short form in statusMessage, using the same 100/75 rule.
     * isTruncate is also true whenever there are two or more paths. An exception partway through
     * keeps the paths gathered so far.
     */
    public static JSONObject getESDataPath(){
        JSONArray esDetails = ESClusterStats.fetchDataPath();
        JSONArray esDataPaths = new JSONArray();
        JSONArray minESDataPath = new JSONArray();
        JSONObject ES = new JSONObject();
        String dataPath = "";
        boolean isTruncate = false;
        try{
            for(int i=0;i<esDetails.length();i++){
                dataPath = esDetails.get(i).toString();
                if(i == 0) {
                    if (dataPath.length() > 100) {
                        isTruncate = true;
                        minESDataPath.put(dataPath.substring(0, 75));
                    } else {
                        minESDataPath.put(dataPath);
                    }
                }
                esDataPaths.put(dataPath);
            }
        }catch (Exception e){
            LOGGER.log(Level.INFO, e.getMessage(), e);
        }
        ES.put("fullMessage",esDataPaths);
        ES.put("isTruncate",isTruncate || esDataPaths.length() > 1);
        ES.put("statusMessage",minESDataPath);
        return ES;
    }

    @Override
    public Integer isIssueExists() {
        // Always returns null.
        return null;
    }
}
