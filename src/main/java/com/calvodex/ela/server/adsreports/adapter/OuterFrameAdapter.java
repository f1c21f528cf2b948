/*
 * Builds the reports page's outer frame by adding to a response that was produced from a report
 * DataObject. It reads the selected report and category from the response's REPORTS_GROUPS and
 * REPORTS_CATEGORIES. It then marks a custom frame, adds sidebar sections and component models
 * allowed by the user's actions, and adds a bottom link, an optional "more" link and promotion
 * data. On the query side it ANDs the criteria from ELAReportsUtil.getADReportsCriteria onto the
 * select query. Every part that depends on the selection falls back to -1 or is skipped when those
 * response keys are absent.
 */
package com.calvodex.ela.server.adsreports.adapter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.customcomponent.CustomComponentsHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.reports.adapter.ReportsQueryAdapter;
import com.calvodex.ads.fw.common.reports.adapter.ReportsResponseAdapter;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ela.server.adsreports.util.ELAReportsUtil;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OuterFrameAdapter implements ReportsResponseAdapter, ReportsQueryAdapter {

    private static final Logger LOGGER = Logger.getLogger(OuterFrameAdapter.class.getName());

    @Override
    public JSONObject getModifiedResponse(JSONObject reqJSONObject, JSONObject response) {

        // The response-only variant builds nothing. All of the frame work happens in the
        // DataObject variant below.
        return null;
    }

    @Override
    public JSONObject getModifiedResponse(JSONObject reqJSONObject, DataObject dataObject, JSONObject response) throws Exception {

        // When REPORTS_GROUPS is missing the id is -1. When the group exists but has no SELECTED,
        // optLong yields 0.
        long selectedReportId = response.has("REPORTS_GROUPS") ? response.optJSONObject("REPORTS_GROUPS").optLong("SELECTED") : -1L;

        // Used only to test whether the selected report has a FwReports row in the DataObject.
        Criteria customReportCric = new Criteria(Column.getColumn("FwReports", "REPORT_ID"), selectedReportId, 0);

        if (response.has("REPORTS_CATEGORIES")) {
            Criteria customReportCatCric = new Criteria(Column.getColumn("FwReportsCategories", "CATEGORY_ID"), response.optJSONObject("REPORTS_CATEGORIES").optLong("SELECTED"), 0);

            // If either the selected report or the selected category has no matching row in the
            // DataObject, the response is switched to the manage-custom-reports component.
            if (!dataObject.getRows("FwReports", customReportCric).hasNext() || !dataObject.getRows("FwReportsCategories", customReportCatCric).hasNext()){
                response.put("CUSTOM_FRAME", true);
                response.put("CUSTOM_COMPONENT", "manageCustomReports");
            }
        }

        // Both the permission checks and the translated labels are keyed on the request's USER_ID.
        // A missing key gives 0.
        UserAccessResource accessResource = UserAccessResource.getUserAccessResource(reqJSONObject.optLong("USER_ID"));
        ADSResourceBundle i18n = I18N.getInstance().getBundle(reqJSONObject.optLong("USER_ID"));

        JSONObject managepredefinedreports = new JSONObject();
        // Each component object wraps the component name stored under one key of the ADS_REPORTS
        // custom components map. The handler is created anew for every lookup.
        managepredefinedreports.put("COMPONENT", new CustomComponentsHandler().getCustomComponents("ADS_REPORTS").get("MANAGE_PREDEFINED_REPORT"));

        JSONObject addCustomReports = new JSONObject();
        addCustomReports.put("COMPONENT", new CustomComponentsHandler().getCustomComponents("ADS_REPORTS").get("ADD_CUSTOM_REPORT"));
        // The add form starts in create mode, not edit mode, and caps criteria length at 100.
        addCustomReports.put("DATA", new JSONObject().put("isEdit", false).put("maxCriteriaLength", 100));

        JSONObject manageCustomReports = new JSONObject();
        manageCustomReports.put("COMPONENT", new CustomComponentsHandler().getCustomComponents("ADS_REPORTS").get("MANAGE_CUSTOM_REPORT"));

        JSONObject manageSchedule = new JSONObject();
        manageSchedule.put("COMPONENT", new CustomComponentsHandler().getCustomComponents("ADS_REPORTS").get("MANAGE_SCHEDULE"));

        JSONObject addScheduleReports = new JSONObject();
        addScheduleReports.put("COMPONENT", new CustomComponentsHandler().getCustomComponents("ADS_REPORTS").get("ADD_SCHEDULE_REPORT"));
        JSONObject productParams = new JSONObject();
        // Mail redirection in the schedule form is offered only to users who hold the
        // NOTIFICATION_SETTINGS action.
        productParams.put("isMailRedirectionAllowed", accessResource.isValidAction("NOTIFICATION_SETTINGS"));
        addScheduleReports.put("DATA", productParams);

        JSONObject customReportLandingPage = new JSONObject();
        customReportLandingPage.put("COMPONENT", new CustomComponentsHandler().getCustomComponents("ADS_REPORTS").get("NO_CUSTOM_REPORT"));

        // Holds only the models whose sections the user may see and later becomes
        // COMPONENT_DETAILS. Because it is a HashMap, the order of that array is not fixed.
        HashMap<String, JSONObject> componentMap = new HashMap<String, JSONObject>();

        JSONArray staticSectionList = new JSONArray();

        // The scheduled-reports section and both schedule models are added only with the
        // schedule-management action.
        if(accessResource.isValidAction("CREATE_MANAGE_REPORT_SCHEDULES")) {
            JSONObject section1 = new JSONObject();
            section1.put("ID", "scheduled_reports");
            section1.put("NAME", i18n.getString("ads.reports.title.scheduled.reports"));
            section1.put("TYPE", "MODEL");
            section1.put("ICON_CLASS", "fw-icon fw-icn-schedule fw-mt-m1");
            section1.put("MODEL_NAME","manageSchedule");
            staticSectionList.put(section1);
			componentMap.put("addSchedule",addScheduleReports);
            componentMap.put("manageSchedule",manageSchedule);
        }

        String isAdminReq=reqJSONObject.optString("IS_ADMIN_REQUEST");
        // Any value other than "true" in any letter case, including a missing key, counts as a
        // non-admin request.
        if(isAdminReq==null || !isAdminReq.equalsIgnoreCase("true")) {
            // Either custom-report action unlocks the section, four component models and the
            // favorites panel on the right side.
            if (accessResource.isValidAction("CREATE_MANAGE_CUSTOM_REPORT") || accessResource.isValidAction("CREATE_MANAGE_CUSTOM_REPORT_FOR_GUEST")) {
                JSONObject section1 = new JSONObject();
                section1.put("ID", "manage_custom_reports");
                section1.put("NAME", i18n.getString("ads.reports.manage_reports"));
                section1.put("TYPE", "MODEL");
                section1.put("ICON_CLASS", "fw-icon fw-icn-cog fw-mt-m1");
                section1.put("MODEL_NAME", "manageCustomReports");
                staticSectionList.put(section1);
                componentMap.put("addCustomReports", addCustomReports);
                componentMap.put("manageCustomReports", manageCustomReports);
                componentMap.put("customReports", customReportLandingPage);
                componentMap.put("managepredefinedreports",managepredefinedreports);
                JSONObject outerFrameRHS=new JSONObject();
                outerFrameRHS.put("ID","favorites_reports");
                outerFrameRHS.put("NAME",i18n.getString("ads.reports.title.favorites"));
                outerFrameRHS.put("COMPONENT_NAME",new CustomComponentsHandler().getCustomComponents("ADS_REPORTS").get("OUTER_FRAME_RHS"));
                response.put("OUTER_FRAME_RHS",outerFrameRHS);
            }
        }

        // Can be an empty array, for example for an admin request from a user without the schedule
        // action.
        response.put("REPORTS_STATIC_SECTION", staticSectionList);

        JSONArray componentList = new JSONArray();
        // Each map entry becomes an object with MODEL_NAME and MODEL_VALUE. The lambda cannot
        // throw the checked JSONException, so the exception is logged and the object is still
        // appended, possibly incomplete.
        componentMap.entrySet().forEach(e -> {
            JSONObject component=new JSONObject();
            try {
                component.put("MODEL_NAME",e.getKey());
                component.put("MODEL_VALUE",e.getValue());
            } catch (JSONException exception) {
                LOGGER.info("Error Occurred in COMPONENT_DETAILS Json");
            }
            componentList.put(component);
        });
        response.put("COMPONENT_DETAILS", componentList);

        // The need-new-reports link is added for every user, whatever their actions. Its URL comes
        // from the resource bundle, not a constant.
        JSONArray bottomSectionList = new JSONArray();
        JSONObject bottomSection = new JSONObject();
        bottomSection.put("ID", "need_new_reports_link");
        bottomSection.put("NAME", i18n.getString("ads.reports.title.need_new_reports_link"));
        bottomSection.put("TYPE", "LINK");
        bottomSection.put("CLASS", "need-new-report");
        bottomSection.put("ICON_CLASS", "fw-inline-icon fw-icn-black-bulb fw-mr-5");
        bottomSection.put("URL", i18n.getString("need_new_reports_url"));
        bottomSectionList.put(bottomSection);
        response.put("REPORTS_BOTTOM_SECTION", bottomSectionList);

        boolean showMoreLink = false;

        // Precedence: the response's selected category first, then the request's CATEGORY_ID,
        // otherwise -1.
        Long selectedCategoryID = response.has("REPORTS_CATEGORIES") ? response.optJSONObject("REPORTS_CATEGORIES").optLong("SELECTED") :
                (reqJSONObject.has("CATEGORY_ID") ? reqJSONObject.optLong("CATEGORY_ID") : -1L);

        Criteria customReportCatCric = new Criteria(Column.getColumn("FwReportsCategories", "CATEGORY_ID"), selectedCategoryID, 0);

        Iterator rowIterator = dataObject.getRows("FwReportsCategories", customReportCatCric);
        // Only the first matching category row is checked. The link appears only when its
        // CATEGORY_NAME is exactly "Custom Reports".
        if (rowIterator.hasNext()) {
            Row r = (Row) rowIterator.next();
            if (r.get("CATEGORY_NAME").equals("Custom Reports")) {
                showMoreLink = true;
            }
        }

        // Uses the same non-admin test as the custom-reports section, so admin requests never get
        // the more link.
        if(showMoreLink && (isAdminReq==null || !isAdminReq.equalsIgnoreCase("true"))) {
            JSONObject moreLink = new JSONObject();
            moreLink.put("CLIENT_VALUE", i18n.getString("ads.reports.title.add_new_reports_link"));
            moreLink.put("URL", i18n.getString("add_reports_url"));
            response.put("MORE_LINK_SECTION", moreLink);
        }

        JSONObject staticInnerFrameList = new JSONObject();

        JSONObject promotionDetails = new JSONObject();
        // Promotions are looked up only when REPORTS_GROUPS is an object. The category comes from
        // the selected report id through ReportsUtil.getCategoryId.
        JSONObject reports = response.optJSONObject("REPORTS_GROUPS");
        if (reports != null) {
            Long selectedReportID = reports.optLong("SELECTED");
            promotionDetails.put("CATEGORY_ID", ReportsUtil.getCategoryId(selectedReportID));
        }

        // org.json's put drops the key when the value is null, so a null category id skips the
        // promotions lookup. STATIC_INNER_FRAME_DATA is then still set, but empty.
        if(promotionDetails.has("CATEGORY_ID")) {
            JSONObject promotionsResult = ELAReportsUtil.getPromotions(promotionDetails);
            staticInnerFrameList.put("PROMOTION_DETAILS", promotionsResult);
        }
        response.put("STATIC_INNER_FRAME_DATA", staticInnerFrameList);
        return response;
    }

    @Override
    public SelectQuery getModifiedQuery(SelectQuery selectQuery) throws Exception {
        // Without a request the query passes through unchanged.
        return selectQuery;
    }

    @Override
    public SelectQuery getModifiedQuery(JSONObject reqJSONObject, SelectQuery selectQuery) throws Exception {
        Criteria criteria = selectQuery.getCriteria();

        Criteria adReportCrit = ELAReportsUtil.getADReportsCriteria();

        // With no existing criteria the AD-reports criteria is set alone. Otherwise it is ANDed
        // onto what the query already has.
        if (criteria == null) {
            selectQuery.setCriteria(adReportCrit);
        } else {
            selectQuery.setCriteria(criteria.and(adReportCrit));
        }

        return selectQuery;
    }

    @Override
    public DataObject getModifiedDataObject(DataObject dataObject) throws Exception {
        // The DataObject passes through unchanged.
        return dataObject;
    }
}
