/*
 * Checks a remote HTTPS JSON view for published builds newer than the running one, and stores the
 * highest build number found on the shared ServerDetailsBean singleton. The task engine calls
 * executeTask, which runs runNotifierCheck. That method gets its URL from getCreatorLink, which
 * takes its country filter from getCountryName, and getCountryName fills the static locale table
 * through init on first use. The country and the table are kept in static fields, so later runs
 * reuse them instead of reading locale settings again.
 */
package com.calvodex.ela.server.common.notification;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.distributed.DistributedSystemProperties;
import com.calvodex.itsf.common.util.ITSFCommonUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class LatestBuildUpdater implements Task {

    private final static String FILEDIR = System.getProperty(
            "server.home") + File.separator + "conf" + File.separator +
            "EventLogAnalyzer" + File.separator + "DMTiming.xml";

    /**
     * Country filter for the query, worked out once by getCountryName and reused on every later
     * call.
     */
    private static String buildCountry = null;
    /**
     * Maps a locale string such as ja_JP to a country filter value. A locale missing from this
     * table leaves the product's own build country in place.
     */
    private static HashMap<String, String> localeVsCountry = null;

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        try {
            runNotifierCheck();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {

    }

    private static void init() {
        if (LatestBuildUpdater.localeVsCountry == null) {
            LatestBuildUpdater.localeVsCountry = new HashMap<>();
            LatestBuildUpdater.localeVsCountry.put("ja_JP", "Japan");
            LatestBuildUpdater.localeVsCountry.put("en_US", "ALL");
            LatestBuildUpdater.localeVsCountry.put("zh_CN", "ALL");
            LatestBuildUpdater.localeVsCountry.put("zh_TW", "ALL");
        }
    }

    public static void runNotifierCheck() {
        // Managed servers return before any network I/O, so only a non-managed server asks for
        // updates.
        if (DistributedSystemProperties.getInstance().isManagedServer()) {
            return;
        }
        BufferedReader bufferedReader = null;
        HttpsURLConnection httpCon = null;
        try {
            Integer latestBuild = null;
            // A build string that isn't numeric throws NumberFormatException here; the outer catch
            // prints it and the check ends without contacting the server.
            int currentBuild = Integer.parseInt(CommonUtil.getBuildNumber());
            String linkUrl = getCreatorLink(currentBuild);
            URL url = new URL(linkUrl);
            httpCon = (HttpsURLConnection) url.openConnection();
            httpCon.setRequestMethod("POST");
            httpCon.setConnectTimeout(60000);
            httpCon.setReadTimeout(75000);
            httpCon.setDoInput(true);
            httpCon.setDefaultUseCaches(true);
            httpCon.connect();
            int responseCode = httpCon.getResponseCode();
            // Only status 200 or 201 is parsed; any other status leaves the stored latest build
            // unchanged.
            if (responseCode == 200 || responseCode == 201) {
                String responseString = "";
                bufferedReader = new BufferedReader(new InputStreamReader(httpCon.getInputStream()));
                while (bufferedReader.ready()) {
                    responseString = bufferedReader.readLine();
                }
                JSONObject respObj = new JSONObject(responseString);
                JSONArray respArr = respObj.getJSONArray("Robo_Update_Manager");
                // Keeps the largest BUILD_NO among the rows. For rows 6010, 6120 and 6050,
                // latestBuild ends as 6120; an empty array leaves it null, and nothing is
                // recorded.
                for (int i = 0; i < respArr.length(); i++) {
                    if (latestBuild == null || respArr.getJSONObject(i).getInt("BUILD_NO") > latestBuild) {
                        latestBuild = respArr.getJSONObject(i).getInt("BUILD_NO");
                    }
                }
                // The build must be strictly newer: with current 6100, a latest of 6120 is
                // recorded, but a latest of 6100 is not.
                if (latestBuild != null && currentBuild < latestBuild) {
                    try {
                        String latestBuildFromDb = (String) ITSFCommonUtil.getConfValueFromConfTable("SystemConfigurations", "LATEST_BUILD_VERSION");
                        // On Windows, the bean is updated only when there is no stored
                        // LATEST_BUILD_VERSION or the stored value is lower. On other platforms it
                        // is updated every time. A stored value that isn't numeric throws, and the
                        // inner catch handles it.
                        if (latestBuildFromDb == null || Integer.parseInt(latestBuildFromDb) < latestBuild || !ServerDetailsBean.getInstance().isWindows()) {
                            ServerDetailsBean.getInstance().setLatestBuild(latestBuild.toString());
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs on every path, including parse failures, so the connection is released after
            // each check.
            if (httpCon != null) {
                httpCon.disconnect();
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds the Zoho Creator query URL listing builds newer than the current one
     * for this product and country.
     */
    private static String getCreatorLink(int currentBuild) {
        String baseUrl = "https://creator.zoho.com/api/json/robo-update-manager/view/Robo_Update_Manager_View1?authtoken=YOUR_AUTH_TOKEN&amp;scope=creatorapi&amp;zc_ownername=ssp&criteria=";
        // For current build 6100, the criteria ends with "&& EXCLUDED_BUILDS>6100)", after the
        // product name and the country from getCountryName.
        String criteria = "(PRODUCT_NAME ==\"" + CommonUtil.getProductName() + "\" && " + "INCLUDED_COUNTRIES ==\"" + getCountryName() + "\"";
        criteria += "&& EXCLUDED_BUILDS>" + currentBuild + ")";
        try {
            // Only the criteria is URL-encoded; the fixed parameters are sent as written. If
            // encoding fails, the URL is returned without any criteria.
            baseUrl = baseUrl + URLEncoder.encode(criteria, "UTF-8") + "&raw=true";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return baseUrl;
    }

    /**
     * Starts from the product's build country. On non-Windows servers only, it replaces that with
     * the table value for the default admin's locale when the locale is listed: ja_JP gives Japan,
     * en_US gives ALL, and an unlisted locale keeps the build country.
     */
    private static String getCountryName() {
        ServerDetailsBean bean = ServerDetailsBean.getInstance();
        init();
        if (LatestBuildUpdater.buildCountry == null) {
            LatestBuildUpdater.buildCountry = bean.getProductBuildCountry();
            if (!bean.isWindows()) {
                String locale = I18NUtil.getLocale(I18NUtil.getLocaleId(TechnicianUtil.getDefaultAdminUserID())).toString();
                String country = LatestBuildUpdater.localeVsCountry.get(locale);
                if (country != null) {
                    LatestBuildUpdater.buildCountry = country;
                }
            }
        }
        return LatestBuildUpdater.buildCountry;
    }
}
