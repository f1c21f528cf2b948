/*
 * Adjusts the framework dashboard's headers, widget requests and component rows for
 * product-specific needs, using product-ID sets held in LayoutUtil to decide which rule applies.
 * Each hook edits the JSONObject, Properties or StringBuilder it is given in place instead of
 * returning a value, so callers see the changes afterwards. For cloud-based products,
 * getProductWidgets fetches the account list, reloads containers once for each account matching
 * the tab, and tags every container with its account, which getContainerName then appends to the
 * widget name. processComponentData turns the KEY of ICON cells into CSS classes through a private
 * enum.
 */
package com.calvodex.log360.server.dashboard;

import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.layout.DefaultLayoutAdapterImpl;
import com.calvodex.ads.fw.dashboard.FwDashboardAdapter;
import com.calvodex.log360.server.dashboard.util.LayoutUtil;

import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class Log360DashboardAdapter extends DefaultLayoutAdapterImpl implements FwDashboardAdapter {
    private static final Logger logger = Logger.getLogger(Log360DashboardAdapter.class.getName());

    /**
     * Maps a cell's KEY to the CSS class string shown for ICON cells; the constant name must match
     * KEY exactly, because the lookup goes through valueOf.
     */
    private enum DASHBOARD_KEY_VS_CLASS {
        SUMMARY_JOIN("fw-s2-inline-icon fw-icn-join"),
        SUMMARY_TERMINATE("fw-s2-inline-icon fw-icn-terminate");

        private final String classValue;


        DASHBOARD_KEY_VS_CLASS(String classValue) {
            this.classValue = classValue;
        }

        public String getClassValue() {
            return this.classValue;
        }
    }

    @Override
    public void addCustomHeaders(JSONObject headerDetails, Set<Long> productsInTab) {
        // HEADER_LIST must be present, since a missing array makes the length() call below throw.
        JSONArray headerList = headerDetails.optJSONArray("HEADER_LIST");
        // Each allowed product in the tab appends its own entry, so two allowed products add the
        // workgroup entry twice.
        for (Long product : productsInTab) {
            if (LayoutUtil.workGroupAllowedProducts.contains(product)) {
                // Only the first header is examined
                for (int i = 0; i < headerList.length(); i++) {
                    JSONObject header = headerList.getJSONObject(i);
                    String headerType = header.optString("HEADER_TYPE");
                    JSONArray domainList = header.getJSONObject("data").optJSONArray("domainList");
                    if (headerType.equalsIgnoreCase("DOMAIN_BASED_PRODUCT")) {
                        JSONObject workgroupServerJSON = new JSONObject();
                        workgroupServerJSON.put("SERVER_VALUE", "Workgroup Servers");
                        workgroupServerJSON.put("CLIENT_VALUE", "Workgroup Servers");
                        domainList.put(workgroupServerJSON);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void customizeWidgetLoadRequest(JSONObject widgetRequestParams, Properties apiProperties) {
        // optLong gives 0 when WIDGET_PRODUCT_ID is absent, and optBoolean gives false, which
        // sends the request down the else branch.
        Long pointProductId = widgetRequestParams.optLong("WIDGET_PRODUCT_ID");
        Boolean isFwDashboardRequest = widgetRequestParams.optBoolean("isFwDashboardRequest");
        if (isFwDashboardRequest) {
            if (LayoutUtil.durationConversionProducts.contains(pointProductId)) {
                // Rewrites duration as its string form; a missing value becomes an empty string.
                widgetRequestParams.put("duration", widgetRequestParams.optString("duration"));
            }
            if (!LayoutUtil.containerDataModelProducts.contains(pointProductId)){
                widgetRequestParams.remove("containerDataModel");
            }
        } else {
            if (LayoutUtil.parentSourceRequiredProducts.contains(pointProductId)) {
                widgetRequestParams.put("SOURCE", LayoutUtil.parentApp);
            }
            // For cloud-based products, DEFAULT_DOMAIN is moved to domainName and both source keys
            // are dropped, so only domainName is passed on.
            if(widgetRequestParams.optString("PRODUCT_TYPE").equalsIgnoreCase("CLOUD_BASED_PRODUCT")) {
                widgetRequestParams.put("domainName", widgetRequestParams.optString("DEFAULT_DOMAIN"));
                widgetRequestParams.remove("DEFAULT_DOMAIN");
                widgetRequestParams.remove("PRODUCT_TYPE");
            }
        }
        if (LayoutUtil.multiComponentProducts.contains(pointProductId)) {
            // Defaults to -1 when no component was selected; the value goes into both the request
            // and apiProperties, while other products have SELECTED_COMPONENT stripped.
            Long selectedProdComp = widgetRequestParams.optLong("SELECTED_COMPONENT", -1);
            widgetRequestParams.put("selectedProdComp", selectedProdComp);
            apiProperties.put("selectedProdComp", selectedProdComp);
            apiProperties.put("isFwDashboardRequest", true);
        } else {
            widgetRequestParams.remove("SELECTED_COMPONENT");
        }
    }

    @Override
    public void handleDurationsForWidgetContainer(JSONObject widgetRequestParams) {
        // Reads PRODUCT_ID rather than the WIDGET_PRODUCT_ID used in customizeWidgetLoadRequest; a
        // listed product must carry a durations object or getJSONObject throws.
        Long pointProductId = widgetRequestParams.optLong("PRODUCT_ID");
        if (LayoutUtil.durationConversionProducts.contains(pointProductId)) {
            JSONObject durationObject = widgetRequestParams.getJSONObject("durations");
            durationObject.put("isCalendarOffset", true);
        }
    }

    @Override
    public void customizeWidgetAdditionRequest(JSONObject widgetRequestParams, Properties apiProperties) {
        // The nested request object supplies the product ID and the component, then is stripped
        // from widgetRequestParams and from the JSON text kept under the params property, which is
        // parsed, edited and written back as a string; both request and params must therefore be
        // present.
        JSONObject request = widgetRequestParams.optJSONObject("request");
        Long pointProductId = request.optLong("POINT_PRODUCT_ID");
        if (LayoutUtil.multiComponentProducts.contains(pointProductId)) {
            Long selectedProdComp = request.optLong("SELECTED_COMPONENT", -1);
            widgetRequestParams.put("selectedProdComp", selectedProdComp);
            apiProperties.put("selectedProdComp", selectedProdComp);
        }
        widgetRequestParams.remove("request");
        JSONObject params = new JSONObject(apiProperties.getProperty("params"));
        params.remove("request");
        apiProperties.setProperty("params", String.valueOf(params));
    }

    @Override
    public void getProductWidgets(JSONObject productDetails, JSONObject containerResponse, Properties apiProperties) {
        try {
            if (productDetails.optString("PRODUCT_TYPE").equalsIgnoreCase("CLOUD_BASED_PRODUCT")) {
                Long pointProductID = productDetails.optLong("PRODUCT_ID");
                RestAPI api = new RestAPI();
                // This first call supplies the HEADER whose domainList lists every cloud account;
                // its DATA is not used.
                api.execute(pointProductID, "LOAD_DASHBOARD_CONTAINERS", apiProperties);
                String tabName = productDetails.getString("tabName");
                JSONArray cloudAccounts = api.getResponseJSON().getJSONObject("HEADER").getJSONObject("data").getJSONArray("domainList");
                containerResponse.put("DATA", new JSONArray());
                // requestParams is the same object that apiProperties holds, so setting domainName
                // on it changes what the next execute call sends.
                JSONObject requestParams = (JSONObject) apiProperties.get("params");
                for (int i = 0; i < cloudAccounts.length(); i++) {
                    // The second colon-separated part of SERVER_VALUE is compared
                    // case-insensitively with the tab name, e.g. "acct:Sales" matches tab "sales";
                    // a value with no colon throws, and the catch below leaves DATA holding only
                    // the accounts handled so far.
                    if (cloudAccounts.getJSONObject(i).get("SERVER_VALUE").toString().split(":")[1].equalsIgnoreCase(tabName)) {
                        requestParams.put("domainName", cloudAccounts.getJSONObject(i).get("SERVER_VALUE"));
                        api.execute(pointProductID, "LOAD_DASHBOARD_CONTAINERS", apiProperties);
                        JSONArray cloudAccountContainerDetails = api.getResponseJSON().getJSONArray("DATA");
                        for (int j = 0; j < cloudAccountContainerDetails.length(); j++) {
                            JSONArray cloudContainerDetails = cloudAccountContainerDetails.getJSONArray(j);
                            for (int k = 0; k < cloudContainerDetails.length(); k++) {
                                // Every container is tagged with the account's client and server
                                // values, and getContainerName later reads the client value for
                                // the widget name.
                                cloudContainerDetails.getJSONObject(k).put("clientCloudAccountValue", cloudAccounts.getJSONObject(i).get("CLIENT_VALUE"));
                                cloudContainerDetails.getJSONObject(k).put("serverCloudAccountValue", cloudAccounts.getJSONObject(i).get("SERVER_VALUE"));
                            }
                            // DATA collects one array per container group across all matching
                            // accounts.
                            containerResponse.getJSONArray("DATA").put(cloudAccountContainerDetails.get(j));
                        }

                    }
                }
                // Set even when no account matches, which leaves DATA empty.
                containerResponse.put("HAS_TAB_DATA", true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void getContainerName(JSONObject productDetails, JSONObject containerData, StringBuilder widgetName)
    {
        if (productDetails.optString("PRODUCT_TYPE").equalsIgnoreCase("CLOUD_BASED_PRODUCT"))
        {
            // Builds NAME-account, e.g. "Logons" and "Sales" give "Logons-Sales"; other product
            // types leave the builder untouched.
            widgetName.append(containerData.optString("NAME"));
            widgetName.append("-");
            widgetName.append(containerData.optString("clientCloudAccountValue"));
        }
    }

    @Override
    public void processComponentData(JSONObject componentData) {
        if (componentData.optBoolean("DASHBOARD_ACTION_REQUIRED")) {
            try {
                // A missing ROWS, FORMAT or KEY, or a KEY with no enum constant, throws out of
                // both loops, so the cells after it get no CLASS.
                JSONArray rows = componentData.getJSONArray("ROWS");
                for (int i = 0; i < rows.length(); i++) {
                    JSONArray row = rows.getJSONArray(i);
                    for (int j = 0; j < row.length(); j++) {
                        JSONObject rowDetails = row.getJSONObject(j);
                        if ("ICON".equals(rowDetails.getString("FORMAT"))) {
                            rowDetails.put("CLASS", DASHBOARD_KEY_VS_CLASS.valueOf(rowDetails.getString("KEY")).getClassValue());
                        }
                    }
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception will getting class name for key provided", e);
            }
        }
    }
}
