package com.calvodex.ads.fw.mobile.mobilemanager.mdm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.SelectQuery;

/**
 * What the mobile device management needs from the product: its domains, users, access URL and
 * certificate, and the schedules that sync device status.
 */
public interface MDMDataSource {

    JSONArray getDomainList(Long loginId);

    JSONObject getSchedulerDetails(HttpServletRequest request);

    JSONObject saveSchedulerDetails(HttpServletRequest request);

    JSONObject enableDisableScheduler(HttpServletRequest request);

    void disableMDMSchedulers();

    String getTimeinCustomFormat(Long time, HttpServletRequest request);

    SelectQuery getSQForUsers(Hashtable props);

    ArrayList<Properties> getUsersList(Hashtable queryData);

    JSONObject getAccessUrlProps();

    String getDefaultDomainName();

    boolean isAuthorizedDomains(JSONArray domains);

    HashMap<String, String> getCustomConfigurationEntries();

    /**
     * The certificate the access URL serves, Base64 encoded.
     */
    String getCertificateString(String accessURL);
}
