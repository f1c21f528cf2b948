/*
 * Serves dashboard layout and widget requests by writing JSON straight to the servlet response and
 * returning null, or by returning a forward name when the Ember form is not requested.
 * loadContainers resolves the user and their layout tab and lists that tab's containers.
 * loadComponent resolves one component, by container ID or, for framework dashboard requests, by a
 * mapping key, and passes it to one of two chart builders; each builder turns report view data
 * into chart options plus a ROWS/COLUMNS table. Two static maps shared by every request remember
 * mapping key to component ID and component ID to display name, so later requests skip those
 * database lookups. getAllWidgets lists the widgets available for the requested modules, and
 * modifyWidgetParams adds the duration choices and module keys each widget offers.
 */
package com.calvodex.fap.api;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.ADSAuthenticator;
import com.calvodex.ads.fw.common.layout.customization.CalendarRangeOffset;
import com.calvodex.ads.fw.common.layout.customization.WidgetOptions;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.layout.Container;
import com.calvodex.ads.fw.layout.LayoutBean;
import com.calvodex.ads.fw.layout.customization.TabsHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.dsp.fileaudit.component.reports.FileAuditReportViewManager;
import com.calvodex.dsp.fileaudit.objects.reports.DspReportView;
import com.calvodex.dsp.framework.component.reports.DashBoardInputManager;
import com.calvodex.dsp.framework.component.source.DspDomainManager;
import com.calvodex.dsp.framework.component.source.DspWorkgroupManager;
import com.calvodex.dsp.riskanalysis.component.reports.RAReportViewManager;
import com.calvodex.fap.common.server.DomainDetailsAPI;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDashboard {

    Logger out = Logger.getLogger("ADSLogger");

    /**
     * Domain name that stands for workgroup sources. loadComponent uses it when params carry no
     * domainName, the domain chart maps it to source ID 0, and framework requests for it need at
     * least one workgroup configuration.
     */
    public static final String WORKGROUP_SERVERS = "Workgroup Servers";

    private static volatile GetDashboard instance = null;

    /**
     * Lazily created on the first call; the volatile field plus the second null check inside the
     * lock make concurrent first calls all receive the same object.
     */
    public static GetDashboard getInstance() {
        if (instance == null) {
            synchronized (GetDashboard.class) {
                if (instance == null) {
                    instance = new GetDashboard();
                }
            }
        }
        return instance;
    }

    /**
     * Maps a non-numeric MAPPING_KEY to the component ID resolved from ADSKeyMapper. loadComponent
     * fills it and getAllWidgets sends all of it to clients; no code here removes entries.
     */
    public static final HashMap<String, Long> UVHCOMPONENTPATTERN_CACHE = new HashMap<>();
    /**
     * Maps component ID to COMPONENT_DISPLAY_NAME. isRiskAssessmentGraph writes it, and
     * loadComponent reads it to choose which risk-analysis chart to build for framework requests.
     */
    public static final HashMap<Long, String> COMPID_VS_NAME_CACHE = new HashMap<>();

    /**
     * Each chart kind in getRiskAssesstmentHighChartData is matched case-insensitively by either
     * its component name here or its container name below. Framework requests pass the component
     * display name, while container requests pass the container name.
     */
    public static final String TOP_RULES_COMPONENT_NAME = "fap.auditreport.view.name.riskanalysis.rule";
    public static final String POLICY_COMPONENT_NAME = "fap.auditreport.view.name.riskanalysis.policy";
    public static final String FILE_TYPES_COMPONENT_NAME = "fap.auditreport.view.name.riskanalysis.filetypes";
    public static final String TOP_SOURCE_COMPONENT_NAME = "fap.auditreport.view.name.riskanalysis.datasource";
    public static final String TOP_USERS_COMPONENT_NAME = "fap.auditreport.view.name.riskanalysis.topusers";

    public static final String TOP_RULES_CONTAINER_NAME = "fap.risk_analysis.dashboard.top_rules";
    public static final String POLICY_CONTAINER_NAME = "fap.risk_analysis.dashboard.policy";
    public static final String FILE_TYPES_CONTAINER_NAME = "fap.risk_analysis.dashboard.file_types";
    public static final String TOP_SOURCE_CONTAINER_NAME = "fap.risk_analysis.dashboard.top_source";
    public static final String TOP_USERS_CONTAINER_NAME = "fap.risk_analysis.dashboard.top_users";

    /**
     * Resolves the caller's user ID from userName and a domain flat name, loads their layout and
     * picks a tab: the lowest-priority tab, or the fixed tab 2 for the riskAssetment category.
     * Only with isEmber true does it write the tab's containers as JSON and return null.
     * Otherwise, and on any exception, it returns the forward name lhsContainers.
     */
    public String loadContainers(HttpServletRequest request, HttpServletResponse response) throws Exception{
        String frwd = "lhsContainers";
        try{
            JSONObject params = new JSONObject(request.getParameter("params"));
            LayoutBean layout = new LayoutBean();
            String userName = request.getParameter("userName");
            String domainName = request.getParameter("domainName");
            String domainFlatName = request.getParameter("domainFlatName");
            String isProductUser = request.getParameter("isProductUser");
            // A product user always uses ADS_AUTHENTICATION as the flat name, overriding any value
            // passed in. Otherwise a missing flat name is looked up from domainName.
            if("true".equalsIgnoreCase(isProductUser))
            {
                domainFlatName = ADSAuthenticator.ADS_AUTHENTICATION;
            }
            if(domainFlatName == null)
            {
                domainFlatName = DspDomainManager.getInstance().getDomainFlatName(domainName);
            }
            // If the user or layout cannot be resolved here, the exception reaches the outer
            // catch, which logs it and returns the forward name.
            Long userId = AuthUtil.getUserId(userName, domainFlatName);
            JSONObject layoutDataModel = layout.getLayout(userId, null);
            Long layoutId = layoutDataModel.getLong("LAYOUT_ID");
            Long tabId = TabsHandler.getTabIdWithLowestPriority(layoutId);//getting lowest tab value from the layout
            // The category check is case-insensitive and replaces the layout's own tab choice with
            // tab 2.
            if("riskAssetment".equalsIgnoreCase(params.optString("layoutCategory")))
            {
                tabId=2L;
            }
            // Non-Ember requests skip all container work and only get the forward name.
            if( params.has("isEmber") && params.getBoolean("isEmber") ){
                ADSResourceBundle rb = null;
                // A locale in params takes precedence over the request's locale when the resource
                // bundle for container titles is chosen.
                if( params.has("locale") ){
                    rb = I18N.getInstance().getBundle(I18NUtil.getLocale( params.get("locale").toString() ));
                }else{
                     rb = I18N.getInstance().getBundle(request);
                }
                JSONObject adsLHSContainers = layout.getTabContainerDetails( tabId ,rb, false, request);
                JSONArray lhsContainersData = adsLHSContainers.getJSONArray("DATA");
                // DATA is an array of columns, each an array of container objects. Every container
                // gets an empty menu list and is marked not customizable. A malformed column is
                // printed and skipped, so the other columns still render.
                for( int i=0; i<lhsContainersData.length(); i++ ){
                    try{
                        JSONArray containers = lhsContainersData.getJSONArray(i);
                        for( int j=0;j<containers.length(); j++ ){
                            JSONObject containerData = containers.getJSONObject(j);
                            containerData.put("MENUS", new JSONArray());
                            containerData.put("IS_CUSTOMIZABLE", false);
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                // Only tab 2, the tab forced for riskAssetment, gets a date-range-picker header
                // with empty data.
                if(tabId == 2){

                    JSONObject lhsHeader = new JSONObject();
                    lhsHeader.put("data", new JSONObject());
                    lhsHeader.put("component", "date-range-picker");
                    adsLHSContainers.put("HEADER", lhsHeader);
                }
                response.getWriter().write(adsLHSContainers.toString());
                return null;
            }
        }
        catch(Exception e){
            out.log(Level.INFO,"Exception in loadContainers : ", e);
            return frwd;
        }
        return frwd;
    }
    /**
     * Builds one dashboard widget's payload, writes it and always returns null; nothing is written
     * unless isEmber is true. Framework dashboard requests (isFwDashboardRequest) are answered
     * with the raw ROWS/COLUMNS table or an ERROR_CODE object. Other requests get the full chart
     * options, an html no-data block or a service-unavailable component.
     */
    public String loadComponent(HttpServletRequest request, HttpServletResponse response)throws Exception{

        try {
            String userName = request.getParameter("userName");
            String domainName = request.getParameter("domainName");
            String domainFlatName = request.getParameter("domainFlatName");
            String isProductUser = request.getParameter("isProductUser");
            if("true".equalsIgnoreCase(isProductUser))
            {
                domainFlatName = ADSAuthenticator.ADS_AUTHENTICATION;
            }
            if(domainFlatName == null)
            {
                domainFlatName = DspDomainManager.getInstance().getDomainFlatName(domainName);
            }
            JSONObject params = new JSONObject(request.getParameter("params"));
            // userId stays 0 for ordinary requests. It is resolved only for framework dashboard
            // requests, where an unresolved user gets an ERROR_CODE reply instead of a chart.
            Long userId = 0L;
            if(params.optBoolean("isFwDashboardRequest", false)){
            	try
            	{
            		userId = AuthUtil.getUserId(userName, domainFlatName);
            	}
            	catch (Exception e) {
            		out.info("Unauthorized Technician login in FwDashboard");
            		JSONObject responseData = new JSONObject();
                    responseData.put("ERROR_CODE","00000004");
            		response.getWriter().write(responseData.toString());
            		return null;
            	}
            }
            JSONObject responseobj = new JSONObject();
            ADSResourceBundle rb = null;
            if( params.has("locale") ){
                rb = I18N.getInstance().getBundle(I18NUtil.getLocale( params.get("locale").toString() ));
            }else{
                rb = I18N.getInstance().getBundle(request);
            }
            // Falls back to WORKGROUP_SERVERS when params have no domainName. The domain decides
            // the source ID in the domain chart and, for framework requests, whether any data is
            // returned.
            String domain = params.has("domainName") ? (params.get("domainName").toString()) : WORKGROUP_SERVERS ;
            if( params.has("isEmber") && params.getBoolean("isEmber") ){
                Long conId = 0L;
                Long componentId = 0L;
                boolean isFwDashboardRequest = params.optBoolean("isFwDashboardRequest", false);
                JSONObject containerComponent;
                if(isFwDashboardRequest)
                {
                	// Must run before the chart builders: it turns the numeric duration into
                	// startTime/endTime in params, which getTimePeriodObject reads for
                	// risk-analysis charts.
                	setInRequest(params);
                	// MAPPING_KEY is either a component ID written in digits or a unique name. A
                	// name is resolved once through getMappedValueFromMappingKey and is then
                	// served from UVHCOMPONENTPATTERN_CACHE.
                	String mappingKey = params.get("MAPPING_KEY").toString();
                	try
                	{
                		componentId = Long.parseLong(mappingKey);
                	}
                	catch (NumberFormatException e) {
                		if(UVHCOMPONENTPATTERN_CACHE.containsKey(mappingKey))
                		{
                			componentId = UVHCOMPONENTPATTERN_CACHE.get(mappingKey);
                		}
                		else
                		{
                			// When no mapping exists, the null result makes Long.valueOf throw
                			// NumberFormatException. That exception escapes this inner catch to
                			// the outer handler, and nothing is cached for the key.
                			componentId = Long.valueOf(getMappedValueFromMappingKey(mappingKey));
                			UVHCOMPONENTPATTERN_CACHE.put(mappingKey, componentId);
                		}
					}
                	containerComponent = new LayoutBean().getComponentDetails(componentId);
                }
                else
                {
                	// containerId is required on this path. A missing one gives an empty string,
                	// Long.parseLong throws, and the outer catch only logs, so nothing is written.
                	conId = Long.parseLong(params.optString("containerId"));
                	containerComponent = new LayoutBean(request).getContainerComponent(conId);
                }
                // An empty component object means nothing is mapped to the container or ID, and
                // the reply is a service-unavailable component with a localized message.
                if(containerComponent.length() != 0) {
                        Long viewID = containerComponent.getLong("COMPONENT_ID");
                        // The category check short-circuits, so isRiskAssessmentGraph, which also
                        // fills COMPID_VS_NAME_CACHE, runs only when the category is not
                        // riskAssetment. On the container path componentId is still 0, so that
                        // check looks up component 0.
                        if("riskAssetment".equalsIgnoreCase(params.optString("layoutCategory")) || isRiskAssessmentGraph(componentId)){
                        	// Framework requests name the chart by the cached component display
                        	// name, and container requests by the container's CONTAINER_NAME. Both
                        	// forms are matched against the constants above.
                        	if(params.optBoolean("isFwDashboardRequest", false)){
                        	 	responseobj = getRiskAssesstmentHighChartData(rb, params, userId, viewID, COMPID_VS_NAME_CACHE.get(componentId));
                            }else{
                            	JSONObject details = new Container().getDataModel(conId);
                            	responseobj = getRiskAssesstmentHighChartData(rb, params, userId, viewID, details.optString("CONTAINER_NAME"));
                            } 
                        }else{
                        	// Non-risk widgets are built from DspDomainDashboardGraph. params must
                        	// carry an integer duration, because getInt throws otherwise.
                        	responseobj = getDomainDashboardHighChartData(viewID, domain, userId, params.getInt("duration"), rb);
                        }
                    if(isFwDashboardRequest)
                    {
	                    // Data is returned only for WORKGROUP_SERVERS or a configured domain, and
	                    // WORKGROUP_SERVERS also needs at least one workgroup configuration. For
	                    // example, WORKGROUP_SERVERS with zero configurations fails the second
	                    // part and gets the ERROR_CODE reply.
	                    if((domain.equalsIgnoreCase(WORKGROUP_SERVERS) || DomainDetailsAPI.getConfiguredDomainList().contains(domain)) && !(domain.equalsIgnoreCase(WORKGROUP_SERVERS) && DspWorkgroupManager.getInstance().getWorkgroupConfigurations().size() == 0))
	                    {
		                    // RAW_DATA holds {RAW_DATA:{ROWS,COLUMNS}}, the same nesting as the
		                    // empty fallback below, so clients read one shape either way. The
		                    // no-data html results and empty results carry no RAW_DATA and take
		                    // the fallback.
		                    if(responseobj.has("RAW_DATA"))
		                    {
		                    	CommonUtil.setResponseJSON(response, responseobj.getJSONObject("RAW_DATA"));
		                    	return null;
		                    }
		                    else
		                    {
		                    	response.getWriter().write((new JSONObject().put("RAW_DATA", new JSONObject().put("ROWS", new JSONArray()))).toString());
		                    	return null;
		                    }
	                    }
	                    else
	                    {
	                    	JSONObject responseData = new JSONObject();
		                    responseData.put("ERROR_CODE","00000010");
		                    response.getWriter().write(responseData.toString());
		                    return null;
	                    }
                    }
                    else
                    {
                    	response.getWriter().write(responseobj.toString());
	                    return null;
                    }
                }else {
                        JSONObject data = new JSONObject();
                        data.put("COMPONENT_ERROR_MESSAGE",rb.getString("ads.home.layout.container.component_no_comp_avail"));
                        data.put("PRODUCT_NAME", CommonUtil.getProductName());
                        responseobj.put("NAME", "service-unavailable");
                        responseobj.put("DATA",data);
                        responseobj.put("IS_CUSTOM",true);
                        response.getWriter().write(responseobj.toString());
                        return null;
                }
            }
        }catch(Exception e) {
        	// An exception whose message mentions userID is treated as an unresolved user and gets
        	// the same ERROR_CODE as the login check. Any other exception is only logged, which
        	// leaves the response empty.
        	if(e.getMessage() != null && e.getMessage().contains("userID"))
        	{
        		try
        		{
        			JSONObject responseData = new JSONObject();
        			responseData.put("ERROR_CODE","00000004");
        			response.getWriter().write(responseData.toString());
        			return null;
        		}
        		catch (Exception exp) {
        			out.info("Exception in handling error for FwDashboard");
				}
        	}
            out.log(Level.INFO,"Exception in loadComponent : ", e);
        }
        return null;
    }
    /**
     * Finds the domain dashboard graph for viewId, picks one of its two time periods by duration,
     * asks the file audit report view for data and turns each series into one bar. Each bar's
     * value is the sum of that series' positive points. Returns an html no-data block when the
     * graph row or the data is missing. Returns an empty object when the view reports no chart
     * data or an exception escapes the chart building.
     */
    private JSONObject getDomainDashboardHighChartData(Long viewId, String domainName, Long userId, int duration, ADSResourceBundle rb) {
        JSONObject chartData = new JSONObject();
        try {
            // WORKGROUP_SERVERS, compared case-insensitively, maps to source ID 0; any other name
            // is looked up as a domain.
            Long sourceId = domainName.equalsIgnoreCase(WORKGROUP_SERVERS) ? 0 : DspDomainManager.getInstance().getSourceIDFromDomainName(domainName);
            JSONObject jsonData = new JSONObject();
            jsonData.put("VIEW_ID", viewId);
            jsonData.put("USER_ID", userId);
            jsonData.put("SOURCE_ID", sourceId);
            Criteria criteria = new Criteria(Column.getColumn("DspDomainDashboardGraph", "VIEW_ID"), viewId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("DspDomainDashboardGraph",criteria);
            Row dashboardRow = dataObject.getRow("DspDomainDashboardGraph");
            // Without a DspDomainDashboardGraph row for the view no time period can be chosen, so
            // the no-data block is returned at once.
            if(dashboardRow == null) {
                chartData.put("NAME", "html-component");
                chartData.put("DATA", "<div style='height:400px;'><p class='fwdash-no-data'><i class='no-data-icon'></i><span>"+rb.getString("fap.common.no_data_available")+"</span></p></div>");
                return chartData;
            }
            // DASHBOARD_TIMEPERIOD_ID selects the pair of time periods offered for this graph.
            Long timeObjectId = (Long) dashboardRow.get("DASHBOARD_TIMEPERIOD_ID");

            HashMap<String, Object> timePeriodDetails = DashBoardInputManager.getInstance().getDashBoardTimePeriod(timeObjectId);
            JSONObject timePeriodObj = new JSONObject();
            timePeriodObj.put("TIME_PERIOD", duration == 1? timePeriodDetails.get("timePeriod1") : timePeriodDetails.get("timePeriod2"));
            // duration 1 selects timePeriod1, and any other value, such as 7 or 30, selects
            // timePeriod2. The chosen map is copied into the tab-style object that is sent as
            // REPORT_INPUT.TIME_PERIOD.
            HashMap<String, Object> timeobj = (HashMap<String, Object>) (duration == 1 ? (HashMap<String, Object>) timePeriodDetails.get("timePeriod1") : (HashMap<String, Object>)timePeriodDetails.get("timePeriod2"));
            JSONObject tabsObj = new JSONObject();
            tabsObj.put("OBJECT_ID", timeobj.get("TIME_PERIOD_ID"));
            tabsObj.put("OBJECT_NAME", timeobj.get("DISPLAY_NAME"));
            tabsObj.put("TIME_PERIOD_ID", timeobj.get("TIME_PERIOD_ID"));
            tabsObj.put("DISPLAY_NAME", timeobj.get("DISPLAY_NAME"));
            tabsObj.put("ALIAS_NAME", timeobj.get("ALIAS_NAME"));
  	        tabsObj.put("INPUT_TYPE", "TIME_PERIOD");

            timePeriodObj.put("TIME_PERIOD", tabsObj);

            jsonData.put("REPORT_INPUT", timePeriodObj);
            // jsonData carries VIEW_ID, USER_ID, SOURCE_ID and REPORT_INPUT. The same object both
            // selects the report view and is passed to that view's getViewData.
            DspReportView reportView = FileAuditReportViewManager.getInstance().getReportview(jsonData);
            JSONObject dashboardData = reportView.getViewData(jsonData);
            // getJSONObject throws if Data is absent, and the outer catch then returns an empty
            // result rather than the no-data block.
            if(dashboardData.getJSONObject("Data").length() == 0) {
                chartData.put("NAME", "html-component");
                chartData.put("DATA", "<div style='height:400px;'><p class='fwdash-no-data'><i class='no-data-icon'></i><span>"+rb.getString("fap.common.no_data_available")+"</span></p></div>");
                return chartData;
            }
            JSONObject graphData = (JSONObject) dashboardData.get("Data");
            // When the view reports no chart data, the still-empty chartData is returned.
            // loadComponent writes it as {} or, for framework requests, as an empty ROWS list.
            boolean hasHighChartData = (boolean) dashboardData.get("hasHighChartData");
            if(hasHighChartData) {
                 try {
                     JSONObject series = new JSONObject();
                     JSONObject plotOptions = new JSONObject();
                     JSONObject yAxis = new JSONObject();
                     JSONObject title = new JSONObject();
                     JSONObject chart = new JSONObject();
                     JSONObject xAxis = new JSONObject();
                     JSONObject toolTip = new JSONObject();
                     title.put("text", dashboardData.get("XLABEL"));
                     yAxis.put("title", title);
                     toolTip.put("useHTML",true);
                     toolTip.put("headerFormat", "");
                     toolTip.put("pointFormat", "{point.name} : <b>{point.y}</b>");
                     toolTip.put("hideDelay", 10);
                     JSONObject seriesJSONData = new JSONObject();
                     JSONArray seriesJSONArray = new JSONArray();
                     JSONArray categoriesArr = new JSONArray();
                     JSONArray dataSeriesArr = new JSONArray();
                     JSONArray graphJSONData = graphData.getJSONArray("series");
                     JSONArray rows = new JSONArray();
                     JSONArray columns = new JSONArray();
                     // Each series collapses into a single point: positive y values are summed and
                     // zero or negative ones are ignored. For y values 3, -2 and 5 the count is 8,
                     // which gives row [name, 8], point {name, y: 8} and the category name.
                     for (int j = 0; j < graphJSONData.length(); j++) {
                         JSONArray dataArray = graphJSONData.getJSONObject(j).getJSONArray("data");
                         int count = 0;
                         for (int i = 0; i < dataArray.length(); i++) {
                             JSONObject data = dataArray.getJSONObject(i);
                             if(data.getInt("y") > 0) {
                                 count = count + (data.getInt("y"));
                             }
                         }
                         JSONObject obj = new JSONObject();
                         JSONArray row = new JSONArray();
                         row.put(graphJSONData.getJSONObject(j).get("name"));
                         row.put(count);
                         rows.put(row);
                         obj.put("name", graphJSONData.getJSONObject(j).get("name"));
                         obj.put("y", count);
                         dataSeriesArr.put(obj);
                         categoriesArr.put(graphJSONData.getJSONObject(j).get("name"));
                     }
                     // COLUMNS pairs the view's XLABEL with Count, matching the two-element rows
                     // built above.
                     columns.put(dashboardData.optString("XLABEL"));
                     columns.put("Count");
                     JSONObject rawData = new JSONObject();
                     rawData.put("ROWS",rows);
                     rawData.put("COLUMNS",columns);
                     JSONObject rawDataResponse = new JSONObject();
                     rawDataResponse.put("RAW_DATA", rawData);

                     chartData.put("RAW_DATA", rawDataResponse);

                     chart.put("type", "bar");
                     JSONObject dataLabels = new JSONObject();
                     dataLabels.put("enabled", true);
                     JSONObject plotBarData = new JSONObject();
                     plotBarData.put("showInLegend", false);
                     plotBarData.put("maxPointWidth", 60);
                     plotBarData.put("colorByPoint", true);
                     plotBarData.put("allowPointSelect", false);
                     plotBarData.put("dataLabels", dataLabels);

                     plotOptions.put("series", plotBarData);

                     // The chart type follows the GRAPH_NAME entry whose OBJECT_ID equals
                     // DEFAULT_GRAPH_ID. A name containing Column gives column, one containing Bar
                     // gives bar, and any other name keeps the bar default. The loop stops at the
                     // first matching ID, and a missing key only prints the error and keeps bar.
                     try {
                         JSONArray graphTypes = dashboardData.getJSONArray("GRAPH_NAME");
                         for (int i = 0; i < graphTypes.length(); i++) {
                             JSONObject graphtype = graphTypes.getJSONObject(i);
                             if (graphtype.get("OBJECT_ID").toString().equals(dashboardData.get("DEFAULT_GRAPH_ID").toString())) {
                                 if (graphtype.get("OBJECT_NAME").toString().contains("Column")) {
                                     chart.put("type", "column");
                                     break;
                                 } else if (graphtype.get("OBJECT_NAME").toString().contains("Bar")) {
                                     chart.put("type", "bar");
                                     break;
                                 }
                                 break;
                             }
                         }
                     } catch (Exception e) {
                         e.printStackTrace();
                     }

                     xAxis.put("categories", categoriesArr);
                     yAxis.put("title", new JSONObject().put("text", "Count"));
                     seriesJSONData.put("data", dataSeriesArr);
                     seriesJSONArray.put(seriesJSONData);
                     JSONObject credits = new JSONObject().put("enabled", false);
                     JSONObject legend =new JSONObject().put("enabled",false);
                     series.put("credits", credits);
                     series.put("legend", legend);
                     series.put("series", seriesJSONArray);
                     series.put("plotOptions",plotOptions);
                     series.put("yAxis", yAxis);
                     series.put("title", new JSONObject().put("text", ""));
                     series.put("credits", credits);
                     series.put("chart", chart);
                     series.put("xAxis", xAxis);
                     series.put("tooltip", toolTip);
                     chartData.put("DATA", series);
                     chartData.put("responseType", "JSON");
                     chartData.put("NAME", "chart-component");

                 }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }

        } catch(Exception e) {
            out.log(Level.INFO,"Exception in getHighChartData",e);
        }
        return chartData;
    }

    /**
     * Builds a risk-analysis chart of one of five kinds chosen by containerName: top users, top
     * source, file types, policy or top rules. All kinds query RAReportViewManager with the same
     * report input and differ in VIEW_NAME, query method, axis title and chart type. A name
     * matching no kind yields an empty series with only the COUNT column. A null name or any
     * failure is logged, and whatever chartData held is returned.
     */
    private JSONObject getRiskAssesstmentHighChartData(ADSResourceBundle rb, JSONObject params, Long userId, Long viewId, String containerName) {

        JSONObject chartData = new JSONObject();
        JSONObject setOptions = new JSONObject();
        JSONArray graphData = new JSONArray();
        JSONObject xAxis = new JSONObject();
        JSONObject seriesData = new JSONObject();
        JSONObject chart = new JSONObject();
        JSONArray columns = new JSONArray();
        try {
            JSONObject reportInputJson=new JSONObject();
            reportInputJson.put("VIEW_NAME", "Most Common File Types");
            reportInputJson.put("REPORT_ID", 1);
            // The time window comes from params through getTimePeriodObject, so the
            // startTime/endTime set by setInRequest or explicit dates decide the range.
            reportInputJson.put("REPORT_INPUT", new JSONObject().put("TIME_PERIOD", getTimePeriodObject(params)));
            reportInputJson.put("USER_ID", userId);
            reportInputJson.put("RETURN_TYPE", 2);

            // Point i uses entry i%7, so i = 7 wraps back to index 0; the entries also repeat
            // after the fourth.
            String[] colorList = { "#7cb5ec", "orange", "lightblue", "lightgreen", "#7cb5ec", "orange", "lightblue", "lightgreen" };
            // The first two kinds form an if/else-if pair and the later three are separate ifs.
            // Since all ten names differ, at most one branch runs for any containerName.
            if(containerName.equalsIgnoreCase(TOP_USERS_COMPONENT_NAME) || containerName.equalsIgnoreCase(TOP_USERS_CONTAINER_NAME)) {
                reportInputJson.put("VIEW_NAME", "Top Users");
                reportInputJson.put("VIEW_ID", viewId);
                JSONObject returnJsonObject = RAReportViewManager.getInstance().getViewResult(reportInputJson);
                if(returnJsonObject.getJSONObject("Data").length() == 0) {
                    chartData.put("NAME", "html-component");
                    chartData.put("DATA", "<div style='height:400px;'><p class='fwdash-no-data'><i class='no-data-icon'></i><span>"+rb.getString("fap.common.no_data_available")+"</span></p></div>");
                    return chartData;
                }
                graphData = returnJsonObject.getJSONObject("Data").getJSONArray("series");
                xAxis.put("title",new JSONObject().put("text", "Owner Name"));
                columns.put("Owner Name");
                seriesData.put("name", "Top users changes ..");
                chart = new JSONObject();
                chart.put("type", "column");
                chart.put("height", 200);
            }
            else if(containerName.equalsIgnoreCase(TOP_SOURCE_COMPONENT_NAME) || containerName.equalsIgnoreCase(TOP_SOURCE_CONTAINER_NAME)) {
                reportInputJson.put("VIEW_NAME", "Top Source");
                reportInputJson.put("VIEW_ID", viewId);
                // Top source uses getDataSourceGraphResult and draws a pie instead of a column
                // chart.
                JSONObject returnJsonObject = RAReportViewManager.getInstance().getDataSourceGraphResult(reportInputJson);
                if(returnJsonObject.getJSONObject("Data").length() == 0) {
                    chartData.put("NAME", "html-component");
                    chartData.put("DATA", "<div style='height:400px;'><p class='fwdash-no-data'><i class='no-data-icon'></i><span>"+rb.getString("fap.common.no_data_available")+"</span></p></div>");
                    return chartData;
                }
                graphData = returnJsonObject.getJSONObject("Data").getJSONArray("series");
                xAxis.put("title",new JSONObject().put("text", "DATASOURCE . . changes"));
                columns.put("DATASOURCE . . changes");
                seriesData.put("name", "File Server Shares");
                chart = new JSONObject();
                chart.put("type", "pie");
                chart.put("height", 200);
            }

            if(containerName.equalsIgnoreCase(FILE_TYPES_COMPONENT_NAME) || containerName.equalsIgnoreCase(FILE_TYPES_CONTAINER_NAME)) {

                reportInputJson.put("VIEW_NAME", "File Types");
                reportInputJson.put("VIEW_ID", viewId);
                JSONObject returnJsonObject = RAReportViewManager.getInstance().getViewResult(reportInputJson);
                if(returnJsonObject.getJSONObject("Data").length() == 0) {
                    chartData.put("NAME", "html-component");
                    chartData.put("DATA", "<div style='height:400px;'><p class='fwdash-no-data'><i class='no-data-icon'></i><span>"+rb.getString("fap.common.no_data_available")+"</span></p></div>");
                    return chartData;
                }
                graphData = returnJsonObject.getJSONObject("Data").getJSONArray("series");
                // The first point of the first series gets its xColumnId replaced with the key
                // GDPR Policy, which the loop below passes to rb.getString like every other label.
                // If Data is non-empty but series is empty, getJSONObject(0) throws and the outer
                // catch returns the still-empty chartData.
                graphData.getJSONObject(0).getJSONArray("data").getJSONObject(0).put("xColumnId","GDPR Policy");
                xAxis.put("title",new JSONObject().put("text", "File Type"));
                columns.put("File Type");
                seriesData.put("name", "Top users changes ..");
                chart = new JSONObject();
                chart.put("type", "bar");
                chart.put("height", 200);
            }
            if(containerName.equalsIgnoreCase(POLICY_COMPONENT_NAME) || containerName.equalsIgnoreCase(POLICY_CONTAINER_NAME)) {
                reportInputJson.put("VIEW_NAME", "Top Users");
                reportInputJson.put("VIEW_ID", viewId);
                JSONObject returnJsonObject = RAReportViewManager.getInstance().getViewResult(reportInputJson);
                if(returnJsonObject.getJSONObject("Data").length() == 0) {
                    chartData.put("NAME", "html-component");
                    chartData.put("DATA", "<div style='height:400px;'><p class='fwdash-no-data'><i class='no-data-icon'></i><span>"+rb.getString("fap.common.no_data_available")+"</span></p></div>");
                    return chartData;
                }
                graphData = returnJsonObject.getJSONObject("Data").getJSONArray("series");
                xAxis.put("title",new JSONObject().put("text", "Policy"));
                columns.put("Policy");
                seriesData.put("name", "Top users changes ..");
                chart = new JSONObject();
                chart.put("type", "column");
                chart.put("height", 200);
            }
            if(containerName.equalsIgnoreCase(TOP_RULES_COMPONENT_NAME) || containerName.equalsIgnoreCase(TOP_RULES_CONTAINER_NAME)) {

                reportInputJson.put("VIEW_NAME", "Top Rule");
                reportInputJson.put("VIEW_ID", viewId);
                // Top rules uses getRuleGraphResult. As in every branch, an empty Data object
                // returns the html no-data block at once.
                JSONObject returnJsonObject = RAReportViewManager.getInstance().getRuleGraphResult(reportInputJson);
                if(returnJsonObject.getJSONObject("Data").length() == 0) {
                    chartData.put("NAME", "html-component");
                    chartData.put("DATA", "<div style='height:400px;'><p class='fwdash-no-data'><i class='no-data-icon'></i><span>"+rb.getString("fap.common.no_data_available")+"</span></p></div>");
                    return chartData;
                }
                graphData = returnJsonObject.getJSONObject("Data").getJSONArray("series");
                xAxis.put("title",new JSONObject().put("text", "Rule"));
                columns.put("Rule");
                seriesData.put("name", "Top users changes ..");
                chart = new JSONObject();
                chart.put("type", "column");
                chart.put("height", 200);
            }
            JSONArray categoriesArr = new JSONArray();
            JSONArray dataSeriesArr = new JSONArray();
            JSONArray rows = new JSONArray();

            // Only the first point of each series is read, and points with y of zero or less are
            // dropped. For two series whose first points are {xColumnId: k, y: 4} and {y: 0}, a
            // single row [translation of k, 4] results. Labels are resource keys translated
            // through rb.
            for (int i = 0; i < graphData.length(); i++) {
                JSONObject data = graphData.getJSONObject(i).getJSONArray("data").getJSONObject(0);
                if(data.getInt("y") > 0) {
                    JSONObject obj = new JSONObject();
                    String xColumnId = (rb != null) ? rb.getString(data.get("xColumnId").toString()) : data.get("xColumnId").toString();
                    obj.put("name", xColumnId);
                    obj.put("color", colorList[i%7]);
                    obj.put("y", data.get("y"));
                    JSONArray row = new JSONArray();
                    row.put(xColumnId);
                    row.put(data.get("y"));
                    rows.put(row);
                    categoriesArr.put(xColumnId);
                    dataSeriesArr.put(obj);
                }
            }
            JSONObject rawData = new JSONObject();
            rawData.put("ROWS",rows);
            // COUNT is appended after the branch's heading, so COLUMNS is, for example, [Rule,
            // COUNT], matching each two-element row.
            columns.put("COUNT");
            rawData.put("COLUMNS",columns);

            // Nested as {RAW_DATA:{ROWS,COLUMNS}} like the domain chart, so loadComponent unwraps
            // both results the same way.
            chartData.put("RAW_DATA", new JSONObject().put("RAW_DATA", rawData));

            xAxis.put("categories", categoriesArr);
            JSONObject yAxis = new JSONObject();
            yAxis.put("title", new JSONObject().put("text", "Count"));

            JSONArray series = new JSONArray();
            seriesData.put("data", dataSeriesArr);
            series.put(seriesData);
            JSONObject plotOptions = new JSONObject();
            JSONObject dataLabels = new JSONObject();
            dataLabels.put("enabled", true);
            JSONObject plotcolumnData = new JSONObject();
            plotcolumnData.put("showInLegend", false);
            // minPointLength keeps very small counts visible as short bars instead of letting them
            // vanish.
            plotcolumnData.put("minPointLength", 5);
            plotcolumnData.put("dataLabels", dataLabels);
            plotOptions.put("series", plotcolumnData);

            JSONObject toolTip = new JSONObject();
            toolTip.put("headerFormat", "");
            toolTip.put("pointFormat", "{point.name} : <b>{point.y}</b>");
            toolTip.put("hideDelay", 10);
            JSONObject credits = new JSONObject().put("enabled", false);
            JSONObject legend =new JSONObject().put("enabled",false);
            setOptions.put("credits", credits);
            setOptions.put("legend", legend);
            setOptions.put("chart", chart);
            setOptions.put("title", "");
            setOptions.put("xAxis", xAxis);
            setOptions.put("yAxis",yAxis);
            setOptions.put("series",series);
            setOptions.put("plotOptions",plotOptions);
            setOptions.put("tooltip", toolTip);

            chartData.put("DATA", setOptions);
            chartData.put("responseType", "JSON");
            chartData.put("NAME", "chart-component");
        }catch(Exception e) {
            out.log(Level.INFO,"Exception in getRiskAssetmentHighChartData",e);
        }
        return chartData;
    }
	/**
	 * Builds a custom-range TIME_PERIOD object with TIME_FROM and TIME_TO in seconds. Explicit
	 * startTime/endTime in milliseconds take precedence. Next come startDate/endDate strings in
	 * yyyy-MM-dd HH:mm:ss, parsed in the JVM's default time zone. With neither complete pair, the
	 * range runs from local midnight today to now. Integer division drops the sub-second part, so
	 * 90500 ms becomes 90, and an unparseable date throws ParseException to the caller.
	 */
	private JSONObject getTimePeriodObject(JSONObject params) throws Exception
	{
		JSONObject timePeriodObject = new JSONObject();
    	timePeriodObject.put("CUSTOM_TIME_PERIOD", true);
    	timePeriodObject.put("DISPLAY_NAME", "Custom Range");
    	if( params.has("startTime") && params.has("endTime") ){
    		Long fromtime = params.getLong("startTime");
            Long toTime = params.getLong("endTime");
    		timePeriodObject.put("TIME_FROM", fromtime/1000);
            timePeriodObject.put("TIME_TO", toTime/1000);
        }else if(params.has("startDate") && params.has("endDate")) {
    		String startDate = params.get("startDate").toString();
            String endDate = params.get("endDate").toString();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date startdate = format.parse(startDate);
            Long fromtime = startdate.getTime();
            Date enddate = format.parse(endDate);
            Long toTime = enddate.getTime();
            timePeriodObject.put("TIME_FROM", fromtime/1000);
            timePeriodObject.put("TIME_TO", toTime/1000);

        }else{
            Calendar calendar = Calendar.getInstance();
            timePeriodObject.put("TIME_TO", calendar.getTimeInMillis()/1000);
            // TIME_TO is taken before the calendar is moved back to 00:00:00.000 of the same day,
            // so it holds the current time.
            calendar.set(Calendar.HOUR_OF_DAY, 00);
            calendar.set(Calendar.MINUTE, 00);
            calendar.set(Calendar.SECOND, 00);
            calendar.set(Calendar.MILLISECOND, 00);
            timePeriodObject.put("TIME_FROM", calendar.getTimeInMillis()/1000);
        }
    	
    	return timePeriodObject;
	}

    /**
     * Writes the widgets allowed for the caller's REQUIRED_MODULES, after modifyWidgetParams has
     * added durations and module keys, together with the current UVHCOMPONENTPATTERN_CACHE. Always
     * returns null; on error it only logs and writes nothing.
     */
    public String getAllWidgets(HttpServletRequest request, HttpServletResponse response) {

        try {
            JSONObject jsonObject = new JSONObject(request.getParameter("params"));
            JSONArray allowedModuleKeys = (JSONArray) jsonObject.get("REQUIRED_MODULES");
            // REQUIRED_MODULES must be a JSON array of module keys, and the cast fails for any
            // other type. DashboardModules turns the keys into ADSLayoutModules names for an IN
            // criteria.
            Criteria customizationCriteria = new Criteria(Column.getColumn("ADSLayoutModules", "NAME"), DashboardModules.getEquivalentModuleNames(allowedModuleKeys).toArray() , QueryConstants.IN);
            ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(request);
            JSONObject widgetResponse = WidgetOptions.getWidgetsBasedOnCriteria(customizationCriteria, resourceBundle);
            JSONObject lhsComponents = (JSONObject) widgetResponse.get("LHS_COMPONENTS");
            this.modifyWidgetParams(lhsComponents);
            JSONObject responseObject = new JSONObject();
            responseObject.put("LHS_COMPONENTS", lhsComponents);
            responseObject.put("UVHCOMPONENT_CACHE", new JSONObject(UVHCOMPONENTPATTERN_CACHE));
            CommonUtil.setResponseText(response, responseObject.toString());
        }catch (Exception e) {
            out.log(Level.INFO, "Exception in Fetching Widgets for Log360", e);
        }
        return null;
    }

    /**
     * Returns true when the component's COMPONENT_DISPLAY_NAME contains riskanalysis. Returns
     * false when no ADSModuleVsComponent row exists or the lookup fails. As a side effect it
     * caches the display name, which loadComponent then passes on as the chart name. A null
     * display name is cached before the contains call throws, and false is returned.
     */
    public boolean isRiskAssessmentGraph(Long componentID) {
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("ADSModuleVsComponent" , new Criteria(Column.getColumn("ADSModuleVsComponent", "COMPONENT_ID"), componentID, QueryConstants.EQUAL));
            if (dataObject.isEmpty()) {
                return false;
            }
            else {
            	Row componentRow = dataObject.getFirstRow("ADSModuleVsComponent");
            	String componentDisplayName = (String) componentRow.get("COMPONENT_DISPLAY_NAME");
            	COMPID_VS_NAME_CACHE.put(componentID, componentDisplayName);
            	if(!componentDisplayName.contains("riskanalysis")) { return false;}
            	return true;
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Exception in Module Identification", e);
            return false;
        }
    }
    /**
     * Rewrites params in place: the duration string names a CalendarRangeOffset whose date range
     * becomes startTime and endTime. An unknown offset falls back to TODAY. A non-numeric
     * duration, however, throws NumberFormatException before the try and is handled by
     * loadComponent's outer catch.
     */
    public void setInRequest(JSONObject request) throws JSONException
    {
    	long duration = Long.valueOf(request.getString("duration"));
    	CalendarRangeOffset.DateRange dateRange;
		try {
			dateRange = CalendarRangeOffset.getCalendarRangeOffset(duration).getDateRange();
		}
		catch (Exception e) {
			e.printStackTrace();
			dateRange = CalendarRangeOffset.TODAY.getDateRange();
		}
		request.put("startTime", dateRange.getStartTime());
		request.put("endTime", dateRange.getEndTime());
    }
    /**
     * Adds to each widget, keyed by component ID, a durations block, a MODULE label, a MODULE_KEY
     * and the summary and graph flags. Widgets whose COMP_NAME lacks riskanalysis get the fixed
     * durations 1, 7, 15 and 30 and the fileaudit module. The rest get every calendar offset
     * except THIS_WEEK, with the handleDurationChange handler. A failure stops the loop and leaves
     * the remaining widgets unchanged.
     */
    public void modifyWidgetParams(JSONObject widgetParams) {
        try{
            Iterator<String> keyIterator = widgetParams.keys();
            while(keyIterator.hasNext()) {
            JSONObject durations = new JSONObject();
            ArrayList<Long> dspDurations = new ArrayList<Long>();
            String componentId = (String) keyIterator.next();
            JSONObject widget = widgetParams.getJSONObject(componentId);
            String componentName = widget.getString("COMP_NAME");

                if (!componentName.contains("riskanalysis")) {
                    dspDurations.add(1L);
                    dspDurations.add(7L);
                    dspDurations.add(15L);
                    dspDurations.add(30L);
                    durations.put("DURATION_LIST", dspDurations);
                    durations.put("ONCLICK_FUNC", "");
                    durations.put("isCalendarOffset", false);
                    widget.put("MODULE", "fileaudit");
                }
                else {
                    dspDurations = CalendarRangeOffset.getAllOffsetValues();
                    // remove is given a boxed Long, so the matching value is deleted; a primitive
                    // argument would be taken as a list position instead.
                    dspDurations.remove(Long.valueOf(CalendarRangeOffset.THIS_WEEK.getValue()));
                    durations.put("DURATION_LIST", dspDurations);
                    durations.put("ONCLICK_FUNC", "handleDurationChange");
                    durations.put("isCalendarOffset", true);
                    widget.put("MODULE", "riskanalysis");
                }
                String moduleName = widget.getString("MODULE_NAME");
                widget.put("MODULE_KEY", DashboardModules.getUniqueNameForModule(moduleName));
                widget.put("durations", durations);
                widget.put("IS_SUMMARY_AVAILABLE", true);
                widget.put("IS_GRAPH_ALLOWED", true);
            }
        }catch (Exception e){
            out.log(Level.INFO, "Exception in Widget Modification", e);
        }
    }
    /**
     * Fetches the container together with its container-to-component and module rows, filtered by
     * CONTAINER_ID, and returns COMPONENT_NAME of the first module row. Returns null when nothing
     * matches or on error.
     */
    public String getComponentName(Long containerID) {
        try {
            Criteria containerIDCriteria = new Criteria(Column.getColumn("ADSLayoutContainers","CONTAINER_ID"), containerID, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get(Arrays.asList(
                    "ADSLayoutContainers", "ADSContainerVsComponent", "ADSModuleVsComponent"), containerIDCriteria);
            if (dataObject.isEmpty()) {
                return null;
            } else {
                Row componentRow = dataObject.getFirstRow("ADSModuleVsComponent");
                String componentName = (String)componentRow.get("COMPONENT_NAME");
                return componentName;
            }
        }
        catch (Exception e) {
            out.log(Level.ALL, "Exception in getting Component Name", e);
        }
        return null;
    }


    /**
     * Restyles chart options in place to match the container options. Data labels are switched
     * off, point width, per-point colouring and selection options are removed, and each series
     * without a colour takes CHART_COLOR from the first TYPE entry the key iterator returns.
     * Per-point colours are then stripped so the series colour applies. A missing plotOptions,
     * series or TYPE path throws, is printed and keeps the changes made so far.
     */
    public void processComponentResponse(JSONObject data, JSONObject conOptions) {
        try
        {
            JSONArray series = data.optJSONArray("series");
            Object priority= conOptions.getJSONObject("TYPE").keys().next();
            JSONObject type= conOptions.getJSONObject("TYPE").getJSONObject((String) priority);
            data.optJSONObject("plotOptions").optJSONObject("series").optJSONObject("dataLabels").put("enabled",false);
            if(data.getJSONObject("plotOptions").optJSONObject("series").has("maxPointWidth"))
            	data.getJSONObject("plotOptions").optJSONObject("series").remove("maxPointWidth");
            JSONObject seriesPlot = data.optJSONObject("plotOptions").optJSONObject("series");
            if(seriesPlot.has("colorByPoint"))
            seriesPlot.remove("colorByPoint");
            if(seriesPlot.has("allowPointSelect"))
            seriesPlot.remove("allowPointSelect");
            for(int x =0 ;x<series.length() ; x++)
            {
                if(!series.getJSONObject(x).has("color"))
                {
                    series.getJSONObject(x).put("color",type.getString("CHART_COLOR"));
                }
                JSONArray dataArray = series.getJSONObject(x).getJSONArray("data");
                for(int y =0 ;y<dataArray.length() ; y++)
                {
                    dataArray.getJSONObject(y).remove("color");
                }
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }


    }
    /**
     * Resolves a mapping key in two queries. The ADSKeyMapper row with that UNIQUE_NAME names a
     * table, a column and a value to filter that table by, and the column to read. The value of
     * that column in the first matching row is returned as a string, such as a numeric component
     * ID that loadComponent parses. Returns null when no mapping row exists or any step throws.
     */
    public static String getMappedValueFromMappingKey(String key)
	{
		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSKeyMapper"));
			selectQuery.addSelectColumn(Column.getColumn("ADSKeyMapper", "*"));
			Criteria keyCriteria= new Criteria(Column.getColumn("ADSKeyMapper", "UNIQUE_NAME"),key,QueryConstants.EQUAL);
			selectQuery.setCriteria(keyCriteria);
			DataObject dataObject=CommonUtil.getPersistenceLite().get(selectQuery);
			if(dataObject.isEmpty()) return null;
			else
			{
				Row mappedKeyRow=dataObject.getFirstRow("ADSKeyMapper");
				String criteriaTable=(String) mappedKeyRow.get("CRITERIA_TABLE");
				String criteriaColumn=(String) mappedKeyRow.get("CRITERIA_COLUMN");
				String criteriaValue=(String) mappedKeyRow.get("CRITERIA_VALUE");
				String requiredColumn=(String) mappedKeyRow.get("REQUIRED_COLUMN");
				Criteria criteria = new Criteria(Column.getColumn(criteriaTable, criteriaColumn),criteriaValue,QueryConstants.EQUAL);
				SelectQuery selectQuery1 = new SelectQueryImpl(Table.getTable(criteriaTable));
				selectQuery1.setCriteria(criteria);
				selectQuery1.addSelectColumn(Column.getColumn(criteriaTable, "*"));
				DataObject dataObject1=CommonUtil.getPersistenceLite().get(selectQuery1);
				Row requiredRow=dataObject1.getFirstRow(criteriaTable);
				// String.valueOf turns a null column value into the text null, which then makes
				// loadComponent's Long.valueOf throw.
				String requiredValue=String.valueOf(requiredRow.get(requiredColumn));
				return requiredValue;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
}
