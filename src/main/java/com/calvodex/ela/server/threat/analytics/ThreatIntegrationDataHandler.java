/*
 * Reads and updates the threat-analytics vendor table and decides, from license, demo and
 * delegation state, whether the advanced threat analytics feature may be used or advertised.
 * getTPIVendors fetches vendors together with their component-mapping rows in one query and pairs
 * them in memory, while updateThreatAnalyticsVendorStatus writes the IS_ENABLED flag back. The
 * license helpers build on one another: isPluginAvailable and isRegisteredLicense feed the gate in
 * isPluginAvailableAndLicenseRegistered, and isPluginAvailable also feeds
 * showThreatAnalyticsBanner and getAdvancedThreatBannerDetails. The other methods read single
 * values from the server-status and report tables, and no state is shared beyond the logger.
 */
package com.calvodex.ela.server.threat.analytics;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ela.server.common.license.LicenseComponents;
import com.calvodex.ela.server.common.license.LicenseHandler;
import com.calvodex.ela.server.threat.ThreatManagementAPI;
import com.calvodex.ela.server.threat.util.ThreatManagementUtil;
import com.calvodex.itsf.common.threat.analytics.ITSThreatConstants;
import com.zoho.za.dae.database.DBManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThreatIntegrationDataHandler {

    public static final Logger LOGGER = Logger.getLogger(ThreatIntegrationDataHandler.class.getName());

    /**
     * Returns {"TPI_VENDORS": [...]} with vendors in ascending VENDOR_ID order; an empty vendor
     * table gives an empty array, and any failure while querying or building the JSON becomes
     * status 7429.
     */
    public static JSONObject getTPIVendors() throws BaseStatusCode {

        JSONObject responseObject = new JSONObject();
        JSONArray vendors = new JSONArray();

        SelectQuery selectQuery = new SelectQueryImpl(new Table("ITSThreatAnalyticsVendors"));
        selectQuery.addSelectColumn(Column.getColumn("ITSThreatAnalyticsVendors", "VENDOR_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ITSThreatAnalyticsVendors", "VENDOR_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSThreatAnalyticsVendors", "VENDOR_ICON"));
        selectQuery.addSelectColumn(Column.getColumn("ITSThreatAnalyticsVendors", "VENDOR_DESCRIPTION"));
        selectQuery.addSelectColumn(Column.getColumn("ITSThreatAnalyticsVendors", "IS_CONFIGURED"));
        selectQuery.addSelectColumn(Column.getColumn("ITSThreatAnalyticsVendors", "IS_ENABLED"));
        selectQuery.addSelectColumn(Column.getColumn("ITSThreatAnalyticsVendors", "COMPONENT_ID"));

        // Joins each vendor's COMPONENT_ID to a mapping row's RENDER_TO_ID so both tables come
        // back in the same DataObject and no query per vendor is needed.
        selectQuery.addJoin(
                new Join(
                        "ITSThreatAnalyticsVendors", "ADSCustomComponentsMapping",
                        new String[]{"COMPONENT_ID"},
                        new String[]{"RENDER_TO_ID"},
                        1
                )
        );
        // These mapping columns must be selected for the in-memory lookup below to find
        // COMPONENT_NAME.
        selectQuery.addSelectColumn(Column.getColumn("ADSCustomComponentsMapping", "RENDER_TO_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ADSCustomComponentsMapping", "MAP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ADSCustomComponentsMapping", "COMPONENT_NAME"));

        selectQuery.addSortColumn(new SortColumn(Column.getColumn("ITSThreatAnalyticsVendors", "VENDOR_ID"), true));

        try {
            Persistence persistence = DBManager.getPersistence();
            DataObject dataObject = persistence.get(selectQuery);
            if (!dataObject.isEmpty()) {
                Iterator<Row> rows = dataObject.getRows("ITSThreatAnalyticsVendors");
                while (rows.hasNext()) {
                    Row eachRow = rows.next();
                    JSONObject eachVendor = new JSONObject();
                    eachVendor.put("VENDOR_NAME", eachRow.get("VENDOR_NAME"));
                    eachVendor.put("VENDOR_ID", eachRow.get("VENDOR_ID"));
                    eachVendor.put("VENDOR_ICON", eachRow.get("VENDOR_ICON"));
                    eachVendor.put("IS_CONFIGURED", eachRow.get("IS_CONFIGURED"));
                    eachVendor.put("VENDOR_DESCRIPTION", eachRow.get("VENDOR_DESCRIPTION"));
                    eachVendor.put("IS_ENABLED", eachRow.get("IS_ENABLED"));

                    // Matches the mapping row for this vendor among the rows already fetched, by
                    // comparing RENDER_TO_ID with the vendor's COMPONENT_ID.
                    Criteria criteria = new Criteria(Column.getColumn("ADSCustomComponentsMapping", "RENDER_TO_ID"), eachRow.get("COMPONENT_ID"), 0);
                    Row emberRow = dataObject.getRow("ADSCustomComponentsMapping", criteria);
                    // A vendor is added only when a mapping row exists, so vendors without an
                    // integration component never reach the response.
                    if (emberRow != null) {
                        eachVendor.put("INTEGRATION_COMPONENT", emberRow.get("COMPONENT_NAME"));
                        vendors.put(eachVendor);
                    }
                }
            }
        } catch (Exception e) {
            // The caught exception is not logged or attached, so callers see only status 7429.
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
        responseObject.put("TPI_VENDORS", vendors);

        return responseObject;
    }

    /**
     * Sets IS_ENABLED on every row whose REFERENCE_NAME equals the enum's vendor name; if no row
     * matches, nothing changes, and database errors propagate to the caller.
     */
    public static void updateThreatAnalyticsVendorStatus(ITSThreatConstants.ThreatTPIVendors threatTPIVendors, boolean isEnabled) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ITSThreatAnalyticsVendors", "REFERENCE_NAME"), threatTPIVendors.getVendorName(), 0);
        UpdateQuery updateQuery = new UpdateQueryImpl("ITSThreatAnalyticsVendors");
        updateQuery.setCriteria(criteria);
        updateQuery.setUpdateColumn("IS_ENABLED", isEnabled);
        DBManager.getPersistence().update(updateQuery);
    }
    /**
     * Either returns true or throws status 1110001, and never returns false. Passing needs a
     * registered license plus either demo mode or the advanced threat analytics license, so demo
     * mode alone with an unregistered license still fails.
     */
    public static boolean isPluginAvailableAndLicenseRegistered() throws BaseStatusCode {
        try {
            if ((CommonUtil.isDemo() || LicenseHandler.getInstance().isAdvanceThreatAnalyticsEnabled()) && isRegisteredLicense()) {
                return true;
            } else {
                // Denied visits are counted under NON_LICENSED_ATA_VISIT_COUNT before the status
                // is thrown.
                ThreatManagementUtil.incrementMETrackerThreatViewCount("NON_LICENSED_ATA_VISIT_COUNT");
                throw BaseStatusCode.getBaseStatusCode(1110001);
            }
        } catch (JSONException | BaseStatusCode e) {
            ThreatManagementUtil.incrementMETrackerThreatViewCount("NON_LICENSED_ATA_VISIT_COUNT");
            throw BaseStatusCode.getBaseStatusCode(1110001);
        }
    }
    public static boolean isPluginAvailable() throws JSONException {
        return LicenseHandler.getInstance().isAdvanceThreatAnalyticsEnabled();
    }

    public static boolean isRegisteredLicense() {
        return LicenseHandler.getInstance().getLicenseType() == LicenseComponents.LicenseType.REGISTERED;
    }

    /**
     * True only when the feature is unlicensed, the product is not in demo mode and the current
     * user has threat delegation, so the banner is shown only to users who can act on it.
     */
    public static boolean showThreatAnalyticsBanner() throws JSONException {
        return !isPluginAvailable() && !CommonUtil.isDemo() && ThreatManagementAPI.isThreatDelegated(UserHandler.getUserId());
    }

    /**
     * Returns 11 only when the server with ANALYTICS_SERVER_ID "1" has status 11, and returns 0
     * otherwise; for example, status 11 gives 11, and status 5 or no row gives 0. A failed query
     * is logged and also gives 0, so callers cannot tell an error from the normal case.
     */
    public static long isLicenseIssue() {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ThreatAnalyticsServers"));
            selectQuery.addSelectColumn(Column.getColumn("ThreatAnalyticsServers", "ANALYTICS_SERVER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ThreatAnalyticsServers", "ANALYTICS_SERVER_STATUS"));
            Criteria criteria = new Criteria(Column.getColumn("ThreatAnalyticsServers", "ANALYTICS_SERVER_STATUS"), Long.valueOf(11L), 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ThreatAnalyticsServers", "ANALYTICS_SERVER_ID"), "1", 0));
            selectQuery.setCriteria(criteria);
            Persistence persistence = DBManager.getPersistence();
            DataObject dataObject = persistence.get(selectQuery);
            if (dataObject.size("ThreatAnalyticsServers") > 0) {
                return (Long) dataObject.getFirstRow("ThreatAnalyticsServers").get("ANALYTICS_SERVER_STATUS");
            } else {
                return 0;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to check threat analytics sync status : " + e);
        }
        return 0;
    }

    /**
     * Builds banner data for the UI: BANNER true with the icon class, localized text, settings
     * link and anchor text, or BANNER false alone. A JSONException from the banner check also
     * yields BANNER false.
     */
    public static JSONObject getAdvancedThreatBannerDetails() throws JSONException {
        JSONObject banner = new JSONObject();
        try {
            ProductBundle I18N = ProductBundle.getInstance();
            if (showThreatAnalyticsBanner()) {
                banner.put("BANNER", true);
                banner.put("BANNERICONCLASS", "ela-inline-icon icn-alert-user-info");
                banner.put("BANNERDESC", I18N.getString("eventlog.report.banner.advancedthreatanalyticsdesc"));
                banner.put("BANNERLINKURL", "/event/index2.do?url=emberapp#/settings/threatmanagement/advanced-threat-analytics");
                banner.put("BANNERANCHOR", I18N.getString("ads.common.text.click"));
            } else {
                banner.put("BANNER", false);
            }
        } catch (JSONException e) {
            banner.put("BANNER", false);
        }
        return banner;
    }

    /**
     * Returns {"REPORT_ID": ...} for the FwReports row named EXTERNAL_THREAT.
     */
    public static JSONObject getThreatAnalyticsReportsInfo() throws JSONException, BaseStatusCode {
        HashMap<String, Object> criteriaMap = new HashMap<>();
        JSONObject jsonObject = new JSONObject();
        criteriaMap.put("REPORT_NAME", "EXTERNAL_THREAT");
        try {
            jsonObject.put("REPORT_ID",
                    (Object) DBManager.getSingleResult(
                            "FwReports",
                            new String[] { "REPORT_ID" },
                            DBManager.formCriteriaMap(criteriaMap),
                            null,
                            "REPORT_ID"
                    )
            );
            return jsonObject;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to get threat management page info : " + e);
        }
        throw BaseStatusCode.getBaseStatusCode(7429);
    }
}
