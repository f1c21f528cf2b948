package com.calvodex.dsp.casb.component.dashboard;

import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Dashboard graph and count data shown in demo mode, read per dashboard page name from the demo
 * data file; a page the file does not hold gets an empty list.
 */
public class CasbDashDemoData {

    private static final Logger LOGGER = Logger.getLogger(CasbDashDemoData.class.getName());
    private static final String DEMO_DATA_FILE = "conf/dsp/CasbDashDemoData.json";

    public static JSONArray getDemoDashGraphData(String dashPageName) {
        return getDemoData(dashPageName, "graphData");
    }

    public static JSONArray getDemoDashCountData(String dashPageName) {
        return getDemoData(dashPageName, "dashCounts");
    }

    private static JSONArray getDemoData(String dashPageName, String key) {
        try (InputStream in = CasbDashDemoData.class.getClassLoader().getResourceAsStream(DEMO_DATA_FILE)) {
            JSONObject page = in == null ? null : new JSONObject(new JSONTokener(in)).optJSONObject(dashPageName);
            JSONArray data = page == null ? null : page.optJSONArray(key);
            return data == null ? new JSONArray() : data;
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Casb - demo dashboard data not read : ", ex);
            return new JSONArray();
        }
    }
}
